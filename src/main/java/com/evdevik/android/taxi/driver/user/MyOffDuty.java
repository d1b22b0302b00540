/*
 * Shows the driver's off-duty screen: a header filled from saved preferences (portrait, name, star
 * count, balance), taps that open the user center or wallet, a go-to-work button and a logout
 * button. On each resume it recomputes today's balance on a background thread by summing the fee
 * column of today's rows in the local history_order table, then passes the total to a main-thread
 * Handler that updates the balance text. Going to work shows a progress dialog and calls
 * setOnDuty(true) on the bound service. The reply comes as a socket_broadcast_common_reply
 * broadcast, listened for only between onResume and onPause; it dismisses the dialog, stores the
 * on-duty time and replaces this fragment with MyOnDuty. The activity field is set in onCreate and
 * must be set before onCreateView and onResume use it.
 */
package com.evdevik.android.taxi.driver.user;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.format.Time;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.DatabaseHelper;
import com.evdevik.android.taxi.driver.driver_utils.Utils;
import com.evdevik.android.taxi.driver.user_center.UserCenter;
import com.evdevik.android.taxi.driver.wallet.Wallet;

import java.io.FileNotFoundException;

/**
 * 当前是下班状态
 */
public class MyOffDuty extends Fragment {
    /**
     * Host activity, cast once in onCreate; preferences, the service, fragment navigation and
     * display metrics are all reached through it.
     */
    private ActivityMain activity;
    /**
     * Set in onCreate from register_phone_num and used as the driver filter in the balance query.
     */
    private String driverPhoneNum;
    /**
     * Newest orders come first; the summed total does not depend on this order.
     */
    private String sortOrder = "time DESC";
    /**
     * Written first from the stored balance in onCreateView, then by the handler with today's
     * computed sum.
     */
    private TextView tvBalance;
    private ImageView ivPortrait;
    /**
     * Created by the go-to-work button and dismissed and cleared by the receiver when the duty
     * reply arrives.
     */
    private ProgressDialog mProgressDialog;
    /**
     * Logout confirmation dialog, kept in a field so onDestroy can dismiss it if it is still open.
     */
    private AlertDialog dialog;
    private final int WHAT_REFRESH_BALANCE = 101;


    /**
     * Created on the main thread with the fragment, so handleMessage runs there and may touch
     * tvBalance while the query thread only posts messages.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case WHAT_REFRESH_BALANCE:
                    // msg.obj holds the boxed double total put there by refreshBalance.
                    double balance = (double) msg.obj;
                    tvBalance.setText(Utils.formatMoney(balance));
                    break;

                default:
                    break;
            }
        }
    };


    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.my_off_duty, container, false);

        ivPortrait = (ImageView) view.findViewById(R.id.iv_portrait);
        //点击头像进入个人中心
        ivPortrait.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.addFragment(new UserCenter());
            }
        });

        // Must come after ivPortrait is assigned, because loadImage writes into it.
        loadImage();

        RelativeLayout layoutMoney = (RelativeLayout) view.findViewById(R.id.layout_money);
        layoutMoney.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                activity.addFragment(new Wallet());
            }
        });


        // Preferences hold these values as strings; when nothing is saved the defaults are "1",
        // empty and "0".
        String driverStar = activity.prefs.getString("driver_star", "1");
        String name = activity.prefs.getString("register_name", "");
        String balance = activity.prefs.getString("driver_balance", "0");

        RatingBar ratingBar = (RatingBar) view.findViewById(R.id.ratingBar1);
        // Stays at 1 when driver_star is not an integer; for example "4.5" throws
        // NumberFormatException, which is caught and only logged.
        int star = 1;
        try {
            star = Integer.parseInt(driverStar);
        } catch (Exception e) {
            e.printStackTrace();
        }

        ratingBar.setNumStars(star);

        TextView tvName = (TextView) view.findViewById(R.id.tv_name);
        tvName.setText(name);

        tvBalance = (TextView) view.findViewById(R.id.tv_balance);
        // Placeholder from preferences until refreshBalance, started in onResume, posts today's
        // sum.
        tvBalance.setText(Utils.formatMoney(balance));

        view.findViewById(R.id.btn_go_to_work).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The back key can cancel the dialog, but the cancel listener does nothing, so a
                // later reply still switches the screen.
                mProgressDialog = ProgressDialog.show(activity, null, "正在操作，请稍候…",
                        false, true, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {

                    }
                });
                mProgressDialog.setCanceledOnTouchOutside(false);
                // The request goes out only while the activity is bound to the service; otherwise
                // the dialog stays until the user cancels it.
                if (activity.mBound) {
                    activity.mService.setOnDuty(true);
                }
            }
        });

        view.findViewById(R.id.btn_exit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showDialogConfirmLogout();
            }
        });
        return view;
    }


    /**
     * 加载头像
     */
    public void loadImage() {
        // A null name means no portrait was saved, and the layout's default image is kept.
        String imagePortraitName = this.activity.prefs.getString("register_portrait_image", null);
        Bitmap bitmapPortrait = null;
        if (imagePortraitName != null) {
            try {
                // Reads from the app's private file storage; if the file cannot be decoded,
                // decodeStream returns null and the image is left unchanged.
                bitmapPortrait = BitmapFactory.decodeStream(this.activity.openFileInput(imagePortraitName));
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            }
        }
        if (bitmapPortrait != null) {
            ivPortrait.setImageBitmap(bitmapPortrait);
        }
    }


//刷新余额：累加当天历史订单的费用
    public void refreshBalance() {
        // Database work runs off the main thread; its only output is the message posted to
        // mHandler.
        new Thread() {
            public void run() {

                DatabaseHelper mDbHelper = new DatabaseHelper(activity);
                SQLiteDatabase db = null;
                Cursor cursor = null;
                try {
                    //当天开始的毫秒数
                    long beginTime;
                    // Moves the clock back to local midnight: 14:35:20 today becomes 00:00:00
                    // today, and toMillis gives the lower bound for the query.
                    Time time = new Time();
                    time.setToNow();
                    time.set(0, 0, 0, time.monthDay, time.month, time.year);
                    beginTime = time.toMillis(false);

                    db = mDbHelper.getWritableDatabase();

                    // Selects this driver's orders whose time is at or after midnight; both
                    // arguments are bound as strings.
                    cursor = db.query("history_order", null,
                            "driver_phone_num=? and time >= ? ",
                            new String[]{driverPhoneNum, beginTime + ""}, null, null, sortOrder);
                    // Starts at 0, so a day with no orders shows 0; fees of 12.5 and 30 give 42.5.
                    double totalFee = 0;
                    while (cursor.moveToNext()) {
                        // These reads discard their values, but getColumnIndexOrThrow still throws
                        // if a column is missing; the catch then leaves the balance text
                        // unchanged.
                        cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
                        cursor.getLong(cursor.getColumnIndexOrThrow("time"));
                        cursor.getString(cursor.getColumnIndexOrThrow("addr_start"));
                        cursor.getString(cursor.getColumnIndexOrThrow("addr_end"));
                        cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_latitude"));
                        cursor.getDouble(cursor.getColumnIndexOrThrow("addr_start_longitude"));
                        cursor.getDouble(cursor.getColumnIndexOrThrow("addr_end_latitude"));
                        cursor.getDouble(cursor.getColumnIndexOrThrow("addr_end_longitude"));
                        double fee = cursor.getDouble(cursor.getColumnIndexOrThrow("fee"));
                        cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                        cursor.getString(cursor.getColumnIndexOrThrow("phone_num"));
                        cursor.getString(cursor.getColumnIndexOrThrow("operate_id"));
                        cursor.getString(cursor.getColumnIndexOrThrow("voice_url"));
                        totalFee += fee;
                    }
                    // Closed before posting the result; setting cursor to null keeps finally from
                    // closing it again, while finally still covers the exception path.
                    if (cursor != null) {
                        cursor.close();
                        cursor = null;
                    }
                    if (db != null) {
                        db.close();
                        db.close();
                    }
                    // obtainMessage ties the message to mHandler, and sendToTarget queues it on
                    // the main thread.
                    Message msg = mHandler.obtainMessage(WHAT_REFRESH_BALANCE);
                    msg.obj = totalFee;
                    msg.sendToTarget();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                    if (db != null) {
                        db.close();
                        db.close();
                    }
                }
            }
        }.start();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires the host to be ActivityMain, otherwise the cast throws ClassCastException.
        activity = ((ActivityMain) getActivity());
        if (activity != null && activity.prefs != null) {
            this.driverPhoneNum = activity.prefs.getString("register_phone_num", "");
        }
        new Thread() {
            public void run() {
                SystemClock.sleep(500);
                if (activity.mBound) {

                }
            }
        }.start();
    }

    @Override
    public void onResume() {
        super.onResume();
        log("onResume()");
        // Recomputed each time the screen comes back, for example after returning from the wallet.
        refreshBalance();
        // Paired with the unregister in onPause, so duty replies are handled only while this
        // fragment is resumed.
        activity.registerReceiver(commonReplyReceiver, new IntentFilter("socket_broadcast_common_reply"));
    }

    @Override
    public void onPause() {
        super.onPause();
        try {
            // Unregistering a receiver that is not registered throws IllegalArgumentException,
            // which is caught and only logged here.
            activity.unregisterReceiver(commonReplyReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    private void log(String string) {
        // Logs at error level under the class's simple name.
        Log.e(getClass().getSimpleName(), string);
    }

    BroadcastReceiver commonReplyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            log("commonReplyReceiver onReceive()");
            Bundle bundle = intent.getExtras();
            int socketOperate = bundle.getInt("socketOperate");
            // Only replies to the on/off-duty operation act; every other socket reply is ignored.
            if (socketOperate == Constants.SocketOperate.ON_OFF_DUTY.getValue()) {
                if (mProgressDialog != null) {
                    mProgressDialog.dismiss();
                    mProgressDialog = null;
                }

//                记录上班时间
                activity.prefs.edit().putLong("on_duty_time", System.currentTimeMillis()).commit();
                activity.replaceFragment(new MyOnDuty());
            }
        }
    };

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Dismisses a confirmation dialog that is still showing so its window does not outlive the
        // fragment.
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }



    //退出之前先要确认
    @SuppressLint("NewApi")
    private void showDialogConfirmLogout() {
        // The two-argument Builder and THEME_DEVICE_DEFAULT_DARK need API 14; older devices get
        // the default dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog = new AlertDialog.Builder(activity, AlertDialog.THEME_DEVICE_DEFAULT_DARK).create();
        } else {
            dialog = new AlertDialog.Builder(activity).create();

        }

        // Inflated with a null parent because the dialog window hosts the view once setView is
        // called.
        View view = activity.getLayoutInflater().inflate(R.layout.dialog_layout, null);

        // The close and cancel buttons only dismiss; logout happens only through the enter button.
        ImageButton ibtnClose = (ImageButton) view.findViewById(R.id.ibtn_close);
        ibtnClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        TextView tvQuestion = (TextView) view.findViewById(R.id.tv_question);
        tvQuestion.setText("您确定要退出" + getResources().getString(R.string.app_name) + "？");

        Button btnDialogCancel = (Button) view.findViewById(R.id.btn_cancel);
        btnDialogCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        Button btnDialogEnter = (Button) view.findViewById(R.id.btn_enter);
        btnDialogEnter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses before logging out, then shows the Login fragment in place of this
                // screen.
                dialog.dismiss();

                activity.logout();
                activity.replaceFragment(new Login());
            }
        });
        dialog.setView(view);
        dialog.show();
        // The window size is set after show so it applies to the shown window; on a
        // 1080-pixel-wide screen the dialog is 864 pixels wide.
        Window window = dialog.getWindow();
        //对话框宽度为屏幕宽度的80%
        window.setLayout((int) (activity.mDisplayMetrics.widthPixels * 0.8f), WindowManager.LayoutParams.WRAP_CONTENT);

    }


}
