package com.valnovio.voicefun.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.models.CountryCode;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * @class CountryCodeAdapter
 * @brief Adapter for {@link CountryCode} class
 */
public class CountryCodeAdapter extends ArrayAdapter {
    // Container for {@link CountryCode}
    ArrayList<CountryCode> allCountries = new ArrayList<>();
    /**
     * copyOfCountries is refilled by every filter call, and filteredCountries then points at it.
     * After the first filter the two are the same list.
     */
    ArrayList<CountryCode> copyOfCountries = new ArrayList<>();
    private ArrayList<CountryCode> filteredCountries = new ArrayList<>();
    private int selectedPosition = -1;
    private Context context;

    /**
     * Constructor for {@link CountryCodeAdapter}
     * @param context   Activity Context
     * @param countries Country container
     */
    public CountryCodeAdapter(Context context, List<CountryCode> countries) {
        // The list given to super is not what is displayed; count and items come from
        // filteredCountries.
        super(context, R.layout.layout_country_list, R.id.textViewCountryCode, countries);
        this.allCountries.addAll(countries);
        this.copyOfCountries.addAll(countries);
        this.filteredCountries.addAll(countries);
        this.context = context;
    }

    /**
     * Overridden function for AdapterView class
     * @param position Index
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        // A new view is inflated on every call; convertView is not reused.
        view = LayoutInflater.from(context).inflate(R.layout.layout_country_list, parent, false);
        CountryCode current = getCountry(position);
        TextView textView = (TextView) view.findViewById(R.id.textViewCountryDialCode);
        // The collapsed view strips spaces from the dial code, while the dropdown shows it as
        // stored.
        textView.setText(current.getDialCode().replace(" ", ""));
        textView = (TextView) view.findViewById(R.id.textViewCountryName);
        textView.setText(current.getName());
        textView = (TextView) view.findViewById(R.id.textViewCountryCode);
        textView.setText(current.getCode());
        return view;
    }

    @Override
    public Object getItem(int index) {
        return getCountry(index);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        // Create a view for an item from the spinner
        View view = convertView;
        view = LayoutInflater.from(context).inflate(R.layout.layout_country_list, parent, false);
        CountryCode current = getCountry(position);

        TextView textView = (TextView) view.findViewById(R.id.textViewCountryName);
        textView.setText(current.getName());
        textView = (TextView) view.findViewById(R.id.textViewCountryDialCode);
        textView.setText(current.getDialCode());
        textView = (TextView) view.findViewById(R.id.textViewCountryCode);
        textView.setText(current.getCode());
        return view;
    }

    /**
     * Overridden function for AdapterView class
     * @return  Size of the container
     */
    public int getCount() {
        return filteredCountries.size();
    }


    /**
     * Return a {@link CountryCode} object form the current container based on specified index
     * @param i Index
     * @return  {@link CountryCode} object
     */
    public CountryCode getCountry(int i) {
        return filteredCountries.get(i);
    }


    /**
     * Get current selected index
     */
    public int getSelectedPosition(){
        return selectedPosition;
    }

    /**
     * Filter Country objects based on specified key
     */
    public void filterCountries(String charText) {
        // Both sides are lowercased with the default locale, so matching ignores case. Empty text
        // restores the full list, and null text throws.
        charText = charText.toLowerCase(Locale.getDefault());
        copyOfCountries.clear();
        if (charText.length() == 0) {
            copyOfCountries.addAll(allCountries);

        } else
        {
            for (int i = 0; i < allCountries.size(); i++)
            {
                // Countries without a name match no non-empty filter, but they stay in the list
                // when the filter is empty.
                if (allCountries.get(i).getName() == null){
                    continue;
                }
                if (allCountries.get(i).getName().toLowerCase(Locale.getDefault()).contains(charText)) {
                    copyOfCountries.add(allCountries.get(i));
                }
            }
        }
        // filteredCountries now aliases copyOfCountries, so the next filter's clear() also empties
        // what is displayed until the refill.
        filteredCountries = copyOfCountries;
        notifyDataSetChanged();
    }

}
