/*
 * Reads the device's contacts through the ContentResolver and compares them with the contacts kept
 * in ContactsDatabase. The constructor fills deviceContacts once, with only the contacts that have
 * a phone number. getNewContacts loads the stored contacts and then calls findNewContacts, which
 * hands both id lists to SortedListSplitter, returns copies of the device contacts whose ids come
 * back as new, and deletes the stored ids reported as gone. getNonVfunUsers compares the device
 * ids with the database's voicefun contacts in the same way and returns copies of the device
 * contacts without a voicefun entry.
 */
package com.valnovio.voicefun.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Log;

import com.valnovio.voicefun.database.ContactsDatabase;
import com.valnovio.voicefun.models.Contact;

import java.util.ArrayList;

public class ContactSync {

    /**
     * Filled only by the constructor and never refreshed, so contact changes made on the device
     * later need a new ContactSync.
     */
    ArrayList<Contact> deviceContacts = new ArrayList<Contact>();
    /**
     * Empty until getNewContacts replaces it, so findNewContacts called on its own compares
     * against an empty stored list.
     */
    ArrayList<Contact> storedContacts = new ArrayList<Contact>();
    private Context context;
    ContactsDatabase contactStore;

    /**
     * Constructor for the contactsync class, gets the list of contacts in the
     * device
     *
     * @param context the context used to query the device contacts
     */
    public ContactSync(Context context) {
        this.context = context;
        contactStore = new ContactsDatabase(context);
        ContentResolver cr = context.getContentResolver();
        // Passing null for the projection, selection and sort order asks for every column of every
        // contact, in the provider's own order.
        Cursor cur = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
        if (cur != null && cur.getCount() > 0) {
            while (cur.moveToNext()) {
                Contact contact = new Contact();
                String id = cur.getString(cur.getColumnIndex(ContactsContract.Contacts._ID));
                String name = cur.getString(cur.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                // HAS_PHONE_NUMBER is read as a string and parsed, and contacts with zero are
                // skipped and never reach deviceContacts.
                if (Integer.parseInt(cur.getString(cur.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                    // Runs one extra query per contact, selecting the phone rows whose CONTACT_ID
                    // equals this contact's id.
                    Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                            ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id},
                            null);
                    String phone = "";
                    // Each row overwrites phone, so a contact with several numbers keeps only the
                    // last row's number, and phone stays "" if no row comes back.
                    while (pCur.moveToNext()) {
                        phone = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    }
                    // The inner cursor is closed before the next contact, so one query at a time
                    // stays open.
                    pCur.close();
                    contact.setContactId(id);
                    contact.setContactName(name);
                    contact.setContactNumber(phone);
                    contact.setContactFlag(0);
                    deviceContacts.add(contact);
                }
            }
        }
        // Closed outside the count check, so an empty result cursor is closed too.
        if (cur != null)
            cur.close();
    }

    /**
     * Get the list of new contacts
     *
     * @return The list of new contacts
     */
    public ArrayList<Contact> getNewContacts() {
        storedContacts = contactStore.getAllContact();
        return findNewContacts();
    }

    /**
     * Find the new contacts by comparing device contact ids to stored contact ids,
     * and delete stored contacts that are no longer on the device
     *
     * @return The list of new contacts
     */
    public ArrayList<Contact> findNewContacts() {
        ArrayList<Integer> deviceIds = new ArrayList<Integer>();
        ArrayList<Integer> storedIds = new ArrayList<Integer>();
        ArrayList<Integer> newIds = new ArrayList<Integer>();
        ArrayList<Integer> commonIds = new ArrayList<Integer>();
        ArrayList<Integer> deletedContactsList = new ArrayList<Integer>();

        ArrayList<Contact> newcontacts = new ArrayList<Contact>();
        Contact cont = new Contact();
        Contact compcont = new Contact();

        // Contact ids are strings and Integer.valueOf throws NumberFormatException if one is not
        // numeric.
        for (int i = 0; i < deviceContacts.size(); i++) {
            cont = deviceContacts.get(i);
            deviceIds.add(Integer.valueOf(cont.getContactId()));
        }
        for (int i = 0; i < storedContacts.size(); i++) {
            compcont = storedContacts.get(i);
            storedIds.add(Integer.valueOf(compcont.getContactId()));
        }
        // Afterwards newIds holds the ids to report as new, and deletedContactsList the ids to
        // remove from the database.
        SortedListSplitter.splitSortedLists(deviceIds, storedIds, newIds, commonIds, deletedContactsList);

        int count = 0;
        for (int a = 0; a < newIds.size(); a++) {
            newIds.get(a).intValue();
            count++;
        }

        // For example, with device ids 1, 2 and 5 and newIds holding only 5, just the contact with
        // id 5 is copied into newcontacts.
        for (int i = 0; i < deviceContacts.size(); i++) {
            cont = deviceContacts.get(i);
            String id = cont.getContactId();
            String name = cont.getContactName();
            String number = cont.getContactNumber();
            int blockFlag = cont.getBlockFlag();
            for (int j = 0; j < newIds.size(); j++) {
                // The Integer from valueOf is unboxed, so the == compares int values rather than
                // object references.
                if (Integer.valueOf(id) == newIds.get(j).intValue()) {
                    // A fresh Contact is built, so the caller's list shares no objects with
                    // deviceContacts, and its contact flag is reset to 0.
                    Contact editcontact = new Contact();
                    editcontact.setContactId(id);
                    editcontact.setContactNumber(number);
                    editcontact.setContactName(name);
                    editcontact.setContactFlag(0);
                    editcontact.setBlockFlag(blockFlag);
                    newcontacts.add(editcontact);
                    // Stops at the first match, so each device contact is added at most once.
                    break;
                }
            }
        }
        if (deletedContactsList.size() > 0) {
            //delete from database stored contacts
            for (int l = 0; l < deletedContactsList.size(); l++) {
                // Ids are turned back into strings because deleteContact takes the id as a String,
                // and each one is a separate database delete.
                String del_id = String.valueOf(deletedContactsList.get(l));
                contactStore.deleteContact(del_id);

            }
        }
        // Returned after the deletions, so the database already lacks the removed contacts when
        // the caller gets this list.
        return newcontacts;
    }

    /**
     * Get the contact list for non voicefun users
     *
     * @return The list of non voicefun user
     */
    public ArrayList<Contact> getNonVfunUsers() {
        ArrayList<Contact> novoicefunusers = new ArrayList<Contact>();
        ArrayList<Contact> hasVoiceFuncontacts = new ArrayList<Contact>();
        // The contacts that the database returns for true are the ones treated as voicefun users
        // here.
        hasVoiceFuncontacts = contactStore.getVfunContacts(true);
        Log.i("hasvoicefun list", String.valueOf(hasVoiceFuncontacts.size()));

        ArrayList<Integer> voicefunIds = new ArrayList<Integer>();
        ArrayList<Integer> deviceIds = new ArrayList<Integer>();
        ArrayList<Integer> nonVoicefunIds = new ArrayList<Integer>();
        ArrayList<Integer> commonIds = new ArrayList<Integer>();
        ArrayList<Integer> voicefunOnlyIds = new ArrayList<Integer>();
        Contact cont = new Contact();
        Contact compcont = new Contact();

        for (int i = 0; i < deviceContacts.size(); i++) {
            cont = deviceContacts.get(i);
            deviceIds.add(Integer.valueOf(cont.getContactId()));
        }

        for (int i = 0; i < hasVoiceFuncontacts.size(); i++) {
            compcont = hasVoiceFuncontacts.get(i);
            voicefunIds.add(Integer.valueOf(compcont.getContactId()));
        }
        // Device ids go first here, the reverse of findNewContacts. nonVoicefunIds then holds the
        // device contacts with no voicefun entry.
        SortedListSplitter.splitSortedLists(deviceIds, voicefunIds, nonVoicefunIds, commonIds, voicefunOnlyIds);

        for (int i = 0; i < deviceContacts.size(); i++) {
            cont = deviceContacts.get(i);
            String id = cont.getContactId();
            String name = cont.getContactName();
            String number = cont.getContactNumber();
            int blockFlag = cont.getBlockFlag();
            // There is no break here, so an id listed twice in nonVoicefunIds adds the contact
            // twice.
            for (int j = 0; j < nonVoicefunIds.size(); j++) {
                // equals compares two Integer objects by value, which == would not do for boxed
                // values outside the small cached range.
                if (Integer.valueOf(id).equals(nonVoicefunIds.get(j))) {
                    Contact editcontact = new Contact();
                    editcontact.setContactId(id);
                    editcontact.setContactNumber(number);
                    editcontact.setContactName(name);
                    editcontact.setContactFlag(0);
                    editcontact.setBlockFlag(blockFlag);
                    novoicefunusers.add(editcontact);
                }
            }

        }
        // The list is built fresh on each call and nothing is written to the database here.
        return novoicefunusers;
    }
}
