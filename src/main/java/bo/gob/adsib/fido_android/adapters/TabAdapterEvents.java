package bo.gob.adsib.fido_android.adapters;

/**
 * Told by MyApplication.setMovil whenever the "movil" setting is saved.
 */
public interface TabAdapterEvents {
    void onMovilChangeEvent(boolean movil);
}
