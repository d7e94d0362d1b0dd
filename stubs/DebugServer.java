// Stand-in for the AVR debug server, a host program that runs and controls a board's emulation.
// It runs no emulation: it answers the requests that avr-debug-client sends, so the client can be
// tried on this machine. Start it with: java stubs/DebugServer.java PORT DIR

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves every request through one synchronized handler: stop and restart only print a line and
 * answer 200, without touching any emulation; a POST saves each named multipart file part into the
 * directory given as the second argument; and getProj returns the bytes of the last saved .pdsprj
 * file, or 404 until one has been uploaded.
 */
public class DebugServer {

    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FILENAME = Pattern.compile("filename=\"([^\"]*)\"");

    private static Path dir;
    private static Path lastProject;

    public static void main(String[] args) throws IOException {
        dir = Files.createDirectories(Paths.get(args[1]));
        var server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[0])), 0);
        server.createContext("/", exchange -> {
            try (exchange) {
                handle(exchange);
            }
        });
        server.start();
        System.out.println("Debug server stand-in listening on 127.0.0.1:" + args[0] + ", saving to " + dir);
    }

    private static synchronized void handle(HttpExchange exchange) throws IOException {
        var query = exchange.getRequestURI().getQuery();
        var method = exchange.getRequestMethod();
        if (method.equals("GET") && "action=stop".equals(query)) {
            System.out.println("emulation stopped");
            reply(exchange, 200, new byte[0]);
        } else if (method.equals("GET") && "action=restart".equals(query)) {
            System.out.println("emulation restarted");
            reply(exchange, 200, new byte[0]);
        } else if (method.equals("GET") && "action=getProj".equals(query)) {
            if (lastProject == null) {
                reply(exchange, 404, new byte[0]);
            } else {
                reply(exchange, 200, Files.readAllBytes(lastProject));
            }
        } else if (method.equals("POST")) {
            reply(exchange, saveFiles(exchange) > 0 ? 200 : 400, new byte[0]);
        } else {
            reply(exchange, 400, new byte[0]);
        }
    }

    /** Saves every file part of a multipart/form-data body and returns how many there were. */
    private static int saveFiles(HttpExchange exchange) throws IOException {
        var contentType = Objects.requireNonNullElse(exchange.getRequestHeaders().getFirst("Content-Type"), "");
        Matcher boundary = BOUNDARY.matcher(contentType);
        if (!contentType.startsWith("multipart/form-data") || !boundary.find()) {
            return 0;
        }
        // ISO-8859-1 maps every byte to one char, so the file bytes survive the round trip.
        var body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
        var parts = body.split(Pattern.quote("--" + boundary.group(1)), -1);
        int saved = 0;
        for (int i = 1; i < parts.length; i++) {
            var part = parts[i];
            int headersEnd = part.indexOf("\r\n\r\n");
            if (part.startsWith("--") || headersEnd < 0 || !part.endsWith("\r\n")) {
                continue;
            }
            Matcher filename = FILENAME.matcher(part.substring(0, headersEnd));
            if (!filename.find() || filename.group(1).isEmpty()) {
                continue;
            }
            var name = Paths.get(filename.group(1)).getFileName().toString();
            var file = dir.resolve(name);
            Files.write(file, part.substring(headersEnd + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            if (name.endsWith(".pdsprj")) {
                lastProject = file;
            }
            System.out.println("saved " + name);
            saved++;
        }
        return saved;
    }

    private static void reply(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        exchange.getResponseBody().write(body);
    }
}
