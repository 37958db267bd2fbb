/*
 * Identifies the UI module that starts or observes an operation; each constant carries the integer
 * ID used for it across layers.
 */
package com.cyvolio.xunleitv.vod.protocol;

public enum ModuleId
{
	Default(-1), //默认的模块（下载引擎），无上层ID
	HomePage(1),
	CloudSpace(2), //云播
	IosCloudSpace(3),
	Browser(4), //WEB
	LXSpace(5),
	LocalSpace(6),
	ShakeUser(7), //shake 用户
	QRCode(9),
	ADD_URL(10), //新建任务
	LocalBT(11),
	HotPlay(12), //推荐列表
	COLLECTION(13),  //收藏
	LAST_PLAY(14),
	VOD_PLAYER(15), //云播播放器
	Search_Engine(16), //搜索
	ShakeMineFile(17), //shake 文件转存
	SearchSuggest(18), //搜索建议
	RemoteControl(19), //遥控器
	Unicom3G(20),
	
	KeyWordAssociate(21),
	SearchThroughTrain(22),
	VodFolder(23),
	;
		
	private final int moduleId;

	private ModuleId(int moduleId)
	{
		this.moduleId = moduleId;
	}

	public int getModuleId()
	{
		return this.moduleId;
	}

	/**
	 * Linear search over all constants; an unmatched value such as 8, which no constant uses,
	 * returns Default, the same result as -1.
	 */
	public static ModuleId getModuleIdByInteger(int val)
	{
		ModuleId[] moduleIds = ModuleId.values();
		for (ModuleId moduleId : moduleIds)
		{
			if (val == moduleId.getModuleId())
			{
				return moduleId;
			}
		}

		return ModuleId.Default;
	}	
	
}
