// Stand-in for blankj utilcode's NetworkUtils: the real isAvailableByPing() pings a public address,
// which is not allowed here, so it answers from the active network (ConnectivityManager) instead.
package com.blankj.utilcode.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public static boolean isAvailableByPing() {
        ConnectivityManager cm = (ConnectivityManager) Utils.getApp().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        // A connected network with no internet access gives true in this stub, where the library's
        // ping would fail and give false.
        return info != null && info.isConnected();
    }
}
