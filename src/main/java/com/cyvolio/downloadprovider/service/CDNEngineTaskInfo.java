/*
 * Serializable holder of public fields for a CDN engine task: resource level, file index, host IP,
 * peer ID, capability and ports, task ID and a Handler, plus the add-result codes.
 */
package com.cyvolio.downloadprovider.service;

import android.os.Handler;

import java.io.Serializable;

public class CDNEngineTaskInfo implements Serializable{
    public int mResLevel;
    public int mFileIndex;
    public int mHostIP;
    public String mPeerID;
    public int mPeerCapability;
    public short mTCPPort;
    public short mUDPPort;
    public int mTaskID;
    public Handler mHandler;

    public final static int ADD_SUCCESS = 20012;
    public final static int ADD_FAILED = 20013;

    private static final long serialVersionUID = -803189179312969693L;
}
