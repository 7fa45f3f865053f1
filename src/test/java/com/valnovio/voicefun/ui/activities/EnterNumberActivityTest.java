/*
 * Tests number registration on EnterNumberActivity under Robolectric, with a backend started for
 * each test. Building the screen first opens a permission explainer dialog. The helpers close it,
 * type a number, optionally tick the terms box, press register, and confirm the AlertDialog that
 * follows. Success shows as the VerifyOTPActivity intent, which appears only after the background
 * register request returns, and as the form fields the backend received. The offline test instead
 * checks that no request was made and no screen was started.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.stub.StubBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Arrays;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class EnterNumberActivityTest {

    /**
     * A fresh backend per test, so requests().get(0) is always this test's first request.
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

    /** Number entry as the user meets it, with the permission explainer closed by "Not now". */
    private EnterNumberActivity enterNumber() {
        EnterNumberActivity activity = Robolectric.buildActivity(EnterNumberActivity.class).setup().get();
        // The explainer is the latest dialog right after setup; it has to be closed before the
        // screen is used.
        ShadowDialog.getLatestDialog().findViewById(R.id.buttonNotNow).performClick();
        return activity;
    }

    /**
     * agree works by a click, which toggles the box, so calling this twice with true on the same
     * screen would untick it again.
     */
    private void typeNumber(Activity activity, String number, boolean agree) {
        ((EditText) activity.findViewById(R.id.mobileNumber)).setText(number);
        if (agree)
            activity.findViewById(R.id.checkBoxTAndC).performClick();
        // After validation passes, register opens a confirmation AlertDialog instead of sending
        // the request at once.
        activity.findViewById(R.id.btnRegister).performClick();
    }

    /**
     * The main looper is idled first so the dialog has finished showing before its positive button
     * is clicked; the dialog is returned so its message can be checked.
     */
    private AlertDialog confirm() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /**
     * Reads the standard message view of an AlertDialog.
     */
    private static String message(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private Intent waitForNextActivity() {
        // The one-element array lets the polling lambda keep the intent it pulled, because
        // getNextStartedActivity removes each intent it returns and cannot be asked twice.
        final Intent[] next = new Intent[1];
        TestSupport.waitFor(() -> (next[0] = shadowOf(app).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Wi-Fi and mobile data both down. */
    private void goOffline() {
        // Marks both Wi-Fi and mobile as disconnected and clears the active network, so a check on
        // either the active network or a single type reads offline.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        for (int type : new int[]{ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE})
            shadowOf(cm).setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, false, false));
        shadowOf(cm).setActiveNetworkInfo(null);
    }

    @Test
    public void registersTheNumberInThePickedCountryAndGoesToOtpEntry() {
        // Granted before the screen is built, so the SIM serial and device id can be read later;
        // without it, SIM_ID and IMEI are left out of the form.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        EnterNumberActivity activity = Robolectric.buildActivity(EnterNumberActivity.class).setup().get();
        TelephonyManager telephony = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
        // These are set after setup, yet they appear verbatim in the register form, so the values
        // are read at registration time rather than on creation.
        shadowOf(telephony).setSimSerialNumber("8991101200003204510");
        shadowOf(telephony).setDeviceId("356938035643809");
        Dialog explainer = ShadowDialog.getLatestDialog();
        // Allow asks for all three permissions in one request, in this order.
        explainer.findViewById(R.id.buttonAllowPermission).performClick();
        assertEquals(Arrays.asList(Manifest.permission.READ_PHONE_STATE, Manifest.permission.CALL_PHONE,
                Manifest.permission.RECORD_AUDIO), Arrays.asList(shadowOf(activity).getLastRequestedPermission().requestedPermissions));
        TextView dialCode = activity.findViewById(R.id.textViewCountryCode);
        // +91 is the preselected dial code.
        assertEquals("+91", dialCode.getText().toString());

        dialCode.performClick();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        // The country picker is launched with request code 91.
        assertEquals(91, pick.requestCode);
        // Clears the queue so that waitForNextActivity later finds only VerifyOTPActivity.
        shadowOf(app).clearNextStartedActivities();
        SelectCountryCodeActivity picker = Robolectric.buildActivity(SelectCountryCodeActivity.class, pick.intent).setup().get();
        ((EditText) picker.findViewById(R.id.editTextSearchCountry)).setText("nepa");
        ListView list = picker.findViewById(R.id.listViewCountries);
        // The filter result is posted, so the looper is idled before the list is counted.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Passes back the result code and intent exactly as the picker set them.
        shadowOf(activity).receiveResult(pick.intent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        assertEquals("+977", dialCode.getText().toString());

        typeNumber(activity, "9812345678", true);
        AlertDialog dialog = confirm();
        // The confirmation text ends with the dial code, a space, and the number.
        assertTrue(message(dialog).endsWith("+977 9812345678"));
        // The register request runs in the background, so the next activity appears only after the
        // backend answers.
        Intent next = waitForNextActivity();

        assertEquals(VerifyOTPActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("+977", next.getStringExtra("country_code"));
        assertEquals("9812345678", next.getStringExtra("mobile_number"));
        // The first request this backend saw is the register call; nothing is sent before it.
        StubBackend.Request register = backend.requests().get(0);
        assertEquals("/vfn_register", register.path);
        Map<String, String> form = register.form();
        assertEquals("9812345678", form.get("NUMBER"));
        assertEquals("+977", form.get("COUNTRY_CODE"));
        assertEquals("v2", form.get("VERSION"));
        assertEquals("8991101200003204510", form.get("SIM_ID"));
        assertEquals("356938035643809", form.get("IMEI"));
        // The backend has issued an OTP for this code and number pair, which the next screen will
        // ask for.
        assertNotNull(backend.otpFor("+977", "9812345678"));
    }

    @Test
    public void termsOpenTheDefaultPage() {
        EnterNumberActivity activity = enterNumber();
        activity.findViewById(R.id.textViewTAndC).performClick();

        Intent next = shadowOf(app).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
        // The default terms page is this address; nothing in these tests sets another.
        assertEquals("http://app.example/eula.html", shadowOf((android.webkit.WebView) page.findViewById(R.id.webView)).getLastLoadedUrl());
    }

    @Test
    public void refusesAnEmptyOrShortNumberAndAsksForTheTermsWhenTheBoxIsNotTicked() {
        EnterNumberActivity activity = enterNumber();
        EditText number = activity.findViewById(R.id.mobileNumber);

        // The empty check runs before the length check, and both report through the field's error
        // rather than a dialog.
        typeNumber(activity, "", false);
        assertEquals("Mobile Number cannot be left empty", number.getError().toString());
        // Five digits is rejected as too short; this test does not fix the exact minimum.
        typeNumber(activity, "98765", false);
        assertEquals("Please enter a valid number!", number.getError().toString());

        // With the box unticked, the dialog asks the user to agree to the terms, and its positive
        // button accepts them and carries on to registration.
        typeNumber(activity, "9876543210", false);
        AlertDialog terms = confirm();
        assertEquals(activity.getString(R.string.agree_t_and_c_msg_title), message(terms));
        assertEquals(VerifyOTPActivity.class.getName(), waitForNextActivity().getComponent().getClassName());
        Map<String, String> form = backend.requests().get(0).form();
        assertEquals("9876543210", form.get("NUMBER"));
        // The explainer was closed with "Not now", so the phone-state permission is absent and
        // SIM_ID and IMEI are left out of the form rather than sent empty.
        assertFalse(form.containsKey("SIM_ID") || form.containsKey("IMEI"));
    }

    @Test
    public void withoutANetworkNothingIsSentAndTheScreenSaysSo() {
        // Must run before the screen is built and before register is pressed, so the connectivity
        // check sees no network.
        goOffline();
        EnterNumberActivity activity = enterNumber();

        typeNumber(activity, "9876543210", true);
        confirm();
        // The no-internet message is posted, so one more idle is needed before the screen text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(TestSupport.screenText(activity).contains(activity.getString(R.string.no_internet_msg)));
        assertNull(shadowOf(app).getNextStartedActivity());
        // An empty request list shows the network check happens before anything is sent.
        assertTrue(backend.requests().isEmpty());
    }
}
