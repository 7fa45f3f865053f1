/*
 * Shows each credit package as a row with its credit count and a rupee price on a buy button, and
 * forwards taps on either the row layout or the button to one ItemClickListener. The listener
 * receives the tapped view and the holder's current adapter position, so the caller tells row taps
 * from button taps by the view it gets. creditPacks is stored by reference, so the list given to a
 * constructor is what getItemCount and binding read.
 */
package com.valnovio.voicefun.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.listeners.ItemClickListener;
import com.valnovio.voicefun.models.CreditPackage;

import java.util.ArrayList;

public class CreditsAdapter extends RecyclerView.Adapter<CreditsAdapter.CreditViewHolder> {

    ArrayList<CreditPackage> creditPacks;
    Activity activity;

    ItemClickListener listener;

    public CreditsAdapter(Activity activity, ArrayList<CreditPackage> creditPacks, ItemClickListener listener) {
        this.activity = activity;
        this.creditPacks = creditPacks;
        this.listener = listener;
    }

    /**
     * Leaves activity null; nothing in this adapter reads it.
     */
    public CreditsAdapter(ArrayList<CreditPackage> creditPacks, ItemClickListener listener) {
        this.creditPacks = creditPacks;
        this.listener = listener;
    }

    public class CreditViewHolder extends RecyclerView.ViewHolder {

        public TextView creditsText;
        Button buyButton;
        LinearLayout creditLayout;

        public CreditViewHolder(View itemView) {
            super(itemView);
            creditsText = (TextView) itemView.findViewById(R.id.textViewCredits);
            buyButton = (Button) itemView.findViewById(R.id.btnBuyCredits);
            creditLayout = (LinearLayout) itemView.findViewById(R.id.creditLayout);
        }
    }

    @Override
    public CreditViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_buy_credits, parent, false);
        return new CreditViewHolder(v);

    }

    @Override
    public void onBindViewHolder(final CreditViewHolder holder, int position) {
        CreditPackage package_= creditPacks.get(position);
        holder.creditsText.setText( package_.getCredits_value() + " Credits" );
        holder.buyButton.setText(  "\u20b9 " + package_.getAmount());

        //Handle Click Events for individual package

        holder.creditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.creditLayout, holder.getAdapterPosition());
            }
        });

        holder.buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onItemClick(holder.buyButton, holder.getAdapterPosition());
            }
        });
    }

    @Override
    public int getItemCount() {
        return creditPacks.size();
    }
}
