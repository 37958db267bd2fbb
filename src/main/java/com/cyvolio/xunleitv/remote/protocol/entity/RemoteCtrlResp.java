package com.cyvolio.xunleitv.remote.protocol.entity;

public class RemoteCtrlResp extends RemoteResp {

    //rsp body:
    //1.result=int      //服务返回码：0：成功，非0，失败
    //2.len=int         //result_desc长度，单位字节
    //3.psr_str         //result_desc: 服务返回码描述
    //4.key=ulong64     //二期新增字段，预约通道的秘钥（这里可为空，即key=0
    public String key;
    //5.userid=ulong64  //四期加新功能时，userid改成64位，之前是32位，兼容之前的32位
    public long userid;
    //6.len=int         //username长度，单位字节
    //7.var_str         //username: userid关联的昵称，和userid是一一对应的，建议用昵称作为区分用户的唯一id，因为userid可能修改，昵称一般不过多修改
    public String username;
    //8.property=uint   //property，四期新改成uint32_t了，之前是用户属性，0 普通用户， 1 vip用户，2 合租用户，3 测试用，4 notvip，,预留4bytes
    public int property;
    //9.len=int         //二期新增字段，sessionid长度，单位字节，没有则填0
    //10.var_str        //二期新增字段，遥控通道sessionid, 相关说明请看XLInterface_t的sessionid字段
    public String sessionid;

    public RemoteCtrlResp() {
    }

    /**
     * key is held as a String even though the wire field is a 64-bit value that may be 0.
     */
    public RemoteCtrlResp(int result, String message, String key, long userid, String username, int property, String sessionid) {
        super(result, message);
        this.key = key;
        this.userid = userid;
        this.username = username;
        this.property = property;
        this.sessionid = sessionid;
    }

}
