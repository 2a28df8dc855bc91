/*
 * Forwards WebView load progress to the host activity's window progress; WebView reports 0–100
 * while Activity.setProgress takes 0–10000, hence the factor of 100.
 */
package com.melvolio.app;

import android.app.Activity;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

public class ProgressChromeClient extends WebChromeClient {

    private Activity activity = null;

    public ProgressChromeClient(Activity a) {
        this.activity = a;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        activity.setProgress(newProgress * 100);
    }
}
