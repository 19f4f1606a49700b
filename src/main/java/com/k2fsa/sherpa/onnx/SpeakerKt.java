/*
 * Holds an ONNX model file name as a package-private constant.
 */
package com.k2fsa.sherpa.onnx;

public final class SpeakerKt {
    static final String modelName =
        "3dspeaker_speech_eres2net_base_sv_zh-cn_3dspeaker_16k.onnx";
}
