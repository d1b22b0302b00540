// Stand-in for blankj utilcode's Utils: keeps the application for the other utilcode stand-ins.
package com.blankj.utilcode.util;

import android.app.Application;

public class Utils {
    private static Application app;

    public static void init(Application application) {
        app = application;
    }

    public static Application getApp() {
        return app;
    }
}
