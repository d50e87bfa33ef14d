package bo.gob.adsib.fido_android.adapters;

import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import bo.gob.adsib.fido_android.Util.Solicitud;

import java.util.ArrayList;

/**
 * A row per certificate request, showing its toString as HTML. A tap goes to the events.
 */
public class SolicitudAdapter extends BaseAdapter {
    private final AdapterEvents events;
    private final ArrayList<Solicitud> sols;

    public SolicitudAdapter(AdapterEvents events, ArrayList<Solicitud> sols) {
        this.events = events;
        this.sols = sols;
    }

    @Override
    public int getCount() {
        return sols.size();
    }

    @Override
    public Object getItem(int position) {
        return sols.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(Html.fromHtml(sols.get(position).toString()));
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                events.onItemClick(position);
            }
        });
        return row;
    }
}
