/*
 * Shows a guide screen whose start button and back key both lead on to ActivityMain.
 */
package com.evdevik.android.taxi.driver;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class ActivityGuide extends Activity {
	private SharedPreferences preference;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_guide);

		final Button btnStart = (Button) findViewById(R.id.btn_start);
		btnStart.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabling the button first keeps a quick second tap from opening ActivityMain
				// twice, and finish then removes the guide from the back stack.
				btnStart.setEnabled(false);
				startActivityMain();
				finish();
			}
		});
	}

	public void onBackPressed() {
		// The superclass call closes the guide, and ActivityMain is started after it, so pressing
		// back moves on instead of leaving the app.
		super.onBackPressed();
		startActivityMain();
	}

	private void startActivityMain() {
		Intent intent = new Intent(this, ActivityMain.class);
		startActivity(intent);
	}

}
