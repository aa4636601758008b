// Stand-in for the POS app's back end (PHP services in front of a MySQL-dialect database).
// One HTTP server on 127.0.0.1:80 and one HTTPS server on 127.0.0.1:443 answer the app's URLs for
// any host name, running SQL on the MariaDB at 127.0.0.1:3306 (started by stubs/backend.sh).
// Requests are UTF-8 form posts; replies are EUC-KR text, "[ok]" first on success, "key=value;".
// Run: java -cp "stubs/target/lib/*" stubs/server/BackEnd.java <keystore.p12> <storepass> <accounts.properties>

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONObject;

/**
 * handle reads each request body, parses it into an ordered field map and passes it with the path
 * to answer, whose switch picks the reply. An unknown path gets 404, and any exception gives
 * status 200 with the exception's message as the body, which then lacks the [ok] prefix. Each
 * handler opens its own connection on the catalog named by db_name. The sale and receive writers
 * are synchronized, so within this process the slip numbers that newDeallistno draws from the
 * day's maximum are not handed out twice. Each writer also moves customer.curn_baln_sale by the
 * totals it adds, rewrites or deletes.
 */
public class BackEnd {

	// the session keeps the server's sql_mode (the driver would add IGNORE_SPACE)
	static final String DB_URL = "jdbc:mariadb://127.0.0.1:3306/?user=root&sessionVariables=sql_mode=NO_ENGINE_SUBSTITUTION";
	static final Charset EUC_KR = Charset.forName("EUC-KR");
	static final String LOG_DB = "stub";
	static final Properties accounts = new Properties();

	public static void main(String[] args) throws Exception {
		try (Reader r = Files.newBufferedReader(Path.of(args[2]), StandardCharsets.UTF_8)) {
			accounts.load(r);
		}

		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", BackEnd::handle);
		http.start();

		char[] pass = args[1].toCharArray();
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = Files.newInputStream(Path.of(args[0]))) {
			ks.load(in, pass);
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, pass);
		SSLContext ssl = SSLContext.getInstance("TLS");
		ssl.init(kmf.getKeyManagers(), null, null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ssl));
		https.createContext("/", BackEnd::handle);
		https.start();

		System.out.println("BackEnd listening on 127.0.0.1:80 and 127.0.0.1:443");
	}

	static void handle(HttpExchange ex) {
		int status = 200;
		String reply;
		String path = ex.getRequestURI().getPath();
		try {
			String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, String> p = parseForm(body);
			System.out.println(LocalDateTime.now().withNano(0) + " " + path + " " + p);
			reply = answer(path, p);
			if (reply == null) {
				status = 404;
				reply = "not found: " + path;
			}
		} catch (Throwable t) {
			reply = String.valueOf(t.getMessage());
			System.out.println("  error: " + reply);
		}
		try {
			byte[] out = toEucKr(reply);
			ex.getResponseHeaders().set("Content-Type", "text/html; charset=euc-kr");
			ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
			ex.getResponseBody().write(out);
		} catch (Exception e) {
			System.out.println("  reply failed: " + e);
		} finally {
			ex.close();
		}
	}

	static String answer(String path, Map<String, String> p) throws Exception {
		switch (path) {
			case "/android1/sql_rows.php": return sqlRows(p);
			case "/android1/sql_exec.php": return sqlExec(p);
			case "/android1/sql_sale_ins.php": return saleIns(p);
			case "/android1/sql_sale_edit2.php": return saleEdit(p);
			case "/android1/sql_sale_del.php": return saleDel(p);
			case "/android1/sql_recv_ins.php": return recvIns(p);
			case "/android1/login_user.php": return loginUser(p);
			case "/android_login/comm/login_corp.php": return loginCorp(p);
			// licence server: never a genuine copy
			case "/html/ProgramRegist/loginProcess.php": return "ret=0;";
			case "/html/ProgramState/install.php":
			case "/manage/vanLogProcess.php": return record(path, p);
			// registration page: refuses
			case "/html/ProgramRegist/pda_rgst2.php":
				return "<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=euc-kr\"></head>"
					+ "<body><h3>기기 등록</h3><p>이 기기는 등록할 수 없습니다.</p></body></html>";
			default: return null;
		}
	}

	// form fields in order; a bare name without '=' is an empty value
	static Map<String, String> parseForm(String body) {
		Map<String, String> m = new LinkedHashMap<>();
		for (String pair : body.split("&")) {
			if (pair.isEmpty())
				continue;
			int eq = pair.indexOf('=');
			m.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
		}
		return m;
	}

	static String decode(String s) {
		try {
			return URLDecoder.decode(s, StandardCharsets.UTF_8);
		} catch (IllegalArgumentException e) {
			return s;
		}
	}

	static String p(Map<String, String> p, String name) {
		String v = p.get(name);
		return v == null ? "" : v;
	}

	// reply text as EUC-KR bytes; characters EUC-KR lacks become '?'
	static byte[] toEucKr(String s) {
		return s.getBytes(EUC_KR);
	}

	static Connection connect(String db) throws SQLException {
		Connection c = DriverManager.getConnection(DB_URL);
		if (!db.isEmpty())
			c.setCatalog(db);
		return c;
	}

	// the app's own SQL, run as sent, less one trailing ';'
	static String appSql(Map<String, String> p) {
		String sql = p(p, "p_0").trim();
		if (sql.endsWith(";"))
			sql = sql.substring(0, sql.length() - 1).trim();
		return sql;
	}

	// sql_rows.php: the rows as a JSON array of objects in column order, values as strings,
	// NULL as null; no rows: an empty body. p_1, p_2, ... are the values of the sql's ?s
	static String sqlRows(Map<String, String> p) throws SQLException {
		try (Connection c = connect(p(p, "db_name")); PreparedStatement st = c.prepareStatement(appSql(p))) {
			st.setEscapeProcessing(false);
			for (int i = 1; p.containsKey("p_" + i); i++)
				st.setString(i, p.get("p_" + i));
			if (!st.execute())
				return "";
			ResultSet rs = st.getResultSet();
			ResultSetMetaData md = rs.getMetaData();
			CharsetEncoder enc = EUC_KR.newEncoder();
			StringBuilder sb = new StringBuilder();
			int rows = 0;
			while (rs.next()) {
				// a label repeated by a.* keeps its first place and its last value, like PHP's assoc rows
				Map<String, String> row = new LinkedHashMap<>();
				for (int i = 1; i <= md.getColumnCount(); i++)
					row.put(md.getColumnLabel(i), rs.getString(i));
				sb.append(rows++ == 0 ? "[{" : ",{");
				boolean first = true;
				for (Map.Entry<String, String> e : row.entrySet()) {
					if (!first)
						sb.append(',');
					first = false;
					sb.append(jsonString(e.getKey(), enc)).append(':');
					sb.append(e.getValue() == null ? "null" : jsonString(e.getValue(), enc));
				}
				sb.append('}');
			}
			return rows == 0 ? "" : sb.append(']').toString();
		}
	}

	// a JSON string literal; characters EUC-KR cannot carry are written as \\uXXXX
	static String jsonString(String s, CharsetEncoder enc) {
		String q = JSONObject.quote(s);
		StringBuilder sb = new StringBuilder(q.length());
		for (char ch : q.toCharArray()) {
			if (ch >= 0x80 && !enc.canEncode(ch))
				sb.append(String.format("\\u%04x", (int) ch));
			else
				sb.append(ch);
		}
		return sb.toString();
	}

	// sql_exec.php: [ok], after an INSERT [ok];id=<generated key>;
	// a SELECT: [ok] when it finds a row (CardSignAct/CashReceiptAct: an approved twin exists)
	static String sqlExec(Map<String, String> p) throws SQLException {
		String sql = appSql(p);
		try (Connection c = connect(p(p, "db_name")); Statement st = c.createStatement()) {
			st.setEscapeProcessing(false);
			if (st.execute(sql, Statement.RETURN_GENERATED_KEYS))
				return st.getResultSet().next() ? "[ok]" : "조회된 자료가 없습니다.";
			if (!sql.regionMatches(true, 0, "INSERT", 0, 6))
				return "[ok]";
			ResultSet keys = st.getGeneratedKeys();
			return "[ok];id=" + (keys.next() ? keys.getString(1) : "0") + ";";
		}
	}

	static BigDecimal num(String s) {
		s = s.trim();
		if (s.isEmpty())
			return BigDecimal.ZERO;
		try {
			return new BigDecimal(s);
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("숫자가 아닙니다: " + s);
		}
	}

	// runs a statement with parameters; returns the generated key or 0
	static long exec(Connection c, String sql, Object... args) throws SQLException {
		try (PreparedStatement ps = c.prepareStatement(sql, Statement.RETURN_GENERATED_KEYS)) {
			for (int i = 0; i < args.length; i++)
				ps.setObject(i + 1, args[i]);
			ps.executeUpdate();
			ResultSet keys = ps.getGeneratedKeys();
			return keys.next() ? keys.getLong(1) : 0;
		}
	}

	static void addReceivable(Connection c, String ccode, BigDecimal amount) throws SQLException {
		exec(c, "UPDATE customer SET curn_baln_sale = curn_baln_sale + ? WHERE code = ?", amount, ccode);
	}

	// p_19 = '1': the line's price becomes the customer's special price for the product
	static void specialPrice(Connection c, Map<String, String> p) throws SQLException {
		if (p(p, "p_19").equals("1"))
			exec(c, "INSERT INTO special_price (ccode, pcode, part, amount, edate) VALUES (?, ?, ?, ?, '') "
				+ "ON DUPLICATE KEY UPDATE amount = VALUES(amount), edate = ''",
				p(p, "p_2"), p(p, "p_6"), num(p(p, "p_0")).intValue(), num(p(p, "p_10")));
	}

	// a new slip number: yyMMdd of the deal date + 4-digit sequence of that day + 2-digit input channel (p_21)
	static String newDeallistno(Connection c, String dealdate, String channel) throws SQLException {
		String day = dealdate.matches("\\d{4}-\\d{2}-\\d{2}")
			? dealdate.substring(2, 4) + dealdate.substring(5, 7) + dealdate.substring(8, 10)
			: LocalDate.now().format(DateTimeFormatter.ofPattern("yyMMdd"));
		try (PreparedStatement ps = c.prepareStatement("SELECT IFNULL(MAX(CAST(SUBSTRING(deallistno, 7, 4) AS UNSIGNED)), 0) + 1"
				+ " FROM (SELECT deallistno FROM sale UNION ALL SELECT deallistno FROM receive) t"
				+ " WHERE deallistno LIKE ? AND CHAR_LENGTH(deallistno) = 12")) {
			ps.setString(1, day + "%");
			ResultSet rs = ps.executeQuery();
			rs.next();
			return day + String.format("%04d", rs.getInt(1)) + (channel.matches("\\d{2}") ? channel : "00");
		}
	}

	// sql_sale_ins.php: one sale line; p_5 '(new)' opens a new slip
	static synchronized String saleIns(Map<String, String> p) throws SQLException {
		try (Connection c = connect(p(p, "db_name"))) {
			String deno = p(p, "p_5");
			if (deno.equals("(new)"))
				deno = newDeallistno(c, p(p, "p_1"), p(p, "p_21"));
			BigDecimal total = num(p(p, "p_14"));
			long code = exec(c, "INSERT INTO sale (dealdate, dealtime, ccode, scode, ocode, deallistno, pcode, pname, pnorm,"
				+ " qnt, price, amount, tax, dc, total, regucode, charge, boxqnt, piceqnt, prnbigo)"
				+ " VALUES (?, DATE_FORMAT(NOW(), '%H%i'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)",
				p(p, "p_1"), p(p, "p_2"), num(p(p, "p_3")).intValue(), num(p(p, "p_4")).intValue(), deno,
				p(p, "p_6"), p(p, "p_7"), p(p, "p_8"), num(p(p, "p_9")), num(p(p, "p_10")), num(p(p, "p_11")),
				num(p(p, "p_12")), num(p(p, "p_13")), total, p(p, "p_15"), p(p, "p_15"),
				num(p(p, "p_16")), num(p(p, "p_17")), p(p, "p_18"));
			addReceivable(c, p(p, "p_2"), total);
			specialPrice(c, p);
			return "[ok];code=" + code + ";deno=" + deno + ";";
		}
	}

	// sql_sale_edit2.php: rewrites the sale line p_5 (slip number and time stay)
	static synchronized String saleEdit(Map<String, String> p) throws SQLException {
		try (Connection c = connect(p(p, "db_name"))) {
			String code = p(p, "p_5");
			String oldCcode, deno;
			BigDecimal oldTotal;
			try (PreparedStatement ps = c.prepareStatement("SELECT ccode, total, deallistno FROM sale WHERE code = ?")) {
				ps.setString(1, code);
				ResultSet rs = ps.executeQuery();
				if (!rs.next())
					return "매출 내역이 없습니다. (code=" + code + ")";
				oldCcode = rs.getString(1);
				oldTotal = rs.getBigDecimal(2);
				deno = rs.getString(3);
			}
			BigDecimal total = num(p(p, "p_14"));
			exec(c, "UPDATE sale SET dealdate = ?, ccode = ?, scode = ?, ocode = ?, pcode = ?, pname = ?, pnorm = ?,"
				+ " qnt = ?, price = ?, amount = ?, tax = ?, dc = ?, total = ?, regucode = ?, charge = ?,"
				+ " boxqnt = ?, piceqnt = ?, prnbigo = ? WHERE code = ?",
				p(p, "p_1"), p(p, "p_2"), num(p(p, "p_3")).intValue(), num(p(p, "p_4")).intValue(),
				p(p, "p_6"), p(p, "p_7"), p(p, "p_8"), num(p(p, "p_9")), num(p(p, "p_10")), num(p(p, "p_11")),
				num(p(p, "p_12")), num(p(p, "p_13")), total, p(p, "p_15"), p(p, "p_15"),
				num(p(p, "p_16")), num(p(p, "p_17")), p(p, "p_18"), code);
			addReceivable(c, oldCcode, oldTotal.negate());
			addReceivable(c, p(p, "p_2"), total);
			specialPrice(c, p);
			return "[ok];code=" + code + ";deno=" + deno + ";";
		}
	}

	// sql_sale_del.php: deletes the sale line p_1
	static synchronized String saleDel(Map<String, String> p) throws SQLException {
		try (Connection c = connect(p(p, "db_name"))) {
			String code = p(p, "p_1");
			try (PreparedStatement ps = c.prepareStatement("SELECT ccode, total FROM sale WHERE code = ?")) {
				ps.setString(1, code);
				ResultSet rs = ps.executeQuery();
				if (!rs.next())
					return "매출 내역이 없습니다. (code=" + code + ")";
				addReceivable(c, rs.getString(1), rs.getBigDecimal(2).negate());
			}
			exec(c, "DELETE FROM sale WHERE code = ?", code);
			return "[ok];code=" + code + ";";
		}
	}

	// sql_recv_ins.php: one payment; the receivable drops by amount + dc
	static synchronized String recvIns(Map<String, String> p) throws SQLException {
		try (Connection c = connect(p(p, "db_name"))) {
			BigDecimal amount = num(p(p, "p_8"));
			BigDecimal dc = num(p(p, "p_9"));
			long code = exec(c, "INSERT INTO receive (dealdate, dealtime, ccode, ocode, deallistno, `type`, subcode, subMemo,"
				+ " amount, dc, savepoint, usepoint, regucode, bigo, fee, cancel_flag, ret_pair_code)"
				+ " VALUES (?, DATE_FORMAT(NOW(), '%H%i'), ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, 0, 0, 0)",
				p(p, "p_1"), p(p, "p_2"), num(p(p, "p_3")).intValue(), p(p, "p_4"), num(p(p, "p_5")).intValue(),
				p(p, "p_6"), p(p, "p_7"), amount, dc, num(p(p, "p_10")), num(p(p, "p_11")), p(p, "p_12"), p(p, "p_13"));
			addReceivable(c, p(p, "p_2"), amount.add(dc).negate());
			return "[ok];code=" + code + ";";
		}
	}

	// login_corp.php: company id/password against accounts.properties
	static String loginCorp(Map<String, String> p) {
		String id = p(p, "uid").trim().toLowerCase(Locale.ROOT);
		String entry = accounts.getProperty(id);
		String[] f = entry == null ? new String[0] : entry.split(",", -1);
		if (f.length < 3 || !f[0].trim().equals(p(p, "passwd")))
			return "아이디 또는 비밀번호가 일치하지 않습니다.";
		String edate = f[2].trim();
		if (edate.startsWith("+"))
			edate = LocalDate.now().plusDays(Integer.parseInt(edate.substring(1))).toString();
		return "[ok];id=" + id + ";dbname=" + f[1].trim() + ";dbip=127.0.0.1;edate=" + edate + ";";
	}

	// login_user.php: employee login id/password against local_user of db_name
	static String loginUser(Map<String, String> p) throws SQLException {
		try (Connection c = connect(p(p, "db_name"));
				PreparedStatement ps = c.prepareStatement(
					"SELECT ocode, code, name, hpno, scode, passwd FROM local_user WHERE loginid = ? AND hidden = 0")) {
			ps.setString(1, p(p, "uid").trim());
			ResultSet rs = ps.executeQuery();
			if (!rs.next() || !rs.getString("passwd").equals(p(p, "passwd")))
				return "직원 아이디 또는 비밀번호가 일치하지 않습니다.";
			return "[ok];ocode=" + rs.getInt("ocode") + ";ucode=" + rs.getString("code") + ";uname=" + rs.getString("name")
				+ ";hpno=" + rs.getString("hpno") + ";scode=" + rs.getInt("scode") + ";";
		}
	}

	// install.php, vanLogProcess.php: keeps what was posted in stub.stub_log (path, body, at)
	static String record(String path, Map<String, String> p) throws SQLException {
		StringBuilder body = new StringBuilder();
		for (Map.Entry<String, String> e : p.entrySet())
			body.append(body.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		try (Connection c = connect(LOG_DB)) {
			exec(c, "INSERT INTO stub_log (path, body) VALUES (?, ?)", path, body.toString());
		}
		return "[ok]";
	}
}
