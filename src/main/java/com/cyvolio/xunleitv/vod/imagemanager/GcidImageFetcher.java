/*
 * Loads rounded-corner poster or screenshot images for video records, keyed by their gcid.
 * processBitmap takes the gcid from a VodInfo or TaskInfo. getPicUrl turns that gcid into a sized
 * image URL, and processRoundedCornerBitmap decodes the URL at the requested size and rounds its
 * corners. hashCodeKey builds the key from the same gcid field but not from the image type, so a
 * poster and a screenshot of one video get the same key. mShowImgTyp chooses the URL template, so
 * SetShowImgType should be called before images are requested.
 */
package com.cyvolio.xunleitv.vod.imagemanager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.cyvolio.downloadprovider.service.TaskInfo;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;

import java.text.MessageFormat;

public class GcidImageFetcher extends ImageFetcher
{
	
	public enum ShowImgType
	{
		SHOW_POSTER_IMG,	//海报
		SHOW_SCREENSHOT_IMG	//截图
	}
	
	/**
	 * Defaults to posters; any other value selects the screenshot template in getPicUrl.
	 */
	ShowImgType mShowImgTyp = ShowImgType.SHOW_POSTER_IMG;
	
	public GcidImageFetcher(Context context)
	{
		super(context);
	}	
	
	//设置加载中显示的缺省图片
	public void setDefaultLoadingImage(int defaultBitmapResId)
	{
		 // The resource is decoded with default options and passed to the base class as the
		 // placeholder shown while loading.
		 Bitmap bitmap = BitmapFactory.decodeResource(mResources, defaultBitmapResId);
		 super.setLoadingImage(bitmap);
	}
	
	//设置显示海报or截图
	public void SetShowImgType(ShowImgType typ)
	{
		mShowImgTyp = typ;
	}
	
    protected Bitmap processRoundedCornerBitmap(String url, int width, int height)
    {
        Bitmap ret = null;

		Bitmap bitmap = BitmapDecoder.getInSizeBitmapByUrl(url, width, height);
		Log.d("GcidImageFetcher","bitmap 33:"+bitmap);
		if (bitmap != null) {
			ret = getRoundedCornerBitmap(bitmap);
            // The source is recycled only when rounding produced a separate bitmap, because
            // recycling the same object would destroy the returned image; a failed decode returns
            // null.
            if(ret != bitmap){
            	bitmap.recycle();
            }
        }
        return ret;
    }
    

	@Override
	public Bitmap processBitmap(Object data, int width, int height) 
	{
		
        String gcid = null;
        // Only VodInfo and TaskInfo supply a gcid here; any other data leaves gcid null, so
        // getPicUrl returns null and no bitmap is loaded.
        if (data instanceof VodInfo)
        {
        	VodInfo vod_info = (VodInfo)data;
            gcid = vod_info.gcid;
        }
        else if (data instanceof TaskInfo)
        {
        	TaskInfo task_info = (TaskInfo)data;
            gcid = task_info.gcid;
        }
		String pic_url = getPicUrl(gcid, gcid, width, height);
		Bitmap result = null;
        if (pic_url != null)
		{
			result = processRoundedCornerBitmap(pic_url, width, height);
		}
        return result;
	}
	
    private String getPicUrl(String gcid, String cid, int width, int height)
    {
        String url = null;
        // A null or empty gcid gives a null URL.
        if (gcid != null && gcid.length() >= 1)
        {
        	String server_url = "http://i{0}.xlpan.kanimg.com/poster/{1}_{2}X{3}.jpg";
        	if(mShowImgTyp != ShowImgType.SHOW_POSTER_IMG)
        	{
        		server_url = "http://i{0}.xlpan.kanimg.com/pic/{1}_{2}X{3}_3.jpg";
        	}

            String firstLetter = String.valueOf(gcid.charAt(0));
            try
            {
            	// 按gcid首个十六进制字符选择图片服务器编号
            	int serverIndex = Integer.parseInt(firstLetter, 16) % 5;
				// Example: a gcid starting with 'b' parses to 11, which gives server 1; a first
				// character that is not hexadecimal throws NumberFormatException, which is caught
				// below and leaves the URL null.
				if(mShowImgTyp == ShowImgType.SHOW_POSTER_IMG)
				{
					// Width and height are passed as strings because MessageFormat would format an
					// Integer such as 1280 with a locale grouping separator; for 200 by 300 the
					// poster name ends in _200X300.jpg.
					url = MessageFormat.format(server_url, serverIndex, gcid, String.valueOf(width), String.valueOf(height));
				}
				else
				{
					url = MessageFormat.format(server_url, serverIndex, gcid, String.valueOf(width), String.valueOf(height));
				}
				Log.d("GcidImageFetcher","url:"+url);
            }
            catch (Exception e)
            {
                url = null;
            }
        }
        return url;
    }
	
	@Override
	public String hashCodeKey(Object data) 
	{
        String gcid = null;
        if (data instanceof VodInfo)
        {
        	VodInfo vod_info = (VodInfo)data;
            gcid = vod_info.gcid;
        }
        else if (data instanceof TaskInfo)
        {
        	TaskInfo task_info = (TaskInfo)data;
            gcid = task_info.gcid;
        } 
        else
        {
            // For other data the string form becomes the key, so a null argument turns into the
            // text "null".
            gcid = String.valueOf(data);
        }
        return gcid;
	}
	
}
