/*
 * Checks that a fresh install shows the splash screen first, moves on only after a delay and then
 * opens the language choice.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.os.Looper;

import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.stub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SplashScreenActivityTest {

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
    public void freshInstallGoesFromSplashToLanguageChoice() {
        // Creating and resuming the splash screen starts nothing yet, because the next screen is
        // launched from posted, delayed work.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // Advancing the main looper's clock by one second runs that delayed launch.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // With nothing saved yet, the language selection screen follows.
        assertEquals(LanguageSelectionActivity.class.getName(), next.getComponent().getClassName());
    }
}
