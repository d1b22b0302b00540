package com.evdevik.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;

import com.evdevik.android.entity.OrderInfo;
import com.evdevik.android.taxi.driver.driver_utils.DatabaseHelper;
import com.evdevik.android.taxi.driver.driver_utils.Order;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import standin.Dispatch;

@RunWith(RobolectricTestRunner.class)
public class ServiceLocationTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();

    private void listen(String action) {
        app.registerReceiver(new BroadcastReceiver() {
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter(action));
    }

    private Intent waitForBroadcast() {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !broadcasts.isEmpty();
            }
        });
        return broadcasts.get(0);
    }

    @Test
    public void aFixReachesTheServiceWithItsCity() {
        ServiceLocation service = Host.start();
        listen("action_location_received");
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5431);
        fix.setLongitude(114.0579);
        shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        waitForBroadcast();
        assertEquals(114.0579, service.getCurrentlocation().getLongitude(), 0);
        assertEquals("深圳市", service.getThisCity());
    }

    @Test
    public void goingOnDutyIsAnsweredByTheCentre() {
        ServiceLocation service = Host.start();
        listen("socket_broadcast_common_reply");
        service.setOnDuty(true);
        assertTrue(Dispatch.start().waitFor("0b03").body.startsWith("01"));
        assertEquals(4, waitForBroadcast().getIntExtra("socketOperate", 0));
    }

    @Test
    public void aPushedOrderArrives() {
        Host.start();
        listen("socket_broadcast_new_order");
        Dispatch.start().pushNewOrder(42, 1, new Date(), "3公里", "会展中心", "火车站", null);
        OrderInfo order = (OrderInfo) waitForBroadcast().getSerializableExtra("newOrder");
        assertEquals("0000002a", order.getOrderId());
        assertEquals("火车站", order.getToStr());
    }

    @Test
    public void aPushedFareIsDecryptedIntoTheHistory() {
        Host.start();
        final DatabaseHelper db = new DatabaseHelper(app);
        db.insert(new Order(0, "13800000001", 1, 0, "a", "b", 0, 0, 0, 0, 0, 1, "", "0000002b", ""));
        Dispatch.start().pushFare(43, 12.3, 23.5);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return db.query("0000002b").fee == 23.5;
            }
        });
    }
}
