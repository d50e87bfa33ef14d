package stubs;

import com.itextpdf.text.Document;
import com.itextpdf.text.Paragraph;
import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.itextpdf.text.pdf.PdfWriter;
import com.itextpdf.text.pdf.security.PdfPKCS7;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;

import javax.imageio.ImageIO;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.openssl.PEMParser;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the registration service at urlSolicitud (the real one can't be had here). It keeps
 * the requests in memory, and its certificate authority "Entidad Certificadora Publica ADSIB" (key
 * made at start) issues the certificate from the stored CSR once the CSR, the photo and the payment
 * are in. The billing service answers unpaid: only a test's call to pagar(cpt) marks a request paid.
 * Options: --reg-user and --reg-pass (the one account /login accepts), --reg-name (its holder's
 * name, default the user).
 */
public class RegistrationService {
    private static final Map<HttpServer, RegistrationService> services = new WeakHashMap<>();
    private static final Map<String, String> certTypes = Map.of("1", "JURIDICA", "2", "NATURAL");
    private static final Map<String, String> securities = Map.of("1", "ALTA", "2", "NORMAL");
    private static final Map<String, String> uses = Map.of("1", "FIRMA SIMPLE", "2", "FIRMA AUTOMATICA");
    private static final Map<String, Double> prices = Map.of("1", 150.0, "2", 300.0);
    /** The request's attributes (id_par_x509) that go into the subject: entity, unit, post, NIT. */
    private static final Map<Integer, String> x509 = Map.of(5, "2.5.4.10", 7, "2.5.4.11", 8, "2.5.4.12", 9, "2.5.4.5");

    private final String user, pass, name;
    private final KeyPair caKeys;
    private final X509Certificate caCert;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, String> tokens = new HashMap<>();
    private final Map<Integer, Request> requests = new LinkedHashMap<>();

    static class Request {
        int id;
        String owner, hash, nro, cpt, tipo, seguridad, uso;
        double costo;
        JSONObject datos;
        PKCS10CertificationRequest csr;
        byte[] foto, contrato;
        boolean pagado, firmoContrato;
        X509Certificate cert;
    }

    public static void register(HttpServer server, Map<String, String> options) {
        try {
            RegistrationService service = new RegistrationService(options);
            services.put(server, service);
            for (String path : new String[]{"/login", "/sig/", "/or/"})
                server.createContext(path, service::handle);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The stand-in serving on this server, so that a test can pay a request. */
    public static RegistrationService on(HttpServer server) {
        return services.get(server);
    }

    RegistrationService(Map<String, String> options) throws Exception {
        if (Security.getProvider("BC") == null)
            Security.addProvider(new BouncyCastleProvider());
        user = options.get("reg-user");
        pass = options.get("reg-pass");
        name = options.getOrDefault("reg-name", user);
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        caKeys = generator.generateKeyPair();
        X500Name ca = new X500Name("CN=Entidad Certificadora Publica ADSIB,O=ADSIB,C=BO");
        Date now = new Date();
        X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(ca, BigInteger.ONE, now,
                new Date(now.getTime() + 10 * 365L * 86400000), ca, caKeys.getPublic())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCert = sign(builder);
    }

    private X509Certificate sign(X509v3CertificateBuilder builder) throws Exception {
        return new JcaX509CertificateConverter().getCertificate(
                builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
    }

    /** The billing service's word that the request with this CPT was paid. */
    public synchronized void pagar(String cpt) throws Exception {
        for (Request r : requests.values())
            if (r.cpt.equals(cpt)) {
                r.pagado = true;
                emitir(r);
            }
    }

    private synchronized void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            Map<String, String> query = new HashMap<>();
            if (ex.getRequestURI().getRawQuery() != null)
                for (String pair : ex.getRequestURI().getRawQuery().split("&"))
                    query.put(pair.split("=", 2)[0], URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
            String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String method = ex.getRequestMethod();

            if (path.equals("/login") && method.equals("POST")) {
                JSONObject login = new JSONObject(body);
                if (user == null || !user.equals(login.optString("username")) || !pass.equals(login.optString("password"))) {
                    json(ex, 401, message("Usuario o contraseña incorrectos."));
                    return;
                }
                String token = new BigInteger(130, random).toString(32);
                tokens.put(token, user);
                json(ex, 200, new JSONObject().put("token", token));
                return;
            }
            String owner = tokens.get(ex.getRequestHeaders().getFirst("Authorization"));
            if (owner == null) {
                json(ex, 401, message("Debe iniciar sesión."));
                return;
            }
            if (path.equals("/sig/solicitar_cert") && method.equals("POST")) {
                json(ex, 201, solicitar(owner, new JSONObject(body)));
                return;
            }
            if (path.equals("/sig/solicitudes") && method.equals("GET")) {
                JSONArray rows = new JSONArray();
                for (Request r : requests.values())
                    if (r.owner.equals(owner))
                        rows.put(datos(r));
                json(ex, 200, new JSONObject().put("rows", rows));
                return;
            }
            JSONObject posted = method.equals("GET") ? new JSONObject() : new JSONObject(body);
            String id = path.startsWith("/sig/contrato/") ? path.substring(14)
                    : query.getOrDefault("id_sol_cert", posted.optString("id_sol_cert"));
            Request r = null;
            for (Request each : requests.values())
                if (each.owner.equals(owner) && (String.valueOf(each.id).equals(id) || each.hash.equals(query.get("codigo"))))
                    r = each;
            if (r == null) {
                json(ex, 404, message("No existe la solicitud."));
                return;
            }
            if (path.equals("/or/datos_solicitud") && method.equals("GET")) {
                json(ex, 200, datos(r));
            } else if (path.equals("/sig/datos_solicitud_csr") && method.equals("GET")) {
                json(ex, 200, new JSONObject().put("subject_data", subject(r)));
            } else if (path.equals("/sig/actualizar_csr") && method.equals("PUT")) {
                PKCS10CertificationRequest csr = (PKCS10CertificationRequest) new PEMParser(new StringReader(posted.getString("csr"))).readObject();
                if (r.cert != null || csr == null || !csr.isSignatureValid(new JcaContentVerifierProviderBuilder().build(csr.getSubjectPublicKeyInfo()))) {
                    json(ex, 400, message(r.cert != null ? "El certificado ya fue emitido." : "La solicitud de firma de certificado no es válida."));
                    return;
                }
                r.csr = csr;
                emitir(r);
                json(ex, 200, message("Se registró la solicitud de firma de certificado."));
            } else if (path.equals("/or/subir_archivo_sol") && method.equals("POST") && posted.optString("tipo_archivo").equals("FOTO")) {
                byte[] foto = imagen(posted.getString("archivo"));
                if (foto == null) {
                    json(ex, 400, message("La fotografía no es una imagen."));
                    return;
                }
                r.foto = foto;
                emitir(r);
                json(ex, 200, message("Se registró la fotografía."));
            } else if (path.equals("/or/descargar_archivo_sol") && "CERTIFICADO".equals(query.get("tipo_archivo"))) {
                if (r.cert == null) {
                    json(ex, 404, message("El certificado aún no fue emitido."));
                    return;
                }
                StringWriter pem = new StringWriter();
                JcaPEMWriter writer = new JcaPEMWriter(pem);
                writer.writeObject(r.cert);
                writer.close();
                send(ex, 200, "text/plain", pem.toString().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/sig/contrato/") && method.equals("GET")) {
                if (r.contrato == null)
                    r.contrato = contrato(r);
                send(ex, 200, "application/pdf", r.contrato);
            } else if (path.equals("/sig/contrato") && method.equals("POST")) {
                String error = verificar(r, Base64.getMimeDecoder().decode(posted.getString("contratoBase64")));
                if (error != null) {
                    json(ex, 400, message(error));
                    return;
                }
                r.firmoContrato = true;
                json(ex, 200, message("Se registró el contrato firmado."));
            } else {
                json(ex, 404, message("No existe el recurso " + path + "."));
            }
        } catch (JSONException | IllegalArgumentException e) {
            json(ex, 400, message("Datos incorrectos: " + e.getMessage()));
        } catch (Exception e) {
            json(ex, 500, message(String.valueOf(e.getMessage())));
        }
    }

    private JSONObject solicitar(String owner, JSONObject body) throws Exception {
        JSONObject datos = body.getJSONObject("datos_certificado");
        JSONArray documentos = datos.getJSONArray("documentos");
        for (int i = 0; i < documentos.length(); i++)
            if (imagen(documentos.getJSONObject(i).optString("archivo_base64")) == null)
                throw new JSONException("falta la imagen de " + documentos.getJSONObject(i).getString("nombre"));
        if (body.getJSONObject("factura").getString("nit").isEmpty() || !certTypes.containsKey(body.getString("id_par_cert"))
                || !securities.containsKey(body.getString("id_seguridad")) || !uses.containsKey(body.getString("id_modo_uso")))
            throw new JSONException("factura o tipo de certificado");
        Request r = new Request();
        r.id = requests.size() + 1;
        r.owner = owner;
        r.hash = new BigInteger(128, random).toString(16);
        r.nro = String.format("SOL-%05d", r.id);
        r.cpt = String.valueOf(1000000000L + (random.nextLong() & Long.MAX_VALUE) % 9000000000L);
        r.tipo = certTypes.get(body.getString("id_par_cert"));
        r.seguridad = securities.get(body.getString("id_seguridad"));
        r.uso = uses.get(body.getString("id_modo_uso"));
        r.costo = prices.get(body.getString("id_modo_uso"));
        r.datos = datos;
        requests.put(r.id, r);
        return message("Se registró la solicitud " + r.nro + ".").put("id_sol_cert", r.id);
    }

    private JSONObject datos(Request r) throws JSONException {
        JSONArray pendientes = new JSONArray();
        if (r.csr == null) pendientes.put("Falta enviar la solicitud de firma de certificado.");
        if (r.foto == null) pendientes.put("Falta la fotografía.");
        if (!r.pagado) pendientes.put("Falta el pago de " + r.costo + " Bs. con el CPT " + r.cpt + ".");
        if (!r.firmoContrato) pendientes.put("Falta firmar el contrato.");
        return new JSONObject().put("id_sol_cert", r.id).put("hash_id", r.hash).put("nro_solicitud", r.nro)
                .put("estado", r.cert != null ? "EMITIDO" : "PENDIENTE").put("estado_pago", r.pagado ? "PAGADO" : "PENDIENTE")
                .put("costo_total", r.costo).put("tiene_csr", r.csr != null).put("tiene_foto", r.foto != null)
                .put("firmo_contrato", r.firmoContrato).put("dato_pago", new JSONObject().put("cpt", r.cpt))
                .put("par_cert", new JSONObject().put("nombre", r.tipo)).put("par_seguridad", new JSONObject().put("codigo", r.seguridad))
                .put("estado_desc", new JSONObject().put("pendientes", pendientes));
    }

    /** The certificate's subject: the account's holder and what the request says of the post. */
    private JSONArray subject(Request r) throws JSONException {
        Map<String, String> oids = new LinkedHashMap<>();
        oids.put("2.5.4.6", "BO");
        oids.put("2.5.4.3", name);
        oids.put("2.5.4.13", r.uso);
        JSONArray atributos = r.datos.optJSONArray("atributos");
        for (int i = 0; atributos != null && i < atributos.length(); i++) {
            String oid = x509.get(atributos.getJSONObject(i).getInt("id_par_x509"));
            if (oid != null && !atributos.getJSONObject(i).getString("valor").isEmpty())
                oids.put(oid, atributos.getJSONObject(i).getString("valor"));
        }
        JSONArray subject = new JSONArray();
        for (Map.Entry<String, String> e : oids.entrySet())
            subject.put(new JSONObject().put("oid", e.getKey()).put("value", e.getValue()));
        return subject;
    }

    /** The CA issues the certificate from the CSR once the CSR, the photo and the payment are in. */
    private void emitir(Request r) throws Exception {
        if (r.cert != null || r.csr == null || r.foto == null || !r.pagado)
            return;
        JcaPKCS10CertificationRequest csr = new JcaPKCS10CertificationRequest(r.csr);
        Date now = new Date();
        r.cert = sign(new JcaX509v3CertificateBuilder(caCert, new BigInteger(64, random), now,
                new Date(now.getTime() + 365L * 86400000), csr.getSubject(), csr.getPublicKey())
                .addExtension(Extension.basicConstraints, true, new BasicConstraints(false))
                .addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation)));
    }

    private byte[] contrato(Request r) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Document document = new Document();
        PdfWriter.getInstance(document, out);
        document.open();
        document.add(new Paragraph("CONTRATO DE PRESTACIÓN DE SERVICIOS DE CERTIFICACIÓN DIGITAL"));
        document.add(new Paragraph("Solicitud " + r.nro + " (" + r.tipo + ", " + r.uso + ")"));
        document.add(new Paragraph("Titular: " + name));
        document.add(new Paragraph("Emisor: " + caCert.getSubjectX500Principal().getName()));
        document.add(new Paragraph("Costo: " + r.costo + " Bs."));
        document.close();
        return out.toByteArray();
    }

    /** Null when the posted PDF is this request's contract signed with the certificate issued for it. */
    private String verificar(Request r, byte[] pdf) throws Exception {
        if (r.contrato == null || r.cert == null || pdf.length < r.contrato.length
                || !Arrays.equals(r.contrato, Arrays.copyOf(pdf, r.contrato.length)))
            return "El documento no es el contrato de la solicitud.";
        AcroFields fields = new PdfReader(pdf).getAcroFields();
        for (String field : fields.getSignatureNames()) {
            PdfPKCS7 pkcs7 = fields.verifySignature(field);
            if (fields.signatureCoversWholeDocument(field) && pkcs7.verify()
                    && pkcs7.getSigningCertificate().equals(r.cert))
                return null;
        }
        return "La firma del contrato no es válida.";
    }

    /** Decoded image bytes, or null when they are not an image. */
    private static byte[] imagen(String base64) throws IOException {
        byte[] bytes = Base64.getMimeDecoder().decode(base64);
        return ImageIO.read(new ByteArrayInputStream(bytes)) != null ? bytes : null;
    }

    private static JSONObject message(String text) {
        JSONObject json = new JSONObject();
        try {
            json.put("message", text);
        } catch (JSONException e) {
        }
        return json;
    }

    private static void json(HttpExchange ex, int code, JSONObject body) throws IOException {
        send(ex, code, "application/json", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, body.length);
        OutputStream out = ex.getResponseBody();
        out.write(body);
        out.close();
    }
}
