package com.evdevik.android.taxi.driver.driver_utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PullDownListViewTest {
	private final PullDownListView view = new PullDownListView(RuntimeEnvironment.getApplication(), null);
	private int refreshes, loads;

	private ListAdapter setItems() {
		view.mListView.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(),
				android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		return view.mListView.getAdapter();
	}

	@Test
	public void itemAtPositionIsRowPositionMinusOne() {
		ListAdapter adapter = setItems();
		// One header row, so an item's adapter position is its index plus one; "a" is 1 and "b" is
		// 2.
		assertEquals(1, view.mListView.getHeaderViewsCount());
		assertEquals("a", adapter.getItem(1));
		assertEquals("b", adapter.getItem(2));
		// neither the header (-1) nor the footer (size) reaches an item click
		assertFalse(adapter.isEnabled(0));
		assertFalse(adapter.isEnabled(adapter.getCount() - 1));
	}

	@Test
	public void pullAndFooterCallTheListenerOnceUntilComplete() {
		view.setRefreshListioner(new PullDownListView.OnRefreshListioner() {
			public void onRefresh() {
				refreshes++;
			}

			public void onLoadMore() {
				loads++;
			}
		});
		// A 400-pixel pull down, released, refreshes exactly once.
		touch(MotionEvent.ACTION_DOWN, 0);
		touch(MotionEvent.ACTION_MOVE, 400);
		touch(MotionEvent.ACTION_UP, 400);
		assertEquals(1, refreshes);

		ListAdapter adapter = setItems();
		View footer = adapter.getView(adapter.getCount() - 1, null, view.mListView);
		footer.performClick();
		// A second click while a load is under way is ignored.
		footer.performClick();
		assertEquals(1, loads);
		// Re-arms the footer, so the next click loads again.
		view.onLoadMoreComplete();
		footer.performClick();
		assertEquals(2, loads);
	}

	private void touch(int action, float y) {
		long t = SystemClock.uptimeMillis();
		view.mListView.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 10, y, 0));
	}
}
