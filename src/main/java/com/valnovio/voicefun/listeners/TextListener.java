/*
 * Single-method callback that passes a piece of text to its implementer.
 */
package com.valnovio.voicefun.listeners;

public interface TextListener {
    public void onText(String text);
}
