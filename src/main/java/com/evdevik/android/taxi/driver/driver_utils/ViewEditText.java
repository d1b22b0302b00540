package com.evdevik.android.taxi.driver.driver_utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.EditText;

/**
 * The app's input field: a plain EditText that can also show a drop-down arrow at its right end
 * (setDropDown); a tap on the arrow calls the OnDropDownListener.
 */
public class ViewEditText extends EditText {

	public interface OnDropDownListener {
		void onDropDown();
	}

	private OnDropDownListener onDropDownListener;
	private boolean dropDown = false;

	public ViewEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/** Shows the drop-down arrow at the right end of the field. */
	public void setDropDown() {
		dropDown = true;
		Drawable[] d = getCompoundDrawables();
		Drawable arrow = getContext().getResources().getDrawable(android.R.drawable.arrow_down_float);
		// Only the right slot is replaced; the left, top and bottom drawables are kept as they
		// were.
		setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], arrow, d[3]);
	}

	public void setOnDropDownListener(OnDropDownListener l) {
		onDropDownListener = l;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The tap zone is the right compound padding, which includes the arrow's width; if the
		// right drawable is gone, taps go to the normal EditText handling.
		Drawable arrow = getCompoundDrawables()[2];
		if (dropDown && arrow != null
				&& event.getX() >= getWidth() - getCompoundPaddingRight()) {
			// the arrow takes the tap: it does not move the cursor or open the keyboard
			if (event.getAction() == MotionEvent.ACTION_UP && onDropDownListener != null) {
				// Fires once per tap, on ACTION_UP, though every event in the zone is consumed.
				onDropDownListener.onDropDown();
			}
			return true;
		}
		return super.onTouchEvent(event);
	}
}
