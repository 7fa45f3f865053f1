/*
 * Makes each cell square by measuring it with its width spec for both sides. setScaledDownImage
 * decodes a file in two passes, bounds first and then pixels, to load a smaller bitmap.
 */
package com.valnovio.voicefun.ui.views;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.valnovio.voicefun.utils.AppUtils;

/**
 * An ImageView that is as tall as it is wide, for the cells of the image grids.
 */
public class SquareImageView extends ImageView {

    public SquareImageView(Context context) {
        super(context);
    }

    public SquareImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The width spec is passed for both sides, so the height always follows the width.
        super.onMeasure(widthMeasureSpec, widthMeasureSpec);
    }

    /**
     * Decodes the image at path scaled down toward the cell size, so large pictures fit in memory.
     */
    public void setScaledDownImage(String path) {
        // Before layout getWidth is 0, so at least 256 pixels is the decode target.
        int size = Math.max(getWidth(), 256);
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This pass reads only the dimensions into options and returns no bitmap.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        // The sample size shrinks the decode; with a sample size of 4, a 4000-pixel side is
        // decoded at 1000.
        options.inSampleSize = AppUtils.calculateInSampleSize(options, size, size);
        options.inJustDecodeBounds = false;
        // decodeFile returns null when the file can't be read, which leaves the view with no
        // image.
        setImageBitmap(BitmapFactory.decodeFile(path, options));
    }
}
