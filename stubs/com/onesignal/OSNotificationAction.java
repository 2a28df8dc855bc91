// Stand-in for the OneSignal push SDK: the action taken on a notification.
package com.onesignal;

public class OSNotificationAction {

    public enum ActionType { Opened }

    public ActionType type;
}
