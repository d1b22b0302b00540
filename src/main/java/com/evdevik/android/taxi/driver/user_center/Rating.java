/*
 * Shows the driver's reputation screen. onCreate caches the hosting ActivityMain, and onCreateView
 * binds the views and starts TaskQueryRating. That task builds a GET request from the company and
 * driver IDs held in the activity's preferences and shows a cancelable progress dialog while it
 * runs. The reply is fetched off the UI thread. Back on the UI thread, the Result code is turned
 * into a toast or, on "OK", used to fill the star bar, level text, rank, progress bar and a
 * two-colour count from the Msg object. The dialog and the task are fields, so canceling the
 * dialog or destroying the fragment can stop the request.
 */
package com.evdevik.android.taxi.driver.user_center;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating extends Fragment{
	private ActivityMain activity;
	/**
	 * Set while a query is running and set back to null when dismissed, so onPostExecute and
	 * onDestroy never dismiss it twice.
	 */
	private ProgressDialog mProgressDialog;
	private TaskQueryRating mTaskQueryRating;
	
	private RatingBar ratingStar;
	private TextView tvCurrentStar;
	private ProgressBar progressBar;
	private TextView tvCountMore2Upgrade;
	private TextView tvRank;
	private TextView tvProgress;
	
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.user_center_rating, container, false);
		
		ratingStar = (RatingBar) layout.findViewById(R.id.ratingBar1);
		tvCurrentStar = (TextView) layout.findViewById(R.id.tv_current_rating);
		progressBar = (ProgressBar) layout.findViewById(R.id.progressBar1);
		tvCountMore2Upgrade = (TextView) layout.findViewById(R.id.tv_count_more_to_upgrade);
		tvRank = (TextView) layout.findViewById(R.id.tv_rank);
		tvProgress = (TextView) layout.findViewById(R.id.tv_progress);
		
		//我如何升值？
		layout.findViewById(R.id.btn_how_to_upgrade).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				activity.addFragment(new HowToUpgrade());
			}
		});
		
		//获取服务器数据
		mTaskQueryRating = new TaskQueryRating();
		// The task reads activity, which is set in onCreate; the fragment lifecycle calls onCreate
		// before onCreateView, so it is non-null here.
		mTaskQueryRating.execute();
		
		return layout;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.activity = (ActivityMain) getActivity();
	}
	
	private class TaskQueryRating extends AsyncTask<Void, Integer, JSONObject> {
		@Override
		protected JSONObject doInBackground(Void... params) {
			// Calling publishProgress from the worker thread makes onProgressUpdate run on the UI
			// thread, which is how the progress dialog appears as the request begins.
			publishProgress(1);
			
			// Both IDs default to empty strings, in which case they are still appended to the
			// query as empty parameter values.
			String companyId = activity.prefs.getString("register_company_id", "");
			String driverId = activity.prefs.getString("driver_unique_code", "");
			String url = "https://dispatch.example/?module=Driver&action=GetDriverReputation&driverID=" + driverId + "&companyID=" + companyId;
			JSONObject result = Utils.doHttpsGet(activity, url);
			return result;
		}
		@Override
		protected void onProgressUpdate(Integer... values) {
			// The dialog is cancelable, so the back key fires the listener, which calls
			// cancel(true); a cancelled AsyncTask skips onPostExecute.
			mProgressDialog = ProgressDialog.show(activity, null, "正在获取数据，请稍候…",
	                false, true, new DialogInterface.OnCancelListener() {
	                    @Override
	                    public void onCancel(DialogInterface dialog) {
	                    	if(mTaskQueryRating != null){
	                    		mTaskQueryRating.cancel(true);
	                    	}
	                    }
	                });
		}
		@Override
		protected void onPostExecute(JSONObject result) {
			if(mProgressDialog != null){
				mProgressDialog.dismiss();
				mProgressDialog = null;
			}
			
			// Stays null when the reply has no Result key; TextUtils.isEmpty treats null as empty,
			// so that case ends in the server-error toast.
			String resultCode = null;
			try {
				resultCode = result.getString("Result");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			if(TextUtils.isEmpty(resultCode) 
					|| TextUtils.equals(resultCode, "server_error")){
				Utils.toastServerError(activity);
			}else if(TextUtils.equals(resultCode, "network_error")){
				Utils.toastNetworkError(activity);
			}else if(TextUtils.equals(resultCode, "OK")){
				try {
					JSONObject msg = result.getJSONObject("Msg");
					int progress = msg.getInt("Integral");
					int target = msg.getInt("Target");//达到星级的临界点。
					//已获得的评价数，及完成该星级需要的评价数
					if(progress>=80){
						tvCountMore2Upgrade.setText("您已是最高信誉等级");
					}else{
						tvCountMore2Upgrade.setText("再获" + (target - progress) + "个好评即可升级");
					}
					
					String ranking = msg.getString("Ranking");
					tvRank.setText(ranking);
					
					String driverStar = msg.getString("Star");
					// Defaults to 1 when Star is not a number, so the bar still shows one star.
					int star = 1;
					try{
						star = Integer.parseInt(driverStar);
					}catch(Exception e){
						e.printStackTrace();
					}
					ratingStar.setNumStars(star);
					
					// Values outside 1 to 5 keep the default 一 in the level label, while the bar
					// still uses the raw star count.
					String numStr="一";
					if(star == 1){
						numStr = "一";
					}else if(star == 2){
						numStr = "二";
					}else if(star == 3){
						numStr = "三";
					}else if(star == 4){
						numStr = "四";
					}else if(star == 5){
						numStr = "五";
					}
					
					String progressStr = progress + "/" + target;
					progressBar.setProgress(progress);
					progressBar.setMax(target);
					tvCurrentStar.setText("当前等级：" + numStr + "星");
					
					// 带颜色的文字：已获评价数与 "/目标数" 分别着色
					SpannableStringBuilder  spannable = new SpannableStringBuilder(progressStr);
					ForegroundColorSpan span = new ForegroundColorSpan(Color.parseColor("#A77A00"));
					spannable.setSpan(span, 0, (progress + "").length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
					ForegroundColorSpan span1 = new ForegroundColorSpan(Color.parseColor("#ffffff"));
					spannable.setSpan(span1, progressStr.indexOf("/"), progressStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);   
					tvProgress.setText(spannable);  
				} catch (Exception e) {
					e.printStackTrace();
					Utils.toastServerError(activity);
				}
			}else{
				// Any other Result string is shown to the driver verbatim.
				Utils.toast(activity, resultCode, Toast.LENGTH_LONG);
			}
		}
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Dismissing the dialog and canceling the task here stops a late onPostExecute from
		// touching the views of a destroyed fragment.
		if(mProgressDialog != null){
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		if(mTaskQueryRating != null){
			mTaskQueryRating.cancel(true);
			mTaskQueryRating = null;
		}
	}

	private void log(String msg){
		Log.e(getClass().getSimpleName(), msg);
	}
}
