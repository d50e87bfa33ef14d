/*
 * Holds a list of document strings shown through ListAdapter and keeps it across recreation under
 * the "docs" bundle key. add, set and limpiar change the list and then refresh the adapter. Taps
 * are passed to MainActivity with the position stored in its index field. A short tap opens the
 * document with view. A long tap asks for the password with the intent to sign, unless
 * MyApplication.getCert reports the document as blocked.
 */
package bo.gob.adsib.fido_android.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import bo.gob.adsib.fido_android.MainActivity;
import bo.gob.adsib.fido_android.MyApplication;
import bo.gob.adsib.fido_android.R;
import bo.gob.adsib.fido_android.ServiceActivity;
import bo.gob.adsib.fido_android.adapters.AdapterEvents;
import bo.gob.adsib.fido_android.adapters.ListAdapter;

import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

public class DocumentoFragment extends Fragment implements AdapterEvents {
    ListView list;
    private ListAdapter adapter;
    private ArrayList<String> docs = new ArrayList<>();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_documento, container, false);
        list = view.findViewById(R.id.documento_list);
        // The restored list replaces the field before the adapter is built, so the adapter and
        // later calls use the same restored list.
        if (savedInstanceState != null && savedInstanceState.containsKey("docs"))
            docs = savedInstanceState.getStringArrayList("docs");
        adapter = new ListAdapter(this, docs);
        list.setAdapter(adapter);
        return view;
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saves the current list so onCreateView can restore it after recreation.
        savedInstanceState.putStringArrayList("docs", docs);
    }

    public void add(String doc) {
        docs.add(doc);
        adapter.notifyDataSetChanged();
    }

    /**
     * Replaces doc with signed at the same position. doc must be present: indexOf gives -1 and set
     * then throws.
     */
    public void set(String doc, String signed) {
        int i = docs.indexOf(doc);
        docs.set(i, signed);
        adapter.notifyDataSetChanged();
    }

    public void limpiar() {
        docs.clear();
        adapter.notifyDataSetChanged();
    }

    /**
     * Returns the field itself, so changes made by a caller also change what is listed, without a
     * refresh.
     */
    public ArrayList<String> getDocs() {
        return docs;
    }

    @Override
    public void onItemClick(int index) {
        // Positions at or past the end of docs are ignored.
        if (index < docs.size()) {
            ((MainActivity) getActivity()).index = index;
            ((MainActivity) getActivity()).view();
        }
    }

    @Override
    public void onLongItemClick(int index) {
        if (index < docs.size()) {
            // A blocked document is only reported; index and afterPassword are left unchanged.
            if (MyApplication.getCert(docs.get(index)).isBloquea()) {
                Snackbar.make(list, "El documento se encuentra bloqueado.", Snackbar.LENGTH_LONG).show();
            } else {
                ((MainActivity) getActivity()).index = index;
                ((MainActivity) getActivity()).afterPassword = ServiceActivity.AfterPassword.FIRMAR;
                ((MainActivity) getActivity()).passwordBlock();
            }
        }
    }
}
