package com.evdevik.android.taxi.driver.driver_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Loading overlay: a spinner and "正在加载…" over the area it covers, taking the touches meant for
 * the views under it. It shows from the start and until hide(); showLoading() shows it again.
 */
public class ViewLoading extends LinearLayout {

	public ViewLoading(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		// Centres the spinner and its text in the covered area.
		setGravity(Gravity.CENTER);
		// Being clickable makes the overlay take the touches instead of the views under it.
		setClickable(true);
		addView(new ProgressBar(context));
		TextView tv = new TextView(context);
		tv.setText("正在加载…");
		addView(tv);
	}

	public void showLoading() {
		setVisibility(VISIBLE);
	}

	public void hide() {
		setVisibility(GONE);
	}
}
