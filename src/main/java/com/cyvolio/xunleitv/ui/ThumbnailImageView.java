/*
 * Shows a thumbnail fetched through ThumbnailManager, falling back to a default drawable resource.
 * Each request records its URL in thumbnailUrl, and a bitmap that arrives later through
 * onGetThumbnail is shown only if it belongs to the latest request. A bitmap returned at once by
 * the manager is shown straight away.
 */
package com.cyvolio.xunleitv.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.cyvolio.xunleitv.util.ThumbnailManager;

/**
 * 实现缩略图的异步获取
 */
public class ThumbnailImageView extends ImageView
		implements ThumbnailManager.OnGetThumbnailListener {
	/**
	 * URL of the latest request, so results for older requests are ignored.
	 */
	private String thumbnailUrl = null;
	
	public ThumbnailImageView(Context context) {
		super(context);
	}
	
	public ThumbnailImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public ThumbnailImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public void getThumbnail(String url, int defaultImageId,
			boolean isDecodeInUI) {
		Bitmap header = null;
		thumbnailUrl = url;
		if (null != thumbnailUrl && thumbnailUrl.length() > 0) {
			if (isDecodeInUI) {
				header = ThumbnailManager.getThumbnailInUI(thumbnailUrl, this);
			} else {
				header = ThumbnailManager.getThumbnail(
						thumbnailUrl, true, this);
			}
			// A null result means nothing was ready yet, so the default image is shown until the
			// callback supplies one.
			if (null != header) {
				setImageBitmap(header);
				return;
			}
		}
		// Also used for a null or empty URL.
		setImageDrawable(getResources().getDrawable(defaultImageId));
	}
	
	public void getThumbnailWithSize(String url, int defaultImageId,
			int width, int height, boolean isDecodeInUI) {
		Bitmap header = null;
		thumbnailUrl = url;
		if (null != thumbnailUrl && thumbnailUrl.length() > 0) {
			if (isDecodeInUI) {
				header = ThumbnailManager.getThumbnailInUIWithSize(
						thumbnailUrl, this, width, height);
			} else {
				header = ThumbnailManager.getThumbnail(
						thumbnailUrl, this, width, height);
			}
			if (null != header) {
				setImageBitmap(header);
				return;
			}
		}
		setImageDrawable(getResources().getDrawable(defaultImageId));
	}

	@Override
	public void onGetThumbnail(int transID, boolean isSuccess, String url,
			Bitmap bmp) {
		// Drops failed results and results for a URL requested earlier, for example when the view
		// has since been given a new URL.
		if (isSuccess && url.equals(thumbnailUrl) && null != bmp) {
			setImageBitmap(bmp);
		}
	}
}
