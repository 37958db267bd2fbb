/*
 * Message IDs exchanged between the UI layer and the data layer, grouped in blocks of a thousand.
 * The blocks are: 1000s for cloud-play list and playback requests, 2000s for local task updates,
 * 3000s for offline tasks, 4000 for member info, 5000s for task-submission feedback and logout,
 * and 6000s for remote-control requests. Every value here is distinct, so a receiver can tell the
 * messages apart by number alone.
 */
package com.cyvolio.xunleitv.vod.protocol;

//上层应用和h4DataCenter数据层交互的消息ID
public class MMsgConstant 
{
	//云播 msg
	public final static int MVOD_REQ_LIST = 1000; //云播列表请求
	/**
	 * Search is declared second but takes 1018, after MVOD_REQ_YIBO_LIST's 1017; 1003 is not used
	 * in this block.
	 */
	public final static int MVOD_REQ_SEARCH = 1018; //搜索
	public final static int MVOD_ADD_RECORD = 1001;
	public final static int MVOD_REQ_PLAY_POS = 1002; //请求云播的播放进度
	public final static int MVOD_REPORT_PLAY_POS = 1004;
	public final static int MVOD_REQ_SCREEN_SHOT = 1005; //获取云播的截图URL
	public final static int MVOD_GET_METHOD = 1006;
	public final static int MVOD_DELETE_LIST = 1007;
	public final static int MVOD_REQ_SUB_BT = 1008;
	public final static int MVOD_MODIFY_TYPE = 1009;
	public final static int MVOD_BATCH_REQ_PALY_POS = 1010;
	public final static int MVOD_GET_VOD_URL = 1011;
	public final static int MVOD_IS_VEDIO_URL_SINGLE = 1012;
	public final static int MVOD_IS_VEDIO_URL_BATCH = 1013;
	public final static int MVOD_QER_SHUB_BY_URL = 1014;
	public final static int MVOD_ADD_RECORD_AND_COLLECT = 1015;
	public final static int MVOD_REQ_COLLECT_LIST = 1016;
	public final static int MVOD_REQ_YIBO_LIST = 1017;
	//收藏 / 取消收藏
	public final static int MVOD_MODIFY_SHOUCANG = 1050;
	/**
	 * Collect and cancel collect sit at 1050 and 1051, outside the run from 1000 to 1018.
	 */
	public final static int MVOD_MODIFY_QUXIAO_SHOUCANG = 1051;		
	
	/**
	 * Local download task notifications: state change, timer-driven update and finish.
	 */
	public final static int MLCCAL_TASK_STATE_CHANGE = 2000;
	public final static int MLCCAL_TIMER_UPDATE_TASK = 2001;
	public final static int MLCCAL_DOWNLOAD_TASK_FINISH = 2002;
	
	//离线
	public final static int MLX_GET_LIST = 3000;
	public final static int CREATE_LX_TASK = 3001;
	public final static int DEL_LIXIAN_TASK_LIST_CALL_BACK = 3002;
	public final static int DEL_LIXIAN_TASK_CALL_BACK = 3003;
	public final static int REDOWNLOAD_LIXIAN_TASK_CALL_BACK = 3004;
	public final static int DELAY_OVERDUE_TASK_CALL_BACK = 3005;
    /**
     * IDs 3006 to 3009 report the outcome of a full refresh of the offline list: failure, BT file
     * list, network error and no data.
     */
    public final static int UPDATE_ALL_OFFLINE_FAIL = 3006;
    public final static int UPDATE_ALL_BT_FILE_LIST = 3007;
    public final static int UPDATE_ALL_OFFLINE_NETERROR = 3008;
    public final static int UPDATE_ALL_OFFLINE_NO_DATA = 3009;

	/*****提交task返回请求结果MSG purpose:用户提交任务后，提供上层的反馈*********/
    public final static int MSG_CREATE_LX_TASK_RESULT = 5000;
    /**
     * 5001 is not assigned; logout shares the feedback block.
     */
    public final static int MSG_LOGOUT = 5002;
    
	//遥控器
	public final static int MREMOTE_REQ_PEER_LIST = 6000;
	/**
	 * Remote-control requests run from 6000 through 6008 with no gaps.
	 */
	public final static int MREMOTE_REQ_ALL_TASK_LIST = 6001;
	public final static int MREMOTE_REQ_BIND_DEVICE = 6002;
	public final static int MREMOTE_REQ_CREATE_TASK = 6003;
	//解除绑定
	public final static int MREMOTE_REQ_UNBIND_DEVICE = 6004;
	public final static int MREMOTE_REQ_START_TASK = 6005;
	public final static int MREMOTE_REQ_PAUSE_TASK = 6006;
	public final static int MREMOTE_REQ_DELETE_TASK = 6007;
	public final static int MREMOTE_REQ_BIND_XIAOMI_ROUTER = 6008;
	
	//会员数据
	public final static int METM_REFRESH_MEMBERINFO = 4000;

}
