/*
 * Fetches the first 4096 bytes of the published APK with an HTTP Range request and reads version
 * data from a small JSON entry that must open the archive. fetch makes the connection and checks
 * the status, readHeader parses whatever prefix arrived, and newerThan compares the version code
 * with the installed one. A null result means the archive starts with its manifest and carries no
 * header.
 */
package cn.norradex.live;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;

/** Reads and verifies only the small release header at the start of the published APK. */
final class ApkRelease {
    static final String DOWNLOAD =
            "https://downloads.live-account.example/download/app-latest.apk";
    /**
     * The header entry, including its local zip header, must fit in this prefix; readFully fails
     * if the entry is cut off.
     */
    private static final int PREFIX_BYTES = 4096;

    final int code;
    final String name;
    final String notes;

    private ApkRelease(int code, String name, String notes) {
        this.code = code;
        this.name = name;
        this.notes = notes;
    }

    /**
     * Example: code 12 against installed 11 gives true; equal codes give false.
     */
    boolean newerThan(long installedCode) { return code > installedCode; }

    static ApkRelease fetch() throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(DOWNLOAD).openConnection();
        try {
            conn.setConnectTimeout(6000);
            conn.setReadTimeout(6000);
            conn.setInstanceFollowRedirects(false);
            conn.setUseCaches(false);
            // Requests bytes 0 to 4095. A plain 200 is also accepted when the server ignores the
            // range, because readHeader stops after 4096 bytes anyway.
            conn.setRequestProperty("Range", "bytes=0-" + (PREFIX_BYTES - 1));
            conn.setRequestProperty("Accept-Encoding", "identity");
            conn.setRequestProperty("Cache-Control", "no-cache");
            int status = conn.getResponseCode();
            if (status != 200 && status != 206) throw new IOException("HTTP " + status);
            try (InputStream input = conn.getInputStream()) {
                return readHeader(input);
            }
        } finally {
            conn.disconnect();
        }
    }

    /**
     * Reads until the buffer is full or the stream ends, so a shorter prefix is parsed as far as
     * it goes.
     */
    static ApkRelease readHeader(InputStream input) throws Exception {
        byte[] bytes = new byte[PREFIX_BYTES];
        int total = 0;
        while (total < bytes.length) {
            int read = input.read(bytes, total, bytes.length - total);
            if (read == -1) break;
            total += read;
        }
        try (ZipInputStream zip =
                new ZipInputStream(new ByteArrayInputStream(bytes, 0, total))) {
            ZipEntry entry = zip.getNextEntry();
            // An APK starting with the manifest carries no release header; otherwise the
            // header must be the first entry, short and stored uncompressed.
            if (entry == null) throw new IOException("Invalid APK");
            if ("AndroidManifest.xml".equals(entry.getName())) return null;
            long size = entry.getSize();
            if (!"assets/norradex-release.json".equals(entry.getName()) ||
                    entry.getMethod() != ZipEntry.STORED || size <= 0 || size > 1024) {
                throw new IOException("Invalid release header");
            }
            // The size was already limited to 1024, so the int cast cannot overflow.
            byte[] stored = new byte[(int) size];
            new DataInputStream(zip).readFully(stored);
            JSONObject header = new JSONObject(new String(stored, StandardCharsets.UTF_8));
            String name = header.getString("versionName");
            int code = header.getInt("versionCode");
            if (!"cn.norradex.live".equals(header.getString("package")) || code <= 0 ||
                    !name.matches("[0-9]+([.][0-9]+){1,3}")) {
                throw new IOException("Invalid app version");
            }
            return new ApkRelease(code, name, header.optString("notes", ""));
        }
    }
}
