package com.cyvolio.xunleitv.remote.protocol.entity;

public class RemoteReq {
    
    //请求序号
    private static int sSequence = 0;
    /**
     * Starts as an empty string so getBodyLength in subclasses does not hit null before setPeerid
     * is called.
     */
    private String mPeerid = "";
    
    /**
     * The counter is static, so all requests share one sequence; the class lock serializes callers
     * on different instances.
     */
    public int getSequence(){
        synchronized (RemoteReq.class) {
            return sSequence++;
        }
    }
    
    public void setPeerid(String peerid){
        this.mPeerid = peerid;
    }

    public String getPeerid() {
        return this.mPeerid;
    }
    
    //请求body大小
    public int getBodyLength(){
        return 0;
    }

}
