package com.evdevik.android.taxi.driver.driver_utils;

public class Constants {

	/**
	 * Server order status codes (JSON "status"). 0 is an order not yet taken; 2 is a closed order
	 * that may no longer call the passenger (OrderDetail); the local history_order table uses 3 for
	 * finished and 5 for cancelled (ThreadManager); the running order is listed with 4 (MyOnDuty).
	 */
	public static enum OrderStatus {
		UNFINISHED("未完成", 1), ARRIVE_APPOINTMENT("已到达", 6), GETON("已上车", 4),
		FINISHED("已完成", 3), CANCEL("已取消", 5);
		private String cnName;
		private int vauleInt;

		private OrderStatus(String cnName, int vauleInt) {
			this.cnName = cnName;
			this.vauleInt = vauleInt;
		}

		public int getVauleInt() {
			return vauleInt;
		}

		public String getCnName() {
			return cnName;
		}

		/**
		 * Returns null for an unknown status.
		 */
		public static OrderStatus convertEnum(Integer vauleInt) {
			for (OrderStatus os : OrderStatus.values()) {
				if (Integer.valueOf(os.getVauleInt()).equals(vauleInt)) {
					return os;
				}
			}
			return null;
		}
	}

	/**
	 * Message ids of the dispatch socket protocol: 4 hex digits (2 bytes), none holding a 7E or 7D
	 * byte, since ThreadManager reads a frame's id before undoing the escaping.
	 */
	public static class SocketCmd {
		/** centre to driver: general reply */
		public static final String COMMONE_MSG_ID = "8001";
		/** driver to centre: general reply to every push */
		public static final String RECEIVE_CONFIRM_ORDER_REPLY_COMMMON_REPLY_MSG_ID = "0001";
		public static final String CENTER_PUSH_NEW_ORDER_MSG_ID = "8B00";
		public static final String CENTER_PUSH_GET_ORDER_RESULT_MSG_ID = "8B01";
		public static final String CENTER_PUSH_CANCEL_ORDER_MSG_ID = "8B09";
		public static final String CENTER_PUSH_ORDER_PRICE_MSG_ID = "8B0A";
		public static final String CENTER_PUSH_PASSENGER_FINISH_ORDER_MSG_ID = "8B0B";
		public static final String CENTER_PUSH_PASSENGER_PAY_INFO_MSG_ID = "8B0C";
		public static final String CENTER_PUSH_DRIVER_FORCE_DOWN_MSG_ID = "8B0D";
		public static final String CENTER_PUSH_SYSYTEM_PARAMETER_MSG_ID = "8103";
		public static final String DRIVER_FINISH_ORDER_MSG_ID = "0B07";
		public static final String DRIVER_CANCEL_ORDER_MSG_ID = "0B08";
		/** driver to centre: heartbeat, no body (ServiceLocation, every heart_time seconds) */
		public static final String DRIVER_HEARTBEAT_MSG_ID = "0002";
		/**
		 * driver to centre: on or off duty; body: 01 on / 00 off BYTE, longitude DWORD, latitude
		 * DWORD (degrees x 600000, 0 when not located)
		 */
		public static final String DRIVER_ON_OFF_DUTY_MSG_ID = "0B03";
	}

	/**
	 * The operation waiting for the centre's general reply (ThreadManager.curSocketOperate, where 0
	 * means none).
	 */
	public static enum SocketOperate {
		GET_ORDER(1), FINISH_ORDER(2), CANCEL_ORDER(3), ON_OFF_DUTY(4);
		private int value;

		private SocketOperate(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}

	/**
	 * Column names of the chat table local_msg.
	 */
	public static class TABLE_COL {
		public static final String ID = "_id";
		/** "1" received, "2" sent */
		public static final String SOURCE_TYPE = "source_type";
		/** the other party's user name */
		public static final String USER_ID = "user_id";
		/** the driver's id */
		public static final String MY_USER_ID = "my_user_id";
		public static final String USER_TYPE = "user_type";
		/** "1" text, "2" voice (the content is the file path) */
		public static final String MSG_TYPE = "msg_type";
		public static final String MSG_CONTENT = "msg_content";
		/** "1" unread, "2" read */
		public static final String UNREAD = "unread";
		/** epoch milliseconds */
		public static final String TIME = "time";
	}
}
