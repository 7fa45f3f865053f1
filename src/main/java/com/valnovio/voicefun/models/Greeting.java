/*
 * Serializable greeting: an id, a name, a rank, an integer enabled flag, an optional expiry date,
 * an icon path, lists of SoundEffect and ImageItem entries, matching File arrays and a drawable
 * id. The constructor fills only the first four; the rest stay null or zero until set. The expiry
 * moves between Date and text through three methods. Two of them parse UTC strings that differ
 * only in an optional fraction of a second, and the third prints in the device's default zone.
 */
package com.valnovio.voicefun.models;

import android.util.Log;

import java.io.File;
import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class Greeting implements Serializable {

    int greetingId;
    String greetingName;
    int rank;
    int enabled;
    /**
     * Null until set; getEnabledUntilStr then returns null.
     */
    Date enabledUntil;
    String iconPath;
    /**
     * SoundEffect and ImageItem are Serializable, so these lists travel with the greeting when it
     * is serialized.
     */
    ArrayList<SoundEffect> audios;
    ArrayList<ImageItem> images;
    File[] audioFiles;
    File[] imageFiles;
    int effectDrawable;

    public int getRank() {
        return rank;
    }

    public void setRank(int rank) {
        this.rank = rank;
    }

    public String getIconPath() {
        return iconPath;
    }

    public void setIconPath(String iconPath) {
        this.iconPath = iconPath;
    }


    public int getEnabled() {
        return enabled;
    }

    public void setEnabled(int enabled) {
        this.enabled = enabled;
    }

    public Date getEnabledUntil() {
        return enabledUntil;
    }

    public void setEnabledUntil(Date enabledUntil) {
        this.enabledUntil = enabledUntil;
    }

    public ArrayList<ImageItem> getImages() {
        return images;
    }

    public void setImages(ArrayList<ImageItem> images) {
        this.images = images;
    }

    public ArrayList<SoundEffect> getAudios() {
        return audios;
    }

    public void setAudios(ArrayList<SoundEffect> audios) {
        this.audios = audios;
    }

    public File[] getAudioFiles() {
        return audioFiles;
    }

    public void setAudioFiles(File[] audioFiles) {
        this.audioFiles = audioFiles;
    }

    public File[] getImageFiles() {
        return imageFiles;
    }

    public void setImageFiles(File[] imageFiles) {
        this.imageFiles = imageFiles;
    }

    public int getGreetingId() {
        return greetingId;
    }

    public void setGreetingId(int greetingId) {
        this.greetingId = greetingId;
    }

    public String getGreetingName() {
        return greetingName;
    }

    public void setGreetingName(String greetingName) {
        this.greetingName = greetingName;
    }

    public int getEffectDrawable() {
        return effectDrawable;
    }

    public void setEffectDrawable(int effectDrawable) {
        this.effectDrawable = effectDrawable;
    }

    public Greeting(int id, String text, int rank, int enabled) {
        this.greetingId = id;
        this.greetingName = text;
        this.rank = rank;
        this.enabled = enabled;
    }
    /**
     * Takes whole-second UTC text; text with a fractional part needs
     * setEnabledUntilStrFromResponse instead.
     */
    public void setEnabledUntilStr(String str){
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // On a parse failure the previous date is kept
        try {
            enabledUntil = inputFormatter.parse(str);
        } catch (Exception ex) {
            Log.e("CALL_LOG_DATE", " Couldn't set date string properly!! " + ex.getMessage());
        }
    }
    public void setEnabledUntilStrFromResponse(String str){
        // S reads the digits as milliseconds, so ".5" gives 5 ms rather than 500, while ".123"
        // gives 123 ms.
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
        inputFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
        // On a parse failure the previous date is kept
        try {
            enabledUntil = inputFormatter.parse(str);
        } catch (Exception ex) {
            Log.e("CALL_LOG_DATE", " Couldn't set date string properly!! " + ex.getMessage());
        }
    }
    /**
     * Prints in the default zone, so a time stored from UTC text comes back shifted: 10:00:00 read
     * as UTC prints as 12:00:00 at UTC+2.
     */
    public String getEnabledUntilStr() {

        // Builds a new formatter on each call instead of keeping one in a field.
        SimpleDateFormat inputFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        inputFormatter.setTimeZone(TimeZone.getDefault());
        return (enabledUntil != null) ? inputFormatter.format(enabledUntil) : null;
    }
}
