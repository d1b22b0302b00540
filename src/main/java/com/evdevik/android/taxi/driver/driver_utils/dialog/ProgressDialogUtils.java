/*
 * Builds and shows an untitled, indeterminate progress dialog with the caller's message; pressing
 * back cancels it and calls the given cancel listener.
 */
package com.evdevik.android.taxi.driver.driver_utils.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

/**
 * 获取项目中的通用ProgressDialog, 可取消, 取消监听与内容通过参数传进来
 */
public class ProgressDialogUtils {

	/**
	 * 显示一个不确定进度、可取消的ProgressDialog
	 */
	public static ProgressDialog getProgressDialog(Context ctx,
			DialogInterface.OnCancelListener listener, String msg) {

		return ProgressDialog.show(ctx, null, msg, false, true,
				listener);
	}

}
