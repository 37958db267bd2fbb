/*
 * Plain holder for the numbers read back about a task's LiXian accelerate channel: resource count,
 * speed, transferred bytes, state and error code. All of them start at zero.
 */
package com.cyvolio.downloadprovider.service;

public class TaskLiXianInfo {
    /**
     * 通过查询迅雷超级会员获得的离线加速下载通道提供的资源数
     */
    public int mVipLiXianAccelerateResNum;
    /**
     * 通过查询迅雷超级会员获得的离线加速下载通道提供的传输速度
     */
    public int mVipLiXianAccelerateSpeed;
    /**
     * 通过查询迅雷超级会员获得的离线加速下载通道传输的字节数
     */
    public long mVipLiXianAccelerateDownloadedSize;
    /**
     * 迅雷超级会员离线加速下载通道的当前状况
     */
    public int mVipLiXianAccelerateState;
    /**
     * 迅雷超级会员离线加速下载通道的错误码
     */
    public int mVipLiXianAccelerateErrorCode;
}
