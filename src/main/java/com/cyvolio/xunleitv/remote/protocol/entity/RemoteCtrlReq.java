package com.cyvolio.xunleitv.remote.protocol.entity;

import java.nio.charset.Charset;

public class RemoteCtrlReq extends RemoteReq {
    
    public final short PLATFORM_MOBILE = 50;

    //body:
    //1.platform=int    //50，沿用以前50为mobile，如安卓，苹果
    public short platform;
    //2.len=int         //peerid长度，单位字节
    //3.var_str         //peerid
    //4.len=int         //machine_name (这里可为空，即len=0)
    //5.var_str         //machine_name
    //6.len=int         //dsessionid长度，votion盒子上为空，服务上根据相关信息组装(这里可为空，即len=0)
    //7.var_str         //dsessionid
    //8.count=int       //path_list数目
    //9.len=int         //path_list元素的长度，单位字节
    //10.var_str        //path_list元素
    //11.local_ip=int   //本机ip, votion盒子上为私网ip,服务上会做私网ip和发送方公网ip做比对检查，是否来自同一lan(这里可为空，即len=0)
    //12.vod_port=short //本机vod port, votion盒子上通过该值来源自vod（这里可为空，即vodport=0或者不填dport字段）
    //13.len=int        //二期新增字段， firmware_version长度，可不填
    //14.str            //二期新增字段，设备固件版本，不需要则配0
    //15.reserved 4 bytes
    public String machine_name;
    public String dsessionid;
    public String[] path_list;
    public int local_ip;
    public short vod_port;
    public String firmware_version;

    public RemoteCtrlReq(){
    }

    public RemoteCtrlReq(short platform, String peerid, String machine_name, String dsessionid, String[] path_list,
            int local_ip, short vod_port, String firmware_version){
        this.platform = platform;
        this.setPeerid(peerid);
        this.machine_name = machine_name;
        this.dsessionid = dsessionid;
        this.path_list = path_list;
        this.local_ip = local_ip;
        this.vod_port = vod_port;
        this.firmware_version = firmware_version;
    }

    @Override
    public int getBodyLength(){
        // Fixed parts: platform 2, three length-prefixed strings (peerid, machine_name,
        // dsessionid), local_ip 4, vod_port 2, and length-prefixed firmware_version. All strings
        // and path_list must be non-null or this throws. Strings count their UTF-8 bytes, as written.
        int byteNum = 2 + (4 + byteCount(getPeerid())) + (4 + byteCount(machine_name)) + (4 + byteCount(dsessionid)) + 4 + 2 + (4 + byteCount(firmware_version));
        // Each path adds its own 4-byte length prefix plus its bytes, so two paths "a" and "bc"
        // add 5 + 6 = 11.
        for (String path : path_list) {
            byteNum += 4 + byteCount(path);
        }
        // The 4-byte count that precedes the path_list elements.
        byteNum += 4;

        // The last 4 are the trailing reserved bytes.
        return byteNum + 4;
    }

    private static int byteCount(String s) {
        return s.getBytes(Charset.forName("UTF-8")).length;
    }

}
