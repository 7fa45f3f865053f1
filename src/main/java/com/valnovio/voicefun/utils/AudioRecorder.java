/*
 * Captures microphone audio as 16 kHz mono 16-bit PCM on a worker thread. Each block it reads goes
 * to a raw temp file from FileUtils and, as a copy, to the optional callback. setRecording starts
 * or stops the capture; stopping clears the volatile flag, joins the worker so the file is closed,
 * and then releases the AudioRecord. saveRecording stops first and then wraps the raw file in a
 * WAV header through convertRawToWav, so the conversion always reads a finished raw file. Each new
 * capture opens the temp path for writing without append, replacing what it held.
 */
package com.valnovio.voicefun.utils;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.util.Log;

import com.valnovio.voicefun.listeners.ByteArrayCallback;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Records the microphone as 16 kHz mono 16-bit PCM into a raw temp file, and writes it out as a
 * WAV file with a 44-byte header.
 */
public class AudioRecorder {

    /**
     * These constants drive both the AudioRecord setup and the WAV header, so the header describes
     * the samples actually captured: 16000 * 1 * 16 / 8 gives 32000 bytes per second.
     */
    private static final int SAMPLE_RATE = 16000;
    private static final int CHANNELS = 1;
    private static final int BITS_PER_SAMPLE = 16;

    private final ByteArrayCallback callback;
    private AudioRecord audioRecord;
    private Thread recordingThread;
    /**
     * Volatile because the worker polls it in its read loop while setRecording changes it from the
     * caller's thread.
     */
    private volatile boolean isRecording = false;

    public AudioRecorder(ByteArrayCallback callback) {
        this.callback = callback;
    }

    /**
     * true starts capturing into the raw temp file on a worker thread; false stops and waits for
     * that thread to finish writing.
     */
    public void setRecording(boolean recording) {
        // Only real transitions act: starting twice or stopping while idle does nothing, so
        // startRecording never replaces a live AudioRecord and stopRecording never runs on null
        // fields.
        if (recording && !isRecording) {
            startRecording();
        } else if (!recording && isRecording) {
            stopRecording();
        }
    }

    private void startRecording() {
        // The minimum buffer for this format sizes both the AudioRecord and each read, so one read
        // returns at most one buffer's worth.
        final int bufferSize = AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        audioRecord = new AudioRecord(MediaRecorder.AudioSource.MIC, SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        audioRecord.startRecording();
        // Set before the thread starts, so its loop condition already holds on the first check.
        isRecording = true;
        recordingThread = new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] buffer = new byte[bufferSize];
                try (OutputStream out = new FileOutputStream(FileUtils.getTempRawFile())) {
                    while (isRecording) {
                        // The read waits for audio; a zero or negative count writes nothing, and
                        // the loop tries again while the flag stays set.
                        int read = audioRecord.read(buffer, 0, buffer.length);
                        if (read > 0) {
                            out.write(buffer, 0, read);
                            if (callback != null) {
                                // The callback gets its own copy because the next read overwrites
                                // buffer; it runs on the worker thread.
                                byte[] data = new byte[read];
                                System.arraycopy(buffer, 0, data, 0, read);
                                callback.onData(data);
                            }
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }, "AudioRecorder");
        recordingThread.start();
    }

    private void stopRecording() {
        // Clearing the flag ends the worker loop after its current read. join waits for that and
        // for the file stream to close, and only then is the AudioRecord stopped and released, so
        // no read runs on a released recorder.
        isRecording = false;
        try {
            recordingThread.join();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        audioRecord.stop();
        audioRecord.release();
        audioRecord = null;
        recordingThread = null;
    }

    /**
     * Stops a running capture, then writes the captured audio to wavPath. Calling it again writes
     * the same file again.
     */
    public void saveRecording(String wavPath) {
        setRecording(false);
        try {
            convertRawToWav(FileUtils.getTempRawFile(), wavPath);
        } catch (IOException e) {
            Log.e("AudioRecorder", "Could not save recording", e);
        }
    }

    public void convertRawToWav(String rawPath, String wavPath) throws IOException {
        File rawFile = new File(rawPath);
        int dataLength = (int) rawFile.length();
        int byteRate = SAMPLE_RATE * CHANNELS * BITS_PER_SAMPLE / 8;
        try (InputStream in = new FileInputStream(rawFile);
             DataOutputStream out = new DataOutputStream(new FileOutputStream(wavPath))) {
            // DataOutputStream writes big-endian, while WAV fields are little-endian, hence each
            // reverseBytes. For one second of audio, dataLength 32000 gives a RIFF size of 36 +
            // 32000 = 32036, which is the file length minus the 8 bytes of "RIFF" and this field.
            out.writeBytes("RIFF");
            out.writeInt(Integer.reverseBytes(36 + dataLength));
            out.writeBytes("WAVE");
            out.writeBytes("fmt ");
            // 16 is the length of the fmt chunk body that follows; format 1 marks plain PCM.
            out.writeInt(Integer.reverseBytes(16));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) CHANNELS));
            out.writeInt(Integer.reverseBytes(SAMPLE_RATE));
            out.writeInt(Integer.reverseBytes(byteRate));
            // Block align: 1 channel * 16 bits / 8 = 2 bytes per sample frame.
            out.writeShort(Short.reverseBytes((short) (CHANNELS * BITS_PER_SAMPLE / 8)));
            out.writeShort(Short.reverseBytes((short) BITS_PER_SAMPLE));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(dataLength));
            // The raw samples follow the 44-byte header unchanged, copied in 4096-byte chunks.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
        }
    }
}
