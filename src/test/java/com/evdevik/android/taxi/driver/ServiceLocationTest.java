package com.evdevik.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.net.ConnectivityManager;
import android.location.LocationManager;
import android.widget.TextView;

import com.evdevik.android.socket.ThreadManager;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.DatabaseHelper;
import com.evdevik.android.taxi.driver.driver_utils.Order;
import com.evdevik.android.taxi.driver.order.OrderContainer;
import com.evdevik.android.taxi.driver.order.OrderDetail;
import com.evdevik.android.taxi.driver.user.MyOffDuty;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.BackendOrders;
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

    /**
     * The dispatch messages a grabbed order rests on: its fare lands in the local history, and when
     * the centre takes the driver off duty the off-duty home shows with the centre's reason and
     * today's fares in its balance.
     */
    @Test
    public void aGrabbedOrdersFareShowsInTheOffDutyBalanceWhenTheCentreTakesTheDriverOffDuty() throws Exception {
        ActivityMain activity = Host.onDuty("13800000021");
        int id = BackendOrders.addOrder(null, "b", BackendOrders.WAITING).getInt("id");
        Dispatch.start().pushNewOrder(id, 1, new Date(), "3公里", "深圳北站", "深圳宝安国际机场", null);
        Host.waitForTop(activity, OrderContainer.class);
        Host.waitFor(() -> Host.text(activity).contains("起点：深圳北站"));
        Host.top(activity).getView().findViewById(R.id.btn_accept_order).performClick();
        Host.waitForTop(activity, OrderDetail.class);

        Dispatch.start().pushFare(id, 12.3, 33.5);
        final DatabaseHelper db = new DatabaseHelper(app);
        Host.waitFor(() -> db.query(String.format("%08x", id)).fee == 33.5);
        Dispatch.start().pushForceOffDuty("您已被调度中心强制下班");
        Host.waitForTop(activity, MyOffDuty.class);
        assertEquals("您已被调度中心强制下班", ShadowToast.getTextOfLatestToast());
        Host.waitFor(() -> "33.50".equals(((TextView) activity.findViewById(R.id.tv_balance)).getText().toString()));
    }

    /**
     * A new order whose description is the distance alone (no full-width commas) is shown, and a
     * payment whose amount is no number leaves the order's fee as it was: neither kills a thread
     * (the app's crash), and the next payment lands.
     */
    @Test
    public void anOrderWithoutAddressesAndAPaymentWithoutANumberAreTakenUncrashed() throws Exception {
        ActivityMain activity = Host.loggedIn("13800000022");
        List<Throwable> uncaught = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> {
            if (Arrays.toString(e.getStackTrace()).contains(ThreadManager.class.getName())) {
                uncaught.add(e);
            }
        });
        try {
            JSONObject order = BackendOrders.addOrder(null, "b", BackendOrders.WAITING).put("addr", "华侨城");
            Dispatch.start().pushNewOrder(order.getInt("id"), 1, new Date(), "3公里", null);
            Host.waitFor(() -> Host.text(activity).contains("起点：华侨城"));

            final DatabaseHelper db = new DatabaseHelper(app);
            db.insert(new Order(0, "13800000022", 0, System.currentTimeMillis(), "华侨城", "机场", 0, 0, 0, 0, 12,
                    Constants.OrderStatus.UNFINISHED.getVauleInt(), "13912345678", "00000058", ""));
            listen("socket_broadcast_passenger_pay_order");
            Dispatch.start().pushPayment(0x58, "免单");
            waitForBroadcast();
            Dispatch.start().pushPayment(0x58, "23.5");
            Host.waitFor(() -> db.query("00000058").fee == 23.5);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals("[]", uncaught.toString());
    }

    /**
     * Frames as reads bring them: two in one read are each read (one of them an off-duty push
     * without a reason), and one cut across two reads is passed over, the reader reading on.
     */
    @Test
    public void framesAreReadWhetherAReadBringsTwoOrHalfOfOne() {
        Host.start();
        listen("socket_broadcast_driver_force_down");
        final Dispatch dispatch = Dispatch.start();
        dispatch.inWrites(1, () -> {
            dispatch.pushForceOffDuty("车辆年检");
            dispatch.pushForceOffDuty("");
        });
        dispatch.inWrites(2, () -> dispatch.pushForceOffDuty("违规接单"));
        dispatch.pushForceOffDuty("交班");
        Host.waitFor(() -> broadcasts.size() == 3);
        assertEquals("车辆年检||交班", broadcasts.get(0).getStringExtra("forceDownReason") + "|"
                + broadcasts.get(1).getStringExtra("forceDownReason") + "|" + broadcasts.get(2).getStringExtra("forceDownReason"));
    }

    /** The network is lost while the app runs no task of its own (only its service): it is counted. */
    @Test
    public void aLostNetworkIsCountedWithNoTaskOfTheApps() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.waitFor(() -> ((DriverApp) app).getReceivedNetworkNotAvailableCount() == 1);
    }

    @Test
    public void aDroppedConnectionIsRebuiltAndTheNextFrameArrives() throws Exception {
        ServiceLocation service = Host.start();
        final Dispatch dispatch = Dispatch.start();
        final int connections = dispatch.connections();
        dispatch.drop();
        Host.waitFor(() -> dispatch.connections() > connections);
        listen("socket_broadcast_common_reply");
        service.setOnDuty(true);
        assertTrue(dispatch.waitFor("0b03").body.startsWith("01"));
        // the centre's reply comes back over the new connection (and not into the next test)
        waitForBroadcast();
    }
}
