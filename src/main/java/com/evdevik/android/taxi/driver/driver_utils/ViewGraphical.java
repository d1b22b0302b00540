package com.evdevik.android.taxi.driver.driver_utils;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.LinkedList;

/**
 * The income bar chart: one bar per StatisticsMessage, in list order, labelled below with its time
 * and above with its value; the unit (e.g. "（月）") ends the x axis. It is as wide as its parent
 * lets it be and 260dp high unless told otherwise.
 */
public class ViewGraphical extends View {
	private final String unit;
	private final LinkedList<StatisticsMessage> list;
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float density;

	public ViewGraphical(Context context, AttributeSet attrs, String unit, LinkedList<StatisticsMessage> list) {
		super(context, attrs);
		this.unit = unit;
		this.list = list;
		density = getResources().getDisplayMetrics().density;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Resolves 260dp against the parent's limit: at density 2 it asks for 520px, less if the
		// parent allows less.
		setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
				resolveSize((int) (260 * density), heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		float textSize = 12 * density;
		paint.setTextSize(textSize);
		float unitWidth = paint.measureText(unit);
		float left = 8 * density;
		// Leaves room on the right for the unit text and an 8dp margin.
		float right = getWidth() - unitWidth - 8 * density;
		// Two text heights above and below hold the value labels and the time labels.
		float top = 2 * textSize;
		float bottom = getHeight() - 2 * textSize;

		// axes, with the unit at the end of the x axis
		paint.setColor(Color.GRAY);
		paint.setStrokeWidth(density);
		canvas.drawLine(left, bottom, right, bottom, paint);
		canvas.drawLine(left, top, left, bottom, paint);
		paint.setTextAlign(Paint.Align.LEFT);
		canvas.drawText(unit, right + 4 * density, bottom + textSize / 2, paint);

		if (list == null || list.isEmpty()) {
			return;
		}
		// Starting at 0 keeps negative values out of the scale; if no value is above 0, bars have
		// no height and nothing is divided by zero.
		int max = 0;
		for (StatisticsMessage m : list) {
			max = Math.max(max, m.value);
		}
		float slot = (right - left) / list.size();
		paint.setTextAlign(Paint.Align.CENTER);
		int i = 0;
		for (StatisticsMessage m : list) {
			float x = left + slot * (i++ + 0.5f);
			// Value 50 of max 200 with a 400px plot gives barTop = bottom - 100.
			float barTop = max > 0 ? bottom - (bottom - top) * Math.max(0, m.value) / max : bottom;
			paint.setColor(Color.rgb(0xFF, 0x8C, 0x00));
			// Each bar takes two thirds of its slot, leaving gaps between bars.
			canvas.drawRect(x - slot / 3, barTop, x + slot / 3, bottom, paint);
			paint.setColor(Color.DKGRAY);
			drawFitted(canvas, String.valueOf(m.value), x, barTop - textSize / 3, slot, textSize);
			drawFitted(canvas, m.time, x, bottom + textSize * 1.3f, slot, textSize);
		}
	}

	/** Draws s centred on x, its text size cut down so that it fits in width. */
	private void drawFitted(Canvas canvas, String s, float x, float y, float width, float size) {
		if (s == null) {
			return;
		}
		paint.setTextSize(size);
		float w = paint.measureText(s);
		if (w > width * 0.95f) {
			// Size 24, width 100, text 120 wide: 24 × 95 / 120 = 19.
			paint.setTextSize(size * width * 0.95f / w);
		}
		canvas.drawText(s, x, y, paint);
		// The paint is shared, so the next label starts from the full size.
		paint.setTextSize(size);
	}
}
