/*
 * Checks the launcher path. The package's launch intent targets Splash. With a network, Splash
 * starts MainActivity after a one-second delay and finishes; without one, it shows a network
 * message with close and retry buttons. Connectivity is switched through the shadow of the
 * application's ConnectivityManager. The main looper is advanced by one second so that the delayed
 * start fires.
 */
package com.melvolio.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.view.View;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {
    /**
     * Kept so that the default connected network can be read before a test clears it, and restored
     * afterwards.
     */
    private final ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
            .getSystemService(Context.CONNECTIVITY_SERVICE);
    private final ShadowConnectivityManager network = shadowOf(cm);

    /**
     * Running the delayed start needs the looper idled past one second; the result is null when
     * nothing was started.
     */
    private static Intent nextStartedAfterOneSecond(Splash splash) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void launcherStartsSplashWhichWithNetworkOpensMainActivityAndItsHomePage() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("com.melvolio.app");
        assertEquals(Splash.class.getName(), launch.getComponent().getClassName());
        Splash splash = Robolectric.buildActivity(Splash.class, launch).setup().get();
        Intent next = nextStartedAfterOneSecond(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        // MainActivity hides its action bar and loads the domain string resource with "?AppId=1"
        // appended.
        assertFalse(main.getSupportActionBar().isShowing());
        assertEquals(main.getString(R.string.domain) + "?AppId=1", shadowOf(MainActivity.webView).getLastLoadedUrl());
    }

    @Test
    public void withoutNetworkShowsCloseAndRetry() {
        // Saved before clearing, so that retry can later be tested with the network back.
        NetworkInfo connected = cm.getActiveNetworkInfo();
        network.setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        for (int id : new int[] {R.id.networkMsg, R.id.networkbtns, R.id.close, R.id.retry}) {
            assertEquals(View.VISIBLE, splash.findViewById(id).getVisibility());
        }

        // Retry while offline only shows a toast. Nothing is scheduled, and the splash stays open.
        splash.findViewById(R.id.retry).performClick();
        assertEquals("Check Your Network Connection", ShadowToast.getTextOfLatestToast());
        assertNull(nextStartedAfterOneSecond(splash));
        assertFalse(splash.isFinishing());

        // Once the network is restored, retry schedules the same delayed start of MainActivity.
        network.setActiveNetworkInfo(connected);
        splash.findViewById(R.id.retry).performClick();
        assertEquals(MainActivity.class.getName(), nextStartedAfterOneSecond(splash).getComponent().getClassName());
    }

    @Test
    public void closeEndsTheSplash() {
        network.setActiveNetworkInfo(null);
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        // Close finishes the splash without starting anything.
        splash.findViewById(R.id.close).performClick();
        assertTrue(splash.isFinishing());
    }
}
