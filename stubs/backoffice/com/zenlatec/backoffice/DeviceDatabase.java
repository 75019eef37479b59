/*
 * Stands in for the company's back-office SOAP service (which can't be had here): builds the SQLite
 * file that DownloadDatabase sends a device, which the app writes over its own database. The file
 * has every table and view of the service's schema except its own Server* tables; reference data
 * goes whole, the device's own rows are picked by DEVICE_ROWS, and the tables the device only
 * uploads go empty (their rows would be uploaded or counted again). RouteUpdate is 0 everywhere.
 */
package com.zenlatec.backoffice;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.Statement;
import java.util.Map;
import java.util.Set;

final class DeviceDatabase {

	private static final String DEVICE_INVOICES = "InvoiceNo in (select InvoiceNo from s.Invoices where DeviceID=?)";
	private static final String DEVICE_DELIVERIES = "(select HotShotID from s.HotShots where AssignedToDeviceID=? and ifnull(Cancelled,0)=0)";

	/** Tables holding rows of several devices: the condition that picks the device's (? = DeviceID). */
	private static final Map<String, String> DEVICE_ROWS = Map.of(
			"Devices", "DeviceID=?",
			"DeviceStatus", "DeviceID=?",
			"DeviceLog", "DeviceID=?",
			"TruckInventory", "DeviceID=?",
			"Invoices", "DeviceID=?",
			"InvoiceDetails", DEVICE_INVOICES,
			"InvoiceSigs", DEVICE_INVOICES,
			"EmailInvoices", DEVICE_INVOICES,
			"HotShots", "HotShotID in " + DEVICE_DELIVERIES,
			"HotShotDetails", "HotShotID in " + DEVICE_DELIVERIES);

	/** Tables whose rows only come from devices' uploads and their working state: sent empty. */
	private static final Set<String> UPLOAD_ONLY = Set.of("GPSLog", "RouteMobileLogs", "Errors", "AdminNotifications",
			"MobileSettingUpdates", "DeviceUpdatesReturn", "Skips", "HotShotArriveDepart", "HotShotsSync", "HotShotDetailsSync", "PrePay",
			"DeviceCustomerGeocodes", "InvoiceImages", "Attachments", "DEXResults", "DEXAdjustments", "TruckLogs",
			"DeviceLogTruckInventory", "InventoryTransactions");

	private DeviceDatabase() {
	}

	static byte[] build(BackOfficeServer server, int deviceId) throws Exception {
		File file = File.createTempFile("RouteMobile", ".db", server.workDir);
		try {
			try (Connection db = BackOfficeServer.open(file);
					Statement statement = db.createStatement()) {
				// Tables first, then views, each as the schema declares it.
				for (Map<String, Object> object : server.query("select type, name, sql from sqlite_master where type in ('table','view') "
						+ "and name not like 'sqlite%' and name not like 'Server%' order by type, rowid"))
					statement.executeUpdate((String) object.get("sql"));

				try (PreparedStatement attach = db.prepareStatement("attach database ? as s")) {
					attach.setString(1, server.dbFile.getAbsolutePath());
					attach.execute();
				}
				for (Map<String, Object> table : server.query("select name from sqlite_master where type='table' "
						+ "and name not like 'sqlite%' and name not like 'Server%' order by rowid")) {
					String name = (String) table.get("name");
					if (UPLOAD_ONLY.contains(name))
						continue;
					String condition = DEVICE_ROWS.get(name);
					try (PreparedStatement copy = db.prepareStatement("insert into main." + name + " select * from s." + name
							+ (condition == null ? "" : " where " + condition))) {
						if (condition != null)
							copy.setInt(1, deviceId);
						copy.executeUpdate();
					}
					if (server.columns(name).containsKey("RouteUpdate"))
						statement.executeUpdate("update main." + name + " set RouteUpdate=0");
				}
				statement.executeUpdate("detach database s");
			}
			return Files.readAllBytes(file.toPath());
		} finally {
			file.delete();
		}
	}
}
