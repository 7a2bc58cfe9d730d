/*
 * Lazily created singleton that caches the default display's pixel width and height, read once in
 * init from an Activity.
 */
package com.dalralor.utils;

import android.app.Activity;
import android.util.DisplayMetrics;

public class ScaleUtil {
	private static ScaleUtil instance;
	/**
	 * Both sizes are 0 until init has been called.
	 */
	private int mScreenWidth;
	private int mScreenHeight;

	public static ScaleUtil getInstance() {
		if (null == instance) {
			instance = new ScaleUtil();
		}
		return instance;
	}

	public void init(Activity activity) {
		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		mScreenWidth = dm.widthPixels;
		mScreenHeight = dm.heightPixels;
	}

	public int getScreenWidth() {
		return mScreenWidth;
	}

	public int getScreenHeight() {
		return mScreenHeight;
	}
}
