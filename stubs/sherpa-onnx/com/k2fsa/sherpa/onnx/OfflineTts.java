/*
 * Stand-in for the sherpa-onnx offline speech engine. The neural Kokoro engine is not rebuilt:
 * generate returns a plain tone whose length follows the text, about 0.22 s per spoken letter,
 * digit or Han character at speed 1, with a pitch chosen by the speaker id.
 */
package com.k2fsa.sherpa.onnx;

import android.content.res.AssetManager;

public class OfflineTts {
    private static final int SAMPLE_RATE = 16000;
    private boolean released;

    public OfflineTts(AssetManager assets, OfflineTtsConfig config) {}

    public GeneratedAudio generate(String text, int sid, float speed) {
        if (released) throw new IllegalStateException("engine released");
        long spoken = text.codePoints().filter(Character::isLetterOrDigit).count();
        int count = (int) (spoken * 0.22 * SAMPLE_RATE / Math.max(0.5f, speed));
        float[] samples = new float[count];
        double pitch = 160 + 10 * (sid % 20);
        for (int i = 0; i < count; i++) {
            samples[i] = (float) (0.3 * Math.sin(2 * Math.PI * pitch * i / SAMPLE_RATE));
        }
        return new GeneratedAudio(samples, SAMPLE_RATE);
    }

    public void release() { released = true; }
}
