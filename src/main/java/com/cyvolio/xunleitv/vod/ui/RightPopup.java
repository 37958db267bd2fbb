/*
 * Drives a side panel already present in the activity's layout, showing one VodInfo's name, format
 * and size with play, download and delete buttons. The constructor looks up the panel and its
 * views once. setVodInfo must run before play or download do anything: it refills the text and
 * replaces the play and download click listeners for that item. Each click notifies the optional
 * OperateListener, after the button's own work for play and download, and show and dismiss toggle
 * visibility while tracking it in a flag.
 */
package com.cyvolio.xunleitv.vod.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.TextView;

import com.cyvolio.common.commonutil.ConvertUtil;
import com.cyvolio.common.commonutil.FileUtil;
import com.cyvolio.downloadprovider.service.DownloadService;
import com.cyvolio.downloadprovider.service.TaskInfo;
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.download.DownloadActivity;
import com.cyvolio.xunleitv.util.Util;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerFace;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RightPopup {

	protected static final String TAG = "RightPopup";
	private Activity context;
	View rightPopup;
	private boolean isshowing = false;
	
	/**
	 * The activity must already hold a content view containing R.id.rightpopup, since initUI looks
	 * the views up right away.
	 */
	public RightPopup(Activity context){
		this.context = context;
		initUI();
	}

	/**
	 * May stay null; every click checks it before calling it.
	 */
	OperateListener listener;

	public void setOperateListener(OperateListener l) {
		listener = l;
	}
	
	public interface OperateListener{
		public void onPlay();
		public void onDelete();
		public void onDownload();
	}
	
	/**
	 * Strips every whitespace character, so "My Movie.mkv" becomes "MyMovie.mkv"; null gives an
	 * empty string rather than null.
	 */
	public static String replaceBlank(String str) {
		String dest = "";
		if (str!=null) {
			Pattern p = Pattern.compile("\\s*|\t|\r|\n");
			Matcher m = p.matcher(str);
			dest = m.replaceAll("");
		}
		return dest;
	}
	
	VodInfo vodInfo;
	TextView resName;
	TextView filesize;
	TextView movieFormat;
	TextView delBtn;
	TextView downloadBtn;
	TextView playBtn;
	
	/**
	 * Two BT flags are used: the item's own is_bt picks playing versus opening the BT list, while
	 * the is_bt argument only decides whether delete is offered.
	 */
	public void setVodInfo(final VodInfo vodInfo,final boolean is_bt) {
		String filename = replaceBlank(vodInfo.file_name);
		this.vodInfo = vodInfo;
		if (!vodInfo.is_bt) {
			playBtn.setText("播放");
			playBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					VideoPlayerFace.getInstance().startVodPlayFromCloud(context, vodInfo);
					if (listener!=null) {
						listener.onPlay();
					}
				}
			});
		}else{
			playBtn.setText("打开");
			playBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(context, VodBtListActivity.class);
					intent.putExtra("ac_bt_orin_url", vodInfo.src_url);
					intent.putExtra("ac_bt_infohash", vodInfo.info_hash);
					intent.putExtra("ac_bt_name", vodInfo.file_name);
					context.startActivity(intent);
					Log.d(TAG, "vod.is_bt vod comeback");
					if (listener!=null) {
						listener.onPlay();
					}
				}
			});
		}
		// The cleaned name feeds both the format lookup and the displayed title, so the title
		// shows without spaces.
		movieFormat.setText(getFormat(filename));
		resName.setText(filename);
		filesize.setText(ConvertUtil.byteConvert(vodInfo.file_size));
		
		// The download button's label and action follow the file shown.
		if (checkInDownloadList(vodInfo)) {
			// A file already queued, matched by url or gcid, gets a button that opens the download
			// list instead of creating another task.
			downloadState.setText("到下载列表查看");
			downloadBtn.setText("到下载列表查看");
			downloadBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					gotoDownloadList(); 
					if (listener!=null) {
						listener.onDownload();
					}
				}
			});
		}else{
			downloadState.setText("下载");
			downloadBtn.setText("下载");
			downloadBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					createDownloadTask(vodInfo);
					if (listener!=null) {
						listener.onDownload();
					}
				}
			});
		}
		if (is_bt) {
			// INVISIBLE keeps the button's space in the layout, so the other buttons stay where
			// they are.
			delBtn.setVisibility(View.INVISIBLE);
		}else{
			delBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * When FileUtil returns null, the label falls back to 未知.
	 */
	private String getFormat(String filename) {
		String suffixString = FileUtil.getFileSuffix(filename);
		if (suffixString == null) {
			suffixString = "未知";
		}
		return suffixString;
	}
	
	
	private Handler handler;


	private TextView downloadState;
	public void setCallbackHandler(Handler handler) {
		this.handler = handler;
	}
	
	public void initUI() {
		rightPopup = context.findViewById(R.id.rightpopup);

		resName = (TextView) rightPopup.findViewById(R.id.filename);
		filesize = (TextView) rightPopup.findViewById(R.id.size);
		movieFormat = (TextView) rightPopup.findViewById(R.id.format);
		playBtn = (TextView) rightPopup.findViewById(R.id.play);
		
		delBtn = (TextView) rightPopup.findViewById(R.id.del);
		delBtn.setText("删除");
		// Delete does no work of its own; removing the item is left to the listener.
		delBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (listener!=null) {
					listener.onDelete();
				}
			}
		});
		
		downloadState = (TextView) rightPopup.findViewById(R.id.downloadState);
		downloadBtn = (TextView) rightPopup.findViewById(R.id.checkInDownload);
	}
	
	/** 判断是否已添加至下载列表: a task of the file's url or gcid. */
	private boolean checkInDownloadList(VodInfo info) {
		// Scans every task in the download service; info.url must be non-null because it is
		// compared first, while gcid is compared case-insensitively and only when present.
		for (TaskInfo task : DownloadService.getInstance().getAllTaskList()) {
			if (info.url.equals(task.mUrl) || (info.gcid != null && info.gcid.equalsIgnoreCase(task.gcid))) {
				return true;
			}
		}
		return false;
	}

	/** 跳转至下载页面 */
	private void gotoDownloadList() {
		context.startActivity(new Intent(context, DownloadActivity.class));
		context.overridePendingTransition(R.anim.translate_between_interface_right_in, R.anim.translate_between_interface_left_out);
	}

	/**
	 * A local download of the file, from its http url, else from its gcid; a BT folder holds no
	 * single file to download.
	 */
	private void createDownloadTask(VodInfo info) {
		DownloadService service = DownloadService.getInstance();
		boolean flag;
		// BT items stop here with a toast, so flag is read only after one of the two creation
		// calls has set it.
		if (info.is_bt) {
			Util.showToast(context, "暂不支持此文件的下载", false);
			return;
		} else if (info.url.startsWith("http")) {
			flag = service.createDownloadTaskByUrl(info.url, info.file_name, info.file_size, null, null, false, 0, null, 0, null, null);
		} else {
			flag = service.createDownloadTaskByGcid(info.file_name, null, info.gcid, info.file_size, false, 0, null, 0, null, null);
		}
		if (flag) {
			Util.showToast(context, "创建任务成功", false);
		} else {
			Util.showToast(context, "创建任务失败", false);
		}
	}

	public void show(){
		isshowing  = true;
		rightPopup.setVisibility(View.VISIBLE);
        // Focus goes to the play button so a remote-control user can act at once; before any
        // setVodInfo call it has no click listener.
        playBtn.requestFocus();
	}
	
	public void dismiss(){
		isshowing = false;
		// INVISIBLE rather than GONE keeps the panel's layout space.
		rightPopup.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * Reflects only show and dismiss calls, not visibility changed elsewhere.
	 */
	public boolean isShowing(){
		return isshowing;
	}

	public VodInfo getVodInfo() {
		return vodInfo;
	}
	
}
