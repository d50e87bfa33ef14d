/*
 * Tests certificate requests end to end. The tests create a request through the Clave tab and the
 * form, then in EstadoActivity send the CSR and photo. They mark the payment as made on the
 * server, import the certificate, sign the contract, and check the form's validation and a refused
 * login. Before each test a StubServer is started with registration credentials, and MyApplication
 * is pointed at it with matching user and password. Static helpers chain in a fixed order:
 * nuevaSolicitud runs llenar and enviar, and emitido builds on nuevaSolicitud. The camera and file
 * picker are played by answering the shadow activity's pending results. servicio replaces the
 * server with fixed replies for cases it does not cover.
 */
package bo.gob.adsib.fido_android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import bo.gob.adsib.fido_android.Util.Token;

import com.google.android.material.tabs.TabLayout;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

import stubs.RegistrationService;
import stubs.StubServer;

/** Certificate requests against the registration stand-in. */
@RunWith(RobolectricTestRunner.class)
public class SolicitudesTest extends AppTestSupport {
    /**
     * The PIN that protects the key container created when the CSR is sent and later imported
     * into.
     */
    static final String PIN = "Abcdef12";
    HttpServer server;

    @Before
    public void setUp() throws Exception {
        // The app is set to the same user and password, so logins succeed unless a test changes
        // them.
        server = StubServer.start(0, Map.of("reg-user", "ana", "reg-pass", "Secreta1", "reg-name", "Ana Quispe"));
        MyApplication.setSolicitud(true);
        MyApplication.setUrlSolicitud("http://127.0.0.1:" + server.getAddress().getPort());
        MyApplication.setUserSolicitud("ana");
        MyApplication.setPassSolicitud("Secreta1");
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    /**
     * First view whose text contains the given text, ignoring case. It throws if none is on
     * screen.
     */
    static View find(Activity activity, String text) {
        ArrayList<View> views = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(views, text, View.FIND_VIEWS_WITH_TEXT);
        return views.get(0);
    }

    static void click(Activity activity, int id) {
        tap(activity.findViewById(id));
    }

    /** Taps, then lets a Snackbar already showing make way for the new one. */
    static void tap(View view) {
        // Drops the record of earlier snackbars before the tap, then runs 500 ms of the looper so
        // a new one can replace one still showing.
        forgetSnackbars();
        view.performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * An 80x60 blank bitmap saved as JPEG at quality 90, creating parent folders first.
     */
    static File jpeg(File file) throws Exception {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        out.close();
        return file;
    }

    /** The camera app: writes a JPEG where EXTRA_OUTPUT says and answers RESULT_OK. */
    static void camera(Activity activity) throws Exception {
        // The capture must be requested with code 1. The app reads the photo from the file it
        // named in EXTRA_OUTPUT, so the path is resolved under external storage and the result
        // carries no data.
        IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, started.intent.getAction());
        assertEquals(1, started.requestCode);
        Uri out = started.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        jpeg(new File(Environment.getExternalStorageDirectory(), out.getPath()));
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, null);
        idle();
    }

    /** Fills the form of a new request and attaches the three documents (camera, picker, camera). */
    static void llenar(NuevaSolicitudActivity nueva) throws Exception {
        // ids and values are parallel arrays of nine entries each.
        int[] ids = {R.id.edit_nit_factura, R.id.edit_razon_social_factura, R.id.edit_nit_csr, R.id.edit_cargo_csr,
                R.id.edit_org_csr, R.id.edit_entidad_csr, R.id.edit_cargo_representante, R.id.edit_representante, R.id.edit_cite};
        String[] values = {"1020304050", "ADSIB", "1020304050", "Analista", "Sistemas", "ADSIB", "Director", "Juan Perez", "CITE-1"};
        for (int i = 0; i < ids.length; i++)
            ((EditText) nueva.findViewById(ids[i])).setText(values[i]);
        // The three attachments are filled in this order: ID photo by camera, letter by picker
        // with code 54, NIT photo by camera.
        find(nueva, "Foto del CI").performClick();
        camera(nueva);
        find(nueva, "Archivo de la carta").performClick();
        IntentForResult picker = shadowOf(nueva).getNextStartedActivityForResult();
        assertEquals(54, picker.requestCode);
        // The letter is offered as a content Uri from the app's FileProvider, whose authority is
        // the package name.
        Uri carta = FileProvider.getUriForFile(nueva, "bo.gob.adsib.fido_android",
                jpeg(new File(Environment.getExternalStorageDirectory(), "adsib/carta-escaneada.jpg")));
        shadowOf(nueva).receiveResult(picker.intent, Activity.RESULT_OK, picked(carta));
        find(nueva, "Foto del NIT").performClick();
        camera(nueva);
    }

    /** The form filled and sent with both boxes ticked: it closes with RESULT_OK. */
    static void enviar(NuevaSolicitudActivity nueva) throws Exception {
        llenar(nueva);
        ((CheckBox) nueva.findViewById(R.id.check_tipo)).setChecked(true);
        ((CheckBox) nueva.findViewById(R.id.check_terminos)).setChecked(true);
        tap(find(nueva, "Enviar"));
        // Passing the snackbar text as the message shows why the form stayed open.
        assertTrue(snackbar(nueva), nueva.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(nueva).getResultCode());
    }

    /** Clave tab fab3 opens the list; its fab opens the form, sent with both boxes ticked. */
    static SolicitudesActivity nuevaSolicitud() throws Exception {
        // Opens the request list from MainActivity's third tab and starts the form from its fab.
        // After the form finishes, its RESULT_OK is handed back to the list so it reloads with the
        // new request.
        MainActivity main = start(MainActivity.class, new Intent());
        ((TabLayout) main.findViewById(R.id.tab_layout)).getTabAt(2).select();
        idle();
        click(main, R.id.fab3);
        SolicitudesActivity list = start(SolicitudesActivity.class, shadowOf(main).getNextStartedActivity());
        click(list, R.id.fab);
        IntentForResult form = shadowOf(list).getNextStartedActivityForResult();
        enviar(start(NuevaSolicitudActivity.class, form.intent));
        shadowOf(list).receiveResult(form.intent, Activity.RESULT_OK, null);
        idle();
        return list;
    }

    static EstadoActivity estado() {
        // Shows request 1, the first one the server creates.
        return start(EstadoActivity.class, new Intent().putExtra("id_sol_cert", 1));
    }

    static void enviarCsr(EstadoActivity estado) {
        click(estado, R.id.enviar_csr);
        // The PIN is entered twice, creating the key container when it does not yet exist.
        accept(PIN, PIN);
    }

    static void enviarFoto(EstadoActivity estado) throws Exception {
        click(estado, R.id.tomar_foto);
        camera(estado);
    }

    /** CSR and photo sent, then the billing service is told the CPT shown was paid. */
    EstadoActivity emitido() throws Exception {
        nuevaSolicitud();
        EstadoActivity estado = estado();
        enviarCsr(estado);
        enviarFoto(estado);
        RegistrationService.on(server).pagar(text(estado, R.id.cpt).substring(5));
        return estado();
    }

    static void importar(EstadoActivity estado) {
        // The import button is enabled only once the request is issued and paid.
        assertTrue(estado.findViewById(R.id.obtener_certificado).isEnabled());
        click(estado, R.id.obtener_certificado);
        accept(PIN);
    }

    @Test
    public void listsAndCreatesRequests() throws Exception {
        SolicitudesActivity list = nuevaSolicitud();
        ListView rows = list.findViewById(R.id.solicitud_list);
        assertEquals(1, rows.getAdapter().getCount());
        // Each row starts with the request number and ends with its state.
        assertTrue(rows.getAdapter().getItem(0).toString().startsWith("SOL-00001"));
        assertTrue(rows.getAdapter().getItem(0).toString().endsWith("PENDIENTE"));
    }

    @Test
    public void showsRequestStatus() throws Exception {
        SolicitudesActivity list = nuevaSolicitud();
        ListView rows = list.findViewById(R.id.solicitud_list);
        rows.getAdapter().getView(0, null, rows).performClick();
        IntentForResult next = shadowOf(list).getNextStartedActivityForResult();
        assertEquals(EstadoActivity.class.getName(), next.intent.getComponent().getClassName());
        EstadoActivity estado = start(EstadoActivity.class, next.intent);
        assertEquals("Falta enviar la solicitud de firma de certificado.", text(estado, R.id.estado));
        assertEquals("Estado de la solicitud \u2718", text(estado, R.id.title_estado));
        assertEquals("Estado del pago \u2718", text(estado, R.id.title_pago));
        assertEquals("Monto: 150.0", text(estado, R.id.monto));
        assertTrue(text(estado, R.id.cpt).matches("CPT: \\d{10}"));
        // Before the CSR and payment, only sending the CSR is possible; importing is disabled.
        assertFalse(estado.findViewById(R.id.obtener_certificado).isEnabled());
        assertTrue(estado.findViewById(R.id.enviar_csr).isEnabled());
    }

    @Test
    public void sendsCsr() throws Exception {
        nuevaSolicitud();
        EstadoActivity estado = estado();
        enviarCsr(estado);
        assertEquals("Se registró la solicitud de firma de certificado.", snackbar(estado));
        assertEquals("Solicitar firma de certificado \u2714", text(estado, R.id.title_csr));
        // A new EstadoActivity is opened to read the updated state from the server.
        assertEquals("Falta la fotografía.", text(estado(), R.id.estado));
        assertTrue(Token.exists());
        // sent again, the container's key is read with the PIN and kept
        PrivateKey clave = Token.getPrivateKey(PIN);
        enviarCsr(estado);
        assertEquals("Se registró la solicitud de firma de certificado.", snackbar(estado));
        assertEquals(clave, Token.getPrivateKey(PIN));
    }

    @Test
    public void sendsPhoto() throws Exception {
        nuevaSolicitud();
        EstadoActivity estado = estado();
        enviarFoto(estado);
        assertEquals("Se registró la fotografía.", snackbar(estado));
        assertEquals("Estado de la fotografía \u2714", text(estado(), R.id.title_foto));
    }

    @Test
    public void importsIssuedCertificate() throws Exception {
        EstadoActivity estado = emitido();
        assertEquals("Estado de la solicitud \u2714", text(estado, R.id.title_estado));
        assertEquals("Ya se realizó el pago.", text(estado, R.id.pago));
        importar(estado);
        assertEquals(Activity.RESULT_OK, shadowOf(estado).getResultCode());
        assertTrue(estado.isFinishing());
        assertTrue(Token.vigente(PIN));
    }

    @Test
    public void signsContract() throws Exception {
        importar(emitido());
        EstadoActivity estado = estado();
        click(estado, R.id.firmar_contrato);
        accept(PIN);
        assertEquals("Se registró el contrato firmado.", snackbar(estado));
        assertFalse(estado.findViewById(R.id.firmar_contrato).isEnabled());
        // The signed contract is saved under adsib/firmados, and the button stays disabled when
        // the screen is reopened.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "adsib/firmados/contrato.pdf").exists());
        assertFalse(estado().findViewById(R.id.firmar_contrato).isEnabled());
    }

    @Test
    public void formChecksAndRefusedLogin() throws Exception {
        NuevaSolicitudActivity nueva = start(NuevaSolicitudActivity.class, new Intent());
        View enviar = find(nueva, "Enviar");
        int[] ids = {R.id.edit_nit_factura, R.id.edit_razon_social_factura, R.id.edit_cargo_csr, R.id.edit_org_csr,
                R.id.edit_entidad_csr, R.id.edit_cargo_representante, R.id.edit_representante, R.id.edit_cite};
        String[] messages = {"un NIT válido para su factura", "una razón social para su factura",
                "su cargo para la solicitud del certificado", "la unidad organizacional donde trabaja",
                "la entidad donde trabaja", "el cargo del representante legal", "el nombre del representante legal",
                "el cite de la nota emitida por representante legal"};
        ((EditText) nueva.findViewById(R.id.edit_nit_factura)).setText("1234");
        for (int i = 0; i < ids.length; i++) {
            tap(enviar);
            assertEquals("Por favor introduzca " + messages[i] + ".", snackbar(nueva));
            ((EditText) nueva.findViewById(ids[i])).setText("12345");
        }
        tap(enviar);
        assertEquals("Por favor anexar los documentos solicitados.", snackbar(nueva));
        find(nueva, "Foto del CI").performClick();
        camera(nueva);
        tap(enviar);
        assertEquals("Por favor anexar todos los documentos solicitados.", snackbar(nueva));
        // Cancelled camera and picker results attach nothing, so the form still lacks documents.
        for (String cancelado : new String[]{"Foto del NIT", "Archivo de la carta"}) {
            find(nueva, cancelado).performClick();
            shadowOf(nueva).receiveResult(shadowOf(nueva).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, null);
        }
        tap(enviar);
        assertEquals("Por favor anexar todos los documentos solicitados.", snackbar(nueva));
        llenar(nueva);
        tap(enviar);
        assertEquals("Para poder continuar, es necesario verificar el tipo de certificado que se está solicitando.", snackbar(nueva));
        ((CheckBox) nueva.findViewById(R.id.check_tipo)).setChecked(true);
        tap(enviar);
        assertEquals("Para poder continuar, es necesario aceptar los Términos y Condiciones.", snackbar(nueva));
        ((CheckBox) nueva.findViewById(R.id.check_terminos)).setChecked(true);
        // A wrong registration password makes the login fail; the form stays open, and the list
        // and status screens report the same error.
        MyApplication.setPassSolicitud("otra");
        tap(enviar);
        assertEquals("Usuario o contraseña incorrectos.", snackbar(nueva));
        assertFalse(nueva.isFinishing());

        SolicitudesActivity list = start(SolicitudesActivity.class, new Intent());
        assertEquals("Usuario o contraseña incorrectos.", snackbar(list));
        EstadoActivity estado = estado();
        assertEquals("Usuario o contraseña incorrectos.", snackbar(estado));
        // After the failed load the screen orientation is left unspecified.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, estado.getRequestedOrientation());
    }

    /** A service answering each path with its status and JSON body; an empty body goes without Content-Type. */
    static HttpServer servicio(Object... rutas) throws Exception {
        // rutas is read in triples of path, status and body. For example ("/login", 200, "{...}")
        // answers /login with 200 and that JSON. A status of -1 as length sends no body, and an
        // empty body also gets no Content-Type. The app is pointed at this server, replacing the
        // one from setUp.
        HttpServer otro = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (int i = 0; i < rutas.length; i += 3) {
            int code = (Integer) rutas[i + 1];
            byte[] body = ((String) rutas[i + 2]).getBytes(StandardCharsets.UTF_8);
            otro.createContext((String) rutas[i], ex -> {
                if (body.length > 0)
                    ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(code, body.length > 0 ? body.length : -1);
                ex.getResponseBody().write(body);
                ex.close();
            });
        }
        otro.start();
        MyApplication.setUrlSolicitud("http://127.0.0.1:" + otro.getAddress().getPort());
        return otro;
    }

    @Test
    public void repliesWithoutBodyOrWithoutAField() throws Exception {
        // Login gives a token, solicitar_cert answers 204 with no body, and the single request row
        // has dato_pago null.
        HttpServer otro = servicio("/login", 200, "{\"token\":\"t\"}", "/sig/solicitar_cert", 204, "",
                "/sig/solicitudes", 200, "{\"rows\":[{\"par_seguridad\":{\"codigo\":\"NORMAL\"},\"par_cert\":{\"nombre\":\"JURIDICA\"},"
                        + "\"estado\":\"PENDIENTE\",\"id_sol_cert\":1,\"hash_id\":\"h\",\"nro_solicitud\":\"SOL-1\",\"estado_pago\":\"PENDIENTE\","
                        + "\"costo_total\":150,\"firmo_contrato\":false,\"dato_pago\":null}]}");
        try {
            SolicitudesActivity list = start(SolicitudesActivity.class, new Intent());
            // The list must still load and report through a snackbar, with the orientation left
            // unspecified.
            assertNotNull(snackbar(list));
            assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, list.getRequestedOrientation());
            // Sending the form must still close it with RESULT_OK when the reply has no body.
            enviar(start(NuevaSolicitudActivity.class, new Intent()));
        } finally {
            // Stopped in finally so a failed assertion does not leave the port bound.
            otro.stop(0);
        }
    }
}
