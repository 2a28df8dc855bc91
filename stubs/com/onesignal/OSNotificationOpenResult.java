// Stand-in for the OneSignal push SDK: an opened notification, with its payload's additional data and the action taken.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {

    public static class Notification {
        public Payload payload = new Payload();
    }

    public static class Payload {
        public JSONObject additionalData;
    }

    public Notification notification = new Notification();
    public OSNotificationAction action = new OSNotificationAction();

    OSNotificationOpenResult(JSONObject additionalData) {
        notification.payload.additionalData = additionalData;
        action.type = OSNotificationAction.ActionType.Opened;
    }
}
