/*
 * Stand-in for the app's server, in memory: the /secret/ endpoints the app calls (secrets,
 * comments, accounts, feedback, private letters, push requests, app update). JDK only.
 * HTTP on 127.0.0.1:80, HTTPS on 127.0.0.1:443, any Host header. Point the app's host names at
 * it with -Djdk.net.hosts.file=stubs/hosts; HTTPS clients trust it with
 * -Djavax.net.ssl.trustStore=<file> (password changeit), a keystore made by keytool on first start.
 * Answers are UTF-8 with no charset in Content-Type: the app reads them as ISO-8859-1 and
 * re-reads the bytes as UTF-8.
 */
package stubserver;

import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.KeyStore;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import static java.nio.charset.StandardCharsets.UTF_8;

/**
 * Serves an in-memory imitation of the app's backend: start() binds both ports once, seeds sample
 * secrets and routes every /secret/ request to handle(). handle() merges query and body fields
 * into one form map, asks answer() for the body while holding the class lock, and picks the status
 * and Content-Type from that result. answer() dispatches on the path after /secret/ and reads or
 * changes the shared secrets, comments and accounts, so every change to them happens under
 * SecretServer.class. Tests read the public lists and set versionCode directly, and stop() ends
 * serving without clearing any data.
 */
public class SecretServer {
	/**
	 * getKinds.php reports the kinds in this order, and both submit paths reject any kind not in
	 * this list.
	 */
	public static final List<String> KINDS = List.of("人际社交", "家庭教育", "工作职场", "心事隐私", "感情婚姻", "未分类", "生活经历", "秘密糗事", "童年记忆");

	/** Served in apk/ver.txt; tests may change it. */
	public static int versionCode = 1;
	/** Every request to getui/*.php: its fields plus "path" (the request path). Not delivered. */
	public static final List<Map<String, String>> pushRequests = Collections.synchronizedList(new ArrayList<>());
	/** Form fields of every accepted addFeedBack.php. */
	public static final List<Map<String, String>> feedbacks = Collections.synchronizedList(new ArrayList<>());
	/** Form fields of every addPrivateLetter.php. */
	public static final List<Map<String, String>> letters = Collections.synchronizedList(new ArrayList<>());

	// Guarded by SecretServer.class. A secret's or comment's id is its index + 1.
	private static final List<Map<String, String>> secrets = new ArrayList<>();
	/**
	 * Each comment's secretId is its secret's id string, and comment() raises that secret's count,
	 * so the two stay in step.
	 */
	private static final List<Map<String, String>> comments = new ArrayList<>();
	/** By email; tests read it under the same lock. */
	public static final Map<String, Map<String, String>> accounts = new HashMap<>();
	/**
	 * Used only by getPassword.php to draw a new six-digit password.
	 */
	private static final Random random = new Random();
	private static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/**
	 * Also set after a BindException, so later start() calls return at once.
	 */
	private static boolean started;
	/**
	 * Both are null before the first successful bind and after stop().
	 */
	private static HttpServer http, https;

	/**
	 * Runs the stub as its own process; the sleep keeps the JVM alive because every serving thread
	 * is a daemon.
	 */
	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.sleep(Long.MAX_VALUE);
	}

	/**
	 * HTTP is bound first; if 443 is taken, the HTTP server is stopped before rethrowing so port
	 * 80 is released, and the outer catch treats the pair as served elsewhere. Seeding runs only
	 * while the list is empty, so a restart after stop() keeps earlier data.
	 */
	public static synchronized void start() {
		if (started) {
			return;
		}
		try {
			// The TLS context is built before any port is bound, so a keytool failure leaves both
			// ports free.
			SSLContext tls = tls();
			http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
			HttpsServer https;
			try {
				https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
			} catch (BindException e) {
				http.stop(0);
				throw e;
			}
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			SecretServer.https = https;
			for (HttpServer server : List.of(http, https)) {
				server.createContext("/secret/", SecretServer::handle);
				// Daemon handler threads let a test JVM exit without calling stop().
				server.setExecutor(Executors.newCachedThreadPool(r -> {
					Thread t = new Thread(r, "secret-server");
					t.setDaemon(true);
					return t;
				}));
			}
			if (secrets.isEmpty()) {
				seed();
			}
			// Each server's dispatcher thread takes its daemon flag from the thread that starts it.
			Thread starter = new Thread(() -> {
				http.start();
				https.start();
			});
			starter.setDaemon(true);
			starter.start();
			// Joining the starter means both dispatchers are running before started is set and
			// start() returns.
			starter.join();
		} catch (BindException e) {
			// Port taken: another instance is serving.
		} catch (Exception e) {
			// Any other failure surfaces unchecked and leaves started false, so the next start()
			// tries again.
			throw new IllegalStateException("stub server failed to start", e);
		}
		started = true;
	}

	/** Stops serving (connections are refused) until the next start(); the data is kept. */
	public static synchronized void stop() {
		// https is assigned only after both binds succeed, so a non-null https means both servers
		// are running.
		if (https != null) {
			http.stop(0);
			https.stop(0);
			http = https = null;
		}
		started = false;
	}

	/** The server key: a PrivateKeyEntry in the trust store file itself (JSSE trusts its certificate). */
	private static SSLContext tls() throws Exception {
		// One file acts as the clients' trust store and as this server's key store; without the
		// property the path is target/stub-tls.jks, relative to the working directory.
		File file = new File(System.getProperty("javax.net.ssl.trustStore", "target/stub-tls.jks"));
		char[] password = "changeit".toCharArray();
		KeyStore store = load(file, password);
		// The key pair is generated only when the alias is missing, so once the file exists the
		// certificate and its SAN host names stay the same across runs.
		if (!store.isKeyEntry("secret-server")) {
			// Creates the parent directories so the keystore path may point into a directory that
			// does not exist yet.
			file.getAbsoluteFile().getParentFile().mkdirs();
			Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
					"-alias", "secret-server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
					"-dname", "CN=www.secret-app.example",
					"-ext", "SAN=dns:www.secret-app.example,dns:www.app-server.example,dns:www.secrets.example,dns:www.app-host.example",
					"-keystore", file.getPath(), "-storetype", "JKS", "-storepass", "changeit", "-keypass", "changeit")
					.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
			// keytool's output is discarded, so its exit code is the only failure signal.
			if (keytool.waitFor() != 0) {
				throw new IOException("keytool failed for " + file);
			}
			store = load(file, password);
		}
		KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keys.init(store, password);
		SSLContext context = SSLContext.getInstance("TLS");
		// Only key managers are supplied; null trust managers and null randomness take the
		// platform defaults.
		context.init(keys.getKeyManagers(), null, null);
		return context;
	}

	private static KeyStore load(File file, char[] password) throws Exception {
		KeyStore store = KeyStore.getInstance("JKS");
		// A missing file gives an empty store, which makes tls() generate the key.
		if (!file.exists()) {
			store.load(null, password);
			return store;
		}
		try (InputStream in = new FileInputStream(file)) {
			store.load(in, password);
		}
		return store;
	}

	/**
	 * Runs during start() under the same class lock. Dates step by two hours from three days ago
	 * in list order, so later seeds are newer and newest() lists them first: 13 life entries and 8
	 * others give ids 1 to 21.
	 */
	private static synchronized void seed() {
		LocalDateTime t = LocalDateTime.now().minusDays(3);
		String[] life = "第一次独自远行,搬家那天,深夜的便利店,学会做饭,一个人过年,换掉旧手机,丢失的钱包,雨中等车,楼下的流浪猫,夜班公交,第一次献血,旧书摊,凌晨的天台".split(",");
		for (String name : life) {
			// The assignment both advances t and passes the new value, so the first entry is dated
			// three days ago plus two hours.
			addSecret("生活经历", name, "关于「" + name + "」这件事，我从来没有对身边的任何人说起过。那段日子让我明白，生活里很多不起眼的小事其实都值得被认真记住。", "游客", "", "", t = t.plusHours(2));
		}
		String[][] others = {
			{"人际社交", "假装很合群", "每次聚会我都笑得最大声，其实回到家里只想一个人安静地待着，我害怕被别人发现自己并不喜欢热闹的场合。"},
			{"人际社交", "不敢拒绝", "同事每次找我帮忙我都答应下来，哪怕自己的事情还没做完，我总担心拒绝一次就会失去这段来之不易的关系。"},
			{"家庭教育", "父亲的信", "高考前父亲偷偷给我写了一封信，夹在我的课本里，我直到毕业整理书本时才发现，那天晚上我一个人哭了很久。"},
			{"工作职场", "辞职信写了三遍", "我已经写好了三封辞职信，每一封都在抽屉里放了很久，每天早上出门前都想着今天一定交上去，却始终没有勇气。"},
			{"心事隐私", "偷偷学画画", "我每天下班后都会偷偷去一家画室学画画，家里人都以为我在加班，我只是想为自己保留一点点不被打扰的时间。"},
			{"感情婚姻", "没说出口的喜欢", "大学四年我一直喜欢坐在前排的那个女生，毕业典礼那天我终于走到她面前，最后却只说了一句祝你前程似锦。"},
			{"未分类", "收藏的车票", "我把这些年坐过的每一张火车票都收藏在一个铁盒子里，每一张背后都写着那天的心情，已经攒了整整两百多张。"},
			{"秘密糗事", "认错了人", "有一次在商场里我从背后拍了拍一个人的肩膀，叫着好朋友的名字，结果对方回过头来我才发现根本不认识他。"}};
		for (String[] s : others) {
			addSecret(s[0], s[1], s[2], "游客", "", "", t = t.plusHours(2));
		}
		// life.length - 1 is index 12, the last life entry with id 13; after both calls its count
		// is "2".
		comment(secrets.get(life.length - 1), "路人甲", "我也有过一模一样的经历，看完觉得特别温暖，谢谢你愿意分享出来。");
		comment(secrets.get(life.length - 1), "游客", "抱抱你，一个人的时候也要好好照顾自己。");
	}

	/**
	 * The id is size + 1 taken before adding, which equals the new index + 1 because secrets are
	 * only appended. Field order here is the JSON field order, since the map keeps insertion
	 * order.
	 */
	private static void addSecret(String kind, String name, String content, String nickname, String email, String mobileId, LocalDateTime date) {
		secrets.add(map("id", String.valueOf(secrets.size() + 1), "name", name, "nickname", nickname, "content", content,
				"date", DATE.format(date), "count", "0", "email", email, "mobile_id", mobileId, "kind", kind));
	}

	/**
	 * count is stored as a decimal string, so it is parsed and rewritten on each comment.
	 */
	private static void comment(Map<String, String> secret, String username, String content) {
		comments.add(map("id", String.valueOf(comments.size() + 1), "secretId", secret.get("id"), "username", username,
				"content", content, "date", DATE.format(LocalDateTime.now())));
		secret.put("count", String.valueOf(Integer.parseInt(secret.get("count")) + 1));
	}

	/**
	 * The query is parsed before the body, so a body field replaces a query field of the same
	 * name. The try-with-resources closes the exchange on every path, including the 404 and 500
	 * answers.
	 */
	private static void handle(HttpExchange exchange) throws IOException {
		try (exchange) {
			String path = exchange.getRequestURI().getPath();
			Map<String, String> form = new LinkedHashMap<>();
			parse(exchange.getRequestURI().getRawQuery(), form);
			parse(new String(exchange.getRequestBody().readAllBytes(), UTF_8), form);
			String body;
			int status = 200;
			try {
				synchronized (SecretServer.class) {
					// The context matches by prefix, so path always starts with /secret/; for
					// example /secret/86/addComment.php gives the route key 86/addComment.php. The
					// lock covers reads as well, so no request sees another's half-made change.
					body = answer(path.substring("/secret/".length()), path, "POST".equals(exchange.getRequestMethod()), form);
				}
				if (body == null) {
					status = 404;
					body = "not found";
				}
			} catch (RuntimeException e) {
				e.printStackTrace();
				status = 500;
				body = String.valueOf(e);
			}
			// .apk paths get the package type, bodies starting with [ or { are sent as JSON, and
			// everything else, including success and URL-encoded errors, goes as text/html.
			String type = path.endsWith(".apk") ? "application/vnd.android.package-archive"
					: body.startsWith("[") || body.startsWith("{") ? "application/json" : "text/html";
			byte[] bytes = body.getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", type);
			// A length of 0 would mean a chunked body, so an empty answer, such as a failed login,
			// is sent with -1 for no body.
			exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
			exchange.getResponseBody().write(bytes);
		}
	}

	/** The answer body for a path under /secret/, or null for an unknown path. */
	private static String answer(String p, String path, boolean post, Map<String, String> f) {
		switch (p) {
		case "getKinds.php":
			// Counts come from a scan of all secrets on every call; after seeding, 生活经历 gives 13,
			// 人际社交 gives 2 and 童年记忆 gives 0.
			return KINDS.stream().map(k -> "{\"kind\":" + quote(k) + ",\"count\":" + secrets.stream().filter(s -> s.get("kind").equals(k)).count() + "}")
					.collect(Collectors.joining(",", "[", "]"));
		case "getLastSecrets.php":
			// Newest three secrets, each a <p> with name and content joined by a full-width colon.
			return newest(secrets, s -> true).stream().limit(3).map(s -> "<p>" + s.get("name") + "：" + s.get("content") + "</p>").collect(Collectors.joining());
		case "86/getListSecrets.php":
			String kind = get(f, "kind");
			// 最新 matches every secret; any other value must equal a secret's kind exactly, and a
			// missing kind matches none.
			return slice(newest(secrets, s -> kind.equals("最新") || kind.equals(s.get("kind"))), f, "hasShowPagers", "viewCount", "content");
		case "86/getmySecrets.php":
			String email = get(f, "email");
			// An empty email matches nothing, so seeded secrets, whose email is empty, never
			// appear here.
			return slice(newest(secrets, s -> !email.isEmpty() && email.equals(s.get("email"))),
					f, "hasShowPagers", "viewCount", "content");
		case "86/submitSecret.php":
		case "submitSecret.php":
			// Checks run in order, so a bad kind is reported before an empty title or content.
			if (!KINDS.contains(get(f, "kind"))) {
				return encode("没有这个分类");
			}
			if (get(f, "name").trim().isEmpty() || get(f, "content").trim().isEmpty()) {
				return encode("标题和内容不能为空");
			}
			addSecret(get(f, "kind"), get(f, "name"), get(f, "content"), get(f, "nickname").isEmpty() ? "游客" : get(f, "nickname"),
					get(f, "email"), get(f, "mobile_id"), LocalDateTime.now());
			return "success";
		case "86/getListComments.php":
			// The id is trimmed but not checked to exist, so an unknown id gives [].
			return slice(newest(comments, c -> c.get("secretId").equals(get(f, "id").trim())),
					f, "hasShowComments", "viewCommentCount", "username", "content");
		case "86/addComment.php":
			// secret() parses leniently: non-numbers and ids outside 1..size give null.
			Map<String, String> secret = secret(get(f, "id"));
			if (secret == null) {
				return encode("这条秘密不存在");
			}
			if (get(f, "comment").trim().isEmpty()) {
				return encode("评论内容不能为空");
			}
			comment(secret, get(f, "username").isEmpty() ? "游客" : get(f, "username"), get(f, "comment"));
			return "success";
		case "getui/action_86.php":
		case "getui/action_privateLetter_86.php":
		case "getui/api.php":
			// The stored map is the form itself, so path replaces any submitted field of that
			// name.
			f.put("path", path);
			pushRequests.add(f);
			return "success";
		case "addPrivateLetter.php":
			letters.add(f);
			return "success";
		case "registerUser.php":
			if (get(f, "email").isEmpty() || get(f, "password").isEmpty()) {
				return encode("邮箱和密码不能为空");
			}
			// Email is the key, so a repeat registration is refused; the id size + 1 stays unique
			// because accounts are only ever added.
			if (accounts.containsKey(get(f, "email"))) {
				return encode("该邮箱已被注册");
			}
			accounts.put(get(f, "email"), map("id", String.valueOf(accounts.size() + 1), "email", get(f, "email"), "password", get(f, "password"),
					"nickname", get(f, "nickname"), "tel", get(f, "tel"), "username", get(f, "username"), "getui_id", get(f, "getui_id")));
			return "success";
		case "secretLoign.php":
			Map<String, String> user = accounts.get(get(f, "email"));
			// A missing account or a wrong password both give an empty 200 answer; on success
			// email, nickname and password go URL-encoded while id is written as a number.
			if (user == null || !user.get("password").equals(get(f, "password"))) {
				return "";
			}
			return object(map("id", user.get("id"), "email", user.get("email"), "nickname", user.get("nickname"),
					"password", user.get("password"), "getui_id", user.get("getui_id")), "email", "nickname", "password");
		case "resetPassword.php":
			user = accounts.get(get(f, "email"));
			// A missing account and a wrong old password give the same error.
			if (user == null || !user.get("password").equals(get(f, "old_password"))) {
				return encode("旧密码错误");
			}
			user.put("password", get(f, "new_password"));
			return "success";
		case "resetGetuiId.php":
			user = accounts.get(get(f, "email"));
			if (user == null) {
				return encode("该邮箱未注册");
			}
			user.put("getui_id", get(f, "getui_id"));
			return "success";
		case "addFeedBack.php":
			if (get(f, "feedBackVal").trim().isEmpty()) {
				return encode("反馈内容不能为空");
			}
			feedbacks.add(f);
			return "success";
		case "apk/ver.txt":
			// For example versionCode 3 gives {"verCode":3,"verName":"1.3"}.
			return "{\"verCode\":" + versionCode + ",\"verName\":\"1." + versionCode + "\"}";
		case "apk/secret.apk":
			// This text is served with the package Content-Type only because the path ends in
			// .apk.
			return "APK" + versionCode;
		case "getPassword.php":
			// A GET shows the form, which posts the email back to this same path.
			if (!post) {
				return page("找回密码", "<form method=\"post\" action=\"getPassword.php\"><p>注册邮箱：<input type=\"email\" name=\"email\"></p>"
						+ "<p><input type=\"submit\" value=\"找回密码\"></p></form>");
			}
			user = accounts.get(get(f, "email"));
			if (user == null) {
				return page("找回密码", "<p>邮箱 " + html(get(f, "email")) + " 没有注册。</p><p><a href=\"getPassword.php\">返回</a></p>");
			}
			// Leading zeros are kept, so a draw of 4271 becomes 004271; the new password is shown
			// in the page.
			user.put("password", String.format("%06d", random.nextInt(1000000)));
			return page("找回密码", "<p>已为 " + html(user.get("email")) + " 重置密码，新密码：" + user.get("password") + "</p>");
		case "official/index.html":
			return page("秘密", "<p>秘密是一个匿名分享心事的社区：说出藏在心里的话，看看别人的故事，也可以评论和私信。</p>");
		default:
			// Any other route key gives null, which handle() turns into a 404.
			return null;
		}
	}

	/**
	 * Filters in stored order and then reverses, so entries added later come first.
	 */
	private static List<Map<String, String>> newest(List<Map<String, String>> from, Predicate<Map<String, String>> filter) {
		List<Map<String, String>> list = from.stream().filter(filter).collect(Collectors.toList());
		Collections.reverse(list);
		return list;
	}

	/** A JSON array of one page of items: skip form[skip], take form[count]. */
	private static String slice(List<Map<String, String>> items, Map<String, String> f, String skip, String count, String... encoded) {
		// number() gives non-negative ints, so a missing or bad count gives []. With 21 seeded
		// secrets, hasShowPagers=20 and viewCount=10 return one item, the oldest.
		return items.stream().skip(number(get(f, skip))).limit(number(get(f, count))).map(m -> object(m, encoded))
				.collect(Collectors.joining(",", "[", "]"));
	}

	/** A JSON object; fields id, count and secretId are numbers, the encoded ones are URL-encoded strings. */
	private static String object(Map<String, String> m, String... encoded) {
		// id, count and secretId are written unquoted and hold digit strings in every map built
		// here; encoded fields are URL-encoded before quoting, so a space becomes +.
		return m.entrySet().stream().map(e -> quote(e.getKey()) + ":" + (List.of("id", "count", "secretId").contains(e.getKey()) ? e.getValue()
				: quote(Arrays.asList(encoded).contains(e.getKey()) ? encode(e.getValue()) : e.getValue())))
				.collect(Collectors.joining(",", "{", "}"));
	}

	private static Map<String, String> secret(String id) {
		int i = number(id);
		// Maps the 1-based id to the 0-based list index.
		return i >= 1 && i <= secrets.size() ? secrets.get(i - 1) : null;
	}

	private static Map<String, String> map(String... keysAndValues) {
		Map<String, String> m = new LinkedHashMap<>();
		// Arguments alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on
		// the last key.
		for (int i = 0; i < keysAndValues.length; i += 2) {
			m.put(keysAndValues[i], keysAndValues[i + 1]);
		}
		return m;
	}

	private static String get(Map<String, String> f, String key) {
		// A missing field reads as an empty string, so the checks in answer() never meet null.
		return f.getOrDefault(key, "");
	}

	private static int number(String s) {
		try {
			// Spaces are trimmed and negatives clamp to 0, so " 7 " gives 7 and "-3" gives 0;
			// non-numbers and values beyond int range give 0.
			return Math.max(0, Integer.parseInt(s.trim()));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** Adds the fields of a form-urlencoded string, or of a flat JSON object, to f. */
	private static void parse(String s, Map<String, String> f) {
		// A null arrives when the request has no query string.
		if (s == null || s.isBlank()) {
			return;
		}
		if (s.trim().startsWith("{")) {
			// Each value is read with getAsString, so numbers and booleans are stored as their
			// text.
			JsonParser.parseString(s).getAsJsonObject().entrySet().forEach(e -> f.put(e.getKey(), e.getValue().getAsString()));
			return;
		}
		for (String pair : s.split("&")) {
			int i = pair.indexOf('=');
			// A pair without = becomes a key with an empty value; both sides are percent-decoded
			// as UTF-8 with + read as a space, and a later duplicate replaces an earlier one.
			f.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
		}
	}

	private static String quote(String s) {
		// Gives a quoted JSON string literal with the needed escapes.
		return new JsonPrimitive(s).toString();
	}

	private static String encode(String s) {
		return URLEncoder.encode(s, UTF_8);
	}

	private static String html(String s) {
		// & is replaced first so the entities added by the later replacements are not escaped a
		// second time.
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String page(String title, String body) {
		// Title and body go in as given; getPassword.php passes user-entered email through html()
		// first.
		return "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><title>" + title + "</title></head><body><h1>" + title + "</h1>" + body + "</body></html>";
	}
}
