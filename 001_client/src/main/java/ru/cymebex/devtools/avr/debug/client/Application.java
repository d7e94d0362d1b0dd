/*
 * Command-line client that drives a remote emulation server over plain HTTP. The first argument is
 * the server host and port, and the constructor then checks every argument, in order, against the
 * flags and sends one request per match. Stop, restart and project download are GET requests with
 * an action query parameter, while upload posts a multipart form. Each operation reports OK only
 * on status 200, and all of them share the one HttpClient held by the instance.
 */
package ru.cymebex.devtools.avr.debug.client;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

public class Application {

    private String addr;
    private HttpClient httpClient;

    /**
     * All work happens inside the constructor. Unrecognised arguments are skipped silently, and an
     * exception from any request stops the remaining flags and passes up to main.
     */
    public Application(List<String> args) throws Exception {
        this.addr = args.get(0);
        httpClient = HttpClient.newHttpClient();
        // Flags run in the order given, so "host:8080 -S -U=a.hex -R" stops, uploads a.hex and
        // then restarts.
        for (var arg : args) {
            if (arg.equals("-S")) {
                System.out.print("Stopping...");
                System.out.println(stop() ? "OK" : "FAIL");
                continue;
            }

            if (arg.equals("-R")) {
                System.out.print("Restarting...");
                System.out.println(restart() ? "OK" : "FAIL");
                continue;
            }

            if (arg.startsWith("-U=")) {
                var path = arg.substring("-U=".length());
                System.out.print("Uploading file " + path + "...");
                System.out.println(uploadFile(new File(path)) ? "OK" : "FAIL");
                continue;
            }

            if (arg.startsWith("-D=")) {
                var path = arg.substring("-D=".length());
                System.out.print("Downloading project file to " + path + "...");
                System.out.println(downloadProjectFile(new File(path)) ? "OK" : "FAIL");
                continue;
            }
        }
    }

    public static void main(String[] args) {
        try {
            // Without a server address there is nothing to contact, so only the usage text is
            // printed.
            if (args.length < 1) {
                System.out.println("Usage example: avr-debug-client SERVER_ADDR_WITH_PORT [-S -U=file.hex -U=file.pdsprj -U=file.txt -R -D=file.pdsprj]");
                System.out.println("-S\tStop emulation (if running)");
                System.out.println("-U\tUpload project or hex file with name");
                System.out.println("-D\tDownload project file to path");
                System.out.println("-R\tRestart emulation");

                return;
            }
            new Application(Arrays.asList(args));
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1);
        }
    }

    private static void error(String message) {
        System.err.println(message);
        System.exit(1);
    }

    public boolean restart() throws IOException, InterruptedException {
        return sendPlainRequest("restart");
    }

    public boolean stop() throws IOException, InterruptedException {
        return sendPlainRequest("stop");
    }

    public boolean uploadFile(File f) throws IOException, InterruptedException {
        // The boundary in the Content-Type header must match the one used in the body, so both
        // come from this same publisher.
        var multipartBody = new MultiPartBodyPublisher()
                .addPart("someFile", f.toPath());

        var request = HttpRequest
            .newBuilder()
            .uri(URI.create("http://" + addr))
            .header("Content-Type", "multipart/form-data; boundary=" + multipartBody.getBoundary())
            .timeout(Duration.ofMinutes(1))
            .POST(multipartBody.build())
            .build();

        var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());
        return response.statusCode() == 200;
    }

    public boolean downloadProjectFile(File dst) throws IOException, InterruptedException {
        var request = HttpRequest
                .newBuilder()
                .uri(URI.create( "http://" + addr + "?action=getProj"))
                .GET()
                .build();

        // The file handler writes the response body to dst whatever the status, so the result must
        // be checked before the file is trusted.
        var response = httpClient.send(request, HttpResponse.BodyHandlers.ofFile(dst.toPath()));
        return response.statusCode() == 200;
    }

    /**
     * The action is appended without URL-encoding, which works because callers pass only fixed
     * words.
     */
    private boolean sendPlainRequest(String action) throws IOException, InterruptedException {
        var request = HttpRequest
                .newBuilder()
                .uri(URI.create( "http://" + addr + "?action=" + action))
                .GET()
                .build();

        var response = httpClient.send(request, HttpResponse.BodyHandlers.ofString());

        return response.statusCode() == 200;
    }
}
