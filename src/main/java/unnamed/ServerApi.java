/*
 * Builds the account server's request URLs, sends each one on its own thread and passes the status
 * and body to a callback. It also holds one shared UserInfo for the signed-in user. A caller
 * builds a URL with one of the *Url methods and sends it with httpGet, or with httpPost when it
 * holds a password; the callback's json is then parsed into an ApiResponse. A login reply's data
 * goes to userInfo.parseFromJson, and its toJson text goes to saveLoginInfo. loadLoginInfo
 * restores userInfo and the flight totals from PrefsStore, and the record* methods keep those
 * totals there.
 */
package unnamed;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import com.mjx.mdrone.R;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;

/**
 * The account server's client: the signed-in user, the request URLs and a GET or POST that calls back.
 * A request is an HTTP GET of {server}/{path}?{query}, or, for login, registration and the password
 * screen, a POST of {server}/{path} with the query as its form body; the reply is JSON
 * {"retCode":0,"data":{...}}, retCode 0 meaning success. The user record (login reply, saved
 * login info) uses the query's names: id, email (the account), nickName, sex, countryCode,
 * linkPhone1, age. The server's address is the system property "mdrone.server" (empty by
 * default: no request goes out until it is set).
 */
public class ServerApi {
	public static final String SERVER_PROPERTY = "mdrone.server";
	public static final String LOGIN_INFO_KEY = "eLoginInfoKey";
	public static final String FLY_TIME_KEY = "eFlyTimeKey";
	public static final String FLY_COUNT_KEY = "eFlyCountKey";

	/**
	 * There is one instance for the whole process. loadLoginInfo, parseFromJson and setProfile
	 * overwrite it in place, so references to it stay valid.
	 */
	public static final UserInfo userInfo = new UserInfo();

	public interface ResultCallback {
		/** code is the HTTP status, -1 when no reply came; json is null on any failure. */
		void onResult(Object code, String json);
	}

	/** A reply of the server; a missing or unreadable reply has retCode -1. */
	public static class ApiResponse {
		public static final int ACCOUNT_EXISTS = 1;
		public static final int NO_ACCOUNT = 2;
		public static final int WRONG_PASSWORD = 3;

		/**
		 * Stays -1 when parsing fails; getLocalizedMessage turns that, like any code other than 0
		 * to 3, into the generic failure text.
		 */
		public int retCode = -1;
		public JSONObject data;

		public ApiResponse(String json) {
			try {
				JSONObject obj = new JSONObject(json);
				// A reply without retCode also counts as failed (-1), and data is null when it is
				// absent or not an object.
				retCode = obj.optInt("retCode", -1);
				data = obj.optJSONObject("data");
			} catch (Exception e) {
				// null or not JSON: a failed request
			}
		}

		public String getLocalizedMessage(Context context) {
			switch (retCode) {
				case 0: return context.getString(R.string.rqSuccess);
				case ACCOUNT_EXISTS: return context.getString(R.string.rqAccountExists);
				case NO_ACCOUNT: return context.getString(R.string.rqNoAccount);
				case WRONG_PASSWORD: return context.getString(R.string.rqPwdError);
				default: return context.getString(R.string.ShowMsg_Fail);
			}
		}
	}

	/** Flight totals of this phone, kept in PrefsStore. */
	public static class FlyStats {
		private long flyTime;
		private long flyCount;

		/** Milliseconds in the air. */
		public long getFlyTime() { return flyTime; }

		public long getFlyCount() { return flyCount; }

		@Override public String toString() {
			return "flyTime=" + flyTime + "ms flyCount=" + flyCount;
		}
	}

	public static class UserInfo {
		/**
		 * Stays -1 until a record with an id is parsed; loadLoginInfo with nothing saved leaves it
		 * at -1.
		 */
		private long id = -1;
		private String account;
		private String nickName;
		private int sex;
		private String countryCode;
		private String linkPhone1;
		/** The age. */
		private String userData1;
		public final FlyStats flyStats = new FlyStats();

		public long getId() { return id; }

		public String getAccount() { return account; }

		public String getNickName() { return nickName; }

		public int getSex() { return sex; }

		public String getCountryCode() { return countryCode; }

		public String getLinkPhone1() { return linkPhone1; }

		public String getUserData1() { return userData1; }

		/** Takes a user record (a login reply's data or the saved login info). */
		public void parseFromJson(JSONObject data, long loginTime) {
			if (data == null) return;
			// Every field is overwritten, so a key missing from data clears the old value: id
			// becomes -1, sex 0 and text fields null.
			id = data.optLong("id", -1);
			account = text(data, "email");
			nickName = text(data, "nickName");
			sex = data.optInt("sex", 0);
			countryCode = text(data, "countryCode");
			linkPhone1 = text(data, "linkPhone1");
			userData1 = text(data, "age");
		}

		private static String text(JSONObject data, String key) {
			// A missing key and JSON null both give null; any other value becomes text, so an age
			// stored as 30 reads "30".
			return data.isNull(key) ? null : data.optString(key);
		}

		public String toJson() {
			JSONObject obj = new JSONObject();
			try {
				// org.json's put removes a key whose value is null, so unset fields are left out
				// and parseFromJson reads them back as null.
				obj.put("id", id).put("email", account).put("nickName", nickName).put("sex", sex)
						.put("countryCode", countryCode).put("linkPhone1", linkPhone1).put("age", userData1);
			} catch (Exception e) {
				// keys are never null
			}
			return obj.toString();
		}

		/** The values the server accepted; address, userData2-4 and customerName are not kept. */
		public void setProfile(String nickName, String countryCode, String email, String address, int sex,
				String userData2, String linkPhone1, String userData3, String age, String userData4,
				String customerName) {
			this.nickName = nickName;
			this.countryCode = countryCode;
			this.account = email;
			this.sex = sex;
			this.linkPhone1 = linkPhone1;
			this.userData1 = age;
		}

		public void recordFlyTime(Context context, long millis) {
			// Adds to the stored total, not the in-memory one, and writes the sum back: stored
			// 60000 plus millis 5000 gives 65000 in both places.
			flyStats.flyTime = stored(context, FLY_TIME_KEY) + millis;
			PrefsStore.put(context, FLY_TIME_KEY, flyStats.flyTime);
		}

		public void recordFlyCount(Context context, long count) {
			flyStats.flyCount = stored(context, FLY_COUNT_KEY) + count;
			PrefsStore.put(context, FLY_COUNT_KEY, flyStats.flyCount);
		}
	}

	private static long stored(Context context, String key) {
		// PrefsStore.get returns an Object. The 0L default makes a missing key read 0, and casting
		// to Number rather than Long accepts any boxed numeric type.
		return ((Number) PrefsStore.get(context, key, 0L)).longValue();
	}

	/** Sets userInfo to the saved user (the default one when none is saved) and the flight totals. */
	public static void loadLoginInfo(Context context) {
		String json = (String) PrefsStore.get(context, LOGIN_INFO_KEY, "");
		try {
			// When nothing is saved, "{}" is parsed, which gives the default user (id -1, text
			// fields null, sex 0); the totals below still load even when this parse fails.
			userInfo.parseFromJson(new JSONObject(TextUtils.isEmpty(json) ? "{}" : json), 0);
		} catch (Exception e) {
			LogUtil.warn("ServerApi", "bad login info: %s", e);
		}
		userInfo.flyStats.flyTime = stored(context, FLY_TIME_KEY);
		userInfo.flyStats.flyCount = stored(context, FLY_COUNT_KEY);
	}

	public static void saveLoginInfo(Context context, String json) {
		PrefsStore.put(context, LOGIN_INFO_KEY, json);
	}

	/** A push message's JSON ({"extra":{"transmission":text}}): its first link opens, else the text shows. */
	public static void handlePushExtra(Context context, String json) {
		String text;
		try {
			// A null json, text that is not JSON or a missing extra all return silently here; a
			// missing transmission gives "", so nothing is shown.
			text = new JSONObject(json).getJSONObject("extra").optString("transmission");
		} catch (Exception e) {
			return;
		}
		List<String> links = ViewUtils.parseMessage(text);
		// Only the first link opens, and in that case the text is not shown.
		if (!links.isEmpty()) {
			ViewUtils.openUrl(context, links.get(0));
		} else if (!TextUtils.isEmpty(text)) {
			ViewUtils.showToast(context, text);
		}
	}

	// ---- request URLs; null values are left out; one that holds a password goes by httpPost ----

	private static String url(String path, Object... pairs) {
		// With the property unset, the URL starts with "/", which new URL in send rejects, so the
		// callback gets -1 and null.
		StringBuilder sb = new StringBuilder(System.getProperty(SERVER_PROPERTY, "")).append('/').append(path);
		char sep = '?';
		for (int i = 0; i + 1 < pairs.length; i += 2) {
			// Skipping a null pair leaves the separator for the next one, so neither "name=null"
			// nor a stray "&" appears.
			if (pairs[i + 1] == null) continue;
			sb.append(sep).append(pairs[i]).append('=').append(Uri.encode(String.valueOf(pairs[i + 1])));
			sep = '&';
		}
		return sb.toString();
	}

	/** Login; the reply's data is the user record. */
	public static String loginUrl(String email, String pwd, boolean remember) {
		return url("login", "email", email, "pwd", pwd, "remember", remember ? 1 : 0);
	}

	/** language is the language tag ("en-US"), regionCode the push region (US, CN, JP, DE, KO). */
	public static String registUrl(String email, String pwd, String language, String countryCode, String regionCode) {
		return url("regist", "email", email, "pwd", pwd, "language", language, "countryCode", countryCode,
				"regionCode", regionCode);
	}

	public static String updateAppUserUrl(long id, String nickName, String countryCode, String email, String address,
			int sex, String userData2, String linkPhone1, String userData3, String age, String userData4,
			String customerID) {
		// id and sex are primitives and so always go; every other null argument is left out of the
		// URL.
		return url("updateAppUser", "id", id, "nickName", nickName, "countryCode", countryCode, "email", email,
				"address", address, "sex", sex, "userData2", userData2, "linkPhone1", linkPhone1,
				"userData3", userData3, "age", age, "userData4", userData4, "customerID", customerID);
	}

	/** Changes the password of a signed-in user. */
	public static String changePwdUrl(long id, String oldPwd, String newPwd) {
		return url("changePwd", "id", id, "oldPwd", oldPwd, "newPwd", newPwd);
	}

	/** Resets a forgotten password; the reply's data holds the new one as "pwd". */
	public static String resetPwdUrl(String email) {
		return url("resetPwd", "email", email);
	}

	/** POSTs url's query as a form body, so a password stays out of the request line and its logs. */
	public static void httpPost(String url, int timeoutMs, Map<String, String> headers, ResultCallback callback) {
		// url has already percent-encoded the query, which is the form-urlencoded body format; a
		// URL with no '?' posts an empty body.
		int query = url.indexOf('?');
		send(query < 0 ? url : url.substring(0, query), query < 0 ? "" : url.substring(query + 1), timeoutMs,
				headers, callback);
	}

	public static void httpGet(String url, int timeoutMs, Map<String, String> headers, ResultCallback callback) {
		send(url, null, timeoutMs, headers, callback);
	}

	/**
	 * GETs url (form null) or POSTs the form on a worker thread; callback always gets called, json null
	 * unless the reply is 200.
	 */
	private static void send(final String url, final String form, final int timeoutMs,
			final Map<String, String> headers, final ResultCallback callback) {
		new Thread(new Runnable() {
			@Override public void run() {
				// Stays -1 when opening the connection, writing the body or getResponseCode
				// throws.
				int code = -1;
				String json = null;
				HttpURLConnection conn = null;
				try {
					conn = (HttpURLConnection) new URL(url).openConnection();
					conn.setConnectTimeout(timeoutMs);
					conn.setReadTimeout(timeoutMs);
					if (headers != null) {
						// Caller headers are set first, so for a POST the Content-Type set below
						// replaces a header of the same name.
						for (Map.Entry<String, String> h : headers.entrySet()) conn.setRequestProperty(h.getKey(), h.getValue());
					}
					if (form != null) {
						conn.setRequestMethod("POST");
						conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
						// setDoOutput must come before getOutputStream, and the body is fully
						// written and closed before getResponseCode reads the reply.
						conn.setDoOutput(true);
						OutputStream body = conn.getOutputStream();
						body.write(form.getBytes("UTF-8"));
						body.close();
					}
					code = conn.getResponseCode();
					// Any other status, such as 404 or 500, reaches the callback with its code but
					// with json null.
					if (code == HttpURLConnection.HTTP_OK) {
						InputStream in = conn.getInputStream();
						ByteArrayOutputStream out = new ByteArrayOutputStream();
						byte[] buf = new byte[4096];
						for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
						in.close();
						json = out.toString("UTF-8");
					}
				} catch (Exception e) {
					LogUtil.warn("ServerApi", "request failed: %s", e);
				} finally {
					// The connection is released before the callback runs, on success and on
					// failure.
					if (conn != null) conn.disconnect();
				}
				// Runs on the "ServerApi" worker thread, not the UI thread, so a callback that
				// touches views has to post back to it. code arrives boxed as an Integer.
				if (callback != null) callback.onResult(code, json);
			}
		}, "ServerApi").start();
	}
}
