/*
 * Mixes a vocal WAV with an optional karaoke WAV chunk by chunk, passing each pair of PCM buffers
 * to RealTimeAudioEffect, which applies the chosen effect and mixes them in native code. Both
 * files are read past a 44-byte header. The karaoke track wraps to its start whenever it runs
 * short of the vocal chunk, and with no karaoke track the vocal is mixed with silence.
 * Construction opens the streams; each export reopens them with reset, writes processed chunks to
 * a temporary raw file and converts it to WAV through AudioRecorder. streamState becomes 1 when
 * streams open and -1 at vocal EOF or on an error, and hasRemaining stops at -1.
 */
package com.valnovio.voicefun.utils;

import android.content.Context;
import android.media.AudioTrack;
import android.util.Log;
import android.widget.Toast;

import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.models.VoiceEffect;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;

public class AudioMixer {

    private FileInputStream vocalStream;
    private FileInputStream karaokeStream;
    /**
     * All three buffers are chunkSize bytes when created. readNextChunk and exportMixed may later
     * replace the vocal and karaoke buffers with arrays of other lengths.
     */
    private byte karaokeBuffer[], vocalBuffer[], outputBuffer[];

    private String vocalPath;
    private String karaokePath;
    private int minBufferSize;
    private int bufferSize;
    private int channelConfig;
    private int audioFormat;
    private int bytesPerSample = 2;
    private int chunkSize;
    /**
     * 0 before any open, 1 once openStreams runs, and -1 after vocal EOF or a failure.
     */
    private int streamState = 0;
    /**
     * Counts export loop passes on this instance, including passes that wrote nothing; it is never
     * reset.
     */
    int framesWritten = 0;
    private int sampleRate;

    Context context;

    private RealTimeAudioEffect effect;

    public AudioMixer(Context context, String vocalFilePath, String karaokeFilePath, int audioSampleRate,
                      int audioChannelConfig, int audioAudioFormat, int audioBufSize) {
        vocalPath = vocalFilePath;
        karaokePath = karaokeFilePath;
        sampleRate = audioSampleRate;
        configure(context, audioSampleRate, audioChannelConfig, audioAudioFormat, audioBufSize);
    }

    /**
     * The buffer size passed in becomes the chunk size, so each read moves at most that many bytes
     * per stream.
     */
    private void configure(Context context, int audioSampleRate, int audioChannelConfig, int audioAudioFormat,
                           int audioBufSize) {
        this.context = context;
        channelConfig = audioChannelConfig;
        audioFormat = audioAudioFormat;
        bufferSize = audioBufSize;
        minBufferSize = AudioTrack.getMinBufferSize(audioSampleRate, audioChannelConfig, audioAudioFormat);
        chunkSize = bufferSize;
        karaokeBuffer = new byte[chunkSize];
        vocalBuffer = new byte[chunkSize];
        outputBuffer = new byte[chunkSize];
        reset();

        // channel type passed on to the native effect
        int channel = channelConfig == 2 ? 1 : 2;
        effect = new RealTimeAudioEffect(channel, sampleRate);
    }

    /**
     * Also returns false when available() throws.
     */
    public boolean hasRemaining() {
        boolean result = false;
        try {
            int available = vocalStream.available();
            result = streamState != -1 && available > 0 ? true : false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }

    public byte[] readNextChunk(final int audioEffect, float gainA, double gainB, double gainC) {
        byte[] data = null;
        try {
            if (hasRemaining()) {

                int vocalBytesRead = vocalStream.read(vocalBuffer);
                int karaokeBytesRead = 0;
                int partBytesRead = 0;

                // With no karaoke file, a fresh zeroed array stands in, so the effect mixes the
                // vocal with silence.
                if (karaokePath == null) {
                    // No Karaoke selected
                    karaokeBuffer = new byte[vocalBuffer.length];
                    karaokeBytesRead = karaokeBuffer.length;
                } else {
                    long currentFileOffset = (int) karaokeStream.getChannel().position();
                    int fileRemaining = (int) (karaokeStream.getChannel().size() - currentFileOffset);

			/* If remaining data is available in the karaoke wave
				 * file due to non-multiple lengths, partBytesRead will be
				 * zero
				 */
                    if (fileRemaining >= vocalBytesRead) {
                        karaokeBytesRead = karaokeStream.read(karaokeBuffer, 0, vocalBytesRead);
                    } else {
                        // Example: with 4096 vocal bytes and 1000 left in the karaoke file, those
                        // 1000 are read. The file is then reopened past its header, and 3096 more
                        // bytes go in at offset 1000, so the karaoke wraps to the song's start.
                        partBytesRead = karaokeStream.read(karaokeBuffer, 0, fileRemaining);
                        karaokeBytesRead = vocalBytesRead - partBytesRead;

				 /* In case data available in karaoke file is not
					 * sufficient for karaokedata shift the pointer to the
				     * the beginning of the audio file
				     */
                        karaokeStream = new FileInputStream(karaokePath);
                        karaokeStream.skip(44);
                        partBytesRead = karaokeStream.read(karaokeBuffer, partBytesRead, karaokeBytesRead);
                        // karaokeBytesRead is only compared with -1 afterwards, never used as a
                        // length.
                        karaokeBytesRead = karaokeBytesRead + partBytesRead;
                    }
                }

                // The karaoke buffer goes to the effect whole; applyEffectsOnData takes the output
                // size and sample count from the vocal array.
                if (vocalBytesRead == -1 || karaokeBytesRead == -1) {
				/* Reach EOF for the vocal data*/
                    streamState = -1;
                    Log.d("EOF", "EOF -1");
                } else
                    // Only the bytes read: a short last read leaves old bytes behind them.
                    data = applyEffect(Arrays.copyOf(vocalBuffer, vocalBytesRead), karaokeBuffer, audioEffect, gainA, gainB, gainC);
            }
        } catch (IOException e) {
            // A read error ends the stream, and the method returns null.
            e.printStackTrace();
            streamState = -1;
            Log.d("currentFileOffset", " -1");
        }

        return data;
    }

    /**
     * Public pass-through to the effect, so callers can process their own buffers.
     */
    public byte[] applyEffect(byte[] vocalBuffer, byte[] karaokeBuffer, int effectId, float gainA, double gainB,
                              double gainC) {
        return effect.applyEffectsOnData(vocalBuffer, karaokeBuffer, effectId, gainA, gainB, gainC);
    }

    /**
     * offset is counted in bytes after the 44-byte header and applied to both files. A missing
     * file sets streamState to -1; other IOExceptions are printed and leave the state at 1.
     */
    public void openStreams(long offset) {
        try {
            streamState = 1;
            if (karaokePath != null)
                karaokeStream = new FileInputStream(karaokePath);
            vocalStream = new FileInputStream(vocalPath);
            if (vocalStream == null)
                Log.i("Effect", "vocalinputstream is null");
            else
                Log.i("Effect", "vocalinputstream is not null");

			/* Skip Audio Header Offset +44 */
            if (karaokePath != null)
                karaokeStream.skip(44 + offset);
            vocalStream.skip(44 + offset);

        } catch (FileNotFoundException e) {
            e.printStackTrace();
            streamState = -1;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restarts both tracks at the first byte of audio data.
     */
    public void reset() {
        openStreams(0);
    }

    /**
     * Output ends when the vocal does; the karaoke wraps or is cut to match. Existing files at
     * both paths are deleted first. Returns true once the WAV conversion returns, and false if the
     * vocal stream is missing (after a toast) or an IOException is thrown.
     */
    public boolean exportVocal(VoiceEffect voiceEffect, float gainA, float gainB, float gainC, String outputFilePath) {
        boolean status = false;
        String tempFilePath = FileUtils.getOutputTempAudioPath();
        try {
            reset();
            if (new File(outputFilePath).exists()) {
                new File(outputFilePath).delete();
            }
            if (new File(tempFilePath).exists()) {
                new File(tempFilePath).delete();
            }
            if (vocalStream == null) {
                Toast.makeText(context, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
            } else {
                FileOutputStream outputStream = new FileOutputStream(tempFilePath);
                int audioEffectId = voiceEffect.getVoiceEffectId();
                while (hasRemaining()) {
                    byte[] data = readNextChunk(audioEffectId, gainA, gainB, gainC);
                    if (data != null) {
                        outputStream.write(data);
                    }
                    framesWritten++;
                }
                AudioRecorder recorder = new AudioRecorder(null);
                recorder.convertRawToWav(tempFilePath, outputFilePath);
                status = true;
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return status;
    }

    /**
     * Like exportVocal, but keeps going until both inputs run out, so the output is as long as the
     * longer track. Returns false only when the vocal stream is missing or an IOException is
     * thrown. Without a karaoke track there is nothing to mix in, and it is exportVocal.
     */
    public boolean exportMixed(VoiceEffect voiceEffect, float gainA, float gainB, float gainC, String outputFilePath) {
        if (karaokePath == null)
            return exportVocal(voiceEffect, gainA, gainB, gainC, outputFilePath);
        String tempFilePath = FileUtils.getOutputTempAudioPath();
        try {
            reset();
            if (new File(outputFilePath).exists()) {
                new File(outputFilePath).delete();
            }
            if (new File(tempFilePath).exists()) {
                new File(tempFilePath).delete();
            }
            if (vocalStream == null) {
                Toast.makeText(context, "Something went wrong! Please try again.", Toast.LENGTH_SHORT).show();
                return false;
            } else {
                if (karaokePath != null) {
                    if (karaokeStream == null) {
                        karaokeStream = new FileInputStream(karaokePath);
                    }
                }
                FileOutputStream outputStream = new FileOutputStream(tempFilePath);
                int audioEffectId = voiceEffect.getVoiceEffectId();
                // While the vocal lasts, the karaoke wraps and so keeps this condition true. After
                // the vocal ends, the loop runs only while karaoke bytes remain.
                while (hasKaraokeRemaining() || hasRemaining()) {
                    byte[] data = new byte[chunkSize];
                    int vocalBytesRead = vocalStream.read(vocalBuffer);
                    int karaokeBytesRead = 0;
                    if (vocalBytesRead == -1) {
                        //No Vocal Left
                        karaokeBuffer = new byte[chunkSize];
                        try {
                            karaokeBytesRead = karaokeStream.read(karaokeBuffer, 0, chunkSize);
                            // The vocal becomes a zeroed array as long as the karaoke read, so the
                            // tail is karaoke over silence. This also replaces the vocalBuffer
                            // field for later calls on this instance.
                            vocalBuffer = new byte[karaokeBytesRead];
                        } catch (ArrayIndexOutOfBoundsException e) {
                            e.printStackTrace();
                            Log.i(VoiceFunApplication.logTag, getClass().getCanonicalName() + "\nMessage:- " + e.getMessage());
                            Log.i(VoiceFunApplication.logTag, getClass().getCanonicalName() + "\nNo. of Karaoke Bytes read:- " + karaokeBytesRead);
                            Log.i(VoiceFunApplication.logTag, getClass().getCanonicalName() + "\nInput Sample Size:- " + chunkSize);
                            Log.i(VoiceFunApplication.logTag, getClass().getCanonicalName() + "\nKaraoke buffer length:- " + karaokeBuffer.length);
                            Log.i(VoiceFunApplication.logTag, getClass().getCanonicalName() + "\nVocal buffer length:- " + vocalBuffer.length);
                        }
                    } else {
                        long currentFileOffset = (int) karaokeStream.getChannel().position();
                        int fileRemaining = (int) (karaokeStream.getChannel().size() - currentFileOffset);
                        if (fileRemaining >= vocalBytesRead) {
                            // Same wrap-around as in readNextChunk.
                            karaokeStream.read(karaokeBuffer, 0, vocalBytesRead);
                        } else {
                            int partBytesRead = karaokeStream.read(karaokeBuffer, 0, fileRemaining);
                            karaokeBytesRead = vocalBytesRead - partBytesRead;
                            karaokeStream = new FileInputStream(karaokePath);
                            karaokeStream.skip(44);
                            partBytesRead = karaokeStream.read(karaokeBuffer, partBytesRead, karaokeBytesRead);
                            karaokeBytesRead = karaokeBytesRead + partBytesRead;
                        }
                    }
                    // Setting -1 makes hasRemaining false, leaving karaoke data as the only reason
                    // to loop.
                    if (vocalBytesRead == -1) {
                        streamState = -1; 	/* Reach EOF for the vocal data*/
                    }
                    data = applyEffect(vocalBytesRead == -1 ? vocalBuffer : Arrays.copyOf(vocalBuffer, vocalBytesRead), karaokeBuffer,
                            audioEffectId, gainA, gainB, gainC);
                    if (data != null) {
                        outputStream.write(data);
                    }
                    framesWritten++;
                }
                AudioRecorder recorder = new AudioRecorder(null);
                recorder.convertRawToWav(tempFilePath, outputFilePath);
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Like hasRemaining, but ignores streamState; returns false when available() throws.
     */
    private boolean hasKaraokeRemaining() {
        boolean result = false;
        try {
            int available = karaokeStream.available();
            result = available > 0 ? true : false;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return result;
    }


}
