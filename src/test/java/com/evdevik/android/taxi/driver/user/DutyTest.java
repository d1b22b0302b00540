/*
 * Exercises the duty home screens of ActivityMain under Robolectric: each test logs in or goes on
 * duty through Host with its own phone number, clicks home views by id and polls with
 * Host.waitFor. Results are read from button labels, the notice list, the top fragment and the
 * 0B03 frames the app sends to Dispatch, whose body begins 01 when going on duty and 00 when going
 * off.
 */
package com.evdevik.android.taxi.driver.user;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.order.OrderDetail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.BackendDuty;
import standin.BackendHistory;
import standin.Dispatch;

@RunWith(RobolectricTestRunner.class)
public class DutyTest {
    /**
     * Set at the start of each test; the click and text helpers need it.
     */
    private ActivityMain activity;

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    /**
     * Only for ids of TextViews (buttons included); any other view fails the cast.
     */
    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void onDutyHome(String phone) {
        activity = Host.onDuty(phone);
    }

    @Test
    public void goingToWorkFromTheOffDutyHomeOpensTheOnDutyHome() {
        activity = Host.loggedIn("13800000011");
        click(R.id.btn_go_to_work);
        Host.waitForTop(activity, MyOnDuty.class);
        // Going to work sends a 0B03 frame whose body begins 01.
        assertTrue(Dispatch.start().last("0b03").body.startsWith("01"));
    }

    @Test
    public void logoutFromTheOffDutyHomeShowsLogin() {
        activity = Host.loggedIn("13800000012");
        click(R.id.btn_exit);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
        Host.waitForTop(activity, Login.class);
        assertFalse(((DriverApp) activity.getApplication()).isLogin());
    }

    @Test
    public void goingOffAndOnAgainKeepsTheTimeOnDutyOverARestart() {
        onDutyHome("13800000013");
        // Adds 90 to this driver's time on duty on the backend; the hour field then shows "1".
        BackendDuty.addTimeOnDuty(activity.getCurDriver().getId(), 90);
        click(R.id.btn_go_off_work);
        Host.waitFor(() -> "1".equals(text(R.id.tv_onduty_hour)) && "下班".equals(text(R.id.btn_go_off_work)));
        click(R.id.btn_go_off_work);
        // The second click goes off duty: the label turns back and a 0B03 frame whose body begins
        // 00 is sent.
        Host.waitFor(() -> "上班".equals(text(R.id.btn_go_off_work))
                && Dispatch.start().last("0b03").body.startsWith("00"));
        click(R.id.btn_go_off_work);
        Host.waitFor(() -> "下班".equals(text(R.id.btn_go_off_work)));

        // A fresh activity, which must reload the time on duty and still show "1".
        activity = Host.main();
        Host.waitForTop(activity, MyOnDuty.class);
        assertEquals("1", text(R.id.tv_onduty_hour));
    }

    @Test
    public void socketAndJPushPaymentsLandInTheNoticeList() {
        onDutyHome("13800000014");
        // One payment comes over the socket, the other by JPush, with two different order ids.
        Dispatch.start().pushPayment(77, "23.5");
        activity.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
                .addCategory(activity.getPackageName()).putExtra("cn.jpush.android.EXTRA",
                        "{\"passenger_pay_finish_orderorder\":{\"payOrder\":{\"id\":78,\"passengerPhoneNum\":\"13912345678\",\"driverGetPrice\":30}}}"));
        ListView list = (ListView) activity.findViewById(R.id.msgListView);
        ListAdapter notices = list.getAdapter();
        Host.waitFor(() -> notices.getCount() == 2);
        assertTrue(Host.text(list).contains("你获得23.50元"));
        // Both amounts are shown with two decimals, and the JPush notice shows the last four
        // digits of the passenger's phone.
        assertTrue(Host.text(list).contains("手机尾号5678乘客已经支付车费，你获得30.00元"));

        notices.getView(0, null, list).findViewById(R.id.delImage).performClick();
        // Deleting the first row updates the adapter at once, with no wait.
        assertEquals(1, notices.getCount());
    }

    @Test
    public void anUnfinishedOrderReopensItsDetailOnce() throws Exception {
        activity = Host.loggedIn("13800000015");
        int driverId = activity.getCurDriver().getId();
        // Two orders of this driver, both added with status 4; the first one's id is kept.
        int first = BackendHistory.addOrder(driverId, "b", 4, "深圳北站", "机场").getInt("id");
        BackendHistory.addOrder(driverId, "b", 4, "会展中心", "火车站");
        activity.replaceFragment(new MyOnDuty());
        Host.waitForTop(activity, OrderDetail.class);
        // Gives a second opening time to happen, if it were going to, before the count below.
        Thread.sleep(300);
        Host.waitFor(() -> true);
        int details = 0;
        for (android.support.v4.app.Fragment f : activity.getSupportFragmentManager().getFragments()) {
            details += f instanceof OrderDetail ? 1 : 0;
        }
        assertEquals(1, details);
        // The detail opened is for the first order added.
        assertEquals("" + first, activity.getComputerDistanctOrderId());
    }
}
