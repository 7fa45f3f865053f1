package com.valnovio.voicefun.listeners;

/**
 * Single-method callback that hands over one String per call.
 */
public interface StringCallback {
    /**
     * This method is called when some String is available
     * @param str the available string
     */
    public void onResult(String str);
}
