/*
 * Lets the user search and pick one country from a list given by the caller. Each keystroke
 * narrows the adapter's list, and a tap returns the country at that position in the narrowed list,
 * then closes the screen.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.adapters.CountryCodeAdapter;
import com.valnovio.voicefun.models.CountryCode;

import java.util.ArrayList;

/**
 * Searchable list of the countries passed in the "country_list" extra. A tapped row is returned
 * as the "selected_country" extra with RESULT_OK.
 */
public class SelectCountryCodeActivity extends BaseActivity {

    private CountryCodeAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_country_code);

        // The cast is unchecked, so the caller must put an ArrayList of CountryCode under this
        // key.
        ArrayList<CountryCode> countries = (ArrayList<CountryCode>) getIntent().getSerializableExtra("country_list");
        adapter = new CountryCodeAdapter(this, countries);

        ListView countryList = (ListView) findViewById(R.id.listViewCountries);
        countryList.setAdapter(adapter);

        EditText searchInput = (EditText) findViewById(R.id.editTextSearchCountry);
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence text, int start, int before, int count) {
                // Runs on every change, so deleting the search text widens the list again on its
                // own.
                adapter.filterCountries(text.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        // Rows follow the filtered list, so the position is read back through the adapter.
        countryList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A new Intent is used only to carry the result extra back to the caller.
                Intent data = new Intent();
                data.putExtra("selected_country", adapter.getCountry(position));
                // The result is set before finish, which is when it is delivered to the caller.
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }
}
