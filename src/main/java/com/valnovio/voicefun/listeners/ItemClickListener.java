/*
 * Callback for a click on a list item, given the item's view and its position.
 */
package com.valnovio.voicefun.listeners;

import android.view.View;

public interface ItemClickListener {
    public void onItemClick(View rootView, int index);
}
