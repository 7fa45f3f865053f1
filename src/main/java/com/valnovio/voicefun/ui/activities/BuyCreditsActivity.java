/*
 * Shows the user's credit balance and the credit packages for sale, and sends a chosen package to
 * PaymentActivity. onCreate shows the balance stored in AppPrefs and then requests the product
 * list. Its JSON callback fills plans and attaches the adapter. Adapter clicks reach onItemClick,
 * which shows a confirmation dialog for that index, and Proceed starts PaymentActivity for a
 * result. When that activity returns, refreshCredits fetches the profile and updates the stored
 * balance and the label.
 */
package com.valnovio.voicefun.ui.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.adapters.CreditsAdapter;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.listeners.ItemClickListener;
import com.valnovio.voicefun.models.CreditPackage;
import com.valnovio.voicefun.utils.AppPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BuyCreditsActivity extends BaseActivity implements ItemClickListener {

    private RecyclerView plansRecyclerView;
    /**
     * Stays null until a product response with status 1 arrives. The adapter is attached only
     * after the list is filled, so click positions always index into it.
     */
    ArrayList<CreditPackage> plans;
    AppPrefs userSession;
    TextView creditsText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_buy_credits);
        userSession = AppPrefs.getInstance(VoiceFunApplication.getContext());

        creditsText = (TextView) findViewById(R.id.textViewCredits);
        // Shows the cached value first. The label changes only after a payment round trip calls
        // refreshCredits.
        int credits_left = AppPrefs.getInstance(VoiceFunApplication.getContext()).getUserCredits();
        creditsText.setText(credits_left + " Credits left!");

        plansRecyclerView = (RecyclerView) findViewById(R.id.recyclerViewCredits);
        plansRecyclerView.setHasFixedSize(true);

        // use a linear layout manager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false);

        // A horizontal layout manager, so the packages scroll sideways.
        plansRecyclerView.setLayoutManager(layoutManager);


        JsonFilter filter = new JsonFilter() {
            @Override
            public boolean matches(JSONObject jsonObject) {
                try {
                    // Any status other than 1 leaves plans null and attaches no adapter, so the
                    // list stays empty.
                    if(jsonObject.getInt("status") == 1) {
                        // Each response gets a fresh list, so a repeated callback never appends to
                        // an older one.
                        plans = new ArrayList<>();
                        JSONArray jsonarray = jsonObject.getJSONArray("products");
                        for (int i = 0; i < jsonarray.length(); i++) {
                            JSONObject obj = jsonarray.getJSONObject(i);
                            CreditPackage creditPackage = new CreditPackage();
                            creditPackage.setDesc(obj.getString("product_desc"));
                            creditPackage.setCredits_value(obj.getInt("credit_value"));
                            creditPackage.setAmount(obj.getInt("amount"));
                            creditPackage.setProduct_id(obj.getInt("product_id"));
                            plans.add(creditPackage);
                        }
                        // Built only after the whole array has parsed. A missing or mistyped field
                        // throws JSONException, which skips this step and leaves the list empty.
                        CreditsAdapter adapter = new CreditsAdapter(plans, BuyCreditsActivity.this);
                        plansRecyclerView.setAdapter(adapter);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        RequestTask task = new RequestTask(this);
        task.setUrl(ApiUrls.getPaymentProductsUrl(userSession.getRegId()))
                .setRequestMode(NetworkConstants.RequestModes.GET).withProgress
                ("Please wait ! retrieving best plans for you.").setListener(filter).start();

    }


    @Override
    public void onItemClick(View view, int position) {
        showPurchaseDialog(position);
    }

    public void showPurchaseDialog(final int position) {
        AlertDialog.Builder builder1 = new AlertDialog.Builder(this);
        builder1.setTitle(plans.get(position).getName());
        builder1.setMessage(plans.get(position).getDesc());
        builder1.setPositiveButton(
                "Proceed",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        Intent intent = new Intent(BuyCreditsActivity.this, PaymentActivity.class);
                        // The product id is sent as a String, so the receiver has to read it as a
                        // string extra.
                        intent.putExtra("product_id", String.valueOf(plans.get(position).getProduct_id()));
                        // Request code 1 is set here, but onActivityResult does not check it.
                        startActivityForResult(intent, 1);
                    }
                }
        );
        builder1.setNegativeButton(
                "Cancel",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                }
        );
        builder1.show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for every request and result code, so a cancelled payment also triggers a profile
        // request.
        refreshCredits();
    }

    private void refreshCredits() {
        JsonFilter filter = new JsonFilter() {
            @Override
            public boolean matches(JSONObject jsonObject) {
                try {

                    // This profile response reports success in "ack", while the product list uses
                    // "status".
                    int ack = jsonObject.getInt("ack");
                    if (ack == 1) {
                        Log.i("Get Profile", "profile done");
                        // The stored balance is updated only when the profile has a non-empty
                        // name. The label below always shows the credits from the response.
                        if (jsonObject.getString("name").length() != 0) {
                            userSession.setUserCredits(jsonObject.getInt("credits"));
                        }
                        int crd = AppPrefs.getInstance(VoiceFunApplication.getContext()).getUserCredits();
                        creditsText.setText(jsonObject.getInt("credits") + " Credits left!");

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return false;
            }
        };

        // Here the filter is passed to the constructor, instead of through setListener as in
        // onCreate.
        RequestTask task = new RequestTask(this, filter);
        task.withProgress("Please wait ! updating your credits.").setRequestMode(NetworkConstants.RequestModes.GET).setUrl(ApiUrls.getProfileUrl(userSession.getRegId())).start();

    }

}
