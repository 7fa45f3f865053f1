/*
 * Runs its work in AsyncTask's background step. When the contacts permission is granted, it asks
 * ContactSync for the contacts not yet stored, saves each one through ContactsDatabase, and then
 * logs how many there were.
 */
package com.valnovio.voicefun.utils;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.content.ContextCompat;
import android.util.Log;

import com.valnovio.voicefun.database.ContactsDatabase;
import com.valnovio.voicefun.models.Contact;

import java.util.ArrayList;

/**
 * Copies the device contacts that are not stored yet into the contacts database, off the main
 * thread. Numbers are stored in the form sanitizePhoneNumber gives, the one the app dials and
 * flags. Does nothing without READ_CONTACTS.
 */
public class ContactSyncTask extends AsyncTask<Void, Void, Void> {

    private Context context;

    public ContactSyncTask(Context context) {
        // Keeps only the application context, so a running task does not hold on to the Activity
        // that created it.
        this.context = context.getApplicationContext();
    }

    @Override
    protected Void doInBackground(Void... voids) {
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
                != PackageManager.PERMISSION_GRANTED)
            return null;
        ArrayList<Contact> newContacts = new ContactSync(context).getNewContacts();
        ContactsDatabase contactStore = new ContactsDatabase(context);
        for (Contact contact : newContacts) {
            // Null names and numbers become empty strings; only a number that is present goes
            // through sanitizePhoneNumber.
            contactStore.saveContact(contact.getContactId(),
                    contact.getContactName() == null ? "" : contact.getContactName(),
                    contact.getContactNumber() == null ? "" : AppUtils.sanitizePhoneNumber(contact.getContactNumber()),
                    0, contact.getBlockFlag());
        }
        Log.i("ContactSyncTask", "Saved new contacts: " + newContacts.size());
        return null;
    }
}
