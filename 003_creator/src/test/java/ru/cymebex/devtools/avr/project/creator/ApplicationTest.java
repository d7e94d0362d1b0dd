/*
 * Runs the project creator's main in-process against a temp directory. One test checks the silent
 * scaffold and that an existing CMakeLists.txt is kept, and the other feeds answers through
 * System.in and compares the written avr-project.cmake line by line.
 */
package ru.cymebex.devtools.avr.project.creator;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ApplicationTest {

    @TempDir
    Path dir;

    @Test
    void scaffoldsProjectAndKeepsExistingCMakeLists() throws Exception {
        // The silent run copies the bundled CMakeLists.txt resource byte for byte and creates the
        // src and lib folders.
        Application.main(new String[]{dir.toString(), "--silent"});

        try (InputStream bundled = Application.class.getClassLoader().getResourceAsStream("CMakeLists.txt")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(dir.resolve("CMakeLists.txt")));
        }
        assertTrue(Files.isDirectory(dir.resolve("src")));
        assertTrue(Files.isDirectory(dir.resolve("lib")));

        // After the file is replaced, a second run must leave it as it is.
        Files.writeString(dir.resolve("CMakeLists.txt"), "# own");
        Application.main(new String[]{dir.toString(), "--silent"});
        assertEquals("# own", Files.readString(dir.resolve("CMakeLists.txt")));
    }

    @Test
    void configureWritesAnswersAndDefaults() throws Exception {
        // ATmega9999 does not appear in the expected file, so the prompt is answered again with
        // atmega8. The fuse answers e4, d9 and ff come out as 0xE4, 0xD9 and 0xFF, and the three
        // empty lines give the default programmer, port and bitrate.
        String answers = "blink\nATmega9999\natmega8\n8000000\ne4\nd9\nff\n\n\n\n";
        InputStream stdin = System.in;
        System.setIn(new ByteArrayInputStream(answers.getBytes(StandardCharsets.UTF_8)));
        try {
            Application.main(new String[]{dir.toString(), "--configure"});
        } finally {
            // Restoring stdin in finally gives later tests the real stream even if main throws.
            System.setIn(stdin);
        }

        assertEquals(String.join("\n",
                "set(AVR_PROJECT_NAME \"blink\")",
                "set(AVR_MCU \"atmega8\")",
                "set(MCU_FREQ \"8000000\")",
                "set(AVR_L_FUSE \"0xE4\")",
                "set(AVR_H_FUSE \"0xD9\")",
                "set(AVR_EX_FUSE \"0xFF\")",
                "set(AVR_PROGRAMMER \"usbasp\")",
                "set(AVR_UPLOADTOOL_PORT \"usb\")",
                "set(AVR_UPLOADTOOL_BITRATE \"9600\")",
                "#set(EXT_LIBS path1 path2 path3)",
                "#set(DEBUG_SERVER \"1.2.3.4:8080\")",
                "#set(DEBUG_PROJECT_FILE \"mcu\")"), Files.readString(dir.resolve("avr-project.cmake")));
    }
}
