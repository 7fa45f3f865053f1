/*
 * Hosts two contact tabs, recent and all, in a ViewPager linked to a TabLayout. It returns
 * RESULT_CANCELED when the user backs out from the first tab.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Activity;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.adapters.TabPagerAdapter;
import com.valnovio.voicefun.ui.fragments.AllContactsFragment;
import com.valnovio.voicefun.ui.fragments.RecentContactsFragment;

public class ContactShowActivity extends BaseActivity {


    private ViewPager viewPager;
    private TabPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contact_show);

        viewPager = (ViewPager) findViewById(R.id.container);
        // The pager gets its adapter before setupWithViewPager, so the tab layout can build its
        // tabs from the adapter's pages and titles.
        setupViewPager(viewPager);
        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);

    }


    private void setupViewPager(ViewPager viewPager) {

        pagerAdapter = new TabPagerAdapter(getSupportFragmentManager());

        // The order of insertion sets the page order. Recent is index 0, the page onBackPressed
        // treats as the exit page.
        pagerAdapter.addFragment(new RecentContactsFragment(), "Recent");
        pagerAdapter.addFragment(new AllContactsFragment(), "Contacts");

        viewPager.setAdapter(pagerAdapter);

    }

    @Override
    public void onBackPressed() {
        // Back from the Contacts tab first scrolls to Recent. Only a back press on Recent finishes
        // the activity.
        if(viewPager.getCurrentItem() == 0) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        else {
            viewPager.setCurrentItem(0, true);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only hands the result to the superclass. No permission handling is done here.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

    }
}
