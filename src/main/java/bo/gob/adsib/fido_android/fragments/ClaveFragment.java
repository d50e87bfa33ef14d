/*
 * Edits the subject data of a self-issued certificate that is kept with its RSA key in the PKCS12
 * file keyStore.pfx in the app's files directory. abrir loads that file with a pin and fills the
 * form from the certificate under alias "ADSIB". guardar builds a new certificate from the form
 * and writes the file again under the pin. If the file already exists, guardar reuses the stored
 * key pair; otherwise it generates a new 2048-bit pair. Both methods share ks, the pin hash and
 * the guardado flag. Every field edit clears guardado, and each successful abrir or guardar sets
 * it again. The view must be created before abrir, guardar or limpiar are called, because they
 * read and write the widgets.
 */
package bo.gob.adsib.fido_android.fragments;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import bo.gob.adsib.fido_android.MyApplication;
import bo.gob.adsib.fido_android.R;
import bo.gob.adsib.fido_android.Util.DatosCertificado;

import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import org.bouncycastle.operator.OperatorCreationException;

public class ClaveFragment extends Fragment {
    /**
     * Document type selector; abrir selects position 0 for "CI" and position 1 for any other type.
     */
    private Spinner dn;
    private EditText ci, id, cn, ea, o, ou, t, sn;
    /**
     * SHA-256 of the pin that last opened or saved the store. It stays null until abrir or guardar
     * succeeds, so while the file exists guardar rejects every pin before that.
     */
    private byte[] hash;
    /**
     * One watcher is shared by every text field, so a change to any of them marks the form as
     * unsaved.
     */
    private TextWatcher tw = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            guardado = false;
        }

        @Override
        public void afterTextChanged(Editable s) {
        }
    };
    private Switch fa;
    private KeyStore ks;
    /**
     * Resolved once when the fragment is constructed, from the application context rather than the
     * fragment's own.
     */
    private File dir = MyApplication.getContext().getFilesDir();
    private boolean guardado = false;

    /**
     * Uses the "BC" provider for PKCS12; if that lookup fails the exception is dropped and ks
     * stays null.
     */
    public ClaveFragment() {
        try {
            ks = KeyStore.getInstance("PKCS12", "BC");
        } catch (NoSuchProviderException | KeyStoreException ignored) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_clave, container, false);

        dn = view.findViewById(R.id.dn);
        dn.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                guardado = false;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        });
        ci = view.findViewById(R.id.ci);
        ci.addTextChangedListener(tw);
        id = view.findViewById(R.id.id);
        id.addTextChangedListener(tw);
        cn = view.findViewById(R.id.cn);
        cn.addTextChangedListener(tw);
        ea = view.findViewById(R.id.ea);
        ea.addTextChangedListener(tw);
        o = view.findViewById(R.id.o);
        o.addTextChangedListener(tw);
        ou = view.findViewById(R.id.ou);
        ou.addTextChangedListener(tw);
        t = view.findViewById(R.id.t);
        t.addTextChangedListener(tw);
        sn = view.findViewById(R.id.sn);
        sn.addTextChangedListener(tw);
        fa = view.findViewById(R.id.fa);
        fa.addTextChangedListener(tw);

        return view;
    }

    public void limpiar() {
        ci.setText("");
        id.setText("");
        cn.setText("");
        ea.setText("");
        o.setText("");
        ou.setText("");
        t.setText("");
        sn.setText("");
        fa.setChecked(false);
    }

    /**
     * Returns null on success or when clave is null; otherwise it returns the message of the
     * exception that stopped it, for the caller to show.
     */
    public String abrir(String clave) {
        if (clave == null)
            return null;
        try {
            // KeyStore.load fails with an IOException when the password is wrong, so a bad pin
            // ends here with its message returned.
            try (InputStream in = new FileInputStream(dir + "/keyStore.pfx")) {
                ks.load(in, clave.toCharArray());
            }
            // The hash is taken only after load succeeded, so it always records a pin that opens
            // the file.
            hash = MessageDigest.getInstance("SHA-256").digest(clave.getBytes("UTF-8"));

            X509Certificate x509 = (X509Certificate) ks.getCertificate("ADSIB");
            if (x509 != null) {
                DatosCertificado cert = new DatosCertificado(x509);
                // A null document type leaves the spinner where it was.
                if (cert.getTipoDocumentoSubject() != null)
                    if (cert.getTipoDocumentoSubject().equals("CI"))
                        dn.setSelection(0);
                    else
                        dn.setSelection(1);
                ci.setText(cert.getNumeroDocumentoSubject());
                id.setText(cert.getComplementoSubject());
                cn.setText(cert.getNombreComunSubject());
                ea.setText(cert.getCorreoSubject());
                o.setText(cert.getOrganizacionSubject());
                ou.setText(cert.getUnidadOrganizacionalSubject());
                t.setText(cert.getCargoSubject());
                sn.setText(cert.getNitSubject());
                // Only this exact description checks the switch; any other text unchecks it, and a
                // null description leaves it untouched.
                if (cert.getDescripcionSubject() != null)
                    if (cert.getDescripcionSubject().equals("Persona Juridica Seguridad Normal Firma Automatica"))
                        fa.setChecked(true);
                    else
                        fa.setChecked(false);
            }
            // Set after all the setText calls, since each one fires the watcher and clears the
            // flag.
            guardado = true;
        } catch (java.security.cert.CertificateException | NoSuchAlgorithmException | IOException |
                KeyStoreException e) {
            return e.getMessage();
        }
        return null;
    }

    /**
     * Reports every problem through a Snackbar anchored on cn instead of returning a result; on
     * any failure the file, hash and flag stay as they were.
     */
    public void guardar(String clave, boolean auto) {
        try {
            KeyPair kp;
            File ksFile = new File(dir + "/keyStore.pfx");
            if (ksFile.exists()) {
                byte[] b = MessageDigest.getInstance("SHA-256").digest(clave.getBytes("UTF-8"));
                if (!Arrays.equals(b, hash)) {
                    Snackbar.make(cn, "El pin es incorrecto.", Snackbar.LENGTH_LONG).show();
                    return;
                }
                // The store is reloaded from disk so the key taken below is the one in the file,
                // not one left in ks by an earlier load.
                try (InputStream in = new FileInputStream(dir + "/keyStore.pfx")) {
                    ks.load(in, clave.toCharArray());
                }
                // The key is read with the pin; setKeyEntry below stores it under the same pin as
                // the store.
                KeyStore.Entry entry = ks.getEntry("ADSIB", new KeyStore.PasswordProtection(clave.toCharArray()));
                // The public half comes from the stored certificate and is paired with the stored
                // private key, so the rebuilt certificate certifies the same key.
                PublicKey pk = ks.getCertificate("ADSIB").getPublicKey();
                PrivateKey prk = ((KeyStore.PrivateKeyEntry) entry).getPrivateKey();
                kp = new KeyPair(pk, prk);
            } else {
                // With no file yet, a fresh RSA key pair of 2048 bits is created.
                KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
                kpg.initialize(2048);
                kp = kpg.genKeyPair();
            }
            DatosCertificado cert = new DatosCertificado();
            // When auto is true, no form value is copied and buildCert receives a DatosCertificado
            // with none of these setters called.
            if (!auto) {
                // The spinner's item text becomes the document type; abrir maps the text "CI" back
                // to position 0.
                cert.setTipoDocumentoSubject(dn.getSelectedItem().toString());
                cert.setNumeroDocumentoSubject(ci.getText().toString());
                cert.setComplementoSubject(id.getText().toString());
                cert.setNombreComunSubject(cn.getText().toString());
                cert.setCorreoSubject(ea.getText().toString());
                cert.setOrganizacionSubject(o.getText().toString());
                cert.setUnidadOrganizacionalSubject(ou.getText().toString());
                cert.setCargoSubject(t.getText().toString());
                cert.setNitSubject(sn.getText().toString());
                if (fa.isChecked())
                    cert.setDescripcionSubject("Persona Juridica Seguridad Normal Firma Automatica");
                else
                    cert.setDescripcionSubject("Persona Juridica Seguridad Normal Firma Simple");
                cert.setPaisSubject("BO");
            }
            // buildCert may throw DatosCertificado.ValueException, whose message is shown by the
            // first catch.
            X509Certificate x509 = cert.buildCert(kp);
            // A new, empty store is filled so the written file holds only the "ADSIB" entry.
            KeyStore pfx = KeyStore.getInstance("PKCS12", "BC");
            pfx.load(null, clave.toCharArray());
            pfx.setKeyEntry("ADSIB", kp.getPrivate(), clave.toCharArray(), new Certificate[]{x509});
            // FileOutputStream truncates, so the previous keyStore.pfx is fully replaced.
            try (OutputStream write = new FileOutputStream(dir + "/keyStore.pfx")) {
                pfx.store(write, clave.toCharArray());
                write.flush();
            }
            // Both values are updated only after the write succeeded, so the next guardar accepts
            // the pin that now protects the file.
            guardado = true;
            hash = MessageDigest.getInstance("SHA-256").digest(clave.getBytes("UTF-8"));
        } catch (DatosCertificado.ValueException ve) {
            Snackbar.make(cn, ve.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (NoSuchAlgorithmException | OperatorCreationException | CertificateException | KeyStoreException | IOException | NoSuchProviderException | UnrecoverableEntryException e) {
            Snackbar.make(cn, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * True after a successful abrir or guardar, until a field or the spinner changes.
     */
    public boolean isGuardado() {
        return guardado;
    }
}
