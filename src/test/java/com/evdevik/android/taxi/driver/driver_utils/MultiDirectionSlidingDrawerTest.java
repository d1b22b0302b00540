package com.evdevik.android.taxi.driver.driver_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MultiDirectionSlidingDrawerTest {
	private String hint = "";

	@Test
	public void openCallsTheListenerAndATapOnTheHandleCloses() {
		MultiDirectionSlidingDrawer drawer = new MultiDirectionSlidingDrawer(RuntimeEnvironment.getApplication(), null);
		TextView handle = new TextView(RuntimeEnvironment.getApplication());
		handle.setText("handle");
		// The handle is added first and the content second; the tap below hits the handle.
		drawer.addView(handle);
		drawer.addView(new View(RuntimeEnvironment.getApplication()));
		drawer.setOnDrawerOpenListener(new MultiDirectionSlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				hint = "上滑";
			}
		});
		drawer.setOnDrawerCloseListener(new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				hint = "下滑";
			}
		});
		// Called before any layout; the listener still runs at once.
		drawer.open();
		assertTrue(drawer.isOpened());
		assertEquals("上滑", hint);

		drawer.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		drawer.layout(0, 0, 480, 800);
		// Opened, the handle rests at the bottom: its top is 800 minus its measured height.
		assertEquals(800 - handle.getMeasuredHeight(), handle.getTop());
		float y = handle.getTop() + handle.getHeight() / 2f;
		long t = SystemClock.uptimeMillis();
		// Down and up at the same point and time make a tap, not a drag; a tap on the handle
		// closes the open drawer.
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 240, y, 0));
		drawer.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 240, y, 0));
		assertFalse(drawer.isOpened());
		assertEquals("下滑", hint);
	}
}
