/*
 * Turns a failed VOD request into a short toast. The text depends on the request type, then on the
 * failure code, and for list requests also on the module that asked. Timeout, expired-session and
 * IP-limit codes get their own wording, and any other nonzero code is shown with its number.
 * Request types without a case produce no toast.
 */
package com.cyvolio.xunleitv.vod.ui;

import android.content.Context;
import android.widget.Toast;

import com.cyvolio.xunleitv.util.Util;
import com.cyvolio.xunleitv.vod.protocol.MMsgConstant;
import com.cyvolio.xunleitv.vod.protocol.ModuleId;
import com.cyvolio.xunleitv.vod.protocol.VodConstant;

public class VodErrorHelper {
    /**
     * 点播请求失败时弹出错误提示
     */
    public static void toastShowErrorTip(Context ctx, int type, int fail_code, ModuleId fromModuleId) {
        // Success (0) and the no-network code ERR_NO_NETWORK are silent for every request type.
        if (fail_code == 0 || fail_code == VodConstant.ERR_NO_NETWORK) {
            return;
        }

        switch (type) {
            case MMsgConstant.MVOD_REQ_LIST: {
            	// Only CloudSpace and VodFolder add a list-specific toast; any other module adds
            	// nothing in this block.
            	switch(fromModuleId){
            	case CloudSpace:
            		 switch (fail_code) {
                         case VodConstant.ERR_IO_EXCEPTION:{
                        	Util.showToast(ctx,"抱歉,获取云播列表失败(网络超时),请稍后重试",Toast.LENGTH_SHORT);
                            break;
                         }
                         case VodConstant.ERR_SESSION_WRONG:{
                         	Util.showToast(ctx,"抱歉,获取云播列表失败(Session过期)",Toast.LENGTH_SHORT);
                             break;
                         }
                         case VodConstant.ERR_IP_LIMITED:{
                         	Util.showToast(ctx,"抱歉,获取云播列表失败(登录IP过多)",Toast.LENGTH_SHORT);
                             break;
                         }
                         default:{
                         	Util.showToast(ctx,"抱歉,获取云播列表失败(错误码:"+fail_code+"),请稍后重试",Toast.LENGTH_SHORT);
                             break;
                         }
                     }
                     break;
            	case VodFolder:
            		 switch (fail_code) {
                         case VodConstant.ERR_IO_EXCEPTION:{
                        	 Util.showToast(ctx,"抱歉,获取分类文件夹列表失败(网络超时),请稍后重试",Toast.LENGTH_SHORT);
                             break;
                         }
                         case VodConstant.ERR_SESSION_WRONG:{
                        	 Util.showToast(ctx,"抱歉,获取分类文件夹列表失败(Session过期)",Toast.LENGTH_SHORT);
                             break;
                         }
                         case VodConstant.ERR_IP_LIMITED:{
                             Util.showToast(ctx,"抱歉,获取分类文件夹列表失败(登录IP过多)",Toast.LENGTH_SHORT);
                             break;
                         }
                         default:{
                        	 Util.showToast(ctx,"抱歉,获取分类文件夹列表失败(错误码:"+fail_code+"),请稍后重试",Toast.LENGTH_SHORT);
                             break;
                         }
                     }
                     break;
            	default:
            		break;
            	}
                // 继续执行下面的最近播放记录提示
            }
            // MVOD_REQ_LIST also reaches this case, because its block has no break. For example, a
            // CloudSpace list failure with ERR_IO_EXCEPTION shows the cloud-list timeout toast and
            // then the recent-play timeout toast.
            case MMsgConstant.MVOD_REQ_YIBO_LIST: {
                switch (fail_code) {
                    case VodConstant.ERR_IO_EXCEPTION:{
                        Util.showToast(ctx,"抱歉,获取最近播放记录失败(网络超时),请稍后重试",Toast.LENGTH_SHORT);
                        break;
                    }
                    case VodConstant.ERR_SESSION_WRONG:{
                    	Util.showToast(ctx,"抱歉,获取最近播放记录失败(Session过期)",Toast.LENGTH_SHORT);
                        break;
                    }
                    case VodConstant.ERR_IP_LIMITED:{
                    	Util.showToast(ctx,"抱歉,获取最近播放列表失败(登录IP过多)",Toast.LENGTH_SHORT);
                        break;
                    }
                    default:{
                    	Util.showToast(ctx,"抱歉,获取最近播放记录失败(错误码:"+fail_code+"),请稍后重试",Toast.LENGTH_SHORT);
                        break;
                    }
                }
                break;
            }
            // Delete has no IP-limit wording, so ERR_IP_LIMITED shows the generic text with its
            // code.
            case MMsgConstant.MVOD_DELETE_LIST: {
                switch (fail_code) {
                    case VodConstant.ERR_IO_EXCEPTION:
                    	Util.showToast(ctx,"抱歉,删除任务失败(网络超时),请稍后重试",Toast.LENGTH_SHORT);
                        break;
                    case VodConstant.ERR_SESSION_WRONG:
                        Util.showToast(ctx,"抱歉,删除任务失败(Session过期),请重新登录后重试",Toast.LENGTH_SHORT);
                        break;
                    default:
                    	Util.showToast(ctx,"抱歉,删除任务失败(错误码:"+fail_code+"),请稍后重试",Toast.LENGTH_SHORT);
                        break;
                }
                break;
            }
            // Favourite changes single out only timeouts; for example, ERR_SESSION_WRONG shows the
            // generic text with its code.
            case MMsgConstant.MVOD_MODIFY_SHOUCANG: {
                switch (fail_code) {
                    case VodConstant.ERR_IO_EXCEPTION:
                    	Util.showToast(ctx,"抱歉,收藏任务失败(网络超时),请稍后重试",Toast.LENGTH_SHORT);
                        break;
                    default:
                    	Util.showToast(ctx,"抱歉,收藏任务失败(错误码:"+fail_code+"),请稍后重试",Toast.LENGTH_SHORT);
                        break;
                }
                break;
            }
            // Other request types stay silent even for nonzero codes.
            default: {
                break;
            }

        }
    }
}
