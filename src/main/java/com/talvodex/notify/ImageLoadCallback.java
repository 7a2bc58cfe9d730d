/*
 * Callback for ImageLoader that puts each loaded bitmap into the ImageView it was loaded for.
 */
package com.talvodex.notify;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.fgwansdk.util.ImageLoader;

class ImageLoadCallback implements ImageLoader.ImageCallback {

	ImageLoadCallback(NotifyReceiver receiver) {
	}

	@Override
	public void imageLoaded(Bitmap bitmap, ImageView imageView) {
		imageView.setImageBitmap(bitmap);
	}
}
