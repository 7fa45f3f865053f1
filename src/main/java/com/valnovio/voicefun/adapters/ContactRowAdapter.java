/*
 * Renders each contact as a list row that shows a colored label of the name's initials, or a
 * colored image when there is no usable name. The color comes from a resource palette, indexed by
 * a number derived from the contact number. The name and the number texts are set on every row
 * either way.
 */
package com.valnovio.voicefun.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.models.ContactInfo;
import com.valnovio.voicefun.utils.AppUtils;

import java.util.ArrayList;

public class ContactRowAdapter extends ArrayAdapter<ContactInfo> {

    /**
     * Loaded once in the constructor and shared by all rows; getColor falls back to 0 when an
     * index holds no color.
     */
    private final TypedArray colorPalette;

    public ContactRowAdapter(Context context, ArrayList<ContactInfo> contacts) {
        super(context, R.layout.tab_recent_row_item, contacts);
        colorPalette = context.getResources().obtainTypedArray(R.array.contact_bg_colors);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call, so nothing set for one contact carries over to
        // another row.
        View customView = LayoutInflater.from(getContext()).inflate(R.layout.tab_recent_row_item, parent, false);

        ImageView imageView2 = (ImageView) customView.findViewById(R.id.contactImage1);
        TextView txtTitle2 = (TextView) customView.findViewById(R.id.contactName1);
        TextView txtDesc2 = (TextView) customView.findViewById(R.id.contactNumber1);

        TextView txtContactLabel = (TextView) customView.findViewById(R.id.textViewContactLabel);

        ContactInfo contactInfo = getItem(position);
        String contactName = contactInfo.getContactName();
        String contactNumber = contactInfo.getContactNumber();
        // Only used to choose the background color, so the same number always gets the same color.
        int num = AppUtils.sumCharCodes(contactNumber);

        // Display name is available. Show the first two initials.
        if (contactName != null && contactName.trim().length() != 0) {
            imageView2.setVisibility(View.GONE);
            txtContactLabel.setVisibility(View.VISIBLE);
            // The modulo keeps the index in 0–14; for example num 99 picks index 9.
            txtContactLabel.setBackgroundColor(colorPalette.getColor(num % 15, 0));
            // Split contact name into its words.
            String[] nameParts = contactName.split(" ");
            // Takes the first letter of each space-separated word, skipping empty parts and words
            // that start with a non-letter: "ann  lee 2b" gives "al", and then "AL".
            String firstLetters = "";
            for (String s : nameParts) {
                int len = s.length();
                if (len > 0 && Character.isAlphabetic(s.charAt(0))) firstLetters += s.charAt(0);
            }
            // Two or more letters are cut to the first two; one letter or none is kept as is, so a
            // name like "42" shows an empty label.
            if (firstLetters.length() > 1)
                firstLetters = (firstLetters.substring(0, 2)).toUpperCase();
            else firstLetters = firstLetters.toUpperCase();
            txtContactLabel.setText(firstLetters);
        } else {
            imageView2.setVisibility(View.VISIBLE);
            txtContactLabel.setVisibility(View.GONE);
            imageView2.setBackgroundColor(colorPalette.getColor(num % 15, 0));
        }

        txtTitle2.setText(contactName);
        txtDesc2.setText(contactNumber);


        return customView;
    }


}
