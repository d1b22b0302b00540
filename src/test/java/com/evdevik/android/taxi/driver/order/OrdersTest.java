/*
 * Drives a logged-in ActivityMain under Robolectric through the life of an order: orders are
 * created in BackendOrders, reach the app as Dispatch socket pushes or JPush broadcasts, and are
 * worked by clicking views of the top fragment. Steps are async, so each one is followed by a
 * Host.waitFor poll on screen text, dialogs or the top fragment, and the outcome is read back from
 * the backend's order status. Every helper reads the activity field, which driver() sets, so a
 * test calls driver() first. Each test logs in with its own phone number.
 */
package com.evdevik.android.taxi.driver.order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;


import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.NewOrderList;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.user.Login;
import com.evdevik.android.taxi.driver.user.MyOffDuty;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;
import java.util.concurrent.Callable;

import standin.Backend;
import standin.BackendOrders;
import standin.Dispatch;

/** New orders pushed, grabbed and carried to payment, through ActivityMain and the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OrdersTest {

    /**
     * Set by driver() and replaced at 521 when the activity is recreated; null until then.
     */
    private ActivityMain activity;

    /**
     * Logs in through Host, then returns the backend's record for that phone, whose id the accept
     * tests compare with the order's driverId and which addOrder takes as the order's owner.
     */
    private JSONObject driver(String phone) {
        activity = Host.loggedIn(phone);
        return standin.Backend.start().drivers.get(phone);
    }

    /**
     * Adds an order with no owner (null) in WAITING state and sets its addr, which push() sends as
     * the start point and then waits to see on screen.
     */
    private JSONObject waitingOrder(String type, String addr) throws Exception {
        return BackendOrders.addOrder(null, type, BackendOrders.WAITING).put("addr", addr);
    }

    /**
     * Looks the order up again by its id as text, so the status is the backend's current one;
     * optInt gives 0 when a field is absent.
     */
    private static int status(JSONObject order) {
        return BackendOrders.find("" + order.optInt("id")).optInt("status");
    }

    /**
     * Polls all the text under the activity, so the text may show in any fragment or dialog.
     */
    private void waitForText(final String text) {
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.text(activity).contains(text);
            }
        });
    }

    /**
     * The click runs on the calling thread; the wait after it has a condition that is already
     * true, so a caller needing a result still waits for it itself.
     */
    private void click(Fragment fragment, int id) {
        fragment.getView().findViewById(id).performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return true;
            }
        });
    }

    /** Confirms the dialog the screen shows (btn_enter of its dialog_layout). */
    private void confirm(final String question) {
        // question() is null until the latest alert dialog is showing, so the equality stays false
        // until the right dialog is up; only then is its btn_enter clicked.
        Host.waitFor(() -> question.equals(question(ShadowAlertDialog.getLatestAlertDialog())));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
    }

    /**
     * Null both when no alert dialog exists and when the latest one is hidden.
     */
    private static String question(AlertDialog dialog) {
        return dialog == null || !dialog.isShowing() ? null
                : ((TextView) dialog.findViewById(R.id.tv_question)).getText().toString();
    }

    /** A JPush notification with these extras, as the push service hands it to MyReceiver. */
    private void jpush(String extras) {
        // Aimed at the app's package, with the JSON extras under the JPush key; values inside may
        // themselves be JSON text (see 401).
        activity.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .setPackage(activity.getPackageName()).putExtra("cn.jpush.android.EXTRA", extras));
    }

    /** A fix of the car's location, as the location service reports it. */
    private void locate(double lat, double lng) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        // Waits until the app's service holds a location, because the detail's steps check for a
        // fix (see 479).
        Host.waitFor(() -> activity.mService.getCurrentlocation() != null);
    }

    /** The row of a list under the view whose text holds this text. */
    private static View rowWith(ViewGroup group, String text) {
        // Depth-first: a child counts as a row only when its direct parent is a ListView and its
        // text contains the text; otherwise its subtree is searched. Returns null when no row
        // matches.
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            if (group instanceof ListView && Host.text(child).contains(text)) {
                return child;
            }
            View row = child instanceof ViewGroup ? rowWith((ViewGroup) child, text) : null;
            if (row != null) {
                return row;
            }
        }
        return null;
    }

    /** The order page the container shows. */
    private NewOrder shownPage() {
        // The container's pages are child fragments of the top fragment; the one whose
        // user-visible hint is true is the one in view. Null if none is.
        for (Fragment page : Host.top(activity).getChildFragmentManager().getFragments()) {
            if (page instanceof NewOrder && page.getUserVisibleHint()) {
                return (NewOrder) page;
            }
        }
        return null;
    }

    /** The order's detail opened over the screen shown, as the app opens it. */
    private OrderDetail detail(DriverOrder order) {
        // Only adds the fragment; callers wait for its text or run pending transactions before
        // they touch its views.
        OrderDetail detail = new OrderDetail();
        detail.setDriverOrder(order);
        activity.addFragment(detail);
        return detail;
    }

    /** Waits until the app has asked the backend stand-in for this order. */
    private static void waitForOrderInfo(int orderId) {
        // The request log is read while holding the Backend instance's lock, matching a
        // getOrderInfo.faces call whose orderId parameter is this id.
        Host.waitFor(() -> {
            synchronized (Backend.start()) {
                return Backend.start().requests.stream().anyMatch(
                        r -> r.endpoint.equals("getOrderInfo.faces") && r.param("orderId").equals("" + orderId));
            }
        });
    }

    private void push(JSONObject order) throws Exception {
        // Sends the order's addr as the start point, so the wait below knows which text to expect.
        Dispatch.start().pushNewOrder(order.getInt("id"), 1, new Date(), "3公里", order.getString("addr"), "深圳宝安国际机场", null);
        // Waiting for the start point keeps pushes in order: the next one goes out only after this
        // one is on screen.
        waitForText("起点：" + order.getString("addr"));
    }

    @Test
    public void dispatchedOrdersAreShownAndTheThirdIsQueuedAndGrabbedIntoItsDetail() throws Exception {
        JSONObject driver = driver("13800000131");
        push(waitingOrder("b", "华强北"));
        OrderContainer container = Host.waitForTop(activity, OrderContainer.class);
        View first = shownPage().getView();
        push(waitingOrder("b", "车公庙"));
        JSONObject order = waitingOrder("b", "福田口岸");
        push(order);
        // The first page keeps the same view after two more orders arrive, so the container adds
        // pages and does not rebuild the first one.
        assertSame(first, container.listFragment.get(0).getView());

        NewOrder page = shownPage();
        // The page in view lists all three queued orders.
        Host.waitFor(() -> ((ListView) page.getView().findViewById(R.id.historyListView)).getAdapter().getCount() == 3);
        click(page, R.id.btn_accept_order);
        Host.waitForTop(activity, OrderDetail.class);
        waitForText("到达\n预约地点");
        // Accepting makes the backend mark the order UNFINISHED and assign it to this driver's id.
        assertEquals(BackendOrders.UNFINISHED, status(order));
        assertEquals(driver.getInt("id"), BackendOrders.find("" + order.getInt("id")).getInt("driverId"));
    }

    /**
     * The second order is passed on its page: the first, shown there again, counts down, and the
     * list shows once a third order joins it.
     */
    @Test
    public void aPassedOrdersPageCountsDownTheNextAndListsItWithTheOneThatComes() throws Exception {
        driver("13800000142");
        push(waitingOrder("b", "东门"));
        push(waitingOrder("b", "西丽"));
        NewOrder page = shownPage();
        // Passes the second order; the page then shows the first order again.
        click(page, R.id.btn_pass);
        Host.waitFor(() -> Host.text(page.getView()).contains("起点：东门"));
        TextView accept = (TextView) page.getView().findViewById(R.id.btn_accept_order);
        String shown = accept.getText().toString();
        // The button text is recorded, and the test waits for any change to it, which is the
        // countdown ticking.
        Host.waitFor(() -> !shown.equals(accept.getText().toString()));

        push(waitingOrder("b", "南山"));
        ListView list = (ListView) page.getView().findViewById(R.id.historyListView);
        // Two entries: the first order and the new third one, with the passed order gone.
        Host.waitFor(() -> list.getAdapter().getCount() == 2);
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    /** An accept that fails closes its progress dialog and lets the driver try again. */
    @Test
    public void aFailedAcceptCanBeTriedAgain() throws Exception {
        driver("13800000143");
        JSONObject order = waitingOrder("b", "蛇口");
        push(order);
        Backend.Handler accept = Backend.start().handler("driverAcceptOrder.faces");
        // The accept endpoint answers with nothing. The original handler is kept and put back in
        // finally, so a failed wait cannot leave later accepts failing.
        Backend.start().on("driverAcceptOrder.faces", r -> null);
        View button = shownPage().getView().findViewById(R.id.btn_accept_order);
        try {
            button.performClick();
            // A failure has been handled once the progress dialog is closed and the button can be
            // clicked again.
            Host.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing() && button.isClickable());
        } finally {
            Backend.start().on("driverAcceptOrder.faces", accept);
        }
        // With the original handler back in place, the second try goes through.
        click(shownPage(), R.id.btn_accept_order);
        Host.waitForTop(activity, OrderDetail.class);
        assertEquals(BackendOrders.UNFINISHED, status(order));
    }

    /** The phone is locked when the push comes: the order shows, and the lock is back once the screen goes off. */
    @Test
    public void aJPushNewOrderReachesTheSameScreenAndPassingClosesIt() throws Exception {
        driver("13800000132");
        KeyguardManager keyguard = (KeyguardManager) activity.getSystemService(Context.KEYGUARD_SERVICE);
        // Makes the keyguard report that input is restricted, i.e. the phone is locked.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        JSONObject order = waitingOrder("b", "世界之窗");
        // newOrder holds JSON text, not an object, with newOrderId inside it, hence the double
        // escaping.
        jpush("{\"newOrder\":\"{\\\"newOrderId\\\":\\\"" + order.getInt("id") + "\\\"}\"}");
        Host.waitForTop(activity, OrderContainer.class);
        waitForText("起点：世界之窗");

        click(shownPage(), R.id.btn_pass);
        Host.waitForTop(activity, MyOffDuty.class);
        // Passing changes nothing on the backend: the order stays WAITING.
        assertEquals(BackendOrders.WAITING, status(order));
        activity.sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        Host.waitFor(() -> shadowOf(keyguard.newKeyguardLock("")).isEnabled());
    }

    @Test
    public void anOrderTakenMeanwhileClosesItsPageAndIsNotQueuedAgain() throws Exception {
        driver("13800000137");
        // The order is already taken before its push arrives.
        int taken = BackendOrders.addOrder(null, "b", BackendOrders.UNFINISHED).getInt("id");
        jpush("{\"newOrder\":\"{\\\"newOrderId\\\":\\\"" + taken + "\\\"}\"}");
        waitForOrderInfo(taken);
        // After fetching the order's info, the app closes the page and goes back to the off-duty
        // home.
        Host.waitForTop(activity, MyOffDuty.class);
        push(waitingOrder("b", "海岸城"));
        // Only the newly pushed order is in the history, so the taken order was never queued.
        assertEquals(1, activity.getHistoryNewOrderList().size());
    }

    @Test
    public void aPassengersCancellationShowsOrderCanceledAndLeavesTheOtherOrderShown() throws Exception {
        driver("13800000133");
        JSONObject order = waitingOrder("b", "深圳大学");
        jpush("{\"newOrder\":\"{\\\"newOrderId\\\":\\\"" + order.getInt("id") + "\\\"}\"}");
        waitForText("起点：深圳大学");
        push(waitingOrder("b", "科技园"));

        order.put("status", BackendOrders.CANCEL);
        // the passenger's point comes empty, as for an order placed by address alone
        JSONObject cancelled = new JSONObject(order.toString()).put("lati", "");
        // cancelOrder goes in as JSON text nested under passenger_cancel_order.
        jpush(new JSONObject().put("passenger_cancel_order", new JSONObject().put("cancelOrder", cancelled).toString()).toString());
        Host.waitForTop(activity, OrderCanceled.class);
        assertEquals("乘客取消打车了…", question(ShadowAlertDialog.getLatestAlertDialog()));
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
        Host.waitForTop(activity, OrderContainer.class);
        // Dismissing the cancellation returns to the container, with the remaining order in view.
        assertTrue(Host.text(shownPage().getView()).contains("起点：科技园"));
    }

    @Test
    public void anOrderIsCarriedFromArrivalToThePaymentNotice() throws Exception {
        JSONObject order = BackendOrders.addOrder(driver("13800000134"), "c", BackendOrders.UNFINISHED);
        // The fix is set first; without one the detail takes no step (see the next test).
        locate(22.6090, 114.0290);
        OrderDetail detail = detail(new DriverOrder(order));
        waitForText("到达\n预约地点");

        click(detail, R.id.btn_get_on);
        waitForText("接到\n乘客");
        // The first get-on click records arrival without asking for confirmation.
        assertEquals(BackendOrders.ARRIVED, status(order));
        click(detail, R.id.btn_get_on);
        // The second get-on click asks for confirmation; confirming marks the order GETON and
        // shows the finish button.
        confirm("是否确认已接到乘客？");
        Host.waitFor(() -> detail.getView().findViewById(R.id.btn_finish_order).getVisibility() == View.VISIBLE);
        assertEquals(BackendOrders.GETON, status(order));

        click(detail, R.id.btn_finish_order);
        confirm("确定完成订单？");
        OrderFee fee = Host.waitForTop(activity, OrderFee.class);
        // Finishing opens the fee page and marks the order FINISHED.
        assertEquals(BackendOrders.FINISHED, status(order));

        click(fee, R.id.meterPayBtn);
        assertEquals("请输入计价器上显示的金额", question(ShadowAlertDialog.getLatestAlertDialog()));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((android.widget.EditText) dialog.findViewById(R.id.edit_name_text)).setText("75.5");
        dialog.findViewById(R.id.btn_enter).performClick();
        Host.waitForTop(activity, MyOffDuty.class);
        assertEquals("提交成功！", ShadowToast.getTextOfLatestToast());
        assertEquals(75.5, BackendOrders.find("" + order.getInt("id")).getDouble("payPrice"), 0.001);
    }

    @Test
    public void theDetailTakesNoStepBeforeTheCarHasAFixOrItsOrderHasLoaded() throws Exception {
        JSONObject order = BackendOrders.addOrder(driver("13800000138"), "b", BackendOrders.UNFINISHED);
        OrderDetail detail = detail(new DriverOrder(order));
        waitForText("起点：深圳北站");
        click(detail, R.id.btn_get_on);
        // No fix has been simulated yet, so navigation only shows the no-location toast.
        click(detail, R.id.btn_nav);
        assertEquals("未获取到当前位置", ShadowToast.getTextOfLatestToast());

        locate(22.6090, 114.0290);
        DriverOrder pushed = new DriverOrder();
        pushed.setId(order.getInt("id"));
        OrderDetail loading = detail(pushed);
        // Runs the add now so the views exist before the order with only an id set has loaded; the
        // clicks below land in that window.
        activity.getSupportFragmentManager().executePendingTransactions();
        for (int button : new int[]{R.id.tv_call_passenger, R.id.btn_get_on, R.id.btn_nav}) {
            loading.getView().findViewById(button).performClick();
        }
        // None of the three clicks changed the backend's status.
        assertEquals(BackendOrders.UNFINISHED, status(order));
    }

    @Test
    public void aRefusedFinishOpensNoFeePageAndAnotherDriversOrderClosesUncalled() throws Exception {
        JSONObject order = BackendOrders.addOrder(driver("13800000139"), "c", BackendOrders.GETON);
        OrderDetail detail = detail(new DriverOrder(order));
        Host.waitFor(() -> detail.getView().findViewById(R.id.btn_finish_order).getVisibility() == View.VISIBLE);
        // The status changes on the backend after the detail has loaded.
        order.put("status", BackendOrders.CANCEL);
        click(detail, R.id.btn_finish_order);
        confirm("确定完成订单？");
        AlertDialog finishing = ShadowAlertDialog.getLatestAlertDialog();
        Host.waitFor(() -> !finishing.isShowing());
        assertEquals("乘客尚未上车，无法完成订单", ShadowToast.getTextOfLatestToast());
        // The refusal shows a toast and leaves the detail on top, with no fee page opened.
        assertSame(detail, Host.top(activity));

        JSONObject other = Backend.start().addDriver("13800000140", "123456");
        JSONObject foreign = BackendOrders.addOrder(other, "d", BackendOrders.UNFINISHED);
        detail(new DriverOrder(foreign));
        waitForOrderInfo(foreign.getInt("id"));
        // The other driver's order is closed once its info arrives, and the earlier detail is back
        // on top.
        Host.waitFor(() -> Host.top(activity) == detail);
        // No activity was started, so no call was made.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void aRecreatedActivityOpensItsHomeWithoutTheScreensItCannotRestore() throws Exception {
        JSONObject order = BackendOrders.addOrder(driver("13800000141"), "c", BackendOrders.FINISHED);
        detail(new DriverOrder(order));
        OrderFee fee = new OrderFee();
        fee.setDriverOrder(new DriverOrder(order));
        activity.addFragment(fee);
        Host.waitForTop(activity, OrderFee.class);
        // With OrderDetail and OrderFee on the stack, recreation shows the off-duty home instead.
        activity = Host.controller.recreate().get();
        Host.waitForTop(activity, MyOffDuty.class);
    }

    @Test
    public void anOpenOrderIsAcceptedFromTheNewOrderList() throws Exception {
        JSONObject driver = driver("13800000135");
        // Goes on duty only on the local driver object; no on-duty frame is sent.
        activity.getCurDriver().setOnDuty(true);
        JSONObject order = waitingOrder("p", "东门步行街");
        activity.findViewById(R.id.btn_title_menu).performClick();
        // The title menu's first item opens the new-order list.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        final NewOrderList list = Host.waitForTop(activity, NewOrderList.class);
        waitForText("东门步行街");

        View row = rowWith((ViewGroup) list.getView(), "东门步行街");
        row.findViewById(R.id.btn_accept_order).performClick();
        Host.waitForTop(activity, OrderDetail.class);
        assertEquals(BackendOrders.UNFINISHED, status(order));
        assertEquals(driver.getInt("id"), BackendOrders.find("" + order.getInt("id")).getInt("driverId"));
    }

    @Test
    public void aLogoutPushShowsTheLoginScreen() {
        driver("13800000136");
        jpush("{\"logout\":\"您的账号已在其他设备登录\"}");
        Host.waitForTop(activity, Login.class);
        assertEquals("您的账号已在其他设备登录", ShadowToast.getTextOfLatestToast());
    }
}
