/*
 * Shows whatever the given ArrayList holds, one TextView row per item, and passes taps and long
 * presses to AdapterEvents with the row position. The list is kept by reference, so the caller's
 * later changes show once the adapter is refreshed. text() is the one step subclasses replace; the
 * default reads each item as a URI string.
 */
package bo.gob.adsib.fido_android.adapters;

import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * A row per document URI, showing the document's name. Taps and long presses go to the events.
 */
public class ListAdapter extends BaseAdapter {
    private final AdapterEvents events;
    private final ArrayList<?> docs;

    public ListAdapter(AdapterEvents events, ArrayList<?> docs) {
        this.events = events;
        this.docs = docs;
    }

    /** The row's text for an item. */
    protected CharSequence text(Object item) {
        // The cast needs String items; for a URI ending in /adsib/a.pdf the row shows "a.pdf".
        return Uri.parse((String) item).getLastPathSegment();
    }

    @Override
    public int getCount() {
        return docs.size();
    }

    @Override
    public Object getItem(int position) {
        return docs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        TextView row = (TextView) (convertView != null ? convertView
                : LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false));
        row.setText(text(docs.get(position)));
        // Listeners are set on every bind, so a recycled row reports its current position and not
        // the one it was first made for.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                events.onItemClick(position);
            }
        });
        row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                events.onLongItemClick(position);
                // Returning true consumes the long press, so it is not also taken as a tap.
                return true;
            }
        });
        return row;
    }
}
