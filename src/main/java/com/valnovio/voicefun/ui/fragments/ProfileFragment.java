/*
 * Shows the user's profile and the credit packages they can buy. Name, status and credits come
 * from AppPrefs and the picture from a local file, while a GET request fills a horizontal
 * RecyclerView with CreditPackage items. A tapped package goes through onItemClick to
 * showPaymentDialog, which on confirmation starts PaymentActivity for a result. Any returned
 * result then triggers loadProfile, which refetches the profile, stores it in AppPrefs and updates
 * the credits text. The products field is shared between the network callback that builds it and
 * the dialog that reads it. The share row sends a referral message, and the edit row swaps in
 * EditProfileFragment through HomeScreenActivity.
 */
package com.valnovio.voicefun.ui.fragments;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.adapters.CreditsAdapter;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.task.RequestTask;
import com.valnovio.voicefun.listeners.ItemClickListener;
import com.valnovio.voicefun.models.CreditPackage;
import com.valnovio.voicefun.ui.activities.HomeScreenActivity;
import com.valnovio.voicefun.ui.activities.PaymentActivity;
import com.valnovio.voicefun.utils.AppPrefs;
import com.valnovio.voicefun.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProfileFragment extends Fragment implements ItemClickListener {

    LinearLayout editLayout, shareLayout;
    ArrayList<CreditPackage> products;
    private TextView creditsView;
    private LinearLayout inviteLayout;
    TextView nameView, statusView;
    ImageView profilePicView;
    AppPrefs userPrefs;

    private RecyclerView creditsList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        VoiceFunApplication.analytics.setCurrentScreen(getActivity(),"ProfileFragment","ProfileFragment");
    }

    @Override
    public View onCreateView
            (LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_profile, container, false);

        // userPrefs is kept in a field so the network callbacks in loadProfile and the products
        // request can reach it after onCreateView returns.
        userPrefs = AppPrefs.getInstance(getContext());

        shareLayout = (LinearLayout) view.findViewById(R.id.shareLinearLayout);
        shareLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                sharingIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
                // The referral code is read from AppPrefs when the share row is tapped, so a code
                // stored after the view was built is still used.
                sharingIntent.putExtra(Intent.EXTRA_TEXT, "Hey there! I am using VoiceFun App & loving it \uD83D\uDE0D.\n" +
                        "Download Now: links.example/app. Please use my referral code "
                        + AppPrefs.getInstance(getContext()).getUserRefCode() + " to Sign Up.");
                sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Surprise! Your friend has shared VoiceFun app!");
                sharingIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Surprise! Your friend has shared VoiceFun app!");
                startActivity(Intent.createChooser(sharingIntent, "Share"));
            }
        });

        creditsView = (TextView) view.findViewById(R.id.textViewCredits);
        int creditsLeft = AppPrefs.getInstance(getContext()).getUserCredits();
        // This shows the locally stored count; it changes only when loadProfile stores and
        // displays a fresh value from the server.
        creditsView.setText(creditsLeft + " Credits left!");

        nameView = (TextView) view.findViewById(R.id.textViewName);
        statusView = (TextView) view.findViewById(R.id.textViewStatus);
        profilePicView = (ImageView) view.findViewById(R.id.imageViewProfilePic);

        // A null stored name shows the placeholder "Name", while a null status leaves whatever
        // text the layout already holds.
        if (AppPrefs.getInstance(getContext()).getUserName() != null) {
            nameView.setText(AppPrefs.getInstance(getContext()).getUserName());
        } else {
            nameView.setText("Name");
        }
        String status = AppPrefs.getInstance(getContext()).getUserStatus();
        if (status != null) {
            statusView.setText(status);
        }

        final String profilePath = FileUtils.getUserProfilePicPath();
        File profilePic = new File(profilePath);
        // The picture is decoded only if the file exists, so a user without a saved picture keeps
        // the layout's default image.
        if (profilePic.exists()) {
            Bitmap myBitmap = BitmapFactory.decodeFile(profilePath);
            profilePicView.setImageBitmap(myBitmap);
        }


        creditsList = (RecyclerView) view.findViewById(R.id.recyclerViewCredits);
        creditsList.setHasFixedSize(true);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager
                (getActivity(), LinearLayoutManager.HORIZONTAL, false);
        creditsList.setLayoutManager(linearLayoutManager);
        // The products request is keyed by the registration id from AppPrefs and shows the given
        // progress message while it runs. Its result arrives in matches below.
        new RequestTask(getActivity())
                .setUrl(ApiUrls.getPaymentProductsUrl(userPrefs.getRegId()))
                .setRequestMode(NetworkConstants.RequestModes.GET)
                .withProgress("Please wait ! retrieving best plans for you.")
                .setListener(new JsonFilter() {
                    @Override
                    public boolean matches(JSONObject object) {
                        try {
                            if (object.getInt("status") == 1) {
                                products = new ArrayList<CreditPackage>();
                                JSONArray jsonArray = object.getJSONArray("products");
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject productObject = jsonArray.getJSONObject(i);
                                    CreditPackage creditPackage = new CreditPackage();
                                    creditPackage.setDesc(productObject.getString("product_desc"));
                                    creditPackage.setCredits_value(productObject.getInt("credit_value"));
                                    creditPackage.setAmount(productObject.getInt("amount"));
                                    creditPackage.setProduct_id(productObject.getInt("product_id"));
                                    products.add(creditPackage);
                                }

                                CreditsAdapter creditsAdapter = new CreditsAdapter(getActivity(), products, ProfileFragment.this);
                                creditsList.setAdapter(creditsAdapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }


                        // Both this callback and the one in loadProfile return false on every
                        // path.
                        return false;
                    }
                })
                .start();

        editLayout = (LinearLayout) view.findViewById(R.id.layoutEdit);
        editLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Navigation goes through HomeScreenActivity.showFragment, so the cast fails if
                // this fragment is hosted by another activity.
                Fragment editFragment = new EditProfileFragment();
                HomeScreenActivity homeScreenActivity = (HomeScreenActivity) getActivity();
                homeScreenActivity.showFragment(editFragment, "Edit Profille");
            }
        });

        inviteLayout = (LinearLayout) view.findViewById(R.id.inviteFriendLayout);
        // The invite row is hidden and its click listener does nothing.
        inviteLayout.setVisibility(View.GONE);
        inviteLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // loadProfile runs for every result, whatever the requestCode or resultCode. A cancelled
        // payment therefore also refetches the profile and credits.
        super.onActivityResult(requestCode, resultCode, data);
        loadProfile();
    }

    private void loadProfile() {
        RequestTask profileTask = new RequestTask(getActivity(), new JsonFilter() {

            @Override
            public boolean matches(JSONObject object) {
                try {

                    // An ack of 1 copies the profile into AppPrefs, -1 shows a toast, and any
                    // other value is ignored. A missing key throws JSONException, which is printed
                    // and stops the remaining updates.
                    if (object.getInt("ack") == 1) {
                        Log.i("Get Profile", "profile done");

                        // An empty name from the server does not overwrite the stored one. The
                        // other fields are stored as received, even when empty.
                        if (object.getString("name").length() != 0) {
                            userPrefs.setUserName(object.getString("name"));
                        }

                        userPrefs.setUserGender(object.getString("gender"));
                        userPrefs.setUserDOB(object.getString("dob"));
                        userPrefs.setUserStatus(object.getString("status"));
                        userPrefs.setUserCredits(object.getInt("credits"));
                        AppPrefs.getInstance(getContext()).getUserCredits();
                        // Only the credits text is refreshed here; the name and status views keep
                        // their old text until the view is rebuilt.
                        creditsView.setText(object.getInt("credits") + " Credits left!");

                    } else if (object.getInt("ack") == -1) {
                        Toast.makeText(getContext(), "Profile not updated", Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                return false;
            }
        });

        // This request sets the filter through the constructor instead of setListener and shows no
        // progress message.
        profileTask.setRequestMode(NetworkConstants.RequestModes.GET)
                .setUrl(ApiUrls.getProfileUrl(userPrefs.getRegId()))
                .start();
    }


    @Override
    public void onItemClick(View v, int pos) {
        showPaymentDialog(pos);
    }

    /**
     * position indexes products, which is set whenever the adapter exists, because the adapter is
     * created only after the list has been built.
     */
    public void showPaymentDialog(final int position) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle(products.get(position).getName());
        alertDialogBuilder.setMessage(products.get(position).getDesc());
        alertDialogBuilder.setPositiveButton("Proceed", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                Intent intent = new Intent(getActivity(), PaymentActivity.class);
                // The product id is passed as a String extra under "product_id", and request code
                // 1 routes the payment result back to onActivityResult.
                intent.putExtra("product_id", String.valueOf(products.get(position).getProduct_id()));
                startActivityForResult(intent, 1);
            }
        });
        alertDialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }
}
