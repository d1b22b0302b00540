/*
 * Binds a list of chat messages to list rows and plays their voice clips. getView shows each
 * message as an incoming or outgoing bubble, as text or voice, and hides the date header when a
 * message follows the previous one within a minute. Outgoing rows also show their send status.
 * Tapping a voice bubble calls playSound, which uses the MediaPlayer field of the hosting
 * ActivityFormClient. It also starts a Timer that posts a frame message every 250 ms to a Handler,
 * and handleMessage cycles a speaker icon through three images. playingHolder, playingUrl,
 * timerTask and flickerCount are shared by the click handlers, the timer thread and the Handler;
 * handleMessage draws frames only while playingUrl is non-null.
 */
package com.evdevik.android.taxi.driver.im;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AdapterMsg extends BaseAdapter implements Handler.Callback {

	/**
	 * Direction codes passed to playSound and startFlicker; startFlicker only tests for IN_COMMING
	 * and animates any other value as outgoing.
	 */
	public static final String IN_COMMING = "1";
	public static final String OUT_GOING = "2";

	/**
	 * getView compares Msg.getFrom against FROM_IN; any other value, including FROM_OUT, is
	 * rendered as an outgoing bubble.
	 */
	public static final String FROM_IN = "IN";
	public static final String FROM_OUT = "OUT";

	public static final String MSG_TYPE_TEXT = "1";
	public static final String MSG_TYPE_VOICE = "2";

	public static final String USER_TYPE_PASSENGER = "1";
	public static final String USER_TYPE_DRIVER = "2";

	public static final String UN_READ_TRUE = "1";
	public static final String UN_READ_FALSE = "2";

	public static final String MY_USER_TYPE = "1";// 我的类型,乘客还是司机

	/**
	 * Message.what codes that tell handleMessage whether to animate the incoming or the outgoing
	 * speaker icon.
	 */
	private static final int MSG_IN_COMING = 1;
	private static final int MSG_OUT_GOING = 2;

	/**
	 * The constructor replaces this empty default with the caller's list reference, so getView
	 * always reads the caller's current list contents.
	 */
	private List<Msg> listMsg = new ArrayList<Msg>();

	/**
	 * Send status codes for outgoing messages: getView shows a spinner for SENDING, no marker for
	 * SEND_SUC or null, and the failure icon for any other value.
	 */
	public static class MSG_STATUS {
		public static final String SENDING = "1";// 正在发送
		public static final String SEND_SUC = "2";// 发送成功
		public static final String SEND_ERROR = "3";// 发送失败
	}

	// 播放动画
	int flickerCount;
	/**
	 * The task driving the current animation; stopFlicker cancels it, and playSound calls
	 * stopFlicker before starting a new one.
	 */
	TimerTask timerTask;
	Handler handler;

	/**
	 * Caches one row's child views and is stored as the row's tag, so recycled rows skip
	 * findViewById. Every row holds both the incoming and the outgoing layouts, and getView
	 * toggles their visibility.
	 */
	static class ViewHolder {
		public TextView dateView;
		public ImageView imageViewIncoming;
		public ImageView imageViewOutgoing;
		public LinearLayout msgIncoming;
		public LinearLayout msgOutgoing;
		public TextView msgTxtIncoming;
		public TextView msgTxtOutgoing;
		public LinearLayout msgVoiceIncoming;
		public LinearLayout msgVoiceOutgoing;
		public ImageView msgVoiceIncomingPlaying;
		public ImageView msgVoiceOutgoingPlaying;
		public ImageView unReadIncoming;
		public ImageView ivMsgOutgoingSendFail;
		public ProgressBar pbMsgOutgoingSending;
	}

	private Drawable drawableInComing;
	private Drawable drawableOutGoing;

	private LayoutInflater inflater;
	private Context context;
	/**
	 * The application object; tapping an incoming voice row clears the unread flag in its listMsg.
	 */
	private DriverApp myApp;

	public AdapterMsg(Context context, List<Msg> listMsg,
			Drawable drawableInComing, Drawable drawableOutGoing) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);

		this.listMsg = listMsg;
		this.drawableInComing = drawableInComing;
		this.drawableOutGoing = drawableOutGoing;
		// Handler(Callback) binds to the constructing thread's Looper, so frames reach
		// handleMessage on that thread while the timer itself runs on a background thread.
		this.handler = new Handler(this);
		myApp = (DriverApp) context.getApplicationContext();
	}

	public int getCount() {
		return listMsg.size();
	}

	public Object getItem(int position) {
		return listMsg.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Reuses convertView when one is given. Every visibility is set explicitly on each call, so a
	 * recycled row carries no state over from its previous message.
	 */
	public View getView(final int position, View convertView, ViewGroup parent) {

		final ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();

			// Inflated with a null parent; the holder is attached as the tag below.
			convertView = inflater.inflate(R.layout.formclient_chat, null);

			holder.dateView = (TextView) convertView
					.findViewById(R.id.formclient_row_date);

			holder.msgIncoming = (LinearLayout) convertView
					.findViewById(R.id.incoming_msg);
			holder.imageViewIncoming = (ImageView) convertView
					.findViewById(R.id.incoming_msg_image);
			holder.imageViewOutgoing = (ImageView) convertView
					.findViewById(R.id.outgoing_msg_image);
			holder.msgTxtIncoming = (TextView) convertView
					.findViewById(R.id.incoming_msg_txt);

			holder.msgOutgoing = (LinearLayout) convertView
					.findViewById(R.id.outgoing_msg);
			holder.msgTxtOutgoing = (TextView) convertView
					.findViewById(R.id.outgoing_msg_txt);

			holder.msgVoiceIncoming = (LinearLayout) convertView
					.findViewById(R.id.incoming_msg_voice);
			holder.msgVoiceOutgoing = (LinearLayout) convertView
					.findViewById(R.id.outgoing_msg_voice);

			holder.msgVoiceIncomingPlaying = (ImageView) convertView
					.findViewById(R.id.incoming_msg_voice_playing);
			holder.msgVoiceOutgoingPlaying = (ImageView) convertView
					.findViewById(R.id.outgoing_msg_voice_playing);

			holder.unReadIncoming = (ImageView) convertView
					.findViewById(R.id.incoming_msg_voice_unread);

			holder.ivMsgOutgoingSendFail = (ImageView) convertView
					.findViewById(R.id.iv_outgoing_voice_fail);

			holder.pbMsgOutgoingSending = (ProgressBar) convertView
					.findViewById(R.id.pb_outgoing_voice_sending);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		holder.dateView.setText(listMsg.get(position).getDate());

		if (listMsg.get(position).getFrom().equals(FROM_IN)) {

			// strTimeLong must hold milliseconds as decimal digits, because Long.parseLong throws
			// otherwise. For example, a previous time of 1000000 and a current time of 1030000
			// give 30000, which is under 60000, so the date is hidden; 1070000 gives 70000, so it
			// shows. Position 0 always shows its date.
			if (position > 0
					&& (Long.parseLong(listMsg.get(position).getStrTimeLong()) - Long.parseLong(listMsg
							.get(position - 1).getStrTimeLong())) < 60000) {
				holder.dateView.setVisibility(View.GONE);
			} else {
				holder.dateView.setVisibility(View.VISIBLE);
			}

			holder.imageViewIncoming.setImageDrawable(drawableInComing);
			holder.msgIncoming.setVisibility(View.VISIBLE);
			holder.msgOutgoing.setVisibility(View.GONE);

			// isVoice and isUnRead return Boolean objects that are unboxed here, so they must not
			// be null for incoming rows.
			if (listMsg.get(position).isVoice()) {

				if (listMsg.get(position).isUnRead()) {
					holder.unReadIncoming.setVisibility(View.VISIBLE);
				} else
					holder.unReadIncoming.setVisibility(View.GONE);

				// The listener is replaced on every bind because rows are recycled. It clears the
				// unread flag in the application's list at the same index, so that list must be in
				// the same order as this adapter's list.
				holder.msgVoiceIncoming.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								playSound(listMsg.get(position).getMsg(),IN_COMMING,holder);
								holder.unReadIncoming.setVisibility(View.GONE);
								myApp.listMsg.get(position).setUnRead(false);
							}
						});

				holder.msgTxtIncoming.setVisibility(View.GONE);
				holder.msgVoiceIncoming.setVisibility(View.VISIBLE);

			} else {
				holder.msgTxtIncoming.setText(listMsg.get(position).getMsg());
				holder.msgTxtIncoming.setVisibility(View.VISIBLE);
				holder.msgVoiceIncoming.setVisibility(View.GONE);
			}
		} else {
			// Outgoing rows use the same one-minute rule for hiding the date.
			if (position > 0
					&& (Long.parseLong(listMsg.get(position).getStrTimeLong()) - Long.parseLong(listMsg
							.get(position - 1).getStrTimeLong())) < 60000) {
				holder.dateView.setVisibility(View.GONE);
			} else {
				holder.dateView.setVisibility(View.VISIBLE);
			}

			holder.imageViewOutgoing.setImageDrawable(drawableOutGoing);
			holder.msgIncoming.setVisibility(View.GONE);
			holder.msgOutgoing.setVisibility(View.VISIBLE);

			// Outgoing voice rows have no unread marker; a tap only plays the clip.
			if (listMsg.get(position).isVoice()) {
				holder.msgVoiceOutgoing
						.setOnClickListener(new View.OnClickListener() {
							public void onClick(View v) {
								playSound(listMsg.get(position).getMsg(),OUT_GOING,holder);
							}
						});
				holder.msgTxtOutgoing.setVisibility(View.GONE);
				holder.msgVoiceOutgoing.setVisibility(View.VISIBLE);

			} else {

				holder.msgTxtOutgoing.setText(listMsg.get(position).getMsg());
				holder.msgTxtOutgoing.setVisibility(View.VISIBLE);
				holder.msgVoiceOutgoing.setVisibility(View.GONE);

			}

			// A status of null counts as sent, so messages built without a status show neither the
			// spinner nor the failure icon.
			if (listMsg.get(position).getStatus() == null
					|| listMsg.get(position).getStatus().equals(MSG_STATUS.SEND_SUC)) {
				holder.pbMsgOutgoingSending.setVisibility(View.GONE);
				holder.ivMsgOutgoingSendFail.setVisibility(View.GONE);
			} else if (listMsg.get(position).getStatus().equals(MSG_STATUS.SENDING)) {
				holder.pbMsgOutgoingSending.setVisibility(View.VISIBLE);
				holder.ivMsgOutgoingSendFail.setVisibility(View.GONE);
			} else {
				holder.pbMsgOutgoingSending.setVisibility(View.GONE);
				holder.ivMsgOutgoingSendFail.setVisibility(View.VISIBLE);
			}
		}

		return convertView;
	}

	/**
	 * The row whose icon is animating, so a later tap can reset that icon first.
	 */
	private ViewHolder playingHolder;
	/**
	 * The source currently playing. A tap on the same source stops playback, and handleMessage
	 * draws frames only while this is non-null.
	 */
	private String playingUrl;

	/**
	 * Tapping the playing clip again releases the player and returns, which stops it. Tapping a
	 * different clip releases the old player and starts the new one. If the context is not an
	 * ActivityFormClient, the ClassCastException is swallowed and nothing plays.
	 */
	protected void playSound(final String url, String direction,
			final ViewHolder holder) {
		// 已经有动画了
		if (playingHolder != null)
			stopFlicker(playingHolder);
		// 使用Activity的MediaPlayer播放, 再次点击正在播放的语音则停止
		try {
			ActivityFormClient activity = (ActivityFormClient) context;

			// Only one player exists at a time: any existing player is released before the next
			// clip is considered.
			if (activity.mp != null) {
				activity.mp.release();
				activity.mp = null;
				if (playingUrl != null && playingUrl.equals(url)) {
					return;
				}
			}
			// The animation starts before prepare, so each failure branch below must stop it and
			// clear playingUrl.
			startFlicker(direction, holder);

			playingHolder = holder;

			playingUrl = url;

			activity.mp = new MediaPlayer();
			try {
				activity.mp.setDataSource(url);
				// prepare is synchronous and blocks the calling thread until the source is ready
				// or fails.
				activity.mp.prepare();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				// Clearing playingUrl makes handleMessage ignore any frame already queued before
				// the cancel.
				playingUrl = null;
				stopFlicker(holder);
				return;
			} catch (IllegalStateException e) {
				e.printStackTrace();
				playingUrl = null;
				stopFlicker(holder);
				return;
			} catch (IOException e) {
				e.printStackTrace();
				playingUrl = null;
				stopFlicker(holder);
				return;
			}
			// Reached only after a successful prepare; a failed one returns above.
			activity.mp.start();

			// On completion the player is released, the icon goes back to idle, and playingUrl is
			// cleared so that late frames are dropped.
			activity.mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

				public void onCompletion(MediaPlayer mp) {
					mp.release();
					stopFlicker(holder);
					playingUrl = null;
				}
			});
		} catch (ClassCastException e) {
		}

	}

	/**
	 * 开始动画
	 */
	public void startFlicker(String direction, final ViewHolder holder) {
		// Resets the counter so the three-frame cycle restarts from zero for each new clip.
		flickerCount = 0;
		if (direction.equals(IN_COMMING)) {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					// A tick posts a frame and advances the counter only while the activity allows
					// playback; otherwise the tick passes without drawing.
					if (isActivityCanPlay()) {
						Message msg = new Message();
						msg.obj = holder;
						msg.what = MSG_IN_COMING;
						handler.sendMessage(msg);
						flickerCount++;
					}

				}
			};
		} else {
			timerTask = new TimerTask() {
				@Override
				public void run() {
					if (isActivityCanPlay()) {
						Message msg = new Message();
						msg.obj = holder;
						msg.what = MSG_OUT_GOING;
						handler.sendMessage(msg);
						flickerCount++;
					}
				}
			};
		}

		// Each call starts its own Timer with no delay and a 250 ms period, so the full
		// three-image cycle takes 750 ms.
		new Timer().schedule(timerTask, 0, 250);
	}

	/**
	 * 停止动画
	 */
	private void stopFlicker(final ViewHolder holder) {
		// Cancelling stops further ticks. Both icons are then reset to their idle images whatever
		// the direction, so one call covers either row type.
		if (timerTask != null)
			timerTask.cancel();
		holder.msgVoiceOutgoingPlaying
				.setImageResource(R.drawable.outgoing_voice);
		holder.msgVoiceIncomingPlaying
				.setImageResource(R.drawable.incoming_voice);
	}

	/**
	 * 根据动画帧切换不同图片
	 */
	public boolean handleMessage(Message msg) {
		// Frames arrive after stop or completion are ignored because playingUrl is cleared then.
		if (this.playingUrl != null) {
			// The holder captured when startFlicker created the task, so the frame is drawn on the
			// row that was tapped.
			ViewHolder holder = (ViewHolder) msg.obj;
			switch (msg.what) {
			case MSG_IN_COMING:
				// The counter picks the frame: 0, 1, 2, 3 give images 1, 2, 3, then 1 again.
				if (flickerCount % 3 == 0) {
					holder.msgVoiceIncomingPlaying
							.setImageResource(R.drawable.incoming_voice_playing_1);
				} else if (flickerCount % 3 == 1) {
					holder.msgVoiceIncomingPlaying
							.setImageResource(R.drawable.incoming_voice_playing_2);
				} else {
					holder.msgVoiceIncomingPlaying
							.setImageResource(R.drawable.incoming_voice_playing_3);
				}
				break;
			case MSG_OUT_GOING:
				if (flickerCount % 3 == 0) {
					holder.msgVoiceOutgoingPlaying
							.setImageResource(R.drawable.outgoing_voice_playing_1);
				} else if (flickerCount % 3 == 1) {
					holder.msgVoiceOutgoingPlaying
							.setImageResource(R.drawable.outgoing_voice_playing_2);
				} else {
					holder.msgVoiceOutgoingPlaying
							.setImageResource(R.drawable.outgoing_voice_playing_3);
				}
				break;
			}

		}

		// Returning false passes the message on to Handler.handleMessage, which this plain Handler
		// does not override.
		return false;
	}

	/**
	 * 判断Activity中canPlay的属性,表示自己可否播放
	 */
	private boolean isActivityCanPlay() {
		// Stays false when the context is not an ActivityFormClient or reading the field throws,
		// so no frames are drawn.
		boolean can_play = false;
		try {
			ActivityFormClient activity = (ActivityFormClient) context;
			can_play = activity.canPlay;
		} catch (ClassCastException e) {

		} catch (Exception e) {

		}

		return can_play;
	}

}
