/*
 * Base for managers that use the download engine and broadcast results to registered observer
 * Handlers. All managers share one static observer set and one background thread, both created
 * when the class loads. Add, remove and broadcast are each posted to that thread, so calls made
 * through these methods run one at a time, in the order they were posted. A subclass reports a
 * result by building a Message and passing it to postToObserverHandler.
 */
package com.cyvolio.xunleitv.vod.protocol;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.downloadprovider.service.DownloadEngine;
import com.cyvolio.downloadprovider.service.DownloadService;

import java.util.HashSet;
import java.util.Iterator;

@SuppressLint("NewApi")
public abstract class AbstractManager
{
	private static final String TAG  = "AbstractManager";

	protected DownloadEngine mDownloadEngine = null;
	protected Handler mAnsyHanler = null;
	private static Handler mObserverManagerHandler = null;
	protected static HashSet<Handler> mObserverHandlerList = new HashSet<Handler>();
	
	static
	{
		HandlerThread mObserverManagerHandlerThread  = new HandlerThread("ObserverManager_HandlerThread");
		mObserverManagerHandlerThread.start();
		mObserverManagerHandler = new Handler(mObserverManagerHandlerThread.getLooper());
	}
	
	/**
	 * Made before DownloadService exists, the manager has no engine and no engine handler (both
	 * stay null).
	 */
	public AbstractManager()
	{
        DownloadService service = DownloadService.getInstance();
        if(null!= service) {
	      	XLLog.log(TAG, "service == " + service);
            mDownloadEngine = service.getEngine();
            mAnsyHanler = mDownloadEngine.getAsynHandler();
        }
	}
	
	public void addObserverHandler(final  Handler handler)
	{
		// The add runs later on the observer thread, so a broadcast posted just before this call
		// does not reach the new handler.
		mObserverManagerHandler.post(new 	Runnable()
		{
			@Override
			public void run() 
			{
				mObserverHandlerList.add(handler);
			}
		});
	}
	
	public void removeObserverHandler(final Handler handler)
	{
		mObserverManagerHandler.post(new 	Runnable()
		{
			@Override
			public void run() 
			{
				mObserverHandlerList.remove(handler);
			}
		});
	}	
	
	protected void postToObserverHandler(final Message msg)
	{
		mObserverManagerHandler.post(new Runnable()
		{
			@Override
			public void run() 
			{
				Iterator<Handler> it = mObserverHandlerList.iterator();
				while (it.hasNext()) 
				{
					Handler comHandler = it.next();
					//通过回调把消息返回给观察者模块
					Message msg_temp = Message.obtain(msg);
					if(comHandler!=null)
					{
						comHandler.sendMessage(msg_temp);
					}
				}
				// The original is recycled after all copies are sent, so the caller must not use
				// msg after posting it.
				msg.recycle();
			}
		});
	}
}
