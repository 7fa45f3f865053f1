// Stand-in for pjsua2's AudioMedia (native SIP stack): an audio port that keeps the ports it transmits to.
package org.pjsip.pjsua2;

import java.util.HashSet;
import java.util.Set;

public class AudioMedia extends Media {
    private final Set<AudioMedia> sinks = new HashSet<AudioMedia>();

    public void startTransmit(AudioMedia sink) {
        // Only records the sink; no audio flows.
        sinks.add(sink);
    }

    public void stopTransmit(AudioMedia sink) {
        sinks.remove(sink);
    }

    public static AudioMedia typecastFromMedia(Media media) {
        return (AudioMedia) media;
    }
}
