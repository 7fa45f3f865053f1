/*
 * Tests the timeline against the stub backend while logged in as one user, with posts seeded by
 * others. Posts made straight to the backend URL stand in for other devices and users. Because the
 * backend records every request in order, the tests can assert on request indexes as well as on
 * screen state. The areas covered are paging requests, like and dislike round trips, inline video
 * playback through the shadow media player, and sharing a post to a named app, its store page or
 * the chooser. open() waits for the first page before any row is touched.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.ui.views.MediaControllerView;
import com.valnovio.voicefun.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The timeline: posts page by page, likes, playing a video inline, sharing a post. */
@RunWith(RobolectricTestRunner.class)
public class TimeLineActivityTest {

    private StubBackend backend;
    private Application app;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Logs in as a user other than the one who makes the seeded posts below.
        TestSupport.logIn("vfn900003", "Meera", "9000000003");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void postsShowPageByPage() throws Exception {
        // Eight more posts by Ravi: eleven in all, a first page of ten and a next page of one.
        // Their Hindi text takes three bytes a character, far more than one 1024-byte read.
        String holi = "होली".repeat(100);
        // These eight posts are the first eight recorded requests, so the screen's own requests
        // start at index 8.
        for (int i = 1; i <= 8; i++)
            ContestScreens.post(backend.url() + "/vfn_PostOnTimeLine?REG_ID=vfn900002", ("{\"CONTENT_PATH\":\""
                    + storedFile("post1.jpg") + "\",\"POST_TYPE\":\"image\",\"POST_TEXT\":\"Holi day " + i + " " + holi + "\"}")
                    .getBytes(StandardCharsets.UTF_8));
        // Opening the screen loads only the first page, up to ten rows.
        TimeLineActivity timeline = open();

        // Posts are newest first, so the last post made is row 0. A row reads poster, text and
        // like count, one per line.
        assertEquals("Ravi\nHoli day 8 " + holi + "\n0\n", ContestScreens.rowText(timeline.recyclerView, 0));
        // Bringing up row 9, the last row of a ten-post page, leads to the next page being loaded.
        ContestScreens.row(timeline.recyclerView, 9);
        TestSupport.waitFor(() -> timeline.recyclerView.getAdapter().getItemCount() == 11);
        assertEquals("Asha\nHappy Holi everyone!\n1\n", ContestScreens.rowText(timeline.recyclerView, 10));
        // The last row asks once for a page after it; that page is empty and nothing more is asked.
        ContestScreens.settle();
        // Index 8 is the first timeline request, right after the eight posts.
        StubBackend.Request first = backend.requests().get(8);
        assertEquals("/vfn_GetTimeLine", first.path);
        assertEquals("0", first.query.get("FROM"));
        assertEquals("10", first.query.get("SIZE"));
        assertEquals("all", first.query.get("SEND"));
        // Each later page starts FROM the number of posts already loaded: first 10, then 11.
        assertEquals("10", backend.requests().get(9).query.get("FROM"));
        assertEquals("11", backend.requests().get(10).query.get("FROM"));
        // Eleven requests in all means nothing was asked for after the empty page.
        assertEquals(11, backend.requests().size());
    }

    @Test
    public void likeAndDislikeFollowTheServersAnswer() throws Exception {
        TimeLineActivity timeline = open();
        // Row 2 is the post with id p1, as the request body below shows.
        View row = ContestScreens.row(timeline.recyclerView, 2);
        row.findViewById(R.id.likeIconImageView).performClick();
        // The like count in the row rises from 1 to 2 once the server answers.
        TestSupport.waitFor(() -> ContestScreens.rowText(timeline.recyclerView, 2).endsWith("\n2\n"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.disLikeIconImageView).getVisibility());
        // Index 0 is the first page load, so the like is request 1.
        StubBackend.Request like = backend.requests().get(1);
        assertEquals("/vfn_TimeLineAction", like.path);
        assertEquals("1", like.query.get("ACTION_ID"));
        assertEquals("{\"POST_ID\":\"p1\"}", like.bodyText());

        row.findViewById(R.id.disLikeIconImageView).performClick();
        TestSupport.waitFor(() -> ContestScreens.rowText(timeline.recyclerView, 2).endsWith("\n1\n"));
        // Dislike is the same call with ACTION_ID 2.
        assertEquals("2", backend.requests().get(2).query.get("ACTION_ID"));

        // Liked meanwhile on another device: the server changes nothing and neither does the row.
        ContestScreens.post(backend.url() + "/vfn_TimeLineAction?REG_ID=vfn900003&ACTION_ID=1",
                "{\"POST_ID\":\"p1\"}".getBytes(StandardCharsets.UTF_8));
        // The row still shows the like icon, so this tap sends a like the server has already
        // applied.
        row.findViewById(R.id.likeIconImageView).performClick();
        ContestScreens.settle();
        // Five requests: page, like, dislike, the direct post and this last like.
        assertEquals(5, backend.requests().size());
        assertTrue(ContestScreens.rowText(timeline.recyclerView, 2).endsWith("\n1\n"));
        assertEquals(View.VISIBLE, row.findViewById(R.id.likeIconImageView).getVisibility());
    }

    @Test
    public void videoPlaysInlineWithItsController() {
        List<DataSource> played = new ArrayList<>();
        // Every data source the player opens is recorded. Each one is reported as a 3000 ms media
        // with a 100 ms preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(3000, 100);
        });
        TimeLineActivity timeline = open();
        View row = ContestScreens.row(timeline.recyclerView, 1);
        row.findViewById(R.id.startMediaBtn).performClick();
        SurfaceView surface = row.findViewById(R.id.timelineMediaSurfaceView);
        assertEquals(View.VISIBLE, surface.getVisibility());
        // The window system creates the surface.
        for (SurfaceHolder.Callback callback : new ArrayList<>(shadowOf(surface).getFakeSurfaceHolder().getCallbacks()))
            callback.surfaceCreated(surface.getHolder());
        // 200 ms covers the 100 ms preparation delay, so playback has started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));

        assertEquals(1, played.size());
        // The player opens the seed post's stored file directly.
        assertEquals(DataSource.toDataSource(storedFile("post2.mp4")), played.get(0));
        assertEquals(View.GONE, row.findViewById(R.id.videoThumbnailImageView).getVisibility());
        ViewGroup frame = row.findViewById(R.id.VideoSurfaceFrameLayout);
        // The controller is taken as the frame's last child.
        MediaControllerView controller = (MediaControllerView) frame.getChildAt(frame.getChildCount() - 1);
        assertEquals(View.VISIBLE, controller.getVisibility());

        // The play/pause button toggles the adapter's playing state: pause first, then play again.
        controller.playPauseButton.performClick();
        assertFalse(timeline.adapter.isPlaying());
        controller.playPauseButton.performClick();
        assertTrue(timeline.adapter.isPlaying());
        // Tapping the row hides the controller.
        row.performClick();
        assertFalse(controller.isShowing());
        // After four seconds the 3000 ms media has run out, so playback has stopped and the
        // controller shows again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertFalse(timeline.adapter.isPlaying());
        assertTrue(controller.isShowing());
    }

    @Test
    public void postIsSharedToAnAppOrItsStorePage() throws Exception {
        TimeLineActivity timeline = open();
        View row = ContestScreens.row(timeline.recyclerView, 0);
        // The target app is not installed yet, so the tap opens its store page.
        row.findViewById(R.id.imageViewShareWhatsapp).performClick();
        ContestScreens.frames();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", store.getDataString());

        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // Once the package is installed, the same tap sends the post straight to that app.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        row.findViewById(R.id.imageViewShareWhatsapp).performClick();
        ContestScreens.frames();
        Intent share = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("com.whatsapp", share.getPackage());
        assertEquals("image/jpeg", share.getType());
        // The image is copied into the app's internal root directory and shared through the file
        // provider.
        assertEquals("content://com.valnovio.voicefun.fileprovider/vfun/timelineContentImages.jpg",
                ((Uri) share.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
        // The copy must be byte for byte the seed image of row 0.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/media/post3.jpg").toPath()),
                Files.readAllBytes(new File(FileUtils.getInternalAppRootDir(), "timelineContentImages.jpg").toPath()));

        // A video goes to the chooser.
        ContestScreens.row(timeline.recyclerView, 1).findViewById(R.id.imageViewshareMore).performClick();
        ContestScreens.frames();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent video = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The video intent carries the fixed promotional text rather than the post's text.
        assertEquals("Made with the VoiceFun app. Get it here: https://download.example/app", video.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("content://com.valnovio.voicefun.fileprovider/vfun/timelineContentVideo.mp4",
                ((Uri) video.getParcelableExtra(Intent.EXTRA_STREAM)).toString());
        assertEquals("video/mp4", video.getType());
        // To a named app it goes as a video too.
        ContestScreens.row(timeline.recyclerView, 1).findViewById(R.id.imageViewShareWhatsapp).performClick();
        ContestScreens.frames();
        // A video sent to a named app keeps its video MIME type.
        assertEquals("video/mp4", shadowOf(app).getNextStartedActivity().getType());
    }

    private TimeLineActivity open() {
        TimeLineActivity timeline = Robolectric.buildActivity(TimeLineActivity.class).setup().get();
        // Waits for the first page to arrive asynchronously, then lets layout run so rows exist.
        TestSupport.waitFor(() -> timeline.recyclerView.getAdapter().getItemCount() > 0);
        ContestScreens.frames();
        return timeline;
    }

    /** The file:// URL under which the storage stand-in keeps a seed post's file. */
    private static String storedFile(String name) {
        // Built as an absolute file URI so it compares equal to the URL the posts and the player
        // use.
        return new File(StubBackend.seedStorageDir(), name).getAbsoluteFile().toPath().toUri().toString();
    }
}
