/*
 * Sets up process-wide state for the app and keeps it in public static fields that other classes
 * read and write. Android calls attachBaseContext first, which builds the LocaleManager and wraps
 * the base context with it. onCreate then stores the analytics instance and the application
 * context, starts SIP setup only when stored prefs report a login, and starts network monitoring.
 * The call, registration, status and session fields start empty, null or false and are not set
 * here. logLocales writes the locale seen at three resource levels to the log so they can be
 * compared.
 */
package com.valnovio.voicefun;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.Log;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.CategoryParser;
import com.valnovio.voicefun.utils.LocaleManager;
import com.valnovio.voicefun.utils.NetworkChangeMonitor;
import com.valnovio.voicefun.utils.SipAccountManager;

import java.util.Locale;

import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.app.MyApp;
import org.pjsip.pjsua2.app.MyCall;
import org.pjsip.pjsua2.pjsip_status_code;

public class VoiceFunApplication extends Application {

    public static String logTag = "VFUN_2_0_LOG_TAG";
    /**
     * Null until onCreate runs, so getContext returns null to anything that asks earlier,
     * including code run from attachBaseContext.
     */
    public static Context appContext;
    public static FirebaseAnalytics analytics;

    public static boolean isRegistered = false;
    public static MyApp sipApp = null;
    public static MyCall activeCall = null;
    public static MyCall liveCall = null;
    public static String lastNetworkExtraInfo = "";
    public static CallInfo callInfo = null;

    public VoiceFunApplication() {
        super();
    }

    public static Context getContext() {
        return appContext;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        analytics = FirebaseAnalytics.getInstance(this);
        appContext = this;

        String locale = appContext.getResources().getConfiguration().locale.getDisplayName();

        Log.i(logTag, "Primary Locale:- " + locale);

        AppPrefs prefs = AppPrefs.getInstance(this);
        // SIP setup is skipped when no login is stored; otherwise it is built from the saved
        // mobile number and password.
        if (prefs.isLoggedIn()) {
            SipAccountManager sipAccountManager = new SipAccountManager(prefs.getUserMobileNumber(), prefs.getPassword(), this);
            sipAccountManager.initPjsip();
        }

        //Start network change monitoring
        NetworkChangeMonitor.monitorNetwork(VoiceFunApplication.this);
    }
    /* Updating Context to handle locale changes */

    public static String lastStatus = "";
    public static pjsip_status_code statusCode;
    public static String userNumber = null;
    public static String sessionToken = null;
    public static LocaleManager localeHelper;
    public static boolean registrationSucceeded = false;

    public static String registrationStatus;

    @Override
    protected void attachBaseContext(Context base) {
        // Runs before onCreate, so appContext is still null here; the helper is kept in a static
        // field because onConfigurationChanged reuses it later.
        localeHelper = new LocaleManager(base);
        super.attachBaseContext(localeHelper.wrapContext(base));
        Log.d(VoiceFunApplication.logTag,"attachBaseContext");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        super.onConfigurationChanged(newConfig);
        localeHelper.wrapContext(this);
        Log.d(VoiceFunApplication.logTag,"onConfigurationChanged: " + newConfig.locale.getLanguage());
    }

    /* Logging locale info */

    public static boolean showSessionPopup = false;

    /**
     * Logs top-level, application and activity resources plus Locale.getDefault side by side, so a
     * mismatch between them shows up in one place.
     */
    public static void logLocales(Activity activity) {
        logLocale( "Top level  ", CategoryParser.getTopLevelResources(activity));
        logLocale( "Application  ", VoiceFunApplication.getContext().getResources());
        logLocale( "Activity  ", activity.getResources());

        // Log using default Locale static method
        Locale defaultLocale = Locale.getDefault();
        String lang = defaultLocale.getLanguage();
        Log.i(VoiceFunApplication.logTag, String.format("Locale.getDefault() - %s", lang));
    }

    private static void logLocale(final String label, final Resources res) {
        final Locale loc = LocaleManager.currentLocale(res);
        Log.i(VoiceFunApplication.logTag, label  + CategoryParser.describeResources(res) + String.format(" - %s", loc.getLanguage()));
    }
}
