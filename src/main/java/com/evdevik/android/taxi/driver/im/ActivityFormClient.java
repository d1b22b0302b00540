/*
 * Runs a one-to-one chat screen between the driver and one other user over a Smack XMPP chat, with
 * typed text and voice clips recorded to AMR files. Messages live in an application-wide list that
 * AdapterMsg displays. onCreate clears that list and fills it with the newest rows from the local
 * SQLite table "local_msg". Later sends and handler messages add entries or change their status,
 * and several paths trim the list to its cap. Sent messages are written back to that table, and
 * text sent to the service passenger is also posted to a web endpoint on a worker thread. A
 * Handler on the UI thread receives upload progress, upload results and recording start and stop
 * requests.
 */
package com.evdevik.android.taxi.driver.im;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.text.format.Time;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evdevik.android.entity.Driver;
import com.evdevik.android.entity.Passenger;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.OpenFireManager;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.DatabaseHelper;
import com.evdevik.android.taxi.driver.driver_utils.Utils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.XMPPException;

public class ActivityFormClient extends Activity {
    /**
     * Id of the other party. It is used only to name that party's voice folder, as the user type
     * suffix plus this number: suffix "p" and id 7 give the folder "p7".
     */
    private int otherUserId;

    private Button btsend, btnSwitch;
    private ProgressBar pb;

    private AdapterMsg adapter;
    /**
     * Assigned by initChat on a worker thread, so it stays null until that thread has run. A send
     * before then throws, and each caller catches the exception and marks the entry as failed.
     */
    @SuppressWarnings("resource")
    Chat newchat;
    /**
     * Set true in onResume and false in onPause.
     */
    public boolean canPlay = false;

    /**
     * Set by startRecording from a fixed external storage path: the app folder, its ChatLogs
     * subfolder and the folder for this partner.
     */
    File appDir, chatLogsDir, peerDir;
    private Button btnRecord;

    Drawable btnRecordDrawable;
    private Dialog dlg;
    private ListView listview;
    private EditText msgText;
    private static final int START_RECORDING = 10;
    private static final int STOP_RECORDING = 11;
    /**
     * Cap on the shared message list. Each trim loop removes from index 0, so the oldest entries
     * go first: a list of 42 loses its first two.
     */
    private static final int MAX_CHAT_LIMIT = 40;
    private String myUserId;

    private String userName;
    private String nickName;
    private String userType;
    private String userTypeSuffix;

    private DriverApp myApp;
    private static final int REQUEST_MSG_RECORD = 41;
    private Driver curDriver;
    ChatManager cm;
    private LinearLayout backLayout;
    private Passenger sysPassenger;
    private LinearLayout btnShowMsgRecordContainer;
    private TextView tvTitle;
    private BroadcastReceiver receiver;
    private ArrayAdapter<String> iAdapter;
    private ArrayList<String> iRecordFiles;
    /**
     * Page size for history loaded from the local table, so opening the chat shows at most the
     * newest twenty stored rows.
     */
    private static final int NUM_PER_PAGE = 20;
    private LinearLayout menuContainer;
    public MediaPlayer mp;
    private String iTempFileNameString;
    private boolean isSDCardExit;
    private File iRecAudioDir;
    private File iRecAudioFile;
    private File iPlayFile;
    private MediaRecorder iMediaRecorder;
    private boolean isStopRecord;
    private Drawable drawableInComing;
    private Drawable drawableOutGoing;
    private CountDownTimer countDownHideMoreMenu;
    private CountDownTimer countDownTimer;
    /**
     * Length of the current recording in milliseconds. The STOP_RECORDING case compares it against
     * one second to decide whether the clip is kept.
     */
    long recordTimeLong;

    // Upload progress, voice message send results and recording start/stop
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Codes 2, 3, 4 and 6 drive the progress bar. Code 2 resets it to 0 of 100 and shows
            // it only if it is hidden, 3 sets arg1 as the progress value, and 4 and 6 hide it.
            switch (msg.what) {
                case 2:
                    if (pb.getVisibility() == View.GONE) {
                        pb.setMax(100);
                        pb.setProgress(0);
                        pb.setVisibility(View.VISIBLE);
                    }
                    break;
                case 3:
                    pb.setProgress(msg.arg1);
                    break;
                case 4:
                    pb.setVisibility(View.GONE);
                    break;
                case 6:
                    pb.setVisibility(View.GONE);
                    System.out.println("-----发送成功----");
                    break;
                // Upload succeeded. The entry at the bundled index becomes SEND_SUC before the
                // chat message is sent, and drops back to SEND_ERROR if that send throws.
                case 8: {
                    Bundle data = msg.getData();
                    Msg chatMsg = myApp.listMsg.get(data.getInt("index"));
                    chatMsg.setStatus(MSG_STATUS.SEND_SUC);
                    myApp.listMsg.set(data.getInt("index"), chatMsg);
                    // The lookup happens before this trim, so chatMsg still refers to the same
                    // entry object when its status is changed below, even if older entries ahead
                    // of it were removed.
                    while (myApp.listMsg.size() > MAX_CHAT_LIMIT)
                    {
                        myApp.listMsg.remove(0);
                    }
                    try {
                        // The chat message goes out only after the upload reports success. The
                        // local row stores the file path with msgType "2" (voice) and unread "2",
                        // using the time already recorded on the list entry. A failed send (or a
                        // chat not yet created) shows the entry as failed.
                        newchat.sendMessage(data.getString("message"));
                        saveMessage("2", userName, userType, "2", data.getString("path"), "2",
                                Long.parseLong(chatMsg.getStrTimeLong()));
                    } catch (XMPPException e) {
                        e.printStackTrace();
                        chatMsg.setStatus(MSG_STATUS.SEND_ERROR);
                    } catch (Exception e) {
                        e.printStackTrace();
                        chatMsg.setStatus(MSG_STATUS.SEND_ERROR);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
                // Upload failed. The entry is only marked SEND_ERROR: nothing goes over the chat
                // and no row is written to the local table.
                case 9: {
                    Bundle data = msg.getData();
                    Msg chatMsg = myApp.listMsg.get(data.getInt("index"));
                    chatMsg.setStatus(MSG_STATUS.SEND_ERROR);
                    myApp.listMsg.set(data.getInt("index"), chatMsg);
                    while (myApp.listMsg.size() > MAX_CHAT_LIMIT)
                    {
                        myApp.listMsg.remove(0);
                    }
                    adapter.notifyDataSetChanged();
                    break;
                }
                case START_RECORDING:
                    startRecording();
                    break;
                case STOP_RECORDING:
                    // A clip under one second, say 800 ms, goes to stopRecording(false), which
                    // deletes the file. A clip of 1000 ms or more is kept and added as a sending
                    // entry.
                    if (recordTimeLong < 1000L) {
                        stopRecording(false);
                    } else {
                        stopRecording(true);
                    }
                    closeDialgRecoding();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.formclient);
        myApp = (DriverApp) getApplication();
        curDriver = myApp.getCurDriver();
        // The starting intent must carry THE_OTHER_USER_USERNAME, since userName.contains is
        // called on it below with no null check.
        nickName = getIntent().getStringExtra("THE_OTHER_USER_NICKNAME");
        userName = getIntent().getStringExtra("THE_OTHER_USER_USERNAME");
        myUserId = getIntent().getStringExtra("USERID");
        userType = getIntent().getStringExtra("THE_OTHER_USER_USERTYPE");
        otherUserId = getIntent().getIntExtra("THE_OTHER_USER_USERID", 0);

        // A missing user type counts as "1", which maps to suffix "p"; any other value maps to
        // "d". The suffix is appended to userName to build the chat address, and it also starts
        // the voice folder name.
        if (userType == null) {
            userType = "1";
        }
        userTypeSuffix = userType.equals("1") ? "p" : "d";
        // listMsg belongs to the application, so entries left by an earlier chat screen are
        // dropped before this chat's history is loaded.
        myApp.listMsg.clear();


        sysPassenger = myApp.getServicePassenger();
        // Only the service passenger, with type "1", gets the launcher icon for incoming entries.
        // For everyone else drawableInComing is still null when it is handed to the adapter.
        if (userName.contains(sysPassenger.getPhoneNum()) && userType.equals("1")) {
            drawableInComing = getResources().getDrawable(R.drawable.ic_launcher);
        }
        drawableOutGoing = getResources().getDrawable(R.drawable.car);
        initChat();
        findViews();
        adapter = new AdapterMsg(ActivityFormClient.this, myApp.listMsg, drawableInComing, drawableOutGoing);
        // The header view is added before setAdapter, which older ListView versions require.
        listview.addHeaderView(btnShowMsgRecordContainer);
        listview.setAdapter(adapter);
        tvTitle.setText(nickName);

        updateAllTxtRecordRead();

        showMessage();

        setListeners();

        // The receiver object has to exist before registerReceiver runs, so that onDestroy
        // unregisters the same instance that was registered.
        initReceiver();

        registerReceiver();

    }

    /**
     * Runs off the UI thread. It takes the chat manager from the connection held by
     * OpenFireManager and opens a chat with userName plus the type suffix at the IM domain.
     * Calling it again replaces newchat, which the text send failure path does.
     */
    private void initChat() {
        new Thread() {
            @Override
            public void run() {
                cm = OpenFireManager.openFireConnection.getChatManager();
                System.out.println("建立链接--------" + userName + userTypeSuffix + "@im.example");
                newchat = cm.createChat(userName + userTypeSuffix + "@im.example", null);
            }
        }.start();
    }

    /**
     * Called from the START_RECORDING handler case. It creates the app folder, ChatLogs and the
     * partner folder under a fixed external storage path, then records microphone audio as AMR
     * narrowband into a new temp file.
     */
    private void startRecording() {
        btnRecord.setText("松开发送");
        try {
            isSDCardExit = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
            if (isSDCardExit) {
                iRecAudioDir = Environment.getExternalStorageDirectory();
                String appName = getResources().getString(R.string.app_name);

                String appDirPath = File.separator + "mnt" + File.separator + "sdcard"
                        + File.separator + appName + File.separator;
                String chatLogsPath = appDirPath + "ChatLogs" + File.separator;
                String peerDirPath = chatLogsPath + userTypeSuffix + otherUserId + File.separator;

                appDir = new File(appDirPath);
                chatLogsDir = new File(chatLogsPath);
                peerDir = new File(peerDirPath);
                // Each mkdir creates only one level, so the chain starts at the first missing
                // folder and then makes its children in order. With only appDir present, ChatLogs
                // is made first and then the partner folder.
                if (!appDir.exists()) {
                    appDir.mkdir();
                    chatLogsDir.mkdir();
                    peerDir.mkdir();
                } else if (!chatLogsDir.exists()) {
                    chatLogsDir.mkdir();
                    peerDir.mkdir();
                } else if (!peerDir.exists()) {
                    peerDir.mkdir();
                }
            }

            // This runs even when external storage is not mounted. In that case peerDir keeps
            // whatever value it had before, or null, which sends createTempFile to the system temp
            // directory.
            iTempFileNameString = new Date().getTime() + "d";
            // createTempFile inserts a unique part between the prefix and ".amr", so two
            // recordings started in the same millisecond still get separate files.
            iRecAudioFile = File.createTempFile(iTempFileNameString, ".amr", peerDir);
            // The MediaRecorder calls follow the order the recorder requires: source, output
            // format, encoder, output file, prepare, start. Setting the encoder before the format,
            // or skipping prepare, makes the recorder fail.
            iMediaRecorder = new MediaRecorder();
            iMediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            iMediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            iMediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            iMediaRecorder.setOutputFile(iRecAudioFile.getAbsolutePath());
            iMediaRecorder.prepare();
            iMediaRecorder.start();
            // Cleared only after start succeeds. stopRecording acts only while this is false, so a
            // second stop request for the same clip does nothing.
            isStopRecord = false;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    /**
     * Stops and releases the recorder once per recording. With bUpload true it adds an outgoing
     * voice entry holding the file path, with status SENDING; the handler's codes 8 and 9 later
     * change that status by index. With bUpload false the clip file is deleted.
     */
    protected void stopRecording(boolean bUpload) {
        if (iRecAudioFile != null && iMediaRecorder != null && !isStopRecord) {
            iMediaRecorder.stop();
            iMediaRecorder.release();
            iMediaRecorder = null;
            btnRecord.setText("按住说话");
            isStopRecord = true;

            if (bUpload) {

                Time t = new Time();
                t.setToNow();
                // The entry stores the time in milliseconds as a string. Handler case 8 parses it
                // back with Long.parseLong when it writes the local row.
                myApp.listMsg.add(new Msg(0, userName, iRecAudioFile.getAbsolutePath(),
                        TimeRender.getDate(t), "OUT", true, false, t.toMillis(false) + "", MSG_STATUS.SENDING));
                adapter.notifyDataSetChanged();
            } else {
                iRecAudioFile.delete();
            }
        }
    }

    /**
     * Called after every stop request, whatever the recording length. No recording dialog is
     * shown, so there may be none to cancel.
     */
    public void closeDialgRecoding() {
        if (dlg != null) {
            dlg.cancel();
        }
    }

    /**
     * Must run before the adapter is built in onCreate, because listview and the header container
     * are obtained or created here. Always-scroll transcript mode keeps the list at its bottom as
     * entries are added.
     */
    public void findViews() {
        tvTitle = (TextView) findViewById(R.id.tv_title);
        listview = (ListView) findViewById(R.id.formclient_listview);
        listview.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        msgText = (EditText) findViewById(R.id.formclient_text);
        pb = (ProgressBar) findViewById(R.id.formclient_pb);
        btnRecord = (Button) findViewById(R.id.btn_record);
        btnSwitch = (Button) findViewById(R.id.btn_switch);
        btsend = (Button) findViewById(R.id.formclient_btsend);
        btnShowMsgRecordContainer = new LinearLayout(this);
        AbsListView.LayoutParams param = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.FILL_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
        btnShowMsgRecordContainer.setLayoutParams(param);
        btnShowMsgRecordContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        menuContainer = (LinearLayout) findViewById(R.id.menuContainer);
        backLayout = (LinearLayout) findViewById(R.id.back_layout);
        btnRecordDrawable = btnRecord.getBackground();

    }

    public void setListeners() {

        // Sends the typed text. Empty input sends nothing, but the field is still cleared.
        btsend.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String msg = msgText.getText().toString();
                if (msg.length() > 0) {
                    Time t = new Time();

                    t.setToNow();

                    System.out.println("msg:" + msg);
                    System.out.println("TimeRender.getDate():" + TimeRender.getDate(t));

                    // The chat send comes first, so the server copy, the SEND_SUC entry and the
                    // local row are reached only if sendMessage returns. Any exception, including
                    // one from a null chat, adds a SEND_ERROR entry, stores no row and recreates
                    // the chat.
                    try {
                        newchat.sendMessage(msg);
                        System.out.println("userName:" + userName);
                        // Only text sent to the service passenger is also posted to the server,
                        // through the one-argument saveMessage.
                        if (userName.contains(sysPassenger.getPhoneNum())) {
                            saveMessage(msg);
                        }
                        System.out.println("------------文本：发出 成功--------------");
                        // Outgoing entries use myUserId as the sender, matching how showMessage
                        // labels stored outgoing rows.
                        myApp.listMsg.add(new Msg(0, myUserId, msg,
                                TimeRender.getDate(t), "OUT", false, false, "" + t.toMillis(false), MSG_STATUS.SEND_SUC));
                        while (myApp.listMsg.size() > MAX_CHAT_LIMIT)
                        {
                            myApp.listMsg.remove(0);
                        }
                        adapter.notifyDataSetChanged();

                        // The row is stored with source "2", which showMessage reloads as
                        // outgoing, message type "1" for text and unread "2".
                        saveMessage("2", userName, userType, "1", msg, "2", t.toMillis(false));

                    } catch (Exception e) {
                        e.printStackTrace();
                        System.out.println("------------文本：发出 失败--------------");
                        myApp.listMsg.add(new Msg(0, myUserId, msg, TimeRender.getDate(t),
                                "OUT", false, false, "" + t.toMillis(false), MSG_STATUS.SEND_ERROR));
                        while (myApp.listMsg.size() > MAX_CHAT_LIMIT)
                        {
                            myApp.listMsg.remove(0);
                        }
                        adapter.notifyDataSetChanged();

                        // initChat replaces newchat on a worker thread, so a later tap uses the
                        // new chat once that thread has run.
                        initChat();
                    }
                }
                msgText.setText("");
            }
        });

        btnSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // The button's current label picks the mode. With the first label, the text field
                // and send button appear, the record button hides and the keyboard opens.
                // Otherwise the reverse happens and the keyboard closes. The label is swapped each
                // time.
                if (btnSwitch.getText().toString().equals("文字")) {
                    msgText.setVisibility(View.VISIBLE);
                    btsend.setVisibility(View.VISIBLE);
                    btnRecord.setVisibility(View.GONE);
                    btnSwitch.setText("语音");
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    inputMethodManager.showSoftInput(msgText, 0);
                } else {
                    msgText.setVisibility(View.GONE);
                    btsend.setVisibility(View.GONE);
                    btnRecord.setVisibility(View.VISIBLE);
                    btnSwitch.setText("文字");
                    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    // The input's window token, which is there even when no view has focus.
                    inputMethodManager.hideSoftInputFromWindow(msgText.
                            getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
                }

            }
        });
        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

    }

    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.evdevik.android.taxi.driver.action.receiver_new_message");
        // Only broadcasts with this action are received. The receiver just redraws the shared list
        // with whatever entries it holds at that moment.
        registerReceiver(receiver, filter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the registration done in onCreate, so the receiver does not stay registered
        // after the activity is destroyed.
        unregisterReceiver(receiver);
    }

    @Override
    public void onResume() {
        super.onResume();
        // While this screen is in front, app-wide fields hold the partner's full chat address and
        // this class name. onPause resets both to empty strings.
        myApp.userNameCurrentTalkingTo = userName + userTypeSuffix + "@im.example";
        myApp.currentActivity = ActivityFormClient.class.getName();
        canPlay = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        myApp.userNameCurrentTalkingTo = "";
        myApp.currentActivity = "";
        canPlay = false;
        // The player is released and dropped on pause, so any clip still playing stops when the
        // screen leaves the foreground.
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    private void initReceiver() {
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                adapter.notifyDataSetChanged();
            }
        };
    }

    /**
     * Loads this chat's newest stored messages into the shared list, matching rows by partner
     * username, user type and the current driver's id.
     */
    private void showMessage() {

        DatabaseHelper dbHelper = null;
        SQLiteDatabase db = null;
        Cursor cursorCount = null;
        Cursor cursor = null;
        String id="", source_type="", strUserType="", userId="", unread="", msgType="", msgContent="",
                time="";
        int offset = 0;
        try {
            dbHelper = new DatabaseHelper(ActivityFormClient.this, DatabaseHelper.DB_NAME, DatabaseHelper.VERSION);
            db = dbHelper.getWritableDatabase();

            // This first query only counts the matching rows. The count sets where the page of
            // rows starts.
            cursorCount = db.query("local_msg", new String[]{Constants.TABLE_COL.ID},
                    Constants.TABLE_COL.USER_ID + "=? and " + Constants.TABLE_COL.USER_TYPE
                            + " = ? and " + Constants.TABLE_COL.MY_USER_ID +" =? ",
                    new String[]{userName, userType, "" + curDriver.getId()}, null, null, null);
            // The count sets the start of a LIMIT offset,count window over rows in ascending id
            // order. With 35 rows the offset is 15, which loads rows 16 to 35. With 12 rows, -8 is
            // raised to 0 and all twelve load.
            offset = cursorCount.getCount() - NUM_PER_PAGE;
            offset = offset<0 ? 0 : offset;

            cursor = db.query("local_msg", new String[]{
                    Constants.TABLE_COL.ID,
                    Constants.TABLE_COL.SOURCE_TYPE,
                    Constants.TABLE_COL.USER_TYPE,
                    Constants.TABLE_COL.USER_ID,
                    Constants.TABLE_COL.MSG_TYPE,
                    Constants.TABLE_COL.MSG_CONTENT,
                    Constants.TABLE_COL.UNREAD,
                    Constants.TABLE_COL.TIME},
                    Constants.TABLE_COL.USER_ID + "=? and " + Constants.TABLE_COL.USER_TYPE
                            + " = ? and " + Constants.TABLE_COL.MY_USER_ID +" =? ",
                    new String[]{userName, userType, "" + curDriver.getId()}, null, null,
                    Constants.TABLE_COL.ID + " asc", offset + "," + NUM_PER_PAGE);

            while (cursor.moveToNext()) {
                id = cursor.getInt(cursor.getColumnIndex(Constants.TABLE_COL.ID)) + "";
                source_type = cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.SOURCE_TYPE));
                strUserType = cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.USER_TYPE));
                userId = cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.USER_ID));
                msgType = cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.MSG_TYPE));
                msgContent = cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.MSG_CONTENT));
                unread = cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.UNREAD));
                time = cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.TIME));
                System.out.println("id: " + id);
                System.out.println("sourceType: " + source_type);
                System.out.println("strUserType: " + strUserType);
                System.out.println("userId: " + userId);
                System.out.println("msgContent: " + msgContent);
                System.out.println("time: " + time);
                // Source type "1" marks an incoming row, which keeps its stored sender id and its
                // unread flag, where "1" means unread. Any other value is shown as outgoing from
                // myUserId and never unread. Message type "2" marks a voice clip.
                if (source_type.equals("1")) {
                    myApp.listMsg.add(new Msg(Integer.parseInt(id), userId, msgContent,
                            TimeRender.formatDate(time), "IN",
                            msgType.equals("2"), unread.equals("1"), time));
                } else {
                    myApp.listMsg.add(new Msg(Integer.parseInt(id), myUserId, msgContent,
                            TimeRender.formatDate(time), "OUT",
                            msgType.equals("2"), false, time));
                }
            }
            adapter.notifyDataSetChanged();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursorCount != null)
                cursorCount.close();
            if (cursor != null)
                cursor.close();
            if (db != null)
                db.close();
            if (dbHelper != null)
                dbHelper.close();
        }
        // Scrolls to the last entry. On an empty list it uses position 0, since getCount() - 1
        // would be -1.
        listview.setSelection(adapter.getCount() - 1 < 0 ? 0 : adapter.getCount() - 1);
    }

    /**
     * Sets unread to "2" on a worker thread, but only for this chat's rows of message type "1"
     * (text) that are still "1". Voice rows keep their unread flag.
     */
    private void updateAllTxtRecordRead() {
        new Thread() {
            @Override
            public void run() {
                DatabaseHelper dbHelper = null;
                SQLiteDatabase sqLiteDatabase = null;
                try {
                    dbHelper = new DatabaseHelper(ActivityFormClient.this, DatabaseHelper.DB_NAME, DatabaseHelper.VERSION);
                    sqLiteDatabase = dbHelper.getWritableDatabase();
                    ContentValues cv = new ContentValues();
                    cv.put(Constants.TABLE_COL.UNREAD, "2");
                    sqLiteDatabase.update("local_msg", cv,
                            Constants.TABLE_COL.USER_ID + "=? and "
                                    + Constants.TABLE_COL.USER_TYPE + " = ? and "
                                    + Constants.TABLE_COL.MY_USER_ID +" =? and "
                                    + Constants.TABLE_COL.MSG_TYPE +" =? and "
                                    + Constants.TABLE_COL.UNREAD +" =? ",
                            new String[]{userName, userType, "" + curDriver.getId(), "1", "1"});
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (sqLiteDatabase != null)
                        sqLiteDatabase.close();
                    if (dbHelper != null)
                        dbHelper.close();
                }
            }
        }.start();
    }

    /**
     * Posts a copy of a sent text to the web endpoint on a worker thread. The sender is myUserId,
     * the receiver is the service passenger's phone with "p" appended, and fromDriver is "true".
     * Failures are only printed, and the local send is not affected.
     */
    private void saveMessage(final String message) {
        new Thread() {

            @Override
            public void run() {
                try {
                    String requestUrl = "http://erp.example/taxi_passenger/saveMessage.faces";
                    System.out.println("保存服务器：" + requestUrl);
                    List<NameValuePair> params = new ArrayList<NameValuePair>();
                    params.add(new BasicNameValuePair("sendTel", myUserId));
                    params.add(new BasicNameValuePair("receiveTel", sysPassenger.getPhoneNum() + "p"));
                    params.add(new BasicNameValuePair("content", message));
                    params.add(new BasicNameValuePair("fromDriver", "true"));
                    Utils.doHttpPost(ActivityFormClient.this, requestUrl, params);

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }.start();
    }

    /**
     * Inserts one row into local_msg tagged with the current driver's id, opening and closing its
     * own helper on each call. It returns the new row id, -1 if insert reports failure, or 0 when
     * an exception is thrown before insert returns.
     */
    public long saveMessage(String sourceType, String userName, String userType, String msgType,
                            String msgContent, String unread, long time) {

        System.out.println("--------saveMessage("
                + sourceType + "," + userName + "," + userType + "," + msgType + ","
                + msgContent + "," + unread + "," + time + ")");

        DatabaseHelper dbHelper = null;
        SQLiteDatabase sqLiteDatabase = null;
        long id = 0;
        try {
            dbHelper = new DatabaseHelper(ActivityFormClient.this, DatabaseHelper.DB_NAME, DatabaseHelper.VERSION);
            sqLiteDatabase = dbHelper.getWritableDatabase();
            ContentValues cv = new ContentValues();
            cv.put(Constants.TABLE_COL.SOURCE_TYPE, sourceType);
            cv.put(Constants.TABLE_COL.USER_ID, userName);
            cv.put(Constants.TABLE_COL.MY_USER_ID, "" + curDriver.getId());
            cv.put(Constants.TABLE_COL.USER_TYPE, userType);
            cv.put(Constants.TABLE_COL.MSG_TYPE, msgType);
            cv.put(Constants.TABLE_COL.MSG_CONTENT, msgContent);
            cv.put(Constants.TABLE_COL.UNREAD, unread);
            // TIME is stored from a long. showMessage reads it back with getString and passes that
            // text to TimeRender.formatDate and to Msg.
            cv.put(Constants.TABLE_COL.TIME, time);
            id = sqLiteDatabase.insert("local_msg", null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (sqLiteDatabase != null)
                sqLiteDatabase.close();
            if (dbHelper != null)
                dbHelper.close();
        }
        return id;
    }

    /**
     * Send states as string codes: "1" while a voice clip uploads, "2" after a successful send and
     * "3" after a failed one.
     */
    public static class MSG_STATUS {
        public static final String SENDING = "1";
        public static final String SEND_SUC = "2";
        public static final String SEND_ERROR = "3";
    }


}
