/*
 * Checks app start-up for a logged-in user: the splash screen fetches the effects list,
 * InitializingActivity registers the SIP account and moves to home, the push token and profile go
 * to the stub backend, and device contacts are copied into the app's own database. DeviceContacts
 * plays the device's contacts provider, filled in setUp through addContact, and keeps every cursor
 * it returns so the test can check that all were closed. requestsTo filters the backend's recorded
 * requests by path, which is how the tests count requests across starts.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.database.ContactsDatabase;
import com.valnovio.voicefun.models.Contact;
import com.valnovio.voicefun.models.EffectsItem;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.pjsip.pjsua2.pjsip_status_code;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Start-up from the splash screen through initialization against a stub backend and a fake
 * contacts provider, for a user already logged in with a stored password.
 */
@RunWith(RobolectricTestRunner.class)
public class InitializingActivityTest {

    /** The device's contacts provider: contacts with their one phone number, if any. */
    public static class DeviceContacts extends ContentProvider {
        /**
         * Inserted ContentValues, each holding an id, a display name and a possibly null number,
         * kept in insertion order.
         */
        private final List<ContentValues> contacts = new ArrayList<>();
        /** Every cursor handed out, to see that the app closes them. */
        final List<Cursor> cursors = new ArrayList<>();

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Keeps the given values object and returns the contacts URI with the contact's id
            // appended.
            contacts.add(values);
            return Uri.withAppendedPath(uri, values.getAsString(ContactsContract.Contacts._ID));
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Two kinds of query: the phone table returns the number of the contact whose id is
            // the first selection argument, and any other URI lists every contact with
            // HAS_PHONE_NUMBER 1 or 0. Projection, selection and order are ignored, and a phone
            // query needs at least one selection argument.
            boolean phones = uri.equals(Phone.CONTENT_URI);
            MatrixCursor cursor = new MatrixCursor(phones ? new String[]{Phone.CONTACT_ID, Phone.NUMBER}
                    : new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.HAS_PHONE_NUMBER});
            for (ContentValues contact : contacts) {
                String id = contact.getAsString(ContactsContract.Contacts._ID);
                String number = contact.getAsString(Phone.NUMBER);
                if (!phones)
                    cursor.addRow(new Object[]{id, contact.getAsString(ContactsContract.Contacts.DISPLAY_NAME), number == null ? 0 : 1});
                else if (number != null && id.equals(args[0]))
                    cursor.addRow(new Object[]{id, number});
            }
            // Records the cursor before handing it out, so one left open shows in the final check.
            cursors.add(cursor);
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private StubBackend backend;
    private Application app;
    private AppPrefs prefs;
    private DeviceContacts deviceContacts;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Clears the static SIP and call state a previous test may have left behind.
        VoiceFunApplication.sipApp = null;
        VoiceFunApplication.activeCall = null;
        VoiceFunApplication.registrationStatus = null;
        prefs = TestSupport.logIn("vfn900001", "Asha", "9000000001");
        prefs.setUserPassword("4f2a9c");
        // Keeps the provider instance so its cursors can be checked after start-up.
        deviceContacts = Robolectric.setupContentProvider(DeviceContacts.class, ContactsContract.AUTHORITY);
        // One contact with a formatted number and one with none; only the first should reach the
        // app's database.
        addContact(app, "11", "Ravi", "+91 90000 00002");
        addContact(app, "12", "Courier", null);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Goes through the content resolver so the insert reaches DeviceContacts; a null number makes
     * the contact report no phone.
     */
    static void addContact(Application app, String id, String name, String number) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts._ID, id);
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        values.put(Phone.NUMBER, number);
        app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values);
    }

    /**
     * Removes non-matching requests in place from the list backend.requests() returns and gives
     * back the rest in their recorded order.
     */
    private List<StubBackend.Request> requestsTo(String path) {
        List<StubBackend.Request> matching = backend.requests();
        matching.removeIf(r -> !r.path.equals(path));
        return matching;
    }

    @Test
    public void aLoggedInStartSyncsServerStateContactsAndSipThenOpensHome() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash screen fetches the effects in the background; version 1 with three effects is
        // what the stub serves.
        TestSupport.waitFor(() -> prefs.getEffectsVersion() == 1);
        List<EffectsItem> effects = prefs.getEffects();
        assertEquals(3, effects.size());
        assertEquals(backend.url() + "/effects/201.wav", effects.get(2).getWav__urls().get(0));
        // One second on the main clock lets the splash screen start the next activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent initializing = shadowOf(app).getNextStartedActivity();
        assertEquals(InitializingActivity.class.getName(), initializing.getComponent().getClassName());
        // Setting up the initializing screen is enough for it to register SIP and start home
        // before the next line looks.
        InitializingActivity activity = Robolectric.buildActivity(InitializingActivity.class, initializing).setup().get();

        Intent home = shadowOf(app).getNextStartedActivity();
        assertEquals(HomeScreenActivity.class.getName(), home.getComponent().getClassName());
        assertTrue(activity.isFinishing());
        assertEquals(pjsip_status_code.PJSIP_SC_OK, VoiceFunApplication.statusCode);
        assertEquals("Registration successful", VoiceFunApplication.registrationStatus);
        // The account's id URI is built from the user's number.
        assertEquals("sip:9000000001@dynamic", VoiceFunApplication.sipApp.accList.get(0).cfg.getIdUri());
        TestSupport.waitFor(() -> prefs.isTokenSynced() && prefs.isProfileSynced());
        StubBackend.Request token = requestsTo("/vfn_setFCMToken").get(0);
        assertEquals("vfn900001", token.query.get("REGID"));
        // The token sent is the one Firebase reports for this app; the user id goes in the REGID
        // query parameter here but in REG_ID for the profile.
        assertEquals(FirebaseInstanceId.getInstance().getToken(), new JSONObject(token.bodyText()).getString("token"));
        StubBackend.Request profile = requestsTo("/vfn_setProfile").get(0);
        assertEquals("vfn900001", profile.query.get("REG_ID"));
        assertEquals("Asha", new JSONObject(profile.bodyText()).getString("name"));
        // The returning user's profile on the server keeps what the phone doesn't know yet; Home reads it back.
        Robolectric.buildActivity(HomeScreenActivity.class, home).setup();
        TestSupport.waitFor(() -> prefs.getUserDOB() != null);
        assertEquals("4/7/1995 Female Singing all day", prefs.getUserDOB() + " " + prefs.getUserGender() + " " + prefs.getUserStatus());
        assertEquals(1, prefs.getContestStatus());
        assertEquals(1, new JSONObject(prefs.getContestDetails()).getInt("contestId"));
        assertEquals("popUpBanner_1.jpg", prefs.getPopUpBannerImageName());
        assertEquals(1, prefs.getPopUpBannerIsEnabled());
        List<Contact> contacts = new ContactsDatabase(app).getAllContact();
        assertEquals(1, contacts.size());
        assertEquals("Ravi", contacts.get(0).getContactName());
        // Worked: the device number +91 90000 00002 is stored as 9000000002, and the contact
        // without a number is left out.
        assertEquals("9000000002", contacts.get(0).getContactNumber());
        assertTrue(deviceContacts.cursors.stream().allMatch(Cursor::isClosed));

        // The next start sends the token no more.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Each start asks for the active contest, so a second such request marks the second
        // start's syncing as done while the token request count stays at one.
        TestSupport.waitFor(() -> requestsTo("/vfn_getActiveContest").size() == 2);
        assertEquals(1, requestsTo("/vfn_setFCMToken").size());
    }

    @Test
    public void withoutTheContactsPermissionNoContactIsCopied() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // Waits until start-up has synced the token before checking the contacts table.
        TestSupport.waitFor(() -> prefs.isTokenSynced());

        assertTrue(new ContactsDatabase(app).getAllContact().isEmpty());
    }
}
