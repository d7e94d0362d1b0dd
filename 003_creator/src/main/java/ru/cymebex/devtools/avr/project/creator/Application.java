/*
 * Prepares an AVR CMake project folder and, unless told to stay silent, asks the user a series of
 * questions to build its settings file. main checks the directory given as the first argument,
 * copies a bundled CMakeLists.txt into it if absent and creates src and lib. It then loads the
 * known MCU types from a classpath resource and asks each question in its own retry loop. Each
 * accepted answer becomes one CMake set(...) line in a shared StringJoiner. The lines are written
 * to avr-project.cmake only after every question is answered.
 */
package ru.cymebex.devtools.avr.project.creator;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.StringJoiner;
import java.util.regex.Pattern;

public class Application {
    /**
     * Class loader used for both bundled resources: the CMakeLists.txt template and the MCU type
     * list.
     */
    private static final ClassLoader loader = Application.class.getClassLoader();
    /**
     * Filled once in main, after the configure prompt, and used only to check the microcontroller
     * answer.
     */
    private static final List<String> mcuTypes = new ArrayList<>();

    /**
     * A project name may use only these characters; isAllCharsMatches checks each character
     * against this list.
     */
    private static final List<Character> allowedNameChars = strToList("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz_0123456789.!@");

    public static void main(String[] args) {
        BufferedReader console = new BufferedReader(new InputStreamReader(System.in));

        // error ends the process, so args[0] below is read only when an argument exists.
        if (args.length < 1) {
            error("PROJECT_SOURCE_DIR is not specified");
        }
        File source = new File(args[0]);
        if (!source.exists()) {
            error("PROJECT_SOURCE_DIR is not exist: " + source.getAbsolutePath());
        }
        // An existing CMakeLists.txt is never overwritten; only a missing one is copied from the
        // resources.
        if (!new File(source, "CMakeLists.txt").exists()) {
            copyResourceTo("CMakeLists.txt", source);
        }

        // mkdir makes a single level, which is enough because source was already checked to exist.
        for (File dir : Arrays.asList(new File(source, "src"), new File(source, "lib"))) {
            if (!dir.exists()) {
                dir.mkdir();
            }
        }

        // --silent stops after the folder setup, before any question; only the second argument is
        // checked for either flag.
        if (args.length >= 2 && args[1].equals("--silent")) {
            return;
        }

        // --configure skips this question. A read failure or the end of input here ends the
        // program quietly, without an error exit code.
        if (args.length < 2 || !args[1].equals("--configure")) {
            try {
                do {
                    System.out.print("Configure project now? [y/n]: ");
                    String line = readLine(console).trim();
                    if (line.equalsIgnoreCase("n")) {
                        return;
                    }
                    if (line.equalsIgnoreCase("y")) {
                        break;
                    }
                } while (true);
            } catch (IOException e) {
                return;
            }
        }

        // If the resource is missing, requireNonNull throws NullPointerException, which this
        // IOException catch does not handle.
        try (InputStream inputStream = loader.getResourceAsStream("avr-mcu-types.txt");
             BufferedReader reader = new BufferedReader(new InputStreamReader(Objects.requireNonNull(inputStream)))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Strips the macro markers everywhere in the line, e.g. "__AVR_ATmega328P__"
                // becomes "ATmega328P"; lines left empty are skipped.
                line = line.trim().replaceAll(Pattern.quote("__AVR_"), "")
                        .replaceAll(Pattern.quote("__"), "");
                if (line.isEmpty()) {
                    continue;
                }
                mcuTypes.add(line);
            }
        } catch (IOException e) {
            error("Failed to load mcu types: " + e.getMessage());
        }

        StringJoiner joiner = new StringJoiner("\n");

        do { //project name
            System.out.print("Set project name: ");
            try {
                String line = readLine(console).trim();
                // An empty answer also passes, because there are no characters to reject.
                if (isAllCharsMatches(line, allowedNameChars)) {
                    joiner.add("set(AVR_PROJECT_NAME \"" + line + "\")");
                    break;
                } else {
                    System.err.println("ERR: Name contains invalid characters. Please use A-Z,0-9 and chars: . _ ! @");
                }
            } catch (IOException e) {
                error(e.getMessage());
            }
            sleep();
        } while (true);
        do {//mcu type
            System.out.print("Set microcontroller type: ");
            try {
                String line = readLine(console).trim();
                String foundType = null;
                List<String> candidates = new ArrayList<>();
                // The scan stops at the first case-insensitive exact match; until then, every type
                // containing the answer is kept as a suggestion. For an empty answer every type
                // contains "", so the whole list is suggested.
                for (String type : mcuTypes) {
                    if (type.equalsIgnoreCase(line)) {
                        foundType = type;
                        break;
                    }
                    if (type.toLowerCase().contains(line.toLowerCase())) {
                        candidates.add(type);
                    }
                }
                if (foundType != null) {
                    joiner.add("set(AVR_MCU \"" + line + "\")");
                    break;
                }
                System.err.println("MCU type " + line + " is not found.");
                if (candidates.size() > 0) {
                    StringJoiner cj = new StringJoiner("\n");
                    for (String candidate : candidates) {
                        cj.add(candidate);
                    }
                    System.err.println("Found candidates: \n" + cj);
                }
            } catch (IOException e) {
                error(e.getMessage());
            }
            sleep();
        } while (true);

        do {//mcu freq
            System.out.print("Set MCU frequency (Hz): ");
            try {
                String line = readLine(console).trim();
                try {
                    long freq = Long.parseLong(line);
                    // continue in a do-while jumps to the loop condition, so a zero or negative
                    // value reprompts at once without the one-second pause.
                    if (freq <= 0) {
                        System.err.println("Frequency must be > 0");
                        continue;
                    }
                    joiner.add("set(MCU_FREQ \"" + freq + "\")");
                    break;
                } catch (NumberFormatException nfe) {
                    System.err.println("Invalid number: " + line);
                }
            } catch (IOException e) {
                error(e.getMessage());
            }
            sleep();
        } while (true);

        System.out.println("Set up fuse values. You can use fuse calculator at    http://homes-smart.ru/fusecalc/\r\n" +
                "Fuse format is 0xXX\r\n");
        for (String fuse : Arrays.asList("AVR_L_FUSE", "AVR_H_FUSE", "AVR_EX_FUSE")) {
            // Shown name drops the prefix, e.g. AVR_L_FUSE is asked as L_FUSE, while the CMake
            // variable keeps the full name.
            String name = fuse.replaceAll(Pattern.quote("AVR_"), "");
            do {
                System.out.print("Set " + name + ": 0x");
                try {
                    String line = readLine(console).trim();
                    try {
                        // Parses the answer as hexadecimal after the printed 0x prefix, e.g. "1f"
                        // gives 31 and "100" gives 256, which is rejected as too large. A leading
                        // minus sign parses to a negative value.
                        long fv = Long.parseLong(line, 16);
                        if (fv >= 0 && fv <= 255) {
                            // The value is written back in upper case without zero padding, so an
                            // answer of "1f" is stored as 0x1F and "05" as 0x5.
                            joiner.add("set(" + fuse + " \"0x" + Long.toHexString(fv).toUpperCase() + "\")");
                            break;
                        }
                        System.err.println(fv < 0 ? "Value is negative!" : "Value is too large!");
                    } catch (NumberFormatException nfe) {
                        System.err.println("Invalid number: 0x" + line);
                    }
                } catch (IOException e) {
                    error(e.getMessage());
                }
                sleep();
            } while (true);
        }

        do {//Programmer
            System.out.print("Set programmer [usbasp]: ");
            try {
                String line = readLine(console).trim();
                // An empty answer takes the default shown in brackets; any other text is stored as
                // typed.
                if (line.isEmpty()) {
                    line = "usbasp";
                }
                joiner.add("set(AVR_PROGRAMMER \"" + line + "\")");
                break;
            } catch (IOException e) {
                error(e.getMessage());
            }
            sleep();
        } while (true);

        do {//Port
            System.out.print("Set programmer port [usb]: ");
            try {
                String line = readLine(console).trim();
                if (line.isEmpty()) {
                    line = "usb";
                }
                joiner.add("set(AVR_UPLOADTOOL_PORT \"" + line + "\")");
                break;
            } catch (IOException e) {
                error(e.getMessage());
            }
            sleep();
        } while (true);

        do {//Bitrate
            System.out.print("Set programmer bitrate [9600]: ");
            try {
                String line = readLine(console).trim();
                if (line.isEmpty()) {
                    line = "9600";
                }
                joiner.add("set(AVR_UPLOADTOOL_BITRATE \"" + line + "\")");
                break;
            } catch (IOException e) {
                error(e.getMessage());
            }
            sleep();
        } while (true);

        // Commented-out templates for optional settings, written so the user can enable them by
        // hand.
        joiner.add("#set(EXT_LIBS path1 path2 path3)");
        joiner.add("#set(DEBUG_SERVER \"1.2.3.4:8080\")");
        joiner.add("#set(DEBUG_PROJECT_FILE \"mcu\")");

        // FileWriter replaces any existing avr-project.cmake. The lines are joined with "\n" and
        // have no trailing newline.
        try (FileWriter writer = new FileWriter(new File(source, "avr-project.cmake"))) {
            writer.append(joiner.toString());
        } catch (IOException e) {
            error("Failed to save file: " + e.getMessage());
        }

    }

    /**
     * The resource name serves both as the classpath name and as the file name in destFolder. A
     * read or write failure is rethrown as an unchecked RuntimeException.
     */
    private static void copyResourceTo(String resourceName, File destFolder) {
        try (InputStream inputStream = loader.getResourceAsStream(resourceName);
             FileOutputStream outputStream = new FileOutputStream(new File(destFolder, resourceName))) {
            Objects.requireNonNull(inputStream)
                    .transferTo(outputStream);
        } catch (IOException e) {
            throw new RuntimeException("Failed to copy resource:" + resourceName, e);
        }
    }

    /**
     * Reads one answer; the end of input is thrown as an EOFException, which each question
     * handles like any other read failure.
     */
    private static String readLine(BufferedReader console) throws IOException {
        String line = console.readLine();
        if (line == null) {
            throw new EOFException("End of input");
        }
        return line;
    }

    private static List<Character> strToList(String chars) {
        ArrayList<Character> list = new ArrayList<>();
        for (int i = 0; i < chars.length(); i++) {
            list.add(chars.charAt(i));
        }
        return list;
    }

    /**
     * Returns true when every character of chars appears in matchFilter, and true for an empty
     * string. Each lookup scans the list.
     */
    private static boolean isAllCharsMatches(String chars, List<Character> matchFilter) {
        for (int i = 0; i < chars.length(); i++) {
            char c = chars.charAt(i);
            if (!matchFilter.contains(c)) return false;
        }
        return true;
    }

    /**
     * One-second pause after each rejected or failed answer, before the question is asked again.
     * An interrupt is rethrown unchecked.
     */
    private static void sleep() {
        try {
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Prints the message to standard error and ends the JVM with status 1, so no caller code after
     * this call runs.
     */
    private static void error(String message) {
        System.err.println(message);
        System.exit(1);
    }
}
