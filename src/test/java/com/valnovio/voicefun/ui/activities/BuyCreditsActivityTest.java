/*
 * Walks the credit purchase flow against the stub backend as the seed user vfn900001. It goes from
 * the home screen's drawer to BuyCreditsActivity, which shows the balance and the credit packs.
 * Picking a pack and confirming opens PaymentActivity, and the test fetches that activity's
 * WebView URL itself to read the payment page. Each return from payment must trigger a fresh
 * /vfn_getProfile read, so the balance stays at 40 while the order is unpaid and becomes 340 once
 * the backend marks it paid. paymentIntent carries the last payment launch from openPaymentPage to
 * returnFromPayment.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.TestSupport;
import com.valnovio.voicefun.stub.StubBackend;
import com.valnovio.voicefun.utils.AppPrefs;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Buying credits from the drawer: packs, the payment page of the billing stand-in, and the credits after it. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w640dp-h800dp")
public class BuyCreditsActivityTest {

    private StubBackend backend;
    private Application app;
    private AppPrefs prefs;
    private Intent paymentIntent;

    @Before
    public void setUp() {
        backend = TestSupport.startBackend();
        app = RuntimeEnvironment.getApplication();
        // A logged-in session of the seed user Asha (40 credits), as VerifyOTPActivity leaves it.
        prefs = TestSupport.logIn("vfn900001", "Asha", "9000000001");
    }

    @After
    public void tearDown() {
        // Requests the activities still have queued are allowed to finish before the backend
        // stops.
        TestSupport.finishRequests();
        backend.stop();
    }

    @Test
    public void creditsStayUntilTheOrderIsPaidThenTheProfileShowsThem() throws Exception {
        HomeScreenActivity home = Robolectric.buildActivity(HomeScreenActivity.class).setup().get();
        // Lets the home screen's start-up requests finish before the drawer is used.
        TestSupport.finishRequests();
        ((NavigationView) home.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.nav_buy_credits, 0);
        Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        BuyCreditsActivity buy = Robolectric.buildActivity(BuyCreditsActivity.class, intent).setup().get();
        TestSupport.finishRequests();
        // A short idle lets UI updates posted by those requests run before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        TextView credits = buy.findViewById(R.id.textViewCredits);
        assertEquals("40 Credits left!", credits.getText().toString());
        // Packs appear in list order with their prices; row index 2, used below, is the 300-credit
        // pack.
        assertTrue(TestSupport.screenText(buy).contains("50 Credits\n₹ 49\n120 Credits\n₹ 99\n300 Credits\n₹ 199\n"));

        // Not paid: the page says so, and the credits are read again unchanged.
        String page = openPaymentPage(buy, 2);
        assertTrue(page.contains("Payment pending"));
        assertTrue(page.contains("Mega pack: 300 credits for Rs 199"));
        returnFromPayment(buy);
        assertEquals("40 Credits left!", credits.getText().toString());

        // Paid (the billing stand-in's confirmation): the next return shows the new balance.
        openPaymentPage(buy, 2);
        // The backend reports that it marked this user's order as paid; the expected 340 is the
        // earlier 40 plus the 300 of pack index 2.
        assertTrue(backend.markOrderPaid("vfn900001"));
        returnFromPayment(buy);
        assertEquals("340 Credits left!", credits.getText().toString());
        assertEquals(340, prefs.getUserCredits());
    }

    /** Taps the pack and Proceed, and loads the page the payment screen opens, as its WebView would. */
    private String openPaymentPage(BuyCreditsActivity buy, int pack) throws Exception {
        // getChildAt only reaches rows the RecyclerView has laid out, which is why the test class
        // asks for a larger screen that holds all three packs.
        RecyclerView packs = buy.findViewById(R.id.recyclerViewCredits);
        // pack is a 0-based row index and the product id is one more, so index 2 sends product 3.
        packs.getChildAt(pack).findViewById(R.id.creditLayout).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        paymentIntent = shadowOf(buy).getNextStartedActivityForResult().intent;
        assertEquals(String.valueOf(pack + 1), paymentIntent.getStringExtra("product_id"));

        PaymentActivity payment = Robolectric.buildActivity(PaymentActivity.class, paymentIntent).setup().get();
        String url = shadowOf((WebView) payment.findViewById(R.id.payment_webview)).getLastLoadedUrl();
        assertEquals(backend.url() + "/vfn_initiatePayment?REGID=vfn900001&PRODID=" + (pack + 1) + "&DEVICE=Android", url);
        String page;
        // The page is fetched over HTTP from the backend, because under Robolectric the WebView
        // only records the URL it was asked to load.
        try (InputStream in = new URL(url).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        payment.finish();
        return page;
    }

    private void returnFromPayment(BuyCreditsActivity buy) {
        // The profile read count taken before the result, so the wait below needs a new read.
        int reads = (int) backend.requests().stream().filter(r -> r.path.equals("/vfn_getProfile")).count();
        // The same cancelled result is delivered whether or not the order was paid; the balance
        // changes only through the profile read that follows.
        shadowOf(buy).receiveResult(paymentIntent, Activity.RESULT_CANCELED, null);
        TestSupport.waitFor(() -> backend.requests().stream().filter(r -> r.path.equals("/vfn_getProfile")).count() > reads);
        TestSupport.finishRequests();
    }

}
