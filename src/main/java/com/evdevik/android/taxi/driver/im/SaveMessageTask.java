package com.evdevik.android.taxi.driver.im;

import android.content.Context;

/**
 * task holding a message to save; run currently does nothing
 */
public class SaveMessageTask implements Runnable {

	Context mContext;
	String sendTel;
	String receiveTel;
	String content;

	public SaveMessageTask(Context context, String sendTel, String receiveTel,
			String content) {
		mContext = context;
		this.sendTel = sendTel;
		this.receiveTel = receiveTel;
		this.content = content;

	}

	@Override
	public void run() {
		// The body is empty, so no message is saved; the fields are only held.
	}
}
