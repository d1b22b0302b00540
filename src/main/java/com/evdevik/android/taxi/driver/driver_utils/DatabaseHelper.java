/*
 * Keeps the app's local SQLite data in three tables: pay_notice for payment notices, history_order
 * for orders, and local_msg for chat messages whose column names come from Constants.TABLE_COL.
 * createTable builds the schema when the file is first created. An upgrade drops and rebuilds all
 * three tables, so stored rows do not survive a VERSION increase. The data methods open the
 * writable database on each call and close it themselves. Order inserts and updates also schedule
 * an action_order_data_changed broadcast 200 ms later on a shared Timer, cancelling any pending
 * one, so a burst of writes yields a single broadcast.
 */
package com.evdevik.android.taxi.driver.driver_utils;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evdevik.android.entity.Msg;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class DatabaseHelper extends SQLiteOpenHelper 
{
	/**
	 * Used by the one-argument constructor; raising VERSION makes onUpgrade drop every table on
	 * the next open.
	 */
	public static final String DB_NAME = "database";
	public static final int VERSION = 7;
	public static final String TBL_NAME = "history_order";
	public static final String TBL_LOCAL_MSG = "local_msg";

	/**
	 * insert and update write numbers as strings into these columns and rely on the integer and
	 * real column types to convert them.
	 */
	public static final String COL_DRIVER_PHONE_NUM = "driver_phone_num";
	public static final String COL_TYPE = "type";
	public static final String COL_ID = "_id";
	public static final String COL_TIME = "time";
	public static final String COL_ADDR_START = "addr_start";
	public static final String COL_ADDR_END = "addr_end";
	public static final String COL_ADDR_START_LATITUDE = "addr_start_latitude";
	public static final String COL_ADDR_START_LONGITUDE = "addr_start_longitude";
	public static final String COL_ADDR_END_LATITUDE = "addr_end_latitude";
	public static final String COL_ADDR_END_LONGITUDE = "addr_end_longitude";
	public static final String COL_FEE = "fee";
	public static final String COL_STATUS = "status";
	public static final String COL_PHONE_NUM = "phone_num";
	public static final String COL_OPERATE_ID = "operate_id";
	public static final String COL_VOICE_URL = "voice_url";

	/**
	 * Needed to send the data-changed broadcast from the Timer thread.
	 */
	private Context mContext;
	//定义一个计时器任务
	private TimerTask mTimerTask;
	/**
	 * One background thread shared by insert and update; once finalize cancels it, it cannot
	 * schedule again.
	 */
	private Timer mTimer = new Timer();

	public DatabaseHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
		mContext = context;
	}

	/**
	 * Cancels the pending broadcast and stops the Timer thread when the helper is garbage
	 * collected.
	 */
	@Override
	protected void finalize() throws Throwable {
		super.finalize();
		if(mTimerTask!=null){
			mTimerTask.cancel();
			mTimerTask=null;
		}
		if(mTimer!=null){
			mTimer.cancel();
			mTimer=null;
		}
	}

	public DatabaseHelper(Context context, String name, int version) {
		this(context, name, null, version);
	}

	/**
	 * Opens the file named by DB_NAME at the current VERSION with the default cursor factory.
	 */
	public DatabaseHelper(Context context) {
		this(context, DB_NAME, VERSION);
	}

	/**
	 * SQLiteOpenHelper calls this only when the database file is new.
	 */
	@Override
	public void onCreate(SQLiteDatabase db) 
	{
		System.out.println("create a database");
		createTable(db);
	}

	private void createTable(SQLiteDatabase db) 
	{
		// The column names id, content and order_id are repeated as literals in the pay notice
		// methods and must stay in step with them.
		String sql = "create table pay_notice(";
		sql = sql + "id integer primary key autoincrement,";
		sql = sql + "content text,";
		sql = sql + "order_id text";
		sql += ")";
		db.execSQL(sql);
		// the local order history (ThreadManager, MyOffDuty, the history lists)
		db.execSQL("create table " + TBL_NAME + "(" + COL_ID + " integer primary key autoincrement,"
				+ COL_DRIVER_PHONE_NUM + " text," + COL_TYPE + " integer," + COL_TIME + " integer,"
				+ COL_ADDR_START + " text," + COL_ADDR_END + " text," + COL_ADDR_START_LATITUDE + " real,"
				+ COL_ADDR_START_LONGITUDE + " real," + COL_ADDR_END_LATITUDE + " real,"
				+ COL_ADDR_END_LONGITUDE + " real," + COL_FEE + " real," + COL_STATUS + " integer,"
				+ COL_PHONE_NUM + " text," + COL_OPERATE_ID + " text," + COL_VOICE_URL + " text)");
		// the chat messages (OpenFireManager, ActivityFormClient)
		db.execSQL("create table " + TBL_LOCAL_MSG + "(" + Constants.TABLE_COL.ID
				+ " integer primary key autoincrement," + Constants.TABLE_COL.SOURCE_TYPE + " text,"
				+ Constants.TABLE_COL.USER_ID + " text," + Constants.TABLE_COL.MY_USER_ID + " text,"
				+ Constants.TABLE_COL.USER_TYPE + " text," + Constants.TABLE_COL.MSG_TYPE + " text,"
				+ Constants.TABLE_COL.MSG_CONTENT + " text," + Constants.TABLE_COL.UNREAD + " text,"
				+ Constants.TABLE_COL.TIME + " integer)");
	}

	/**
	 * Drops the same three tables that createTable makes, so nothing is kept across versions; IF
	 * EXISTS lets this run even when a table is missing.
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
	{
		db.execSQL("DROP TABLE IF EXISTS " + TBL_NAME);
		db.execSQL("DROP TABLE IF EXISTS " + TBL_PAY_NOTICE);
		db.execSQL("DROP TABLE IF EXISTS " + TBL_LOCAL_MSG);
		createTable(db);
	}

	//-------------------------
	// the following method is for history order
	//-------------------------
	/**
	 * 保存到数据库
	 * 
	 * @param order
	 * @return 插入的行id, 异常时返回0
	 */
	public long insert(Order order){
		// Numbers are put as strings, e.g. "" + 3, and SQLite stores them by column type. A null
		// driverPhoneNum is stored as the text "null" because of the concatenation.
		SQLiteDatabase db = null;
		long id = 0L;
		try {
			log("----->order.driverPhoneNum:"+order.driverPhoneNum);
			ContentValues values = new ContentValues();
			values.put(COL_DRIVER_PHONE_NUM, "" + order.driverPhoneNum);
			values.put(COL_TYPE, "" + order.type);
			values.put(COL_TIME, "" + order.time);
			values.put(COL_ADDR_START, order.addrStart);
			values.put(COL_ADDR_END, order.addrEnd);
			values.put(COL_ADDR_START_LATITUDE, order.addrStartLatitude);
			values.put(COL_ADDR_START_LONGITUDE, order.addrStartLongitude);
			values.put(COL_ADDR_END_LATITUDE, order.addrEndLatitude);
			values.put(COL_ADDR_END_LONGITUDE, order.addrEndLongitude);
			values.put(COL_FEE, "" + order.fee);
			values.put(COL_STATUS, "" + order.status);
			values.put(COL_PHONE_NUM, order.phoneNum);
			values.put(COL_OPERATE_ID, order.operateId);
			values.put(COL_VOICE_URL, order.voiceUrl);
			db = getWritableDatabase();
			// SQLiteDatabase.insert returns -1 when the row cannot be inserted, so callers can see
			// -1 as well as the 0 from the catch.
			id = db.insert(TBL_NAME, null, values);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			return 0L;
		}
		finally{
			// Runs even after the catch has returned 0, so a failed insert still triggers the
			// broadcast. Cancelling the previous task means two writes 100 ms apart give one
			// broadcast, 200 ms after the second.
			if(mTimerTask!=null){
				mTimerTask.cancel();
			}
			// Runs on the Timer thread, not on the caller's thread.
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					Intent intent = new Intent("action_order_data_changed");
					mContext.sendBroadcast(intent);
				}
			};
			//延迟200毫秒执行
			mTimer.schedule(mTimerTask, 200);
			if(db!=null){
				db.close();
			}
		}
		return id;
	}

	/**
	 * 根据 operate_id 从数据库中查询一条数据
	 * 
	 * @param operateId
	 * @return 返回null: 查询不到数据，否则返回Order数据
	 */
	public Order query(String operateId) 
	{
		// Returns the first row whose operate_id equals operateId, or null when none matches or
		// reading fails; later rows with the same operate_id are ignored.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		Order order = null;
		try
		{
			int id = 0;
			String driverPhoneNum = null;
			int type = 0;
			long time = 0l;
			String addrStart = null;
			String addrEnd = null;
			double addrStartLatitude = 0d, addrStartLongitude = 0d, addrEndLatitude = 0d, addrEndLongitude = 0d, fee = 0d;
			int status = 0;
			String phoneNum = null;
			String voiceUrl = null;
			db = getWritableDatabase();
			cursor = db.query(TBL_NAME, null, COL_OPERATE_ID
					+ " = ? ", new String[] { operateId }, null, null, null);
			if (cursor.moveToNext()) 
			{
				// The _id column is read as long and narrowed to int for the Order.
				id = (int) cursor.getLong(cursor.getColumnIndexOrThrow(COL_ID));
				driverPhoneNum = cursor.getString(cursor
						.getColumnIndexOrThrow(COL_DRIVER_PHONE_NUM));
				type = cursor.getInt(cursor.getColumnIndexOrThrow(COL_TYPE));
				time = cursor.getLong(cursor.getColumnIndexOrThrow(COL_TIME));
				addrStart = cursor.getString(cursor
						.getColumnIndexOrThrow(COL_ADDR_START));
				addrEnd = cursor.getString(cursor
						.getColumnIndexOrThrow(COL_ADDR_END));
				addrStartLatitude = cursor.getDouble(cursor
						.getColumnIndexOrThrow(COL_ADDR_START_LATITUDE));
				addrStartLongitude = cursor.getDouble(cursor
						.getColumnIndexOrThrow(COL_ADDR_START_LONGITUDE));
				addrEndLatitude = cursor.getDouble(cursor
						.getColumnIndexOrThrow(COL_ADDR_END_LATITUDE));
				addrEndLongitude = cursor.getDouble(cursor
						.getColumnIndexOrThrow(COL_ADDR_END_LONGITUDE));
				fee = cursor.getDouble(cursor.getColumnIndexOrThrow(COL_FEE));
				status = cursor.getInt(cursor
						.getColumnIndexOrThrow(COL_STATUS));
				phoneNum = cursor.getString(cursor
						.getColumnIndexOrThrow(COL_PHONE_NUM));
				voiceUrl = cursor.getString(cursor
						.getColumnIndexOrThrow(COL_VOICE_URL));
				// The operateId argument is stored in the Order rather than being read back from
				// the row.
				order = new Order(id, driverPhoneNum, type, time, addrStart,
						addrEnd, addrStartLatitude, addrStartLongitude,
						addrEndLatitude, addrEndLongitude, fee, status,
						phoneNum, operateId, voiceUrl);
			}
			// Setting cursor to null keeps the finally block from closing it a second time.
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (db != null) {
				db.close();
				db.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (db != null) {
				db.close();
				db.close();
			}
		}
		return order;
	}
	
	/**
	 * @param order
	 * @param id
	 * @return 更新成功返回1，没有更新时返回0
	 */
	public long update(Order order, int id) 
	{
		// Overwrites every column, operate_id included, in the row whose _id equals id. Returns
		// the row count, which is 0 when no row has that id or on error. The broadcast is
		// scheduled here too, even on failure.
		SQLiteDatabase db = null;
		int result = 0;
		try 
		{
			ContentValues values = new ContentValues();
			values.put(COL_DRIVER_PHONE_NUM, "" + order.driverPhoneNum);
			values.put(COL_TYPE, "" + order.type);
			values.put(COL_TIME, "" + order.time);
			values.put(COL_ADDR_START, order.addrStart);
			values.put(COL_ADDR_END, order.addrEnd);
			values.put(COL_ADDR_START_LATITUDE, order.addrStartLatitude);
			values.put(COL_ADDR_START_LONGITUDE, order.addrStartLongitude);
			values.put(COL_ADDR_END_LATITUDE, order.addrEndLatitude);
			values.put(COL_ADDR_END_LONGITUDE, order.addrEndLongitude);
			values.put(COL_FEE, "" + order.fee);
			values.put(COL_STATUS, "" + order.status);
			values.put(COL_PHONE_NUM, order.phoneNum);
			values.put(COL_OPERATE_ID, order.operateId);
			values.put(COL_VOICE_URL, order.voiceUrl);
			db = getWritableDatabase();
			result=db.updateWithOnConflict(TBL_NAME, 
					values,COL_ID + "=?", new String[] { "" + id },SQLiteDatabase.CONFLICT_REPLACE);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
			return 0L;
		}
		finally{
			if(mTimerTask!=null){
				mTimerTask.cancel();
			}
			mTimerTask = new TimerTask() {
				@Override
				public void run() {
					Intent intent = new Intent("action_order_data_changed");
					mContext.sendBroadcast(intent);
				}
			};
			//延迟200毫秒执行
			mTimer.schedule(mTimerTask, 200);
			
			if(db!=null){
				db.close();
			}
		}
		return result;
	}
	
	/**
	 * Logs at error level with the class name as tag.
	 */
	private void log(String s){
		Log.e(getClass().getSimpleName(), s);
	}
	
	//-------------------------
	// pay notice
	//-------------------------
	/**
	 * 保存付款通知到数据库
	 * 
	 * @param msg
	 */
	public void insertPayNotice(Msg msg){
		// Adds one notice with an autoincremented id. Errors are printed and dropped, and no
		// data-changed broadcast is sent for this table.
		SQLiteDatabase db = null;
		try {
			ContentValues values = new ContentValues();
			values.put("content", msg.getContent());
			values.put("order_id", msg.getOrderId());
			db = getWritableDatabase();
			db.insert(TBL_PAY_NOTICE, null, values);
			db.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Must equal the table name written literally in createTable.
	 */
	public static final String TBL_PAY_NOTICE="pay_notice";
	/**
	 * 从数据库中查询
	 */
	public List<Msg> queryPayNotice(){
		// Returns notices newest first by id and never returns null. On error the list keeps the
		// rows read before it.
		SQLiteDatabase db = null;
		Cursor cursor = null;
		List<Msg> list=new ArrayList<Msg>();
		try
		{
			db = getWritableDatabase();
			cursor = db.query(TBL_PAY_NOTICE, null, null, null, null, null, "id desc");
			while (cursor.moveToNext()) 
			{
				long id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
				String content = cursor.getString(cursor.getColumnIndexOrThrow("content"));
				String orderId = cursor.getString(cursor.getColumnIndexOrThrow("order_id"));
				Msg msg=new Msg(id, orderId, content);
				System.out.println("queryPayNotice msgId:"+id+" orderId:"+orderId);
				list.add(msg);
			}
			if (cursor != null) {
				cursor.close();
				cursor = null;
			}
			if (db != null) {
				db.close();
				db.close();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}
		finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();
				db.close();
			}
		}
		return list;
	}
	
	//删除指定的id记录
	public boolean deletePayNotice(String id){
		// The id is bound as a parameter. true means the statement ran, not that a row was
		// deleted, since execSQL reports no row count.
		System.out.println("--deletePayNotice----");
		SQLiteDatabase db = null;
		boolean flag=false;
		try {
			db = getWritableDatabase();
			String sql="delete from "+TBL_PAY_NOTICE+" where id=?";
			db.execSQL(sql, new Object[] { id });
			flag=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(db!=null){
				db.close();
			}
		}
		return flag;
	}
	/**
	 * Clears every pay notice; returns true unless the delete throws.
	 */
	public boolean deleteAllPayNotice() {
		System.out.println("--deleteAllPayNotice----");
		SQLiteDatabase db = null;
		boolean flag=false;
		try {
			db = getWritableDatabase();
			String sql="delete from "+TBL_PAY_NOTICE;
			db.execSQL(sql);
			flag=true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		finally{
			if(db!=null){
				db.close();
			}
		}
		return flag;
	}
}
