package com.evdevik.android.taxi.driver;

import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPausedSystemClock;

/**
 * The host's clock: on a device SystemClock.sleep blocks the calling thread. Robolectric only moves
 * its clock forward, which is right for the main thread (the tests run its looper) but turns a
 * worker thread's waits (ThreadManager's second before it reconnects) into a busy loop that races
 * the clock ahead. Off the main thread this sleeps for real.
 *
 * And the device clock keeps the host's time, as a phone's does: Robolectric's stands near 1970
 * unless moved, while the app's own code reads the host's. Read on the main thread (the tests'),
 * it first moves on to the host's time; what falls due runs when the tests run the looper.
 */
@Implements(value = SystemClock.class, isInAndroidSdk = false)
public class HostSystemClock extends ShadowPausedSystemClock {
    /**
     * Stops a nested uptimeMillis call, made while the clock is being moved, from moving it again.
     */
    private static boolean keepingUp;

    @Implementation
    protected static long uptimeMillis() {
        // Only the main thread moves the clock; other threads just read it.
        if (Looper.myLooper() == Looper.getMainLooper() && !keepingUp) {
            keepingUp = true;
            try {
                setCurrentTimeMillis(System.currentTimeMillis());
            } finally {
                keepingUp = false;
            }
        }
        return ShadowPausedSystemClock.uptimeMillis();
    }

    @Implementation
    protected static void sleep(long millis) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the clock moves forward instead of blocking. What falls due then
            // runs when the tests run the looper.
            ShadowPausedSystemClock.sleep(millis);
            return;
        }
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // Restores the interrupt flag that Thread.sleep clears, so the caller can still see
            // it.
            Thread.currentThread().interrupt();
        }
    }
}
