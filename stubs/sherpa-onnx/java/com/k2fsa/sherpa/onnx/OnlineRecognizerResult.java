package com.k2fsa.sherpa.onnx;

/** Stand-in for the sherpa-onnx engine (see OnlineRecognizer): the text of a stream. */
public class OnlineRecognizerResult {
    private final String text;

    OnlineRecognizerResult(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
