/*
 * Checks the language picker on its two routes. On first run, the splash screen leads to the
 * picker, and the choice is saved as a locale before number entry opens in that language. From
 * Home's settings, a new choice restarts Home in a fresh task. It also checks that a recycled grid
 * cell is fully rebound. Each test runs against a stub backend that is started before it and
 * stopped after it, and the `choose` helper must run while the notice dialog is still the latest
 * one shown.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LanguageSelectionActivityTest {

    /**
     * Started fresh for every test so that requests and stored data from one test cannot leak into
     * the next.
     */
    private StubBackend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Dismisses the "India only" notice and taps the language at this grid position. */
    private void choose(LanguageSelectionActivity languages, int position) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        GridView grid = languages.findViewById(R.id.languageItemGridView);
        // Runs the main-thread work queued by the dialog dismissal and the grid layout first, so
        // that `getChildAt(position)` returns a laid-out cell.
        shadowOf(Looper.getMainLooper()).idle();
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    @Test
    public void firstRunChoiceIsSavedAndNumberEntryComesInThatLanguage() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Until the server's effects catalogue is fetched (after login), the bundled one is used.
        assertEquals("/effects/201.wav", AppPrefs.getInstance(app).getEffects().get(2).getWav__urls().get(0));
        // One second of looper time lets the splash screen's queued work run; the next started
        // activity it leaves behind is the language picker.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        LanguageSelectionActivity languages = Robolectric.buildActivity(LanguageSelectionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();

        // Grid position 1 is Hindi, so the stored locale becomes "hi".
        choose(languages, 1);

        assertEquals("hi", AppPrefs.getInstance(app).getLanguageLocale());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(EnterNumberActivity.class.getName(), next.getComponent().getClassName());
        EnterNumberActivity enterNumber = Robolectric.buildActivity(EnterNumberActivity.class, next).setup().get();
        // The whole screen text doubles as the failure message, so a wrong-language screen shows
        // what it rendered.
        assertTrue(TestSupport.screenText(enterNumber), TestSupport.screenText(enterNumber).contains("मैं इनसे सहमत हूँ:"));
    }

    @Test
    public void changingTheLanguageFromHomeRestartsHomeInIt() {
        AppPrefs prefs = TestSupport.logIn("vfn900001", "Asha", "9000000001");
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

        // The settings menu item is the route from Home back to the language picker.
        shadowOf(home).clickMenuItem(R.id.action_settings);
        LanguageSelectionActivity languages = Robolectric.buildActivity(LanguageSelectionActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Grid position 2 is Bengali, so the stored locale becomes "bn".
        choose(languages, 2);

        assertEquals("bn", prefs.getLanguageLocale());
        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), next.getComponent().getClassName());
        // The flags are compared exactly, so any extra flag fails the test; clearing the task
        // means no old Home stays behind in the previous language.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        HomeScreenActivity restarted = Robolectric.buildActivity(HomeScreenActivity.class, next).setup().get();
        assertTrue(TestSupport.screenText(restarted).contains("প্রোফাইল"));
    }

    @Test
    public void aCellTheGridReusesShowsItsNewLanguage() {
        GridView grid = Robolectric.buildActivity(LanguageSelectionActivity.class).setup().get()
                .findViewById(R.id.languageItemGridView);
        // A scrolling grid hands the cell of one position back for another.
        View cell = grid.getAdapter().getView(2, grid.getChildAt(0), grid);
        assertEquals("Bengali", ((TextView) cell.findViewById(R.id.languageNameTextView)).getText().toString());
        ImageView image = cell.findViewById(R.id.alphabetImageView);
        assertEquals(R.drawable.bengali, shadowOf(image.getDrawable()).getCreatedFromResId());
        // The image's own background and its parent layout's background must both take position
        // 2's colour, not only the text and drawable.
        assertEquals(Color.parseColor("#efc418"), ((ColorDrawable) image.getBackground()).getColor());
        assertEquals(Color.parseColor("#efc418"),
                ((ColorDrawable) cell.findViewById(R.id.parentOfImageLinearLayout).getBackground()).getColor());
    }
}
