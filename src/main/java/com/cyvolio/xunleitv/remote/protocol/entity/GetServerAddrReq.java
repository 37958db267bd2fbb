/*
 * Builds a request that holds only a peer id and reports its body size.
 */
package com.cyvolio.xunleitv.remote.protocol.entity;

public class GetServerAddrReq extends RemoteReq {
    
    public GetServerAddrReq(String peerid){
        this.setPeerid(peerid);
    }
    
    //body:
    //1.len=uint32    //peerid长度，相关说明查看XLInterface_t的peerid字段
    //2.str=string    //peerid
    //3. reserved 4 bytes
    @Override
    public int getBodyLength(){
        // Counts characters, not bytes: peer id "ab12" gives 4 + 4 + 4 = 12.
        return getPeerid().length() + 4 + 4;
    }

}
