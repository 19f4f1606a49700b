package com.k2fsa.sherpa.onnx;

/** Stand-in for the sherpa-onnx engine (see OnlineRecognizer): feature settings, kept as given. */
public class FeatureConfig {
    public int sampleRate;
    public int featureDim;
    public float dither;
}
