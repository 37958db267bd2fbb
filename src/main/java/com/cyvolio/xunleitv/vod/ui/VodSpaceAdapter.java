/*
 * Feeds a grid of cloud-space video entries from a VodSpaceData list into item views, each showing
 * a file name and either a fetched screenshot or a torrent icon. With the loading-page flag on and
 * more than twelve entries, the grid is cut to twelve cells and the last cell becomes a "view all"
 * tile with the record count. setData only swaps the list reference and does not notify the grid,
 * so the caller must refresh it afterwards. One GcidImageFetcher per adapter loads all
 * screenshots.
 */
package com.cyvolio.xunleitv.vod.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cyvolio.xunleitv.R;
import com.cyvolio.xunleitv.vod.imagemanager.GcidImageFetcher;
import com.cyvolio.xunleitv.vod.protocol.VodInfo;
import com.cyvolio.xunleitv.vod.protocol.VodPlayData;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class VodSpaceAdapter extends BaseAdapter
{
	public static final int VOD_OPEN_BT = 1000;			//点击BT，打开进去
	public static final int VOD_DELETE_SINGNAL = 1001;	//删除某个
	public static final int VOD_DELETE_BATCH = 1002;				//批量删除
	public static final int VOD_PLAY = 1003;				//点播播放某个

	TextView vod_space_info;

	/**
	 * Cap on grid cells in loading-page mode; the cell at index 11 then turns into the "view all"
	 * tile.
	 */
	private final int LOADING_PAGE_NUM = 12;//GridView的加载画页的数量

	private VodPlayData.VodSpaceData mData;

	private LayoutInflater inflater;
	private Context ctx;
	private int selectItem = -1;

	private boolean is_multi_select_mode = false;



	private final int TYPE_SPACE_INFO = 0;
	private final int TYPE_SPACE_DATA = 1;
	private final int TYPE_COLLECT = 2;

//	for GridView load_all\num
	private boolean mbLoadingPage = false;

	/**
	 * Both formats are reused across calls, and SimpleDateFormat keeps internal parsing state, so
	 * getCreateTime must only be called from one thread.
	 */
	SimpleDateFormat datetime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd");

	private GcidImageFetcher mImageFetcher;

	//构造函数
	public VodSpaceAdapter(VodPlayData.VodSpaceData vod_space_data, Context context)
	{
		ctx = context;
		mImageFetcher = new GcidImageFetcher(ctx);
		
		this.inflater = LayoutInflater.from(ctx);
		this.mData = vod_space_data;
		
		// Cells show this placeholder until a screenshot arrives, and screenshots rather than
		// other image kinds are requested.
		mImageFetcher.setDefaultLoadingImage(R.drawable.btlist_default);
		mImageFetcher.SetShowImgType(GcidImageFetcher.ShowImgType.SHOW_SCREENSHOT_IMG);
		
	}
	
	public VodSpaceAdapter(VodPlayData.VodSpaceData vod_space_data, Context context, boolean bLoadingPage)
	{
		this(
				vod_space_data,
				context);
		// Set after the main constructor so the fetcher and inflater are ready whichever
		// constructor is used.
		mbLoadingPage = bLoadingPage;
	}

	public void setData(VodPlayData.VodSpaceData vod_space_data)
	{
		this.mData = vod_space_data;
	}

	public void setMultiSelectMode(boolean mode)
	{
		is_multi_select_mode = mode;
	}

	public boolean getIsLoadingPage()
	{
		return mbLoadingPage;
	}

	@Override
	public int getCount()
	{
		// Example: 30 entries in loading-page mode gives 12 cells, 5 entries gives 5, and without
		// the flag all 30 are shown.
		int count = mData.list.size();
		if( mbLoadingPage && mData.list.size() > LOADING_PAGE_NUM )
			count = LOADING_PAGE_NUM;
		return count;
	}

	public int getItemViewType(int position)
	{
		int tp=TYPE_SPACE_DATA;

		switch (getViewTypeCount())
		{
		case 3:
			if( position==0 )
				tp=TYPE_SPACE_INFO;
			else if( position==1 )
				tp=TYPE_COLLECT;
			else
				tp=TYPE_SPACE_DATA;
			break;
		case 2:
			if( position<0 )
				tp=TYPE_SPACE_INFO;
			else
				tp = TYPE_SPACE_DATA;
			break;
		default:
			break;
		}
		return tp;
	}

	public int getViewTypeCount()
	{
		return 2;
	}

	/**
	 * Any exception from the list is swallowed, so an out-of-range position returns null instead
	 * of throwing.
	 */
	public VodInfo getItem(int position)
	{
		VodInfo vod_info = null;
		try
		{
			vod_info = mData.list.get(position);
		}catch(Exception e){}
		return vod_info;
	}

	public long getItemId(int position)
	{
		return position;
	}

	public void setSelectItem(int selectItem) 
	{
		this.selectItem = selectItem;
	}

	/**
	 * Cells are recycled through the tag holder, so a new cell is inflated only when convertView
	 * is null.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		VodItemHolder vih;//用户文件列表
		switch( TYPE_SPACE_DATA )
		{
		case TYPE_SPACE_DATA :
			if( convertView==null)
			{
				
				convertView = inflater.inflate(R.layout.gridview_item, null);
				vih = new VodItemHolder();
				vih.vod_name = (TextView)convertView.findViewById(R.id.item_text);
				vih.vod_icon = (ImageView)convertView.findViewById(R.id.grid_item);
				convertView.setTag(vih);

			}
			else
			{
				vih = (VodItemHolder)convertView.getTag();
			}
			VodInfo vod = getItem(position);
			// Only the last preview cell takes this branch; e.g. with 30 entries, cells 0 to 10
			// show files and cell 11 shows the tile, whose count comes from record_num rather than
			// the list size.
			if( mbLoadingPage && mData.list.size() > LOADING_PAGE_NUM && position == (LOADING_PAGE_NUM-1) )
			{
				vih.vod_icon.setImageResource(R.drawable.more_task);
				String moreText = "查看全部 |"+mData.record_num+"个";
				vih.vod_name.setText(moreText);
			}
			else
			{
				vih.vod_name.setText(vod.file_name);
				//计算创建时间
				String crtime = getCreateTime(vod.createtime);
				// Non-torrent entries get their screenshot through the fetcher; torrent entries
				// always get the fixed torrent icon.
				if(!vod.is_bt)
				{
					//设置显示图标
					mImageFetcher.loadImage(vod, vih.vod_icon);
				}
				else
				{
					vih.vod_icon.setImageResource(R.drawable.icon_vod_play_bt);
				}
			}
			break;

		default:
			break;
		}
		return convertView;
	}
	
	/**
	 * Cached in each cell's tag so findViewById runs once per inflated view, not on every bind.
	 */
	class VodItemHolder
	{
		public ImageView  vod_icon;
		public TextView  vod_name;
	}

	class VodCollectHolder
	{
		TextView  vod_collect_info;
		ProgressBar vod_pb_info; 
	}

	/**
	 * Turns a "yyyy-MM-dd HH:mm:ss" string into relative text: minutes under an hour, hours under
	 * a day, otherwise the bare date. An unparsable or missing time yields "".
	 */
	private String getCreateTime(String time)
	{
		String  strTime = "";

		try
		{
			// Now is formatted and reparsed so both sides are cut to whole seconds in the same
			// pattern before subtracting.
			String nowtime = datetime.format(new Date());
			long nowDate = datetime.parse(nowtime).getTime();
			long lastjDate = datetime.parse(time).getTime();

			// Example: 90 s ago gives 1 minute, "1分钟前"; 150 minutes gives 2 hours, "2小时前"; 30
			// hours falls back to the plain date. Under one minute is shown as 1 so the text never
			// reads "0分钟前".
			long substime = (nowDate - lastjDate)/1000;
			long MiniCount = substime/60;
			long HourCount = MiniCount/60;
			//如果小于一个小时之内，显示分钟
			if(MiniCount < 60)
			{
				if(MiniCount == 0)
				{
					MiniCount = 1;
				}
				strTime =  MiniCount+"分钟前";
			}
			else if(HourCount < 24 )
			{
				if(HourCount == 0)
				{
					HourCount = 1;
				}
				strTime =  HourCount+"小时前";
			}
			else
			{
				//获取时间 先取日期
				Date dd = date.parse(time);
				strTime = date.format(dd);
			}
		}
		catch (ParseException | NullPointerException e) 
		{
			e.printStackTrace();
		}

		return strTime;
	}
}
