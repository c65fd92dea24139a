/*
 * A stand-in for the service's server. One in-process program with shared state (accounts from
 * stubs/data/seed.txt and those registered, tokens, subscriptions, recordings, user data, card,
 * purchases, the requests received) that answers every host name of stubs/hosts: https on 443 and
 * http on 80 of the address the hosts file in use gives them (127.0.0.2); its files are read from
 * stubs/ of the working directory. It serves the web API (/html/api.php request types 0..24,
 * auth.php, utc.php, epg_api.php logos zip), the channel list and EPG days built from the seed,
 * logos and showcards, HLS (live as a window that slides with the clock, recordings as VOD, from
 * the committed MPEG-TS segments in stubs/data) and the AES-128 key, which is given only over TLS
 * to a client certificate of the stand-in's CA. Billing answers unpaid until a test calls markPaid.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManagerFactory;

public class Server {

	static final String HLS = "http://hls.videoservice.example", IMG = "http://img.videoservice.example",
			KEYS = "https://keys.videoservice.example";
	static final String ACCOUNT = "n p fn ln a1 c s z cc e ph cn ct ex", ADDRESS = "fn ln a1 a2 c s z cc ph e";
	static final String TOKEN_ACTIONS = "logout getVideoUrl getUserAddress setUserAddress checkSubsValidity setCCInfo "
			+ "subscribePackage saverec schedrec delsaved delsched savedlist schedlist getstreamurl24 purchaseHistory "
			+ "stoppedstreaming current_stream";
	static final String[] PACKAGES = { null, "Daily", "Weekly", "Monthly" }, AMOUNTS = { null, "Rs. 10", "Rs. 50", "Rs. 150" };
	static final int[] DAYS = { 0, 1, 7, 30 };
	/** Seconds per segment (the committed files), segments in the live window, recordings per account. */
	static final int SEG = 4, WINDOW = 6, QUOTA = 20;
	static final TimeZone IST = TimeZone.getTimeZone("Asia/Kolkata");

	static class Account {
		final Map<String, String> d = new HashMap<String, String>();
		boolean paid, abroad;
		long end;
		/** {id, start, end, package}, newest first; recordings {id, channel, start, end}; deletion times. */
		final List<String[]> purchases = new ArrayList<String[]>(), saved = new ArrayList<String[]>(), sched = new ArrayList<String[]>();
		final List<Long> deleted = new ArrayList<Long>();
	}

	static boolean started;
	/** The copy that serves when this one was loaded by another class loader (another Robolectric sandbox). */
	static Class<?> owner;
	static File dir;
	static String country, channelVersion;
	static long epgVersion;
	static byte[][] segments;
	static final byte[] secret = new byte[16];
	static final Map<String, Account> accounts = new HashMap<String, Account>(), tokens = new HashMap<String, Account>();
	static final Map<String, String[]> channels = new LinkedHashMap<String, String[]>();
	static final Map<String, List<String[]>> slots = new HashMap<String, List<String[]>>();
	static final List<Map<String, String>> received = new ArrayList<Map<String, String>>();
	static final List<String> hlsReceived = new ArrayList<String>();
	static int nextId = 1;
	/** The EPG day (ddMMyyyy) whose file is refused, or null. */
	static volatile String refusedDay;

	public static void main(String[] args) throws InterruptedException {
		start();
		Thread.currentThread().join();
	}

	/**
	 * Starts both listeners once per JVM, on daemon threads (the JDK server's dispatcher inherits the creating
	 * thread's); a copy of this class from another class loader leaves them to the first and hands it the hooks.
	 */
	public static synchronized void start() {
		if (started) return;
		owner = (Class<?>) System.getProperties().putIfAbsent("standin.Server", Server.class);
		started = owner != null;
		if (started) return;
		try {
			dir = new File("stubs");
			load();
			char[] pw = "changeit".toCharArray();
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(store("tls/server.p12", pw), pw);
			TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			tmf.init(store("tls/truststore.p12", pw));
			final SSLContext ssl = SSLContext.getInstance("TLS");
			ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
			final InetAddress ip = InetAddress.getByName("www.videoservice.example"); // the address the hosts file gives
			final ExecutorService pool = Executors.newCachedThreadPool(r -> {
				Thread t = new Thread(r, "standin");
				t.setDaemon(true);
				return t;
			});
			pool.submit(() -> {
				HttpsServer https = HttpsServer.create(new InetSocketAddress(ip, 443), 50);
				https.setHttpsConfigurator(new HttpsConfigurator(ssl) {
					@Override
					public void configure(HttpsParameters p) {
						SSLParameters sp = ssl.getDefaultSSLParameters();
						sp.setWantClientAuth(true); // only the key answer needs the certificate
						p.setSSLParameters(sp);
					}
				});
				for (HttpServer s : new HttpServer[] { HttpServer.create(new InetSocketAddress(ip, 80), 50), https }) {
					s.createContext("/", Server::handle);
					s.setExecutor(pool);
					s.start();
				}
				return null;
			}).get();
			started = true;
		} catch (Exception e) {
			System.getProperties().remove("standin.Server");
			throw new IllegalStateException("stand-in server did not start", e);
		}
	}

	static Object hook(String name, Class<?>[] types, Object... args) {
		try {
			return owner.getMethod(name, types).invoke(null, args);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Test hook: the account pays up to the given time; purchases are accepted from now on. */
	public static synchronized void markPaid(String username, long endEpochSeconds) {
		start();
		if (owner != null) {
			hook("markPaid", new Class<?>[] { String.class, long.class }, username, endEpochSeconds);
			return;
		}
		Account a = accounts.get(username);
		a.paid = true;
		a.end = endEpochSeconds;
		a.purchases.add(0, new String[] { "T" + nextId++, "" + now(), "" + endEpochSeconds, "Subscription" });
	}

	/** Test hook: while unsupported, the service is not offered in the account's country (its login answers status 10). */
	public static synchronized void markCountryUnsupported(String username, boolean unsupported) {
		start();
		if (owner != null) {
			hook("markCountryUnsupported", new Class<?>[] { String.class, boolean.class }, username, unsupported);
			return;
		}
		accounts.get(username).abroad = unsupported;
	}

	/** Test hook: the EPG file of that day (ddMMyyyy) is answered 404 until this is called with null. */
	public static synchronized void refuseEpgDay(String day) {
		start();
		if (owner != null) {
			hook("refuseEpgDay", new Class<?>[] { String.class }, day);
			return;
		}
		refusedDay = day;
	}

	/** Test hook: the fields of every api.php request with r=action that reached the server, oldest first. */
	@SuppressWarnings("unchecked")
	public static synchronized List<Map<String, String>> received(String action) {
		start();
		if (owner != null) return (List<Map<String, String>>) hook("received", new Class<?>[] { String.class }, action);
		List<Map<String, String>> l = new ArrayList<Map<String, String>>();
		for (Map<String, String> m : received)
			if (action.equals(m.get("r"))) l.add(m);
		return l;
	}

	/** Test hook: the paths of every HLS request (/live/..., /rec/...) that reached the server, oldest first. */
	@SuppressWarnings("unchecked")
	public static synchronized List<String> hlsReceived() {
		start();
		if (owner != null) return (List<String>) hook("hlsReceived", new Class<?>[0]);
		return new ArrayList<String>(hlsReceived);
	}

	static KeyStore store(String name, char[] pw) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(new File(dir, name))) {
			ks.load(in, pw);
		}
		return ks;
	}

	static void load() throws IOException {
		File seed = new File(dir, "data/seed.txt");
		StringBuilder cv = new StringBuilder();
		for (String line : Files.readAllLines(seed.toPath())) {
			String[] f = line.split("\\|", -1);
			if (f[0].equals("country")) {
				country = f[1];
			} else if (f[0].equals("account")) {
				Account a = new Account();
				String[] k = ACCOUNT.split(" ");
				for (int i = 0; i < k.length; i++) a.d.put(k[i], f[i + 1]);
				accounts.put(f[1], a);
			} else if (f[0].equals("channel")) {
				channels.put(f[1], f);
				slots.put(f[1], new ArrayList<String[]>());
				cv.append(line);
			} else if (f[0].equals("slot")) {
				slots.get(f[1]).add(f);
			}
		}
		channelVersion = Integer.toHexString(cv.toString().hashCode());
		epgVersion = seed.lastModified() / 1000;
		File[] ts = new File(dir, "data").listFiles((d, n) -> n.endsWith(".ts"));
		Arrays.sort(ts);
		segments = new byte[ts.length][];
		for (int i = 0; i < ts.length; i++) segments[i] = Files.readAllBytes(ts[i].toPath());
		new SecureRandom().nextBytes(secret);
	}

	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = form(ex);
			byte[] body = null;
			int code = 200;
			if (path.endsWith("/html/api.php")) body = utf8(api(q));
			else if (path.equals("/html/auth.php")) body = utf8(auth(q.get("username"), q.get("password")));
			else if (path.equals("/html/utc.php")) body = utf8(r(0, null, el("ut", now())));
			else if (path.equals("/html/epg_api.php")) body = "clogos".equals(q.get("req")) ? logos() : utf8(r(3, "Unknown request", ""));
			else if (path.startsWith("/epg/v3/")) body = epg(ex, path.split("/"));
			else if (path.matches("/(logos|showcards)/[\\w.-]+\\.png")) body = png(path);
			else if (path.startsWith("/live/") || path.startsWith("/rec/")) body = hls(path.split("/"));
			else if (path.matches("/keys/\\w+\\.key") && channels.containsKey(path.substring(6, path.length() - 4))) {
				if (clientCertified(ex)) body = Arrays.copyOf(digest(path.substring(6, path.length() - 4)), 16); // the AES-128 key
				else code = 403;
			}
			if (body == null && code == 200) code = 404;
			ex.sendResponseHeaders(code, body == null || body.length == 0 ? -1 : body.length);
			if (body != null) ex.getResponseBody().write(body);
		} catch (Exception e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	/** The multipart/form-data fields of the request (every part of the app's posts is text, read as UTF-8). */
	static Map<String, String> form(HttpExchange ex) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		Matcher b = Pattern.compile("boundary=\"?([^\";]+)").matcher(String.valueOf(ex.getRequestHeaders().getFirst("Content-Type")));
		if (b.find()) {
			for (String part : body.split(Pattern.quote("--" + b.group(1)))) {
				int i = part.indexOf("\r\n\r\n");
				Matcher n = Pattern.compile("name=\"([^\"]*)\"").matcher(part);
				if (i > 0 && n.find() && n.start() < i) q.put(n.group(1), new String(part.substring(i + 4, Math.max(i + 4, part.length() - 2))
						.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
			}
		}
		return q;
	}

	static byte[] utf8(String s) {
		return s.getBytes(StandardCharsets.UTF_8);
	}

	/** A leaf element; its text is URL-encoded, as every response parser of the app URL-decodes it. */
	static String el(String name, Object v) {
		return "<" + name + ">" + URLEncoder.encode(String.valueOf(v), StandardCharsets.UTF_8) + "</" + name + ">";
	}

	static String r(int st, String msg, String more) {
		return "<response>" + el("st", st) + (msg == null ? "" : el("msg", msg)) + more + "</response>";
	}

	static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	static long num(String s) {
		try {
			return Long.parseLong(s);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	static String token(Account a) {
		String t = UUID.randomUUID().toString();
		tokens.put(t, a);
		return t;
	}

	static Account account(String n, String p) {
		Account a = accounts.get(n);
		return a != null && a.d.get("p").equals(p) ? a : null;
	}

	static synchronized String auth(String n, String p) {
		Account a = account(n, p);
		return a == null ? r(1, "Invalid user name or password", "") : r(0, null, el("access_token", token(a)));
	}

	static synchronized String api(Map<String, String> q) {
		String action = String.valueOf(q.get("r"));
		received.add(q);
		long now = now();
		if (action.equals("getDetailsBulk")) {
			Account a = account(q.get("n"), q.get("p"));
			if (a == null) return r(1, "Invalid user name or password", "");
			if (a.abroad) return r(10, "This service is not available in your country", "");
			return r(0, null, el("access_token", token(a)) + el("ut", now) + (a.paid ? el("lp", a.end) : "")
					+ el("cv", channelVersion) + el("cc", country));
		}
		if (action.equals("check_epg_changed")) {
			StringBuilder b = new StringBuilder(el("ut", now) + el("cc", country));
			for (int d = -1; d <= 2; d++) b.append("<item>" + el("date", day(now + d * 86400L)) + el("ts", epgVersion) + "</item>");
			return r(0, null, b.toString());
		}
		if (action.equals("register")) {
			String n = q.get("n");
			if (n == null || n.isEmpty() || q.get("p") == null || q.get("p").isEmpty()) return r(3, "Please enter a user name and a password", "");
			if (accounts.containsKey(n)) return r(3, "This user name is taken", "");
			Account a = new Account();
			for (String k : (ACCOUNT + " a2").split(" "))
				if (q.get(k) != null) a.d.put(k, q.get(k));
			accounts.put(n, a);
			return r(0, "Registered", el("access_token", token(a)));
		}
		if (!Arrays.asList(TOKEN_ACTIONS.split(" ")).contains(action)) return r(3, "Unknown request", "");
		Account a = tokens.get(q.get("access_token"));
		if (a == null) return r(7, "Invalid access token", "");
		for (Iterator<String[]> it = a.sched.iterator(); it.hasNext();) {
			String[] x = it.next();
			if (Long.parseLong(x[3]) <= now) { // a scheduled programme that has ended is recorded
				it.remove();
				a.saved.add(x);
			}
		}
		boolean active = a.paid && a.end > now;
		String cid = q.containsKey("cid") ? q.get("cid") : q.get("id");
		long st = num(q.get("st")), et = num(q.get("et"));
		switch (action) {
		case "logout":
			tokens.remove(q.get("access_token"));
			return r(0, "Logged out", "");
		case "getVideoUrl":
			if (!channels.containsKey(cid)) return r(3, "Unknown channel", "");
			return active ? r(0, null, el("u1", HLS + "/live/" + cid + "/index.m3u8")) : r(5, "Your subscription has expired", "");
		case "getstreamurl24":
			if (!channels.containsKey(cid) || st <= 0 || et <= st) return r(3, "Unknown programme", "");
			return active ? r(0, null, el("u2", recordingUrl(cid, st, et))) : r(5, "Your subscription has expired", "");
		case "checkSubsValidity":
			return r(0, active ? null : "No active subscription", el("et", a.paid ? a.end : 0));
		case "getUserAddress": {
			StringBuilder b = new StringBuilder();
			for (String k : ADDRESS.split(" ")) b.append(el(k, a.d.containsKey(k) ? a.d.get(k) : ""));
			return r(0, null, b.toString());
		}
		case "setUserAddress":
			if (!a.d.get("p").equals(q.get("p"))) return r(3, "Wrong password", el("invalid", "p"));
			for (String k : ADDRESS.split(" "))
				if (q.get(k) != null) a.d.put(k, q.get(k));
			return r(0, "Your details were updated", "");
		case "setCCInfo": {
			String bad = !String.valueOf(q.get("cn")).matches("\\d{12,19}") ? "cn"
					: !String.valueOf(q.get("ex")).matches("(0[1-9]|1[0-2])\\d\\d") ? "ex" : null;
			if (bad != null) return r(3, "Invalid card details", el("invalid", bad));
			for (String k : "cn ct ex".split(" ")) a.d.put(k, q.get(k));
			return r(0, "Your card was updated", "");
		}
		case "subscribePackage": {
			int pi = (int) num(q.get("pi"));
			if (pi < 1 || pi > 3) return r(3, "Please choose a package", el("invalid", "pi"));
			if (!String.valueOf(q.get("cvv")).matches("\\d{3,4}")) return r(3, "Invalid CVV", el("invalid", "cvv"));
			if (!a.paid || a.d.get("cn") == null) return r(4, "The payment was declined", "");
			a.end = Math.max(a.end, now) + DAYS[pi] * 86400L;
			a.purchases.add(0, new String[] { "T" + nextId++, "" + now, "" + a.end, PACKAGES[pi] });
			return r(0, "Subscribed", el("a", AMOUNTS[pi]) + el("et", a.end));
		}
		case "purchaseHistory": {
			StringBuilder b = new StringBuilder();
			for (String[] p : a.purchases) b.append("<item>" + el("id", p[0]) + el("st", p[1]) + el("et", p[2]) + el("pkg", p[3]) + "</item>");
			return r(0, null, b.toString());
		}
		case "saverec":
		case "schedrec": {
			boolean save = action.equals("saverec");
			if (!channels.containsKey(cid) || st <= 0 || et <= st) return r(3, "Unknown programme", "");
			if (save != et <= now) return r(3, save ? "The programme has not ended yet" : "The programme has ended", "");
			if (a.saved.size() + a.sched.size() >= QUOTA) return r(3, "No space left for recordings", "");
			for (String[] x : concat(a.saved, a.sched))
				if (x[1].equals(cid) && x[2].equals("" + st)) return r(3, "Already recorded", "");
			String id = "R" + nextId++;
			(save ? a.saved : a.sched).add(new String[] { id, cid, "" + st, "" + et });
			return r(0, save ? "Saved" : "Scheduled", el("id", id));
		}
		case "delsaved":
		case "delsched":
			for (Iterator<String[]> it = (action.equals("delsaved") ? a.saved : a.sched).iterator(); it.hasNext();) {
				if (it.next()[0].equals(q.get("id"))) {
					it.remove();
					a.deleted.add(now);
					return r(0, "Deleted", "");
				}
			}
			return r(3, "No such recording", "");
		case "savedlist":
		case "schedlist":
			return recordings(a, action.equals("savedlist") ? a.saved : a.sched, now);
		default: // stoppedstreaming, current_stream: kept in received
			return r(0, null, "");
		}
	}

	static List<String[]> concat(List<String[]> a, List<String[]> b) {
		List<String[]> l = new ArrayList<String[]>(a);
		l.addAll(b);
		return l;
	}

	static String recordingUrl(String cid, long st, long et) {
		return HLS + "/rec/" + cid + "/" + st + "-" + et + "/index.m3u8";
	}

	/** The list of 16/17: status and counters are attributes of the root; a c per channel with its recordings. */
	static String recordings(Account a, List<String[]> list, long now) {
		int deleted24 = 0;
		for (long t : a.deleted) if (t > now - 86400) deleted24++;
		StringBuilder b = new StringBuilder("<response st=\"0\" msg=\"\" count=\"" + list.size() + "\" more=\""
				+ (QUOTA - a.saved.size() - a.sched.size()) + "\" delete24=\"" + deleted24 + "\" bpath=\"" + IMG + "/showcards\">");
		for (String[] c : channels.values()) {
			StringBuilder p = new StringBuilder();
			for (String[] x : list)
				if (x[1].equals(c[1])) p.append(programme("item", x[0], slotAt(c[1], Long.parseLong(x[2])), Long.parseLong(x[2]),
						Long.parseLong(x[3]), " u2=\"" + recordingUrl(c[1], Long.parseLong(x[2]), Long.parseLong(x[3])) + "\""));
			if (p.length() > 0) b.append("<c><item" + channel(c) + "><p>" + p + "</p></item></c>");
		}
		return b.append("</response>").toString();
	}

	static String channel(String[] c) {
		return " id=\"" + c[1] + "\" n=\"" + esc(c[2]) + "\" rpath=\"" + c[1] + ".png\" g=\"" + esc(c[3]) + "\"";
	}

	/** A programme element from a seed slot {slot, channel, HH:mm, name, genre, cast, description}. */
	static String programme(String tag, String id, String[] s, long b, long e, String more) {
		return "<" + tag + " id=\"" + id + "\" n=\"" + esc(s[3]) + "\" d=\"" + esc(s[6]) + "\" b=\"" + b + "\" e=\"" + e + "\" rpath=\""
				+ s[1] + "-" + s[2].replace(":", "") + ".png\" g=\"" + esc(s[4]) + "\" ca=\"" + esc(s[5]) + "\"" + more + "/>";
	}

	static int minutes(String[] s) {
		return Integer.parseInt(s[2].substring(0, 2)) * 60 + Integer.parseInt(s[2].substring(3));
	}

	/** The slot of the channel on air at the given time. */
	static String[] slotAt(String cid, long t) {
		List<String[]> l = slots.get(cid);
		String[] on = l.get(l.size() - 1);
		for (String[] s : l) if (minutes(s) <= (t + 19800) % 86400 / 60) on = s;
		return on;
	}

	static String day(long t) {
		SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy");
		f.setTimeZone(IST);
		return f.format(new Date(t * 1000));
	}

	/** Channel list and EPG days, at /epg/v3/<cc>/channels/channels.xml.gz and /epg/v3/<cc>/epg_<ddMMyyyy>.xml.gz. */
	static byte[] epg(HttpExchange ex, String[] p) throws IOException {
		if (p.length < 5 || !p[3].equals(country)) return null;
		StringBuilder b = new StringBuilder();
		if (p.length == 6 && p[4].equals("channels") && p[5].equals("channels.xml.gz")) {
			b.append("<epgclist bpath=\"" + IMG + "/logos/\">");
			for (String[] c : channels.values()) b.append("<c" + channel(c) + "/>");
			b.append("</epgclist>");
		} else if (p.length == 5 && p[4].matches("epg_\\d{8}\\.xml\\.gz") && !p[4].equals("epg_" + refusedDay + ".xml.gz")) {
			SimpleDateFormat f = new SimpleDateFormat("ddMMyyyy");
			f.setTimeZone(IST);
			f.setLenient(false);
			Date d = f.parse(p[4].substring(4, 12), new ParsePosition(0));
			if (d == null) return null;
			long day = d.getTime() / 1000;
			b.append("<epgpdata bpath=\"" + IMG + "/showcards/\">");
			for (String[] c : channels.values()) {
				b.append("<c" + channel(c) + "/>");
				List<String[]> l = slots.get(c[1]);
				for (int i = 0; i < l.size(); i++) {
					long s = day + minutes(l.get(i)) * 60, e = day + (i + 1 < l.size() ? minutes(l.get(i + 1)) * 60 : 86400 + minutes(l.get(0)) * 60);
					b.append(programme("p", "" + s, l.get(i), s, e, ""));
				}
			}
			b.append("</epgpdata>");
		} else {
			return null;
		}
		byte[] body = utf8(b.toString());
		if (String.valueOf(ex.getRequestHeaders().getFirst("Accept-Encoding")).contains("gzip")) {
			ByteArrayOutputStream o = new ByteArrayOutputStream();
			try (GZIPOutputStream z = new GZIPOutputStream(o)) {
				z.write(body);
			}
			ex.getResponseHeaders().set("Content-Encoding", "gzip");
			body = o.toByteArray();
		}
		return body;
	}

	/** A small image in a colour of its own for every logo and showcard name. */
	static byte[] png(String name) throws IOException {
		BufferedImage im = new BufferedImage(96, 64, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = im.createGraphics();
		g.setColor(new Color(name.hashCode() & 0xffffff));
		g.fillRect(0, 0, 96, 64);
		g.setColor(Color.WHITE);
		g.fillRect(8, 40, 80, 8);
		g.dispose();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		ImageIO.write(im, "png", o);
		return o.toByteArray();
	}

	/** The logos zip of type 4: one entry per channel, named by the channel list's rpath. */
	static byte[] logos() throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(o)) {
			for (String id : channels.keySet()) {
				z.putNextEntry(new ZipEntry(id + ".png"));
				z.write(png("/logos/" + id + ".png"));
			}
		}
		return o.toByteArray();
	}

	static byte[] digest(String cid) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(secret);
		return md.digest(utf8(cid));
	}

	static boolean clientCertified(HttpExchange ex) {
		try {
			return ex instanceof HttpsExchange && ((HttpsExchange) ex).getSSLSession().getPeerCertificates().length > 0;
		} catch (SSLPeerUnverifiedException e) {
			return false;
		}
	}

	/**
	 * HLS: /live/<cid>/... is a window of WINDOW segments ending at the clock; /rec/<cid>/<st>-<et>/... lists the
	 * segments of that span aired so far (VOD once it has ended). index.m3u8 is the master of the variants hi, lo
	 * and, last as the service lists it, the audio-only au; segment <n> covers the seconds [n*SEG, (n+1)*SEG) and is
	 * file n % count with its times moved on, so the stream runs on without a jump; an aes channel's playlists carry
	 * an EXT-X-KEY and its segments are encrypted; the others' say METHOD=NONE.
	 */
	static byte[] hls(String[] p) throws Exception {
		boolean live = p[1].equals("live");
		String[] c = channels.get(p.length > 3 ? p[2] : "");
		if (c == null || p.length != (live ? 4 : 5) || !live && !p[3].matches("\\d+-\\d+")) return null;
		long clock = now() / SEG, first = clock - WINDOW, last = clock - 1, end = Long.MAX_VALUE;
		if (!live) {
			first = num(p[3].split("-")[0]) / SEG;
			end = (num(p[3].split("-")[1]) + SEG - 1) / SEG;
			last = Math.min(end, clock) - 1;
		}
		String f = p[p.length - 1];
		byte[] key = digest(c[1]);
		synchronized (Server.class) {
			hlsReceived.add(String.join("/", p));
		}
		if (f.equals("index.m3u8")) {
			return utf8("#EXTM3U\n#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=200000,RESOLUTION=160x90\nhi.m3u8\n"
					+ "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=120000,RESOLUTION=160x90\nlo.m3u8\n"
					+ "#EXT-X-STREAM-INF:PROGRAM-ID=1,BANDWIDTH=32000,CODECS=\"mp4a.40.2\"\nau.m3u8\n");
		} else if (f.matches("(hi|lo|au)\\.m3u8")) {
			StringBuilder b = new StringBuilder("#EXTM3U\n#EXT-X-VERSION:3\n#EXT-X-TARGETDURATION:" + SEG + "\n#EXT-X-MEDIA-SEQUENCE:" + first + "\n");
			if (c.length > 4) b.append("#EXT-X-KEY:METHOD=AES-128,URI=\"" + KEYS + "/keys/" + c[1] + ".key\",IV=0x" + hex(key, 16) + "\n");
			else b.append("#EXT-X-KEY:METHOD=NONE\n");
			for (long n = first; n <= last; n++) b.append("#EXTINF:" + SEG + ",\n" + f.substring(0, 2) + "-" + n + ".ts\n");
			return utf8(b.append(end <= clock ? "#EXT-X-ENDLIST\n" : "").toString());
		} else if (f.matches("(hi|lo|au)-\\d+\\.ts") && num(f.substring(3, f.length() - 3)) >= (live ? 0 : first)
				&& num(f.substring(3, f.length() - 3)) <= last) {
			long n = num(f.substring(3, f.length() - 3));
			byte[] b = segments[(int) (n % segments.length)].clone();
			long shift = (n - n % segments.length) * SEG * 90000L;
			for (int i = 0; i + 188 <= b.length; i += 188) retime(b, i, shift);
			if (c.length > 4) {
				Cipher ci = Cipher.getInstance("AES/CBC/PKCS5Padding");
				ci.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, 0, 16, "AES"), new IvParameterSpec(key, 16, 16));
				b = ci.doFinal(b);
			}
			return b;
		}
		return null;
	}

	static String hex(byte[] b, int from) {
		StringBuilder s = new StringBuilder();
		for (int i = from; i < from + 16; i++) s.append(String.format("%02x", b[i]));
		return s.toString();
	}

	/** Adds shift (90 kHz) to the PCR, PTS and DTS of the transport stream packet at i. */
	static void retime(byte[] b, int i, long shift) {
		if (b[i] != 0x47) return;
		int afc = (b[i + 3] >> 4) & 3, pos = i + 4;
		if (afc >= 2) {
			if ((b[pos] & 0xff) > 0 && (b[pos + 1] & 0x10) != 0) {
				int q = pos + 2;
				long base = ((long) (b[q] & 0xff) << 25 | (b[q + 1] & 0xff) << 17 | (b[q + 2] & 0xff) << 9 | (b[q + 3] & 0xff) << 1
						| (b[q + 4] & 0xff) >> 7) + shift;
				b[q] = (byte) (base >> 25);
				b[q + 1] = (byte) (base >> 17);
				b[q + 2] = (byte) (base >> 9);
				b[q + 3] = (byte) (base >> 1);
				b[q + 4] = (byte) ((b[q + 4] & 0x7f) | (base & 1) << 7);
			}
			pos += 1 + (b[pos] & 0xff);
		}
		if ((b[i + 1] & 0x40) != 0 && (afc & 1) != 0 && pos + 19 <= i + 188 && b[pos] == 0 && b[pos + 1] == 0 && b[pos + 2] == 1) {
			int flags = b[pos + 7] & 0xc0;
			if (flags != 0) timestamp(b, pos + 9, shift);
			if (flags == 0xc0) timestamp(b, pos + 14, shift);
		}
	}

	static void timestamp(byte[] b, int q, long shift) {
		long v = ((long) (b[q] & 0x0e) << 29 | (b[q + 1] & 0xff) << 22 | (b[q + 2] & 0xfe) << 14 | (b[q + 3] & 0xff) << 7
				| (b[q + 4] & 0xff) >> 1) + shift;
		b[q] = (byte) ((b[q] & 0xf1) | (v >> 29) & 0x0e);
		b[q + 1] = (byte) (v >> 22);
		b[q + 2] = (byte) ((v >> 14) & 0xfe | 1);
		b[q + 3] = (byte) (v >> 7);
		b[q + 4] = (byte) ((v << 1) & 0xfe | 1);
	}
}
