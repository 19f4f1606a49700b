/*
 * Stand-in for the native library of the sherpa-onnx speech engine (libsherpa-onnx-jni.so), which
 * cannot be had here; it stands in for hearing, nothing more. It holds the audio fed to a stream
 * and measures it in 10 ms frames: a frame louder than LOUD (RMS) is sound, any other is silence.
 * The Java stand-in (OnlineRecognizer) turns that into endpoints and its transcript.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>

#define LOUD 0.02f

typedef struct {
    float *samples;      /* fed and not yet decoded */
    int count, capacity;
    int rate, finished, sound;
    long frames, trailing; /* decoded frames, silent frames since the last sound */
} Stream;

static Stream *stream(jlong ptr) { return (Stream *) (intptr_t) ptr; }

static int frame(Stream *s) { return (s->rate > 0 ? s->rate : 16000) / 100; }

JNIEXPORT jlong JNICALL Java_com_k2fsa_sherpa_onnx_OnlineStream_create(JNIEnv *env, jclass cls) {
    return (jlong) (intptr_t) calloc(1, sizeof(Stream));
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_onnx_OnlineStream_accept(
        JNIEnv *env, jclass cls, jlong ptr, jfloatArray samples, jint rate) {
    Stream *s = stream(ptr);
    jsize n = (*env)->GetArrayLength(env, samples);
    if (s->count + n > s->capacity) {
        s->capacity = 2 * (s->count + n);
        s->samples = realloc(s->samples, s->capacity * sizeof(float));
    }
    (*env)->GetFloatArrayRegion(env, samples, 0, n, s->samples + s->count);
    s->count += n;
    s->rate = rate;
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_onnx_OnlineStream_finish(JNIEnv *env, jclass cls, jlong ptr) {
    stream(ptr)->finished = 1;
}

JNIEXPORT jboolean JNICALL Java_com_k2fsa_sherpa_onnx_OnlineStream_ready(JNIEnv *env, jclass cls, jlong ptr) {
    Stream *s = stream(ptr);
    return s->count >= frame(s) || (s->finished && s->count > 0);
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_onnx_OnlineStream_decode(JNIEnv *env, jclass cls, jlong ptr) {
    Stream *s = stream(ptr);
    int size = frame(s), done = 0;
    /* Whole frames only, until the input is finished; then the rest is one short frame. */
    while (s->count - done >= size || (s->finished && s->count > done)) {
        int n = s->count - done < size ? s->count - done : size;
        double energy = 0;
        for (int i = 0; i < n; i++) energy += s->samples[done + i] * s->samples[done + i];
        if (sqrt(energy / n) > LOUD) {
            s->sound = 1;
            s->trailing = 0;
        } else {
            s->trailing++;
        }
        s->frames++;
        done += n;
    }
    memmove(s->samples, s->samples + done, (s->count - done) * sizeof(float));
    s->count -= done;
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_onnx_OnlineStream_reset(JNIEnv *env, jclass cls, jlong ptr) {
    Stream *s = stream(ptr);
    s->count = s->finished = s->sound = 0;
    s->frames = s->trailing = 0;
}

JNIEXPORT jboolean JNICALL Java_com_k2fsa_sherpa_onnx_OnlineStream_heardSound(JNIEnv *env, jclass cls, jlong ptr) {
    return stream(ptr)->sound;
}

JNIEXPORT jfloat JNICALL Java_com_k2fsa_sherpa_onnx_OnlineStream_trailingSilence(JNIEnv *env, jclass cls, jlong ptr) {
    return stream(ptr)->trailing / 100.0f;
}

JNIEXPORT jfloat JNICALL Java_com_k2fsa_sherpa_onnx_OnlineStream_utteranceLength(JNIEnv *env, jclass cls, jlong ptr) {
    return stream(ptr)->frames / 100.0f;
}

JNIEXPORT void JNICALL Java_com_k2fsa_sherpa_onnx_OnlineStream_delete(JNIEnv *env, jclass cls, jlong ptr) {
    free(stream(ptr)->samples);
    free(stream(ptr));
}
