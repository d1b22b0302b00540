/*
 * Drives InfoCenter, opened from ActivityMain's menu, through Host. It checks the notices page,
 * how tabs map to pager pages and titles, the dialog a question opens, and the ReportMissings flow
 * that takes a camera photo, shows it and saves it. open is the shared entry point for both tests.
 */
package com.evdevik.android.taxi.driver.info_center;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class InfoCenterTest {

    /**
     * Opens InfoCenter from the menu and returns it once it is the top fragment.
     */
    static InfoCenter open(ActivityMain activity) {
        Host.openFromMenu(activity, "消息中心");
        return Host.waitForTop(activity, InfoCenter.class);
    }

    @Test
    public void tabsSwitchPagesAndAQuestionOpensItsDialog() {
        ActivityMain activity = Host.loggedIn("13800000017");
        InfoCenter center = open(activity);
        assertTrue(Host.text(center.getView()).contains("您的支付宝账号未通过验证，请查看！"));
        // scrolled back up, the first notice is drawn again: its date shows, in a reused row too
        for (android.support.v4.app.Fragment page : center.getChildFragmentManager().getFragments()) {
            if (page instanceof NoticeCenter) {
                ListView notices = (ListView) page.getView().findViewById(R.id.listview);
                // The second drawn row has its status hidden.
                assertEquals(View.GONE, notices.getChildAt(1).findViewById(R.id.tv_order_status).getVisibility());
                // Gets position 0 both with no convertView and with row 1's view reused, and the
                // status must show in both cases, so the adapter has to set visibility again on
                // reuse.
                for (View reused : new View[]{null, notices.getChildAt(1)}) {
                    View row = notices.getAdapter().getView(0, reused, notices);
                    assertEquals(View.VISIBLE, row.findViewById(R.id.tv_order_status).getVisibility());
                }
            }
        }

        // Tab child 2 selects pager page 1, and the title changes with it.
        center.tabs.getChildAt(2).performClick();
        Host.waitFor(() -> Host.text(center.mPager).contains("深南大道是否堵车？"));
        assertEquals(1, center.mPager.getCurrentItem());
        assertEquals("我的提问", Host.text(activity.findViewById(R.id.tv_title)));

        // Stays null when no Questions page exists, and the click below then fails.
        ListView questions = null;
        for (android.support.v4.app.Fragment page : center.getChildFragmentManager().getFragments()) {
            if (page instanceof Questions) {
                questions = (ListView) page.getView().findViewById(R.id.listview);
            }
        }
        questions.getChildAt(0).performClick();
        assertTrue(Host.text(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("深南大道是否堵车？"));
    }

    @Test
    public void aReportShowsTheCameraPhotoAndGivesTheTitleBackToTheTab() {
        ActivityMain activity = Host.loggedIn("13800000017");
        InfoCenter center = open(activity);
        // Tab child 6 selects page 3; the wait also needs the button, because the page's view can
        // come after the page switch.
        center.tabs.getChildAt(6).performClick();
        Host.waitFor(() -> center.mPager.getCurrentItem() == 3 && center.getView().findViewById(R.id.btn_passenger_stuff_missings) != null);
        center.getView().findViewById(R.id.btn_passenger_stuff_missings).performClick();
        ReportMissings report = Host.waitForTop(activity, ReportMissings.class);

        report.getView().findViewById(R.id.btn_take_photo).performClick();
        // Robolectric records the camera request instead of starting it.
        Intent camera = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Bitmap photo = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        // Returns the photo as a Bitmap in the "data" extra, the way a capture without an output
        // file is returned.
        shadowOf(activity).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", photo));
        ImageView image = (ImageView) report.getView().findViewById(R.id.iv_image);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertEquals(photo, ((BitmapDrawable) image.getDrawable()).getBitmap());
        // The photo is also saved as report_missings.png in the files directory.
        assertTrue(new File(activity.getFilesDir(), "report_missings.png").length() > 0);

        // Back returns to InfoCenter and gives the title back to the tab's own text.
        activity.onBackPressed();
        Host.waitForTop(activity, InfoCenter.class);
        assertEquals("上报", Host.text(activity.findViewById(R.id.tv_title)));
    }
}
