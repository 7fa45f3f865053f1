/*
 * Lists call-log entries from ContactsDatabase in reverse order, and a tap hands that entry's name
 * and number back to the hosting ContactShowActivity. The list is built once in onCreateView and
 * is not reloaded while the view exists. The click handler reads the same list the adapter shows,
 * so list positions map directly to entries.
 */
package com.valnovio.voicefun.ui.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.adapters.ContactRowAdapter;
import com.valnovio.voicefun.database.ContactsDatabase;
import com.valnovio.voicefun.models.ContactInfo;
import com.valnovio.voicefun.ui.activities.ContactShowActivity;
import com.valnovio.voicefun.utils.AppUtils;

import java.util.ArrayList;
import java.util.Collections;

public class RecentContactsFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.tab_recent, container, false);

        ListView contactList = (ListView)  rootView.findViewById(R.id.recentContactList);

        ContactsDatabase contactsDatabase = new ContactsDatabase(getContext());

        final ArrayList<ContactInfo> recentContacts = contactsDatabase.getCallLogAsRecent();

        // The list is reversed in place, and the adapter and click handler share it, so both see
        // the reversed order.
        Collections.reverse(recentContacts);

        ContactRowAdapter contactRowAdapter = new ContactRowAdapter(getContext(),recentContacts);

        contactList.setAdapter(contactRowAdapter);

        contactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ContactInfo contact = new ContactInfo();
                // The ContactInfo created on the line above is discarded at once; the entry comes
                // from recentContacts by position.
                contact = recentContacts.get(position);
                final String contactNumber = contact.getContactNumber();
                final String contactName = contact.getContactName();
                Log.i("position = ", String.valueOf(position));
                ContactShowActivity contactShowActivity = (ContactShowActivity) getActivity();
                Intent data = new Intent();
                data.putExtra("name", contactName);
                data.putExtra("number", contactNumber);
                // The result uses the same "name" and "number" extras with RESULT_OK as the
                // all-contacts tab, so the caller handles both tabs alike.
                contactShowActivity.setResult(Activity.RESULT_OK, data);
                AppUtils.forceHideKeyboard(getActivity());
                contactShowActivity.finish();
            }
        });


        return rootView;
    }


    @Override
    public void onResume() {
        super.onResume();
        VoiceFunApplication.analytics.setCurrentScreen(getActivity(), "RecentContacts","RecentContacts");
    }
}
