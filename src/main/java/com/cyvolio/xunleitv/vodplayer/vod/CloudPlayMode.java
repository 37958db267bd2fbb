/*
 * Sets up playback of a cloud video that offers up to three quality URLs plus an original URL. The
 * constructor picks the starting quality, fills url_map, decides whether progress is tracked and
 * restores the last position. saveVideoInfo later saves and reports that progress on a worker
 * thread, and remembers the chosen quality under the file name.
 */
package com.cyvolio.xunleitv.vodplayer.vod;

import android.annotation.SuppressLint;
import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.cyvolio.common.log.XLLog;
import com.cyvolio.xunleitv.vod.model.VideoPlayMode;
import com.cyvolio.xunleitv.vod.protocol.Constant;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vod.protocol.VodPlayManager;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerCommon;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerFace;
import com.cyvolio.xunleitv.vodplayer.vod.caption.XLSharePrefence;

public class CloudPlayMode extends VideoPlayMode {
	
	private static final String TAG = "CloudPlayMode";
    /**
     * Gets the server-side last position when no local record exists; it is called on a worker
     * thread.
     */
    LastPlayPosFetcher mLastPlayPosFetcher;
    private final String VIDEO_DEFINITION_SAVED = "video_definition_saved";
	private long file_size=0;
	private boolean isSaveProgress = false;

	public interface LastPlayPosFetcher {
		void onGotLastPlayPos(int pos);
	}
	private String orinUrl = "";
	private String lixianUrl;
	private String url_hash = "null";
    private VodPlayManager mVodPlayManager;
    private XLSharePrefence mXLSharePrefence;
    private XLSharePrefence mResolutionPrefence;	//保存视频的清晰度

	public CloudPlayMode(Context context,
			LastPlayPosFetcher last_play_pos_fetcher,
			String filename, String lixian_url,
			String orin_url, String fluency_url, String normal_url, 
			String high_url, boolean fluency_has_subtitle, boolean normal_has_subtitle, Boolean high_has_subtitle, 
			String cid, String gcid, long file_size) {
		super(context, VideoPlayerCommon.VodPlayMode.CLOUD_PLAY_MODE);

		mLastPlayPosFetcher = last_play_pos_fetcher;

		XLLog.log(TAG, "lixian_url = " + lixian_url + " >>> orin_url = "
				+ orin_url + " >>> normal_url = " + normal_url + " >>> high_url = " + high_url);

		 // Both preference stores must be set before setUrlReady below, which reads them.
		 mVodPlayManager = VodPlayManager.getInstance();
		 mXLSharePrefence = XLSharePrefence.getInstance(context);
		 mResolutionPrefence = new XLSharePrefence(VIDEO_DEFINITION_SAVED);
		
		orinUrl = orin_url == null ? "" : orin_url;
		this.lixianUrl = lixian_url;
		this.url_high = high_url;
		this.url_normal = normal_url;
		this.cid = cid;
		this.gcid = gcid;
		this.file_size = file_size;
		
		this.fluency_has_subtitle = fluency_has_subtitle;
		this.normal_has_subtitle = normal_has_subtitle;
		this.high_has_subtitle = high_has_subtitle;
		
		setUrlReady(filename, orin_url, fluency_url, normal_url, high_url);
		
		url_map.put(Constant.FLUENCY_VOD_URL, fluency_url);
		url_map.put(Constant.NORMAL_VOD_URL, normal_url);
		url_map.put(Constant.HIGH_VOD_URL, high_url);
		url_map.put(Constant.ORIN_VOD_URL, orin_url);
		
		// The hash comes from the decoded original URL and must be set before loadPlayedTime,
		// whose worker thread sends it.
		String decode_url = Uri.decode(orin_url);
		url_hash = mVodPlayManager.getUrlHashByUrl(decode_url);
		
		isSaveProgress = (url_type != Constant.ORIN_VOD_URL);			//当url_type为0时不保存播放进度
		mFileName = filename;
        // Must run last: it reads isSaveProgress, gcid and url_hash, all set above.
        loadPlayedTime();
	}

	
	/**
	 * Sets url_type and mUrlReady. A URL counts as available when non-null, so an empty string
	 * still counts. The candidate is the stored global setting plus one (3 when nothing is
	 * stored), replaced by the file's own saved type if one exists. It is kept only when it is one
	 * of the three quality types and that URL is available. Otherwise the first available of high,
	 * normal and fluency wins, else the original.
	 */
	private void setUrlReady(String fileName, String orin_url, String fluency_url, String normal_url, String high_url){
		
		is_fluency_play_available = fluency_url != null;
		is_normal_play_available = normal_url != null;
		is_high_play_available = high_url != null;
		
		int save_url_type =
				mXLSharePrefence.getInt("setting_resolution", 2) + 1 ;
		Log.d("resolution", "read resolution:"+save_url_type);
		
		boolean has_save_url_type = mResolutionPrefence.containKey(fileName);
		if(has_save_url_type){
			save_url_type = mResolutionPrefence.getInt(fileName, 2);
		}
		
		boolean ret = false;
		switch(save_url_type){
		case Constant.FLUENCY_VOD_URL:
			ret =  is_fluency_play_available;
			break;
		case Constant.NORMAL_VOD_URL:
			ret =  is_normal_play_available;
			break;
		case Constant.HIGH_VOD_URL:
			ret =  is_high_play_available;
			break;
		default:
			break;		
		}
		
		// Example: saved type is high, high_url is null and normal_url is set, so url_type becomes
		// NORMAL_VOD_URL and normal_url plays.
		if(ret == true){
			url_type = save_url_type;
		}else{
			if(is_high_play_available){
				url_type = Constant.HIGH_VOD_URL;
			}else if(is_normal_play_available){
				url_type = Constant.NORMAL_VOD_URL;
			}else if(is_fluency_play_available){
				url_type = Constant.FLUENCY_VOD_URL;
			}else{
				url_type = Constant.ORIN_VOD_URL;
			}
		}
		
		switch(url_type){
		case Constant.FLUENCY_VOD_URL:
			mUrlReady = fluency_url;
			break;
		case Constant.NORMAL_VOD_URL:
			mUrlReady = normal_url;
			break;
		case Constant.HIGH_VOD_URL:
			mUrlReady = high_url;
			break;
		// Reached for ORIN_VOD_URL, chosen only when no quality URL exists.
		default:
			mUrlReady = orin_url;
			break;		
		}
	}
	

    @Override
    public void saveVideoInfo(){

		// All syncing runs off the calling thread; the quality save below runs even when progress
		// is not tracked.
		if(isSaveProgress){
			new Thread(new Runnable() {
				@Override
				@SuppressLint("NewApi")
				public void run() {
					mVodPlayManager.savePlayedTimeByGcid(gcid, getPlayedTime());
					String add_fileName;
					// The same shared index is also sent with the position report below.
					if(VideoPlayerFace.mTempBtIndex >= 0){	//种子
						add_fileName = VideoPlayerFace.mTempBtFileName;
					}else{
						add_fileName = mFileName;
					}
					VodInfo vodInfo = new VodInfo(orinUrl, add_fileName);
			        
			    	Log.d("save", "save play to recent");
			        mVodPlayManager.reqSynchroAddToYiBo(vodInfo);
			        
			      
					mVodPlayManager.reqReportPlayPos(url_hash, VideoPlayerFace.mTempBtIndex, getPlayedTime());
				}
			}).start();
		}
		
		//视频清晰度保存，记录上次播放的清晰度
		if(url_type != Constant.ORIN_VOD_URL){
			mResolutionPrefence.putInt(mFileName, url_type);
		}
		
    }

    private void loadPlayedTime() {
        if (isSaveProgress) {	//本地无记录时才向服务器查询上次播放位置
            int recordTime = mVodPlayManager.loadPlayedTimeByGcid(gcid);
            // A stored 0 counts as no record; without a fetcher, 0 is set as the played time.
            if (recordTime == 0 && mLastPlayPosFetcher != null) {
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        int pos = mVodPlayManager.reqLastPlayPos(url_hash, VideoPlayerFace.mTempBtIndex);
                        mLastPlayPosFetcher.onGotLastPlayPos(pos);
                    }
                }).start();
            } else {
                setPlayedTime(recordTime);
            }
        }
    }
}
