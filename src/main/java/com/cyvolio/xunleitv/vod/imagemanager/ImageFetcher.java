package com.cyvolio.xunleitv.vod.imagemanager;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cyvolio.common.androidutil.LruCache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images into ImageViews off the main thread: the view shows the loading image until the
 * subclass's processBitmap has made the bitmap, which is then kept in a memory cache under
 * hashCodeKey(data). A view that was rebound to other data meanwhile is left alone.
 */
public abstract class ImageFetcher {

	private static final int DEFAULT_WIDTH = 256;
	private static final int DEFAULT_HEIGHT = 144;
	private static final int CORNER_RADIUS = 8;
	private static final int CACHE_SIZE = 1024 * 1024 * 4;
	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3);
	private static final LruCache<String, Bitmap> sCache = new LruCache<String, Bitmap>(CACHE_SIZE) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return bitmap.getRowBytes() * bitmap.getHeight();
		}
	};

	protected Resources mResources;
	private Bitmap mLoadingBitmap;
	private final Handler mMainHandler = new Handler(Looper.getMainLooper());

	public ImageFetcher(Context context) {
		mResources = context.getResources();
	}

	public void setLoadingImage(Bitmap bitmap) {
		mLoadingBitmap = bitmap;
	}

	/** Makes the bitmap of data at about width x height; null when there is none. */
	protected abstract Bitmap processBitmap(Object data, int width, int height);

	/** The cache key of data. */
	protected abstract String hashCodeKey(Object data);

	public void loadImage(final Object data, final ImageView imageView) {
		final String key = hashCodeKey(data);
		if (key == null) {
			imageView.setTag(null);
			imageView.setImageBitmap(mLoadingBitmap);
			return;
		}
		Bitmap cached;
		synchronized (sCache) {
			cached = sCache.get(key);
		}
		imageView.setTag(key);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		imageView.setImageBitmap(mLoadingBitmap);
		ViewGroup.LayoutParams lp = imageView.getLayoutParams();
		final int width = lp != null && lp.width > 0 ? lp.width : DEFAULT_WIDTH;
		final int height = lp != null && lp.height > 0 ? lp.height : DEFAULT_HEIGHT;
		sExecutor.execute(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = processBitmap(data, width, height);
				if (bitmap == null) {
					return;
				}
				synchronized (sCache) {
					sCache.put(key, bitmap);
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						// the view still waits for this image: not rebound to other data, and
						// not given another picture by its adapter meanwhile
						if (key.equals(imageView.getTag()) && isLoading(imageView)) {
							imageView.setImageBitmap(bitmap);
						}
					}
				});
			}
		});
	}

	private boolean isLoading(ImageView imageView) {
		Drawable d = imageView.getDrawable();
		return d == null ? mLoadingBitmap == null
				: d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap() == mLoadingBitmap;
	}

	/** A copy of bitmap with rounded corners (transparent outside them). */
	public Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		canvas.drawRoundRect(new RectF(rect), CORNER_RADIUS, CORNER_RADIUS, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}
}
