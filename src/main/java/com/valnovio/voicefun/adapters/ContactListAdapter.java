/*
 * Backs a contact list view with two independent searches over the full contact list. A Filter
 * matches typed text against numbers on a worker thread, and filterContacts matches a name
 * substring on the caller's thread. Both end by pointing displayedContacts at a result list and
 * notifying the view; the contacts list itself is never changed. When nothing is displayed,
 * getCount still reports one row so getView can show a single no-result message. Each contact row
 * shows name and number, an initials badge or a fallback image coloured from the number, and a
 * marker for contacts flagged 1.
 */
package com.valnovio.voicefun.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.models.Contact;
import com.valnovio.voicefun.utils.AppUtils;

import java.util.ArrayList;
import java.util.Locale;

public class ContactListAdapter extends ArrayAdapter {

    /**
     * Only set by filterContacts when a name search finds nothing; the no-result row shows it, so
     * after an empty number search it still holds the last unmatched name text.
     */
    String searchText = "";

    private ArrayList<Contact> contacts;
    /**
     * Reused by every name search: cleared and refilled in place, so while displayedContacts
     * points at it a new name search changes the shown list directly.
     */
    private ArrayList<Contact> filteredContacts;

    private ArrayList<Contact> displayedContacts;

    private Context context;

    /**
     * Obtained once from the contact_bg_colors resource and indexed by a value derived from the
     * number, so a given number keeps the same colour across redraws.
     */
    private final TypedArray colorArray;

    @Override
    public Object getItem(int position) {
        return getContact(position);
    }

    public ContactListAdapter(Context context, ArrayList<Contact> allContacts) {
        super(context, R.layout.tab_all_row_item, allContacts);

        this.contacts = allContacts;
        this.filteredContacts = new ArrayList<>();
        this.displayedContacts = allContacts;
        this.context = context;

        /* Initialising color array for random backgrounds */
        colorArray = context.getResources().obtainTypedArray(R.array.contact_bg_colors);
    }

    /**
     * Returns null instead of throwing when position is outside the shown list, e.g. position 0
     * while the single no-result row is displayed.
     */
    public Contact getContact(int position) {
        Contact contact = null;
        try {
            contact = displayedContacts.get(position);
        } catch (IndexOutOfBoundsException ignored) {

        }
        return contact;
    }


    @Override
    public Filter getFilter() {
        return contactFilter;
    }

    Filter contactFilter = new Filter() {
        // Turns a chosen contact into its number, so a text field driven by this filter is filled
        // with the number.
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            String str = null;
            if (resultValue != null) {
                Contact contact = (Contact) (resultValue);
                str = contact.getContactNumber();
            }
            return str;
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            FilterResults filterResults = new FilterResults();
            // A null constraint leaves values null and count 0, which publishResults turns into an
            // empty list and an invalidated view.
            if (constraint != null) {

                // A new list each pass: this runs on a worker thread while the list shown may be
                // the one an earlier pass or the name search filled.
                ArrayList<Contact> numberMatches = new ArrayList<>();

                for (Contact contact : contacts) {
                    // Plain substring test on the raw number: "98" matches both "9876543210" and
                    // "+91 9812"; each contact's number is expected to be non-null.
                    if (contact.getContactNumber().contains(String.valueOf(constraint))) {
                        numberMatches.add(contact);
                    }
                }
                filterResults.values = numberMatches;
                filterResults.count = numberMatches.size();
            }

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {

            if (results.values != null) {
                // After this, displayedContacts is this pass's own list, which no later pass
                // changes.
                displayedContacts = (ArrayList<Contact>) results.values;
            }
            else
                displayedContacts = new ArrayList<>();

            // Zero matches calls notifyDataSetInvalidated; getCount still reports 1 afterwards,
            // which produces the no-result row.
            if (results.count > 0)
                notifyDataSetChanged();
            else
                notifyDataSetInvalidated();
        }
    };

    @Override
    public int getCount() {
        return displayedContacts.size() == 0 ? 1 : displayedContacts.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // convertView is never reused; every call inflates a fresh view, so state set on an
        // earlier row, such as the flag image, cannot carry over.
        LayoutInflater inflater = LayoutInflater.from(getContext());

        View returnedView;

        /* No search result */
        if (displayedContacts.size() == 0) {
            returnedView = inflater.inflate(R.layout.no_result, null);

            // Tags the view under the no_result key with value 1, marking it as the placeholder
            // rather than a contact row.
            returnedView.setTag(R.layout.no_result, 1);

            TextView tv = (TextView) returnedView.findViewById(R.id.text_no_result);
            tv.setTextColor(0xff333333);
            tv.setTextSize(14);
            tv.setText(Html.fromHtml("No results found for: <b>\"" + searchText + "\"</b>"));

        }else {

            returnedView = inflater.inflate(R.layout.tab_all_row_item, parent, false);

            ImageView fallbackDP = (ImageView) returnedView.findViewById(R.id.contactImage);

            TextView contactName = (TextView) returnedView.findViewById(R.id.contactName);
            TextView contactNumber = (TextView) returnedView.findViewById(R.id.contactNumber);
            TextView contactLabel = (TextView) returnedView.findViewById(R.id.textViewContactLabel);

            ImageView isOnVoiceFun = (ImageView) returnedView.findViewById(R.id.voiceFunFlagImage);

            Contact currentContact = getContact(position);

            String name = currentContact.getContactName();
            String numberStr = currentContact.getContactNumber();
            int flag = currentContact.getContactFlag();

            String.valueOf(flag);

            // Name and number are stored on the row view as tags keyed by their view ids, so code
            // holding only the view can read them.
            returnedView.setTag(R.id.contactName, name);
            returnedView.setTag(R.id.contactNumber, numberStr);

            int charCodeSum = AppUtils.sumCharCodes(numberStr);

            if (name != null && name.trim().length() != 0) {
                fallbackDP.setVisibility(View.GONE);
                contactLabel.setVisibility(View.VISIBLE);
                // Colour index is the number's char-code sum mod 15, e.g. a sum of 527 picks entry
                // 2; the same number always picks the same entry.
                contactLabel.setBackgroundColor(colorArray.getColor(charCodeSum % 15, 0));
                // Initials come from words that start with a letter, split on single spaces: "anna
                // de 3rd" gives "ad" and shows "AD"; a name with no such word shows an empty
                // badge.
                String nameSplit[] = name.split(" ");
                String initialStr = "";
                for (String currentWord : nameSplit) {
                    if (currentWord.length() > 0)
                        if (Character.isAlphabetic(currentWord.charAt(0)))
                            initialStr += currentWord.charAt(0);
                }
                if (initialStr.length() > 1)
                    contactLabel.setText(initialStr.substring(0, 2).toUpperCase());
                else
                    contactLabel.setText(initialStr.toUpperCase());
            }
            else {
                // Blank or whitespace-only names show the coloured fallback image instead of
                // initials.
                fallbackDP.setVisibility(View.VISIBLE);
                contactLabel.setVisibility(View.GONE);

                fallbackDP.setBackgroundColor(colorArray.getColor(charCodeSum % 15, 0));
            }

            contactName.setText(name);

            contactNumber.setText(numberStr);

            // Only flag 1 sets the marker image; any other value keeps the freshly inflated
            // layout's default.
            if (flag != 0 && flag == 1) {
                isOnVoiceFun.setBackgroundResource(R.drawable.yes);
            }
        }
        return returnedView;
    }


    public void filterContacts(String text) {
        // text must be non-null; it and each name are lowercased with the default locale so the
        // match ignores case, and an empty query copies every contact back.
        text = text.toLowerCase(Locale.getDefault());
        filteredContacts.clear();

        if (text.length() == 0) {
            filteredContacts.addAll(contacts);
        }
        else
        {
            for (int i = 0; i < contacts.size(); i++) {
                if (contacts.get(i).getContactName() != null && contacts.get(i).getContactName().toLowerCase(Locale.getDefault()).contains(text)) {
                    filteredContacts.add(contacts.get(i));
                }
            }
        }

        if (filteredContacts.size() == 0)
            searchText = text;

        // Points the display at the shared filteredContacts list, replacing any list a number
        // search published.
        displayedContacts = filteredContacts;
        notifyDataSetChanged();
    }
}
