/*
 * Covers the recording edit screen and its image picker with native graphics, so bitmaps are
 * decoded and encoded with real pixels. setUp starts the backend and logs in, makes every media
 * player report a ten-minute length and fail as on a device on calls its state forbids, keeps each
 * created player in players, and copies the bundled library images to storage. The tests run from
 * picking a library image to rendering a video that ffprobe inspects. They also cover camera,
 * gallery-stream and broken pictures, and contest mode saving offline. toneWav builds the input
 * recording through the app's own AudioRecorder.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.GridView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.models.ImageEntry;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AudioRecorder;
import com.valnovio.voicefun.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The recording's preview screen (job 2): play, pick an image, render the video and share it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditRecordingActivityTest {

    private StubBackend backend;
    private Application app;
    /**
     * JUnit makes a new test object for each test, so this list holds only that test's players, in
     * creation order.
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        TestSupport.logIn("vfn900001", "Asha", "9000000001");
        // Long enough that the player is still playing when the share is tapped.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Calls the player's state does not allow fail as on a device.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> {
            shadow.setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
            players.add(player);
        });
        // The image library, as the home screen copies it from the assets.
        FileUtils.copyAssetsToStorage(app);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void picksALibraryImageRendersTheVideoAndSharesIt() throws Exception {
        // The home screen copies the bundled images and fetches the library from the backend.
        Robolectric.buildActivity(HomeScreenActivity.class).setup();
        // Waits until the home screen's library fetch has stored three thumbnails.
        TestSupport.waitFor(() -> thumbnails() == 3);
        ActivityController<EditRecordingActivity> controller = Robolectric.buildActivity(EditRecordingActivity.class,
                new Intent().putExtra("wav_path", toneWav(2)).putExtra("effect_id", 1).putExtra("isComingFromContest", 0)).setup();
        EditRecordingActivity edit = controller.get();
        assertTrue(edit.mediaPlayer.isPlaying());

        // The library grid: the picker cell, then the thumbnails. A tap downloads the full image,
        // the next selects it, and Done returns its path.
        edit.findViewById(R.id.imageViewEditEffects).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(edit).getNextStartedActivityForResult();
        // The image pick is started for a result with code 10; the answer is later delivered
        // against pick.intent.
        assertEquals(10, pick.requestCode);
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class, pick.intent).setup().get();
        GridView grid = picker.findViewById(R.id.gridViewImages);
        // Four cells: the picker cell first, then the three library thumbnails.
        assertEquals(4, grid.getAdapter().getCount());
        // Lays out the grid's children, so getChildAt returns real cell views for the clicks.
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        final ImageEntry entry = (ImageEntry) grid.getAdapter().getItem(2);
        // The first tap only starts the full image download; the entry gets its path once the file
        // is stored, and only then does the second tap select it.
        TestSupport.waitFor(() -> entry.getImagePath() != null);
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        shadowOf(picker).clickMenuItem(R.id.menuItemDoneButton);
        Intent picked = shadowOf(picker).getResultIntent();
        assertEquals(new File(FileUtils.getLibraryImagesDownloadDirectory(), entry.getImageId() + ".jpg").getPath(),
                picked.getStringExtra("image_file_path"));
        // The last request the backend saw is the full image download.
        assertEquals("/vfn_getLibraryImage", backend.requests().get(backend.requests().size() - 1).path);
        shadowOf(edit).receiveResult(pick.intent, Activity.RESULT_OK, picked);
        // Drops the activities started so far, so the next started activity is the share itself.
        shadowOf(app).clearNextStartedActivities();
        // The voice starts over with a new player: the old one is released, its seek bar loop ends.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        // Exactly one seek bar loop is left running, the new player's, so the old loop ended when
        // its player was released.
        assertEquals(1, GreetingActivityTest.loops(EditRecordingActivity.class));

        // WhatsApp is installed: the video is rendered and sent to it.
        PackageInfo whatsapp = new PackageInfo();
        whatsapp.packageName = "com.whatsapp";
        // With this package installed, the share goes straight to it rather than to its store
        // page.
        shadowOf(app.getPackageManager()).installPackage(whatsapp);
        assertTrue(edit.mediaPlayer.isPlaying());
        edit.findViewById(R.id.imageViewShareWhatsapp).performClick();
        // The video is rendered in the background; peek leaves the intent in the queue, so the
        // next line still gets it.
        TestSupport.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals("video/*", sent.getType());
        assertEquals(edit.getString(R.string.share_recordings_msg) + "https://share.example/app", sent.getStringExtra(Intent.EXTRA_TEXT));
        Uri video = sent.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://com.valnovio.voicefun.fileprovider/vfun/record_temp.mp4", video.toString());
        // The picked image as the video, the voice as AAC audio of the recording's length.
        String probe = ffprobe(FileUtils.getTempVideoFile());
        assertTrue(probe, probe.contains("codec_type=video\nwidth=128"));
        assertTrue(probe, probe.contains("codec_name=aac\ncodec_type=audio"));
        // The regex keeps only the audio stream's duration; two seconds match toneWav(2), with 0.1
        // s allowed for encoder padding.
        assertEquals(2.0, Double.parseDouble(probe.replaceAll("(?s).*codec_type=audio\nduration=([0-9.]+).*", "$1")), 0.1);

        // Back from WhatsApp, play resumes the voice.
        controller.pause().resume();
        edit.findViewById(R.id.playPauseBtn).performClick();
        assertTrue(edit.mediaPlayer.isPlaying());

        // ShareChat is not installed: its store page opens. More opens the chooser.
        edit.findViewById(R.id.imageViewShareChat).performClick();
        // The second app is not installed, so the tap opens its store page instead of sharing.
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("https://play.google.com/store/apps/details?id=in.mohalla.sharechat", store.getDataString());
        edit.findViewById(R.id.imageViewMore).performClick();
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent inner = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        // The chooser wraps a share of the same rendered video URI.
        assertEquals(video, inner.getParcelableExtra(Intent.EXTRA_STREAM));

        // Closing the screen releases the player and ends its loop.
        MediaPlayer last = edit.mediaPlayer;
        // Running the full teardown must release the last player and stop its loop, leaving none.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(last).getState());
        assertEquals(0, GreetingActivityTest.loops(EditRecordingActivity.class));
    }

    @Test
    public void fetchesMissingThumbnailsAndTakesAPhotoForTheVideo() throws Exception {
        // A library image known without its thumbnail: the picker fetches it and adds the cell.
        ImageEntry known = new ImageEntry(3, 1, 2);
        // Stored with no thumbnail path, so the picker has to fetch the thumbnail from the
        // backend.
        new MainDatabaseHelper(app).insertLibraryImage(known);
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class).setup().get();
        GridView grid = picker.findViewById(R.id.gridViewImages);
        // Two cells: the picker cell plus the one fetched thumbnail.
        TestSupport.waitFor(() -> grid.getAdapter().getCount() == 2);
        File thumbnail = new File(FileUtils.getLibraryThumbnailsDirectory(), "3.jpg");
        // The stored thumbnail is byte for byte the backend's sample file.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/media/lib3_thumb.jpg").toPath()), Files.readAllBytes(thumbnail.toPath()));
        assertEquals(thumbnail.getPath(), new MainDatabaseHelper(app).getAllVisibleLibraryImages().get(0).getThumbnailPath());

        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult chooser = shadowOf(picker).getNextStartedActivityForResult();
        // The chooser is started with code 5; its first initial intent is the camera, whose output
        // URI is the temp image file exposed through the file provider.
        assertEquals(5, chooser.requestCode);
        Intent camera = ((Intent[]) chooser.intent.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS))[0];
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        assertEquals("content://com.valnovio.voicefun.fileprovider/vfun/record_temp.jpg", output.toString());

        // The camera writes its photo through that URI and answers without data.
        Bitmap photo = Bitmap.createBitmap(640, 480, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.BLUE);
        // The photo is written to the temp image file, the file behind the camera's output URI.
        try (FileOutputStream out = new FileOutputStream(FileUtils.getTempImageFile())) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // A null data intent makes the picker read the photo from the temp file.
        shadowOf(picker).receiveResult(chooser.intent, Activity.RESULT_OK, null);
        // The pick opens a dialog; its next button accepts the picture and finishes the picker
        // with the saved path.
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        String path = shadowOf(picker).getResultIntent().getStringExtra("image_file_path");
        assertTrue(path, path.startsWith(FileUtils.getUserPickedImagesDirectory()));
        Bitmap saved = android.graphics.BitmapFactory.decodeFile(path);
        // The saved picture keeps the photo's full 640-pixel width.
        assertEquals(640, saved.getWidth());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void picturesWithoutAFilePathOrFromTheCameraAreTakenAndABrokenOneIsRefused() throws Exception {
        // Without storage access, the picker cell asks for the permission it checks.
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class).setup().get();
        // Without storage access the tap only requests the permission; no chooser is started.
        tapPickerCell(picker);
        assertEquals(android.Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(picker).getLastRequestedPermission().requestedPermissions[0]);

        // A gallery that gives no file path, or an empty one, hands the picture over as a stream.
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_EXTERNAL_STORAGE);
        // Serves content URIs under this authority from the test gallery provider, which reads the
        // file written below.
        Robolectric.setupContentProvider(GreetingActivityTest.Gallery.class, "gallery.example");
        GreetingActivityTest.writePicture(new File(app.getCacheDir(), "photo.jpg"), Color.GREEN);
        // The two URIs cover the cases named above: no file path and an empty one. Each result is
        // decoded and checked by a pixel, with wide limits to allow for JPEG error.
        for (String picture : new String[]{"content://gallery.example/photos/photo.jpg", "content://gallery.example/cloud/photo.jpg"}) {
            picker = pick(new Intent().setData(Uri.parse(picture)));
            ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
            int pixel = BitmapFactory.decodeFile(shadowOf(picker).getResultIntent().getStringExtra("image_file_path")).getPixel(300, 150);
            assertTrue(picture, Color.green(pixel) > 200 && Color.blue(pixel) < 60);
        }
        // The camera writes its photo through the output URI and answers with an empty intent.
        GreetingActivityTest.writePicture(new File(FileUtils.getTempImageFile()), Color.BLUE);
        // An empty intent carries no data, so the picker falls back to the camera's temp file.
        picker = pick(new Intent());
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        int pixel = BitmapFactory.decodeFile(shadowOf(picker).getResultIntent().getStringExtra("image_file_path")).getPixel(300, 150);
        assertTrue(Color.blue(pixel) > 200 && Color.green(pixel) < 60);

        // A file that is no picture is refused with a message, and the picker stays open.
        File notes = new File(app.getCacheDir(), "notes.jpg");
        Files.write(notes.toPath(), "not a picture".getBytes());
        // A file URI to text content cannot be decoded; the picker shows a toast and stays open.
        picker = pick(new Intent().setData(Uri.fromFile(notes)));
        assertEquals("Image couldn't be loaded!", ShadowToast.getTextOfLatestToast());
        assertFalse(picker.isFinishing());
    }

    @Test
    public void contestModeSavesTheRecordingWithItsEffect() throws Exception {
        // Contest mode makes no video, so it opens even with no library image on the device.
        for (File image : new File(FileUtils.getLibraryImagesDirectory()).listFiles())
            image.delete();
        EditRecordingActivity edit = Robolectric.buildActivity(EditRecordingActivity.class,
                new Intent().putExtra("wav_path", toneWav(1)).putExtra("effect_id", 2).putExtra("isComingFromContest", 1)).setup().get();
        // Contest mode hides the video sharing options.
        assertEquals(View.GONE, edit.findViewById(R.id.layoutOptions).getVisibility());
        // Submit on a Wi-Fi-only tablet whose Wi-Fi is off, so there is no network at all.
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Wi-Fi is reported disconnected and mobile is removed, so no network is available.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        edit.findViewById(R.id.submitContestButton).performClick();
        // Submitting offline shows a dialog with an OK button and starts nothing.
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.okButton).isShown());
        assertNull(shadowOf(app).getNextStartedActivity());
        // Saving needs no network and works in the same offline state.
        edit.findViewById(R.id.saveRecordingButton).performClick();

        // Reads the app's recordings database directly, opened read-only, to check that exactly
        // one row was saved.
        SQLiteDatabase db = SQLiteDatabase.openDatabase(app.getDatabasePath("vfun_voice_recordings.db").getPath(), null, SQLiteDatabase.OPEN_READONLY);
        try (Cursor row = db.rawQuery("SELECT FILE_NAME, EFFECT_ID FROM voiceRecordings", null)) {
            assertTrue(row.moveToFirst());
            assertEquals(edit.mixRecordingPath, row.getString(0));
            assertEquals(2, row.getInt(1));
            assertFalse(row.moveToNext());
        }
        db.close();
        // The saved file has the same byte length as the input WAV.
        assertEquals(new File(edit.wavPath).length(), new File(edit.mixRecordingPath).length());
        assertEquals(View.VISIBLE, edit.findViewById(R.id.recSavedTextView).getVisibility());
        assertEquals(View.GONE, edit.findViewById(R.id.submitContestButton).getVisibility());
    }

    /* Opens the picker, taps its picker cell and hands it the chooser's answer. */
    private PickImageActivity pick(Intent answer) {
        PickImageActivity picker = Robolectric.buildActivity(PickImageActivity.class).setup().get();
        tapPickerCell(picker);
        shadowOf(picker).receiveResult(shadowOf(picker).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        return picker;
    }

    /**
     * Cell 0 is always the picker cell, ahead of any thumbnails.
     */
    private static void tapPickerCell(PickImageActivity picker) {
        GridView grid = picker.findViewById(R.id.gridViewImages);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
    }

    /**
     * Counts only visible library images that already have a stored thumbnail.
     */
    private int thumbnails() {
        int count = 0;
        for (ImageEntry entry : new MainDatabaseHelper(app).getAllVisibleLibraryImages())
            if (entry.getThumbnailPath() != null)
                count++;
        return count;
    }

    /* A 440 Hz tone of the given seconds, written as the app writes its recordings. */
    private String toneWav(int seconds) throws Exception {
        File raw = new File(app.getCacheDir(), "tone.raw");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            for (int i = 0; i < 16000 * seconds; i++) {
                short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 16000.0));
                out.write(s & 0xff);
                out.write((s >> 8) & 0xff);
            }
        }
        File wav = new File(app.getCacheDir(), "tone.wav");
        // The recorder is built with null; only its raw-to-WAV conversion is used.
        new AudioRecorder(null).convertRawToWav(raw.getPath(), wav.getPath());
        return wav.getPath();
    }

    /**
     * Runs ffprobe from the PATH with stderr merged into stdout and reads all output before
     * waitFor, so a full pipe cannot stall the process; the result is key=value lines with no
     * section wrappers.
     */
    static String ffprobe(String path) throws Exception {
        Process process = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries",
                "stream=codec_name,codec_type,width,duration", "-of", "default=noprint_wrappers=1", path)
                .redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = process.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; )
                out.write(buffer, 0, n);
        }
        process.waitFor();
        return out.toString();
    }
}
