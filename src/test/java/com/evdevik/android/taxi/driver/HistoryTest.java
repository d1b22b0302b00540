package com.evdevik.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevik.android.entity.DriverOrder;
import com.evdevik.android.taxi.driver.driver_utils.PullDownListView;
import com.evdevik.android.taxi.driver.order.OrderDetail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import standin.Backend;
import standin.BackendHistory;

@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    /**
     * The list inside PullDownListView. Its adapter wraps the orders with one header row at
     * position 0 and a footer as the last row.
     */
    private static ListView listView(Fragment list) {
        return ((PullDownListView) list.getView().findViewById(R.id.pullDownlistView)).mListView;
    }

    /** The start addresses of the orders a list holds, in order. */
    private static List<String> rows(Fragment list) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView(list).getAdapter();
        List<String> rows = new ArrayList<>();
        // Only the wrapped adapter is counted, so the header and footer rows never land in the
        // result.
        for (int i = 0; i < adapter.getWrappedAdapter().getCount(); i++) {
            rows.add(((DriverOrder) adapter.getWrappedAdapter().getItem(i)).getStartAddr());
        }
        return rows;
    }

    private static void loadMore(Fragment list) {
        HeaderViewListAdapter adapter = (HeaderViewListAdapter) listView(list).getAdapter();
        // The last row of the wrapping adapter is the footer; clicking it asks for the next page.
        adapter.getView(adapter.getCount() - 1, null, listView(list)).performClick();
    }

    /** Runs the main looper a second, so that loads still under way end. */
    private static void settle() {
        // Wall-clock time rather than SystemClock: waitFor runs the looper between checks, so work
        // posted during this second gets to run.
        long end = System.currentTimeMillis() + 1000;
        Host.waitFor(() -> System.currentTimeMillis() > end);
    }

    private static List<String> addresses(int from, int to) {
        List<String> list = new ArrayList<>();
        // Newest first, as the list shows them. For example, addresses(12, 3) is 车公庙12 down to
        // 车公庙3: ten rows, the first page the tests expect.
        for (int i = from; i >= to; i--) {
            list.add("车公庙" + i);
        }
        return list;
    }

    /** Twelve finished orders of the type for the driver, 车公庙1 to 车公庙12; the newest is returned. */
    private static JSONObject addOrders(int driverId, String type) {
        JSONObject newest = null;
        for (int i = 1; i <= 12; i++) {
            newest = BackendHistory.addOrder(driverId, type, 3, "车公庙" + i, "科技园");
        }
        return newest;
    }

    @Test
    public void aTabListsTheOrdersOfItsTypeInPagesAndReloadsEachOnce() throws Exception {
        ActivityMain main = Host.onDuty("13800001501");
        int driverId = main.getCurDriver().getId();
        JSONObject newest = addOrders(driverId, "b");
        // An order of another type and one of another driver (id 0); the tab must show neither.
        BackendHistory.addOrder(driverId, "c", 3, "出租车的", "科技园");
        BackendHistory.addOrder(0, "b", 3, "别人的", "科技园");
        main.findViewById(R.id.btn_left_menu).performClick();
        HistoryOrderCenter center = Host.waitForTop(main, HistoryOrderCenter.class);
        // The tag FragmentPagerAdapter gives a page, "android:switcher:" + pager id + ":" +
        // position. Position 0 is the first tab.
        Fragment tab = center.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
        assertTrue(tab instanceof HistoryBaoche);

        Host.waitFor(() -> rows(tab).equals(addresses(12, 3)));
        loadMore(tab);
        Host.waitFor(() -> rows(tab).equals(addresses(12, 1)));

        // Changes the stored order in place. After the broadcast the tab reloads its first page
        // only, and that order shows status 5 at list position 1, after the header.
        newest.put("status", 5);
        main.sendBroadcast(new Intent("action_order_data_changed"));
        Host.waitFor(() -> rows(tab).equals(addresses(12, 3))
                && ((DriverOrder) listView(tab).getItemAtPosition(1)).getOrderStatus() == 5);
        loadMore(tab);
        Host.waitFor(() -> rows(tab).equals(addresses(12, 1)));
        loadMore(tab);
        // A third page finds nothing: the toast shows and the rows stay as they were.
        Host.waitFor(() -> "没有更多了".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(addresses(12, 1), rows(tab));
    }

    @Test
    public void theDaijiaTabAsksAgainForAPageThatFailedAndARowShowsOnlyItsOwnPassenger() throws Exception {
        ActivityMain main = Host.onDuty("13800001503");
        int driverId = main.getCurDriver().getId();
        JSONObject newest = addOrders(driverId, "d");
        // Without these fields the row must show empty text, not what a reused row held before.
        newest.remove("passengerSex");
        newest.remove("passengerName");
        main.findViewById(R.id.btn_left_menu).performClick();
        HistoryOrderCenter center = Host.waitForTop(main, HistoryOrderCenter.class);
        center.getView().findViewById(R.id.djTv).performClick();
        Host.waitFor(() -> center.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3") != null);
        Fragment tab = center.getChildFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":3");
        assertTrue(tab instanceof HistoryDaijia);
        Host.waitFor(() -> rows(tab).equals(addresses(12, 3)));

        BaseAdapter adapter = (BaseAdapter) ((HeaderViewListAdapter) listView(tab).getAdapter()).getWrappedAdapter();
        // Row 1 is bound first and its view then reused for row 0, the order without passenger
        // fields. Its texts must be cleared, not carried over.
        View row = adapter.getView(1, null, listView(tab));
        adapter.getView(0, row, listView(tab));
        assertEquals("", ((TextView) row.findViewById(R.id.passengerSex)).getText().toString());
        assertEquals("", ((TextView) row.findViewById(R.id.tvNickname)).getText().toString());

        // Kept so the finally block can put it back even if the wait times out. Otherwise the rest
        // of the test gets no list answers.
        Backend.Handler list = Backend.start().handler("driverOrderList.faces");
        // A null answer makes the page request fail with the busy toast.
        Backend.start().on("driverOrderList.faces", r -> null);
        try {
            loadMore(tab);
            Host.waitFor(() -> ShadowToast.showedToast("服务器繁忙，请稍后重试"));
        } finally {
            Backend.start().on("driverOrderList.faces", list);
        }
        // Lets the failed load end first, so the footer takes the next click.
        settle();
        // The page that failed is asked for again and brings the last two orders.
        loadMore(tab);
        Host.waitFor(() -> rows(tab).equals(addresses(12, 1)));
    }

    @Test
    public void theMenusHistoryShowsEveryTypeAndARowOpensItsDetail() throws Exception {
        ActivityMain main = Host.loggedIn("13800001502");
        int driverId = main.getCurDriver().getId();
        String first = BackendHistory.addOrder(driverId, "b", 3, "专车起点", "专车终点").getString("id");
        BackendHistory.addOrder(driverId, "p", 3, "拼车起点", "拼车终点").put("peopleCount", 3);
        // An order of another driver with status 0: it shows among the open orders, not in this
        // driver's history.
        BackendHistory.addOrder(0, "b", 0, "待抢起点", "待抢终点");

        main.findViewById(R.id.btn_title_menu).performClick();
        // Item 1 of the title menu opens History; item 0 opens the open orders.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        History history = Host.waitForTop(main, History.class);
        main.sendBroadcast(new Intent("action_order_data_changed"));
        Host.waitFor(() -> rows(history).size() >= 2);
        // Running on after the first rows show means a second load that added rows twice would
        // break the exact count below.
        settle();
        assertEquals(2, rows(history).size());
        String text = Host.text(history.getView());
        assertTrue(text, text.contains("拼车\n") && text.contains("拼车起点\n拼车终点\n人数：\n3\n先生"));
        assertTrue(text, text.contains("专车\n"));

        // Position 2 is the second order, since the header is 0. With the newest first, that is
        // the first order added.
        listView(history).performItemClick(null, 2, 0);
        Host.waitForTop(main, OrderDetail.class);
        Host.waitFor(() -> {
            // The request list is read while holding the Backend's lock.
            synchronized (Backend.start()) {
                return Backend.start().requests.stream().anyMatch(
                        r -> r.endpoint.equals("getOrderInfo.faces") && r.param("orderId").equals(first));
            }
        });
        main.onBackPressed();
        Host.waitForTop(main, History.class);

        main.findViewById(R.id.btn_title_menu).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        NewOrderList open = Host.waitForTop(main, NewOrderList.class);
        main.sendBroadcast(new Intent("action_order_data_changed"));
        Host.waitFor(() -> rows(open).contains("待抢起点"));
        settle();
        // Exactly once, although both the broadcast and the screen's own load fetch the list.
        assertEquals(1, Collections.frequency(rows(open), "待抢起点"));
        assertTrue(Host.text(open.getView()).contains("专车"));
    }
}
