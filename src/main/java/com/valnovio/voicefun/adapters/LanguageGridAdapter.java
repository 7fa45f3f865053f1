/*
 * Builds the grid cells for a language picker from three parallel arrays indexed by position:
 * display names, image resource ids and colour strings. getCount takes its size from the names
 * array, so the image and colour arrays need at least as many entries or getView fails on the
 * later positions. getView inflates a cell the first time, then fills in the name and image and
 * puts one colour on both the image and its surrounding layout; a recycled cell is refilled from
 * the arrays for its new position.
 */
package com.valnovio.voicefun.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valnovio.voicefun.R;

public class LanguageGridAdapter extends BaseAdapter {

    int[] imageIds;
    private Context context;
    String colors[];
    String[] languageNames;
    int lastSelectedPosition=-1;

    public void setLastSelectedPosition(int lastSelectedPosition) {
        this.lastSelectedPosition = lastSelectedPosition;
    }


    /**
     * The arrays are kept as given. Each colour string goes through Color.parseColor at bind time,
     * so it must be in a form that method accepts, such as "#RRGGBB", or getView throws
     * IllegalArgumentException.
     */
    public LanguageGridAdapter(Context context, String[] colors,int[] imageIds, String[] languageNames){

        this.context=context;
        this.colors=colors;
        this.imageIds = imageIds;
        this.languageNames = languageNames;
    }
    @Override
    public int getCount() {
        return languageNames.length;
    }

    @Override
    public Object getItem(int i) {
       // A cell is defined only by its position in the arrays, so no item object or stable id is
       // offered.
       return null;
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {


        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // A recycled view gets this position's name, image and background colours again. Its
        // height stays as set when that view was first inflated.
        if(view==null) {
            View gridView = new View(context);

            // With a null parent, the root's own width and height from the XML are not applied;
            // the grid supplies the cell's layout params when it adds it.
            gridView = inflater.inflate(R.layout.language_gridview_layout, null);
            TextView languageNameTextView = (TextView) gridView.findViewById(R.id.languageNameTextView);
            ImageView imageView = (ImageView) gridView.findViewById(R.id.alphabetImageView);
            LinearLayout imageLinearLayout = (LinearLayout) gridView.findViewById(R.id.parentOfImageLinearLayout);
            languageNameTextView.setText(languageNames[i]);

            imageView.setImageResource(imageIds[i]);
            imageView.setBackgroundColor(Color.parseColor(colors[i]));
            imageLinearLayout.setBackgroundColor(Color.parseColor(colors[i]));

            // The height is in pixels, so the image area's on-screen size depends on screen
            // density. Changing the params object in place is enough because the cell has not been
            // laid out yet.
            imageLinearLayout.getLayoutParams().height = 300;
            return gridView;
        }
        else
        {
            TextView languageNameTextView = (TextView) view.findViewById(R.id.languageNameTextView);
            languageNameTextView.setText(languageNames[i]);
            ImageView imageView = (ImageView) view.findViewById(R.id.alphabetImageView);
            imageView.setImageResource(imageIds[i]);
            imageView.setBackgroundColor(Color.parseColor(colors[i]));
            view.findViewById(R.id.parentOfImageLinearLayout).setBackgroundColor(Color.parseColor(colors[i]));
            return view;
        }
    }
}
