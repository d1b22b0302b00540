/*
 * Runs end-to-end chat and order-event tests through Robolectric against a chat server at
 * im.example:5222 and the Backend classes. loggedInAndOnChat logs the driver in through the Login
 * screen and waits for the app's chat login. openServiceChat then walks InfoCenter's contacts to
 * the customer-service chat and builds ActivityFormClient from the intent that was started. peer
 * logs a passenger account in, sends with it and collects what it receives in received. rows reads
 * the app's local_msg table back for assertions. The driver's chat account is the phone plus "d",
 * and a passenger's is the phone plus "p".
 */
package com.evdevik.android.taxi.driver.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.Host;
import com.evdevik.android.taxi.driver.OpenFireManager;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.DatabaseHelper;
import com.evdevik.android.taxi.driver.info_center.Contacts;
import com.evdevik.android.taxi.driver.info_center.InfoCenter;
import com.evdevik.android.taxi.driver.order.OrderPinCheDetail;
import com.evdevik.android.taxi.driver.user.Login;
import com.evdevik.android.taxi.driver.user.MyOnDuty;

import org.json.JSONObject;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.filter.PacketTypeFilter;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.packet.Packet;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import standin.Backend;
import standin.BackendChat;
import standin.BackendPinche;

/** Chat against the chat server the test command starts (stubs/prosody, accounts made there). */
@RunWith(RobolectricTestRunner.class)
public class ChatTest {

    /**
     * The driver's login phone; the app's chat address is this number plus "d" at im.example.
     */
    static final String DRIVER = "13800000016";
    /**
     * The customer-service account; peer logs it in as this number plus "p".
     */
    static final String SERVICE = "13900000000";

    /**
     * The connection most recently opened by peer; disconnect closes it after each test.
     */
    private XMPPConnection peer;
    /**
     * Filled from the chat library's listener thread; a blocking queue lets the test poll with a
     * timeout.
     */
    final BlockingQueue<Message> received = new LinkedBlockingQueue<Message>();

    @After
    public void disconnect() {
        // Stays null when a test never called peer.
        if (peer != null) {
            peer.disconnect();
        }
    }

    /** A passenger on the chat server (account phone + "p"), keeping the messages it receives. */
    XMPPConnection peer(String phone) throws Exception {
        peer = new XMPPConnection(new ConnectionConfiguration("im.example", 5222));
        peer.connect();
        peer.login(phone + "p", "123456");
        // The filter passes only Message packets, so the cast holds; messages that arrive before
        // the listener is added are not collected.
        peer.addPacketListener(new PacketListener() {
            public void processPacket(Packet packet) {
                received.add((Message) packet);
            }
        }, new PacketTypeFilter(Message.class));
        return peer;
    }

    /** The driver logs in on the login screen and the app logs him in to the chat server. */
    static ActivityMain loggedInAndOnChat() {
        Backend backend = Backend.start();
        // Adds the driver only when absent, so repeated calls never add DRIVER twice.
        if (!backend.drivers.containsKey(DRIVER)) {
            backend.addDriver(DRIVER, "123456");
        }
        ActivityMain activity = Host.main();
        View login = Host.waitForTop(activity, Login.class).getView();
        ((EditText) login.findViewById(R.id.et_phone_num)).setText(DRIVER);
        ((EditText) login.findViewById(R.id.et_pwd)).setText("123456");
        login.findViewById(R.id.btn_login).performClick();
        // MyOnDuty coming to the top marks a successful login.
        Host.waitForTop(activity, MyOnDuty.class);
        Host.chat(activity);
        return activity;
    }

    /** Opens the chat with customer service as the driver does: 消息中心, 通讯录, 客服. */
    static ActivityFormClient openServiceChat(final ActivityMain activity) {
        final DriverApp app = (DriverApp) RuntimeEnvironment.getApplication();
        // Waits until getServicePassenger is non-null before the contacts are opened.
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.getServicePassenger() != null;
            }
        });
        Host.openFromMenu(activity, "消息中心");
        View tabs = Host.waitForTop(activity, InfoCenter.class).getView().findViewById(R.id.tabs);
        ((android.view.ViewGroup) tabs).getChildAt(4).performClick();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return contacts(activity) != null;
            }
        });
        ListView list = (ListView) contacts(activity).getView().findViewById(R.id.listview);
        assertEquals("客服", list.getAdapter().getItem(0));
        // The click starts ActivityFormClient; Robolectric only records the intent, so the test
        // builds the activity from it.
        list.performItemClick(null, 0, 0);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return Robolectric.buildActivity(ActivityFormClient.class, intent).setup().get();
    }

    /**
     * Returns the resumed Contacts among InfoCenter's child fragments, or null while there is
     * none; Host.top must be an InfoCenter or the cast fails.
     */
    static Contacts contacts(ActivityMain activity) {
        InfoCenter center = (InfoCenter) Host.top(activity);
        for (android.support.v4.app.Fragment f : center.getChildFragmentManager().getFragments()) {
            if (f instanceof Contacts && f.isResumed()) {
                return (Contacts) f;
            }
        }
        return null;
    }

    @Test
    public void chatsWithCustomerServiceThroughTheChatServer() throws Exception {
        ActivityMain activity = loggedInAndOnChat();
        final ActivityFormClient chat = openServiceChat(activity);
        assertEquals("客服", Host.text(chat.findViewById(R.id.tv_title)));

        // The passenger side sends to the driver's chat address.
        peer(SERVICE).getChatManager().createChat(DRIVER + "d@im.example", null).sendMessage("您好，请问在哪里？");
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.text(chat).contains("您好，请问在哪里？");
            }
        });
        // Row fields are source_type, user_id, msg_type, msg_content and unread: 1 marks an
        // incoming row, msg type 1 is text, and 2 is the unread value a shown row holds.
        assertEquals("1 " + SERVICE + " 1 您好，请问在哪里？ 2", rows(chat).get(0));

        ((EditText) chat.findViewById(R.id.formclient_text)).setText("马上到");
        chat.findViewById(R.id.formclient_btsend).performClick();
        // Waits up to 10 seconds; a timeout leaves reply null, and the test fails on the next
        // line.
        Message reply = received.poll(10, TimeUnit.SECONDS);
        assertEquals("马上到", reply.getBody());
        // startsWith, because the sender address carries a resource after a slash.
        assertTrue(reply.getFrom().startsWith(DRIVER + "d@im.example"));
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Waits both for the local row and for the backend to record the message.
                return rows(chat).size() == 2 && !BackendChat.messages.isEmpty();
            }
        });
        // A sent row has source_type 2.
        assertEquals("2 " + SERVICE + " 1 马上到 2", rows(chat).get(1));
        // The backend stores the driver's "d" account as sender, the service's "p" account as
        // receiver, and fromDriver true.
        assertEquals("{sendTel=" + DRIVER + "d, receiveTel=" + SERVICE + "p, content=马上到, fromDriver=true}",
                BackendChat.messages.get(BackendChat.messages.size() - 1).toString());

        // voice, text and voice again: by then no view has the focus (the input lost it when hidden)
        for (int i = 0; i < 3; i++) {
            chat.findViewById(R.id.btn_switch).performClick();
        }
        assertEquals(View.VISIBLE, chat.findViewById(R.id.btn_record).getVisibility());
    }

    /** The chat connection closes: the app connects and logs in again, once. */
    @Test
    public void aClosedChatConnectionLogsInAgainOnce() {
        loggedInAndOnChat();
        // The wait needs both a new login and the full 5 seconds, so a second re-login inside that
        // window would also be counted.
        final long end = System.currentTimeMillis() + 5000;
        final int logins = logins();
        // Closing the app's static connection from the test stands for the server dropping it.
        OpenFireManager.openFireConnection.disconnect();
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return logins() > logins && System.currentTimeMillis() > end;
            }
        });
        assertEquals(logins + 1, logins());
    }

    /**
     * Counts every "login_openfire_success" broadcast the application has sent so far, from
     * Robolectric's record of broadcasts.
     */
    static int logins() {
        int logins = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            logins += "login_openfire_success".equals(intent.getAction()) ? 1 : 0;
        }
        return logins;
    }

    @Test
    public void showsTheHistoryWithTheUnreadDotAndPlaysAVoiceMessage() throws Exception {
        ActivityMain activity = loggedInAndOnChat();
        DriverApp app = (DriverApp) RuntimeEnvironment.getApplication();
        // An empty file makes the path exist; the player is told that it lasts 2000 ms and has no
        // preparation delay.
        File voice = new File(app.getFilesDir(), "voice.amr");
        new FileOutputStream(voice).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(voice.getPath()), new ShadowMediaPlayer.MediaInfo(2000, 0));
        File gone = new File(app.getFilesDir(), "gone.amr");
        // gone.amr is never created, and setting it as the data source throws
        // FileNotFoundException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(gone.getPath()), new FileNotFoundException(gone.getPath()));
        long now = System.currentTimeMillis();
        // my_user_id ties these rows to the logged-in driver.
        String me = "" + activity.getCurDriver().getId();
        SQLiteDatabase db = new DatabaseHelper(app).getWritableDatabase();
        // Values are source_type, user_id, msg_type, content and unread. From the service: unread
        // text, read text, unread voice and the voice whose file is missing. From another
        // passenger: one text, which adds a second contact. The service chat therefore shows four
        // rows, with the missing voice last and the playable voice second to last.
        for (String[] row : new String[][]{{"1", SERVICE, "1", "到了吗", "1"}, {"2", SERVICE, "1", "快到了", "2"},
                {"1", SERVICE, "2", voice.getPath(), "1"}, {"1", "13900000016", "1", "师傅好", "1"},
                {"1", SERVICE, "2", gone.getPath(), "1"}}) {
            db.execSQL("insert into local_msg (source_type, user_id, my_user_id, user_type, msg_type, msg_content, unread, time)"
                    + " values (?, ?, ?, '1', ?, ?, ?, ?)", new Object[]{row[0], row[1], me, row[2], row[3], row[4], now});
        }
        db.close();

        final ActivityFormClient chat = openServiceChat(activity);
        ListView contactList = (ListView) contacts(activity).getView().findViewById(R.id.listview);
        // The other passenger's row shows up as the second contact.
        assertEquals("乘客 13900000016", contactList.getAdapter().getItem(1));
        assertTrue(Host.text(chat).contains("到了吗\n快到了"));
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                // Showing the chat marks the first text row read, changing its unread value from 1
                // to 2.
                return rows(chat).get(0).endsWith("到了吗 2");
            }
        });
        // The voice row stays at 1 until it is played.
        assertTrue(rows(chat).get(2).endsWith(voice.getPath() + " 1"));

        ListView list = (ListView) chat.findViewById(R.id.formclient_listview);
        // a voice message whose file is gone is not played
        list.getChildAt(list.getChildCount() - 1).findViewById(R.id.incoming_msg_voice).performClick();
        // setDataSource threw, so the player never left IDLE.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(chat.mp).getState());
        View row = list.getChildAt(list.getChildCount() - 2);
        View dot = row.findViewById(R.id.incoming_msg_voice_unread);
        assertEquals(View.VISIBLE, dot.getVisibility());
        row.findViewById(R.id.incoming_msg_voice).performClick();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(chat.mp).getState());
        assertEquals(DataSource.toDataSource(voice.getPath()), shadowOf(chat.mp).getDataSource());
        assertEquals(View.GONE, dot.getVisibility());
    }

    @Test
    public void orderEventsArriveInTheForegroundAndTheBackground() throws Exception {
        ActivityMain activity = loggedInAndOnChat();
        final DriverApp app = (DriverApp) RuntimeEnvironment.getApplication();
        peer("13900000016");

        JSONObject trip = BackendPinche.addTrip(activity.getCurDriver().getId(), "华强北", "世界之窗", "2099-01-02 09:00", 3, 30);
        // A passenger join event makes the app open OrderPinCheDetail.
        send("passenger_join_pinche", BackendPinche.addPassenger(trip.getInt("id"), "王先生", "13900000016", 2).toString());
        final OrderPinCheDetail detail = Host.waitForTop(activity, OrderPinCheDetail.class);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return Host.text(detail.getView()).contains("王先生");
            }
        });

        // Listing the app's own process as cached makes isBackground return true.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        process.processName = app.getPackageName();
        process.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Arrays.asList(process));
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return app.isBackground();
            }
        });
        // A cancellation received in the background posts a notification and stores the order as
        // the background order with operate type 1.
        send("passenger_cancel_order", "{\"cancelOrder\":{\"id\":\"502\",\"addr\":\"福田口岸\",\"lati\":\"\"}}");
        final NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.waitFor(new Callable<Boolean>() {
            public Boolean call() {
                return !shadowOf(notifications).getAllNotifications().isEmpty();
            }
        });
        assertEquals("乘客取消订单", shadowOf(notifications).getAllNotifications().get(0).extras.getString(Notification.EXTRA_TITLE));
        // Joining the three values lets a single assert check all of them.
        assertEquals("502 福田口岸 1", app.getBackgroudOrder().getOrderId() + " " + app.getBackgroudOrder().getFromStr()
                + " " + app.getOperateType());
    }

    /** An order event as the server sends it: a chat message carrying the event as a property. */
    void send(String event, String json) {
        // The event is carried as a property of a chat message: the event name is the key and the
        // JSON is its string value. There is no body.
        Message message = new Message(DRIVER + "d@im.example", Message.Type.chat);
        message.setProperty(event, json);
        peer.sendPacket(message);
    }

    /** source type, peer, msg type, content, unread of each row of the chat table. */
    static java.util.List<String> rows(android.content.Context context) {
        java.util.List<String> rows = new java.util.ArrayList<String>();
        SQLiteDatabase db = new DatabaseHelper(context).getReadableDatabase();
        Cursor c = db.rawQuery("select source_type, user_id, msg_type, msg_content, unread from local_msg order by _id", null);
        while (c.moveToNext()) {
            rows.add(c.getString(0) + " " + c.getString(1) + " " + c.getString(2) + " " + c.getString(3) + " " + c.getString(4));
        }
        c.close();
        db.close();
        return rows;
    }
}
