package com.k2fsa.sherpa.onnx;

/** Stand-in for the sherpa-onnx engine (see OnlineRecognizer): recognizer settings. */
public class OnlineRecognizerConfig {
    public FeatureConfig featConfig;
    public OnlineModelConfig modelConfig;
    public EndpointConfig endpointConfig;
    public boolean enableEndpoint;
    public String decodingMethod;
    public int maxActivePaths;
}
