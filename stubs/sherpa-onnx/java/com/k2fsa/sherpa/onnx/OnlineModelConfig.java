package com.k2fsa.sherpa.onnx;

/** Stand-in for the sherpa-onnx engine (see OnlineRecognizer): model settings; tokens locates the model folder. */
public class OnlineModelConfig {
    public OnlineTransducerModelConfig transducer;
    public String tokens;
    public int numThreads;
    public String provider;
    public String modelType;
    public boolean debug;
}
