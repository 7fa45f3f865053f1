/*
 * Receives the finished HttpRequest on the thread that ran execute, so it can read getResCode and
 * getResponse.
 */
package com.valnovio.voicefun.net;

public interface ResponseListener {
	public void onResponse(HttpRequest req);
}
