/*
 * Stand-in for the native audio engine "asdjni" (libasdjni.so), which
 * com.belnovio.jniglue.PlayerModel loads. It is a plain model of the player written from its
 * Java callers: no audio is heard and no DSP runs. It opens PCM RIFF/WAVE files only (and
 * "spotify:" tracks by the duration the Java side reports), keeps positions, loop, stretch,
 * pitch and mix values, moves the position by the clock while playing, calls back into Java
 * at the end of the track or loop, and exports the open WAV file as WAV data (no MP3 encoder),
 * resampled by the current time stretch.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>
#include <unistd.h>

#define PM(ret, name) JNIEXPORT ret JNICALL Java_com_belnovio_jniglue_PlayerModel_##name
#define SP(ret, name) JNIEXPORT ret JNICALL Java_com_belnovio_spotify_SpotifyPlayerModel_##name

#define INFINITE_LOOPS 2147483647L   /* PlayerModel.loopsToPlay default (Integer.MAX_VALUE) */

/* The player; CreatePlayerNative resets all of it to these defaults. */
typedef struct {
    int open, spotify, channels;
    double total;                      /* seconds */
    double start, end, cur;            /* fractions 0..1 of the track */
    int loopOn, playing, halted;       /* halted: playing, but held at an end */
    double lastTime;
    float stretch, pitch, mix;
    int quality, stereo, bypass;
    int waitBetweenLoops;
    long loopsLeft;
    /* ChangeAtNewLoopData and its counters */
    int speedOn, pitchOn, speedEvery, speedTimes, pitchEvery, pitchTimes, speedPercent, pitchStep;
    double minStretch, maxStretch, minPitch, maxPitch;
    long passes; int speedDone, pitchDone, keepSteps;
} Player;

#define PLAYER_DEFAULTS { \
    .end = 1, .stretch = 1, .mix = 0.5f, .loopsLeft = INFINITE_LOOPS, \
    .speedEvery = 1, .speedTimes = 1, .pitchEvery = 1, .pitchTimes = 1, \
    .minStretch = 0.5, .maxStretch = 4.0, .minPitch = -12, .maxPitch = 12 \
}
static const Player DEFAULTS = PLAYER_DEFAULTS;

/* Java calls waiting to be made once the mutex is released. */
typedef struct { int stop, update, startDecoder, stopDecoder; long seekMs; } Pending;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static Player P = PLAYER_DEFAULTS;
static Pending pend = {.seekMs = -1};
static char *path;                     /* path of the open WAV file */
static jobject spotifyModel;           /* global ref kept by SetGlobalRefNative */
static int speedMax = 1000, pitchMax = 1000, mixMax = 1000;   /* last slider maxima passed */

static double now(void)
{
    struct timespec t;
    clock_gettime(CLOCK_MONOTONIC, &t);
    return t.tv_sec + t.tv_nsec / 1e9;
}

static double clampd(double v, double lo, double hi) { return v < lo ? lo : v > hi ? hi : v; }

static double effStretch(void) { return P.bypass ? 1.0 : P.stretch; }

static long positionMs(void) { return (long)(P.cur * P.total * 1000.0); }

static void applySteps(void)
{
    if (P.speedOn && P.speedEvery > 0 && P.passes % P.speedEvery == 0 && P.speedDone < P.speedTimes) {
        P.stretch = clampd(P.stretch / (1.0 + P.speedPercent / 100.0), P.minStretch, P.maxStretch);
        P.speedDone++;
        pend.update = 1;
    }
    if (P.pitchOn && P.pitchEvery > 0 && P.passes % P.pitchEvery == 0 && P.pitchDone < P.pitchTimes) {
        P.pitch = clampd(P.pitch + P.pitchStep, P.minPitch, P.maxPitch);
        P.pitchDone++;
        pend.update = 1;
    }
}

/* The position reached the track or loop end. Returns 1 if playing goes on from the loop start. */
static int reachedEnd(void)
{
    if (P.loopOn && P.loopsLeft != INFINITE_LOOPS)
        P.loopsLeft--;
    if (!P.loopOn || P.loopsLeft <= 0) {
        P.halted = 1;
        pend.stop = 1;
        return 0;
    }
    P.passes++;
    applySteps();
    P.cur = P.start;
    if (P.spotify)
        pend.seekMs = positionMs();
    if (P.waitBetweenLoops) {
        P.halted = 1;
        pend.stop = 1;
        return 0;
    }
    return 1;
}

/* Moves the position by the time passed since the last call. */
static void advance(void)
{
    double t = now(), dt = t - P.lastTime;

    P.lastTime = t;
    if (!P.playing || P.halted || !P.open)
        return;
    while (dt > 0) {
        double speed = 1.0 / (P.total * effStretch());   /* fraction per second */
        double endPos = P.loopOn ? P.end : 1.0;
        double toEnd = (endPos - P.cur) / speed;

        if (dt < toEnd) {
            P.cur += dt * speed;
            return;
        }
        if (toEnd > 0)
            dt -= toEnd;
        P.cur = endPos;
        if (!reachedEnd() || (P.end - P.start) * P.total * effStretch() < 0.001)
            return;
    }
}

static void begin(void)
{
    pthread_mutex_lock(&lock);
    advance();
}

static void call(JNIEnv *env, jobject o, const char *name, const char *sig, ...)
{
    va_list a;

    if (o == NULL || (*env)->ExceptionCheck(env))
        return;
    va_start(a, sig);
    (*env)->CallVoidMethodV(env, o, (*env)->GetMethodID(env, (*env)->GetObjectClass(env, o), name, sig), a);
    va_end(a);
}

/* Releases the mutex, then makes the pending Java calls (they may call back into this file). */
static void end(JNIEnv *env, jobject player)
{
    Pending p = pend;

    memset(&pend, 0, sizeof pend);
    pend.seekMs = -1;
    pthread_mutex_unlock(&lock);
    if (p.seekMs >= 0)
        call(env, spotifyModel, "SeekToPosition_JNI_Callback", "(I)V", (jint)p.seekMs);
    if (p.startDecoder)
        call(env, spotifyModel, "StartDecoder_JNI_Callback", "()V");
    if (p.stopDecoder)
        call(env, spotifyModel, "StopDecoder_JNI_Callback", "()V");
    if (p.update)
        call(env, player, "SendBroadcast_UpdateControls_JNI_Callback", "()V");
    if (p.stop)
        call(env, player, "SendBroadcast_StopNotification_JNI_Callback", "(F)V", 0.0f);
}

static char *cString(JNIEnv *env, jbyteArray bytes)
{
    jsize n = (*env)->GetArrayLength(env, bytes);
    char *s = malloc(n + 1);

    (*env)->GetByteArrayRegion(env, bytes, 0, n, (jbyte *)s);
    s[n] = 0;
    return s;
}

static void stopPlaying(void)
{
    P.playing = P.halted = 0;
    if (P.spotify)
        pend.stopDecoder = 1;
}

static void closeFile(void)
{
    if (P.playing)
        stopPlaying();
    P.open = P.spotify = 0;
}

/* ---- WAV files ---- */

typedef struct { int channels, rate, bits, isFloat; long frames; } Wav;

static unsigned le16(const unsigned char *p) { return p[0] | p[1] << 8; }
static unsigned long le32(const unsigned char *p) { return p[0] | p[1] << 8 | p[2] << 16 | (unsigned long)p[3] << 24; }
static void put16(unsigned char *p, unsigned v) { p[0] = v; p[1] = v >> 8; }
static void put32(unsigned char *p, unsigned long v) { put16(p, v); put16(p + 2, v >> 16); }

/* Opens a PCM RIFF/WAVE file positioned at its first sample, or returns NULL. */
static FILE *wavOpen(const char *name, Wav *w)
{
    FILE *f = fopen(name, "rb");
    unsigned char h[12], c[8], fmt[40];
    int haveFmt = 0;

    if (f == NULL)
        return NULL;
    if (fread(h, 1, 12, f) == 12 && !memcmp(h, "RIFF", 4) && !memcmp(h + 8, "WAVE", 4)) {
        while (fread(c, 1, 8, f) == 8) {
            unsigned long size = le32(c + 4);

            if (!memcmp(c, "fmt ", 4) && size >= 16) {
                unsigned long n = size < sizeof fmt ? size : sizeof fmt;
                unsigned tag;

                if (fread(fmt, 1, n, f) != n)
                    break;
                tag = le16(fmt);
                if (tag == 0xFFFE && n >= 26)   /* WAVE_FORMAT_EXTENSIBLE: sub-format */
                    tag = le16(fmt + 24);
                w->channels = le16(fmt + 2);
                w->rate = le32(fmt + 4);
                w->bits = le16(fmt + 14);
                w->isFloat = tag == 3;
                haveFmt = w->channels > 0 && w->rate > 0 && ((tag == 1 && w->bits % 8 == 0 && w->bits >= 8
                        && w->bits <= 32) || (tag == 3 && w->bits == 32));
                fseek(f, (long)(size - n + (size & 1)), SEEK_CUR);
            } else if (!memcmp(c, "data", 4) && haveFmt) {
                long here = ftell(f), avail;

                fseek(f, 0, SEEK_END);
                avail = ftell(f) - here;
                fseek(f, here, SEEK_SET);
                w->frames = (long)(size < (unsigned long)avail ? size : (unsigned long)avail)
                        / (w->channels * w->bits / 8);
                return f;
            } else {
                fseek(f, (long)(size + (size & 1)), SEEK_CUR);
            }
        }
    }
    fclose(f);
    return NULL;
}

static float wavSample(const unsigned char *p, const Wav *w)
{
    float v;

    switch (w->bits) {
    case 8:  return (p[0] - 128) / 128.0f;
    case 16: return (short)le16(p) / 32768.0f;
    case 24: return (int32_t)((uint32_t)p[0] << 8 | (uint32_t)p[1] << 16 | (uint32_t)p[2] << 24) / 2147483648.0f;
    default:
        if (!w->isFloat)
            return (int32_t)le32(p) / 2147483648.0f;
        memcpy(&v, p, 4);
        return v;
    }
}

static void wavHeader(FILE *f, int channels, int rate, unsigned long dataBytes)
{
    unsigned char h[44];

    memcpy(h, "RIFF", 4);
    put32(h + 4, 36 + dataBytes);
    memcpy(h + 8, "WAVEfmt ", 8);
    put32(h + 16, 16);
    put16(h + 20, 1);
    put16(h + 22, channels);
    put32(h + 24, rate);
    put32(h + 28, (unsigned long)rate * channels * 2);
    put16(h + 32, channels * 2);
    put16(h + 34, 16);
    memcpy(h + 36, "data", 4);
    put32(h + 40, dataBytes);
    fseek(f, 0, SEEK_SET);
    fwrite(h, 1, 44, f);
}

/* ---- Player ---- */

PM(jboolean, CreatePlayerNative)(JNIEnv *env, jobject thiz, jint rate, jint frames, jint quality,
        jboolean stereo, jboolean bypass, jboolean prio)
{
    begin();
    closeFile();
    P = DEFAULTS;
    P.quality = quality;
    P.stereo = stereo;
    P.bypass = bypass;
    end(env, thiz);
    return JNI_TRUE;
}

PM(jboolean, OpenFileNative)(JNIEnv *env, jobject thiz, jbyteArray pathBytes)
{
    char *name = cString(env, pathBytes);
    int spotify = !strncmp(name, "spotify:", 8), ok;
    jint durationMs = 0;
    FILE *f = NULL;
    Wav w = {0};

    if (spotify && spotifyModel != NULL) {
        jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, spotifyModel),
                "GetDuration_JNI_Callback", "()I");
        durationMs = (*env)->CallIntMethod(env, spotifyModel, m);
    } else if (!spotify) {
        f = wavOpen(name, &w);
    }
    ok = spotify ? durationMs > 0 : f != NULL && w.frames > 0;
    if (f != NULL)
        fclose(f);

    begin();
    closeFile();
    if (ok) {
        P.open = 1;
        P.spotify = spotify;
        P.channels = spotify ? 2 : w.channels;
        P.total = spotify ? durationMs / 1000.0 : (double)w.frames / w.rate;
        P.start = P.cur = 0;
        P.end = 1;
        P.loopOn = 0;
        free(path);
        path = name;
        name = NULL;
    }
    end(env, thiz);
    free(name);
    return ok ? JNI_TRUE : JNI_FALSE;
}

PM(void, CloseFileNative)(JNIEnv *env, jobject thiz) { begin(); closeFile(); end(env, thiz); }

PM(jboolean, PlayStopNative)(JNIEnv *env, jobject thiz, jboolean fromStart, jint loopsToPlay)
{
    jboolean ok = JNI_TRUE;

    begin();
    if (P.playing) {
        stopPlaying();
    } else if (!P.open) {
        ok = JNI_FALSE;
    } else {
        double lo = P.loopOn ? P.start : 0, hi = P.loopOn ? P.end : 1;

        if (fromStart || P.cur >= hi) {
            P.cur = lo;
            if (P.spotify)
                pend.seekMs = positionMs();
        }
        if (loopsToPlay >= 0)   /* negative: the wait-between-loops restart keeps the count */
            P.loopsLeft = loopsToPlay;
        if (!P.keepSteps)
            P.passes = P.speedDone = P.pitchDone = 0;
        P.keepSteps = P.halted = 0;
        P.playing = 1;
        P.lastTime = now();
        if (P.spotify)
            pend.startDecoder = 1;
    }
    end(env, thiz);
    return ok;
}

PM(void, StopPlaybackNative)(JNIEnv *env, jobject thiz)
{
    begin();
    if (P.playing)
        stopPlaying();
    end(env, thiz);
}

/* Getters and setters of one value: lock, advance the clock, read or write, unlock. */
#define GET(type, name, expr) \
    PM(type, name)(JNIEnv *env, jobject thiz) { type v; begin(); v = (expr); end(env, thiz); return v; }
#define SET(type, name, stmt) \
    PM(void, name)(JNIEnv *env, jobject thiz, type v) { begin(); stmt; end(env, thiz); }

GET(jboolean, IsOpenNative, P.open)
GET(jboolean, IsPlayingNative, P.playing)
GET(jboolean, IsMonoFileNative, P.open && P.channels == 1)
GET(jfloat, GetTotalPlayingTimeNative, P.open ? P.total : 0)
GET(jfloat, GetStartPositionNative, P.start)
GET(jfloat, GetEndPositionNative, P.end)
GET(jfloat, GetCurrentPositionNative, P.cur)
GET(jboolean, GetLoopOnNative, P.loopOn)
GET(jlong, GetLoopsLeftToPlayNative, P.loopsLeft)
GET(jfloat, GetTimeStretchNative, P.stretch)
GET(jfloat, GetPitchNative, P.pitch)
GET(jfloat, GetMixNative, P.mix)
GET(jboolean, GetBypassNative, P.bypass)
GET(jint, GetProcessingQualityNative, P.quality)
GET(jboolean, IsStereoProcessingNative, P.stereo)
GET(jint, GetAverageProcessingTimeNative, 0)
GET(jlong, PGetSystemTimeNative, (jlong)(now() * 1000.0))

SET(jfloat, SetStartPositionNative, P.start = clampd(v, 0, 1))
SET(jfloat, SetEndPositionNative, P.end = clampd(v, 0, 1))
SET(jfloat, SetCurrentPositionNative, P.cur = clampd(v, 0, 1); if (P.spotify) pend.seekMs = positionMs())
SET(jboolean, SetLoopOnNative, P.loopOn = v)
SET(jboolean, SetWaitBetweenLoopsNative, P.waitBetweenLoops = v)
SET(jfloat, SetTimeStretchNative, P.stretch = clampd(v, 0.5, 4.0))
SET(jfloat, SetPitchNative, P.pitch = clampd(v, -12, 12))
SET(jfloat, SetMixNative, P.mix = clampd(v, 0, 1))

/* No sound is made, so the EQ has nothing to shape, and nothing reads the stopped-for-wait flag. */
PM(void, EnableRMEQNative)(JNIEnv *env, jobject thiz, jboolean on) {}
PM(void, SetRMMasterVolumeNative)(JNIEnv *env, jobject thiz, jfloat mv) {}
PM(void, SetRMEQGainNative)(JNIEnv *env, jobject thiz, jint i, jfloat gain) {}
PM(void, ClearStoppedForWaitBetweenLoopsNative)(JNIEnv *env, jobject thiz) {}

PM(void, DontResetChangeSpeedPitchAtStartInitializeNative)(JNIEnv *env, jobject thiz)
{
    begin();
    P.keepSteps = 1;
    end(env, thiz);
}

static int intField(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetIntField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "I"));
}

static int boolField(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetBooleanField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "Z"));
}

static double doubleField(JNIEnv *env, jobject o, const char *name)
{
    return (*env)->GetDoubleField(env, o, (*env)->GetFieldID(env, (*env)->GetObjectClass(env, o), name, "D"));
}

PM(void, SetChangeAtNewLoopDataNative)(JNIEnv *env, jobject thiz, jobject d)
{
    Player c;

    c.speedOn = boolField(env, d, "bChangeSpeedEnabled");
    c.pitchOn = boolField(env, d, "bChangePitchEnabled");
    c.speedEvery = intField(env, d, "iNumberOfLoopsBeforeNewSpeed");
    c.speedTimes = intField(env, d, "iChangeSpeedNumberIncrements");
    c.speedPercent = intField(env, d, "iChangeSpeedByPercentAtNewLoop");
    c.pitchEvery = intField(env, d, "iNumberOfLoopsBeforeNewPitch");
    c.pitchTimes = intField(env, d, "iChangePitchNumberIncrements");
    c.pitchStep = intField(env, d, "iChangePitchAtNewLoop");
    c.minStretch = doubleField(env, d, "kMinTimeStretch");
    c.maxStretch = doubleField(env, d, "kMaxTimeStretch");
    c.minPitch = doubleField(env, d, "kMinPitchChange");
    c.maxPitch = doubleField(env, d, "kMaxPitchChange");
    begin();
    P.speedOn = c.speedOn; P.pitchOn = c.pitchOn;
    P.speedEvery = c.speedEvery; P.speedTimes = c.speedTimes; P.speedPercent = c.speedPercent;
    P.pitchEvery = c.pitchEvery; P.pitchTimes = c.pitchTimes; P.pitchStep = c.pitchStep;
    P.minStretch = c.minStretch; P.maxStretch = c.maxStretch;
    P.minPitch = c.minPitch; P.maxPitch = c.maxPitch;
    end(env, thiz);
}

/*
 * Sliders: s = position / max in 0..1, the middle being normal speed, no pitch change and a
 * centred mix. Speed: stretch = slow^(1-2s) on the left half and fast^(2s-1) on the right half
 * (full range 4.0..0.5, i.e. 25 %..200 % speed; limited 2.0..2/3, i.e. 50 %..150 %). Pitch:
 * linear, +-12 semitones (limited +-2). Mix: linear 0..1.
 */
static double slow(int limited) { return limited ? 2.0 : 4.0; }
static double fast(int limited) { return limited ? 2.0 / 3.0 : 0.5; }
static double pitchRange(int limited) { return limited ? 2.0 : 12.0; }
static double fraction(int pos, int max) { return max > 0 ? clampd((double)pos / max, 0, 1) : 0.5; }
static jint sliderPos(double s, int max) { return (jint)lround(clampd(s, 0, 1) * max); }

PM(void, SetTimeStretchFromSliderPositionNative)(JNIEnv *env, jobject thiz, jboolean limited, jint pos, jint max)
{
    double s = fraction(pos, max);

    begin();
    speedMax = max;
    P.stretch = clampd(s < 0.5 ? pow(slow(limited), 1 - 2 * s) : pow(fast(limited), 2 * s - 1), 0.5, 4.0);
    end(env, thiz);
}

PM(jint, GetSliderPositionFromTimeStretchNative)(JNIEnv *env, jobject thiz, jboolean limited)
{
    jint v;

    begin();
    v = sliderPos(P.stretch >= 1 ? 0.5 - 0.5 * log(P.stretch) / log(slow(limited))
            : 0.5 + 0.5 * log(P.stretch) / log(fast(limited)), speedMax);
    end(env, thiz);
    return v;
}

PM(void, SetPitchFromSliderPositionNative)(JNIEnv *env, jobject thiz, jboolean limited, jint pos, jint max,
        jboolean largeStep)
{
    double pitch = (2 * fraction(pos, max) - 1) * pitchRange(limited);

    begin();
    pitchMax = max;
    P.pitch = largeStep ? round(pitch) : pitch;
    end(env, thiz);
}

PM(jint, GetSliderPositionFromPitchNative)(JNIEnv *env, jobject thiz, jboolean limited)
{
    jint v;

    begin();
    v = sliderPos((P.pitch / pitchRange(limited) + 1) / 2, pitchMax);
    end(env, thiz);
    return v;
}

PM(void, SetMixFromSliderPositionNative)(JNIEnv *env, jobject thiz, jint pos, jint max)
{
    begin();
    mixMax = max;
    P.mix = fraction(pos, max);
    end(env, thiz);
}

GET(jint, GetSliderPositionFromMixNative, sliderPos(P.mix, mixMax))

PM(void, SetJavaAppNameEndingWithSlashNative)(JNIEnv *env, jobject thiz, jbyteArray bytes) {}

PM(jint, GetNumPhysicalProcessorCoresNative)(JNIEnv *env, jclass cls)
{
    return (jint)sysconf(_SC_NPROCESSORS_ONLN);
}

/* ---- Export: the open WAV file, linearly resampled by the time stretch, as 16-bit WAV ---- */

static struct {
    FILE *in, *out;
    Wav w;
    double stretch;
    long chunk, inRead, outFrames, j;
    unsigned long dataBytes;
    int havePrev;                      /* buf starts with the last frame of the previous chunk */
    float *buf;
    unsigned char *raw;
} E;

PM(void, DeinitOfflineNative)(JNIEnv *env, jobject thiz)
{
    if (E.out != NULL) {
        wavHeader(E.out, E.w.channels, E.w.rate, E.dataBytes);
        fclose(E.out);
    }
    if (E.in != NULL)
        fclose(E.in);
    free(E.buf);
    free(E.raw);
    memset(&E, 0, sizeof E);
}

PM(jboolean, InitOfflineNative)(JNIEnv *env, jobject thiz, jbyteArray outPath)
{
    char *out = cString(env, outPath), *src = NULL;

    begin();
    if (P.open && !P.spotify)
        src = strdup(path);
    E.stretch = effStretch();
    end(env, thiz);

    if (src != NULL && (E.in = wavOpen(src, &E.w)) != NULL)
        E.out = fopen(out, "wb");
    free(src);
    free(out);
    if (E.out == NULL) {
        Java_com_belnovio_jniglue_PlayerModel_DeinitOfflineNative(env, thiz);
        return JNI_FALSE;
    }
    wavHeader(E.out, E.w.channels, E.w.rate, 0);
    E.chunk = E.w.rate / 4 > 0 ? E.w.rate / 4 : 1;   /* about 0.25 s of input per call */
    E.buf = malloc((E.chunk + 1) * E.w.channels * sizeof(float));
    E.raw = malloc(E.chunk * E.w.channels * (E.w.bits / 8));
    E.outFrames = lround(E.w.frames * E.stretch);
    return JNI_TRUE;
}

PM(jboolean, DecodeOfflineNative)(JNIEnv *env, jobject thiz, jfloatArray progress)
{
    int ch = E.w.channels, bytes = E.w.bits / 8;
    long n, i, c, count = E.havePrev, base = E.inRead - E.havePrev, limit;
    int last;
    jfloat p;

    n = E.in == NULL ? 0 : E.w.frames - E.inRead < E.chunk ? E.w.frames - E.inRead : E.chunk;
    if (n > 0)
        n = (long)fread(E.raw, (size_t)ch * bytes, (size_t)n, E.in);
    for (i = 0; i < n; i++)
        for (c = 0; c < ch; c++)
            E.buf[(count + i) * ch + c] = wavSample(E.raw + (i * ch + c) * bytes, &E.w);
    count += n;
    E.inRead += n;
    last = n == 0 || E.inRead >= E.w.frames;
    limit = base + count - 1;          /* index of the last input frame in buf */
    if (count == 0)
        E.j = E.outFrames;
    for (; E.j < E.outFrames; E.j++) {
        double x = E.j / E.stretch, fr;
        long a = (long)x, b;

        if (!last && a + 1 > limit)
            break;
        if (a > limit)
            a = limit;
        b = a + 1 > limit ? limit : a + 1;
        fr = x - (long)x;   /* a may have been clamped at the very end */
        for (c = 0; c < ch; c++) {
            double v = E.buf[(a - base) * ch + c] * (1 - fr) + E.buf[(b - base) * ch + c] * fr;
            long s = lround(clampd(v, -1, 1) * 32767);

            fputc((int)(s & 255), E.out);
            fputc((int)((s >> 8) & 255), E.out);
        }
        E.dataBytes += 2 * ch;
    }
    if (count > 0) {
        memmove(E.buf, E.buf + (limit - base) * ch, ch * sizeof(float));
        E.havePrev = 1;
    }
    p = last || E.w.frames == 0 ? 1.0f : (jfloat)E.inRead / E.w.frames;
    (*env)->SetFloatArrayRegion(env, progress, 0, 1, &p);
    return last ? JNI_FALSE : JNI_TRUE;
}

/* ---- SpotifyPlayerModel ---- */

SP(void, SetGlobalRefNative)(JNIEnv *env, jobject thiz)
{
    if (spotifyModel != NULL)
        (*env)->DeleteGlobalRef(env, spotifyModel);
    spotifyModel = (*env)->NewGlobalRef(env, thiz);
}

SP(jint, DataDeliveredNative)(JNIEnv *env, jobject thiz, jshortArray data, jint samples, jint channels, jint rate)
{
    return samples;
}

SP(void, SignalSpotifyLoopEventNative)(JNIEnv *env, jobject thiz) {}
SP(void, SignalEventsNative)(JNIEnv *env, jobject thiz) {}
SP(void, FlushBufferNative)(JNIEnv *env, jobject thiz) {}
