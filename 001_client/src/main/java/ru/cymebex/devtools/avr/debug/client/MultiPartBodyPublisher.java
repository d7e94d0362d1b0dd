/*
 * Collects named file paths and, in build, joins them into one in-memory multipart/form-data body
 * whose parts are split by a random UUID boundary. Callers chain addPart, then call getBoundary to
 * put the boundary in the Content-Type header, since the returned publisher does not carry it.
 * Files are read only in build, so a file changed or removed after addPart affects that call.
 */
package ru.cymebex.devtools.avr.debug.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.http.HttpRequest;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Builds a multipart/form-data request body from file parts. Each file is read when build() is
 * called.
 */
public class MultiPartBodyPublisher {

    private final List<Map.Entry<String, Path>> parts = new ArrayList<>();
    /**
     * Each instance draws its own boundary, and that value is used both in the body and in
     * whatever header the caller builds from getBoundary.
     */
    private final String boundary = UUID.randomUUID().toString();

    public MultiPartBodyPublisher addPart(String name, Path file) {
        parts.add(Map.entry(name, file));
        return this;
    }

    public String getBoundary() {
        return boundary;
    }

    public HttpRequest.BodyPublisher build() throws IOException {
        var body = new ByteArrayOutputStream();
        for (var part : parts) {
            var file = part.getValue();
            // probeContentType can return null for an unknown type, and the part header then falls
            // back to application/octet-stream.
            var contentType = Files.probeContentType(file);
            write(body, "--" + boundary + "\r\n"
                    + "Content-Disposition: form-data; name=\"" + part.getKey()
                    + "\"; filename=\"" + file.getFileName() + "\"\r\n"
                    + "Content-Type: " + (contentType != null ? contentType : "application/octet-stream") + "\r\n"
                    + "\r\n");
            // The whole file is loaded into memory, and a file that cannot be read makes build
            // throw IOException.
            body.write(Files.readAllBytes(file));
            write(body, "\r\n");
        }
        write(body, "--" + boundary + "--\r\n");
        return HttpRequest.BodyPublishers.ofByteArray(body.toByteArray());
    }

    private static void write(ByteArrayOutputStream body, String text) {
        body.writeBytes(text.getBytes(StandardCharsets.UTF_8));
    }
}
