// Stand-in for pjsua2's sample-app MyCall (native SIP stack's Java sample): connects call audio and passes call events to the observer.
package org.pjsip.pjsua2.app;

import org.pjsip.pjsua2.AudDevManager;
import org.pjsip.pjsua2.AudioMedia;
import org.pjsip.pjsua2.Call;
import org.pjsip.pjsua2.CallInfo;
import org.pjsip.pjsua2.CallMediaInfo;
import org.pjsip.pjsua2.pjmedia_type;
import org.pjsip.pjsua2.pjsua_call_media_status;

public class MyCall extends Call {

    public MyCall(MyAccount acc, int callId) {
        super(acc, callId);
    }

    @Override
    public void onCallState() {
        MyApp.observer.notifyCallState(this);
    }

    /** Each active audio stream gets the microphone and plays to the speaker. */
    @Override
    public void onCallMediaState() {
        CallInfo info = getInfo();
        AudDevManager audDevManager = MyApp.ep.audDevManager();
        for (int i = 0; i < info.getMedia().size(); i++) {
            CallMediaInfo cmi = info.getMedia().get(i);
            if (cmi.getType() == pjmedia_type.PJMEDIA_TYPE_AUDIO
                    && cmi.getStatus() == pjsua_call_media_status.PJSUA_CALL_MEDIA_ACTIVE) {
                AudioMedia audioMedia = AudioMedia.typecastFromMedia(getMedia(i));
                audDevManager.getCaptureDevMedia().startTransmit(audioMedia);
                audioMedia.startTransmit(audDevManager.getPlaybackDevMedia());
            }
        }
        MyApp.observer.notifyCallMediaState(this);
    }

    /**
     * pjsua2 passes an OnStreamCreatedParam to this callback, whereas this stub's callback takes
     * no argument.
     */
    @Override
    public void onStreamCreated() {
        MyApp.observer.notifyStreamCreated(this);
    }

    @Override
    public void onStreamDestroyed() {
        MyApp.observer.notifyStreamDestroyed(this);
    }
}
