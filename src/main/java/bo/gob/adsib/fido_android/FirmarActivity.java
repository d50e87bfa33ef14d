/*
 * Signs a PDF chosen by content URI and can post a signed file to a server. firmar locks
 * orientation and runs AsyncFirma off the UI thread. AsyncFirma first stamps a blank signature
 * with 8192 reserved bytes, then fills it through signDeferred. The filler is either
 * ExternalSignatureMovil or the remote ExternalSignature, which calls two service endpoints
 * through request. enviar runs AsyncEnviar to upload a file as base64 JSON. Both tasks return a
 * JSONObject whose "code" is 402 on failure, and they hand it to resultFirma or resultEnviar,
 * which here only unlock orientation.
 */
package bo.gob.adsib.fido_android;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.ParcelFileDescriptor;
import android.util.Base64;

import com.itextpdf.text.DocumentException;
import com.itextpdf.text.Rectangle;
import com.itextpdf.text.pdf.PdfAnnotation;
import com.itextpdf.text.pdf.PdfDictionary;
import com.itextpdf.text.pdf.PdfFormField;
import com.itextpdf.text.pdf.PdfName;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfSigLockDictionary;
import com.itextpdf.text.pdf.PdfSignatureAppearance;
import com.itextpdf.text.pdf.PdfStamper;
import com.itextpdf.text.pdf.security.BouncyCastleDigest;
import com.itextpdf.text.pdf.security.DigestAlgorithms;
import com.itextpdf.text.pdf.security.ExternalBlankSignatureContainer;
import com.itextpdf.text.pdf.security.ExternalSignatureContainer;
import com.itextpdf.text.pdf.security.MakeSignature;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.itextpdf.text.pdf.security.TSAClientBouncyCastle;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class FirmarActivity extends ServiceActivity {

    /**
     * Parameters are the output directory, the input URI string, the PIN or passphrase, and "true"
     * or "false" for the visible flag.
     */
    public void firmar(String outPath, String in, String pass, String visible) {
        lockOrientation();
        new AsyncFirma().execute(outPath, in, pass, visible);
    }

    /**
     * The extra url and token are not used for signing; AsyncFirma only copies them into its
     * result when exactly six parameters are given.
     */
    public void firmar(String outPath, String in, String pass, String visible, String url, String token) {
        lockOrientation();
        new AsyncFirma().execute(outPath, in, pass, visible, url, token);
    }

    public void resultFirma(JSONObject response) {
        unlockOrientation();
    }

    /**
     * params[0] is the URL, params[1] the HTTP method, and params[2] the JSON body, which is read
     * only when the method is not "GET". The result holds "code" plus either "data" taken from
     * datos.data on a 200–206 status, or "message" taken from "mensaje" otherwise. Any exception,
     * including unparsable JSON, replaces the result with code 402 and the exception text.
     */
    protected JSONObject request(String... params) {
        JSONObject data = new JSONObject();

        try {
            URL url = new URL(params[0]);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setRequestMethod(params[1]);
            connection.setRequestProperty("Authorization", MyApplication.getToken());
            connection.setRequestProperty("Content-Type", "application/json");

            if (!params[1].equals("GET")) {
                connection.setDoOutput(true);
                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dos, "UTF-8"));
                writer.write(params[2]);
                writer.close();
                dos.flush();
                dos.close();
            }

            data.put("code", connection.getResponseCode());

            InputStream is;
            // Only statuses 200 through 206 count as success; any other status reads the error
            // stream instead.
            if (data.getInt("code") >= 200 && data.getInt("code") <= 206)
                is = connection.getInputStream();
            else
                is = connection.getErrorStream();

            BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            StringBuilder response = new StringBuilder();
            String inputLine;

            while ((inputLine = in.readLine()) != null) {
                response.append(inputLine);
                response.append("\n");
            }
            in.close();
            is.close();
            connection.disconnect();

            if (data.getInt("code") >= 200 && data.getInt("code") <= 206) {
                // Lines were joined with "\n" while reading, and these are stripped again before
                // the body is parsed as one JSON object.
                data.put("data", new JSONObject(response.toString().replaceAll("\n", "").trim()).getJSONObject("datos").getJSONObject("data"));
            } else {
                data.put("message", new JSONObject(response.toString().replaceAll("\n", "").trim()).getString("mensaje"));
            }
        } catch (Exception e) {
            data = new JSONObject();

            try {
                data.put("code", 402);
                data.put("message", e.getMessage());
            } catch (JSONException ex) {
            }
        }

        return data;
    }

    public void enviar(String... params) {
        lockOrientation();
        new AsyncEnviar().execute(params);
    }

    public void resultEnviar(JSONObject response) {
        unlockOrientation();
    }

    /**
     * Remote variant of the container that gets the certificate and the RSA signature from a
     * service at MyApplication.getUrl(). Each of its two calls sends the HSM type, the PIN and the
     * alias.
     */
    public class ExternalSignature implements ExternalSignatureContainer {

        private String pass;

        public ExternalSignature(String pass) {
            this.pass = pass;
        }

        @Override
        public byte[] sign(InputStream is) throws GeneralSecurityException {
            try {
                JSONObject response;
                JSONObject data;

                //Se obtiene el certificado
                data = new JSONObject();
                data.put("tipo_hsm", MyApplication.getHsm());
                data.put("pin", pass);
                data.put("alias", MyApplication.getAlias());

                // request returns its own status code instead of throwing, so the range check
                // below turns a non-2xx reply into a GeneralSecurityException carrying the
                // server's message.
                response = request(MyApplication.getUrl() + "/certificado", "POST", data.toString());

                if (response.getInt("code") < 200 || response.getInt("code") > 206) {
                    throw new GeneralSecurityException(response.getString("message"));
                }

                // The service returns the certificate as base64 DER under data.certificate, and it
                // becomes the only entry of the chain given to PdfPKCS7.
                X509Certificate certificate = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(response.getJSONObject("data").getString("certificate"), Base64.DEFAULT)));

                BouncyCastleDigest bcd = new BouncyCastleDigest();
                PdfPKCS7 pkcs7 = new PdfPKCS7(null, new Certificate[]{certificate}, "SHA256", null, bcd, false);
                byte[] hash = DigestAlgorithms.digest(is, bcd.getMessageDigest("SHA256"));
                byte[] attributes = pkcs7.getAuthenticatedAttributeBytes(hash, null, null, MakeSignature.CryptoStandard.CADES);

                //Se obtiene la firma
                data = new JSONObject();
                data.put("tipo_hsm", MyApplication.getHsm());
                data.put("pin", pass);
                data.put("alias", MyApplication.getAlias());

                JSONObject dataJsonObject = new JSONObject();
                // Base64.DEFAULT inserts line breaks, and they are removed so the value is one
                // JSON string. What the service signs is the authenticated attributes, not the raw
                // document hash.
                dataJsonObject.put("hash", Base64.encodeToString(attributes, Base64.DEFAULT).replace("\n", ""));
                data.put("data", dataJsonObject);

                response = request(MyApplication.getUrl() + "/firmar_pkcs7", "POST", data.toString());

                if (response.getInt("code") < 200 || response.getInt("code") > 206) {
                    throw new GeneralSecurityException(response.getString("message"));
                }

                // The base64 "signature" from /firmar_pkcs7 is set as the RSA value for the
                // attributes computed above. The same hash is passed to getEncodedPKCS7 so the
                // rebuilt attributes match.
                pkcs7.setExternalDigest(Base64.decode(response.getJSONObject("data").getString("signature"), Base64.DEFAULT), null, "RSA");

                return pkcs7.getEncodedPKCS7(hash, MyApplication.isTimeStamp() ? new TSAClientBouncyCastle(MyApplication.getUrlTS(), MyApplication.getUserTS(), MyApplication.getPassTS()) : null, null, null, MakeSignature.CryptoStandard.CADES);
            } catch (IOException e) {
                throw new GeneralSecurityException(e.getMessage());
            } catch (JSONException e) {
                throw new GeneralSecurityException(e.getMessage());
            } catch (GeneralSecurityException e) {
                throw new GeneralSecurityException(e.getMessage());
            } catch (Exception e) {
                throw new GeneralSecurityException("No se pudo acceder al servicio de Sellado de Tiempo.");
            }
        }

        @Override
        public void modifySigningDictionary(PdfDictionary pd) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }

    /**
     * Positional params are the output dir, input URI, PIN, visible flag, and optionally url and
     * token.
     */
    private class AsyncFirma extends AsyncTask<String, Integer, JSONObject> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The dialog cannot be cancelled, so it stays up until onPostExecute dismisses it.
            dialog = new ProgressDialog(FirmarActivity.this);
            dialog.setMessage("Firmando...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setTitle("ADSIB");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject response = new JSONObject();

            try {
                ParcelFileDescriptor parcelFileDescriptor = FirmarActivity.this.getContentResolver().openFileDescriptor(Uri.parse(params[1]), "r");
                FileInputStream fis = new FileInputStream(parcelFileDescriptor.getFileDescriptor());

                PdfReader reader = new PdfReader(fis);

                ByteArrayOutputStream out = new ByteArrayOutputStream();
                // The count of existing signatures sets the new field name: a document with two
                // signatures gets "Signature 3".
                ArrayList<String> signatureNames = reader.getAcroFields().getSignatureNames();

                // When the visible flag is "true", a zero-size signature field with a
                // NO_CHANGES_ALLOWED lock is added to page 1 in a first pass. Any other value,
                // including null, skips this pass.
                if (Boolean.parseBoolean(params[3])) {
                    // Append mode writes an incremental update, so existing signatures keep their
                    // signed byte ranges.
                    PdfStamper pdfStamper = new PdfStamper(reader, out, '\0', true);
                    PdfFormField signatura = PdfFormField.createSignature(pdfStamper.getWriter());

                    signatura.setFieldName("Signature " + (signatureNames.size() + 1));
                    PdfSigLockDictionary lock = new PdfSigLockDictionary(PdfSigLockDictionary.LockPermissions.NO_CHANGES_ALLOWED);
                    signatura.put(PdfName.LOCK, pdfStamper.getWriter().addToBody(lock).getIndirectReference());

                    signatura.setWidget(new Rectangle(0, 0, 0, 0), PdfAnnotation.HIGHLIGHT_NONE);
                    signatura.setFlags(PdfAnnotation.FLAGS_PRINT);
                    pdfStamper.addAnnotation(signatura, 1);

                    pdfStamper.close();
                    reader.close();

                    // The stamped copy is re-read from memory so that createSignature sees the new
                    // locked field; out is replaced so the next pass starts from an empty buffer.
                    reader = new PdfReader(new ByteArrayInputStream(out.toByteArray()));
                    out = new ByteArrayOutputStream();
                }

                // Append mode again preserves earlier revisions; the output still goes to the
                // in-memory buffer.
                PdfStamper stamper = PdfStamper.createSignature(reader, out, '\0', null, true);
                PdfSignatureAppearance appearance = stamper.getSignatureAppearance();

                if (Boolean.parseBoolean(params[3])) {
                    // With the visible flag set, the field created above is reused by name and
                    // marked read-only. Otherwise a zero-size field on page 1 is created by
                    // setVisibleSignature itself.
                    appearance.setVisibleSignature("Signature " + (signatureNames.size() + 1));
                    stamper.getAcroFields().setFieldProperty("Signature " + (signatureNames.size() + 1), "setfflags", PdfFormField.FF_READ_ONLY, null);
                } else
                    appearance.setVisibleSignature(new Rectangle(0, 0, 0, 0), 1, "Signature " + (signatureNames.size() + 1));

                // Writes a placeholder signature with 8192 bytes reserved, so the container
                // produced later by signDeferred must fit in that space.
                MakeSignature.signExternalContainer(appearance, new ExternalBlankSignatureContainer(PdfName.ADOBE_PPKLITE, PdfName.ADBE_PKCS7_DETACHED), 8192);

                stamper.flush();
                stamper.close();
                reader.close();

                // The output name is the last path segment of the input URI, with ".pdf" added if
                // missing: "contrato" becomes "contrato.pdf", written into the output directory.
                String nameFile = new File(Uri.parse(params[1]).getPath()).getName();

                if(!nameFile.endsWith(".pdf"))
                    nameFile = nameFile + ".pdf";

                File file = new File(params[0], nameFile);
                // The prepared PDF with the blank signature is re-read from memory, and the final
                // bytes go straight to the file.
                reader = new PdfReader(new ByteArrayInputStream(out.toByteArray()));
                FileOutputStream os = new FileOutputStream(file);

                ExternalSignatureContainer external;
                // MyApplication.isMovil picks local key signing through Token; otherwise the
                // remote service signs.
                if(MyApplication.isMovil())
                    external = new ExternalSignatureMovil(params[2]);
                else
                    external = new ExternalSignature(params[2]);

                // The finally block closes the file stream whether or not signing throws.
                try {
                    MakeSignature.signDeferred(reader, "Signature " + (signatureNames.size() + 1), os, external);
                } finally {
                    os.close();
                }

                // Code 201 marks success. "in" and "out" let the caller find both files, and url
                // and token are echoed only for the six-argument firmar call.
                response.put("code", 201);
                response.put("message", "Los documentos fueron firmados y almacenados en: " + params[0]);
                response.put("in", params[1]);
                if (params.length == 6) {
                    response.put("url", params[4]);
                    response.put("token", params[5]);
                }
                response.put("out", file.getPath());
            } catch (IOException e) {
                try {
                    response.put("code", 402);
                    response.put("message", e.getMessage());
                } catch (JSONException ex) {
                }
            } catch (DocumentException e) {
                try {
                    response.put("code", 402);
                    response.put("message", e.getMessage());
                } catch (JSONException ex) {
                }
            } catch (GeneralSecurityException e) {
                try {
                    response.put("code", 402);
                    response.put("message", e.getMessage());
                } catch (JSONException ex) {
                }
            } catch (JSONException e) {
                try {
                    response.put("code", 402);
                    response.put("message", e.getMessage());
                } catch (JSONException ex) {
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            dialog.dismiss();

            resultFirma(response);
        }
    }

    /**
     * Params are the target URL, the Authorization header value, and the path of the file to send.
     */
    private class AsyncEnviar extends AsyncTask<String, Integer, JSONObject> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(FirmarActivity.this);
            dialog.setMessage("Enviando...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setTitle("ADSIB");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject response = new JSONObject();

            try {
                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                connection.setRequestMethod("POST");
                connection.setRequestProperty("Authorization", params[1]);
                connection.setRequestProperty("Content-Type", "application/json");
                connection.setDoOutput(true);

                DataOutputStream dos = new DataOutputStream(connection.getOutputStream());

                //Documento a enviar
                File archi = new File(params[2]);
                FileInputStream fileInputStream = new FileInputStream(params[2]);
                byte[] bytes = new byte[(int) archi.length()];
                fileInputStream.read(bytes);
                fileInputStream.close();

                JSONObject obj = new JSONObject();
                obj.put("base64", Base64.encodeToString(bytes, Base64.DEFAULT));

                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(dos, "UTF-8"));
                writer.write(obj.toString());

                writer.close();

                dos.flush();
                dos.close();

                // getResponseCode sends the request and waits for the reply; statuses 200–206 read
                // the input stream and others read the error stream.
                response.put("code", connection.getResponseCode());

                InputStream is;
                if (response.getInt("code") >= 200 && response.getInt("code") <= 206)
                    is = connection.getInputStream();
                else
                    is = connection.getErrorStream();

                BufferedReader in = new BufferedReader(new InputStreamReader(is, "UTF-8"));
                StringBuilder sb = new StringBuilder();
                String inputLine;

                while ((inputLine = in.readLine()) != null) {
                    sb.append(inputLine);
                    sb.append("\n");
                }
                in.close();
                is.close();
                connection.disconnect();

                // Both HTTP success and error bodies are read for "mensaje" and stored under
                // "mensaje", as is an exception's text.
                if (response.getInt("code") >= 200 && response.getInt("code") <= 206)
                    response.put("mensaje", new JSONObject(sb.toString()).getString("mensaje"));
                else
                    response.put("mensaje", new JSONObject(sb.toString()).getString("mensaje"));
            } catch (Exception e) {
                // Any failure, including a body without "mensaje", replaces the response with code
                // 402 and the exception text under "mensaje".
                response = new JSONObject();

                try {
                    response.put("code", 402);
                    response.put("mensaje", e.getMessage());
                } catch (JSONException ex) {
                }
            }

            return response;
        }

        @Override
        protected void onPostExecute(JSONObject response) {
            dialog.dismiss();

            resultEnviar(response);
        }
    }
}
