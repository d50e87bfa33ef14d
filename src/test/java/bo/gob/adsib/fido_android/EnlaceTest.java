package bo.gob.adsib.fido_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A document opened from a link, signed and posted back, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class EnlaceTest extends AppTestSupport {
    /**
     * The server, its base address with the chosen port, and the directory it serves documents
     * from.
     */
    HttpServer server;
    String base;
    File docs;

    @Before
    public void startServer() throws Exception {
        docs = new File(Environment.getExternalStorageDirectory(), "adsib");
        // "docs" points the server at the same directory the app saves into, so the served file
        // and the stored signed copy can both be checked on disk.
        server = FirmaRemotaTest.servidor(Map.of("docs", docs.getPath(), "docToken", "enlace"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Creates origen.pdf in that directory, which the links fetch as /documentos/origen.pdf.
        pdf("origen.pdf");
    }

    @After
    public void stopServer() {
        FirmaRemotaTest.parar(server);
    }

    /** MainActivity opened from a link whose query is the name/value pairs. */
    static MainActivity enlace(String... query) {
        Uri.Builder uri = Uri.parse("adsib://documento").buildUpon();
        for (int i = 0; i < query.length; i += 2)
            uri.appendQueryParameter(query[i], query[i + 1]);
        return start(MainActivity.class, new Intent(Intent.ACTION_VIEW, uri.build()));
    }

    /**
     * Row count of the document list, used to see whether a download was listed.
     */
    static int listed(MainActivity main) {
        return ((ListView) main.findViewById(R.id.documento_list)).getAdapter().getCount();
    }

    @Test
    public void linkedDocumentIsSignedAndPostedBack() throws Exception {
        FirmaRemotaTest.remoto(base);
        MainActivity main = enlace("url", base + "/documentos/origen.pdf", "token", "enlace", "urlpost", base + "/documentos");
        ListView list = main.findViewById(R.id.documento_list);
        assertEquals(1, list.getAdapter().getCount());
        // The downloaded document is listed under the fixed name downloaded.pdf inside adsib/.
        assertTrue(((String) list.getAdapter().getItem(0)).endsWith("/adsib/downloaded.pdf"));

        FirmaRemotaTest.firmar(main, FirmaRemotaTest.PIN);
        assertEquals("El documento se firmó y envió correctamente al servidor.", shadowOf(dialog()).getMessage());
        // The server stores what the app posts back as firmados/firmado-1.pdf under the docs
        // directory.
        assertTrue(new File(docs, "firmados/firmado-1.pdf").exists());
        accept();
        // Accepting the success dialog closes the activity.
        assertTrue(main.isFinishing());
    }

    @Test
    public void unreachableUrlpostShowsTheFailure() throws Exception {
        // Binds a free port and closes it at once, so nothing listens there and the post-back gets
        // "Connection refused".
        int closed;
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        FirmaRemotaTest.remoto(base);
        MainActivity main = enlace("url", base + "/documentos/origen.pdf", "token", "enlace", "urlpost", "http://127.0.0.1:" + closed + "/documentos");
        FirmaRemotaTest.firmar(main, FirmaRemotaTest.PIN);
        String said = snackbar(main);
        assertTrue(said, said.contains("Connection refused"));
    }

    @Test
    public void refusedDownloadListsNothing() {
        // Any token other than "enlace" makes the server answer 401, so nothing is listed and the
        // snackbar shows the status.
        MainActivity main = enlace("url", base + "/documentos/origen.pdf", "token", "otro", "urlpost", base + "/documentos");
        assertEquals(0, listed(main));
        String said = snackbar(main);
        assertTrue(said, said.contains("401"));

        // a link with a token and no urlpost still downloads
        assertEquals(1, listed(enlace("url", base + "/documentos/origen.pdf", "token", "enlace")));
    }
}
