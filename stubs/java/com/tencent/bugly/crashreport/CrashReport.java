// Stand-in for Bugly's CrashReport: there is no crash-report server here, so nothing is set up.
package com.tencent.bugly.crashreport;

import android.content.Context;

public class CrashReport {
    public static void initCrashReport(Context context) {
    }
}
