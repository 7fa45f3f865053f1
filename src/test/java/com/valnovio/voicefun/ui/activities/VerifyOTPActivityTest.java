/*
 * Registers a number on the number entry screen and opens the OTP screen with the intent it
 * started for a result, then tests verification against the stub backend. The OTP can arrive by
 * typing or by an SMS retriever broadcast, and the tests cover both. They also cover blank and
 * wrong codes, and resend by SMS or call with its cooldown. Editing the number should send the old
 * number back so the next registration carries it. Shared fields keep both screens reachable, so a
 * result can be passed back and the OTP screen's lifecycle can be driven. acceptSuccess asserts on
 * the session state a successful login leaves.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.common.api.Status;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VerifyOTPActivityTest {

    private StubBackend backend;
    private Application app;
    private AppPrefs prefs;
    /**
     * Kept so a result from the OTP screen can be delivered back to it.
     */
    private EnterNumberActivity numberScreen;
    /**
     * The controller, not just the activity, so a test can pause, stop and destroy the screen.
     */
    private ActivityController<VerifyOTPActivity> otpScreen;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        prefs = AppPrefs.getInstance(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /** Registers the +91 number on the number entry screen and opens the OTP screen it starts. */
    private VerifyOTPActivity otpScreenFor(String number) {
        numberScreen = Robolectric.buildActivity(EnterNumberActivity.class).setup().get();
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNotNow).performClick();
        register(number);
        ShadowActivity.IntentForResult verify = shadowOf(numberScreen).getNextStartedActivityForResult();
        // The OTP screen is started for a result, which the edit-number test relies on.
        assertEquals(7, verify.requestCode);
        // Clears the application's list of started screens so later lookups only see what the OTP
        // screen starts.
        shadowOf(app).clearNextStartedActivities();
        otpScreen = Robolectric.buildActivity(VerifyOTPActivity.class, verify.intent).setup();
        return otpScreen.get();
    }

    private void register(String number) {
        ((EditText) numberScreen.findViewById(R.id.mobileNumber)).setText(number);
        numberScreen.findViewById(R.id.checkBoxTAndC).performClick();
        numberScreen.findViewById(R.id.btnRegister).performClick();
        // Lets the confirmation dialog show before it is accepted.
        shadowOf(Looper.getMainLooper()).idle();
        shownAlert().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Registration answers asynchronously; the OTP screen is only started once it succeeds.
        TestSupport.waitFor(() -> shadowOf(numberScreen).peekNextStartedActivityForResult() != null);
    }

    /**
     * The app's own dialog on top. Without Google Play services (Robolectric has none) the SMS
     * retriever's client also shows the framework's error dialog, at its own time.
     */
    private static AlertDialog shownAlert() {
        AlertDialog shown = null;
        // The last showing AlertDialog in the list wins, which is the app's dialog on top.
        for (Dialog dialog : ShadowDialog.getShownDialogs())
            if (dialog instanceof AlertDialog && dialog.isShowing())
                shown = (AlertDialog) dialog;
        return shown;
    }

    /**
     * Appends one character at a time, as typing would, so the screen reacts to each change and
     * can submit the full code by itself.
     */
    private static void type(EditText field, String text) {
        for (char c : text.toCharArray())
            field.append(String.valueOf(c));
    }

    private List<StubBackend.Request> requestsTo(String path) {
        List<StubBackend.Request> matching = backend.requests();
        // Keeps only the requests with the given path, in the order they were made.
        matching.removeIf(r -> !r.path.equals(path));
        return matching;
    }

    /** Waits for the success dialog, checks its text, taps Ok and returns the screen started next. */
    private Intent acceptSuccess(VerifyOTPActivity activity) {
        TestSupport.waitFor(() -> prefs.isLoggedIn());
        AlertDialog dialog = shownAlert();
        assertEquals(activity.getString(R.string.otp_validation_onsuccess_message) + "!",
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(app).getNextStartedActivity();
        // The next screen starts a new task and clears the old one, so back cannot return to the
        // login screens.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, next.getFlags());
        return next;
    }

    @Test
    public void typedOtpOfANewUserSavesTheSessionAndOpensProfileSetUp() {
        VerifyOTPActivity activity = otpScreenFor("9876543210");
        // Opening the screen shows no toast.
        assertNull(ShadowToast.getTextOfLatestToast());
        assertTrue(TestSupport.screenText(activity).contains("+91 9876543210"));

        type((EditText) activity.findViewById(R.id.otp), backend.otpFor("+91", "9876543210"));
        Intent next = acceptSuccess(activity);

        assertEquals(SetProfileActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("vfn001001", prefs.getRegId());
        assertEquals("9876543210", prefs.getUserMobileNumber());
        assertEquals("+91", prefs.getCountryCode());
        // Login also stores a non-empty password.
        assertFalse(prefs.getPassword().isEmpty());
        // A new user's login also sets up the default library image and two categories in the
        // database.
        assertTrue(new File(FileUtils.getLibraryImagesDirectory(), "default.jpg").exists());
        assertEquals(2, new MainDatabaseHelper(app).getCategories(false).size());
        // Leaving the screen with no resend timer made.
        otpScreen.pause().stop().destroy();
    }

    @Test
    public void otpReadFromTheSmsLogsInAnExistingUser() {
        otpScreenFor("9000000001");

        // Delivers the code the way the SMS retriever would, with a success status and the code
        // inside the message text.
        app.sendBroadcast(new Intent(SmsRetriever.SMS_RETRIEVED_ACTION)
                .putExtra(SmsRetriever.EXTRA_STATUS, new Status(CommonStatusCodes.SUCCESS))
                .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, "<#> Your VoiceFun code is "
                        + backend.otpFor("+91", "9000000001") + "\nFA+9qCX9VSu"));
        Intent next = acceptSuccess(otpScreen.get());

        // An existing user skips profile set-up and gets the saved name and referral code.
        assertEquals(InitializingActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("vfn900001", prefs.getRegId());
        assertEquals("Asha", prefs.getUserName());
        assertEquals("ASHA900001", prefs.getUserRefCode());
    }

    @Test
    public void aBlankOrWrongOtpIsRefusedAndTheScreenSaysSo() {
        VerifyOTPActivity activity = otpScreenFor("9876543210");
        EditText otp = activity.findViewById(R.id.otp);

        // A blank code is refused on the client with a field error.
        activity.findViewById(R.id.next).performClick();
        assertEquals("OTP cannot be blank!", otp.getError().toString());
        // Three digits are not a full code, so nothing is sent even after pending work runs.
        type(otp, backend.otpFor("+91", "9876543210").substring(0, 3));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(requestsTo("/vfn_verifyOTP").isEmpty());

        // Tapping next with the partial code sends one verification, and the server's refusal
        // shows as a field error.
        activity.findViewById(R.id.next).performClick();
        TestSupport.waitFor(() -> otp.getError() != null && otp.getError().toString().equals("Wrong OTP!"));
        assertEquals(1, requestsTo("/vfn_verifyOTP").size());
        assertFalse(prefs.isLoggedIn());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void resendBySmsOrCallWaitsOutTheCooldown() {
        VerifyOTPActivity activity = otpScreenFor("9876543210");
        View sms = activity.findViewById(R.id.resendOtp);
        View call = activity.findViewById(R.id.textViewResendOtpCall);
        TextView smsTimer = activity.findViewById(R.id.textViewResendSMSTimer);

        // A resend by SMS disables both resend options until the cooldown ends.
        sms.performClick();
        TestSupport.waitFor(() -> requestsTo("/vfn_resendOTP").size() == 1);
        assertEquals("sms", requestsTo("/vfn_resendOTP").get(0).form().get("VIA"));
        assertFalse(sms.isEnabled() || call.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(View.VISIBLE, smsTimer.getVisibility());
        // Five seconds in, the timer reads 10s, so the cooldown lasts fifteen seconds.
        assertEquals("10s", smsTimer.getText().toString());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        // After fifteen seconds both options are enabled again and the timer is hidden.
        assertTrue(sms.isEnabled() && call.isEnabled());
        assertEquals(View.GONE, smsTimer.getVisibility());
        call.performClick();
        TestSupport.waitFor(() -> requestsTo("/vfn_resendOTP").size() == 2);
        assertEquals("call", requestsTo("/vfn_resendOTP").get(1).form().get("VIA"));

        type((EditText) activity.findViewById(R.id.otp), backend.otpFor("+91", "9876543210"));
        // Resending does not stop the code from being verified.
        assertEquals(SetProfileActivity.class.getName(), acceptSuccess(activity).getComponent().getClassName());
    }

    @Test
    public void editNumberGoesBackWithTheOldNumberWhichTheNextRegistrationReplaces() {
        VerifyOTPActivity activity = otpScreenFor("9876543210");

        // Editing the number finishes the OTP screen with a result.
        activity.findViewById(R.id.editPhone).performClick();
        assertTrue(activity.isFinishing());
        // Robolectric does not pass the result back by itself, so it is handed to the number
        // screen here.
        shadowOf(numberScreen).receiveResult(new Intent(numberScreen, VerifyOTPActivity.class),
                shadowOf(activity).getResultCode(), shadowOf(activity).getResultIntent());
        register("9876500000");

        // The second registration sends the old number and country code with the new number.
        StubBackend.Request second = requestsTo("/vfn_register").get(1);
        assertEquals("9876500000", second.form().get("NUMBER"));
        assertEquals("9876543210", second.form().get("OLD_NUMBER"));
        assertEquals("+91", second.form().get("OLD_COUNTRY_CODE"));
    }
}
