/*
 * Starts the stub backend and logs a user in before each test, then checks the contest hub and the
 * contest rules screen. The hub test first copies a sample picture to the profile picture path, so
 * the hub shows it and writes a share thumbnail. tearDown deletes that file so later tests see no
 * profile picture. open clicks a view and returns the intent the click started, so each shortcut
 * is checked by target class and extras. The rules test waits until the backend's answer is on
 * screen before reading it.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The contest hub (reached from the home banner or popup, issue 4) and the contest rules. */
@RunWith(RobolectricTestRunner.class)
public class ContestHomeScreenActivityTest {

    private StubBackend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn("vfn900002", "Ravi", "9000000002");
    }

    @After
    public void tearDown() {
        backend.stop();
        new File(FileUtils.getUserProfilePicPath()).delete();
    }

    @Test
    public void hubShowsInstructionsOwnPictureAndOpensEachShortcut() throws Exception {
        // The sample picture path is relative, so the test must run with the project root as
        // working directory.
        Files.copy(new File("stubs/backend/data/media/avatar2.jpg").toPath(),
                new File(FileUtils.getUserProfilePicPath()).toPath(), StandardCopyOption.REPLACE_EXISTING);
        ContestHomeScreenActivity hub = Robolectric.buildActivity(ContestHomeScreenActivity.class).setup().get();

        String text = TestSupport.screenText(hub);
        assertTrue(text, text.contains("Step 1\nRecord your song. You can sing for up to 2 minutes."));
        // One dot for each instruction page of the hub's pager.
        assertEquals(3, ((LinearLayout) hub.findViewById(R.id.viewPagerCountDots)).getChildCount());
        ImageView picture = hub.findViewById(R.id.myProfileImageView);
        // The shown picture is a decoded bitmap 64 pixels wide, which proves the copied file was
        // loaded rather than a placeholder.
        assertEquals(64, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // Opening the hub also writes the contest share thumbnail; the profile test later expects
        // this same file name as the share stream.
        assertTrue(new File(FileUtils.getInternalAppRootDir(), "share_rec_thumbnail_for_contest.jpg").length() > 0);

        assertEquals(ContestRulesActivity.class.getName(), open(hub, R.id.rulesTextView).getComponent().getClassName());
        assertEquals(MyRecordingActivity.class.getName(), open(hub, R.id.uploadImageView).getComponent().getClassName());
        Intent record = open(hub, R.id.recordNewImageView);
        assertEquals(RecordingForContestActivity.class.getName(), record.getComponent().getClassName());
        // A value of 1 marks the recording as being made for the contest; 0 is the fallback if the
        // extra is missing.
        assertEquals(1, record.getIntExtra("isComingFromContest", 0));
        assertEquals(LeaderBoardActivity.class.getName(), open(hub, R.id.leaderBoardImageView).getComponent().getClassName());
        Intent profile = open(hub, R.id.myProfileImageView);
        assertEquals(ContestantProfileActivity.class.getName(), profile.getComponent().getClassName());
        // The profile shortcut opens the logged-in user's own profile by registration id.
        assertEquals("vfn900002", profile.getStringExtra("CONTESTANT_ID"));
    }

    @Test
    public void rulesListTheContestsRulesNumbered() {
        ContestRulesActivity rules = Robolectric.buildActivity(ContestRulesActivity.class).setup().get();
        // Polls until the last rule appears, which means the rules request has been answered and
        // bound to the screen.
        TestSupport.waitFor(() -> TestSupport.screenText(rules).contains("Rule #5:"));

        String text = TestSupport.screenText(rules);
        assertTrue(text, text.contains("Rule #1:\nRecord a clip of at most 30 seconds with any voice effect.\nRule #2:"));
        assertTrue(text, text.contains("Rule #5:\nWinners are announced in the app after the contest ends."));
        // The rules fetch is the first request the backend logged since it started for this test.
        StubBackend.Request request = backend.requests().get(0);
        assertEquals("/vfn_getContestRules", request.path);
        assertEquals("vfn900002", request.query.get("REG_ID"));
        assertEquals("1", request.query.get("CONTEST_ID"));

        rules.findViewById(R.id.okButton).performClick();
        assertTrue(rules.isFinishing());
    }

    /**
     * getNextStartedActivity removes the intent it returns, so each call sees only the activity
     * its own click started.
     */
    private Intent open(ContestHomeScreenActivity hub, int id) {
        hub.findViewById(id).performClick();
        return shadowOf(app).getNextStartedActivity();
    }
}
