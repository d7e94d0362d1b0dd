/*
 * Collects package metadata and a list of hex images, then writes them into one zip archive. Each
 * image file is stored under its base name and described in a package.json entry. That entry is
 * written last and holds the package name, build time, MCU type, fuse values and the image list.
 * The build date defaults to the moment the builder was created and can be replaced with setDate
 * before export.
 */
package ru.cymebex.devtools.avr.pkg.creator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PackageBuilder {

    public enum ImageType {
        EEPROM,
        FLASH
    }

    public static class Image {
        private final ImageType type;
        private final File file;

        public Image(ImageType type, File file) {
            this.type = type;
            this.file = file;
        }

        public ImageType getType() {
            return type;
        }

        public File getFile() {
            return file;
        }
    }


    private final List<Image> images = new ArrayList<>();

    private Date date = new Date();
    private String name;
    private String mcu;
    private String[] fuses;

    public PackageBuilder(String name, String mcu, String[] fuses) {
        this.name = name;
        this.mcu = mcu;
        // The array is stored as passed, not copied, so changes the caller makes to it before
        // export show up in the package.
        this.fuses = fuses;
    }

    public Date getDate() {
        return date;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMcu() {
        return mcu;
    }

    public void setMcu(String mcu) {
        this.mcu = mcu;
    }

    public String[] getFuses() {
        return fuses;
    }

    public void setFuses(String[] fuses) {
        this.fuses = fuses;
    }

    public void addImage(ImageType type, File file) {
        images.add(new Image(type, file));
    }

    /**
     * Needs at least three fuse values (low, high, extended), and ignores any extras; with fewer it
     * throws IllegalArgumentException before dest is opened. Images keep the order they were added
     * in both the JSON and the zip.
     */
    public void export(File dest) throws IOException {
        if (fuses.length < 3) {
            throw new IllegalArgumentException("Three fuse values are required: low, high and extended");
        }
        // Resources close in reverse order, so the zip stream is finished, writing its central
        // directory, before the file stream is closed.
        try (FileOutputStream outputStream = new FileOutputStream(dest);
             ZipOutputStream zip = new ZipOutputStream(outputStream)) {
            JSONObject meta = new JSONObject();
            JSONObject packageInfo = new JSONObject();
            packageInfo.put("name", name);
            // Unix time in seconds
            packageInfo.put("build_time", date.getTime() / 1000L);
            meta.put("package", packageInfo);
            JSONObject mcuInfo = new JSONObject();
            mcuInfo.put("type", mcu);
            JSONObject fuseData = new JSONObject();
            fuseData.put("low", fuses[0]);
            fuseData.put("high", fuses[1]);
            fuseData.put("extended", fuses[2]);
            mcuInfo.put("fuse", fuseData);
            meta.put("mcu", mcuInfo);

            JSONArray firmware = new JSONArray();
            for (Image image : images) {
                JSONObject entry = new JSONObject();
                entry.put("type", "hex");
                // The enum name is lowercased, so FLASH becomes "flash" and EEPROM becomes
                // "eeprom".
                entry.put("destination", image.type.toString().toLowerCase());
                entry.put("image", image.file.getName());
                firmware.put(entry);
                // Zip entries take only the base name. Two images with the same file name, or one
                // named package.json, make ZipOutputStream reject the duplicate entry with an
                // IOException.
                writeFileToZip(image.file, zip);
            }
            meta.put("firmware", firmware);
            writeStringToZip("package.json", meta.toString(), zip);
        }
    }

    private void writeFileToZip(File file, ZipOutputStream zip) throws IOException {
        ZipEntry entry = new ZipEntry(file.getName());
        zip.putNextEntry(entry);
        // The image bytes are copied straight into the open entry, and the input file is closed
        // before the entry is.
        try (FileInputStream inputStream = new FileInputStream(file)) {
            inputStream.transferTo(zip);
        }
        zip.closeEntry();
    }

    private void writeStringToZip(String filename, String data, ZipOutputStream zip) throws IOException {
        ZipEntry entry = new ZipEntry(filename);
        zip.putNextEntry(entry);
        // getBytes uses the platform default charset to encode the JSON text.
        zip.write(data.getBytes());
        zip.closeEntry();
    }
}
