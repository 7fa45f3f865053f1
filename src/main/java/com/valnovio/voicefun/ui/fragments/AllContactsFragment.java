/*
 * Shows the device contacts as a searchable list and hands the tapped contact's name and number
 * back to the hosting ContactShowActivity as its result. onCreateView checks READ_CONTACTS:
 * without it, the list and search bar are hidden and an allow-access button asks for the
 * permission. When the permission arrives, onRequestPermissionsResult reveals the list, runs
 * ContactSyncTask and fills the list once the sync finishes. Otherwise populateContacts fills it
 * at once. populateContacts reads two groups from ContactsDatabase, sorts each, and lists the
 * first group ahead of the second.
 */
package com.valnovio.voicefun.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.adapters.ContactListAdapter;
import com.valnovio.voicefun.database.ContactsDatabase;
import com.valnovio.voicefun.models.Contact;
import com.valnovio.voicefun.ui.activities.ContactShowActivity;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.ContactSyncTask;
import com.valnovio.voicefun.utils.PermissionUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Locale;

public class AllContactsFragment extends Fragment {
    View rootView;
    ListView contactList;
    ArrayList<Contact> contacts, otherContacts;
    private EditText searchInput;
    ContactsDatabase contactsReader;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.tab_all, container, false);
        searchInput = (EditText) rootView.findViewById(R.id.inputSearch);
        contactList = (ListView) rootView.findViewById(R.id.allContactList);
        contacts = new ArrayList<Contact>();
        otherContacts = new ArrayList<Contact>();

        contactsReader = new ContactsDatabase(getContext());

        // contacts was just created empty, so the size check is always true here and the branch
        // depends only on whether READ_CONTACTS is granted.
        if (contacts.size() == 0 && getContext().getPackageManager().
                checkPermission(Manifest.permission.READ_CONTACTS, getContext().
                        getPackageName()) != PackageManager.PERMISSION_GRANTED) {
            contactList.setVisibility(View.GONE);
            rootView.findViewById(R.id.layoutSearchBar).setVisibility(View.GONE);
            rootView.findViewById(R.id.textViewPermissionDenied).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonAllowAccess).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.buttonAllowAccess).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The request is made through the fragment, so the answer arrives in this
                    // fragment's onRequestPermissionsResult rather than only the activity's.
                    requestPermissions(new String[]{Manifest.permission.READ_CONTACTS}, 8);
                }
            });
        } else {
            populateContacts();
        }

        return rootView;
    }


    private void populateContacts() {

        // The two groups are sorted separately and otherContacts is appended afterwards, so the
        // combined list is not re-sorted. Every getVfunContacts(true) entry stays above every
        // getVfunContacts(false) entry, each group in its own Contact ordering.
        contacts = contactsReader.getVfunContacts(true);
        otherContacts = contactsReader.getVfunContacts(false);
        Collections.sort(contacts);
        Collections.sort(otherContacts);
        contacts.addAll(otherContacts);
        // The adapter gets the combined list, and the search listener below holds this adapter, so
        // filtering always works on the list built here.
        final ContactListAdapter contactAdapter = new ContactListAdapter(getContext(), contacts);
        contactList.setAdapter(contactAdapter);


        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int after) {
                // The whole field is read and lowercased with the default locale instead of using
                // the changed range, so every keystroke re-filters from the full query.
                String data = searchInput.getText().toString().toLowerCase(Locale.getDefault());
                contactAdapter.filterContacts(data);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });


        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Contact contact = new Contact();
                // Name and number come from tags on the clicked row view rather than from contacts
                // by position, so they stay right even when the adapter shows a filtered subset.
                final String contactNumber = (String) view.getTag(R.id.contactNumber);
                final String contactName = (String) view.getTag(R.id.contactName);
                Log.i("position = ", String.valueOf(position));
                // The cast assumes the host is ContactShowActivity; any other host throws
                // ClassCastException on the first tap.
                ContactShowActivity contactShowActivity = (ContactShowActivity) getActivity();
                Intent data = new Intent();
                data.putExtra("name", contactName);
                data.putExtra("number", contactNumber);
                // The caller receives the pick as the "name" and "number" extras with RESULT_OK,
                // and the keyboard is hidden before the activity closes.
                contactShowActivity.setResult(Activity.RESULT_OK, data);
                AppUtils.forceHideKeyboard(getActivity());
                contactShowActivity.finish();
            }
        });


    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The current permission status is checked instead of requestCode or grantResults. On
        // denial nothing changes and the allow-access prompt stays up.
        if (PermissionUtils.getPermissionStatus(getActivity(), Manifest.permission.READ_CONTACTS) == PermissionUtils.PermissionStatus.GRANTED) {

            // permission has been granted!
            Toast.makeText(getActivity(), "Contact permission allowed!!!", Toast.LENGTH_LONG).show();
            // The list and search bar replace the allow-access prompt, and the list is filled once
            // the sync has stored the contacts.
            contactList.setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.layoutSearchBar).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.textViewPermissionDenied).setVisibility(View.GONE);
            rootView.findViewById(R.id.buttonAllowAccess).setVisibility(View.GONE);
            new ContactSyncTask(getActivity()) {
                @Override
                protected void onPostExecute(Void result) {
                    // The sync finishes asynchronously, so the fragment may no longer be attached.
                    // Without this check, populateContacts would call getContext() on a detached
                    // fragment.
                    if (isAdded())
                        populateContacts();
                }
            }.execute();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        VoiceFunApplication.analytics.setCurrentScreen(getActivity(), "AllContacts","AllContacts");
    }

}
