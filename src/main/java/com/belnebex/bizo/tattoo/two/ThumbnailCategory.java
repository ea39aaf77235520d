/*
 * Named group of thumbnails with a resource id, kept in an insertion-ordered list that callers
 * extend through addThumbnails.
 */
package com.belnebex.bizo.tattoo.two;

import java.util.ArrayList;
import java.util.List;

public class ThumbnailCategory {

	private String name;
	private int resId;
	private List<Thumbnail> thumbnails;

	public ThumbnailCategory(String name, int resId) {
		this.name = name;
		this.resId = resId;
		this.thumbnails = new ArrayList<Thumbnail>();
	}

	public String getName() {
		return name;
	}

	public int getResId() {
		return resId;
	}

	/**
	 * The live list is returned, so changes made by callers affect the category.
	 */
	public List<Thumbnail> getThumbnails() {
		return thumbnails;
	}

	/**
	 * Appends in argument order; duplicates are kept.
	 */
	public void addThumbnails(Thumbnail... thumbnails) {
		for(Thumbnail t : thumbnails) {
			this.thumbnails.add(t);
		}
	}
}
