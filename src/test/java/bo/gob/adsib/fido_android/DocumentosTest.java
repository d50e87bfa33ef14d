/*
 * Exercises the Documentos tab of MainActivity under Robolectric. It covers the splash hand-off,
 * adding picked PDFs through request code 54 with duplicate names rejected, clearing the list,
 * viewing and sharing, and Validar's check of signatures and the signature lock. Documents come
 * from the inherited pdf helper, which the private firmar method expects under adsib/ in external
 * storage. firmar signs such a file in place with iText, so Validar can be tested on real signed,
 * locked and tampered files.
 */
package bo.gob.adsib.fido_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.google.android.material.tabs.TabLayout;

import android.os.Environment;

import bo.gob.adsib.fido_android.Util.DatosCertificado;
import bo.gob.adsib.fido_android.Util.Validar;

import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSigLockDictionary;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PrivateKeySignature;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class DocumentosTest extends AppTestSupport {

    /**
     * The splash is expected to hand over to MainActivity after a delay, and the third tab must be
     * labelled "Clave".
     */
    @Test
    public void splashOpensMainWithTabs() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // Advances the main looper by four simulated seconds so the splash's delayed start fires
        // without real waiting.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = start(MainActivity.class, next);
        TabLayout tabs = main.findViewById(R.id.tab_layout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Clave", tabs.getTabAt(2).getText());
    }

    @Test
    public void addsDocumentsOnceEach() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        main.findViewById(R.id.fab).performClick();
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        // The chooser is started for result with code 54, the same code later passed straight to
        // onActivityResult.
        assertEquals(54, chooser.requestCode);

        Uri a = pdf("a.pdf");
        // The first pick goes through the shadow's receiveResult; later picks call
        // onActivityResult directly, which reaches the same handling.
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, picked(a));
        idle();
        ListView list = main.findViewById(R.id.documento_list);
        assertEquals(1, list.getAdapter().getCount());
        main.onActivityResult(54, Activity.RESULT_OK, picked(a));
        idle();
        // A second pick of the same name is refused with a snackbar, and the count stays at 1.
        assertEquals("Ya se encuentra un archivo con el mismo nombre.", snackbar(main));
        assertEquals(1, list.getAdapter().getCount());

        main.onActivityResult(54, Activity.RESULT_OK, picked(pdf("b.pdf")));
        idle();
        assertEquals(2, list.getAdapter().getCount());
        // fab2 empties the list, after which the same file can be added again.
        main.findViewById(R.id.fab2).performClick();
        assertEquals(0, list.getAdapter().getCount());
        main.onActivityResult(54, Activity.RESULT_OK, picked(a));
        idle();
        assertEquals(1, list.getAdapter().getCount());
    }

    @Test
    public void viewsAndSharesTheListedDocuments() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        shadowOf(main).clickMenuItem(R.id.action_share);
        idle();
        assertEquals("No existen documentos para compartir.", snackbar(main));

        Uri a = pdf("a.pdf");
        Uri b = pdf("b.pdf");
        main.onActivityResult(54, Activity.RESULT_OK, picked(a));
        main.onActivityResult(54, Activity.RESULT_OK, picked(b));
        idle();
        ListView list = main.findViewById(R.id.documento_list);
        // Clicking the row at index 1 (b) must open an ACTION_VIEW intent for that exact Uri.
        list.getAdapter().getView(1, null, list).performClick();
        Intent view = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(b, view.getData());

        shadowOf(main).clickMenuItem(R.id.action_share);
        Intent share = shadowOf(main).getNextStartedActivity();
        // Share sends every listed Uri in list order as EXTRA_STREAM of one ACTION_SEND_MULTIPLE
        // intent.
        assertEquals(Intent.ACTION_SEND_MULTIPLE, share.getAction());
        assertEquals(Arrays.asList(a, b), share.getParcelableArrayListExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void validarVerifiesSignaturesAndNoticesTheLock() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        KeyPair keys = generator.generateKeyPair();
        X509Certificate cert = new DatosCertificado().buildCert(keys);

        Validar firmado = new Validar(firmar(pdf("firmado.pdf"), keys, cert, false));
        assertFalse(firmado.isBloquea());
        assertTrue(new Validar(firmar(pdf("bloqueado.pdf"), keys, cert, true)).isBloquea());

        // firmado.pdf is changed on disk after signing, so re-validating it must fail.
        File alterado = new File(Environment.getExternalStorageDirectory(), "adsib/firmado.pdf");
        byte[] bytes = Files.readAllBytes(alterado.toPath());
        String text = new String(bytes, StandardCharsets.ISO_8859_1);
        // Overwrites the byte just after the first match of that marker; the test expects this to
        // break signature 1.
        bytes[text.indexOf("%\u00e2\u00e3") + 1] = 'x';
        Files.write(alterado.toPath(), bytes);
        try {
            new Validar(Uri.fromFile(alterado));
            fail();
        } catch (Exception e) {
            // The error names the signature field, "Signature 1", the name firmar gives it.
            assertEquals("La firma Signature 1 del documento no es válida.", e.getMessage());
        }

        // A file holding plain text but named .pdf must be refused when picked, with a snackbar
        // rather than a new row.
        File texto = new File(Environment.getExternalStorageDirectory(), "adsib/texto.pdf");
        Files.write(texto.toPath(), "texto".getBytes(StandardCharsets.UTF_8));
        MainActivity main = start(MainActivity.class, new Intent());
        main.onActivityResult(54, Activity.RESULT_OK, picked(Uri.fromFile(texto)));
        idle();
        assertEquals("El archivo no es un documento PDF válido.", snackbar(main));
    }

    /** Signs the document in place, as a signing program would, optionally locking it. */
    private static Uri firmar(Uri uri, KeyPair keys, X509Certificate cert, boolean bloquear) throws Exception {
        // Only the last path segment is used, so the Uri must name a file directly inside adsib/.
        File file = new File(Environment.getExternalStorageDirectory(), "adsib/" + uri.getLastPathSegment());
        // The whole file is read into memory first, which is what lets the stamper then overwrite
        // the same path.
        PdfReader reader = new PdfReader(Files.readAllBytes(file.toPath()));
        // The '\0' version character keeps the document's own PDF version.
        PdfStamper stamper = PdfStamper.createSignature(reader, new FileOutputStream(file), '\0');
        PdfSignatureAppearance appearance = stamper.getSignatureAppearance();
        // A zero-size rectangle on page 1 gives an invisible signature field named "Signature 1".
        appearance.setVisibleSignature(new Rectangle(0, 0, 0, 0), 1, "Signature 1");
        if (bloquear)
            appearance.setFieldLockDict(new PdfSigLockDictionary(PdfSigLockDictionary.LockPermissions.NO_CHANGES_ALLOWED));
        // A detached CAdES signature with SHA256 through the BC provider. No CRL, OCSP or time
        // stamp is used, and a size estimate of 0 leaves the reserved space to iText.
        MakeSignature.signDetached(appearance, new BouncyCastleDigest(), new PrivateKeySignature(keys.getPrivate(), "SHA256", "BC"),
                new Certificate[]{cert}, null, null, null, 0, MakeSignature.CryptoStandard.CADES);
        return uri;
    }
}
