/*
 * Builds a call request from the screen's fields and the results of three picker activities. Each
 * picker returns through onActivityResult, which stores a code and a label, and showSelections
 * refreshes the button texts from them. startCall puts everything into one Intent, starts
 * MakeCallService with it, and launches MakeCallActivity with a copy of its extras. The code
 * fields start at no effect and change only through a picker result.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.models.EffectsItem;
import com.valnovio.voicefun.models.VoiceEffect;
import com.valnovio.voicefun.services.MakeCallService;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;

import java.util.Locale;

/**
 * Sets up a voice-changed call: the callee (typed or picked from contacts), the voice, the
 * background effect and the recording flag. Call starts MakeCallService, which dials, and then
 * opens MakeCallActivity with the same extras.
 */
public class FunCallActivity extends BaseActivity {

    /**
     * These codes route each picker result to its branch in onActivityResult, so they must stay
     * distinct.
     */
    private static final int REQUEST_CONTACT = 1;
    private static final int REQUEST_VOICE = 2;
    private static final int REQUEST_BACKGROUND = 3;

    EditText numberEditText;
    Button voiceButton, backgroundButton;
    CheckBox recordingCheckBox;
    // The picked contact's name is sent only while the field still shows that contact's number.
    String contactName, contactNumber;
    // Voice codes have two digits and background codes three, like the "00" and "000" that
    // MakeCallService sends to switch effects off. Both start as no effect.
    String voiceCode = "00", voiceLabel;
    String backgroundCode = "000", backgroundLabel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_fun_call);

        numberEditText = (EditText) findViewById(R.id.editTextNumber);
        voiceButton = (Button) findViewById(R.id.buttonSelectVoice);
        backgroundButton = (Button) findViewById(R.id.buttonSelectBackground);
        recordingCheckBox = (CheckBox) findViewById(R.id.checkBoxRecording);

        voiceLabel = getString(R.string.original_text);
        backgroundLabel = getString(R.string.no_background_text);
        // Shows the default labels before any picker has returned.
        showSelections();

        findViewById(R.id.buttonPickContact).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FunCallActivity.this, ContactShowActivity.class), REQUEST_CONTACT);
            }
        });

        voiceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FunCallActivity.this, SelectVoiceActivity.class), REQUEST_VOICE);
            }
        });

        backgroundButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivityForResult(new Intent(FunCallActivity.this, EffectCategoryActivity.class), REQUEST_BACKGROUND);
            }
        });

        findViewById(R.id.buttonCall).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startCall();
            }
        });
    }

    private void showSelections() {
        // The label resource is used as a prefix, so it should carry its own separator.
        voiceButton.setText(getString(R.string.voice_label) + voiceLabel);
        backgroundButton.setText(getString(R.string.bg_sound_label) + backgroundLabel);
    }

    private void startCall() {
        String typedNumber = numberEditText.getText().toString();
        // The number becomes the SIP user part, so only its digits (at most the last 10) are kept.
        String number = AppUtils.sanitizePhoneNumber(typedNumber);
        // An input with no digits sanitizes to an empty string, which stops here with a message
        // and starts nothing.
        if (number.length() == 0) {
            Toast.makeText(this, R.string.enter_number_msg, Toast.LENGTH_SHORT).show();
            return;
        }

        Intent serviceIntent = new Intent(this, MakeCallService.class).setAction(MakeCallService.actionStart);
        serviceIntent.putExtra("number", number);
        // contactNumber is null until a contact is picked, so equals is false and no name is sent;
        // editing the number by even one character drops the name too.
        if (typedNumber.equals(contactNumber)) {
            serviceIntent.putExtra("name", contactName);
        }
        serviceIntent.putExtra("BG_EFFECT", backgroundCode);
        serviceIntent.putExtra("VOICE_EFFECT", voiceCode);
        // The labels travel with the codes so the call screen can show what was chosen without
        // looking it up again.
        serviceIntent.putExtra("selected_effect", backgroundLabel);
        serviceIntent.putExtra("selected_voice", voiceLabel);
        if (recordingCheckBox.isChecked()) {
            // The flag is sent as the string "1" and left out when unchecked, so the receiver has
            // to test whether the extra is there.
            serviceIntent.putExtra("IS_RECORDING", "1");
        }
        // The service dials in onStartCommand and sets VoiceFunApplication.activeCall there. Its
        // start is delivered before the activity launch, so MakeCallActivity finds the call; when
        // dialling failed it finds none and closes at once.
        startService(serviceIntent);
        // putExtras copies every extra from the service intent, so both components read the same
        // keys and values.
        startActivity(new Intent(this, MakeCallActivity.class).putExtras(serviceIntent));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Back or cancel from a picker leaves the current choices and the labels as they were.
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        if (requestCode == REQUEST_CONTACT) {
            contactName = data.getStringExtra("name");
            contactNumber = data.getStringExtra("number");
            // The field now equals contactNumber, which is what lets startCall send the name.
            numberEditText.setText(contactNumber);
        } else if (requestCode == REQUEST_VOICE) {
            VoiceEffect voice = (VoiceEffect) data.getSerializableExtra("selected_voice");
            // Locale.US keeps ASCII digits whatever the app language is.
            voiceCode = String.format(Locale.US, "%02d", voice.getVoiceEffectId());
            voiceLabel = voice.getVoiceEffectText();
        } else if (requestCode == REQUEST_BACKGROUND) {
            // EffectCategoryActivity returns positions in the same stored effects list.
            EffectsItem group = AppPrefs.getInstance(this).getEffects().get(data.getIntExtra("selected_group", 0));
            // The effect index defaults to 0 when the extra is missing, so the group's first
            // effect is taken.
            int effect = data.getIntExtra("selected_effect", 0);
            // Call ids and display names are parallel lists, so one index picks the code and its
            // label together.
            backgroundCode = group.getCallIDs().get(effect);
            backgroundLabel = group.getSubitems().get(effect);
        }
        showSelections();
    }
}
