package bo.gob.adsib.fido_android.adapters;

/**
 * Row events of a list: a tap and a long press, each with the row's position.
 */
public interface AdapterEvents {
    void onItemClick(int index);

    void onLongItemClick(int index);
}
