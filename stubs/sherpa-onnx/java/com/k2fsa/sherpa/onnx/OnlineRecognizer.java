package com.k2fsa.sherpa.onnx;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the sherpa-onnx speech engine, which cannot be had here; it stands in for hearing,
 * nothing more. It has the classes and members QoVoiceAsr calls by reflection. The audio fed to a
 * stream is measured by the native stand-in library sherpa-onnx-jni (stubs/sherpa-onnx/jni): 10 ms
 * frames are sound or silence by their loudness, and the endpoint rules of the config fire on that.
 * As its transcript it returns the text of transcript.txt beside the model's tokens.txt, once the
 * stream has heard sound; it recognises no speech.
 */
public class OnlineRecognizer {
    private final OnlineRecognizerConfig config;

    public OnlineRecognizer(OnlineRecognizerConfig config) {
        this.config = config;
    }

    public OnlineStream createStream() {
        return new OnlineStream();
    }

    public boolean isReady(OnlineStream stream) {
        return OnlineStream.ready(stream.ptr);
    }

    public void decode(OnlineStream stream) {
        OnlineStream.decode(stream.ptr);
    }

    public boolean isEndpoint(OnlineStream stream) {
        EndpointConfig rules = config.endpointConfig;
        return config.enableEndpoint
            && (fires(rules.rule1, stream) || fires(rules.rule2, stream) || fires(rules.rule3, stream));
    }

    private static boolean fires(EndpointRule rule, OnlineStream stream) {
        return (!rule.mustContainNonSilence || OnlineStream.heardSound(stream.ptr))
            && OnlineStream.trailingSilence(stream.ptr) >= rule.minTrailingSilence
            && OnlineStream.utteranceLength(stream.ptr) >= rule.minUtteranceLength;
    }

    public OnlineRecognizerResult getResult(OnlineStream stream) {
        if (!OnlineStream.heardSound(stream.ptr)) return new OnlineRecognizerResult("");
        Path transcript = Paths.get(config.modelConfig.tokens).resolveSibling("transcript.txt");
        try {
            return new OnlineRecognizerResult(new String(Files.readAllBytes(transcript), StandardCharsets.UTF_8).trim());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void reset(OnlineStream stream) {
        OnlineStream.reset(stream.ptr);
    }

    public void release() {
    }
}
