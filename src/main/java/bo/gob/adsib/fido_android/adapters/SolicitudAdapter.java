package bo.gob.adsib.fido_android.adapters;

import android.text.Html;

import bo.gob.adsib.fido_android.Util.Solicitud;

import java.util.ArrayList;

/**
 * A row per certificate request, showing its toString as HTML. A tap goes to the events.
 */
public class SolicitudAdapter extends ListAdapter {

    public SolicitudAdapter(AdapterEvents events, ArrayList<Solicitud> sols) {
        super(events, sols);
    }

    @Override
    protected CharSequence text(Object item) {
        return Html.fromHtml(item.toString());
    }
}
