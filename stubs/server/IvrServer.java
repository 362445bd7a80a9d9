// Stand-in for the content service's server, which no registry serves: answers every request of the
// app's HttpManager from the rows of data.tsv and per-user state kept in memory. Sign-in
// (getAuthentication) accepts any well-formed phone number; billing (getPay) is not rebuilt and
// answers unpaid unless a test sets payAnswer. Start alone: java -cp target/classes server.IvrServer PORT
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import javax.crypto.Cipher;

/**
 * Loads data.tsv into named tables, where each line's first field names the table and the rest are
 * name=value pairs, makes an RSA key pair and serves every path on the loopback address. Paths
 * under /audio/ get a short silent WAV; every other request has its form body parsed and is
 * dispatched on cmd by answer, under the server's lock. answer keeps per-phone User state
 * (collection, purchases, messages already sent, behaviour and feedback logs, profile info) and
 * builds a JSON object with status, msg, an optional result and the monthly flag. Item rows pass
 * through view, which copies each row, points voiceurl back at this server's /audio/ path and
 * rewrites flag from the user's purchases and the end of the free period. List commands are cut by
 * page from the 1-based page and size parameters. getPay relies on the public key that getKey
 * returns, since each order is RSA-decrypted with this instance's private key, parsed as a form
 * and settled by pay according to payAnswer and payCode.
 */
public class IvrServer {

	/** Billing: 0 pays; 800003 asks for payCode before it pays; any other status answers unpaid. */
	public volatile int payAnswer = 800001;
	public volatile String payCode;

	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	private final Map<String, User> users = new HashMap<>();
	private final KeyPair keys;
	private final HttpServer http;

	public static class User {
		public final Set<String> collection = new LinkedHashSet<>();
		/** "4:songId", "2:albumId" or "100" (monthly). */
		public final Set<String> purchases = new LinkedHashSet<>();
		public final Set<String> messagesHad = new LinkedHashSet<>();
		public final List<String> behaviours = new ArrayList<>();
		public final List<String> feedback = new ArrayList<>();
		public final Map<String, String> info = new LinkedHashMap<>();
	}

	public static void main(String[] args) throws Exception {
		System.out.println("IvrServer on port " + new IvrServer(Integer.parseInt(args[0])).getPort());
	}

	/** Port 0 takes a free port. */
	public IvrServer(int port) throws Exception {
		for (String line : Files.readAllLines(Paths.get("stubs/server/data.tsv"))) {
			String[] fields = line.split("\t");
			Map<String, String> row = new LinkedHashMap<>();
			for (int i = 1; i < fields.length; i++)
				row.put(fields[i].substring(0, fields[i].indexOf('=')), fields[i].substring(fields[i].indexOf('=') + 1));
			tables.computeIfAbsent(fields[0], t -> new ArrayList<>()).add(row);
		}
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void stop() {
		http.stop(0);
	}

	public synchronized User user(String phone) {
		return users.computeIfAbsent(String.valueOf(phone), p -> new User());
	}

	private void handle(HttpExchange ex) {
		try {
			byte[] body;
			if (ex.getRequestURI().getPath().startsWith("/audio/")) {
				body = silentWav();
			} else {
				Map<String, String> params = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
				synchronized (this) {
					body = json(answer(params, ex.getRequestHeaders().getFirst("Host"))).getBytes(StandardCharsets.UTF_8);
				}
			}
			ex.sendResponseHeaders(200, body.length);
			OutputStream out = ex.getResponseBody();
			out.write(body);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
			ex.close();
		}
	}

	private Map<String, Object> answer(Map<String, String> p, String host) throws Exception {
		User u = user(p.get("phone"));
		Map<String, Object> a = new LinkedHashMap<>();
		a.put("status", 0);
		a.put("msg", "");
		Object r = null;
		String type = p.get("type");
		switch (p.get("cmd")) {
		case "getAdList": r = rows("ad", "place", "home"); break;
		case "getSpecialAdList": r = rows("ad", "place", "special"); break;
		case "getHomeMainList": r = page(items(u, host, "type", "4"), p); break;
		case "getMagazineList": r = page(rows("magazine"), p); break;
		case "getMagazineDetail": r = first(rows("magazine", "id", p.get("id"))); break;
		case "getCategoryList": r = rows("category"); break;
		case "getOneCategoryList": r = page(items(u, host, "category", p.get("category"), "type", type), p); break;
		case "getRecordList": r = page(items(u, host, "albumid", p.get("albumid")), p); break;
		case "getCPList": r = page(rows("cp", "category", p.get("category")), p); break;
		case "getMediaList": r = page(items(u, host, "cp", p.get("cp"), "type", type), p); break;
		case "getSpecialList": r = page(rows("special"), p); break;
		case "getSpecialDetail": r = page(items(u, host, "special", p.get("special")), p); break;
		case "getRadioList": r = page(rows("radio"), p); break;
		case "getRadioDetail": r = rows("program", "radio", p.get("radio"), "day", p.get("day")); break;
		case "getHotTags": r = rows("hotword"); break;
		case "getSPInfo": r = first(rows("sp")); break;
		case "searchList": {
			List<Map<String, String>> found = new ArrayList<>();
			for (Map<String, String> item : items(u, host, "type", "0".equals(type) ? null : type))
				if (item.get("name").contains(p.get("key")))
					found.add(item);
			r = page(found, p);
			break;
		}
		case "getFreeList": {
			List<Map<String, String>> free = new ArrayList<>();
			for (Map<String, String> item : items(u, host, "type", type))
				if ("2".equals(item.get("flag")) || "3".equals(item.get("flag")))
					free.add(item);
			r = page(free, p);
			break;
		}
		case "getMediaDetail":
		case "getNumUpdate": {
			Map<String, String> item = item(p.get("id"));
			if (item == null) {
				a.put("status", 9004);
				a.put("msg", "数据异常");
				break;
			}
			if ("getNumUpdate".equals(p.get("cmd"))) {
				item.put("playcount", String.valueOf(Integer.parseInt(item.getOrDefault("playcount", "0")) + 1));
				if ("2".equals(type) && item.get("albumid") != null)
					item = item(item.get("albumid"));
			}
			r = view(item, u, host);
			break;
		}
		case "getUserCollection": {
			List<Map<String, String>> collected = new ArrayList<>();
			for (Map<String, String> item : items(u, host, "type", type))
				if (u.collection.contains(item.get("id")))
					collected.add(item);
			r = page(collected, p);
			break;
		}
		case "submitCollection":
			if ("1".equals(p.get("flag")))
				u.collection.add(p.get("id"));
			else
				u.collection.remove(p.get("id"));
			break;
		case "saveBehaviour": u.behaviours.add(p.get("list")); break;
		case "SubmitFeedBack": u.feedback.add(p.get("list")); break;
		case "getUserModify":
			u.info.put("phone", p.get("phone"));
			u.info.put("nickname", p.get("nickname"));
			r = u.info;
			break;
		case "getMessagePush": {
			List<Map<String, String>> fresh = new ArrayList<>();
			for (Map<String, String> message : rows("message"))
				if (u.messagesHad.add(message.get("id")))
					fresh.add(message);
			r = fresh;
			break;
		}
		case "getUserPurchased":
		case "getAllUserPurchased": {
			List<Map<String, String>> bought = new ArrayList<>();
			for (String key : u.purchases) {
				String[] k = key.split(":");
				if ("0".equals(type) || k[0].equals(type))
					bought.add(k.length > 1 ? view(item(k[1]), u, host) : Map.of("type", k[0]));
			}
			r = "getUserPurchased".equals(p.get("cmd")) ? page(bought, p) : bought;
			break;
		}
		case "getAuthentication":
			if (!p.get("phone").matches("\\d{11}")) {
				a.put("status", 9005);
				a.put("msg", "手机号码格式不正确");
			}
			break;
		case "getKey": r = Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()); break;
		case "getPay": {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keys.getPrivate());
			r = pay(u, parse(new String(cipher.doFinal(Base64.getDecoder().decode(p.get("order"))), StandardCharsets.UTF_8)), a);
			break;
		}
		default:
			a.put("status", 9004);
			a.put("msg", "unknown request");
		}
		if (r != null)
			a.put("result", r);
		a.put("monthly", u.purchases.contains("100") ? "1" : "0");
		return a;
	}

	/** Sets the answer's status and message; returns the confirmation-code prompt, if one is asked. */
	private String pay(User u, Map<String, String> order, Map<String, Object> a) {
		String payType = order.get("paytype");
		String key = "100".equals(payType) ? "100" : payType + ":" + order.get("id");
		if (!"100".equals(payType) && item(order.get("id")) == null) {
			a.put("status", 9004);
			a.put("msg", "数据异常");
		} else if (u.purchases.contains(key)) {
			a.put("status", 800015);
			a.put("msg", "已购买");
		} else if (payAnswer == 800003 && !Objects.equals(payCode, order.get("captcha"))) {
			a.put("status", 800003);
			a.put("msg", "需要验证码");
			return "请输入短信验证码";
		} else if (payAnswer != 0 && payAnswer != 800003) {
			a.put("status", payAnswer);
			a.put("msg", "未支付：计费服务未确认");
		} else {
			u.purchases.add(key);
			a.put("msg", "支付成功");
		}
		return null;
	}

	/** The rows of a table whose fields equal the given names and values; a null value matches all. */
	private List<Map<String, String>> rows(String table, String... filter) {
		List<Map<String, String>> out = new ArrayList<>();
		next: for (Map<String, String> row : tables.getOrDefault(table, List.of())) {
			for (int i = 0; i < filter.length; i += 2)
				if (filter[i + 1] != null && !filter[i + 1].equals(row.get(filter[i])))
					continue next;
			out.add(row);
		}
		return out;
	}

	private Map<String, String> item(String id) {
		return id == null ? null : first(rows("item", "id", id));
	}

	private List<Map<String, String>> items(User u, String host, String... filter) {
		List<Map<String, String>> out = new ArrayList<>();
		for (Map<String, String> item : rows("item", filter))
			out.add(view(item, u, host));
		return out;
	}

	/** The item as this user sees it: what was bought is free ("3"), an ended limit-free is charged ("4"). */
	private Map<String, String> view(Map<String, String> item, User u, String host) {
		Map<String, String> v = new LinkedHashMap<>(item);
		String album = "2".equals(item.get("type")) ? item.get("id") : item.get("albumid");
		v.put("voiceurl", "http://" + host + "/audio/" + item.get("id"));
		if (u.purchases.contains("100") || u.purchases.contains("2:" + album)) {
			v.put("flag", "3");
			v.put("albumflag", "3");
		} else if (u.purchases.contains("4:" + item.get("id"))) {
			v.put("flag", "3");
		} else if ("2".equals(item.get("flag")) && LocalDate.now().toString().compareTo(item.get("freeend")) > 0) {
			v.put("flag", "4");
		}
		return v;
	}

	private static <T> T first(List<T> list) {
		return list.isEmpty() ? null : list.get(0);
	}

	private static <T> List<T> page(List<T> list, Map<String, String> p) {
		int size = Integer.parseInt(p.get("size"));
		int from = Math.min((Integer.parseInt(p.get("page")) - 1) * size, list.size());
		return list.subList(from, Math.min(from + size, list.size()));
	}

	private static Map<String, String> parse(String form) throws Exception {
		Map<String, String> map = new HashMap<>();
		for (String pair : form.split("&"))
			if (pair.contains("="))
				map.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		return map;
	}

	private static String json(Object o) {
		StringBuilder sb = new StringBuilder();
		if (o instanceof Map) {
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				sb.append(sb.length() == 0 ? "{" : ",").append(json(e.getKey())).append(':').append(json(e.getValue()));
			return sb.length() == 0 ? "{}" : sb.append('}').toString();
		}
		if (o instanceof Collection) {
			for (Object e : (Collection<?>) o)
				sb.append(sb.length() == 0 ? "[" : ",").append(json(e));
			return sb.length() == 0 ? "[]" : sb.append(']').toString();
		}
		if (o instanceof Number)
			return o.toString();
		for (char c : String.valueOf(o).toCharArray())
			sb.append(c == '"' || c == '\\' ? "\\" + c : c < 0x20 ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return "\"" + sb + "\"";
	}

	/** A tenth of a second of silence: 8 kHz, 8-bit mono PCM in a WAV file. */
	private static byte[] silentWav() {
		ByteBuffer b = ByteBuffer.allocate(44 + 800).order(ByteOrder.LITTLE_ENDIAN);
		b.put("RIFF".getBytes()).putInt(36 + 800).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(800);
		while (b.hasRemaining())
			b.put((byte) 0x80);
		return b.array();
	}
}
