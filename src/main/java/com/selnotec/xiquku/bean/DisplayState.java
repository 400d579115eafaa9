/*
 * Holds the strings, sizes, page index and transition drawable that describe one item being shown,
 * through plain getters and setters with no checks or side effects. Unset ints stay 0 and unset
 * strings and the drawable stay null.
 */
package com.selnotec.xiquku.bean;

import android.graphics.drawable.TransitionDrawable;

public class DisplayState {
	private String artworkUrl;
	private String description;
	private int duration;
	private int height;
	private String hint;
	private String label;
	private int pageIndex;
	private String subtitle;
	private String tag;
	/**
	 * getTransition returns this same reference, so every caller shares one drawable instance and
	 * any change made through it is seen by all of them.
	 */
	private TransitionDrawable transition;
	private int width;

	public int getWidth() {
		return width;
	}

	public void setDescription(String desc) {
		this.description = desc;
	}

	public String getLabel() {
		return this.label;
	}

	public String getTag() {
		return this.tag;
	}

	/**
	 * The page index is stored as given, with no range check against any page count.
	 */
	public int getPageIndex() {
		return this.pageIndex;
	}

	public void setDuration(int time) {
		this.duration = time;
	}

	public String getArtworkUrl() {
		return this.artworkUrl;
	}

	public void setTransition(TransitionDrawable drawable) {
		this.transition = drawable;
	}

	public void setHeight(int height) {
		this.height = height;
	}

	public void setSubtitle(String subtitle) {
		this.subtitle = subtitle;
	}

	public int getDuration() {
		return this.duration;
	}

	public void setHint(String hint) {
		this.hint = hint;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	public String getSubtitle() {
		return this.subtitle;
	}

	public void setArtworkUrl(String url) {
		this.artworkUrl = url;
	}

	public String getDescription() {
		return this.description;
	}

	public void setTag(String tag) {
		this.tag = tag;
	}

	public TransitionDrawable getTransition() {
		return this.transition;
	}

	public void setPageIndex(int pageIndex) {
		this.pageIndex = pageIndex;
	}

	public int getHeight() {
		return this.height;
	}

	public String getHint() {
		return this.hint;
	}
}
