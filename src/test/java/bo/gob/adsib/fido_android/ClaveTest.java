/*
 * Each test starts MainActivity, builds a container through the Clave tab, then checks
 * keyStore.pfx, read with the PIN, against what the form and dialogs did. The tests cover creating
 * and re-saving the container, the PIN rules, and reopening the container into the form. They also
 * cover writing a CSR, importing an issued certificate or a PKCS#12 file, and changing the PIN.
 * Certificates from ClaveSupport's authority are told apart from the app's own by their issuer
 * name.
 */
package bo.gob.adsib.fido_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import bo.gob.adsib.fido_android.Util.DatosCertificado;

import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

import org.bouncycastle.asn1.x500.X500Name;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The key container on the Clave tab. */
@RunWith(RobolectricTestRunner.class)
public class ClaveTest extends ClaveSupport {

    static boolean adsib(X509Certificate cert) {
        // Parses the issuer's string form back into an X500Name and compares it with ADSIB as
        // names, not as text.
        return new X500Name(cert.getIssuerX500Principal().getName()).equals(ADSIB);
    }

    static int selected(MainActivity main) {
        return ((TabLayout) main.findViewById(R.id.tab_layout)).getSelectedTabPosition();
    }

    /** The Clave tab left and selected again: the PIN dialog opens the container. */
    static void reopen(MainActivity main, String pin) {
        tab(main, 0);
        tab(main, 2);
        accept(pin);
    }

    @Test
    public void createsContainerFromForm() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        create(main, PIN);
        // Read back through DatosCertificado, so the check covers both the typed values and those
        // the app adds itself, such as "CI" and the description.
        DatosCertificado cert = new DatosCertificado(stored(PIN));
        assertEquals("Juan Perez", cert.getNombreComunSubject());
        assertEquals("4567890", cert.getNumeroDocumentoSubject());
        assertEquals("CI", cert.getTipoDocumentoSubject());
        assertEquals("Mi Empresa", cert.getOrganizacionSubject());
        assertEquals("Persona Juridica Seguridad Normal Firma Simple", cert.getDescripcionSubject());
        // A second save, asked only for the PIN, stores the changed title.
        type(main, R.id.t, "Director");
        main.findViewById(R.id.fab).performClick();
        accept(PIN);
        assertEquals("Director", new DatosCertificado(stored(PIN)).getCargoSubject());
    }

    @Test
    public void pinRules() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        tab(main, 2);
        menu(main, R.id.action_change_pass);
        // Changing the PIN before any container exists only shows this message.
        assertEquals("Primero debe crear un token.", snackbar(main));
        // One mismatched pair, then one each that is too short, lacks an upper case letter, lacks
        // a lower case letter and lacks a digit.
        String[][] tries = {{"Clave123", "Clave124"}, {"Cla1", "Cla1"}, {"clave1234", "clave1234"}, {"CLAVE1234", "CLAVE1234"}, {"ClaveClave", "ClaveClave"}};
        String[] says = {"La contraseña introducida no coincide.", "La contraseña es muy corta.", "La contraseña debe contener al menos un número, una letra mayúscula y una letra minúscula."};
        for (int i = 0; i < tries.length; i++) {
            main.findViewById(R.id.fab).performClick();
            accept(tries[i]);
            // Math.min maps tries 2 to 4 onto the third message, so the three composition failures
            // share one text.
            assertEquals(says[Math.min(i, 2)], snackbar(main));
        }
        // None of the rejected PINs may have created a container.
        assertFalse(bo.gob.adsib.fido_android.Util.Token.exists());
        create(main, PIN);
        for (int i = 0; i < tries.length; i++) {
            menu(main, R.id.action_change_pass);
            // The same tries are given as the new PIN after the right current one. Each is
            // refused, and the old PIN still opens the store.
            accept(PIN, tries[i][0], tries[i][1]);
            assertEquals(says[Math.min(i, 2)], snackbar(main));
        }
        assertNotNull(stored(PIN));
    }

    @Test
    public void opensContainerIntoForm() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        create(main, PIN);
        issue(main, PIN);
        tab(main, 0);
        tab(main, 2);
        // A wrong PIN on entering the tab sends the user back to tab 0 with a message.
        accept("Otra1234");
        assertEquals(0, selected(main));
        assertNotNull(snackbar(main));
        tab(main, 2);
        // With the right PIN the tab stays selected, and the form shows the subject of the stored
        // certificate, which issue replaced with the ADSIB-issued one.
        accept(PIN);
        assertEquals(2, selected(main));
        assertEquals("Juan Perez", text(main, R.id.cn));
        assertEquals("4567890", text(main, R.id.ci));
        assertEquals("Mi Empresa", text(main, R.id.o));
        assertEquals("Gerente", text(main, R.id.t));
    }

    @Test
    public void savesChangesReplacingAdsibCertificateOnlyAfterSi() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        create(main, PIN);
        issue(main, PIN);
        reopen(main, PIN);
        type(main, R.id.cn, "Juan Perez Rojas");
        main.findViewById(R.id.fab).performClick();
        accept(PIN);
        // Declining the question keeps the ADSIB-issued certificate; accepting it below stores a
        // self-signed one with the new name.
        answer(DialogInterface.BUTTON_NEGATIVE, null);
        assertTrue(adsib(stored(PIN)));
        main.findViewById(R.id.fab).performClick();
        accept(PIN);
        accept();
        assertFalse(adsib(stored(PIN)));
        assertEquals("Juan Perez Rojas", new DatosCertificado(stored(PIN)).getNombreComunSubject());
    }

    @Test
    public void writesCsrOfSavedForm() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        create(main, PIN);
        main.findViewById(R.id.fab2).performClick();
        accept(PIN);
        // The message names the file's full path on external storage.
        assertEquals("Se guardo la solicitud de certificado en: " + adsib("solicitud.csr"), snackbar(main));
        org.bouncycastle.pkcs.PKCS10CertificationRequest csr = (org.bouncycastle.pkcs.PKCS10CertificationRequest)
                new org.bouncycastle.openssl.PEMParser(new java.io.FileReader(adsib("solicitud.csr"))).readObject();
        assertEquals(new X500Name(stored(PIN).getSubjectX500Principal().getName()), csr.getSubject());
        type(main, R.id.cn, "Otro Nombre");
        main.findViewById(R.id.fab2).performClick();
        accept(PIN);
        // An edit not yet saved blocks writing a new CSR.
        assertEquals("Primero debe guardar los cambios.", snackbar(main));
    }

    @Test
    public void importsCertificateIssuedForItsKey() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        create(main, PIN);
        main.findViewById(R.id.fab3).performClick();
        // A certificate from the right authority but for another key is refused, and the container
        // keeps its self-signed certificate.
        pick(main, 55, pem(certificate(new X500Name("CN=Juan Perez"), keys().getPublic()), "ajeno.crt"));
        accept(PIN);
        assertEquals("El certificado no es compatible con la clave privada.", snackbar(main));
        assertFalse(adsib(stored(PIN)));
        X509Certificate issued = issue(main, PIN);
        // The certificate issued for the container's own key is stored as it was issued.
        assertEquals(issued, stored(PIN));
    }

    /** A PKCS#12 file holding the key and certificate under alias, protected by PIN. */
    static android.net.Uri p12(String alias, KeyPair kp, X509Certificate cert) throws Exception {
        KeyStore p12 = KeyStore.getInstance("PKCS12", "BC");
        // load(null, null) starts an empty store; the PIN protects both the key entry and the
        // file.
        p12.load(null, null);
        p12.setKeyEntry(alias, kp.getPrivate(), PIN.toCharArray(), new Certificate[]{cert});
        try (FileOutputStream out = new FileOutputStream(adsib(alias + ".p12"))) {
            p12.store(out, PIN.toCharArray());
        }
        return uri(adsib(alias + ".p12"));
    }

    @Test
    public void replacesContainerFromPkcs12() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        create(main, PIN);
        KeyPair kp = keys();
        X509Certificate cert = certificate(new X500Name("CN=Maria Lopez,O=Otra Empresa"), kp.getPublic());
        X509Certificate creado = stored(PIN);
        menu(main, R.id.action_import);
        // Request code 56 is the import picker. An alias other than "ADSIB" is refused, and the
        // container stays as created.
        pick(main, 56, p12("otro", kp, cert));
        accept(PIN);
        assertEquals("No se pudo obtener la clave privada.", snackbar(main));
        assertEquals(creado, stored(PIN));
        menu(main, R.id.action_import);
        // With the alias "ADSIB" the file replaces the container, and the form is filled from its
        // certificate's subject.
        pick(main, 56, p12("ADSIB", kp, cert));
        accept(PIN);
        assertEquals(cert, stored(PIN));
        assertEquals("Maria Lopez", text(main, R.id.cn));
        assertEquals("Otra Empresa", text(main, R.id.o));
    }

    @Test
    public void changesPin() throws Exception {
        MainActivity main = start(MainActivity.class, new Intent());
        create(main, PIN);
        reopen(main, PIN);
        menu(main, R.id.action_change_pass);
        // The current PIN, then the new one twice.
        accept(PIN, "Nuevo123", "Nuevo123");
        assertNotNull(stored("Nuevo123"));
        type(main, R.id.t, "Director");
        main.findViewById(R.id.fab).performClick();
        accept("Nuevo123");
        assertEquals("Director", new DatosCertificado(stored("Nuevo123")).getCargoSubject());
        // The old PIN no longer opens the container, so the tab falls back to 0 until the new one
        // is given.
        reopen(main, PIN);
        assertEquals(0, selected(main));
        tab(main, 2);
        accept("Nuevo123");
        assertEquals("Director", text(main, R.id.t));
    }
}
