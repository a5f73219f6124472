/*
 * Maps numeric codes to display text: getAddressDistict turns a district code into a district
 * name, and getPayType turns a payment-type code into its label. Any code without a case returns
 * an empty string, never null.
 */
package com.dordatia.qdpjzjs.common;

public class CodeMsg {

	/**
	 * 获取地址区县
	 */
	public static String getAddressDistict(int code) {
		String distict = "";
		switch (code) {
		case 2342:
			distict = "市南区";
			break;
		case 2343:
			distict = "市北区";
			break;
		case 2344:
			distict = "城阳区";
			break;
		case 2345:
			distict = "四方区";
			break;
		case 2346:
			distict = "李沧区";
			break;
		case 2347:
			distict = "黄岛区";
			break;
		case 2348:
			distict = "崂山区";
			break;
		default:
			break;
		}
		return distict;
	}

	public static String getPayType(int code) {
		String payType = "";
		switch (code) {
		case 0:
			payType = "货到付款";
			break;
		case 1:
			payType = "微信支付";
			break;
		case 2:
			payType = "银行卡";
			break;
		default:
			break;
		}
		return payType;
	}

}
