/*
 * Static helpers for a web client folder on disk. They check that a folder has an entry page,
 * delete or copy whole trees, move UTF-8 text between strings and files or app assets, and parse
 * the version and server values stored beside the client. Both text readers go through
 * readAllBytes. Parsing turns missing or malformed input into a fallback or an empty string
 * instead of throwing.
 */
package com.calsavo.conquest;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

final class DistFileUtils {

    private DistFileUtils() {
    }

    /**
     * A null folder, or a folder whose index.html is missing or is itself a directory, gives
     * false.
     */
    static boolean isLocalDistValid(File dir) {
        return dir != null && new File(dir, "index.html").isFile();
    }

    /**
     * Children are removed before their folder because a non-empty directory cannot be deleted. A
     * delete that fails is ignored and leaves the entry in place.
     */
    static void deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        File[] children = file.listFiles();
        // listFiles returns null for plain files and on read errors, so those go straight to the
        // delete.
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        //noinspection ResultOfMethodCallIgnored
        file.delete();
    }

    static String readAssetText(AssetManager assets, String path) throws IOException {
        try (InputStream in = assets.open(path)) {
            return new String(readAllBytes(in), StandardCharsets.UTF_8);
        }
    }

    static String readTextFile(File file) throws IOException {
        try (InputStream in = new FileInputStream(file)) {
            return new String(readAllBytes(in), StandardCharsets.UTF_8);
        }
    }

    static void writeTextFile(File file, String text) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * Input is trimmed first, so " 1001\n" gives 1001. Null, blank, non-numeric or
     * out-of-int-range text returns fallback.
     */
    static int parseVersionCode(String raw, int fallback) {
        if (raw == null || raw.trim().isEmpty()) {
            return fallback;
        }
        try {
            return Integer.parseInt(raw.trim());
        } catch (NumberFormatException ignored) {
            return fallback;
        }
    }

    /** Reduces "https://play.example.org:8443/game/" to "play.example.org:8443". */
    static String normalizeAuthority(String raw) {
        if (raw == null) {
            return "";
        }
        String value = raw.trim();
        int scheme = value.indexOf("://");
        if (scheme >= 0) {
            value = value.substring(scheme + 3);
        }
        int end = value.length();
        // end keeps the smallest index of the three characters, so whichever comes first cuts the
        // value. With none present, everything is kept.
        for (char stop : new char[]{'/', '?', '#'}) {
            int index = value.indexOf(stop);
            if (index >= 0 && index < end) {
                end = index;
            }
        }
        return value.substring(0, end).trim();
    }

    /**
     * Only the count actually read is copied on each pass. This method leaves the stream open for
     * its caller to close.
     */
    static byte[] readAllBytes(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16 * 1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    /**
     * An existing dest directory is reused, not cleared, and existing files are overwritten.
     */
    static void copyDirectory(File source, File dest) throws IOException {
        if (source.isDirectory()) {
            if (!dest.isDirectory() && !dest.mkdirs()) {
                throw new IOException("Failed to create directory: " + dest);
            }
            File[] children = source.listFiles();
            if (children != null) {
                for (File child : children) {
                    copyDirectory(child, new File(dest, child.getName()));
                }
            }
            return;
        }
        // A single-file copy may target a folder that does not exist yet.
        File parent = dest.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Failed to create parent directory: " + parent);
        }
        try (InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(dest)) {
            byte[] buffer = new byte[64 * 1024];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }

    /** True for a ZIP entry name that stays inside the folder it is extracted to. */
    static boolean isSafeRelativePath(String path) {
        // Whole segments are compared, so "assets/app..js" passes while ".." or "C:/..." fails.
        if (path == null || path.isEmpty() || path.startsWith("/") || path.matches("^[A-Za-z]:.*")) {
            return false;
        }
        for (String segment : path.split("/")) {
            if (segment.equals("..")) {
                return false;
            }
        }
        return true;
    }
}
