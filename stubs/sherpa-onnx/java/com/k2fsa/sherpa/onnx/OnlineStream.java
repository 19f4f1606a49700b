package com.k2fsa.sherpa.onnx;

/**
 * Stand-in for the sherpa-onnx engine (see OnlineRecognizer): one stream of audio, held by the
 * native stand-in library sherpa-onnx-jni, which the caller loads.
 */
public class OnlineStream {
    long ptr = create();

    public void acceptWaveform(float[] samples, int sampleRate) {
        accept(ptr, samples, sampleRate);
    }

    public void inputFinished() {
        finish(ptr);
    }

    public void release() {
        if (ptr != 0) delete(ptr);
        ptr = 0;
    }

    static native long create();
    static native void accept(long ptr, float[] samples, int sampleRate);
    static native void finish(long ptr);
    /** Whether fed audio waits to be decoded. */
    static native boolean ready(long ptr);
    /** Measures the waiting audio in 10 ms frames: sound or silence. */
    static native void decode(long ptr);
    static native void reset(long ptr);
    static native boolean heardSound(long ptr);
    static native float trailingSilence(long ptr);
    static native float utteranceLength(long ptr);
    static native void delete(long ptr);
}
