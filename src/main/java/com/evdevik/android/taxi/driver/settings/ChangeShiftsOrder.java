/*
 * Settings form for a shift-change order. It collects an address with live suggestions, a change
 * time and a lead time, saves them to activity.prefs and then calls runTaskSetDriverRarelyDuty(2)
 * on the Settings fragment. Each edit to the address posts a message to mHandler. The handler
 * requests Baidu suggestions for that keyword in the service's current city, and
 * suggestionListener fills etAddr's list with the results. The suggestion search is created with
 * the fragment and destroyed in onDestroy.
 */
package com.evdevik.android.taxi.driver.settings;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TimePicker;
import android.widget.Toast;

import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Addr;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditText;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditTextSuggestion;

import java.util.ArrayList;
import java.util.Timer;

public class ChangeShiftsOrder extends Fragment {
	private ActivityMain activity;
	private Settings settingsFragment = null;
	/**
	 * These defaults apply when prefs hold no saved value; the time is stored as "hour:minute".
	 */
	private final String DEFAULT_TIME_IN_ADVANCE = "25";
	private final String DEFAULT_CHANGE_SHIFT_TIME = "17:20";

	private Timer mTimer = new Timer();
	private static final int WHAT_AUTO_SUGGEST = 101;
	/**
	 * One search instance serves the fragment and is released in onDestroy.
	 */
	private SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();
	OnGetSuggestionResultListener suggestionListener = new OnGetSuggestionResultListener() {
		@Override
		public void onGetSuggestionResult(SuggestionResult res) {
			log("SUGGESTION_RESULT..."+"onGetSuggestionResult("+res+")");
			// A missing result or an empty suggestion list clears etAddr's suggestions.
			if (res==null||res.getAllSuggestions()==null) {
				etAddr.setSuggestions(null);
				return;
			}
			if (etAddr!=null) {
				ArrayList<Addr> addrList = new ArrayList<Addr>();
				for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
					log("-->"+info.city+", "+info.district+", "+info.key);
					// Each suggestion becomes an Addr built from its city, district and key.
					addrList.add(new Addr(info.city,info.district,info.key));
				}
				etAddr.setSuggestions(addrList);
			}
		}
	};
	private Handler mHandler =new Handler(){
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case WHAT_AUTO_SUGGEST:
				String keyword = (String) msg.obj;
				// A request is sent only when the activity is bound to the service, the service
				// knows the city and the keyword is non-empty; otherwise the keystroke is ignored.
				if (activity.mBound&&activity.mService.getThisCity()!=null&&!TextUtils.isEmpty(keyword)) {
					mSuggestionSearch.requestSuggestion(new SuggestionSearchOption().keyword(keyword).city(activity.mService.getThisCity()));
					etAddr.setLoading();
				}
				break;
			default:
				break;
			}
		}
	};
	private ViewEditTextSuggestion etAddr;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		// The save button depends on a Settings fragment registered under its class name as tag;
		// without one this stays null.
		settingsFragment = (Settings) getFragmentManager().findFragmentByTag(Settings.class.getName());
		mSuggestionSearch.setOnGetSuggestionResultListener(suggestionListener);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
		mSuggestionSearch.destroy();
		if (mTimer!=null) {
			mTimer.cancel();
			mTimer = null;
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.settings_change_shifts, container, false);

		etAddr = (ViewEditTextSuggestion) layout.findViewById(R.id.et_addr);
		etAddr.addOnTextChangedListener(new ViewEditTextSuggestion.OnTextChangedListener() {
			@Override
			public void onTextChanged(Editable s) {
				String keywords = s.toString();
				// Each text change is handed to mHandler as a message with the keyword in obj.
				Message msg = mHandler.obtainMessage(WHAT_AUTO_SUGGEST, keywords);
				msg.sendToTarget();
			}
		});
		String addr = activity.prefs.getString("settings_change_shifts_addr", "");
		// The stored address string is turned into display form by Utils.formatString2Addr.
		etAddr.setText(Utils.formatString2Addr(addr));

		final TimePicker tpTime = (TimePicker) layout.findViewById(R.id.timePicker1);
		tpTime.setIs24HourView(true);
		// The stored value must contain a colon: "17:20" splits into hour 17 and minute 20.
		String[] changeShiftTimeArray = activity.prefs.getString("settings_change_shifts_time", DEFAULT_CHANGE_SHIFT_TIME).split(":");
		String changeShiftHour = changeShiftTimeArray[0];
		String changeShiftMinute = changeShiftTimeArray[1];
		tpTime.setCurrentHour(Integer.parseInt(changeShiftHour));
		tpTime.setCurrentMinute(Integer.parseInt(changeShiftMinute));

		final ViewEditText etTimeInAdvance = (ViewEditText) layout.findViewById(R.id.et_time_in_advance);
		String timeInAdvance = activity.prefs.getString("settings_change_shifts_time_in_advance", DEFAULT_TIME_IN_ADVANCE);
		etTimeInAdvance.setText(timeInAdvance);

		layout.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The saved address is taken from etAddr's tag, not its visible text; an empty or
				// missing tag blocks saving.
				String addr = (String) etAddr.getTag();
				if (TextUtils.isEmpty(addr)) {
					Utils.toast(activity, "请输入换班地点！", Toast.LENGTH_SHORT);
					return;
				}
				String timeInAdvance = etTimeInAdvance.getText().toString();
				if (TextUtils.isEmpty(timeInAdvance)) {
					Utils.toast(activity, "请输入换班接单提前时间！", Toast.LENGTH_SHORT);
					return;
				}
				SharedPreferences.Editor edit = activity.prefs.edit();

				edit.putString("settings_change_shifts_addr", addr);
				// Parts are not zero-padded, so 9:05 is stored as "9:5"; parseInt reads it back
				// correctly in onCreateView.
				String changeShiftTime = tpTime.getCurrentHour()+":"+tpTime.getCurrentMinute();
				edit.putString("settings_change_shifts_time", changeShiftTime);
				edit.putString("settings_change_shifts_time_in_advance", timeInAdvance);
				// commit() writes synchronously, so the values are stored before the server task
				// starts.
				edit.commit();

				// 2 = change-shifts order
				settingsFragment.runTaskSetDriverRarelyDuty(2);
			}
		});
		return layout;
	}
	private void log(String msg) {
		Log.e(getClass().getSimpleName(), msg);
	}
}
