package com.evdevik.android.taxi.driver.driver_utils;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * Puts an image loaded by AsyncImageLoader into its ImageView.
 */
public class CallbackImpl implements AsyncImageLoader.ImageCallback {
	private ImageView imageView;

	public CallbackImpl(ImageView imageView) {
		this.imageView = imageView;
	}

	@Override
	public void imageLoaded(Drawable imageDrawable) {
		if (imageDrawable != null) {
			imageView.setImageDrawable(imageDrawable);
		}
	}
}
