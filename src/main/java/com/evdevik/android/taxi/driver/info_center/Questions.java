/*
 * Lists questions with their date, time, content and an answered or unanswered label. Tapping a
 * row opens a dialog showing the question's full timestamp and text. The rows and the dialog read
 * the same Question objects. Only unanswered rows are enabled, so only they can open the dialog.
 * The last dialog shown is kept in a field, so onDestroy can dismiss it.
 */
package com.evdevik.android.taxi.driver.info_center;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;

import java.util.ArrayList;

public class Questions extends Fragment {

	private ActivityMain activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		// Sample data, one entry for each answer state; all three share one timestamp.
		listQuestion.add(new Question(1411402488537L, "深南大道是否堵车？", ANSWER_TYPE_NOT_ANSWERED));
		listQuestion.add(new Question(1411402488537L, "是否接到开会通知？", ANSWER_TYPE_YES));
		listQuestion.add(new Question(1411402488537L, "昨天的小偷抓到没？", ANSWER_TYPE_NO));
	}

	static class ViewHolder {
		public TextView tvDate, tvContent, tvTime, tvType;
	}

	/**
	 * The display only tells NOT_ANSWERED apart from anything else: YES and NO both get the
	 * answered label and the green colour.
	 */
	private static final int ANSWER_TYPE_NOT_ANSWERED = 0;// 未回答
	private static final int ANSWER_TYPE_YES = 1;
	private static final int ANSWER_TYPE_NO = 2;

	class Question {
		public long time;
		public String content;
		/**
		 * The default is overwritten by the constructor; it only applies to code that builds a
		 * Question some other way.
		 */
		public int answer = ANSWER_TYPE_NOT_ANSWERED;

		public Question(long time, String content, int answer) {
			this.time = time;
			this.content = content;
			this.answer = answer;
		}
	}

	private ArrayList<Question> listQuestion = new ArrayList<Question>();

	class MyAdapter extends BaseAdapter {

		LayoutInflater mInflater;

		public MyAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return listQuestion.size();
		}

		@Override
		public Object getItem(int position) {
			return listQuestion.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Inflates and looks up the four text views once per new row; recycled rows get their
			// holder back from the tag.
			ViewHolder holder = null;
			if (convertView == null) {
				convertView = mInflater.inflate(
						R.layout.item_info_center_questions, null);
				holder = new ViewHolder();
				holder.tvDate = (TextView) convertView
						.findViewById(R.id.tv_order_status);
				holder.tvContent = (TextView) convertView
						.findViewById(R.id.tv_context);
				holder.tvTime = (TextView) convertView
						.findViewById(R.id.tv_time);
				holder.tvType = (TextView) convertView
						.findViewById(R.id.tv_type);

				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// Final so the click listener below can capture this row's question.
			final Question question = listQuestion.get(position);
			Time time = new Time();
			time.set(question.time);
			holder.tvDate.setText(time.format("%Y年%m月%d日"));
			holder.tvTime.setText(time.format("%H:%M"));
			holder.tvContent.setText(question.content);
			// Orange text with the unanswered label for state 0, green with the answered label
			// otherwise; both are reset on every bind, so a recycled row never keeps the previous
			// row's colours.
			holder.tvType.setText(question.answer == ANSWER_TYPE_NOT_ANSWERED ? "未回答"
					: "已回答");
			holder.tvType.setTextColor(Color
					.parseColor(question.answer == ANSWER_TYPE_NOT_ANSWERED ? "#FF9900"
							: "#66cc33"));

			// A disabled view doesn't fire its click listener, so answered rows stay on screen but
			// can't open the dialog.
			if (question.answer == ANSWER_TYPE_NOT_ANSWERED) {
				convertView.setEnabled(true);
			} else {
				convertView.setEnabled(false);
			}

			// A new listener per bind, so a recycled row always opens the question it currently
			// shows.
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					showDialog(question);
				}
			});

			return convertView;
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater,
			@Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.listview, null);
		ListView listView = (ListView) view.findViewById(R.id.listview);
		listView.setAdapter(new MyAdapter(getActivity()));
		return view;
	}

	/**
	 * Holds the most recent dialog. The button listeners read this field when clicked, and
	 * onDestroy dismisses whatever it holds.
	 */
	private AlertDialog dialog;

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}

	}

	/**
	 * 弹出对话框
	 */
	@SuppressLint("NewApi")
	private void showDialog(final Question question) {

		// Returns with no dialog if the fragment is no longer attached to an activity.
		if (getActivity() == null) {
			return;
		}

		// Uses the light device-default theme on API 14 and up, and the builder's default theme
		// below that.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			dialog = new AlertDialog.Builder(activity,
					AlertDialog.THEME_DEVICE_DEFAULT_LIGHT).create();
		} else {
			dialog = new AlertDialog.Builder(activity).create();
		}

		View layout = getActivity().getLayoutInflater().inflate(
				R.layout.dialog_layout, null);

		ImageButton ibtnClose = (ImageButton) layout
				.findViewById(R.id.ibtn_close);
		ibtnClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		TextView tvTime = (TextView) layout.findViewById(R.id.tv_time);
		Time time = new Time();
		time.set(question.time);
		// Shows the full date and time with seconds, unlike the list row, which shows date and
		// minutes separately.
		tvTime.setText(time.format("%Y-%m-%d %H:%M:%S"));
		tvTime.setVisibility(View.VISIBLE);

		TextView tvQuestion = (TextView) layout.findViewById(R.id.tv_question);
		tvQuestion.setText(question.content);

		// Confirm and cancel both just dismiss the dialog; neither changes question.answer.
		layout.findViewById(R.id.btn_enter).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		layout.findViewById(R.id.btn_cancel).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						dialog.dismiss();
					}
				});
		dialog.setView(layout);
		dialog.show();
		// Sizes the window to 80% of the screen width and its content's height, e.g. 1080 px wide
		// gives an 864 px dialog.
		dialog.getWindow()
				.setLayout(
						(int) (activity.mDisplayMetrics.widthPixels * 0.8f),
						ViewGroup.LayoutParams.WRAP_CONTENT);
	}

}
