// Stand-in for pjsua2's Endpoint (native SIP stack): keeps this phone's codecs, accounts and calls in memory.
package org.pjsip.pjsua2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Endpoint {
    private static Endpoint instance;

    private final AudDevManager audDevManager = new AudDevManager();
    private final CodecInfoVector codecs = new CodecInfoVector();
    final List<Account> accounts = new ArrayList<Account>();
    final List<Call> calls = new ArrayList<Call>();
    /** Remote URIs of incoming calls that no Call object has taken yet, by call id. */
    final Map<Integer, String> incomingUris = new HashMap<Integer, String>();
    int nextCallId;
    String lastDialedUri;
    final StringBuilder dtmfDigits = new StringBuilder();

    public Endpoint() {
        // A second Endpoint replaces the first here, unlike pjsua2, which throws when another
        // Endpoint is constructed.
        instance = this;
        // A fixed list with equal priorities, whereas pjsua2 lists the codecs its build supports.
        codecs.add(new CodecInfo("opus/48000/2", (short) 128));
        codecs.add(new CodecInfo("PCMU/8000/1", (short) 128));
        codecs.add(new CodecInfo("PCMA/8000/1", (short) 128));
    }

    public static Endpoint instance() {
        return instance;
    }

    public AudDevManager audDevManager() {
        return audDevManager;
    }

    /**
     * Sets the priority of every codec whose id starts with the given text, ignoring case, so
     * "opus" matches "opus/48000/2".
     */
    public void codecSetPriority(String codecId, short priority) {
        for (CodecInfo codec : codecs) {
            if (codec.getCodecId().toLowerCase().startsWith(codecId.toLowerCase())) {
                codec.priority = priority;
            }
        }
    }

    public CodecInfoVector codecEnum() {
        return codecs;
    }

    /** Registers every account again, as after a change of IP address. */
    public void handleIpChange() {
        for (Account account : accounts) {
            account.register();
        }
    }
}
