/*
 * Synthesizes speech on the device with a sherpa-onnx Kokoro engine and writes the result to a
 * temporary WAV file in the cache directory. On first use, prepare copies every model file listed
 * in an asset manifest into app storage, checking each file's size and SHA-256. generate then
 * builds the engine once and reuses it for later calls. All setup and synthesis run under one
 * class-wide lock, so only one runs at a time across instances. The supplier passed in means "keep
 * going" when it returns true. A cancelled task or an out-of-memory error releases the engine.
 */
package cn.norradex.live;

import android.content.Context;

import com.k2fsa.sherpa.onnx.GeneratedAudio;
import com.k2fsa.sherpa.onnx.OfflineTts;
import com.k2fsa.sherpa.onnx.OfflineTtsConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsKokoroModelConfig;
import com.k2fsa.sherpa.onnx.OfflineTtsModelConfig;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

final class OfflineVoice {
    /**
     * Static and shared by all instances, while engine is per instance, so calls on different
     * instances also wait for each other.
     */
    private static final Object LOCK = new Object();
    private final Context context;
    /**
     * Created lazily by generate and released by closeLocked, and only touched while LOCK is held.
     */
    private OfflineTts engine;

    OfflineVoice(Context context) {
        this.context = context.getApplicationContext();
    }

    /**
     * Listed ids pass through unchanged and every other value, including negatives, falls back to
     * 3; for example 20 stays 20 and 21 becomes 3.
     */
    static int speaker(int sid) {
        switch (sid) {
            case 3:
            case 4:
            case 8:
            case 13:
            case 20:
            case 25:
            case 35:
            case 53:
            case 58:
            case 62:
            case 75:
                return sid;
            default:
                return 3;
        }
    }

    /**
     * The supplier returns true while work may continue, so a false result aborts with an
     * IOException that travels like any other failure.
     */
    private void check(BooleanSupplier keepGoing) throws IOException {
        if (!keepGoing.getAsBoolean()) {
            throw new IOException("本地语音任务已取消");
        }
    }

    /**
     * Ensures each manifest entry exists under the model directory with its listed size, copying
     * missing or wrong-sized entries from assets, and returns that directory. Files that already
     * have the right size are kept without rehashing, so later runs copy only what differs.
     */
    private File prepare(BooleanSupplier keepGoing, Consumer<String> progress) throws Exception {
        File root = new File(context.getFilesDir(), "kokoro-1.1");
        if (!root.exists() && !root.mkdirs()) {
            throw new IOException("无法创建音色目录");
        }
        byte[] rawManifest;
        try (InputStream input = context.getAssets().open("offline/manifest.json")) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] block = new byte[8192];
            int read;
            while ((read = input.read(block)) != -1) {
                output.write(block, 0, read);
            }
            rawManifest = output.toByteArray();
        }
        // Each element needs name, size and sha256; a missing key makes the org.json getters
        // throw.
        JSONArray manifest = new JSONArray(new String(rawManifest, "UTF-8"));
        // Counts every entry, including ones already on disk, so the percentage covers the whole
        // manifest; completed adds skipped and copied entries alike.
        long total = 0;
        for (int index = 0; index < manifest.length(); index++) {
            total += manifest.getJSONObject(index).getLong("size");
        }
        long completed = 0;
        for (int index = 0; index < manifest.length(); index++) {
            check(keepGoing);
            JSONObject item = manifest.getJSONObject(index);
            String name = item.getString("name");
            File target = new File(root, name);
            // Comparing canonical paths with a trailing separator rejects names that resolve
            // outside root, such as ones with .. segments, and also a sibling directory whose name
            // merely starts with root's name.
            if (!target.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator)) {
                throw new IOException("音色文件路径异常");
            }
            long size = item.getLong("size");
            if (!target.isFile() || target.length() != size) {
                // Requires the file size plus a 32 MiB margin; for example, a 300 MiB file needs
                // 332 MiB free.
                if (root.getUsableSpace() < size + 32L * 1024 * 1024) {
                    throw new IOException("手机存储空间不足，请预留至少600MB空间");
                }
                target.getParentFile().mkdirs();
                // Copies into a .part file so an interrupted copy never leaves a truncated file
                // under the real name. The old target is replaced only after the new copy passes
                // its checks.
                File part = new File(target.getPath() + ".part");
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                try {
                    try (InputStream input = context.getAssets().open("offline/model/" + name);
                         OutputStream output = new BufferedOutputStream(new FileOutputStream(part))) {
                        byte[] block = new byte[64 * 1024];
                        int read;
                        long written = 0;
                        long lastReport = 0;
                        while ((read = input.read(block)) != -1) {
                            check(keepGoing);
                            output.write(block, 0, read);
                            digest.update(block, 0, read);
                            written += read;
                            long now = System.currentTimeMillis();
                            // lastReport starts at 0, so the first block reports at once and later
                            // reports come at most about every 500 ms. The percentage is
                            // (completed + written) * 100 / total; for example, 150 of 300 MB
                            // gives 50.
                            if (now - lastReport > 500) {
                                long percent = (completed + written) * 100 / total;
                                progress.accept("首次准备免费音色 " + percent + "%");
                                lastReport = now;
                            }
                        }
                        StringBuilder hash = new StringBuilder();
                        for (byte value : digest.digest()) {
                            // Masking to 0..255 turns each signed byte into two lowercase hex
                            // digits, which are then compared as text with the manifest's sha256.
                            hash.append(String.format("%02x", value & 255));
                        }
                        if (written != size || !hash.toString().equals(item.getString("sha256"))) {
                            throw new IOException("音色文件校验失败，请重新安装完整安装包");
                        }
                    }
                } catch (Exception error) {
                    // Any failure, including cancellation, a short copy or a hash mismatch,
                    // removes the partial file before rethrowing.
                    part.delete();
                    throw error;
                }
                // renameTo is not guaranteed to overwrite an existing file, so the wrong-sized old
                // copy is deleted first.
                if (target.exists() && !target.delete()) {
                    throw new IOException("无法替换音色文件");
                }
                if (!part.renameTo(target)) {
                    throw new IOException("无法保存音色文件");
                }
            }
            completed += size;
        }
        return root;
    }

    /**
     * Returns a new WAV file for text in the mapped voice; the caller owns it. The first call
     * after construction or release also prepares the files and loads the model, which can take a
     * long time and sends progress messages.
     */
    File generate(String text, int voice, BooleanSupplier keepGoing, Consumer<String> progress)
            throws Exception {
        synchronized (LOCK) {
            check(keepGoing);
            try {
                if (engine == null) {
                    File root = prepare(keepGoing, progress);
                    check(keepGoing);
                    progress.accept("正在加载免费语音模型，首次使用请稍候");
                    OfflineTtsKokoroModelConfig kokoro = new OfflineTtsKokoroModelConfig();
                    kokoro.setModel(new File(root, "model.onnx").getPath());
                    kokoro.setVoices(new File(root, "voices.bin").getPath());
                    kokoro.setTokens(new File(root, "tokens.txt").getPath());
                    kokoro.setDataDir(new File(root, "espeak-ng-data").getPath());
                    // Both lexicons go to the engine as one comma-separated string.
                    kokoro.setLexicon(new File(root, "lexicon-us-en.txt").getPath() + ","
                            + new File(root, "lexicon-zh.txt").getPath());
                    OfflineTtsModelConfig model = new OfflineTtsModelConfig();
                    model.setKokoro(kokoro);
                    model.setNumThreads(2);
                    model.setProvider("cpu");
                    OfflineTtsConfig config = new OfflineTtsConfig();
                    config.setModel(model);
                    config.setMaxNumSentences(1);
                    // With no asset manager the engine opens the model from the file paths above,
                    // which is why prepare copies the files out of the APK first.
                    engine = new OfflineTts(null, config);
                }
                check(keepGoing);
                progress.accept("正在本机生成免费语音");
                GeneratedAudio audio = engine.generate(text, speaker(voice), 1f);
                check(keepGoing);
                // A non-positive sample rate or an empty sample array counts as failure, so no
                // empty file is returned.
                if (audio.getSampleRate() <= 0 || audio.getSamples().length == 0) {
                    throw new IOException("本地语音没有生成音频");
                }
                // The cache location and local-voice- prefix match what OfflineVoiceClient.result
                // accepts.
                File result = File.createTempFile("local-voice-", ".wav", context.getCacheDir());
                if (!audio.save(result.getPath())) {
                    result.delete();
                    throw new IOException("本地音频保存失败");
                }
                // If the task is cancelled while saving, the finished file is deleted before check
                // throws, so a cancelled call leaves no output.
                if (!keepGoing.getAsBoolean()) {
                    result.delete();
                    check(keepGoing);
                }
                return result;
            } catch (LinkageError error) {
                throw new IOException("免费语音运行库无法加载，设备可能不支持，请保留错误截图", error);
            } catch (OutOfMemoryError error) {
                // Releases the engine to free memory; the next call loads it again.
                closeLocked();
                throw new IOException("手机可用内存不足，请关闭其他应用后重试", error);
            } finally {
                // After a cancelled task the engine is released, so the next call reloads it.
                // Otherwise it stays loaded for reuse, even when generation failed.
                if (!keepGoing.getAsBoolean()) {
                    closeLocked();
                }
            }
        }
    }

    /**
     * Caller must hold LOCK.
     */
    private void closeLocked() {
        if (engine != null) {
            engine.release();
            engine = null;
        }
    }

    /**
     * Takes the shared lock, so it waits for any running generate on any instance to finish.
     */
    void close() {
        synchronized (LOCK) {
            closeLocked();
        }
    }
}
