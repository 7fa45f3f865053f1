/*
 * Describes one recorded call: two ids, the callee's name and number, the recording file name, a
 * timestamp and a duration, all with plain accessors. The timestamp is read from text by
 * setDateTimeStr and printed in the device's default time zone by getDateTimeStr, both through
 * SimpleDateFormat.
 */
package com.valnovio.voicefun.models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class CallRecord {

    int recId;
    int callerId;
    String calleeName;
    String calleeNumber;
    String fileName;
    Date time;
    long duration;

    /**
     * Reused per instance; getDateTimeStr sets its zone before formatting.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM, hh:mm a");

    public int getCallerId() {
        return callerId;
    }

    public void setCallerId(int callerId) {
        this.callerId = callerId;
    }

    public String getCalleeName() {
        return calleeName;
    }

    public void setCalleeName(String calleeName) {
        this.calleeName = calleeName;
    }

    public int getRecId() {
        return recId;
    }

    public void setRecId(int recId) {
        this.recId = recId;
    }

    public String getCalleeNumber() {
        return calleeNumber;
    }

    public void setCalleeNumber(String calleeNumber) {
        this.calleeNumber = calleeNumber;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public Date getTime() {
        return time;
    }

    public void setTime(Date time) {
        this.time = time;
    }

    /**
     * Formats time in whatever zone is current at the call; time must be set first.
     */
    public String getDateTimeStr() {


        TimeZone tz = TimeZone.getDefault();
        dateFormat.setTimeZone(tz);
        Log.i("TIME_LOG_ZONE", "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz.getID());


        return dateFormat.format(time);
    }
    public void setDateTimeStr(String dateTimeStr){
        // The shape Date.toString() prints: day name, month name, time, zone name and year. The
        // zone named in the text decides the instant, and the English locale lets those names
        // parse on devices set to other languages.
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

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }
}
