/*
 * Stand-in for sherpa-onnx's Kokoro model settings (the Android package is not served by a
 * registry): it only holds the paths that OfflineVoice sets.
 */
package com.k2fsa.sherpa.onnx;

public class OfflineTtsKokoroModelConfig {
    private String model = "", voices = "", tokens = "", dataDir = "", lexicon = "";

    public void setModel(String model) { this.model = model; }
    public void setVoices(String voices) { this.voices = voices; }
    public void setTokens(String tokens) { this.tokens = tokens; }
    public void setDataDir(String dataDir) { this.dataDir = dataDir; }
    public void setLexicon(String lexicon) { this.lexicon = lexicon; }
}
