/*
 * Stand-in for the comic site's servers that the app calls and that can't be had here: its data servers
 * (data.*.example, api.comics.example, feedback-api.example: lists, search, details, chapters, scores,
 * categories, feedback, the update check and its APK) and its image servers (img.*.example: covers,
 * banners, category icons and pages, each a small PNG in one colour per path, drawn here).
 * stubs/hosts maps all those hosts to 127.0.0.1, so this one server on port 80 answers them all, by path.
 * Its data is read from plain files in stubs/data/: comics.tsv (one comic a line; chapter titles, page
 * lists and picture paths follow from it by rule), cates.tsv (the categories) and update.properties.
 *
 * Start: ComicServer.start() (tests call it through TestSupport.startServer()) or java stubs/ComicServer.java
 * System properties: stub.addr, the address to bind (default 127.0.0.1); stub.dir (default "stubs").
 *
 * Endpoints, on any host. Doubled slashes read as one; pages count from 0; a missing page is 0 and a
 * missing pagesize 20; list answers are empty past the last page.
 *   /action/searchAction.php?type=focus|flag|keyword&flag=s|h&keyword=..&page=0&pagesize=20&order=pubdate
 *                                     focus: banners of that flag; flag: comics of that flag; keyword: titles
 *                                     containing it; no type: every comic. order=pubdate: newest first
 *   /hot/{page}-{size}/, /new/{page}-{size}/          every comic by click count / newest first
 *   /search/{keyword}-{page}-{size}-{order}/          titles containing the (URL-decoded) keyword
 *   /{type}/{key}-{page}-{size}-{order}/              a category of cates.tsv: type topcate or area, by its key
 *   /getconten/{id}+{id}.../    /recom/{cid}/    /setscore/{cid}-{score}/    /cate/
 *   /getchapter/{cid}-{chapter}/    /getchapter2/{cid}-{chapter}/    /feed/?type=add&content=..
 *   /update/?qudao=..    /apk/strawfox-{version}.apk    /web/{cid}/{chapter}.html (type-1 comics' chapters)
 *   cover/{id}.png, focus/{id}.png, cate/{key}.png, page/{id}/{chapter}/{page}.png; any other path is 404.
 * Control calls, made only by tests:
 *   GET /stub/version/{code}   the update check answers versionCode {code} from now on
 *   GET /stub/feed/            the feedback texts stored so far, as a JSON array
 *   GET /stub/fail/{text}      the next data request whose path and query contain {text} is refused (400), once
 *   GET /stub/reset/           scores, feedback and version back to what the data files say
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.*;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.LocalDate;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

public class ComicServer {

	static class Comic {
		int id, type, click, chapters, pages;
		long pubdate;
		String title, writer, status, area, topcate, flags, focusdesc, description;
		int[] stars = new int[5];
	}

	record Blob(String type, byte[] bytes) {
	}

	private static HttpServer server;
	private static File dir;
	private static final Map<Integer, Comic> comics = new LinkedHashMap<>();
	private static final List<String[]> cates = new ArrayList<>();
	private static final Map<String, int[]> images = new HashMap<>(); // path -> width, height
	private static final List<String> feedback = new ArrayList<>();
	private static final Properties update = new Properties();
	private static int version;
	private static String fail;

	public static void main(String[] args) {
		start();
	}

	public static synchronized void start() {
		if (server != null)
			return;
		try {
			dir = new File(System.getProperty("stub.dir", "stubs"));
			load();
			HttpServer s = HttpServer.create(new InetSocketAddress(System.getProperty("stub.addr", "127.0.0.1"), 80), 0);
			s.setExecutor(Executors.newCachedThreadPool());
			s.createContext("/", ComicServer::handle);
			s.start();
			server = s;
		} catch (BindException e) {
			// already bound, by a start in another class loader of this JVM or by another process
			System.err.println("ComicServer: port 80 is already bound there; using what answers on it");
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	private static synchronized void load() throws IOException {
		comics.clear(); cates.clear(); images.clear(); feedback.clear(); fail = null;
		for (String[] f : rows("comics.tsv")) {
			Comic c = new Comic();
			c.id = num(f[0], 0); c.title = f[1]; c.writer = f[2]; c.status = f[3]; c.area = f[4]; c.topcate = f[5];
			c.type = num(f[6], 0); c.flags = f[7]; c.click = num(f[8], 0); c.pubdate = LocalDate.parse(f[9]).toEpochDay() * 86400;
			for (int i = 0; i < 5; i++)
				c.stars[i] = num(f[10].split(",")[i], 0);
			c.chapters = num(f[11], 0); c.pages = num(f[12], 0); c.focusdesc = f[13]; c.description = f[14];
			comics.put(c.id, c);
			images.put("cover/" + c.id + ".png", new int[] { 60, 80 });
			if (!c.focusdesc.isEmpty())
				images.put("focus/" + c.id + ".png", new int[] { 160, 60 });
			for (int ch = 0; ch < c.chapters; ch++)
				for (int p = 0; p < c.pages; p++)
					images.put(page(c, ch, p), new int[] { 60, 90 });
		}
		for (String[] f : rows("cates.tsv")) {
			cates.add(f);
			images.put(f[3], new int[] { 40, 40 });
		}
		try (Reader r = Files.newBufferedReader(new File(dir, "data/update.properties").toPath())) {
			update.load(r);
		}
		String manifest = Files.readString(new File(dir, "../src/main/AndroidManifest.xml").toPath());
		Matcher m = Pattern.compile("android:versionCode=\"(\\d+)\"").matcher(manifest);
		m.find();
		version = Integer.parseInt(m.group(1));
	}

	private static List<String[]> rows(String name) throws IOException {
		List<String[]> rows = new ArrayList<>();
		for (String line : Files.readAllLines(new File(dir, "data/" + name).toPath()))
			if (!line.isEmpty() && !line.startsWith("#"))
				rows.add(line.split("\t", -1));
		return rows;
	}

	private static void handle(HttpExchange ex) throws IOException {
		URI uri = ex.getRequestURI();
		// URI reads "//getconten/1/" as host "getconten", so the path is taken from the raw text.
		String path = uri.toString().replaceFirst("\\?.*", "").replaceAll("/+", "/").replaceAll("^/|/$", "");
		String[] seg = path.split("/");
		for (int i = 0; i < seg.length; i++)
			seg[i] = URLDecoder.decode(seg[i].replace("+", "%2B"), StandardCharsets.UTF_8);
		Map<String, String> q = new HashMap<>();
		if (uri.getRawQuery() != null)
			for (String kv : uri.getRawQuery().split("&")) {
				String[] p = kv.split("=", 2);
				q.put(URLDecoder.decode(p[0], StandardCharsets.UTF_8), p.length > 1 ? URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
			}
		int code = 200;
		Object body;
		try {
			if (failing(uri.toString()))
				throw new IllegalStateException("refused once, as /stub/fail/ asked");
			body = answer(seg, q, ex.getRequestHeaders().getFirst("Host"));
		} catch (RuntimeException e) {
			code = 400;
			body = new Blob("text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		}
		if (body == null) {
			code = 404;
			body = new Blob("text/plain", "not found".getBytes());
		}
		Blob b = body instanceof Blob ? (Blob) body : new Blob("application/json", json(body).getBytes(StandardCharsets.US_ASCII));
		ex.getResponseHeaders().set("Content-Type", b.type());
		ex.sendResponseHeaders(code, b.bytes().length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(b.bytes());
		}
	}

	private static synchronized boolean failing(String request) {
		if (fail == null || request.startsWith("/stub/") || !request.contains(fail))
			return false;
		fail = null;
		return true;
	}

	private static synchronized Object answer(String[] seg, Map<String, String> q, String host) throws IOException {
		String first = seg[0], arg = seg.length > 1 ? seg[1] : "";
		String path = String.join("/", seg);
		if (images.containsKey(path))
			return new Blob("image/png", png(path, images.get(path)[0], images.get(path)[1]));
		List<Object> out = new ArrayList<>();
		switch (first) {
		case "action": {
			if (!arg.equals("searchAction.php"))
				return null;
			String type = q.getOrDefault("type", ""), flag = q.getOrDefault("flag", ""), kw = q.getOrDefault("keyword", "");
			List<Comic> found = new ArrayList<>();
			for (Comic c : comics.values())
				if (type.equals("focus") ? !c.focusdesc.isEmpty() && c.flags.contains(flag)
						: type.equals("flag") ? c.flags.contains(flag) : !type.equals("keyword") || c.title.contains(kw))
					found.add(c);
			return page(found, q.get("order"), num(q.get("page"), 0), num(q.get("pagesize"), 20), type.equals("focus"));
		}
		case "hot":
		case "new": {
			String[] a = arg.split("-");
			return page(new ArrayList<>(comics.values()), first.equals("hot") ? "click" : "pubdate", num(a[0], 0), num(a[1], 20), false);
		}
		case "getconten":
			for (String id : arg.split("\\+"))
				if (!id.isEmpty() && comics.containsKey(Integer.parseInt(id)))
					out.add(full(comics.get(Integer.parseInt(id))));
			return out;
		case "recom": {
			Comic c = comics.get(Integer.parseInt(arg));
			List<Comic> found = new ArrayList<>();
			for (Comic o : comics.values())
				if (c != null && o != c && (o.topcate.equals(c.topcate) || o.area.equals(c.area)))
					found.add(o);
			found.sort(Comparator.comparingInt((Comic o) -> -o.click));
			for (Comic o : found)
				out.add(brief(o));
			return out;
		}
		case "setscore": {
			String[] a = arg.split("-");
			Comic c = comics.get(Integer.parseInt(a[0]));
			int score = Integer.parseInt(a[1]);
			if (c == null || score < 2 || score > 10)
				return map("error", "no such comic or score");
			c.stars[(score + 1) / 2 - 1]++;
			Map<String, Object> m = map("score", star(c));
			for (int i = 0; i < 5; i++)
				m.put("star" + (i + 1), c.stars[i]);
			return m;
		}
		case "getchapter":
		case "getchapter2": {
			String[] a = arg.split("-");
			Comic c = comics.get(Integer.parseInt(a[0]));
			int ch = Integer.parseInt(a[1]);
			if (c == null || ch < 0 || ch >= c.chapters)
				return out;
			List<Object> pics = new ArrayList<>();
			for (int p = 0; p < c.pages; p++) {
				String pic = page(c, ch, p);
				pics.add(first.equals("getchapter") ? pic : map("url", pic, "width", images.get(pic)[0], "height", images.get(pic)[1]));
			}
			out.add(map("id", c.id, "title", c.title, "body", map("chaptername", chapterTitle(ch), "chapterpics", pics)));
			return out;
		}
		case "cate":
			for (String[] f : cates)
				out.add(map("title", f[0], "pic", f[3], "type", f[1], "key", f[2]));
			return out;
		case "feed": {
			String content = q.getOrDefault("content", "").trim();
			if (!"add".equals(q.get("type")) || content.isEmpty())
				return map("status", 0);
			feedback.add(content);
			return map("status", 1);
		}
		case "update":
			return map("versionCode", version, "updatecontent", String.format(update.getProperty("updatecontent"), version),
					"updateurl", "http://" + host + "/apk/strawfox-" + version + ".apk");
		case "apk": {
			if (!arg.equals("strawfox-" + version + ".apk"))
				return null;
			byte[] apk = new byte[Integer.parseInt(update.getProperty("apkSize"))];
			for (int i = 0; i < apk.length; i++)
				apk[i] = (byte) (i * 31 + version);
			return new Blob("application/vnd.android.package-archive", apk);
		}
		case "web": {
			Comic c = comics.get(Integer.parseInt(arg));
			int ch = seg.length > 2 ? num(seg[2].replace(".html", ""), -1) : -1;
			if (c == null || c.type != 1 || ch < 0 || ch >= c.chapters)
				return null;
			StringBuilder html = new StringBuilder("<html><head><title>" + c.title + " " + chapterTitle(ch) + "</title></head><body>");
			for (int p = 0; p < c.pages; p++)
				html.append("<img src=\"http://img.manga.example/").append(page(c, ch, p)).append("\"/>");
			return new Blob("text/html; charset=utf-8", html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
		}
		case "stub":
			if (arg.equals("version"))
				version = Integer.parseInt(seg[2]);
			else if (arg.equals("feed"))
				return new ArrayList<Object>(feedback);
			else if (arg.equals("reset"))
				load();
			else if (arg.equals("fail"))
				fail = seg[2];
			else
				return null;
			return map("versionCode", version);
		default: {
			// /search/{keyword}-{page}-{size}-{order}/ or /{topcate|area}/{key}-{page}-{size}-{order}/
			Matcher m = Pattern.compile("(.*)-(\\d+)-(\\d+)-(\\w*)").matcher(arg);
			if (!m.matches())
				return null;
			String key = m.group(1), title = null;
			for (String[] f : cates)
				if (f[1].equals(first) && f[2].equals(key))
					title = f[0];
			if (title == null && !first.equals("search"))
				return null;
			List<Comic> found = new ArrayList<>();
			for (Comic c : comics.values())
				if (first.equals("search") ? c.title.contains(key) : (first.equals("area") ? c.area : c.topcate).equals(title))
					found.add(c);
			return page(found, m.group(4), Integer.parseInt(m.group(2)), Integer.parseInt(m.group(3)), false);
		}
		}
	}

	/** One page of comics in the list form, each with totalPage; banners also carry focuspic and focusdesc. */
	private static List<Object> page(List<Comic> found, String order, int page, int size, boolean focus) {
		if ("click".equals(order))
			found.sort(Comparator.comparingInt((Comic c) -> -c.click));
		else if ("pubdate".equals(order))
			found.sort(Comparator.comparingLong((Comic c) -> -c.pubdate).thenComparingInt(c -> c.id));
		int total = (found.size() + size - 1) / size;
		List<Object> out = new ArrayList<>();
		for (int i = page * size; i < Math.min(found.size(), (page + 1) * size); i++) {
			Comic c = found.get(i);
			Map<String, Object> m = brief(c);
			m.put("totalPage", total);
			if (focus) {
				m.put("focuspic", "focus/" + c.id + ".png");
				m.put("focusdesc", c.focusdesc);
			}
			out.add(m);
		}
		return out;
	}

	private static Map<String, Object> brief(Comic c) {
		return map("id", c.id, "title", c.title, "litpic", "cover/" + c.id + ".png", "writer", c.writer,
				"lastchapter", chapterTitle(c.chapters - 1), "click", c.click, "status", c.status, "star", star(c));
	}

	private static Map<String, Object> full(Comic c) {
		Map<String, Object> m = brief(c);
		m.put("type", c.type);
		for (int i = 0; i < 5; i++)
			m.put("star" + (i + 1), c.stars[i]);
		m.put("pubdate", c.pubdate);
		m.put("area", c.area);
		m.put("topcate", c.topcate);
		m.put("description", c.description);
		List<Object> body = new ArrayList<>();
		for (int ch = 0; ch < c.chapters; ch++) {
			Map<String, Object> chapter = map("index", ch, "title", chapterTitle(ch));
			if (c.type == 1)
				chapter.put("url", "http://data.manga.example/web/" + c.id + "/" + ch + ".html");
			body.add(chapter);
		}
		m.put("body", body);
		return m;
	}

	/** The score, 0 to 10: the mean of every vote, an n-star vote counting 2n. */
	private static int star(Comic c) {
		int votes = 0, sum = 0;
		for (int i = 0; i < 5; i++) {
			votes += c.stars[i];
			sum += c.stars[i] * (i + 1) * 2;
		}
		return votes == 0 ? 0 : Math.round(sum / (float) votes);
	}

	private static String chapterTitle(int chapter) {
		return "第" + (chapter + 1) + "话";
	}

	private static String page(Comic c, int chapter, int page) {
		return "page/" + c.id + "/" + chapter + "/" + page + ".png";
	}

	private static int num(String s, int missing) {
		return s == null || s.isEmpty() ? missing : Integer.parseInt(s);
	}

	private static Map<String, Object> map(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	/** JSON text, all ASCII (other characters as \\u escapes), so no client can misread its charset. */
	private static String json(Object o) {
		if (o instanceof Map || o instanceof List) {
			boolean isMap = o instanceof Map;
			StringJoiner j = new StringJoiner(",", isMap ? "{" : "[", isMap ? "}" : "]");
			for (Object e : isMap ? ((Map<?, ?>) o).entrySet() : (List<?>) o)
				j.add(isMap ? json(((Map.Entry<?, ?>) e).getKey()) + ":" + json(((Map.Entry<?, ?>) e).getValue()) : json(e));
			return j.toString();
		}
		if (o instanceof Number)
			return o.toString();
		StringBuilder b = new StringBuilder("\"");
		for (char ch : o.toString().toCharArray())
			if (ch == '"' || ch == '\\')
				b.append('\\').append(ch);
			else if (ch < 0x20 || ch > 0x7e)
				b.append(String.format("\\u%04x", (int) ch));
			else
				b.append(ch);
		return b.append('"').toString();
	}

	/** A PNG of w x h pixels in one colour that follows from the path. */
	private static byte[] png(String path, int w, int h) throws IOException {
		int rgb = 0x404040 | (path.hashCode() & 0xbfbfbf);
		byte[] raw = new byte[(w * 3 + 1) * h]; // each row: filter 0, then RGB
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int i = y * (w * 3 + 1) + 1 + x * 3;
				raw[i] = (byte) (rgb >> 16);
				raw[i + 1] = (byte) (rgb >> 8);
				raw[i + 2] = (byte) rgb;
			}
		ByteArrayOutputStream z = new ByteArrayOutputStream();
		try (DeflaterOutputStream d = new DeflaterOutputStream(z)) {
			d.write(raw);
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream(bytes);
		out.write(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' });
		// 8 bits, RGB, deflate, no filter, no interlace
		chunk(out, "IHDR", ByteBuffer.allocate(13).putInt(w).putInt(h).put(new byte[] { 8, 2, 0, 0, 0 }).array());
		chunk(out, "IDAT", z.toByteArray());
		chunk(out, "IEND", new byte[0]);
		return bytes.toByteArray();
	}

	private static void chunk(DataOutputStream out, String type, byte[] data) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(type.getBytes(StandardCharsets.US_ASCII));
		crc.update(data);
		out.writeInt(data.length);
		out.writeBytes(type);
		out.write(data);
		out.writeInt((int) crc.getValue());
	}
}
