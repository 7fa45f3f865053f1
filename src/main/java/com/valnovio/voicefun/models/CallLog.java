/*
 * Holds one call-history entry as mutable fields with plain accessors and two conversions. The
 * duration is counted in seconds, and getDurationStr renders it as a short readable string.
 * setDateTimeStr parses the timestamp from UTC text, and getDateTimeStr prints it in the device's
 * default time zone. Every new instance gets a random UUID as its call id, which setCallId can
 * later replace.
 */
package com.valnovio.voicefun.models;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;
import java.util.UUID;

public class CallLog {

    String callId;
    Date dateTime;
    String status;
    String callType;
    /**
     * Seconds; -1 means unknown and makes getDurationStr return null.
     */
    long duration;
    String callDirection;
    String otherPartyNumber;
    String otherPartyName;
    int frequency;

    /**
     * One formatter per instance; getDateTimeStr resets its zone to the device default before each
     * use.
     */
    SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM, hh:mm a");

    public int getFrequency() {
        return frequency;
    }

    public void setFrequency(int frequency) {
        this.frequency = frequency;
    }

    public String getCallDirection() {
        return callDirection;
    }

    public void setCallDirection(String callDirection) {
        this.callDirection = callDirection;
    }

    public String getOtherPartyNumber() {
        return otherPartyNumber;
    }

    public void setOtherPartyNumber(String otherPartyNumber) {
        this.otherPartyNumber = otherPartyNumber;
    }

    public String getOtherPartyName() {
        return otherPartyName;
    }

    public void setOtherPartyName(String otherPartyName) {
        this.otherPartyName = otherPartyName;
    }

    public String getCallType() {
        return callType;
    }

    public void setCallType(String callType) {
        this.callType = callType;
    }

    public long getDuration() {
        return duration;
    }

    public void setDuration(long duration) {
        this.duration = duration;
    }

    /**
     * Splits the seconds into hours, minutes and seconds and picks a format by the largest nonzero
     * unit: 45 gives "45 seconds", 75 gives "1 mins 15 secs", and 3725 gives "1:02:05".
     */
    public String getDurationStr() {

        String finalDuration = null;

        if (duration == -1) {
            return finalDuration;
        } else {
            long durationInSeconds = duration;

            long durationInMinutes = durationInSeconds / 60;

            long seconds = durationInSeconds % 60;

            long minutes = durationInMinutes % 60;
            long hours = durationInMinutes / 60;

            if (hours == 0 && minutes == 0) {
                return seconds + " seconds";
            } else if (hours == 0) {
                return minutes + " mins " + seconds + " secs";
            } else {
                return String.format("%d:%02d:%02d", hours, minutes, seconds);
            }
        }

    }

    /**
     * The id is filled at construction, so getCallId returns a value even if setCallId is never
     * called.
     */
    public CallLog() {
        generateCallId();
    }

    public String getCallId() {
        return callId;
    }

    public void setCallId(String callId) {
        this.callId = callId;
    }

    /**
     * Reads the default zone on each call, so the printed hour follows the device's current zone;
     * dateTime must already be set.
     */
    public String getDateTimeStr() {
        TimeZone tz = TimeZone.getDefault();
        dateFormat.setTimeZone(tz);
        Log.i("TIME_LOG_ZONE", "TimeZone   " + tz.getDisplayName(false, TimeZone.SHORT) + " Timezon id :: " + tz.getID());

        return dateFormat.format(dateTime);
    }
    public void setDateTimeStr(String dateTimeStr){
        // Input is read as UTC wall time, so getDateTimeStr shifts it by the device's offset when
        // printing.
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // On a parse failure the previous date is kept
        try {
            dateTime = inputFormatter.parse(dateTimeStr);
        } catch (Exception ex) {
            Log.e("CALL_LOG_DATE", " Couldn't set date string properly!! " + ex.getMessage());
        }
    }

    public Date getDateTime() {
        return dateTime;
    }

    public void setDateTime(Date dateTime) {
        this.dateTime = dateTime;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void generateCallId() {
        this.callId = UUID.randomUUID().toString();
    }
}
