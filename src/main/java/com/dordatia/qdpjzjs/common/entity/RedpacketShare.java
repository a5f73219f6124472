/*
 * Holds what a red-packet share shows: title, description, thumbnail URL and link URL, all plain
 * strings with no checks. Order carries one of these as redpacketShare.
 */
package com.dordatia.qdpjzjs.common.entity;

/**
 * 红包分享内容 (title, description, thumbnail image URL and link).
 */
public class RedpacketShare {

	private String title;
	private String description;
	/**
	 * A URL string, not image data; loading the image is up to the caller.
	 */
	private String thumbImage;
	private String url;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getThumbImage() {
		return thumbImage;
	}

	public void setThumbImage(String thumbImage) {
		this.thumbImage = thumbImage;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}
}
