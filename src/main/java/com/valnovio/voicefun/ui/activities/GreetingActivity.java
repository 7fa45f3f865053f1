/*
 * Loads greeting categories once from the local database and shows them in a vertical list. The
 * same list object backs both the adapter and the click handler, so a clicked position maps
 * directly to its category.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.adapters.GreetingAdapter;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.listeners.ItemClickListener;
import com.valnovio.voicefun.models.Greeting;

import java.util.ArrayList;

/**
 * Lists the enabled greeting categories. Tapping one opens CreateGreetingActivity with it, its songs
 * and images included.
 */
public class GreetingActivity extends BaseActivity implements ItemClickListener {

    private ArrayList<Greeting> greetings;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_greeting);

        // The list is read once; changes in the database show only when the activity is created
        // again.
        greetings = new MainDatabaseHelper(this).getCategories(true);
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recyclerViewGreetings);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        recyclerView.setAdapter(new GreetingAdapter(this, greetings, this));
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent intent = new Intent(this, CreateGreetingActivity.class);
        // The adapter was given this same list, so the clicked position indexes it directly.
        intent.putExtra("category", greetings.get(position));
        startActivity(intent);
    }
}
