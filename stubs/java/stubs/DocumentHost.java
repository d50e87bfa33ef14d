package stubs;

import com.itextpdf.text.pdf.AcroFields;
import com.itextpdf.text.pdf.PdfReader;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

/**
 * STAND-IN for the server a link opens a document from: GET /documentos/NAME.pdf serves
 * NAME.pdf of the folder --docs to requests whose Authorization is --docToken (default token);
 * POST /documentos takes {"base64": ...} of the signed PDF with that token and keeps it in
 * DOCS/firmados/ only when it holds signatures that all verify.
 */
public class DocumentHost {

    private final File folder;
    private final String token;
    private final AtomicInteger received = new AtomicInteger();

    /** Only when --docs names the folder. */
    public static void register(HttpServer server, Map<String, String> options) {
        if (options.containsKey("docs"))
            server.createContext("/documentos", new DocumentHost(options)::handle);
    }

    private DocumentHost(Map<String, String> options) {
        folder = new File(options.get("docs"));
        token = options.getOrDefault("docToken", "token");
    }

    private void handle(HttpExchange exchange) throws IOException {
        byte[] body = exchange.getRequestBody().readAllBytes();
        if (!token.equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
            SigningService.send(exchange, 401, SigningService.mensaje("Token inválido."));
            return;
        }
        if (exchange.getRequestMethod().equals("POST")) {
            recibir(exchange, body);
            return;
        }
        String name = exchange.getRequestURI().getPath().replaceFirst("^/documentos/?", "");
        File file = new File(folder, name);
        if (!name.endsWith(".pdf") || !file.getName().equals(name) || !file.isFile()) {
            SigningService.send(exchange, 404, SigningService.mensaje("No existe el documento " + name + "."));
            return;
        }
        byte[] pdf = Files.readAllBytes(file.toPath());
        exchange.getResponseHeaders().set("Content-Type", "application/pdf");
        exchange.sendResponseHeaders(200, pdf.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(pdf);
        }
    }

    private void recibir(HttpExchange exchange, byte[] body) throws IOException {
        byte[] pdf;
        boolean firmado;
        try {
            pdf = Base64.getMimeDecoder().decode(new JSONObject(new String(body, StandardCharsets.UTF_8)).getString("base64"));
            PdfReader reader = new PdfReader(pdf);
            AcroFields fields = reader.getAcroFields();
            firmado = !fields.getSignatureNames().isEmpty();
            for (String name : fields.getSignatureNames())
                firmado &= fields.verifySignature(name).verify();
            reader.close();
        } catch (Exception e) {
            SigningService.send(exchange, 400, SigningService.mensaje("No es un documento PDF: " + e.getMessage()));
            return;
        }
        if (!firmado) {
            SigningService.send(exchange, 422, SigningService.mensaje("El documento no tiene firmas válidas."));
            return;
        }
        File firmados = new File(folder, "firmados");
        firmados.mkdirs();
        File file = new File(firmados, "firmado-" + received.incrementAndGet() + ".pdf");
        Files.write(file.toPath(), pdf);
        SigningService.send(exchange, 201, SigningService.mensaje("Documento firmado recibido: " + file.getName()));
    }
}
