/*
 * Serializable voice effect: an id, an int drawable id, display text and a float default value.
 */
package com.valnovio.voicefun.models;

import java.io.Serializable;

public class VoiceEffect implements Serializable {

    int voiceEffectId;
    int voiceEffectDrawable;
    String voiceEffectText;
    /**
     * A float, so it can hold fractional settings; setVoiceEffectDefaultValue can replace it after
     * construction.
     */
    float voiceEffectDefaultValue;

    /**
     * The parameters map drwbl_id to voiceEffectDrawable and display_name to voiceEffectText.
     * There is no no-argument constructor, and Java serialization does not need one for this
     * class.
     */
    public VoiceEffect(int voice_effect_id, int drwbl_id, String display_name, float default_value) {
        this.voiceEffectId = voice_effect_id;
        this.voiceEffectDrawable = drwbl_id;
        this.voiceEffectText = display_name;
        this.voiceEffectDefaultValue = default_value;
    }


    public float getVoiceEffectDefaultValue() {
        return voiceEffectDefaultValue;
    }

    public int getVoiceEffectId() {
        return voiceEffectId;
    }

    public void setVoiceEffectId(int voiceEffectId) {
        this.voiceEffectId = voiceEffectId;
    }

    public void setVoiceEffectDefaultValue(float voiceEffectDefaultValue) {
        this.voiceEffectDefaultValue = voiceEffectDefaultValue;
    }

    public int getVoiceEffectDrawable() {
        return voiceEffectDrawable;
    }

    public void setVoiceEffectDrawable(int voiceEffectDrawable) {
        this.voiceEffectDrawable = voiceEffectDrawable;
    }

    public String getVoiceEffectText() {
        return voiceEffectText;
    }

    public void setVoiceEffectText(String voiceEffectText) {
        this.voiceEffectText = voiceEffectText;
    }
}
