/*
 * Wraps a native effect-and-mix routine. The library loads once, when the class is initialized,
 * and the constructor hands the channel type and sample rate to the native initialize.
 * applyEffectsOnData prepares the parameters and calls applyEffectAndMixing to fill an output
 * buffer. AudioMixer creates one instance per mixer and calls it for every chunk. dummyMix
 * averages bytes in Java without using the native code.
 */
package com.valnovio.voicefun.utils;

import android.util.Log;

public class RealTimeAudioEffect {

    static {
        // Exceptions from loading are printed and logged, not rethrown.
        try {
            Log.i("REALTIME EFFECTS", "start");
            Log.i("REALTIME EFFECTS", "start");
            Log.i("REALTIME EFFECTS", "start");
            System.loadLibrary("realtime_effect_mixing");
            Log.i("REALTIME EFFECTS", "done");
        } catch (Exception e) {
            e.printStackTrace();
            Log.i("REALTIME EFFECTS", "error" + e.getMessage());
        }
    }

    int chanType = 1;
    int sampleRate = 8000;
    int bytesPerSample = 2;
    int effectId = 0;
    double pitchValue;
    String audioformat;
    int echoFrames;
    int numReps;
    int nsamples;
    int previousEffect = 0;
    private long nativeHandle;

    public RealTimeAudioEffect(int channel, int rate) {
        previousEffect = 0;
        chanType = channel;
        sampleRate = rate;
        initialize(chanType, sampleRate);
    }

    /**
     * The output is as long as the vocal array, and nsamples counts 2-byte samples, so 4096 bytes
     * gives 2048. Effects 1 and 2 take gainA as the pitch value, and any other id gets 0. Echo
     * frames and repeats are always 0, and gainB and gainC go to the native vocal and karaoke mix
     * gains.
     */
    byte[] applyEffectsOnData(byte[] vocal, byte[] karaoke, int effect, float gainA, double gainB, double gainC) {

        nsamples = vocal.length / bytesPerSample;
        byte[] finalData = new byte[vocal.length];
        pitchValue = 0.0;
        echoFrames = 0;
        numReps = 0;

        switch (effect) {
            case 1:
                pitchValue = gainA;
                break;
            case 2:
                pitchValue = gainA;
                break;
            default:
                break;
        }

        applyEffectAndMixing(vocal, karaoke, finalData, effect, pitchValue, echoFrames, numReps, gainB, gainC,
                nsamples);

        return finalData;
    }

    /**
     * Averages byte by byte, halving each with integer division toward zero: 100 and 50 give 75,
     * and -3 and -3 give -2. karaokeData must be at least as long as vocalData.
     */
    byte[] dummyMix(byte[] vocalData, byte[] karaokeData) {
        byte[] result = new byte[vocalData.length];
        int i = 0;
        while (i < vocalData.length) {
            result[i] = (byte) (vocalData[i] / 2 + karaokeData[i] / 2);
            i++;
        }
        return result;
    }

    private native void applyEffectAndMixing(byte[] vocal, byte[] karaoke, byte[] finalData, int effectID,
                                             double pitchValue, int echoFrames, int numReps, double vocalMixGain,
                                             double karaokeMixGain, long nsamples);

    private native void initialize(int chanType, int sampleRate);
}
