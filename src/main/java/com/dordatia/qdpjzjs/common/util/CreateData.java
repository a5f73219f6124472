/*
 * Turns JSON response strings from the server into the app's entity objects: product lists and
 * details, delivery addresses, orders with their products and red-packet share info, logistics
 * entries, credit records and daily beer offers. Each public parser builds its own JSONObject or
 * JSONArray and copies fields with the opt getters, so absent keys become 0, empty strings or NaN.
 * On a parse failure it prints the stack trace and returns whatever it has built so far.
 * Timestamps pass through getFormatTime, and the beer parser also derives a countdown through
 * setDeadLine. genSign stands apart: it joins request parameters and hashes them with sha1.
 */
package com.dordatia.qdpjzjs.common.util;

import android.annotation.SuppressLint;

import com.dordatia.qdpjzjs.common.entity.DeliveryAddress;
import com.dordatia.qdpjzjs.common.entity.Logistics;
import com.dordatia.qdpjzjs.common.entity.Order;
import com.dordatia.qdpjzjs.common.entity.Point;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.entity.RedpacketShare;
import com.dordatia.qdpjzjs.common.entity.TodayBeer;

import java.security.MessageDigest;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 生成各种数据
 */
@SuppressLint("SimpleDateFormat")
public class CreateData {
	/**
	 * 生成产品数据
	 */
	public static List<Product> handleProductsResult(String result) {
		// Created before parsing, so a malformed string yields an empty list rather than null; if
		// an element is not an object, getJSONObject throws and the products added before it are
		// returned.
		List<Product> products = new ArrayList<Product>();
		try {
			JSONArray jsonArr = new JSONArray(result);
			int length = jsonArr.length();
			for (int i = 0; i < length; i++) {
				JSONObject json = jsonArr.getJSONObject(i);
				Product product = new Product();
				// optInt and optDouble fall back to 0 and NaN when a key is missing or not
				// numeric, so an absent field never stops the loop.
				product.setId(json.optInt("productId"));
				product.setName(json
						.optString("productName"));
				product.setImgUrl(json
						.optString("productImg"));

				product.setPrice(json.optDouble(
						"productPrice"));
				product.setMarketPrice(json
						.optDouble("marketPrice"));
				product.setPoint(json.optInt("credit"));
				product.setAvailableQuantity(json
						.optInt("availableQuantity"));
				product.setProductStatus(json
						.optInt("productStatus"));
				// Unlike the condition search, this parser records salesPromotion but not the
				// sales volume.
				product.setSalesPromotion(json.optInt("salesPromotion"));
				products.add(product);
			}

			return products;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return products;
	}

	/**
	 * 根据条件搜索和分类查询产品信息
	 */
	public static List<Product> getProudctByCondition(String result) {
		List<Product> products = new ArrayList<Product>();
		try {
			JSONObject temp = new JSONObject(result);
			// Here the items sit under a "list" key of a wrapper object, whereas
			// handleProductsResult expects a bare array.
			JSONArray jsonArr = temp.optJSONArray("list");
			int length = jsonArr.length();
			for (int i = 0; i < length; i++) {
				JSONObject json = jsonArr.getJSONObject(i);
				Product product = new Product();
				product.setId(json.optInt("productId"));
				product.setName(json
						.optString("productName"));
				product.setImgUrl(json
						.optString("productImg"));

				product.setPrice(json.optDouble(
						"productPrice"));
				product.setMarketPrice(json
						.optDouble("marketPrice"));
				product.setPoint(json.optInt("credit"));

				product.setSaleVolumn(json
						.optInt("productVolume"));

				product.setAvailableQuantity(json
						.optInt("availableQuantity"));
				product.setProductStatus(json
						.optInt("productStatus"));
				products.add(product);
			}

			return products;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return products;
	}

	/**
	 * 创建产品详情页信息
	 */
	public static Product createProduct(String result) {
		// Stays null only if the string is not valid JSON; otherwise a product is returned, with
		// defaults for any missing field.
		Product product = null;
		try {
			JSONObject json = new JSONObject(result);
			product = new Product();
			product.setId(json.optInt("productId"));
			product.setName(json.optString("productName"));
			product.setImgUrl(json.optString("productImg"));

			product.setPrice(json.optDouble("productPrice"));
			product.setMarketPrice(json
					.optDouble("marketPrice"));
			product.setPoint(json.optInt("credit"));
			product.setDesc(json.optString("productDesc"));
			// imgList is one semicolon-separated string; a missing key gives an empty string, and
			// splitting that yields a single empty element, not an empty array.
			product.setPhotos(json.optString("imgList")
					.split(";"));
			product.setWeight(json
					.optString("productWeight"));
			product.setOriginPlace(json
					.optString("originPlace"));
			product.setQuanlityPeriod(json
					.optInt("shelfLife"));
			product.setAvailableQuantity(json
					.optInt("availableQuantity"));
			product.setProductStatus(json
					.optInt("productStatus"));
			List<String> params = new ArrayList<String>();
			// Attributes are optional: a missing array leaves params as an empty list.
			JSONArray jsonArr = json.optJSONArray("productAttrList");
			if (jsonArr != null) {
				for (int i = 0; i < jsonArr.length(); i++) {
					params.add(jsonArr.optString(i));
				}
			}

			product.setParams(params);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return product;
	}

	/**
	 * 获取用户ID
	 * 
	 * @param result
	 *            获取的信息
	 * @return 用户ID
	 */
	public static int getUserId(String result) {
		// -1 marks input that is not valid JSON; a valid object without userId yields 0 from
		// optInt instead.
		int userId = -1;
		try {
			JSONObject json = new JSONObject(result);
			userId = json.optInt("userId");
		} catch (JSONException e) {

			e.printStackTrace();
			return userId;
		}
		return userId;
	}

	public static DeliveryAddress getAddress(String result) {
		// Returns null on malformed JSON, unlike the list parsers, which return an empty list.
		DeliveryAddress address = null;
		try {
			JSONObject json = new JSONObject(result);
			address = new DeliveryAddress();
			address.setId(json.optInt("addressId"));
			address.setConsignee(json
					.optString("consignee"));
			address.setDistrict(json
					.optInt("districtId"));
			address.setAddress(json.optString("address"));
			address.setMobile(json
					.optString("mobile"));

			address.setStatus(json
					.optInt("status"));
		} catch (JSONException e) {
			address = null;
			e.printStackTrace();
		}
		return address;
	}

	/**
	 * 获取收货信息列表
	 * 
	 * @param result
	 *            反馈信息
	 * @return 收货地址列表
	 */
	public static List<DeliveryAddress> getAddressList(String result) {
		List<DeliveryAddress> addressList = new ArrayList<DeliveryAddress>();
		try {
			// Only the array constructor can throw a JSONException here, because optJSONObject
			// returns null rather than throwing, so a failure gives an empty list.
			JSONArray jsonArr = new JSONArray(result);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject json = jsonArr.optJSONObject(i);
				DeliveryAddress address = new DeliveryAddress();
				address.setId(json.optInt("addressId"));
				address.setConsignee(json
						.optString("consignee"));
				address.setDistrict(json
						.optInt("districtId"));
				address.setAddress(json.optString("address"));
				address.setMobile(json.optString("mobile"));
				address.setStatus(json
						.optInt("status"));
				addressList.add(address);
			}
			return addressList;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return addressList;
	}

	/**
	 * 获得所有订单详情
	 * 
	 * @param result
	 *            返回信息
	 * @return 订单详情
	 */
	public static List<Order> getOrderList(String result) {
		List<Order> orders = new ArrayList<Order>();
		try {
			JSONArray jsonArr = new JSONArray(result);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject json = jsonArr.optJSONObject(i);
				Order order = new Order();
				order.setOrderId(json.optInt("orderId"));
				order.setOrderSn(json.optString("orderSn"));
				order.setOrderStatus(json
						.optInt("orderStatus"));
				order.setShippingStatus(json
						.optInt("shippingStatus"));
				order.setPayStatus(json.optInt("payStatus"));
				order.setPayType(json.optInt("payType"));
				// createTime is epoch milliseconds, formatted with the default pattern yyyy-MM-dd
				// HH:mm.
				order.setTime(getFormatTime(json.optLong("createTime"), null));
				order.setTransportMoney(json
						.optDouble("transportMoney"));
				order.setTotalMoney(json
						.optDouble("totalMoney"));
				order.setState(json.optInt("state", 0));
				order.setHasRedPacket(json.optInt("hasRedPacket"));
				order.setRedPacketNum(json.optInt("redPacketNum"));
				// Read with optBoolean, so any value other than true or the string "true" becomes
				// false.
				order.setCreateRedPacket(json.optBoolean("isCreateRedPacket"));
				// Share details come from the order object's own top-level fields and are attached
				// only when hasRedPacket is exactly 1; any other value leaves the share unset.
				if(order.getHasRedPacket() == 1){
					RedpacketShare redpacketShare = new RedpacketShare();
					redpacketShare.setTitle(json.optString("title"));
					redpacketShare.setDescription(json.optString("description"));
					redpacketShare.setThumbImage(json.optString("thumbImage"));
					redpacketShare.setUrl(json.optString("link"));
					order.setRedpacketShare(redpacketShare);
				}
				JSONArray productsJsnArr = json
						.optJSONArray("products");
				List<Product> products = new ArrayList<Product>();
				// Each order's products carry only id, name, price, quantity and image, with
				// productNumber stored as num.
				for (int j = 0; j < productsJsnArr.length(); j++) {
					JSONObject productJson = productsJsnArr.optJSONObject(j);
					Product product = new Product();
					product.setId(productJson
							.optInt("productId"));
					product.setName(productJson
							.optString("productName"));
					product.setPrice(productJson
							.optDouble("productPrice"));
					product.setNum(productJson
							.optInt("productNumber"));
					product.setImgUrl(productJson
							.optString("productImg"));
					products.add(product);
				}
				order.setProduct(products);
				orders.add(order);
			}
			return orders;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orders;
	}

	/**
	 * Builds one order from an object that is already parsed, so no JSONException can arise;
	 * besides the fields the list parser reads, it also copies the remark and the delivery
	 * details.
	 */
	public static Order getOrder(JSONObject json) {
		Order order = new Order();
		order.setOrderId(json.optInt("orderId"));
		order.setOrderSn(json.optString("orderSn"));
		order.setOrderStatus(json.optInt("orderStatus"));
		order.setShippingStatus(json.optInt("shippingStatus"));
		order.setPayStatus(json.optInt("payStatus"));
		order.setPayType(json.optInt("payType"));
		order.setTime(getFormatTime(json.optLong("createTime"), null));
		order.setTransportMoney(json
				.optDouble("transportMoney"));
		order.setTotalMoney(json.optDouble("totalMoney"));
		order.setRemark(json.optString("remark"));
		order.setConsignee(json.optString("consignee"));
		order.setDistrict(json.optInt("district"));
		order.setMobile(json.optString("mobile"));
		order.setAddress(json.optString("address"));
		JSONArray productsJsnArr = json.optJSONArray("products");
		
		order.setState(json.optInt("state", 0));
		order.setHasRedPacket(json.optInt("hasRedPacket"));
		order.setRedPacketNum(json.optInt("redPacketNum"));
		order.setCreateRedPacket(json.optBoolean("isCreateRedPacket"));
		if(order.getHasRedPacket() == 1){
			RedpacketShare redpacketShare = new RedpacketShare();
			redpacketShare.setTitle(json.optString("title"));
			redpacketShare.setDescription(json.optString("description"));
			redpacketShare.setThumbImage(json.optString("thumbImage"));
			redpacketShare.setUrl(json.optString("link"));
			order.setRedpacketShare(redpacketShare);
		}
		
		List<Product> products = new ArrayList<Product>();
		for (int j = 0; j < productsJsnArr.length(); j++) {
			JSONObject productJson = productsJsnArr.optJSONObject(j);
			Product product = new Product();
			product.setId(productJson
					.optInt("productId"));
			product.setName(productJson
					.optString("productName"));
			product.setPrice(productJson
					.optDouble("productPrice"));
			product.setNum(productJson
					.optInt("productNumber"));
			product.setImgUrl(productJson
					.optString("productImg"));
			products.add(product);
		}
		order.setProduct(products);
		return order;
	}

	/**
	 * Fills only orderSn, payType and totalMoney; a non-null Order is returned even when parsing
	 * fails, left with the Order's initial values.
	 */
	public static Order getOrder(String result) {
		Order order = new Order();
		try {
			JSONObject json = new JSONObject(result);
			order.setOrderSn(json.optString("orderSn"));
			order.setPayType(json.optInt("payType"));
			order.setTotalMoney(json
					.optDouble("totalMoney"));
		} catch (JSONException e) {

			e.printStackTrace();
		}
		return order;
	}

	/**
	 * 获取物流信息
	 * 
	 * @param jsonArr
	 *            跟订单相关的所有物流信息
	 * @return 物流信息列表
	 */
	public static List<Logistics> getLogistics(JSONArray jsonArr) {
		// Takes an array the caller has already parsed, so there is no try block; each entry's
		// createTime is formatted the same way as an order time.
		List<Logistics> logisticsList = new ArrayList<Logistics>();
		for (int i = 0; i < jsonArr.length(); i++) {
			JSONObject json = jsonArr.optJSONObject(i);
			Logistics logistics = new Logistics();
			logistics.setOrderSn(json.optString("orderSn"));
			logistics.setDesc(json.optString("logisticsDesc"));
			logistics.setCreateTime(getFormatTime(json.optLong("createTime"), null));
			logisticsList.add(logistics);
		}
		return logisticsList;
	}

	/**
	 * 获取积分记录
	 */
	public static List<Point> getPoints(String result) {
		List<Point> points = new ArrayList<Point>();
		try {
			JSONObject temp = new JSONObject(result);
			JSONArray jsonArr = temp.optJSONArray("list");
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject json = jsonArr.optJSONObject(i);
				Point point = new Point();

				point.setPoint(json.optInt("credit"));
				point.setProductName(json
						.optString("productName"));
				// createTime is kept as the raw string here, not formatted from milliseconds as it
				// is for orders.
				point.setTime(json.optString("createTime"));
				point.setProductImg(json
						.optString("productImg"));
				points.add(point);
			}
			return points;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return points;
	}

	/**
	 * 生成每日惠推荐产品
	 */
	public static List<Product> getDailyPrefProducts(String result) {
		List<Product> products = new ArrayList<Product>();
		try {
			JSONArray jsonArr = new JSONArray(result);
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject json = jsonArr.optJSONObject(i);
				// Only entries whose showTitle equals the literal label are kept, so the result
				// may be shorter than the input array or empty.
				if (json.optString("showTitle").equals("每日惠")) {
					Product product = new Product();
					product.setId(json.optInt("productId"));
					product.setName(json
							.optString("productName"));
					product.setImgUrl(json
							.optString("productImg"));
					product.setPrice(json.optDouble(
							"productPrice"));
					product.setMarketPrice(json
							.optDouble("marketPrice"));

					product.setSaleVolumn(json
							.optInt("productVolume"));

					product.setAvailableQuantity(json
							.optInt("availableQuantity"));
					product.setProductStatus(json
							.optInt("productStatus"));
					products.add(product);
				}
			}

			return products;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return products;
	}

	/**
	 * 生成今日啤酒数据
	 */
	public static List<TodayBeer> getTodayBeers(String result) {
		List<TodayBeer> beers = new ArrayList<TodayBeer>();
		try {
			JSONObject jsn = new JSONObject(result);
			// The list value is read as text and parsed again, which works whether it arrives as
			// an array or as a JSON string; a missing key gives an empty string, which fails to
			// parse and leaves the list empty.
			JSONArray jsonArr = new JSONArray(jsn.optString("list"));
			for (int i = 0; i < jsonArr.length(); i++) {
				JSONObject json = jsonArr.optJSONObject(i);
				TodayBeer beer = new TodayBeer();
				beer.setId(json.optInt("productId"));
				beer.setName(json.optString("productName"));
				beer.setPubTime(getPubTime(json
						.optString("pubTime")));
				// The sold count is taken from the salesPromotion field.
				beer.setHasSelledCount(json
						.optInt("salesPromotion"));
				beer.setPrice(json.optDouble(
						"productPrice"));
				beer.setImgUrl(json
						.optString("productImg"));
				// dayEndTime is the end time in epoch milliseconds; it must be stored before
				// setDeadLine runs, because that method reads it back to compute the countdown.
				beer.setDeadline(json
						.optLong("dayEndTime"));
				
				setDeadLine(beer);
				beers.add(beer);
			}
			return beers;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return beers;
	}

	/**
	 * Converts a yyyy-MM-dd date to the short month-day form, so month 03, day 07 becomes 3月7日;
	 * input that fails to parse falls back to the current date.
	 */
	private static String getPubTime(String strDate) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		Date date = null;
		try {
			date = sdf.parse(strDate);
		} catch (ParseException e) {
			date = new Date(System.currentTimeMillis());
			e.printStackTrace();
		}
		sdf = new SimpleDateFormat("M月d日");
		return sdf.format(date);
	}
	
	/**
	 * Splits the time left until the beer's deadline into days, hours, minutes and seconds, each
	 * part holding only the remainder left after the larger units.
	 */
	private static void setDeadLine(TodayBeer beer){
		// 获得当前日期   
        Date curDate = new Date(System.currentTimeMillis()); 
		// 毫秒ms   
		long diff =  beer.getDeadline() - curDate.getTime();   
		   
		// Worked example: a diff of 90061000 ms gives day 1, hour 25 - 24 = 1, min 1501 - 1440 -
		// 60 = 1 and second 90061 - 86400 - 3600 - 60 = 1. Long division truncates toward zero, so
		// a deadline that has passed makes all four parts zero or negative.
		long day = diff / (24 * 60 * 60 * 1000);   
		long hour = (diff / (60 * 60 * 1000) - day * 24);   
		long min = ((diff / (60 * 1000)) - day * 24 * 60 - hour * 60);   
		long second = (diff / 1000 - day * 24 * 60 * 60 - hour * 60 * 60 - min * 60);   
		
		beer.setDay(day);
		beer.setHour(hour);
		beer.setMin(min);
		beer.setSecond(second);
		
		// The deadline is also stored as a month-day display string, using the same pattern as the
		// publish date.
		beer.setStrDeadline(getFormatTime(beer.getDeadline(), "M月d日"));
	}

	/**
	 * 计算签名
	 * 
	 * @param params
	 *            参数列表
	 * @return 签名
	 */
	public static String genSign(List<NameValuePair> params) {
		// Joins the pairs as name=value separated by &, in list order with no sorting, then
		// returns the SHA-1 hex of that string; for the pairs a=1 and b=2 it hashes a=1&b=2.
		StringBuilder sb = new StringBuilder();
		int i;
		// The loop stops before the last pair so that no trailing & is added; the list must hold
		// at least one pair, because the last index is read unconditionally after the loop.
		for (i = 0; i < params.size() - 1; i++) {
			sb.append(params.get(i).getName());
			sb.append('=');
			sb.append(params.get(i).getValue());
			sb.append('&');
		}
		sb.append(params.get(i).getName());
		sb.append('=');
		sb.append(params.get(i).getValue());
		return sha1(sb.toString());

	}

	/**
	 * 计算数据的SHA1摘要
	 * 
	 * @param str
	 *            数据
	 * @return 十六进制摘要
	 */
	private static String sha1(String str) {
		// Returns null for null or empty input, and also when the digest cannot be computed,
		// because the empty catch block leaves reValue unchanged.
		String reValue = null;
		if (str == null || str.length() == 0)
			return reValue;

		char[] hexDigits = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9',
				'a', 'b', 'c', 'd', 'e', 'f' };
		try {
			MessageDigest mdTemp = MessageDigest.getInstance("SHA1");
			// getBytes uses the platform default charset, so the hash of non-ASCII values depends
			// on that charset.
			mdTemp.update(str.getBytes());

			byte[] md = mdTemp.digest();
			int j = md.length;
			// Two hex characters per digest byte, so the 20-byte SHA-1 digest becomes 40 lowercase
			// characters.
			char buf[] = new char[j * 2];
			int k = 0;
			for (int i = 0; i < j; i++) {
				byte byte0 = md[i];
				// The byte is sign-extended to int, but masking after the shift keeps only the
				// high nibble: the byte 0xAB gives 'a' and then 'b'.
				buf[k++] = hexDigits[byte0 >>> 4 & 0xf];
				buf[k++] = hexDigits[byte0 & 0xf];
			}
			reValue = new String(buf);
		} catch (Exception e) {
		}
		return reValue;
	}
	
	/**
	 * A null format selects yyyy-MM-dd HH:mm; the formatter takes the millisecond count directly
	 * as a Number and renders it in the device's default time zone.
	 */
	private static String getFormatTime(long msec, String format) {
		String s = format;
		if (s == null) {
			s = "yyyy-MM-dd HH:mm";
		}
		SimpleDateFormat formatter = new SimpleDateFormat(s);
		return formatter.format(msec);
	}



}
