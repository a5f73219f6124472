/*
 * Collects the server endpoints the app calls, each built by appending a path to DOMAIN, plus a
 * table of product id lists. Constants ending in "?", "&", "=" or "/" are prefixes that callers
 * complete with query parameters or an id; for example OBTAIN_MSG_CAPTCHA plus a phone number
 * fills the tel parameter. Some constants fix query values themselves, such as pageSize on the
 * list queries, so callers must not send them again. DOWNLOAD_APK is a full URL on another host,
 * not under DOMAIN.
 */
package com.dordatia.qdpjzjs.common;

/**
 * 接口地址管理
 */
public class UrlConstants {

	public static final String DOMAIN = "http://m.store.example";

	// 微信预生成订单号
	public static final String GET_WEIXIN_PRE_ORDER = DOMAIN
			+ "/wx/pay/app_request";

	// 获取版本
	public static final String GET_VERSION = DOMAIN
			+ "/version?client=android";

	// 首页轮播地址
	public static final String HOME_CAROUSEL_LIST = DOMAIN
			+ "/slider";
	
	// 首页板块地址
	public static final String HOME_MODEL_LIST = DOMAIN
			+ "/get_plate";

	// 请求每日精选
	public static final String DAILIY_PREFERENTIAL = DOMAIN
			+ "/product/listWithPlate";

	// 获取手机验证码
	public static final String OBTAIN_MSG_CAPTCHA = DOMAIN
			+ "/user/verification_code?tel=";

	// 手机号注册
	public static final String REGISTER_BY_TEL = DOMAIN
			+ "/user/reg_by_mobile?";

	// 邮箱注册
	public static final String REGISTER_BY_EMAIL = DOMAIN
			+ "/user/reg_by_email?";

	// 用户登录
	public static final String LOGIN = DOMAIN
			+ "/user/login_by_ajax?";

	// 获取product list
	public static final String PRODUCT_LIST_BY_CONDITION = DOMAIN
			+ "/product/listByCondition?pageSize=8";

	// 获取当日啤酒
	public static final String TODAY_BEER = DOMAIN
			+ "/product/listDayBeerByPage?pageSize=8&pageNo=";

	// 获取商品分类
	public static final String PRODUCT_TYPE = DOMAIN
			+ "/attr/list";
	
	// 商品分类图片
	public static final String TYPE_IMAGE= DOMAIN+"/img/attr/";

	// 获取商品详情
	public static final String PRODUCT_DETAIL = DOMAIN
			+ "/product/detail/";

	// 获取商品分享
	public static final String PRODUCT_DETAIL_SHARE = DOMAIN
			+ "/product/";
	
	public static final String TOTAL_POINT = DOMAIN+"/credit/totalCredit";
	
	/**
	 * Ends with "&" after pageSize=10, so callers append further parameters directly.
	 */
	public static final String POINT_LIST = DOMAIN+"/credit/list?pageSize=10&";

	// 获取地址列表
	public static final String ADDRESS_LIST = DOMAIN
			+ "/address/get_address_list";
	
	// 获取默认地址
	public static final String  DEFAULT_ADDRESS = DOMAIN+"/address/get_default_address";

	// 添加或修改地址
	public static final String ADD_OR_UPDATE_ADDRESS = DOMAIN
			+ "/address/update_by_id?province=22&city=284&";
	// 删除地址
	public static final String DEL_ADDRESS = DOMAIN
			+ "/address/delete_by_id?";
	// 设置默认
	public static final String SET_DEFAULT_ADDRESS = DOMAIN
			+ "/address/set_default_address?";

	// 提交订单
	public static final String SUBMIT_ORDER = DOMAIN + "/order/create";

	// 获取购物车商品
	public static final String PRODUCT_LIST = DOMAIN
			+ "/cart/get_products?ids=";

	// 下载新版本安装包
	public static final String DOWNLOAD_APK = "http://www.apkhost.example/download/android";
	
	/**
	 * Four comma-separated id strings, selected by array index; some contain repeated ids and some
	 * end with a trailing comma, so a consumer splitting them must expect duplicates, and
	 * String.split drops the trailing empty element.
	 */
	public static final String[] productIds = new String[]{"22,23,24,25,26,27,28,29,30,31,32,33,30,31,32,33,",
		"26,27,28,29,22,23,",
		"30,31,32,33,",
		"27,31,32,33,31,26"};
	
	
	public static final String UPDATE_USER_INFO = DOMAIN+"/user/update_user_message?";
	
	public static final String USER_INFO = DOMAIN+"/user/person";
	
	// 获取完成、未完成订单
	public static final String ORDER_LIST_BY_MAXID = DOMAIN+"/order/list_by_maxid?";
	/**
	 * Pairs with ORDER_LIST_BY_MAXID; both end in "?" and take their query from the caller.
	 */
	public static final String ORDER_LIST_BY_MINID = DOMAIN+"/order/list_by_minid?";
	
	// 获取订单详情
	public static final String ORDER_DETAIL = DOMAIN+"/order/get_detail?orderSn=";
	
	// 修改密码
	public static final String PWD_VERIFY_CODE = DOMAIN+"/user/verificationCode";
	public static final String PWD_RETRIVE_BYTEL = DOMAIN+"/user/mobilPassRecovery";
	public static final String PWD_RETRIVE_BYEMAIL = DOMAIN+"/user/emailPassRecovery";
	
	//获取优惠券列表
	public static final String REDPACKE_LIST_GET = DOMAIN+ "/red_packet/code/list";
	//优惠券使用接口
	public static final String REDPACKET_REQUEST_URL = DOMAIN+"/red_packet/code/";
	//优惠券扫描接口
	public static final String REDPACKET_SCAN_URL = DOMAIN+"/red_packet/code/scan/";	

	// 可用优惠券
	public static final String REDPACKET_AVAILABLE = DOMAIN+ "/red_packet/code/get_red_packet";

	//优惠券生成分享链接接口
	public static final String REDPACKET_GENERATE = DOMAIN+ "/red_packet/link/app_generate";
}
