/*
 * Stand-in for libpanotuner, the native tuner engine (pitch detector and OpenGL ES face), built
 * for this machine by the build. No audio is read, no pitch is detected and nothing is drawn: it
 * keeps what audioCreate got and hands it back (window and slide are the buffer, benchmark 0),
 * logs each call that carries settings or state through android.util.Log under the tag
 * PanoTunerLib, keeps a texture cache of one empty placeholder file per stage, and fills the
 * preset temperaments' real cent offsets from equal temperament, starting at the key note.
 */
#include <jni.h>
#include <math.h>
#include <stdarg.h>
#include <stdio.h>
#include <string.h>
#include <unistd.h>

static int sample_rate, buffer_samples;

static void log_line(JNIEnv *env, const char *fmt, ...)
{
    char line[512];
    va_list args;
    va_start(args, fmt);
    vsnprintf(line, sizeof line, fmt, args);
    va_end(args);
    jclass log = (*env)->FindClass(env, "android/util/Log");
    jmethodID info = (*env)->GetStaticMethodID(env, log, "i", "(Ljava/lang/String;Ljava/lang/String;)I");
    (*env)->CallStaticIntMethod(env, log, info, (*env)->NewStringUTF(env, "PanoTunerLib"),
                                (*env)->NewStringUTF(env, line));
}

#define NATIVE(type, name) JNIEXPORT type JNICALL Java_com_dorletec_panotuner_PanoTunerLib_##name

NATIVE(void, audioCreate)(JNIEnv *env, jclass cls, jint rate, jint samples)
{
    sample_rate = rate;
    buffer_samples = samples;
    log_line(env, "audioCreate(%d, %d)", rate, samples);
}

NATIVE(void, audioDestroy)(JNIEnv *env, jclass cls) { log_line(env, "audioDestroy()"); }
NATIVE(void, audioResume)(JNIEnv *env, jclass cls) { log_line(env, "audioResume()"); }
NATIVE(void, audioPause)(JNIEnv *env, jclass cls) { log_line(env, "audioPause()"); }
NATIVE(jint, audioGetSampleRate)(JNIEnv *env, jclass cls) { return sample_rate; }
NATIVE(jint, audioGetWindowSize)(JNIEnv *env, jclass cls) { return buffer_samples; }
NATIVE(jint, audioGetSlideSize)(JNIEnv *env, jclass cls) { return buffer_samples; }
NATIVE(jint, audioGetBufferSize)(JNIEnv *env, jclass cls) { return buffer_samples; }
NATIVE(jfloat, audioGetBenchmarkResult)(JNIEnv *env, jclass cls) { return 0.0f; }

NATIVE(void, setupGraphics)(JNIEnv *env, jclass cls, jfloat a0_freq, jint chroma_direction,
                            jint largebar_kind, jint base_note, jint centbar_cells)
{
    log_line(env, "setupGraphics(%.2f, %d, %d, %d, %d)", a0_freq, chroma_direction,
             largebar_kind, base_note, centbar_cells);
}

NATIVE(void, setSettingsButtonPressed)(JNIEnv *env, jclass cls, jint value)
{
    log_line(env, "setSettingsButtonPressed(%d)", value);
}

/* The cache is one placeholder file per stage: <dir>/stage0.tx and <dir>/stage1.tx. */
static void stage_path(JNIEnv *env, jstring dir, int stage, char *path, size_t size)
{
    const char *d = (*env)->GetStringUTFChars(env, dir, NULL);
    snprintf(path, size, "%s/stage%d.tx", d, stage);
    (*env)->ReleaseStringUTFChars(env, dir, d);
}

NATIVE(jint, loadTextures)(JNIEnv *env, jclass cls, jstring dir, jint width, jint height)
{
    char path0[1024], path1[1024];
    stage_path(env, dir, 0, path0, sizeof path0);
    stage_path(env, dir, 1, path1, sizeof path1);
    int loaded = access(path0, F_OK) == 0 && access(path1, F_OK) == 0;
    log_line(env, "loadTextures(%dx%d) = %d", width, height, loaded);
    return loaded;
}

NATIVE(jint, cacheTextures)(JNIEnv *env, jclass cls, jobject assets, jstring dir,
                            jint width, jint height, jint stage)
{
    char path[1024];
    stage_path(env, dir, stage, path, sizeof path);
    FILE *f = fopen(path, "w");
    if (f != NULL)
        fclose(f);
    log_line(env, "cacheTextures(%dx%d, %d) = %d", width, height, stage, f != NULL);
    return f != NULL;
}

NATIVE(void, clearTextures)(JNIEnv *env, jclass cls) {}
NATIVE(void, drawFrame)(JNIEnv *env, jclass cls) {}

NATIVE(void, setPresetTemperament)(JNIEnv *env, jclass cls, jint index)
{
    log_line(env, "setPresetTemperament(%d)", index);
}

NATIVE(void, setTemperamentKey)(JNIEnv *env, jclass cls, jint base_key)
{
    log_line(env, "setTemperamentKey(%d)", base_key);
}

NATIVE(void, setTemperamentVector)(JNIEnv *env, jclass cls, jfloatArray offsets)
{
    jfloat w[12];
    (*env)->GetFloatArrayRegion(env, offsets, 0, 12, w);
    log_line(env, "setTemperamentVector(%.2f, %.2f, %.2f, %.2f, %.2f, %.2f, %.2f, %.2f, %.2f, %.2f, %.2f, %.2f)",
             w[0], w[1], w[2], w[3], w[4], w[5], w[6], w[7], w[8], w[9], w[10], w[11]);
}

/*
 * Presets, in the order of prop_entries_temperament: Equal, Pythagorean, Just intonation,
 * 1/4-comma meantone, 1/6-comma meantone, Werckmeister III, Kirnberger III, Vallotti, Young.
 * All but just intonation are a chain of eleven fifths from a start note, each fifth narrowed
 * from pure (3:2) by a part of a comma. Offsets are cents from equal temperament, index 0 being
 * the key note, which keeps 0.
 */
NATIVE(void, getPresetTemperamentVector)(JNIEnv *env, jclass cls, jint index, jfloatArray offsets)
{
    static const double just_ratios[12] = {
        1.0, 16.0 / 15, 9.0 / 8, 6.0 / 5, 5.0 / 4, 4.0 / 3,
        45.0 / 32, 3.0 / 2, 8.0 / 5, 5.0 / 3, 9.0 / 5, 15.0 / 8,
    };
    const double pure_fifth = 1200.0 * log2(1.5);
    const double pythagorean_comma = 12 * pure_fifth - 8400.0;
    const double syntonic_comma = 1200.0 * log2(81.0 / 80.0);
    double narrow[11] = {0}, cents[12];
    int start = 0, i;    /* start note in semitones above the key note */
    jfloat w[12];

    switch (index) {
    case 0: /* Equal: every fifth narrowed by 1/12 Pythagorean comma */
        for (i = 0; i < 11; i++)
            narrow[i] = pythagorean_comma / 12;
        break;
    case 1: /* Pythagorean: pure fifths from Eb to G# */
        start = 3;
        break;
    case 3: /* 1/4-comma meantone, Eb to G# */
    case 4: /* 1/6-comma meantone, Eb to G# */
        start = 3;
        for (i = 0; i < 11; i++)
            narrow[i] = syntonic_comma / (index == 3 ? 4 : 6);
        break;
    case 5: /* Werckmeister III: C-G, G-D, D-A and B-F# narrowed by 1/4 Pythagorean comma */
        narrow[0] = narrow[1] = narrow[2] = narrow[5] = pythagorean_comma / 4;
        break;
    case 6: /* Kirnberger III: C-G-D-A-E by 1/4 syntonic comma, F#-C# by the schisma */
        narrow[0] = narrow[1] = narrow[2] = narrow[3] = syntonic_comma / 4;
        narrow[6] = pythagorean_comma - syntonic_comma;
        break;
    case 7: /* Vallotti: F-C-G-D-A-E-B by 1/6 Pythagorean comma */
        start = 5;
        /* fall through */
    case 8: /* Young: C-G-D-A-E-B-F# by 1/6 Pythagorean comma */
        for (i = 0; i < 6; i++)
            narrow[i] = pythagorean_comma / 6;
        break;
    }

    if (index == 2) {
        for (i = 0; i < 12; i++)
            cents[i] = 1200.0 * log2(just_ratios[i]) - 100.0 * i;
    } else {
        int note = start;
        cents[note] = 0;
        for (i = 0; i < 11; i++) {
            int next = (note + 7) % 12;
            cents[next] = cents[note] + pure_fifth - narrow[i] - 700.0;
            note = next;
        }
    }
    for (i = 0; i < 12; i++)
        w[i] = (jfloat)(cents[i] - cents[0]);
    (*env)->SetFloatArrayRegion(env, offsets, 0, 12, w);
}
