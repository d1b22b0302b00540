/*
 * Lists the people the driver can chat with and opens a chat with the tapped one. onCreate caches
 * the host activity and the application, and onCreateView binds an adapter over names. Each
 * onResume calls load, which rebuilds contacts and then names from it in the same order. The click
 * handler depends on that parallel order, so list position i always maps to contacts.get(i), and
 * on every entry holding four strings whose last one parses as an int.
 */
package com.evdevik.android.taxi.driver.info_center;

import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.evdevik.android.entity.Passenger;
import com.evdevik.android.taxi.driver.ActivityMain;
import com.evdevik.android.taxi.driver.DriverApp;
import com.evdevik.android.taxi.driver.R;
import com.evdevik.android.taxi.driver.driver_utils.Constants;
import com.evdevik.android.taxi.driver.driver_utils.DatabaseHelper;
import com.evdevik.android.taxi.driver.im.ActivityFormClient;

import java.util.ArrayList;
import java.util.List;

/**
 * The message centre's third page: the people the driver can chat with, customer service (the
 * service passenger) first, then everyone in the driver's chat table. A tap opens the chat
 * screen with the extras it reads.
 */
public class Contacts extends Fragment {

	private ActivityMain activity;
	private DriverApp myApp;
	/** nickname, phone, user type ("1" passenger, "2" driver), user id */
	private final List<String[]> contacts = new ArrayList<String[]>();
	/**
	 * Display labels copied from contacts[i][0] in order; the adapter wraps this exact list, so it
	 * is cleared and refilled in place rather than replaced.
	 */
	private final List<String> names = new ArrayList<String>();
	private ArrayAdapter<String> adapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		activity = (ActivityMain) getActivity();
		myApp = (DriverApp) activity.getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.listview, container, false);
		ListView listView = (ListView) layout.findViewById(R.id.listview);
		adapter = new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, names);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				String[] contact = contacts.get(position);
				Intent intent = new Intent(activity, ActivityFormClient.class);
				intent.putExtra("THE_OTHER_USER_NICKNAME", contact[0]);
				intent.putExtra("THE_OTHER_USER_USERNAME", contact[1]);
				intent.putExtra("THE_OTHER_USER_USERTYPE", contact[2]);
				// Rows from the chat table always carry "0" as the id; parseInt throws if an
				// entry's id is not numeric.
				intent.putExtra("THE_OTHER_USER_USERID", Integer.parseInt(contact[3]));
				// The driver's own chat id is the phone with "d" appended, e.g. tel 13800001402
				// gives "13800001402d".
				intent.putExtra("USERID", activity.getCurDriver().getTel() + "d");
				startActivity(intent);
			}
		});
		return layout;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Reloading on every resume picks up rows written to local_msg while the fragment was
		// away.
		load();
	}

	/** The chat screen needs the service passenger, so nobody is listed until it is known. */
	private void load() {
		// Clearing first keeps repeated onResume calls from stacking duplicate entries.
		contacts.clear();
		Passenger service = myApp.getServicePassenger();
		if (service != null) {
			contacts.add(new String[]{"客服", service.getPhoneNum(), "1", service.getId()});
			DatabaseHelper dbHelper = new DatabaseHelper(activity, DatabaseHelper.DB_NAME, DatabaseHelper.VERSION);
			SQLiteDatabase db = null;
			Cursor cursor = null;
			try {
				db = dbHelper.getReadableDatabase();
				// distinct=true collapses the many messages with one partner into a single (user
				// id, user type) row, limited to rows owned by the current driver's id.
				cursor = db.query(true, "local_msg",
						new String[]{Constants.TABLE_COL.USER_ID, Constants.TABLE_COL.USER_TYPE},
						Constants.TABLE_COL.MY_USER_ID + " = ?",
						new String[]{"" + activity.getCurDriver().getId()}, null, null, null, null);
				while (cursor.moveToNext()) {
					String phone = cursor.getString(0);
					String type = cursor.getString(1);
					// The service passenger is already first, so only its own row (same phone,
					// type "1") is skipped; a driver with that phone (type "2") is still listed.
					// Other rows are labelled by type and get id "0".
					if (!(phone.equals(service.getPhoneNum()) && type.equals("1"))) {
						contacts.add(new String[]{(type.equals("1") ? "乘客 " : "司机 ") + phone, phone, type, "0"});
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (cursor != null)
					cursor.close();
				dbHelper.close();
			}
		}
		// Runs even when the service passenger is unknown, so the list then empties rather than
		// keeping stale names.
		names.clear();
		for (String[] contact : contacts) {
			names.add(contact[0]);
		}
		// Needed because names was changed in place; the adapter already exists, since
		// onCreateView runs before onResume.
		adapter.notifyDataSetChanged();
	}
}
