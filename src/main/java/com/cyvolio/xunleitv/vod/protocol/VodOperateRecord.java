/*
 * Pairs the module that started an operation with the list of modules to notify; the list is
 * stored as passed in, without a copy, and may be null.
 */
package com.cyvolio.xunleitv.vod.protocol;

import java.util.List;

public class VodOperateRecord
{
	public ModuleId mOperateModuleId = ModuleId.Default;
	public List<ModuleId> mOberverModuleList = null;
	public final static ModuleId DEFAULT_MODULE = ModuleId.Default;
	
	public VodOperateRecord(ModuleId operateId, List<ModuleId> oberverModuleList)
	{
		this.mOperateModuleId = operateId;	
		this.mOberverModuleList = oberverModuleList;
	}
}
