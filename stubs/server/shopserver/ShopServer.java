// Stands in for the shop's HTTP server behind http://m.shop.example, http://m.store.example
// (version check, WeChat pre-order) and http://www.apkhost.example (update package). JDK only
// (com.sun.net.httpserver); listens on 127.0.0.1, port -Dshop.port (default 80), data from
// -Dshop.data (default stubs/server/shop-data.json). Start it with:
//   javac -d target/server $(find stubs/server -name '*.java') && java -cp target/server shopserver.ShopServer
package shopserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.ObjectName;

/**
 * Answers every request on one HttpServer context by routing on the path, with any trailing slash
 * removed, while holding the Shop's lock. Catalogue, file, account and red-packet scan paths come
 * first, and the remaining user, address, order, credit, red-packet and wx paths need a user found
 * through an in-memory JSESSIONID map. Test hooks read and alter the Shop, queue one canned reply
 * per path, or reload the data file. An instance that found the port taken has no Shop and
 * forwards each hook through a platform MBean registered under the port's name.
 */
public final class ShopServer {

	private static final String JSON = "application/json; charset=UTF-8";
	private static final String WX_APP_ID = "YOUR_WX_APP_ID"; // the app's PayReq.appId
	private static ShopServer running;

	private final int port;
	private final String dataFile;
	private volatile Shop shop; // null: another server (other class loader) already listens here
	private final HttpServer http;
	private final ObjectName hooks;
	private final Map<String, Integer> sessions = new HashMap<>(); // JSESSIONID -> userId
	private final Map<String, String> answers = new HashMap<>(); // path -> "status body" of its next reply
	private final SecureRandom random = new SecureRandom();

	/**
	 * Starts the server once per JVM, or returns the running one. If the port is already taken
	 * (a server started from another class loader, or another process), returns an instance whose
	 * test hooks reach the server started in this JVM, or answer null/false for another process.
	 */
	public static synchronized ShopServer ensureStarted() {
		if (running == null) {
			int port = Integer.getInteger("shop.port", 80);
			try {
				running = new ShopServer(port, System.getProperty("shop.data", "stubs/server/shop-data.json"), true);
			} catch (BindException e) {
				running = new ShopServer(port);
			} catch (Exception e) {
				throw new IllegalStateException("shop server failed to start: " + e, e);
			}
		}
		return running;
	}

	public static void main(String[] args) throws Exception {
		int port = Integer.getInteger("shop.port", 80);
		running = new ShopServer(port, System.getProperty("shop.data", "stubs/server/shop-data.json"), false);
		System.out.println("[shop-server] listening on http://127.0.0.1:" + port + " (version "
				+ System.getProperty("shop.version", "1.0.0") + ")");
	}

	/** daemon: the dispatcher thread inherits it, so a test JVM can still end on its own. */
	private ShopServer(int port, String dataFile, boolean daemon) throws Exception {
		this.port = port;
		this.dataFile = dataFile;
		this.shop = new Shop(Paths.get(dataFile));
		this.hooks = hooksName(port);
		this.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("shop.host", "127.0.0.1")), port), 0);
		http.createContext("/", this::handle);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "shop-server");
			t.setDaemon(true);
			return t;
		}));
		Thread starter = new Thread(http::start, "shop-server-start");
		starter.setDaemon(daemon);
		starter.start();
		starter.join();
		try {
			if (ManagementFactory.getPlatformMBeanServer().isRegistered(hooks)) {
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(hooks);
			}
			ManagementFactory.getPlatformMBeanServer().registerMBean(new Hooks(), hooks);
		} catch (Exception e) {
			System.out.println("[shop-server] test hooks not shared across class loaders: " + e);
		}
	}

	private ShopServer(int port) {
		this.port = port;
		this.dataFile = null;
		this.shop = null;
		this.http = null;
		this.hooks = hooksName(port);
	}

	private static ObjectName hooksName(int port) {
		try {
			return new ObjectName("shopserver:type=ShopServer,port=" + port);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	// ------------------------------------------------------------------ test hooks

	public int port() {
		return port;
	}

	/** The last verification code sent to this phone (registration, new phone or recovery), or null. */
	public String lastCode(String phone) {
		return (String) hook("lastCode", phone);
	}

	/** Makes the phone's current verification code stale, as if ten minutes had passed. */
	public void expireCode(String phone) {
		hook("expireCode", phone);
	}

	/** The new password that password recovery last sent to this phone or e-mail, or null. */
	public String lastSentPassword(String account) {
		return (String) hook("lastSentPassword", account);
	}

	/** Completes the WeChat payment of an unpaid WeChat order; false if it is not one. */
	public boolean markPaid(String orderSn) {
		return Boolean.TRUE.equals(hook("markPaid", orderSn));
	}

	/** The next request to this path gets this status and body, as from a failing server. */
	public void answerNext(String path, int status, String body) {
		hook("answerNext", path + " " + status + " " + body);
	}

	/** Reloads the data file and forgets every session, as after a restart. */
	public void reset() {
		hook("reset", "");
	}

	public synchronized void stop() {
		if (http != null) {
			http.stop(0);
			try {
				ManagementFactory.getPlatformMBeanServer().unregisterMBean(hooks);
			} catch (Exception e) {
				// not registered
			}
		}
		synchronized (ShopServer.class) {
			if (running == this) {
				running = null;
			}
		}
	}

	private Object hook(String op, String arg) {
		if (shop == null) {
			try {
				return ManagementFactory.getPlatformMBeanServer().invoke(hooks, op, new Object[] { arg },
						new String[] { String.class.getName() });
			} catch (Exception e) {
				return null; // the server on this port runs in another process
			}
		}
		synchronized (shop) {
			switch (op) {
			case "lastCode":
				Shop.Code c = shop.codes.get(arg);
				return c == null ? null : c.code;
			case "expireCode":
				Shop.Code s = shop.codes.get(arg);
				if (s != null) {
					s.time -= Shop.CODE_TTL + 1000;
				}
				return null;
			case "lastSentPassword":
				return shop.sentPasswords.get(arg);
			case "markPaid":
				return shop.markPaid(arg);
			case "answerNext":
				answers.put(arg.substring(0, arg.indexOf(' ')), arg.substring(arg.indexOf(' ') + 1));
				return null;
			case "reset":
				try {
					shop = new Shop(Paths.get(dataFile));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
				sessions.clear();
				answers.clear();
				return null;
			default:
				throw new IllegalArgumentException(op);
			}
		}
	}

	/** Lets an instance from another class loader of this JVM reach the hooks (JDK types only). */
	private final class Hooks implements DynamicMBean {
		@Override
		public Object invoke(String op, Object[] params, String[] signature) {
			return hook(op, (String) params[0]);
		}

		@Override
		public MBeanInfo getMBeanInfo() {
			MBeanParameterInfo[] p = { new MBeanParameterInfo("arg", String.class.getName(), "") };
			return new MBeanInfo(Hooks.class.getName(), "shop server test hooks", null, null,
					new MBeanOperationInfo[] {
							new MBeanOperationInfo("lastCode", "", p, String.class.getName(), MBeanOperationInfo.INFO),
							new MBeanOperationInfo("expireCode", "", p, "void", MBeanOperationInfo.ACTION),
							new MBeanOperationInfo("lastSentPassword", "", p, String.class.getName(), MBeanOperationInfo.INFO),
							new MBeanOperationInfo("markPaid", "", p, Boolean.class.getName(), MBeanOperationInfo.ACTION),
							new MBeanOperationInfo("answerNext", "", p, "void", MBeanOperationInfo.ACTION),
							new MBeanOperationInfo("reset", "", p, "void", MBeanOperationInfo.ACTION) },
					null);
		}

		@Override
		public Object getAttribute(String name) {
			return null;
		}

		@Override
		public void setAttribute(Attribute attribute) {
		}

		@Override
		public AttributeList getAttributes(String[] names) {
			return new AttributeList();
		}

		@Override
		public AttributeList setAttributes(AttributeList attributes) {
			return new AttributeList();
		}
	}

	// ------------------------------------------------------------------ HTTP

	private static final class Reply {
		int status = 200;
		String type = JSON;
		byte[] body;
		String cookie;
	}

	private static Reply json(Object o) {
		Reply r = new Reply();
		r.body = Json.write(o).getBytes(StandardCharsets.UTF_8);
		return r;
	}

	private void handle(HttpExchange ex) throws IOException {
		Reply r;
		try {
			String method = ex.getRequestMethod();
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = new HashMap<>();
			decodeForm(ex.getRequestURI().getRawQuery(), q);
			if (method.equals("POST")) {
				decodeForm(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1), q);
			}
			synchronized (shop) {
				r = route(method, path, q, session(ex));
			}
		} catch (Exception e) {
			e.printStackTrace();
			r = json(Shop.err(500, "server failure: " + e));
			r.status = 500;
		}
		ex.getResponseHeaders().set("Content-Type", r.type);
		if (r.cookie != null) {
			ex.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + r.cookie + "; Path=/");
		}
		ex.sendResponseHeaders(r.status, r.body.length == 0 ? -1 : r.body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(r.body);
		}
	}

	/** The user named by the JSESSIONID cookie, or null. */
	private Shop.User session(HttpExchange ex) {
		List<String> headers = ex.getRequestHeaders().get("Cookie");
		if (headers != null) {
			for (String h : headers) {
				for (String c : h.split(";")) {
					String[] kv = c.trim().split("=", 2);
					if (kv.length == 2 && kv[0].equals("JSESSIONID") && sessions.containsKey(kv[1])) {
						return shop.user(sessions.get(kv[1]));
					}
				}
			}
		}
		return null;
	}

	private Reply login(Shop.User u) {
		byte[] b = new byte[16];
		random.nextBytes(b);
		StringBuilder sid = new StringBuilder();
		for (byte x : b) {
			sid.append(String.format("%02X", x));
		}
		sessions.put(sid.toString(), u.id);
		Reply r = json(shop.userJson(u));
		r.cookie = sid.toString();
		return r;
	}

	/**
	 * Decodes a=b&c=d: %XX sequences are UTF-8, '+' is a space; characters the client sent
	 * unencoded arrive as single bytes (ISO-8859-1) and are taken as bytes of UTF-8 too.
	 */
	static void decodeForm(String raw, Map<String, String> into) {
		if (raw == null || raw.isEmpty()) {
			return;
		}
		for (String pair : raw.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			into.put(decode(k), decode(v));
		}
	}

	private static String decode(String s) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int k = 0; k < s.length(); k++) {
			char c = s.charAt(k);
			if (c == '+') {
				out.write(' ');
			} else if (c == '%' && k + 2 < s.length() && isHex(s.charAt(k + 1)) && isHex(s.charAt(k + 2))) {
				out.write(Integer.parseInt(s.substring(k + 1, k + 3), 16));
				k += 2;
			} else if (c <= 0xFF) {
				out.write(c);
			} else {
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	private static final Map<String, Object> NOT_LOGGED_IN = Shop.err(3001, "尚未登录或登录失效");

	private Reply route(String method, String path, Map<String, String> q, Shop.User u) {
		String p = path.endsWith("/") && path.length() > 1 ? path.substring(0, path.length() - 1) : path;
		String answer = answers.remove(p);
		if (answer != null) {
			Reply r = new Reply();
			r.status = Integer.parseInt(answer.substring(0, 3));
			r.body = answer.substring(4).getBytes(StandardCharsets.UTF_8);
			return r;
		}
		// Catalogue and files: no login.
		switch (p) {
		case "/version": { // -Dshop.version= (empty): the reply has no version
			String version = System.getProperty("shop.version", "1.0.0");
			return json(version.isEmpty() ? Json.obj() : Json.obj("version", version));
		}
		case "/download/android":
			Reply apk = new Reply();
			apk.type = "application/vnd.android.package-archive";
			apk.body = "This is not an Android package: plain bytes from the stand-in shop server.\n"
					.getBytes(StandardCharsets.US_ASCII);
			return apk;
		case "/slider":
			return json(shop.sliders());
		case "/get_plate":
			return json(shop.plates());
		case "/attr/list":
			return json(shop.categories());
		case "/product/listByCondition":
			return json(shop.listByCondition(q));
		case "/product/listDayBeerByPage":
			return json(shop.todayBeers(q));
		case "/cart/get_products":
			return json(shop.products(q.getOrDefault("ids", "")));
		case "/user/login_by_ajax": {
			Shop.User who = shop.login(q.getOrDefault("account", ""), q.getOrDefault("pass", ""));
			return who == null ? json(Shop.err(3002, "用户名或密码错误")) : login(who);
		}
		case "/user/reg_by_mobile":
		case "/user/reg_by_email": {
			Object o = p.endsWith("mobile")
					? shop.registerByMobile(q.getOrDefault("tel", "").trim(), q.getOrDefault("pass", ""),
							q.getOrDefault("verification", ""))
					: shop.registerByEmail(q.getOrDefault("mail", "").trim(), q.getOrDefault("pass", ""));
			return o instanceof Shop.User ? login((Shop.User) o) : json(o);
		}
		case "/user/verification_code":
			return json(shop.sendCode(q.getOrDefault("tel", "").trim()));
		case "/user/verificationCode":
			return json(shop.sendRecoveryCode(q.getOrDefault("tel", "").trim()));
		case "/user/mobilPassRecovery":
			return json(shop.recoverByMobile(q.getOrDefault("tel", ""), q.getOrDefault("verification", "")));
		case "/user/emailPassRecovery":
			return json(shop.recoverByEmail(q.getOrDefault("email", "")));
		default:
			break;
		}
		if (p.startsWith("/img/")) {
			Reply img = new Reply();
			img.type = "image/png";
			img.body = png(p);
			return img;
		}
		if (p.startsWith("/product/detail/")) {
			String id = p.substring("/product/detail/".length());
			Map<String, Object> prod = id.matches("\\d{1,9}") ? shop.product(Integer.parseInt(id)) : null;
			if (prod == null) {
				Reply r = json(Shop.err(404, "商品不存在"));
				r.status = 404;
				return r;
			}
			return json(prod);
		}
		if ((p.equals("/order/create") || p.equals("/wx/pay/app_request")) && !method.equals("POST")) {
			Reply r = json(Shop.err(405, "POST only"));
			r.status = 405;
			return r;
		}
		// Red-packet scan: the batch check comes before the login check.
		if (p.startsWith("/red_packet/code/") && !p.equals("/red_packet/code/list")
				&& !p.equals("/red_packet/code/get_red_packet")) {
			String code = p.substring("/red_packet/code/".length());
			if (code.startsWith("scan/")) {
				code = code.substring("scan/".length());
			}
			return json(shop.grab(u, code, q.getOrDefault("platfrom", "")));
		}
		// Everything below needs a session.
		if (u == null) {
			if (p.equals("/credit/totalCredit") || p.startsWith("/user/") || p.startsWith("/address/")
					|| p.startsWith("/order/") || p.startsWith("/credit/") || p.startsWith("/red_packet/")
					|| p.startsWith("/wx/")) {
				return json(NOT_LOGGED_IN);
			}
			return notFound();
		}
		switch (p) {
		case "/user/person":
			return json(shop.userJson(u));
		case "/user/update_user_message":
			return json(shop.updateUser(u, q));
		case "/address/get_address_list":
			return json(shop.addressList(u));
		case "/address/get_default_address":
			return json(shop.defaultAddress(u));
		case "/address/update_by_id":
			return json(shop.updateAddress(u, q));
		case "/address/delete_by_id":
			return json(shop.deleteAddress(u, Shop.intParam(q, "addressId", 0)));
		case "/address/set_default_address":
			return json(shop.setDefaultAddress(u, Shop.intParam(q, "userAddressId", 0)));
		case "/order/create":
			return json(shop.createOrder(u, q));
		case "/order/list_by_maxid":
			return json(shop.orderList(u, q, false));
		case "/order/list_by_minid":
			return json(shop.orderList(u, q, true));
		case "/order/get_detail":
			return json(shop.orderDetail(u, q.getOrDefault("orderSn", "")));
		case "/credit/totalCredit":
			Reply t = new Reply();
			t.type = "text/plain; charset=UTF-8";
			t.body = String.valueOf(u.credit).getBytes(StandardCharsets.UTF_8);
			return t;
		case "/credit/list":
			return json(shop.creditList(u, q));
		case "/red_packet/code/list":
			return json(shop.packetList(u, q));
		case "/red_packet/code/get_red_packet":
			return json(shop.usablePackets(u, q.getOrDefault("productIds", "")));
		case "/red_packet/link/app_generate":
			return json(shop.generateShare(u, q.getOrDefault("orderSn", "")));
		case "/wx/pay/app_request":
			return json(shop.wxPrepay(u, q.getOrDefault("orderSn", ""), WX_APP_ID,
					System.getProperty("shop.wxPartnerId", "1900000109"),
					System.getProperty("shop.wxKey", "stand-in-wechat-pay-key-32bytes!")));
		default:
			return notFound();
		}
	}

	private static Reply notFound() {
		Reply r = json(Shop.err(404, "not found"));
		r.status = 404;
		return r;
	}

	/** A small plain PNG (48x48, one colour taken from the path), for any /img/ path. */
	static byte[] png(String path) {
		int w = 48, h = 48;
		int rgb = path.hashCode() & 0x7F7F7F | 0x404040;
		byte[] raw = new byte[h * (1 + w * 3)];
		for (int y = 0; y < h; y++) {
			int row = y * (1 + w * 3);
			raw[row] = 0; // filter: none
			for (int x = 0; x < w; x++) {
				raw[row + 1 + x * 3] = (byte) (rgb >> 16);
				raw[row + 2 + x * 3] = (byte) (rgb >> 8);
				raw[row + 3 + x * 3] = (byte) rgb;
			}
		}
		Deflater d = new Deflater();
		d.setInput(raw);
		d.finish();
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		while (!d.finished()) {
			z.write(buf, 0, d.deflate(buf));
		}
		d.end();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.writeBytes(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n' });
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put((byte) 8).put((byte) 2)
				.put((byte) 0).put((byte) 0).put((byte) 0).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return out.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream out, String type, byte[] data) {
		byte[] t = type.getBytes(StandardCharsets.US_ASCII);
		CRC32 crc = new CRC32();
		crc.update(t);
		crc.update(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt(data.length).array());
		out.writeBytes(t);
		out.writeBytes(data);
		out.writeBytes(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}
}
