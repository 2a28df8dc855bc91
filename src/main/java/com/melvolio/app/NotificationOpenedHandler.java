/*
 * Handles taps on OneSignal notifications. It decodes the payload's link, appends AppId=1, stores
 * the result in MainActivity.pendingUrl and opens ViewNotification, which shows that URL. An empty
 * link clears pendingUrl before opening, so ViewNotification immediately hands over to
 * MainActivity.
 */
package com.melvolio.app;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.onesignal.OSNotificationAction;
import com.onesignal.OSNotificationOpenResult;
import com.onesignal.OneSignal;

import java.net.URLDecoder;

import org.json.JSONObject;

public class NotificationOpenedHandler implements OneSignal.NotificationOpenedHandler {
    private Application app;

    public NotificationOpenedHandler(Application app){
        this.app = app;
    }

    private void openViewNotification(){
        // FLAG_ACTIVITY_NEW_TASK is required because the activity is started from an Application
        // context rather than an Activity.
        Intent intent = new Intent(app, ViewNotification.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        app.startActivity(intent);

    }

    @Override
    public void notificationOpened(OSNotificationOpenResult result) {

        Log.i("Notification Opened ",result.toString());
        OSNotificationAction.ActionType actionType = result.action.type;
        JSONObject notiData = result.notification.payload.additionalData;

        Log.i("Notification data ",notiData.toString());
        String url;
        try {
            url = URLDecoder.decode(notiData.getString("link"), "UTF-8");
            MainActivity.pendingUrl = Uri.parse(url).buildUpon().appendQueryParameter("AppId", "1").build().toString();
            if (url.length() > 0) {
                openViewNotification();
            } else {
                MainActivity.pendingUrl = null;
                openViewNotification();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
