/*
 * Stands in for the company's back-office SOAP service (which can't be had here): the work of
 * SyncUploadData. Stores the rows of the app's <Data> upload (Common.UploadAllPendingData) in the
 * service's tables and builds the XML that ProcessPartialSync reads: an acknowledgement of each row
 * stored, the device's LastInvoiceNo and, unless SkipDeviceUpdates, the updates queued for the
 * device in ServerDeviceUpdates (sent once), the company's devices (<CDS>) and the device's full
 * delivery list (<HSCount>, <HS>, <HSD>).
 */
package com.zenlatec.backoffice;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

final class PartialSync {

	/**
	 * Upload element, table it is stored in, key columns of the row, reply element acknowledging it
	 * (null = none) and the reply's text built from the row's attributes.
	 */
	private static final String[][] ROWS = {
			{"TruckLoad", "TruckLoads", "TruckLoadID", "TruckLoad", "{TruckLoadID}"},
			{"TruckLoadDetail", "TruckLoadDetails", "TruckLoadDetailID", null, null},
			{"DeviceLog", "DeviceLog", "DeviceID,DeviceLogID", "DeviceLog", "{DeviceLogID}"},
			{"DEX", "DEXResults", "InvoiceNo", "DEX", "{InvoiceNo}"},
			{"II", "InvoiceImages", "InvoiceNo,AttachedDateTime", "II", "{InvoiceNo}"},
			{"ATT", "Attachments", "AttachmentName", "ATT", "{AttachmentName}"},
			{"GPS", "GPSLog", "DeviceID,GPSTimeStamp", "GPS", "{GPSTimeStamp}"},
			{"RMLog", "RouteMobileLogs", "DeviceID,DeviceDateTime,Header,Message", "RMLog", "{DeviceDateTime}"},
			{"TruckLog", "TruckLogs", "DeviceID,LogDateTime", "TruckLog", "{LogDateTime}"},
			{"InvTrans", "InventoryTransactions", "TransactionID,TransDateTime", "InvTran", "{TransactionID}"},
			{"TruckInv", "TruckInventory", "DeviceID,LocationID,ProductID,LotID", null, null},
			{"Par", "ParLevels", "CustomerID,ProductID", "Par", "{CustomerID}"},
			{"Equip", "Equipment", "Equip_ID", "Equip", "{Equip_ID}"},
			{"EquipSpec", "EquipmentSpecs", "EquipmentSpecsKey", "EquipSpec", "{Equip_ID}-{SpecDescID}"},
			{"EquipLoc", "EquipmentLocation", "Equip_ID,CustomerID,StartDate", "EquipLoc", "{Equip_ID}-{CustomerID}-{StartDate}"},
			{"Delivery", "HotShots", "HotShotID", "Delivery", "{HotShotID}"},
			{"Rem", "Reminders", "CustomerID,WhenCreated", "Rem", "{CustomerID}|{WhenCreated}"},
			{"Err", "Errors", "DeviceID,TimeDateStamp", "Err", "{TimeDateStamp}"},
			{"DS", "DeviceStatus", "DeviceID", "DS", "{DeviceID}"},
			{"DCG", "DeviceCustomerGeocodes", "DeviceID,CustomerID,GeocodeDateTime", "DCG", "{GeocodeDateTime}"},
			{"MS", "MobileSettingUpdates", "SettingName", "MS", "{SettingName}"},
			{"AS", "ReddyAssetScan", "CustomerNumber,Barcode", "RAS", "{CustomerNumber}-{Barcode}"},
	};

	/**
	 * Queued update types whose attributes are a row of the service's tables: table, key column (or
	 * expression) and, where the element's text is not the key, the column that gives it.
	 */
	private static final Map<String, String[]> UPDATE_ROWS = Map.ofEntries(
			Map.entry("MS", new String[] {"PocketRouteSettings", "SettingName"}),
			Map.entry("CU", new String[] {"Customer", "CustomerID"}),
			Map.entry("CAU", new String[] {"CustomerAddresses", "AddressID"}),
			Map.entry("PU", new String[] {"PriceSchedule", "PriceScheduleKey"}),
			Map.entry("RU", new String[] {"RouteCustomers", "RouteCustomerID"}),
			Map.entry("TLE", new String[] {"TruckLoads", "TruckLoadID"}),
			Map.entry("IT", new String[] {"InventoryTransactions", "TransactionID"}),
			// a voided invoice: the reversing transaction, with the invoice's number
			Map.entry("InvoiceDeletes", new String[] {"InventoryTransactions", "TransactionID"}),
			Map.entry("R", new String[] {"Reminders", "CustomerID || '|' || WhenCreated"}),
			Map.entry("PGC", new String[] {"PricingGroupCustomers", "PGCKey", "GroupID"}),
			Map.entry("PGCD", new String[] {"PricingGroupCustomers", "PGCKey", "GroupID"}),
			// the app reads Active as true / false
			Map.entry("CC", new String[] {"(select CreditCardID, CustomerID, CardName, PNRef, CreditCardLast4, ExpirationMonth, "
					+ "ExpirationYear, case when Active then 'true' else 'false' end as Active from CreditCards)", "CreditCardID"}));

	private static final Pattern FIELD = Pattern.compile("\\{(\\w+)\\}");
	private static final String OPEN_DELIVERIES = "from HotShots where AssignedToDeviceID=? and ifnull(Cancelled,0)=0";

	private final BackOfficeServer server;
	private final int deviceId;
	private final Set<String> reply = new LinkedHashSet<String>();

	private PartialSync(BackOfficeServer server, int deviceId) {
		this.server = server;
		this.deviceId = deviceId;
	}

	static String run(BackOfficeServer server, int deviceId, String upload, boolean skipDeviceUpdates) throws Exception {
		PartialSync sync = new PartialSync(server, deviceId);
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		Element data = factory.newDocumentBuilder().parse(new ByteArrayInputStream(upload.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
		sync.store(data);
		for (Map<String, Object> row : server.query("select LastInvoiceNo from Devices where DeviceID=? and LastInvoiceNo is not null", deviceId))
			sync.add("LastInvoiceNo", new LinkedHashMap<String, String>(), BackOfficeServer.text(row.get("LastInvoiceNo")));
		if (!skipDeviceUpdates)
			sync.deviceUpdates();
		return "<SyncResult>" + String.join("", sync.reply) + "</SyncResult>";
	}

	private void store(Element data) throws Exception {
		Map<String, String[]> rows = new HashMap<String, String[]>();
		for (String[] row : ROWS)
			rows.put(row[0], row);
		NodeList elements = data.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element element = (Element) elements.item(i);
			Map<String, String> values = attributes(element);
			switch (element.getTagName()) {
				case "Invoice":
					invoice(element, values);
					break;
				case "Devices":
					if (values.containsKey("LastInvoiceNo"))
						server.execute("update Devices set LastInvoiceNo=max(ifnull(LastInvoiceNo,0), cast(? as integer)), "
								+ "LastDeviceLogID=max(ifnull(LastDeviceLogID,0), cast(? as integer)) where DeviceID=?",
								values.get("LastInvoiceNo"), values.get("LastDeviceLogID"), deviceId);
					break;
				case "CustomerAddress":
					renumber(values, "CustomerAddresses", "AddressID", "CASync");
					break;
				case "AdminNotification":
					renumber(values, "AdminNotifications", "AdminNotificationID", "AdminNotification");
					break;
				case "DeliverySync":
					deliveryOrder(element, values);
					break;
				case "DUR":
					server.execute("update ServerDeviceUpdates set WhenReturned=? where DU_ID=? and DeviceID=?",
							BackOfficeServer.now(), values.get("ID"), deviceId);
					add("DUR", new LinkedHashMap<String, String>(), values.get("ID"));
					break;
				default:
					String[] row = rows.get(element.getTagName());
					if (row == null)
						break;
					if (!values.containsKey("DeviceID") && server.columns(row[1]).containsKey("DeviceID"))
						values.put("DeviceID", String.valueOf(deviceId));
					server.upsert(row[1], row[2], values);
					if (row[3] != null) {
						Matcher field = FIELD.matcher(row[4]);
						add(row[3], new LinkedHashMap<String, String>(), field.replaceAll(m -> Matcher.quoteReplacement(String.valueOf(values.get(m.group(1))))));
					}
			}
		}
	}

	/** An invoice with its lines (which replace the stored ones), signature and e-mail address. */
	private void invoice(Element invoice, Map<String, String> values) throws Exception {
		String invoiceNo = values.get("InvoiceNo");
		server.upsert("Invoices", "InvoiceNo", values);
		server.execute("delete from InvoiceDetails where InvoiceNo=?", invoiceNo);
		for (Element detail : children(invoice, "Detail"))
			server.upsert("InvoiceDetails", "InvoiceNo,InvoiceDetailID", attributes(detail));
		for (Element sig : children(invoice, "Sig"))
			if (sig.hasAttribute("InvoiceNo"))
				server.upsert("InvoiceSigs", "InvoiceNo", attributes(sig));
		String email = values.get("EmailInvoiceTo");
		if (email != null && !email.isEmpty())
			server.upsert("EmailInvoices", "InvoiceNo", Map.of("InvoiceNo", invoiceNo, "EmailAddress", email));
		add("Invoice", new LinkedHashMap<String, String>(), invoiceNo);
	}

	/** A row made on the device with a negative id gets the next id here; the reply is old:new. */
	private void renumber(Map<String, String> values, String table, String idColumn, String ackElement) throws Exception {
		String oldId = values.get(idColumn);
		String id = Long.parseLong(oldId) < 0 ? server.nextId(table, idColumn) : oldId;
		values.put(idColumn, id);
		server.upsert(table, idColumn, values);
		add(ackElement, new LinkedHashMap<String, String>(), oldId + ":" + id);
	}

	/** A delivery order made on the device: stored as a delivery with its lines and prepayment. */
	private void deliveryOrder(Element order, Map<String, String> values) throws Exception {
		String oldId = values.get("HotShotID");
		String oldPaymentId = values.get("PaymentID");
		boolean isNew = Long.parseLong(oldId) < 0;
		String id = isNew ? server.nextId("HotShots", "HotShotID") : oldId;
		String paymentId = "0";
		for (Element prepay : children(order, "PrePay")) {
			Map<String, String> payment = attributes(prepay);
			paymentId = isNew ? server.nextId("PrePay", "PaymentID") : payment.get("PaymentID");
			payment.put("HotShotID", id);
			payment.put("PaymentID", paymentId);
			server.upsert("PrePay", "PaymentID", payment);
		}
		values.put("HotShotID", id);
		values.put("PaymentID", paymentId);
		server.upsert("HotShots", "HotShotID", values);
		server.execute("delete from HotShotDetails where HotShotID=?", id);
		for (Element detail : children(order, "DeliveryDetail")) {
			Map<String, String> line = attributes(detail);
			line.put("HotShotDetailID", server.nextId("HotShotDetails", "HotShotDetailID"));
			line.put("HotShotID", id);
			server.upsert("HotShotDetails", "HotShotDetailID", line);
		}
		add("DeliverySync", new LinkedHashMap<String, String>(), oldId + ":" + id + ":" + oldPaymentId + ":" + paymentId);
	}

	private void deviceUpdates() throws Exception {
		for (Map<String, Object> update : server.query("select DU_ID, UpdateType, KeyValue from ServerDeviceUpdates "
				+ "where DeviceID=? and WhenSent is null order by DU_ID", deviceId)) {
			String type = BackOfficeServer.text(update.get("UpdateType"));
			String key = BackOfficeServer.text(update.get("KeyValue"));
			Map<String, String> attributes = new LinkedHashMap<String, String>();
			attributes.put("DU_ID", BackOfficeServer.text(update.get("DU_ID")));
			// A setting push carries no text: <MS>name</MS> is the acknowledgement of an uploaded setting.
			String text = "MS".equals(type) ? "" : key;
			String[] source = UPDATE_ROWS.get(type);
			if (source != null)
				for (Map<String, Object> row : server.query("select * from " + source[0] + " where " + source[1] + "=?", key)) {
					attributes.putAll(texts(row));
					if (source.length > 2)
						text = attributes.get(source[2]);
				}
			add(type, attributes, text);
			server.execute("update ServerDeviceUpdates set WhenSent=? where DU_ID=?", BackOfficeServer.now(), update.get("DU_ID"));
		}
		for (Map<String, Object> device : server.query("select * from CompanyDeviceStatus order by DeviceID"))
			add("CDS", texts(device), BackOfficeServer.text(device.get("DeviceID")));
		List<Map<String, Object>> deliveries = server.query("select * " + OPEN_DELIVERIES + " order by Priority, HotShotID", deviceId);
		add("HSCount", new LinkedHashMap<String, String>(), String.valueOf(deliveries.size()));
		for (Map<String, Object> delivery : deliveries)
			add("HS", texts(delivery), BackOfficeServer.text(delivery.get("HotShotID")));
		for (Map<String, Object> line : server.query("select * from HotShotDetails where HotShotID in (select HotShotID "
				+ OPEN_DELIVERIES + ") order by HotShotDetailID", deviceId))
			add("HSD", texts(line), BackOfficeServer.text(line.get("HotShotDetailID")));
	}

	private void add(String name, Map<String, String> attributes, String text) {
		StringBuilder element = new StringBuilder("<").append(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet())
			element.append(' ').append(attribute.getKey()).append("=\"").append(BackOfficeServer.escape(attribute.getValue())).append('"');
		reply.add(element.append('>').append(BackOfficeServer.escape(text)).append("</").append(name).append('>').toString());
	}

	private static Map<String, String> texts(Map<String, Object> row) {
		Map<String, String> texts = new LinkedHashMap<String, String>();
		for (Map.Entry<String, Object> column : row.entrySet())
			texts.put(column.getKey(), BackOfficeServer.text(column.getValue()));
		return texts;
	}

	private static Map<String, String> attributes(Element element) {
		Map<String, String> values = new LinkedHashMap<String, String>();
		NamedNodeMap attributes = element.getAttributes();
		for (int i = 0; i < attributes.getLength(); i++) {
			Node attribute = attributes.item(i);
			values.put(attribute.getNodeName(), attribute.getNodeValue());
		}
		return values;
	}

	private static List<Element> children(Element parent, String name) {
		List<Element> children = new ArrayList<Element>();
		NodeList nodes = parent.getElementsByTagName(name);
		for (int i = 0; i < nodes.getLength(); i++)
			children.add((Element) nodes.item(i));
		return children;
	}
}
