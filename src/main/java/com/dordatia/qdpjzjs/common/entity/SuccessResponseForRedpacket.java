/*
 * Carries the result of issuing a red packet: batch, code, creation and limit times, counts,
 * money, platform, product ids and type. Every field except type is a string, including money and
 * the counts, so arithmetic needs parsing first. Only money, productIds and type can be read back.
 */
package com.dordatia.qdpjzjs.common.entity;

import java.io.Serializable;

/**
 * 发红包成功后的返回信息. Serializable (and not Parcelable): it is passed as the "redpacket" Intent extra.
 * type 2 means 专用 (product-specific); productIds is a comma-separated id list.
 */
public class SuccessResponseForRedpacket implements Serializable {

	/**
	 * An explicit version id, so the stream version does not depend on the computed default.
	 */
	private static final long serialVersionUID = 1L;

	private String activityLimitTime;
	private String batch;
	private String code;
	private String createTime;
	/**
	 * currentNum and limitNum are strings, so comparing them as text puts "9" after "10"; parse
	 * them before comparing.
	 */
	private String currentNum;
	private String id;
	private String limitNum;
	private String limitTime;
	/**
	 * Text, not a number; a caller converting it must handle values that do not parse.
	 */
	private String money;
	private String platfrom;
	private String productIds;
	private int type;

	public void setActivityLimitTime(String activityLimitTime) {
		this.activityLimitTime = activityLimitTime;
	}

	public void setBatch(String batch) {
		this.batch = batch;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public void setCurrentNum(String currentNum) {
		this.currentNum = currentNum;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLimitNum(String limitNum) {
		this.limitNum = limitNum;
	}

	public void setLimitTime(String limitTime) {
		this.limitTime = limitTime;
	}

	public String getMoney() {
		return money;
	}

	public void setMoney(String money) {
		this.money = money;
	}

	public void setPlatfrom(String platfrom) {
		this.platfrom = platfrom;
	}

	public String getProductIds() {
		return productIds;
	}

	public void setProductIds(String productIds) {
		this.productIds = productIds;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}
}
