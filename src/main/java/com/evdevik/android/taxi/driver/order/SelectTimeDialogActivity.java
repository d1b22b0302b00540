/*
 * A dialog-style screen with a date picker and a 24-hour time picker. Enter joins both into one
 * Calendar and returns it formatted. Cancel finishes without setting a result.
 */
package com.evdevik.android.taxi.driver.order;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;
import android.widget.TimePicker;

import com.evdevik.android.taxi.driver.R;

import java.text.SimpleDateFormat;
import java.util.Calendar;

/**
 * 选择出发时间：a date from today on and a time of day, handed back to NewOrderPinche as
 * "reservetime" in "yyyy-MM-dd HH:mm".
 */
public class SelectTimeDialogActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.select_time_dialog);
		final DatePicker datePicker = (DatePicker) findViewById(R.id.datePicker);
		final TimePicker timePicker = (TimePicker) findViewById(R.id.timePicker);
		// The minimum is set one second before now, so today is still a valid choice.
		datePicker.setMinDate(System.currentTimeMillis() - 1000);
		timePicker.setIs24HourView(true);

		findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		findViewById(R.id.btn_enter).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Calendar time = Calendar.getInstance();
				// Both DatePicker and Calendar count months from 0, so no shift is needed. Seconds
				// left over from now are dropped by the pattern, e.g. year 2099, month 0, day 2,
				// 9:05 gives "2099-01-02 09:05".
				time.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
						timePicker.getCurrentHour(), timePicker.getCurrentMinute());
				Intent data = new Intent();
				data.putExtra("reservetime", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(time.getTime()));
				setResult(RESULT_OK, data);
				finish();
			}
		});
	}
}
