/*
 * Parses server responses about red packets and home-page data: error and success replies for
 * sending red packets, share info, the user's red-packet list with optional product lists,
 * carousel images and recommended sectors with their products. Every method catches any Exception,
 * prints it and returns what it has built so far. The list parsers never return null, while the
 * single-object parsers return null when the input is not valid JSON. parseFromErrorCode reuses
 * parseSuccessResponseForRedpacket on a nested redpacket object.
 */
package com.dordatia.qdpjzjs.common.util;

import com.dordatia.qdpjzjs.common.entity.ErrorResponse;
import com.dordatia.qdpjzjs.common.entity.Product;
import com.dordatia.qdpjzjs.common.entity.Redpacket;
import com.dordatia.qdpjzjs.common.entity.RedpacketShare;
import com.dordatia.qdpjzjs.common.entity.SuccessResponseForRedpacket;
import com.dordatia.qdpjzjs.home.entity.Sector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonParser {
	/**
	 * 解析发红包错误信息
	 */
	public static ErrorResponse parseErrorResponseForRedpacket(String infos) {
		// Always returns a response object; code defaults to -1 and error to an empty string when
		// those keys are absent.
		ErrorResponse response = new ErrorResponse();
		try {
			JSONObject object = new JSONObject(infos);
			response.setCode(object.optInt("code", -1));
			response.setError(object.optString("error", ""));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * 解析发红包成功后的返回信息
	 */
	public static SuccessResponseForRedpacket parseSuccessResponseForRedpacket(
			String infos) {
		SuccessResponseForRedpacket response = null;
		try {
			JSONObject object = new JSONObject(infos);
			// Created before the required fields are read, so if batch or money is missing,
			// getString throws and a partly filled response is returned instead of null.
			response = new SuccessResponseForRedpacket();
			response.setActivityLimitTime(object
					.optString("activityLimitTime"));
			response.setBatch(object.getString("batch"));
			response.setCode(object.optString("code"));
			response.setCreateTime(object.optString("createTime"));
			response.setCurrentNum(object.optString("currentNum"));
			response.setId(object.optString("id"));
			response.setLimitNum(object.optString("limitNum"));
			response.setLimitTime(object.optString("limitTime"));
			response.setMoney(object.getString("money"));
			response.setPlatfrom(object.optString("platfrom"));
			response.setProductIds(object.optString("productIds"));
			response.setType(object.optInt("type"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		return response;
	}

	/**
	 * 解析红包分享json
	 */
	public static RedpacketShare parseRedpacketShareFromJson(String result) {
		RedpacketShare redpacket = null;
		try {
			JSONObject object = new JSONObject(result);
			redpacket = new RedpacketShare();
			redpacket.setDescription(object.optString("description"));
			redpacket.setThumbImage(object.optString("thumbImage"));
			redpacket.setTitle(object.optString("title"));
			redpacket.setUrl(object.optString("url"));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return redpacket;
	}

	/**
	 * 解析获取红包列表
	 * 
	 * @param result
	 *            返回的json
	 * @return 返回红包列表
	 */
	public static List<Redpacket> parseRedpackets(String result) {
		List<Redpacket> list = new ArrayList<Redpacket>();
		try {

			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Redpacket r = new Redpacket();
				r.setExpireTime(o.optString("expireTime"));
				r.setGetTime(o.optString("getTime"));
				r.setId(o.optString("id"));
				r.setLinkId(o.optString("linkId"));
				r.setResource(o.optInt("resource"));
				r.setType(o.optInt("type"));
				r.setValue(o.optInt("value"));
				// Every parsed packet starts unselected.
				r.setSelected(false);

				// Product restrictions are read only for type 1 packets; other types keep no
				// product data.
				if (r.getType() == 1) {
					r.setProductIds(o.optString("productIds"));
					r.setProducts(readProducts(o.optJSONArray("products")));
				}
				list.add(r);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return list;
	}

	/**
	 * 读取产品
	 */
	private static List<Product> readProducts(JSONArray array) {
		// Returns the products read before any failure, so a missing array or a bad element gives
		// a shorter or empty list, never null.
		List<Product> list = new ArrayList<Product>();

		try {
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				Product p = new Product();

				p.setId(o.optInt("productId"));
				p.setName(o.optString("productName"));
				p.setPrice(o.optDouble("productPrice"));
				p.setImgUrl(o.optString("productImg"));
				p.setSaleVolumn(o.optInt("productVolume"));
				p.setAvailableQuantity(o.optInt("availableQuantity"));

				list.add(p);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return list;
	}
	
	/**
	 * 解析获取首页图片list
	 * 
	 * @param result
	 *            返回的json
	 * @return 轮播图片list
	 */
	public static List<String> parseCarousel(String result) {
		List<String> carousels= new ArrayList<String>();
		try {
			JSONArray array = new JSONArray(result);
			for (int i = 0; i < array.length(); i++) {
				// Only each element's sliderImg string is kept; a missing key adds an empty
				// string.
				carousels.add(array.optJSONObject(i).optString("sliderImg"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return carousels;
	}
	
	/**
	 * 解析首页推荐产品
	 */
	public static List<Sector> parseSector(String result){
		List<Sector> sectors = new ArrayList<Sector>();
		try {
			JSONArray sArray = new JSONArray(result);
			for(int i = 0; i < sArray.length(); i++ )
			{
				JSONObject sO = sArray.optJSONObject(i);
				Sector s = new Sector();
				s.setCt(sO.optString("ct"));
				s.setEnable(sO.optInt("enable"));
				s.setPlateId(sO.optString("plateId"));
				s.setProductIds(sO.optString("productIds"));
				s.setShownum(sO.optInt("shownum"));
				s.setShowtitle(sO.optString("showtitle"));
				JSONArray pArray = sO.optJSONArray("listProduct");
				List<Product> products= new ArrayList<Product>();
	            // The null check in the loop condition gives a sector without listProduct an empty
	            // product list.
	            for(int j = 0; pArray != null && j < pArray.length(); j++)
	            {
	            	JSONObject pO = pArray.optJSONObject(j);
	            	Product p = new Product();
	                p.setId(pO.optInt("productId"));
	                p.setProductSn(pO.optString("productSn"));
	                p.setName(pO.optString("productName"));
	                p.setPrice(pO.optDouble("productPrice"));
	                p.setMarketPrice(pO.optDouble("marketPrice"));
	                p.setImgUrl(pO.optString("productImg"));
	                p.setProductStatus(pO.optInt("productStatus"));
	                p.setCredit(pO.optInt("credit"));
	                p.setSalesPromotion(pO.optInt("salesPromotion"));
	                p.setIsPackage(pO.optInt("isPackage"));
	                p.setAvailableQuantity(pO.optInt("availableQuantity"));
	                p.setStandardName(pO.optString("standardName"));
	                p.setStandardSn(pO.optString("standardSn"));
	                p.setBoxNum(pO.optInt("boxNum"));
	                products.add(p);
	            }
	            s.setListProduct(products);
	            sectors.add(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sectors;
	}

	/**
	 * 解析从错误码中查询返回的信息
	 * 
	 * @param result
	 *            返回的信息
	 * @return 解析后的红包信息
	 */
	public static SuccessResponseForRedpacket parseFromErrorCode(String result) {

		SuccessResponseForRedpacket redpacket = null;

		try {
			JSONObject object = new JSONObject(result);

			// The nested redpacket object is taken as its JSON text and parsed again; if the key
			// is missing, the empty string fails to parse and null is returned.
			String ro = object.optString("redpacket");

			redpacket = parseSuccessResponseForRedpacket(ro);
		} catch (Exception e) {
			e.printStackTrace();
		}

		return redpacket;

	}

}
