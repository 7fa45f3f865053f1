/*
 * Reads and writes user, session, sync and content-version data in one private SharedPreferences
 * file. Each value has one key constant, and the getters return a default when nothing is stored:
 * null for strings, 0 for ints, false for flags, and "en" for the language. Every write goes
 * through a put overload that commits with apply. The effects list is kept as JSON and turned back
 * into objects by Gson. Instances are cheap and made per call, and all of them read the same file.
 */
package com.valnovio.voicefun.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.valnovio.voicefun.models.EffectsItem;

import java.util.ArrayList;

/**
 * Session and settings of the app, kept in one SharedPreferences file. Each getter and setter pair
 * shares one key, also where their names differ.
 */
public class AppPrefs {

    /**
     * Renaming the file or any key below leaves the values already stored behind, since reads
     * would then look elsewhere.
     */
    private static final String PREFS_NAME = "voicefun_prefs";
    private static final String KEY_LOGGED_IN = "is_logged_in";
    private static final String KEY_REG_ID = "reg_id";
    private static final String KEY_MOBILE_NUMBER = "user_mobile_number";
    private static final String KEY_PASSWORD = "user_password";
    private static final String KEY_COUNTRY_CODE = "user_country_code";
    private static final String KEY_NAME = "user_name";
    private static final String KEY_REF_CODE = "user_ref_code";
    private static final String KEY_GENDER = "user_gender";
    private static final String KEY_DOB = "user_dob";
    private static final String KEY_STATUS = "user_status";
    private static final String KEY_CREDITS = "user_credits";
    private static final String KEY_TOKEN = "fcm_token";
    private static final String KEY_TOKEN_SYNCED = "token_synced";
    private static final String KEY_PROFILE_SYNCED = "profile_synced";
    private static final String KEY_PROFILE_SET = "profile_set";
    private static final String KEY_EFFECTS_VERSION = "effects_version";
    private static final String KEY_EFFECTS = "effects";
    private static final String KEY_CONTEST_STATUS = "contest_status";
    private static final String KEY_CONTEST_DETAILS = "contest_details";
    private static final String KEY_SUBMIT_STATUS = "submit_recording_status_for_contest";
    private static final String KEY_POPUP_BANNER_VERSION = "popup_banner_version";
    private static final String KEY_POPUP_BANNER_IMAGE = "popup_banner_image_name";
    private static final String KEY_POPUP_BANNER_ENABLED = "popup_banner_enabled";
    private static final String KEY_LANGUAGE = "language_locale";
    private static final String KEY_CATEGORY_VERSION = "category_version";
    private static final String KEY_LIBRARY_IMAGES_VERSION = "library_images_version";
    private static final String KEY_TIMELINE_DATA = "timeline_data";

    /**
     * The framework keeps one SharedPreferences object per file name in a process, so every
     * AppPrefs instance sees the same values.
     */
    private final SharedPreferences prefs;

    private AppPrefs(Context context) {
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Makes a new wrapper on each call; nothing is cached here.
     */
    public static AppPrefs getInstance(Context context) {
        // The Application's base context has no application context yet.
        Context appContext = context.getApplicationContext();
        // Using the application context keeps an activity passed in from being held by the
        // wrapper.
        return new AppPrefs(appContext != null ? appContext : context);
    }

    /**
     * apply updates memory at once and writes to disk in the background, so a get right after a
     * put sees the new value.
     */
    private void put(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private void put(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void put(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    /**
     * False until setLoggedIn(true) is called, which includes a fresh install.
     */
    public boolean isLoggedIn() {
        return prefs.getBoolean(KEY_LOGGED_IN, false);
    }

    public void setLoggedIn(boolean loggedIn) {
        put(KEY_LOGGED_IN, loggedIn);
    }

    /**
     * Null until a value is stored.
     */
    public String getRegId() {
        return prefs.getString(KEY_REG_ID, null);
    }

    public void setRegId(String regId) {
        put(KEY_REG_ID, regId);
    }

    public String getUserMobileNumber() {
        return prefs.getString(KEY_MOBILE_NUMBER, null);
    }

    public void setUserMobileNumber(String number) {
        put(KEY_MOBILE_NUMBER, number);
    }

    public String getPassword() {
        return prefs.getString(KEY_PASSWORD, null);
    }

    public void setUserPassword(String password) {
        put(KEY_PASSWORD, password);
    }

    public String getCountryCode() {
        return prefs.getString(KEY_COUNTRY_CODE, null);
    }

    public void setUserCountryCode(String countryCode) {
        put(KEY_COUNTRY_CODE, countryCode);
    }

    public String getUserName() {
        return prefs.getString(KEY_NAME, null);
    }

    public void setUserName(String name) {
        put(KEY_NAME, name);
    }

    public String getUserRefCode() {
        return prefs.getString(KEY_REF_CODE, null);
    }

    public void setUserRefCode(String refCode) {
        put(KEY_REF_CODE, refCode);
    }

    public String getUserGender() {
        return prefs.getString(KEY_GENDER, null);
    }

    public void setUserGender(String gender) {
        put(KEY_GENDER, gender);
    }

    public String getUserDOB() {
        return prefs.getString(KEY_DOB, null);
    }

    public void setUserDOB(String dob) {
        put(KEY_DOB, dob);
    }

    public String getUserStatus() {
        return prefs.getString(KEY_STATUS, null);
    }

    public void setUserStatus(String status) {
        put(KEY_STATUS, status);
    }

    /**
     * Credits default to 0 before the first save.
     */
    public int getUserCredits() {
        return prefs.getInt(KEY_CREDITS, 0);
    }

    public void setUserCredits(int credits) {
        put(KEY_CREDITS, credits);
    }

    public void setToken(String token) {
        put(KEY_TOKEN, token);
    }

    public boolean isTokenSynced() {
        return prefs.getBoolean(KEY_TOKEN_SYNCED, false);
    }

    public void setKeyTokenSynced(boolean synced) {
        put(KEY_TOKEN_SYNCED, synced);
    }

    public boolean isProfileSynced() {
        return prefs.getBoolean(KEY_PROFILE_SYNCED, false);
    }

    public void setKeyProfileSynced(boolean synced) {
        put(KEY_PROFILE_SYNCED, synced);
    }

    public boolean isProfileSet() {
        return prefs.getBoolean(KEY_PROFILE_SET, false);
    }

    /**
     * A version of 0 means no effects have been stored yet, so any positive version from elsewhere
     * compares higher.
     */
    public int getEffectsVersion() {
        return prefs.getInt(KEY_EFFECTS_VERSION, 0);
    }

    public void setEffectsVersion(int version) {
        put(KEY_EFFECTS_VERSION, version);
    }

    /**
     * Null means the effects were never saved; FunCallActivity indexes this list directly, so it
     * must be stored before a background pick.
     */
    public ArrayList<EffectsItem> getEffects() {
        String json = prefs.getString(KEY_EFFECTS, null);
        if (json == null)
            return null;
        // The TypeToken keeps the element type, so Gson builds EffectsItem objects and not generic
        // maps.
        return new Gson().fromJson(json, new TypeToken<ArrayList<EffectsItem>>() {
        }.getType());
    }

    public void setEffects(ArrayList<EffectsItem> effects) {
        // Saves the whole list as one JSON string, so each save replaces the earlier list.
        put(KEY_EFFECTS, new Gson().toJson(effects));
    }

    public int getContestStatus() {
        return prefs.getInt(KEY_CONTEST_STATUS, 0);
    }

    public void setContestStatus(int status) {
        put(KEY_CONTEST_STATUS, status);
    }

    public String getContestDetails() {
        return prefs.getString(KEY_CONTEST_DETAILS, null);
    }

    public void setContestDetails(String details) {
        put(KEY_CONTEST_DETAILS, details);
    }

    public int getSubmitRecordingStatusForContest() {
        return prefs.getInt(KEY_SUBMIT_STATUS, 0);
    }

    public void setSubmitRecordingStatusForContest(int status) {
        put(KEY_SUBMIT_STATUS, status);
    }

    public int getPopUpBannerVersion() {
        return prefs.getInt(KEY_POPUP_BANNER_VERSION, 0);
    }

    public void setPopUpBannerVersion(int version) {
        put(KEY_POPUP_BANNER_VERSION, version);
    }

    public String getPopUpBannerImageName() {
        return prefs.getString(KEY_POPUP_BANNER_IMAGE, null);
    }

    public void setPopUpBannerImageName(String name) {
        put(KEY_POPUP_BANNER_IMAGE, name);
    }

    /**
     * Stored as an int, not a boolean, so callers compare it with a number.
     */
    public int getPopUpBannerIsEnabled() {
        return prefs.getInt(KEY_POPUP_BANNER_ENABLED, 0);
    }

    public void setPopUpBannerIsEnabled(int enabled) {
        put(KEY_POPUP_BANNER_ENABLED, enabled);
    }

    /**
     * Falls back to "en" when no language has been chosen.
     */
    public String getLanguageLocale() {
        return prefs.getString(KEY_LANGUAGE, "en");
    }

    public void setLanguageLocale(String language) {
        put(KEY_LANGUAGE, language);
    }

    /**
     * 0 until the first saved category version.
     */
    public int getCategoryVersion() {
        return prefs.getInt(KEY_CATEGORY_VERSION, 0);
    }

    public void setCategoryVersion(int version) {
        put(KEY_CATEGORY_VERSION, version);
    }

    public int getLibraryImagesVersion() {
        return prefs.getInt(KEY_LIBRARY_IMAGES_VERSION, 0);
    }

    public void setLibraryImagesVersion(int version) {
        put(KEY_LIBRARY_IMAGES_VERSION, version);
    }

    /**
     * Kept as a raw string; parsing it is left to the caller.
     */
    public String getTimelineData() {
        return prefs.getString(KEY_TIMELINE_DATA, null);
    }

    public void setTimelineData(String data) {
        put(KEY_TIMELINE_DATA, data);
    }
}
