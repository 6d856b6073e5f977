/*
 * Writes 16 kHz mono 16-bit WAV files into the app cache and checks PreparedAudioTiming's duration
 * reading, header repair, silence trimming and speech-rate band. It also checks how
 * LectureAudioCache names files by text and voice and which files trim removes.
 */
package cn.norradex.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.Test;

/** Audio files: PreparedAudioTiming and LectureAudioCache. */
public class AudioFilesTest extends HostTest {
    /** A 16 kHz mono 16-bit WAV: silence, a tone, silence (seconds), with the given size fields. */
    private File wave(double before, double tone, double after, int riffSize, int dataSize) throws Exception {
        // 16000 frames per second, each of one 2-byte sample after the 44-byte header: 2 s gives
        // 32 000 frames and 64 000 data bytes.
        int frames = (int) ((before + tone + after) * 16000);
        ByteBuffer wav = ByteBuffer.allocate(44 + frames * 2).order(ByteOrder.LITTLE_ENDIAN);
        // A negative size asks for the true value: 36 plus the data bytes for RIFF, or the data
        // bytes alone for the data chunk.
        wav.put("RIFF".getBytes()).putInt(riffSize < 0 ? 36 + frames * 2 : riffSize).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(dataSize < 0 ? frames * 2 : dataSize);
        for (int i = 0; i < frames; i++) {
            double t = i / 16000.0;
            boolean sounding = t >= before && t < before + tone;
            // A 220 Hz sine at amplitude 8000 during the tone span, zero samples elsewhere.
            wav.putShort((short) (sounding ? 8000 * Math.sin(2 * Math.PI * 220 * t) : 0));
        }
        File file = File.createTempFile("wave", ".wav", app.getCacheDir());
        Files.write(file.toPath(), wav.array());
        return file;
    }

    @Test public void durationReadsWavesAndRefusesBrokenOnes() throws Exception {
        // 0.5 + 1 + 0.5 s of audio gives 2000 ms; a missing file gives 0.
        assertEquals(2000, PreparedAudioTiming.durationMillis(wave(0.5, 1, 0.5, -1, -1)));
        assertEquals(0, PreparedAudioTiming.durationMillis(new File(app.getCacheDir(), "missing.wav")));
        File broken = wave(0, 1, 0, -1, -1);
        try (RandomAccessFile file = new RandomAccessFile(broken, "rw")) {
            // Offset 32 holds block align; setting it to 3 makes it disagree with one 16-bit
            // channel, and the file is then refused with 0.
            file.seek(32);
            file.write(new byte[]{3, 0});
        }
        assertEquals(0, PreparedAudioTiming.durationMillis(broken));
    }

    @Test public void repairAndTrimRewriteTheWave() throws Exception {
        // The data size is a 0x7fffffff placeholder; the repair writes the real size, 32000 bytes
        // for 1 s, at offset 40.
        File placeholder = wave(0, 1, 0, -1, 0x7fffffff);
        PreparedAudioTiming.fixWaveSizes(placeholder);
        try (RandomAccessFile file = new RandomAccessFile(placeholder, "r")) {
            file.seek(40);
            assertEquals(32000, Integer.reverseBytes(file.readInt()));
        }
        File padded = wave(0.5, 1, 0.5, -1, -1);
        PreparedAudioTiming.trimWaveSilence(padded);
        long millis = PreparedAudioTiming.durationMillis(padded);
        // Trimming keeps the 1 s tone plus under 100 ms of the padding.
        assertTrue(String.valueOf(millis), millis >= 1090 && millis <= 1100);
        File quiet = wave(1, 0, 0, -1, -1);
        PreparedAudioTiming.trimWaveSilence(quiet);
        // A wave of pure silence is left at its full 1000 ms rather than trimmed to nothing.
        assertEquals(1000, PreparedAudioTiming.durationMillis(quiet));
    }

    @Test public void speechRateBand() {
        String text = "这款绿茶来自高山茶园，春天第一批嫩芽手工采摘，冲泡时水温不要太高，八十度最合适，喝起来鲜爽回甘。";
        int spoken = SpeechNormalize.spokenChars(text);
        // Durations of a quarter second per spoken character pass; a ninth of a second per
        // character is too fast at speed 1 but fine at 1.5, a full second per character is too
        // slow, and very short text is never flagged.
        assertFalse(PreparedAudioTiming.abnormalSpeechRate(text, spoken * 1000L / 4, 1f));
        assertTrue(PreparedAudioTiming.abnormalSpeechRate(text, spoken * 1000L / 9, 1f));
        assertFalse(PreparedAudioTiming.abnormalSpeechRate(text, spoken * 1000L / 9, 1.5f));
        assertTrue(PreparedAudioTiming.abnormalSpeechRate(text, spoken * 1000L, 1f));
        assertFalse(PreparedAudioTiming.abnormalSpeechRate("太短", 10, 1f));
    }

    @Test public void cacheKeysByTextAndVoiceAndEvictsOldestButTheProtected() throws Exception {
        LectureAudioCache cache = new LectureAudioCache(app);
        File first = cache.path("欢迎", "voice-a");
        assertEquals(first, cache.path("欢迎", "voice-a"));
        assertNotEquals(first, cache.path("欢迎", "voice-b"));
        // Paths are stable for the same text and voice and differ by voice.
        assertTrue(cache.persistent(first));
        File second = cache.path("第二句", "voice-a"), third = cache.path("第三句", "voice-a");
        long age = System.currentTimeMillis() - 100_000;
        for (File file : new File[]{first, second, third}) {
            try (RandomAccessFile sparse = new RandomAccessFile(file, "rw")) {
                // Each file is made 40 MiB long but sparse, with ages 10 s apart and the first the
                // oldest.
                sparse.setLength(40L * 1024 * 1024);
            }
            file.setLastModified(age += 10_000);
        }
        // Trim removes the oldest file it may remove: the first is protected, so the second goes
        // and the newest stays.
        cache.trim(first);
        assertTrue(first.exists());
        assertFalse(second.exists());
        assertTrue(third.exists());
    }
}
