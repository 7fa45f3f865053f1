/*
 * Builds the contest home screen. It has a three-page instruction carousel with a row of dots, a
 * profile image, and four tiles that open the other contest screens. onCreate first calls
 * setupViews, which must create the pager, then its adapter, then the dots. It then saves the
 * share thumbnail, logs the screen event and loads the profile picture from the first cached file
 * that exists. The click handlers log analytics events before starting their activities.
 * pageChangeListener and setupDots share dotViews and pageCount to keep exactly one dot
 * highlighted.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.utils.AnalyticsEvents;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;

public class ContestHomeScreenActivity extends BaseActivity {

    LinearLayout uploadImageView;
    LinearLayout recordNewImageView;
    LinearLayout leaderBoardImageView;
    ImageView myProfileImageView;
    TextView rulesTextView;
    private ViewPager featuredViewPager;
    private RelativeLayout carousel;
    private LinearLayout dotsContainer;
    /**
     * Holds one TextView per carousel page, created in setupDots from the adapter count.
     */
    private TextView[] dotViews;
    private InstructionsPagerAdapter instructionsAdapter;

    /**
     * Copied from the adapter count. onPageSelected loops up to this value to reset every dot.
     */
    private int pageCount;

    AppPrefs userSession;

    /**
     * Only page selection is handled. All dots are reset to white and then the selected one is
     * tinted, so exactly one dot is highlighted.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageSelected(int position) {
            for (int index = 0; index < pageCount; ++index) {
                dotViews[index].setTextColor(getResources().getColor(android.R.color.white));
            }
            dotViews[position].setTextColor(getResources().getColor(R.color.carousel_blue_text));
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_contest_home_screen);
        // Must run before anything touches the carousel. It creates the pager, adapter and dots in
        // the order each needs the previous one.
        setupViews();

        userSession = AppPrefs.getInstance(this);

        // Called each time this screen is created. FileUtils decides where the thumbnail is
        // written.
        FileUtils.saveContestShareThumbnail(this);

        VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestOpenContestMainScreen, null);


        uploadImageView = (LinearLayout) findViewById(R.id.uploadImageView);
        recordNewImageView = (LinearLayout) findViewById(R.id.recordNewImageView);
        leaderBoardImageView = (LinearLayout) findViewById(R.id.leaderBoardImageView);
        myProfileImageView = (ImageView) findViewById(R.id.myProfileImageView);
        rulesTextView = (TextView) findViewById(R.id.rulesTextView);

        String localPath = FileUtils.getUserProfilePicPath();
        File cacheFile = new File(localPath);

        // Lookup order: the cached profile picture, then the contestant image saved for this
        // regId, then the placeholder drawable.
        if (cacheFile.exists()) {
            Bitmap profileBitmap = BitmapFactory.decodeFile(localPath);
            myProfileImageView.setImageBitmap(profileBitmap);

        } else {
            // fall back to the contestant image stored for this user
            localPath = FileUtils.getContestantImagePath(userSession.getRegId());
            cacheFile = new File(localPath);
            if (cacheFile.exists()) {
                Bitmap profileBitmap = BitmapFactory.decodeFile(localPath);
                myProfileImageView.setImageBitmap(profileBitmap);

            } else {
                myProfileImageView.setImageResource(R.drawable.profile_placeholder);
                myProfileImageView.setVisibility(View.VISIBLE);
            }
        }


        rulesTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Analytics
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickContestRules, null);
                Intent i = new Intent(ContestHomeScreenActivity.this, ContestRulesActivity.class);
                startActivity(i);
            }
        });

        // Upload leads to MyRecordingActivity. This handler and the next three each log a contest
        // event and a VF2 event before navigating.
        uploadImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Analytics
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickUploadOption, null);

                //VF2 Analytics
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickUploadRecord, null);

                Intent i = new Intent(ContestHomeScreenActivity.this, MyRecordingActivity.class);
                startActivity(i);
            }
        });

        recordNewImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Analytics
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickNewRecording, null);

                //VF2 Analytics
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickCreateNewRecord, null);

                Intent i = new Intent(ContestHomeScreenActivity.this, RecordingForContestActivity.class);
                i.putExtra("isComingFromContest", 1);
                startActivity(i);
            }
        });

        leaderBoardImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Analytics
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickLeaderboardOption, null);

                //VF2 Analytics
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickOpenLeaderboard, null);

                Intent i = new Intent(ContestHomeScreenActivity.this, LeaderBoardActivity.class);
                startActivity(i);
            }
        });

        myProfileImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Analytics
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.ContestEvents.contestClickMyProfileOption, null);

                //VF2 Analytics
                VoiceFunApplication.analytics.logEvent(AnalyticsEvents.Vf2ClickEvents.clickOwnProfile, null);

                Intent i = new Intent(ContestHomeScreenActivity.this, ContestantProfileActivity.class);
                // Sends the user's own regId as CONTESTANT_ID, so ContestantProfileActivity opens
                // this user's profile.
                i.putExtra("CONTESTANT_ID", userSession.getRegId());
                startActivity(i);
            }
        });

    }

    /**
     * Order matters. setupCarousel needs the featuredViewPager found by setupFeaturedPager, and
     * setupDots reads the count from the adapter that setupCarousel creates. Swapping the calls
     * throws a NullPointerException.
     */
    public void setupViews() {
        setupFeaturedPager();
        setupCarousel();
        setupDots();
    }

    private void setupFeaturedPager() {
        featuredViewPager = (ViewPager) findViewById(R.id.featured_view_pager);
        // With clipping off and 80 px of side padding, parts of the neighbouring pages show beside
        // the current one, 20 px apart.
        featuredViewPager.setClipToPadding(false);
        featuredViewPager.setPadding(80, 0, 80, 0);
        featuredViewPager.setPageMargin(20);
        carousel = (RelativeLayout) findViewById(R.id.carousel);
    }

    private void setupDots() {
        dotsContainer = (LinearLayout) findViewById(R.id.viewPagerCountDots);
        // pageCount equals the adapter count, 3 here, so dotViews holds three views. Highlighting
        // dotViews[0] below needs at least one page.
        pageCount = instructionsAdapter.getCount();
        dotViews = new TextView[pageCount];
        for (int i = 0; i < pageCount; i++) {
            dotViews[i] = new TextView(getApplicationContext());
            dotViews[i].setText(Html.fromHtml("&#8226;"));
            dotViews[i].setTextSize(40);
            // Grey shadow with radius 3, offset one pixel up and one to the left, behind each
            // size-40 dot.
            dotViews[i].setShadowLayer(3f, -1f, -1f, 0xFF666666);
            dotViews[i].setTextColor(getResources().getColor(android.R.color.white));
            dotsContainer.addView(dotViews[i]);
        }
        // Matches the first page shown by setCurrentItem(0). Later changes come from
        // pageChangeListener.
        dotViews[0].setTextColor(getResources().getColor(R.color.carousel_blue_text));
    }

    public void setupCarousel() {
        // Three pages. instantiateItem has branches for positions 0 to 2 only.
        instructionsAdapter = new InstructionsPagerAdapter(3);
        featuredViewPager.setAdapter(instructionsAdapter);
        featuredViewPager.setCurrentItem(0);
        // The listener is registered after setCurrentItem(0), so no selection event reaches it for
        // the first page. setupDots sets that highlight instead.
        featuredViewPager.setOnPageChangeListener(pageChangeListener);
    }

    /**
     * Builds every page from the same layout and shows only the section for its position. For
     * example, position 1 shows item2 and hides item1 and item3.
     */
    public class InstructionsPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        /**
         * This default is overwritten by the constructor argument.
         */
        int itemCount = 3;

        public InstructionsPagerAdapter(int i) {
            itemCount = i;
        }

        @Override
        public boolean isViewFromObject(View v, Object object) {
            // instantiateItem returns the inflated view as the page key, so a check for the same
            // object is enough.
            return v == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            // Undoes the addView in instantiateItem when the pager drops a page.
            container.removeView(view);
        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // The inflater is fetched from the application service on every call and stored in the
            // field.
            inflater = (LayoutInflater) getApplication().getSystemService
                    (Context.LAYOUT_INFLATER_SERVICE);

            // attachToRoot is false because the view is added to the container explicitly below.
            View viewLayout = inflater.inflate(R.layout.contest_instruction_view_pager_item, container, false);

            LinearLayout v1 = (LinearLayout) viewLayout.findViewById(R.id.item1);
            LinearLayout v2 = (LinearLayout) viewLayout.findViewById(R.id.item2);
            LinearLayout v3 = (LinearLayout) viewLayout.findViewById(R.id.item3);

            if (position == 0) {
                v1.setVisibility(View.VISIBLE);
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.GONE);
            } else if (position == 1) {
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.VISIBLE);
                v3.setVisibility(View.GONE);
            } else if (position == 2) {
                v1.setVisibility(View.GONE);
                v2.setVisibility(View.GONE);
                v3.setVisibility(View.VISIBLE);
            }

            container.addView(viewLayout);
            return viewLayout;
        }
    }
}
