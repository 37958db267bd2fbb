/*
 * Plain holder for a snapshot of one task's download statistics: resource counts, total and
 * per-channel speeds, transferred bytes, and the state and error code of the accelerated channel.
 * It has no behaviour, and every field starts at zero until a caller fills it.
 */
package com.cyvolio.downloadprovider.service;

public class TaskDownloadingInfo {
    /**
     * 当前任务所有的资源数（包括离线文件和链接资源文件）
     */
    public int mAllResourceCount;
    /**
     * 当前任务连接的资源个数（可理解为至少是建立了TCP连接的资源个数）
     */
    public int mConnectedResourceCount;
    /**
     * 任务的下载速度
     */
    public int mDownloadSpeed;
    /**
     * 本次下载传输的字节数
     */
    public long mDownloadedDlBytes;
    /**
     * 原始资源传输字节数（原始资源为链接或BT的Tracker提供的资源）
     */
    public long mOriginResDlBytes;
    /**
     * 原始资源的下载速度
     */
    public int mOriginResSpeed;
    /**
     * 正在使用的资源个数
     */
    public int mVipAccelerateChannelResNum;
    /**
     * 迅雷超级会员通道的下载速度
     */
    public int mVipAccelerateChannelSpeed;
    /**
     * 任务使用超级会员资源传输的字节数
     */
    public long mVipAccelerateChannelDownloadedSize;
    /**
     * 迅雷超级会员下载通道状态
     */
    public int mVipAccelerateChannelState;
    /**
     * 迅雷超级会员下载通道错误码
     */
    public int mVipAccelerateChannelErrorCode;
}
