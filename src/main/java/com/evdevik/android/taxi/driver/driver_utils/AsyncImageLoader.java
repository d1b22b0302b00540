package com.evdevik.android.taxi.driver.driver_utils;

import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

/**
 * Loads images from URLs off the main thread and keeps them in a memory cache.
 */
public class AsyncImageLoader {

	public interface ImageCallback {
		/** Called on the main thread; the drawable is null when the image could not be loaded. */
		void imageLoaded(Drawable imageDrawable);
	}

	private static AsyncImageLoader instance;

	private final Map<String, SoftReference<Drawable>> imageCache = new HashMap<String, SoftReference<Drawable>>();
	private final ExecutorService executor = Executors.newFixedThreadPool(3);
	private final Handler handler = new Handler(Looper.getMainLooper());

	public static synchronized AsyncImageLoader getInstance() {
		if (instance == null) {
			instance = new AsyncImageLoader();
		}
		return instance;
	}

	public Drawable loadDrawable(String imageUrl, ImageCallback callback) {
		return loadDrawable(imageUrl, callback, true);
	}

	/**
	 * Returns the cached image, or null and hands the image to the callback once loaded. With
	 * useCache false the image is always loaded anew (a captcha).
	 */
	public Drawable loadDrawable(final String imageUrl, final ImageCallback callback,
			final boolean useCache) {
		if (useCache) {
			synchronized (imageCache) {
				SoftReference<Drawable> ref = imageCache.get(imageUrl);
				if (ref != null && ref.get() != null) {
					return ref.get();
				}
			}
		}
		executor.execute(new Runnable() {
			@Override
			public void run() {
				final Drawable drawable = loadImageFromUrl(imageUrl);
				if (drawable != null) {
					synchronized (imageCache) {
						imageCache.put(imageUrl, new SoftReference<Drawable>(drawable));
					}
				}
				handler.post(new Runnable() {
					@Override
					public void run() {
						callback.imageLoaded(drawable);
					}
				});
			}
		});
		return null;
	}

	private static Drawable loadImageFromUrl(String imageUrl) {
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(imageUrl).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			if (conn.getResponseCode() / 100 != 2) {
				return null;
			}
			InputStream in = conn.getInputStream();
			try {
				return Drawable.createFromStream(in, imageUrl);
			} finally {
				in.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}
}
