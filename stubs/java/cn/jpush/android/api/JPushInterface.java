// Stand-in for JPush's JPushInterface: the push service is not rebuilt here, so its calls do nothing
// visible; a push is a broadcast to the app's receiver with the actions and extras below (JPush's names).
package cn.jpush.android.api;

import android.content.Context;

public class JPushInterface {
    public static final String ACTION_NOTIFICATION_RECEIVED = "cn.jpush.android.intent.NOTIFICATION_RECEIVED";
    public static final String EXTRA_EXTRA = "cn.jpush.android.EXTRA";

    public static void setDebugMode(boolean debug) {
    }

    /**
     * This does nothing here, unlike JPush, which starts its push service.
     */
    public static void init(Context context) {
    }

    public static void resumePush(Context context) {
    }

    public static void onResume(Context context) {
    }

    public static void onPause(Context context) {
    }

    /** JPush answers "" until the device has registered with its server, which never happens here. */
    public static String getRegistrationID(Context context) {
        return "";
    }
}
