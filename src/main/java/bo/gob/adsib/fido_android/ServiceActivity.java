/*
 * Provides a base activity for screens that talk to a REST service. A subclass sets afterRequest
 * and runs an AsyncRequest with a URL, a method, a body and an optional Authorization header, then
 * receives the reply in an overridden res() as a JSON object holding code and data. While the
 * request runs, a non-cancellable spinner blocks the screen, and lockOrientation() and
 * unlockOrientation() let subclasses pin the rotation across the call. A family of dialog builders
 * asks for PINs, confirmations or plain messages and hands the outcome to the overridable hooks
 * onPassword, onSi, onNo and onOk, whose defaults do nothing.
 */
package bo.gob.adsib.fido_android;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.os.AsyncTask;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.snackbar.Snackbar;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Protocolo de interacion con el servicio REST
 */

public class ServiceActivity extends AppCompatActivity {
    /**
     * Tags which request is in flight, so that the single res() callback can tell which reply it
     * is handling. A subclass stores the tag in afterRequest just before executing the request.
     */
    public enum AfterRequest {
        TOKEN,
        SOLICITUD,
        CREAR_SOLICITUD,
        DATOS,
        CSR,
        FOTO,
        CERTIFICADO,
        CONTRATO,
        FIRMADO,
    }

    public enum AfterMessage {
        OMITIR,
        SALIR,
    }

    /**
     * Shared between the code that starts a request and res(). Because there is one field, only
     * one request should be outstanding at a time; otherwise the later assignment decides how both
     * replies are read.
     */
    protected AfterRequest afterRequest;

    public enum AfterPassword {
        ABRIR,
        GUARDAR,
        CAMBIAR,
        REMPLAZAR,
        CSR,
        CERTIFICADO,
        FIRMAR,
        CONFIG,
        GUARDARCONFIG
    }

    /**
     * Runs one HTTP call off the main thread. params[0] is the URL, params[1] the method,
     * params[2] the body and an optional params[3] the Authorization value. The reply is turned
     * into a JSON string, which onPostExecute parses and passes to res() on the main thread.
     */
    protected class AsyncRequest extends AsyncTask<String, Integer, String> {
        /**
         * Created in onPreExecute and dismissed in onPostExecute, both on the main thread.
         */
        ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            dialog = new ProgressDialog(ServiceActivity.this);
            dialog.setMessage("Conectando...");
            dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // Not cancellable, so the user cannot dismiss the spinner and act on the screen before
            // res() runs.
            dialog.setCancelable(false);
            dialog.setTitle("ADSIB");
            dialog.show();
        }

        @Override
        protected String doInBackground(String... params) {
            StringBuilder builder = new StringBuilder();
            // Result envelope: code holds the HTTP status, or 0 when anything in the try block
            // throws. data holds the body, or an object with the exception message.
            JSONObject resp = new JSONObject();
            try {
                URL url = new URL(params[0]);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod(params[1]);
                if (params.length == 4) { // hay authorization
                    conn.setRequestProperty("Authorization", params[3]);
                }
                conn.setRequestProperty("Content-Type", "application/json");
                // Only non-GET calls open the output stream, so params[2] is ignored for GET. It
                // must still be passed whenever params[3] is used, since the header check above
                // counts exactly four params.
                if (!params[1].equals("GET")) {
                    conn.setDoOutput(true);
                    DataOutputStream wr = new DataOutputStream(conn.getOutputStream());
                    BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(wr, "UTF-8"));
                    writer.write(params[2]);
                    writer.close();

                    wr.flush();
                    wr.close();
                }

                resp.put("code", conn.getResponseCode());
                InputStream input;

                String content_type = conn.getHeaderField("Content-Type");
                // A reply without a body, e.g. 204, may have no Content-Type: it is read as text.
                if (content_type == null)
                    content_type = "";

                // Only statuses 200 to 206 are read from the normal stream. Any other status, such
                // as 207 or 404, is read from the error stream, so the server's error body still
                // reaches res().
                if (resp.getInt("code") >= 200 && resp.getInt("code") <= 206) {
                    input = conn.getInputStream();
                } else {
                    input = conn.getErrorStream();
                    // An error reply without a body has no error stream.
                    if (input == null)
                        input = new ByteArrayInputStream(new byte[0]);
                }

                // The match is exact after lowercasing, so a header such as application/pdf with a
                // charset parameter goes to the text branch. PDF bytes are kept whole and Base64
                // encoded, because reading them as UTF-8 lines would alter them.
                if (content_type.toLowerCase().equals("application/pdf")) {

                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream buffer = new ByteArrayOutputStream();

                    int nRead;
                    byte[] data = new byte[4096];

                    while ((nRead = in.read(data, 0, data.length)) != -1) {
                        buffer.write(data, 0, nRead);
                    }

                    // Base64.DEFAULT wraps the encoded output with line breaks, so data carries
                    // them too.
                    builder.append(Base64.encodeToString(buffer.toByteArray(), Base64.DEFAULT));

                } else {

                    // Text is read line by line and each line is re-terminated with \n. A body of
                    // ok therefore comes back as ok\n, and a body with \r\n endings loses the \r.
                    BufferedReader br = new BufferedReader(new InputStreamReader(input, "UTF-8"));
                    String line = null;

                    while ((line = br.readLine()) != null) {
                        builder.append(line);
                        builder.append("\n");
                    }
                    br.close();
                }

                input.close();

                conn.disconnect();

                // startsWith accepts a header like application/json; charset=utf-8. A JSON body
                // that does not parse throws here and ends in the catch below, giving code 0 with
                // the parse error as the message. An empty 204 reply has no Content-Type and stays
                // the empty string.
                if (content_type.toLowerCase().startsWith("application/json")) {
                    resp.put("data", new JSONObject(builder.toString()));

                } else {
                    resp.put("data", builder.toString());

                }

                return resp.toString();
            } catch (Exception e) {
                try {
                    resp.put("code", 0);
                    JSONObject json = new JSONObject();
                    json.put("message", e.getMessage());
                    resp.put("data", json);
                } catch (JSONException f) {
                }
                return resp.toString();
            }

        }

        @Override
        protected void onPostExecute(String json) {
            // The spinner is dismissed before res() runs, so res() may open its own dialogs or
            // start the next request, which shows a new spinner.
            dialog.dismiss();
            try {
                JSONObject resp = new JSONObject(json);
                res(resp);
            } catch (JSONException e) {
                try {
                    JSONObject re = new JSONObject();
                    re.put("code", 0);
                    JSONObject da = new JSONObject();
                    da.put("message", e.getMessage());
                    re.put("data", da);
                    res(re);
                } catch (JSONException f) {
                }
            }
        }
    }

    /**
     * Hook called on the main thread with each reply envelope; subclasses override it and branch
     * on afterRequest. The default ignores the reply.
     */
    public void res(JSONObject resp) {
    }

    /**
     * Locks the screen to its current orientation. Subclasses call it before a request and undo it
     * with unlockOrientation() once the reply is handled.
     */
    public void lockOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int width = dm.widthPixels;
        int height = dm.heightPixels;

        // Compares the current rotation with the screen shape to infer the natural orientation. A
        // phone turned sideways reports ROTATION_90 with width 1920 and height 1080, so the first
        // test holds and the lock becomes LANDSCAPE. A tablet held normally reports ROTATION_0
        // with width greater than height, fails both tests, takes the second switch and also gets
        // LANDSCAPE.
        int orientation;

        // if the device's natural orientation is portrait:
        if ((rotation == Surface.ROTATION_0
                || rotation == Surface.ROTATION_180) && height > width ||
                (rotation == Surface.ROTATION_90
                        || rotation == Surface.ROTATION_270) && width > height) {
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                // Only reached for a rotation outside the four Surface constants;
                // SCREEN_ORIENTATION_LOCKED then keeps whatever orientation is current.
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
                    break;
            }
        }
        // if the device's natural orientation is landscape or if the device
        // is square:
        else {
            // Here rotation 0 means landscape and rotation 90 means portrait, the reverse of the
            // branch above. A square screen also lands here: 1080 by 1080 at ROTATION_90 gives
            // PORTRAIT.
            switch (rotation) {
                case Surface.ROTATION_0:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
                    break;
                case Surface.ROTATION_90:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
                    break;
                case Surface.ROTATION_180:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
                    break;
                case Surface.ROTATION_270:
                    orientation =
                            ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
                    break;
                default:
                    orientation = ActivityInfo.SCREEN_ORIENTATION_LOCKED;
                    break;
            }
        }
        setRequestedOrientation(orientation);
    }

    /**
     * Undoes lockOrientation(). Every path that called lockOrientation() has to reach this,
     * including error replies, or the screen stays locked.
     */
    public void unlockOrientation() {
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Asks for one PIN and passes it unchecked, even when empty, to onPassword together with the
     * caller's params. The subclass can use those params to tell what the PIN is for. The dialog
     * is not cancellable and has no negative button, so it closes only through Aceptar.
     */
    public void password(final String... params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        TextView text = new TextView(this);
        text.setText("Introduzca el pin de seguridad para el contenedor de par de claves.");
        layout.addView(text);

        final EditText pass = new EditText(this);
        // Only the visible-password variation is set as input type, while
        // PasswordTransformationMethod still masks the typed characters.
        pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        pass.setSingleLine();
        pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        layout.addView(pass);

        builder.setView(layout);

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPassword(pass.getText().toString(), params);
            }
        });

        builder.create().show();
    }

    /**
     * Asks for a PIN plus a lock choice, with the box unchecked by default. The caller's params
     * are not forwarded; onPassword instead receives the checkbox state as params[0], as the
     * string true or false.
     */
    public void passwordBlock(final String... params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        TextView text = new TextView(this);
        text.setText("Introduzca el pin de seguridad para el contenedor de par de claves.");
        layout.addView(text);

        final EditText pass = new EditText(this);
        pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        pass.setSingleLine();
        pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        layout.addView(pass);

        final CheckBox block = new CheckBox(this);
        block.setText("Bloquear documento.\nYa no se podrá agregar más firmas.");
        block.setChecked(false);
        layout.addView(block);

        builder.setView(layout);

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onPassword(pass.getText().toString(), String.valueOf(block.isChecked()));
            }
        });

        builder.create().show();
    }

    /**
     * Asks for a new PIN twice and calls onPassword, with the caller's params, only when the
     * entries match and pass the strength rule below. The positive button closes the dialog
     * whatever the outcome. A rejected entry therefore only shows a Snackbar, and the subclass has
     * to open the dialog again for another try.
     */
    public void passwordComp(final String... params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        TextView text = new TextView(this);
        text.setText("Introduzca el pin de seguridad para el contenedor de par de claves.");
        layout.addView(text);

        final EditText pass = new EditText(this);
        pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        pass.setSingleLine();
        pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pass.setHint("Pin de Seguridad");
        layout.addView(pass);

        final EditText pass2 = new EditText(this);
        pass2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        pass2.setSingleLine();
        pass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pass2.setHint("Repita el pin de Seguridad");
        layout.addView(pass2);

        builder.setView(layout);

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pass.getText().toString().equals(pass2.getText().toString())) {
                    if (pass.length() < 8) { // clave debil
                        // Snackbars here are anchored to the view with id fab, so an activity
                        // using these dialogs needs such a view in its layout.
                        Snackbar.make(findViewById(R.id.fab), "La contraseña es muy corta.", Snackbar.LENGTH_LONG).show();
                    } else {
                        // Counts ASCII digits, uppercase and lowercase letters. Accented letters,
                        // symbols and spaces count toward no class but do count toward the
                        // 8-character minimum. Abcdefg1 gives 1 digit, 1 upper and 6 lower and is
                        // accepted; abcdefg1 has no uppercase and is refused.
                        char[] chars = pass.getText().toString().toCharArray();
                        int nro = 0;
                        int may = 0;
                        int men = 0;
                        for (int i = 0; i < pass.length(); i++) {
                            if (chars[i] >= '0' && chars[i] <= '9') {
                                nro++;
                            } else if (chars[i] >= 'A' && chars[i] <= 'Z') {
                                may++;
                            } else if (chars[i] >= 'a' && chars[i] <= 'z') {
                                men++;
                            }
                        }
                        if (nro >= 1 && may >= 1 && men >= 1) {
                            onPassword(pass.getText().toString(), params);
                        } else {
                            Snackbar.make(findViewById(R.id.fab), "La contraseña debe contener al menos un número, una letra mayúscula y una letra minúscula.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Snackbar.make(findViewById(R.id.fab), "La contraseña introducida no coincide.", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Applies the passwordComp checks to the new PIN only; the old PIN is not checked here.
     * onPassword receives the new PIN first and the old PIN as params[0], and the caller's params
     * are not forwarded.
     */
    public void passwordChange(final String... params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        TextView text = new TextView(this);
        text.setText("Introduzca el pin de seguridad antiguo y nuevo para el contenedor de par de claves.");
        layout.addView(text);

        final EditText oldPass = new EditText(this);
        oldPass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        oldPass.setSingleLine();
        oldPass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        oldPass.setHint("Antiguo pin de Seguridad");
        layout.addView(oldPass);

        final EditText pass = new EditText(this);
        pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        pass.setSingleLine();
        pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pass.setHint("Nuevo pin de Seguridad");
        layout.addView(pass);

        final EditText pass2 = new EditText(this);
        pass2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        pass2.setSingleLine();
        pass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pass2.setHint("Repita el nuevo pin de Seguridad");
        layout.addView(pass2);

        builder.setView(layout);

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (pass.getText().toString().equals(pass2.getText().toString())) {
                    if (pass.length() < 8) { // clave debil
                        Snackbar.make(findViewById(R.id.fab), "La contraseña es muy corta.", Snackbar.LENGTH_LONG).show();
                    } else {
                        char[] chars = pass.getText().toString().toCharArray();
                        int nro = 0;
                        int may = 0;
                        int men = 0;
                        for (int i = 0; i < pass.length(); i++) {
                            if (chars[i] >= '0' && chars[i] <= '9') {
                                nro++;
                            } else if (chars[i] >= 'A' && chars[i] <= 'Z') {
                                may++;
                            } else if (chars[i] >= 'a' && chars[i] <= 'z') {
                                men++;
                            }
                        }
                        if (nro >= 1 && may >= 1 && men >= 1) {
                            onPassword(pass.getText().toString(), oldPass.getText().toString());
                        } else {
                            Snackbar.make(findViewById(R.id.fab), "La contraseña debe contener al menos un número, una letra mayúscula y una letra minúscula.", Snackbar.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Snackbar.make(findViewById(R.id.fab), "La contraseña introducida no coincide.", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Lets the user choose whether to protect the configuration. With the box checked, the
     * password goes through the same match, length and character-class checks as passwordComp.
     * With it unchecked, onPassword is called with a null password, so the subclass must accept
     * null.
     */
    public void passwordCompSi(final String... params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        TextView text = new TextView(this);
        text.setText("Introduzca la contraseña de seguridad para la configuración.");
        layout.addView(text);

        final CheckBox con_pass = new CheckBox(this);
        con_pass.setText("Proteger configuración con contraseña.");
        con_pass.setChecked(true);
        layout.addView(con_pass);

        final EditText pass = new EditText(this);
        pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        pass.setSingleLine();
        pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pass.setHint("Contraseña de Seguridad");
        layout.addView(pass);

        final EditText pass2 = new EditText(this);
        pass2.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        pass2.setSingleLine();
        pass2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        pass2.setHint("Repita la contraseña de seguridad");
        layout.addView(pass2);

        builder.setView(layout);

        // Unchecking only disables the fields and keeps their text; the Aceptar handler ignores
        // that text while the box is unchecked.
        con_pass.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                pass.setEnabled(isChecked);
                pass2.setEnabled(isChecked);
            }
        });

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (con_pass.isChecked()) {
                    if (pass.getText().toString().equals(pass2.getText().toString())) {
                        if (pass.length() < 8) { // clave debil
                            Snackbar.make(findViewById(R.id.fab), "La contraseña es muy corta.", Snackbar.LENGTH_LONG).show();
                        } else {
                            char[] chars = pass.getText().toString().toCharArray();
                            int nro = 0;
                            int may = 0;
                            int men = 0;
                            for (int i = 0; i < pass.length(); i++) {
                                if (chars[i] >= '0' && chars[i] <= '9') {
                                    nro++;
                                } else if (chars[i] >= 'A' && chars[i] <= 'Z') {
                                    may++;
                                } else if (chars[i] >= 'a' && chars[i] <= 'z') {
                                    men++;
                                }
                            }
                            if (nro >= 1 && may >= 1 && men >= 1) {
                                onPassword(pass.getText().toString(), params);
                            } else {
                                Snackbar.make(findViewById(R.id.fab), "La contraseña debe contener al menos un número, una letra mayúscula y una letra minúscula.", Snackbar.LENGTH_LONG).show();
                            }
                        }
                    } else {
                        Snackbar.make(findViewById(R.id.fab), "La contraseña introducida no coincide.", Snackbar.LENGTH_LONG).show();
                    }
                } else {
                    onPassword(null, params);
                }
            }
        });

        builder.create().show();
    }

    /**
     * Asks for the configuration password. With no params, the entry must satisfy
     * MyApplication.isConfigPass before onPassword runs. With any params, that check is skipped
     * and the entry is forwarded as typed.
     */
    public void passwordConf(final String... params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setCancelable(false);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(16, 16, 16, 16);

        TextView text = new TextView(this);
        text.setText("Introduzca la contraseña de seguridad para la configuración.");
        layout.addView(text);

        final EditText pass = new EditText(this);
        pass.setInputType(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
        pass.setSingleLine();
        pass.setTransformationMethod(PasswordTransformationMethod.getInstance());
        layout.addView(pass);

        builder.setView(layout);

        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (params.length > 0 || MyApplication.isConfigPass(pass.getText().toString())) {
                    onPassword(pass.getText().toString(), params);
                } else {
                    Snackbar.make(findViewById(R.id.fab), "La contraseña introducida no coincide.", Snackbar.LENGTH_LONG).show();
                }
            }
        });

        builder.create().show();
    }

    /**
     * Yes/no question that forwards the same params to onSi or onNo. Unlike the PIN dialogs it is
     * cancellable, so a back press or an outside touch closes it without calling either hook.
     */
    public void pregunta(String mensaje, final String... params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(mensaje);
        builder.setPositiveButton("Si", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onSi(params);
            }
        });
        builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onNo(params);
            }
        });
        builder.create().show();
    }

    /**
     * Shows params[0] as the message, so it needs at least one argument; further arguments are
     * ignored. onOk runs only when Aceptar is tapped, not when the cancellable dialog is dismissed
     * another way.
     */
    public void mensaje(final String... params) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(params[0]);
        builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                onOk();
            }
        });
        builder.create().show();
    }

    /**
     * These default hooks do nothing; subclasses override the ones their dialogs lead to.
     */
    public void onSi(String... params) {
    }

    public void onNo(String... params) {
    }

    public void onOk() {

    }

    /**
     * Receives the entered PIN or password, or null from passwordCompSi when protection is
     * declined, followed by the extra values each dialog chooses to pass.
     */
    public void onPassword(String pass, String... params) {

    }
}
