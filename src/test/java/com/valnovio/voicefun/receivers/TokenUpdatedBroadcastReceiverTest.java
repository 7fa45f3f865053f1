/*
 * Verifies that a refreshed push token reaches the server. With a logged-in user, onTokenRefresh
 * must send the token broadcast addressed to this package, and the resulting request must arrive
 * at the stub backend. The test waits for AppPrefs to report the token synced. It then checks that
 * the first recorded request is /vfn_setFCMToken, with the user's REGID in the query and the
 * current Firebase token in its JSON body.
 */
package com.valnovio.voicefun.receivers;

import android.app.Application;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.services.VoiceFunFirebaseInstanceIdService;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TokenUpdatedBroadcastReceiverTest {

    private StubBackend backend;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void aRefreshedTokenReachesTheServer() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        final AppPrefs prefs = AppPrefs.getInstance(app);
        prefs.setLoggedIn(true);
        prefs.setRegId("vfn900002");

        Robolectric.buildService(VoiceFunFirebaseInstanceIdService.class).create().get().onTokenRefresh();

        // Implicit broadcasts do not reach manifest receivers of apps targeting API 26 or later.
        List<Intent> broadcasts = shadowOf(app).getBroadcastIntents();
        Intent sent = broadcasts.get(broadcasts.size() - 1);
        assertEquals(VoiceFunFirebaseInstanceIdService.tokenBroadcastAction, sent.getAction());
        assertEquals(app.getPackageName(), sent.getPackage());
        TestSupport.waitFor(() -> prefs.isTokenSynced());
        // get(0) requires the token call to be the first request the backend saw after it started
        // in setUp.
        StubBackend.Request request = backend.requests().get(0);
        assertEquals("/vfn_setFCMToken", request.path);
        assertEquals("vfn900002", request.query.get("REGID"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), new JSONObject(request.bodyText()).getString("token"));
    }
}
