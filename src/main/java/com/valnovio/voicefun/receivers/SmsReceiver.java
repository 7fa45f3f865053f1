/*
 * Pulls a one-time code out of an SMS Retriever broadcast and passes it to a TextListener.
 * Broadcasts with another action or a non-success status are dropped without a call.
 */
package com.valnovio.voicefun.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.valnovio.voicefun.listeners.TextListener;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Receives the SMS that the SMS Retriever hands over and passes the 4-digit OTP in it to the
 * listener.
 */
public class SmsReceiver extends BroadcastReceiver {

    /**
     * The word boundaries on both sides make only a separate run of exactly four digits match:
     * "Code 1234" gives "1234", while "12345" gives nothing.
     */
    private static final Pattern OTP_PATTERN = Pattern.compile("\\b(\\d{4})\\b");
    private TextListener listener;

    public SmsReceiver(TextListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()))
            return;
        Bundle extras = intent.getExtras();
        Status status = (Status) extras.get(SmsRetriever.EXTRA_STATUS);
        if (status == null || status.getStatusCode() != CommonStatusCodes.SUCCESS)
            return;
        String message = extras.getString(SmsRetriever.EXTRA_SMS_MESSAGE);
        // A missing message body is matched as empty, so no code is found and the listener is not
        // called.
        Matcher matcher = OTP_PATTERN.matcher(message == null ? "" : message);
        // find stops at the first match, so with two four-digit groups in the text only the
        // earlier one is passed on.
        if (matcher.find())
            listener.onText(matcher.group(1));
    }
}
