/*
 * Stands in for the company's back-office SOAP web service (the ASP.NET "ZenlaTecData" service the
 * app syncs with), which can't be had here. An HTTP server on 127.0.0.1 answers the web methods the
 * app calls, SOAP 1.1 in and out, dispatched on the local name of the Body's method element whatever
 * the path, namespace or SOAPAction, from its own SQLite database (made at start from schema.sql and
 * a data file, data.sql by default). GET requests are served from the "files" folder of the work
 * directory (the APK downloads of the update jobs). GetConfiguration, the vendor's device
 * registration, is no method here: like any unknown method it is answered with a SOAP fault.
 *
 * Tests: BackOfficeServer.start(0, workDir), url() for the app's "url" preference, execute/query or
 * connection() to write rows and read what the app uploaded, stop().
 */
package com.zenlatec.backoffice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.xml.parsers.DocumentBuilderFactory;

public class BackOfficeServer {

	private static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
	private static final String XSI = "http://www.w3.org/2001/XMLSchema-instance";

	final File workDir;
	final File dbFile;
	private final Connection db;
	private final HttpServer http;
	private final String url;
	private final Map<String, Map<String, String>> columnTypes = new TreeMap<String, Map<String, String>>(String.CASE_INSENSITIVE_ORDER);

	/** A SOAP fault: answered with HTTP 500 and the message as faultstring. */
	static class Fault extends Exception {
		private static final long serialVersionUID = 1L;

		Fault(String message) {
			super(message);
		}
	}

	private BackOfficeServer(File workDir, File dbFile, Connection db, HttpServer http) {
		this.workDir = workDir;
		this.dbFile = dbFile;
		this.db = db;
		this.http = http;
		this.url = "http://127.0.0.1:" + http.getAddress().getPort() + "/ZenlaTecDataService.asmx";
	}

	/** Starts the service on 127.0.0.1 (port 0 = any free port) with the rows of data.sql. */
	public static BackOfficeServer start(int port, File workDir) throws Exception {
		return start(port, workDir, null);
	}

	/** Starts the service with the rows of dataFile (null = data.sql); workDir holds its files. */
	public static BackOfficeServer start(int port, File workDir, File dataFile) throws Exception {
		workDir.mkdirs();
		File dbFile = new File(workDir, "backoffice.db");
		Files.deleteIfExists(dbFile.toPath());
		Connection db = open(dbFile);
		try (Statement statement = db.createStatement()) {
			statement.executeUpdate(read("schema.sql", null));
			statement.executeUpdate(read("data.sql", dataFile));
		}
		HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
		BackOfficeServer server = new BackOfficeServer(workDir, dbFile, db, http);
		server.execute("update Configuration set URL=?", server.url);
		http.createContext("/", server::handle);
		http.start();
		return server;
	}

	/** Command line: port (0 = any) and optional data file; the work directory is a new temp folder. */
	public static void main(String[] args) throws Exception {
		File workDir = Files.createTempDirectory("backoffice").toFile();
		BackOfficeServer server = start(Integer.parseInt(args[0]), workDir, args.length > 1 ? new File(args[1]) : null);
		System.out.println("Back-office stand-in at " + server.url() + " (files: " + new File(workDir, "files") + ")");
	}

	/** The service URL, as the app stores it in its "url" preference. */
	/**
	 * Opens a SQLite file through the driver itself: DriverManager only hands out drivers loaded by
	 * the caller's class loader, and each Robolectric sandbox has its own.
	 */
	static Connection open(File file) throws SQLException {
		return new org.sqlite.JDBC().connect("jdbc:sqlite:" + file.getAbsolutePath(), new java.util.Properties());
	}

	public String url() {
		return url;
	}

	/** The service's own database (the app's tables plus the Server* tables). */
	public Connection connection() {
		return db;
	}

	public synchronized int execute(String sql, Object... params) throws SQLException {
		try (PreparedStatement statement = prepare(sql, params)) {
			return statement.executeUpdate();
		}
	}

	/** Rows as column name (case-insensitive) to value. */
	public synchronized List<Map<String, Object>> query(String sql, Object... params) throws SQLException {
		List<Map<String, Object>> rows = new ArrayList<Map<String, Object>>();
		try (PreparedStatement statement = prepare(sql, params); ResultSet result = statement.executeQuery()) {
			ResultSetMetaData meta = result.getMetaData();
			while (result.next()) {
				Map<String, Object> row = new TreeMap<String, Object>(String.CASE_INSENSITIVE_ORDER);
				for (int i = 1; i <= meta.getColumnCount(); i++)
					row.put(meta.getColumnName(i), result.getObject(i));
				rows.add(row);
			}
		}
		return rows;
	}

	public synchronized void stop() throws SQLException {
		http.stop(0);
		db.close();
	}

	private PreparedStatement prepare(String sql, Object... params) throws SQLException {
		PreparedStatement statement = db.prepareStatement(sql);
		for (int i = 0; i < params.length; i++)
			statement.setObject(i + 1, params[i]);
		return statement;
	}

	synchronized <T> T inTransaction(Callable<T> work) throws Exception {
		db.setAutoCommit(false);
		try {
			T result = work.call();
			db.commit();
			return result;
		} catch (Exception e) {
			db.rollback();
			throw e;
		} finally {
			db.setAutoCommit(true);
		}
	}

	/** Column name to declared type of a table of the schema (case-insensitive names). */
	synchronized Map<String, String> columns(String table) throws SQLException {
		Map<String, String> found = columnTypes.get(table);
		if (found == null) {
			found = new TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
			for (Map<String, Object> column : query("select name, type from pragma_table_info(?)", table))
				found.put((String) column.get("name"), (String) column.get("type"));
			columnTypes.put(table, found);
		}
		return found;
	}

	/**
	 * Stores one row: updates the row whose key columns match, or inserts it. Values whose names are
	 * no column of the table are left out; BLOB columns take base64 text; a row that doesn't give
	 * RouteUpdate is stored with 0 (nothing pending).
	 */
	synchronized void upsert(String table, String keyColumns, Map<String, String> row) throws SQLException {
		Map<String, String> types = columns(table);
		Map<String, String> values = new LinkedHashMap<String, String>(row);
		if (types.containsKey("RouteUpdate") && !values.containsKey("RouteUpdate"))
			values.put("RouteUpdate", "0");
		List<String> names = new ArrayList<String>();
		List<Object> params = new ArrayList<Object>();
		for (Map.Entry<String, String> value : values.entrySet()) {
			String type = types.get(value.getKey());
			if (type == null)
				continue;
			names.add(value.getKey());
			params.add("BLOB".equalsIgnoreCase(type) && value.getValue() != null
					? Base64.getMimeDecoder().decode(value.getValue()) : value.getValue());
		}
		StringBuilder update = new StringBuilder("update " + table + " set ");
		for (int i = 0; i < names.size(); i++)
			update.append(i == 0 ? "" : ", ").append(names.get(i)).append("=?");
		List<Object> updateParams = new ArrayList<Object>(params);
		String separator = " where ";
		for (String key : keyColumns.split(",")) {
			update.append(separator).append(key).append("=?");
			updateParams.add(values.get(key));
			separator = " and ";
		}
		if (names.isEmpty() || execute(update.toString(), updateParams.toArray()) > 0)
			return;
		execute("insert into " + table + " (" + String.join(", ", names) + ") values ("
				+ "?, ".repeat(names.size() - 1) + "?)", params.toArray());
	}

	/** The next id of a table's key column (ids made on the device are negative). */
	String nextId(String table, String idColumn) throws SQLException {
		return String.valueOf(query("select ifnull(max(" + idColumn + "), 0) + 1 as id from " + table).get(0).get("id"));
	}

	static String now() {
		return LocalDateTime.now().format(DateTimeFormatter.ofPattern("MM/dd/yyyy hh:mm:ss a", Locale.US));
	}

	static String text(Object value) {
		if (value == null)
			return "";
		if (value instanceof byte[])
			return Base64.getEncoder().encodeToString((byte[]) value);
		return value.toString();
	}

	static String escape(String value) {
		StringBuilder sb = new StringBuilder();
		for (char c : value.toCharArray()) {
			switch (c) {
				case '&': sb.append("&amp;"); break;
				case '<': sb.append("&lt;"); break;
				case '>': sb.append("&gt;"); break;
				case '"': sb.append("&quot;"); break;
				case '\n': sb.append("&#10;"); break;
				case '\r': sb.append("&#13;"); break;
				case '\t': sb.append("&#9;"); break;
				default: sb.append(c);
			}
		}
		return sb.toString();
	}

	static byte[] gzip(byte[] data) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (GZIPOutputStream zip = new GZIPOutputStream(out)) {
			zip.write(data);
		}
		return out.toByteArray();
	}

	private static byte[] gunzip(byte[] data) throws IOException {
		try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(data))) {
			return in.readAllBytes();
		}
	}

	private static String read(String name, File file) throws IOException {
		if (file != null)
			return Files.readString(file.toPath());
		if (new File("stubs/backoffice", name).isFile())
			return Files.readString(new File("stubs/backoffice", name).toPath());
		try (InputStream resource = BackOfficeServer.class.getResourceAsStream("/" + name)) {
			if (resource == null)
				throw new IOException(name + " is neither in stubs/backoffice nor on the class path");
			return new String(resource.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	// ---------------------------------------------------------------------------------------------
	// HTTP and SOAP

	private void handle(HttpExchange exchange) throws IOException {
		try {
			if ("GET".equals(exchange.getRequestMethod())) {
				serveFile(exchange);
				return;
			}
			int status = 200;
			String body;
			try {
				Element call = methodElement(exchange.getRequestBody());
				String method = call.getLocalName();
				String ns = call.getNamespaceURI() == null ? "http://tempuri.org/" : call.getNamespaceURI();
				Object result = invoke(method, parameters(call));
				StringBuilder content = new StringBuilder();
				if (result instanceof List) {
					for (Object value : (List<?>) result)
						content.append("<int>").append(value).append("</int>");
				} else {
					content.append(escape((String) result));
				}
				body = "<" + method + "Response xmlns=\"" + escape(ns) + "\"><" + method + "Result>" + content
						+ "</" + method + "Result></" + method + "Response>";
			} catch (Exception e) {
				if (!(e instanceof Fault))
					e.printStackTrace();
				status = 500;
				body = "<soap:Fault><faultcode>soap:Server</faultcode><faultstring>" + escape(String.valueOf(e.getMessage()))
						+ "</faultstring></soap:Fault>";
			}
			String reply = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV + "\" xmlns:xsi=\""
					+ XSI + "\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
			send(exchange, status, "text/xml; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
		} finally {
			exchange.close();
		}
	}

	private void serveFile(HttpExchange exchange) throws IOException {
		Path root = new File(workDir, "files").toPath().toAbsolutePath().normalize();
		Path file = root.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
		if (!file.startsWith(root) || !Files.isRegularFile(file)) {
			send(exchange, 404, "text/plain", "Not Found".getBytes(StandardCharsets.UTF_8));
			return;
		}
		send(exchange, 200, "application/vnd.android.package-archive", Files.readAllBytes(file));
	}

	private static void send(HttpExchange exchange, int status, String contentType, byte[] data) throws IOException {
		exchange.getResponseHeaders().set("Content-Type", contentType);
		exchange.sendResponseHeaders(status, data.length == 0 ? -1 : data.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(data);
		}
	}

	private static Element methodElement(InputStream request) throws Exception {
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		factory.setNamespaceAware(true);
		Element envelope = factory.newDocumentBuilder().parse(request).getDocumentElement();
		Element body = firstElement(envelope, "Body");
		Element call = body == null ? null : firstElement(body, null);
		if (call == null)
			throw new Fault("No web method in the request");
		return call;
	}

	private static Element firstElement(Element parent, String localName) {
		for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling())
			if (node instanceof Element && (localName == null || localName.equals(node.getLocalName())))
				return (Element) node;
		return null;
	}

	/** The method's parameters by local name; xsi:nil values are null. */
	private static Map<String, String> parameters(Element call) {
		Map<String, String> parameters = new LinkedHashMap<String, String>();
		for (Node node = call.getFirstChild(); node != null; node = node.getNextSibling()) {
			if (!(node instanceof Element))
				continue;
			Element parameter = (Element) node;
			parameters.put(parameter.getLocalName(), "true".equals(parameter.getAttributeNS(XSI, "nil")) ? null : parameter.getTextContent());
		}
		return parameters;
	}

	// ---------------------------------------------------------------------------------------------
	// Web methods

	/** The device of a DeviceID / DeviceString pair, or null when the service doesn't know it. */
	private Integer device(Map<String, String> p) throws SQLException {
		List<Map<String, Object>> rows = query("select d.DeviceID from Devices d inner join ServerDeviceStrings s on s.DeviceID=d.DeviceID "
				+ "where d.DeviceID=? and s.DeviceString=?", p.get("DeviceID"), p.get("DeviceString"));
		return rows.isEmpty() ? null : ((Number) rows.get(0).get("DeviceID")).intValue();
	}

	private String setting(String table, String name) throws SQLException {
		List<Map<String, Object>> rows = query("select SettingValue from " + table + " where SettingName=?", name);
		return rows.isEmpty() ? "" : text(rows.get(0).get("SettingValue"));
	}

	private static boolean bool(String value) {
		return "true".equalsIgnoreCase(value) || "1".equals(value);
	}

	private synchronized Object invoke(String method, Map<String, String> p) throws Exception {
		Integer device = null;
		switch (method) {
			case "DownloadDatabase":
				device = device(p);
				if (device == null)
					throw new Fault("Invalid Device!");
				byte[] database = DeviceDatabase.build(this, device);
				return Base64.getEncoder().encodeToString(bool(p.get("CompressDatabase")) ? gzip(database) : database);

			case "SyncUploadData": {
				device = device(p);
				if (device == null)
					return "Invalid Device!";
				boolean compressed = bool(p.get("CompressData"));
				boolean skipDeviceUpdates = bool(p.get("SkipDeviceUpdates"));
				int syncDevice = device;
				try {
					byte[] data = Base64.getMimeDecoder().decode(p.get("UploadData"));
					String upload = new String(compressed ? gunzip(data) : data, StandardCharsets.UTF_8);
					String reply = inTransaction(() -> PartialSync.run(this, syncDevice, upload, skipDeviceUpdates));
					byte[] replyBytes = reply.getBytes(StandardCharsets.UTF_8);
					return compressed ? Base64.getEncoder().encodeToString(gzip(replyBytes)) : reply;
				} catch (Exception e) {
					e.printStackTrace();
					return "ERROR";
				}
			}

			case "CheckIfUploadedItemExists": {
				device = device(p);
				if (device == null)
					return "ERROR: Invalid Device!";
				Calendar today = Calendar.getInstance();
				String token = today.get(Calendar.DAY_OF_MONTH) + "-" + setting("ServerSettings", "RMID") + "-" + p.get("DeviceString") + "-"
						+ today.get(Calendar.MONTH) + "-" + p.get("DeviceID") + "-" + today.get(Calendar.YEAR);
				StringBuilder hex = new StringBuilder();
				for (byte b : MessageDigest.getInstance("SHA-256").digest(token.getBytes(StandardCharsets.UTF_8)))
					hex.append(String.format("%02x", b));
				if (!hex.toString().equalsIgnoreCase(p.get("token")))
					return "ERROR: Invalid Token!";
				String criteria = String.valueOf(p.get("Criteria")).trim();
				if (!criteria.toLowerCase(Locale.ROOT).startsWith("select") || criteria.replaceAll(";\\s*$", "").contains(";"))
					return "ERROR: The criteria must be one select statement";
				String delimiter = p.get("Delimiter") == null ? "" : p.get("Delimiter");
				StringBuilder found = new StringBuilder();
				try (Statement statement = db.createStatement(); ResultSet keys = statement.executeQuery(criteria)) {
					while (keys.next()) {
						String key = text(keys.getObject(1));
						if (!delimiter.isEmpty())
							key = delimiter + key.replace(delimiter, delimiter + delimiter) + delimiter;
						found.append(found.length() == 0 ? "" : ",").append(key);
					}
				} catch (SQLException e) {
					return "ERROR: " + e.getMessage();
				}
				return found.toString();
			}

			case "UploadDeviceProperties":
				device = device(p);
				if (device == null)
					return "Invalid Device!";
				execute("insert or replace into ServerDeviceProperties (DeviceID, DeviceInfo, PrinterMacAddress, PrinterType, PrinterModelNumber, "
						+ "PrinterSerialNumber, UploadedAt) values (?,?,?,?,?,?,?)", device, p.get("DeviceInfo"), p.get("PrinterMacAddress"),
						p.get("PrinterType"), p.get("PrinterModelNumber"), p.get("PrinterSerialNumber"), now());
				return "SUCCESS";

			case "TransferDelivery":
				device = device(p);
				if (device == null)
					return "Invalid Device!";
				if (query("select DeviceID from Devices where DeviceID=?", p.get("TransferToDeviceID")).isEmpty())
					return "The Device To Transfer To Was Not Found!";
				if (execute("update HotShots set AssignedToDeviceID=?, WhenDeviceAcknowledged='' where HotShotID=? and AssignedToDeviceID=?",
						p.get("TransferToDeviceID"), p.get("HotShotID"), device) == 0)
					return "The Delivery Is Not Assigned To This Device!";
				event(device, "DeliveryTransferred", "HotShotID " + p.get("HotShotID") + " to device " + p.get("TransferToDeviceID")
						+ " by driver " + p.get("TransferredByID") + " at " + p.get("DispatchDateTime"));
				return "Delivery Successfully Transferred";

			case "LogDeviceStartUp":
			case "LogDeviceShutDown":
				device = device(p);
				if (device == null)
					return "Invalid Device!";
				execute("insert or ignore into DeviceStatus values (?,0,0,0,0,0,0,'','','','',0)", device);
				if ("LogDeviceStartUp".equals(method))
					execute("update DeviceStatus set LastStartUp=? where DeviceID=?", p.get("StartUpString"), device);
				else
					execute("update DeviceStatus set LastShutDown=? where DeviceID=?", p.get("ShutDownString"), device);
				return "True";

			case "GetSyncServerURLs": {
				device = device(p);
				if (device == null)
					return "Invalid Device!";
				Map<String, Object> urls = query("select URL, URL2, URL3, URL4, URL5 from Configuration").get(0);
				return text(query("select CompanyName from SystemData").get(0).get("CompanyName")) + "," + text(urls.get("URL")) + ","
						+ text(urls.get("URL2")) + "," + text(urls.get("URL3")) + "," + text(urls.get("URL4")) + "," + text(urls.get("URL5"));
			}

			case "GetTimeout":
				return setting("ServerSettings", "Timeout");

			case "GetRouteMobileUpdateVersion": {
				// The newest version folder files/RouteMobile/<version>/routemobile.apk sorting after the app's version.
				String newest = String.valueOf(p.get("CurrentRouteMobileVersion"));
				File[] versions = new File(workDir, "files/RouteMobile").listFiles(f -> new File(f, "routemobile.apk").isFile());
				for (File version : versions == null ? new File[0] : versions)
					if (version.getName().compareToIgnoreCase(newest) > 0)
						newest = version.getName();
				return newest.equals(p.get("CurrentRouteMobileVersion")) ? "" : newest;
			}

			case "LogError":
				execute("insert into Errors (TimeDateStamp, DeviceID, DeviceString, ErrMessage, UserMessage, RouteUpdate) values (?,?,?,?,?,0)",
						now(), p.get("DeviceID"), p.get("DeviceString"), p.get("ErrMessage"), p.get("UserMessage"));
				return "True";

			case "UploadRouteMobileDatabase": {
				device = device(p);
				if (device == null)
					return "Invalid Device!";
				File uploads = new File(workDir, "uploads");
				uploads.mkdirs();
				File file = new File(uploads, "RouteMobile_" + device + "_" + System.currentTimeMillis() + ".sqlite");
				Files.write(file.toPath(), Base64.getMimeDecoder().decode(p.get("db")));
				event(device, "DatabaseUploaded", file.getPath());
				return "Database Uploaded Successfully";
			}

			case "DownloadDebugDatabase": {
				if (setting("ServerSettings", "DebugCode").isEmpty() || !setting("ServerSettings", "DebugCode").equals(p.get("debugCode")))
					throw new Fault("Invalid Debug Code!");
				List<Map<String, Object>> uploaded = query("select EventText from ServerDeviceEvents where EventType='DatabaseUploaded' order by rowid desc limit 1");
				if (uploaded.isEmpty())
					throw new Fault("No Database Has Been Uploaded!");
				return Base64.getEncoder().encodeToString(Files.readAllBytes(new File(text(uploaded.get(0).get("EventText"))).toPath()));
			}

			case "DisableTruckLoadSystemForDevice": {
				device = device(p);
				if (device == null)
					return "Invalid Device!";
				String password = setting("PocketRouteSettings", "RM_ExcludeFromTruckLoadPassword");
				if (password.isEmpty() || !password.equals(p.get("Password")))
					return "FALSE";
				event(device, "TruckLoadSystemDisabled", "");
				return "TRUE";
			}

			case "GetRICCustomerIDListByRMID": {
				List<Integer> customers = new ArrayList<Integer>();
				if (setting("ServerSettings", "RMID").equals(p.get("RMID")) && p.get("password") != null && !p.get("password").isEmpty())
					for (Map<String, Object> row : query("select distinct CustomerID from ServerRICQuickValues order by CustomerID"))
						customers.add(((Number) row.get("CustomerID")).intValue());
				return customers;
			}

			case "GetRICQuickValuesByRMIDCustomerIDForRouteMobile": {
				StringBuilder xml = new StringBuilder("<RICQuickValues>");
				if (setting("ServerSettings", "RMID").equals(p.get("RMID")) && p.get("password") != null && !p.get("password").isEmpty())
					for (Map<String, Object> row : query("select * from ServerRICQuickValues where CustomerID=?", p.get("CustomerID"))) {
						xml.append("<fnRICQuickViewByRMIDCustomerID>");
						for (Map.Entry<String, Object> column : row.entrySet())
							if (!"CustomerID".equalsIgnoreCase(column.getKey()))
								xml.append('<').append(column.getKey()).append('>').append(escape(text(column.getValue())))
										.append("</").append(column.getKey()).append('>');
						xml.append("</fnRICQuickViewByRMIDCustomerID>");
					}
				return xml.append("</RICQuickValues>").toString();
			}

			default:
				throw new Fault("Server did not recognize the web method " + method + ".");
		}
	}

	private void event(int device, String type, String text) throws SQLException {
		execute("insert into ServerDeviceEvents (DeviceID, EventType, EventText, EventDateTime) values (?,?,?,?)", device, type, text, now());
	}
}
