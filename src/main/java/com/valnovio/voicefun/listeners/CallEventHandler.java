/*
 * Callback contract for call progress, one method per state change, from incoming or ringing
 * through hold and resume to an end or a refusal.
 */
package com.valnovio.voicefun.listeners;

/**
 * Receives the call events that CallStateReceiver reads off the SIP call state.
 */
public interface CallEventHandler {
    public void onCallIncoming();

    public void onRinging(boolean ringBack);

    public void onCallEstablished();

    public void onCallEnded();

    public void onMissedCall();

    public void onForbidden();

    public void onBusy();

    public void onNotFound();

    public void onUnavailable();

    public void onCallHold();

    public void onCallResume();
}
