/*
 * Builds the home screen. Six menu tiles each log an analytics click event and then open a feature
 * screen, or, for the profile tile, the profile fragment inside HomeScreenActivity. A three-page
 * banner carousel with dot indicators sits alongside the tiles. setupViews must bind the pager
 * before setting its adapter, and must create the adapter before the dots, because the dot count
 * comes from it. Each carousel page shows a first image, a second image or an ad, chosen by
 * position. The first image becomes a contest banner when a contest is active.
 */
package com.valnovio.voicefun.ui.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.ui.activities.ContestHomeScreenActivity;
import com.valnovio.voicefun.ui.activities.FunCallActivity;
import com.valnovio.voicefun.ui.activities.GreetingActivity;
import com.valnovio.voicefun.ui.activities.HomeScreenActivity;
import com.valnovio.voicefun.ui.activities.InitVoiceChangerActivity;
import com.valnovio.voicefun.ui.activities.MyRecordingActivity;
import com.valnovio.voicefun.ui.activities.TimeLineActivity;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.AppUtils;
import com.valnovio.voicefun.utils.FileUtils;
import com.valnovio.voicefun.utils.AnalyticsEvents.Vf2ClickEvents;
import com.valnovio.voicefun.utils.AnalyticsEvents.ContestEvents;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import org.json.JSONException;
import org.json.JSONObject;

public class HomeScreenFragment extends Fragment {

    private ViewPager featuredPager;
    private RelativeLayout carousel;
    private LinearLayout dotsContainer;
    /**
     * One bullet per pager page, indexed the same as the page positions.
     */
    private TextView dots[];
    private BannerPagerAdapter pagerAdapter;
    private int dotCount;
    View rootView;
    private AppPrefs userPrefs;
    /**
     * Cutoff that controls the fun call tile's label; set in onCreateView and checked through
     * AppUtils.isBeforeNow.
     */
    Date cutoffDate;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.content_home_screen, container,
                false);
        cutoffDate = new GregorianCalendar(2019, Calendar.APRIL, 2).getTime();
        Log.i(VoiceFunApplication.logTag, "SecondApril:- " + cutoffDate.toString());

        final HomeScreenActivity activity = (HomeScreenActivity) getActivity();

        LinearLayout trending = (LinearLayout) rootView.findViewById(R.id.layoutButtonTrending);
        trending.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(Vf2ClickEvents.clickHomeMenuTrending, null);
                startActivity(new Intent(getContext(), TimeLineActivity.class));
            }
        });

        LinearLayout greeting = (LinearLayout) rootView.findViewById(R.id.layoutButtonGreeting);
        greeting.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(Vf2ClickEvents.clickHomeMenuGreetings, null);

                startActivity(new Intent(getContext(), GreetingActivity.class));
            }
        });

        LinearLayout funCall = (LinearLayout) rootView.findViewById(R.id.layoutButtonFunCall);
        funCall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(Vf2ClickEvents.clickHomeMenuFunCall, null);

                startActivity(new Intent(getContext(), FunCallActivity.class));
            }
        });

        LinearLayout voiceChanger = (LinearLayout) rootView.findViewById(R.id.layoutButtonVoiceChanger);
        voiceChanger.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(Vf2ClickEvents.clickHomeMenuVoiceChanger, null);

                Intent intent = new Intent(getContext(), InitVoiceChangerActivity.class);
                intent.putExtra("isComingFromContest", 0);
                startActivity(intent);
            }
        });

        LinearLayout myRecordings = (LinearLayout) rootView.findViewById(R.id.layoutButtonRecordings);
        myRecordings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(Vf2ClickEvents.clickHomeMenuRecordings, null);

                startActivity(new Intent(getContext(), MyRecordingActivity.class));
            }
        });

        LinearLayout profile = (LinearLayout) rootView.findViewById(R.id.layoutButtonProfile);
        profile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VoiceFunApplication.analytics.logEvent(Vf2ClickEvents.clickHomeMenuProfile, null);

                // Profile is a fragment rather than an activity, so the hosting HomeScreenActivity
                // swaps it in; that is why this cast is needed.
                ProfileFragment profile = new ProfileFragment();
                ((HomeScreenActivity) getActivity()).showFragment(profile, "Profile");
            }
        });

        Log.i(VoiceFunApplication.logTag, "Today is before 2nd april: " + AppUtils.isBeforeNow(cutoffDate));
        // When isBeforeNow reports true for the cutoff, the fun call tile's label is replaced by
        // the home_prankcall_menu string. Otherwise the layout's own label stays.
        if (AppUtils.isBeforeNow(cutoffDate)) {
            TextView textView = (TextView) rootView.findViewById(R.id.textViewFunCall);
            textView.setText(getText(R.string.home_prankcall_menu));
        }

        setupViews();
        return rootView;
    }

    /**
     * Order matters: bindViews sets featuredPager for setupPager, and setupPager creates the
     * pagerAdapter whose count setupDots reads.
     */
    public void setupViews() {
        bindViews();
        setupPager();
        setupDots();
    }

    private void bindViews() {
        featuredPager = (ViewPager) rootView.findViewById(R.id.featured_view_pager);
        carousel = (RelativeLayout) rootView.findViewById(R.id.carousel);
    }

    /**
     * Adds one white bullet TextView per page to the dots container, then colours the first one to
     * match the pager, which starts at page 0.
     */
    private void setupDots() {

        dotsContainer = (LinearLayout) rootView.findViewById(R.id.viewPagerCountDots);

        dotCount = pagerAdapter.getCount();
        dots = new TextView[dotCount];

        for (int i = 0; i < dotCount; i++) {

            dots[i] = new TextView(getActivity());
            // Html.fromHtml turns the entity into a bullet character, which is enlarged and given
            // a shadow below.
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(40);
            dots[i].setShadowLayer(3, -1, -1, -10066330);
            dots[i].setTextColor(getResources().getColor(android.R.color.white));
            dotsContainer.addView(dots[i]);

        }

        dots[0].setTextColor(getResources().getColor(R.color.carousel_blue_text));

    }

    /**
     * Creates three fixed pages. The listener recolours the dots as the user swipes.
     */
    public void setupPager() {

        pagerAdapter = new BannerPagerAdapter(3);
        featuredPager.setAdapter(pagerAdapter);
        featuredPager.setCurrentItem(0);
        featuredPager.setOnPageChangeListener(pageChangeListener);

    }

    /**
     * The field initializer runs when the fragment is constructed, so the listener already exists
     * when setupPager attaches it. It reads dots and dotCount, which setupDots fills straight
     * after.
     */
    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        // Whites every dot first and then colours only the selected one, so exactly one dot is
        // blue. For example, swiping to page 2 whites dots 0 to 2 and then colours dots[2].
        @Override
        public void onPageSelected(int position) {
            // Highlight the dot of the shown page
            for (int i = 0; i < dotCount; i++) {
                dots[i].setTextColor(getResources().getColor(android.R.color.white));

            }
            dots[position].setTextColor(getResources().getColor(R.color.carousel_blue_text));

        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    };

    /**
     * Pager adapter whose pages are built fresh in instantiateItem and removed in destroyItem.
     * pageCount starts at 3 and is replaced by the constructor argument.
     */
    public class BannerPagerAdapter extends PagerAdapter {

        private LayoutInflater inflater;
        int pageCount = 3;

        public BannerPagerAdapter(int size) {
            this.pageCount = size;
        }

        /**
         * Each call inflates a page with two image slots and an ad container. It adds a new
         * 390x390 AdView to that container and loads an ad into it, whether or not the page shows
         * it.
         */
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            inflater = (LayoutInflater) getActivity().getSystemService(
                    Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.view_pager_item, container, false);
            final ImageView image1 = (ImageView) view
                    .findViewById(R.id.banner1);
            final ImageView image2 = (ImageView) view.findViewById(R.id.banner2);

            final View adView = view.findViewById(R.id.adMobView);

            AdSize adSize = new AdSize(390, 390);
            AdView mAdView = new AdView(getContext());
            mAdView.setAdUnitId(getString(R.string.ADMOBS_BANNER_AD_UNIT_ID));
            mAdView.setAdSize(adSize);

            ViewGroup parent = (RelativeLayout)adView;
            parent.addView(mAdView);

            // A contest status of 1 turns the first image into the contest banner. The stored
            // contest JSON supplies contestId, which picks the banner file, and tapping the image
            // opens the contest home screen. Unparsable contest details or a missing contestId
            // leave the image as inflated.
            userPrefs = AppPrefs.getInstance(getActivity());
            if (userPrefs.getContestStatus() == 1) {
                String resp = userPrefs.getContestDetails();
                try {
                    JSONObject jsonResponse = new JSONObject(resp);
                    String imagePath = FileUtils.getContestBannerPath(jsonResponse.getInt("contestId"));
                    image1.setImageDrawable(Drawable.createFromPath(imagePath));
                    image1.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VoiceFunApplication.analytics.logEvent(ContestEvents.contestClickContestBanner, null);
                            Intent intent = new Intent(getActivity(), ContestHomeScreenActivity.class);
                            startActivity(intent);
                        }
                    });
                } catch (JSONException e) {
                    e.printStackTrace();
                }


            }



            MobileAds.initialize(getContext(), "ca-app-pub-0000000000000000~0000000000");
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);


            // Position picks the one visible slot: 0 shows the first image, 1 the second image,
            // and 2 the ad.
            if (position == 0) {
                image1.setVisibility(View.VISIBLE);
                mAdView.setVisibility(View.GONE);
                image2.setVisibility(View.GONE);
            } else if (position == 1) {
                image1.setVisibility(View.GONE);
                mAdView.setVisibility(View.GONE);
                image2.setVisibility(View.VISIBLE);
            } else if (position == 2) {
                image1.setVisibility(View.GONE);
                mAdView.setVisibility(View.VISIBLE);
                image2.setVisibility(View.GONE);
            }


            ((ViewPager) container).addView(view);
            return view;
        }

        @Override
        public int getCount() {
            return pageCount;
        }

        /**
         * instantiateItem returns the page view itself, so the match test is identity.
         */
        @Override
        public boolean isViewFromObject(View view, Object o) {
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View view = (View) object;
            ((ViewPager) container).removeView(view);
        }

    }

}
