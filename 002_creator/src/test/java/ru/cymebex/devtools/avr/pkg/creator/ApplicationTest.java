/*
 * Tests the package creator by starting its main in a child JVM with the same classpath, because
 * main ends with System.exit. The child works inside the temp directory with stderr merged into
 * stdout, and its exit code is kept in status. One test unpacks the produced archive and checks
 * its entries and package.json, and the other checks the usage and failure paths.
 */
package ru.cymebex.devtools.avr.pkg.creator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest {

    @TempDir
    Path dir;

    /**
     * Exit code of the most recent run call, valid only after run has returned.
     */
    private int status;

    /** Runs the real main in a child JVM, because it ends with System.exit; returns its output. */
    private String run(String... args) throws IOException, InterruptedException {
        List<String> command = new ArrayList<>(List.of(
                Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), Application.class.getName()));
        command.addAll(List.of(args));
        // Setting the working directory means a relative --output lands in the temp directory, and
        // merging stderr puts error text into the assertion messages too.
        Process process = new ProcessBuilder(command).directory(dir.toFile()).redirectErrorStream(true).start();
        // The output is read to its end before waitFor, so the child cannot block on a full pipe
        // while the test waits for it.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        status = process.waitFor();
        return output;
    }

    @Test
    void buildsPackageWithImagesAndMetadata() throws Exception {
        Files.writeString(dir.resolve("blink.hex"), ":00000001FF\n");
        // The EEPROM file uses CR LF so the later entry check shows that its content is stored
        // unchanged.
        Files.writeString(dir.resolve("blink.eep"), ":00000001FF\r\n");
        // Whole seconds since the epoch, and the check on build_time allows one extra second at
        // the upper end.
        long before = System.currentTimeMillis() / 1000L;

        String output = run("--name=blink", "--mcu=atmega8", "--fuse=0xE4:0xD9:0xFF",
                "--flash=" + dir.resolve("blink.hex"), "--eeprom=" + dir.resolve("blink.eep"),
                "--output=blink.frmpkg");

        assertEquals(0, status, output);
        assertTrue(output.contains("Package has created"), output);
        try (ZipFile zip = new ZipFile(dir.resolve("blink.frmpkg").toFile())) {
            List<String> names = new ArrayList<>();
            zip.stream().forEach(entry -> names.add(entry.getName()));
            // The expected order is flash image, then EEPROM image, then package.json last.
            assertEquals(List.of("blink.hex", "blink.eep", "package.json"), names);
            assertEquals(":00000001FF\r\n", new String(zip.getInputStream(zip.getEntry("blink.eep")).readAllBytes(),
                    StandardCharsets.UTF_8));

            JSONObject meta = new JSONObject(new String(zip.getInputStream(zip.getEntry("package.json")).readAllBytes(),
                    StandardCharsets.UTF_8));
            assertEquals("blink", meta.getJSONObject("package").getString("name"));
            long buildTime = meta.getJSONObject("package").getLong("build_time");
            assertTrue(buildTime >= before && buildTime <= System.currentTimeMillis() / 1000L + 1, "" + buildTime);
            JSONObject mcu = meta.getJSONObject("mcu");
            assertEquals("atmega8", mcu.getString("type"));
            // The --fuse value is split on ':' into low, high and extended, so "0xE4:0xD9:0xFF"
            // gives those three strings in that order.
            assertEquals("0xE4", mcu.getJSONObject("fuse").getString("low"));
            assertEquals("0xD9", mcu.getJSONObject("fuse").getString("high"));
            assertEquals("0xFF", mcu.getJSONObject("fuse").getString("extended"));
            JSONArray firmware = meta.getJSONArray("firmware");
            assertEquals(2, firmware.length());
            // similar compares the JSON content regardless of key order, so the insertion order in
            // image() does not matter.
            assertTrue(firmware.getJSONObject(0).similar(image("flash", "blink.hex")), firmware.toString());
            assertTrue(firmware.getJSONObject(1).similar(image("eeprom", "blink.eep")), firmware.toString());
        }
    }

    private static JSONObject image(String destination, String name) {
        return new JSONObject().put("type", "hex").put("destination", destination).put("image", name);
    }

    @Test
    void missingOutputOrImageFails() throws Exception {
        // Without an image or --output, main prints the argument list, and the empty directory
        // shows that no file was written.
        String output = run("--name=blink", "--mcu=atmega8", "--fuse=0xE4:0xD9:0xFF");
        assertTrue(output.contains("Available arguments:"), output);
        try (var files = Files.list(dir)) {
            assertEquals(0, files.count());
        }

        // A flash path that does not exist must give exit code 1 and a build error message.
        output = run("--name=blink", "--mcu=atmega8", "--fuse=0xE4:0xD9:0xFF",
                "--flash=" + dir.resolve("absent.hex"), "--output=blink.frmpkg");
        assertEquals(1, status, output);
        assertTrue(output.contains("Failed to build package:"), output);
    }
}
