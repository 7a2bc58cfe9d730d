/*
 * ImageView that shows the splash picture stretched to fit, then after two seconds hides itself
 * and notifies a SplashViewListener.
 */
package com.dalralor.views;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

/** Shows the splash picture for a short while before the loading screen. */
public class SplashView extends ImageView {
	private static final long SPLASH_MILLIS = 2000;

	public interface SplashViewListener {
		void onSplashEnd();
	}

	public SplashView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setScaleType(ScaleType.FIT_XY);
	}

	public void setImageBackground(Drawable drawable) {
		setImageDrawable(drawable);
	}

	/**
	 * The listener must not be null; it is called through the view's message queue after the view
	 * is set to GONE.
	 */
	public void startSplash(final SplashViewListener listener) {
		setVisibility(VISIBLE);
		postDelayed(new Runnable() {
			@Override
			public void run() {
				setVisibility(GONE);
				listener.onSplashEnd();
			}
		}, SPLASH_MILLIS);
	}
}
