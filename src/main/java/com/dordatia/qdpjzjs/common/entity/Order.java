/*
 * Holds one order for display: identifiers, integer status codes for the order, shipping and
 * payment, the pay type and time, money amounts, red-packet fields, the list of products, a remark
 * and delivery details (consignee, district code, mobile, address). getFullAddress joins the
 * district name and the address text the same way DeliveryAddress does. shippingStatus and state
 * have setters only. district and address are read back only through getFullAddress.
 */
package com.dordatia.qdpjzjs.common.entity;

import com.dordatia.qdpjzjs.common.CodeMsg;
import java.util.List;

/**
 * 订单. totalMoney is a double because it is passed on as a double extra and read with getDoubleExtra.
 */
public class Order {

	private int orderId;
	private String orderSn;
	private int orderStatus;
	private int shippingStatus;
	private int payStatus;
	private int payType;
	private String time;
	/**
	 * Freight charge kept apart from totalMoney; nothing here adds one to the other or checks them
	 * against each other.
	 */
	private double transportMoney;
	private double totalMoney;
	private int state;
	/**
	 * An int flag, while createRedPacket is a separate boolean; nothing here keeps the two in
	 * step.
	 */
	private int hasRedPacket;
	private int redPacketNum;
	private boolean createRedPacket;
	/**
	 * Share content for the order's red packets; nothing here creates one, so it stays null unless
	 * set.
	 */
	private RedpacketShare redpacketShare;
	/**
	 * The setter stores the given list reference itself, so later changes to that list show
	 * through getProduct.
	 */
	private List<Product> product;
	private String remark;
	private String consignee;
	private int district;
	private String mobile;
	private String address;

	public int getOrderId() {
		return orderId;
	}

	public void setOrderId(int orderId) {
		this.orderId = orderId;
	}

	public String getOrderSn() {
		return orderSn;
	}

	public void setOrderSn(String orderSn) {
		this.orderSn = orderSn;
	}

	public int getOrderStatus() {
		return orderStatus;
	}

	public void setOrderStatus(int orderStatus) {
		this.orderStatus = orderStatus;
	}

	public void setShippingStatus(int shippingStatus) {
		this.shippingStatus = shippingStatus;
	}

	public int getPayStatus() {
		return payStatus;
	}

	public void setPayStatus(int payStatus) {
		this.payStatus = payStatus;
	}

	public int getPayType() {
		return payType;
	}

	public void setPayType(int payType) {
		this.payType = payType;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public double getTransportMoney() {
		return transportMoney;
	}

	public void setTransportMoney(double transportMoney) {
		this.transportMoney = transportMoney;
	}

	public double getTotalMoney() {
		return totalMoney;
	}

	public void setTotalMoney(double totalMoney) {
		this.totalMoney = totalMoney;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getHasRedPacket() {
		return hasRedPacket;
	}

	public void setHasRedPacket(int hasRedPacket) {
		this.hasRedPacket = hasRedPacket;
	}

	public int getRedPacketNum() {
		return redPacketNum;
	}

	public void setRedPacketNum(int redPacketNum) {
		this.redPacketNum = redPacketNum;
	}

	public RedpacketShare getRedpacketShare() {
		return redpacketShare;
	}

	public void setRedpacketShare(RedpacketShare redpacketShare) {
		this.redpacketShare = redpacketShare;
	}

	public List<Product> getProduct() {
		return product;
	}

	public void setProduct(List<Product> product) {
		this.product = product;
	}

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	public String getConsignee() {
		return consignee;
	}

	public void setConsignee(String consignee) {
		this.consignee = consignee;
	}

	public void setDistrict(int district) {
		this.district = district;
	}

	public String getMobile() {
		return mobile;
	}

	public void setMobile(String mobile) {
		this.mobile = mobile;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public boolean isCreateRedPacket() {
		return createRedPacket;
	}

	public void setCreateRedPacket(boolean createRedPacket) {
		this.createRedPacket = createRedPacket;
	}

	/**
	 * 区县名 + 详细地址, built from district and address.
	 */
	public String getFullAddress() {
		// The district name comes entirely from CodeMsg's lookup of the code. There is no
		// separator, and a null address yields the text "null" at the end.
		return CodeMsg.getAddressDistict(district) + address;
	}
}
