/*
 * Shows the voice options from VoiceOptionsHelper in a vertical list and returns the tapped one to
 * the caller. The adapter gets this activity as its click listener and has its actions hidden, so
 * a tap comes to onItemClick. onItemClick puts the VoiceEffect under "selected_voice" and finishes
 * with RESULT_OK.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.adapters.VoiceChangerAdapter;
import com.valnovio.voicefun.listeners.ItemClickListener;
import com.valnovio.voicefun.models.VoiceEffect;
import com.valnovio.voicefun.utils.VoiceOptionsHelper;

import java.util.ArrayList;

public class SelectVoiceActivity extends BaseActivity implements ItemClickListener {
    private ArrayList<VoiceEffect> voices;
    private LinearLayoutManager layoutManager;
    private RecyclerView recyclerView;
    private VoiceChangerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_voice);

        recyclerView = findViewById(R.id.recyclerViewSelectVoice);
        // Tells RecyclerView that changes to the items do not change its own size, so it can skip
        // a full relayout.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        voices = VoiceOptionsHelper.buildVoiceOptions(this);
        adapter = new VoiceChangerAdapter(this, voices, this);
        adapter.hideActions();
        recyclerView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(View view, int position) {
        Intent data = new Intent();
        // position indexes voices, the same list that was handed to the adapter.
        data.putExtra("selected_voice", voices.get(position));
        setResult(RESULT_OK, data);
        finish();
    }
}
