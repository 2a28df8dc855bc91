/*
 * Drives MainActivity under Robolectric by calling its WebViewClient, its WebChromeClient and its
 * "MyJSClient" bridge directly, the way the browser would, and checks what loads, what shows and
 * which intents start. The activity's views, URLs and flags are static fields, so they outlive
 * each activity instance. Each test therefore clears pendingUrl and popupActive and then builds a
 * fresh activity. Tests that change connectivity call startMain again, so that onCreate sees the
 * new network state. The helpers reach the WebView's shadow to get its client, its bridge and its
 * history.
 */
package com.melvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import java.lang.reflect.Proxy;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowPhoneWindow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * URL in the site's form with the AppId query; it serves as the request URL and as the
     * page-start URL in the load-error checks.
     */
    private static final String HOME = "http://localhost:8080/?AppId=1";
    /**
     * Shadow of the application's ConnectivityManager; setting its active network to null is how a
     * test makes the activity see the device as offline.
     */
    private final ShadowConnectivityManager network = shadowOf((ConnectivityManager) RuntimeEnvironment
            .getApplication().getSystemService(Context.CONNECTIVITY_SERVICE));
    private MainActivity main;

    @Before
    public void startMain() {
        // Both fields are static, so a value left by an earlier test would leak in, for example a
        // pending URL that would load after the home page.
        MainActivity.pendingUrl = null;
        MainActivity.popupActive = false;
        // setup runs the full create, start and resume sequence, so the home page load has already
        // begun when a test starts.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static ShadowWebView web() {
        return shadowOf(MainActivity.webView);
    }

    private static WebViewClient client() {
        return web().getWebViewClient();
    }

    private static MainActivity.JsBridge bridge() {
        // The name must match the one the activity registers, or this returns null.
        return (MainActivity.JsBridge) web().getJavascriptInterface("MyJSClient");
    }

    /**
     * Appends entries to the WebView's history, and the last URL becomes the current page;
     * back-navigation tests walk this list.
     */
    private static void pushHistory(String... urls) {
        for (String url : urls) {
            web().pushEntryToHistory(url);
        }
    }

    /**
     * True means the activity handled the link itself, by starting an intent or swallowing it;
     * false means the WebView loads it.
     */
    private boolean route(String url) {
        return client().shouldOverrideUrlLoading(MainActivity.webView, url);
    }

    @Test
    public void homePageShowsSplashAndProgressUntilTheFirstPageFinishes() {
        assertEquals(View.VISIBLE, MainActivity.splashImage.getVisibility());
        assertEquals(View.VISIBLE, MainActivity.progressBar.getVisibility());
        assertTrue(MainActivity.swipeRefresh.isRefreshing());

        // The first finished page ends the startup state: splash, progress bar and refresh spinner
        // all go away.
        client().onPageFinished(MainActivity.webView, HOME);
        assertEquals(View.GONE, MainActivity.splashImage.getVisibility());
        assertEquals(View.GONE, MainActivity.progressBar.getVisibility());
        assertFalse(MainActivity.swipeRefresh.isRefreshing());
    }

    @Test
    public void withoutNetworkTheOfflinePageShowsWithPullToRefresh() throws Exception {
        // With no active network, rebuilding the activity makes onCreate load the offline page
        // instead of the home URL.
        network.setActiveNetworkInfo(null);
        startMain();
        assertEquals(MainActivity.offlineUrl, web().getLastLoadedUrl());
        assertTrue(MainActivity.swipeRefresh.isEnabled());
        // Opening and closing the asset proves the offline page is bundled; open throws if it is
        // missing.
        main.getAssets().open("NoInterNetConnection.html").close();
    }

    @Test
    public void pullToRefreshReloadsHomeUrl() {
        MainActivity.homeUrl = "http://localhost:8080/news";
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(MainActivity.swipeRefresh, "mListener")).onRefresh();
        assertEquals("http://localhost:8080/news", web().getLastLoadedUrl());
    }

    @Test
    public void loadErrorsShowTheOfflinePageAndHomeUrlFollowsOtherPages() {
        // An array, so the proxy's lambda sees later changes. getUrl answers HOME, and any other
        // call, such as isForMainFrame, answers the current flag.
        boolean[] mainFrame = {false};
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (proxy, method, args) -> method.getName().equals("getUrl") ? Uri.parse(HOME) : mainFrame[0]);
        WebResourceError error = new WebResourceError() {
            public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            public CharSequence getDescription() { return "refused"; }
        };
        // A sub-frame error changes nothing, and HOME from startup stays the last load; only a
        // main-frame error loads the offline page.
        client().onReceivedError(MainActivity.webView, request, error);
        assertEquals(HOME, web().getLastLoadedUrl());
        mainFrame[0] = true;
        client().onReceivedError(MainActivity.webView, request, error);
        assertEquals(MainActivity.offlineUrl, web().getLastLoadedUrl());

        // homeUrl follows a real page but not the offline page that finishes after it.
        client().onPageFinished(MainActivity.webView, "http://localhost:8080/a");
        client().onPageFinished(MainActivity.webView, MainActivity.offlineUrl);
        assertEquals("http://localhost:8080/a", MainActivity.homeUrl);

        MainActivity.webView.loadUrl(HOME);
        // While a network is present, a page start triggers no extra load.
        client().onPageStarted(MainActivity.webView, HOME, null);
        assertEquals(HOME, web().getLastLoadedUrl());
        // Clearing the mobile network info makes later page starts count as offline. Starting the
        // offline page itself loads nothing more, which avoids a loop, while any other page start
        // redirects to the offline page.
        network.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
        client().onPageStarted(MainActivity.webView, MainActivity.offlineUrl, null);
        assertEquals(HOME, web().getLastLoadedUrl());
        client().onPageStarted(MainActivity.webView, HOME, null);
        assertEquals(MainActivity.offlineUrl, web().getLastLoadedUrl());
    }

    @Test
    public void linksAreSharedDialledKeptOrSwallowed() {
        assertTrue(route("share://page?Url=news/7"));
        Intent share = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("http://localhost:8080/news/7", share.getStringExtra(Intent.EXTRA_TEXT));

        assertTrue(route("tel:+4912345"));
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+4912345", dial.getDataString());

        // Ordinary pages stay in the WebView and become the new homeUrl.
        assertFalse(route("https://localhost:8080/page"));
        assertEquals("https://localhost:8080/page", MainActivity.homeUrl);

        // With WhatsApp not installed, WhatsApp and mail links are consumed, and no activity
        // starts.
        assertTrue(route("whatsapp://send?phone=4912345"));
        assertTrue(route("mailto:a@b.c"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void whatsAppLinksOpenWhatsAppWhereInstalled() {
        PackageInfo whatsApp = new PackageInfo();
        whatsApp.packageName = "com.whatsapp";
        // Registers the package so that the activity's install check finds WhatsApp.
        shadowOf(main.getPackageManager()).installPackage(whatsApp);

        assertTrue(route("whatsapp://send?phone=+49 12345"));
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp.Conversation", chat.getComponent().getClassName());
        assertEquals("4912345@s.whatsapp.net", chat.getStringExtra("jid"));

        // The text is percent-decoded, so "Hello%20there" becomes "Hello there", and the send
        // intent is limited to the WhatsApp package.
        assertTrue(route("whatsapp://send?text=Hello%20there"));
        Intent text = shadowOf(main).getNextStartedActivity();
        assertEquals("com.whatsapp", text.getPackage());
        assertEquals("Hello there", text.getStringExtra(Intent.EXTRA_TEXT));

        // A lone "%" cannot be decoded. The route then returns false and shows a toast instead of
        // throwing.
        assertFalse(route("whatsapp://send?text=%"));
        assertEquals("Unable to open Whatsapp", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void backWithoutHistoryWarnsAndASecondPressWithinTwoSecondsExits() {
        // With no history, a back from the page acts like the back key: the first press only
        // warns.
        bridge().sendBack();
        assertEquals("Please click back again to exit", ShadowToast.getTextOfLatestToast());
        // Waiting 2001 ms passes the two-second window, so the next press counts as a first press
        // again. It shows a second toast and does not finish; only the press straight after it
        // finishes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2001));
        main.onBackPressed();
        assertEquals(2, ShadowToast.shownToastCount());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void backGoesToThePreviousPageThatIsNotOffline() {
        // From d, back lands on c, and homeUrl follows the page it landed on.
        pushHistory("http://localhost:8080/a", "http://localhost:8080/b", "http://localhost:8080/c", "http://localhost:8080/d");
        main.onBackPressed();
        assertEquals("http://localhost:8080/c", MainActivity.webView.getUrl());
        assertEquals("http://localhost:8080/c", MainActivity.homeUrl);

        startMain();
        // From c, back skips the offline entry and goes to a.
        pushHistory("http://localhost:8080/a", MainActivity.offlineUrl, "http://localhost:8080/c");
        main.onBackPressed();
        assertEquals("http://localhost:8080/a", MainActivity.webView.getUrl());
        assertEquals("http://localhost:8080/a", MainActivity.homeUrl);

        pushHistory("http://localhost:8080/d");
        // When the back target would need the network and none is present, the offline page loads
        // instead.
        network.setActiveNetworkInfo(null);
        main.onBackPressed();
        assertEquals(MainActivity.offlineUrl, web().getLastLoadedUrl());
    }

    @Test
    public void popupBackRunsItsActionOnceAndPullToRefreshIsOffMeanwhile() {
        // An open popup turns pull-to-refresh off. The first back runs the popup's action as a
        // "javascript:" URL and clears the popup, so the second back falls through to the exit
        // warning.
        bridge().sendPopup(true, "Menu", "closeMenu()");
        assertFalse(MainActivity.swipeRefresh.isEnabled());
        main.onBackPressed();
        assertEquals("javascript:closeMenu()", web().getLastLoadedUrl());
        main.onBackPressed();
        assertEquals("Please click back again to exit", ShadowToast.getTextOfLatestToast());

        bridge().showLoading();
        // The loading toast carries a custom view rather than plain text.
        assertNotNull(ShadowToast.getLatestToast().getView());
    }

    /**
     * Replaces PhoneWindow.setFeatureInt to record the value the activity passes for window
     * progress.
     */
    @Implements(className = "com.android.internal.policy.PhoneWindow", isInAndroidSdk = false)
    public static class ShadowProgressWindow extends ShadowPhoneWindow {
        int progress;

        @Implementation
        protected void setFeatureInt(int featureId, int value) {
            progress = value;
        }
    }

    @Test
    @Config(shadows = ShadowProgressWindow.class)
    public void pageProgressGoesToTheActivity() {
        // Page progress is scaled by 100 for the window, so 42 becomes 4200.
        web().getWebChromeClient().onProgressChanged(MainActivity.webView, 42);
        assertEquals(4200, ((ShadowProgressWindow) Shadow.extract(main.getWindow())).progress);
    }
}
