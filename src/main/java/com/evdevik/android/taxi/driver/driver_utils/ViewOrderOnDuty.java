package com.evdevik.android.taxi.driver.driver_utils;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.R;

/**
 * One page of the on-duty screen's order pager: two unfinished orders, one above the other
 * (R.id.layout_order_pre and R.id.layout_order_next), each with its "n/total" position, time,
 * start and end address. hideNextOrder() leaves the lower place empty on the last, odd page.
 */
public class ViewOrderOnDuty extends LinearLayout {
	private final TextView[] pre;
	private final TextView[] next;
	private final LinearLayout layoutNext;

	public ViewOrderOnDuty(Context context) {
		super(context);
		setOrientation(VERTICAL);
		LinearLayout layoutPre = new LinearLayout(context);
		pre = addOrder(layoutPre, R.id.layout_order_pre);
		layoutNext = new LinearLayout(context);
		// addOrder appends, so building pre first puts it on top.
		next = addOrder(layoutNext, R.id.layout_order_next);
	}

	/** Adds one order's block; its TextViews are position, time, start, end. */
	private TextView[] addOrder(LinearLayout layout, int id) {
		layout.setId(id);
		layout.setOrientation(VERTICAL);
		int pad = (int) (8 * getResources().getDisplayMetrics().density);
		layout.setPadding(pad, pad, pad, pad);
		layout.setClickable(true);
		TextView[] tv = new TextView[4];
		LinearLayout top = new LinearLayout(getContext());
		for (int i = 0; i < tv.length; i++) {
			tv[i] = new TextView(getContext());
			if (i < 2) {
				// Position and time split the top row equally: width 0, weight 1 each.
				top.addView(tv[i], new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
			} else {
				layout.addView(tv[i]);
			}
		}
		tv[1].setGravity(Gravity.RIGHT);
		// Index 0 puts the top row above the start and end lines added in the loop.
		layout.addView(top, 0);
		// Weight 1 gives each order block half the page height.
		addView(layout, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
		return tv;
	}

	private static String text(String label, String value) {
		// A null value shows the label alone.
		return label + (value == null ? "" : value);
	}

	public void setPreOrderPosition(String position) {
		pre[0].setText(position);
	}

	public void setPreOrderTime(String time) {
		pre[1].setText(time);
	}

	public void setPreOrderAddrStart(String addr) {
		pre[2].setText(text("起点：", addr));
	}

	public void setPreOrderAddrEnd(String addr) {
		pre[3].setText(text("终点：", addr));
	}

	public void setNextOrderPosition(String position) {
		next[0].setText(position);
	}

	public void setNextOrderTime(String time) {
		next[1].setText(time);
	}

	public void setNextOrderAddrStart(String addr) {
		next[2].setText(text("起点：", addr));
	}

	public void setNextOrderAddrEnd(String addr) {
		next[3].setText(text("终点：", addr));
	}

	public void hideNextOrder() {
		// INVISIBLE keeps the lower half empty, so the upper order keeps its size and place; GONE
		// would let it fill the page.
		layoutNext.setVisibility(INVISIBLE);
	}
}
