/*
 * Keeps a certificate subject as an ordered map from attribute OID to text. The map is filled
 * either by the setters or by reading a certificate's subject. The setters trim values, drop blank
 * ones and reject any value over its field's limit. buildCert then turns the map, in insertion
 * order, into a one-year self-signed RSA certificate. Reading and building share only this map, so
 * a getter returns exactly what a setter stored or what the read certificate held.
 */
package bo.gob.adsib.fido_android.Util;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.ASN1String;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The subject data of the key container's certificate, by the OIDs EstadoActivity.guardarCert
 * maps. buildCert makes a self-signed certificate from the fields set; the constructor from a
 * certificate reads them back.
 */
public class DatosCertificado {
    /**
     * The two document attributes use OIDs written out here; every other field reuses a BCStyle
     * constant.
     */
    private static final ASN1ObjectIdentifier TIPO_DOCUMENTO = new ASN1ObjectIdentifier("2.5.4.46");
    private static final ASN1ObjectIdentifier NUMERO_DOCUMENTO = new ASN1ObjectIdentifier("1.3.6.1.1.1.1.0");
    private static final ASN1ObjectIdentifier COMPLEMENTO = BCStyle.UID;
    private static final ASN1ObjectIdentifier NOMBRE_COMUN = BCStyle.CN;
    private static final ASN1ObjectIdentifier CORREO = BCStyle.EmailAddress;
    private static final ASN1ObjectIdentifier ORGANIZACION = BCStyle.O;
    private static final ASN1ObjectIdentifier UNIDAD_ORGANIZACIONAL = BCStyle.OU;
    private static final ASN1ObjectIdentifier CARGO = BCStyle.T;
    private static final ASN1ObjectIdentifier NIT = BCStyle.SERIALNUMBER;
    private static final ASN1ObjectIdentifier DESCRIPCION = BCStyle.DESCRIPTION;
    private static final ASN1ObjectIdentifier PAIS = BCStyle.C;

    /**
     * Insertion order is the RDN order in buildCert. A field set again keeps its place, but one
     * removed by a blank value and set later moves to the end.
     */
    private final Map<ASN1ObjectIdentifier, String> subject = new LinkedHashMap<>();

    /**
     * Starts with no fields; buildCert on this gives an empty subject and issuer.
     */
    public DatosCertificado() {
    }

    public DatosCertificado(X509Certificate cert) throws CertificateException {
        JcaX509CertificateHolder holder = new JcaX509CertificateHolder(cert);
        // Only the first attribute of each RDN is kept, so the extra values of a multi-valued RDN
        // are dropped. A repeated OID keeps its last value, in the first one's position.
        for (RDN rdn : holder.getSubject().getRDNs())
            subject.put(rdn.getFirst().getType(), texto(rdn.getFirst().getValue()));
    }

    private static String texto(ASN1Encodable value) {
        // String types such as UTF8String or PrintableString give their text; any other value
        // falls back to its toString form.
        return value instanceof ASN1String ? ((ASN1String) value).getString() : value.toString();
    }

    /**
     * Keeps a non-empty value; ub-name lengths of X.520 (64, the e-mail 255, the country its two
     * letters) are the most a certificate holds.
     */
    private void set(ASN1ObjectIdentifier oid, String nombre, String value, int max) throws ValueException {
        // Null, empty or all-space input clears the field, so a form field left blank removes the
        // attribute rather than storing an empty string.
        if (value == null || value.trim().isEmpty()) {
            subject.remove(oid);
            return;
        }
        // The limit counts the value as passed, surrounding spaces included: for the country "BO"
        // is kept, but "BO " (three characters) throws.
        if (value.length() > max)
            throw new ValueException("El campo " + nombre + " admite hasta " + max + " caracteres.");
        subject.put(oid, value.trim());
    }

    public X509Certificate buildCert(KeyPair keyPair) throws OperatorCreationException, CertificateException {
        // BCStyle turns each string into the ASN.1 value for its OID as the RDN is added.
        X500NameBuilder builder = new X500NameBuilder(BCStyle.INSTANCE);
        for (Map.Entry<ASN1ObjectIdentifier, String> entry : subject.entrySet())
            builder.addRDN(entry.getKey(), entry.getValue());
        X500Name name = builder.build();
        Date desde = new Date();
        // 365L keeps the product a long: 365 × 86,400,000 = 31,536,000,000 ms, far past int's
        // limit of about 2.1 billion.
        Date hasta = new Date(desde.getTime() + 365L * 24 * 60 * 60 * 1000);
        // The same name is both issuer and subject, and the serial is the creation time in
        // milliseconds.
        JcaX509v3CertificateBuilder cert = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(desde.getTime()),
                desde, hasta, name, keyPair.getPublic());
        // Signing and conversion ask for the "BC" provider by name, so BouncyCastle must be
        // registered, and the key pair must be RSA for SHA256withRSA.
        return new JcaX509CertificateConverter().setProvider("BC").getCertificate(
                cert.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider("BC").build(keyPair.getPrivate())));
    }

    /**
     * Each setter passes set its field's label for the message and its length limit. A
     * ValueException is thrown before the put, so the stored value stays as it was.
     */
    public void setTipoDocumentoSubject(String value) throws ValueException {
        set(TIPO_DOCUMENTO, "tipo de documento", value, 64);
    }

    public String getTipoDocumentoSubject() {
        return subject.get(TIPO_DOCUMENTO);
    }

    public void setNumeroDocumentoSubject(String value) throws ValueException {
        set(NUMERO_DOCUMENTO, "número de documento", value, 64);
    }

    public String getNumeroDocumentoSubject() {
        return subject.get(NUMERO_DOCUMENTO);
    }

    public void setComplementoSubject(String value) throws ValueException {
        set(COMPLEMENTO, "complemento", value, 64);
    }

    public String getComplementoSubject() {
        return subject.get(COMPLEMENTO);
    }

    public void setNombreComunSubject(String value) throws ValueException {
        set(NOMBRE_COMUN, "nombre común", value, 64);
    }

    public String getNombreComunSubject() {
        return subject.get(NOMBRE_COMUN);
    }

    public void setCorreoSubject(String value) throws ValueException {
        set(CORREO, "correo electrónico", value, 255);
    }

    public String getCorreoSubject() {
        return subject.get(CORREO);
    }

    public void setOrganizacionSubject(String value) throws ValueException {
        set(ORGANIZACION, "organización", value, 64);
    }

    public String getOrganizacionSubject() {
        return subject.get(ORGANIZACION);
    }

    public void setUnidadOrganizacionalSubject(String value) throws ValueException {
        set(UNIDAD_ORGANIZACIONAL, "unidad organizacional", value, 64);
    }

    public String getUnidadOrganizacionalSubject() {
        return subject.get(UNIDAD_ORGANIZACIONAL);
    }

    public void setCargoSubject(String value) throws ValueException {
        set(CARGO, "cargo", value, 64);
    }

    public String getCargoSubject() {
        return subject.get(CARGO);
    }

    public void setNitSubject(String value) throws ValueException {
        set(NIT, "NIT", value, 64);
    }

    public String getNitSubject() {
        return subject.get(NIT);
    }

    public void setDescripcionSubject(String value) throws ValueException {
        set(DESCRIPCION, "descripción", value, 1024);
    }

    public String getDescripcionSubject() {
        return subject.get(DESCRIPCION);
    }

    public void setPaisSubject(String value) throws ValueException {
        set(PAIS, "país", value, 2);
    }

    /**
     * Raised by set, with a message naming the field and its character limit.
     */
    public static class ValueException extends Exception {
        public ValueException(String msg) {
            super(msg);
        }
    }
}
