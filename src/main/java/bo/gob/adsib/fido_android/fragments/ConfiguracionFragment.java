/*
 * Shows the app's settings, read from MyApplication, in three groups, each with a switch that
 * controls which of its inputs can be edited. The request-server URL, user and password are
 * enabled while solicitud is on. The timestamp URL, user and password are enabled while timestamp
 * is on. The URL, token, HSM selector and alias are enabled only while movil is off. Each switch
 * gets a listener that applies the same rule again when it is toggled, so the enabled state always
 * matches the switch shown.
 */
package bo.gob.adsib.fido_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Switch;

import androidx.fragment.app.Fragment;

import bo.gob.adsib.fido_android.MyApplication;
import bo.gob.adsib.fido_android.R;

public class ConfiguracionFragment extends Fragment {
    private Switch solicitud, movil, timestamp;
    private EditText editTextUrlSolicitud, editTextUserSolicitud, editTextPassSolicitud;
    private EditText editTextUrlTS, editTextUserTS, editTextPassTS;
    private EditText editTextAlias, editTextToken, editTextUrl;
    private Spinner spinnerHsm;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_configuracion, container, false);
        solicitud = view.findViewById(R.id.solicitud);
        // The initial enabled state of the three inputs below comes from the stored setting, not
        // from the switch, and both start equal because the switch was just set from it.
        solicitud.setChecked(MyApplication.isSolicitud());
        editTextUrlSolicitud = view.findViewById(R.id.editTextUrlSolicitud);
        editTextUrlSolicitud.setText(MyApplication.getUrlSolicitud());
        editTextUrlSolicitud.setEnabled(MyApplication.isSolicitud());
        editTextUserSolicitud = view.findViewById(R.id.editTextUserSolicitud);
        editTextUserSolicitud.setText(MyApplication.getUserSolicitud());
        editTextUserSolicitud.setEnabled(MyApplication.isSolicitud());
        editTextPassSolicitud = view.findViewById(R.id.editTextPassSolicitud);
        editTextPassSolicitud.setText(MyApplication.getPassSolicitud());
        editTextPassSolicitud.setEnabled(MyApplication.isSolicitud());
        // Repeats the rule applied on load: the inputs are enabled exactly while the switch is
        // checked.
        solicitud.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editTextUrlSolicitud.setEnabled(b);
                editTextUserSolicitud.setEnabled(b);
                editTextPassSolicitud.setEnabled(b);
            }
        });

        movil = view.findViewById(R.id.movil);
        movil.setChecked(MyApplication.isMovil());
        editTextUrl = view.findViewById(R.id.editTextUrl);
        editTextUrl.setText(MyApplication.getUrl());
        // Inverted rule: these settings can be edited only while movil is off; for example, a
        // stored movil of true disables all four inputs.
        editTextUrl.setEnabled(!MyApplication.isMovil());
        editTextToken = view.findViewById(R.id.editTextToken);
        editTextToken.setText(MyApplication.getToken());
        editTextToken.setEnabled(!MyApplication.isMovil());
        spinnerHsm = view.findViewById(R.id.spinerHsm);
        // Position 0 is chosen for the exact value "SHSM"; every other value selects position 1.
        if (MyApplication.getHsm().equals("SHSM"))
            spinnerHsm.setSelection(0);
        else
            spinnerHsm.setSelection(1);
        spinnerHsm.setEnabled(!MyApplication.isMovil());
        editTextAlias = view.findViewById(R.id.editTextAlias);
        editTextAlias.setText(MyApplication.getAlias());
        editTextAlias.setEnabled(!MyApplication.isMovil());
        // Mirrors the initial setup with the inverted flag, so toggling movil on disables the URL,
        // token, HSM and alias inputs together.
        movil.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editTextUrl.setEnabled(!b);
                editTextToken.setEnabled(!b);
                spinnerHsm.setEnabled(!b);
                editTextAlias.setEnabled(!b);
            }
        });

        timestamp = view.findViewById(R.id.timestamp);
        timestamp.setChecked(MyApplication.isTimeStamp());
        editTextUrlTS = view.findViewById(R.id.editTextUrlTS);
        editTextUrlTS.setText(MyApplication.getUrlTS());
        editTextUrlTS.setEnabled(MyApplication.isTimeStamp());
        editTextUserTS = view.findViewById(R.id.editTextUserTS);
        editTextUserTS.setText(MyApplication.getUserTS());
        editTextUserTS.setEnabled(MyApplication.isTimeStamp());
        editTextPassTS = view.findViewById(R.id.editTextPassTS);
        editTextPassTS.setText(MyApplication.getPassTS());
        editTextPassTS.setEnabled(MyApplication.isTimeStamp());
        // Same rule as the solicitud group: the timestamp inputs follow the switch directly.
        timestamp.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                editTextUrlTS.setEnabled(b);
                editTextUserTS.setEnabled(b);
                editTextPassTS.setEnabled(b);
            }
        });
        return view;
    }
}
