/*
 * Plain result holders for cloud-play requests: a folder list page, a screenshot URL for a gcid,
 * batch operation totals with per-item results, a single add result, and the space data shown in
 * list screens. Fields are public, and the constructors assign the given references without checks
 * or copies.
 */
package com.cyvolio.xunleitv.vod.protocol;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

public class VodPlayData {
	
	//查看一个文件夹下的列表的返回的数据
	public static class StructReqVodListRet
	{
		public int record_num = 0;
		public int max_num = 0; 
		public List<VodInfo> vod_list;
		
		public StructReqVodListRet()
		{
			
		}
		
		public StructReqVodListRet(int record_num, int max_num,	List<VodInfo> vod_list) {
			super();
			this.record_num = record_num;
			this.max_num = max_num;
			this.vod_list = vod_list;
		}
	}
	
	//截图信息
	public static class StructScreenShotInfo {
		public String gcid = null;
		public String big_shot_url = null;
		public StructScreenShotInfo(String gcid, String big_shot_url) {
			super();
			this.gcid = gcid;
			this.big_shot_url = big_shot_url;
		}
	}
	
	public static class StructBatchOperateRet
	{
		public int operate_num = 0;
		public int success_num = 0;
		public int real_num = 0; //由于服务器会验证云端是否有一样的url，如果本地缓冲文件有一样的，这里会变小。
		public Map<Integer, VodAddRet> operate_res = null;
		
		public StructBatchOperateRet(int addNum, int successNum, int num,
				Map<Integer, VodAddRet> mobjResultMap) {
			super();
			this.operate_num = addNum;
			this.success_num = successNum;
			this.real_num = num;
			this.operate_res = mobjResultMap;
		}
	}
	
	public static class VodAddRet
	{
		public int add_result;
		public String add_url;
		public String add_name;
		public int add_m_ret;
		
		/**
		 * This short form leaves add_name null and add_m_ret 0.
		 */
		public VodAddRet(int m, String	url){
			this.add_result = m;
			this.add_url = url;
		}
		
		public VodAddRet(int m, String	url, String name, int m_ret){
			this.add_m_ret = m_ret; //文件夹不存在为0
			this.add_result = m;
			this.add_url = url;
			this.add_name = name;
		}
	}
	
	public static class VodSpaceData implements Serializable,
			Cloneable {

		/**
		 * 0: 首次加载 <br/>
		 * 1：刷新	 <br/>
		 * browser：浏览器任务	 <br/>
		 * yibo：异播初次加载	 <br/>
		 * yibo1：异播加载更多	 <br/>
		 * yibo2：异播刷新	 <br/>
		 */
		public String type;
		public List<VodInfo> list;
		public int record_num;
		public int record_max;
		public VodSpaceData(List<VodInfo> list, int record_num, int record_max) {
			super();
			this.list = list;
			this.record_num = record_num;
			this.record_max = record_max;
		}

		/**
		 * Clears the list in place when there is one; a null list stays null and only the counts
		 * are reset.
		 */
		public void reset() {
			if (list != null) {
				list.clear();
			}
			record_num = 0;
			record_max = 0;
		}

		@Override
		public VodSpaceData clone() {
			VodSpaceData vodSpaceData = new VodSpaceData(list, record_num,
					record_max);
			return vodSpaceData;
		}

		private static final long serialVersionUID = 6832766018581631183L;
	}

}
