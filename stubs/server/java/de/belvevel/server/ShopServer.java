// Stand-in for the shop's HTTP server, used by the tests and the start command; data in /shop.json.
package de.belvevel.server;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.*;
import java.util.concurrent.*;
import java.util.regex.*;
import java.util.zip.GZIPInputStream;

public class ShopServer {

	public static final class Upload {
		public final String product, userName, caption, account;
		public final byte[] image;

		Upload(String product, String userName, String caption, String account, byte[] image) {
			this.product = product;
			this.userName = userName;
			this.caption = caption;
			this.account = account;
			this.image = image;
		}
	}

	private static final class Account {
		String user, password, name;
		int basketCount;
	}

	private static final class Data {
		int guestBasketCount;
		List<Account> accounts;
		JsonArray navigation;
	}

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final Pattern PART_NAME = Pattern.compile("[;\\s]name=\"([^\"]*)\"");
	private static ShopServer instance;

	private volatile Data data;
	private final Map<String, String> sessions = new ConcurrentHashMap<>(); // id -> user, "" for a guest
	private final List<Map<String, String>> subscriptions = new CopyOnWriteArrayList<>();
	private final List<Upload> uploads = new CopyOnWriteArrayList<>();
	private final List<String> beacons = new CopyOnWriteArrayList<>();
	private HttpServer http;
	private ExecutorService pool;

	private ShopServer() {
		reset();
	}

	public static synchronized ShopServer start() {
		if (instance == null) instance = new ShopServer();
		if (instance.http == null) {
			try {
				instance.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 80), 0);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			instance.pool = Executors.newFixedThreadPool(4, r -> {
				Thread t = new Thread(r, "shop-server");
				t.setDaemon(true);
				return t;
			});
			instance.http.setExecutor(instance.pool);
			instance.http.createContext("/", instance::handle);
			instance.http.start();
		}
		return instance;
	}

	/** The app's base URL for this server: scheme and host only, as the app keeps them. */
	public String url() {
		return "http://localhost";
	}

	public void stop() {
		synchronized (ShopServer.class) {
			if (http == null) return;
			http.stop(0);
			pool.shutdownNow();
			http = null;
		}
	}

	public void reset() {
		try (InputStreamReader in = new InputStreamReader(ShopServer.class.getResourceAsStream("/shop.json"), UTF_8)) {
			data = GSON.fromJson(in, Data.class);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		sessions.clear();
		subscriptions.clear();
		uploads.clear();
		beacons.clear();
	}

	public List<Map<String, String>> subscriptions() {
		return List.copyOf(subscriptions);
	}

	public List<Upload> uploads() {
		return List.copyOf(uploads);
	}

	public List<String> beacons() {
		return List.copyOf(beacons);
	}

	private void handle(HttpExchange x) throws IOException {
		try {
			byte[] body = x.getRequestBody().readAllBytes();
			String session = session(x), method = x.getRequestMethod(), path = x.getRequestURI().getPath();
			Map<String, String> query = params(x.getRequestURI().getRawQuery());
			if (path.equals("/api/launcher")) {
				launcher(x, session, query);
			} else if (path.equals("/api/photoupload") && method.equals("POST")) {
				upload(x, session, query.get("product"), body);
			} else if (path.equals("/account/login") && method.equals("POST")) {
				Map<String, String> form = params(new String(body, UTF_8));
				if (login(session, form.get("user"), form.get("password"))) {
					x.getResponseHeaders().set("Location", "/account");
					send(x, 302, "text/html; charset=UTF-8", "");
				} else {
					page(x, 401, "Accesso negato", "Utente o password errati.");
				}
			} else if (path.equals("/account/logout") && method.equals("GET")) {
				sessions.put(session, "");
				page(x, 200, "Arrivederci", "Sei uscito.");
			} else if (path.equals("/") && method.equals("POST")) {
				boolean gzip = "gzip".equalsIgnoreCase(x.getRequestHeaders().getFirst("Content-Encoding"));
				beacons.add(new String(gzip ? new GZIPInputStream(new ByteArrayInputStream(body)).readAllBytes() : body, UTF_8));
				send(x, 200, "text/plain; charset=UTF-8", "OK");
			} else if (path.equals("/") && method.equals("GET")) {
				page(x, 200, "Belvevel", "Benvenuto nel negozio.");
			} else {
				page(x, 404, "Non trovato", path);
			}
		} catch (Exception e) {
			send(x, 500, "text/plain; charset=UTF-8", String.valueOf(e));
		}
	}

	private void launcher(HttpExchange x, String session, Map<String, String> q) throws IOException {
		String service = String.valueOf(q.get("service"));
		if (service.equals("SUBSCRIPTION")) {
			Map<String, String> s = new LinkedHashMap<>();
			for (String key : List.of("userEmail", "deviceTokenNew", "deviceTokenOld")) s.put(key, q.get(key));
			subscriptions.add(Collections.unmodifiableMap(s));
			json(x, 200, map("status", status(0, null)));
		} else if (!service.equals("SESSION")) {
			json(x, 400, map("status", status(3, "Servizio sconosciuto: " + service)));
		} else if (q.get("user") != null && !login(session, q.get("user"), q.get("password"))) {
			json(x, 200, map("status", status(1, "Utente o password errati")));
		} else {
			Data d = data;
			Account a = account(sessions.get(session));
			Map<String, Object> user = map("basketCount", a == null ? d.guestBasketCount : a.basketCount,
				"welcomeMessage", a == null ? null : "Ciao " + a.name);
			json(x, 200, map("status", status(0, null), "result", map("navigation", d.navigation, "userStatus", user,
				"loginUrl", "/account/login", "logoutURL", "/account/logout", "basketUrl", "/checkout/overview",
				"orderHistoryUrl", "/account/orders", "apiScanURL", "/api/scan?ean=")));
		}
	}

	private void upload(HttpExchange x, String session, String product, byte[] body) throws IOException {
		Map<String, String> parts = new HashMap<>(); // name -> content, its bytes as ISO-8859-1 characters
		String type = String.valueOf(x.getRequestHeaders().getFirst("Content-Type"));
		String boundary = "--" + type.replaceAll("^.*boundary=\"?([^\";]*).*$", "$1");
		for (String part : new String(body, ISO_8859_1).split(Pattern.quote(boundary))) {
			int end = part.indexOf("\r\n\r\n");
			Matcher name = PART_NAME.matcher(part.substring(0, Math.max(end, 0)));
			if (!name.find()) continue;
			String content = part.substring(end + 4);
			parts.put(name.group(1), content.endsWith("\r\n") ? content.substring(0, content.length() - 2) : content);
		}
		byte[] image = parts.getOrDefault("image", "").getBytes(ISO_8859_1);
		String caption = utf8(parts.get("caption")), user = sessions.getOrDefault(session, "");
		if (image.length == 0 || caption == null || caption.isBlank()) {
			json(x, 400, map("status", status(2, "Immagine o didascalia mancante")));
			return;
		}
		uploads.add(new Upload(product, utf8(parts.get("userName")), caption, user.isEmpty() ? null : user, image));
		json(x, 200, map("status", status(0, null)));
	}

	/** Logs the session in when user and password are right, else makes it a guest. */
	private boolean login(String session, String user, String password) {
		Account a = account(user);
		boolean ok = a != null && a.password.equals(password);
		sessions.put(session, ok ? a.user : "");
		return ok;
	}

	private Account account(String user) {
		for (Account a : data.accounts) if (a.user.equals(user)) return a;
		return null;
	}

	/** The session of the request's JSESSIONID cookie, a new one (with its cookie set) if it has none known. */
	private String session(HttpExchange x) {
		for (String header : x.getRequestHeaders().getOrDefault("Cookie", List.of())) {
			for (String cookie : header.split(";")) {
				String c = cookie.trim();
				if (c.startsWith("JSESSIONID=") && sessions.containsKey(c.substring(11))) return c.substring(11);
			}
		}
		String id = UUID.randomUUID().toString().replace("-", "").toUpperCase();
		sessions.put(id, "");
		x.getResponseHeaders().add("Set-Cookie", "JSESSIONID=" + id + "; Path=/");
		return id;
	}

	private static Map<String, String> params(String s) {
		Map<String, String> m = new HashMap<>();
		for (String p : s == null ? new String[0] : s.split("&")) {
			String[] kv = p.split("=", 2);
			if (!p.isEmpty()) m.put(URLDecoder.decode(kv[0], UTF_8), kv.length < 2 ? "" : URLDecoder.decode(kv[1], UTF_8));
		}
		return m;
	}

	private static String utf8(String isoLatin1) {
		return isoLatin1 == null ? null : new String(isoLatin1.getBytes(ISO_8859_1), UTF_8);
	}

	private static Map<String, Object> map(Object... keysAndValues) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
		return m;
	}

	private static Map<String, Object> status(int errorCode, String message) {
		return map("errorCode", errorCode, "message", message);
	}

	private static void json(HttpExchange x, int code, Object answer) throws IOException {
		send(x, code, "application/json; charset=UTF-8", GSON.toJson(answer));
	}

	private static void page(HttpExchange x, int code, String title, String text) throws IOException {
		send(x, code, "text/html; charset=UTF-8", String.format("<!DOCTYPE html><html><head><meta charset=\"UTF-8\">"
			+ "<title>%1$s</title></head><body><h1>%1$s</h1><p>%2$s</p></body></html>", title, text.replace("<", "&lt;")));
	}

	private static void send(HttpExchange x, int code, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
		x.getResponseBody().write(bytes);
		x.close();
	}
}
