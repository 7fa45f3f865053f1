/*
 * Helpers for the Robolectric tests. startBackend wires the app to a fresh StubBackend, logIn
 * fills AppPrefs like a finished login, and waitFor and finishRequests pump the main looper until
 * background work and its callbacks are done. screenText, wholeOnScreen and saveScreen read what
 * an activity shows. Tests start the backend in setup, call finishRequests before stopping it, and
 * use waitFor wherever a result arrives from another thread.
 */
package com.valnovio.voicefun;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.robolectric.Shadows.shadowOf;

/** Shared by the tests and the start: the stub backend, waiting for the app, and reading screens. */
public class TestSupport {

    /**
     * Starts the stub backend and points every base URL of the app at it. Also points the statics
     * that outlive a test (FileUtils' context, FileProvider's roots) at this test's application.
     */
    public static StubBackend startBackend() {
        ReflectionHelpers.setStaticField(FileUtils.class, "appContext", RuntimeEnvironment.getApplication());
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        StubBackend backend = StubBackend.start();
        // All six base URLs go to the one backend, so whichever base a request is built on, it
        // lands there and is recorded.
        ApiUrls.demoBaseUrl = backend.url();
        ApiUrls.paymentBaseUrl = backend.url();
        ApiUrls.timelineBaseUrl = backend.url();
        ApiUrls.voicefunBaseUrl = backend.url();
        ApiUrls.localBaseUrl = backend.url();
        ApiUrls.devBaseUrl = backend.url();
        return backend;
    }

    /** Runs the main looper until the condition holds: requests and downloads finish on other threads. */
    public static void waitFor(Callable<Boolean> condition) {
        // A fixed 15 s deadline; the condition is checked before each pass, so one that already
        // holds costs no waiting.
        long end = System.currentTimeMillis() + 15000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end)
                    throw new AssertionError("timed out waiting");
                // Each pass runs what background threads have posted to the main looper, then
                // sleeps 20 ms so those threads can progress.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(20);
            }
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // One last idle runs callbacks queued at the moment the condition turned true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A logged-in seed user, as VerifyOTPActivity leaves the prefs. */
    public static AppPrefs logIn(String regId, String name, String number) {
        AppPrefs prefs = AppPrefs.getInstance(RuntimeEnvironment.getApplication());
        prefs.setLoggedIn(true);
        prefs.setRegId(regId);
        prefs.setUserName(name);
        prefs.setUserMobileNumber(number);
        // The country code is always +91 here, whatever number is passed.
        prefs.setUserCountryCode("+91");
        return prefs;
    }

    /**
     * Requests and downloads run one after another on AsyncTask's serial executor, and their
     * callbacks may queue more; three rounds see them all answered.
     */
    public static void finishRequests() {
        for (int round = 0; round < 3; round++) {
            AtomicBoolean done = new AtomicBoolean();
            // The serial executor runs tasks in submission order, so this marker runs only after
            // every request queued before it; waitFor also pumps the main looper so their results
            // are delivered.
            AsyncTask.SERIAL_EXECUTOR.execute(() -> done.set(true));
            waitFor(done::get);
        }
    }

    /** The text of every visible TextView (buttons and fields included), one per line. */
    public static String screenText(Activity activity) {
        StringBuilder text = new StringBuilder();
        collectText(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void collectText(View view, StringBuilder text) {
        // A view that is not VISIBLE hides its whole subtree, so its children are skipped too.
        if (view.getVisibility() != View.VISIBLE)
            return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0)
            text.append(((TextView) view).getText()).append('\n');
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                collectText(((ViewGroup) view).getChildAt(i), text);
    }

    /** Whether the whole view shows inside its window, nothing of it cut off. */
    public static boolean wholeOnScreen(View view) {
        Rect shown = new Rect();
        // getGlobalVisibleRect returns false when no part shows; otherwise the visible rectangle
        // must match the view's full size, so any clipping fails the check.
        return view.getGlobalVisibleRect(shown) && shown.width() == view.getWidth() && shown.height() == view.getHeight();
    }

    /** Draws the activity's window into target/screens/<name>.png. */
    public static void saveScreen(Activity activity, String name) throws IOException {
        View view = activity.getWindow().getDecorView();
        // The decor view must already be laid out, since a bitmap cannot be made with zero width
        // or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // The path is relative to the working directory; mkdirs leaves an existing folder alone,
        // and a file with the same name is overwritten.
        File dir = new File("target/screens");
        dir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, name + ".png"))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
