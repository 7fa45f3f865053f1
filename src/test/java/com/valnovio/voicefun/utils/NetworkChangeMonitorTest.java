/*
 * Checks that the app registers its SIP account again when a network becomes available.
 * InitializingActivity is started for a logged-in user so that the first registration happens, and
 * the status it leaves is then cleared. Next, every NetworkCallback the app registered with the
 * ConnectivityManager is called, as the system would do when a network comes up. If the status is
 * set again afterwards, the callback led to a new registration.
 */
package com.valnovio.voicefun.utils;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;

import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.ui.activities.InitializingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NetworkChangeMonitorTest {

    private StubBackend backend;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void aNetworkComingUpRegistersTheSipAccountAgain() {
        Application app = RuntimeEnvironment.getApplication();
        // Static SIP state lives on between tests in the same JVM, so it is cleared here to get a
        // first registration.
        VoiceFunApplication.sipApp = null;
        VoiceFunApplication.activeCall = null;
        AppPrefs prefs = AppPrefs.getInstance(app);
        prefs.setLoggedIn(true);
        prefs.setRegId("vfn900003");
        prefs.setUserMobileNumber("9000000003");
        prefs.setUserPassword("77c01d");
        Robolectric.buildActivity(InitializingActivity.class).setup();
        assertEquals("Registration successful", VoiceFunApplication.registrationStatus);
        // Cleared so the last check can only pass after a new registration.
        VoiceFunApplication.registrationStatus = null;

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Calls onAvailable on every callback the app registered, as the system does when a
        // network comes up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(cm).getNetworkCallbacks())
            callback.onAvailable(cm.getActiveNetwork());

        assertEquals("Registration successful", VoiceFunApplication.registrationStatus);
    }
}
