/*
 * Robolectric tests drive the home activity against a stub backend that is started fresh for each
 * test, with the app's files wiped and a logged-in session stored before any activity is built.
 * Each test builds the activity, acts on its views or navigation drawer rows, and then checks the
 * started intents, the fragment in the home frame, dialogs and toasts, stored preferences and
 * database rows, and the requests the stub recorded. Background work is awaited by polling
 * conditions through TestSupport.waitFor. Helpers at the end locate drawer rows, visible pager
 * pages and recorded requests by path.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.design.internal.NavigationMenuItemView;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.models.Greeting;
import com.valnovio.voicefun.models.ImageEntry;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.ui.fragments.ContactUsFragment;
import com.valnovio.voicefun.ui.fragments.HomeScreenFragment;
import com.valnovio.voicefun.ui.fragments.ProfileFragment;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Home: tiles, drawer, background sync, banners, feedback and the web pages. The tall screen lays out every drawer row. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h1000dp")
public class HomeScreenActivityTest {

    /**
     * Stub server started in setUp and stopped in tearDown; its requests() list, in arrival order,
     * is what find filters.
     */
    private StubBackend backend;
    private Application app;
    /**
     * Session preferences returned by logIn; tests change versions and contest flags through it
     * before building the activity, so the values are already stored when the activity starts.
     */
    private AppPrefs prefs;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Files left by an earlier test would let the file-length and thumbnail checks pass
        // without any download, so the whole app root is removed before each test.
        deleteTree(new File(FileUtils.getInternalAppRootDir()));
        // A logged-in session of the seed user Asha, as VerifyOTPActivity leaves it.
        prefs = TestSupport.logIn("vfn900001", "Asha", "9000000001");
    }

    @After
    public void tearDown() {
        // Pending requests are finished before the backend is stopped.
        TestSupport.finishRequests();
        backend.stop();
    }

    @Test
    public void tilesAndDrawerItemsOpenTheirScreens() throws Exception {
        // A 4 by 4 JPEG is saved as the profile picture before the activity is built. The header
        // check decodes that same file for comparison, so JPEG compression loss cannot make sameAs
        // fail.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        FileUtils.saveUserProfilePic(jpeg.toByteArray());
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();

        View header = ((NavigationView) home.findViewById(R.id.nav_view)).getHeaderView(0);
        assertEquals("Asha", ((TextView) header.findViewById(R.id.textViewName)).getText().toString());
        // The stored number 9000000001 is shown with the "+91 - " prefix added.
        assertEquals("+91 - 9000000001", ((TextView) header.findViewById(R.id.textViewMobileNo)).getText().toString());
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) header.findViewById(R.id.imageView)).getDrawable();
        assertTrue(picture.getBitmap().sameAs(BitmapFactory.decodeFile(FileUtils.getUserProfilePicPath())));

        assertStarts(TimeLineActivity.class, home.findViewById(R.id.layoutButtonTrending));
        assertStarts(GreetingActivity.class, home.findViewById(R.id.layoutButtonGreeting));
        assertStarts(FunCallActivity.class, home.findViewById(R.id.layoutButtonFunCall));
        Intent voiceChanger = assertStarts(InitVoiceChangerActivity.class, home.findViewById(R.id.layoutButtonVoiceChanger));
        // The default of -1 separates a missing extra from an explicit 0.
        assertEquals(0, voiceChanger.getIntExtra("isComingFromContest", -1));
        assertStarts(MyRecordingActivity.class, home.findViewById(R.id.layoutButtonRecordings));
        // The profile tile swaps the fragment instead of starting an activity, so it is checked
        // through shown rather than nextStarted.
        click(home.findViewById(R.id.layoutButtonProfile));
        assertTrue(shown(home) instanceof ProfileFragment);

        drawer(home, R.id.nav_home);
        assertTrue(shown(home) instanceof HomeScreenFragment);
        drawer(home, R.id.nav_profile);
        assertTrue(shown(home) instanceof ProfileFragment);
        drawer(home, R.id.nav_contact_us);
        assertTrue(shown(home) instanceof ContactUsFragment);
        drawer(home, R.id.nav_recordings);
        // The recordings item only shows a toast, so the fragment stays the contact screen opened
        // by the previous step.
        assertEquals("Feature will be available soon!!", ShadowToast.getTextOfLatestToast());
        assertTrue(shown(home) instanceof ContactUsFragment);
        drawer(home, R.id.nav_buy_credits);
        // Buy credits starts its own activity, while feedback and FAQ below start the web view
        // screen with the page passed in the "URL" extra.
        assertEquals(BuyCreditsActivity.class.getName(), nextStarted().getComponent().getClassName());
        drawer(home, R.id.nav_feedback);
        assertEquals("https://app.example/feedBackForm.php", nextStarted().getStringExtra("URL"));
        drawer(home, R.id.nav_faq);
        assertEquals("https://app.example/faq.html", nextStarted().getStringExtra("URL"));
    }

    @Test
    public void backFromAnotherSectionShowsHomeAndMarksItInTheDrawer() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        NavigationView nav = home.findViewById(R.id.nav_view);
        drawer(home, R.id.nav_profile);
        // Choosing a drawer item also marks it as checked in the menu.
        assertTrue(nav.getMenu().findItem(R.id.nav_profile).isChecked());

        home.onBackPressed();
        // An always-true condition makes waitFor act as the same settle step that click uses after
        // each tap.
        TestSupport.waitFor(() -> true);
        assertTrue(shown(home) instanceof HomeScreenFragment);
        assertTrue(nav.getMenu().findItem(R.id.nav_home).isChecked());
        assertFalse(home.isFinishing());

        // A second back press, made while the home fragment is already shown, finishes the
        // activity.
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }

    @Test
    public void homeSyncsGreetingCategoriesAndLibraryImages() {
        // A stored category version of 1 is what produces the VERSION of "0" checked below.
        prefs.setCategoryVersion(1);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        MainDatabaseHelper db = new MainDatabaseHelper(home);
        // The condition asks for three categories, three library thumbnails and the third
        // category's first image and first audio file to be downloaded. Only then are all the
        // checks below stable.
        TestSupport.waitFor(() -> db.getCategories(true).size() == 3 && thumbnailsDownloaded(db) == 3
                && db.getCategories(true).get(2).getImages().get(0).getImagePath() != null
                && db.getCategories(true).get(2).getAudios().get(0).getAudioPath() != null);

        // A stored version 1 is asked for as 0.
        assertEquals("0", find("/vfn_GetGreetings").get(0).query.get("VERSION"));
        // After a completed sync, both stored versions move to the server's version 2.
        assertEquals(2, prefs.getCategoryVersion());
        assertEquals(2, prefs.getLibraryImagesVersion());
        ArrayList<Greeting> categories = db.getCategories(true);
        assertEquals("Birthday", categories.get(0).getGreetingName());
        assertEquals("Festival", categories.get(2).getGreetingName());
        Greeting festival = categories.get(2);
        assertTrue(new File(festival.getIconPath()).length() > 0);
        assertTrue(new File(festival.getImages().get(0).getThumbnailPath()).length() > 0);
        // The image path is the one FileUtils builds from 105 and 3, and that file has content.
        assertEquals(FileUtils.getImagePath(105, 3), festival.getImages().get(0).getImagePath());
        assertTrue(new File(FileUtils.getImagePath(105, 3)).length() > 0);
        assertEquals("Drums", festival.getAudios().get(0).getName());
        // The song file must be longer than 44 bytes, which a zero-length or partly written file
        // would not be.
        assertTrue(new File(FileUtils.getSongPath(204, 3)).length() > 44);
        // Every library thumbnail is stored as <imageId>.jpg in the library thumbnails directory.
        for (ImageEntry image : db.getAllLibraryImages())
            assertEquals(new File(FileUtils.getLibraryThumbnailsDirectory(), image.getImageId() + ".jpg").getPath(),
                    image.getThumbnailPath());

        // The next start sends the stored versions, and nothing is new.
        int before = backend.requests().size();
        // A second activity on the same stored data sends a second request to each sync endpoint.
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // Each path has been requested twice, so get(1) below is the request from the second
        // start.
        TestSupport.waitFor(() -> find("/vfn_getLibraryImagesSummary").size() == 2 && find("/vfn_GetGreetings").size() == 2);
        assertEquals("2", find("/vfn_GetGreetings").get(1).query.get("VERSION"));
        // The library summary sends its version as the form field VERSION_ID, while greetings send
        // VERSION in the query.
        assertEquals("2", find("/vfn_getLibraryImagesSummary").get(1).form().get("VERSION_ID"));
        // The counts are unchanged, so a sync with nothing new adds no duplicate rows.
        assertEquals(3, db.getCategories(true).size());
        assertEquals(3, db.getAllLibraryImages().size());
    }

    @Test
    public void aKnownLibraryImageTakesTheServersVersionAndStatus() throws Exception {
        // Image 3 was stored disabled at version 1 with a thumbnail; the server now has version 2, enabled.
        prefs.setLibraryImagesVersion(1);
        File oldThumbnail = new File(FileUtils.getLibraryThumbnailsDirectory(), "3.jpg");
        // createNewFile leaves a zero-byte file, so the length check later proves the thumbnail
        // was rewritten at that same path.
        assertTrue(oldThumbnail.createNewFile());
        ImageEntry stored = new ImageEntry(3, 0, 1);
        stored.setImageCategoryId("2");
        stored.setThumbnailPath(oldThumbnail.getPath());
        MainDatabaseHelper db = new MainDatabaseHelper(app);
        db.insertLibraryImage(stored);

        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // The row becomes visible only once the server's enabled status has been applied.
        TestSupport.waitFor(() -> db.getAllVisibleLibraryImages().size() == 1
                && db.getAllVisibleLibraryImages().get(0).getThumbnailPath() != null);

        ImageEntry image = db.getAllLibraryImages().get(0);
        // There is still exactly one row, so the known image was updated rather than inserted a
        // second time.
        assertEquals(1, db.getAllLibraryImages().size());
        assertEquals(2, image.getVersion());
        assertEquals(oldThumbnail.getPath(), image.getThumbnailPath());
        assertTrue(oldThumbnail.length() > 0);
        // One image download request was made, for the single known image.
        assertEquals(1, find("/vfn_getLibraryImage").size());
    }

    @Test
    public void bannersFromTheStartOpenTheContest() {
        // The splash screen stores the active contest and the popup banner the server enables.
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        // The splash screen stores these flags in the background, so the test polls for them.
        TestSupport.waitFor(() -> prefs.getContestStatus() == 1 && prefs.getPopUpBannerIsEnabled() == 1);
        // The intent started by the splash screen is consumed here, so later nextStarted calls
        // return only what the home activity starts.
        nextStarted();

        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // The popup banner dialog is shown while the activity is being set up.
        Dialog popup = ShadowDialog.getLatestDialog();
        assertTrue(popup.isShowing());
        ImageView popupImage = popup.findViewById(R.id.imageViewPopUpBanner);
        assertNotNull(popupImage.getDrawable());
        popupImage.performClick();
        assertFalse(popup.isShowing());
        Intent contest = nextStarted();
        assertEquals(ContestHomeScreenActivity.class.getName(), contest.getComponent().getClassName());
        // The contest screen gets isComingFromContest as 1, against a default of 0.
        assertEquals(1, contest.getIntExtra("isComingFromContest", 0));

        ViewPager pager = home.findViewById(R.id.featured_view_pager);
        // At least two pager pages must exist before their banners can be searched.
        TestSupport.waitFor(() -> pager.getChildCount() >= 2);
        ImageView contestBanner = visiblePage(pager, R.id.banner1).findViewById(R.id.banner1);
        assertNotNull(contestBanner.getDrawable());
        contestBanner.performClick();
        assertEquals(ContestHomeScreenActivity.class.getName(), nextStarted().getComponent().getClassName());
        // The second banner is on a page that is currently visible.
        assertNotNull(visiblePage(pager, R.id.banner2));
        // Moving to item 2 brings up a page whose visible content is the ad, found through id 0 in
        // visiblePage.
        pager.setCurrentItem(2);
        TestSupport.waitFor(() -> visiblePage(pager, 0) != null);
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void sessionStartPopupShowsTheAppBannerAndTheWholeTimer() {
        // The category sync stays pending until the end: the request queue waits on this latch.
        CountDownLatch pending = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so every task submitted after this blocking one
        // waits behind it until the latch opens.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                pending.await();
            } catch (InterruptedException ignored) {
            }
        });
        // The flag is set before the activity is built, so the session popup is chosen during
        // setup.
        VoiceFunApplication.showSessionPopup = true;
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        Dialog popup = ShadowDialog.getLatestDialog();
        // After one second of main-looper time, the timer reads five seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        ImageView banner = popup.findViewById(R.id.imageViewPopUpBanner);
        TextView timer = popup.findViewById(R.id.textViewTimer);
        // The banner image comes from the app banner drawable resource, not from a downloaded
        // image.
        assertEquals(R.drawable.lbl_banner_app, shadowOf(banner.getDrawable()).getCreatedFromResId());
        assertTrue(TestSupport.wholeOnScreen(banner));
        // The banner spans the popup: more than half of the 360 dp screen.
        assertTrue(banner.getWidth() > 180);
        assertEquals("Closes in 5 seconds", timer.getText().toString());
        assertTrue(TestSupport.wholeOnScreen(timer));
        // One line means the timer text does not wrap at this narrower, shorter screen size.
        assertEquals(1, timer.getLineCount());

        // No category is stored yet, and the banner still opens the fun call.
        try {
            // The empty category table proves the blocked sync has not run yet.
            assertTrue(new MainDatabaseHelper(app).getCategories(true).isEmpty());
            banner.performClick();
            assertFalse(popup.isShowing());
            assertEquals(FunCallActivity.class.getName(), nextStarted().getComponent().getClassName());
        } finally {
            // The latch is released in finally, so a failed assertion cannot leave the serial
            // executor blocked for later tests.
            pending.countDown();
        }
    }

    @Test
    public void withoutContestOrPopupTheBannersOpenNothing() {
        prefs.setContestStatus(0);
        prefs.setPopUpBannerIsEnabled(0);
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // With the popup disabled, no dialog is created at all.
        assertNull(ShadowDialog.getLatestDialog());

        ViewPager pager = home.findViewById(R.id.featured_view_pager);
        TestSupport.waitFor(() -> pager.getChildCount() >= 2);
        View contestBanner = visiblePage(pager, R.id.banner1).findViewById(R.id.banner1);
        // With the contest off, the first banner gets no click listener, and nothing is started.
        assertFalse(contestBanner.hasOnClickListeners());
        assertNull(nextStarted());
    }

    @Test
    public void contactUsSendsTheFeedbackAndGoesHome() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        drawer(home, R.id.nav_contact_us);
        ((EditText) home.findViewById(R.id.feedback)).setText("Please add a robot voice");
        click(home.findViewById(R.id.btnSubmit));
        // The switch back to home happens after the backend answers, so the test polls for it.
        TestSupport.waitFor(() -> shown(home) instanceof HomeScreenFragment);

        StubBackend.Request request = find("/vfn_contactUs").get(0);
        // The registration id goes in the query string, while the feedback and mobile number go in
        // the JSON body.
        assertEquals("vfn900001", request.query.get("REGID"));
        assertTrue(request.bodyText().contains("\"feedbackText\":\"Please add a robot voice\""));
        assertTrue(request.bodyText().contains("\"mobileNumber\":\"9000000001\""));
        assertEquals("Thank You!!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyFeedbackIsSentButRefusedSoTheFormStays() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        drawer(home, R.id.nav_contact_us);
        // The empty form is submitted directly, and finishRequests lets the request complete
        // before the checks run.
        home.findViewById(R.id.btnSubmit).performClick();
        TestSupport.finishRequests();

        assertTrue(find("/vfn_contactUs").get(0).bodyText().contains("\"feedbackText\":\"\""));
        assertTrue(shown(home) instanceof ContactUsFragment);
        // A refused reply shows no toast and leaves the contact form in place.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void feedbackAndFaqPagesLoadInTheWebViewAndUpCloses() {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        drawer(home, R.id.nav_feedback);
        // The web view activity is built from the intent that the home activity started, so it
        // receives the same URL extra.
        WebViewActivity feedback = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
        assertEquals("https://app.example/feedBackForm.php",
                shadowOf((android.webkit.WebView) feedback.findViewById(R.id.webView)).getLastLoadedUrl());

        drawer(home, R.id.nav_faq);
        WebViewActivity faq = Robolectric.buildActivity(WebViewActivity.class, nextStarted()).setup().get();
        assertEquals("https://app.example/faq.html",
                shadowOf((android.webkit.WebView) faq.findViewById(R.id.webView)).getLastLoadedUrl());
        // Up, reported as android.R.id.home, finishes the web view screen.
        shadowOf(faq).clickMenuItem(android.R.id.home);
        assertTrue(faq.isFinishing());

        // An image of the page that fails to load leaves the page open; the page itself failing closes it.
        WebView page = feedback.findViewById(R.id.webView);
        WebViewClient client = shadowOf(page).getWebViewClient();
        // A file-not-found error is used for both calls, so only the main-frame flag differs
        // between them.
        WebResourceError notFound = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_FILE_NOT_FOUND; }
            public CharSequence getDescription() { return "net::ERR_FILE_NOT_FOUND"; }
        };
        client.onReceivedError(page, request("https://app.example/logo.png", false), notFound);
        assertFalse(feedback.isFinishing());
        client.onReceivedError(page, request("https://app.example/feedBackForm.php", true), notFound);
        assertTrue(feedback.isFinishing());
        assertEquals("Something went wrong.", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Builds a GET request in which only the URL and the main-frame flag vary.
     */
    private static WebResourceRequest request(String url, boolean mainFrame) {
        return new WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return mainFrame; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        };
    }

    /**
     * Clicks the tile, consumes the next started intent and checks its class. The intent is
     * returned so callers can check its extras.
     */
    private Intent assertStarts(Class<?> screen, View tile) {
        click(tile);
        Intent intent = nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /**
     * Each call removes one intent from the queue of started activities and returns null once the
     * queue is empty.
     */
    private Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /**
     * Each tap is followed by the same always-true waitFor settle step.
     */
    private static void click(View view) {
        view.performClick();
        TestSupport.waitFor(() -> true);
    }

    /** Taps the drawer item's row, as a user does. */
    private static void drawer(HomeScreenActivity home, int item) {
        // The row must already be laid out in the navigation view, or menuRow finds nothing.
        click(menuRow(home.findViewById(R.id.nav_view), item));
    }

    /**
     * Depth-first search of the view tree for the menu item view whose item id matches. It returns
     * the first match, or null when no row has that id.
     */
    private static View menuRow(View view, int item) {
        if (view instanceof NavigationMenuItemView && ((NavigationMenuItemView) view).getItemData().getItemId() == item)
            return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View row = menuRow(((ViewGroup) view).getChildAt(i), item);
            if (row != null)
                return row;
        }
        return null;
    }

    private static Fragment shown(HomeScreenActivity home) {
        return home.getSupportFragmentManager().findFragmentById(R.id.home_screen_frame_layout);
    }

    /** The pager page on which this view (0: the ad) is visible, or null. */
    private static View visiblePage(ViewPager pager, int id) {
        // Pages are checked in child order, and each page is expected to contain the view being
        // looked for.
        for (int i = 0; i < pager.getChildCount(); i++) {
            View page = pager.getChildAt(i);
            View view = id == 0 ? ((ViewGroup) page.findViewById(R.id.adMobView)).getChildAt(0) : page.findViewById(id);
            if (view.getVisibility() == View.VISIBLE)
                return page;
        }
        return null;
    }

    /**
     * Matches keep the recorded order, so get(0) is the first call to that path.
     */
    private List<StubBackend.Request> find(String path) {
        List<StubBackend.Request> found = new ArrayList<>();
        for (StubBackend.Request request : backend.requests()) {
            if (request.path.equals(path))
                found.add(request);
        }
        return found;
    }

    /**
     * Counts library rows whose thumbnail path has been set, which happens once the thumbnail is
     * downloaded.
     */
    private static int thumbnailsDownloaded(MainDatabaseHelper db) {
        int count = 0;
        for (ImageEntry image : db.getAllLibraryImages()) {
            if (image.getThumbnailPath() != null)
                count++;
        }
        return count;
    }

    private static void deleteTree(File file) {
        // listFiles returns null for a plain file or a missing directory, which ends the
        // recursion.
        File[] children = file.listFiles();
        if (children != null)
            for (File child : children)
                deleteTree(child);
        // Children are removed first, because a directory that still has contents is not deleted.
        file.delete();
    }
}
