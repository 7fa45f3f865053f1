/*
 * Backs a grid of picture cells over a caller-owned list of ImageEntry items, with the first cell
 * reserved for a "select image" tile. getView reuses cells through a GridViewHolder stored as the
 * view's tag, and resets every overlay on each call because a recycled cell keeps its old state.
 * Each picture cell shows the full image once its path is known, or else the thumbnail under a
 * downloading overlay. The selection and the progress spinner follow selectedPosition and each
 * item's downloading flag.
 */
package com.valnovio.voicefun.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.models.ImageEntry;
import com.valnovio.voicefun.ui.views.SquareImageView;

import java.io.File;
import java.util.ArrayList;

/**
 * Grid adapter over image entries. Position 0 always draws the "select image" tile, so
 * items.get(0) is counted by getCount but never shown as a picture.
 */
public class ImageGridAdapter extends BaseAdapter
{

	private Context context;
	/**
	 * The caller's list itself is kept, so entries it adds or changes show once the grid is told
	 * the data changed.
	 */
	private final ArrayList<ImageEntry> items;
	/**
	 * Assigned only when getView inflates a new cell.
	 */
	private LayoutInflater inflater;
	/**
	 * -1 means nothing is selected. Position 0 can never show as selected, because its branch
	 * always hides the selected overlay.
	 */
	private int selectedPosition = -1;

	/**
	 * Caches the overlay and picture lookups for one cell, so a recycled cell needs no
	 * findViewById calls.
	 */
	static class GridViewHolder
	{
		private SquareImageView picture;
		RelativeLayout             downloadingOverlay, selectedOverlay, selectImageOverlay;
		ProgressBar progressBar;


	}

	public ImageGridAdapter(Context context, ArrayList<ImageEntry> items)
	{
		this.context = context;
		this.items = items;


	}

	public int getSelectedPosition(){return selectedPosition;}
	/**
	 * Only stores the index; the grid keeps its old highlight until the caller asks it to redraw.
	 */
	public void setSelectedPosition(int pos)
	{
		selectedPosition = pos;
	}

	@Override
	public int getCount()
	{
		return items.size();
	}

	@Override
	public Object getItem(int position)
	{
		return items.get(position);
	}

	@Override
	public long getItemId(int i)
	{
		// Every item gets id 0, so ids cannot tell items apart.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		GridViewHolder holder = null;

		// A recycled cell keeps the previous position's visibilities, so each branch below sets
		// every overlay explicitly.
		if (convertView == null)
		{
			inflater = LayoutInflater.from(context);
			// Passing parent with false lets the layout read the grid's layout params without
			// adding the cell; the grid adds it itself.
			convertView = inflater.inflate(R.layout.grid_item, parent, false);
			holder = new GridViewHolder();
			holder.picture = (SquareImageView) convertView.findViewById(R.id.picture);
			holder.downloadingOverlay = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutDownloading);
			holder.selectedOverlay = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutSelected);
			holder.progressBar = (ProgressBar) convertView.findViewById(R.id.progressBarDownloading);
			holder.selectImageOverlay = (RelativeLayout) convertView.findViewById(R.id.relativeLayoutSelectImage);
			// The tag is how the else branch below gets the holder back from a recycled cell.
			convertView.setTag(holder);
		} else
		{
			holder = (GridViewHolder) convertView.getTag();
		}

		// the first cell is the "select image" tile
		if (position == 0)
		{
			holder.selectImageOverlay.setVisibility(View.VISIBLE);
			holder.picture.setVisibility(View.INVISIBLE);
			holder.progressBar.setVisibility(View.GONE);
			holder.downloadingOverlay.setVisibility(View.GONE);
			holder.selectedOverlay.setVisibility(View.GONE);
		}
		else
		{
			holder.selectImageOverlay.setVisibility(View.GONE);
			holder.picture.setVisibility(View.VISIBLE);
			ImageEntry item = items.get(position);
			// A null image path means the full image is not local yet. The thumbnail is shown
			// under the downloading overlay, and getThumbnailPath must then be non-null, or new
			// File throws NullPointerException.
			if(item.getImagePath() == null)
			{
				holder.downloadingOverlay.setVisibility(View.VISIBLE);
				holder.picture.setImageURI(Uri.fromFile(new File(item.getThumbnailPath())));
			}
			else
			{
				holder.downloadingOverlay.setVisibility(View.GONE);
				// Decodes a reduced bitmap from the file, so full-size photos are not loaded whole
				// into a cell.
				holder.picture.setScaledDownImage(item.getImagePath());
			}
			// Set on every bind, so the scale type is applied whichever branch loaded the image.
			holder.picture.setScaleType(ImageView.ScaleType.CENTER_CROP);
			// Position is at least 1 here, so with nothing selected (-1) no cell matches, and
			// exactly one cell matches otherwise.
			if(selectedPosition != -1 && selectedPosition == position)
				holder.selectedOverlay.setVisibility(View.VISIBLE);
			else
				holder.selectedOverlay.setVisibility(View.GONE);
			// The spinner follows the item's own downloading flag, apart from the overlay chosen
			// by the image path above.
			if(item.isDownloading())
				holder.progressBar.setVisibility(View.VISIBLE);
			else
				holder.progressBar.setVisibility(View.GONE);
		}



		return convertView;
	}

}
