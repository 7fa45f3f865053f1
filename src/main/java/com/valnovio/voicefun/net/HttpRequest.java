/*
 * Performs one blocking HTTP exchange on the calling thread, either directly through execute() or
 * through run() on a Thread or executor. The request is a GET when no body bytes or body text are
 * set and a POST otherwise. On a 200 the whole reply becomes response; otherwise response holds
 * the marker NOT OK or ERROR. After the attempt the connection is disconnected and the listener is
 * called with this object, so setListener must come before execute. Only a failure before the
 * connection exists, such as a malformed URL, skips the callback.
 */
package com.valnovio.voicefun.net;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Enumeration;
import java.util.Hashtable;

public class HttpRequest implements Runnable {
	String url;
	String filename;
	private byte[] postBytes;
	String response = "";
	/**
	 * Stays -11 when no status line was read, for example when connecting throws; the listener
	 * then sees -11 together with response ERROR.
	 */
	int resCode = -11;
	String postBody = null;
	Hashtable headers;
	int reqId;
	private boolean cancelled = false;
	String label = "";

	String uuid = "";
	
	/**
	 * @return the uuid
	 */
	public String getUuid() {
		return uuid;
	}


	/**
	 * @param uuid the uuid to set
	 */
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}


	public String getURL() {
		return url;
	}

	public String getFilename() {
		return filename;
	}

	public int getReqID() {
		return reqId;
	}

	public String getResponse() {
		return response;
	}

	public int getResCode() {
		return resCode;
	}

	public HttpRequest(String urlstr) {
		this.url = urlstr;
		headers = new Hashtable();
	}

	public HttpRequest(String url, byte[] postBytes) {
		this.url = url;
		this.postBytes = postBytes;
		postBody = null;
		headers = new Hashtable();
	}

	public void addHeader(String key, String val) {
		headers.put(key, val);
	}

	ResponseListener listener;

	public void setListener(ResponseListener setter) {
		listener = setter;
	}

	public void run() {
		execute();
	}

	public void execute() {

		try {
			URL url2;

			url2 = new URL(url);
			
			HttpURLConnection connection = (HttpURLConnection) url2.openConnection();

			try {

				if (postBody == null && postBytes == null) {
					// The GET branch sets no timeouts, so the connection's defaults apply; only
					// POST uses 60-second connect and read timeouts.
					connection.setRequestMethod("GET");
					Enumeration ek = headers.keys();
					while (ek.hasMoreElements()) {
						String key = (String) ek.nextElement();
						String value = (String) headers.get(key);
						connection.setRequestProperty(key, value);

					}

				} else {

					connection.setDoInput(true);
					connection.setDoOutput(true);
					connection.setUseCaches(true);
					connection.setRequestMethod("POST");
					connection.setConnectTimeout(60000);
					connection.setReadTimeout(60000);

					Enumeration ek = headers.keys();
					while (ek.hasMoreElements()) {
						String key = (String) ek.nextElement();
						String value = (String) headers.get(key);
						connection.setRequestProperty(key, value);

					}

					connection.setRequestProperty("Connection", "close");

					// Text set in postBody replaces postBytes and is encoded with the platform
					// default charset.
					if (postBody != null)
						postBytes = postBody.getBytes();

					connection.setRequestProperty("Content-Length", "" + postBytes.length);

					OutputStream os = connection.getOutputStream();

					try {
						os.write(postBytes);

						os.close();
					} finally {
						try {
							os.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				}

				resCode = connection.getResponseCode();

				if (resCode == HttpURLConnection.HTTP_OK) {
					InputStream is = connection.getInputStream();

					try {

						// The bytes are decoded once at the end, so a character split between two
						// reads stays whole.
						ByteArrayOutputStream sb = new ByteArrayOutputStream();
						int bytesRead;
						byte[] readBuffer = new byte[1024];
						// Loops until read returns -1 at end of stream; the buffer is non-empty,
						// so a read of 0 cannot end it early.
						while ((bytesRead = is.read(readBuffer)) > 0) {
							sb.write(readBuffer, 0, bytesRead);
						}

						response = sb.toString();
						is.close();
					} finally {
						try {
							is.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

				} else {
					response = "NOT OK";

				}

			} catch (Exception e) {
				response = "ERROR";
				e.printStackTrace();
			} finally {
				connection.disconnect();
				// Runs for success, non-200 replies and exceptions alike, after disconnect and on
				// the same thread. A null listener throws here, and the outer catch only prints
				// it.
				this.listener.onResponse(this);
			}

		} catch (Exception e) {
			// Reached when new URL or openConnection fails; the listener is never called and
			// resCode stays -11.
			e.printStackTrace();
		}
	}
}
