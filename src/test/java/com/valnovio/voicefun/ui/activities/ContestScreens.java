/*
 * Static helpers shared by the contest and timeline tests. frames advances the main looper's
 * clock, and settle alternates request completion with frames so chained loads finish. row and
 * rowText scroll a RecyclerView to a position and flatten that row's visible text. wav builds an
 * in-memory recording, and post makes another user's HTTP call to the backend, failing on any
 * status but 200.
 */
package com.valnovio.voicefun.ui.activities;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnovio.voicefun.TestSupport;


import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/** Helpers of the contest and timeline tests: a session, list rows, and other users' actions. */
class ContestScreens {

    /** Lets the next frames run: layout passes, list rows binding. */
    static void frames() {
        // Advances the fake clock by 100 ms and runs everything due by then, including delayed
        // posts such as layout passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Lets the requests started so far deliver their answers (they run one after another), lets the
     * screen redraw, and then lets whatever that started finish too.
     */
    static void settle() {
        TestSupport.finishRequests();
        frames();
        // The second round covers requests that the redraw itself started, such as a next page
        // asked for when the list's end comes into view.
        TestSupport.finishRequests();
    }

    /** Scrolls the list to the row and gives the text of its visible TextViews, one per line. */
    static String rowText(RecyclerView list, int position) {
        return text(row(list, position), new StringBuilder()).toString();
    }

    static View row(RecyclerView list, int position) {
        // The holder is only found once the scroll has been laid out, which is why a frame runs
        // between the scroll and the lookup.
        list.scrollToPosition(position);
        frames();
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static StringBuilder text(View view, StringBuilder text) {
        // A hidden view is skipped together with all of its children; a text view with empty text
        // adds no line.
        if (view.getVisibility() != View.VISIBLE)
            return text;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                text(((ViewGroup) view).getChildAt(i), text);
        return text;
    }

    /** A take of the given number of samples: a tone as a 16 kHz mono 16-bit WAV. */
    static byte[] wav(int samples) {
        // 44 header bytes plus 2 bytes per sample; 8000 samples make a 16044-byte buffer holding
        // half a second.
        ByteBuffer wav = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        // The standard header fields follow: RIFF size 36 plus the data length, a 16-byte fmt
        // chunk, PCM format 1, one channel, 16000 Hz, byte rate 32000 (16000 times 2), block align
        // 2, 16 bits, then the data length.
        wav.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16)
                .putShort((short) 1).putShort((short) 1).putInt(16000).putInt(32000)
                .putShort((short) 2).putShort((short) 16).put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            wav.putShort((short) (6000 * Math.sin(2 * Math.PI * 330 * i / 16000)));
        return wav.array();
    }

    /** Another user's call to the backend, e.g. a contest entry or a timeline post. */
    static void post(String url, byte[] body) throws IOException {
        // The body is sent as is with no content type set; the caller builds the query string or
        // form body.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        if (connection.getResponseCode() != 200)
            throw new IOException("HTTP " + connection.getResponseCode());
        // Reading nothing and closing the response stream ends the exchange once the status is
        // known to be 200.
        connection.getInputStream().close();
    }
}
