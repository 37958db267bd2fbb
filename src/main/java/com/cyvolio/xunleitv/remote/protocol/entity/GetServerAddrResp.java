/*
 * Adds a host and port to the inherited result code; the three-argument constructor sets the
 * message to an empty string.
 */
package com.cyvolio.xunleitv.remote.protocol.entity;

public class GetServerAddrResp extends RemoteResp {
    //RAS主机IP地址
    public String mHost;
    //RAS主机端口后
    public short mPort;
    
    public GetServerAddrResp(){
    }
    
    public GetServerAddrResp(int result, String host, short port){
        super(result);
        this.mHost = host;
        this.mPort = port;
    }

}
