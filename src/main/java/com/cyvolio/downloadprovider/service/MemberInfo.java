/*
 * Serializable user-profile record with public fields for account, VIP and storage data, plus a
 * private introduction that notifies an optional listener when it is set. It can be built empty,
 * copied from another instance or read from a JSON object. The copy and JSON paths fill only some
 * fields, and both fall back to the username when no nickname is present.
 */
package com.cyvolio.downloadprovider.service;

import java.io.Serializable;

import org.json.JSONObject;

public class MemberInfo implements Serializable{
	
	private static final long serialVersionUID = 1L;
	
	public boolean isVip;      //是否是vip
    public boolean isExp;      //是否是体验用户
    public long userid = 0;  //用户id
    public String _username;   //用户名
    public String _nickname;   //昵称
    public int level;          //vip等级显示用
    public int vip_rank;       //vip排名
    public String expire_date; //过期日期
    public long max_space;  //最大空间
    public long available_space = 0 ; //可用离线空间大小
    public boolean is_platinum;      //是否是白金
    public boolean is_year;          //是否是年
    public String icon_url;          //ico图片累地址
    /**
     * Starts as an empty string rather than null, unlike the other String fields.
     */
    public String session_id = "";  //用户登陆session
    public int payid;
    public String payname;
    public int distance;
    public int session_id_len;
    public boolean isNickNameOk = false;
    public boolean isSpaceOk = false;
    public boolean isNew;
    public String   _jumpkey;
    public int      jumpkey_len;
    public int     vas_type;
    public long    lastShareTime;
    public boolean isSonAccount;
    private String user_introduction;
    public int user_share; //分享资源数
    public int user_bylike; //被喜欢数
    public String head_image_url; //头像地址
    /**
     * Only setUser_introduction notifies this listener; the copy and JSON constructors assign the
     * introduction directly.
     */
    private OnIntroductionChange mOnIntroductionChange;	
    
    public OnIntroductionChange getmOnIntroductionChange() {
		return mOnIntroductionChange;
	}

	public void setmOnIntroductionChange(OnIntroductionChange mOnIntroductionChange) {
		this.mOnIntroductionChange = mOnIntroductionChange;
	}

	public MemberInfo(){
		
	}
	
	/**
	 * Copies only a subset: VIP flags, session, pay data, jumpkey and the listener keep their
	 * defaults, e.g. isVip false and session_id "". A null info throws NullPointerException.
	 */
	public MemberInfo(MemberInfo info){
        userid = info.userid;
        _username = info._username;
        _nickname = info._nickname;
        // A null nickname falls back to the username, which may itself be null.
        if(_nickname == null){
        	_nickname = info._username;
        }
        level=info.level;
        distance=info.distance;
        user_introduction=info.user_introduction;
        user_share=info.user_share;
        user_bylike=info.user_bylike;
        head_image_url=info.head_image_url;
        available_space = info.available_space;
        max_space=info.max_space;
        expire_date = info.expire_date;
        icon_url = info.icon_url;
        is_platinum = info.is_platinum;
	}
	
	public MemberInfo(JSONObject jsonObject){
		// opt getters return defaults instead of throwing on missing keys: 0 for numbers and ""
		// for strings without an explicit fallback. E.g. {"user_name":"a"} gives nickname "a" and
		// head_image_url "".
		userid = jsonObject.optLong("user_id");
		_username = jsonObject.optString("user_name");
		// A missing key gives null here, so the username fallback below applies.
		_nickname = jsonObject.optString("user_nick", null);
		if(_nickname == null){
			_nickname = _username;
		}
		level=jsonObject.optInt("vip_level");
		distance=jsonObject.optInt("distance");
		user_introduction=jsonObject.optString("user_introduction");
		user_share=jsonObject.optInt("shared");
		user_bylike=jsonObject.optInt("loved");
		head_image_url=jsonObject.optString("head_image");
	}

	public String getUser_introduction() {
		return user_introduction;
	}

	/**
	 * The listener runs after the field is stored, on the caller's thread, and receives the new
	 * value even when it is null.
	 */
	public void setUser_introduction(String user_introduction) {
		this.user_introduction = user_introduction;
		if(mOnIntroductionChange != null){
			mOnIntroductionChange.onIntroChange(user_introduction);
		}
	}

	/**
	 * Dumps only account and VIP fields, each preceded by a space and followed by a tab;
	 * introduction, share counts, avatar and pay data are left out.
	 */
	@Override
    public String toString(){
        StringBuffer sb = new StringBuffer();
        sb.append(" isVip=").append(isVip).append("\t");
        sb.append(" isExp=").append(isExp).append("\t");
        sb.append(" userid=").append(userid).append("\t");
        sb.append(" isNew=").append(isNew).append("\t");
        sb.append(" _username=").append(_username).append("\t");
        sb.append(" _nickname=").append(_nickname).append("\t");
        sb.append(" level=").append(level).append("\t");
        sb.append(" vip_rank=").append(vip_rank).append("\t");
        sb.append(" expire_date=").append(expire_date).append("\t");
        sb.append(" max_space=").append(max_space).append("\t");
        sb.append(" available_space=").append(available_space).append("\t");
        sb.append(" is_platinum=").append(is_platinum).append("\t");
        sb.append(" is_year=").append(is_year).append("\t");
        sb.append(" icon_url=").append(icon_url).append("\t");
        sb.append(" session_id=").append(session_id).append("\t");
        sb.append(" session_id_len=").append(session_id_len).append("\t");
        return sb.toString();
    }
	
	
	public interface OnIntroductionChange {
		public void onIntroChange(String introduction);
	}
}
