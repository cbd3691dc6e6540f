package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * Stand-in for the app's sign-in (account) server, which is not here: a small HTTP server on
 * 127.0.0.1 that answers unnamed.ServerApi's requests (regist, login, updateAppUser, changePwd,
 * resetPwd) with {"retCode":N,"data":{...}}, reading the values from the query and from a POST's
 * form body. Accounts live in memory while it runs; passwords
 * are checked. Codes: 0 done, 1 e-mail already registered, 2 no such account, 3 wrong password,
 * 4 missing value. Point the app at it with System.setProperty("mdrone.server", getBaseUrl()).
 * As its own program: main([port]) prints the base URL and serves until killed.
 */
public class SignInStandIn {
	private final int port;
	private HttpServer server;
	private long nextId = 1;
	/** e-mail to user record (the login reply's data), and the passwords by id. */
	private final Map<String, JSONObject> users = new HashMap<String, JSONObject>();
	private final Map<Long, String> passwords = new HashMap<Long, String>();
	private final SecureRandom random = new SecureRandom();
	/** Each request's method and URI, as a server's access log keeps them. */
	public final List<String> log = Collections.synchronizedList(new ArrayList<String>());

	public SignInStandIn(int port) {
		this.port = port;
	}

	/** Any free port. */
	public SignInStandIn() {
		this(0);
	}

	public SignInStandIn start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
		server.start();
		return this;
	}

	public void stop() {
		if (server != null) server.stop(0);
		server = null;
	}

	/** "http://127.0.0.1:port", the value for the "mdrone.server" property. */
	public String getBaseUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	private void handle(HttpExchange ex) throws IOException {
		JSONObject reply = new JSONObject();
		try {
			log.add(ex.getRequestMethod() + " " + ex.getRequestURI());
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			Scanner body = new Scanner(ex.getRequestBody(), "UTF-8").useDelimiter("\\A");
			q.putAll(query(body.hasNext() ? body.next() : null));
			String path = ex.getRequestURI().getPath().substring(1);
			JSONObject data = new JSONObject();
			int code;
			synchronized (this) {
				code = answer(path, q, data);
			}
			reply.put("retCode", code);
			if (code == 0) reply.put("data", data);
		} catch (Exception e) {
			throw new IOException(e);
		}
		byte[] body = reply.toString().getBytes("UTF-8");
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.sendResponseHeaders(200, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	private int answer(String path, Map<String, String> q, JSONObject data) throws Exception {
		String email = q.get("email");
		JSONObject user;
		switch (path) {
			case "regist":
				if (empty(email) || empty(q.get("pwd"))) return 4;
				if (users.containsKey(email)) return 1;
				user = new JSONObject().put("id", nextId++);
				copy(q, user);
				users.put(email, user);
				passwords.put(user.getLong("id"), q.get("pwd"));
				return 0;
			case "login":
				user = users.get(email);
				if (user == null) return 2;
				if (!passwords.get(user.getLong("id")).equals(q.get("pwd"))) return 3;
				copy(user, data);
				return 0;
			case "updateAppUser":
				user = byId(q.get("id"));
				if (user == null) return 2;
				if (empty(email)) return 4;
				if (!email.equals(user.getString("email"))) {
					if (users.containsKey(email)) return 1;
					users.remove(user.getString("email"));
					users.put(email, user);
				}
				copy(q, user);
				copy(user, data);
				return 0;
			case "changePwd":
				user = byId(q.get("id"));
				if (user == null) return 2;
				if (!passwords.get(user.getLong("id")).equals(q.get("oldPwd"))) return 3;
				if (empty(q.get("newPwd"))) return 4;
				passwords.put(user.getLong("id"), q.get("newPwd"));
				return 0;
			case "resetPwd":
				user = users.get(email);
				if (user == null) return 2;
				String pwd = String.format("%08d", random.nextInt(100000000));
				passwords.put(user.getLong("id"), pwd);
				data.put("pwd", pwd);
				return 0;
			default:
				return 4;
		}
	}

	private JSONObject byId(String id) throws Exception {
		for (JSONObject user : users.values()) {
			if (String.valueOf(user.getLong("id")).equals(id)) return user;
		}
		return null;
	}

	/** Every value but the password and the id goes into the record. */
	private static void copy(Map<String, String> q, JSONObject user) throws Exception {
		for (Map.Entry<String, String> e : q.entrySet()) {
			if (!e.getKey().equals("pwd") && !e.getKey().equals("id")) user.put(e.getKey(), e.getValue());
		}
	}

	private static void copy(JSONObject from, JSONObject to) throws Exception {
		for (Iterator<String> it = from.keys(); it.hasNext(); ) {
			String key = it.next();
			to.put(key, from.get(key));
		}
	}

	private static boolean empty(String s) {
		return s == null || s.isEmpty();
	}

	private static Map<String, String> query(String raw) throws UnsupportedEncodingException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw == null) return q;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) q.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
		}
		return q;
	}

	public static void main(String[] args) throws IOException {
		SignInStandIn standIn = new SignInStandIn(args.length > 0 ? Integer.parseInt(args[0]) : 0).start();
		System.out.println("sign-in stand-in at " + standIn.getBaseUrl());
	}
}
