/*
 * Plain mutable holder for the state, speed, error code, resource count and downloaded size of a
 * task's VIP accelerated channel.
 */
package com.cyvolio.downloadprovider.service;

public class HighSpeedChannelInfo {
    /*vip极速通道状态(0:未加速; 1:正在加速; 2:已经加速过; 3 加速达到限制,不能加速)*/
    public int mVipAccelerateChannelState;
    /*vip加速任务的下载速度*/
    public int mVipAccelerateChannelSpeed;
    /*vip加速任务的错误码*/
    public int mVipAccelerateChannelErrorCode;
    /*vip加速任务的资源数*/
    public int mVipAccelerateChannelResNum;
    /*vip加速任务的已经下载值*/
    public long mVipAccelerateChannelDownloadedSize;
}
