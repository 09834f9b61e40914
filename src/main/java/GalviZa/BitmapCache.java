/*
 * Loads a picture file into an ImageView without blocking the UI thread. displayBmp first looks
 * for a live soft reference in the cache. On a miss it starts a thread that decodes a reduced copy
 * with revitionImageSize and posts the result to the main looper, where the cache is filled and
 * show runs. The view's tag holds the path it was last asked to show, so a late result for a
 * reused view is not drawn over a newer picture.
 */
package GalviZa;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Shows picture files in ImageViews: each file is decoded once, scaled down, off the UI thread,
 * and kept in a memory cache.
 */
public class BitmapCache {

	/** Called on the UI thread once per displayBmp, with a null bitmap when the file cannot be read. */
	public interface ImageCallback {
		void imageLoad(ImageView imageView, Bitmap bitmap, Object... params);
	}

	/** Largest width and height of a shown picture, in pixels. */
	private static final int MAXSIZE = 320;

	private final HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BitmapCache(Context context) {
	}

	/** Shows the thumbnail file if one is given, else the source file. */
	public void displayBmp(final ImageView iv, String thumbPath, String sourcePath, final ImageCallback callback) {
		// An empty or null thumbPath falls back to sourcePath; the chosen path is both the cache
		// key and the view's tag.
		final String path = (thumbPath != null && thumbPath.length() > 0) ? thumbPath : sourcePath;
		iv.setTag(path);
		SoftReference<Bitmap> ref = cache.get(path);
		if (ref != null && ref.get() != null) {
			show(iv, path, ref.get(), callback);
			return;
		}
		new Thread() {
			@Override
			public void run() {
				Bitmap bmp = null;
				try {
					bmp = revitionImageSize(path, MAXSIZE, MAXSIZE);
				} catch (Exception e) {
					e.printStackTrace();
				}
				final Bitmap result = bmp;
				handler.post(new Runnable() {
					@Override
					public void run() {
						// Only decoded bitmaps are cached, so a file that failed is tried again on
						// its next request.
						if (result != null)
							cache.put(path, new SoftReference<Bitmap>(result));
						show(iv, path, result, callback);
					}
				});
			}
		}.start();
	}

	private void show(ImageView iv, String path, Bitmap bmp, ImageCallback callback) {
		// A recycled row may show another picture by now.
		if (bmp != null && path.equals(iv.getTag()))
			iv.setImageBitmap(bmp);
		if (callback != null)
			callback.imageLoad(iv, bmp, path);
	}

	/** Decodes the file scaled down by a power of 2 until it fits maxW x maxH. */
	public static Bitmap revitionImageSize(String path, int maxW, int maxH) throws IOException {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		InputStream in = new FileInputStream(path);
		BitmapFactory.decodeStream(in, null, opts);
		in.close();
		int scale = 1;
		// Integer division: a 1280x960 file with 320x320 limits needs 1280/4 = 320, so scale 4
		// gives 320x240. An unreadable file leaves outWidth at -1 and scale at 1.
		while (opts.outWidth / scale > maxW || opts.outHeight / scale > maxH)
			scale *= 2;
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = scale;
		in = new FileInputStream(path);
		Bitmap bmp = BitmapFactory.decodeStream(in, null, opts);
		in.close();
		if (bmp == null)
			throw new IOException("not a picture: " + path);
		return bmp;
	}
}
