// Stand-in for the FGwan SDK's ImageLoader (outside code that can't be had here):
// gives an image from its file cache, or fetches it then and keeps it there; null when it can't be had.
package com.fgwansdk.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class ImageLoader {

	public interface ImageCallback {
		void imageLoaded(Bitmap bitmap, ImageView imageView);
	}

	private final Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}

	public Bitmap loadImage(String url, ImageView imageView, ImageCallback callback) {
		File file = new File(context.getCacheDir(), "image_" + Integer.toHexString(url.hashCode()));
		if (!file.exists()) {
			try {
				InputStream in = new URL(url).openStream();
				OutputStream out = new FileOutputStream(file);
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
				out.close();
				in.close();
			} catch (IOException e) {
				file.delete();
				return null;
			}
		}
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		if (bitmap != null) {
			callback.imageLoaded(bitmap, imageView);
		}
		return bitmap;
	}
}
