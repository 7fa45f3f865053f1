/*
 * Drives the profile screen of HomeScreenActivity under Robolectric against the StubBackend,
 * starting from a session logged in as vfn900001. Each test opens Home, lets its requests finish,
 * taps the Profile tile, and then checks views, toasts, started intents and the requests the
 * backend recorded. openProfile must run before any view lookup. The fragment in
 * home_screen_frame_layout shows whether ProfileFragment or EditProfileFragment is on screen.
 * setUp deletes the stored profile picture, so only the picture tests write one.
 */
package com.valnovio.voicefun.ui.fragments;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.ui.activities.GreetingActivityTest;
import com.valnovio.voicefun.ui.activities.HomeScreenActivity;
import com.valnovio.voicefun.ui.activities.PaymentActivity;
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
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The profile with its credits, sharing, editing and the profile picture, reached from Home's Profile tile. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h1000dp")
public class ProfileFragmentTest {

    /**
     * Started fresh for each test in setUp and stopped in tearDown; its recorded requests feed the
     * find helper.
     */
    private StubBackend backend;
    private Application app;
    /**
     * Returned by TestSupport.logIn. Tests read it after the app has written to it, and one test
     * overrides its REG_ID before opening Home.
     */
    private AppPrefs prefs;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // Removes any picture an earlier test saved at this path, because the picture tests and
        // the first test read that file back.
        new File(FileUtils.getUserProfilePicPath()).delete();
        // A logged-in session of the seed user Asha, as VerifyOTPActivity leaves it.
        prefs = TestSupport.logIn("vfn900001", "Asha", "9000000001");
        // The share test looks for exactly this code in the shared text.
        prefs.setUserRefCode("ASHA900001");
    }

    @After
    public void tearDown() {
        // Runs before backend.stop, so requests still open are finished while the server is
        // running.
        TestSupport.finishRequests();
        backend.stop();
    }

    @Test
    public void profileShowsTheServersProfileAndCreditPacks() throws Exception {
        // A 4x4 JPEG at quality 90 is stored as the user's picture before Home opens, so the
        // profile has a file to show.
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        FileUtils.saveUserProfilePic(jpeg.toByteArray());
        HomeScreenActivity home = openProfile();

        View profile = shown(home).getView();
        // Name, status and credits come from the stub's getProfile answer for vfn900001, which
        // openProfile waited for; 40 is that user's balance there.
        assertEquals("Asha", text(profile, R.id.textViewName));
        assertEquals("Singing all day", text(profile, R.id.textViewStatus));
        assertEquals("40 Credits left!", text(profile, R.id.textViewCredits));
        BitmapDrawable picture = (BitmapDrawable) ((ImageView) profile.findViewById(R.id.imageViewProfilePic)).getDrawable();
        // sameAs compares pixels, so the view must hold exactly the bitmap decoded from the stored
        // file.
        assertTrue(picture.getBitmap().sameAs(BitmapFactory.decodeFile(FileUtils.getUserProfilePicPath())));
        RecyclerView packs = profile.findViewById(R.id.recyclerViewCredits);
        // The packs are laid out at the next frame.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // One child for each product the stub's getPaymentProducts returned; the screen text below
        // lists their credits and prices in order.
        assertEquals(3, packs.getChildCount());
        assertTrue(TestSupport.screenText(home).contains("50 Credits\n₹ 49\n120 Credits\n₹ 99\n300 Credits\n₹ 199\n"));

        // A pack opens the payment page; on return the profile is read again.
        click(packs.getChildAt(1).findViewById(R.id.btnBuyCredits));
        // Buying asks for confirmation first; only the positive button goes on to the payment
        // page.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // The payment page is started for a result, and that result is what makes the profile
        // refresh when it returns.
        Intent payment = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PaymentActivity.class.getName(), payment.getComponent().getClassName());
        // The second pack, at index 1, carries product_id 2.
        assertEquals("2", payment.getStringExtra("product_id"));
        // Meanwhile the server charges a 60-second call of 5 credits: recordCall takes min(5, 40)
        // = 5, leaves 35, and returns 0 because no recording is given.
        backend.recordCall("vfn900001", "9000000002", 60, 5, null);
        // Even a cancelled payment leads to a new profile read, so the 35 can only come from that
        // read.
        shadowOf(home).receiveResult(payment, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> text(profile, R.id.textViewCredits).equals("35 Credits left!"));
        // The new balance is stored in the prefs as well as shown.
        assertEquals(35, prefs.getUserCredits());
    }

    @Test
    public void shareOffersTheAppWithTheReferralCode() {
        HomeScreenActivity home = openProfile();
        click(home.findViewById(R.id.shareLinearLayout));

        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("Please use my referral code ASHA900001 to Sign Up."));
    }

    @Test
    public void editedProfileIsSavedAndShown() throws Exception {
        HomeScreenActivity home = openProfile();
        click(home.findViewById(R.id.layoutEdit));
        // The edit tile replaces the profile in the same frame.
        assertTrue(shown(home) instanceof EditProfileFragment);
        EditText name = home.findViewById(R.id.editTextName);
        Spinner gender = home.findViewById(R.id.spinnerGender);
        assertEquals("Asha", name.getText().toString());
        assertEquals("Female", gender.getSelectedItem());
        // The form is prefilled with the server's profile; the date reads day/month/year without
        // leading zeros.
        assertEquals("4/7/1995", text(home.getWindow().getDecorView(), R.id.editTextDOB));

        name.setText("Asha Rao");
        ((EditText) home.findViewById(R.id.editTextStatus)).setText("Loving voices");
        // Item 1 of the gender spinner is Male, as the body check below shows.
        gender.setSelection(1);
        click(home.findViewById(R.id.changeDOBTextView));
        DatePickerDialog datePicker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // DatePicker months count from 0, so month 0 is January and the date goes out as
        // 15/1/2001.
        datePicker.updateDate(2001, 0, 15);
        click(datePicker.getButton(DialogInterface.BUTTON_POSITIVE));
        click(home.findViewById(R.id.btnSetProfile));
        // Saving returns to ProfileFragment only after the server has answered the request.
        TestSupport.waitFor(() -> shown(home) instanceof ProfileFragment);

        // The edit is sent as a JSON body with REG_ID in the query; the stub tells it apart from
        // the registration step because the body starts with a brace.
        StubBackend.Request request = find("/vfn_setProfile").get(0);
        assertEquals("vfn900001", request.query.get("REG_ID"));
        JSONObject body = new JSONObject(request.bodyText());
        assertEquals("Asha Rao", body.getString("name"));
        assertEquals("Loving voices", body.getString("status"));
        assertEquals("Male", body.getString("gender"));
        assertEquals("15/1/2001", body.getString("dob"));
        // Gender and date of birth are kept in the prefs in the same form they were sent.
        assertEquals("Male", prefs.getUserGender());
        assertEquals("15/1/2001", prefs.getUserDOB());
        View profile = shown(home).getView();
        assertEquals("Asha Rao", text(profile, R.id.textViewName));
        assertEquals("Loving voices", text(profile, R.id.textViewStatus));
    }

    @Test
    public void aProfileTheServerRefusesStaysUnchanged() {
        // vfn999999 is not a user in the stub, so both getProfile and setProfile answer ack -1.
        prefs.setRegId("vfn999999");
        prefs.setUserStatus("Old status");
        HomeScreenActivity home = openProfile();
        // The first toast already comes from Home's profile read when the screen opens.
        assertEquals("Profile not updated", ShadowToast.getTextOfLatestToast());
        click(home.findViewById(R.id.layoutEdit));
        ((EditText) home.findViewById(R.id.editTextStatus)).setText("New status");
        click(home.findViewById(R.id.btnSetProfile));
        TestSupport.waitFor(() -> find("/vfn_setProfile").size() == 1);
        // Waiting for the second toast ensures the refused save has been handled before the
        // checks.
        TestSupport.waitFor(() -> ShadowToast.shownToastCount() == 2);

        assertEquals("Profile not updated", ShadowToast.getTextOfLatestToast());
        // The refusal leaves both the stored status and the edit screen as they were.
        assertEquals("Old status", prefs.getUserStatus());
        assertTrue(shown(home) instanceof EditProfileFragment);
    }

    @Test
    public void aGalleryPictureIsTurnedUprightSavedAndUploaded() throws Exception {
        // A 40x20 photo whose EXIF says it must be turned by 90 degrees.
        File photo = new File(app.getCacheDir(), "photo.jpg");
        // ImageIO writes the JPEG without EXIF; ExifInterface then adds the orientation tag to the
        // same file.
        ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "jpg", photo);
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // With the permission granted, the edit button opens the picker directly instead of asking
        // first.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);

        HomeScreenActivity home = openProfile();
        click(home.findViewById(R.id.layoutEdit));
        click(home.findViewById(R.id.imageViewEditProfilePicture));
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        // The picker is a chooser wrapped around an ACTION_PICK intent.
        assertEquals(Intent.ACTION_PICK, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        // The gallery answers with a file URI, so the picture has a file path.
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));
        TestSupport.waitFor(() -> find("/vfn_setProfilePic").size() == 1);

        File saved = new File(FileUtils.getUserProfilePicPath());
        BitmapFactory.Options size = new BitmapFactory.Options();
        // A bounds-only decode reads the size without the pixels. Turning 40x20 by 90 degrees
        // gives 20 wide and 40 high, so the saved file is already upright.
        size.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(saved.getPath(), size);
        assertEquals(20, size.outWidth);
        assertEquals(40, size.outHeight);
        StubBackend.Request upload = find("/vfn_setProfilePic").get(0);
        assertEquals("vfn900001", upload.query.get("REG_ID"));
        // The upload matches the saved file byte for byte, so the server keeps the same picture as
        // the local copy.
        assertArrayEquals(Files.readAllBytes(saved.toPath()), upload.body);
        Bitmap shown = ((BitmapDrawable) ((ImageView) home.findViewById(R.id.imageViewProfilePicture)).getDrawable()).getBitmap();
        // The edit screen shows the turned picture, now 20 pixels wide.
        assertEquals(20, shown.getWidth());

        // The next Home shows it in the drawer.
        HomeScreenActivity next = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        ImageView header = ((android.support.design.widget.NavigationView) next.findViewById(R.id.nav_view))
                .getHeaderView(0).findViewById(R.id.imageView);
        assertTrue(((BitmapDrawable) header.getDrawable()).getBitmap().sameAs(BitmapFactory.decodeFile(saved.getPath())));
    }

    @Test
    public void aPictureWithoutAFilePathIsUploadedAndABrokenOneRefused() throws Exception {
        HomeScreenActivity home = openProfile();
        click(home.findViewById(R.id.layoutEdit));
        // Without storage access, the edit button asks for the permission it checks.
        click(home.findViewById(R.id.imageViewEditProfilePicture));
        // Robolectric records requested permissions; the first one must be the storage read that
        // the button checks.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(home).getLastRequestedPermission().requestedPermissions[0]);

        // A gallery without a file path hands the picture over as a stream.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        Robolectric.setupContentProvider(GreetingActivityTest.Gallery.class, "gallery.example");
        GreetingActivityTest.writePicture(new File(app.getCacheDir(), "photo.jpg"), Color.GREEN);
        click(home.findViewById(R.id.imageViewEditProfilePicture));
        Intent chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://gallery.example/photos/photo.jpg")));
        TestSupport.waitFor(() -> find("/vfn_setProfilePic").size() == 1);
        assertEquals(600, BitmapFactory.decodeFile(FileUtils.getUserProfilePicPath()).getWidth());

        // A file that is no picture is refused with a message, and nothing more is uploaded.
        File notes = new File(app.getCacheDir(), "notes.jpg");
        // The file has a .jpg name but holds plain text, so only decoding can reject it.
        Files.write(notes.toPath(), "not a picture".getBytes());
        click(home.findViewById(R.id.imageViewEditProfilePicture));
        chooser = shadowOf(home).getNextStartedActivityForResult().intent;
        shadowOf(home).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(notes)));
        // Lets any request the bad pick might have started finish before the uploads are counted.
        TestSupport.finishRequests();
        assertEquals("Image couldn't be loaded!", ShadowToast.getTextOfLatestToast());
        // Still one upload, so the refused file sent nothing.
        assertEquals(1, find("/vfn_setProfilePic").size());
        // The failure is reported by a toast and leaves Home running.
        assertFalse(home.isFinishing());
    }

    /** Home, once its profile read has stored the server's profile, then the Profile tile with its packs. */
    private HomeScreenActivity openProfile() {
        // setup takes Home through create, start and resume, so its own requests are started here.
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        TestSupport.finishRequests();
        click(home.findViewById(R.id.layoutButtonProfile));
        assertTrue(shown(home) instanceof ProfileFragment);
        // Finishes the requests the profile fragment started before the test reads its views.
        TestSupport.finishRequests();
        return home;
    }

    private static void click(View view) {
        view.performClick();
        TestSupport.waitFor(() -> true);
    }

    private static Fragment shown(HomeScreenActivity home) {
        // The fragment now in Home's frame; tests tell the profile screen from the edit screen by
        // its class.
        return home.getSupportFragmentManager().findFragmentById(R.id.home_screen_frame_layout);
    }

    private static String text(View root, int id) {
        // Throws if the id is not found under root or is not a TextView.
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /**
     * Returns the backend's requests to one path, oldest first; tests use get(0) for the first
     * such call and size() to count calls.
     */
    private List<StubBackend.Request> find(String path) {
        List<StubBackend.Request> found = new ArrayList<>();
        for (StubBackend.Request request : backend.requests()) {
            if (request.path.equals(path))
                found.add(request);
        }
        return found;
    }
}
