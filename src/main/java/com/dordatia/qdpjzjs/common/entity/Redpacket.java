/*
 * Holds one red packet in a user's list: ids, times as strings, source, type and value, a
 * selection flag for the UI and, for product-specific packets, the product id string and product
 * list.
 */
package com.dordatia.qdpjzjs.common.entity;

import java.util.List;

/**
 * 红包 (a coupon). type 0 is general, 1 is product-specific (then productIds and products are set); value is in yuan.
 */
public class Redpacket {

	/**
	 * Times are kept as the strings received, not parsed.
	 */
	private String expireTime;
	private String getTime;
	private String id;
	private String linkId;
	private int resource;
	private int type;
	/**
	 * Whole yuan as an int, so fractional amounts cannot be held.
	 */
	private int value;
	/**
	 * UI tick state; it starts false for every new instance.
	 */
	private boolean selected;
	/**
	 * Kept as one string; nothing here splits it into separate ids.
	 */
	private String productIds;
	private List<Product> products;

	public String getExpireTime() {
		return expireTime;
	}

	public void setExpireTime(String expireTime) {
		this.expireTime = expireTime;
	}

	public void setGetTime(String getTime) {
		this.getTime = getTime;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLinkId(String linkId) {
		this.linkId = linkId;
	}

	public void setResource(int resource) {
		this.resource = resource;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public int getValue() {
		return value;
	}

	public void setValue(int value) {
		this.value = value;
	}

	public String getProductIds() {
		return productIds;
	}

	public void setProductIds(String productIds) {
		this.productIds = productIds;
	}

	public List<Product> getProducts() {
		return products;
	}

	public void setProducts(List<Product> products) {
		this.products = products;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
