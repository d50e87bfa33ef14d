/*
 * Drives the Clave tab as a user would: filling the form, saving with a PIN, writing a CSR and
 * importing a certificate. Results are checked by opening keyStore.pfx directly. A test
 * certificate authority, made once and kept in a static field, signs the CSR the app writes to
 * adsib/solicitud.csr, and issue then picks that certificate back into the app. The helpers that
 * tap idle the main looper afterwards, so dialogs and snackbars are ready for the next step.
 */
package bo.gob.adsib.fido_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Environment;
import android.view.MenuItem;
import android.widget.EditText;

import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import com.google.android.material.tabs.TabLayout;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.junit.Before;
import org.robolectric.RuntimeEnvironment;

/**
 * Steps on the Clave tab shared by the key container tests, and a certification authority the
 * test makes under ADSIB's issuer name, which signs the CSR the app writes.
 */
public abstract class ClaveSupport extends AppTestSupport {
    /**
     * It has a digit, an upper case letter and a lower case letter, and it is long enough, so the
     * app's PIN rules accept it.
     */
    static final String PIN = "Clave123";
    /**
     * ClaveTest compares issuers with this name to tell a certificate issued here from the app's
     * self-signed one.
     */
    static final X500Name ADSIB = new X500Name("CN=Entidad Certificadora Publica ADSIB,O=ADSIB,C=BO");
    static final String AUTHORITY = "bo.gob.adsib.fido_android";
    /**
     * Static, so one 2048-bit authority key pair is generated once and serves every later test in
     * the class loader.
     */
    static KeyPair ca;

    @Before
    public void setUpKeys() throws Exception {
        if (ca == null)
            ca = keys();
    }

    static KeyPair keys() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
        kpg.initialize(2048);
        return kpg.genKeyPair();
    }

    static void tab(MainActivity main, int i) {
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(i).select();
        // Idling lets the tab listener run, which opens the PIN dialog when the Clave tab is
        // entered with a container present.
        idle();
    }

    /** Taps a menu entry the toolbar shows on the current tab. */
    static void menu(MainActivity main, int id) {
        // Idled first so the toolbar menu has been rebuilt for the tab now selected before the
        // item is looked up.
        idle();
        MenuItem item = ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(id);
        assertTrue(item.isVisible());
        main.onOptionsItemSelected(item);
        idle();
    }

    static void type(MainActivity main, int id, String text) {
        ((EditText) main.findViewById(id)).setText(text);
    }

    static String text(MainActivity main, int id) {
        return ((EditText) main.findViewById(id)).getText().toString();
    }

    /** The Clave tab's form saved into a new container. */
    static void create(MainActivity main, String pin) {
        tab(main, 2);
        type(main, R.id.ci, "4567890");
        type(main, R.id.cn, "Juan Perez");
        type(main, R.id.o, "Mi Empresa");
        type(main, R.id.t, "Gerente");
        main.findViewById(R.id.fab).performClick();
        // The PIN twice: the save dialog asks for it and for its confirmation.
        accept(pin, pin);
    }

    /** The app's CSR, signed by the authority, picked back into the app. */
    static X509Certificate issue(MainActivity main, String pin) throws Exception {
        main.findViewById(R.id.fab2).performClick();
        accept(pin);
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(
                (org.bouncycastle.pkcs.PKCS10CertificationRequest) new PEMParser(new FileReader(adsib("solicitud.csr"))).readObject());
        // Checks that the CSR is signed by the key it carries before the authority issues a
        // certificate for it.
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo())));
        // Issued for the CSR's own subject and public key, so it matches the container's private
        // key.
        X509Certificate cert = certificate(csr.getSubject(), csr.getPublicKey());
        main.findViewById(R.id.fab3).performClick();
        // fab3 started a picker with request code 55; after the pick the app asks for the PIN to
        // import the file.
        pick(main, 55, pem(cert, "emitido.crt"));
        accept(pin);
        return cert;
    }

    static X509Certificate certificate(X500Name subject, PublicKey key) throws Exception {
        Date now = new Date();
        // Valid from one minute before now to 86,400,000 ms (24 hours) after. The serial is the
        // current time in milliseconds, and the issuer is ADSIB, signed with the static authority
        // key.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(ADSIB,
                BigInteger.valueOf(now.getTime()), new Date(now.getTime() - 60000), new Date(now.getTime() + 86400000L),
                subject, key).build(new JcaContentSignerBuilder("SHA256withRSA").build(ca.getPrivate())));
    }

    static File adsib(String name) {
        File dir = new File(Environment.getExternalStorageDirectory(), "adsib");
        dir.mkdirs();
        return new File(dir, name);
    }

    static Uri uri(File file) {
        return FileProvider.getUriForFile(RuntimeEnvironment.getApplication(), AUTHORITY, file);
    }

    /**
     * PEM armor around MIME Base64, which breaks lines every 76 characters.
     */
    static Uri pem(X509Certificate cert, String name) throws Exception {
        File file = adsib(name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("-----BEGIN CERTIFICATE-----\n" + Base64.getMimeEncoder().encodeToString(cert.getEncoded())
                    + "\n-----END CERTIFICATE-----\n").getBytes());
        }
        return uri(file);
    }

    /** The picker started for requestCode answers with the file. */
    static void pick(MainActivity main, int requestCode, Uri file) {
        // Takes the next activity started for a result, so calls must follow the order in which
        // the app opened its pickers.
        org.robolectric.shadows.ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(requestCode, chooser.requestCode);
        shadowOf(main).receiveResult(chooser.intent, Activity.RESULT_OK, picked(file));
        idle();
    }

    /** The certificate in keyStore.pfx. */
    static X509Certificate stored(String pin) throws Exception {
        // The PIN is the store password, so a wrong PIN makes load throw; getCertificate gives
        // null when there is no "ADSIB" entry.
        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
        try (FileInputStream in = new FileInputStream(new File(RuntimeEnvironment.getApplication().getFilesDir(), "keyStore.pfx"))) {
            ks.load(in, pin.toCharArray());
        }
        return (X509Certificate) ks.getCertificate("ADSIB");
    }
}
