/*
 * Tests signing through the remote service with "movil" off, with and without a time stamp. A
 * local HTTP server from StubServer is started on a free port before each test and stopped after.
 * The static helpers servidor, parar, remoto, agregar, firmar and firma are shared with
 * EnlaceTest. They start the server with defaults, point MyApplication at it, add a PDF, sign from
 * the menu, and read back the newest signature. The tests check that a signed copy replaces the
 * row on success, and that a wrong PIN or wrong time-stamp password leaves the original row.
 */
package bo.gob.adsib.fido_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;

import androidx.appcompat.widget.Toolbar;

import com.google.android.material.tabs.TabLayout;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.sun.net.httpserver.HttpServer;

import java.util.Map;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.tsp.TimeStampToken;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stubs.StubServer;

/** Signing with the remote signing service ("movil" off) and with a time stamp, against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class FirmaRemotaTest extends AppTestSupport {
    /**
     * The PIN the server accepts; EnlaceTest signs with it too.
     */
    static final String PIN = "Remoto123";
    HttpServer server;
    String base;

    @Before
    public void startServer() throws Exception {
        // Time-stamp credentials the server requires; signatureCarriesATimeStamp sends the same
        // pair, refusedPinOrTimeStampLeavesTheDocument a wrong password.
        server = servidor(Map.of("userTS", "tsa", "passTS", "Sello123"));
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** The stand-ins with the signing service's alias, PIN and token, and options. */
    static HttpServer servidor(Map<String, String> options) throws Exception {
        // Map.of is immutable, so the defaults are copied into a HashMap. putAll runs afterwards,
        // so a caller's key overrides the default: an "alias" option would replace "firma". Port 0
        // lets the server take any free port.
        Map<String, String> all = new java.util.HashMap<>(Map.of("alias", "firma", "pin", PIN, "token", "secreto"));
        all.putAll(options);
        return StubServer.start(0, all);
    }

    @After
    public void stopServer() {
        parar(server);
    }

    static void parar(HttpServer server) {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    /** "movil" off, the signing service's url, token and alias. */
    static void remoto(String base) {
        // Sets the same url, token and alias the server expects, bypassing the Configuración tab.
        MyApplication.setMovil(false);
        MyApplication.setUrl(base + "/hsm");
        MyApplication.setToken("secreto");
        MyApplication.setAlias("firma");
    }

    /** Documentos fab → picker → a new PDF listed; returns the list. */
    static ListView agregar(MainActivity main, String name) throws Exception {
        main.findViewById(R.id.fab).performClick();
        // Answers the picker the fab started with a newly made PDF.
        shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, Activity.RESULT_OK, picked(pdf(name)));
        idle();
        return main.findViewById(R.id.documento_list);
    }

    /** Menu Firmar → PIN dialog answered with pin. */
    static void firmar(MainActivity main, String pin) {
        // Calls the menu handler with the toolbar's real "sign" item, then lets the PIN dialog
        // appear before answering it.
        main.onOptionsItemSelected(((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.action_sign));
        idle();
        accept(pin);
    }

    /** The last signature of the listed document, verified. */
    static PdfPKCS7 firma(String uri) throws Exception {
        PdfReader reader = new PdfReader(MyApplication.getContext().getContentResolver().openInputStream(Uri.parse(uri)));
        AcroFields fields = reader.getAcroFields();
        // The newest signature is the last name in the list; it must verify before it is returned.
        PdfPKCS7 pkcs7 = fields.verifySignature(fields.getSignatureNames().get(fields.getSignatureNames().size() - 1));
        assertTrue(pkcs7.verify());
        return pkcs7;
    }

    @Test
    public void signsWithTheServiceSetInConfiguracion() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        // Here the settings are entered through the Configuración tab instead of remoto, to check
        // the saved values reach the signing call.
        tabs.getTabAt(1).select();
        idle();
        ((Switch) main.findViewById(R.id.movil)).setChecked(false);
        ((EditText) main.findViewById(R.id.editTextUrl)).setText(base + "/hsm");
        ((EditText) main.findViewById(R.id.editTextToken)).setText("secreto");
        ((EditText) main.findViewById(R.id.editTextAlias)).setText("firma");
        main.findViewById(R.id.fab).performClick();
        answer(DialogInterface.BUTTON_POSITIVE, false);
        // "movil" off leaves two tabs, which also shows the save went through.
        assertEquals(2, tabs.getTabCount());

        tabs.getTabAt(0).select();
        idle();
        ListView list = agregar(main, "remoto.pdf");
        firmar(main, PIN);
        String signed = (String) list.getAdapter().getItem(0);
        // The snackbar text is added to the assertion message so a failed signing shows its
        // reason.
        assertTrue(signed + snackbar(main), signed.contains("/firmados/"));
        // The signing certificate's subject carries the alias set above.
        assertTrue(firma(signed).getSigningCertificate().getSubjectDN().toString().contains("CN=firma"));
    }

    @Test
    public void signatureCarriesATimeStamp() throws Exception {
        remoto(base);
        MyApplication.setTimeStamp(true);
        MyApplication.setUrlTS(base + "/tsa");
        MyApplication.setUserTS("tsa");
        MyApplication.setPassTS("Sello123");
        MainActivity main = start(MainActivity.class, new Intent());
        ListView list = agregar(main, "sellado.pdf");
        firmar(main, PIN);

        PdfPKCS7 pkcs7 = firma((String) list.getAdapter().getItem(0));
        // The token's imprint must match the signature it stamps, and the token's own signature
        // must verify with the TSA certificate found by its signer id.
        TimeStampToken token = pkcs7.getTimeStampToken();
        assertNotNull(token);
        assertTrue(pkcs7.verifyTimestampImprint());
        X509CertificateHolder tsa = (X509CertificateHolder) token.getCertificates().getMatches(token.getSID()).iterator().next();
        assertTrue(token.isSignatureValid(new JcaSimpleSignerInfoVerifierBuilder().build(tsa)));
    }

    @Test
    public void refusedPinOrTimeStampLeavesTheDocument() throws Exception {
        remoto(base);
        MainActivity main = start(MainActivity.class, new Intent());
        ListView list = agregar(main, "rechazado.pdf");
        String original = (String) list.getAdapter().getItem(0);
        // With a wrong PIN the server refuses, and the row keeps the original unsigned document.
        firmar(main, "Otro1234");
        assertEquals(original, list.getAdapter().getItem(0));

        MyApplication.setTimeStamp(true);
        MyApplication.setUrlTS(base + "/tsa");
        MyApplication.setUserTS("tsa");
        // A password other than the server's "Sello123" makes the time stamp fail, so the signing
        // fails too and the row is unchanged.
        MyApplication.setPassTS("Errado123");
        firmar(main, PIN);
        assertEquals(original, list.getAdapter().getItem(0));
    }
}
