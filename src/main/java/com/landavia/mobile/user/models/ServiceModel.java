/*
 * Represents one message in a conversation list. It holds the message text, type, media URLs,
 * voice duration, a cached Bitmap and several display and playback flags. Only id, bt and
 * isPlaying have setters; the other fields are read through getters or toString and are never
 * assigned here. Two instances count as equal when their create_time strings match.
 */
package com.landavia.mobile.user.models;

import android.graphics.Bitmap;

public class ServiceModel{
	
	private String create_time;	    //消息创建时间
	private String content = "";		//文字类消息内容
	private String type;		        //文字类型标识,text:文字消息,voice:语音消息,pic:图片消息
	private String url;				    //缩略图url或音频url
	private String bigImageUrl;			//大图url
	private boolean isPlaying = false;  //是否为正在播放的数据
	private Bitmap bt;					//图片对应的bitmap
	private int id;					    //大图id
	private String duration;			//语音消息时长
	private boolean isShowTime = false; //是否显示时间
	private boolean isShow = false;		//是否显示图片
	private boolean isLocal = false;	//是否为本地数据
	private boolean isReplyPlaying = false;	//是否为正在播放的回复内容
	private String status;          //  0：会员信息  1：回复信息  2：错误信息
	/**
	 * Defaults to "1" and is the value getFrom_user_id returns; no setter changes it.
	 */
	private String is_user_msg = "1";
	
	public String getFrom_user_id() {
		return is_user_msg;
	}
	public String getDuration() {
		return duration;
	}

	public int getId() {
		return id;
	}
	public void setId(int id) {
		this.id = id;
	}
	public Bitmap getBt() {
		return bt;
	}
	public void setBt(Bitmap bt) {
		this.bt = bt;
	}
	public boolean isPlaying() {
		return isPlaying;
	}
	public void setPlaying(boolean isPlaying) {
		this.isPlaying = isPlaying;
	}
	public String getType() {
		return type;
	}

	public String getUrl() {
		return url;
	}

	public String getBigImageUrl() {
		return bigImageUrl;
	}
	public String getContent() {
		return content;
	}
	public String getCreate_time() {
		return create_time;
	}
	@Override
	public String toString() {
		return "ServiceModel [create_time=" + create_time + ", content="
				+ content + ", type=" + type + ", url=" + url
				+ ", bigImageUrl=" + bigImageUrl + ", isPlaying=" + isPlaying
				+ ", bt=" + bt + ", id=" + id + ", duration=" + duration
				+ ", isShowTime=" + isShowTime + ", isShow=" + isShow
				+ ", isReplyPlaying=" + isReplyPlaying + ", status=" + status
				+ ", from_user_id=" +  is_user_msg + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		// flag starts true and is cleared only by a mismatch branch, so a same-class object with
		// an equal create_time keeps it true.
		boolean flag = true;
		if(this == obj){  
			flag = true;
        }else if(obj == null){  
        	flag = false;
        }else if(this.getClass() != obj.getClass()){  
        	flag = false;
        }else{
        	ServiceModel temp = (ServiceModel) obj;
        	// Only create_time is compared: two messages with the same create_time but different
        	// content or type are equal, so lookups such as contains or indexOf match by timestamp
        	// alone.
        	if(!this.getCreate_time().equals(temp.getCreate_time())){
        		flag =false;
        	}
        }		
		return flag;
	}

	
}
