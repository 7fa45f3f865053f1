/*
 * Listener that receives string messages through onMessage and a separate completion signal.
 */
package com.valnovio.voicefun.listeners;

public interface ResultListener {

    public void onMessage(String result);
    public void onComplete();
}
