/*
 * Groups one effect category: its id, its name and four lists holding effect names, call ids, WAV
 * URLs and volume parameters. The constructor copies each array into a new ArrayList, while the
 * setters store the given list itself.
 */
package com.valnovio.voicefun.models;

import java.util.ArrayList;
import java.util.Arrays;

public class EffectsItem {

    int c_id;
    String categoryName;
    ArrayList<String> subitems;
    ArrayList<String> callIDs;
    ArrayList<String> wav__urls;
    ArrayList<Float> vol_params;

    /**
     * Lengths are not checked, so the four lists may differ in size; a null array fails inside
     * Arrays.asList with NullPointerException.
     */
    public EffectsItem(String categoryName, int categoryId, String[] effectNames, String[] callIDs, String[] wavUrls,Float[] volParams) {
        this.c_id = categoryId;
        this.categoryName = categoryName;
        // Wrapping in a new ArrayList gives a growable list detached from the caller's array;
        // Arrays.asList alone would be fixed-size and would write through to the array.
        this.subitems = new ArrayList<>(Arrays.asList(effectNames));
        this.callIDs = new ArrayList<>(Arrays.asList(callIDs));
        this.wav__urls = new ArrayList<>(Arrays.asList(wavUrls));
        this.vol_params = new ArrayList<>(Arrays.asList(volParams));

    }

    public ArrayList<Float> getVol_params() {
        return vol_params;
    }

    public void setVol_params(ArrayList<Float> vol_params) {
        this.vol_params = vol_params;
    }

    public int getC_id() {
        return c_id;
    }

    public void setC_id(int c_id) {
        this.c_id = c_id;
    }

    public ArrayList<String> getWav__urls() {
        return wav__urls;
    }

    public void setWav__urls(ArrayList<String> wav__urls) {
        this.wav__urls = wav__urls;
    }

    public String getCategoryName() {
        return categoryName;
    }

    public void setCategoryName(String categoryName) {
        this.categoryName = categoryName;
    }

    public ArrayList<String> getSubitems() {
        return subitems;
    }

    public void setSubitems(ArrayList<String> subitems) {
        this.subitems = subitems;
    }

    public ArrayList<String> getCallIDs() {
        return callIDs;
    }

    public void setCallIDs(ArrayList<String> callIDs) {
        this.callIDs = callIDs;
    }
}
