/*
 * Drives the greeting flow under Robolectric with native graphics. The category list opens the
 * editor, and the editor hands song and image picks to their pickers through activity results. It
 * then records a voice that is mixed over the song, proceeds to a share screen that renders a
 * video, and starts the upload service from the post screen. Each test gets its own backend, a
 * registration id and two seeded categories before any screen opens, and every MediaPlayer created
 * is collected in players so tests can check the newest one's source, state and release. Helpers
 * open the Birthday editor or its share screen and wait on background work; held lets one test
 * block the serial AsyncTask executor, and tearDown always releases it.
 */
package com.valnovio.voicefun.ui.activities;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.ParcelFileDescriptor;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.VideoView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.database.MainDatabaseHelper;
import com.valnovio.voicefun.models.Greeting;
import com.valnovio.voicefun.models.ImageEntry;
import com.valnovio.voicefun.models.ImageItem;
import com.valnovio.voicefun.models.SoundEffect;
import com.valnovio.voicefun.services.UploadRecordingIntentService;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVideoView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Greetings (jobs 4 to 7): categories, the editor, its song and image pickers, the voice, the video and the post. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = InitVoiceChangerActivityTest.RuntimePermissions.class)
public class GreetingActivityTest {

    /**
     * Directory whose files the downloaded songs and images must equal byte for byte; category()
     * also copies the thumbnails from it, named img<id>_thumb.jpg.
     */
    private static final File SEED = new File("stubs/backend/data/media");

    /** A gallery app that gives its pictures (files in the cache) as streams: no file path, or under cloud/ an empty one. */
    public static class Gallery extends ContentProvider {
        /**
         * Returning true reports the provider as loaded, so Robolectric.setupContentProvider can
         * register it.
         */
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Paths under /cloud/ get a _data column holding null, all other paths have no _data
            // column at all; the test expects the picture to arrive in both cases.
            boolean cloud = uri.getPath().startsWith("/cloud/");
            MatrixCursor cursor = new MatrixCursor(cloud ? new String[]{"_display_name", "_data"} : new String[]{"_display_name"});
            cursor.addRow(cloud ? new Object[]{uri.getLastPathSegment(), null} : new Object[]{uri.getLastPathSegment()});
            return cursor;
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves the file of the same name from the app's cache directory, read only, so the
            // photo.jpg written by writePicture is what either URI streams; a name with no such
            // file throws FileNotFoundException.
            return ParcelFileDescriptor.open(new File(getContext().getCacheDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            // Every URI claims JPEG, whatever bytes the file holds.
            return "image/jpeg";
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            // Writes are not supported: insert gives no URI, and delete and update report zero
            // rows.
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private StubBackend backend;
    private Application app;
    /**
     * Every MediaPlayer created during a test, in creation order, filled by the create listener in
     * setUp; the last element is always the newest player, including those the activities keep
     * private.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    /**
     * A count of one: a task awaiting it blocks the AsyncTask serial executor until the test or
     * tearDown counts it down.
     */
    private final CountDownLatch held = new CountDownLatch(1);

    @Before
    public void setUp() throws Exception {
        // A fresh backend per test, stopped in tearDown; its recorded requests are read back in
        // postsTheGreetingToTheTimeline.
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // The registration id that the timeline post must carry as its REG_ID query parameter.
        AppPrefs.getInstance(app).setRegId("vfn900001");
        // Every data source reports a 600000 ms duration with no preparation delay, so any file,
        // including the mixed WAV and the video, can be prepared and played.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 0));
        // Runs for every player created anywhere in the app, which is how tests reach the pickers'
        // players.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));

        // The categories as the home screen stores them from the backend: thumbnails saved,
        // no image or song downloaded yet.
        ArrayList<Greeting> categories = new ArrayList<>();
        // Birthday, id 1, gets images 101 and 102 and songs 201 and 202; only thumbnails go on
        // disk, so images and songs must be downloaded by the screens. The picker later lists
        // Party_Beat as Party Beat.
        categories.add(category(1, "Birthday", new int[]{101, 102}, new int[]{201, 202}, "Happy_Tune", "Party_Beat"));
        categories.add(category(3, "Festival", new int[]{105}, new int[]{204}, "Drums"));
        // Both categories are stored before any activity is built, so the list and the editors
        // read them from the database.
        new MainDatabaseHelper(app).saveCategories(categories);
    }

    @After
    public void tearDown() {
        // Releases any task still blocked on held so it cannot stall the next test; counting down
        // an already released latch has no effect.
        held.countDown();
        backend.stop();
    }

    @Test
    public void aCategoryOpensTheEditorWithItsDownloadedImageAndSong() throws Exception {
        // setup() takes the list through create, start, post-create, resume and visible, so its
        // RecyclerView has laid out rows 0 and 1.
        GreetingActivity list = Robolectric.buildActivity(GreetingActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.recyclerViewGreetings);
        assertEquals("Birthday", ((TextView) rows.getChildAt(0).findViewById(R.id.textViewEffectName)).getText().toString());
        assertEquals("Festival", ((TextView) rows.getChildAt(1).findViewById(R.id.textViewEffectName)).getText().toString());
        rows.getChildAt(1).performClick();

        // Robolectric only records the started intent, so the editor is built by hand from it; row
        // 1 is Festival, id 3.
        CreateGreetingActivity editor = Robolectric.buildActivity(CreateGreetingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        // Downloads run in the background; the files and database rows are checked only after the
        // editor has a player.
        TestSupport.waitFor(() -> editor.mediaPlayer != null);
        File song = new File(FileUtils.getSongPath(204, 3));
        File image = new File(FileUtils.getImagePath(105, 3));
        assertArrayEquals(Files.readAllBytes(new File(SEED, "song204.wav").toPath()), Files.readAllBytes(song.toPath()));
        assertArrayEquals(Files.readAllBytes(new File(SEED, "img105.jpg").toPath()), Files.readAllBytes(image.toPath()));
        // Besides the files on disk, the rows for category 3 now hold the downloaded song and
        // image paths.
        assertEquals(song.getPath(), new MainDatabaseHelper(app).getCategoryAudios(true, 3, null).get(0).getAudioPath());
        assertEquals(image.getPath(), new MainDatabaseHelper(app).getCategoryImages(true, 3, null).get(0).getImagePath());
        assertPlays(editor.mediaPlayer, song);
    }

    @Test
    public void picksTheSongAndTheImageOfTheGreeting() throws Exception {
        CreateGreetingActivity editor = openBirthday();

        // Confirm is refused until a song is picked. The editor's song plays again when picked.
        editor.findViewById(R.id.layoutEditSong).performClick();
        // The editor starts the song picker for a result; the recorded intent is reused both to
        // build the picker and to deliver its answer.
        ShadowActivity.IntentForResult songPick = shadowOf(editor).getNextStartedActivityForResult();
        SelectSongActivity songs = Robolectric.buildActivity(SelectSongActivity.class, songPick.intent).setup().get();
        ListView songList = songs.findViewById(R.id.listviewSelectSong);
        assertEquals("Party Beat", songList.getAdapter().getItem(1));
        songs.findViewById(R.id.buttonConfirm).performClick();
        // Confirm with nothing selected shows the error toast and leaves the picker open.
        assertEquals(songs.getString(R.string.select_song_error_msg), ShadowToast.getTextOfLatestToast());
        assertFalse(songs.isFinishing());
        // Tapping row 0 plays song 201 in the picker's own player, the newest in players.
        shadowOf(songList).performItemClick(0);
        assertPlays(players.get(players.size() - 1), new File(FileUtils.getSongPath(201, 1)));
        songs.findViewById(R.id.buttonConfirm).performClick();
        // Results do not pass between separately built activities, so the picker's result intent
        // is handed to the editor by hand.
        shadowOf(editor).receiveResult(songPick.intent, Activity.RESULT_OK, shadowOf(songs).getResultIntent());
        assertPlays(editor.mediaPlayer, new File(FileUtils.getSongPath(201, 1)));

        // A song not on the device yet is downloaded, then played. A download cut off midway
        // leaves nothing behind, and the next tap fetches the whole song.
        editor.findViewById(R.id.layoutEditSong).performClick();
        songPick = shadowOf(editor).getNextStartedActivityForResult();
        ActivityController<SelectSongActivity> songsController = Robolectric.buildActivity(SelectSongActivity.class, songPick.intent).setup();
        songs = songsController.get();
        songList = songs.findViewById(R.id.listviewSelectSong);
        final File party = new File(FileUtils.getSongPath(202, 1));
        // Only this tap goes to cutOffServer: the base URL is swapped in before the click and
        // restored right after, so the later tap reaches the test backend.
        ApiUrls.demoBaseUrl = cutOffServer(party);
        shadowOf(songList).performItemClick(1);
        ApiUrls.demoBaseUrl = backend.url();
        // Lets the broken request end before checking that no partial file of song 202 remains.
        TestSupport.finishRequests();
        assertFalse(party.exists());
        shadowOf(songList).performItemClick(1);
        // The file must exist and the newest player must play from it; checking existence alone
        // could pass before playback starts.
        TestSupport.waitFor(() -> party.exists() && players.size() > 0 && isSource(players.get(players.size() - 1), party));
        assertArrayEquals(Files.readAllBytes(new File(SEED, "song202.wav").toPath()), Files.readAllBytes(party.toPath()));
        // Stopped and played again, the song gets a new player and the old one is released; so is
        // the last one when the picker closes.
        MediaPlayer first = players.get(players.size() - 1);
        // The first tap stops the playing song and the second starts it again with a new player,
        // after which the earlier player must be released (state END).
        shadowOf(songList).performItemClick(1);
        shadowOf(songList).performItemClick(1);
        MediaPlayer again = players.get(players.size() - 1);
        assertPlays(again, party);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
        songs.findViewById(R.id.buttonConfirm).performClick();
        // Destroying the picker must release its last player too, not only the ones replaced by
        // taps.
        songsController.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(again).getState());
        // Position 1 is Party Beat, the second song in the list.
        assertEquals(1, shadowOf(songs).getResultIntent().getIntExtra("position", -1));
        shadowOf(editor).receiveResult(songPick.intent, Activity.RESULT_OK, shadowOf(songs).getResultIntent());
        assertPlays(editor.mediaPlayer, party);

        // The second category image: downloaded on the first tap, selected on the next.
        editor.findViewById(R.id.layoutEditImage).performClick();
        ShadowActivity.IntentForResult imagePick = shadowOf(editor).getNextStartedActivityForResult();
        SelectImageActivity images = Robolectric.buildActivity(SelectImageActivity.class, imagePick.intent).setup().get();
        GridView grid = images.findViewById(R.id.gridViewImages);
        // Three cells: cell 0 opens the image chooser, cells 1 and 2 are the two category images.
        assertEquals(3, grid.getAdapter().getCount());
        // populateItems creates the child views so getChildAt returns real cells to click.
        shadowOf(grid).populateItems();
        // The first tap on cell 2 only downloads image 102; the entry's path stays null until the
        // file lands, and the second tap selects it.
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        final ImageEntry second = (ImageEntry) grid.getAdapter().getItem(2);
        TestSupport.waitFor(() -> second.getImagePath() != null);
        grid.performItemClick(grid.getChildAt(2), 2, 0);
        shadowOf(images).clickMenuItem(R.id.menuItemDoneButton);
        // Grid cell 2 comes back as position 1, because cell 0 is the chooser and not an image.
        assertEquals(1, shadowOf(images).getResultIntent().getIntExtra("position", -1));
        shadowOf(editor).receiveResult(imagePick.intent, Activity.RESULT_OK, shadowOf(images).getResultIntent());
        Intent share = proceed(editor);
        // The share intent carries the path of image 102 and of the downloaded Party Beat.
        assertEquals(FileUtils.getImagePath(102, 1), share.getStringExtra("image_path"));
        assertEquals(party.getPath(), share.getStringExtra("wav_path"));

        // A gallery picture comes back as a watermarked copy.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // With storage access granted, tapping cell 0 opens the chooser instead of asking for the
        // permission.
        editor.findViewById(R.id.layoutEditImage).performClick();
        imagePick = shadowOf(editor).getNextStartedActivityForResult();
        images = Robolectric.buildActivity(SelectImageActivity.class, imagePick.intent).setup().get();
        grid = images.findViewById(R.id.gridViewImages);
        shadowOf(grid).populateItems();
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        ShadowActivity.IntentForResult gallery = shadowOf(images).getNextStartedActivityForResult();
        // The gallery is reached through an ACTION_CHOOSER intent, not opened directly.
        assertEquals(Intent.ACTION_CHOOSER, gallery.intent.getAction());
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // A 600 by 300 solid green JPEG at quality 95, written to the cache and returned as a file
        // URI.
        Bitmap green = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        green.eraseColor(Color.GREEN);
        try (FileOutputStream out = new FileOutputStream(photo)) {
            green.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        shadowOf(images).receiveResult(gallery.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        // The dialog shown after the pick must be confirmed before the picker sets its result.
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        String custom = shadowOf(images).getResultIntent().getStringExtra("image_path");
        Bitmap copy = BitmapFactory.decodeFile(custom);
        // The copy keeps the width of 600; its centre (300, 150) is still green, while the bottom
        // left corner at (14, 285) is not, where the watermark is expected.
        assertEquals(600, copy.getWidth());
        assertTrue(isGreen(copy.getPixel(300, 150)));
        assertFalse(isGreen(copy.getPixel(14, 285)));
        shadowOf(editor).receiveResult(imagePick.intent, Activity.RESULT_OK, shadowOf(images).getResultIntent());
        assertEquals(custom, proceed(editor).getStringExtra("image_path"));
    }

    @Test
    public void picturesWithoutAFilePathOrFromTheCameraAreTakenAndABrokenOneIsRefused() throws Exception {
        // Reused by pick() for every case: the picker opens on the first stored category.
        Intent open = new Intent(app, SelectImageActivity.class).putExtra("category", new MainDatabaseHelper(app).getCategories(true).get(0));
        // Without storage access, the chooser cell asks for the permission it checks.
        SelectImageActivity images = Robolectric.buildActivity(SelectImageActivity.class, open).setup().get();
        // Storage access is not granted yet, so the tap must request READ_EXTERNAL_STORAGE as the
        // first permission.
        tapChooserCell(images);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(images).getLastRequestedPermission().requestedPermissions[0]);

        // A gallery that gives no file path, or an empty one, hands the picture over as a stream.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Registers Gallery under the authority gallery.example, so content URIs with that host
        // resolve to it.
        Robolectric.setupContentProvider(Gallery.class, "gallery.example");
        writePicture(new File(app.getCacheDir(), "photo.jpg"), Color.GREEN);
        // The first URI has no _data column and the second a null one; both must still yield a
        // green copy, read through openFile.
        for (String picture : new String[]{"content://gallery.example/photos/photo.jpg", "content://gallery.example/cloud/photo.jpg"}) {
            images = pick(open, new Intent().setData(Uri.parse(picture)));
            ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
            assertTrue(picture, isGreen(BitmapFactory.decodeFile(shadowOf(images).getResultIntent().getStringExtra("image_path")).getPixel(300, 150)));
        }
        // The camera writes its photo through the output URI and answers with an empty intent.
        writePicture(new File(FileUtils.getTempImageFile()), Color.BLUE);
        // The blue photo is written to the temp image file first and the answer carries no data,
        // so the picker must read that file; blue tells it apart from the earlier green picture.
        images = pick(open, new Intent());
        ShadowDialog.getLatestDialog().findViewById(R.id.next).performClick();
        int pixel = BitmapFactory.decodeFile(shadowOf(images).getResultIntent().getStringExtra("image_path")).getPixel(300, 150);
        assertTrue(Color.blue(pixel) > 200 && Color.green(pixel) < 60);

        // A file that is no picture is refused with a message, and the picker stays open.
        File notes = new File(app.getCacheDir(), "notes.jpg");
        // Text bytes under a .jpg name, which no decoder accepts.
        Files.write(notes.toPath(), "not a picture".getBytes());
        images = pick(open, new Intent().setData(Uri.fromFile(notes)));
        // The picker shows this toast and must not finish, so the user can pick again.
        assertEquals("Image couldn't be loaded!", ShadowToast.getTextOfLatestToast());
        assertFalse(images.isFinishing());
    }

    @Test
    public void addsAVoiceMixedOverTheSongAndDeletesIt() throws Exception {
        // A voice loud enough that 1.5 times it clips.
        ShadowAudioRecord.setSourceProvider(InitVoiceChangerActivityTest.tone(30000));
        // The voice source was set to amplitude 30000; at gain 1.5 that is 45000, above 32767, so
        // some mixed samples must clip.
        CreateGreetingActivity editor = openBirthday();
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        editor.findViewById(R.id.layoutAddVoice).performClick();
        assertEquals(editor.getString(R.string.stop_recording_msg), recordingState(editor));
        File raw = new File(FileUtils.getTempRawFile());
        // Waits up to 10 s for 16000 bytes of raw audio, 8000 16-bit samples, before the second
        // tap stops recording.
        for (long end = System.currentTimeMillis() + 10000; raw.length() < 16000 && System.currentTimeMillis() < end; )
            Thread.sleep(20);
        editor.findViewById(R.id.layoutAddVoice).performClick();
        // A drag of the seek bar while the mix runs finds no player and is ignored.
        SeekBar seekBar = editor.findViewById(R.id.seekBar);
        // A key press moves the seek bar as a drag would; while the mix is being made there is no
        // player, and this must neither throw nor start playback.
        seekBar.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        final File mix = new File(FileUtils.getTempMixedFile());
        // Done once the editor plays the temp mixed file rather than the song.
        TestSupport.waitFor(() -> editor.mediaPlayer != null && isSource(editor.mediaPlayer, mix));
        assertEquals(editor.getString(R.string.delete_voice_recording_msg), recordingState(editor));

        // The mix is the voice at 1.5 plus the song at 0.2, clipped to 16 bits, as long as the song.
        assertTrue(mixClips(1.5, 0.2));

        // The music bar, now shown, pulled to its top: the song is mixed in twice as loud.
        assertEquals(View.VISIBLE, editor.findViewById(R.id.layoutVolumeRight).getVisibility());
        final MediaPlayer first = editor.mediaPlayer;
        // An ACTION_UP at y 0 is the top of the vertical bar; the editor must remix with a new
        // player, the song now at gain 0.4 instead of 0.2.
        editor.findViewById(R.id.verticalProgressBarRight).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        TestSupport.waitFor(() -> editor.mediaPlayer != null && editor.mediaPlayer != first);
        // The clip flag is not checked here; the per-sample assertions inside mixClips are what
        // test the louder song.
        mixClips(1.5, 0.4);

        // Delete asks, then the plain song plays again; the mix's player is released and only
        // the new player's seek bar loop runs.
        MediaPlayer mixed = editor.mediaPlayer;
        editor.findViewById(R.id.layoutAddVoice).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling a second lets the delete's posted work run and stale seek bar runnables drop off
        // before loops are counted.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(editor.getString(R.string.add_voice_recording_msg), recordingState(editor));
        assertPlays(editor.mediaPlayer, new File(FileUtils.getSongPath(201, 1)));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(mixed).getState());
        // Exactly one editor runnable may wait on the main queue: the new player's seek bar loop,
        // none left over from the mix's player.
        assertEquals(1, loops(CreateGreetingActivity.class));
    }

    @Test
    public void theEditorWaitsForItsFilesAndLetsGoOfPlayerAndVoiceWhenClosed() throws Exception {
        ShadowAudioRecord.setSourceProvider(InitVoiceChangerActivityTest.tone(8000));
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // The song and image downloads wait behind a held task.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                // Occupies the executor's single thread until held is counted down, so downloads
                // queued after it cannot start.
                held.await();
            } catch (InterruptedException e) {
                // Restores the interrupt flag so the executor thread can still see it.
                Thread.currentThread().interrupt();
            }
        });
        Intent intent = new Intent(app, CreateGreetingActivity.class).putExtra("category", new MainDatabaseHelper(app).getCategories(true).get(0));
        ActivityController<CreateGreetingActivity> controller = Robolectric.buildActivity(CreateGreetingActivity.class, intent).setup();
        CreateGreetingActivity editor = controller.get();

        // Play and add voice before the files are there: nothing plays yet, the voice records.
        editor.findViewById(R.id.playPauseBtn).performClick();
        // Play must do nothing while there is no player yet, and recording must start without
        // waiting for the files.
        editor.findViewById(R.id.layoutAddVoice).performClick();
        assertEquals(editor.getString(R.string.stop_recording_msg), recordingState(editor));
        // Lets the queued downloads run, after which the editor creates its player.
        held.countDown();
        TestSupport.waitFor(() -> editor.mediaPlayer != null);

        // Closing the screen releases the player, ends its seek bar loop and stops the voice.
        MediaPlayer player = editor.mediaPlayer;
        // The full pause, stop and destroy sequence a device would go through when the screen
        // closes.
        controller.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        assertEquals(0, loops(CreateGreetingActivity.class));
        File raw = new File(FileUtils.getTempRawFile());
        // The raw file not growing over 300 ms shows the recording stopped with the screen.
        long length = raw.length();
        Thread.sleep(300);
        assertEquals(length, raw.length());
    }

    @Test
    public void rendersTheVideoSharesItAndPausesItWhileAway() throws Exception {
        ActivityController<ShareGreetingActivity> controller = openShareScreen();
        ShareGreetingActivity screen = controller.get();
        VideoView video = screen.findViewById(R.id.videoView);
        // The VideoView was given the temp video file, rendered from the Birthday image and song.
        assertEquals(FileUtils.getTempVideoFile(), shadowOf(video).getVideoPath());
        String probe = EditRecordingActivityTest.ffprobe(FileUtils.getTempVideoFile());
        // The ffprobe output must list a video stream 128 pixels wide.
        assertTrue(probe, probe.contains("codec_type=video\nwidth=128"));
        // The regex extracts the duration printed after the audio stream's codec_type line; it
        // must be 2 s, plus or minus 0.1.
        assertEquals(2.0, Double.parseDouble(probe.replaceAll("(?s).*codec_type=audio\nduration=([0-9.]+).*", "$1")), 0.1);

        // Installing a package with this name makes the first share target present, so its button
        // shares straight to that package.
        PackageInfo sharechat = new PackageInfo();
        sharechat.packageName = "in.mohalla.sharechat";
        shadowOf(app.getPackageManager()).installPackage(sharechat);
        screen.findViewById(R.id.imageViewShareChat).performClick();
        Intent sent = shadowOf(app).getNextStartedActivity();
        // The video goes out as a content URI from the app's FileProvider, not as a file path.
        assertEquals("in.mohalla.sharechat", sent.getPackage());
        assertEquals("content://com.valnovio.voicefun.fileprovider/vfun/record_temp.mp4",
                sent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
        // The click must also be logged under the analytics tag with this event name.
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(log -> log.msg.contains("vf2_click_bottom_menu_greeting_sharechat")));
        screen.findViewById(R.id.imageViewShareWhatsapp).performClick();
        // The second target is not installed, so its button opens the store page instead of
        // sharing.
        assertEquals("https://play.google.com/store/apps/details?id=com.whatsapp", shadowOf(app).getNextStartedActivity().getDataString());

        // A player prepared on the video file is handed to the VideoView's prepared listener,
        // which must start playback; EMULATE makes calls in a wrong state behave as on a device
        // rather than throw.
        MediaPlayer prepared = MediaPlayer.create(app, Uri.fromFile(new File(FileUtils.getTempVideoFile())));
        shadowOf(prepared).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
        shadowOf(video).getOnPreparedListener().onPrepared(prepared);
        assertTrue(video.isPlaying());
        // Pausing the activity pauses the video, and resuming must leave it paused.
        controller.pause().resume();
        assertEquals(ShadowVideoView.PAUSE, shadowOf(video).getCurrentVideoState());

        // Closed, the screen's VideoView releases its player, and the seek bar loop ends.
        controller.pause().stop().destroy();
        // Releases the player this test created, as the screen does not own it.
        prepared.release();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, loops(ShareGreetingActivity.class));
    }

    @Test
    public void postsTheGreetingToTheTimeline() throws Exception {
        ShareGreetingActivity screen = openShareScreen().get();
        // Taken now because the upload deletes the temp video, and the uploaded copy must match
        // this size.
        long videoSize = new File(FileUtils.getTempVideoFile()).length();

        // The post screen sends the text typed there.
        screen.findViewById(R.id.imageViewPost).performClick();
        // Built from the intent the share screen started.
        PostGreetingActivity post = Robolectric.buildActivity(PostGreetingActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        ((TextView) post.findViewById(R.id.postEditText)).setText("Happy birthday, Ravi!");
        post.findViewById(R.id.postButton).performClick();
        // Services are only recorded when started, so the service is built by hand below with this
        // intent.
        Intent upload = shadowOf(app).getNextStartedService();
        assertEquals("com.valnovio.voicefun.services.action.upload_new", upload.getAction());
        assertEquals("Happy birthday, Ravi!", upload.getStringExtra("postText"));
        assertEquals(FileUtils.getTempVideoFile(), upload.getStringExtra("videoFilePath"));

        // The service uploads the video and the image, then posts both. A second post, with its
        // own video, image and text, comes in while the first is still uploading.
        File holiVideo = new File(app.getCacheDir(), "holi.mp4");
        // A second video under its own name, so the two uploads cannot overwrite each other.
        Files.copy(new File(FileUtils.getTempVideoFile()).toPath(), holiVideo.toPath());
        // Copies the first intent's action and extras, then replaces video, image and text.
        Intent second = new Intent(upload).putExtra("videoFilePath", holiVideo.getPath())
                .putExtra("imageFilePath", new File(SEED, "img105.jpg").getPath()).putExtra("postText", "Happy Holi!");
        // Both commands are started back to back, start ids 1 and 2, while the first upload is
        // still running.
        Robolectric.buildService(UploadRecordingIntentService.class, upload).create().startCommand(0, 1)
                .withIntent(second).startCommand(0, 2);
        // Each completed post logs this message under that tag; two of them mean both posts were
        // sent.
        TestSupport.waitFor(() -> ShadowLog.getLogsForTag("firebase_uploading").stream().filter(log -> log.msg.equals("successfull")).count() == 2);
        // The last two requests are the two posts, in the order the intents were started.
        StubBackend.Request request = backend.requests().get(backend.requests().size() - 2);
        assertEquals("/vfn_PostOnTimeLine", request.path);
        assertEquals("vfn900001", request.query.get("REG_ID"));
        JSONObject body = new JSONObject(request.bodyText());
        assertEquals("Happy birthday, Ravi!", body.getString("POST_TEXT"));
        assertEquals("video", body.getString("POST_TYPE"));
        assertEquals(0, body.getJSONArray("HASH_TAG").length());
        // The content and thumbnail paths are URIs; their path parts name the uploaded files.
        File content = new File(Uri.parse(body.getString("CONTENT_PATH")).getPath());
        File thumbnail = new File(Uri.parse(body.getString("THUMBNAIL_PATH")).getPath());
        // The uploaded video lands in a UsersContents folder under a name ending in
        // record_temp.mp4; the first post's thumbnail is image 101, the Birthday category's first
        // image.
        assertTrue(content.getName(), content.getParentFile().getName().equals("UsersContents") && content.getName().endsWith("record_temp.mp4"));
        assertEquals(videoSize, content.length());
        assertArrayEquals(Files.readAllBytes(new File(SEED, "img101.jpg").toPath()), Files.readAllBytes(thumbnail.toPath()));
        // After a successful post the uploaded temp video is deleted; the same holds for the
        // second post's video.
        assertFalse(new File(FileUtils.getTempVideoFile()).exists());
        body = new JSONObject(backend.requests().get(backend.requests().size() - 1).bodyText());
        assertEquals("Happy Holi!", body.getString("POST_TEXT"));
        assertTrue(body.getString("CONTENT_PATH"), body.getString("CONTENT_PATH").endsWith("holi.mp4"));
        assertArrayEquals(Files.readAllBytes(new File(SEED, "img105.jpg").toPath()),
                Files.readAllBytes(new File(Uri.parse(body.getString("THUMBNAIL_PATH")).getPath()).toPath()));
        assertFalse(holiVideo.exists());
    }

    /**
     * A server whose one answer breaks off: the headers and the start of the body, then a reset
     * once the app has begun writing the download.
     */
    private static String cutOffServer(File download) throws IOException {
        // Port 0 lets the system pick a free port; backlog 1 on loopback, as only one connection
        // is served.
        ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        new Thread(() -> {
            try (ServerSocket listening = server; Socket socket = listening.accept()) {
                // Reads the request once, without parsing it.
                socket.getInputStream().read(new byte[4096]);
                // Promises 100000 bytes but sends only 3000, so the client's read is left
                // incomplete.
                socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n".getBytes());
                socket.getOutputStream().write(new byte[3000]);
                // Holds the connection until the app has created the download file, at most 10 s,
                // so the reset hits a download already being written.
                for (long end = System.currentTimeMillis() + 10000; !download.exists() && System.currentTimeMillis() < end; )
                    Thread.sleep(10);
                // Linger on with a zero timeout makes the close send a reset instead of a normal
                // end of stream.
                socket.setSoLinger(true, 0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
        // The caller puts this in ApiUrls.demoBaseUrl for exactly one request.
        return "http://127.0.0.1:" + server.getLocalPort();
    }

    private Greeting category(int id, String name, int[] imageIds, int[] songIds, String... songNames) throws Exception {
        Greeting category = new Greeting(id, name, id, 1);
        ArrayList<ImageItem> images = new ArrayList<>();
        for (int i = 0; i < imageIds.length; i++) {
            // Positions count from 1 in the order the ids are given.
            ImageItem image = new ImageItem(imageIds[i], i + 1, 1);
            image.setCategoryId(id);
            image.setThumbnailPath(FileUtils.getThumbnailPath(imageIds[i], id));
            // Only the thumbnail is put on disk; the image and song get no path, so the screens
            // must download them.
            Files.copy(new File(SEED, "img" + imageIds[i] + "_thumb.jpg").toPath(), new File(image.getThumbnailPath()).toPath());
            images.add(image);
        }
        ArrayList<SoundEffect> songs = new ArrayList<>();
        for (int i = 0; i < songIds.length; i++) {
            SoundEffect song = new SoundEffect(songIds[i], i + 1, 1);
            song.setCategoryId(id);
            // songNames must have at least as many entries as songIds, or this throws.
            song.setName(songNames[i]);
            songs.add(song);
        }
        category.setImages(images);
        category.setAudios(songs);
        return category;
    }

    /* The Birthday category's editor once its first image and song are downloaded. */
    private CreateGreetingActivity openBirthday() {
        // The first stored category, Birthday; its first image is 101 and first song 201.
        Intent intent = new Intent(app, CreateGreetingActivity.class).putExtra("category", new MainDatabaseHelper(app).getCategories(true).get(0));
        CreateGreetingActivity editor = Robolectric.buildActivity(CreateGreetingActivity.class, intent).setup().get();
        // Returns only once the editor has a player, which tests treat as the files being ready.
        TestSupport.waitFor(() -> editor.mediaPlayer != null);
        return editor;
    }

    /* The Birthday greeting's share screen, once its video is rendered. */
    private ActivityController<ShareGreetingActivity> openShareScreen() {
        // Proceeding from the editor gives the share intent, which is built straight into the
        // share screen.
        Intent intent = proceed(openBirthday());
        ActivityController<ShareGreetingActivity> controller = Robolectric.buildActivity(ShareGreetingActivity.class, intent).setup();
        VideoView video = controller.get().findViewById(R.id.videoView);
        // Waits until the VideoView is given a path; tests read the temp video file only after
        // this.
        TestSupport.waitFor(() -> shadowOf(video).getVideoPath() != null);
        return controller;
    }

    private Intent proceed(CreateGreetingActivity editor) {
        editor.findViewById(R.id.layoutButtonProceed).performClick();
        Intent share = shadowOf(app).getNextStartedActivity();
        // Fails the test if proceeding started any other activity.
        assertEquals(ShareGreetingActivity.class.getName(), share.getComponent().getClassName());
        return share;
    }

    /* Opens the image picker, taps the chooser cell and hands it the chooser's answer. */
    private SelectImageActivity pick(Intent open, Intent answer) {
        SelectImageActivity images = Robolectric.buildActivity(SelectImageActivity.class, open).setup().get();
        tapChooserCell(images);
        // Answers the chooser request with RESULT_OK and the given intent, which may carry no data
        // at all.
        shadowOf(images).receiveResult(shadowOf(images).getNextStartedActivityForResult().intent, Activity.RESULT_OK, answer);
        return images;
    }

    private static void tapChooserCell(SelectImageActivity images) {
        GridView grid = images.findViewById(R.id.gridViewImages);
        shadowOf(grid).populateItems();
        // Cell 0 is the chooser cell, not an image.
        grid.performItemClick(grid.getChildAt(0), 0, 0);
    }

    public static void writePicture(File file, int color) throws Exception {
        // The same 600 by 300 picture as the green one in picksTheSongAndTheImageOfTheGreeting, in
        // any color; JPEG at quality 95.
        Bitmap picture = Bitmap.createBitmap(600, 300, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private boolean isSource(MediaPlayer player, File file) {
        // Compares against a data source built from a file URI, the way players are expected to be
        // set up.
        return shadowOf(player).getDataSource().equals(DataSource.toDataSource(app, Uri.fromFile(file)));
    }

    private void assertPlays(MediaPlayer player, File file) {
        assertTrue(file.getPath(), isSource(player, file));
        // Also required to be playing, not just set to the file.
        assertTrue(player.isPlaying());
    }

    private static String recordingState(CreateGreetingActivity editor) {
        return ((TextView) editor.findViewById(R.id.textViewRecordingState)).getText().toString();
    }

    private static boolean isGreen(int pixel) {
        // Wide margins allow for JPEG error: a pure green pixel may decode slightly off.
        return Color.green(pixel) > 200 && Color.red(pixel) < 60 && Color.blue(pixel) < 60;
    }

    /* Checks the temp mix against the voice and the first song at the given gains; whether it clips. */
    private static boolean mixClips(double voiceGain, double songGain) throws Exception {
        short[] voice = samples(FileUtils.getTempRecordingFile());
        short[] song = samples(FileUtils.getSongPath(201, 1));
        short[] mixed = samples(FileUtils.getTempMixedFile());
        // The mix is as long as the song, not the voice; a shorter voice adds nothing beyond its
        // end.
        assertEquals(song.length, mixed.length);
        boolean clipped = false;
        for (int i = 0; i < mixed.length; i++) {
            // Example: voice 30000 at 1.5 plus song 1000 at 0.2 gives 45000 + 200 = 45200.
            long expected = Math.round((i < voice.length ? voiceGain * voice[i] : 0) + songGain * song[i]);
            // Clamped to the 16-bit range, so 45200 becomes 32767.
            expected = Math.max(-32768, Math.min(32767, expected));
            // Reports whether any expected sample reached the top, proving the clamp was
            // exercised.
            clipped |= expected == 32767;
            // A tolerance of 1 allows for rounding differences between this sum and the app's.
            assertEquals("sample " + i, expected, mixed[i], 1);
        }
        return clipped;
    }

    /* The self-reposting runnables of the screen's classes waiting on the main looper. */
    static int loops(Class<?> screen) {
        int count = 0;
        // Walks the main looper's pending messages through the private mMessages and next fields,
        // holding the queue's lock so it cannot change during the walk.
        MessageQueue queue = Looper.getMainLooper().getQueue();
        synchronized (queue) {
            // Counts messages whose callback is an inner or anonymous class of the screen, named
            // Screen$...; messages without a callback are skipped.
            for (Message m = ReflectionHelpers.getField(queue, "mMessages"); m != null; m = ReflectionHelpers.getField(m, "next"))
                if (m.getCallback() != null && m.getCallback().getClass().getName().startsWith(screen.getName() + "$"))
                    count++;
        }
        return count;
    }

    static short[] samples(String wavPath) throws Exception {
        try (RandomAccessFile file = new RandomAccessFile(wavPath, "r")) {
            // Skips the 44-byte header of a canonical WAV file; everything after it is read as
            // 16-bit little-endian samples.
            byte[] data = new byte[(int) file.length() - 44];
            file.seek(44);
            file.readFully(data);
            short[] samples = new short[data.length / 2];
            for (int i = 0; i < samples.length; i++)
                samples[i] = (short) ((data[2 * i] & 0xff) | data[2 * i + 1] << 8);
            return samples;
        }
    }
}
