/*
 * Holds one certificate request's values, set once by the constructor and read through getters,
 * with toString giving a short HTML-tinted line for display.
 */
package bo.gob.adsib.fido_android.Util;

public class Solicitud {
    protected int id_sol_cert;
    protected String hash_id;
    protected String nro_solicitud;
    protected String estado;
    protected String estado_pago;
    protected double costo_total;
    protected boolean tiene_csr;
    protected boolean tiene_foto;
    protected boolean firmo_contrato;
    protected String cpt;

    public Solicitud(int id_sol_cert, String hash_id, String nro_solicitud, String estado, String estado_pago,
                     double costo_total, boolean tiene_csr, boolean tiene_foto, boolean firmo_contrato, String cpt) {
        this.id_sol_cert = id_sol_cert;
        this.hash_id = hash_id;
        this.nro_solicitud = nro_solicitud;
        this.estado = estado;
        this.estado_pago = estado_pago;
        this.costo_total = costo_total;
        this.tiene_csr = tiene_csr;
        this.tiene_foto = tiene_foto;
        this.firmo_contrato = firmo_contrato;
        this.cpt = cpt;
    }

    /**
     * Getters
     */

    public int getIdSolCert() { return id_sol_cert; }
    public String getHash() { return hash_id; }
    public String getEstado() { return estado; }
    public String getEstadoPago() { return estado_pago; }
    public boolean isTieneCSR() { return tiene_csr; }
    public boolean isTieneFoto() { return tiene_foto; }
    public boolean isFirmoContrato() { return firmo_contrato; }
    public String getCPT() { return cpt; }

    @Override
    public String toString() {
        // Joins the request number, cpt and payment state with double tabs, wrapping cpt in a blue
        // font tag; e.g. "12", "345" and "PAGADO" give 12\t\t<font
        // color=blue>345</font>\t\tPAGADO, and a null field prints as null.
        return nro_solicitud + "\t\t<font color=blue>" + cpt + "</font>\t\t" + estado_pago;
    }


}
