/*
 * Holds one advertised entry: its remote banner address, the local file the banner was saved to,
 * the link to open and its kind. Entries parsed from the config are checked with isValid before
 * they are kept, and the banner shown is decoded from the saved file.
 */
package com.belnebex.bizo.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

/**
 * Holder for data (banner, link, type) about .apk
 * or webpage stored in configuration file.
 *
 */
public class AppData {

	private int id;
	private String bannerFilepath;
	private String bannerUrl;
	private String link;
	private Type type;
	
	public AppData(int id) {
		this.id = id;
	}
	
	public AppData(int id, String bannerUrl, Type type, String link) {
		this.id = id;
		this.bannerUrl = bannerUrl;
		this.type = type;
		this.link = link;		
	}
	
	public int getId() {
		return id;
	}
	
	public void setId(int id) {
		this.id = id;
	}
	
	public String getBannerUrl() {
		return bannerUrl;
	}
	
	public void setBannerUrl(String bannerUrl) {
		this.bannerUrl = bannerUrl;
	}
	
	public Type getType() {
		return type;
	}
	
	public void setType(Type type) {
		this.type = type;
	}
	
	public String getLink() {
		return link;
	}
	
	public void setLink(String link) {
		this.link = link;
	}
	
	public String getBannerFile() {
		return bannerFilepath;
	}
	
	public void setBannerFile(String bannerFilepath) {
		this.bannerFilepath = bannerFilepath;
	}
	
	/**
	 * The local banner file is not checked, so a valid entry may still have no drawable.
	 */
	public boolean isValid() {
		return this.bannerUrl != null && this.type != null && this.type != Type.INVALID && this.link != null;
	}
	
	public Drawable getBannerDrawable(Context context) {
		// Drawable.createFromPath gives null when the path is null or the file cannot be decoded.
		// The context is unused here but is needed by DefaultAppData.
		return Drawable.createFromPath(bannerFilepath);
	}
	
	// type of app, .apk or webpage		
	public enum Type {MARKET, WEBPAGE, INVALID};
	
}
