package com.evdevik.android.taxi.driver.driver_utils;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseHelperTest {
	/**
	 * Version 7 matches the onUpgrade(6, 7) call below.
	 */
	private final DatabaseHelper helper = new DatabaseHelper(RuntimeEnvironment.getApplication(), "database", 7);

	@Test
	public void upgradeRecreatesEveryTable() {
		SQLiteDatabase db = helper.getWritableDatabase();
		// Called directly on the open database; afterwards every table must exist and be empty.
		helper.onUpgrade(db, 6, 7);
		for (String table : new String[]{"history_order", "pay_notice", "local_msg"}) {
			// The query throws on a missing table, so this also checks that each table exists.
			Cursor cursor = db.rawQuery("select count(*) from " + table, null);
			cursor.moveToFirst();
			assertEquals(0, cursor.getInt(0));
			cursor.close();
		}
	}
}
