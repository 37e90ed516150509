/*
 * Decides at startup whether the web client runs from the APK's bundled assets or from a locally
 * installed copy in the app's files directory, and upgrades that copy when a remote patch list
 * offers a higher numbered zip. runUpdateCheck is the entry point and does blocking network and
 * file work on the calling thread. It reads the bundled and local versions and server settings,
 * fetches and parses the list, downloads with retry, extracts into a staging directory, and then
 * swaps staging into place with a backup. Progress and ready notifications are posted to the main
 * Handler, and the shared cancellation flag is checked between steps and again when each callback
 * runs, so at most one onReady reaches the listener per run.
 */
package com.calsavo.conquest;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Build;
import android.os.Handler;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

final class PatchUpdater {

    /**
     * Both callbacks run on the thread behind mainHandler. A null localDistDir in onReady means no
     * valid local copy exists and the bundled assets should be used. updated is true only after a
     * patch was installed in this run.
     */
    interface Listener {
        void onProgress(String title, String status, String detail, int percentComplete, boolean indeterminate);
        void onReady(File localDistDir, String serverHost, boolean updated);
    }

    private static final String TAG = "ConquestPatch";
    private static final String DEFAULT_SERVER_HOST = "game-server.example";
    /**
     * Used when the bundled version.txt asset is missing or cannot be parsed.
     */
    private static final int DEFAULT_VERSION = 1000;
    /**
     * Applied as both the connect and read timeout for the patch list request, so an unreachable
     * list fails fast and startup goes ahead.
     */
    private static final int CHECK_TIMEOUT_MS = 4500;
    private static final int DOWNLOAD_CONNECT_TIMEOUT_MS = 10000;
    private static final int DOWNLOAD_READ_TIMEOUT_MS = 20000;
    /**
     * Counts requests, not redirects: hops 0 to 4 allow up to four redirects to be followed, and a
     * fifth redirect ends in an IOException.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Total attempts including the first, so one retry.
     */
    private static final int MAX_DOWNLOAD_ATTEMPTS = 2;

    private final Context appContext;
    private final AssetManager assets;
    private final Handler mainHandler;
    /**
     * Shared with the caller. Setting it stops work at the next check and suppresses callbacks
     * that are already queued.
     */
    private final AtomicBoolean cancelled;
    private final Listener listener;

    PatchUpdater(Context context, Handler mainHandler, AtomicBoolean cancelled, Listener listener) {
        this.appContext = context.getApplicationContext();
        this.assets = appContext.getAssets();
        this.mainHandler = mainHandler;
        this.cancelled = cancelled;
        this.listener = listener;
    }

    /**
     * Must run off the main thread: it opens HTTP connections, does file I/O and can sleep. Each
     * return path either stops on cancellation or ends in exactly one dispatchReady.
     */
    void runUpdateCheck() {
        File filesDir = appContext.getFilesDir();
        File localDistDir = new File(filesDir, "dist");

        int bundledVersion = readBundledVersion();
        ServerSettings bundledSettings = readBundledServerSettings();

        // Runs before the validity check so that a stale or incomplete copy removed here makes
        // localDistValid false and the version falls back to the bundled one.
        syncLocalDistAgainstBundledApk(localDistDir, bundledVersion);

        boolean localDistValid = DistFileUtils.isLocalDistValid(localDistDir);
        // A valid copy without a readable version.txt counts as version 0, so any positive patch
        // number is treated as newer.
        int localVersion = localDistValid
                ? readLocalVersion(localDistDir, 0)
                : bundledVersion;
        // A local server.json wins over the bundled one, and blank fields inside it inherit the
        // bundled values.
        ServerSettings activeSettings = resolveActiveSettings(localDistDir, localDistValid, bundledSettings);

        if (cancelled.get()) {
            return;
        }

        // An empty patch URL turns the update check off completely; the client starts with
        // whatever is already present.
        if (activeSettings.patchUrl.isEmpty()) {
            Log.i(TAG, "No patch_url configured; launching bundled/local version " + localVersion);
            dispatchReady(localDistValid ? localDistDir : null, activeSettings.serverHost, false);
            return;
        }

        dispatchProgress("CONQUEST MOBILE", "Checking for updates...",
                "Current version: v" + localVersion, 0, true);

        PatchCandidate candidate = fetchLatestPatch(activeSettings.patchUrl);
        if (cancelled.get()) {
            return;
        }

        if (candidate == null) {
            Log.i(TAG, "Update server unavailable or patch list empty; starting v" + localVersion);
            dispatchReady(localDistValid ? localDistDir : null, activeSettings.serverHost, false);
            return;
        }

        // Only a strictly higher number triggers a download: with local 1003, a server offer of
        // 1003 launches as is and 1004 starts the install.
        if (candidate.version <= localVersion) {
            Log.i(TAG, "Client is up to date (local v" + localVersion + ", server v" + candidate.version + ")");
            dispatchReady(localDistValid ? localDistDir : null, activeSettings.serverHost, false);
            return;
        }

        Log.i(TAG, "Update available: v" + localVersion + " -> v" + candidate.version + " (" + candidate.url + ")");
        boolean installed = downloadAndInstallPatch(candidate, localVersion, localDistDir, activeSettings);
        if (cancelled.get()) {
            return;
        }

        if (installed) {
            // Settings are read again because the installed patch may carry its own server.json
            // with a different server_host.
            ServerSettings updatedSettings = resolveActiveSettings(localDistDir, true, bundledSettings);
            dispatchProgress("CONQUEST MOBILE", "Update complete (v" + candidate.version + ")",
                    "Starting client...", 100, false);
            dispatchReady(localDistDir, updatedSettings.serverHost, true);
        } else {
            // Validity is checked again because the failed install may have removed the old copy
            // or restored it from backup.
            boolean hasLocal = DistFileUtils.isLocalDistValid(localDistDir);
            dispatchProgress("CONQUEST MOBILE", "Update failed — launching v" + localVersion,
                    "Please check your connection and try again later.", 0, true);
            // The pause keeps the failure message on screen for 1.3 seconds. Cancellation is
            // checked again afterwards because it may have been set during the sleep.
            try {
                Thread.sleep(1300);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (!cancelled.get()) {
                dispatchReady(hasLocal ? localDistDir : null, activeSettings.serverHost, false);
            }
        }
    }

    /**
     * Deletes an incomplete local copy, and also a valid one older than the bundled assets so that
     * an APK upgrade wins over an earlier patch. With bundled 1005 and local 1003 the copy is
     * deleted; with equal versions it is kept.
     */
    private void syncLocalDistAgainstBundledApk(File localDistDir, int bundledVersion) {
        if (!localDistDir.exists()) {
            return;
        }
        if (!DistFileUtils.isLocalDistValid(localDistDir)) {
            Log.w(TAG, "Removing incomplete local dist directory.");
            DistFileUtils.deleteRecursively(localDistDir);
            return;
        }
        // A valid copy with no version.txt reads as 0 here and is therefore removed whenever the
        // bundled version is positive.
        int localVersion = readLocalVersion(localDistDir, 0);
        if (bundledVersion > localVersion) {
            Log.i(TAG, "Bundled APK version (" + bundledVersion + ") is newer than local dist ("
                    + localVersion + "); clearing local override.");
            DistFileUtils.deleteRecursively(localDistDir);
        }
    }

    private int readBundledVersion() {
        try {
            String raw = DistFileUtils.readAssetText(assets, "dist/version.txt");
            return DistFileUtils.parseVersionCode(raw, DEFAULT_VERSION);
        } catch (IOException ignored) {
            return DEFAULT_VERSION;
        }
    }

    private int readLocalVersion(File localDistDir, int fallback) {
        File versionFile = new File(localDistDir, "version.txt");
        if (!versionFile.isFile()) {
            return fallback;
        }
        try {
            String raw = DistFileUtils.readTextFile(versionFile);
            return DistFileUtils.parseVersionCode(raw, fallback);
        } catch (IOException ignored) {
            return fallback;
        }
    }

    /**
     * If the asset cannot be read, the result has the default host and an empty patch URL, which
     * disables the update check, and an empty rawJson, so nothing is later written into a patch's
     * server.json.
     */
    private ServerSettings readBundledServerSettings() {
        try {
            String raw = DistFileUtils.readAssetText(assets, "dist/server.json");
            return parseServerSettings(raw, DEFAULT_SERVER_HOST, "");
        } catch (Exception ex) {
            Log.w(TAG, "Could not read bundled dist/server.json: " + ex.getMessage());
            return new ServerSettings(DEFAULT_SERVER_HOST, "", "");
        }
    }

    /**
     * Falls back to the bundled settings when the local copy is invalid, has no server.json, or
     * the file cannot be read.
     */
    private ServerSettings resolveActiveSettings(
            File localDistDir,
            boolean localDistValid,
            ServerSettings bundledSettings) {
        if (localDistValid) {
            File localServerJson = new File(localDistDir, "server.json");
            if (localServerJson.isFile()) {
                try {
                    String raw = DistFileUtils.readTextFile(localServerJson);
                    return parseServerSettings(raw, bundledSettings.serverHost, bundledSettings.patchUrl);
                } catch (Exception ex) {
                    Log.w(TAG, "Could not read local server.json, using bundled: " + ex.getMessage());
                }
            }
        }
        return bundledSettings;
    }

    /**
     * Each blank field inherits its default. The raw text is kept even when it is not valid JSON,
     * because ensurePostExtractMetadata may write it back out verbatim.
     */
    private static ServerSettings parseServerSettings(String rawJson, String defaultHost, String defaultPatchUrl) {
        try {
            JSONObject json = new JSONObject(rawJson);
            String host = DistFileUtils.normalizeAuthority(json.optString("server_host", ""));
            if (host.isEmpty()) {
                host = defaultHost;
            }
            String patchUrl = json.optString("patch_url", "").trim();
            if (patchUrl.isEmpty()) {
                patchUrl = defaultPatchUrl;
            }
            return new ServerSettings(host, patchUrl, rawJson);
        } catch (Exception ignored) {
            return new ServerSettings(defaultHost, defaultPatchUrl, rawJson);
        }
    }

    /**
     * Returns null on any non-2xx status or exception, which the caller treats the same as an
     * empty list. Logs use the URL without the cache-busting parameter.
     */
    private PatchCandidate fetchLatestPatch(String patchListUrl) {
        HttpURLConnection connection = null;
        try {
            String urlWithCacheBust = appendCacheBuster(patchListUrl);
            connection = openWithRedirects(urlWithCacheBust, CHECK_TIMEOUT_MS, CHECK_TIMEOUT_MS);
            int code = connection.getResponseCode();
            // openWithRedirects follows 301, 302, 303, 307 and 308 itself, so any other status
            // outside 200–299, such as 304, ends up here and is rejected.
            if (code < HttpURLConnection.HTTP_OK || code >= HttpURLConnection.HTTP_MULT_CHOICE) {
                Log.w(TAG, "Patch list HTTP " + code + " from " + patchListUrl);
                return null;
            }
            String listText;
            try (InputStream in = new BufferedInputStream(connection.getInputStream())) {
                byte[] body = DistFileUtils.readAllBytes(in);
                listText = new String(body, StandardCharsets.UTF_8);
            }
            return parsePatchList(patchListUrl, listText);
        } catch (Exception ex) {
            Log.w(TAG, "Patch check skipped (" + patchListUrl + "): " + ex.getMessage());
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Adds a timestamp parameter so intermediate caches return a fresh list: "…/list.txt" becomes
     * "…/list.txt?_t=<millis>", and a URL that already has a query gets "&_t=<millis>" instead.
     */
    private static String appendCacheBuster(String url) {
        String separator = url.contains("?") ? "&" : "?";
        return url + separator + "_t=" + System.currentTimeMillis();
    }

    /**
     * Each line that is not blank or a "#" or "//" comment names one patch relative to the list
     * URL. The highest number wins regardless of line order, and null comes back when no line
     * yields a positive number.
     */
    private static PatchCandidate parsePatchList(String baseListUrl, String listText) {
        if (listText == null || listText.trim().isEmpty()) {
            return null;
        }
        String text = listText;
        // A UTF-8 byte order mark decodes to U+FEFF; without stripping it the first entry's name
        // would not parse as a number.
        if (text.startsWith("\ufeff")) {
            text = text.substring(1);
        }
        URI base;
        try {
            base = URI.create(baseListUrl.trim());
        } catch (IllegalArgumentException ignored) {
            return null;
        }

        PatchCandidate newest = null;
        // Accepts both LF and CRLF line endings.
        String[] lines = text.split("\\r?\\n");
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty() || trimmed.startsWith("#") || trimmed.startsWith("//")) {
                continue;
            }
            String entry = trimmed;
            if (!entry.toLowerCase(Locale.ROOT).endsWith(".zip")) {
                entry = entry + ".zip";
            }

            String resolvedUrl;
            try {
                resolvedUrl = base.resolve(entry).toString();
            } catch (IllegalArgumentException ignored) {
                continue;
            }

            // The version comes from the entry text, not the resolved URL, after removing any
            // query and directories.
            String fileName = extractFileName(entry);
            int version = parsePatchNumber(fileName);
            if (version <= 0) {
                continue;
            }
            // Strict comparison, so when two lines give the same number the first one listed is
            // kept.
            if (newest == null || version > newest.version) {
                newest = new PatchCandidate(version, resolvedUrl, fileName);
            }
        }
        return newest;
    }

    /**
     * Cuts the query first and then everything up to the last slash: "sub/1004.zip?x=1" gives
     * "1004.zip".
     */
    private static String extractFileName(String urlOrPath) {
        String value = urlOrPath;
        int query = value.indexOf('?');
        if (query >= 0) {
            value = value.substring(0, query);
        }
        int slash = value.lastIndexOf('/');
        if (slash >= 0) {
            value = value.substring(slash + 1);
        }
        return value;
    }

    /**
     * Removes a trailing ".zip" in any letter case before parsing. The fallback of -1 makes names
     * that do not parse fail the caller's version check, so they are skipped.
     */
    private static int parsePatchNumber(String fileName) {
        String name = fileName;
        if (name.toLowerCase(Locale.ROOT).endsWith(".zip")) {
            name = name.substring(0, name.length() - 4);
        }
        return DistFileUtils.parseVersionCode(name, -1);
    }

    /**
     * Fixed paths are reused on every run. The staging and backup directories share a parent with
     * the live copy, so the renames that swap them stay on one volume. Returns false on any
     * failure or cancellation after cleaning up staging.
     */
    private boolean downloadAndInstallPatch(
            PatchCandidate candidate,
            int localVersion,
            File localDistDir,
            ServerSettings activeSettings) {
        File cacheDir = appContext.getCacheDir();
        File tempZip = new File(cacheDir, "patch_download.zip");
        File stagingDir = new File(appContext.getFilesDir(), "dist_staging");
        File backupDir = new File(appContext.getFilesDir(), "dist_old");

        try {
            if (!downloadFileWithRetry(candidate, localVersion, tempZip)) {
                return false;
            }
            if (cancelled.get()) {
                return false;
            }
            // Only the two-byte "PK" signature is checked here; a damaged archive beyond that is
            // caught when ZipInputStream fails during extraction.
            if (!isValidZipHeader(tempZip)) {
                Log.e(TAG, "Downloaded patch is not a valid ZIP file.");
                return false;
            }

            // Clears leftovers from an interrupted earlier run; mkdirs returns false for a
            // directory that already exists, so without the delete this step would fail.
            DistFileUtils.deleteRecursively(stagingDir);
            if (!stagingDir.mkdirs()) {
                Log.e(TAG, "Could not create staging directory.");
                return false;
            }

            // Returns quietly on cancellation, which is why the flag is checked right after.
            extractZipSafely(tempZip, stagingDir, candidate, localVersion);
            if (cancelled.get()) {
                return false;
            }

            // Frees cache space before the directory work; the finally block also deletes it for
            // the other paths.
            if (tempZip.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempZip.delete();
            }

            // Must come before the validity check so that archives wrapping everything in a
            // top-level dist folder still pass.
            promoteNestedDistIfPresent(stagingDir);

            if (!DistFileUtils.isLocalDistValid(stagingDir)) {
                Log.e(TAG, "Extracted patch is missing index.html; aborting swap.");
                DistFileUtils.deleteRecursively(stagingDir);
                return false;
            }

            // Writing version.txt matters beyond display: without it the next launch would read
            // the copy as version 0 and delete it in syncLocalDistAgainstBundledApk.
            ensurePostExtractMetadata(stagingDir, candidate.version, activeSettings);

            dispatchProgress(
                    "Updating Client — Patch " + candidate.version,
                    "Applying update...",
                    "Replacing old client files",
                    98,
                    false);

            // Swap order: drop any old backup, move the live copy aside (or delete it if the
            // rename fails), move staging in (or copy it), then drop the backup.
            DistFileUtils.deleteRecursively(backupDir);
            if (localDistDir.exists()) {
                if (!localDistDir.renameTo(backupDir)) {
                    DistFileUtils.deleteRecursively(localDistDir);
                }
            }

            if (!stagingDir.renameTo(localDistDir)) {
                DistFileUtils.copyDirectory(stagingDir, localDistDir);
                DistFileUtils.deleteRecursively(stagingDir);
            }

            // The backup is discarded even on success; the result is the validity of what now sits
            // at the live path.
            DistFileUtils.deleteRecursively(backupDir);
            return DistFileUtils.isLocalDistValid(localDistDir);
        } catch (Exception ex) {
            Log.e(TAG, "Patch installation failed: " + ex.getMessage(), ex);
            // The backup is moved back only when nothing exists at the live path, since renaming
            // onto an existing directory would not succeed.
            DistFileUtils.deleteRecursively(stagingDir);
            if (!localDistDir.exists() && backupDir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                backupDir.renameTo(localDistDir);
            }
            return false;
        } finally {
            if (tempZip.exists()) {
                //noinspection ResultOfMethodCallIgnored
                tempZip.delete();
            }
        }
    }

    /**
     * Deletes any earlier partial file before each attempt and waits 600 ms between attempts. An
     * interrupt during the wait restores the thread's interrupt flag and gives up.
     */
    private boolean downloadFileWithRetry(
            PatchCandidate candidate,
            int localVersion,
            File outputFile) {
        for (int attempt = 1; attempt <= MAX_DOWNLOAD_ATTEMPTS; attempt++) {
            if (cancelled.get()) {
                return false;
            }
            if (outputFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                outputFile.delete();
            }
            boolean ok = downloadOnce(candidate, localVersion, outputFile, attempt);
            if (ok) {
                return true;
            }
            if (attempt < MAX_DOWNLOAD_ATTEMPTS && !cancelled.get()) {
                Log.w(TAG, "Download attempt " + attempt + " failed; retrying...");
                try {
                    Thread.sleep(600L);
                } catch (InterruptedException ignored) {
                    Thread.currentThread().interrupt();
                    return false;
                }
            }
        }
        return false;
    }

    /**
     * One HTTP download into outputFile, with progress posts. Returns false on a non-2xx status,
     * an exception or cancellation, leaving any partial file for the caller to delete.
     */
    private boolean downloadOnce(PatchCandidate candidate, int localVersion, File outputFile, int attempt) {
        HttpURLConnection connection = null;
        String progressTitle = "Updating Client — Patch " + candidate.version;
        try {
            dispatchProgress(progressTitle,
                    "Connecting to update server..."
                            + (attempt > 1 ? " (Retry " + attempt + ")" : ""),
                    "v" + localVersion + "  →  v" + candidate.version,
                    0,
                    true);

            connection = openWithRedirects(candidate.url, DOWNLOAD_CONNECT_TIMEOUT_MS, DOWNLOAD_READ_TIMEOUT_MS);
            int responseCode = connection.getResponseCode();
            if (responseCode < HttpURLConnection.HTTP_OK || responseCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                Log.e(TAG, "Patch download HTTP " + responseCode + " for " + candidate.url);
                return false;
            }

            // -1 when the header is missing or malformed, which switches progress to the
            // indeterminate form.
            long contentLength = parseContentLength(connection.getHeaderField("Content-Length"));
            try (InputStream input = new BufferedInputStream(connection.getInputStream());
                    OutputStream output = new BufferedOutputStream(new FileOutputStream(outputFile))) {
                byte[] buffer = new byte[64 * 1024];
                long downloaded = 0L;
                long lastUiUpdate = 0L;
                int read;
                while ((read = input.read(buffer)) != -1) {
                    if (cancelled.get()) {
                        return false;
                    }
                    output.write(buffer, 0, read);
                    downloaded += read;

                    long now = System.currentTimeMillis();
                    // Throttles posts to one per 60 ms; the first chunk always reports because
                    // lastUiUpdate starts at 0.
                    if (now - lastUiUpdate < 60L) {
                        continue;
                    }
                    lastUiUpdate = now;

                    if (contentLength > 0L) {
                        // Downloading fills 0–85 of the bar, extraction 86–97, the swap 98 and
                        // completion 100, while the text shows the download's own share. For 5 MB
                        // of 10 MB the bar gets 42 and the text shows 50%. The caps hold if more
                        // bytes arrive than Content-Length announced.
                        int downloadPercent = (int) Math.min(85L, downloaded * 85L / contentLength);
                        int displayPercent = (int) Math.min(100L, downloaded * 100L / contentLength);
                        dispatchProgress(progressTitle,
                                "Downloading " + candidate.fileName + " (" + displayPercent + "%)",
                                formatMegabytes(downloaded) + " / " + formatMegabytes(contentLength),
                                downloadPercent,
                                false);
                    } else {
                        dispatchProgress(progressTitle,
                                "Downloading " + candidate.fileName + "...",
                                formatMegabytes(downloaded) + " downloaded",
                                0,
                                true);
                    }
                }
                output.flush();
            }

            // An empty body counts as a failed attempt.
            return outputFile.isFile() && outputFile.length() > 0L;
        } catch (Exception ex) {
            Log.e(TAG, "Download error: " + ex.getMessage());
            return false;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Streams each entry into outputDir, skipping entries whose names fail the relative-path test
     * and throwing on any entry whose canonical path lands outside the directory. A throw aborts
     * the install; cancellation just returns.
     */
    private void extractZipSafely(File zipFile, File outputDir, PatchCandidate candidate, int localVersion)
            throws IOException {
        String progressTitle = "Updating Client — Patch " + candidate.version;
        dispatchProgress(progressTitle,
                "Installing update...",
                "Extracting files (v" + localVersion + " → v" + candidate.version + ")",
                86,
                false);

        // The trailing separator keeps a sibling such as "dist_staging2" from passing the prefix
        // test for "dist_staging".
        String outputCanonical = outputDir.getCanonicalPath();
        String outputPrefix = outputCanonical.endsWith(File.separator)
                ? outputCanonical
                : outputCanonical + File.separator;

        // Progress tracks compressed bytes consumed from the archive rather than entry sizes, so
        // it is approximate. The minimum of 1 avoids dividing by zero.
        long totalBytes = Math.max(1L, zipFile.length());
        CountingInputStream countingInput = new CountingInputStream(
                new BufferedInputStream(new FileInputStream(zipFile)));
        try (ZipInputStream zipIn = new ZipInputStream(countingInput)) {
            ZipEntry entry;
            byte[] buffer = new byte[64 * 1024];
            long lastUiUpdate = 0L;
            int filesExtracted = 0;

            while ((entry = zipIn.getNextEntry()) != null) {
                if (cancelled.get()) {
                    return;
                }
                // Backslashes become slashes, and leading "/" and "./" are stripped repeatedly:
                // "/./a/b.js" becomes "a/b.js".
                String entryPath = entry.getName().replace('\\', '/');
                while (entryPath.startsWith("/") || entryPath.startsWith("./")) {
                    entryPath = entryPath.startsWith("/") ? entryPath.substring(1) : entryPath.substring(2);
                }
                if (entryPath.isEmpty() || !DistFileUtils.isSafeRelativePath(entryPath)) {
                    zipIn.closeEntry();
                    continue;
                }

                File outFile = new File(outputDir, entryPath);
                String entryCanonical = outFile.getCanonicalPath();
                // An entry that resolves to the output directory itself is allowed through.
                if (!entryCanonical.equals(outputCanonical)
                        && !entryCanonical.startsWith(outputPrefix)) {
                    throw new IOException("Blocked unsafe ZIP path: " + entry.getName());
                }

                if (entry.isDirectory()) {
                    if (!outFile.exists() && !outFile.mkdirs()) {
                        throw new IOException("Failed to create directory: " + outFile);
                    }
                } else {
                    File parent = outFile.getParentFile();
                    if (parent != null && !parent.exists() && !parent.mkdirs()) {
                        throw new IOException("Failed to create parent directory: " + parent);
                    }
                    // Existing files are overwritten, so when an archive holds the same path twice
                    // the later entry wins.
                    try (OutputStream output = new BufferedOutputStream(new FileOutputStream(outFile))) {
                        int read;
                        while ((read = zipIn.read(buffer)) != -1) {
                            if (cancelled.get()) {
                                return;
                            }
                            output.write(buffer, 0, read);
                            long now = System.currentTimeMillis();
                            if (now - lastUiUpdate >= 60L) {
                                lastUiUpdate = now;
                                // For 3 MB read out of a 6 MB archive: 3 * 11 / 6 = 5, giving 86 +
                                // 5 = 91.
                                int percent = 86 + (int) Math.min(11L,
                                        countingInput.getBytesRead() * 11L / totalBytes);
                                dispatchProgress(progressTitle,
                                        "Installing update...",
                                        "Extracting files (" + filesExtracted + " done)",
                                        percent,
                                        false);
                            }
                        }
                    }
                    filesExtracted++;
                }
                zipIn.closeEntry();
            }
        }
    }

    /**
     * When the top level has no index.html but dist/index.html exists, moves each child of dist up
     * one level, copying when a rename fails, and then removes dist. Otherwise nothing changes.
     */
    private static void promoteNestedDistIfPresent(File stagingDir) throws IOException {
        File directIndex = new File(stagingDir, "index.html");
        if (directIndex.isFile()) {
            return;
        }

        File nestedDist = new File(stagingDir, "dist");
        File nestedIndex = new File(nestedDist, "index.html");
        if (!nestedDist.isDirectory() || !nestedIndex.isFile()) {
            return;
        }

        File[] children = nestedDist.listFiles();
        if (children != null) {
            for (File child : children) {
                File dest = new File(stagingDir, child.getName());
                if (!child.renameTo(dest)) {
                    DistFileUtils.copyDirectory(child, dest);
                    DistFileUtils.deleteRecursively(child);
                }
            }
        }
        DistFileUtils.deleteRecursively(nestedDist);
    }

    /**
     * A version.txt shipped in the patch is kept even if its number differs from the list entry. A
     * missing server.json is filled from the active settings' raw text when that text is not
     * blank; an existing one without a patch_url gets the active URL, so later checks keep
     * working.
     */
    private static void ensurePostExtractMetadata(File stagingDir, int version, ServerSettings activeSettings)
            throws IOException {
        File versionFile = new File(stagingDir, "version.txt");
        if (!versionFile.isFile()) {
            DistFileUtils.writeTextFile(versionFile, version + "\n");
        }

        File serverJson = new File(stagingDir, "server.json");
        if (!serverJson.isFile()) {
            if (activeSettings.rawJson != null && !activeSettings.rawJson.trim().isEmpty()) {
                DistFileUtils.writeTextFile(serverJson, activeSettings.rawJson);
            }
            return;
        }

        if (activeSettings.patchUrl != null && !activeSettings.patchUrl.isEmpty()) {
            try {
                String existing = DistFileUtils.readTextFile(serverJson);
                JSONObject json = new JSONObject(existing);
                if (json.optString("patch_url", "").trim().isEmpty()) {
                    json.put("patch_url", activeSettings.patchUrl);
                    // Pretty-printed with an indent of 2; the key order may differ from the
                    // extracted file.
                    DistFileUtils.writeTextFile(serverJson, json.toString(2) + "\n");
                }
            } catch (Exception ignored) {
                // Keep extracted server.json if merge fails.
            }
        }
    }

    /**
     * Redirects are followed by hand so that a switch from HTTPS to another scheme can be refused.
     * A relative Location resolves against the current URL. Each hop reapplies the timeouts and
     * headers, and identity encoding keeps Content-Length equal to the bytes read. The returned
     * connection already has its response, and the caller must disconnect it.
     */
    private static HttpURLConnection openWithRedirects(String urlString, int connectTimeoutMs, int readTimeoutMs)
            throws IOException {
        String current = urlString;
        for (int hop = 0; hop < MAX_REDIRECTS; hop++) {
            URL url = new URL(current);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(connectTimeoutMs);
            connection.setReadTimeout(readTimeoutMs);
            connection.setUseCaches(false);
            connection.setRequestProperty("Cache-Control", "no-cache");
            connection.setRequestProperty("Pragma", "no-cache");
            connection.setRequestProperty("Accept-Encoding", "identity");
            connection.setRequestProperty("User-Agent",
                    "ConquestAPK/1.0 Android/" + Build.VERSION.RELEASE);

            // This call sends the request; a redirect response's connection is closed before the
            // next hop opens.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_MOVED_PERM
                    || code == HttpURLConnection.HTTP_MOVED_TEMP
                    || code == HttpURLConnection.HTTP_SEE_OTHER
                    || code == 307
                    || code == 308) {
                String location = connection.getHeaderField("Location");
                connection.disconnect();
                if (location == null || location.trim().isEmpty()) {
                    throw new IOException("Redirect without Location header");
                }
                URL next = new URL(url, location);
                if ("https".equalsIgnoreCase(url.getProtocol())
                        && !"https".equalsIgnoreCase(next.getProtocol())) {
                    throw new IOException("Refusing redirect from HTTPS to " + next.getProtocol());
                }
                current = next.toString();
                continue;
            }
            return connection;
        }
        throw new IOException("Too many HTTP redirects");
    }

    /**
     * Files shorter than 4 bytes are rejected before any read, and only the leading "PK" signature
     * is checked.
     */
    private static boolean isValidZipHeader(File file) {
        if (file == null || !file.isFile() || file.length() < 4L) {
            return false;
        }
        try (InputStream input = new FileInputStream(file)) {
            byte[] header = new byte[2];
            int read = input.read(header);
            return read == 2 && header[0] == 'P' && header[1] == 'K';
        } catch (IOException ignored) {
            return false;
        }
    }

    private static long parseContentLength(String raw) {
        if (raw == null || raw.trim().isEmpty()) {
            return -1L;
        }
        try {
            return Long.parseLong(raw.trim());
        } catch (NumberFormatException ignored) {
            return -1L;
        }
    }

    /**
     * Uses binary megabytes: 1572864 bytes gives "1.50 MB". Locale.US keeps the decimal point a
     * dot on every device locale.
     */
    private static String formatMegabytes(long bytes) {
        double mb = bytes / (1024.0 * 1024.0);
        return String.format(Locale.US, "%.2f MB", mb);
    }

    /**
     * The flag is checked once before posting and again in ProgressRunnable, since it may be set
     * while the message waits in the queue.
     */
    private void dispatchProgress(
            String title,
            String status,
            String detail,
            int percentComplete,
            boolean indeterminate) {
        if (cancelled.get()) {
            return;
        }
        mainHandler.post(new ProgressRunnable(
                cancelled, listener, title, status, detail, percentComplete, indeterminate));
    }

    private void dispatchReady(File localDistDir, String serverHostOverride, boolean updateApplied) {
        if (cancelled.get()) {
            return;
        }
        mainHandler.post(new ReadyRunnable(cancelled, listener, localDistDir, serverHostOverride, updateApplied));
    }

    /**
     * A static nested class holding copies of the values, so the posted task keeps no reference to
     * the updater itself.
     */
    private static final class ReadyRunnable implements Runnable {
        private final AtomicBoolean cancelled;
        private final Listener listener;
        private final File localDistDir;
        private final String serverHostOverride;
        private final boolean updateApplied;

        ReadyRunnable(
                AtomicBoolean cancelled,
                Listener listener,
                File localDistDir,
                String serverHostOverride,
                boolean updateApplied) {
            this.cancelled = cancelled;
            this.listener = listener;
            this.localDistDir = localDistDir;
            this.serverHostOverride = serverHostOverride;
            this.updateApplied = updateApplied;
        }

        @Override
        public void run() {
            if (!cancelled.get()) {
                listener.onReady(localDistDir, serverHostOverride, updateApplied);
            }
        }
    }

    private static final class ProgressRunnable implements Runnable {
        private final AtomicBoolean cancelled;
        private final Listener listener;
        private final String title;
        private final String status;
        private final String detail;
        private final int percentComplete;
        private final boolean indeterminate;

        ProgressRunnable(
                AtomicBoolean cancelled,
                Listener listener,
                String title,
                String status,
                String detail,
                int percentComplete,
                boolean indeterminate) {
            this.cancelled = cancelled;
            this.listener = listener;
            this.title = title;
            this.status = status;
            this.detail = detail;
            this.percentComplete = percentComplete;
            this.indeterminate = indeterminate;
        }

        @Override
        public void run() {
            if (!cancelled.get()) {
                listener.onProgress(title, status, detail, percentComplete, indeterminate);
            }
        }
    }

    /**
     * Counts bytes returned through either read method so extraction progress can be measured
     * against the archive's file size.
     */
    private static final class CountingInputStream extends InputStream {
        private final InputStream delegate;
        private long bytesRead;

        CountingInputStream(InputStream delegate) {
            this.delegate = delegate;
        }

        long getBytesRead() {
            return bytesRead;
        }

        @Override
        public int read() throws IOException {
            int value = delegate.read();
            if (value >= 0) {
                bytesRead += 1L;
            }
            return value;
        }

        @Override
        public int read(byte[] buffer, int offset, int length) throws IOException {
            int read = delegate.read(buffer, offset, length);
            if (read > 0) {
                bytesRead += read;
            }
            return read;
        }

        @Override
        public void close() throws IOException {
            delegate.close();
        }
    }

    /**
     * fileName is the entry's last path segment ending in ".zip" and appears in the download
     * status text; url is the resolved download address.
     */
    private static final class PatchCandidate {
        final int version;
        final String url;
        final String fileName;

        PatchCandidate(int version, String url, String fileName) {
            this.version = version;
            this.url = url;
            this.fileName = fileName;
        }
    }

    /**
     * rawJson is the exact text these settings were parsed from, or an empty string when the
     * bundled file could not be read.
     */
    static final class ServerSettings {
        final String serverHost;
        final String patchUrl;
        final String rawJson;

        ServerSettings(String serverHost, String patchUrl, String rawJson) {
            this.serverHost = serverHost;
            this.patchUrl = patchUrl;
            this.rawJson = rawJson;
        }
    }
}
