/*
 * Turns command-line arguments into a firmware package. It reads the required name, MCU type and
 * colon-separated fuse values, adds every --flash= and --eeprom= image in command-line order, then
 * has PackageBuilder write the file named by --output. A missing required argument or too few fuse
 * values prints the help text. An I/O failure prints its message and exits with status 1.
 */
package ru.cymebex.devtools.avr.pkg.creator;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Objects;
import java.util.regex.Pattern;

public class Application {

    private static final String FLASH_PATTERN = "--flash=";
    private static final String EEPROM_PATTERN = "--eeprom=";


    public static void main(String[] args) {
        try {
            PackageBuilder builder = new PackageBuilder(
                    getArgument("name", args, true),
                    getArgument("mcu", args, true),
                    Objects.requireNonNull(getArgument("fuse", args, true)).split(Pattern.quote(":"))
            );

            // Every matching argument is added, so repeating --flash= packs several flash images
            // in the order they were given.
            for (String arg : args) {
                if (arg.startsWith(FLASH_PATTERN)) {
                    builder.addImage(PackageBuilder.ImageType.FLASH,
                            new File(arg.substring(FLASH_PATTERN.length())));
                } else if (arg.startsWith(EEPROM_PATTERN)) {
                    builder.addImage(PackageBuilder.ImageType.EEPROM,
                            new File(arg.substring(EEPROM_PATTERN.length())));
                }
            }

            // The output argument is looked up only after all images are queued, but before export
            // opens any file.
            builder.export(new File(Objects.requireNonNull(getArgument("output", args, true))));
            System.out.println("Package has created");
            System.exit(0);
        } catch (IllegalArgumentException iae) {
            // Any missing required argument, or a fuse with fewer than three values, ends up here:
            // the help text is printed and no exit code is set explicitly.
            showHelp();
        } catch (IOException e) {
            System.err.println("Failed to build package: " + e.getMessage());
            System.exit(1);
        }
    }

    private static void showHelp() {
        System.out.println("Available arguments: ");
        for (String s : Arrays.asList(
                "--output=FILENAME.frmpkg\tsave package to FILENAME",
                "OPTIONAL: --flash=PATH_TO_IMAGE\tadd flash image",
                "OPTIONAL: --eeprom=PATH_TO_IMAGE\tadd eeprom image",
                "--mcu=MCU_TYPE\tset MCU type",
                "--fuse=LFUSE:HFUSE:EXFUSE\tset fuses in format 0xFF:0xFF:0xFF",
                "--name=PACKAGE_NAME\tset name of package"
        )) {
            System.out.println(s);
        }
    }


    /**
     * Returns the text after the first argument that starts with --argName=, so a repeated option
     * keeps its first value and "--name=" yields an empty string. When nothing matches, it throws
     * if fatal is set and otherwise returns null.
     */
    private static String getArgument(String argName, String[] args, boolean fatal) {
        String pattern = "--" + argName + "=";
        for (String arg : args) {
            if (arg.startsWith(pattern)) {
                return arg.substring(pattern.length());
            }
        }
        if (fatal) {
            throw new IllegalArgumentException("Can not find required argument: " + argName);
        }
        return null;
    }
}
