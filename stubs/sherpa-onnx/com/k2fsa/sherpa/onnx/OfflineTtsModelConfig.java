/*
 * Stand-in for sherpa-onnx's model settings: the Kokoro paths, thread count and provider.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsModelConfig {
    private OfflineTtsKokoroModelConfig kokoro = new OfflineTtsKokoroModelConfig();
    private int numThreads = 1;
    private String provider = "cpu";

    public void setKokoro(OfflineTtsKokoroModelConfig kokoro) { this.kokoro = kokoro; }
    public void setNumThreads(int numThreads) { this.numThreads = numThreads; }
    public void setProvider(String provider) { this.provider = provider; }
}
