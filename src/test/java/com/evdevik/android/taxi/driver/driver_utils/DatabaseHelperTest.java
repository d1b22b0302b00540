package com.evdevik.android.taxi.driver.driver_utils;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	private final DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "database", 7);

	@Test
	public void keepsChatMessages() {
		SQLiteDatabase db = helper.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(Constants.TABLE_COL.USER_ID, "13900000000p");
		values.put(Constants.TABLE_COL.MSG_CONTENT, "你好");
		values.put(Constants.TABLE_COL.TIME, 5L);
		db.insert("local_msg", null, values);
		Cursor cursor = db.query("local_msg", null, Constants.TABLE_COL.USER_ID + "=?", new String[]{"13900000000p"}, null, null, null);
		cursor.moveToFirst();
		assertEquals("你好", cursor.getString(cursor.getColumnIndex(Constants.TABLE_COL.MSG_CONTENT)));
		cursor.close();
	}

	@Test
	public void upgradeRecreatesEveryTable() {
		SQLiteDatabase db = helper.getWritableDatabase();
		helper.onUpgrade(db, 6, 7);
		for (String table : new String[]{"history_order", "pay_notice", "local_msg"}) {
			Cursor cursor = db.rawQuery("select count(*) from " + table, null);
			cursor.moveToFirst();
			assertEquals(0, cursor.getInt(0));
			cursor.close();
		}
	}
}
