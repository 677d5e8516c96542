/*
 * Stand-in for the library's Horizon Information Portal and cover server: the real ones cannot be
 * reached, so this small server answers the requests the app's horizon client and CoverImageHttp
 * send, in the XML their parsers read, from the made-up data in hip-data.txt. It searches, pages,
 * checks passwords, keeps sessions, renews loans (up to a limit) and sums fines on that data. It is
 * not the real portal, whose address is not in the project; it listens on 127.0.0.1:18089 and
 * answers in ISO-8859-1.
 *
 *   GET  /ipac20/ipac.jsp?profile=cls&menu=account&GetXML=true               new session
 *   GET  /ipac20/ipac.jsp?...&menu=account&session=S&sec1=USER&sec2=PASSWORD  login
 *   GET  /ipac20/ipac.jsp?page=P&term=T&npp=N&index=I&GetXML=true            search (.GW .TW .AU ISBN)
 *   GET  /ipac20/ipac.jsp?uri=full=3100001~!n~!0&GetXML=true                 item with its copies
 *   GET  /ipac20/ipac.jsp?session=S&...&menu=account&submenu=itemsout         loans
 *   POST /ipac20/ipac.jsp  session=S&renewitems=Renew&renewitemkeys=K...&submenu=itemsout   renew
 *   GET  /ipac20/ipac.jsp?...&menu=account&submenu=blocks&session=S          fines
 *   GET  /covers/n                                                          generated PNG cover
 */
package hipstub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public final class HipStandIn {
	public static final int PORT = 18089;
	private static final Pattern LINK_ID = Pattern.compile("full=[0-9]+~!([0-9]+)~![0-9]+");
	private static final DateTimeFormatter DUE_FORMAT = DateTimeFormatter.ofPattern("dd/MM/yyyy");
	private static HipStandIn sInstance;

	private record Book(int n, String title, List<String> authors, String publisher, String date, String dewey,
			String isbn, String edition, String series, String description, List<String> notes) {
		String link() { return "full=3100001~!" + n + "~!0"; }
	}
	private record Copy(String key, Book book, String location, String collection, String status, LocalDate due) {}
	private static final class Loan {
		String user; Copy copy; LocalDate out, due; int renewals;
	}
	private record Block(String user, String title, String reason, LocalDate date, int pence) {}

	private final HttpServer mServer;
	private final ExecutorService mExecutor;
	private final Map<Integer, Book> mBooks = new LinkedHashMap<>();
	private final Map<String, Copy> mCopies = new LinkedHashMap<>();
	private final Map<String, String> mPasswords = new HashMap<>();
	private final List<Loan> mLoans = new ArrayList<>();
	private final List<Block> mBlocks = new ArrayList<>();
	private final Map<String, String> mSessions = new HashMap<>(); // session id -> username, "" before login
	private int mRenewalLimit, mLoanDays, mSessionCount;

	private HipStandIn(int port, boolean keepJvmAlive) throws IOException {
		reset();
		mExecutor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "hip-stand-in");
			t.setDaemon(true);
			return t;
		});
		mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		mServer.setExecutor(mExecutor);
		mServer.createContext("/ipac20/ipac.jsp", this::portal);
		mServer.createContext("/covers/", this::cover);
		// The dispatcher thread inherits daemon-ness from the thread that starts the server.
		Thread starter = new Thread(mServer::start);
		starter.setDaemon(!keepJvmAlive);
		starter.start();
		try {
			starter.join();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static synchronized HipStandIn ensureStarted() {
		if (sInstance == null) {
			try {
				sInstance = new HipStandIn(PORT, false);
			} catch (IOException e) {
				throw new UncheckedIOException("HIP stand-in could not listen on 127.0.0.1:" + PORT, e);
			}
		}
		return sInstance;
	}

	public static void main(String[] args) throws IOException {
		HipStandIn hip = new HipStandIn(args.length > 0 ? Integer.parseInt(args[0]) : PORT, true);
		int port = hip.mServer.getAddress().getPort();
		System.out.println("HIP stand-in: http://127.0.0.1:" + port + "/ipac20/ipac.jsp , covers at http://127.0.0.1:" + port + "/covers/<n>");
	}

	public void stop() {
		synchronized (HipStandIn.class) {
			if (sInstance == this) sInstance = null;
		}
		mServer.stop(0);
		mExecutor.shutdownNow();
	}

	/** Reloads the data file (due dates count from today again) and forgets sessions and renewals. */
	public synchronized void reset() {
		mBooks.clear(); mCopies.clear(); mPasswords.clear(); mLoans.clear(); mBlocks.clear(); mSessions.clear();
		LocalDate today = LocalDate.now();
		for (String line : readData().split("\r?\n")) {
			if (line.isBlank() || line.startsWith("#")) continue;
			String[] f = line.split("\\|", -1);
			switch (f[0]) {
			case "SETTING" -> {
				if (f[1].equals("renewalLimit")) mRenewalLimit = Integer.parseInt(f[2]);
				else if (f[1].equals("loanDays")) mLoanDays = Integer.parseInt(f[2]);
			}
			case "BOOK" -> mBooks.put(Integer.valueOf(f[1]), new Book(Integer.parseInt(f[1]), f[2], list(f[3]), f[4], f[5],
					f[6], f[7], f[8], f[9], f[10], list(f[11])));
			case "COPY" -> mCopies.put(f[1], new Copy(f[1], mBooks.get(Integer.valueOf(f[2])), f[3], f[4], f[5],
					f[6].isEmpty() ? null : today.plusDays(Integer.parseInt(f[6]))));
			case "ACCOUNT" -> mPasswords.put(f[1], f[2]);
			case "LOAN" -> {
				Loan loan = new Loan();
				loan.user = f[1];
				loan.copy = mCopies.get(f[2]);
				loan.out = today.plusDays(Integer.parseInt(f[3]));
				loan.due = today.plusDays(Integer.parseInt(f[4]));
				loan.renewals = Integer.parseInt(f[5]);
				mLoans.add(loan);
			}
			case "BLOCK" -> mBlocks.add(new Block(f[1], f[2], f[3], today.plusDays(Integer.parseInt(f[4])), Integer.parseInt(f[5])));
			default -> throw new IllegalStateException("hip-data.txt: unknown line: " + line);
			}
		}
	}

	private static String readData() {
		try (InputStream in = HipStandIn.class.getResourceAsStream("/hip-data.txt")) {
			if (in != null) return new String(in.readAllBytes(), StandardCharsets.UTF_8);
			return Files.readString(Paths.get("stubs/hip/data/hip-data.txt"));
		} catch (IOException e) {
			throw new UncheckedIOException("hip-data.txt not found on the classpath nor in stubs/hip/data/", e);
		}
	}

	private static List<String> list(String field) {
		return field.isEmpty() ? List.of() : Arrays.asList(field.split(";"));
	}

	// ---- HTTP ----

	private void portal(HttpExchange ex) throws IOException {
		Map<String, List<String>> p = new HashMap<>();
		params(ex.getRequestURI().getRawQuery(), p);
		if ("POST".equals(ex.getRequestMethod())) {
			params(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8), p);
		}
		String xml;
		synchronized (this) {
			xml = p.containsKey("uri") ? item(one(p, "uri"))
					: p.containsKey("term") ? search(p)
					: "account".equals(one(p, "menu")) ? account(p) : null;
		}
		if (xml == null) {
			send(ex, 404, "text/plain; charset=UTF-8", "Not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "text/xml; charset=ISO-8859-1", ("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>" + xml).getBytes(StandardCharsets.ISO_8859_1));
		}
	}

	private void cover(HttpExchange ex) throws IOException {
		String number = ex.getRequestURI().getPath().substring("/covers/".length());
		Book book;
		synchronized (this) {
			book = number.matches("[0-9]{1,9}") ? mBooks.get(Integer.valueOf(number)) : null;
		}
		if (book == null) {
			send(ex, 404, "text/plain; charset=UTF-8", "No cover".getBytes(StandardCharsets.UTF_8));
			return;
		}
		// A plain coloured cover with a spine, a title panel and one bar per digit of the number.
		int w = 90, h = 135, rgb = java.awt.Color.HSBtoRGB((book.n() * 0.137f) % 1f, 0.55f, 0.75f);
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				boolean spine = x < 8, panel = x >= 16 && x < 82 && y >= 20 && y < 50;
				int bar = (x - 16) / 10, digit = bar >= 0 && bar < number.length() && (x - 16) % 10 < 6 ? number.charAt(bar) - '0' : -1;
				boolean digitBar = digit >= 0 && y >= 120 - 5 * (digit + 1) && y < 120;
				img.setRGB(x, y, spine ? (rgb >> 1) & 0x7f7f7f : panel || digitBar ? 0xf4f1e8 : rgb);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(img, "png", png);
		send(ex, 200, "image/png", png.toByteArray());
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		try (var out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	private static void params(String raw, Map<String, List<String>> into) {
		if (raw == null || raw.isEmpty()) return;
		for (String pair : raw.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			into.computeIfAbsent(name, k -> new ArrayList<>()).add(value);
		}
	}

	private static String one(Map<String, List<String>> p, String name) {
		List<String> values = p.get(name);
		return values == null ? null : values.get(0);
	}

	// ---- Catalogue ----

	private String search(Map<String, List<String>> p) {
		String term = one(p, "term"), index = String.valueOf(one(p, "index"));
		int page = Math.max(1, intParam(p, "page", 1)), npp = Math.max(1, intParam(p, "npp", 20));
		List<Book> hits = new ArrayList<>();
		for (Book b : mBooks.values()) {
			if (matches(b, term, index)) hits.add(b);
		}
		StringBuilder x = new StringBuilder("<searchresponse><yoursearch>").append(el("query", term));
		if (hits.size() == 1) {
			// A single hit comes back as the full record, its link in yoursearch/searchdata.
			x.append("<searchdata>").append(el("link", hits.get(0).link())).append("</searchdata>")
					.append(view(npp, 1, 1, 1)).append(el("hits", "1")).append("</yoursearch>");
			return record(x, hits.get(0)).append("</searchresponse>").toString();
		}
		int start = (page - 1) * npp + 1, end = Math.min(hits.size(), page * npp);
		x.append("<searchdata><index>").append(esc(index)).append("</index></searchdata>")
				.append(view(npp, page, start, Math.max(end, start - 1))).append(el("hits", String.valueOf(hits.size())))
				.append("</yoursearch><summary><searchresults><header>").append(col("Dewey (class) number"))
				.append("</header><results>");
		for (int i = start - 1; i < end; i++) {
			Book b = hits.get(i);
			x.append("<row>").append(title(b)).append(authors(b)).append(wrap("PUBLISHER", data(b.publisher())))
					.append(wrap("PUBDATE", data(b.date()))).append(wrap("cell", data(b.dewey()))).append("</row>");
		}
		return x.append("</results></searchresults></summary></searchresponse>").toString();
	}

	private static boolean matches(Book b, String term, String index) {
		if (term == null) return false;
		if (index.equals("ISBN")) {
			String wanted = term.replaceAll("[^0-9Xx]", "");
			return !wanted.isEmpty() && wanted.equalsIgnoreCase(b.isbn());
		}
		String text = switch (index) {
		case ".TW" -> b.title();
		case ".AU" -> String.join(" ", b.authors());
		default -> String.join(" ", b.title(), String.join(" ", b.authors()), b.publisher(), b.series(),
				b.description(), String.join(" ", b.notes()), b.isbn());
		};
		List<String> words = words(text), wanted = words(term);
		return !wanted.isEmpty() && words.containsAll(wanted);
	}

	private static List<String> words(String s) {
		List<String> words = new ArrayList<>();
		for (String w : s.toLowerCase(Locale.ROOT).split("[^\\p{Alnum}+]+")) {
			if (!w.isEmpty()) words.add(w);
		}
		return words;
	}

	private String item(String uri) {
		Matcher m = LINK_ID.matcher(uri);
		Book b = m.matches() ? mBooks.get(Integer.valueOf(m.group(1))) : null;
		if (b == null) return null;
		StringBuilder x = new StringBuilder("<searchresponse><yoursearch><searchdata>").append(el("link", b.link()))
				.append("</searchdata>").append(view(1, 1, 1, 1)).append(el("hits", "1")).append("</yoursearch>");
		return record(x, b).append("</searchresponse>").toString();
	}

	/** Appends items (the copies) and fullnonmarc (the bibliographic record) of a book. */
	private StringBuilder record(StringBuilder x, Book b) {
		x.append("<items><searchresults><header>").append(col("Location")).append(col("Collection"))
				.append(col("Class (Dewey) No.")).append(col("Status")).append(col("Due Date")).append("</header><results>");
		for (Copy c : mCopies.values()) {
			if (c.book() != b) continue;
			Loan loan = loanOf(c);
			String status = loan != null ? "Checked out" : c.status().isEmpty() ? "Available" : c.status();
			LocalDate due = loan != null ? loan.due : c.due();
			x.append("<row>").append(wrap("cell", data(c.location()))).append(wrap("cell", data(c.collection())))
					.append(wrap("cell", data(b.dewey()))).append(wrap("cell", data(status)))
					.append(wrap("cell", data(due == null ? "" : due.format(DUE_FORMAT)))).append("</row>");
		}
		x.append("</results></searchresults></items><fullnonmarc><searchresults><header>").append(col("Edition"))
				.append(col("Series")).append(col("Description")).append(col("ISBN")).append(col("Notes"))
				.append("</header><results><row>").append(title(b)).append(authors(b))
				.append(wrap("PUBLISHER", data(b.publisher()))).append(wrap("PUBDATE", data(b.date())))
				.append(wrap("cell", data(b.edition()))).append(wrap("cell", data(b.series())))
				.append(wrap("cell", data(b.description()))).append(wrap("cell", data(b.isbn()))).append("<cell>");
		for (String note : b.notes()) x.append(data(note));
		return x.append("</cell></row></results></searchresults></fullnonmarc>");
	}

	private Loan loanOf(Copy c) {
		for (Loan l : mLoans) {
			if (l.copy == c) return l;
		}
		return null;
	}

	// ---- Account ----

	private String account(Map<String, List<String>> p) {
		String session = one(p, "session");
		if (session == null || !mSessions.containsKey(session)) {
			session = "S" + (100000 + ++mSessionCount) + Long.toHexString(System.nanoTime() & 0xffffff).toUpperCase(Locale.ROOT);
			mSessions.put(session, "");
		} else if (p.containsKey("sec1")) {
			String user = one(p, "sec1"), password = mPasswords.get(user);
			mSessions.put(session, password != null && password.equals(one(p, "sec2")) ? user : "");
		}
		String user = mSessions.get(session);
		if (user.isEmpty()) {
			// Not signed in: the sign-in page, with a session to sign in with.
			return "<searchresponse>" + el("session", session) + "<security><auth>false</auth></security></searchresponse>";
		}
		StringBuilder x = new StringBuilder("<patronpersonalresponse>").append(el("session", session))
				.append("<security><auth>true</auth></security>");
		String submenu = String.valueOf(one(p, "submenu"));
		if (submenu.equals("itemsout")) {
			itemsOut(x, user, p.getOrDefault("renewitemkeys", List.of()));
		} else if (submenu.equals("blocks")) {
			blocks(x, user);
		}
		return x.append("</patronpersonalresponse>").toString();
	}

	/** The account's loans after renewing those whose holding keys are given (renewerror where refused). */
	private void itemsOut(StringBuilder x, String user, List<String> renewKeys) {
		LocalDate today = LocalDate.now();
		List<Loan> loans = new ArrayList<>();
		int overdue = 0;
		boolean renewable = false;
		for (Loan l : mLoans) {
			if (!l.user.equals(user)) continue;
			loans.add(l);
			if (l.due.isBefore(today)) overdue++;
			if (l.renewals < mRenewalLimit) renewable = true;
		}
		x.append("<itemsoutdata>").append(el("totalcount", String.valueOf(loans.size())))
				.append(el("totaloverdue", String.valueOf(overdue))).append(el("totallost", "0"))
				.append(el("renewalsallowed", String.valueOf(renewable)));
		for (Loan l : loans) {
			String error = "";
			if (renewKeys.contains(l.copy.key())) {
				if (l.renewals >= mRenewalLimit) {
					error = "Renewal limit reached: this item has been renewed " + l.renewals
							+ " times. Please return it by " + l.due.format(DUE_FORMAT) + ".";
				} else {
					l.renewals++;
					l.due = today.plusDays(mLoanDays);
				}
			}
			Book b = l.copy.book();
			x.append("<itemout>").append(title(b)).append(authors(b)).append(wrap("PUBLISHER", data(b.publisher())))
					.append(wrap("PUBDATE", data(b.date()))).append(wrap("cell", data(b.dewey())))
					.append(el("ckodate", l.out.format(DUE_FORMAT))).append(el("rawckodate", String.valueOf(l.out.toEpochDay())))
					.append(el("duedate", l.due.format(DUE_FORMAT))).append(el("rawduedate", String.valueOf(l.due.toEpochDay())))
					.append(el("holdingkey", l.copy.key())).append(el("numrenewals", String.valueOf(l.renewals)));
			if (!error.isEmpty()) x.append(el("renewerror", error));
			x.append("</itemout>");
		}
		x.append("</itemsoutdata>");
	}

	private void blocks(StringBuilder x, String user) {
		int total = 0;
		x.append("<blockdata>");
		for (Block b : mBlocks) {
			if (!b.user().equals(user)) continue;
			total += b.pence();
			x.append("<block>").append(el("title", b.title())).append(el("reason", b.reason()))
					.append(el("rawduedate", String.valueOf(b.date().toEpochDay())))
					.append(el("amount", money(b.pence()))).append(el("rawamount", String.valueOf(b.pence()))).append("</block>");
		}
		x.append(el("totalamount", money(total))).append("</blockdata>");
	}

	private static String money(int pence) {
		return String.format(Locale.ROOT, "\u00a3%d.%02d", pence / 100, pence % 100);
	}

	// ---- XML pieces ----

	private static String title(Book b) {
		return "<TITLE><data>" + el("text", b.title()) + wrap("link", el("func", b.link())) + "</data></TITLE>";
	}

	private static String authors(Book b) {
		StringBuilder x = new StringBuilder("<AUTHOR>");
		for (String a : b.authors()) x.append(data(a));
		return x.append("</AUTHOR>").toString();
	}

	private static String view(int npp, int page, int start, int end) {
		return "<view>" + el("npp", String.valueOf(npp)) + el("currpage", String.valueOf(page))
				+ el("start", String.valueOf(start)) + el("end", String.valueOf(end)) + "</view>";
	}

	private static String col(String label) {
		return "<col>" + el("label", label) + el("colname", label.substring(0, 3).toUpperCase(Locale.ROOT)) + "</col>";
	}

	private static String data(String text) {
		return "<data>" + el("text", text) + "</data>";
	}

	private static String el(String name, String text) {
		return wrap(name, text == null ? "" : esc(text));
	}

	private static String wrap(String name, String markup) {
		return "<" + name + ">" + markup + "</" + name + ">";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static int intParam(Map<String, List<String>> p, String name, int otherwise) {
		try {
			return Integer.parseInt(one(p, name));
		} catch (NumberFormatException e) {
			return otherwise;
		}
	}
}
