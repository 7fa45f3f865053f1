/*
 * Walks a new user through number entry and OTP verification against a stub backend so the profile
 * set-up screen is opened with the intent the app itself builds, then tests that screen. The test
 * checks the screen's client-side and server-side name checks and what a successful save leaves
 * behind. A successful save should store the server's answer in prefs, send a particular form and
 * move on to the next screen. Each step waits on the previous one's asynchronous result before it
 * taps anything further.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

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

import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetProfileActivityTest {

    /**
     * Started before each test and stopped after it; its recorded requests are what the form
     * assertions read.
     */
    private StubBackend backend;
    private Application app;
    private AppPrefs prefs;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Polled for the login state and read for what the screens saved.
        prefs = AppPrefs.getInstance(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Runs pending main-looper work so the dialog opened by the last click is actually showing. It
     * then taps the positive button of the last showing AlertDialog in the shown list, because
     * later entries overwrite earlier ones in the loop.
     */
    private static void confirm() {
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing())
                shown = (AlertDialog) dialog;
        shown.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    /**
     * The one-element array lets the lambda store the intent it polled. getNextStartedActivity
     * removes what it returns, so each started screen is handed out once.
     */
    private Intent waitForNextActivity() {
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** A new user registers and types the OTP; returns the profile set-up screen that follows. */
    private SetProfileActivity profileSetUpOfANewUser(String number) {
        EnterNumberActivity numberScreen = Robolectric.buildActivity(EnterNumberActivity.class).setup().get();
        // The number screen opens a dialog on start; dismissing it first keeps confirm() from
        // finding the wrong dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNotNow).performClick();
        ((EditText) numberScreen.findViewById(R.id.mobileNumber)).setText(number);
        numberScreen.findViewById(R.id.checkBoxTAndC).performClick();
        numberScreen.findViewById(R.id.btnRegister).performClick();
        // Register asks for confirmation; accepting it sends the registration, and only then is
        // the OTP screen started.
        confirm();
        VerifyOTPActivity otpScreen = Robolectric.buildActivity(VerifyOTPActivity.class, waitForNextActivity()).setup().get();
        ((EditText) otpScreen.findViewById(R.id.otp)).setText(backend.otpFor("+91", number));
        // Setting the OTP text with no button tap is enough to verify it. Login is saved
        // asynchronously, so it is polled before the success dialog is accepted.
        TestSupport.waitFor(() -> prefs.isLoggedIn());
        confirm();
        return Robolectric.buildActivity(SetProfileActivity.class, waitForNextActivity()).setup().get();
    }

    @Test
    public void theNameIsRequiredAndTheServersReferralCodeIsSaved() {
        SetProfileActivity activity = profileSetUpOfANewUser("9876543210");
        EditText name = activity.findViewById(R.id.editTextName);

        // With an empty name the click only sets a field error and starts nothing.
        activity.findViewById(R.id.buttonNext).performClick();
        assertEquals("Name cannot be left empty!", name.getError().toString());
        // Spaces pass the client check, so the request is sent and the server's refusal shows the
        // generic HTTP error text instead.
        name.setText("   ");
        activity.findViewById(R.id.buttonNext).performClick();
        TestSupport.waitFor(() -> TestSupport.screenText(activity).contains(activity.getString(R.string.http_error_msg)));
        // The failed save must not move on to another screen.
        assertNull(shadowOf(app).getNextStartedActivity());

        name.setText("Kiran Rao");
        ((EditText) activity.findViewById(R.id.editTextRefCode)).setText("ASHA900001");
        activity.findViewById(R.id.buttonNext).performClick();
        Intent next = waitForNextActivity();

        assertEquals(InitializingActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals("Kiran Rao", prefs.getUserName());
        // The saved referral code is the one the server returned, not the one typed into the form.
        assertEquals("KIRA1001", prefs.getUserRefCode());
        List<StubBackend.Request> requests = backend.requests();
        // The save is the last request made, so it is read from the end of the list.
        StubBackend.Request setProfile = requests.get(requests.size() - 1);
        assertEquals("/vfn_setProfile", setProfile.path);
        Map<String, String> form = setProfile.form();
        assertEquals("Kiran Rao", form.get("NAME"));
        assertEquals("ASHA900001", form.get("REF_CODE"));
        assertEquals("vfn001001", form.get("REG_ID"));
        assertEquals("v2", form.get("VERSION"));
    }
}
