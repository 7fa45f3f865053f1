/*
 * Registers the user's mobile number. It collects a number and a country dial code, checks the
 * length for some dial codes, asks for a confirmation or a terms agreement, and posts the number
 * to the registration endpoint before handing off to OTP verification. The country list comes from
 * an asset JSON, defaults to the "IN" entry, and is changed through SelectCountryCodeActivity
 * (request 91). selectedCountryIndex is the shared state that validation and both dialogs read. A
 * result from the OTP screen (request 7) can supply an old number and code, which the next
 * registration sends so the server can tell the two numbers apart.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.models.CountryCode;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.CategoryParser;
import com.valnovio.voicefun.utils.EventNames;
import com.valnovio.voicefun.utils.PermissionUtils;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class EnterNumberActivity extends BaseActivity {

    private Button registerButton;
    private EditText mobileNumberEditText;
    private TextView termsTextView;
    private Spinner countrySpinner;
    private ArrayList<CountryCode> countries;
    /**
     * Both indices point into countries and start at 0. The three permission fields hold whatever
     * PermissionUtils.getPermissionStatus returned when the permission dialog was built.
     */
    private int defaultCountryIndex,selectedCountryIndex,writeStoragePermission,recordAudioPermission,readPhoneStatePermission;
    private TextView countryCodeTextView;
    public boolean verificationPending = false;
    /**
     * These are null until the OTP screen returns RESULT_OK. After that, registerNumber may send
     * them as OLD_NUMBER and OLD_COUNTRY_CODE.
     */
    public String oldNumber = null;
    public String oldCountryCode = null;
    private CheckBox termsCheckBox;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_enter_number);

        termsTextView = (TextView)findViewById(R.id.textViewTAndC);
        termsCheckBox = (CheckBox)findViewById(R.id.checkBoxTAndC);

        mobileNumberEditText = (EditText) findViewById(R.id.mobileNumber);
        countrySpinner = (Spinner) findViewById(R.id.spinnerCountry);
        countryCodeTextView = (TextView) findViewById(R.id.textViewCountryCode);

        // A finger lift on the spinner opens the country picker through the code label's click
        // listener. Returning false leaves the touch to the spinner as well.
        countrySpinner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    countryCodeTextView.performClick();
                }
                return false;
            }
        });
        registerButton = (Button) findViewById(R.id.btnRegister);


        registerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                validateAndSubmit();


            }
        });
        // Hides the keyboard and opens WebViewActivity for the terms.
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                AppUtils.forceHideKeyboard(EnterNumberActivity.this);
                Intent intent = new Intent(EnterNumberActivity.this,WebViewActivity.class);
                startActivity(intent);
            }
        });
        // The permission explanation dialog is built before the country list loads. It does not
        // depend on that list.
        showPermissionDialog();
        // Every later index into countries relies on this parsed list. An empty list would leave
        // index 0 out of range when the user submits.
        countries = CategoryParser.parseCountryCodes(AppUtils.readAssetText(this, "country_codes.json"));
        countryCodeTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EnterNumberActivity.this, SelectCountryCodeActivity.class);
                // The whole list is handed to the picker as a Serializable extra. The picker sends
                // back one CountryCode, which onActivityResult matches against this list.
                intent.putExtra("country_list", countries);
                startActivityForResult(intent, 91);
            }
        });

        // If no entry has code "IN", both indices stay 0 and the code label keeps its layout text,
        // while submission uses the first country's dial code.
        selectCountryByCode("IN");
    }

    /**
     * Checks the number, then routes to one of two dialogs, and both of them end in
     * registerNumber. An empty field only sets an error on the input.
     */
    private void validateAndSubmit() {

        if (mobileNumberEditText.getText().length() == 0) {
            mobileNumberEditText.setError("Mobile Number cannot be left empty");
        } else {
           String dialCode= countries.get(
                    selectedCountryIndex).getDialCode().replace(" ", "");
            // India and US/Canada numbers must have exactly 10 digits
            if (!(dialCode.equals("+91") || dialCode.equals("+1"))
                    || mobileNumberEditText.getText().toString().replaceAll("[^(\\+)\\d]", "").length() == 10) {
                mobileNumberEditText.setError(null);
                AppUtils.hideKeyboard(this);
                // A ticked box goes to a plain confirmation. Otherwise the terms dialog stands in
                // for the tick.
                if(termsCheckBox.isChecked()){
                    showConfirmDialog();
                }else{
                    showTermsDialog();
                }
            } else {
                mobileNumberEditText.setError("Please enter a valid number!");
            }


        }
    }

    /**
     * The dialog cannot be cancelled, so only its two buttons close it. It shows unless the audio
     * and phone-state statuses add up to 2. Its listeners are set even when it is not shown.
     */
    private void showPermissionDialog() {
        final Dialog confirmDialog = new Dialog(this);
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setCancelable(false);
        confirmDialog.setContentView(R.layout.show_initial_permission_details_dialog);
        confirmDialog.getWindow().setBackgroundDrawableResource (R.drawable.shadow_light);
        recordAudioPermission = PermissionUtils.getPermissionStatus(this, Manifest.permission.RECORD_AUDIO);
        readPhoneStatePermission = PermissionUtils.getPermissionStatus(this, Manifest.permission.READ_PHONE_STATE);
        writeStoragePermission = PermissionUtils.getPermissionStatus(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if ((recordAudioPermission+readPhoneStatePermission) !=2){
            confirmDialog.show();
        }
        View btnNotNow = confirmDialog.findViewById(R.id.buttonNotNow);
        View btnAllowPermission = confirmDialog.findViewById(R.id.buttonAllowPermission);

        btnNotNow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                confirmDialog.dismiss();
            }
        });

        btnAllowPermission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Permissions are requested before the dialog closes. Both buttons dismiss the
                // dialog.
                requestAppPermissions();
                confirmDialog.dismiss();
            }
        });
    }

    /**
     * Scans in order and stops at the first match. It sets both the default and the current index,
     * and shows the dial code with its spaces removed.
     */
    private void selectCountryByCode(String code) {
        for (int i = 0; i < countries.size(); i++) {
            if (countries.get(i).getCode().equals(code)) {
                defaultCountryIndex = i;
                selectedCountryIndex = i;
                countryCodeTextView.setText(
                        countries.get(i).getDialCode().replace(" ", ""));
                break;
            }
        }
    }

    /**
     * Request 91 returns the picked country. Request 7 returns the number that the OTP screen
     * replaced.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 91 && resultCode == Activity.RESULT_OK) {
            // data is assumed non-null whenever the result is RESULT_OK for request 91.
            CountryCode selectedCountry = (CountryCode) data.getSerializableExtra("selected_country");
            for (int i = 0; i < countries.size(); i++) {
                // A row is chosen only when code, dial code and name all match. If no row matches,
                // the earlier selection and label stay as they were.
                if (countries.get(i).getCode().equals(selectedCountry.getCode())) {
                    if (countries.get(i).getDialCode().equals(selectedCountry.getDialCode())) {
                        if (countries.get(i).getName().equals(selectedCountry.getName())) {
                            selectedCountryIndex = i;
                            countryCodeTextView.setText(
                                    countries.get(i).getDialCode().replace(" ", ""));
                            Toast.makeText(this, countries.get(i).getName(), Toast.LENGTH_SHORT).show();
                            break;
                        }
                    }
                }
            }

        } else if (requestCode == 7 && resultCode == Activity.RESULT_OK) {
            oldNumber = data.getStringExtra("old_number");
            oldCountryCode = data.getStringExtra("old_country_code");
        }
    }

    private void requestAppPermissions() {
        Log.i("into","into askpermission");

        // Asks for phone state, calling and audio recording together, with request code 2.
        ActivityCompat.requestPermissions(this,new String[]
                        {
                                Manifest.permission.READ_PHONE_STATE,
                                Manifest.permission.CALL_PHONE,
                                Manifest.permission.RECORD_AUDIO
                        },
                2);
    }

    /**
     * The message shows the stripped dial code and the raw typed number, the same values that
     * Confirm sends.
     */
    private void showConfirmDialog() {

        final String countryCode = countries.get(
                selectedCountryIndex).getDialCode().replace(" ", "");
        final String number = mobileNumberEditText.getText().toString();

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(null)
                .setTitle(getResources().getString(R.string.confirm_mobile_msg_title))
                .setMessage(getResources().getString(R.string.confirm_mobile_msg_body)+"\n"+countryCode + " " + number)

                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                      registerNumber(countryCode, number);
                    }
                })
                .setNeutralButton("Edit", null)
                .create().show();
    }

    /**
     * Confirm here registers the number but does not tick termsCheckBox, so the next submission
     * shows this dialog again.
     */
    private void showTermsDialog(){

        final String countryCode = countries.get(
                selectedCountryIndex).getDialCode().replace(" ", "");
        final String number = mobileNumberEditText.getText().toString();

        new AlertDialog.Builder(this)
                .setCancelable(false)
                .setIcon(null)
                .setMessage(getResources().getString(R.string.agree_t_and_c_msg_title))
                .setPositiveButton("Confirm", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        registerNumber(countryCode, number);
                    }
                })
                .setNeutralButton("Edit", null)
                .create().show();
    }

    /**
     * The request is a POST of NUMBER, COUNTRY_CODE and VERSION "v2", shown with a
     * "Registering..." progress indicator. Only status 1 moves on to VerifyOTPActivity. Any other
     * status, and any answer without a status, falls through to the red error snackbar.
     */
    private void registerNumber(final String countryCode, final String number) {

        final RequestTask registerTask = new RequestTask(this)
                .setUrl(ApiUrls.getRegisterUrl())
                .setRequestMode(NetworkConstants.RequestModes.POST)
                .addParam("NUMBER", number)
                .addParam("COUNTRY_CODE", countryCode)
                .addParam("VERSION", "v2")
                .setListener(new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject jsonObject) {
                        try {
                            if (jsonObject.getInt("status") == 1) {
                                Bundle bundle = new Bundle();
                                // The analytics event is logged before the OTP screen starts, with
                                // an empty bundle.
                                VoiceFunApplication.analytics.logEvent(EventNames.Events.RegistrationEvents.SUBMITTED,bundle);
                                Intent verifyOTPIntent = new Intent(EnterNumberActivity.this, VerifyOTPActivity.class);
                                verifyOTPIntent.putExtra("country_code", countryCode);
                                verifyOTPIntent.putExtra("mobile_number", number);
                                startActivityForResult(verifyOTPIntent, 7);
                                return false;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Snackbar snackbar = Snackbar.make(findViewById(R.id.layoutMain),
                                R.string.http_error_msg, Snackbar.LENGTH_LONG);
                        View snackBarView = snackbar.getView();
                        TextView snackBarTextView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
                        snackBarTextView.setTextColor(Color.RED);
                        snackbar.show();
                        return false;
                    }
                })
                .withProgress("Registering...");

        // Old values are sent only when they differ from the new number or code. oldCountryCode is
        // read without a null check, so it must be set whenever oldNumber is.
        if (oldNumber != null) {
            if (!(oldNumber.equals(number) && oldCountryCode.equals(countryCode))) {
                registerTask.addParam("OLD_NUMBER", oldNumber);
                registerTask.addParam("OLD_COUNTRY_CODE", oldCountryCode);
            }
        }
        // The SIM serial and device id are added only with READ_PHONE_STATE granted, and each one
        // only when the TelephonyManager returns a non-null value.
        if (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            TelephonyManager telephonyManager = (TelephonyManager)
                    getSystemService(Context.TELEPHONY_SERVICE);
            String simId = telephonyManager.getSimSerialNumber();
            String imeiNo = telephonyManager.getDeviceId();
            if (simId != null) {
                registerTask.addParam("SIM_ID", simId);
            }
            if (imeiNo != null) {
                registerTask.addParam("IMEI", imeiNo);
            }
        }
        // A false return from start is handled as no connection. The keyboard is hidden and a red
        // no-internet snackbar is shown.
        if (!registerTask.start()) {
            AppUtils.hideKeyboard(this);
            Snackbar snackbar = Snackbar.make(findViewById(R.id.layoutMain),
                    R.string.no_internet_msg, Snackbar.LENGTH_LONG);
            View snackBarView = snackbar.getView();
            // snackbar_text is the design library's id for the snackbar's message view, so its
            // colour can be changed.
            TextView snackBarTextView = (TextView) snackBarView.findViewById(R.id.snackbar_text);
            snackBarTextView.setTextColor(Color.RED);
            snackbar.show();
        }
    }
 }
