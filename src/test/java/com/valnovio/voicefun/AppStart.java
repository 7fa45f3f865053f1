/*
 * Walks the app's real start-up flow under Robolectric against the stub backend. The launcher
 * activity is resolved from the manifest, built and set up, and each activity it then starts is
 * built in turn. Every screen's visible text is printed and its drawing saved as a numbered PNG,
 * up to ten screens or until no further activity starts. The backend is stopped even if a step
 * fails.
 */
package com.valnovio.voicefun;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.valnovio.voicefun.stub.StubBackend;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start (README): starts the stub backend, launches the launcher activity of the
 * manifest under Robolectric, follows each activity it starts, and prints and saves each screen.
 * Its name keeps it out of the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    @Test
    public void start() throws Exception {
        StubBackend backend = TestSupport.startBackend();
        try {
            Application app = RuntimeEnvironment.getApplication();
            Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setPackage(app.getPackageName());
            ResolveInfo launcher = app.getPackageManager().resolveActivity(intent, 0);
            intent.setClassName(app, launcher.activityInfo.name);
            // Ten screens bound the walk in case activities keep starting one another.
            for (int screen = 1; intent != null && screen <= 10; screen++) {
                Activity activity = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                        .setup().get();
                // Half a second of main-looper time lets posted work settle before the screen is
                // read and drawn.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                String name = activity.getClass().getSimpleName();
                System.out.println("=== Screen " + screen + ": " + name);
                System.out.print(TestSupport.screenText(activity));
                TestSupport.saveScreen(activity, screen + "-" + name);
                // Two more seconds give delayed work a chance to start the next activity;
                // getNextStartedActivity returns null when none did, which ends the loop.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
                intent = shadowOf(app).getNextStartedActivity();
            }
        } finally {
            backend.stop();
        }
    }
}
