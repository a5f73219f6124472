/*
 * Holds one delivery address: the consignee, a numeric district code, the street address text, a
 * mobile number and a status flag. getFullAddress joins the district's name and the address text
 * into one display line.
 */
package com.dordatia.qdpjzjs.common.entity;

import com.dordatia.qdpjzjs.common.CodeMsg;

/**
 * 收货地址. district is the district code (see CodeMsg.getAddressDistict); status 1 marks the default address.
 */
public class DeliveryAddress {

	private int id;
	private String consignee;
	/**
	 * A code, not a name; getFullAddress turns it into text.
	 */
	private int district;
	private String address;
	private String mobile;
	private int status;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public int getDistrict() {
		return district;
	}

	public void setDistrict(int district) {
		this.district = district;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	/**
	 * 区县名 + 详细地址, built from district and address.
	 */
	public String getFullAddress() {
		// Plain concatenation with no separator, so a null address appends the text "null".
		return CodeMsg.getAddressDistict(district) + address;
	}
}
