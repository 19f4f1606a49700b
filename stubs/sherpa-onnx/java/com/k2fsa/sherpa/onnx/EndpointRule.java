package com.k2fsa.sherpa.onnx;

/** Stand-in for the sherpa-onnx engine (see OnlineRecognizer): one end-of-phrase rule, in seconds. */
public class EndpointRule {
    public boolean mustContainNonSilence;
    public float minTrailingSilence;
    public float minUtteranceLength;
}
