/*
 * Follows push notifications from opening to page. OneSignal.openNotification hands the JSON to
 * the opened-notification handler the app registered, which is expected to start ViewNotification.
 * That screen loads the decoded link with the AppId query and hands back to MainActivity on back,
 * or at once when the link is empty. The file also checks that MainActivity loads a static
 * pendingUrl after its home page, and that the bridge's tags arrive in OneSignal.tags.
 */
package com.melvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.onesignal.OneSignal;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    /**
     * The link arrives percent-encoded, and the handler starts ViewNotification from the
     * application context, which is why the next activity is read from the application's shadow.
     */
    private static ViewNotification open(String link) throws Exception {
        OneSignal.openNotification(new JSONObject().put("link", link));
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ViewNotification.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(ViewNotification.class, next).setup().get();
    }

    private static void assertReturnedToMain(Activity activity) {
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openedNotificationShowsItsPageAndBackReturnsToMain() throws Exception {
        ViewNotification view = open("http%3A%2F%2Flocalhost%3A8080%2Fnews%2F7");
        assertEquals("http://localhost:8080/news/7?AppId=1", shadowOf(view.webView).getLastLoadedUrl());
        view.onBackPressed();
        // Back leaves pendingUrl null, so the new MainActivity will not reload the notification
        // page.
        assertNull(MainActivity.pendingUrl);
        assertReturnedToMain(view);
    }

    @Test
    public void emptyLinkReturnsToMainAtOnce() throws Exception {
        assertReturnedToMain(open(""));
    }

    @Test
    public void mainActivityLoadsThePendingUrlAfterItsHomePage() {
        MainActivity.pendingUrl = "http://localhost:8080/news/7?AppId=1";
        Robolectric.buildActivity(MainActivity.class).setup();
        // The pending URL loads on a delay after the home page, so the main looper must run before
        // the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.pendingUrl, shadowOf(MainActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void pageTagsReachThePushSdk() {
        // pendingUrl is static, and one left by another test would otherwise load here.
        MainActivity.pendingUrl = null;
        Robolectric.buildActivity(MainActivity.class).setup();
        ((MainActivity.JsBridge) shadowOf(MainActivity.webView).getJavascriptInterface("MyJSClient"))
                .sendOneSignalTags("u1", "o2");
        // The two bridge arguments are stored under the keys userId and orgId.
        assertEquals("u1", OneSignal.tags.get("userId"));
        assertEquals("o2", OneSignal.tags.get("orgId"));
    }
}
