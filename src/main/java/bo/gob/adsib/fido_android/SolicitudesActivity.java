/*
 * Shows a filtered list of rows from the service's /sig/solicitudes endpoint. onCreate starts a
 * login with the stored credentials. res() then saves the returned token, fetches the rows with it
 * and adds the matching ones to sols, which the adapter displays. Orientation stays locked from
 * login until the list arrives or an error ends the chain. A RESULT_OK from a started screen
 * clears the list and repeats the whole sequence.
 */
package bo.gob.adsib.fido_android;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import bo.gob.adsib.fido_android.Util.Solicitud;
import bo.gob.adsib.fido_android.adapters.AdapterEvents;
import bo.gob.adsib.fido_android.adapters.SolicitudAdapter;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SolicitudesActivity extends ServiceActivity implements AdapterEvents {

    ListView list;

    private SolicitudAdapter adapter;
    /**
     * Created in the constructor so it exists before onCreate builds the adapter over the same
     * list.
     */
    private ArrayList<Solicitud> sols;

    private String token;

    public SolicitudesActivity() {
        sols = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_solicitudes);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i_solicitud = new Intent(SolicitudesActivity.this, NuevaSolicitudActivity.class);

                startActivityForResult(i_solicitud, 1);
            }
        });

        // login() runs before list is assigned. Its reply is handled on the main thread only after
        // onCreate returns, so list is set by then.
        login();
        list = findViewById(R.id.solicitud_list);
        adapter = new SolicitudAdapter(this, sols);
        list.setAdapter(adapter);
    }

    public void login() {
        // Makes res() store the token and chain to solicitudes(). The lock taken here is released
        // only where that chain ends.
        afterRequest = AfterRequest.TOKEN;
        try {
            lockOrientation();
            JSONObject usu = new JSONObject();
            usu.put("username", MyApplication.getUserSolicitud());
            usu.put("password", MyApplication.getPassSolicitud());
            (new AsyncRequest()).execute(MyApplication.getUrlSolicitud() + "/login", "POST", usu.toString());
        } catch (JSONException e) {
            unlockOrientation();
        }
    }

    public void solicitudes() {
        afterRequest = AfterRequest.SOLICITUD;
        (new AsyncRequest()).execute(MyApplication.getUrlSolicitud() + "/sig/solicitudes", "GET", "", this.token);
    }

    @Override
    public void res(JSONObject resp) {
        try {
            // Integer division groups statuses: 200 or 201 give 2. A 404 gives 4 and a client-side
            // failure's code 0 gives 0, and both go to the message branch.
            if (resp.getInt("code") / 100 == 2) {
                switch (afterRequest) {
                    case TOKEN:
                        this.token = resp.getJSONObject("data").getString("token");
                        solicitudes();
                        break;
                    case SOLICITUD:
                        JSONArray array = resp.getJSONObject("data").getJSONArray("rows");
                        for (int i = 0; i < array.length(); i++) {
                            JSONObject obj = array.getJSONObject(i);

                            // Keeps rows with security code NORMAL, certificate type JURIDICA and
                            // a state of PENDIENTE, EMITIDO, or one starting with ENVIADO or
                            // VALIDADO. A row missing any field read here throws, which stops the
                            // loop.
                            if (obj.getJSONObject("par_seguridad").getString("codigo").equals("NORMAL")
                                    && obj.getJSONObject("par_cert").getString("nombre").equals("JURIDICA")
                                    && (obj.getString("estado").equals("PENDIENTE")
                                    || obj.getString("estado").equals("EMITIDO")
                                    || obj.getString("estado").startsWith("ENVIADO")
                                    || obj.getString("estado").startsWith("VALIDADO"))) {
                                sols.add(new Solicitud(obj.getInt("id_sol_cert"), obj.getString("hash_id"), obj.getString("nro_solicitud"),
                                        obj.getString("estado"), obj.getString("estado_pago"), obj.getDouble("costo_total"),
                                        false, false, obj.getBoolean("firmo_contrato"),
                                        obj.getJSONObject("dato_pago").getString("cpt")));
                            }
                        }

                        list.setAdapter(adapter);
                        unlockOrientation();
                        break;
                }
            } else {
                // If data is a plain string rather than an object, getJSONObject throws, and the
                // catch below shows that error instead.
                Snackbar.make(list, resp.getJSONObject("data").getString("message"), Snackbar.LENGTH_LONG).show();
                unlockOrientation();
            }
        } catch (JSONException e) {
            Snackbar.make(list, e.getMessage(), Snackbar.LENGTH_LONG).show();
            unlockOrientation();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Any request code qualifies, so both started screens trigger a reload; sols is cleared
        // first because the SOLICITUD branch only appends.
        if (resultCode == RESULT_OK) {
            sols.clear();
            login();
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < sols.size()) {
            Intent intent = new Intent(this, EstadoActivity.class);
            intent.putExtra("id_sol_cert", sols.get(position).getIdSolCert());
            startActivityForResult(intent, 1);
        }
    }

    @Override
    public void onLongItemClick(int position) {

    }
}
