/*
 * Shows a web page inside the app, with an Up arrow that closes it. The address comes from the URL
 * intent extra, and a fixed page is used when the extra is missing. A progress dialog covers the
 * screen from the start, shows again at each page start and closes when a page finishes. A failed
 * main-frame load shows a message and closes the screen. An SSL error shows a message naming its
 * kind.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valnovio.voicefun.R;

public class WebViewActivity extends BaseActivity {
    /**
     * Kept as a field because the SSL handler reopens it in an external browser; redirects do not
     * change it.
     */
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_web_view);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final WebView webView = (WebView) findViewById(R.id.webView);

        url = getIntent().getStringExtra("URL");
        if(url == null){
            url = "http://app.example/eula.html";
        }

        WebSettings webSettings = webView.getSettings();
        // JavaScript is on. A wide viewport with overview mode scales pages to fit the screen, and
        // built-in zoom allows pinching.
        webSettings.setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        // An indeterminate dialog shown before loadUrl, so the screen stays covered until the
        // first page finishes.
        final ProgressDialog ringProgressDialog = ProgressDialog.show(this, "", "Please wait, loading...", true);


        webView.setWebViewClient(new WebViewClient() {

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError rerr) {
                super.onReceivedError(view, request, rerr);
                // Only a failed page closes the screen; a failed image or script on it does not.
                if (!request.isForMainFrame())
                    return;
                Toast.makeText(WebViewActivity.this, "Something went wrong.", Toast.LENGTH_SHORT).show();
                //Finish activity
                finish();
            }

            @Override
            public void onReceivedSslError(WebView v, SslErrorHandler handler, SslError error) {
                // The base WebViewClient cancels the load, so the page does not open after any
                // certificate error. Only the message, and for an untrusted authority the browser
                // hand-off, follow.
                super.onReceivedSslError(v, handler, error);
                String message;
                Log.i("PAYMENT_LOG_ERROR", error.toString());
                switch(error.getPrimaryError()){
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    // The field url, not the failing request, is passed to whichever app handles
                    // ACTION_VIEW. The toast still shows afterwards.
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        //Try open link in browser if untrusted error occurs
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        startActivity(intent);
                        break;
                    default:
                        message = "SSL Certificate error.";
                        break;
                }
                Toast.makeText(WebViewActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                ringProgressDialog.show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // dismiss can throw IllegalArgumentException once the window is gone. The check
                // and the catch keep a late page finish from crashing.
                if (ringProgressDialog.isShowing()) try {
                    ringProgressDialog.dismiss();
                } catch (IllegalArgumentException e){

                }
            }
        });
        webView.loadUrl(url);
    }

    @Override
    public boolean onSupportNavigateUp() {
        // The Up arrow closes the page and returns to the screen that opened it.
        finish();
        return true;
    }
}
