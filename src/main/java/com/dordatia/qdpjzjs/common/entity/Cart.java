/*
 * Holds one shopping-cart row as plain fields: the owning user, the product and its quantity,
 * product details kept alongside them (name, price, stock, image, point, differential, status,
 * promotion), and an integer selection flag.
 */
package com.dordatia.qdpjzjs.common.entity;

/**
 * 购物车中的一条记录 (a local cart row, built by CartDao).
 * selected is 1 when the row is ticked, 0 otherwise. isSelected/setSelected and
 * getIsSelected/setIsSelected are two names for the same field.
 */
public class Cart {

	private int userId;
	private int productId;
	/**
	 * Quantity in the cart; nothing here compares it with productAvailableQuantity.
	 */
	private int productNum;
	/**
	 * An int, not a boolean, so code tests it against 1 and 0 rather than using it as a condition.
	 */
	private int selected;
	private String productName;
	/**
	 * Unit price, stored as given with no rounding.
	 */
	private double productPrice;
	private int productAvailableQuantity;
	private String imgUrl;
	private int point;
	private double differential;
	private int productStatus;
	private int salesPromotion;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getProductId() {
		return productId;
	}

	public void setProductId(int productId) {
		this.productId = productId;
	}

	public int getProductNum() {
		return productNum;
	}

	public void setProductNum(int productNum) {
		this.productNum = productNum;
	}

	public String getProductName() {
		return productName;
	}

	public void setProductName(String productName) {
		this.productName = productName;
	}

	public double getProductPrice() {
		return productPrice;
	}

	public void setProductPrice(double productPrice) {
		this.productPrice = productPrice;
	}

	public int getProductAvailableQuantity() {
		return productAvailableQuantity;
	}

	public void setProductAvailableQuantity(int productAvailableQuantity) {
		this.productAvailableQuantity = productAvailableQuantity;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public int getPoint() {
		return point;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public double getDifferential() {
		return differential;
	}

	public void setDifferential(double differential) {
		this.differential = differential;
	}

	public int getProductStatus() {
		return productStatus;
	}

	public void setProductStatus(int productStatus) {
		this.productStatus = productStatus;
	}

	public int getSalesPromotion() {
		return salesPromotion;
	}

	public void setSalesPromotion(int salesPromotion) {
		this.salesPromotion = salesPromotion;
	}

	/**
	 * Returns the raw int despite the is- prefix; 1 means ticked and 0 means not.
	 */
	public int isSelected() {
		return selected;
	}

	public void setSelected(int selected) {
		this.selected = selected;
	}

	/**
	 * Under JavaBeans naming, getIsSelected/setIsSelected are the accessors of a property called
	 * isSelected, while isSelected/setSelected read as a property called selected; a tool that
	 * binds by name can therefore find either one.
	 */
	public int getIsSelected() {
		return selected;
	}

	public void setIsSelected(int isSelected) {
		this.selected = isSelected;
	}
}
