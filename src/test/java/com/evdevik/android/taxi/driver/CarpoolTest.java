/*
 * Drives the carpool screens end to end under Robolectric. The first test fills NewOrderPinche one
 * field at a time, checks each refusal toast in order, then publishes and checks both the list and
 * the stored trip. The second seeds trips in BackendPinche, delivers a join push, cancels the
 * empty trip, and watches a passenger leave. pick runs a started picker activity and feeds its
 * result back to ActivityMain. Host supplies the on-duty activity, text dumps and waits.
 */
package com.evdevik.android.taxi.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TextView;
import android.widget.TimePicker;

import com.evdevik.android.taxi.driver.driver_utils.PullDownListView;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditTextSuggestion;
import com.evdevik.android.taxi.driver.order.NewOrderPinche;
import com.evdevik.android.taxi.driver.order.OrderPinCheDetail;
import com.evdevik.android.taxi.driver.order.SelectTimeDialogActivity;
import com.evdevik.android.taxi.driver.order.SuggestAddressActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.List;

import cn.jpush.android.api.JPushInterface;
import standin.BackendPinche;

@RunWith(RobolectricTestRunner.class)
public class CarpoolTest {

    /** Runs the picker the form started with this click and hands its answer back to the form. */
    private static <T extends Activity> void pick(ActivityMain main, View click, Class<T> type, Picker<T> use) {
        click.performClick();
        Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
        T picker = Robolectric.buildActivity(type, request).setup().get();
        use.use(picker);
        // Waiting for the picker to finish lets its asynchronous work, such as geocoding, complete
        // before its result code and intent are read.
        Host.waitFor(picker::isFinishing);
        shadowOf(main).receiveResult(request, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
    }

    private interface Picker<T> {
        void use(T picker);
    }

    private static void address(ActivityMain main, View form, int row, String name) {
        pick(main, form.findViewById(row), SuggestAddressActivity.class, picker -> {
            ViewEditTextSuggestion field = (ViewEditTextSuggestion) picker.findViewById(R.id.et_addr);
            field.setText(name);
            // Enter is pressed only once the field reports valid text, because the picker
            // otherwise refuses with a toast and never finishes.
            Host.waitFor(field::isTextValid);
            picker.findViewById(R.id.btn_enter).performClick();
        });
    }

    private static void refused(View form, String toast) {
        form.findViewById(R.id.submitLayout).performClick();
        // Each refusal is recognised only by the latest toast's exact text.
        Host.waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static void type(View form, int field, String text) {
        ((TextView) form.findViewById(field)).setText(text);
    }

    @Test
    public void theFormRefusesWhatIsMissingThenPublishesATripThatLandsInTheList() throws Exception {
        ActivityMain main = Host.onDuty("13800001401");
        // Seeds the last location that the address picker reverse-geocodes when an address has no
        // coordinates, so a city is known and suggestions appear.
        main.prefs.edit().putString("location_last_latitude", "22.61").putString("location_last_longtitude", "114.03")
                .commit();
        main.findViewById(R.id.pincheLayout).performClick();
        View form = Host.waitForTop(main, NewOrderPinche.class).getView();

        // Submitting an empty form walks the checks in order: time, start, end, seats, then price.
        refused(form, "请选择出发时间！");
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DAY_OF_MONTH, 1);
        pick(main, form.findViewById(R.id.useTimeLayout), SelectTimeDialogActivity.class, picker -> {
            ((DatePicker) picker.findViewById(R.id.datePicker)).updateDate(tomorrow.get(Calendar.YEAR),
                    tomorrow.get(Calendar.MONTH), tomorrow.get(Calendar.DAY_OF_MONTH));
            ((TimePicker) picker.findViewById(R.id.timePicker)).setCurrentHour(0);
            ((TimePicker) picker.findViewById(R.id.timePicker)).setCurrentMinute(0);
            picker.findViewById(R.id.btn_enter).performClick();
        });
        // A date one day ahead is shown as 明天 plus the time.
        assertEquals("明天 00:00", Host.text(form.findViewById(R.id.useTimeText)));
        refused(form, "请输入出发地！");
        address(main, form, R.id.startPlaceLayout, "深圳北站");
        refused(form, "请输入目的地！");
        address(main, form, R.id.endPlaceLayout, "世界之窗");
        refused(form, "请输入可坐人数！");
        type(form, R.id.et_people_count, "0");
        refused(form, "人数输入有误！");
        type(form, R.id.et_people_count, "3");
        refused(form, "请输入金额！");
        type(form, R.id.et_price, "12.5");
        // The charter price is seats times price: 3 × 12.5 = 37.5.
        assertEquals("37.5", Host.text(form.findViewById(R.id.et_chartered_price)));
        type(form, R.id.et_price, "12.55");
        // A price with two decimals, 12.55, is refused.
        refused(form, "金额输入有误！");
        type(form, R.id.et_price, "50");
        // Picks the car type that is later stored as carTypeId "2".
        form.findViewById(R.id.shangwuLayout).performClick();

        form.findViewById(R.id.submitLayout).performClick();
        HistoryPinche list = Host.waitForTop(main, HistoryPinche.class);
        Host.waitFor(() -> Host.text(list.getView()).contains("深圳北站"));
        assertTrue(Host.text(list.getView()).contains("世界之窗\n已拼人数：\n0/3"));
        JSONObject trip = BackendPinche.tripsOf(main.getCurDriver().getId()).get(0);
        // %tF gives yyyy-MM-dd, so the stored start is tomorrow at midnight.
        assertEquals(String.format("%tF 00:00", tomorrow), trip.getString("startTime"));
        assertEquals("2", trip.getString("carTypeId"));
        // The charter price follows the final price: 3 × 50 = 150.
        assertEquals(150.0, trip.getDouble("charteredPrice"), 0);
        // The start latitude comes from geocoding 深圳北站, not from the seeded 22.61.
        assertEquals("22.6099", trip.getString("startLati"));
    }

    @Test
    public void aJoinedPassengerShowsInTheTripAndOnlyAnEmptyTripIsCancelled() throws Exception {
        ActivityMain main = Host.onDuty("13800001402");
        int driverId = main.getCurDriver().getId();
        // Two trips are seeded; only the second one later gets a passenger.
        BackendPinche.addTrip(driverId, "深圳站", "深圳大学", "2099-01-01 08:00", 4, 40);
        JSONObject joined = BackendPinche.addTrip(driverId, "华强北", "世界之窗", "2099-01-02 09:00", 3, 30);
        main.findViewById(R.id.btn_left_menu).performClick();
        Host.waitForTop(main, HistoryOrderCenter.class).getView().findViewById(R.id.pcTv).performClick();
        // HistoryPinche is a child of HistoryOrderCenter, so it is found in that fragment's child
        // manager and not on main.
        HistoryPinche list = (HistoryPinche) main.getSupportFragmentManager().findFragmentByTag(
                HistoryOrderCenter.class.getName()).getChildFragmentManager().getFragments().stream()
                .filter(f -> f instanceof HistoryPinche).findFirst().get();
        Host.waitFor(() -> Host.text(list.getView()).contains("华强北"));

        // a passenger joins: the push reaches MyReceiver, and ActivityMain shows the trip
        JSONObject trip = BackendPinche.addPassenger(joined.getInt("id"), "王先生", "13911112222", 2);
        Intent push = new Intent(JPushInterface.ACTION_NOTIFICATION_RECEIVED);
        // The push carries the updated trip as a JSON string under passenger_join_pinche inside
        // the extra's JSON.
        push.putExtra(JPushInterface.EXTRA_EXTRA, new JSONObject().put("passenger_join_pinche", trip.toString())
                .toString());
        main.sendBroadcast(push);
        OrderPinCheDetail detail = Host.waitForTop(main, OrderPinCheDetail.class);
        Host.waitFor(() -> Host.text(detail.getView()).contains("王先生"));
        // A 2-seat join on a 3-seat trip shows 2/3, and a trip with a passenger has no cancel
        // button.
        assertTrue(Host.text(detail.getView()).contains("2/3"));
        assertTrue(Host.text(detail.getView()).contains("2人\n未支付"));
        assertFalse(Host.text(detail.getView()).contains("取消拼车"));

        // back in the list, reloaded; the empty trip (the older, second row) is cancelled
        main.onBackPressed();
        Host.waitFor(() -> Host.text(list.getView()).contains("2/3"));
        ((PullDownListView) list.getView().findViewById(R.id.pullDownlistView)).mListView.performItemClick(null, 2, 0);
        OrderPinCheDetail emptyDetail = Host.waitForTop(main, OrderPinCheDetail.class);
        Host.waitFor(() -> Host.text(emptyDetail.getView()).contains("深圳站"));
        emptyDetail.getView().findViewById(R.id.cancelBtn).performClick();
        // Cancelling asks for confirmation first; pressing enter in the dialog sends the cancel.
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.btn_enter).performClick();
        // Waits until the cancelled trip is gone, the other trip remains, and the list is visible
        // again.
        Host.waitFor(() -> !Host.text(list.getView()).contains("深圳站") && Host.text(list.getView()).contains("华强北") && list.isVisible());
        List<JSONObject> left = BackendPinche.tripsOf(driverId);
        assertEquals(1, left.size());
        assertEquals(joined.getInt("id"), left.get(0).getInt("id"));

        // the passenger leaves; the driver comes back to the app and the trip's detail shows no one
        ((PullDownListView) list.getView().findViewById(R.id.pullDownlistView)).mListView.performItemClick(null, 1, 0);
        OrderPinCheDetail joinedDetail = Host.waitForTop(main, OrderPinCheDetail.class);
        Host.waitFor(() -> Host.text(joinedDetail.getView()).contains("王先生"));
        BackendPinche.passengers.put(joined.getInt("id"), new JSONArray());
        // With the passengers emptied on the backend, pausing and resuming the activity makes the
        // detail reload and show the cancel button again.
        Host.controller.pause().resume();
        Host.waitFor(() -> Host.text(joinedDetail.getView()).contains("取消拼车"));
        assertFalse(Host.text(joinedDetail.getView()).contains("王先生"));
    }
}
