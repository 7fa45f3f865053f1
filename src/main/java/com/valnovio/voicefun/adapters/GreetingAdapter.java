/*
 * Lists greetings in a RecyclerView, each row showing the greeting's name and an icon decoded from
 * a file path. Tapping a row stores its position, reports the tap with that position to the given
 * ItemClickListener, then refreshes every row.
 */
package com.valnovio.voicefun.adapters;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.VoiceFunApplication;
import com.valnovio.voicefun.listeners.ItemClickListener;
import com.valnovio.voicefun.models.Greeting;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class GreetingAdapter extends RecyclerView.Adapter<GreetingAdapter.GreetingViewHolder> {
    private final Activity activity;
    /**
     * Held by reference, not copied, so changes the caller makes to this list show up at the next
     * refresh.
     */
    private ArrayList<Greeting> greetings;
    private int selectedPosition = -1;
    private final ItemClickListener itemClickListener;

    public GreetingAdapter(Activity activity,
                           ArrayList<Greeting> greetings,
                           ItemClickListener itemClickListener)
    {
        this.activity = activity;
        this.itemClickListener = itemClickListener;
        this.greetings = greetings;
    }

    @Override
    public GreetingViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_greeting_item, parent, false);

        return new GreetingViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(GreetingViewHolder holder, int position) {
        Greeting greeting = greetings.get(position);
        try {
            // Encodes the name to UTF-16 and decodes it with the same charset, which gives back
            // the same characters for a well-formed string. Every Java platform must support
            // UTF-16, so the catch does not fire in practice.
            String decodedName = new String(greeting.getGreetingName().getBytes("UTF-16"), "UTF-16");
            holder.nameView.setText(decodedName);
        }
        catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        Log.i(VoiceFunApplication.logTag, greeting.getIconPath());
        // createFromPath returns null when the file is missing or cannot be decoded, and
        // setImageDrawable(null) leaves the row with no icon.
        Drawable d = Drawable.createFromPath(greeting.getIconPath());
        holder.iconView.setImageDrawable(d);
    }

    @Override
    public int getItemCount() {
        return greetings.size();
    }

    public class GreetingViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView iconView;
        public TextView nameView;

        public GreetingViewHolder(View itemView) {
            super(itemView);
            iconView = (ImageView)itemView.findViewById(R.id.imageViewEffectIcon);
            nameView = (TextView)itemView.findViewById(R.id.textViewEffectName);
            // The whole row is the click target, handled by the holder's own onClick.
            itemView.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // The position the tapped row was laid out at: its adapter position is NO_POSITION
            // (-1) from the full refresh below until the next layout pass.
            selectedPosition = getLayoutPosition();
            // The listener is called before the refresh, with the position the tap landed on.
            itemClickListener.onItemClick(view, selectedPosition);
            notifyDataSetChanged();
        }
    }
}
