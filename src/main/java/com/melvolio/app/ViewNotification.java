/*
 * Shows a notification's target page in a WebView, using the main layout and the URL in
 * MainActivity.pendingUrl. It reuses AppWebViewClient and ProgressChromeClient, so link handling
 * matches MainActivity, but only cookies and JavaScript are configured. Back, or a null pendingUrl
 * at start, clears pendingUrl and returns to MainActivity.
 */
package com.melvolio.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

public class ViewNotification extends Activity {
    WebView webView = null;
    ProgressBar progressBar = null;

    @Override
    public void onBackPressed() {
        // Cleared first so MainActivity's loadHomeUrl does not reopen the notification page 100 ms
        // after the home load.
        MainActivity.pendingUrl = null;
        Intent i = new Intent(ViewNotification.this, MainActivity.class);
        startActivity(i);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        progressBar = findViewById(R.id.progress);
        webView = findViewById(R.id.webView);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        else
            CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.createInstance(ViewNotification.this);
        CookieSyncManager.getInstance().startSync();

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);

        AppWebViewClient client = new AppWebViewClient(this);
        webView.setWebViewClient(client);

        ProgressChromeClient chromeClient = new ProgressChromeClient(this);
        webView.setWebChromeClient(chromeClient);

        webView.setVisibility(View.VISIBLE);
        webView.loadUrl(MainActivity.pendingUrl);
        progressBar.setVisibility(View.GONE);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // onStart runs right after onCreate, so a null pendingUrl sends the user straight to
        // MainActivity.
        if (MainActivity.pendingUrl == null) {
            onBackPressed();
        }
    }

}
