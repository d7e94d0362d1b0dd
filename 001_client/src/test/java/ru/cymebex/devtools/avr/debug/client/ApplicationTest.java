/*
 * Tests the debug client against an in-process JDK HttpServer on a free loopback port, with stdout
 * swapped for a buffer so the client's progress text can be checked. Each test builds a new
 * Application from an argument list, and the constructor performs the requests itself. The server
 * handler records each request's method and query, its Content-Type and its raw body, then answers
 * getProj with the configurable project bytes and every other request with an empty 200.
 */
package ru.cymebex.devtools.avr.debug.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest {

    @TempDir
    Path dir;

    /**
     * These three lists grow together, one entry per request at the same index, and are filled
     * under the requests lock because the handler runs on server threads.
     */
    private final List<String> requests = new ArrayList<>();
    private final List<String> contentTypes = new ArrayList<>();
    private final List<byte[]> bodies = new ArrayList<>();
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;
    private HttpServer server;
    private String addr;
    /**
     * Both are read on every getProj request, so a test can switch the server to a failing answer
     * between two client runs.
     */
    private int projectStatus = 200;
    /**
     * Includes 0xFF and CR LF so the download check covers bytes that text decoding or line
     * handling would change.
     */
    private byte[] project = {0, 1, 2, (byte) 0xFF, '\r', '\n'};

    @BeforeEach
    void startServer() throws Exception {
        // Port 0 lets the system pick a free port, and addr is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            synchronized (requests) {
                // getQuery returns null when there is no query, so a plain POST is recorded as
                // "POST null".
                requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getQuery());
                contentTypes.add(exchange.getRequestHeaders().getFirst("Content-Type"));
                bodies.add(exchange.getRequestBody().readAllBytes());
            }
            boolean getProj = "action=getProj".equals(exchange.getRequestURI().getQuery());
            byte[] body = getProj ? project : new byte[0];
            // With HttpServer a length of -1 means no body, while 0 would mean a chunked body of
            // unknown length.
            exchange.sendResponseHeaders(getProj ? projectStatus : 200, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        addr = "127.0.0.1:" + server.getAddress().getPort();
        // Autoflush is on so that output() sees the client's text without an explicit flush.
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
    }

    @AfterEach
    void stopServer() {
        System.setOut(stdout);
        server.stop(0);
    }

    private String output() {
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void stopsThenRestarts() throws Exception {
        // The actions run in argument order, so -S before -R must give stop, then restart.
        new Application(List.of(addr, "-S", "-R"));

        assertEquals(List.of("GET action=stop", "GET action=restart"), requests);
        assertTrue(output().contains("Stopping...OK"), output());
        assertTrue(output().contains("Restarting...OK"), output());
    }

    @Test
    void uploadsFileAsMultipartPart() throws Exception {
        // The content holds CR LF, a NUL, a high byte and "--", so the test shows that the body
        // keeps file bytes unchanged and that these sequences do not end the part.
        byte[] bytes = {':', '0', '\r', '\n', 0, (byte) 0x80, '-', '-'};
        Path file = Files.write(dir.resolve("blink.hex"), bytes);

        new Application(List.of(addr, "-U=" + file));

        assertEquals(List.of("POST null"), requests);
        assertTrue(output().contains("...OK"), output());
        String contentType = contentTypes.get(0);
        assertTrue(contentType.startsWith("multipart/form-data; boundary="), contentType);
        String boundary = contentType.substring(contentType.indexOf("boundary=") + "boundary=".length());
        // ISO-8859-1 maps each byte to one char, so converting the string back at the assertion
        // gives the exact uploaded bytes.
        String body = new String(bodies.get(0), StandardCharsets.ISO_8859_1);
        assertTrue(body.startsWith("--" + boundary + "\r\n"), body);
        assertTrue(body.endsWith("\r\n--" + boundary + "--\r\n"), body);
        int headersEnd = body.indexOf("\r\n\r\n");
        assertTrue(body.substring(0, headersEnd)
                .contains("Content-Disposition: form-data; name=\"someFile\"; filename=\"blink.hex\"\r\nContent-Type: "), body);
        // The content starts 4 chars after the first blank line (CR LF CR LF) and stops before the
        // CR LF and closing boundary line.
        String content = body.substring(headersEnd + 4, body.length() - ("\r\n--" + boundary + "--\r\n").length());
        assertArrayEquals(bytes, content.getBytes(StandardCharsets.ISO_8859_1));
    }

    @Test
    void downloadsProjectFileOrFails() throws Exception {
        Path copy = dir.resolve("copy.pdsprj");
        new Application(List.of(addr, "-D=" + copy));

        assertEquals(List.of("GET action=getProj"), requests);
        assertArrayEquals(project, Files.readAllBytes(copy));
        assertTrue(output().contains("...OK"), output());

        // The second run uses the same server with a 404 and an empty body, and FAIL must end the
        // output on its own line.
        projectStatus = 404;
        project = new byte[0];
        new Application(List.of(addr, "-D=" + dir.resolve("missing.pdsprj")));
        assertTrue(output().endsWith("...FAIL" + System.lineSeparator()), output());
    }

    @Test
    void printsUsageWithoutArguments() {
        Application.main(new String[0]);

        assertTrue(output().startsWith("Usage example: avr-debug-client SERVER_ADDR_WITH_PORT"), output());
        assertTrue(output().contains("-R -D=file.pdsprj]"), output());
    }
}
