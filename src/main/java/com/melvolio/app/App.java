/*
 * Starts the OneSignal push SDK when the app process is created, shows notifications even while
 * the app is in the foreground, and routes notification taps to NotificationOpenedHandler.
 */
package com.melvolio.app;

import android.app.Application;

import com.onesignal.OneSignal;

public class App extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        OneSignal.startInit(this)
                .inFocusDisplaying(OneSignal.OSInFocusDisplayOption.Notification)
                .setNotificationOpenedHandler(new NotificationOpenedHandler(this))
                .unsubscribeWhenNotificationsAreDisabled(true)
                .init();
    }
}
