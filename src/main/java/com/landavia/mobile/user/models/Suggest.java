/*
 * Represents one entry in a suggestion conversation. It holds text content, message type, a
 * thumbnail or audio URL, a large image URL, voice duration, a Bitmap, an id, display flags, and
 * status and iscoming markers. Only id, bt and isPlaying can be set here; the other fields have
 * getters or appear only in toString. Equality rests on create_time alone.
 */
package com.landavia.mobile.user.models;

import android.graphics.Bitmap;

public class Suggest {
	private String create_time;
	private String content;		//文字类消息
	private String type;		//文字类型标识,text:文字消息,voice:语音消息,pic:图片消息
	
	private String url;				//缩略图url或音频url
	private String bigImageUrl;			//大图url
	private boolean isPlaying = false;
	private Bitmap bt;
	private int id;
	private String duration;
	/**
	 * isShowTime, isShow and status have no accessors and are read only by toString.
	 */
	private boolean isShowTime = false;
	private boolean isShow = false;
	private String status;			//	0：功能建议	1：回复信息		2：错误信息
	private String iscoming;		//  是否是对面发来的消息  0系统		1.是	
	public String getIscoming() {
		return iscoming;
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
		return "Suggest [create_time=" + create_time + ", content=" + content
				+ ", type=" + type + ", url=" + url + ", bigImageUrl="
				+ bigImageUrl + ", isPlaying=" + isPlaying + ", bt=" + bt
				+ ", id=" + id + ", duration=" + duration + ", isShowTime="
				+ isShowTime + ", isShow=" + isShow + ", status=" + status
				+ ", iscoming=" + iscoming + "]";
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean flag = true;
		if(this == obj){  
			flag = true;
        }else if(obj == null){  
        	flag = false;
        }else if(this.getClass() != obj.getClass()){  
        	flag = false;
        }else{
        	Suggest temp = (Suggest) obj;
        	// Two suggestions with matching create_time strings are equal even if content, type or
        	// iscoming differ, so collection lookups that use equals match them by time only.
        	if(!this.getCreate_time().equals(temp.getCreate_time())){
        		flag =false;
        	}
        }		
		return flag;
	}

	
}
