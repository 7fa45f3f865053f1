/*
 * Lists effect categories from the saved preferences in an expandable list and returns the tapped
 * effect to the calling screen. The group click listener keeps selectedGroup in sync with the open
 * group. A child tap sets RESULT_OK with the "selected_group" and "selected_effect" positions and
 * finishes.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.adapters.EffectsExpandableAdapter;
import com.valnovio.voicefun.utils.AppPrefs;

public class EffectCategoryActivity extends BaseActivity {

    ExpandableListView categoryList;
    /**
     * Position of the group this screen last expanded, or -1 when none is recorded.
     */
    int selectedGroup = -1;
    int selectedEffect = -1;
    AppPrefs prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_effect_category);
        categoryList = (ExpandableListView) findViewById(R.id.listviewEffectCategories);

        prefs = AppPrefs.getInstance(this);
        EffectsExpandableAdapter adapter = new EffectsExpandableAdapter(this, prefs.getEffects());
        categoryList.setAdapter(adapter);
        // Keeps at most one group expanded at a time
        categoryList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                // The previously open group is collapsed before anything else, whichever group was
                // tapped.
                if (selectedGroup != -1) {
                    categoryList.collapseGroup(selectedGroup);
                }
                // Tapping the recorded group resets the record to -1.
                if (selectedGroup == groupPosition) {
                    selectedGroup = -1;
                } else if ((selectedGroup == -1 || selectedGroup >= groupPosition)) {
                    selectedGroup = groupPosition;
                    categoryList.setSelectedGroup(selectedGroup);

                } else {
                    // For a group below the old one, the listener expands it and returns true to
                    // consume the click. Example: with group 2 open, tapping 5 collapses 2,
                    // expands 5 and scrolls to it.
                    selectedGroup = groupPosition;
                    categoryList.expandGroup(selectedGroup);
                    categoryList.setSelectedGroup(selectedGroup);
                    return true;
                }
                return false;
            }
        });
        categoryList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {

                // Both extras are positions in the list from prefs.getEffects(), which the caller
                // must index the same way.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("selected_group", groupPosition);
                resultIntent.putExtra("selected_effect", childPosition);
                setResult(Activity.RESULT_OK, resultIntent);
                finish();
                return false;
            }
        });

    }
}
