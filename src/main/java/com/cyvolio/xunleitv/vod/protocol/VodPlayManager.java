/*
 * Central manager for cloud video-on-demand. It runs requests to VodPlayEngine and LiXianManager
 * on a cached thread pool and receives their results through the VodPlayInterface callbacks. It
 * then updates in-memory caches (the main space list, the yibo list, weakly held BT sub-lists and
 * play times) and forwards each result to the caller's Handler as a Message. The main space list
 * is also serialized to a per-user file and reloaded when the memory copy is absent. Successful
 * add, delete and yibo operations leave operate records, which modules later poll with
 * checkShouldModuleRefresh to learn that they must refresh, and login events reset member info and
 * caches.
 */
package com.cyvolio.xunleitv.vod.protocol;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.cyvolio.common.config.DevConfig;
import com.cyvolio.downloadprovider.member.login.LoginHelper;
import com.cyvolio.downloadprovider.service.LiXianManager;
import com.cyvolio.xunleitv.util.Util;
import com.cyvolio.xunleitv.vod.protocol.VodPlayData.StructBatchOperateRet;
import com.cyvolio.xunleitv.vod.protocol.VodPlayData.StructScreenShotInfo;
import com.cyvolio.xunleitv.vod.protocol.VodPlayData.VodSpaceData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 云点播模块的总业务逻辑管理类，Manager类
 * 
 * 功能包括 1.与VodPlayEngine交互，缓存数据管理 2.管理点播模块的缓存数据
 * 3.提供接口供播放界面调用 4.接口的执行为异步的方式，调用方可以选择同步调用，使用JAVA组件维护工作线程
 * 5.异步回调均在各自的工作线程中，不会阻塞主线程 6.提供各种异步回调的callback 7.管理观察模块的操作记录,处理观察者通知
 *
 */
public class VodPlayManager extends AbstractManager implements
		VodPlayInterface, LoginHelper.LoginCompletedObserver {
	private static final String TAG = "VodPlayManager";
	/**
	 * Created lazily by getInstance. The constructor binds mMainThreadHandler, so the thread that
	 * makes the first call decides which Looper that handler posts to.
	 */
	private static VodPlayManager instance;
	private List<VodInfo> mVodYiboList; // 缓存的移播任务list
	// 操作记录,初始化容量为1
	private List<VodOperateRecord> mVodOperateRecordList = new ArrayList<VodOperateRecord>(
			1);
	/**
	 * A cached pool gives each async request an idle or new thread, so requests can run in
	 * parallel and their callbacks can arrive in any order.
	 */
	private ExecutorService mExecutor;
	private VodSpaceData mVodSpaceData;
	/**
	 * Values are weak references, so data read back through getVodSpaceDataByFolderId can be null
	 * once nothing else holds it.
	 */
	private HashMap<Long, WeakReference<VodSpaceData>> mFolderVodSpaceDataMap = new HashMap<Long, WeakReference<VodSpaceData>>(); // 缓存的文件夹数据
	private HashMap<String, WeakReference<List<VodInfo>>> mBtSubListMap = new HashMap<String, WeakReference<List<VodInfo>>>(); // 缓存的bt子文件list
	/**
	 * Kept only in memory, and clearCache does not empty it, so recorded play times survive a
	 * login change within the process.
	 */
	private HashMap<String, Integer> playRecordMap = new HashMap<String, Integer>(); // 缓存的历史播放记录
	/**
	 * Set true on the worker just before the list request and set false again when
	 * onReqVodPlayListCallBack runs, including on the no-network path.
	 */
	private boolean is_req_play_list = false; // 是否正在请求列表
	LiXianManager mLixianManager;
	private VodPlayEngine mVodPlayEngine;
	private Handler mMainThreadHandler = null;
	/**
	 * Written by each reqSearchList worker. onReqSearchListCallBack compares replies against it,
	 * so only the latest search reaches the UI.
	 */
	private String mSearchKey = null; // 当前搜索的key
	/**
	 * Last query context, used by onQueryShubByUrlCallBack when the callback runs on a thread
	 * where mThreadLocal holds nothing.
	 */
	private ShubQueryThreadLocal mShubQueryThreadLocal;
	/**
	 * Per-thread query context, set by queryShubByUrl before it calls LiXianManager, so a callback
	 * on the same thread finds its own caller and VodInfo.
	 */
	private static ThreadLocal<ShubQueryThreadLocal> mThreadLocal = new ThreadLocal<ShubQueryThreadLocal>();

	/**
	 * 查询shub时使用,持有外界调用时传入的参数
	 * 
	 */
	class ShubQueryThreadLocal {
		/**
		 * Receives the MVOD_QER_SHUB_BY_URL message.
		 */
		public Handler callBack;
		public long startTime;
		public String queryUrl;
		public int queryFrom;
		/**
		 * On a valid result this object is updated in place with the returned gcid, cid and size
		 * and is sent as msg.obj.
		 */
		public VodInfo toModifyVodinfo;

		public ShubQueryThreadLocal(Handler callBack, long startTime,
				String queryUrl, int queryFrom, VodInfo toModifyVodinfo) {
			this.callBack = callBack;
			this.startTime = startTime;
			this.queryUrl = queryUrl;
			this.queryFrom = queryFrom;
			this.toModifyVodinfo = toModifyVodinfo;
		}
	}

	/**
	 * Order matters here. The engine is built with this manager as its callback target, member
	 * info is refreshed, and then save_path is built from the current user id so that
	 * getVodSpaceData reads that user's disk cache.
	 */
	private VodPlayManager() {
		mVodPlayEngine = new VodPlayEngine(this);
		mVodPlayEngine.updateMemberInfo();
		mExecutor = Executors.newCachedThreadPool();
		mMainThreadHandler = new Handler(); // 用于从子线程抛出到主线程执行
		mLixianManager = LiXianManager.getInstance();
		save_path = Constant.fileCachePath + LoginHelper.getInstance().getUserId() + "_vodcache";
		// Registered once for the life of the singleton, so every later login event reaches
		// OnLoginCompleted.
		LoginHelper.getInstance().addLoginCompletedObserver(this);
	}

	/**
	 * 单例对象获取函数
	 * 
	 * @return 单例
	 */
	public static VodPlayManager getInstance() {
		if (instance == null) {
			instance = new VodPlayManager();
		}
		return instance;
	}

	/**
	 * Indexed by record type minus one. In a server reply only index 2 (type 3, the yibo list) is
	 * written, in onReqVodPlayListCallBack.
	 */
	int lists_size[] = new int[3]; // 各类列表的记录总数

	/**
	 * Types 1 and 3 read lists_size[0] and lists_size[2], type 2 returns 0, and any other value
	 * falls back to lists_size[0]. Example: after a yibo reply with record_num 7, type 3 returns 7
	 * until clearCache zeroes it.
	 */
	public int getTypedRecordTotalNum(int recordType) {
		int result = 0;

		switch (recordType) {
		case 1:
		case 3:
			result = lists_size[recordType - 1];// 前面是0,1,2所以需要-1
			break;

		case 2:
			break;

		default:
			result = lists_size[0];
			break;
		}
		return result;
	}

	/**
	 * 登录完成后更新会员信息并清除数据缓存
	 */
	@Override
	public void OnLoginCompleted(int event, int errCode, boolean isAutoLog) {
		// the portrait arriving after a login changes neither the member nor the space
		if (event == LoginHelper.LoginStateManager.LOGIN_EVENT_PORTAIT_UPDATE) {
			return;
		}
		// Any other event refreshes member info and drops the cached lists, so the next reads load
		// data for the current account.
		mVodPlayEngine.updateMemberInfo();
		clearCache();
	}

	/**
	 * 清除缓存的数据如近期浏览，点播列表等
	 */
	public void clearCache() {
		// save_path follows the logged-in user id. For user 123 it is fileCachePath +
		// "123_vodcache", and each account reads its own disk cache.
		save_path = Constant.fileCachePath + LoginHelper.getInstance().getUserId() + "_vodcache"; // cloudspace
		// list
		// 点播下移播缓存
		if (mVodSpaceData != null) {
			// Reset runs on the shared object itself, so code still holding it from an earlier
			// Message sees the reset state too.
			mVodSpaceData.reset();
		}
		// 点播移播缓存
		if (mVodYiboList != null) {
			// Clearing before nulling also empties the list already handed out by getYiboData or
			// by an earlier yibo Message, since those are the same object.
			mVodYiboList.clear();
			mVodYiboList = null;
		}
		// 列表长度缓存
		for (int i = 0; i < lists_size.length; i++) {
			lists_size[i] = 0;
		}
		// After this, getVodSpaceData reloads from the disk file under the new save_path. The file
		// itself is not deleted here; clearSavedVodSpaceObject does that, and
		// mFolderVodSpaceDataMap is left as it is.
		mVodSpaceData = null;
		mBtSubListMap.clear();
	}

	/*
	 * 以下为返回数据的方法
	 */

	public VodSpaceData getVodSpaceData() {
		// A null cache triggers a blocking disk read on the calling thread. A failed read leaves
		// the cache null, so the next call tries the disk again.
		if (mVodSpaceData == null) {
			mVodSpaceData = loadDiskVodSpaceObject();// 读取本地序列化对象
		}
		return mVodSpaceData; // 点播下移播缓存
	}

	public VodSpaceData getVodSpaceDataByFolderId(long cid) {
		// cid is autoboxed to Long for the lookup. Null means the folder was never cached or its
		// data has already been collected.
		WeakReference<VodSpaceData> wrf = mFolderVodSpaceDataMap.get(cid); // 获取指定文件夹移播缓存
		if (wrf != null) {
			return wrf.get();
		}
		return null;
	}

	private void putVodSpaceDataByFolderId(long cid, VodSpaceData vodSpaceData) {
		WeakReference<VodSpaceData> wrf = mFolderVodSpaceDataMap.get(cid); // 获取指定文件夹移播缓存
	}

	/**
	 * Returns the live cached list, not a copy. It is null until the first successful yibo reply.
	 */
	public List<VodInfo> getYiboData() {
		return mVodYiboList; // 移播缓存
	}

	/**
	 * Per-user path of the serialized space list, rebuilt in the constructor and in clearCache.
	 */
	String save_path;

	/**
	 * 序列化保存到本地文件
	 * 
	 * @param vodSpaceData
	 */
	private void saveDiskVodSpaceObject(final VodSpaceData vodSpaceData) {
		// Called on an executor thread from onReqVodPlayListCallBack. An existing file is
		// overwritten, and any failure is only printed.
		ObjectOutputStream objectOut = null;
		try {
			File file = new File(save_path);
			if (!file.exists()) {
				// Parent directories are created first so that the first save for a new user id
				// can create its file.
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
			FileOutputStream out = new FileOutputStream(file);
			// Closing objectOut in finally also closes the underlying FileOutputStream.
			objectOut = new ObjectOutputStream(out);
			objectOut.writeObject(vodSpaceData);
			Log.d(TAG, "saveDiskVodSpaceObject res = " + vodSpaceData);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (objectOut != null) {
				try {
					objectOut.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * 序列化获取本地对象
	 * 
	 * @return 读取失败时为null
	 */
	private VodSpaceData loadDiskVodSpaceObject() {
		// Every failure, such as a missing file on first run or a stream that no longer matches
		// the class, is swallowed and yields null.
		VodSpaceData vod_spacedata = null;
		FileInputStream in = null;
		ObjectInputStream objectIn = null;
		try {
			in = new FileInputStream(save_path);
			objectIn = new ObjectInputStream(in);
			vod_spacedata = (VodSpaceData) objectIn.readObject();
			Log.d(TAG, "loadDiskVodSpaceObject res = " + vod_spacedata);
		} catch (Exception e) {

		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (objectIn != null) {
					objectIn.close();
				}
			} catch (Exception e) {
			}
		}
		return vod_spacedata;
	}

	/**
	 * 清除固化到本地的SpaceData
	 */
	public void clearSavedVodSpaceObject() {
		// Deletes only the file at the current save_path, which is the cache of the currently
		// logged-in user.
		try {
			File file = new File(save_path);
			if (file.exists()) {
				boolean ret = file.delete();
				Log.d(TAG, "clearSavedVodSpaceObject ret = " + ret);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 检查某个ModuleId对应的界面是否需要刷新
	 * 
	 * @param mid
	 * @return 标识需要刷则为true，否则为false
	 */
	public boolean checkShouldModuleRefresh(ModuleId mid) {
		// A module polls this with its own id. Each matching record is consumed for that module,
		// so a second poll returns false until a new operation is recorded. Example: for a record
		// with operator CloudSpace and observers [CloudSpace, LAST_PLAY], LAST_PLAY's poll returns
		// true and removes LAST_PLAY, leaving [CloudSpace]. That single entry equals the operator,
		// so the record is dropped.
		boolean result = false;
		// Removal is deferred to a separate list so the loop indexes stay valid while iterating.
		List<VodOperateRecord> toRemoveList = new ArrayList<VodOperateRecord>();
		for (int i = 0, len = mVodOperateRecordList.size(); i < len; i++) {
			VodOperateRecord vor = mVodOperateRecordList.get(i);
			if (vor.mOperateModuleId != mid // 由其他模块执行的操作
					&& vor.mOberverModuleList.contains(mid)) { // 而且观察列表内包含有ModuleId
				result = true;
				vor.mOberverModuleList.remove(mid);
			}
			// 这时候如果符合remove条件，可安全remove
			int size = vor.mOberverModuleList.size();
			// 1.其他模块已经都刷新完,所以通知列表为空; 2.通知列表中除操作模块自己外再无其他模块;标识不再需要通知，从list中移除
			if ((size == 0)
					|| (size == 1 && vor.mOberverModuleList.get(0) == vor.mOperateModuleId)) {
				toRemoveList.add(vor);
			}
		}
		mVodOperateRecordList.removeAll(toRemoveList); // 一次性移除
		return result;
	}

	/*
	 * 以下为操作的方法
	 */

	/**
	 * 存储需要观察模块的观察列表
	 * 
	 * @param operateModule
	 *            发起操作的模块
	 * @param obseverModule
	 *            存储的观察模块列表
	 */
	private void saveOpeateRecord(ModuleId operateModule,
			ModuleId[] obseverModule) {
		// The ids are copied into a mutable ArrayList because checkShouldModuleRefresh removes
		// them one by one, and a list from Arrays.asList alone is fixed-size and would throw on
		// remove.
		final List<ModuleId> oberverModuleList = new ArrayList<ModuleId>(
				Arrays.asList(obseverModule));
		final VodOperateRecord vor = new VodOperateRecord(operateModule,
				oberverModuleList);
		// The add is posted to mMainThreadHandler's thread because callers include worker-thread
		// callbacks. The record becomes visible to checkShouldModuleRefresh only after that thread
		// runs the Runnable.
		mMainThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				mVodOperateRecordList.add(vor);
			}
		});
	}

	/**
	 * 拼接多个vod_info
	 * 
	 * @param vodInfo_list
	 *            所需拼接的list
	 * 
	 * @return 拼接好的url
	 */

	public String getBatchedUrl(List<VodInfo> vodInfo_list) {
		return mVodPlayEngine.buildBatchedUrl(vodInfo_list);
	}

	/**
	 * 生成播放请求使用的全局Cookie
	 * 
	 * @param mode
	 *            播放模式
	 * 
	 * @return 生成的Cookie
	 */
	public String getGlobalCookie(int mode) {
		// Example for mode 2: "Cookie: userid=<id>; bt=20; sid=<session>; peerid=<peer>; ct=<now
		// in ms>; mode=2" followed by CR LF, which ends it as a header line. ct changes on every
		// call.
		String cookie = "Cookie: userid=" + LoginHelper.getInstance().getUserId()
				+ "; bt=20" + "; sid=" + LoginHelper.getInstance().getSessionId()
				+ "; peerid=" + DevConfig.getPeerId() + "; ct="
				+ System.currentTimeMillis() + "; mode=" + mode + "\r\n";
		return cookie;
	}

	/**
	 * 根据info_hash从缓存查找BT子任务文件列表
	 * 
	 * @param bt_main_info_hash
	 * @return 未缓存或已被回收时为null
	 */
	public List<VodInfo> getBtSubList(String bt_main_info_hash) {
		// Returns null both when the hash was never fetched and when the weakly held list has been
		// collected; reqSubBt fetches it again.
		WeakReference<List<VodInfo>> ref = mBtSubListMap.get(bt_main_info_hash);
		if (ref != null) {
			return ref.get();
		}
		return null;
	}

	/**
	 * 获取种子url的文件名和文件大小
	 * 
	 * @param org_url
	 *            原始链接
	 */
	public String[] getSrcInfoFormSpecialUrl(String org_url) {
		return mVodPlayEngine.getSrcInfoFormSpecialUrl(org_url);
	}
	
	/**
	 * 根据原始链接地址获取HASH信息
	 * @param org_url 原始链接
	 */
	public String getUrlHashByUrl(String org_url) {
		return mVodPlayEngine.getUrlHashByUrl(org_url);
	}

	/**
	 * 根据GCID从缓存加载播放记录
	 * 
	 * @param gcid
	 *            唯一标识该视频的gcid
	 * @return 视频的播放记录
	 */

	public int loadPlayedTimeByGcid(String gcid) {
		// Unknown gcids read as 0, the same value as a recorded time of 0.
		Integer res = playRecordMap.get(gcid);
		return res != null ? res.intValue() : 0;
	}

	/**
	 * 根据GCID保存播放记录
	 * 
	 * @param gcid
	 *            唯一标识该视频的gcid
	 * @param time
	 *            视频的播放时间
	 */
	public void savePlayedTimeByGcid(String gcid, int time) {
		// Overwrites any earlier time for the gcid, and the value is kept only in playRecordMap.
		playRecordMap.put(gcid, time);
	}

	/*
	 * 以下为异步接口方法
	 */

	/**
	 * 
	 * 添加记录接口,在工作线程中执行
	 * 
	 * @param add_map
	 * @param module
	 * @param callBack
	 */
	public void reqAddRecord(final Map<Integer, VodInfo> add_map,
			final ModuleId module, final Handler callBack) {
		// Uses the default add option; the size limit is checked in reqAddRecordImpl.
		reqAddRecordImpl(add_map, VodConstant.ADD_OPT_DEFAULT, module, callBack);
	}

	/**
	 * 直链添加接口
	 * 
	 * @param url
	 */
	public void reqAddRecord(final String url, final String file_name,
			final ModuleId module, final Handler callBack) {
		// The single link is wrapped in a one-entry map so it shares the batch path and its limit
		// check.
		Map<Integer, VodInfo> add_map = new HashMap<Integer, VodInfo>();
		VodInfo vodInfo = new VodInfo();
		vodInfo.file_name = file_name;
		vodInfo.url = url;
		add_map.put(1, vodInfo); // 把key置为1,没有实质作用
		reqAddRecord(add_map, module, callBack);
	}
	
	
	/**
	 * 直链请求实现接口
	 * @param add_map
	 * @param option
	 * @param module
	 * @param callBack
	 */
	private void reqAddRecordImpl(final Map<Integer, VodInfo> add_map,
			final int option, final ModuleId module, final Handler callBack) {
		// The size check runs on the worker, so even a rejection reaches callBack asynchronously
		// through onReqAddAndCollectCallBack, with null data and no url or filename. A null map
		// skips the check and goes straight to the engine.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// 单次添加超过100条时直接回调错误
				if(add_map != null && add_map.size() > VodConstant.ADD_OPT_MAX_NUM){
					onReqAddAndCollectCallBack(VodConstant.ERR_CLIENT_ADD_TOO_MUCH, null, null, null, option, module, callBack);
				}else{
					mVodPlayEngine.reqAddRecord(add_map, option, module, callBack);
				}
			}
		});
	}

	/**
	 * 同步接口,添加到移播
	 * 
	 * @param vod_info
	 * @return 同步接口返回的错误,成功返回0
	 */
	public int reqSynchroAddToYiBo(final VodInfo vod_info, int fromUI) {
		// Blocks the caller's thread. Operate records are saved only when the engine returns 0.
		int result = mVodPlayEngine.reqSynchroAddToYiBo(vod_info);
		if (result == 0) {
			ModuleId fromModule = ModuleId.getModuleIdByInteger(fromUI);
			ModuleId obseverMids[];
			// From LAST_PLAY the record lists only LAST_PLAY, which checkShouldModuleRefresh never
			// reports to its own operator, so the record is removed on the next poll. From any
			// other module, CloudSpace and LAST_PLAY are both listed, and the originator is
			// skipped when it polls.
			if (fromModule == ModuleId.LAST_PLAY) {
				obseverMids = new ModuleId[] { ModuleId.LAST_PLAY };
			} else {
				obseverMids = new ModuleId[] { ModuleId.CloudSpace,
						ModuleId.LAST_PLAY };
			}
			saveOpeateRecord(fromModule, obseverMids);
			Log.d(TAG, "saveOpeateRecord formUI = " + fromModule);
		}
		return result;
	}

	/**
	 * 判断一个URL是否是点播给的URL
	 * 
	 * @param url
	 */
	public void reqIsVedioUrlSingle(final String url,
			final String vedio_name, final Handler callBack) {
		// Only moves the work to the executor; the answer comes back through
		// onReqIsVedioUrlSingleCallBack.
		mExecutor.execute(new Runnable() {

			@Override
			public void run() {
				mVodPlayEngine.reqIsVedioUrlSingle(url, vedio_name, callBack);
			}
		});

	}

	/**
	 * 判断多个URL是否是点播给的URL
	 * 
	 * @param req_map
	 */
	public void reqIsVedioUrlBatch(final Map<Integer, String> req_map,
			final Handler callBack) {
		// The batch answer comes back through onReqIsVedioUrlBatchCallBack with the result code in
		// both args.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mVodPlayEngine.reqIsVedioUrlBatch(req_map, callBack);
			}
		});
	}

	/**
	 * 批量删除多项
	 * 
	 * @param vodInfo_list
	 *            所需删除的list
	 * @param callBack
	 *            删除结果回调
	 * @param ui_tag
	 *            调用该接口的界面的tag
	 * 
	 */
	public void reqDeleteList(final List<VodInfo> vodInfo_list,
			final Handler callBack, final ModuleId ui_tag) {
		// ui_tag travels to onReqDeleteListCallBack, where it selects the observers and fills
		// msg.arg2.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mVodPlayEngine.reqDeleteList(vodInfo_list, callBack, ui_tag);
			}
		});
	}

	/**
	 * 获取BT子任务列表
	 * 
	 * @param info_hash
	 *            种子的info hash值
	 * @param callBack
	 *            bt子任务列表回调
	 */
	public void reqSubBt(final String info_hash, final Handler callBack) {
		// On success, the list is cached weakly by info hash in onReqSubBtCallBack.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mVodPlayEngine.reqSubBt(info_hash, callBack);
			}
		});
	}

	/**
	 * 上报最近播放位置
	 * 
	 * @param url_hash
	 * @param bt_index
	 * @param play_time
	 */
	public void reqReportPlayPos(final String url_hash, final int bt_index,
			final int play_time) {
		// Fire-and-forget. onReqReportPlayPosCallBack ignores the result, so a failed report
		// reaches no caller.
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mVodPlayEngine.reqReportPlayPos(url_hash, bt_index, play_time);
			}
		});
	}

	/**
	 * 同步请求最近播放位置(秒)，供播放器使用
	 * 
	 * @param url_hash
	 *            播放链接的hash key
	 * @param bt_index
	 *            文件夹任务的子索引
	 */
	public int reqLastPlayPos(String url_hash, int bt_index) {
		// 最近播放位置，同步接口
		return mVodPlayEngine.reqSynchroLastPlayPos(url_hash, bt_index);
	}

	/**
	 * 批量获取最近播放位置
	 * 
	 * @param to_modify_list
	 *            所需获取的list
	 * @param callBack
	 *            结果回调
	 */
	public void reqBatchLastPlayPos(final List<VodInfo> to_modify_list,
			final Handler callBack) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				mVodPlayEngine.reqBatchLastPlayPos(to_modify_list, callBack);
			}
		});
	}

	/**
	 * 获取所有当前用户的点播列表
	 * 
	 * @param req_num
	 *            每页请求的影片数量
	 * @param req_offset
	 *            根据页数请求的偏移量，0 - 1 - 2
	 * @param type
	 *            列表种类，"all"为全部点播,"yibo"为移播列表
	 * @param order
	 *            排序列表方式
	 * @param callBack
	 *            回调方式，msg.arg1为0则成功，其余为失败
	 */

	public void reqPlayList(final int req_num, final int req_offset,
			final String type, final String order, int client_fresh_type,
			final Handler callBack) {
		// Always requests sort_id 0, the only sort whose "all" replies onReqVodPlayListCallBack
		// merges into the cached space list.
		int sort_id = 0;
		reqVodListImpl(req_num, req_offset, type, order, client_fresh_type,
				sort_id, callBack);
	}

	/**
	 * 请求点播列表的实现,无网络时直接回调错误
	 * 
	 * @param req_num
	 * @param req_offset
	 * @param type
	 * @param order
	 * @param client_fresh_type
	 * @param sort_id
	 * @param callBack
	 */
	private void reqVodListImpl(final int req_num, final int req_offset,
			final String type, final String order,
			final int client_fresh_type, final int sort_id, final Handler callBack) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// Without a network the engine is skipped and the callback gets ERR_NO_NETWORK
				// with null data. For type "all", that reply still carries the current cache.
				if (Util.isNetworkAvailable()) {
					is_req_play_list = true;
					mVodPlayEngine.reqPlayList(req_num, req_offset, type,
							order, null, null, client_fresh_type, sort_id,
							callBack);
				} else {
					onReqVodPlayListCallBack(VodConstant.ERR_NO_NETWORK, null, client_fresh_type,
							type, sort_id, callBack);
				}
			}
		});
	}

	/**
	 * 搜索播放列表
	 * 
	 * @param searchKey
	 *            搜索关键字
	 * @param searchOffset
	 *            搜索结果偏移
	 * @param searchNum
	 *            搜索所需列表长度
	 */
	public void reqSearchList(final String searchKey, final int searchOffset,
			final int searchNum, final Handler callBack) {
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// The key is recorded on the worker just before the request, so when searches
				// overlap, the one whose worker ran last decides which reply is delivered.
				mSearchKey = searchKey;
				mVodPlayEngine.reqSearchList(searchKey, searchOffset,
						searchNum, callBack);
			}
		});
	}

	/**
	 * 获取点播播放链接(拷贝原始VodInfo)
	 * 
	 * @param vod_info
	 * @param from_type
	 * @param handler
	 *            回调的handler ，msg.arg1为0为成功 msg.obj为VodUrlGetInfo
	 */
	public void getVodPlayUrl(final VodInfo vod_info, int from_type,
			Handler handler) {
		// A fresh VodUrlGetInfo is filled from vod_info, so the request and callback work on their
		// own object. is_down is set to 0, and fields that are not copied, such as the device size
		// and file type, keep their defaults.
		VodUrlGetInfo tempCpi = new VodUrlGetInfo();
		tempCpi.cid = vod_info.cid;
		tempCpi.gcid = vod_info.gcid;
		tempCpi.file_size = vod_info.file_size;
		tempCpi.file_name = vod_info.file_name;
		tempCpi.orin_url = vod_info.src_url;
		tempCpi.is_down = 0;
		getVodPlayUrl(tempCpi, from_type, handler);
	}

	/**
	 * 根据VodUrlGetInfo获取点播播放链接
	 * 
	 * @param cpi
	 * @param from_type
	 * @param handler
	 */
	public void getVodPlayUrl(final VodUrlGetInfo cpi, int from_type,
			Handler handler) {
		// Only one handler is held. A newer request replaces it, and onGetVodUrlCallBack clears it
		// after delivering one reply.
		mVodUrlCallBackHandler = handler;
		Log.d(TAG, "getVodPlayUrl =" + cpi.orin_url);
		mExecutor.execute(new Runnable() {
			@Override
			public void run() {
				// A null source url is sent as the literal text "empty", so LiXianManager always
				// receives a non-null value.
				if (cpi.orin_url == null) {
					cpi.orin_url = "empty";
				}
				getVodPlayUrl_starttime = System.currentTimeMillis();
				Log.d("getVodPlayUrl", "cpi=" + cpi.toString());
				Log.d(TAG, "VodPlay: 开始获取点播url");
				int method_call_ret = mLixianManager.getVodUrl(
						cpi.device_width, cpi.device_heigh, cpi.cid, cpi.gcid,
						cpi.file_size, cpi.file_type, cpi.is_down,
						cpi.file_name, cpi.orin_url);
				// A nonzero return means the request did not start, so the failure is reported
				// right here, and -1 is passed on as -10. On 0, nothing is sent from this method.
				if (method_call_ret != 0) {
					if (method_call_ret == -1) {
						method_call_ret = -10;
					}
					onGetVodUrlCallBack(method_call_ret, cpi);
				}
			}
		});
	}

	/**
	 * 查询shub
	 * 
	 * @param query_url
	 * @param to_modified_vodinfo
	 * @param from_type
	 * @param callBackHandler
	 *            查询CallBack
	 */
	public void queryShubByUrl(final String query_url,
			final VodInfo to_modified_vodinfo, final int from_type,
			final Handler callBackHandler) {

		// Runs on mAnsyHanler's thread, so the thread-local set below belongs to the same thread
		// that calls LiXianManager.
		mAnsyHanler.post(new Runnable() {
			@Override
			public void run() {
				final long startTime = System.currentTimeMillis();
				// The context is stored both in the shared field and in the thread-local. The
				// callback prefers the thread-local and falls back to the field.
				mShubQueryThreadLocal = new ShubQueryThreadLocal(callBackHandler,
						startTime, query_url, from_type, to_modified_vodinfo);
				mThreadLocal.set(mShubQueryThreadLocal);
				int method_call_ret = mLixianManager
						.queryShubByUrl(query_url);

				// A failed start is answered at once on this same thread, where mThreadLocal still
				// holds the context.
				if (method_call_ret != 0) {
					onQueryShubByUrlCallBack(method_call_ret, null, null, null,
							0);
				}
			}
		});

	}

	/*
	 * 以下为callBack的处理方法
	 */

	/**
	 * 获取点播数据列表回调，内部处理缓存逻辑，外部只需处理界面数据
	 * 
	 * @param result_code
	 * @param result_data
	 * @param client_fresh_type
	 * @param type
	 * @param sort_id
	 * @param callBack
	 */
	@Override
	public void onReqVodPlayListCallBack(int result_code,
			VodSpaceData result_data, int client_fresh_type, String type,
			int sort_id, Handler callBack) {
		// For type "all" with sort_id 0, a successful page is merged into mVodSpaceData. The first
		// reply is cloned, REFRESH_ALL clears the list and then appends, and any other refresh
		// type only appends. Example: with 20 cached items, a further page of 20 under a
		// non-refresh type gives 40 items and takes the new record_num and record_max.
		Log.d(TAG, "onReqVodPlayListCallBack result_code = " + result_code
				+ "; client_fresh_type = " + client_fresh_type + " ; type = "
				+ type + " sort_id = " + sort_id);
		is_req_play_list = false;
		Message msg = Message.obtain();
		msg.arg1 = result_code;
		msg.arg2 = client_fresh_type;
		if ("all".equals(type)) {
			if (sort_id == 0) {
				if (result_code == 0) { // 主列表只有请求成功才需要进行缓存
					if (mVodSpaceData == null) {
						mVodSpaceData = result_data.clone();
					} else {
						if (client_fresh_type == VodConstant.REFRESH_ALL) { // 下拉/刷新操作
							mVodSpaceData.list.clear(); // 清空缓存
						}
						mVodSpaceData.list.addAll(result_data.list);
						mVodSpaceData.record_num = result_data.record_num;
						mVodSpaceData.record_max = result_data.record_max;
					}
					// Only full refreshes trigger a save, which runs on an executor thread with
					// the live cache object.
					if (client_fresh_type == VodConstant.REFRESH_ALL && mVodSpaceData != null && mVodSpaceData.list != null) {
						mExecutor.execute(new Runnable() {
							@Override
							public void run() {
								saveDiskVodSpaceObject(mVodSpaceData);
							}
						});
					}
				}
				// The cache is sent even on failure, so the UI receives the last data it had,
				// which may be null.
				msg.obj = mVodSpaceData;
			} else {
				// Other sorts are passed through without caching.
				msg.obj = result_data;
			}
			msg.what = MMsgConstant.MVOD_REQ_LIST; // SpaceData列表回调
		} else if ("yibo".equals(type)) {
			if (result_code == 0) {
				// Stores the yibo total that getTypedRecordTotalNum(3) returns.
				lists_size[2] = result_data.record_num;

				if (mVodYiboList == null) {
					mVodYiboList = new ArrayList<VodInfo>(result_data.list);
				} else {
					if (client_fresh_type == VodConstant.REFRESH_ALL) {
						mVodYiboList.clear();
					}
					mVodYiboList.addAll(result_data.list);
				}
			}
			msg.what = MMsgConstant.MVOD_REQ_YIBO_LIST;
			// Also sent on failure, carrying the previous list or null. A type other than "all" or
			// "yibo" sends msg.what 0 with no obj.
			msg.obj = mVodYiboList;
		}
		if (callBack != null) {
			callBack.sendMessage(msg);
		}
	}

	@Override
	public void onReqDeleteListCallBack(int reuslt_code,
			List<VodInfo> deleted_list, Handler callBack, ModuleId ui_id) {
		// ui_id must be non-null, because its id is read for arg2 below.
		if (reuslt_code == 0) {
			// 删除成功需要注册观察器列表
			ModuleId obseverMids[];
			// Deletes made from a folder list only LAST_PLAY as an observer; deletes from anywhere
			// else list both CloudSpace and LAST_PLAY.
			if (ui_id == ModuleId.VodFolder) {
				obseverMids = new ModuleId[] { ModuleId.LAST_PLAY };
			} else {
				obseverMids = new ModuleId[] { ModuleId.CloudSpace,
						ModuleId.LAST_PLAY };
			}
			saveOpeateRecord(ui_id, obseverMids);
		}
		Message msg = Message.obtain();
		msg.what = MMsgConstant.MVOD_DELETE_LIST;
		msg.arg1 = reuslt_code;
		msg.arg2 = ui_id.getModuleId();
		msg.obj = deleted_list;
		if (callBack != null) {
			callBack.sendMessage(msg);
		}
	}

	@Override
	public void onReqSubBtCallBack(int result_code, List<VodInfo> sub_list,
			String main_bt_infohash, Handler callBack) {
		Message msg = Message.obtain();
		msg.what = MMsgConstant.MVOD_REQ_SUB_BT;
		msg.arg1 = result_code;
		if (result_code == 0) {
			// Cached weakly, and only on success, under the main hash, so getBtSubList returns it
			// only while something else keeps the list alive.
			WeakReference<List<VodInfo>> ref = new WeakReference<List<VodInfo>>(
					sub_list);
			mBtSubListMap.put(main_bt_infohash, ref);
		}
		msg.obj = sub_list;
		if (callBack != null) {
			callBack.sendMessage(msg);
		}
	}

	@Override
	public void onReqSearchListCallBack(int result_code,
			VodSpaceData result_data, String searchKey, Handler callBack) {
		Log.d(TAG, "onReqSearchListCallBack result_code = " + result_code
				+ " searchKey = " + searchKey);

		// Results are delivered only for the latest search key, so replies for older, different
		// searches are silently discarded.
		if (mSearchKey != null && mSearchKey.equals(searchKey)) {
			// A successful search with zero records is turned into -10 so the UI can show a
			// no-result hint. The code goes into both arg1 and arg2.
			if (result_code == 0 && result_data.record_num == 0) {
				result_code = -10; // 没有结果需要提示
			}
			if (callBack != null) {
				Message msg = callBack.obtainMessage(MMsgConstant.MVOD_REQ_SEARCH,
						result_code, result_code, result_data);
				Bundle bundle = new Bundle();
				bundle.putString("search_key", searchKey);
				msg.setData(bundle);
				msg.sendToTarget();
			}
		}
	}

	@Override
	public void onReqAddAndCollectCallBack(int result_code,
			StructBatchOperateRet result_data, String add_url,
			String add_filename, int option, ModuleId module, Handler callBack) {
		// The record uses DEFAULT_MODULE as operator, so CloudSpace is told to refresh even when
		// it made the add itself. module must be non-null, since its id goes into the Bundle.
		if (result_code == 0) {
			// 添加成功需要通知云空间刷新
			ModuleId obseverMids[] = new ModuleId[] { ModuleId.CloudSpace };
			saveOpeateRecord(VodOperateRecord.DEFAULT_MODULE, obseverMids);
		}
		Message msg = new Message();
		msg.what = MMsgConstant.MVOD_ADD_RECORD_AND_COLLECT;
		msg.arg1 = result_code;
		msg.obj = result_data;
		Bundle data = new Bundle();
		data.putString("url", add_url);
		data.putString("filename", add_filename);
		data.putInt("frommodule", module.getModuleId());
		msg.setData(data);

		if (callBack != null) {
			callBack.sendMessage(msg);
		}
	}

	@Override
	public void onReqIsVedioUrlSingleCallBack(int result, String query_url,
			String vedio_name, Handler callBack) {
		Message msg = new Message();
		msg.what = MMsgConstant.MVOD_IS_VEDIO_URL_SINGLE;
		msg.arg1 = result;
		Bundle data = new Bundle();
		data.putString("vedio_url", query_url);
		data.putString("vedio_name", vedio_name);
		msg.setData(data);

		if (callBack != null) {
			callBack.sendMessage(msg);
		}
	}

	@Override
	public void onReqIsVedioUrlBatchCallBack(int result_code,
			StructBatchOperateRet result, Handler callBack) {
		if (callBack != null) {
			callBack.obtainMessage(MMsgConstant.MVOD_IS_VEDIO_URL_BATCH, result_code,
					result_code, result).sendToTarget();
		}
	}

	long getVodPlayUrl_starttime = 0;// 开始获取点播url的时间
	private Handler mVodUrlCallBackHandler = null;

	@Override
	public void onGetVodUrlCallBack(int result_code, VodUrlGetInfo result_data) {
		Log.d(TAG, "VodPlay: 获取点播url回调 result_code=" + result_code);
		// Example: fluency2 and high links present and normal empty gives 1 + 4 = 5.
		int totalResult = 0; // 按位标记获得了哪些清晰度的链接: 1为流畅, 2为标清, 4为高清
		if (result_code == 0) {
			if ((result_data.fluency1_vod_url != null && !""
					.equals(result_data.fluency1_vod_url))
					|| (result_data.fluency2_vod_url != null && !""
							.equals(result_data.fluency2_vod_url))) {
				totalResult++;
			}
			if (result_data.normal_vod_url != null
					&& !"".equals(result_data.normal_vod_url)) {
				totalResult += 2;
			}
			if (result_data.high_vod_url != null
					&& !"".equals(result_data.high_vod_url)) {
				totalResult += 4;
			}
		}
		// Delivers to the handler of the latest getVodPlayUrl and then clears it, so a further
		// reply without a new request is dropped.
		if (mVodUrlCallBackHandler != null) {
			Message msg = mVodUrlCallBackHandler.obtainMessage();
			msg.what = MMsgConstant.MVOD_GET_VOD_URL;
			msg.arg1 = result_code;
			msg.obj = result_data;
			msg.sendToTarget();
			mVodUrlCallBackHandler = null;
		}
	}

	@Override
	public void onReqReportPlayPosCallBack(int result_code) {
		// do nothing
	}

	@Override
	public void onReqGetMethodVodCallBack(int result_code,
			VodInfo modified_vodinfo, Handler callBack) {
		Message msg = Message.obtain();
		msg.what = MMsgConstant.MVOD_GET_METHOD;
		msg.arg1 = result_code;
		msg.obj = modified_vodinfo;
		if (callBack != null) {
			callBack.sendMessage(msg);
		}
	}

	@Override
	public void onReqLastPlayPosCallBack(int result_code, int last_play_pos) {
		// do nothing
	}

	@Override
	public void onReqBatchReqLastPlayPosCallBack(int result_code,
			List<VodInfo> to_modify_list, Handler callBack) {
		// No message is built when no callback is given.
		if (callBack != null) {
			Message msg = Message.obtain();
			msg.what = MMsgConstant.MVOD_BATCH_REQ_PALY_POS;
			msg.arg1 = result_code;
			msg.obj = to_modify_list;
			callBack.sendMessage(msg);
		}
	}

	@Override
	public void onQueryShubByUrlCallBack(int result, String gcid, String cid,
			String file_suffix, long file_size) {
		// Prefers this thread's context. On another thread it falls back to the last stored
		// context, which belongs to the most recent queryShubByUrl.
		ShubQueryThreadLocal local = mThreadLocal.get();
		local = local == null ? mShubQueryThreadLocal : local;

		VodInfo mTempVodInfo = local.toModifyVodinfo;
		Handler callBcak = local.callBack;

		Message msg = Message.obtain();
		msg.what = MMsgConstant.MVOD_QER_SHUB_BY_URL;

		if (result == 0) {
			String filter = "0000000000";
			// A reply whose gcid and cid both contain ten zeros and whose size is 0 is reported as
			// result 10, with no obj.
			if (gcid.contains(filter) && cid.contains(filter) && file_size == 0) {
				result = 10; // 查询结果无效
			} else {
				// With a target VodInfo, that object is updated in place and sent. Without one,
				// only the file suffix is sent.
				if (mTempVodInfo != null) {
					mTempVodInfo.gcid = gcid;
					mTempVodInfo.cid = cid;
					mTempVodInfo.file_size = file_size;
					msg.obj = mTempVodInfo;
				} else {
					msg.obj = file_suffix;
				}
			}
		}
		msg.arg1 = result;

		if (callBcak != null) {
			callBcak.sendMessage(msg);
		}
		// Removed after delivery so the thread does not carry this context into a later query.
		mThreadLocal.remove();

	}

	@Override
	public void onReqScreenShotCallBack(int result_code,
			StructScreenShotInfo result_data) {
		// do nothing
	}

	/**
	 * The same blocking add as the two-argument version, but after a 200 ms pause and with
	 * DEFAULT_MODULE as operator, so CloudSpace and LAST_PLAY are both told to refresh.
	 */
	public int reqSynchroAddToYiBo(VodInfo vod_info) {
		keepMemberAlive();
		int result = mVodPlayEngine.reqSynchroAddToYiBo(vod_info);
		if (result == 0) {
			ModuleId obseverMids[] = new ModuleId[] { ModuleId.CloudSpace,
					ModuleId.LAST_PLAY };
			saveOpeateRecord(VodOperateRecord.DEFAULT_MODULE, obseverMids);
		}
		return result;
	}

	// 调用前先等待200ms
	private void keepMemberAlive() {
		// Sleeps the calling thread. An interrupt ends the wait early and is only printed.
		try {
			Thread.sleep(200);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
}
