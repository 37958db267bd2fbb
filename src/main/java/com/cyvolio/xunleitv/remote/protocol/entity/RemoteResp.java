/*
 * Base response holding a result code, message and command type; the no-argument constructor
 * leaves the message null, the int-only one sets it empty, and setCommandType fills the type
 * afterwards.
 */
package com.cyvolio.xunleitv.remote.protocol.entity;

public class RemoteResp {

    //rsp body:
    //1.result=int      //服务返回码：0：成功，非0，失败
    //2.len=int         //result_desc长度，单位字节
    //3.psr_str         //result_desc: 服务返回码描述
    public int mResult;
    public String mMessage;
    public short mCommandType;

    public RemoteResp() {
    }

    public RemoteResp(int result, String msg) {
        this.mResult = result;
        this.mMessage = msg;
    }

    public RemoteResp(int result) {
        this.mResult = result;
        this.mMessage = "";
    }

    public void setCommandType(short type){
        this.mCommandType = type;
    }

}
