/*
 * Drives the background-effect picker under Robolectric against a backend started for each test.
 * setUp stores three effect categories in AppPrefs, as a session start would, before any screen is
 * built. The first test goes from FunCallActivity's select-background button to the category list,
 * the icon downloads, expanding a group and picking a child, and back to FunCallActivity through
 * the result intent. The second test binds one group header to two categories in turn while an
 * icon download is still pending. Native graphics mode gives bitmaps real pixels, which the sameAs
 * comparison relies on.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.models.EffectsItem;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Picking a background effect from its category (job 8), for the fun call. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EffectCategoryActivityTest {

    /**
     * Started fresh in setUp and stopped in tearDown; its url() is built into the stored effect
     * audio addresses.
     */
    private StubBackend backend;
    private Application app;

    @Before
    public void setUp() throws Exception {
        // Must run before the effects list is built, because the audio URLs embed backend.url().
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        AppPrefs prefs = AppPrefs.getInstance(app);
        // The icon requests carry this value as REG_ID, which the first test checks in the request
        // query.
        prefs.setRegId("vfn900001");
        // The effects as the session start stores them from the backend.
        ArrayList<EffectsItem> effects = new ArrayList<>();
        // A group's index in this list is what the picker returns as selected_group, so None is 0,
        // Outdoor 1 and Party 2; None carries code "000" and a null audio URL.
        effects.add(new EffectsItem("None", 0, new String[]{"None"}, new String[]{"000"}, new String[]{null}, new Float[]{1.0f}));
        // Within Outdoor, Traffic is child 0 and Rain child 1, so picking Rain must yield code
        // "102".
        effects.add(new EffectsItem("Outdoor", 1, new String[]{"Traffic", "Rain"}, new String[]{"101", "102"},
                new String[]{backend.url() + "/effects/101.wav", backend.url() + "/effects/102.wav"}, new Float[]{0.5f, 0.6f}));
        effects.add(new EffectsItem("Party", 2, new String[]{"Crowd"}, new String[]{"201"},
                new String[]{backend.url() + "/effects/201.wav"}, new Float[]{0.5f}));
        // Stored before any activity is built, because the picker creates one group header per
        // stored category.
        prefs.setEffects(effects);
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    @Test
    public void picksABackgroundEffectForTheFunCall() throws Exception {
        FunCallActivity funCall = Robolectric.buildActivity(FunCallActivity.class).setup().get();
        funCall.findViewById(R.id.buttonSelectBackground).performClick();
        // The captured intent is used twice: to build the picker, and later to route the picker's
        // result back through receiveResult.
        ShadowActivity.IntentForResult pick = shadowOf(funCall).getNextStartedActivityForResult();
        EffectCategoryActivity screen = Robolectric.buildActivity(EffectCategoryActivity.class, pick.intent).setup().get();
        ExpandableListView list = screen.findViewById(R.id.listviewEffectCategories);
        // Three collapsed headers, one per stored category, and no child rows yet.
        assertEquals(3, list.getChildCount());
        assertEquals("Outdoor", ((TextView) list.getChildAt(1).findViewById(R.id.title)).getText().toString());

        // The category icons come from the backend once and are kept.
        final File icon = new File(FileUtils.getIconsDirectory(), "1.png");
        // Each category gets a plain icon and a _selected icon, both named by the category id.
        final File selected = new File(FileUtils.getIconsDirectory(), "1_selected.png");
        // The downloads run off the main thread, so the test polls until both files exist.
        TestSupport.waitFor(() -> icon.exists() && selected.exists());
        // Byte-for-byte equality with the backend's media file shows the icon is written to disk
        // exactly as served.
        assertArrayEquals(Files.readAllBytes(new File("stubs/backend/data/media/fx1.png").toPath()), Files.readAllBytes(icon.toPath()));
        assertTrue(backend.requests().stream().anyMatch(r -> r.path.equals("/vfn_getCategoryIcon")
                && "1".equals(r.query.get("CID")) && "SELECTED".equals(r.query.get("TYPE")) && "vfn900001".equals(r.query.get("REG_ID"))));

        // Opening Outdoor shows its effects; picking Rain returns its place and closes.
        list.performItemClick(list.getChildAt(1), 1, list.getAdapter().getItemId(1));
        // Expansion adds two child rows, so the flat list reads None, Outdoor, Traffic, Rain,
        // Party, which puts Rain at flat position 3.
        TestSupport.waitFor(() -> list.getChildCount() == 5);
        assertEquals("Rain", ((TextView) list.getChildAt(3).findViewById(R.id.lblListItem)).getText().toString());
        list.performItemClick(list.getChildAt(3), 3, list.getAdapter().getItemId(3));
        assertTrue(screen.isFinishing());
        // The result holds list indices rather than flat positions: group 1 (Outdoor) and child 1
        // (Rain), not 3.
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("selected_group", -1));
        assertEquals(1, shadowOf(screen).getResultIntent().getIntExtra("selected_effect", -1));

        shadowOf(funCall).receiveResult(pick.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The button label is the bg_sound_label string with the effect name appended.
        assertEquals(funCall.getString(R.string.bg_sound_label) + "Rain",
                ((Button) funCall.findViewById(R.id.buttonSelectBackground)).getText().toString());
        // The code comes from effects[1].codes[1], which is "102".
        assertEquals("102", funCall.backgroundCode);
    }

    @Test
    public void aReusedHeaderKeepsTheIconOfItsNewCategory() throws Exception {
        // Built without an intent, so it does not depend on being launched from FunCallActivity.
        EffectCategoryActivity screen = Robolectric.buildActivity(EffectCategoryActivity.class).setup().get();
        ExpandableListView list = screen.findViewById(R.id.listviewEffectCategories);
        File outdoor = new File(FileUtils.getIconsDirectory(), "1.png");
        File party = new File(FileUtils.getIconsDirectory(), "2.png");
        // Both icons must be on disk first, so the later binds of Party find its icon locally.
        TestSupport.waitFor(() -> outdoor.exists() && party.exists());
        // With Outdoor's file gone, binding a header to Outdoor has to download the icon again.
        outdoor.delete();

        // A scrolling list hands the Party header to Outdoor, whose icon is still on its way, and
        // back to Party before it arrives.
        View header = list.getChildAt(2);
        // Calling getGroupView with an existing header as convertView does what a scrolling list
        // does when it recycles a row.
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        // The Party header is now bound to Outdoor, which starts a fresh download targeting this
        // view.
        adapter.getGroupView(1, false, header, list);
        // The header is rebound to Party before that download finishes, and Party's icon is
        // already on disk.
        adapter.getGroupView(2, false, header, list);
        // Lets the pending Outdoor download complete, so its late result arrives after the header
        // has moved on.
        TestSupport.finishRequests();
        assertTrue(outdoor.exists());
        Bitmap shown = ((BitmapDrawable) ((ImageView) header.findViewById(R.id.voiceImage)).getDrawable()).getBitmap();
        // The header still shows Party's icon, so the late Outdoor icon was not applied to the
        // reused view.
        assertTrue(shown.sameAs(BitmapFactory.decodeFile(party.getPath())));
    }
}
