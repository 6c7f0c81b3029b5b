// Stands in for the app's server: HTTP on the JDK's com.sun.net.httpserver, run alone (main) or in-process (start).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Every action is a POST to base + action (an int code or a name) with the form field data=json,
 * or a multipart POST with the field data plus files; GET base + "files/name" serves uploads.
 */
public class AppServer {

	private static HttpServer http;
	private static String base;
	private static Store store;

	/** Starts alone: java server.AppServer [port] (18080 by default, the port Url.URL names). */
	public static void main(String[] args) throws Exception {
		start(args.length > 0 ? Integer.parseInt(args[0]) : 18080, false);
		System.out.println("[server] listening at " + base);
	}

	/** Starts once (per class loader) on a free port and returns the base URL to put in Url.URL. */
	public static synchronized String start() throws IOException, JSONException {
		if (http == null) {
			start(0, true);
		}
		return base;
	}

	/** Puts back the seed data and forgets SMS codes, door commands and uploads. */
	public static synchronized void reset() throws IOException, JSONException {
		store = new Store(base, seed());
	}

	/** The last SMS code sent to this phone and not used yet, or null. */
	public static String lastSmsCode(String phone) {
		synchronized (store) {
			return store.smsCodes.get(phone);
		}
	}

	/** The commands sent to door devices so far, oldest first. */
	public static List<String> doorCommands() {
		synchronized (store) {
			return new ArrayList<String>(store.doorCommands);
		}
	}

	/** The crash reports (action bug) received so far, oldest first. */
	public static JSONArray bugReports() throws JSONException {
		synchronized (store) {
			return new JSONArray(store.bugs.toString());
		}
	}

	/** The live rows of one seed table ("doors", "permissions", "lifts" …), for a test to add or take away rows between requests. */
	public static JSONArray table(String name) throws JSONException {
		synchronized (store) {
			return store.table(name);
		}
	}

	/** The open records posted so far (10037), oldest first. */
	public static List<JSONObject> openRecords() {
		synchronized (store) {
			List<JSONObject> records = new ArrayList<JSONObject>();
			for (int i = 0; i < store.openRecords.length(); i++) {
				records.add(store.openRecords.optJSONObject(i));
			}
			return records;
		}
	}

	private static synchronized void start(int port, boolean daemon) throws IOException, JSONException {
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://127.0.0.1:" + http.getAddress().getPort() + "/app/";
		reset();
		http.createContext("/app/", new HttpHandler() {
			@Override
			public void handle(HttpExchange exchange) throws IOException {
				try {
					answer(exchange);
				} catch (Exception e) {
					e.printStackTrace();
					send(exchange, 500, "text/plain", new byte[0]);
				}
			}
		});
		// 服务线程继承启动线程的守护属性：进程内启动时不挡住进程退出，单独运行时一直服务
		Thread starter = new Thread(new Runnable() {
			@Override
			public void run() {
				http.start();
			}
		});
		starter.setDaemon(daemon);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	private static void answer(HttpExchange exchange) throws IOException, JSONException {
		String action = exchange.getRequestURI().getPath().substring("/app/".length());
		if ("GET".equals(exchange.getRequestMethod()) && action.startsWith("files/")) {
			byte[] file;
			synchronized (store) {
				file = store.files.get(action.substring("files/".length()));
			}
			if (file == null) {
				send(exchange, 404, "text/plain", new byte[0]);
			} else {
				send(exchange, 200, action.endsWith(".apk") ? "application/vnd.android.package-archive" : "image/jpeg", file);
			}
			return;
		}
		byte[] body = readAll(exchange.getRequestBody());
		String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
		Map<String, String> fields = new HashMap<String, String>();
		Map<String, byte[]> upload = new HashMap<String, byte[]>();
		if (type.startsWith("multipart/form-data")) {
			String boundary = type.substring(type.indexOf("boundary=") + "boundary=".length()).split(";")[0];
			multipart(body, boundary.replace("\"", "").trim(), fields, upload);
		} else {
			for (String pair : new String(body, StandardCharsets.UTF_8).split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0) {
					fields.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
				}
			}
		}
		JSONObject data;
		try {
			data = new JSONObject(fields.containsKey("data") ? fields.get("data") : "{}");
		} catch (JSONException e) {
			data = new JSONObject();
		}
		JSONObject reply = "POST".equals(exchange.getRequestMethod()) ? store.handle(action, data, upload) : null;
		if (reply == null) {
			send(exchange, 404, "text/plain", new byte[0]);
		} else {
			send(exchange, 200, "application/json; charset=utf-8", reply.toString().getBytes(StandardCharsets.UTF_8));
		}
	}

	/** Splits a multipart body into text fields and files (by field name). */
	private static void multipart(byte[] body, String boundary, Map<String, String> fields, Map<String, byte[]> upload) {
		byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] blank = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("[; ]name=\"([^\"]*)\"");
		int at = indexOf(body, delimiter, 0);
		while (at >= 0) {
			int start = at + delimiter.length + 2;
			int next = indexOf(body, delimiter, start);
			int headEnd = indexOf(body, blank, start);
			if (next < 0 || headEnd < 0 || headEnd > next) {
				break;
			}
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + blank.length, next - 2);
			Matcher m = name.matcher(head);
			if (m.find()) {
				if (head.contains("filename=")) {
					upload.put(m.group(1), content);
				} else {
					fields.put(m.group(1), new String(content, StandardCharsets.UTF_8));
				}
			}
			at = next;
		}
	}

	private static int indexOf(byte[] hay, byte[] needle, int from) {
		outer:
		for (int i = from; i <= hay.length - needle.length; i++) {
			for (int j = 0; j < needle.length; j++) {
				if (hay[i + j] != needle[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		try {
			return in.readAllBytes();
		} finally {
			in.close();
		}
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] bytes) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		OutputStream out = exchange.getResponseBody();
		out.write(bytes);
		out.close();
	}

	private static String seed() throws IOException {
		return new String(readAll(AppServer.class.getResourceAsStream("/server/seed.json")), StandardCharsets.UTF_8);
	}
}
