package com.evdevik.android.taxi.driver.driver_utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.EnumMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.apache.http.NameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Base64;
import android.widget.BaseAdapter;
import android.widget.Toast;

import com.evdevik.android.taxi.driver.BuildConfig;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

/**
 * The app's helpers. The HTTP helpers block, so they run off the main thread; they never return
 * null: a failure gives {"Result":"network_error"} (no answer) or {"Result":"server_error"} (an
 * HTTP error status or a body that is not JSON).
 */
public class Utils {

	private static final String NETWORK_ERROR = "network_error";
	private static final String SERVER_ERROR = "server_error";
	/** The DES key shared with the dispatch centre (8 bytes). */
	private static final String DES_KEY = "Tx9dRv3k";

	/**
	 * Puts a page of rows into the list an adapter shows, on the main thread, and tells the adapter at
	 * once, so that the list never differs from what the adapter last reported (the order lists fetch
	 * their rows on a worker thread). replace empties the list first.
	 */
	public static <T> void showRows(Activity activity, final List<T> list, final List<T> rows, final boolean replace,
			final BaseAdapter adapter) {
		activity.runOnUiThread(new Runnable() {
			public void run() {
				if (replace) {
					list.clear();
				}
				list.addAll(rows);
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * Shows a toast; callable from any thread.
	 */
	public static void toast(Context context, final String msg, final int duration) {
		final Context app = context.getApplicationContext();
		Runnable show = new Runnable() {
			@Override
			public void run() {
				Toast.makeText(app, msg, duration).show();
			}
		};
		if (Looper.myLooper() == Looper.getMainLooper()) {
			show.run();
		} else {
			new Handler(Looper.getMainLooper()).post(show);
		}
	}

	public static void toastServerError(Context context) {
		toast(context, "服务器繁忙，请稍后重试", Toast.LENGTH_SHORT);
	}

	public static void toastNetworkError(Context context) {
		toast(context, "网络不给力，请检查网络后重试", Toast.LENGTH_SHORT);
	}

	public static JSONObject getNetworkErrorJson() {
		return resultJson(NETWORK_ERROR);
	}

	private static JSONObject resultJson(String result) {
		JSONObject json = new JSONObject();
		try {
			json.put("Result", result);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	private static String readText(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		copy(in, out);
		return out.toString("UTF-8");
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			while ((n = in.read(buf)) != -1) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
		}
	}

	/**
	 * GET (form null) or form POST. Returns the body of a 2xx answer, or null with the failure in
	 * failure[0].
	 */
	private static String fetch(String url, String form, String[] failure) {
		HttpURLConnection conn = null;
		try {
			// non-ASCII (a Chinese company name) percent-encoded as UTF-8, as Android's client sends it
			conn = (HttpURLConnection) new URL(Uri.encode(url, ":/?#[]@!$&'()*+,;=%")).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (form != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				conn.setRequestProperty("Content-Type",
						"application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = conn.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			if (conn.getResponseCode() / 100 != 2) {
				failure[0] = SERVER_ERROR;
				return null;
			}
			return readText(conn.getInputStream());
		} catch (IOException e) {
			e.printStackTrace();
			failure[0] = NETWORK_ERROR;
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	private static JSONObject fetchJson(String url, String form) {
		String[] failure = new String[1];
		String body = fetch(url, form, failure);
		if (body != null) {
			try {
				return new JSONObject(body);
			} catch (JSONException e) {
				failure[0] = SERVER_ERROR;
			}
		}
		return resultJson(failure[0]);
	}

	public static JSONObject doHttpGet(Context context, String url) {
		return fetchJson(url, null);
	}

	public static JSONObject doHttpsGet(Context context, String url) {
		return fetchJson(url, null);
	}

	/**
	 * Form POST of the pairs (UTF-8).
	 */
	public static JSONObject doHttpPost(Context context, String url, List<NameValuePair> pairs) {
		StringBuilder form = new StringBuilder();
		try {
			for (NameValuePair pair : pairs) {
				if (form.length() > 0) {
					form.append('&');
				}
				form.append(URLEncoder.encode(pair.getName(), "UTF-8")).append('=');
				if (pair.getValue() != null) {
					form.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				}
			}
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		return fetchJson(url, form.toString());
	}

	/**
	 * GET read as top-level "code" and "msg": an OK answer gives its Msg (an object or JSON text);
	 * any other Result gives {"code":Result,"msg":Msg}, so failures give code network_error or
	 * server_error. An answer that already has no Result is returned as it is.
	 */
	public static JSONObject doHttpGetCodeMsg(Context context, String url) {
		JSONObject result = doHttpGet(context, url);
		if (!result.has("Result")) {
			return result;
		}
		String code = result.optString("Result");
		JSONObject json = new JSONObject();
		try {
			if ("OK".equals(code)) {
				return new JSONObject(result.optString("Msg"));
			}
			json.put("code", code);
			json.put("msg", result.optString("Msg"));
		} catch (JSONException e) {
			try {
				json.put("code", SERVER_ERROR);
				json.put("msg", "");
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}
		return json;
	}

	/**
	 * GET of a text answer; on failure the failure JSON as text.
	 */
	public static String doHttpGetString(Context context, String url) {
		String[] failure = new String[1];
		String body = fetch(url, null, failure);
		return body != null ? body : resultJson(failure[0]).toString();
	}

	/**
	 * Downloads the URL into getExternalPathPrefix under its last path segment. Returns the file's
	 * path, or null on failure.
	 */
	public static String doHttpDownload(Context context, String url) {
		String name = url.replaceFirst("[?#].*$", "");
		name = name.substring(name.lastIndexOf('/') + 1);
		File file = new File(getExternalPathPrefix(context) + name);
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			FileOutputStream out = new FileOutputStream(file);
			try {
				copy(conn.getInputStream(), out);
			} finally {
				out.close();
			}
			return file.getAbsolutePath();
		} catch (IOException e) {
			e.printStackTrace();
			file.delete();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * Multipart POST of the fields and the file over a plain socket; returns the whole answer
	 * (status line, headers and body) as text.
	 */
	public static String uploadFromBySocket(Map<String, String> params, String fileFormName,
			File file, String newFileName, String urlPath) throws IOException {
		String boundary = "----" + System.currentTimeMillis();
		StringBuilder head = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
					.append(entry.getKey()).append("\"\r\n\r\n").append(entry.getValue()).append("\r\n");
		}
		head.append("--").append(boundary).append("\r\nContent-Disposition: form-data; name=\"")
				.append(fileFormName).append("\"; filename=\"").append(newFileName)
				.append("\"\r\nContent-Type: application/octet-stream\r\n\r\n");
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		body.write(head.toString().getBytes("UTF-8"));
		copy(new FileInputStream(file), body);
		body.write(("\r\n--" + boundary + "--\r\n").getBytes("UTF-8"));

		URL url = new URL(urlPath);
		int port = url.getPort() == -1 ? url.getDefaultPort() : url.getPort();
		Socket socket = new Socket(url.getHost(), port);
		try {
			OutputStream out = socket.getOutputStream();
			out.write(("POST " + url.getFile() + " HTTP/1.1\r\nHost: " + url.getHost() + ":" + port
					+ "\r\nContent-Type: multipart/form-data; boundary=" + boundary
					+ "\r\nContent-Length: " + body.size() + "\r\nConnection: close\r\n\r\n")
					.getBytes("UTF-8"));
			body.writeTo(out);
			out.flush();
			return readText(socket.getInputStream());
		} finally {
			socket.close();
		}
	}

	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * This app's PackageInfo, or null.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Compares two version names part by part as numbers ("1.10.0" is newer than "1.9.1"; a
	 * missing part counts as 0): below 0 when a is older than b, 0 when equal, above 0 when newer.
	 */
	public static int compareVersion(String a, String b) {
		String[] x = a.split("\\."), y = b.split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			int d = (i < x.length ? Integer.parseInt(x[i]) : 0) - (i < y.length ? Integer.parseInt(y[i]) : 0);
			if (d != 0) {
				return d;
			}
		}
		return 0;
	}

	/**
	 * Opens the installer for the APK (through the app's FileProvider from Android 7 on).
	 */
	public static void showInstall(Context context, String apkPath) {
		File apk = new File(apkPath);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		Uri uri;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			uri = FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", apk);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		} else {
			uri = Uri.fromFile(apk);
		}
		intent.setDataAndType(uri, "application/vnd.android.package-archive");
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * The app's folder on external storage (internal when there is none), ending in a separator.
	 */
	public static String getExternalPathPrefix(Context context) {
		File dir = context.getExternalFilesDir(null);
		if (dir == null) {
			dir = context.getFilesDir();
		}
		return dir.getAbsolutePath() + File.separator;
	}

	public static String formatMoney(double money) {
		return String.format(Locale.US, "%.2f", money);
	}

	/**
	 * A number as money with two decimals; text that is no number is returned as it is.
	 */
	public static String formatMoney(String money) {
		try {
			return formatMoney(Double.parseDouble(money.trim()));
		} catch (Exception e) {
			return money;
		}
	}

	/**
	 * The text shown for a stored address. A stored address may hold its parts (city, district,
	 * place) separated by commas; the place, the last non-empty part, is shown.
	 */
	public static String formatString2Addr(String addr) {
		if (addr == null) {
			return "";
		}
		String[] parts = addr.split(",");
		for (int i = parts.length - 1; i >= 0; i--) {
			if (parts[i].trim().length() > 0) {
				return parts[i].trim();
			}
		}
		return "";
	}

	/**
	 * The text with the characters from start to end (exclusive) in the colour.
	 */
	public static SpannableString colorString(int start, int end, String text, int color) {
		SpannableString span = new SpannableString(text);
		span.setSpan(new ForegroundColorSpan(color), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		return span;
	}

	/**
	 * The full URL of a picture stored on the server under the name; full URLs pass unchanged.
	 */
	public static String getImageUrl(String name) {
		if (name == null || name.startsWith("http://") || name.startsWith("https://")) {
			return name;
		}
		if (name.startsWith("/")) {
			name = name.substring(1);
		}
		return "https://" + BuildConfig.HTTP_URL + "/taxi_driver/upload/" + name;
	}

	/**
	 * The device's own number without +86, or "" when it is unknown or may not be read.
	 */
	public static String getPhoneNum(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context
					.getSystemService(Context.TELEPHONY_SERVICE);
			String num = tm == null ? null : tm.getLine1Number();
			if (num == null) {
				return "";
			}
			return num.startsWith("+86") ? num.substring(3) : num;
		} catch (SecurityException e) {
			return "";
		}
	}

	/**
	 * Opens the dialler with the number.
	 */
	public static void call(Context context, String phoneNum) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNum));
		if (!(context instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}

	/**
	 * The camera; with no output file given, the result carries the picture in its "data" extra.
	 */
	public static void takePhoto(Activity activity, int requestCode) {
		activity.startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), requestCode);
	}

	/**
	 * Picks a picture, cropped square, returned as a Bitmap in the result's "data" extra.
	 */
	public static void chooseFromGallery(Activity activity, int requestCode) {
		Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 300);
		intent.putExtra("outputY", 300);
		intent.putExtra("return-data", true);
		activity.startActivityForResult(intent, requestCode);
	}

	/**
	 * A picture saved in the app's private files (openFileOutput), or null.
	 */
	public static Bitmap getBitmap(Context context, String fileName) {
		try {
			return BitmapFactory.decodeStream(context.openFileInput(fileName));
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * A file of the app's private files (openFileOutput) as Base64 text, or "" if it can't be read.
	 */
	public static String File2StrByBase64AfterEncoded(Context context, String fileName) {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(context.openFileInput(fileName), out);
			return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * A QR code of the text, or null.
	 */
	public static Bitmap createQrCode(String text) {
		try {
			Map<EncodeHintType, Object> hints = new EnumMap<EncodeHintType, Object>(EncodeHintType.class);
			hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
			BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 400, 400, hints);
			int w = matrix.getWidth();
			int h = matrix.getHeight();
			int[] pixels = new int[w * h];
			for (int y = 0; y < h; y++) {
				for (int x = 0; x < w; x++) {
					pixels[y * w + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
				}
			}
			Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
			return bitmap;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * A time written in the pattern, as the text "yyyy-MM-dd HH:mm"; text that does not fit the
	 * pattern is returned as it is.
	 */
	public static String reformatTime(String time, String pattern) {
		try {
			Date date = new SimpleDateFormat(pattern).parse(time);
			return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(date);
		} catch (Exception e) {
			return time;
		}
	}

	/**
	 * Cancels the broadcast alarm set with the intent and request code.
	 */
	public static void cancelAlarm(Context context, Intent intent, int requestCode) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pi = PendingIntent.getBroadcast(context, requestCode, intent,
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
		am.cancel(pi);
		pi.cancel();
	}

	private static Cipher desCipher(int mode) throws Exception {
		Cipher cipher = Cipher.getInstance("DES/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(DES_KEY.getBytes("UTF-8"), "DES"));
		return cipher;
	}

	/**
	 * DES of the UTF-8 text as lowercase hex of the cipher bytes, or "" on failure.
	 */
	public static String desEncrypt(Context context, String text) {
		try {
			return ConvertUtil.bytesToHexString(desCipher(Cipher.ENCRYPT_MODE).doFinal(
					text.getBytes("UTF-8")));
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * The text of a DES cipher given as hex (either case), or "" on failure.
	 */
	public static String desDecrypt(Context context, String hex) {
		try {
			return new String(desCipher(Cipher.DECRYPT_MODE).doFinal(ConvertUtil.stringToByte(hex)),
					"UTF-8");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
	}
}
