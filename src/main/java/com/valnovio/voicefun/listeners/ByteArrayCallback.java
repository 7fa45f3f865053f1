/*
 * Callback interface that hands a raw byte buffer to its implementer.
 */
package com.valnovio.voicefun.listeners;

public interface ByteArrayCallback {
    public void onData(byte[] buffer);
}
