// Stands in for the shop server (m.shop.example): its data and business rules. The data file is
// read once at start; every change lives in memory until the server stops. JDK only.
package shopserver;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** All methods are called with the Shop locked (ShopServer synchronizes on it). */
@SuppressWarnings("unchecked")
final class Shop {

	static final String BASE = "http://m.shop.example";
	static final long DAY = 24L * 3600 * 1000;
	static final long CODE_TTL = 10 * 60 * 1000L; // a verification code is stale after 10 minutes

	final List<Map<String, Object>> categories = new ArrayList<>();
	final List<Map<String, Object>> products = new ArrayList<>();
	final Map<Integer, Map<String, Object>> productById = new HashMap<>();
	final List<String> sliders = new ArrayList<>();
	final List<Map<String, Object>> plates = new ArrayList<>();
	final List<Integer> todayBeers = new ArrayList<>();
	final List<Batch> batches = new ArrayList<>();
	final List<User> users = new ArrayList<>();
	final List<Order> orders = new ArrayList<>();
	/** phone -> last verification code sent to it (the SMS gateway's outbox). */
	final Map<String, Code> codes = new HashMap<>();
	/** phone or e-mail -> last password sent to it by password recovery. */
	final Map<String, String> sentPasswords = new HashMap<>();

	private final long started = System.currentTimeMillis();
	private final SecureRandom random = new SecureRandom();
	private int nextUserId, nextAddressId, nextOrderId, nextBatchId, nextPacketId;

	static final class User {
		int id;
		String mobile = "", email = "", password = "", levelName = "普通会员";
		long credit;
		final List<Address> addresses = new ArrayList<>();
		final List<Map<String, Object>> creditRecords = new ArrayList<>(); // newest first
		final List<Packet> packets = new ArrayList<>();
	}

	static final class Address {
		int id, district, status;
		String consignee, mobile, address;
	}

	static final class Batch {
		int id, type, money, limitNum, currentNum, validDays;
		String code, batch, productIds, orderSn;
		long start, end, createTime;
		boolean enabled;
	}

	static final class Packet {
		String id, usedOrderSn;
		Batch batch;
		long getTime;

		long expireTime() {
			return getTime + batch.validDays * DAY;
		}
	}

	static final class Order {
		int id, payType, payStatus, shippingStatus, orderStatus, district;
		String sn, consignee, mobile, address, remark = "", sendTime = "", billAcount = "";
		User user;
		long createTime, transportCents, totalCents;
		final List<Object[]> lines = new ArrayList<>(); // {product map, Integer num, Long priceCents}
		final List<Object[]> logistics = new ArrayList<>(); // {String desc, Long time}, oldest first
		Batch share;

		int state() {
			if (orderStatus == 1) {
				return 4;
			}
			if (shippingStatus >= 1) {
				return 3;
			}
			return payType != 0 && payStatus == 0 ? 1 : 2;
		}

		/** Only a completed order paid online may hand out red packets to friends. */
		boolean canCreateRedPacket() {
			return orderStatus == 1 && payType == 1 && payStatus == 1;
		}
	}

	static final class Code {
		String code;
		long time;
	}

	static Map<String, Object> err(int code, String msg) {
		return Json.obj("code", code, "error", msg);
	}

	// ------------------------------------------------------------------ loading

	@SuppressWarnings("unchecked")
	Shop(Path dataFile) throws Exception {
		Map<String, Object> d = (Map<String, Object>) Json.parse(Files.readString(dataFile, StandardCharsets.UTF_8));
		for (Object o : (List<Object>) d.get("categories")) {
			categories.add((Map<String, Object>) o);
		}
		for (Object o : (List<Object>) d.get("products")) {
			Map<String, Object> p = (Map<String, Object>) o;
			p.put("createTime", time(p.get("createTime")));
			products.add(p);
			productById.put(i(p.get("productId")), p);
		}
		for (Object o : (List<Object>) d.get("sliders")) {
			sliders.add((String) o);
		}
		for (Object o : (List<Object>) d.get("plates")) {
			plates.add((Map<String, Object>) o);
		}
		for (Object o : (List<Object>) d.get("todayBeers")) {
			todayBeers.add(i(o));
		}
		for (Object o : (List<Object>) d.get("redPacketBatches")) {
			Map<String, Object> m = (Map<String, Object>) o;
			Batch b = new Batch();
			b.id = i(m.get("id"));
			b.code = (String) m.get("code");
			b.batch = (String) m.get("batch");
			b.type = i(m.get("type"));
			b.productIds = (String) m.get("productIds");
			b.money = i(m.get("money"));
			b.limitNum = i(m.get("limitNum"));
			b.currentNum = i(m.get("currentNum"));
			b.start = time(m.get("start"));
			b.end = time(m.get("end"));
			b.createTime = b.start;
			b.validDays = i(m.get("validDays"));
			b.enabled = Boolean.TRUE.equals(m.get("enabled"));
			b.orderSn = (String) m.get("orderSn");
			batches.add(b);
			nextBatchId = Math.max(nextBatchId, b.id);
		}
		for (Object o : (List<Object>) d.get("users")) {
			Map<String, Object> m = (Map<String, Object>) o;
			User u = new User();
			u.id = i(m.get("userId"));
			u.mobile = (String) m.get("mobile");
			u.email = (String) m.get("email");
			u.password = (String) m.get("password");
			u.levelName = (String) m.get("levelName");
			users.add(u);
			nextUserId = Math.max(nextUserId, u.id);
			for (Object ao : (List<Object>) m.get("addresses")) {
				Map<String, Object> am = (Map<String, Object>) ao;
				Address a = new Address();
				a.id = i(am.get("addressId"));
				a.consignee = (String) am.get("consignee");
				a.mobile = (String) am.get("mobile");
				a.district = i(am.get("districtId"));
				a.address = (String) am.get("address");
				a.status = i(am.get("status"));
				u.addresses.add(a);
				nextAddressId = Math.max(nextAddressId, a.id);
			}
			for (Object po : (List<Object>) m.get("redPackets")) {
				Map<String, Object> pm = (Map<String, Object>) po;
				Packet p = new Packet();
				p.id = (String) pm.get("id");
				p.batch = batchByCode((String) pm.get("batchCode"));
				p.getTime = time(pm.get("getTime"));
				p.usedOrderSn = (String) pm.get("usedOrderSn");
				u.packets.add(p);
				nextPacketId = Math.max(nextPacketId, Integer.parseInt(p.id));
			}
			for (Object oo : (List<Object>) m.get("orders")) {
				Map<String, Object> om = (Map<String, Object>) oo;
				Order r = new Order();
				r.id = i(om.get("orderId"));
				r.sn = (String) om.get("orderSn");
				r.user = u;
				r.payType = i(om.get("payType"));
				r.payStatus = i(om.get("payStatus"));
				r.shippingStatus = i(om.get("shippingStatus"));
				r.orderStatus = i(om.get("orderStatus"));
				r.createTime = time(om.get("createTime"));
				r.consignee = (String) om.get("consignee");
				r.mobile = (String) om.get("mobile");
				r.district = i(om.get("district"));
				r.address = (String) om.get("address");
				r.remark = (String) om.get("remark");
				for (Object lo : (List<Object>) om.get("products")) {
					Map<String, Object> lm = (Map<String, Object>) lo;
					Map<String, Object> p = productById.get(i(lm.get("productId")));
					r.lines.add(new Object[] { p, i(lm.get("num")), cents(p.get("productPrice")) });
				}
				for (Object lo : (List<Object>) om.get("logistics")) {
					Map<String, Object> lm = (Map<String, Object>) lo;
					r.logistics.add(new Object[] { lm.get("desc"), time(lm.get("time")) });
				}
				long discount = 0;
				for (Packet p : u.packets) {
					if (r.sn.equals(p.usedOrderSn)) {
						discount += p.batch.money * 100L;
					}
				}
				priceOrder(r, discount);
				for (Batch b : batches) {
					if (r.sn.equals(b.orderSn)) {
						r.share = b;
					}
				}
				orders.add(r);
				nextOrderId = Math.max(nextOrderId, r.id);
			}
		}
		orders.sort(Comparator.comparingLong(o -> o.createTime));
		for (Order r : orders) {
			earnCredits(r);
		}
	}

	/** "-3d", "+2h", "-30m" or "0": relative to the server start. */
	private long time(Object v) {
		String s = String.valueOf(v).trim();
		if (s.equals("0")) {
			return started;
		}
		long n = Long.parseLong(s.substring(0, s.length() - 1).replace("+", ""));
		char unit = s.charAt(s.length() - 1);
		long ms = unit == 'd' ? DAY : unit == 'h' ? 3600_000L : 60_000L;
		return started + n * ms;
	}

	static int i(Object o) {
		if (o instanceof Number) {
			return ((Number) o).intValue();
		}
		return Integer.parseInt(String.valueOf(o).trim());
	}

	static long cents(Object price) {
		return Math.round(((Number) price).doubleValue() * 100);
	}

	static double money(long cents) {
		return cents / 100.0;
	}

	static String fmt(long ms, String pattern) {
		return new SimpleDateFormat(pattern).format(new Date(ms));
	}

	private Batch batchByCode(String code) {
		for (Batch b : batches) {
			if (b.code.equals(code)) {
				return b;
			}
		}
		return null;
	}

	/** Goods total, the carriage rule of the app (10 per unit below 99) and the red-packet discount. */
	private static void priceOrder(Order r, long discountCents) {
		long goods = 0;
		int units = 0;
		for (Object[] l : r.lines) {
			goods += (Long) l[2] * (Integer) l[1];
			units += (Integer) l[1];
		}
		r.transportCents = goods < 9900 ? units * 1000L : 0;
		r.totalCents = goods + r.transportCents - discountCents;
	}

	/** Each product bought earns its "credit" points per unit. */
	private void earnCredits(Order r) {
		for (Object[] l : r.lines) {
			Map<String, Object> p = (Map<String, Object>) l[0];
			int points = i(p.get("credit")) * (Integer) l[1];
			if (points > 0) {
				r.user.credit += points;
				r.user.creditRecords.add(0, Json.obj("credit", points, "productName", p.get("productName"),
						"createTime", fmt(r.createTime, "yyyy-MM-dd"), "productImg", p.get("productImg"),
						"orderSn", r.sn));
			}
		}
	}

	User user(int id) {
		for (User u : users) {
			if (u.id == id) {
				return u;
			}
		}
		return null;
	}

	private User userByMobile(String mobile) {
		for (User u : users) {
			if (!mobile.isEmpty() && mobile.equals(u.mobile)) {
				return u;
			}
		}
		return null;
	}

	private User userByEmail(String email) {
		for (User u : users) {
			if (!email.isEmpty() && email.equalsIgnoreCase(u.email)) {
				return u;
			}
		}
		return null;
	}

	// ------------------------------------------------------------------ catalogue

	List<Object> sliders() {
		List<Object> l = new ArrayList<>();
		for (String s : sliders) {
			l.add(Json.obj("sliderImg", s));
		}
		return l;
	}

	List<Object> plates() {
		List<Object> l = new ArrayList<>();
		for (Map<String, Object> pl : plates) {
			Map<String, Object> m = new LinkedHashMap<>(pl);
			List<Object> ps = new ArrayList<>();
			for (Map<String, Object> p : products(String.valueOf(pl.get("productIds")))) {
				if (ps.size() < i(pl.get("shownum"))) {
					ps.add(p);
				}
			}
			m.put("listProduct", ps);
			l.add(m);
		}
		return l;
	}

	List<Map<String, Object>> categories() {
		return categories;
	}

	/** Products of a comma-separated id list in its order; empty parts and unknown ids are skipped. */
	List<Map<String, Object>> products(String ids) {
		List<Map<String, Object>> l = new ArrayList<>();
		for (String s : ids.split(",")) {
			Map<String, Object> p = s.trim().matches("\\d+") ? productById.get(Integer.parseInt(s.trim())) : null;
			if (p != null) {
				l.add(p);
			}
		}
		return l;
	}

	Map<String, Object> product(int id) {
		return productById.get(id);
	}

	private boolean inCategory(Map<String, Object> p, int attrId) {
		int a = i(p.get("attrId"));
		if (a == attrId) {
			return true;
		}
		for (Map<String, Object> c : categories) {
			if (i(c.get("attrId")) == a && i(c.get("parentId")) == attrId) {
				return true;
			}
		}
		return false;
	}

	Map<String, Object> listByCondition(Map<String, String> q) {
		List<Map<String, Object>> l = new ArrayList<>();
		String keyword = q.getOrDefault("keyword", "").trim().toLowerCase();
		for (Map<String, Object> p : products) {
			if (i(p.get("productStatus")) != 1) {
				continue;
			}
			if (!q.getOrDefault("attrId", "").isEmpty() && !inCategory(p, i(q.get("attrId")))) {
				continue;
			}
			if (q.getOrDefault("isPromotion", "").equals("1") && i(p.get("salesPromotion")) != 1) {
				continue;
			}
			if (!keyword.isEmpty() && !String.valueOf(p.get("productName")).toLowerCase().contains(keyword)) {
				continue;
			}
			l.add(p);
		}
		Comparator<Map<String, Object>> price = Comparator.comparingLong(p -> cents(p.get("productPrice")));
		switch (q.getOrDefault("sort", "")) {
		case "1": l.sort(Comparator.comparingLong((Map<String, Object> p) -> (Long) p.get("createTime")).reversed()); break;
		case "3": l.sort(price.reversed()); break;
		case "4": l.sort(price); break;
		case "5": l.sort(Comparator.comparingInt((Map<String, Object> p) -> i(p.get("productVolume"))).reversed()); break;
		default: break;
		}
		return Json.obj("list", page(l, q, 8));
	}

	private static <T> List<T> page(List<T> l, Map<String, String> q, int defaultSize) {
		int size = intParam(q, "pageSize", defaultSize);
		int no = Math.max(1, intParam(q, "pageNo", 1));
		int from = Math.min(l.size(), (no - 1) * size);
		return new ArrayList<>(l.subList(from, Math.min(l.size(), from + size)));
	}

	static int intParam(Map<String, String> q, String name, int dflt) {
		String v = q.getOrDefault(name, "").trim();
		return v.matches("-?\\d+") ? Integer.parseInt(v) : dflt;
	}

	/** Today's beers: "salesPromotion" carries the sold count there, dayEndTime the end of today. */
	Map<String, Object> todayBeers(Map<String, String> q) {
		ZoneId zone = ZoneId.systemDefault();
		long dayEnd = LocalDate.now(zone).plusDays(1).atStartOfDay(zone).toInstant().toEpochMilli() - 1;
		String pubTime = fmt(System.currentTimeMillis(), "yyyy-MM-dd");
		List<Object> l = new ArrayList<>();
		for (int id : todayBeers) {
			Map<String, Object> p = productById.get(id);
			l.add(Json.obj("productId", id, "productName", p.get("productName"), "pubTime", pubTime,
					"salesPromotion", p.get("productVolume"), "productPrice", p.get("productPrice"),
					"marketPrice", p.get("marketPrice"), "productImg", p.get("productImg"),
					"availableQuantity", p.get("availableQuantity"), "dayEndTime", dayEnd));
		}
		return Json.obj("list", page(l, q, 8));
	}

	// ------------------------------------------------------------------ users and codes

	Map<String, Object> userJson(User u) {
		return Json.obj("userId", u.id, "credit", u.credit, "levelName", u.levelName, "mobile", u.mobile,
				"email", u.email, "password", u.password);
	}

	User login(String account, String pass) {
		account = account.trim();
		User u = account.contains("@") ? userByEmail(account) : userByMobile(account);
		return u != null && u.password.equals(pass) ? u : null;
	}

	static boolean isMobile(String s) {
		return s.matches("1\\d{10}");
	}

	static boolean isEmail(String s) {
		return s.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+");
	}

	private String newCode(String phone) {
		Code c = new Code();
		c.code = String.format("%06d", random.nextInt(1_000_000));
		c.time = System.currentTimeMillis();
		codes.put(phone, c);
		System.out.println("[shop-server] SMS to " + phone + ": 您的验证码是 " + c.code + "，10分钟内有效");
		return c.code;
	}

	/** 0 = the code matches (and is used up), 1 = none sent or stale, 2 = wrong. */
	private int checkCode(String phone, String code) {
		Code c = codes.get(phone);
		if (c == null || System.currentTimeMillis() - c.time > CODE_TTL) {
			return 1;
		}
		if (!c.code.equals(code.trim())) {
			return 2;
		}
		codes.remove(phone);
		return 0;
	}

	/** /user/verification_code: registration and new-phone codes; the phone must not be in use. */
	Map<String, Object> sendCode(String tel) {
		if (!isMobile(tel)) {
			return err(3012, "验证码发送失败");
		}
		if (userByMobile(tel) != null) {
			return err(3003, "该账号已存在");
		}
		newCode(tel);
		return Json.obj("success", true);
	}

	/** /user/verificationCode: password-recovery codes; the phone must be registered. */
	Map<String, Object> sendRecoveryCode(String tel) {
		if (userByMobile(tel) == null) {
			return Json.obj("code", 3017, "message", "手机未注册");
		}
		newCode(tel);
		return Json.obj("code", 3005, "message", "验证码已发送");
	}

	private User newUser() {
		User u = new User();
		u.id = ++nextUserId;
		users.add(u);
		return u;
	}

	Object registerByMobile(String tel, String pass, String code) {
		if (!isMobile(tel) || pass.isEmpty()) {
			return err(3010, "注册失败");
		}
		if (userByMobile(tel) != null) {
			return err(3003, "该账号已存在");
		}
		int c = checkCode(tel, code);
		if (c != 0) {
			return c == 1 ? err(3006, "验证码错误或已过期") : err(3013, "验证码错误");
		}
		User u = newUser();
		u.mobile = tel;
		u.password = pass;
		return u;
	}

	Object registerByEmail(String mail, String pass) {
		if (!isEmail(mail) || pass.isEmpty()) {
			return err(3010, "注册失败");
		}
		if (userByEmail(mail) != null) {
			return err(3003, "该账号已存在");
		}
		User u = newUser();
		u.email = mail;
		u.password = pass;
		return u;
	}

	Map<String, Object> updateUser(User u, Map<String, String> q) {
		if (q.containsKey("pass")) {
			if (q.get("pass").isEmpty()) {
				return err(5002, "操作失败");
			}
			u.password = q.get("pass");
		} else if (q.containsKey("email")) {
			String email = q.get("email").trim();
			if (!isEmail(email)) {
				return err(5002, "操作失败");
			}
			User other = userByEmail(email);
			if (other != null && other != u) {
				return err(3003, "该账号已存在");
			}
			u.email = email;
		} else if (q.containsKey("tel")) {
			String tel = q.get("tel").trim();
			if (!isMobile(tel)) {
				return err(5002, "操作失败");
			}
			User other = userByMobile(tel);
			if (other != null && other != u) {
				return err(3003, "该账号已存在");
			}
			int c = checkCode(tel, q.getOrDefault("verification", ""));
			if (c != 0) {
				return c == 1 ? err(3006, "验证码错误或已过期") : err(3013, "验证码错误");
			}
			u.mobile = tel;
		} else {
			return err(5002, "操作失败");
		}
		return Json.obj("success", true);
	}

	private String newPassword(String to) {
		String pw = String.format("%08d", random.nextInt(100_000_000));
		sentPasswords.put(to, pw);
		System.out.println("[shop-server] new password sent to " + to + ": " + pw);
		return pw;
	}

	Map<String, Object> recoverByMobile(String tel, String code) {
		User u = userByMobile(tel.trim());
		if (u == null) {
			return Json.obj("code", 3017, "message", "手机未注册");
		}
		if (code.trim().isEmpty()) {
			return Json.obj("code", 3010, "message", "找回密码验证失败");
		}
		Code c = codes.get(u.mobile);
		if (c == null) {
			return Json.obj("code", 3007, "message", "未发送验证码");
		}
		if (System.currentTimeMillis() - c.time > CODE_TTL) {
			return Json.obj("code", 3011, "message", "验证码过期");
		}
		if (!c.code.equals(code.trim())) {
			return Json.obj("code", 3013, "message", "验证码错误");
		}
		codes.remove(u.mobile);
		u.password = newPassword(u.mobile);
		return Json.obj("code", 3009, "message", "密码找回成功");
	}

	Map<String, Object> recoverByEmail(String email) {
		User u = userByEmail(email.trim());
		if (u == null) {
			return Json.obj("code", 3018, "message", "邮箱未注册");
		}
		u.password = newPassword(u.email);
		return Json.obj("code", 3009, "message", "密码已发送至邮箱");
	}

	// ------------------------------------------------------------------ addresses

	static Map<String, Object> addressJson(Address a) {
		return Json.obj("addressId", a.id, "consignee", a.consignee, "province", 22, "city", 284,
				"districtId", a.district, "address", a.address, "mobile", a.mobile, "status", a.status);
	}

	Object addressList(User u) {
		if (u.addresses.isEmpty()) {
			return err(5001, "暂无收货地址");
		}
		List<Object> l = new ArrayList<>();
		for (Address a : u.addresses) {
			l.add(addressJson(a));
		}
		return l;
	}

	Object defaultAddress(User u) {
		for (Address a : u.addresses) {
			if (a.status == 1) {
				return addressJson(a);
			}
		}
		return u.addresses.isEmpty() ? err(5001, "暂无收货地址") : addressJson(u.addresses.get(0));
	}

	private static Address address(User u, int id) {
		for (Address a : u.addresses) {
			if (a.id == id) {
				return a;
			}
		}
		return null;
	}

	private static void makeDefault(User u, Address a) {
		for (Address o : u.addresses) {
			o.status = o == a ? 1 : 0;
		}
	}

	/** userAddressId absent or 0 adds, otherwise updates; status 1 makes it the only default. */
	Map<String, Object> updateAddress(User u, Map<String, String> q) {
		String consignee = q.getOrDefault("consignee", "").trim();
		String mobile = q.getOrDefault("mobile", "").trim();
		String addr = q.getOrDefault("address", "").trim();
		int district = intParam(q, "district", -1);
		int id = intParam(q, "userAddressId", 0);
		if (consignee.isEmpty() || mobile.isEmpty() || addr.isEmpty() || district < 2342 || district > 2348) {
			return err(5002, "操作失败");
		}
		Address a;
		if (id == 0) {
			a = new Address();
			a.id = ++nextAddressId;
			u.addresses.add(a);
		} else {
			a = address(u, id);
			if (a == null) {
				return err(5002, "操作失败");
			}
		}
		a.consignee = consignee;
		a.mobile = mobile;
		a.address = addr;
		a.district = district;
		boolean hasDefault = false;
		for (Address o : u.addresses) {
			hasDefault |= o != a && o.status == 1;
		}
		if (intParam(q, "status", 0) == 1 || !hasDefault) {
			makeDefault(u, a);
		} else {
			a.status = 0;
		}
		return Json.obj("success", true, "addressId", a.id);
	}

	Map<String, Object> deleteAddress(User u, int id) {
		Address a = address(u, id);
		if (a == null) {
			return err(5003, "删除失败");
		}
		u.addresses.remove(a);
		if (a.status == 1 && !u.addresses.isEmpty()) {
			makeDefault(u, u.addresses.get(0));
		}
		return Json.obj("success", true);
	}

	Map<String, Object> setDefaultAddress(User u, int id) {
		Address a = address(u, id);
		if (a == null) {
			return err(5002, "操作失败");
		}
		makeDefault(u, a);
		return Json.obj("success", true);
	}

	// ------------------------------------------------------------------ orders

	Map<String, Object> orderJson(Order r) {
		List<Object> ps = new ArrayList<>();
		for (Object[] l : r.lines) {
			Map<String, Object> p = (Map<String, Object>) l[0];
			ps.add(Json.obj("productId", p.get("productId"), "productName", p.get("productName"),
					"productPrice", money((Long) l[2]), "productNumber", l[1], "productImg", p.get("productImg")));
		}
		Map<String, Object> m = Json.obj("orderId", r.id, "orderSn", r.sn, "orderStatus", r.orderStatus,
				"shippingStatus", r.shippingStatus, "payStatus", r.payStatus, "payType", r.payType,
				"createTime", r.createTime, "transportMoney", money(r.transportCents),
				"totalMoney", money(r.totalCents), "state", r.state(), "remark", r.remark,
				"consignee", r.consignee, "district", r.district, "mobile", r.mobile, "address", r.address,
				"sendTime", r.sendTime, "billAcount", r.billAcount, "hasRedPacket", r.share != null ? 1 : 0, "redPacketNum", redPacketNum(r),
				"isCreateRedPacket", r.canCreateRedPacket());
		if (r.share != null) {
			m.putAll(share(r.share));
			m.put("link", m.remove("url"));
		}
		m.put("products", ps);
		return m;
	}

	/** Packets left in the order's share batch, or the number a new batch would hold. */
	private int redPacketNum(Order r) {
		if (r.share != null) {
			return Math.max(0, r.share.limitNum - r.share.currentNum);
		}
		return r.canCreateRedPacket() ? sharePackets(r) : 0;
	}

	/** One packet per 50 yuan paid, 1 to 10. */
	private static int sharePackets(Order r) {
		return (int) Math.max(1, Math.min(10, r.totalCents / 5000));
	}

	private Order order(User u, String sn) {
		for (Order r : orders) {
			if (r.user == u && r.sn.equals(sn.trim())) {
				return r;
			}
		}
		return null;
	}

	private Order order(String sn) {
		for (Order r : orders) {
			if (r.sn.equals(sn.trim())) {
				return r;
			}
		}
		return null;
	}

	/** Newest first; maxId 0 = from the newest, else ids above maxId; minId = ids below minId. */
	List<Object> orderList(User u, Map<String, String> q, boolean byMin) {
		int state = intParam(q, "state", 0);
		int count = intParam(q, "count", 5);
		int maxId = intParam(q, "maxId", 0);
		int minId = intParam(q, "minId", Integer.MAX_VALUE);
		List<Order> l = new ArrayList<>();
		for (Order r : orders) {
			if (r.user == u && (state == 0 || r.state() == state)
					&& (byMin ? r.id < minId : r.id > maxId)) {
				l.add(r);
			}
		}
		l.sort(Comparator.comparingInt((Order r) -> r.id).reversed());
		List<Object> out = new ArrayList<>();
		for (Order r : l.subList(0, Math.min(l.size(), Math.max(0, count)))) {
			out.add(orderJson(r));
		}
		return out;
	}

	Map<String, Object> orderDetail(User u, String sn) {
		Order r = order(u, sn);
		if (r == null) {
			return err(4001, "订单不存在");
		}
		List<Object> logs = new ArrayList<>();
		for (Object[] l : r.logistics) {
			logs.add(Json.obj("orderSn", r.sn, "logisticsDesc", l[0], "createTime", l[1]));
		}
		return Json.obj("order", orderJson(r), "logistics", logs);
	}

	/** Checks products, stock, red packets, credits and the price, then books the order. */
	Map<String, Object> createOrder(User u, Map<String, String> q) {
		int payType = intParam(q, "payType", -1);
		String consignee = q.getOrDefault("consignee", "").trim();
		String mobile = q.getOrDefault("mobile", "").trim();
		String addr = q.getOrDefault("address", "").trim();
		if ((payType != 0 && payType != 1) || consignee.isEmpty() || mobile.isEmpty() || addr.isEmpty()) {
			return err(4006, "订单信息不完整");
		}
		String[] ids = q.getOrDefault("productIds", "").split(",");
		String[] nums = q.getOrDefault("productNums", "").split(",");
		Map<Integer, Integer> wanted = new LinkedHashMap<>();
		for (int k = 0; k < ids.length; k++) {
			if (ids[k].trim().isEmpty()) {
				continue;
			}
			if (!ids[k].trim().matches("\\d+") || k >= nums.length || !nums[k].trim().matches("\\d+")
					|| Integer.parseInt(nums[k].trim()) <= 0) {
				return err(4006, "订单信息不完整");
			}
			wanted.merge(Integer.parseInt(ids[k].trim()), Integer.parseInt(nums[k].trim()), Integer::sum);
		}
		if (wanted.isEmpty()) {
			return err(4006, "订单信息不完整");
		}
		Order r = new Order();
		int eligibleUnits = 0;
		for (Map.Entry<Integer, Integer> e : wanted.entrySet()) {
			Map<String, Object> p = productById.get(e.getKey());
			if (p == null || i(p.get("productStatus")) != 1) {
				return err(4002, (p == null ? "商品" + e.getKey() : p.get("productName")) + "已经下架");
			}
			if (e.getValue() > i(p.get("availableQuantity"))) {
				return err(4003, p.get("productName") + "超出库存");
			}
			if (i(p.get("salesPromotion")) != 1) {
				eligibleUnits += e.getValue();
			}
			r.lines.add(new Object[] { p, e.getValue(), cents(p.get("productPrice")) });
		}
		int creditUsed = intParam(q, "credit", 0);
		if (creditUsed < 0 || creditUsed > u.credit) {
			return err(6001, "积分不足");
		}
		String total = q.getOrDefault("totalMoney", "").trim().replace(',', '.');
		if (!total.matches("-?\\d+(\\.\\d+)?")) {
			return err(4005, "商品价格错误");
		}
		long submitted = Math.round(Double.parseDouble(total) * 100);
		priceOrder(r, 0);
		List<Packet> used = new ArrayList<>();
		// Packets listed in redpacketSn that totalMoney leaves out are not spent.
		if (Math.abs(submitted - r.totalCents) > 1) {
			Long discount = checkPackets(u, q.getOrDefault("redpacketSn", ""), wanted, eligibleUnits, used);
			if (discount != null) {
				priceOrder(r, discount);
			}
			// a total that counts packets which can't be used is a wrong price too
			if (discount == null || used.isEmpty() || Math.abs(submitted - r.totalCents) > 1) {
				return err(4005, "商品价格错误");
			}
		}
		long now = System.currentTimeMillis();
		r.id = ++nextOrderId;
		r.sn = fmt(now, "yyyyMMddHHmmss") + r.id;
		r.user = u;
		r.payType = payType;
		r.createTime = now;
		r.consignee = consignee;
		r.mobile = mobile;
		r.address = addr;
		r.district = intParam(q, "district", 0);
		r.remark = q.getOrDefault("remark", "");
		r.sendTime = q.getOrDefault("sendTime", "");
		r.billAcount = q.getOrDefault("billAcount", "");
		r.logistics.add(new Object[] { payType == 0 ? "订单已提交，等待发货" : "订单已提交，等待付款", now });
		for (Object[] l : r.lines) {
			Map<String, Object> p = (Map<String, Object>) l[0];
			p.put("availableQuantity", i(p.get("availableQuantity")) - (Integer) l[1]);
			p.put("productVolume", i(p.get("productVolume")) + (Integer) l[1]);
		}
		for (Packet p : used) {
			p.usedOrderSn = r.sn;
		}
		u.credit -= creditUsed;
		orders.add(r);
		earnCredits(r);
		System.out.println("[shop-server] order " + r.sn + " created for user " + u.id + ", total " + money(r.totalCents));
		return Json.obj("orderId", r.id, "orderSn", r.sn, "payType", r.payType, "totalMoney", money(r.totalCents),
				"transportMoney", money(r.transportCents));
	}

	/**
	 * Red packets: the user's own, unused and unexpired; at most one general packet, each specific
	 * packet on a unit of its (non-promotion) product, and no more packets than such units.
	 * Returns the discount in cents (packets added to used), or null when one can't be used.
	 */
	private Long checkPackets(User u, String sns, Map<Integer, Integer> wanted, int eligibleUnits, List<Packet> used) {
		Map<Integer, Integer> specificPerProduct = new HashMap<>();
		int general = 0;
		long discount = 0;
		for (String id : sns.split(",")) {
			if (id.trim().isEmpty()) {
				continue;
			}
			Packet p = null;
			for (Packet o : u.packets) {
				if (o.id.equals(id.trim())) {
					p = o;
				}
			}
			if (p == null || p.usedOrderSn != null || p.expireTime() < System.currentTimeMillis() || used.contains(p)) {
				return null;
			}
			if (p.batch.type == 0) {
				general++;
			} else {
				Integer target = null;
				for (Map.Entry<Integer, Integer> e : wanted.entrySet()) {
					int already = specificPerProduct.getOrDefault(e.getKey(), 0);
					if (target == null && ("," + p.batch.productIds + ",").contains("," + e.getKey() + ",")
							&& i(productById.get(e.getKey()).get("salesPromotion")) != 1 && already < e.getValue()) {
						target = e.getKey();
					}
				}
				if (target == null) {
					return null;
				}
				specificPerProduct.merge(target, 1, Integer::sum);
			}
			used.add(p);
			discount += p.batch.money * 100L;
		}
		if (general > 1 || used.size() > eligibleUnits) {
			return null;
		}
		return discount;
	}

	/** WeChat app-pay parameters for an unpaid WeChat order; payment itself never completes here. */
	Map<String, Object> wxPrepay(User u, String sn, String appId, String partnerId, String key) {
		Order r = order(u, sn);
		if (r == null) {
			return err(4001, "订单不存在");
		}
		if (r.payType != 1 || r.payStatus != 0) {
			return err(4007, "订单无需支付");
		}
		String nonce = hex(16);
		String timestamp = String.valueOf(System.currentTimeMillis() / 1000);
		// The prepay id is made up here from the current time and random hex. With WeChat Pay, the
		// merchant server gets it from WeChat's unified-order API, so WeChat itself holds no order
		// under this id.
		String prepayId = "wx" + fmt(System.currentTimeMillis(), "yyyyMMddHHmmss") + hex(8);
		String pkg = "Sign=WXPay";
		String toSign = "appid=" + appId + "&noncestr=" + nonce + "&package=" + pkg + "&partnerid=" + partnerId
				+ "&prepayid=" + prepayId + "&timestamp=" + timestamp + "&key=" + key;
		return Json.obj("appid", appId, "partnerid", partnerId, "prepayid", prepayId, "noncestr", nonce,
				"timestamp", timestamp, "package", pkg, "sign", md5(toSign).toUpperCase(), "orderSn", r.sn,
				"totalFee", r.totalCents);
	}

	/** Test hook: what WeChat's payment notification would do. */
	boolean markPaid(String sn) {
		Order r = order(sn);
		if (r == null || r.payType != 1 || r.payStatus != 0) {
			return false;
		}
		r.payStatus = 1;
		r.logistics.add(new Object[] { "微信支付成功，等待发货", System.currentTimeMillis() });
		return true;
	}

	private String hex(int bytes) {
		byte[] b = new byte[bytes];
		random.nextBytes(b);
		StringBuilder s = new StringBuilder();
		for (byte x : b) {
			s.append(String.format("%02x", x));
		}
		return s.toString();
	}

	private static String md5(String s) {
		try {
			byte[] d = java.security.MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8));
			StringBuilder b = new StringBuilder();
			for (byte x : d) {
				b.append(String.format("%02x", x));
			}
			return b.toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ credits

	Map<String, Object> creditList(User u, Map<String, String> q) {
		return Json.obj("list", page(u.creditRecords, q, 10));
	}

	// ------------------------------------------------------------------ red packets

	private static final String T = "yyyy-MM-dd HH:mm";

	/** 2 unused, 1 used, 3 expired; pageIndex is a 1-based offset (1, 11, 21, ...). */
	List<Object> packetList(User u, Map<String, String> q) {
		int state = intParam(q, "state", 2);
		long now = System.currentTimeMillis();
		List<Packet> l = new ArrayList<>();
		for (Packet p : u.packets) {
			int s = p.usedOrderSn != null ? 1 : p.expireTime() < now ? 3 : 2;
			if (s == state) {
				l.add(p);
			}
		}
		l.sort(Comparator.comparingLong((Packet p) -> p.getTime).reversed());
		int from = Math.min(l.size(), Math.max(0, intParam(q, "pageIndex", 1) - 1));
		int size = intParam(q, "pageSize", 10);
		List<Object> out = new ArrayList<>();
		for (Packet p : l.subList(from, Math.min(l.size(), from + size))) {
			out.add(packetJson(p));
		}
		return out;
	}

	private Map<String, Object> packetJson(Packet p) {
		Map<String, Object> m = Json.obj("id", p.id, "linkId", String.valueOf(p.batch.id), "resource", 1,
				"type", p.batch.type, "value", p.batch.money, "getTime", fmt(p.getTime, T),
				"expireTime", fmt(p.expireTime(), T));
		if (p.batch.type == 1) {
			m.put("productIds", p.batch.productIds);
			List<Object> ps = new ArrayList<>();
			for (Map<String, Object> pr : products(p.batch.productIds)) {
				ps.add(Json.obj("productId", pr.get("productId"), "productName", pr.get("productName"),
						"productPrice", pr.get("productPrice"), "productImg", pr.get("productImg"),
						"productVolume", pr.get("productVolume"), "availableQuantity", pr.get("availableQuantity")));
			}
			m.put("products", ps);
		}
		return m;
	}

	/** The user's unused, unexpired packets that fit the given products (promotion products excluded). */
	List<Object> usablePackets(User u, String productIds) {
		List<Integer> eligible = new ArrayList<>();
		for (Map<String, Object> p : products(productIds)) {
			if (i(p.get("salesPromotion")) != 1) {
				eligible.add(i(p.get("productId")));
			}
		}
		long now = System.currentTimeMillis();
		List<Object> out = new ArrayList<>();
		for (Packet p : u.packets) {
			if (p.usedOrderSn != null || p.expireTime() < now || eligible.isEmpty()) {
				continue;
			}
			boolean fits = p.batch.type == 0;
			for (int id : eligible) {
				fits |= ("," + p.batch.productIds + ",").contains("," + id + ",");
			}
			if (fits) {
				out.add(packetJson(p));
			}
		}
		return out;
	}

	/** Scan result: type 2 = product-specific, 1 = general (the scan screen's numbering). */
	private Map<String, Object> batchJson(Batch b, String platfrom) {
		return Json.obj("id", String.valueOf(b.id), "batch", b.batch, "code", b.code, "money", String.valueOf(b.money),
				"type", b.type == 1 ? 2 : 1, "productIds", b.productIds, "limitNum", String.valueOf(b.limitNum),
				"currentNum", String.valueOf(b.currentNum), "limitTime", String.valueOf(b.validDays),
				"activityLimitTime", fmt(b.end, T), "createTime", fmt(b.createTime, T), "platfrom", platfrom);
	}

	/** Grab one packet of the batch with this code. */
	Map<String, Object> grab(User u, String code, String platfrom) {
		Batch b = batchByCode(code.trim());
		if (b == null || !b.enabled) {
			return err(1601, "红包不可用");
		}
		if (u == null) {
			return err(3001, "尚未登录或登录失效");
		}
		long now = System.currentTimeMillis();
		if (now < b.start) {
			return err(1602, "红包未激活");
		}
		if (now > b.end) {
			return err(1604, "红包已过期");
		}
		for (Packet p : u.packets) {
			if (p.batch == b) {
				Map<String, Object> e = err(1605, "您已领取过");
				e.put("redpacket", batchJson(b, platfrom));
				return e;
			}
		}
		if (b.currentNum >= b.limitNum) {
			return err(1603, "红包已被抢空");
		}
		Packet p = new Packet();
		p.id = String.valueOf(++nextPacketId);
		p.batch = b;
		p.getTime = now;
		u.packets.add(p);
		b.currentNum++;
		return batchJson(b, platfrom);
	}

	private Map<String, Object> share(Batch b) {
		return Json.obj("title", "送你" + b.limitNum + "个啤酒红包", "description",
				"我刚在啤酒商城下单，送你" + b.money + "元红包，先到先得！", "thumbImage", BASE + "/img/redpacket/share.png",
				"url", BASE + "/red_packet/code/scan/" + b.code);
	}

	/** A new general batch shared by a completed, online-paid order. */
	Map<String, Object> generateShare(User u, String sn) {
		Order r = order(u, sn);
		if (r == null) {
			return err(1612, "生成红包链接失败");
		}
		if (r.share != null) {
			return err(1611, "该订单已经生成过红包");
		}
		if (!r.canCreateRedPacket()) {
			return err(1613, "该订单不符合生成红包条件");
		}
		Batch b = new Batch();
		b.id = ++nextBatchId;
		do {
			b.code = "RP" + hex(4).toUpperCase();
		} while (batchByCode(b.code) != null);
		b.batch = "B" + (2000 + b.id);
		b.type = 0;
		b.productIds = "";
		b.money = 5;
		b.limitNum = sharePackets(r);
		b.start = b.createTime = System.currentTimeMillis();
		b.end = b.start + 30 * DAY;
		b.validDays = 30;
		b.enabled = true;
		b.orderSn = r.sn;
		batches.add(b);
		r.share = b;
		return share(b);
	}
}
