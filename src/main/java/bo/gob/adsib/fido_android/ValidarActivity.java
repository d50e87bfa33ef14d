/*
 * Adds two background jobs to its parent activity: validating and registering a document's
 * certificate, and downloading a document over HTTP to a fixed local file. Each public starter
 * locks orientation and runs its AsyncTask. The task shows a non-cancelable spinner, does the work
 * off the UI thread, then dismisses the spinner and hands the outcome to the matching result
 * method, which unlocks orientation.
 */
package bo.gob.adsib.fido_android;

import android.app.ProgressDialog;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;

import bo.gob.adsib.fido_android.Util.Validar;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class ValidarActivity extends FirmarActivity {

    //Valida y registra el certificado del documento
    public void validar(String... params) {
        lockOrientation();
        new AsyncValidar().execute(params);
    }
    /**
     * Receives the task outcome on the UI thread: the original params on success, or {"Error",
     * message} on failure. An override must keep the unlock call, or orientation stays locked.
     */
    public void resultValidar(String... params){
        unlockOrientation();
    }

    //Descarga un documento
    public void descargar(String... params) {
        lockOrientation();
        new AsyncDescargar().execute(params);
    }
    public void resultDescargar(JSONObject result){
        unlockOrientation();
    }


    private class AsyncValidar extends AsyncTask<String, Integer, String[]> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(ValidarActivity.this);
            dialog.setMessage("Validando...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setTitle("ADSIB");
            dialog.show();
        }

        @Override
        protected String[] doInBackground(String... params) {
            String[] result;
            try {
                // The argument count picks the call. Three means a URI plus two values passed to
                // Validar in swapped order (params[2] before params[1]). Two means a key plus a
                // URI for setCert. One, or more than three, uses params[0] alone.
                if(params.length == 3){
                    MyApplication.addCert(params[0], new Validar(Uri.parse(params[0]),params[2],params[1]));
                } else if(params.length == 2){
                    MyApplication.setCert(params[0], params[1], new Validar(Uri.parse(params[1])));
                } else {
                    MyApplication.addCert(params[0], new Validar(Uri.parse(params[0])));
                }
                result = params;
            } catch (Exception ex) {
                result = new String[]{"Error", ex.getMessage()};
            }
            return result;
        }

        @Override
        protected void onPostExecute(String[] result) {
            dialog.dismiss();
            resultValidar(result);
        }
    }


    private class AsyncDescargar extends AsyncTask<String, Integer, JSONObject> {
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = new ProgressDialog(ValidarActivity.this);
            dialog.setMessage("Descargando...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            dialog.setCancelable(false);
            dialog.setTitle("ADSIB");
            dialog.show();
        }

        @Override
        protected JSONObject doInBackground(String... params) {
            JSONObject result = new JSONObject();
            try {
                // Set before connecting so the path is in the result even when the download fails;
                // the same file is overwritten on each download.
                result.put("file", Environment.getExternalStorageDirectory() + "/adsib/downloaded.pdf");

                URL url = new URL(params[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("GET");

                if(params.length >= 2 && params[1] != null) {
                    connection.setRequestProperty("Authorization", params[1]);
                    result.put("token", params[1]);
                    // With only two params, putting null removes urlpost from the JSON rather than
                    // storing a null value.
                    result.put("urlpost", params.length > 2 ? params[2] : null);
                }
                connection.connect();

                result.put("code", connection.getResponseCode());

                // For a 4xx or 5xx status, getInputStream throws IOException after code has
                // already been recorded.
                InputStream input = connection.getInputStream();
                OutputStream output = new FileOutputStream(result.getString("file"));

                byte data[] = new byte[1024*1024];
                int count;
                // Copies in 1 MiB chunks until read returns -1 at the end of the stream.
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                }

                output.close();
                input.close();
                connection.disconnect();
            } catch (IOException ie) {
                // For example, a 500 response keeps 500, while a DNS failure leaves no code, so
                // optInt gives 0 and 404 is reported.
                try {
                    // An error status the server gave stays; any other failure is 404.
                    result.put("code", result.optInt("code") >= 400 ? result.getInt("code") : 404);
                    result.put("mensaje", ie.getMessage());
                } catch (Exception ex) { }
            } catch (JSONException ex) { }
            return result;
        }

        @Override
        protected void onPostExecute(JSONObject result) {
            dialog.dismiss();
            resultDescargar(result);
        }
    }
}
