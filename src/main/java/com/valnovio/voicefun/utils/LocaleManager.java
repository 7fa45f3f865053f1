/*
 * Stores the user's chosen language in AppPrefs and builds a Context whose resources use that
 * language. wrapContext applies the saved choice, while applyLanguage saves a new one first and
 * then applies it. Both go through updateLocale, and callers must use the Context it returns from
 * then on.
 */
package com.valnovio.voicefun.utils;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;

import java.util.Locale;

public class LocaleManager {

    private final AppPrefs preferences;

    public LocaleManager(Context context) {
        preferences = AppPrefs.getInstance(context);
    }

    public Context wrapContext(Context context) {
        return updateLocale(context, getLanguage());
    }

    /**
     * @param context  context
     * @param language new Locale to be set
     * @return context
     */
    public Context applyLanguage(Context context, String language) {
        // Saving before updating means the next wrapContext call, for example on a recreated
        // activity, picks up the same language.
        saveLanguage(language);
        return updateLocale(context, language);
    }


    /**
     * Get Language Locale
     *
     * @return saved language
     */
    public String getLanguage() {
        return preferences.getLanguageLocale();
    }


    @SuppressLint("ApplySharedPref")
    private void saveLanguage(String language) {
        preferences.setLanguageLocale(language);
    }

    private Context updateLocale(Context context, String localeToSwitchTo) {
        // The stored string becomes the Locale's language, so "hi" gives a Hindi locale with no
        // country. setDefault also changes the default locale for the whole process.
        Locale locale = new Locale(localeToSwitchTo);
        Locale.setDefault(locale);

        Resources resources = context.getResources();
        Configuration configuration = new Configuration(resources.getConfiguration());
        // From API 17 a new Context with the changed configuration is returned and the old one is
        // left alone. Below that the shared Resources are changed in place and the same Context
        // comes back.
        if (ActivityUtils.isApiLevelAtLeast(Build.VERSION_CODES.JELLY_BEAN_MR1)) {
            configuration.setLocale(locale);
            context = context.createConfigurationContext(configuration);
        } else {
            configuration.locale = locale;
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return context;
    }

    public static Locale currentLocale(Resources resourcePack) {
        Configuration configuration = resourcePack.getConfiguration();
        // From API 24 a configuration holds a list of locales and the first entry is the one in
        // use. Older versions have only the single locale field.
        return ActivityUtils.isApiLevelAtLeast(Build.VERSION_CODES.N) ? configuration.getLocales().get(0) : configuration.locale;
    }
}
