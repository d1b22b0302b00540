/*
 * Holds the app's custom push-message permission name as a constant.
 */
package com.evdevik.android.taxi.driver;

public final class Manifest {
    public static final class permission {
        public static final String JPUSH_MESSAGE = "com.evdevik.android.taxi.driver.permission.JPUSH_MESSAGE";
    }
}
