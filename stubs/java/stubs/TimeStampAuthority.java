/*
 * Answers RFC 3161 time-stamp queries at /tsa with tokens signed by an RSA key and time-stamping
 * certificate made at each start. The Content-Type of the query is not checked. Token serial
 * numbers count up from 1 and restart with the server.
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
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

/**
 * STAND-IN for the time-stamp authority (TSAClientBouncyCastle at urlTS): RFC 3161 over HTTP at
 * /tsa, a token signed with a key and time-stamping certificate made at start. When the request
 * carries HTTP Basic credentials they must be --userTS and --passTS (defaults tsa, tsa).
 */
public class TimeStampAuthority {

    private final String user, pass;
    private final TimeStampResponseGenerator generator;
    private final AtomicLong serial = new AtomicLong();

    public static void register(HttpServer server, Map<String, String> options) throws IOException {
        try {
            server.createContext("/tsa", new TimeStampAuthority(options)::handle);
        } catch (Exception e) {
            throw new IOException(e);
        }
    }

    private TimeStampAuthority(Map<String, String> options) throws Exception {
        user = options.getOrDefault("userTS", "tsa");
        pass = options.getOrDefault("passTS", "tsa");
        KeyPairGenerator keys = KeyPairGenerator.getInstance("RSA");
        keys.initialize(2048);
        KeyPair pair = keys.generateKeyPair();
        X509Certificate cert = SigningService.certificate("CN=Sellado de tiempo (stand-in)", pair, KeyPurposeId.id_kp_timeStamping);
        TimeStampTokenGenerator tokens = new TimeStampTokenGenerator(
                new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", pair.getPrivate(), cert),
                new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)),
                new ASN1ObjectIdentifier("1.3.6.1.4.1.99999.1"));
        tokens.addCertificates(new JcaCertStore(List.of(cert)));
        generator = new TimeStampResponseGenerator(tokens, TSPAlgorithms.ALLOWED);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        byte[] body = exchange.getRequestBody().readAllBytes();
        // A request without an Authorization header passes unchecked; only a header that differs
        // from Basic user:pass gets 401.
        if (auth != null && !auth.equals("Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes(StandardCharsets.UTF_8)))) {
            send(exchange, 401, "text/plain", "Usuario o contraseña incorrectos.".getBytes(StandardCharsets.UTF_8));
            return;
        }
        try {
            TimeStampRequest request = new TimeStampRequest(body);
            send(exchange, 200, "application/timestamp-reply",
                    generator.generate(request, BigInteger.valueOf(serial.incrementAndGet()), new Date()).getEncoded());
        } catch (Exception e) {
            send(exchange, 400, "text/plain", String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] bytes) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
