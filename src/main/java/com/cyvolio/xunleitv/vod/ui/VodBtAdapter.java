/*
 * Adapts a list of VodInfo to grid cells that show each file name and an image loaded by a
 * GcidImageFetcher set up for screenshots with a default placeholder. getView reuses recycled
 * cells through a VodItemHolder kept as the view tag, and the list passed in is held by reference,
 * so later changes by the caller appear after notifyDataSetChanged.
 */
package com.cyvolio.xunleitv.vod.ui;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.vod.imagemanager.GcidImageFetcher;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class VodBtAdapter extends BaseAdapter {
	public static int TYPE_BT = 0;
	public static int TYPE_COLLECT = 1;
	
	private int selectItem = -1;
	private boolean is_multi_select_mode = false;
	private int mType = 0;
	
	private GcidImageFetcher mImageFetcher;
	
	private Context ctx;
	private LayoutInflater inflater;
	private List<VodInfo> mData;
	/**
	 * Date-only pattern used by getCreateTime both to read and to write times.
	 */
	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
	
	public VodBtAdapter(Context context, List<VodInfo> data_list, int type) {
		this.ctx = context;
		mImageFetcher = new GcidImageFetcher(ctx);
		this.inflater = LayoutInflater.from(ctx);
		this.mData = data_list;
		this.mType = type;
		
		mImageFetcher.setDefaultLoadingImage(R.drawable.btlist_default);
		mImageFetcher.SetShowImgType(GcidImageFetcher.ShowImgType.SHOW_SCREENSHOT_IMG);
	}
	
	public void setMultiSelectMode(boolean mode) {
		this.is_multi_select_mode = mode;
	}
	
	public void setSelectItem(int selectItem) {
		this.selectItem = selectItem;
	}
	
	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public VodInfo getItem(int position) {
		// Goes straight to List.get, so an out-of-range position throws.
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		VodItemHolder vih = null;
		// A new cell is inflated and its holder stored only when there is nothing to recycle; a
		// recycled cell brings its holder back through getTag.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.gridview_bt_item, null);
			vih = new VodItemHolder();
			vih.vod_name = (TextView) convertView.findViewById(R.id.item_text);
			vih.vod_icon = (ImageView) convertView.findViewById(R.id.grid_item);
			convertView.setTag(vih);
		}else {
			vih = (VodItemHolder) convertView.getTag();
		}
		
		VodInfo vod = getItem(position);
		vih.vod_name.setText(vod.file_name);
		Log.d("VodBtAdapter", "vod.is_bt is:"+vod.is_bt);
		// Image loading is left to the fetcher, which shows the default image set in the
		// constructor until the real one is ready.
		mImageFetcher.loadImage(vod, vih.vod_icon);
		
		return convertView;
	}
	
	class VodItemHolder {
		public TextView vod_name;
		public TextView vod_info;
		public ImageView vod_icon;
		public ImageView vod_operate;
		public ImageView vod_select;
	}
	
	/*
	 * 获取视频时长，传入的是毫秒数
	 */	
	private String getDuration(long second) {
		String str = "";
		// The value is in milliseconds: 0 or less gives unknown length, under 60000 gives under a
		// minute, and 150000 gives 2 minutes, as whole minutes are truncated.
		if(second<=0){
			str ="未知时长";
		}else if (second > 0 && second < 60 * 1000) {
			str = "时长小于1分钟";
		} else {
			long min = second / (60 * 1000);
			str = min + "分钟";
		}
		
		return  str;
	}
	
	/*
	 * 获取创建时间
	 */
	private String getCreateTime(String time) {
		StringBuffer buff = new StringBuffer("");
		Date date;
		// parse reads only a leading date, so any time part after it is dropped; on a parse
		// failure the result is an empty string.
		try {
			date = sdf.parse(time);
			buff.append(sdf.format(date)).append(" 添加");
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return buff.toString();
	}
}
