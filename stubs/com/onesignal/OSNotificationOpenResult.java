// Stand-in for the OneSignal push SDK: an opened notification; a.d.f is its additional data, b the action taken.
package com.onesignal;

import org.json.JSONObject;

public class OSNotificationOpenResult {

    public static class Notification {
        public Payload d = new Payload();
    }

    public static class Payload {
        public JSONObject f;
    }

    public Notification a = new Notification();
    public OSNotificationAction b = new OSNotificationAction();

    OSNotificationOpenResult(JSONObject additionalData) {
        a.d.f = additionalData;
        b.a = OSNotificationAction.ActionType.Opened;
    }
}
