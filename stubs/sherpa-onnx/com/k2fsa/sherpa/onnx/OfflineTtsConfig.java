/*
 * Stand-in for sherpa-onnx's engine settings.
 */
package com.k2fsa.sherpa.onnx;

/**
 * Only stores the model settings and sentence limit; nothing here reads them back.
 */
public class OfflineTtsConfig {
    private OfflineTtsModelConfig model = new OfflineTtsModelConfig();
    private int maxNumSentences = 1;

    public void setModel(OfflineTtsModelConfig model) { this.model = model; }
    public void setMaxNumSentences(int maxNumSentences) { this.maxNumSentences = maxNumSentences; }
}
