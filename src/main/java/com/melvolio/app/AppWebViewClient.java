/*
 * Controls how the app's WebViews load pages. It hands share, WhatsApp and phone links to other
 * apps, records the last real http page in MainActivity.homeUrl, and swaps in the bundled offline
 * page when a load starts without a network or a main-frame error arrives. It writes directly into
 * MainActivity's static views and fields, so MainActivity.onCreate must have assigned webView,
 * splashImage, progressBar and swipeRefresh before any page event fires. The static loadFailed
 * flag is shared with MainActivity, which resets it to false whenever it reloads a real page.
 */
package com.melvolio.app;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.telephony.PhoneNumberUtils;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.net.URLDecoder;

public class AppWebViewClient extends WebViewClient {

    private Activity activity = null;
    boolean loading = false;
    int retryCount = 10;
    /**
     * Set to true each time this client shows the offline page; MainActivity resets it on refresh,
     * home load and back navigation.
     */
    public static boolean loadFailed = false;
    public static void openWhatsAppChat(Context context, String number, String message) {
        number = number.replace(" ", "").replace("+", "");
        Intent sendIntent = new Intent(Intent.ACTION_MAIN);
        sendIntent.setType("text/plain");
        sendIntent.putExtra(Intent.EXTRA_TEXT, message);
        sendIntent.setComponent(new ComponentName("com.whatsapp", "com.whatsapp.Conversation"));
        sendIntent.putExtra("jid", PhoneNumberUtils.stripSeparators(number) + "@s.whatsapp.net"); //phone number without "+" prefix
        context.startActivity(sendIntent);
    }
    /**
     * Treats a package as installed when PackageManager can return its ApplicationInfo;
     * NameNotFoundException means it is not installed.
     */
    public static boolean isAppInstalled(Context context,String applicationName)
    {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled = false;
        try
        {
            pm.getApplicationInfo(applicationName, 0);
            appInstalled = true;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            appInstalled = false;
        }
        return appInstalled;
    }


    public AppWebViewClient(Activity a) {
        this.activity = a;
    }

    /**
     * Checks only the mobile and Wi-Fi network types and returns true if either is connected or
     * connecting, so other transports count as offline here.
     */
    public boolean hasNetworkConnection() {
        ConnectivityManager cm = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        NetworkInfo netInfo2 = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (netInfo == null && netInfo2 == null) {
            return false;
        }
        if ((netInfo != null && netInfo.isConnectedOrConnecting())
                || (netInfo2 != null && netInfo2.isConnectedOrConnecting())) {
            return true;
        }
        return false;
    }

    /**
     * Hides the splash and progress views on the UI thread, stops the refresh spinner, and records
     * the finished URL as homeUrl unless it is the offline page, so pull-to-refresh reloads the
     * last real page.
     */
    @Override
    public void onPageFinished(WebView view, final String url) {
        super.onPageFinished(view, url);
        loading=false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                MainActivity.splashImage.setVisibility(View.GONE);
                MainActivity.progressBar.setVisibility(View.GONE);
            }
        });
        MainActivity.swipeRefresh.setRefreshing(false);
        if(!url.equalsIgnoreCase(MainActivity.offlineUrl))
            MainActivity.homeUrl = url;

    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
        // The offline page is excluded because loading it starts a page too, and that would loop
        // back here.
        if(!hasNetworkConnection() && !url.equalsIgnoreCase(MainActivity.offlineUrl)){
            loadFailed = true;
            MainActivity.showOfflinePage(loadFailed);
        }
    }

    @Override
    public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
        super.onReceivedError(view, request, error);
        // On API 23+ any main-frame error shows the offline page whatever the connectivity;
        // subresource errors, and all errors on older releases, only do so when the check below
        // finds no network.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && request.isForMainFrame()) {
            loadFailed = true;
            MainActivity.showOfflinePage(loadFailed);
        }
        if(!hasNetworkConnection()) {
            loadFailed = true;
            MainActivity.showOfflinePage(loadFailed);
        }
    }

    @Override
    public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
        super.onReceivedHttpError(view, request, errorResponse);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {

        String sms = "";
        String phone="";
        if (url.contains("share://")) {
            if(url.contains("Url=")) {
                String str = url.substring(url.indexOf("=")+1,url.length());
                String shareUrl = MainActivity.baseUrl.concat(str);
                Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareUrl);
                sendIntent.setType("text/plain");
                activity.startActivity(sendIntent);
                return true;
            }

        } else if (url.contains("whatsapp://") && isAppInstalled(activity, "com.whatsapp")) {
            try {
                if(url.contains("send?phone")){
                    phone = url.substring(url.indexOf("=")+1,url.length());
                    sms=" ";

                    openWhatsAppChat(activity, phone, sms);
                    return true;
                }else if(url.contains("send?text")){
                    // The text is URL-decoded, so send?text=Hello%20there shares "Hello there".
                    sms = url.substring(url.indexOf("=")+1,url.length());
                    sms = URLDecoder.decode(sms,"UTF-8");
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.setPackage("com.whatsapp");
                    sendIntent.putExtra(Intent.EXTRA_TEXT, sms);
                    activity.startActivity(sendIntent);
                    return true;
                }
            } catch (Exception e) {
                e.printStackTrace();
                Toast.makeText(activity, "Unable to open Whatsapp", Toast.LENGTH_SHORT).show();
                return false;
            }
        }else if (url.contains("tel:")) {
            // ACTION_DIAL only pre-fills the dialer and does not place the call.
            Intent intent = new Intent(Intent.ACTION_DIAL);
            intent.setData(Uri.parse(url));
            activity.startActivity(intent);
            return true;
        }else if(url.contains("http")) {
            // http and https URLs load in the WebView; recording them here keeps homeUrl on the
            // page being navigated to.
            if(!url.equalsIgnoreCase(MainActivity.offlineUrl))
                MainActivity.homeUrl = url;
            return false;
        }else {
            // Any URL matching none of the branches above is consumed without loading.
            return true;
        }

        return false;
    }

}
