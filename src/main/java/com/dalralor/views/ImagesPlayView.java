/*
 * ImageView that cycles through the loading asset images every three seconds, each one decoded
 * down-sampled against the ScaleUtil screen size. If ScaleUtil was never initialised, its sizes
 * count as 1 pixel, and images then decode heavily down-sampled.
 */
package com.dalralor.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.dalralor.utils.ScaleUtil;

import java.io.IOException;
import java.io.InputStream;

/** The loading screen's pictures: the images of the assets folder "loading", shown in turn. */
public class ImagesPlayView extends ImageView {
	private static final String FOLDER = "loading";
	private static final long SHOW_MILLIS = 3000;
	private String[] mImages = new String[0];
	private int mCurrent;
	private boolean mPlaying;

	public ImagesPlayView(Context context) {
		super(context);
		setScaleType(ScaleType.FIT_XY);
		try {
			mImages = context.getAssets().list(FOLDER);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	public void startAnimation() {
		// mPlaying stops a second call from starting a parallel display chain, and an empty or
		// unreadable folder shows nothing.
		if (mPlaying || mImages == null || mImages.length == 0) {
			return;
		}
		mPlaying = true;
		showNext();
	}

	private void showNext() {
		setImageBitmap(load(FOLDER + "/" + mImages[mCurrent]));
		// The index wraps around: with three images the order is 0, 1, 2, 0, and a single image is
		// shown once and not rescheduled.
		mCurrent = (mCurrent + 1) % mImages.length;
		if (mImages.length > 1) {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					showNext();
				}
			}, SHOW_MILLIS);
		}
	}

	/** The asset decoded no larger than the screen needs. */
	private Bitmap load(String name) {
		try {
			BitmapFactory.Options options = new BitmapFactory.Options();
			// The first pass reads only the dimensions, without allocating pixels.
			options.inJustDecodeBounds = true;
			decode(name, options);
			int width = Math.max(1, ScaleUtil.getInstance().getScreenWidth());
			int height = Math.max(1, ScaleUtil.getInstance().getScreenHeight());
			// The smaller of the width and height ratios, at least 1: a 2160x3840 image on a
			// 1080x1920 screen gives 2, and a 1000x3000 image gives min(0,1)=0, which is raised to
			// 1.
			options.inSampleSize = Math.max(1, Math.min(options.outWidth / width, options.outHeight / height));
			options.inJustDecodeBounds = false;
			return decode(name, options);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	private Bitmap decode(String name, BitmapFactory.Options options) throws IOException {
		InputStream in = getContext().getAssets().open(name);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
