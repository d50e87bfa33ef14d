/*
 * Covers signing on the phone itself. The inherited create and issue helpers first set up a key
 * and certificate under a PIN. Then PDFs are added through the picker and signed one at a time by
 * long press, or all at once from the menu. Each signed row is replaced by a copy under
 * adsib/firmados, and the static helpers check its signature count, validity and certificate. The
 * tests also check that locking with the last signature blocks further signing, and that signing
 * is refused without an issued certificate.
 */
package bo.gob.adsib.fido_android;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.widget.ListView;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;

import java.security.cert.X509Certificate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Signing on the phone: the key and the ADSIB certificate in keyStore.pfx sign the listed PDFs. */
@RunWith(RobolectricTestRunner.class)
public class FirmaMovilTest extends ClaveSupport {

    /**
     * The list item at i, which is the document's Uri as a string.
     */
    static String row(MainActivity main, int i) {
        return (String) ((ListView) main.findViewById(R.id.documento_list)).getAdapter().getItem(i);
    }

    /**
     * Opens the picker with fab and answers its request code 54 with a new PDF of that name.
     */
    static void add(MainActivity main, String name) throws Exception {
        main.findViewById(R.id.fab).performClick();
        pick(main, 54, pdf(name));
    }

    /**
     * A long press on row i signs only that document; idle lets the PIN dialog appear.
     */
    static void longPress(MainActivity main, int i) {
        ListView list = main.findViewById(R.id.documento_list);
        list.getAdapter().getView(i, null, list).performLongClick();
        idle();
    }

    /** The row is a signed copy in adsib/firmados/<time>/ whose last of n signatures is by cert. */
    static void signed(String row, int n, X509Certificate cert) throws Exception {
        // The folder must be 14 digits and the file name a single word character, so names like
        // a.pdf pass and longer names would not.
        assertTrue(row, Uri.parse(row).getPath().matches("/adsib/firmados/\\d{14}/\\w\\.pdf"));
        AcroFields fields = new PdfReader(RuntimeEnvironment.getApplication().getContentResolver().openInputStream(Uri.parse(row))).getAcroFields();
        assertEquals(n, fields.getSignatureNames().size());
        // Signature fields are named "Signature 1", "Signature 2" and so on, so "Signature n" is
        // the newest one.
        assertTrue(fields.verifySignature("Signature " + n).verify());
        assertEquals(cert, fields.verifySignature("Signature " + n).getSigningCertificate());
    }

    @Test
    public void signsListedDocumentsAndLocksThem() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        menu(main, R.id.action_sign);
        // Signing with an empty list only shows a message.
        assertEquals("Debe agregar documentos.", snackbar(main));
        create(main, PIN);
        X509Certificate cert = issue(main, PIN);
        tab(main, 0);
        add(main, "a.pdf");
        longPress(main, 0);
        // The PIN dialog is answered positively. The false/true argument decides the lock, as the
        // isBloquea checks after each answer show.
        answer(BUTTON_POSITIVE, false, PIN);
        signed(row(main, 0), 1, cert);
        assertFalse(MyApplication.getCert(row(main, 0)).isBloquea());
        add(main, "b.pdf");
        menu(main, R.id.action_sign);
        answer(BUTTON_POSITIVE, true, PIN);
        // Row 0 was already signed once, so signing all adds a second signature to it and a first
        // to row 1, this time locked.
        signed(row(main, 0), 2, cert);
        signed(row(main, 1), 1, cert);
        assertTrue(MyApplication.getCert(row(main, 0)).isBloquea() && MyApplication.getCert(row(main, 1)).isBloquea());
        String locked = row(main, 1);
        menu(main, R.id.action_sign);
        answer(BUTTON_POSITIVE, false, PIN);
        // Once any listed document is locked, signing all is refused. Signing the locked row alone
        // is refused as well, and its row stays unchanged.
        assertEquals("El documento se encuentra bloqueado.", snackbar(main));
        longPress(main, 1);
        assertEquals("El documento se encuentra bloqueado.", snackbar(main));
        assertEquals(locked, row(main, 1));
    }

    @Test
    public void sameNamedDocumentsKeepTheirRows() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        create(main, PIN);
        issue(main, PIN);
        tab(main, 0);
        add(main, "a.pdf");
        // A second a.pdf in the subfolder otra gives two rows with the same file name.
        adsib("otra").mkdirs();
        add(main, "otra/a.pdf");
        menu(main, R.id.action_sign);
        answer(BUTTON_POSITIVE, false, PIN);
        // After signing all, the second row still ends in otra/a.pdf and has certificate data
        // recorded.
        assertTrue(row(main, 1).endsWith("/otra/a.pdf"));
        assertNotNull(MyApplication.getCert(row(main, 1)));
    }

    @Test
    public void refusesCertificateNotIssuedByAdsib() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        // Only create runs here, no issue, so signing must fail and leave the row as it was.
        create(main, PIN);
        tab(main, 0);
        add(main, "a.pdf");
        String before = row(main, 0);
        menu(main, R.id.action_sign);
        answer(BUTTON_POSITIVE, false, PIN);
        assertEquals(before, row(main, 0));
    }
}
