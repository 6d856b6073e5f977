/*
 * Maps a text and voice pair to a stable file under cacheDir/lecture-audio and keeps the total
 * size of .audio files within 96 MiB. Each file name is the URL-safe Base64 of a SHA-256 over
 * text, newline and voice. used refreshes the modification time, and trim deletes files
 * oldest-modified first, so eviction follows recent use. The file passed to trim is never deleted.
 */
package cn.norradex.live;

import android.content.Context;
import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Comparator;

final class LectureAudioCache {
    private static final long MAX_BYTES = 96L * 1024 * 1024;
    private final File directory;
    LectureAudioCache(Context context) { directory = new File(context.getCacheDir(), "lecture-audio"); }

    File path(String text, String voice) throws Exception {
        // Returns null when the directory is unavailable. The second isDirectory check covers the
        // case where mkdirs fails because the directory appeared in the meantime.
        if (!directory.isDirectory() && !directory.mkdirs() && !directory.isDirectory()) return null;
        byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest((text + "\n" + voice).getBytes(StandardCharsets.UTF_8));
        return new File(directory, Base64.encodeToString(digest, Base64.URL_SAFE | Base64.NO_PADDING |
                Base64.NO_WRAP) + ".audio");
    }

    boolean persistent(File file) { return directory.equals(file.getParentFile()); }
    void used(File file) { file.setLastModified(System.currentTimeMillis()); }

    synchronized void trim(File protectedFile) {
        File[] files = directory.listFiles((dir, name) -> name.endsWith(".audio"));
        if (files == null) return;
        long total = 0;
        for (File file : files) total += file.length();
        if (total <= MAX_BYTES) return;
        Arrays.sort(files, Comparator.comparingLong(File::lastModified));
        for (File file : files) {
            if (total <= MAX_BYTES) break;
            long size = file.length();
            // total shrinks only on a successful delete, so failed deletes can leave the cache
            // above the limit when the loop ends.
            if (!file.equals(protectedFile) && file.delete()) total -= size;
        }
    }
}
