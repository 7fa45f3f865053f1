/*
 * Base for the app's screens: the base context is swapped for one wrapped by the locale helper,
 * then each screen gets the shared ActivityUtils setup once it is created.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;

import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.utils.ActivityUtils;

public class BaseActivity extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {
        // This has to happen in attachBaseContext, before any resources are read, so that strings
        // and layouts use the wrapped context.
        super.attachBaseContext(VoiceFunApplication.localeHelper.wrapContext(newBase));
        Log.d(VoiceFunApplication.logTag, "attachBaseContext");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityUtils.setup(this);
    }
}
