/*
 * Checks ViewEditText's drop-down arrow: after setDropDown, a tap near the right edge of a
 * 400-pixel-wide view calls the listener and a tap near the left edge does not.
 */
package com.evdevik.android.taxi.driver.driver_utils;

import static org.junit.Assert.assertEquals;

import android.os.SystemClock;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewEditTextTest {
	/**
	 * Counts listener calls; it is a field so that the anonymous listener can change it.
	 */
	private int drops;

	@Test
	public void tapOnTheArrowCallsOnDropDown() {
		ViewEditText et = new ViewEditText(RuntimeEnvironment.getApplication(), null);
		et.setDropDown();
		et.setOnDropDownListener(new ViewEditText.OnDropDownListener() {
			public void onDropDown() {
				drops++;
			}
		});
		et.layout(0, 0, 400, 100);
		tap(et, 10);
		assertEquals(0, drops);
		tap(et, 398);
		assertEquals(1, drops);
	}

	/**
	 * Sends DOWN and then UP at the same point and time, at height 50, the middle of the
	 * 100-pixel-high layout.
	 */
	private void tap(ViewEditText et, float x) {
		long t = SystemClock.uptimeMillis();
		et.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 50, 0));
		et.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 50, 0));
	}
}
