/*
 * Drives the Map page through Robolectric. open simulates a GPS fix and waits for the service to
 * know its city before the page is opened from the menu. The tests check that the start field is
 * filled from the fix, that destination suggestions appear and fill the field, and that the
 * navigation intent carries both points. They also check that typing a destination while the start
 * is being looked up keeps the text and popup, and that an empty destination is refused.
 */
package com.evdevik.android.taxi.driver.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListPopupWindow;
import android.widget.ListView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MapTest {

    /** The map opened from the menu once the car's GPS has a fix near 深圳会展中心. */
    static Map open(ActivityMain activity) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(22.5367);
        fix.setLongitude(114.0596);
        shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
        Host.waitFor(() -> activity.mService.getThisCity() != null);
        Host.openFromMenu(activity, "地图");
        return Host.waitForTop(activity, Map.class);
    }

    @Test
    public void fillsTheStartSuggestsTheDestinationAndNavigates() {
        ActivityMain activity = Host.loggedIn("13800000018");
        Map map = open(activity);
        EditText from = (EditText) map.getView().findViewById(R.id.et_addr_from);
        // Advances the main looper by one second so that delayed tasks run before the start field
        // is awaited.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Host.waitFor(() -> from.getText().length() > 0);
        assertEquals("福田区深圳会展中心", from.getText().toString());

        EditText to = (EditText) map.getView().findViewById(R.id.et_addr_to);
        to.setText("世界");
        shadowOf(Looper.getMainLooper()).idle();
        // The suggestions are shown in the latest ListPopupWindow Robolectric has seen.
        ListView suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow().getListView();
        assertTrue(Host.text(suggestions).contains("世界之窗"));
        suggestions.performItemClick(suggestions.getChildAt(0), 0, 0);
        assertEquals("世界之窗", to.getText().toString());

        // Registers an activity that handles VIEW intents with the baidumap scheme so that the
        // navigation intent resolves; the test then reads that intent's data.
        ComponentName baiduMap = new ComponentName("com.baidu.BaiduMap", "com.baidu.BaiduMap.Navigation");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(baiduMap);
        IntentFilter navigation = new IntentFilter(Intent.ACTION_VIEW);
        navigation.addCategory(Intent.CATEGORY_DEFAULT);
        navigation.addDataScheme("baidumap");
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(baiduMap, navigation);
        map.getView().findViewById(R.id.btn_enter).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Uri route = shadowOf(activity).getNextStartedActivity().getData();
        // The origin uses the fix's coordinates and the start text; the destination uses the
        // picked suggestion's coordinates.
        assertEquals("latlng:22.5367,114.0596|name:福田区深圳会展中心", route.getQueryParameter("origin"));
        assertEquals("latlng:22.537,113.9739|name:世界之窗", route.getQueryParameter("destination"));
    }

    @Test
    public void aDestinationTypedWhileTheStartIsLookedUpKeepsItsTextAndSuggestions() {
        ActivityMain activity = Host.loggedIn("13800000018");
        Map map = open(activity);
        EditText from = (EditText) map.getView().findViewById(R.id.et_addr_from);
        EditText to = (EditText) map.getView().findViewById(R.id.et_addr_to);
        // Asks for the start lookup and then types the destination before the start field has been
        // filled.
        map.getView().findViewById(R.id.iv_locate).performClick();
        to.setText("世界");
        Host.waitFor(() -> from.getText().length() > 0);
        assertEquals("世界", to.getText().toString());
        ListPopupWindow suggestions = shadowOf(RuntimeEnvironment.getApplication()).getLatestListPopupWindow();
        // The popup must still show and stay anchored to the destination field after the start is
        // filled.
        assertTrue(suggestions != null && suggestions.isShowing() && suggestions.getAnchorView() == to);
    }

    @Test
    public void refusesAnEmptyDestination() {
        ActivityMain activity = Host.loggedIn("13800000018");
        Map map = open(activity);
        map.getView().findViewById(R.id.iv_locate).performClick();
        EditText from = (EditText) map.getView().findViewById(R.id.et_addr_from);
        Host.waitFor(() -> from.getText().length() > 0);
        map.getView().findViewById(R.id.btn_enter).performClick();
        assertEquals("终点不能为空！", ShadowToast.getTextOfLatestToast());
        // The refusal shows a toast and starts no activity.
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }
}
