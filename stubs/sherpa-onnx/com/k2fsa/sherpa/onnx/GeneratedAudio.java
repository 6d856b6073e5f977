/*
 * Stand-in for sherpa-onnx's generated audio: float samples in [-1, 1] and their rate; save writes
 * them as a mono 16-bit PCM WAV file.
 */
package com.k2fsa.sherpa.onnx;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class GeneratedAudio {
    private final float[] samples;
    private final int sampleRate;

    public GeneratedAudio(float[] samples, int sampleRate) {
        this.samples = samples;
        this.sampleRate = sampleRate;
    }

    public float[] getSamples() { return samples; }

    public int getSampleRate() { return sampleRate; }

    public boolean save(String path) {
        int data = samples.length * 2;
        ByteBuffer wav = ByteBuffer.allocate(44 + data).order(ByteOrder.LITTLE_ENDIAN);
        wav.put("RIFF".getBytes()).putInt(36 + data).put("WAVE".getBytes())
                .put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(sampleRate).putInt(sampleRate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(data);
        for (float sample : samples) {
            wav.putShort((short) Math.round(Math.max(-1f, Math.min(1f, sample)) * 32767));
        }
        try (FileOutputStream out = new FileOutputStream(path)) {
            out.write(wav.array());
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
