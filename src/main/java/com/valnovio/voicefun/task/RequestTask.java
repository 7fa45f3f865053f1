/*
 * Configures one HTTP call through chained setters and runs it through BaseTask.start, which
 * launches the inner RequestWorker. The worker shows an optional progress dialog, then builds and
 * runs an HttpRequest synchronously in the background, keeping the reply only on status 200. Back
 * on the main thread it parses that reply as a JSONObject for the JsonFilter. GET sends parameters
 * in the query string; POST sends them as a form-encoded body, or in the query string when a body
 * was already set. A worker can run only once, so each request needs a new RequestTask.
 */
package com.valnovio.voicefun.task;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Hashtable;

import org.json.JSONException;
import org.json.JSONObject;

import com.crashlytics.android.Crashlytics;
import com.valnovio.voicefun.config.NetworkConstants;
import com.valnovio.voicefun.filters.JsonFilter;
import com.valnovio.voicefun.net.HttpRequest;
import com.valnovio.voicefun.net.ResponseListener;

public class RequestTask extends BaseTask<Void, String[]> {
		
	/**
	 * Request parameters.
	 */
	private Hashtable<String, String> requestParams = null; 
	
	private Hashtable<String, String> headers;
	/**
	 * URL.
	 */
	private String url =  null;
	
	/**
	 * Request submission mode.
	 */
	private int requestMode;
	
	/**
	 * Body of the post request.
	 */
	private byte[] body = null;
	
	private boolean showProgress = false;

	private String progressMessage = "";
	
	private ProgressDialog progressDialog = null;
	
	private JsonFilter listener = null;
	
	public RequestTask(Activity activity) {
		this.context = activity;
		this.task = new RequestWorker();
		// GET is the default; call setRequestMode with RequestModes.POST to switch.
		this.requestMode = NetworkConstants.RequestModes.GET;
	}
	
	public RequestTask(Context context) {
		this.context = context;
		this.task = new RequestWorker();
		this.requestMode = NetworkConstants.RequestModes.GET;
	}
	
	public RequestTask(Activity activity, JsonFilter listener){
		this(activity);
		this.listener = listener;
	}
	
	public RequestTask(Context context, JsonFilter listener){
		this(context);
		this.listener = listener;
	}
	
	public RequestTask setRequestMode(int requestMode){
		this.requestMode = requestMode;
		return this;
	}

	public RequestTask addParam(String key, String value){
		if(this.requestParams == null)
			this.requestParams = new Hashtable<String, String>();
		// Hashtable rejects nulls, so a null key or value throws NullPointerException here; a
		// repeated key keeps only the last value.
		this.requestParams.put(key, value);
		return this;
	}

	public RequestTask setUrl(String url){
		this.url = url;
		return this;
	}

	public RequestTask setBodyText(String body){
		this.body = body.getBytes();
		return this;
	}
	public RequestTask setBody(byte[] body){
		this.body = body;
		return this;
	}
	
	public RequestTask setBodyFromFile(File f) throws IOException {
		FileInputStream fis = new FileInputStream(f);
		try {
			this.body = new byte[(int) fis.getChannel().size()];
			fis.read(body);
		} finally {
			fis.close();
		}
		return this;
	}
	
	public RequestTask withProgress(String message) {
		this.showProgress = true;
		this.progressMessage = message;
		// The dialog is built now from context but only shown in onPreExecute, so context must
		// already be set, which every constructor does first.
		this.progressDialog = new ProgressDialog(context);
		return this;
	}
	
	public RequestTask setListener(JsonFilter listener) {
		this.listener = listener;
		return this;
	}

	/**
	 * Returns an empty string when there are no parameters. Otherwise it joins key=value pairs
	 * with &, encoding values but not keys, in Hashtable enumeration order rather than insertion
	 * order. So {q: a b, n: 1} gives q=a+b&n=1 or n=1&q=a+b.
	 */
	private String getParamsString() {
            String string = "";
            if (this.requestParams != null && this.requestParams.size() != 0) {
                String[] params = new String[this.requestParams.size()];
                int i = 0;
                Enumeration<String> keys = this.requestParams.keys();
                while (keys.hasMoreElements()) {
                    String key = keys.nextElement();
                    params[i] = key + "=" + encode(this.requestParams.get(key));
                    i++;
                }
                string = TextUtils.join("&", params);
            }
            return string;
        }

    private String encode(String str) {
        try {
            // Form encoding turns spaces into + and reserved characters into %XX; UTF-8 is always
            // available in Java, so the raw-string fallback is not reached in practice.
            return URLEncoder.encode(str , "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return str;
    }
	
	private class RequestWorker extends AsyncTask<Void, Void, String[]> {
		
		@Override
		protected String[] doInBackground(Void... unused) {
			return performRequest(unused);
		}

		@Override
		protected void onPostExecute(String[] result) {

			deliverResult(result);
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			if (showProgress) {
				progressDialog.setMessage(progressMessage);
				progressDialog.setCanceledOnTouchOutside(false);
				progressDialog.show();
			}

		}
		
		/**
		 * Sends the HTTP request to the server.
		 * @param unused Unused
		 * @return Server reply. Json string is expected.
		 */
		protected String[] performRequest(Void... unused) {
			if(url == null) {
				throw new NullPointerException("URL string cannot be null.");
			}
			
			final String[] results = new String[2];
			HttpRequest req; 

			if(requestMode == NetworkConstants.RequestModes.GET) {
				// GET request: parameters go into the query string
				try {
					URL tempurl = new URL(url);
					String query = tempurl.getQuery();
					String params = getParamsString();
					if (params.length() > 0){
						if(query == null){
							url += "?" + params;
						}else if(query.length() == 0){
							url += params;
						}else {
							url += "&" + params;
						}
					}
				} catch (MalformedURLException e1) {
					e1.printStackTrace();
				}
				
				req = new HttpRequest(url);
			} else {
				// POST request: parameters go into the query string if a body is set, otherwise they become the body
				if(requestParams != null) {
					String params = getParamsString();
					if (body != null) {
						try {
							URL tempurl = new URL(url);
							String query = tempurl.getQuery();
							String params2 = getParamsString();
							if (params2.length() > 0){
								if(query == null){
									url += "?" + params2;
								}else if(query.length() == 0){
									url += params2;
								}else {
									url += "&" + params2;
								}
							}
						} catch (MalformedURLException e1) {
							e1.printStackTrace();
						}
					} else {
						// With no prior body, the encoded parameters become the POST body as text.
						setBodyText(params);
					}
				}
				
				// When neither parameters nor a body were given, body is null and HttpRequest
				// sends a GET despite the POST mode.
				req = new HttpRequest(url, body);
			}
			if(headers != null){
				Enumeration ek = headers.keys();
				while (ek.hasMoreElements()) {
					String key = (String) ek.nextElement();
					String value = (String) headers.get(key);
					req.addHeader(key, value);

				}
			}
			
			// The callback runs inside req.execute on this background thread, before execute
			// returns. results[0] is filled only on status 200 and stays null for NOT OK, ERROR,
			// or a failure before connecting.
			req.setListener(new ResponseListener() {
				
				@Override
				public void onResponse(HttpRequest req) {
					if (req.getResCode() == HttpURLConnection.HTTP_OK) {

						String response = req.getResponse();

						results[0] = response;
						
					} else {
						String response = req.getResponse();
						if(response.equals("NOT OK")){
												
						}else if(response.equals("ERROR")){
                            Crashlytics.logException(new Exception("Connection with the server not established!"));
						}	
					}
				}
			});
			
			/* INVOKE THE REQUEST */
			req.execute();
			return results;
		}

		/**
		 * Invokes the listener's matches method on the main thread while receiving a response from the server.  
		 * @param result Result from the server
		 */
		protected void deliverResult(String[] result) {
			
			if(showProgress)
				if(progressDialog != null && progressDialog.isShowing()){
					try {
						progressDialog.dismiss();
					} catch (IllegalArgumentException e) {
						
					}
				
				}

			try {
				super.onPostExecute(result);
				if (result != null) {
					if(listener != null) {
						// A null result[0] makes the parser throw NullPointerException, and text
						// that is not a JSON object throws JSONException. Either way matches is
						// not called, so the listener hears only about successful JSON replies.
						// Exceptions thrown by matches itself are caught the same way.
						JSONObject json = new JSONObject(result[0]);
						listener.matches(json);
					}
				}
			} catch (NullPointerException ex) {
			} catch (JSONException e) {
						e.printStackTrace();
					}
			}
		}
}
