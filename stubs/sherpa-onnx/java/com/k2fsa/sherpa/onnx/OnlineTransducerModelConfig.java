package com.k2fsa.sherpa.onnx;

/** Stand-in for the sherpa-onnx engine (see OnlineRecognizer): the model files, kept as given. */
public class OnlineTransducerModelConfig {
    public String encoder;
    public String decoder;
    public String joiner;
}
