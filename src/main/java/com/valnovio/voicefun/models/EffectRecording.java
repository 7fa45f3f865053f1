/*
 * Records one voice-effect recording: its id, the effect id, the file path and a timestamp.
 * setDateTimeStr parses the timestamp from Date.toString()-style text, and getDateTimeStr prints
 * it in the device's default time zone, using the same patterns as CallRecord.
 */
package com.valnovio.voicefun.models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class EffectRecording {

    String recId;
    int effectId;
    String filePath;
    Date time;

    /**
     * Shared by all calls on this instance; getDateTimeStr resets its zone to the default on every
     * call.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM, hh:mm a");

    public String getRecId() {
        return recId;
    }

    public void setRecId(String recId) {
        this.recId = recId;
    }

    public int getEffectId() {
        return effectId;
    }

    public void setEffectId(int effectId) {
        this.effectId = effectId;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * time must be set before this is called; the hour shown follows the device zone at the time
     * of the call.
     */
    public String getDateTimeStr() {


        TimeZone tz = TimeZone.getDefault();
        dateFormat.setTimeZone(tz);
        Log.i("TIME_LOG_ZONE", "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz.getID());


        return dateFormat.format(time);
    }
    public void setDateTimeStr(String dateTimeStr){
        // The zone name inside the text fixes the instant; the English locale keeps the day and
        // month names parseable on any device.
        String DATE_FORMAT_1 = "EEE MMM dd HH:mm:ss zzz yyyy";
        SimpleDateFormat inputFormatter = new SimpleDateFormat(DATE_FORMAT_1, Locale.ENGLISH);
        inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // On a parse failure the previous time is kept
        try {
            time = inputFormatter.parse(dateTimeStr);
        } catch (Exception ex) {
            Log.e("CALL_LOG_DATE", " Couldn't set date string properly!! " + ex.getMessage());
        }
    }
}
