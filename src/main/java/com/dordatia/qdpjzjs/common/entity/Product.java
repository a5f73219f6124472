/*
 * Holds one product as it appears in lists, on the detail page and on orders. It covers identity,
 * name and images, prices, point and credit, stock and status codes, sales volume, description,
 * detail attributes (weight, origin, shelf life, params) and per-line fields (num, productSn,
 * package and standard info, boxNum). Many fields have setters only. getStrQuanlityPeriod is the
 * only derived value.
 */
package com.dordatia.qdpjzjs.common.entity;

import java.io.Serializable;
import java.util.List;

/**
 * 商品。Serializable because home.entity.Sector (Serializable) holds a List<Product>.
 * credit from the JSON goes to setPoint in CreateData but to setCredit in JsonParser; neither is read.
 */
public class Product implements Serializable {

	/**
	 * An explicit version id, so the stream version does not depend on the computed default, which
	 * changes whenever members change.
	 */
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String imgUrl;
	/**
	 * Stored independently of marketPrice; nothing here compares the two.
	 */
	private double price;
	private double marketPrice;
	private int point;
	private int credit;
	private int availableQuantity;
	private int productStatus;
	private int salesPromotion;
	private int saleVolumn;
	private String desc;
	/**
	 * The getter returns this array itself, so changing its elements changes this product.
	 */
	private String[] photos;
	private String weight;
	private String originPlace;
	/**
	 * A number of days, formatted by getStrQuanlityPeriod.
	 */
	private int quanlityPeriod;
	/**
	 * Serializing a Product also serializes this list, so the list passed in must itself be
	 * serializable at runtime.
	 */
	private List<String> params;
	/**
	 * A count separate from availableQuantity; the two are never compared here.
	 */
	private int num;
	private String productSn;
	private int isPackage;
	private String standardName;
	private String standardSn;
	private int boxNum;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public double getPrice() {
		return price;
	}

	public void setPrice(double price) {
		this.price = price;
	}

	public double getMarketPrice() {
		return marketPrice;
	}

	public void setMarketPrice(double marketPrice) {
		this.marketPrice = marketPrice;
	}

	public void setPoint(int point) {
		this.point = point;
	}

	public void setCredit(int credit) {
		this.credit = credit;
	}

	public int getAvailableQuantity() {
		return availableQuantity;
	}

	public void setAvailableQuantity(int availableQuantity) {
		this.availableQuantity = availableQuantity;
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

	public int getSaleVolumn() {
		return saleVolumn;
	}

	public void setSaleVolumn(int saleVolumn) {
		this.saleVolumn = saleVolumn;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String[] getPhotos() {
		return photos;
	}

	public void setPhotos(String[] photos) {
		this.photos = photos;
	}

	public String getWeight() {
		return weight;
	}

	public void setWeight(String weight) {
		this.weight = weight;
	}

	public String getOriginPlace() {
		return originPlace;
	}

	public void setOriginPlace(String originPlace) {
		this.originPlace = originPlace;
	}

	public void setQuanlityPeriod(int quanlityPeriod) {
		this.quanlityPeriod = quanlityPeriod;
	}

	public List<String> getParams() {
		return params;
	}

	public void setParams(List<String> params) {
		this.params = params;
	}

	public int getNum() {
		return num;
	}

	public void setNum(int num) {
		this.num = num;
	}

	public void setProductSn(String productSn) {
		this.productSn = productSn;
	}

	public void setIsPackage(int isPackage) {
		this.isPackage = isPackage;
	}

	public void setStandardName(String standardName) {
		this.standardName = standardName;
	}

	public void setStandardSn(String standardSn) {
		this.standardSn = standardSn;
	}

	public void setBoxNum(int boxNum) {
		this.boxNum = boxNum;
	}

	/**
	 * 保质期 as shown on the detail page; the caller adds no unit, so the unit (天, days) is added here.
	 */
	public String getStrQuanlityPeriod() {
		// Example: 180 gives "180天". An unset period gives "0天", not an empty string.
		return quanlityPeriod + "天";
	}
}
