/*
 * The app's native effect library behind utils.RealTimeAudioEffect: pitch shift and echo of the
 * vocal, then vocal * vocalGain + karaoke * karaokeGain, on 16-bit little-endian PCM. The state is
 * kept per process and reset by initialize.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

#define DELAY_LEN 8192      /* pitch shifter delay line in samples, a power of two */
#define ECHO_LEN 65536      /* echo history in samples, a power of two */

static int sample_rate = 8000;
static float delay_line[DELAY_LEN];
static unsigned int delay_pos;
static double sweep;        /* delay of the first read tap in samples, within [0, window) */
static float echo_line[ECHO_LEN];
static unsigned int echo_pos;

/*
 * chanType is not used: AudioMixer sends 1 when the recorder config is the legacy
 * CHANNEL_CONFIGURATION_MONO (2) and 2 for any other config, and every caller passes
 * CHANNEL_IN_MONO (16), whose data is mono. So 2 does not mean stereo here, and the data is always
 * processed as one channel.
 */
JNIEXPORT void JNICALL
Java_com_valnovio_voicefun_utils_RealTimeAudioEffect_initialize(JNIEnv *env, jobject thiz, jint chanType,
                                                                jint sampleRate)
{
    sample_rate = sampleRate;
    memset(delay_line, 0, sizeof(delay_line));
    delay_pos = 0;
    sweep = 0.0;
    memset(echo_line, 0, sizeof(echo_line));
    echo_pos = 0;
}

/* Reads the delay line d samples (fractional, d >= 0) before the newest sample. */
static float read_delay(double d)
{
    unsigned int k = (unsigned int) d;
    float frac = (float) (d - k);
    float a = delay_line[(delay_pos - k) & (DELAY_LEN - 1)];
    float b = delay_line[(delay_pos - k - 1) & (DELAY_LEN - 1)];
    return a * (1.0f - frac) + b * frac;
}

/*
 * Delay-line pitch shifter: two read taps half a window apart move through the delay line at the
 * pitch ratio and are crossfaded (sin^2 / cos^2) so that each jumps back while it is silent. One
 * sample out for each sample in, so the duration is kept, and the state carries across chunks.
 */
static float shift(float x, double ratio, double window)
{
    double g, d2;
    float y;

    delay_line[delay_pos & (DELAY_LEN - 1)] = x;
    d2 = sweep + window / 2;
    if (d2 >= window)
        d2 -= window;
    g = sin(M_PI * sweep / window);
    g *= g;
    y = (float) (g * read_delay(sweep) + (1.0 - g) * read_delay(d2));
    delay_pos++;
    sweep += 1.0 - ratio;
    if (sweep < 0)
        sweep += window;
    if (sweep >= window)
        sweep -= window;
    return y;
}

/*
 * nsamples counts 16-bit samples (the caller passes vocal.length / 2); finalData has the vocal's
 * length and karaoke is at least as long. effectID is not read: the caller already sets pitchValue
 * (semitones) to 0 for every effect but 1 and 2, and 0 leaves the vocal unshifted. Echo adds
 * numReps copies of the vocal, each echoFrames samples later and half as loud as the one before;
 * numReps 0 (what the caller always passes) leaves it out.
 */
JNIEXPORT void JNICALL
Java_com_valnovio_voicefun_utils_RealTimeAudioEffect_applyEffectAndMixing(JNIEnv *env, jobject thiz,
                                                                          jbyteArray vocal, jbyteArray karaoke,
                                                                          jbyteArray finalData, jint effectID,
                                                                          jdouble pitchValue, jint echoFrames,
                                                                          jint numReps, jdouble vocalMixGain,
                                                                          jdouble karaokeMixGain, jlong nsamples)
{
    unsigned char *v = (unsigned char *) (*env)->GetByteArrayElements(env, vocal, NULL);
    unsigned char *k = (unsigned char *) (*env)->GetByteArrayElements(env, karaoke, NULL);
    unsigned char *out = (unsigned char *) (*env)->GetByteArrayElements(env, finalData, NULL);
    double ratio = pow(2.0, pitchValue / 12.0);
    double window = sample_rate * 0.05;
    double gain, mix;
    float y, e;
    long i, s;
    int r;

    for (i = 0; i < nsamples; i++) {
        y = (short) (v[2 * i] | v[2 * i + 1] << 8);
        if (pitchValue != 0.0)
            y = shift(y, ratio, window);

        echo_line[echo_pos & (ECHO_LEN - 1)] = y;
        e = y;
        gain = 1.0;
        for (r = 1; r <= numReps && (long) r * echoFrames < ECHO_LEN; r++) {
            gain *= 0.5;
            e += (float) (gain * echo_line[(echo_pos - r * echoFrames) & (ECHO_LEN - 1)]);
        }
        echo_pos++;

        mix = e * vocalMixGain + (short) (k[2 * i] | k[2 * i + 1] << 8) * karaokeMixGain;
        s = lrint(mix);
        if (s > 32767)
            s = 32767;
        if (s < -32768)
            s = -32768;
        out[2 * i] = (unsigned char) (s & 0xff);
        out[2 * i + 1] = (unsigned char) ((s >> 8) & 0xff);
    }

    (*env)->ReleaseByteArrayElements(env, vocal, (jbyte *) v, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, karaoke, (jbyte *) k, JNI_ABORT);
    (*env)->ReleaseByteArrayElements(env, finalData, (jbyte *) out, 0);
}
