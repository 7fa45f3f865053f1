/*
 * Checks the sign-in code for the phone number and country code passed in the intent. The code can
 * be typed, or filled in through onText when the SmsReceiver built with this activity gets a
 * retrieved SMS. A four-character entry, or Next with a non-empty entry, posts the code. Status 1
 * stores the session in AppPrefs, copies and parses the bundled assets, and after a dialog routes
 * a returning user to the initializing screen or a new user to profile setup. The SMS and call
 * resend links share one 15-second cooldown, which survives onStop through resendSeconds and
 * resumes in onResume. The receiver is registered in onResume and removed in onPause, so it
 * listens only while the screen is in front.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.listeners.TextListener;
import com.valnovio.voicefun.receivers.SmsReceiver;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.CategoryParser;
import com.valnovio.voicefun.utils.EventNames;
import com.valnovio.voicefun.utils.FileUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class VerifyOTPActivity extends BaseActivity implements TextListener {

    private TextView smsTimerText, callTimerText, editPhoneText;
    String  mobileNumber, countryCode;
    private CountDownTimer resendTimer;
    private TextView resendOtpText;
    private TextView callResendText;
    /**
     * Seconds left on the resend countdown. Each tick updates it, so onResume can rebuild the
     * timer from the time remaining instead of starting over.
     */
    private long resendSeconds = 30;
    AppPrefs session;
    private EditText otpInput;
    private SmsReceiver smsReceiver;
    private Button nextButton;
    private TextView numberText;
    /**
     * Set once the code has arrived through onText rather than by typing.
     */
    private boolean otpAutoFilled = false;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify_otp);

        Intent intent = getIntent();
        mobileNumber = intent.getStringExtra("mobile_number");
        countryCode = intent.getStringExtra("country_code");
        numberText = findViewById(R.id.textViewNumber);
        numberText.setText(countryCode + " "+mobileNumber);

        session = AppPrefs.getInstance(this);
        otpInput = findViewById(R.id.otp);
        otpInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Exactly four characters sends the code. An auto-filled code submits itself
                // through this watcher, and every edit that lands on length 4 sends a new request.
                if(s.length() == 4){
                    verifyOtp(s.toString());
                }
            }
        });

        // Started before onResume registers the receiver that will get the retrieved message.
        startSmsRetrieval();
        editPhoneText = findViewById(R.id.editPhone);
        editPhoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                VoiceFunApplication.analytics.logEvent(EventNames.Events.RegistrationEvents.NUMBER_EDITED, params);
                // Gives the current number and country code back to the calling activity as its
                // result, then closes this step.
                Intent oldNumberIntent = new Intent();
                oldNumberIntent.putExtra("old_number", mobileNumber);
                oldNumberIntent.putExtra("old_country_code", countryCode);
                setResult(RESULT_OK, oldNumberIntent);
                finish();
            }
        });

        nextButton = findViewById(R.id.next);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String otp = otpInput.getText().toString();
                // An empty entry shows an inline error and sends nothing.
                if(otp == null || otp.length() <=0){
                    otpInput.setError("OTP cannot be blank!");
                }
                else {

                    verifyOtp(otp);
                }
            }
        });

        resendOtpText = findViewById(R.id.resendOtp);
        callResendText= findViewById(R.id.textViewResendOtpCall);
        smsTimerText = findViewById(R.id.textViewResendSMSTimer);
        callTimerText = findViewById(R.id.textViewCallTimer);
        resendOtpText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                VoiceFunApplication.analytics.logEvent(EventNames.Events.RegistrationEvents.OTP_RESENT, params);
                requestOtpResend("sms");
            }
        });

        callResendText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle params = new Bundle();
                VoiceFunApplication.analytics.logEvent(EventNames.Events.RegistrationEvents.OTP_CALL, params);
                requestOtpResend("call");
            }
        });
    }

    private void startSmsRetrieval() {
        // The SMS Retriever waits a limited time for one matching message. It reports through a
        // broadcast, which the SmsReceiver registered in onResume handles.
        Task<Void> task = SmsRetriever.getClient(this).startSmsRetriever();

        task.addOnSuccessListener(new OnSuccessListener<Void>() {
            @Override
            public void onSuccess(Void aVoid) {
                // Successfully started retriever, expect broadcast intent
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                // Failed to start retriever
            }
        });
    }

    /**
     * method goes out as VIA: "sms" from the resend link and "call" from the call link. The
     * reply's status is read but does not change the screen.
     */
    private void requestOtpResend(String method) {
        RequestTask requestTask = new RequestTask(this)
                .setUrl(ApiUrls.getResendOTPURL())
                .setRequestMode(NetworkConstants.RequestModes.POST)
                .addParam("NUMBER", mobileNumber)
                .addParam("COUNTRY_CODE", countryCode)
                .addParam("VERSION", "v2")
                .addParam("VIA", method)
                .setListener(new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject json) {
                        try {
                            json.getInt("status");
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }

                        return false;
                    }
                });
        // If start returns false, nothing was sent. The no-internet message shows and the cooldown
        // does not begin, so both links stay enabled for a retry.
        if(!requestTask.start()){
            AppUtils.hideKeyboard(this);
            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.layoutMain), R.string.no_internet_msg, Snackbar.LENGTH_LONG);
            // Finds the Snackbar's own text view by the support-library id so the message can be
            // colored red.
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.RED);
            snackbar.show();
        } else {
            startResendCooldown();
        }

    }

    /**
     * Posts the number, country code and code with a blocking "Verifying..." progress. Each call
     * sends a separate request, so a typed four-digit code followed by Next sends two.
     */
    private void verifyOtp(String otp) {
        Bundle params = new Bundle();
        VoiceFunApplication.analytics.logEvent(EventNames.Events.RegistrationEvents.OTP_SUBMITTED, params);
        RequestTask requestTask = new RequestTask(this).setUrl(ApiUrls.getVerifyOTPURL()).setRequestMode(NetworkConstants.RequestModes.POST)
                .addParam("NUMBER", mobileNumber)
                .addParam("COUNTRY_CODE", countryCode)
                .addParam("OTP", otp)
                .addParam("VERSION", "v2")
                .withProgress("Verifying...")
                .setListener(new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject json) {
                        try {
                            int status = json.getInt("status");
                            // handleVerifySuccess runs first, so the analytics user id and name
                            // are read from the values it has just stored in AppPrefs.
                            if(status == 1){
                                JSONObject data = json.getJSONObject("data");
                                handleVerifySuccess(data);
                                Bundle params = new Bundle();
                                VoiceFunApplication.analytics.logEvent(EventNames.Events.RegistrationEvents.COMPLETED, params);
                                VoiceFunApplication.analytics.setUserId(session.getRegId());
                                VoiceFunApplication.analytics.setUserProperty("name", session.getUserName());
                            } else {
                                // Any status other than 1 marks the input with an error and keeps
                                // what was typed.
                                otpInput.setError("Wrong OTP!");
                            }
                        } catch (JSONException je) {
                            je.printStackTrace();
                        }

                        return false;
                    }
                });
        if(!requestTask.start()){
            AppUtils.hideKeyboard(this);
            Snackbar snackbar = Snackbar
                    .make(findViewById(R.id.layoutMain), R.string.no_internet_msg, Snackbar.LENGTH_LONG);
            TextView tv = snackbar.getView().findViewById(R.id.snackbar_text);
            tv.setTextColor(Color.RED);
            snackbar.show();
        }

    }



    @Override
    protected void onResume() {
        super.onResume();
        // A disabled resend link means a cooldown was running when the screen stopped. A new timer
        // is built from resendSeconds, because onStop cancelled the old one.
        if(!resendOtpText.isEnabled()){
            startCountdown(resendSeconds);
            resendTimer.start();
        }
        // A new receiver each time the screen resumes, matched by the unregister in onPause.
        smsReceiver = new SmsReceiver(this);
        IntentFilter intentFilter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        registerReceiver(smsReceiver, intentFilter);
    }

    /**
     * Both resend routes are disabled together and share one timer, so resending by SMS also
     * blocks a call request for 15 seconds.
     */
    private void startResendCooldown() {
        resendOtpText.setEnabled(false);
        smsTimerText.setVisibility(View.VISIBLE);
        callResendText.setEnabled(false);
        callTimerText.setVisibility(View.VISIBLE);
        startCountdown(15);
        resendTimer.start();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterReceiver(smsReceiver);
    }

    private void startCountdown(long seconds) {

        // Ticks once a second. For example, 15 gives 15000 ms. onTick shows whole seconds rounded
        // down (14999 ms shows 14s) and stores them in resendSeconds. onFinish re-enables both
        // links and hides both timer labels.
        resendTimer = new CountDownTimer(seconds * 1000 , 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                smsTimerText.setText(millisUntilFinished / 1000 + "s");
                callTimerText.setText(millisUntilFinished / 1000 + "s");
                resendSeconds = millisUntilFinished/1000;
            }

            @Override
            public void onFinish() {
                resendOtpText.setEnabled(true);
                smsTimerText.setVisibility(View.GONE);
                callResendText.setEnabled(true);
                callTimerText.setVisibility(View.GONE);
            }
        };
    }
    /**
     * Stores the country code, number, token (as the password), regId and the logged-in flag
     * before anything else. The type "old" marks a returning account, whose data must also carry
     * ref_code and name. Any other type goes to profile setup.
     */
    private void handleVerifySuccess(JSONObject data) throws JSONException {
        AppUtils.hideKeyboard(this);
        String regId = data.getString("reg_id");
        String token = data.getString("token");
        String type = data.getString("type");
        boolean isOld = type.equals("old");
        session.setUserCountryCode(countryCode);
        session.setUserMobileNumber(mobileNumber);
        session.setUserPassword(token);
        session.setRegId(regId);
        session.setLoggedIn(true);

        // Assets are copied and greetings.json parsed into categories here, before the next screen
        // opens.
        FileUtils.copyAssetsToStorage(this);
        String categoriesJsonContent = AppUtils.readAssetText(this, "greetings.json");
        JSONObject categoryJson = new JSONObject(categoriesJsonContent);
        CategoryParser.parseCategories(categoryJson);
        Intent intentNext = null;

        if (isOld) {
            String refCode = data.getString("ref_code");
            String name = data.getString("name");
            session.setUserRefCode(refCode);
            session.setUserName(name);
            intentNext = new Intent(this, InitializingActivity.class);
        } else {
            intentNext = new Intent(this, SetProfileActivity.class);
        }
        // Navigation waits for the dialog to close. The empty OK handler still dismisses it.
        // Because the dialog cannot be cancelled and ignores touches outside it, OK is the only
        // way on.
        final Intent finalIntentNext = intentNext;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.otp_validation_onsuccess_message)+"!")
                .setCancelable(false)
                .setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                            }
                        }).setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                // NEW_TASK with CLEAR_TASK removes this screen and everything below it, so Back
                // cannot return to verification.
                finalIntentNext.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(finalIntentNext);
            }
        });
        AlertDialog alertDialog = builder.create();
        alertDialog.setCanceledOnTouchOutside(false);
        alertDialog.show();


    }


    /**
     * The empty body makes Back do nothing; the edit-number link is the way back.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the countdown while the screen is hidden; onResume rebuilds it from resendSeconds.
        // There is no timer before the first resend.
        if (resendTimer != null)
            resendTimer.cancel();
    }

    @Override
    public void onText(String text) {
        otpInput.setText(text);
        Bundle params = new Bundle();
        VoiceFunApplication.analytics.logEvent(EventNames.Events.RegistrationEvents.SMS_AUTO_READ, params);
        otpAutoFilled = true;
    }

}
