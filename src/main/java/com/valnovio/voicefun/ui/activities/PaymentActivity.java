/*
 * Opens a payment page in a WebView for the product id passed in the launch intent. The URL is
 * built through ApiUrls, with the registration id stored in AppPrefs used as the order id. A
 * progress dialog covers page loads. The WebViewClient closes the screen on load errors and
 * reports certificate errors with a toast.
 */
package com.valnovio.voicefun.ui.activities;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.valnovio.voicefun.R;
import com.valnovio.voicefun.config.ApiUrls;
import com.valnovio.voicefun.utils.AppPrefs;

public class PaymentActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);
        Intent intent = getIntent();

        String product_id = intent.getStringExtra("product_id");

        WebView webView = (WebView) findViewById(R.id.payment_webview);
        // JavaScript is turned on, and the page is fitted to the screen width with zoom controls
        // available.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setBuiltInZoomControls(true);

        String order_id = AppPrefs.getInstance(PaymentActivity.this)
                .getRegId();
        String payment_url = ApiUrls.getInitiatePaymentUrl(order_id, product_id);

        final ProgressDialog progressBar;
        // The indeterminate dialog appears at once, before loading starts, and the page callbacks
        // below reuse the same instance.
        progressBar = ProgressDialog.show(this, "", "Please wait, loading...", true);

        webView.setWebViewClient(new WebViewClient() {
            // handle error
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);

                // Any resource error reported through this overload closes the whole screen after
                // the toast.
                Toast.makeText(PaymentActivity.this, "Something went wrong.", Toast.LENGTH_SHORT).show();
                finish();
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // After the base handling, the error is logged and its primary code picks the
                // toast text. Codes other than the four listed keep the generic message, and the
                // screen stays open.
                super.onReceivedSslError(view, handler, error);

                Log.i("PAYMENT_LOG_ERROR",error.toString());


                String message = "SSL Certificate error.";
                switch (error.getPrimaryError()) {
                    case SslError.SSL_UNTRUSTED:
                        message = "The certificate authority is not trusted.";
                        break;
                    case SslError.SSL_EXPIRED:
                        message = "The certificate has expired.";
                        break;
                    case SslError.SSL_IDMISMATCH:
                        message = "The certificate Hostname mismatch.";
                        break;
                    case SslError.SSL_NOTYETVALID:
                        message = "The certificate is not yet valid.";
                        break;
                }
                Toast.makeText(PaymentActivity.this, message, Toast.LENGTH_SHORT).show();
            }

            // check if the loading page started.
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);

                // The dialog is not shown again while the activity is finishing.
                if (!PaymentActivity.this.isFinishing()) {
                    progressBar.show();
                }
            }

            // check if the loading page finished.
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);

                // An IllegalArgumentException from dismiss is ignored, so finishing a page load
                // never throws from here.
                if (progressBar.isShowing()) {
                    try {
                        progressBar.dismiss();
                    } catch (IllegalArgumentException error) {

                    }
                }
            }
        });
        // load the payment page
        webView.loadUrl(payment_url);
    }
}
