/*
 * A static help screen: creating its view sets the activity title to the question and inflates a
 * fixed layout, with no data or listeners.
 */
package com.evdevik.android.taxi.driver.user_center;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.evdevik.android.taxi.driver.R;

/**
 * 我如何升值：信誉等级怎样提高（由“我的信誉”打开）
 */
public class HowToUpgrade extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		getActivity().setTitle("我如何升值？");
		return inflater.inflate(R.layout.user_center_how_to_upgrade, container, false);
	}
}
