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
import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vodplayer.VideoPlayerFace;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Wraps the view with id R.id.rightpopup in the given Activity. The layout must contain it and its
 * child views, or initUI fails.
 */
public class RightPopup {

	protected static final String TAG = "RightPopup";
	private Activity context;
	View rightPopup;
	private boolean isshowing = false;
	
	public RightPopup(Activity context){
		this.context = context;
		initUI();
	}

	OperateListener listener;

	public void setOperateListener(OperateListener l) {
		listener = l;
	}
	
	public interface OperateListener{
		public void onPlay();
		public void onDelete();
		public void onDownload();
	}
	
	public static String replaceBlank(String str) {
		String dest = "";
		if (str!=null) {
			// \s* also matches the empty string, so every whitespace character is removed,
			// including spaces inside the file name.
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
	 * The play button follows vodInfo.is_bt, while the delete button follows the is_bt argument;
	 * the two flags are set separately.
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
					// A BT resource opens its file list, with the source url, info hash and name
					// passed as extras under these keys.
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
		movieFormat.setText(getFormat(filename));
		resName.setText(filename);
		filesize.setText(ConvertUtil.byteConvert(vodInfo.file_size));
		
		// This sets downloadState, but downloadBtn's label and click action are chosen once in
		// initUI and are not updated here.
		if (checkInDownloadList(vodInfo)) {
			downloadState.setText("到下载列表查看");
		}else{
			downloadState.setText("下载");
		}
		if (is_bt) {
			delBtn.setVisibility(View.INVISIBLE);
		}else{
			delBtn.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * A name with no suffix is shown with the placeholder text instead of null.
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
		rightPopup = (View) context.findViewById(R.id.rightpopup);

		resName = (TextView) rightPopup.findViewById(R.id.filename);
		filesize = (TextView) rightPopup.findViewById(R.id.size);
		movieFormat = (TextView) rightPopup.findViewById(R.id.format);
		playBtn = (TextView) rightPopup.findViewById(R.id.play);
		
		delBtn = (TextView) rightPopup.findViewById(R.id.del);
		delBtn.setText("删除");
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
		
		// This runs from the constructor, before setVodInfo, so vodInfo is still null here.
		if (checkInDownloadList(vodInfo)) {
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
			downloadBtn.setText("下载");
			downloadBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					if (listener!=null) {
						listener.onDownload();
					}
				}
			});
		}
	}
	
	private boolean checkInDownloadList(VodInfo info) {
		// TODO: 判断是否已添加至下载列表
		return false;
	}

	private void gotoDownloadList() {
		// TODO: 跳转至下载页面
	}

	/**
	 * Focus moves to the play button so that a remote's center key acts on it at once.
	 */
	public void show(){
		isshowing  = true;
		rightPopup.setVisibility(View.VISIBLE);
        playBtn.requestFocus();
	}
	
	/**
	 * The view is made INVISIBLE, not GONE, so it keeps its place in the layout.
	 */
	public void dismiss(){
		isshowing = false;
		rightPopup.setVisibility(View.INVISIBLE);
	}
	
	public boolean isShowing(){
		return isshowing;
	}

	public VodInfo getVodInfo() {
		return vodInfo;
	}
	
}
