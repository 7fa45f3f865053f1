/*
 * Displays VoiceEffect entries in a RecyclerView using the contest row layout, with at most one
 * row highlighted. onCreateViewHolder inflates a row, and its holder looks up the icon, title,
 * background and two action buttons and routes their taps to one handler. onBindViewHolder sets
 * the title and icon, then paints the row at selectedPosition with a white icon circle on grey and
 * every other row with a grey circle on the contest background. A tap stores the row's position,
 * passes the tapped view and position to the ItemClickListener, then rebinds the whole list so the
 * highlight follows the tap.
 */
package com.valnovio.voicefun.adapters;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.listeners.ItemClickListener;
import com.valnovio.voicefun.models.VoiceEffect;

import java.util.ArrayList;

public class ContestVoiceChangerAdapter extends RecyclerView.Adapter<ContestVoiceChangerAdapter.ContestVoiceChangerViewHolder> {

    private ArrayList<VoiceEffect> effects;
    private final ItemClickListener listener;
    private final Activity activity;
    /**
     * Index of the highlighted row; the starting value of -1 matches no position, so no row is
     * highlighted until the first tap.
     */
    private int selectedPosition = -1;
    /**
     * Read only in the holder constructor, so its value decides button visibility once per created
     * row and a later change reaches only rows created after it.
     */
    private boolean actionsHidden = false;

    public ContestVoiceChangerAdapter(Activity activity , ArrayList<VoiceEffect> effects , ItemClickListener listener){
        this.activity = activity;
        this.listener = listener;
        this.effects = effects;
    }


    @Override
    public ContestVoiceChangerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_voice_changer_item_for_contest , parent , false);
        return new ContestVoiceChangerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ContestVoiceChangerViewHolder holder, int position) {
        VoiceEffect effect = effects.get(position);
        holder.titleView.setText(effect.getVoiceEffectText());
        holder.effectIcon.setImageResource(effect.getVoiceEffectDrawable());

        // Every row is rebound after a tap, so at most one row carries the selected look; for
        // example, tapping row 3 then row 5 repaints row 3 with the grey circle and contest
        // background.
        if(selectedPosition == position) {
            holder.effectIcon.setBackgroundResource(R.drawable.white_circle_background);
            holder.backgroundLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorGrey));
        }else {
            holder.effectIcon.setBackgroundResource(R.drawable.grey_circle_background);
            holder.backgroundLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorVoiceChangerForContestBackground));
        }
    }

    @Override
    public int getItemCount() {
        return effects.size();
    }

    public class ContestVoiceChangerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        public ContestVoiceChangerViewHolder(View itemView) {
            super(itemView);
            effectIcon = (ImageView)itemView.findViewById(R.id.imageViewEffectIcon);
            titleView = (TextView)itemView.findViewById(R.id.textViewEffectTitle);
            backgroundLayout = (LinearLayout)itemView.findViewById(R.id.linearLayoutVoiceEffectBackground);
            selectButton = (ImageView)itemView.findViewById(R.id.imageViewSelectEffect);
            playButton = (ImageView)itemView.findViewById(R.id.imageViewPlayEffect);

            if(actionsHidden){
                selectButton.setVisibility(View.GONE);
                playButton.setVisibility(View.GONE);
            }
            // All five views share this holder's onClick, so a tap anywhere in the row selects it,
            // and the listener tells the views apart by the View it receives.
            selectButton.setOnClickListener(this);
            playButton.setOnClickListener(this);
            backgroundLayout.setOnClickListener(this);
            effectIcon.setOnClickListener(this);
            titleView.setOnClickListener(this);
        }


        public ImageView effectIcon , selectButton , playButton;
        public TextView titleView;
        public LinearLayout backgroundLayout;

        @Override
        public void onClick(View v) {
            // The selection is the position the tapped row was laid out at. Its adapter position
            // is -1 from the full refresh below until the next layout pass.
            selectedPosition = getLayoutPosition();
            // The listener runs before the refresh, when selectedPosition already holds the new
            // row.
            listener.onItemClick(v  , selectedPosition);
            notifyDataSetChanged();
        }
    }
}
