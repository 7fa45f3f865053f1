/*
 * Tests two ends of the audio path without a device: AudioRecorder turning microphone samples into
 * a raw file and then a WAV, and AudioMixer exporting a WAV voice through an effect.
 * ShadowAudioRecord feeds the recorder a known tone, so every saved sample can be checked against
 * the formula that produced it. The mixer test writes its own raw PCM, wraps it with
 * convertRawToWav, and checks the length and gain of each export. FileUtils.appContext must be set
 * in setUp before any FileUtils path is used.
 */
package com.valnovio.voicefun.utils;

import android.app.Application;
import android.media.AudioFormat;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.models.VoiceEffect;
import com.valnovio.voicefun.ui.activities.InitVoiceChangerActivityTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

/** The audio format the recordings rest on: the recorder's WAV, and the mixer's export of a voice. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioRecorderTest {

    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // FileUtils keeps the context of the first application of the JVM.
        FileUtils.appContext = app;
    }

    @Test
    public void savesTheMicrophoneAs16kHzMono16BitWavWithA44ByteHeader() throws Exception {
        // As the sample loop below checks, the source yields 8000 * sin(2π·440·i/16000): a 440 Hz
        // tone at amplitude 8000, sampled at 16 kHz.
        ShadowAudioRecord.setSourceProvider(InitVoiceChangerActivityTest.tone(8000));
        AudioRecorder recorder = new AudioRecorder(null);
        recorder.setRecording(true);
        File raw = new File(FileUtils.getTempRawFile());
        // Records until the raw file holds 16000 bytes (8000 samples, or half a second at 16 kHz),
        // with a 10-second limit so the test cannot hang.
        for (long end = System.currentTimeMillis() + 10000; raw.length() < 16000 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        recorder.setRecording(false);
        String wavPath = FileUtils.getTempRecordingFile();
        recorder.saveRecording(wavPath);
        byte[] wav = Files.readAllBytes(new File(wavPath).toPath());
        // A second save for the same stop, as the voice changer does, writes the same file.
        recorder.saveRecording(wavPath);
        assertArrayEquals(wav, Files.readAllBytes(new File(wavPath).toPath()));

        ByteBuffer header = ByteBuffer.wrap(wav).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(wav, 0, 4, "US-ASCII"));
        // The RIFF chunk size counts every byte after the first 8.
        assertEquals(wav.length - 8, header.getInt(4));
        assertEquals("WAVEfmt ", new String(wav, 8, 8, "US-ASCII"));
        // The format chunk: 16 bytes long, format 1 (PCM), 1 channel, 16000 Hz, a byte rate of
        // 16000 × 2 bytes × 1 channel = 32000, block align 2, and 16 bits per sample.
        assertEquals(16, header.getInt(16));
        assertEquals(1, header.getShort(20));
        assertEquals(1, header.getShort(22));
        assertEquals(16000, header.getInt(24));
        assertEquals(32000, header.getInt(28));
        assertEquals(2, header.getShort(32));
        assertEquals(16, header.getShort(34));
        assertEquals("data", new String(wav, 36, 4, "US-ASCII"));
        // The data chunk covers everything after the 44-byte header. Its length equals the raw
        // file's length, so the PCM is copied unchanged.
        assertEquals(wav.length - 44, header.getInt(40));
        assertEquals(raw.length(), wav.length - 44);
        for (int i = 0; i < (wav.length - 44) / 2; i++)
            assertEquals((short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0)), header.getShort(44 + 2 * i));
    }

    @Test
    public void exportsEachVoiceEffectAtTheVoiceLengthAndGain() throws Exception {
        // 1500 samples: the last of the 1024-byte chunks the mixer reads is short.
        File raw = new File(app.getCacheDir(), "voice.raw");
        // 1500 samples make 3000 bytes: two full 1024-byte chunks and a last chunk of 952.
        short[] voice = new short[1500];
        try (FileOutputStream out = new FileOutputStream(raw)) {
            for (int i = 0; i < voice.length; i++) {
                voice[i] = (short) (20000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
                // Little-endian 16-bit PCM: the low byte comes first, then the high byte.
                out.write(voice[i] & 0xff);
                out.write((voice[i] >> 8) & 0xff);
            }
        }
        String wav = new File(app.getCacheDir(), "voice.wav").getPath();
        new AudioRecorder(null).convertRawToWav(raw.getPath(), wav);
        // The mixer reads 16 kHz mono 16-bit input, 1024 bytes at a time.
        AudioMixer mixer = new AudioMixer(app, wav, null, 16000, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, 1024);
        String out = FileUtils.getTempMixedFile();

        mixer.exportVocal(new VoiceEffect(0, R.drawable.icon_original, "Original", 0.0f), 0.0f, 0.75f, 0.0f, out);
        ByteBuffer original = ByteBuffer.wrap(Files.readAllBytes(new File(out).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The export keeps every sample: 44 + 2 × 1500 = 3044 bytes.
        assertEquals(44 + 2 * voice.length, original.capacity());
        // Each sample is scaled by the gain of 0.75, allowing 1 for rounding; for example, 20000
        // becomes 15000.
        for (int i = 0; i < voice.length; i++)
            assertEquals(Math.round(0.75 * voice[i]), original.getShort(44 + 2 * i), 1);
        // With no song to mix in, the mixed export is the voice alone.
        mixer.exportMixed(new VoiceEffect(0, R.drawable.icon_original, "Original", 0.0f), 0.0f, 0.75f, 0.0f, out);
        assertArrayEquals(original.array(), Files.readAllBytes(new File(out).toPath()));

        // A different effect still gives the same 3044-byte length.
        mixer.exportVocal(new VoiceEffect(2, R.drawable.icon_male, "Male", -3.0f), -3.0f, 0.75f, 0.0f, out);
        assertEquals(44 + 2 * voice.length, new File(out).length());
    }
}
