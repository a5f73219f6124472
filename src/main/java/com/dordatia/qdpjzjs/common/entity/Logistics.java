/*
 * Holds one logistics step for an order: the order number, a description and the time it was
 * recorded, kept as an unparsed string.
 */
package com.dordatia.qdpjzjs.common.entity;

/**
 * 物流信息
 */
public class Logistics {

	/**
	 * Write-only: it is set but never read through this class.
	 */
	private String orderSn;
	private String desc;
	private String createTime;

	public void setOrderSn(String orderSn) {
		this.orderSn = orderSn;
	}

	public String getDesc() {
		return desc;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
}
