package com.evdevik.android.taxi.driver.driver_utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

/**
 * A drawer that slides down from the top. Its first child is the handle, its second the content;
 * open, the content hangs from the top with the handle under it; closed, only the handle shows at
 * the top. Drag the handle down to open, up to close, or tap it to switch. Touches outside the
 * handle and the content pass to the views under the drawer.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {

	public interface OnDrawerOpenListener {
		void onDrawerOpened();
	}

	public interface OnDrawerCloseListener {
		void onDrawerClosed();
	}

	private OnDrawerOpenListener onDrawerOpenListener;
	private OnDrawerCloseListener onDrawerCloseListener;
	private boolean opened = false;
	private boolean tracking = false;
	private float downY;
	private int downTop;
	private final int touchSlop;

	public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setOnDrawerOpenListener(OnDrawerOpenListener l) {
		onDrawerOpenListener = l;
	}

	public void setOnDrawerCloseListener(OnDrawerCloseListener l) {
		onDrawerCloseListener = l;
	}

	public boolean isOpened() {
		return opened;
	}

	public void open() {
		setOpened(true);
	}

	private void setOpened(boolean open) {
		boolean changed = opened != open;
		opened = open;
		requestLayout();
		invalidate();
		if (changed && open && onDrawerOpenListener != null) {
			onDrawerOpenListener.onDrawerOpened();
		} else if (changed && !open && onDrawerCloseListener != null) {
			onDrawerCloseListener.onDrawerClosed();
		}
	}

	private View handle() {
		return getChildAt(0);
	}

	private View content() {
		return getChildAt(1);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		measureChild(handle(), widthMeasureSpec, heightMeasureSpec);
		int contentHeight = Math.max(0, height - handle().getMeasuredHeight());
		content().measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
				MeasureSpec.makeMeasureSpec(contentHeight, MeasureSpec.EXACTLY));
		setMeasuredDimension(width, height);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		layoutAt(opened ? content().getMeasuredHeight() : 0);
	}

	/** Puts the handle's top edge at y, the content just above it. */
	private void layoutAt(int y) {
		View handle = handle();
		View content = content();
		int width = getWidth();
		int handleLeft = (width - handle.getMeasuredWidth()) / 2;
		content.layout(0, y - content.getMeasuredHeight(), width, y);
		handle.layout(handleLeft, y, handleLeft + handle.getMeasuredWidth(), y + handle.getMeasuredHeight());
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return ev.getAction() == MotionEvent.ACTION_DOWN && onHandle(ev);
	}

	private boolean onHandle(MotionEvent ev) {
		View handle = handle();
		return ev.getY() >= handle.getTop() && ev.getY() < handle.getBottom()
				&& ev.getX() >= handle.getLeft() && ev.getX() < handle.getRight();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (!onHandle(ev)) {
				return false;
			}
			tracking = true;
			downY = ev.getY();
			downTop = handle().getTop();
			return true;
		case MotionEvent.ACTION_MOVE:
			if (tracking) {
				int y = Math.max(0, Math.min(content().getMeasuredHeight(), downTop + (int) (ev.getY() - downY)));
				layoutAt(y);
				invalidate();
			}
			return tracking;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (!tracking) {
				return false;
			}
			tracking = false;
			if (ev.getAction() == MotionEvent.ACTION_UP && Math.abs(ev.getY() - downY) < touchSlop) {
				setOpened(!opened);
			} else {
				setOpened(handle().getTop() > content().getMeasuredHeight() / 2);
			}
			return true;
		}
		return false;
	}
}
