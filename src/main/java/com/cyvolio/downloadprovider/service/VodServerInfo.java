/*
 * Holds settings for a VOD server: an application id, network-type strings, init-state codes from
 * 700 to 706 with UPDATE_INFO among them, a fixed media port, and a listener port plus Handler set
 * per instance.
 */
package com.cyvolio.downloadprovider.service;

import android.os.Handler;

import java.io.Serializable;

public class VodServerInfo implements Serializable {
    public static final int APP_ID = 11;
    public static final String NET_TYPE_3G = "3g";
    public static final String NET_TYPE_WIFI = "wifi";
    public static final int SECTION_TYPE = 0;
    private static final long serialVersionUID = -484108760856299928L;
    public static final int INIT_STATE_IDLE = 700;
    public static final int INIT_STATE_ALREAY = 701;
    public static final int INIT_STATE_FAILED = 702;
    public static final int INIT_STATE_RELEASE = 703;
    public static final int UPDATE_INFO = 704;
    public static final int INIT_STATE_STOPED = 705;
    public static final int INIT_STATE_STOP_FAILED = 706;
    public static final int MEDIA_SERVER_PORT = 13626;
    public int mHttpListenerPort;
    public Handler mHandler;

    /**
     * The listener port starts at 0 and is not taken from MEDIA_SERVER_PORT. mHandler stays null
     * until assigned.
     */
    public VodServerInfo() {
        super();
        this.mHttpListenerPort = 0;
    }
}
