// Stands in for the JPush push SDK's JPushInterface (cn.jpush.android.api): clearing the app's notifications and the extra a custom message comes in.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

public class JPushInterface {

    /** The extra of a MESSAGE_RECEIVED broadcast that holds the custom message's text. */
    public static final String EXTRA_MESSAGE = "cn.jpush.android.MESSAGE";

    /** Removes every notification this app shows. */
    public static void clearAllNotifications(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancelAll();
    }
}
