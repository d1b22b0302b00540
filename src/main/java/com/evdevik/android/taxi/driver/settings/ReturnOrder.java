/*
 * A settings screen where the driver sets a return-trip address and a radius, both kept in the
 * activity's shared preferences. Each edit of the address field posts a message to mHandler, which
 * asks the Baidu suggestion search for matches in the service's current city. suggestionListener
 * turns the results into Addr items for the field's dropdown. Saving requires the field to report
 * valid text, stores the field's tag and the seek bar progress, then asks the Settings fragment to
 * tell the server. onCreate must run before onCreateView, because it sets activity and registers
 * the listener.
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
import android.widget.SeekBar;
import android.widget.Toast;

import com.baidu.mapapi.search.sug.OnGetSuggestionResultListener;
import com.baidu.mapapi.search.sug.SuggestionResult;
import com.baidu.mapapi.search.sug.SuggestionSearch;
import com.baidu.mapapi.search.sug.SuggestionSearchOption;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Addr;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.driver_utils.ViewEditTextSuggestion;

import java.util.ArrayList;
import java.util.Timer;

/**
 * 回程单设置
 */
public class ReturnOrder extends Fragment {
    /**
     * Message code sent from the text-change callback to mHandler; handleMessage acts on no other
     * value.
     */
    private final static int WHAT_AUTO_SUGGEST = 101;

    private ActivityMain activity;
    /**
     * Found in onCreate by its class-name tag in the same fragment manager; the save button calls
     * it, so without that fragment registered under the tag this stays null.
     */
    private Settings settingsFragment = null;
    // 搜索建议
    private ViewEditTextSuggestion etAddr;
    private Timer mTimer = new Timer();
    /**
     * Created when the fragment is constructed, given its listener in onCreate and released in
     * onDestroy.
     */
    private SuggestionSearch mSuggestionSearch = SuggestionSearch.newInstance();
    /**
     * Runs when a suggestion request returns. A null result or null suggestion list clears the
     * dropdown; otherwise each SuggestionInfo becomes an Addr(city, district, key), in the order
     * the search returned them.
     */
    OnGetSuggestionResultListener suggestionListener = new OnGetSuggestionResultListener() {
        public void onGetSuggestionResult(SuggestionResult res) {
            log("SUGGESTION_RESULT...onGetSuggestionResult(" + res + ")");
            // 如果获取不到搜索结果
            if (res == null || res.getAllSuggestions() == null) {
                etAddr.setSuggestions(null);
                return;
            }

            if (etAddr != null) {
                ArrayList<Addr> addrList = new ArrayList<Addr>();
                for (SuggestionResult.SuggestionInfo info : res.getAllSuggestions()) {
                    log("-->" + info.city + ", " + info.district + ", " + info.key);
                    addrList.add(new Addr(info.city, info.district, info.key));
                }
                etAddr.setSuggestions(addrList);
            }
        }
    };
    // text changed
    private Handler mHandler = new Handler() {
        public void handleMessage(final Message msg) {
            log("handleMessage(" + msg + ")");
            switch (msg.what) {
                case WHAT_AUTO_SUGGEST: {
                    final String keyword = (String) msg.obj;
                    // No request goes out when the activity is not bound to its service, the
                    // service has no current city, or the keyword is empty; clearing the field
                    // sends "" and nothing is searched. setLoading is called only when a request
                    // is actually made.
                    if (activity.mBound && activity.mService.getThisCity() != null && !TextUtils.isEmpty(keyword)) {
                        mSuggestionSearch.requestSuggestion((new SuggestionSearchOption())
                                .keyword(keyword)
                                .city(activity.mService.getThisCity()));
                        etAddr.setLoading();
                    }
                } break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        activity = (ActivityMain) getActivity();
        settingsFragment = (Settings) getFragmentManager().findFragmentByTag(Settings.class.getName());

        // 注册搜索回调
        mSuggestionSearch.setOnGetSuggestionResultListener(suggestionListener);
    }

    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View layout = inflater.inflate(R.layout.settings_return, container, false);

        // 获取保存的返程单设置
        final String returnAddr = activity.prefs.getString("settings_return_addr", "");

        // 返程单地址
        etAddr = (ViewEditTextSuggestion) layout.findViewById(R.id.et_addr);
        // Every text change becomes one message, including the setText just below, so restoring
        // the saved address can also start a suggestion request.
        etAddr.addOnTextChangedListener(new ViewEditTextSuggestion.OnTextChangedListener() {
            @Override
            public void onTextChanged(Editable s) {
                String keywords = s.toString();
                // The keyword travels as the message's obj and is handled on the looper of the
                // thread that constructed this fragment.
                Message msg = mHandler.obtainMessage(WHAT_AUTO_SUGGEST, keywords);
                msg.sendToTarget();
            }
        });
        // Utils turns the stored string into the text shown; with nothing saved, the stored value
        // is the empty default.
        etAddr.setText(Utils.formatString2Addr(returnAddr));
        // 返程单半径
        final SeekBar sbRadius = (SeekBar) layout.findViewById(R.id.seekBar1);
        // The radius is stored as the raw seek bar progress, default 0, and written back on save
        // without any conversion.
        int seekBarProgress = activity.prefs.getInt("settings_return_radius", 0);
        sbRadius.setProgress(seekBarProgress);
        // The callbacks do nothing; progress is read only when the user saves.
        sbRadius.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {}
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {}
        });

        layout.findViewById(R.id.btn_save).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 输入的信息格式正确才允许保存
                if (!etAddr.isTextValid()) {
                    Utils.toast(activity, "请输入有效的返程地址！", Toast.LENGTH_SHORT);
                    return;
                }
                // The address saved is the field's tag, not its visible text; the isTextValid
                // check above is the only gate before it is read.
                String addr = (String) etAddr.getTag();

                SharedPreferences.Editor edit = activity.prefs.edit();
                edit.putString("settings_return_addr", addr);
                edit.putInt("settings_return_radius", sbRadius.getProgress());
                // commit writes synchronously, so the preferences already hold the new values when
                // the server update is started.
                edit.commit();

                // 通知服务器
                settingsFragment.runTaskSetDriverRarelyDuty(1);
            }
        });

        return layout;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases the search instance created with this fragment.
        mSuggestionSearch.destroy();
        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }
    }

    /**
     * Debug log tagged with the class's simple name.
     */
    private void log(final String msg) {
        Log.d(getClass().getSimpleName(), msg);
    }
}
