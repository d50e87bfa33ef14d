package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * STAND-IN: one small HTTP server on 127.0.0.1 for the servers the app calls and that can't be
 * had here. Each stand-in registers its own paths. Options are "--name value" pairs.
 * Run: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.StubServer -Dexec.arguments=--port,8089
 */
public class StubServer {

    public static HttpServer start(int port, Map<String, String> options) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setExecutor(Executors.newCachedThreadPool());
        SigningService.register(server, options);
        TimeStampAuthority.register(server, options);
        DocumentHost.register(server, options);
        RegistrationService.register(server, options);
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        Map<String, String> options = new HashMap<>();
        for (int i = 0; i + 1 < args.length; i += 2)
            options.put(args[i].replaceFirst("^--", ""), args[i + 1]);
        HttpServer server = start(Integer.parseInt(options.getOrDefault("port", "8089")), options);
        System.out.println("Stand-in servers on http://127.0.0.1:" + server.getAddress().getPort());
    }
}
