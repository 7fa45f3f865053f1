/*
 * Looks up the display name of a device contact whose phone number matches a given number, off the
 * main thread, and hands the name to a StringCallback. doInBackground goes through resolveName to
 * searchContacts, and onPostExecute passes the result through deliverName to the callback on the
 * main thread.
 */
package com.valnovio.voicefun.utils;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.os.AsyncTask;
import android.provider.ContactsContract;
import android.util.Log;

import com.valnovio.voicefun.listeners.StringCallback;

public class ContactNameLookupTask extends AsyncTask<String, Void, String> {


    Context context;
    StringCallback callback;

    public ContactNameLookupTask(Context context, StringCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected String doInBackground(String... phoneNumber) { return resolveName(phoneNumber); }

    @Override
    protected void onPostExecute(final String name) { deliverName(name); }

    /**
     * execute must receive at least one number, and only the first is searched.
     */
    protected String resolveName(String[] phoneNumberStrings) {
        return searchContacts(phoneNumberStrings[0]);
    }

    protected void deliverName(String name) {
        super.onPostExecute(name);
        callback.onResult(name);
    }



    private String searchContacts(String wantedNumber) {

        // Without READ_CONTACTS the query is skipped and "Unknown" is returned, so the callback
        // gets a name string in every case.
        if (context.getPackageManager().checkPermission(android.Manifest.permission.READ_CONTACTS, context.getPackageName()) == PackageManager.PERMISSION_GRANTED) {
            Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[]{ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null);

            int nameIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);
            int phNumberIndex = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);


            while (cursor.moveToNext())
            {
                String name  = cursor.getString(nameIndex);
                String phoneNumber = cursor.getString(phNumberIndex);

                // A row matches if either the sanitized or the validated form of its number equals
                // wantedNumber exactly. wantedNumber itself is not normalized, so it must already
                // be in one of those forms.
                if (AppUtils.sanitizePhoneNumber(phoneNumber).equals(wantedNumber) || (AppUtils.validatePhoneNumber(phoneNumber)!=null && AppUtils.validatePhoneNumber(phoneNumber).equals(wantedNumber))) {
                    Log.i("search", name);
                    Log.i("search", phoneNumber);
                    // The cursor is closed before this early return as well as after the loop, so
                    // the first match ends the scan.
                    cursor.close();
                    return name;

                }
            }
            cursor.close();
        }
        return "Unknown";
    }
}
