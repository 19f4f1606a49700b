package com.k2fsa.sherpa.onnx;

/** Stand-in for the sherpa-onnx engine (see OnlineRecognizer): the three end-of-phrase rules. */
public class EndpointConfig {
    public EndpointRule rule1;
    public EndpointRule rule2;
    public EndpointRule rule3;
}
