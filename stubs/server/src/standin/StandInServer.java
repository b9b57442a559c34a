/*
 * Stands in for the app's backend, which cannot be had: a plain HTTP server (JDK com.sun.net.httpserver, org.json)
 * that answers every path the app calls, doing real work on data held in memory. Used by the tests and the start
 * example; the app reaches it through the app.server setting.
 */
package standin;

import java.io.IOException;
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
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

public class StandInServer {

	static final String APK_PATH = "/download/androidjj.apk";

	private final HttpServer http;
	private final ExecutorService pool;
	private final Store store;
	private final byte[] apk;

	private StandInServer(int port, byte[] updateApk) throws Exception {
		store = new Store();
		apk = updateApk;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		pool = Executors.newFixedThreadPool(4, new ThreadFactory() {
			public Thread newThread(Runnable r) {
				Thread t = new Thread(r, "stand-in-server");
				t.setDaemon(true);
				return t;
			}
		});
		http.setExecutor(pool);
		http.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				serve(ex);
			}
		});
		http.start();
	}

	/** Starts the stand-in on 127.0.0.1 (port 0 = a free port); updateApk null = no update offered. */
	public static StandInServer start(int port, byte[] updateApk) {
		try {
			return new StandInServer(port, updateApk);
		} catch (Exception e) {
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	public int port() {
		return http.getAddress().getPort();
	}

	public String origin() {
		return "http://127.0.0.1:" + port();
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	public static void main(String[] args) {
		StandInServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, null);
		System.out.println("stand-in backend at " + s.origin());
	}

	/** A failure answered as {status: fail, msg, message}. */
	static class Fail extends RuntimeException {
		Fail(String msg) {
			super(msg);
		}
	}

	/** One request: its params (query or urlencoded form), the first uploaded file, the caller. */
	static class Req {
		final Map<String, String> p = new HashMap<String, String>();
		String host;
		byte[] file;
		String fileType;
		Store.User user;

		String s(String k) {
			String v = p.get(k);
			return v == null ? "" : v.trim();
		}

		boolean has(String k) {
			return p.containsKey(k);
		}

		double d(String k, double def) {
			try {
				return Double.parseDouble(s(k));
			} catch (NumberFormatException e) {
				return def;
			}
		}

		int i(String k, int def) {
			double v = d(k, Double.NaN);
			return Double.isNaN(v) ? def : (int) v;
		}

		long l(String k) {
			return (long) d(k, 0);
		}

		Store.User need() {
			if (user == null)
				throw new Fail("请先登录");
			return user;
		}

		/** Rows [start, start + pageCount). */
		<T> List<T> page(List<T> rows, int defCount) {
			int from = Math.max(0, i("start", 0)), n = Math.max(0, i("pageCount", defCount));
			if (from >= rows.size())
				return new ArrayList<T>();
			return new ArrayList<T>(rows.subList(from, Math.min(rows.size(), from + n)));
		}
	}

	static JSONObject ok() throws Exception {
		return Store.o("status", "success");
	}

	static JSONObject ok(String msg) throws Exception {
		return Store.o("status", "success", "msg", msg);
	}

	private void serve(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith("/image/get/")) {
				image(ex, path.substring("/image/get/".length()));
				return;
			}
			if (path.equals(APK_PATH) && apk != null) {
				send(ex, 200, "application/vnd.android.package-archive", apk);
				return;
			}
			Req r = request(ex);
			JSONObject out;
			synchronized (store) {
				r.user = store.session(r.s("token"));
				try {
					out = route(path, r);
				} catch (Fail f) {
					out = Store.o("status", "fail", "msg", f.getMessage(), "message", f.getMessage());
				}
			}
			if (out == null)
				send(ex, 404, "application/json; charset=UTF-8", Store.o("status", "fail", "msg", "未知接口", "message", "未知接口").toString()
						.getBytes(StandardCharsets.UTF_8));
			else
				send(ex, 200, "application/json; charset=UTF-8", out.toString().getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=UTF-8", "stand-in error".getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	private JSONObject route(String path, Req r) throws Exception {
		if (path.equals("/image/upload"))
			return upload(r);
		if (path.equals("/api/user/update-app")) {
			if (apk == null)
				throw new Fail("已是最新版本");
			return ok().put("url", "http://" + r.host + APK_PATH);
		}
		if (path.startsWith("/api/user/"))
			return UserApi.handle(store, path.substring("/api/user/".length()), r);
		if (path.startsWith("/api/activity/"))
			return ActivityApi.handle(store, path.substring("/api/activity/".length()), r);
		if (path.startsWith("/api/group/"))
			return GroupApi.handle(store, path.substring("/api/group/".length()), r);
		return null;
	}

	private JSONObject upload(Req r) throws Exception {
		if (r.file == null || r.file.length == 0)
			throw new Fail("上传失败：文件为空");
		Store.Image img = new Store.Image();
		img.bytes = r.file;
		img.type = r.fileType;
		String key = Store.token();
		store.images.put(key, img);
		return ok().put("picKey", key);
	}

	private void image(HttpExchange ex, String key) throws Exception {
		Store.Image img;
		synchronized (store) {
			img = store.images.get(key);
			if (img == null && store.seedKey(key)) {
				img = new Store.Image();
				img.bytes = Store.placeholder(key);
				img.type = "image/png";
				store.images.put(key, img);
			}
		}
		if (img == null)
			send(ex, 404, "text/plain; charset=UTF-8", "no such image".getBytes(StandardCharsets.UTF_8));
		else
			send(ex, 200, img.type, img.bytes);
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	// ---- request parsing

	private static Req request(HttpExchange ex) throws IOException {
		Req r = new Req();
		String host = ex.getRequestHeaders().getFirst("Host");
		r.host = host == null ? "127.0.0.1:" + ex.getLocalAddress().getPort() : host;
		form(ex.getRequestURI().getRawQuery(), r.p);
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/"))
			multipart(body, type, r);
		else if (body.length > 0)
			form(new String(body, StandardCharsets.UTF_8), r.p);
		return r;
	}

	private static void form(String s, Map<String, String> to) {
		if (s == null || s.isEmpty())
			return;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq), v = eq < 0 ? "" : pair.substring(eq + 1);
			if (!k.isEmpty())
				to.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
	}

	/** The first file part becomes the request's file. */
	private static void multipart(byte[] body, String type, Req r) {
		int b = type.indexOf("boundary=");
		if (b < 0)
			return;
		String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] crlf2 = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-')
				break;
			start += 2;
			int next = indexOf(body, delim, start);
			if (next < 0)
				break;
			int head = indexOf(body, crlf2, start);
			if (head >= 0 && head < next) {
				String headers = new String(body, start, head - start, StandardCharsets.UTF_8);
				byte[] data = Arrays.copyOfRange(body, head + 4, Math.max(head + 4, next - 2));
				if (attr(headers, "filename") != null) {
					r.file = data;
					r.fileType = contentType(headers, data);
					break;
				}
			}
			pos = next;
		}
	}

	private static String attr(String headers, String key) {
		int i = headers.indexOf("; " + key + "=\"");
		if (i < 0)
			i = headers.indexOf(";" + key + "=\"");
		if (i < 0)
			return null;
		int from = headers.indexOf('"', i) + 1;
		return headers.substring(from, headers.indexOf('"', from));
	}

	private static String contentType(String headers, byte[] d) {
		for (String line : headers.split("\r\n"))
			if (line.toLowerCase().startsWith("content-type:")) {
				String t = line.substring(13).trim();
				if (!t.isEmpty() && !t.equals("application/octet-stream"))
					return t;
			}
		if (d.length > 3 && (d[0] & 0xFF) == 0x89 && d[1] == 'P' && d[2] == 'N' && d[3] == 'G')
			return "image/png";
		if (d.length > 2 && (d[0] & 0xFF) == 0xFF && (d[1] & 0xFF) == 0xD8)
			return "image/jpeg";
		if (d.length > 3 && d[0] == 'G' && d[1] == 'I' && d[2] == 'F')
			return "image/gif";
		return "application/octet-stream";
	}

	private static int indexOf(byte[] a, byte[] x, int from) {
		outer: for (int i = Math.max(0, from); i <= a.length - x.length; i++) {
			for (int j = 0; j < x.length; j++)
				if (a[i + j] != x[j])
					continue outer;
			return i;
		}
		return -1;
	}
}
