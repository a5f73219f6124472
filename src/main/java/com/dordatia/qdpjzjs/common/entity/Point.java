/*
 * Holds one points record: the point amount, the product name and image URL it relates to, and the
 * time as an unparsed string.
 */
package com.dordatia.qdpjzjs.common.entity;

/**
 * 积分记录
 */
public class Point {

	/**
	 * Stored as given; nothing here restricts it to positive values.
	 */
	private int point;
	private String productName;
	private String time;
	private String productImg;

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public String getProductImg() {
		return productImg;
	}

	public void setProductImg(String productImg) {
		this.productImg = productImg;
	}
}
