/*
 * Seeds the call log and the local contacts table, opens the fun-call screen, and drives the
 * contact picker it launches through its Recent and Contacts tabs. Each pick goes through
 * openPicker, which clicks the pick button and builds the picker from the intent that click
 * started. It then goes through returnTo, which hands the picker's result back to the fun-call
 * screen. rows turns every adapter row into one string, so list order and filtering are each
 * checked with a single assert. The second test covers the permission path: the contacts list
 * stays hidden until access is granted and a sync fills the table.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.adapters.ContactListAdapter;
import com.valnovio.voicefun.database.ContactsDatabase;
import com.valnovio.voicefun.models.CallLog;
import com.valnovio.voicefun.services.MakeCallService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Picking the callee of a fun call from the Recent and Contacts tabs. */
@RunWith(RobolectricTestRunner.class)
public class ContactShowActivityTest {

    private Application app;
    /**
     * Built fresh in setUp for each test; every picker returns its result to this screen.
     */
    private FunCallActivity funCall;

    @Before
    public void setUp() {
        // The tables are filled before the fun-call screen is built, so every picker opened later
        // reads these rows.
        app = RuntimeEnvironment.getApplication();
        ContactsDatabase database = new ContactsDatabase(app);
        logCall(database, "9000000002", "Ravi");
        logCall(database, "9000000002", "Ravi");
        // This call has a null name, so its Recent row shows an empty name text; that is why the
        // expected row string starts with a space.
        logCall(database, "9000000003", null);
        // The local contacts table, as ContactSyncTask fills it from the phone's address book.
        database.saveContact("11", "Ravi Kumar", "9000000002", 1, 0);
        database.saveContact("12", "Meera", "9000000003", 0, 0);
        database.saveContact("13", "Arjun Rao", "9876543210", 0, 0);
        // setup() drives the activity through create, start and resume, so its buttons can be
        // clicked at once.
        funCall = Robolectric.buildActivity(FunCallActivity.class).setup().get();
    }

    @Test
    public void recentAndContactsTabsReturnTheTappedNameAndNumber() throws Exception {
        // Granting contacts access before the picker opens makes the Contacts tab show its list
        // instead of the allow-access button that the second test starts from.
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ContactShowActivity picker = openPicker();
        ListView recent = picker.findViewById(R.id.recentContactList);
        // Repeated calls to one number are one row, the latest call first.
        assertEquals(" 9000000003 | Ravi 9000000002 | ", rows(recent, R.id.contactName1, R.id.contactNumber1));
        // Position 1 is the second row in the order asserted above: the number called twice, whose
        // calls carry a name.
        tap(recent, 1);
        returnTo(picker);
        assertEquals("9000000002", ((EditText) funCall.findViewById(R.id.editTextNumber)).getText().toString());
        funCall.findViewById(R.id.buttonCall).performClick();
        // The started service intent carries the name from the chosen call log row, though only
        // the number was filled into the field.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(MakeCallService.actionStart, start.getAction());
        assertEquals("Ravi", start.getStringExtra("name"));

        picker = openPicker();
        ((ViewPager) picker.findViewById(R.id.container)).setCurrentItem(1);
        ListView contacts = picker.findViewById(R.id.allContactList);
        // VoiceFun users come first.
        assertEquals("Ravi Kumar 9000000002 | Arjun Rao 9876543210 | Meera 9000000003 | ",
                rows(contacts, R.id.contactName, R.id.contactNumber));
        ((EditText) picker.findViewById(R.id.inputSearch)).setText("MEE");
        // The search text is all capitals yet still matches, so name matching ignores case.
        assertEquals("Meera 9000000003 | ", rows(contacts, R.id.contactName, R.id.contactNumber));
        // The adapter's number filter works on its own thread, as on a device (Robolectric's
        // stand-in runs it at once): the rows shown stay as they are until its results come.
        shadowOf(Looper.getMainLooper()).idle();
        // The null listener means nothing is notified when filtering ends; the test instead
        // watches for the results to land on the main looper.
        Shadow.directlyOn(((ContactListAdapter) contacts.getAdapter()).getFilter(), Filter.class, "filter",
                ClassParameter.from(CharSequence.class, "98"), ClassParameter.from(Filter.FilterListener.class, null));
        // Polls at most 500 times, 10 ms apart (about 5 seconds), until the worker posts its
        // results and the main looper stops being idle; on timeout the loop just ends and the
        // asserts below fail.
        for (int wait = 0; wait < 500 && shadowOf(Looper.getMainLooper()).isIdle(); wait++)
            Thread.sleep(10);
        assertEquals("Meera 9000000003 | ", rows(contacts, R.id.contactName, R.id.contactNumber));
        shadowOf(Looper.getMainLooper()).idle();
        // Only one stored number contains the digits 98, so only that contact is left.
        assertEquals("Arjun Rao 9876543210 | ", rows(contacts, R.id.contactName, R.id.contactNumber));
        ((EditText) picker.findViewById(R.id.inputSearch)).setText("MEE");
        tap(contacts, 0);
        returnTo(picker);
        assertEquals("9000000003", ((EditText) funCall.findViewById(R.id.editTextNumber)).getText().toString());

        picker = openPicker();
        ((ViewPager) picker.findViewById(R.id.container)).setCurrentItem(1);
        // The first back press from the Contacts tab only moves the pager back to Recent; the
        // second one closes the picker without a result.
        picker.onBackPressed();
        assertEquals(0, ((ViewPager) picker.findViewById(R.id.container)).getCurrentItem());
        picker.onBackPressed();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(picker).getResultCode());
    }

    @Test
    @Config(shadows = InitVoiceChangerActivityTest.RuntimePermissions.class)
    public void allowingAccessShowsTheContactsOnceSynced() {
        // Registers a device contacts provider holding one phone contact, which the sync reads
        // once access is granted.
        Robolectric.setupContentProvider(InitializingActivityTest.DeviceContacts.class, ContactsContract.AUTHORITY);
        InitializingActivityTest.addContact(app, "14", "Kiran", "+91 98765 00014");
        ContactShowActivity picker = openPicker();
        ((ViewPager) picker.findViewById(R.id.container)).setCurrentItem(1);
        ListView contacts = picker.findViewById(R.id.allContactList);
        assertEquals(View.GONE, contacts.getVisibility());
        picker.findViewById(R.id.buttonAllowAccess).performClick();
        // The click only asks for access; the test then plays the system's part by granting it and
        // calling onRequestPermissionsResult itself.
        ShadowActivity.PermissionsRequest request = shadowOf(picker).getLastRequestedPermission();
        assertEquals(Manifest.permission.READ_CONTACTS, request.requestedPermissions[0]);

        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        picker.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
        // Lets the work started by the grant, including the contacts sync, finish before
        // visibility is checked.
        TestSupport.finishRequests();
        assertEquals(View.VISIBLE, contacts.getVisibility());
        assertEquals(View.VISIBLE, picker.findViewById(R.id.layoutSearchBar).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.buttonAllowAccess).getVisibility());
        assertEquals(View.GONE, picker.findViewById(R.id.textViewPermissionDenied).getVisibility());
        // The sync leaves the phone's one contact, Kiran, in the table.
        assertEquals("Kiran 9876500014 | ", rows(contacts, R.id.contactName, R.id.contactNumber));
    }

    /**
     * Inserts one outgoing, established data call as its own row; calling it twice with the same
     * number gives two rows.
     */
    private static void logCall(ContactsDatabase database, String number, String name) {
        CallLog call = new CallLog();
        call.setCallDirection("outgoing");
        call.setOtherPartyNumber(number);
        call.setOtherPartyName(name);
        call.setStatus("og_data_call_established");
        database.insertCallLog(call);
    }

    /**
     * Builds the picker from the exact intent the fun-call screen started, so any extras it reads
     * are the real ones; the final idle runs list loading posted during setup.
     */
    private ContactShowActivity openPicker() {
        funCall.findViewById(R.id.buttonPickContact).performClick();
        Intent intent = shadowOf(app).getNextStartedActivity();
        ContactShowActivity picker = Robolectric.buildActivity(ContactShowActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return picker;
    }

    private void returnTo(ContactShowActivity picker) {
        // Passing the picker's launch intent lets the fun-call shadow match it to the pending
        // startActivityForResult request and deliver the result under that request code.
        shadowOf(funCall).receiveResult(picker.getIntent(), shadowOf(picker).getResultCode(),
                shadowOf(picker).getResultIntent());
    }

    /**
     * Calls getView with no recycled view for every position, so rows beyond the screen are bound
     * too; each row adds "name number | ".
     */
    private static String rows(ListView list, int nameId, int numberId) {
        StringBuilder rows = new StringBuilder();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.append(((TextView) row.findViewById(nameId)).getText()).append(' ')
                    .append(((TextView) row.findViewById(numberId)).getText()).append(" | ");
        }
        return rows.toString();
    }

    private static void tap(ListView list, int position) {
        // Builds a fresh row view and passes the position as both position and id to the click
        // listener.
        list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
    }
}
