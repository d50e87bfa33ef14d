/*
 * Drives a certificate request screen through a chain of HTTP calls to the request service: it
 * logs in for a token, fetches the request whose id came in the launching intent, and shows its
 * status, photo, CSR, payment and contract state. Before each call the kind of request is stored
 * in afterRequest, and the one reply handler res switches on it, so a reply is matched to the
 * latest kind set. Steps that need a secret set afterPassword and ask for a password, and
 * onPassword switches on it to build and send a CSR, upload the issued certificate, or sign the
 * contract.
 */
package bo.gob.adsib.fido_android;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import bo.gob.adsib.fido_android.Util.DatosCertificado;
import bo.gob.adsib.fido_android.Util.Solicitud;
import bo.gob.adsib.fido_android.Util.Token;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.bouncycastle.operator.OperatorCreationException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Relies on inherited members not declared here, such as afterRequest, AsyncRequest,
 * lockOrientation, unlockOrientation, password, passwordComp and firmar(...), and overrides res,
 * onPassword and resultFirma.
 */
public class EstadoActivity extends FirmarActivity {
    /**
     * Selects the branch onPassword runs; it is set just before each password or passwordComp
     * call, so whichever was set last decides.
     */
    protected ServiceActivity.AfterPassword afterPassword;
    /**
     * Request id read from the launching intent, -1 when the extra is missing; it goes into the
     * request fetch, the CSR data call, the CSR upload, the photo upload and the signed contract
     * upload.
     */
    protected int id_sol_cert;
    /**
     * Session token from the login reply; null until the TOKEN reply arrives, and passed with
     * every later request.
     */
    protected String token;
    /**
     * Built from the SOLICITUD reply; obtenerCertificado and firmar read its hash and id, so they
     * rely on that reply having arrived first.
     */
    protected Solicitud sol;
    protected TextView estado;
    /**
     * App private files directory, where the PKCS12 store keyStore.pfx is written and read.
     */
    protected File dir;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_estado);
        id_sol_cert = getIntent().getIntExtra("id_sol_cert", -1);
        dir = MyApplication.getContext().getFilesDir();
        estado = findViewById(R.id.estado);
        // Nothing else can be sent without a token, so login starts the chain and the request
        // fetch is triggered from its reply.
        login();
    }

    /**
     * Posts the configured credentials as JSON to /login with the reply handled as TOKEN;
     * orientation is locked while the reply is pending and unlocked again if building the JSON
     * fails, since then no request was sent.
     */
    public void login() {
        afterRequest = ServiceActivity.AfterRequest.TOKEN;
        try {
            lockOrientation();
            JSONObject json = new JSONObject();
            json.put("username", MyApplication.getUserSolicitud());
            json.put("password", MyApplication.getPassSolicitud());
            new AsyncRequest().execute(MyApplication.getUrlSolicitud() + "/login", "POST", json.toString());
        } catch (JSONException e) {
            unlockOrientation();
        }
    }

    public void solicitud() {
        afterRequest = ServiceActivity.AfterRequest.SOLICITUD;
        // Sends the token with the GET; the SOLICITUD reply fills the status views and the sol
        // field.
        new AsyncRequest().execute(MyApplication.getUrlSolicitud() + "/or/datos_solicitud?id_sol_cert=" + id_sol_cert, "GET", null, token);
    }

    /**
     * Button handler that fetches the subject data needed for the CSR; both the storage write and
     * internet permissions must be granted, otherwise a snackbar offers to request them.
     */
    public void enviarCSR(View view) {
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            afterRequest = ServiceActivity.AfterRequest.DATOS;
            lockOrientation();
            // Handled as DATOS, which leads to a password prompt and then to guardarCert.
            new AsyncRequest().execute(MyApplication.getUrlSolicitud() + "/sig/datos_solicitud_csr?id_sol_cert=" + id_sol_cert, "GET", null, token);
        } else {
            Snackbar.make(estado, "No tiene permiso para documentos.", Snackbar.LENGTH_LONG).setAction("Solicitar", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(EstadoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 21);
                }
            }).show();
        }
    }

    /**
     * A reply whose code is in the 2xx range is routed by afterRequest; any other code shows
     * data.message and unlocks orientation. JSON and file errors from any branch end in a snackbar
     * with the exception message.
     */
    @Override
    public void res(JSONObject res) {
        try {
            // Integer division keeps only the hundreds digit: 201 / 100 = 2 passes, while 404 /
            // 100 = 4 goes to the error branch.
            if (res.getInt("code") / 100 == 2) {
                switch (afterRequest) {
                    case TOKEN:
                        // Keeps the token for every later call, then chains straight into the
                        // request fetch.
                        token = res.getJSONObject("data").getString("token");
                        solicitud();
                        break;
                    case SOLICITUD:
                        JSONObject d = res.getJSONObject("data");
                        JSONArray pendientes = d.getJSONObject("estado_desc").getJSONArray("pendientes");
                        // Shows the first pending item when there is one; otherwise the line
                        // depends on the prefix of estado, and any other value clears it.
                        if (pendientes.length() > 0) {
                            estado.setText(pendientes.getString(0));
                        } else if (d.getString("estado").startsWith("ENVIADO")) {
                            estado.setText("Esperando firma.");
                        } else if (d.getString("estado").startsWith("VALIDADO")) {
                            estado.setText("Esperando firma del oficial de registro.");
                        } else {
                            estado.setText("");
                        }
                        // Each getter throws JSONException when its key is missing, which skips
                        // the rest of the view updates and lands in the catch below.
                        sol = new Solicitud(d.getInt("id_sol_cert"), d.getString("hash_id"), d.getString("nro_solicitud"), d.getString("estado"), d.getString("estado_pago"), d.getDouble("costo_total"), d.getBoolean("tiene_csr"), d.getBoolean("tiene_foto"), d.getBoolean("firmo_contrato"), d.getJSONObject("dato_pago").getString("cpt"));
                        ((TextView) findViewById(R.id.title_estado)).setText("Estado de la solicitud " + (sol.getEstado().equals("EMITIDO") ? "\u2714" : "\u2718"));
                        // The certificate download is enabled only for EMITIDO, while the photo
                        // and CSR buttons below are disabled in that same state.
                        findViewById(R.id.obtener_certificado).setEnabled(sol.getEstado().equals("EMITIDO"));
                        ((TextView) findViewById(R.id.title_foto)).setText("Estado de la fotografía " + (sol.isTieneFoto() ? "\u2714" : "\u2718"));
                        ((TextView) findViewById(R.id.title_csr)).setText("Solicitar firma de certificado " + (sol.isTieneCSR() ? "\u2714" : "\u2718"));
                        ((TextView) findViewById(R.id.title_pago)).setText("Estado del pago " + (sol.getEstadoPago().equals("PAGADO") || sol.getEstadoPago().equals("NO REQUIERE") ? "\u2714" : "\u2718"));
                        // PAGADO and NO REQUIERE both count as paid, matching the check mark set
                        // just above.
                        if (sol.getEstadoPago().equals("PAGADO") || sol.getEstadoPago().equals("NO REQUIERE")) {
                            ((TextView) findViewById(R.id.pago)).setText("Ya se realizó el pago.");
                        }
                        ((TextView) findViewById(R.id.monto)).setText("Monto: " + d.getDouble("costo_total"));
                        ((TextView) findViewById(R.id.cpt)).setText("CPT: " + sol.getCPT());
                        findViewById(R.id.tomar_foto).setEnabled(!sol.getEstado().equals("EMITIDO"));
                        findViewById(R.id.enviar_csr).setEnabled(!sol.getEstado().equals("EMITIDO"));
                        // Contract signing stays enabled until the server reports the contract as
                        // signed.
                        findViewById(R.id.firmar_contrato).setEnabled(!sol.isFirmoContrato());
                        unlockOrientation();
                        break;
                    // Asks through password when keyStore.pfx already exists in the files dir and
                    // through passwordComp when it does not; either way the subject_data array is
                    // passed as JSON text, which the CSR branch of onPassword parses from
                    // values[0].
                    case DATOS:
                        afterPassword = ServiceActivity.AfterPassword.CSR;
                        if (new File(dir + "/keyStore.pfx").exists()) {
                            password(res.getJSONObject("data").getJSONArray("subject_data").toString());
                        } else {
                            passwordComp(res.getJSONObject("data").getJSONArray("subject_data").toString());
                        }
                        break;
                    // Only the CSR title is updated here; the request is not fetched again.
                    case CSR:
                        Snackbar.make(estado, res.getJSONObject("data").getString("message"), Snackbar.LENGTH_LONG).show();
                        ((TextView) findViewById(R.id.title_csr)).setText("Solicitar firma de certificado \u2714");
                        unlockOrientation();
                        break;
                    case FOTO:
                        Snackbar.make(estado, res.getJSONObject("data").getString("message"), Snackbar.LENGTH_LONG).show();
                        ((TextView) findViewById(R.id.title_foto)).setText("Estado de la fotografía \u2714");
                        unlockOrientation();
                        break;
                    case CERTIFICADO:
                        // Writes the certificate text from data to adsib/certificado.crt on
                        // external storage, creating the folder if needed, then asks for a
                        // password with the file's FileProvider URI for the CERTIFICADO branch of
                        // onPassword.
                        File dirCert = new File(Environment.getExternalStorageDirectory(), "/adsib");
                        if (dirCert.exists() || dirCert.mkdir()) {
                            File out = new File(Environment.getExternalStorageDirectory(), "/adsib/certificado.crt");
                            BufferedWriter bwri = new BufferedWriter(new FileWriter(out));
                            bwri.write(res.getString("data"));
                            bwri.flush();
                            bwri.close();
                            unlockOrientation();
                            afterPassword = ServiceActivity.AfterPassword.CERTIFICADO;
                            password(FileProvider.getUriForFile(this, "bo.gob.adsib.fido_android", out).toString());
                        } else {
                            Snackbar.make(estado, "No se pudo crear el directorio adsib.", Snackbar.LENGTH_LONG).show();
                        }
                        break;
                    case CONTRATO:
                        // The contract arrives as Base64 text, decoded without padding and written
                        // to adsib/contrato.pdf, overwriting any earlier file, before a password
                        // is asked for signing it.
                        File output = new File(Environment.getExternalStorageDirectory() + "/adsib/contrato.pdf");
                        output.getParentFile().mkdirs();
                        byte[] pdf = Base64.decode(res.getString("data"), Base64.NO_PADDING);
                        FileOutputStream fos = new FileOutputStream(output);
                        fos.write(pdf);
                        fos.flush();
                        fos.close();
                        afterPassword = ServiceActivity.AfterPassword.FIRMAR;
                        password(FileProvider.getUriForFile(this, "bo.gob.adsib.fido_android", output).toString());
                        break;
                    // Disabling the sign button keeps the signed contract from being sent twice.
                    case FIRMADO:
                        Snackbar.make(estado, res.getJSONObject("data").getString("message"), Snackbar.LENGTH_LONG).show();
                        findViewById(R.id.firmar_contrato).setEnabled(false);
                        unlockOrientation();
                        break;
                }
            } else {
                unlockOrientation();
                Snackbar.make(estado, res.getJSONObject("data").getString("message"), Snackbar.LENGTH_LONG).show();
            }
        } catch (JSONException e) {
            // Every failure path unlocks orientation so the screen is not left locked after an
            // error.
            unlockOrientation();
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (IOException e) {
            unlockOrientation();
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Runs the step chosen by afterPassword with the entered password; values[0] holds the JSON
     * text or file URI handed to the prompt.
     */
    @Override
    public void onPassword(String password, String... values) {
        switch (afterPassword) {
            case CSR:
                try {
                    // When Token.exists() is true, the existing key pair is reused: keyStore.pfx
                    // is opened and the ADSIB entry read, both with the entered password, so a
                    // wrong password fails here. Otherwise a new 2048-bit RSA pair is generated.
                    if (Token.exists()) {
                        KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
                        try (FileInputStream in = new FileInputStream(dir + "/keyStore.pfx")) {
                            ks.load(in, password.toCharArray());
                        }
                        // The cast to PrivateKeyEntry expects the alias to hold a key entry, which
                        // is how guardarCert stores it.
                        KeyStore.Entry entry = ks.getEntry("ADSIB", new KeyStore.PasswordProtection(password.toCharArray()));
                        guardarCert(new JSONArray(values[0]), password, new KeyPair(ks.getCertificate("ADSIB").getPublicKey(), ((KeyStore.PrivateKeyEntry) entry).getPrivateKey()));
                    } else {
                        KeyPairGenerator keyGen = KeyPairGenerator.getInstance("RSA");
                        keyGen.initialize(2048);
                        guardarCert(new JSONArray(values[0]), password, keyGen.genKeyPair());
                    }
                } catch (KeyStoreException e) {
                    Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
                } catch (NoSuchProviderException e) {
                    Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
                } catch (IOException e) {
                    Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
                } catch (CertificateException e) {
                    Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
                } catch (NoSuchAlgorithmException e) {
                    Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
                } catch (JSONException e) {
                    Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
                } catch (UnrecoverableEntryException e) {
                    Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
                break;
            case CERTIFICADO:
                try {
                    // Uses the certificate file URI from the CERTIFICADO reply; on success the
                    // activity returns RESULT_OK and closes, on failure it stays open showing the
                    // error.
                    Token.upload(password, values[0]);
                    setResult(RESULT_OK);
                    finish();
                } catch (Token.KeyException e) {
                    Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
                break;
            case FIRMAR:
                // Signed output goes to adsib/firmados, created first; values[0] is the contract
                // URI from the CONTRATO reply.
                new File(Environment.getExternalStorageDirectory() + "/adsib/firmados").mkdirs();
                firmar(Environment.getExternalStorageDirectory() + "/adsib/firmados", values[0], password, "false");
                break;
        }
    }

    /**
     * Fills a DatosCertificado from the subject entries, builds an X509 certificate for the key
     * pair, saves key and certificate to keyStore.pfx, then sends the CSR text with PUT to
     * /sig/actualizar_csr. Any exception shows its message and no request is sent.
     */
    public void guardarCert(JSONArray subjectData, String password, KeyPair keyPair) {
        try {
            DatosCertificado datosCert = new DatosCertificado();
            // Entries whose oid is not listed below are skipped; a repeated oid calls its setter
            // again.
            for (int i = 0; i < subjectData.length(); i++) {
                // Map each subject OID to its certificate field
                switch (subjectData.getJSONObject(i).getString("oid")) {
                    case "2.5.4.12":
                        datosCert.setCargoSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                    case "1.2.840.113549.1.9.1":
                        datosCert.setCorreoSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                    case "2.5.4.13":
                        datosCert.setDescripcionSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                    case "2.5.4.3":
                        datosCert.setNombreComunSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                    case "1.3.6.1.1.1.1.0":
                        datosCert.setNumeroDocumentoSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                    case "2.5.4.10":
                        datosCert.setOrganizacionSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                    case "2.5.4.5":
                        datosCert.setNitSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                    case "0.9.2342.19200300.100.1.1":
                        datosCert.setComplementoSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                    case "2.5.4.6":
                        datosCert.setPaisSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                    case "2.5.4.11":
                        datosCert.setUnidadOrganizacionalSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                    case "2.5.4.46":
                        datosCert.setTipoDocumentoSubject(subjectData.getJSONObject(i).getString("value"));
                        break;
                }
            }
            X509Certificate cert = datosCert.buildCert(keyPair);
            KeyStore ks = KeyStore.getInstance("PKCS12", "BC");
            // Loading with a null stream starts an empty store, so the file written below holds
            // just the ADSIB entry and replaces any earlier keyStore.pfx.
            ks.load(null, password.toCharArray());
            // The same password protects the key entry and the whole store, which the CSR branch
            // of onPassword relies on when it reopens the file.
            ks.setKeyEntry("ADSIB", keyPair.getPrivate(), password.toCharArray(), new Certificate[]{cert});
            FileOutputStream fos = new FileOutputStream(dir + "/keyStore.pfx");
            ks.store(fos, password.toCharArray());
            fos.flush();
            fos.close();
            // After Token.csr, the CSR text is read from adsib/solicitud.csr on external storage;
            // a missing file raises FileNotFoundException, caught below as IOException.
            Token.csr(password);
            StringBuilder text = new StringBuilder();
            File directory = new File(Environment.getExternalStorageDirectory(), "/adsib");
            if (directory.exists() || directory.mkdir()) {
                BufferedReader br = new BufferedReader(new FileReader(Environment.getExternalStorageDirectory() + "/adsib/solicitud.csr"));
                String line;
                while ((line = br.readLine()) != null) {
                    // readLine strips line endings, so a newline is appended to each line to keep
                    // the text's line structure.
                    text.append(line);
                    text.append('\n');
                }
                br.close();
                // Set only once the CSR text is ready, so the PUT reply is handled as CSR.
                afterRequest = ServiceActivity.AfterRequest.CSR;
                JSONObject json = new JSONObject();
                json.put("id_sol_cert", String.valueOf(id_sol_cert));
                json.put("csr", text);
                new AsyncRequest().execute(MyApplication.getUrlSolicitud() + "/sig/actualizar_csr", "PUT", json.toString(), token);
            } else {
                Snackbar.make(estado, "No se pudo crear el directorio adsib.", Snackbar.LENGTH_LONG).show();
            }
        } catch (DatosCertificado.ValueException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (JSONException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (KeyStoreException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (NoSuchProviderException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (NoSuchAlgorithmException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (UnsupportedEncodingException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (CertificateException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (IOException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (OperatorCreationException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (Token.KeyException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Receives the signing result, reads the file named by out, Base64-encodes it and posts it to
     * /sig/contrato with the reply handled as FIRMADO.
     */
    @Override
    public void resultFirma(JSONObject result) {
        File contrato;
        String contratoBase64;
        try {
            contrato = new File(result.getString("out"));
            // The buffer is sized from the file length cast to int, so the whole file is held in
            // memory; readFully throws EOFException, an IOException, if fewer bytes can be read.
            byte[] bytes = new byte[(int) contrato.length()];
            DataInputStream dis = new DataInputStream(new FileInputStream(contrato));
            dis.readFully(bytes);
            dis.close();
            contratoBase64 = Base64.encodeToString(bytes, Base64.DEFAULT);
            afterRequest = ServiceActivity.AfterRequest.FIRMADO;
            lockOrientation();
            JSONObject json = new JSONObject();
            json.put("id_sol_cert", String.valueOf(id_sol_cert));
            json.put("contratoBase64", contratoBase64);
            new AsyncRequest().execute(MyApplication.getUrlSolicitud() + "/sig/contrato", "POST", json.toString(), token);
        } catch (JSONException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (FileNotFoundException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        } catch (IOException e) {
            Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
        }
    }

    /**
     * Launches the camera with an output URI for adsib/foto/foto.jpg through the FileProvider
     * authority; onActivityResult reads that same path back.
     */
    public void tomarFoto(View view) {
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            File fotoDir = new File(Environment.getExternalStorageDirectory().toString() + "/adsib/foto/");
            if (!fotoDir.exists() && !fotoDir.mkdirs()) {
                Snackbar.make(view, "No se pudo crear el directorio.", Snackbar.LENGTH_LONG).show();
            }
            Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, FileProvider.getUriForFile(EstadoActivity.this, "bo.gob.adsib.fido_android", new File(fotoDir, "foto.jpg")));
            startActivityForResult(takePictureIntent, 1);
        } else {
            Snackbar.make(estado, "No tiene permiso para documentos.", Snackbar.LENGTH_LONG).setAction("Solicitar", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(EstadoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 21);
                }
            }).show();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture does nothing; the photo is read from the fixed path used in
        // tomarFoto, not from the returned intent.
        if (resultCode == RESULT_OK) {
            File imgFile = new File(Environment.getExternalStorageDirectory().toString() + "/adsib/foto/foto.jpg");
            if (imgFile.exists()) {
                Bitmap photo = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                Bitmap rotatedPhoto;
                // Landscape images are turned 90 degrees about their centre to make them portrait:
                // a 4000x3000 photo becomes 3000x4000, while portrait or square photos pass
                // unchanged.
                if (photo.getWidth() > photo.getHeight()) {
                    Matrix matrix = new Matrix();
                    matrix.setRotate(90, (float) photo.getWidth() / 2, (float) photo.getHeight() / 2);
                    rotatedPhoto = Bitmap.createBitmap(photo, 0, 0, photo.getWidth(), photo.getHeight(), matrix, true);
                } else {
                    rotatedPhoto = photo;
                }
                // Scaled to exactly 600x800 whatever the source ratio; a 3000x4000 photo shrinks
                // by five on each axis.
                final Bitmap resizedBitmap = Bitmap.createScaledBitmap(rotatedPhoto, 600, 800, true);
                ByteArrayOutputStream stream = new ByteArrayOutputStream();
                // JPEG at quality 75, then Base64 with DEFAULT flags, which add line breaks, and
                // posted as a FOTO file with the reply handled as FOTO.
                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, stream);
                byte[] byteArray = stream.toByteArray();
                afterRequest = ServiceActivity.AfterRequest.FOTO;
                JSONObject json = new JSONObject();
                try {
                    json.put("id_sol_cert", String.valueOf(id_sol_cert));
                    json.put("tipo_archivo", "FOTO");
                    json.put("archivo", Base64.encodeToString(byteArray, Base64.DEFAULT));
                    new AsyncRequest().execute(MyApplication.getUrlSolicitud() + "/or/subir_archivo_sol", "POST", json.toString(), token);
                } catch (JSONException e) {
                    Snackbar.make(estado, e.getMessage(), Snackbar.LENGTH_LONG).show();
                }
            } else {
                Snackbar.make(estado, "No se capturo la fotografía.", Snackbar.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Downloads the issued certificate by the request hash; the button is enabled only for
     * EMITIDO, and sol must already be loaded.
     */
    public void obtenerCertificado(View view) {
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            afterRequest = ServiceActivity.AfterRequest.CERTIFICADO;
            lockOrientation();
            new AsyncRequest().execute(MyApplication.getUrlSolicitud() + "/or/descargar_archivo_sol?tipo_archivo=CERTIFICADO&codigo=" + sol.getHash(), "GET", null, token);
        } else {
            Snackbar.make(estado, "No tiene permiso para documentos.", Snackbar.LENGTH_LONG).setAction("Solicitar", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(EstadoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 21);
                }
            }).show();
        }
    }

    /**
     * Fetches the contract by the id held in sol; the CONTRATO reply saves the PDF and asks for a
     * password to sign it.
     */
    public void firmar(View view) {
        if (ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(MyApplication.getContext(), Manifest.permission.INTERNET) == PackageManager.PERMISSION_GRANTED) {
            afterRequest = ServiceActivity.AfterRequest.CONTRATO;
            lockOrientation();
            new AsyncRequest().execute(MyApplication.getUrlSolicitud() + "/sig/contrato/" + sol.getIdSolCert(), "GET", null, token);
        } else {
            Snackbar.make(estado, "No tiene permiso para documentos.", Snackbar.LENGTH_LONG).setAction("Solicitar", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ActivityCompat.requestPermissions(EstadoActivity.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.INTERNET}, 21);
                }
            }).show();
        }
    }
}
