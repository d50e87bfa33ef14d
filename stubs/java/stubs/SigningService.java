/*
 * Serves two JSON endpoints under /hsm that check the Authorization header, then the body's alias,
 * then its PIN, and answer 401, 404 or 403 on the first mismatch and 400 on any exception.
 * /hsm/certificado returns the Base64 DER certificate. /hsm/firmar_pkcs7 returns a raw
 * SHA256withRSA signature, not a PKCS#7 structure. The key and certificate are made anew at each
 * start.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.Map;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.json.JSONObject;

/**
 * STAND-IN for the remote signing service (FirmarActivity.ExternalSignature). POST
 * <url>/certificado and <url>/firmar_pkcs7 with tipo_hsm, pin, alias and the Authorization token.
 * It holds one RSA key, generated at start, with a self-made certificate for its alias and PIN.
 * Options: --alias (firma), --pin (12345678), --token (token). Base path /hsm.
 */
public class SigningService {

    private final String alias, pin, token;
    private final KeyPair keys;
    private final X509Certificate certificate;

    public static void register(HttpServer server, Map<String, String> options) throws IOException {
        SigningService service;
        try {
            service = new SigningService(options);
        } catch (Exception e) {
            throw new IOException(e);
        }
        server.createContext("/hsm/certificado", exchange -> service.handle(exchange, false));
        server.createContext("/hsm/firmar_pkcs7", exchange -> service.handle(exchange, true));
    }

    private SigningService(Map<String, String> options) throws Exception {
        alias = options.getOrDefault("alias", "firma");
        pin = options.getOrDefault("pin", "12345678");
        token = options.getOrDefault("token", "token");
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        keys = generator.generateKeyPair();
        certificate = certificate("CN=" + alias + ", O=Servicio de firma (stand-in)", keys, null);
    }

    /** A certificate for keys, self-signed, valid a year; with purpose, the only extended key usage, critical. */
    static X509Certificate certificate(String subject, KeyPair keys, KeyPurposeId purpose) throws Exception {
        X500Name name = new X500Name(subject);
        JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name, BigInteger.valueOf(System.currentTimeMillis()),
                new Date(System.currentTimeMillis() - 60000), new Date(System.currentTimeMillis() + 365L * 86400000), name, keys.getPublic());
        if (purpose != null)
            builder.addExtension(Extension.extendedKeyUsage, true, new ExtendedKeyUsage(purpose));
        return new JcaX509CertificateConverter().getCertificate(builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(keys.getPrivate())));
    }

    private void handle(HttpExchange exchange, boolean firmar) throws IOException {
        try {
            JSONObject body = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            if (!token.equals(exchange.getRequestHeaders().getFirst("Authorization")))
                send(exchange, 401, mensaje("Token inválido."));
            else if (!alias.equals(body.optString("alias")))
                send(exchange, 404, mensaje("No existe el alias " + body.optString("alias") + "."));
            else if (!pin.equals(body.optString("pin")))
                send(exchange, 403, mensaje("Pin incorrecto."));
            else if (firmar) {
                Signature signature = Signature.getInstance("SHA256withRSA");
                signature.initSign(keys.getPrivate());
                // SHA256withRSA hashes its input, so the decoded data.hash is hashed once more
                // before signing rather than signed as a digest.
                signature.update(Base64.getMimeDecoder().decode(body.getJSONObject("data").getString("hash")));
                send(exchange, 200, datos("signature", signature.sign()));
            } else
                send(exchange, 200, datos("certificate", certificate.getEncoded()));
        } catch (Exception e) {
            send(exchange, 400, mensaje("Solicitud inválida: " + e.getMessage()));
        }
    }

    private static String datos(String name, byte[] value) {
        return "{\"datos\":{\"data\":{\"" + name + "\":\"" + Base64.getEncoder().encodeToString(value) + "\"}}}";
    }

    static String mensaje(String text) {
        return "{\"mensaje\":" + JSONObject.quote(text) + "}";
    }

    static void send(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
