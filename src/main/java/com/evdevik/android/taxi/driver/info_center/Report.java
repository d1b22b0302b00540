/*
 * Shows the report page, whose button opens the lost-property report (ReportMissings) through the
 * activity's addFragment.
 */
package com.evdevik.android.taxi.driver.info_center;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;

public class Report extends Fragment {

	private ActivityMain activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Cached so the click listener can call addFragment on the hosting ActivityMain.
		activity = (ActivityMain) getActivity();
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.info_center_report, null);

		layout.findViewById(R.id.btn_passenger_stuff_missings)
				.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// A new ReportMissings is built on each tap.
						activity.addFragment(new ReportMissings());
					}
				});
		return layout;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

}
