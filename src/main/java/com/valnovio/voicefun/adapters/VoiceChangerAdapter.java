/*
 * Displays VoiceEffect entries in a RecyclerView with at most one row highlighted, using the plain
 * row layout and a white background for unselected rows. Each holder sends taps on any of its five
 * views to one handler, which records the row's position, informs the ItemClickListener and
 * rebinds every row. hideActions sets a flag that each new holder checks in its constructor to
 * hide the select and play buttons, so it only affects rows created after the call.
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

public class VoiceChangerAdapter extends RecyclerView.Adapter<VoiceChangerAdapter.VoiceChangerViewHolder> {

    private ArrayList<VoiceEffect> effects;
    private final ItemClickListener listener;
    private final Activity activity;
    /**
     * Index of the highlighted row; -1 matches no position, so no row is highlighted until the
     * first tap.
     */
    private int selectedPosition = -1;
    private boolean actionsHidden = false;

    public VoiceChangerAdapter(Activity activity , ArrayList<VoiceEffect> effects , ItemClickListener listener){
        this.activity = activity;
        this.listener = listener;
        this.effects = effects;
    }

    /**
     * Holders already created keep their buttons, because the flag is read only when a holder is
     * constructed; call this before the list creates its rows.
     */
    public void hideActions(){
        this.actionsHidden = true;
    }

    @Override
    public VoiceChangerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.layout_voice_changer_item , parent , false);
        return new VoiceChangerViewHolder(view);
    }

    @Override
    public void onBindViewHolder(VoiceChangerViewHolder holder, int position) {
        VoiceEffect effect = effects.get(position);
        holder.titleView.setText(effect.getVoiceEffectText());
        holder.effectIcon.setImageResource(effect.getVoiceEffectDrawable());

        // Because every tap rebinds all rows, only the row at selectedPosition gets the white
        // circle on grey, and the previously selected row returns to the grey circle on white.
        if(selectedPosition == position) {
            holder.effectIcon.setBackgroundResource(R.drawable.white_circle_background);
            holder.backgroundLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorGrey));
        }else {
            holder.effectIcon.setBackgroundResource(R.drawable.grey_circle_background);
            holder.backgroundLayout.setBackgroundColor(activity.getResources().getColor(R.color.colorWhite));
        }
    }



    @Override
    public int getItemCount() {
        return effects.size();
    }

    public class VoiceChangerViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {


        public VoiceChangerViewHolder(View itemView) {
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
            // A tap on the icon, title, background or either button goes to the same handler, and
            // the listener receives the exact view to tell them apart.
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
            // The position the tapped row was laid out at: its adapter position is -1 from the
            // full refresh below until the next layout pass.
            selectedPosition = getLayoutPosition();
            // selectedPosition is updated before the listener is told, so the listener and the
            // following rebind both see the new row.
            listener.onItemClick(v  , selectedPosition);
            notifyDataSetChanged();
        }
    }
}
