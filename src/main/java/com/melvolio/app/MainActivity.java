/*
 * Hosts the web front end in a single WebView. It loads the configured domain with AppId=1 and
 * handles pull-to-refresh, the offline fallback and back navigation. Views and navigation state
 * are static fields, so AppWebViewClient, NotificationOpenedHandler and ViewNotification read and
 * change them without a reference to the activity. The page calls back through JsBridge, exposed
 * as MyJSClient, to tag the OneSignal user, trigger Back, show a loading toast or register a popup
 * whose close script Back runs. onCreate must assign the static views before checkNetworkAndLoad,
 * because every later path dereferences them.
 */
package com.melvolio.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebBackForwardList;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.onesignal.OneSignal;

public class MainActivity extends android.support.v7.app.AppCompatActivity {

    /**
     * Popup state set by the page through sendPopup. While popupActive is true and the page is
     * still on popupOrigin, Back runs popupAction as JavaScript instead of navigating.
     */
    public static boolean popupActive = false;
    public static SwipeRefreshLayout swipeRefresh;
    public static ProgressBar progressBar;
    public static String popupTitle = "";

    public static String popupAction = "";
    private static String popupOrigin = null;
    /**
     * Page reloaded by pull-to-refresh; every writer skips offlineUrl, so a refresh never reloads
     * the offline page.
     */
    public static String homeUrl = "";
    /**
     * Set from R.string.domain by loadHomeUrl. Share links are resolved against it, so it is empty
     * until the first home load.
     */
    public static String baseUrl = "";
    public static String offlineUrl = "file:///android_asset/NoInterNetConnection.html";
    /**
     * Notification target URL set by NotificationOpenedHandler; loadHomeUrl loads it 100 ms after
     * the home page when it is not null.
     */
    public static String pendingUrl = null;


    public static WebView webView = null;
    public static ImageView splashImage = null;
    /**
     * Stays true for two seconds after a Back press on the first history entry; a second press
     * inside that window exits.
     */
    boolean exitArmed = false;
    boolean pageReady = false;

    private static String originOf(String url) {
        if (url == null) {
            return null;
        }
        Uri uri = Uri.parse(url);
        if (uri.getScheme() == null || uri.getAuthority() == null) {
            return null;
        }
        return uri.getScheme().toLowerCase() + "://" + uri.getAuthority().toLowerCase();
    }

    /**
     * With true, it loads the bundled offline page and re-enables pull-to-refresh, which an active
     * popup may have disabled, so the user can retry. With false, it only makes the WebView
     * visible.
     */
    public static void showOfflinePage(boolean loadFailed) {
        if (loadFailed) {
            webView.loadUrl(offlineUrl);
            swipeRefresh.setEnabled(true);
        } else {
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Must run after webView is assigned. It enables cookies, including third-party cookies on API
     * 21+, turns on JavaScript, disables caching so every load goes to the network, and allows
     * mixed content on API 21+. It then attaches this app's clients and the bridge.
     */
    public void setupWebView() {
        //Cookie settings
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        else
            CookieManager.getInstance().setAcceptCookie(true);
        CookieSyncManager.createInstance(this);
        CookieSyncManager.getInstance().startSync();

        WebSettings ws = webView.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setAppCacheEnabled(false);
        ws.setCacheMode(WebSettings.LOAD_NO_CACHE);
        ws.setLoadsImagesAutomatically(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            ws.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);


        AppWebViewClient client = new AppWebViewClient(this);
        webView.setWebViewClient(client);
        ProgressChromeClient chromeClient = new ProgressChromeClient(this);

        webView.setWebChromeClient(chromeClient);
        // Page script reaches the bridge as window.MyJSClient; only the methods annotated with
        // @JavascriptInterface are callable.
        webView.addJavascriptInterface(new JsBridge(this), "MyJSClient");

    }


    /**
     * The WebView calls these methods on a background thread rather than the UI thread, so
     * anything that touches views is posted with runOnUiThread.
     */
    public class JsBridge {
        Context context;

        public JsBridge(Context context) {
            this.context = context;
        }

        @JavascriptInterface
        public void sendOneSignalTags(String userId, String orgId) {
            OneSignal.sendTag("userId", userId);
            OneSignal.sendTag("orgId", orgId);
        }

        @JavascriptInterface
        public void sendBack() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onBackPressed();
                }
            });
        }

        @JavascriptInterface
        public void showLoading() {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showLoadingToast();
                }
            });
        }

        @JavascriptInterface
        public void sendPopup(boolean active, String title, String action) {
            popupOrigin = null;
            popupActive = active;
            popupTitle = title;
            popupAction = action;
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    popupOrigin = originOf(webView.getUrl());
                    if (isNetworkAvailable()) {
                        if (popupActive)
                            swipeRefresh.setEnabled(false);
                        else
                            swipeRefresh.setEnabled(true);
                    }
                }

            });
        }
    }

    /**
     * Uses the active network of any transport, unlike AppWebViewClient.hasNetworkConnection,
     * which checks only mobile and Wi-Fi.
     */
    public boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork != null && activeNetwork.isConnected();
    }

    public void checkNetworkAndLoad() {
        if (isNetworkAvailable()) {
            loadHomeUrl();
        } else {
            showOfflinePage(true);
        }
    }

    public void loadHomeUrl() {
        baseUrl = getString(R.string.domain);
        homeUrl = baseUrl + "?AppId=1";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                swipeRefresh.setRefreshing(true);
                webView.loadUrl(homeUrl);
                // loadUrl is asynchronous, so onPageStarted runs later and can set the flag again
                // if the network is down.
                AppWebViewClient.loadFailed = false;
                // Created inside runOnUiThread, so the Handler posts to the main looper.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (pendingUrl != null) {
                            swipeRefresh.setRefreshing(true);
                            webView.loadUrl(pendingUrl);
                        }
                        webView.setVisibility(View.VISIBLE);
                        pageReady = true;
                    }
                }, 100);
            }
        });
    }


    /**
     * Inflates the custom toast layout and shows it at the bottom centre, 100 pixels above the
     * edge.
     */
    public void showLoadingToast() {
        LayoutInflater inflater = getLayoutInflater();
        View layout = inflater.inflate(R.layout.toast, null);
        Toast toast = new Toast(getApplicationContext());
        toast.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 100);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(layout);
        toast.show();
    }

    @Override
    public void onBackPressed() {
        if (popupActive && popupOrigin != null && popupOrigin.equals(originOf(webView.getUrl()))) {
            // popupAction is appended verbatim after "javascript:", so the page must supply a
            // complete script.
            webView.loadUrl("javascript:" + popupAction);
            popupActive = false;
        } else {
            if (!webView.canGoBack()) {
                if (exitArmed) {
                    super.onBackPressed();
                    return;
                }

                this.exitArmed = true;

                Toast toast = Toast.makeText(getApplicationContext(), "Please click back again to exit", Toast.LENGTH_SHORT);
                toast.setGravity(Gravity.CENTER, 0, 0);
                toast.show();
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        exitArmed = false;
                    }
                }, 2000);
            } else {
                if (isNetworkAvailable()) {
                    // Walks back from the previous entry, skipping offline-page entries. For
                    // example, with history [A, offline, B] and B current, previousIndex is 1
                    // (offline), startIndex ends at 0 (A), and homeUrl becomes A.
                    WebBackForwardList backForwardList = webView.copyBackForwardList();
                    int previousIndex = backForwardList.getCurrentIndex() - 1;
                    int startIndex = previousIndex;
                    String prevUrl;
                    while (startIndex > -1) {
                        prevUrl = backForwardList.getItemAtIndex(startIndex).getUrl();
                        if (offlineUrl.equals(prevUrl)) {
                            --startIndex;
                        } else {
                            homeUrl = prevUrl;
                            AppWebViewClient.loadFailed = false;
                            break;
                        }
                    }
                    // If every earlier entry is the offline page, it falls back to a plain
                    // one-step move to the previous entry.
                    if (startIndex <= -1) {
                        startIndex = previousIndex;
                    }
                    // Jumps over the skipped entries: in the A/offline/B example the offset is 0 -
                    // 1 - 1 = -2, which lands on A.
                    if (startIndex > -1 && previousIndex != startIndex) {
                        webView.goBackOrForward(startIndex - previousIndex - 1);
                    } else {
                        // When the previous entry is already a real page, the offset is -1, so
                        // both this jump and goBack move one step.
                        if (startIndex != 0) {
                            webView.goBackOrForward(startIndex - previousIndex - 1);
                            return;
                        }
                        webView.goBack();
                    }
                } else {
                    // Offline back navigation shows the offline page instead of walking the
                    // history.
                    showOfflinePage(true);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        setContentView(R.layout.activity_main);

        progressBar = findViewById(R.id.progress);
        webView = findViewById(R.id.webView);
        splashImage = findViewById(R.id.imgsplash);
        setupWebView();
        swipeRefresh = findViewById(R.id.swipe);
        swipeRefresh.setColorSchemeResources(R.color.colorAccent, R.color.black);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

            @Override
            public void onRefresh() {
                webView.loadUrl(homeUrl);
                AppWebViewClient.loadFailed = false;
            }
        });
        // Returns false either way, so every touch still reaches the WebView.
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (popupActive) {
                    return false;
                }else
                    return false;
            }
        });
        // A pull of 100 pixels starts a refresh.
        swipeRefresh.setDistanceToTriggerSync(100);

        // Uses a hardware layer on API 19+ and a software layer on API 15–18; older releases keep
        // the default.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        checkNetworkAndLoad();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }
}
