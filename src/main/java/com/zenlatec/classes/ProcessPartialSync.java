/*
 * Applies a partial-sync response, already parsed into a DOM Document, to the device's SQLite
 * database. Each method reads one element tag and does one of three things: clears RouteUpdate on
 * rows the server accepted, rewrites temporary local IDs to server IDs, or inserts, updates or
 * deletes rows the server pushed. A pushed change that is applied and carries a DU_ID attribute
 * gets that ID queued in DeviceUpdatesReturn, and DUR elements later delete those rows. The
 * methods share DU_ID and PerformDeviceUpdate as per-element scratch fields. They also raise
 * instance flags, delivery totals and Common statics that NotifyServiceOfDeliveryUpdates and
 * CheckForUploadDatabaseToKCSCommand read, so those two only have data after the methods that set
 * them. Most methods catch errors per element, log them when Common.LogPartialSyncs is on and copy
 * them to Common.SyncErrorMessage, so one bad element does not stop the rest of its tag.
 */
package com.zenlatec.classes;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Holds one response document and one open database for the duration of a sync pass. Callers
 * invoke its package-private methods one tag at a time and read the public-ish flag fields
 * afterwards.
 */
public class ProcessPartialSync {
	/**
	 * Target of every statement in the class; nothing here opens or closes it, so its lifetime
	 * belongs to the caller.
	 */
	SQLiteDatabase db;
	/**
	 * Queried with getElementsByTagName in each method, so a tag missing from the response yields
	 * an empty NodeList and that method makes no change.
	 */
	private Document doc;
	
	/**
	 * Per-element scratch flag that decides whether DU_ID is queued in DeviceUpdatesReturn. The
	 * loops that use it reset it before and after each element, so a success on one element cannot
	 * acknowledge the next.
	 */
	private boolean PerformDeviceUpdate;
	  
	/**
	 * Raised by InvoiceDeletes, InventoryTransactionUpdates and KillCheck when local inventory
	 * rows change; nothing in this class reads it back.
	 */
	boolean RefreshInventory;
	/**
	 * Reflects the outcome of the last MS element handled by MobileSettings, because each element
	 * overwrites it with true or false.
	 */
	boolean ApplyNewMobileSettings;
	/**
	 * Raised for every element seen by CustomerUpdates, CustomerAddressUpdates and RouteUpdates,
	 * and by KillCheck. NotifyServiceOfDeliveryUpdates reads it to decide whether to reload the
	 * customer list.
	 */
	private boolean refreshCustomers;
	/**
	 * Cleared at the start of Deliveries and raised whenever a HotShots or HotShotDetails insert
	 * is attempted there, even one that returns -1.
	 */
	boolean refreshDeliveries;
	/**
	 * Passed as the third argument to ErrorLog.LogError when a colon-separated sync return has the
	 * wrong number of parts.
	 */
	private boolean DisplayMessages;
	/**
	 * Filled by GetCountOfPendingUpdates with the sum returned by CountOfPendingUpdates.
	 */
	int TotalPendingUpdates;
	/**
	 * ID attribute of the element being processed, concatenated unquoted into the
	 * DeviceUpdatesReturn insert. Many loops reset it first so a failing element does not reuse
	 * the previous element's ID.
	 */
	private String DU_ID; 
	/**
	 * Count of HS elements on Common.SelectedTruckLoadID that were absent locally before the sync;
	 * passed to showDeliveryNotification.
	 */
	private int totalNewDeliveries;
	/**
	 * Count of uncompleted HS elements on Common.SelectedTruckLoadID, new or not; passed to
	 * showDeliveryNotification.
	 */
	private int totalDeliveries;
	/**
	 * True when the HotShots ID list, ordered by Priority, differs in size or order before and
	 * after Deliveries runs.
	 */
	private boolean deliveryListHasChanges;

	/**
	 * Used only by Deliveries to play a sound when the delivery list changes.
	 */
	private SoundManager Sounds;
	
	
	/**
	 * Stores the collaborators and clears the refresh flags and pending count. totalNewDeliveries,
	 * totalDeliveries and deliveryListHasChanges are left at their Java defaults here and are
	 * reset by Deliveries itself.
	 */
	ProcessPartialSync(SQLiteDatabase DB, Document Doc, SoundManager Soundz,
			boolean DisplayErrorMessage) {
		db = DB;
		doc = Doc;
		Sounds = Soundz;
		DisplayMessages = DisplayErrorMessage;
		PerformDeviceUpdate = false;
		refreshCustomers = false;
		RefreshInventory = false;
		ApplyNewMobileSettings = false;
		refreshDeliveries = false;
		TotalPendingUpdates = 0;
	}
	
	/**
	 * Copies each MS element's SettingName and SettingValue attributes into PocketRouteSettings.
	 * MobileSettingUpdates reads the same MS tag but uses its text content instead, so one
	 * response element feeds both methods.
	 */
	void MobileSettings() {
		String settingName;
		String settingValue;
		
		NodeList parsedNodes = doc.getElementsByTagName("MS");
		int totalItems = parsedNodes.getLength();
		boolean Success = true;
		
		for (int i = 0; i < totalItems; i++) {
			try {
				// Cleared so a failure before the DU_ID attribute is read leaves no stale ID
				// behind.
				DU_ID = "";
				Node item = parsedNodes.item(i);
				Element eElement = (Element) item;
				settingName = eElement.getAttribute("SettingName");
				settingValue = eElement.getAttribute("SettingValue");
				
			    // Both values have single quotes doubled, so a value such as It's becomes It''s
			    // inside the literal. A name with no matching row updates nothing and raises no
			    // error, yet still reaches the acknowledgment step.
			    db.execSQL("update PocketRouteSettings set SettingValue='" + settingValue.replace("'", "''") + "' where SettingName='" + settingName.replace("'", "''") + "'");
			    
        		// Read only after the update succeeds; if the update throws, control jumps to the
        		// catch and nothing is queued for this element.
        		DU_ID = eElement.getAttribute("DU_ID");
				
			    //only the first setting is acknowledged back to the server
			    if (Success) {
					// Success starts true and is cleared only after the queue insert succeeds. If
					// the first insert throws, the next element tries again. For example, three MS
					// elements whose first insert works queue one row and set
					// Common.RestartRequired once.
					try {
						db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
						
						try {
							Common.RestartRequired = true;
						} catch (Exception ex) {
						}
						
						Success = false;
					} catch (Exception durEx) {
					}				
				}

				// Overwritten on every element: a failure followed by a success ends true, and a
				// failure on the last element ends false.
				ApplyNewMobileSettings = true;
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Mobile Settings", ex.getMessage());
				}
				Common.SyncErrorMessage = "Update Mobile Settings: " + ex.toString();
				ApplyNewMobileSettings = false;
			}
		}
	}
	
	/**
	 * Handles UploadDB commands by raising Common.UploadDatabaseToKCS, which
	 * CheckForUploadDatabaseToKCSCommand acts on later, and by queuing the command's DU_ID.
	 */
	void CommandsToDevice() {
		Node item;

		NodeList parsedNodes = doc.getElementsByTagName("UploadDB");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {	
				item = parsedNodes.item(i);
				// Set before the cast and attribute read, so even an element whose DU_ID cannot be
				// read still requests the upload.
				Common.UploadDatabaseToKCS = true;

				Element eElement = (Element) item;
				DU_ID = eElement.getAttribute("DU_ID");
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In UploadDB", ex.getMessage());
		    	}
		    	// Skips the queue insert, so a command whose DU_ID could not be read is not
		    	// acknowledged.
		    	continue;
			}

			try {
				db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
			} catch (Exception durEx) {
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on each TruckLoad named by the element's text. The ID is concatenated
	 * unquoted, so the text must be numeric or the statement throws and only the error is
	 * recorded.
	 */
	void TruckLoads() {
		String TruckLoadID;
		
		NodeList parsedNodes = doc.getElementsByTagName("TruckLoad");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
			    TruckLoadID = item.getTextContent();					
			    db.execSQL("update TruckLoads set RouteUpdate=0 where TruckLoadID=" + TruckLoadID);
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Truck Loads", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update Truck Load: " + ex.toString();
			}
		}
	}
	
	/**
	 * Records when and by whom each TLE truck load was executed, then queues the element's DU_ID.
	 */
	void TruckLoadsExecuted() {
		String TruckLoadID;
		String LoadedDateTime;
		String ExecutedBy;
		
		Node item;

		NodeList parsedNodes = doc.getElementsByTagName("TLE");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {	
				DU_ID = "";
				item = parsedNodes.item(i);
			    TruckLoadID = item.getTextContent();					
				Element eElement = (Element) item;
			    LoadedDateTime = eElement.getAttribute("LoadedDateTime");
				ExecutedBy = eElement.getAttribute("ExecutedBy");
			    
				 // The LoadedDateTime is null guard keeps the first execution recorded. A later
				 // TLE for the same load matches zero rows, which is not an error, so it is still
				 // acknowledged. ExecutedBy is unquoted, so an empty attribute leaves ExecutedBy=
				 // where, which fails and skips the acknowledgment via continue.
				 db.execSQL("update TruckLoads set LoadedDateTime='" + LoadedDateTime
						    + "', ExecutedBy=" + ExecutedBy
						    + " where LoadedDateTime is null and TruckLoadID=" + TruckLoadID);
				 
        		DU_ID = eElement.getAttribute("DU_ID");
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Truck Load Executed", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update Truck Load Executed: " + ex.toString();
				continue;
			}

			try {
				db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
			} catch (Exception durEx) {
			}
		}
	}
	
	/**
	 * Marks each TLC truck load Completed=1 and queues its DU_ID. The ErrorLog entry is written
	 * before the update, so it appears even when the update then fails.
	 */
	void TruckLoadsCompleted() {
		String TruckLoadID;
		
		Node item;

		NodeList parsedNodes = doc.getElementsByTagName("TLC");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {	
				DU_ID = "";
				item = parsedNodes.item(i);
			    TruckLoadID = item.getTextContent();	
				
			    ErrorLog.LogError("Device Update that TruckLoadID " + TruckLoadID + " was flagged as Completed in ZenlaTec is setting this TruckLoad to Completed status.", 
			    		"Common: UploadAllPendingData - DeviceUpdates for TruckLoad Completed", false);
			    
				 db.execSQL("update TruckLoads set Completed=1 where TruckLoadID=" + TruckLoadID);
				 
	        	 Element eElement = (Element) item;
	        	 DU_ID = eElement.getAttribute("DU_ID");
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Truck Loads Completed", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update Truck Load Completed: " + ex.toString();
				continue;
			}

			try {
				db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
			} catch (Exception durEx) {
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on DeviceLog rows the server accepted, keyed by the numeric DeviceLogID
	 * in the element text.
	 */
	void DeviceLogs() {
		String DeviceLogID;
		
		NodeList parsedNodes = doc.getElementsByTagName("DeviceLog");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
				DeviceLogID = item.getTextContent();					

				db.execSQL("update DeviceLog set RouteUpdate=0 where DeviceLogID=" + DeviceLogID);
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In DeviceLogs", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update Device Log: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on accepted Invoices. InvoiceNo is quoted here, unlike the numeric keys
	 * in the neighbouring methods.
	 */
	void Invoices() {
		String InvoiceNo;
		
		NodeList parsedNodes = doc.getElementsByTagName("Invoice");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
				InvoiceNo = item.getTextContent();					

				db.execSQL("Update Invoices Set RouteUpdate=0 where InvoiceNo='" + InvoiceNo + "'");
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Invoices", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update Invoices: " + ex.toString();
			}
		}
	}
	
	/**
	 * Applies server-side invoice deletions to invoices this device created in the current device
	 * log. Each element carries one inventory transaction to reverse locally. The method inserts
	 * that transaction with a negated ID and marks the invoice Shipped=-1. It queues the DU_ID
	 * only when that succeeds.
	 */
	void InvoiceDeletes() {
		String InvoiceNo;
		// Invoices already confirmed unshipped during this call, so later elements for the same
		// invoice skip the lookup query.
		List<String> InvoicesChecked = new ArrayList<String>();
		
		Node item;
	    String productId;
	    String lotId;
		String transTypeId;
		String fromLocationId;
		String toLocationId;
		String repId;
		String transDateTime;
		String quantity;
		String reason;
		String invoiceDetailId;
		int transactionID;
		boolean MobileShipped;
		boolean success;
		boolean Proceed;
		
		NodeList parsedNodes = doc.getElementsByTagName("InvoiceDeletes");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			// Both flags restart per element; success is what gates the queue insert at the bottom
			// of the loop.
			success = false;
			Proceed = false;
			try {	
				DU_ID = "";
				item = parsedNodes.item(i);
				InvoiceNo = item.getTextContent();	
				
				try {
					// The element text is parsed as the transaction ID. Non-numeric text throws
					// into the inner catch, which only writes the log entry, so no
					// SyncErrorMessage is set and nothing is acknowledged.
					transactionID = Integer.parseInt(item.getTextContent());
					
					// continue inside the loop jumps past the success check, so an element without
					// attributes is neither applied nor acknowledged.
					if (!item.hasAttributes()) {
						continue;
					}
					
					Element eElement = (Element) item;
					DU_ID = eElement.getAttribute("DU_ID");
				    productId = eElement.getAttribute("ProductID");
					lotId = eElement.getAttribute("LotID");
					transTypeId = eElement.getAttribute("TransTypeID");
					fromLocationId = eElement.getAttribute("FromLocationID");
					toLocationId = eElement.getAttribute("ToLocationID");
					repId = eElement.getAttribute("RepID");  
					transDateTime = eElement.getAttribute("TransDateTime");
					quantity = eElement.getAttribute("Quantity");
					reason = eElement.getAttribute("Reason");
					// Replaces the text-derived value read above; the attribute is the invoice
					// number used from here on.
					InvoiceNo = eElement.getAttribute("InvoiceNo");
					invoiceDetailId = eElement.getAttribute("InvoiceDetailID");
					
					MobileShipped = false;
					
					if (InvoicesChecked.contains(InvoiceNo)) {
						Proceed = true;
					} else {
					
						//test if this invoice has already been shipped on the device
						Cursor cur = db.rawQuery("Select Shipped from Invoices where InvoiceNo='" + InvoiceNo + "' and DeviceID=" + Common.DeviceID + " and DeviceLogID=" + String.valueOf(Common.CurrentDeviceLogID), null);
							
						// The lookup is limited to Common.DeviceID and Common.CurrentDeviceLogID.
						// A row with Shipped -1 sets MobileShipped, and any other row caches the
						// invoice. Any row sets Proceed, so an invoice not found for this device
						// log leaves Proceed false and the element is skipped without
						// acknowledgment.
						while (cur.moveToNext()) {
				        	if (cur.getInt(0) == -1) {
				        		MobileShipped = true;
				        	} else {
				        		InvoicesChecked.add(InvoiceNo);
				        	}
				        	
				        	Proceed = true;
						}
						
						cur.close();
					}
						
					if (Proceed) {
						// Because the invoice was cached as unshipped before this pass updates it,
						// later elements for the same invoice take the cache path and also apply.
						// An invoice with three line-item elements therefore gets three
						// transactions in one call, while a later sync sees Shipped -1 and skips.
						if (!MobileShipped) {
							try {
								// A transaction ID of 0 inserts no inventory row, but the invoice
								// is still marked shipped and the element acknowledged.
								if (transactionID != 0) {
									ContentValues values = new ContentValues();
									// Stored negated, so element text 512 becomes TransactionID
									// -512 with RouteUpdate 0.
									values.put("TransactionID", -transactionID);
									values.put("ProductID", productId);
									values.put("LotID", lotId);
									values.put("TransTypeID", transTypeId);
									values.put("FromLocationID", fromLocationId);
									values.put("ToLocationID", toLocationId);
									values.put("RepID", repId);
									values.put("TransDateTime", transDateTime);
									values.put("Quantity", quantity);
									values.put("Reason", reason);
									values.put("InvoiceNo", InvoiceNo);
									values.put("InvoiceDetailID", invoiceDetailId);
									values.put("RouteUpdate", 0);
									
									db.insert("InventoryTransactions", null, values);
								}
								
								db.execSQL("Update Invoices Set Shipped=-1, LastModifiedByID=" + repId + " where InvoiceNo='" + InvoiceNo + "'");	
								
								success = true;
								
								// Both flags are raised only on the path where the invoice update
								// completed.
								RefreshInventory = true;
								
								Common.TruckInventorySyncRequired = true;
							} catch (Exception ex) {
								success = false;
								
								if (Common.LogPartialSyncs) {
								    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Invoice Deletes", ex.getMessage());
								}
								Common.SyncErrorMessage = "Updating Inventory Transactions: " + ex.toString();
							}
						} else {
							// An invoice the device already shipped is left alone and its DU_ID is
							// not queued.
							success = false;
						}
					}
				} catch (Exception ex) {
					if (Common.LogPartialSyncs) {
					    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Delete Invoices Process", ex.getMessage());
					}
				}
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Record InvoiceDeletes", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Record InvoiceDeletes: " + ex.toString();
			}


			// Only elements that reached the shipped update are acknowledged; every skip or
			// failure above leaves success false.
			if (success) {
				try {
					db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
				} catch (Exception durEx) {
				}
			}
		}
	}
	
	/**
	 * Deletes GPSLog rows outright, matched by the timestamp text, instead of clearing a
	 * RouteUpdate flag.
	 */
	void GPSLog() {
		String GPSTimeStamp;
		
		NodeList parsedNodes = doc.getElementsByTagName("GPS");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
				GPSTimeStamp = item.getTextContent();					

				db.execSQL("Delete from GPSLog where GPSTimeStamp='" + GPSTimeStamp + "'");
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update GPSLog", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update GPS: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on RouteMobileLogs whose DeviceDateTime equals the element text. Failures
	 * here set only Common.SyncErrorMessage and write no RouteMobileLog entry.
	 */
	void RouteMobileLogs() {
		String RouteMobileLogID;
		
		NodeList parsedNodes = doc.getElementsByTagName("RMLog");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
				RouteMobileLogID = item.getTextContent();					

				db.execSQL("update RouteMobileLogs set RouteUpdate=0 where DeviceDateTime='" + RouteMobileLogID + "'");
			} catch (Exception ex) {
			    Common.SyncErrorMessage = "Update RouteMobile Log: " + ex.toString();
			}
		}
	}
	
	/**
	 * Processes DCG elements only while Common.GPSEnabled is true; otherwise the tag is ignored
	 * and those rows keep RouteUpdate set.
	 */
	void DeviceCustomerGeocode() {
		String GeocodeDateTime;
		
		if (Common.GPSEnabled) {
			NodeList parsedNodes = doc.getElementsByTagName("DCG");
			int totalItems = parsedNodes.getLength();

			for (int i = 0; i < totalItems; i++) {
				try {				
					Node item = parsedNodes.item(i);
					GeocodeDateTime = item.getTextContent();	

					db.execSQL("Update DeviceCustomerGeocodes Set RouteUpdate=0 where GeocodeDateTime='" + GeocodeDateTime + "'");
				} catch (Exception ex) {
			    	if (Common.LogPartialSyncs) {
			    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In DeviceCustomerGeocodes", ex.getMessage());
			    	}
					Common.SyncErrorMessage = "Update DeviceCustomerGeocodes: " + ex.toString();
				}
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on TruckLogs matched by the quoted LogDateTime text.
	 */
	void TruckLogs() {
		String LogDateTime;
		
		NodeList parsedNodes = doc.getElementsByTagName("TruckLog");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
				LogDateTime = item.getTextContent();	

				db.execSQL("update TruckLogs set RouteUpdate=0 where LogDateTime='" + LogDateTime + "'");
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In TruckLog", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update Truck Log: " + ex.toString();
			}
		}
	}
	
	/**
	 * Keyed by CustomerID alone, so one Par element clears RouteUpdate on every ParLevels row for
	 * that customer.
	 */
	void ParLevels() {
		String CustomerID;
		
		NodeList parsedNodes = doc.getElementsByTagName("Par");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
				CustomerID = item.getTextContent();					

				db.execSQL("update ParLevels set RouteUpdate=0 where CustomerID=" + CustomerID);
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In ParLevel", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update ParLevels: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on accepted InventoryTransactions.
	 */
	void InventoryTransactions() {
		String TransactionID;
		
		NodeList parsedNodes = doc.getElementsByTagName("InvTran");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {
				// Raised before the element is read, so any InvTran element requests a truck
				// inventory sync even when its update fails.
				Common.TruckInventorySyncRequired = true;
				
				Node item = parsedNodes.item(i);
				TransactionID = item.getTextContent();					

				db.execSQL("update InventoryTransactions set RouteUpdate=0 where TransactionID=" + TransactionID);
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In InventoryTransactions", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update Inventory Transactions: " + ex.toString();
			}
		}
	}
	
	/**
	 * Applies CASync returns of the form old:new. A negative old ID is a device-created address:
	 * "-3:812" renames AddressID -3 to 812 and clears RouteUpdate. "812:812" only clears
	 * RouteUpdate. A non-numeric old ID throws from parseInt into the catch.
	 */
	void CustomerAddresses() {
		String CustomerAddressID;
		
		String[] CASyncValues;
		String OldAddressID;
		String NewAddressID;
		
		NodeList parsedNodes = doc.getElementsByTagName("CASync");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);				
				CustomerAddressID = item.getTextContent();					

				CASyncValues = CustomerAddressID.split(":");
				
				// Any other part count, such as "5" or "1:2:3", is reported through both logs and
				// changes nothing.
				if (CASyncValues.length == 2) {
				    OldAddressID = CASyncValues[0];
				    NewAddressID = CASyncValues[1];
				    
				    if (Integer.parseInt(OldAddressID) < 0) {
				        db.execSQL("update CustomerAddresses set AddressID=" + NewAddressID + ", RouteUpdate=0 where AddressID=" + OldAddressID);
				    } else {
				    	db.execSQL("update CustomerAddresses set RouteUpdate=0 where AddressID=" + OldAddressID);
				    }
				} else {
					if (Common.LogPartialSyncs) {
					    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In CustomerAddresses: Invalid Return!", CustomerAddressID);
					}
					
					ErrorLog.LogError("Customer Address Sync Return Value Is Invalid", CustomerAddressID, DisplayMessages);
				}
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In CustomerAddresses", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update CustomerAddresses: " + ex.toString();
			}
		}
	}
	
	/**
	 * Replaces the CompanyDeviceStatus table with the CDS elements in the response, one row per
	 * element that has attributes.
	 */
	void CompanyDeviceStatus() {
		int CDS_DeviceID;
		String CDS_DeviceDesc;
		String CDS_PhoneNo;
		String CDS_SalesRepID;
		String CDS_TruckID;
		String CDS_Driver;
		String CDS_LocationDesc;
		String CDS_LocationType;
		String CDS_LastPartialSync;
		String CDS_LastFullSync;
		String CDS_LastLogin;
		String CDS_LastLogout;
		String CDS_LastStartup;
		String CDS_LastShutdown;
		String CDS_RouteMobileStatus;
		
		Node item;

		NodeList parsedNodes = doc.getElementsByTagName("CDS");
		int totalItems = parsedNodes.getLength();
		
		// The wipe happens only when at least one CDS element arrived, so a response without the
		// tag keeps the existing rows. It sits outside the per-element try, so a failure here
		// propagates to the caller.
		if (totalItems > 0) {
			db.execSQL("delete from CompanyDeviceStatus");
		}

		for (int i = 0; i < totalItems; i++) {
			try {	
				item = parsedNodes.item(i);
		        // The device ID is the element text; non-numeric text throws to the outer catch
		        // and that element is skipped.
		        CDS_DeviceID = Integer.parseInt(item.getTextContent());

		        // An element without attributes is parsed but adds no row, so after the wipe above
		        // that device is simply absent.
		        if (item.hasAttributes()) {
					Element eElement = (Element) item;
			    	
					CDS_DeviceDesc = eElement.getAttribute("DeviceDesc");										
					CDS_PhoneNo = eElement.getAttribute("PhoneNo");
					CDS_SalesRepID = eElement.getAttribute("SalesRepID");
					CDS_TruckID = eElement.getAttribute("TruckID");
					CDS_Driver = eElement.getAttribute("Driver");
					CDS_LocationDesc = eElement.getAttribute("LocationDesc");
					CDS_LocationType = eElement.getAttribute("LocationType");
					CDS_LastPartialSync = eElement.getAttribute("LastPartialSync");
					CDS_LastFullSync = eElement.getAttribute("LastFullSync");
					CDS_LastLogin = eElement.getAttribute("LastLogin");
				    CDS_LastLogout = eElement.getAttribute("LastLogout");
				    CDS_LastStartup = eElement.getAttribute("LastStartup");
				    CDS_LastShutdown = eElement.getAttribute("LastShutdown");
				    CDS_RouteMobileStatus = eElement.getAttribute("RouteMobileStatus");

			    	
			        try {
			        	ContentValues values = new ContentValues();
			        	values.put("DeviceID", CDS_DeviceID);
			    	    values.put("DeviceDesc", CDS_DeviceDesc);
						values.put("PhoneNo", CDS_PhoneNo);
						values.put("SalesRepID", CDS_SalesRepID);
						values.put("TruckID", CDS_TruckID);
						values.put("Driver", CDS_Driver);
						values.put("LocationDesc", CDS_LocationDesc);
						values.put("LocationType", CDS_LocationType);
						values.put("LastPartialSync", CDS_LastPartialSync);
						values.put("LastFullSync", CDS_LastFullSync);
						values.put("LastLogin", CDS_LastLogin);
						values.put("LastLogout", CDS_LastLogout);
						values.put("LastStartup", CDS_LastStartup);
						values.put("LastShutdown", CDS_LastShutdown);
						values.put("RouteMobileStatus", CDS_RouteMobileStatus);
			        	
			    	    long cdsid = db.insert("CompanyDeviceStatus", null, values);
				    
					    // SQLiteDatabase.insert reports failure by returning -1 instead of
					    // throwing, hence the explicit check.
					    if (cdsid == -1) {
					     ErrorLog.LogError("Failed To Insert CompanyDeviceStatus for DeviceID " + CDS_DeviceID, "UploadAllPendingData: CompanyDeviceStatus", false);
					    }
				    
				    } catch (Exception ex) {
					    Common.SyncErrorMessage = "Updating Company Device Status: " + ex.toString();
					    ErrorLog.LogError(ex, "UploadAllPendingData", false);
				    }				
				}
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In CompanyDeviceStatus", ex.getMessage());
		    	}
			}
		}
	}
	
	/**
	 * Applies DeliverySync returns of the form oldHotShot:newHotShot:oldPayment:newPayment, e.g.
	 * "-2:950:-1:77". It moves HotShotsSync and HotShotDetailsSync to the new IDs and clears
	 * RouteUpdate.
	 */
	void DeliverySyncs() {
		String DeliveryID;
		String[] DeliverySyncValues;
		String OldHotShotID;
		String NewHotShotID;
		String OldPaymentID;
		String NewPaymentID;
		
		NodeList parsedNodes = doc.getElementsByTagName("DeliverySync");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);				
				DeliveryID = item.getTextContent();					

				// String.split drops trailing empty parts, so "1:2:3:" yields three parts and is
				// rejected as invalid.
				DeliverySyncValues = DeliveryID.split(":");
				
				if (DeliverySyncValues.length == 4) {
				    OldHotShotID = DeliverySyncValues[0];
				    NewHotShotID = DeliverySyncValues[1];
				    OldPaymentID = DeliverySyncValues[2];
				    NewPaymentID = DeliverySyncValues[3];
				    
				    db.execSQL("update HotShotsSync set HotShotID=" + NewHotShotID + ", PaymentID=" + NewPaymentID + ", RouteUpdate=0 where HotShotID=" + OldHotShotID + " and PaymentID=" + OldPaymentID);
			        // Details are matched on the old HotShot ID alone, so every detail row of that
			        // delivery moves with it.
			        db.execSQL("update HotShotDetailsSync set HotShotID=" + NewHotShotID + ", RouteUpdate=0 where HotShotID=" + OldHotShotID);
			        
			        // A new payment ID of "0" leaves PrePay untouched; any other value re-keys the
			        // PrePay row of the old delivery and clears its RouteUpdate.
			        if (!"0".equals(NewPaymentID)) { 
			  	      db.execSQL("update PrePay set PaymentID=" + NewPaymentID + ", HotShotID=" + NewHotShotID + ", RouteUpdate=0 where HotShotID=" + OldHotShotID);
			        }
				} else {
					if (Common.LogPartialSyncs) {
					    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In DeliverySync: Invalid Return!", DeliveryID);
					}
					
					ErrorLog.LogError("Delivery Order Return Value Is Invalid", DeliveryID, DisplayMessages);
				}
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update DeliverySyncs", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update DeliverySyncs: " + ex.toString();
			}
		}
	}
	
	/**
	 * Replaces device-assigned AdminNotificationIDs with server ones from old:new pairs, e.g.
	 * "-4:310" renames -4 to 310 and clears RouteUpdate.
	 */
	void AdminNotifications() {
		String AdminNotificationID;
		String[] AdminNotificationValues;
		String OldAdminNotificationID;
		String NewAdminNotificationID;
		
		NodeList parsedNodes = doc.getElementsByTagName("AdminNotification");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);				
				AdminNotificationID = item.getTextContent();					

				AdminNotificationValues = AdminNotificationID.split(":");
				
				if (AdminNotificationValues.length == 2) {
					OldAdminNotificationID = AdminNotificationValues[0];
					NewAdminNotificationID = AdminNotificationValues[1];
				    
				    db.execSQL("Update AdminNotifications Set AdminNotificationID=" + NewAdminNotificationID + ", RouteUpdate=0 where AdminNotificationID=" + OldAdminNotificationID);
				} else {
					if (Common.LogPartialSyncs) {
					    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In AdminNotifications: Invalid Value:", AdminNotificationID);
					}
					
					ErrorLog.LogError("AdminNotifications Sync Return Value Is Invalid", AdminNotificationID, DisplayMessages);
				}
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update AdminNotifications", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update AdminNotifications: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on DEXResults rows for the quoted invoice number in the element text.
	 */
	void DEXResults() {
		String InvoiceNo;
		
		NodeList parsedNodes = doc.getElementsByTagName("DEX");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
				InvoiceNo = item.getTextContent();					

				db.execSQL("Update DEXResults Set RouteUpdate=0 where InvoiceNo='" + InvoiceNo + "'");
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update DEXResults", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update DEXResults: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on ReddyAssetScan rows keyed by customerNumber-barcode text.
	 */
	void ReddyAssetScan() {
		String Barcode;
		
		NodeList parsedNodes = doc.getElementsByTagName("RAS");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
				Barcode = item.getTextContent();	
				
				// Exactly two parts are required. "1001-55" matches CustomerNumber '1001' and
				// Barcode 55, while a customer number containing a hyphen yields three parts and
				// goes to the thrown exception.
				String[] RASKeyList = Barcode.split("-");
				
				if (RASKeyList.length == 2) {
			       db.execSQL("Update ReddyAssetScan Set RouteUpdate=0 where CustomerNumber='" + RASKeyList[0] + "' and Barcode=" + RASKeyList[1]);
				} else {
					throw new Exception("The key value of " + Barcode + " is not a valid Reddy Asset Scan key!"); 
				}
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update DEXResults", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update DEXResults: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on InvoiceImages for the quoted invoice number in the element text.
	 */
	void InvoiceImageResults() {
		String InvoiceNo;
		
		NodeList parsedNodes = doc.getElementsByTagName("II");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
				InvoiceNo = item.getTextContent();					

				db.execSQL("Update InvoiceImages Set RouteUpdate=0 where InvoiceNo='" + InvoiceNo + "'");
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update InvoiceImages", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update InvoiceImages: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on Attachments matched by name.
	 */
	void AttachmentResults() {
		String AttachmentName;
		
		NodeList parsedNodes = doc.getElementsByTagName("ATT");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
				AttachmentName = item.getTextContent();					

				//replace any single quote with 2 single quotes
				AttachmentName = AttachmentName.replace("'", "''");
				
				db.execSQL("Update Attachments Set RouteUpdate=0 where AttachmentName='" + AttachmentName + "'");
			} catch (Exception ex) {
		    	if (Common.LogPartialSyncs) {
		    	    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Attachments", ex.getMessage());
		    	}
				Common.SyncErrorMessage = "Update Attachments: " + ex.toString();
			}
		}
	}
	
	/**
	 * Deletes DeviceUpdatesReturn rows whose IDs the server lists in DUR elements, closing the
	 * acknowledgment loop the other methods open. Failures are ignored without any log.
	 */
	void ClearDeviceUpdatesReturned() {
		String DUR_ID;
		
		NodeList parsedNodes = doc.getElementsByTagName("DUR");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				Node item = parsedNodes.item(i);
			    DUR_ID = item.getTextContent();					
			    db.execSQL("Delete from DeviceUpdatesReturn where ID=" + DUR_ID);
			} catch (Exception ex) {}
		}
	}
	
	/**
	 * Inserts, updates or deletes Customer rows pushed in CU elements, keyed by the CustomerID in
	 * the element text. An empty CustomerID attribute means delete. Applied changes are
	 * acknowledged and request a customer list reload.
	 */
	void CustomerUpdates() {
		Node item;
		String CU_CustomerID;
	    String companyName;
	    String referenceNo;
	    String shipAddress1;
	    String shipAddress2;
	    String shipCity;
	    String shipState;
	    String shipZip;
	    String paymentMthdID;
	    String taxEntityID;
	    String lattitude;
	    String longitude;
	    String salesRepID;
	    String notes;
		String urgentNote;
		String ReqTaxEntityID;
		String BillFromID;
		String PurchaseOrderNumber;
		String WorkNo;
		String HostBalance;
		String EmailAddress;
		String CustomerDiscount;
		String MobilePackingSlipOnly;
		String InvoiceComments;
		String DeliveryInfo;
		String InvoiceTerms;
		String WarehouseID;
		String DefaultDeliveryStart;
		String DefaultDeliveryEnd;
		String CustomerProfileID;
		String DUNSNumber;
		String StoreNumber;
		String DEXAllowed;
		String PODRequired;
		String StampRequired;
		
		NodeList parsedNodes = doc.getElementsByTagName("CU");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			PerformDeviceUpdate = false;
			DU_ID = "";
			// Raised for every CU element, including ones that end up changing nothing.
			refreshCustomers = true;
			
			try {				
				item = parsedNodes.item(i);
				CU_CustomerID = item.getTextContent();	
				
				// An element without attributes changes no row, so PerformDeviceUpdate stays false
				// and nothing is queued.
				if (item.hasAttributes()) {
					Element eElement = (Element) item;
					DU_ID = eElement.getAttribute("DU_ID");
					
					// The attribute only selects the branch; the key used in every statement below
					// is the element text.
					if (!"".equals(eElement.getAttribute("CustomerID"))) {
						companyName = eElement.getAttribute("CompanyName");
						salesRepID = eElement.getAttribute("SalesRepID");
						referenceNo = eElement.getAttribute("ReferenceNo");
						shipAddress1 = eElement.getAttribute("ShipAddress1");
						shipAddress2 = eElement.getAttribute("ShipAddress2");
						shipCity = eElement.getAttribute("ShipCity");
						shipState = eElement.getAttribute("ShipState");
						shipZip = eElement.getAttribute("ShipZip");
						paymentMthdID = eElement.getAttribute("PaymentMthdID");
						taxEntityID = eElement.getAttribute("TaxEntityID");
						lattitude = eElement.getAttribute("Lattitude");
						
						// Blank coordinates become 0 because they are concatenated unquoted into
						// SQL, where an empty value would leave a syntax error.
						if ("".equals(lattitude.trim())) {
							lattitude = "0";
						}
						
						longitude = eElement.getAttribute("Longitude");
						
						if ("".equals(longitude.trim())) {
							longitude = "0";
						}
																
						notes = eElement.getAttribute("Notes");
						urgentNote = eElement.getAttribute("UrgentNote");
						
						//replace any single quote with 2 single quotes
						companyName = companyName.replace("'", "''");
						referenceNo = referenceNo.replace("'", "''");
						shipAddress1 = shipAddress1.replace("'", "''");
						shipAddress2 = shipAddress2.replace("'", "''");
						shipCity = shipCity.replace("'", "''");
						shipState = shipState.replace("'", "''");	
						shipZip = shipZip.replace("'", "''");
						taxEntityID = taxEntityID.replace("'", "''");
						notes = notes.replace("'", "''");
						
						// Only the exact string "1" maps to 1; "true", "Y" or an empty value all
						// become 0, and upper-casing does not change that outcome.
						urgentNote = urgentNote.toUpperCase();							
						urgentNote = "1".equals(urgentNote) ? "1" : "0";
						
						ReqTaxEntityID = eElement.getAttribute("ReqTaxEntityID");
						ReqTaxEntityID = ReqTaxEntityID.replace("'", "''");
						
						BillFromID = eElement.getAttribute("BillFromID");
						
						PurchaseOrderNumber = eElement.getAttribute("PurchaseOrderNumber");
						PurchaseOrderNumber = PurchaseOrderNumber.replace("'", "''");
						
						WorkNo = eElement.getAttribute("WorkNo");
						WorkNo = WorkNo.replace("'", "''");
						
						HostBalance = eElement.getAttribute("HostBalance");
						
						EmailAddress = eElement.getAttribute("EmailAddress");
						EmailAddress = EmailAddress.replace("'", "''");
						
						CustomerDiscount = eElement.getAttribute("CustomerDiscount");
						MobilePackingSlipOnly = eElement.getAttribute("MobilePackingSlipOnly");
						
						InvoiceComments = eElement.getAttribute("InvoiceComments");
						InvoiceComments = InvoiceComments.replace("'", "''");
						DeliveryInfo = eElement.getAttribute("DeliveryInfo");
						DeliveryInfo = DeliveryInfo.replace("'", "''");
						InvoiceTerms = eElement.getAttribute("InvoiceTerms");
						WarehouseID = eElement.getAttribute("WarehouseID");
						DefaultDeliveryStart = eElement.getAttribute("DefaultDeliveryStart");
						DefaultDeliveryEnd = eElement.getAttribute("DefaultDeliveryEnd");
						CustomerProfileID = eElement.getAttribute("CustomerProfileID");
						DUNSNumber = eElement.getAttribute("DUNSNumber");
						StoreNumber = eElement.getAttribute("StoreNumber");
						
						
						// Stored as the string form of whatever Common.BooleanNumber returns,
						// since the value is concatenated unquoted into both statements.
						DEXAllowed = String.valueOf(Common.BooleanNumber(eElement.getAttribute("DEXAllowed")));
						PODRequired = String.valueOf(Common.BooleanNumber(eElement.getAttribute("PODRequired")));
						StampRequired = String.valueOf(Common.BooleanNumber(eElement.getAttribute("StampRequired")));
						
						//test if this customer is already in the DB
						boolean isInsert = false;

						// count(*) returns exactly one row, so isInsert is true only when no
						// Customer has this ID.
						Cursor cur = db.rawQuery("Select count(*) from Customer where CustomerID=" + CU_CustomerID, null);

						while (cur.moveToNext()) {
							int count = cur.getInt(0);

							if (count == 0) {
								isInsert = true;
							}
						}

						cur.close();
								
						// Insert and update failures are swallowed without logging.
						// PerformDeviceUpdate stays false, so the change is not acknowledged and
						// no reload is requested.
						if (isInsert) {
							try {
								String inserter = "INSERT INTO Customer (CustomerID, CompanyName, SalesRepID, ReferenceNo, ShipAddress1, ShipAddress2, "
										+ "ShipCity, ShipState, ShipZip, PaymentMthdID, TaxEntityID, Lattitude, Longitude, Notes, UrgentNote, ReqTaxEntityID, "
										+ "BillFromID, PurchaseOrderNumber, WorkNo, HostBalance, EmailAddress, CustomerDiscount, MobilePackingSlipOnly, "
										+ "InvoiceComments, DeliveryInfo, InvoiceTerms, WarehouseID, DefaultDeliveryStart, DefaultDeliveryEnd, CustomerProfileID, "
										+ "DUNSNumber, StoreNumber, DEXAllowed, PODRequired, StampRequired, RouteUpdate) VALUES  (" + CU_CustomerID + ", '" 
										+ companyName + "'," + salesRepID + " , '" + referenceNo + "', '" + shipAddress1 + "', '" + shipAddress2 + 
										"', '" + shipCity + "', '" + shipState + "', '" + shipZip + "'," + paymentMthdID + " , '" + taxEntityID + 
										"'," + lattitude + " ," + longitude + " , '" + notes + "'," + urgentNote + " , '" + ReqTaxEntityID + 
										"'," + BillFromID + " , '" + PurchaseOrderNumber + "', '" + WorkNo + "'," + HostBalance + " , '" + EmailAddress + 
										"'," + CustomerDiscount + "," + MobilePackingSlipOnly + ",'" + InvoiceComments + "','" + DeliveryInfo + "'," + InvoiceTerms + "," 
										+ WarehouseID + ",'" + DefaultDeliveryStart + "','" + DefaultDeliveryEnd + "'," + CustomerProfileID + ",'" +
										DUNSNumber + "','" + StoreNumber + "'," + DEXAllowed + "," + PODRequired + "," + StampRequired + ",  0)";
			
								db.execSQL(inserter);
								
								PerformDeviceUpdate = true;
							} catch (Exception ex) {
							}
						} else {
							try {
								String updater = "UPDATE Customer SET CompanyName = '" + companyName
										+ "', SalesRepID = " + salesRepID + ", ReferenceNo = '" + referenceNo
										+ "', ShipAddress1 = '" + shipAddress1 + "', ShipAddress2 = '"
										+ shipAddress2 + "', ShipCity = '" + shipCity + "', ShipState = '"
										+ shipState + "', ShipZip = '" + shipZip + "', PaymentMthdID = "
										+ paymentMthdID + ", TaxEntityID = '" + taxEntityID + "', Lattitude = "
										+ lattitude + ", Longitude = " + longitude + ", Notes = '" + notes
										+ "', UrgentNote = " + urgentNote + ", ReqTaxEntityID = '" + ReqTaxEntityID
										+ "', BillFromID = " + BillFromID + ", PurchaseOrderNumber = '"
										+ PurchaseOrderNumber + "', WorkNo = '" + WorkNo + "', HostBalance = "
										+ HostBalance + ", EmailAddress = '" + EmailAddress
										+ "', CustomerDiscount = " + CustomerDiscount
										+ ", MobilePackingSlipOnly = " + MobilePackingSlipOnly + ", InvoiceComments = '"
										+ InvoiceComments + "', DeliveryInfo = '" + DeliveryInfo
										+ "', InvoiceTerms=" + InvoiceTerms + ", WarehouseID=" + WarehouseID 
										+ ", DefaultDeliveryStart='" + DefaultDeliveryStart + "', DefaultDeliveryEnd='" + DefaultDeliveryEnd + "'"
										+ ", CustomerProfileID=" + CustomerProfileID 
										+ ", DUNSNumber='" + DUNSNumber + "', StoreNumber='" + StoreNumber + "'"
										+ ", DEXAllowed=" + DEXAllowed + ", PODRequired=" + PODRequired + ", StampRequired=" + StampRequired
										+ " WHERE CustomerID="
										+ CU_CustomerID;

								db.execSQL(updater);
								
								PerformDeviceUpdate = true;
							} catch (Exception ex) {
							}
						}
					} else {
						// Runs inside the outer try, so a failed delete is logged and recorded but
						// not acknowledged.
						db.execSQL("Delete From Customer where CustomerID=" + CU_CustomerID);
						PerformDeviceUpdate = true;
					}
				}					
				
				if (PerformDeviceUpdate) {
					try {
					    // Requested only when a change was applied; NotifyServiceOfDeliveryUpdates
					    // checks this flag alongside refreshCustomers.
					    Common.CustomerListReloadRequired = true;
					    
						db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
					} catch (Exception durEx) {
					}
				}
				
				PerformDeviceUpdate = false;
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Customers", ex.getMessage());
				}
				Common.SyncErrorMessage = "Update Customers: " + ex.toString();
			}
		}
	}	
	/**
	 * Mirrors CustomerUpdates for CustomerAddresses: the key is the element text, and an empty
	 * AddressID attribute means delete. Applied changes are acknowledged through DU_ID.
	 */
	void CustomerAddressUpdates() {
		Node item;
		String CAU_AddressID;
	    String CAU_CustomerID;
	    String AddressName;
	    String Address1;
	    String Address2;
	    String City;
	    String State;
	    String Zip;
	    String Active;
	    String Latitude;
	    String Longitude;
	    String WarehouseID;
	    String InvoiceComments;
	    String DeliveryInfo;
	    String PONumber;
	    String ContactInfo;
		String EmailInvoiceTo;
		
		NodeList parsedNodes = doc.getElementsByTagName("CAU");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			PerformDeviceUpdate = false;
			DU_ID = "";
			refreshCustomers = true;
			
			try {				
				item = parsedNodes.item(i);
				CAU_AddressID = item.getTextContent();	
				
				if (item.hasAttributes()) {
					Element eElement = (Element) item;
					DU_ID = eElement.getAttribute("DU_ID");
					
					if (!"".equals(eElement.getAttribute("AddressID"))) {
						CAU_CustomerID = eElement.getAttribute("CustomerID");
						AddressName = eElement.getAttribute("AddressName");
						Address1 = eElement.getAttribute("Address1");
						Address2 = eElement.getAttribute("Address2");
						City = eElement.getAttribute("City");
						State = eElement.getAttribute("State");
						Zip = eElement.getAttribute("Zip");
						Active = eElement.getAttribute("Active");
						Latitude = eElement.getAttribute("Latitude");														
						
						// Blank coordinates become 0 for the same reason as in CustomerUpdates:
						// they are placed unquoted into the statement.
						if ("".equals(Latitude.trim())) {
							Latitude = "0";
						}
						
						Longitude = eElement.getAttribute("Longitude");
						
						if ("".equals(Longitude.trim())) {
							Longitude = "0";
						}
																
						WarehouseID = eElement.getAttribute("WarehouseID");
						InvoiceComments = eElement.getAttribute("InvoiceComments");										
						DeliveryInfo = eElement.getAttribute("DeliveryInfo");									
						PONumber = eElement.getAttribute("PONumber");									
						ContactInfo = eElement.getAttribute("ContactInfo");
						EmailInvoiceTo = eElement.getAttribute("EmailInvoiceTo");
												
						AddressName = AddressName.replace("'", "''");
						Address1 = Address1.replace("'", "''");
						Address2 = Address2.replace("'", "''");	
						City = City.replace("'", "''");
						State = State.replace("'", "''");
						Zip = Zip.replace("'", "''");
						
						//replace any single quotes in the InvoiceComments with 2 single quotes
						InvoiceComments = InvoiceComments.replace("'", "''");
						DeliveryInfo = DeliveryInfo.replace("'", "''");
						PONumber = PONumber.replace("'", "''");
						ContactInfo = ContactInfo.replace("'", "''");
						EmailInvoiceTo = EmailInvoiceTo.replace("'", "''");
						
						//test if this address is already in the DB
						boolean isInsert = false;

						Cursor cur = db.rawQuery("Select count(*) from CustomerAddresses where AddressID=" + CAU_AddressID, null);

						while (cur.moveToNext()) {
							int count = cur.getInt(0);

							if (count == 0) {
								isInsert = true;
							}
						}

						cur.close();
								
						if (isInsert) {
							try {
								// New rows start with RouteUpdate 0 and DeviceGeocoded 0, so they
								// are not treated as pending device changes.
								String inserter = "INSERT INTO CustomerAddresses (AddressID, CustomerID, AddressName, Address1, Address2, "
										+ "City, State, Zip, Active, Latitude, Longitude, WarehouseID, InvoiceComments, "
										+ "DeliveryInfo, PONumber, ContactInfo, EmailInvoiceTo, RouteUpdate, DeviceGeocoded) VALUES (" 
										+ CAU_AddressID + ", " + CAU_CustomerID + ", '" + AddressName + "', '" 
										+ Address1 + "', '" + Address2 + "', '" + City + "', '" 
										+ State + "', '" + Zip + "', " + Active + ", " 
										+ Latitude + ", " + Longitude + ", "
										+ WarehouseID + ", '" + InvoiceComments + "', '"
										+ DeliveryInfo + "', '" + PONumber + "', '"
										+ ContactInfo + "', '" + EmailInvoiceTo
										+ "', 0, 0);";
			
								db.execSQL(inserter);
								
								PerformDeviceUpdate = true;
							} catch (Exception ex) {
							}
						} else {
							try {
								// Updating also resets DeviceGeocoded to 0, so server coordinates
								// replace any earlier device geocode state.
								String updater = "UPDATE CustomerAddresses SET CustomerID = " + CAU_CustomerID
										+ ", AddressName = '" + AddressName + "', Address1 = '" + Address1
										+ "', Address2 = '" + Address2 + "', City = '" + City + "', State = '"
										+ State + "', Zip = '" + Zip + "', Active = " + Active + ", Latitude = " + Latitude
										+ ", Longitude = " + Longitude
										+ ", WarehouseID = " + WarehouseID
										+ ", InvoiceComments = '" + InvoiceComments
										+ "', DeliveryInfo = '" + DeliveryInfo
										+ "', PONumber = '" + PONumber
										+ "', ContactInfo = '" + ContactInfo
										+ "', EmailInvoiceTo = '" + EmailInvoiceTo
										+ "', RouteUpdate = 0, DeviceGeocoded = 0 WHERE AddressID="
										+ CAU_AddressID;
								
								db.execSQL(updater);
								
								PerformDeviceUpdate = true;
							} catch (Exception ex) {
							}
						}
					} else {
						// An empty AddressID attribute deletes the row named by the element text,
						// and the deletion is acknowledged.
						db.execSQL("Delete From CustomerAddresses where AddressID=" + CAU_AddressID);
						PerformDeviceUpdate = true;
					}
				}			
				
				if (PerformDeviceUpdate) {
					try {
						db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
					} catch (Exception durEx) {	
					}
				}
				
				PerformDeviceUpdate = false;
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Customer Addresses", ex.getMessage());
				}
				Common.SyncErrorMessage = "Update CustomerAddresses: " + ex.toString();
			}
		}
	}
		
	/**
	 * Raises the stored last invoice number when the server reports a higher one. For example,
	 * with Common.LastInvoiceNo at 1200, "1250" updates Devices, the static and the
	 * HighestInvoiceNoSaved preference, while "1180" is ignored.
	 */
	void VerifyLastInvoiceNo() {
		// One try wraps the whole loop, so a non-numeric value stops processing of any later
		// LastInvoiceNo elements, and the error is discarded.
		try {	
			NodeList parsedNodes = doc.getElementsByTagName("LastInvoiceNo");
			int totalItems = parsedNodes.getLength();
			Node item;
			String invoiceNo;
			int newNumber;
		    
			for (int i = 0; i < totalItems; i++) {	
				item = parsedNodes.item(i);
				invoiceNo = item.getTextContent();
				
				newNumber = Integer.parseInt(invoiceNo);
				
				if (newNumber > Common.LastInvoiceNo) {
					db.execSQL("Update Devices Set LastInvoiceNo='" + invoiceNo + "' where DeviceID=" + Common.DeviceID);
							
					Common.LastInvoiceNo = newNumber;
					
					SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(Common.ApplicationContext);
					SharedPreferences.Editor editor = prefs.edit();
					editor.putInt("HighestInvoiceNoSaved", Common.LastInvoiceNo);
					// commit writes synchronously, so the new number is on disk before the method
					// returns.
					editor.commit();
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Inserts, updates or deletes PriceSchedule rows keyed by the PriceScheduleKey in the element
	 * text. An empty ScheduleID attribute means delete.
	 */
	void RefreshPriceSchedule() {
		Node item;
		String PriceScheduleKey;
		
		NodeList parsedNodes = doc.getElementsByTagName("PU");
		int totalItems = parsedNodes.getLength();
		
		String ScheduleID;
		String MinQty;
		String MaxQty;
		String AddOnAmt;
		String AppliesToType;
		String GroupID;
		String CustomerID;
		String StartDate;
		String EndDate;
		String RetailEach;

		for (int i = 0; i < totalItems; i++) {
			PerformDeviceUpdate = false;
			DU_ID = "";
			
			try {				
				item = parsedNodes.item(i);
				PriceScheduleKey = item.getTextContent();	
				
				if (item.hasAttributes()) {
					Element eElement = (Element) item;					
					DU_ID = eElement.getAttribute("DU_ID");
					ScheduleID = eElement.getAttribute("ScheduleID");
					
					// Every field except AppliesToType, StartDate and EndDate is concatenated
					// unquoted, so those attributes must already be valid SQL numbers.
					if (!"".equals(ScheduleID)) {
						MinQty = eElement.getAttribute("MinQty");
						MaxQty = eElement.getAttribute("MaxQty");
						AddOnAmt = eElement.getAttribute("AddOnAmt");
						AppliesToType = eElement.getAttribute("AppliesToType");
						GroupID = eElement.getAttribute("GroupID");
						CustomerID = eElement.getAttribute("CustomerID");
						StartDate = eElement.getAttribute("StartDate");
						EndDate = eElement.getAttribute("EndDate");
						RetailEach = eElement.getAttribute("RetailEach");
						
						//test if this price schedule is already in the DB
						boolean isInsert = false;
						String updater;

						Cursor cur = db.rawQuery("Select count(*) from PriceSchedule where PriceScheduleKey=" + PriceScheduleKey, null);

						while (cur.moveToNext()) {
							int count = cur.getInt(0);

							if (count == 0) {
								isInsert = true;
							}
						}

						cur.close();
								
						// Insert and update failures set SyncErrorMessage but leave
						// PerformDeviceUpdate false, so the server sees no acknowledgment for that
						// element.
						if (isInsert) {
							String inserter = "INSERT INTO PriceSchedule (ScheduleID, MinQty, MaxQty, AddOnAmt, AppliesToType, "
									+ "GroupID, CustomerID, PriceScheduleKey, StartDate, EndDate, RetailEach) VALUES  (" 
									+ ScheduleID + "," + MinQty + " ," + MaxQty + " ," + AddOnAmt + " , '" + AppliesToType 
									+ "'," + GroupID + " ," + CustomerID + " ," + PriceScheduleKey 
									+ " , '" + StartDate + "', '" + EndDate + "'," + RetailEach + ")";
		
							try {
							    db.execSQL(inserter);
							    PerformDeviceUpdate = true;
							} catch (Exception ex) {
								Common.SyncErrorMessage = "Insert New Price Schedule: " + ex.toString();
							}
							
						} else {
							updater = "UPDATE PriceSchedule SET ScheduleID = " + ScheduleID
									+ ", MinQty = " + MinQty
									+ ", MaxQty = " + MaxQty
									+ ", AddOnAmt = " + AddOnAmt
									+ ", AppliesToType = '" + AppliesToType + "'"
									+ ", GroupID = " + GroupID
									+ ", CustomerID = " + CustomerID
									+ ", StartDate = '" + StartDate
									+ "', EndDate = '" + EndDate
									+ "', RetailEach = " + RetailEach
									+ " WHERE PriceScheduleKey = " + PriceScheduleKey;
							try {
							        db.execSQL(updater);
							        PerformDeviceUpdate = true;
							} catch (Exception ex) {
								Common.SyncErrorMessage = "Update Existing Price Schedule: " + ex.toString();
							}
						}
					} else {
						// Deleting a key that does not exist removes nothing and is still
						// acknowledged.
						db.execSQL("Delete From PriceSchedule where PriceScheduleKey=" + PriceScheduleKey);
						PerformDeviceUpdate = true;
					}
				}				
				
				if (PerformDeviceUpdate) {
					try {
						db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
					} catch (Exception durEx) {	
					}
				}
				
				PerformDeviceUpdate = false;
				
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update PriceSchedules", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Price Schedules: " + ex.toString();
			}
		}
	}
	
	/**
	 * Inserts, updates or deletes RouteCustomers rows keyed by the RouteCustomerID in the element
	 * text; an empty CustomerID attribute means delete.
	 */
	void RouteUpdates() {
		Node item;
		String RouteCustomerID;
		String CustomerID;
		String RouteID;
		String SeqNo;
		String updater;
		
		NodeList parsedNodes = doc.getElementsByTagName("RU");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			// Raised for each RU element so the customer list is reloaded after route changes.
			refreshCustomers = true;
			PerformDeviceUpdate = false;
			DU_ID = "";
			
			try {				
				item = parsedNodes.item(i);
				RouteCustomerID = item.getTextContent();						
				
				if (item.hasAttributes()) {
					Element eElement = (Element) item;					
					DU_ID = eElement.getAttribute("DU_ID");
					CustomerID = eElement.getAttribute("CustomerID");

					
					if (!"".equals(CustomerID)) {
						RouteID = eElement.getAttribute("RouteID");
						SeqNo = eElement.getAttribute("SeqNo");
													
						//test if this route customer is already in the DB
						boolean isInsert = false;

						Cursor cur = db.rawQuery("Select count(*) from RouteCustomers where RouteCustomerID=" + RouteCustomerID, null);

						while (cur.moveToNext()) {
							int count = cur.getInt(0);

							if (count == 0) {
								isInsert = true;
							}
						}

						cur.close();
								
						if (isInsert) {
							String inserter = "INSERT INTO RouteCustomers (CustomerID, RouteID, SeqNo, RouteCustomerID) VALUES  (" + 
											   CustomerID + "," + RouteID + " ," + SeqNo + " ," + RouteCustomerID + ")";
		
							try {
							    db.execSQL(inserter);
							    
							    PerformDeviceUpdate = true;
							} catch (Exception ex) {
								Common.SyncErrorMessage = "New Route: " + ex.toString();
							}
							
						} else {
							updater = "UPDATE RouteCustomers SET CustomerID = " + CustomerID
									+ ", RouteID = " + RouteID
									+ ", SeqNo = " + SeqNo
									+ " WHERE RouteCustomerID=" + RouteCustomerID;								
							try {
							        db.execSQL(updater);
							        
							        PerformDeviceUpdate = true;
							} catch (Exception ex) {
								Common.SyncErrorMessage = "Update Route: " + ex.toString();
							}
						}
					} else {
						db.execSQL("Delete From RouteCustomers where RouteCustomerID=" + RouteCustomerID);
						
						PerformDeviceUpdate = true;
					}
				}				
				
				if (PerformDeviceUpdate) {
					try {
						db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
					} catch (Exception durEx) {	
					}
				}
				
				PerformDeviceUpdate = false;
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Routes", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Routes: " + ex.toString();
			}
		}
	}
	
	/**
	 * Inserts PricingGroupCustomers rows from PGC elements; this tag has no update or delete path.
	 */
	void PricingGroupCustomerUpdates() {
		Node item;
		String GroupID;
		String CustomerID;
		String PGCKey;
		
		NodeList parsedNodes = doc.getElementsByTagName("PGC");
		int totalItems = parsedNodes.getLength();

		boolean PartialSync = true;
		
		for (int i = 0; i < totalItems; i++) {
			PerformDeviceUpdate = false;
			DU_ID = "";
			
			try {				
				item = parsedNodes.item(i);
				// The text value is replaced by the GroupID attribute below whenever CustomerID is
				// present.
				GroupID = item.getTextContent();						
				
				if (item.hasAttributes()) {
					Element eElement = (Element) item;					
					DU_ID = eElement.getAttribute("DU_ID");
					CustomerID = eElement.getAttribute("CustomerID");

					// An empty CustomerID makes the element a no-op with no acknowledgment, unlike
					// the delete branches of the other upsert methods.
					if (!"".equals(CustomerID)) {
						GroupID = eElement.getAttribute("GroupID");
						PGCKey = eElement.getAttribute("PGCKey");
													
						if (PartialSync) {
							PartialSync = false;
						}
						
						String inserter = "Insert Into PricingGroupCustomers (GroupID, CustomerID, PGCKey) values (" + GroupID + ", " + CustomerID + ", " + PGCKey + ")";
						
						// PerformDeviceUpdate is set in both branches, so an insert that throws is
						// acknowledged just like one that succeeds.
						try {
							db.execSQL(inserter);								
							
							PerformDeviceUpdate = true;
						} catch (Exception ex) {
							PerformDeviceUpdate = true;
						}
					}
				}				
				
				if (PerformDeviceUpdate) {
					try {
						db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
					} catch (Exception durEx) {	
					}
				}
				
				PerformDeviceUpdate = false;
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update PricingGroupCustomers", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Routes: " + ex.toString();
			}
		}
	}
	
	/**
	 * Removes PricingGroupCustomers rows matched on the GroupID in the element text and the
	 * CustomerID attribute. Deleting zero rows still counts as applied and is acknowledged.
	 */
	void PricingGroupCustomerDeletes() {
		Node item;
		String GroupID;
		String CustomerID;
		
		NodeList parsedNodes = doc.getElementsByTagName("PGCD");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {	
			try {								
				PerformDeviceUpdate = false;
				DU_ID = "";	
				
				item = parsedNodes.item(i);
				GroupID = item.getTextContent();	
				
				if (item.hasAttributes()) {
					Element eElement = (Element) item;					
					DU_ID = eElement.getAttribute("DU_ID");
					CustomerID = eElement.getAttribute("CustomerID");
					
					try {
						db.delete("PricingGroupCustomers", "GroupID=" + GroupID + " and CustomerID=" + CustomerID, null);
						PerformDeviceUpdate = true;
					} catch (Exception ex) {
							Common.SyncErrorMessage = "Pricing Group Customers Delete: " + ex.toString();
					} 
				}		
				
				if (PerformDeviceUpdate) {
					try {
						db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
					} catch (Exception durEx) {	
					}
				}
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				   Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update PricingGroupCustomersDelete", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Routes: " + ex.toString();
			}
		}
	}
	
	/**
	 * Inserts, updates or deletes Reminders rows identified by the text key
	 * CustomerID|WhenCreated. An empty CustomerID attribute means delete.
	 */
	void Reminders() {
		Node item;
		String ReminderKey;
		String CustomerID;
		String WhenCreated;
		String Reminder;
		String WhenAcknowledged;
		String WhenCancelled;
		String RepID;
		String DueDate;
		String updater;
		
		NodeList parsedNodes = doc.getElementsByTagName("R");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			PerformDeviceUpdate = false;
			DU_ID = "";
			
			try {				
				item = parsedNodes.item(i);
				ReminderKey = item.getTextContent();						
				
				if (item.hasAttributes()) {
					Element eElement = (Element) item;					
					DU_ID = eElement.getAttribute("DU_ID");
					CustomerID = eElement.getAttribute("CustomerID");
					
					if (!"".equals(CustomerID)) {
						WhenCreated = eElement.getAttribute("WhenCreated");
						Reminder = eElement.getAttribute("Reminder");
						Reminder = Reminder.replace("'", "''");
						WhenAcknowledged = eElement.getAttribute("WhenAcknowledged");
						WhenCancelled = eElement.getAttribute("WhenCancelled");
						RepID = eElement.getAttribute("RepID");
						DueDate = eElement.getAttribute("DueDate");
						
						
						//test if this reminder is already in the DB
						boolean isInsert = false;

						// The key is rebuilt in SQL by joining CustomerID and WhenCreated with
						// '|', so element text "42|" followed by the WhenCreated value matches
						// that row.
						Cursor cur = db.rawQuery("Select count(*) from Reminders where CustomerID || '|' || WhenCreated='" + ReminderKey + "'", null);

						while (cur.moveToNext()) {
							int count = cur.getInt(0);

							if (count == 0) {
								isInsert = true;
							}
						}

						cur.close();
								
						if (isInsert) {
							// The insert has no column list, so the eight values must match the
							// table's column order exactly. RouteUpdate comes last as 0.
							String inserter = "INSERT INTO Reminders VALUES (" + CustomerID + ",'" + WhenCreated + "' ,'" + Reminder + 
											   "' ,'" + WhenAcknowledged + "' , '" + WhenCancelled + "'," + RepID + " ,'" + DueDate + "',0)";
		
							try {
							    db.execSQL(inserter);
							    
							    PerformDeviceUpdate = true;
							} catch (Exception ex) {
								Common.SyncErrorMessage = "Insert New Reminder: " + ex.toString();
							}
							
						} else {
							// CustomerID and WhenCreated are left unchanged because together they
							// form the key being matched.
							updater = "UPDATE Reminders SET Reminder = '" + Reminder 
									+ "', WhenAcknowledged = '" + WhenAcknowledged 
									+ "', WhenCancelled = '" + WhenCancelled
									+ "', RepID = " + RepID
									+ ", DueDate = '" + DueDate
									+ "' WHERE CustomerID || '|' || WhenCreated = '" + ReminderKey + "'";
							try {
							        db.execSQL(updater);
							        
							        PerformDeviceUpdate = true;
							} catch (Exception ex) {
								Common.SyncErrorMessage = "Update Existing Reminder: " + ex.toString();
							}
						}
					} else {
						db.execSQL("Delete From Reminders where CustomerID || '|' || WhenCreated='" + ReminderKey + "'");
						
						PerformDeviceUpdate = true;
					}
				}				
				
				if (PerformDeviceUpdate) {
					try {
						db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
					} catch (Exception durEx) {	
					}
				}
				
				PerformDeviceUpdate = false;
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Reminders", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Reminders: " + ex.toString();
			}
		}
	}
	
	/**
	 * Inserts inventory transactions pushed by the server as local rows with negated IDs and a
	 * HOST UPDATE reason, then acknowledges them.
	 */
	void InventoryTransactionUpdates() {
		Node item;
		int TransactionID;
		
		String productId;
		String lotId;
		String transTypeId;
		String fromLocationId;
		String toLocationId;
		String repId;
		String transDateTime;
		String quantity;
		String reason;
		
		NodeList parsedNodes = doc.getElementsByTagName("IT");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			PerformDeviceUpdate = false;
			DU_ID = "";
			
			try {				
				item = parsedNodes.item(i);
				// Parsed before the attribute check, so non-numeric text sends the element to the
				// catch without touching the database.
				TransactionID = Integer.parseInt(item.getTextContent());						
				
				if (item.hasAttributes()) {
					// Raised only for elements that carry attributes, unlike
					// InventoryTransactions, which raises it for every element.
					Common.TruckInventorySyncRequired = true;
					
					Element eElement = (Element) item;					
					DU_ID = eElement.getAttribute("DU_ID");
					
					productId = eElement.getAttribute("ProductID");
					lotId = eElement.getAttribute("LotID");
					transTypeId = eElement.getAttribute("TransTypeID");
					fromLocationId = eElement.getAttribute("FromLocationID");
					toLocationId = eElement.getAttribute("ToLocationID");
					repId = eElement.getAttribute("RepID");
					transDateTime = eElement.getAttribute("TransDateTime");
					quantity = eElement.getAttribute("Quantity");
					
					reason = eElement.getAttribute("Reason");
					
					// A non-blank reason is suffixed: "Damaged" becomes "Damaged - HOST UPDATE",
					// and a blank one becomes "HOST UPDATE".
					if (!"".equals(reason.trim())) {
					    reason = reason + " - HOST UPDATE";
					} else {
						reason = "HOST UPDATE";
					}
					
					try {
						ContentValues values = new ContentValues();
						// Negated like the rows in InvoiceDeletes, so text 731 is stored as -731.
						values.put("TransactionID", -TransactionID);
						values.put("ProductID", productId);
						values.put("LotID", lotId);
						values.put("TransTypeID", transTypeId);
						values.put("FromLocationID", fromLocationId);
						values.put("ToLocationID", toLocationId);
						values.put("RepID", repId);
						values.put("TransDateTime", transDateTime);
						values.put("Quantity", quantity);
						values.put("Reason", reason);
						values.put("RouteUpdate", 0);
						
						// insert signals failure by returning -1 rather than throwing, so the
						// flags below are set whatever it returns.
						db.insert("InventoryTransactions", null, values);
						RefreshInventory = true;
						
						PerformDeviceUpdate = true;
					} catch (Exception ex) {
						Common.SyncErrorMessage = "Updating Inventory Transactions: " + ex.toString();
					}
				}				
				
				if (PerformDeviceUpdate) {
					try {
						db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
					} catch (Exception durEx) {
						durEx.getMessage();
					}
				}
				
				PerformDeviceUpdate = false;
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update InventoryTransactions", ex.getMessage());
				}
			}
		}
	}
	
	/**
	 * Inserts CreditCards rows from CC elements keyed by the card ID in the element text. There is
	 * no update or delete path, so re-sending an existing card depends on the insert's outcome.
	 */
	void CreditCardUpdates() {
		Node item;
		String CreditCardID;
		String CustomerID;
		String CardName;
		String PNRef;
		String CreditCardLast4;
		String ExpirationMonth;
		String ExpirationYear;
		String Active;
		
		NodeList parsedNodes = doc.getElementsByTagName("CC");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			PerformDeviceUpdate = false;
			DU_ID = "";
			
			try {				
				item = parsedNodes.item(i);
				CreditCardID = item.getTextContent();						
				
				if (item.hasAttributes()) {
					Element eElement = (Element) item;					
					DU_ID = eElement.getAttribute("DU_ID");
					
					CustomerID = eElement.getAttribute("CustomerID");
					CardName = eElement.getAttribute("CardName");
					PNRef = eElement.getAttribute("PNRef");
					CreditCardLast4 = eElement.getAttribute("CreditCardLast4");
					ExpirationMonth = eElement.getAttribute("ExpirationMonth");
					ExpirationYear = eElement.getAttribute("ExpirationYear");
					
					Active = eElement.getAttribute("Active").toUpperCase();
					// Only "true" in any case maps to 1; every other value, including "1", becomes
					// 0.
					Active = "TRUE".equals(Active) ? "1" : "0";
					
					try {
						String inserter = "Insert Into CreditCards (CreditCardID, CustomerID, CardName, PNRef, CreditCardLast4, ExpirationMonth, ExpirationYear, Active, RouteUpdate) "
								+ "values (" + CreditCardID + ", " + CustomerID + ", '" + CardName + "','" + PNRef 
								+ "', " + CreditCardLast4 + "," + ExpirationMonth + "," + ExpirationYear + "," + Active + ",0 )";
						
					    db.execSQL(inserter);								
						
						PerformDeviceUpdate = true;
					} catch (Exception ex) {
						Common.SyncErrorMessage = "Pricing Group Customers Insert: " + ex.toString();
					}
				}				
				
				if (PerformDeviceUpdate) {
					try {
						db.execSQL("Insert Into DeviceUpdatesReturn (ID) values (" + DU_ID + ") ");
					} catch (Exception durEx) {	
					}
				}
				
				PerformDeviceUpdate = false;
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Credit Cards", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Routes: " + ex.toString();
			}
		}
	}
	
	/**
	 * Rebuilds the local delivery list from HS and HSD elements while keeping rows the device has
	 * changed or completed. It then detects list changes and alerts the user, and sets the totals
	 * that NotifyServiceOfDeliveryUpdates reports.
	 */
	void Deliveries() {
		Node item;
		int HotShotID;
		int HotShotDetailID;
		
		String CustomerID;
		String WhenAccepted;
		String WhenAcceptedDate;
		String Comment;
		String EnteredByID;
		String AssignedToDeviceID;
		String AssignedToLocationID;
		String WhenDeviceAcknowledged;
		String WhenCompleted;
		String InvoiceNo;
		String Priority;
		String ContactInfo;
		String IsHotShot;
		String HotShotMinutes;
		String AddressName;
		String Address1;
		String Address2;
		String City;
		String State;
		String Zip;
		String Latitude;
		String Longitude;
		String TruckLoadID;
		String WhenDue;
		String PONumber;
		String InvoiceComments;
		String OrderedBy;
		String Arrival;
		String Departure;
		String CountDownTimerThreshold;
		String MerchandiseAmt;
		String TaxAmt;
		String OrderTotal;
		String LockPricing;
		String EmailInvoiceTo;
		String PaymentID;
		String PrePayAmount;
		String PaymentTypeID;
		String CheckNoApprovalCode;
		String CreditCardID;
		String DetailCount;
		
		// Snapshots of HotShots taken before anything is deleted: all IDs in Priority order, IDs
		// with device changes pending, completed IDs, and IDs with local Arrival or Departure
		// values.
		List<String> AllDeliveries = new ArrayList<String>();
		List<String> RouteUpdateDeliveries = new ArrayList<String>();
		List<String> DeliveriesWithCompletionDates = new ArrayList<String>();		
		List<String> HotShotIDResponse = new ArrayList<String>();
		List<String> ServerArrivalIDs = new ArrayList<String>();
		List<String> ServerDepartureIDs = new ArrayList<String>();
		
		// Priority order matters, because the before and after lists are compared position by
		// position further down.
		Cursor cur = db.rawQuery("Select HotShotID, RouteUpdate, WhenCompleted, Arrival, Departure from HotShots order by Priority", null);
		
		while (cur.moveToNext()) {
			String curHotShotID = cur.getString(0);
			
			AllDeliveries.add(curHotShotID);
			
			if (cur.getInt(1) == 1) {
			    RouteUpdateDeliveries.add(curHotShotID);
			}
			
			String occurrenceDate = cur.getString(2);
			
			// Cursor.getString returns null for a NULL column, which passes both tests, so such a
			// row is listed as completed as well.
			if (!"".equals(occurrenceDate) && !"0".equals(occurrenceDate)) {					
				DeliveriesWithCompletionDates.add(curHotShotID);
			}
			
			occurrenceDate = cur.getString(3);
			
			if (!"".equals(occurrenceDate) && !"0".equals(occurrenceDate)) {					
				ServerArrivalIDs.add(curHotShotID);
			}
			
			occurrenceDate = cur.getString(4);
			
			if (!"".equals(occurrenceDate) && !"0".equals(occurrenceDate)) {					
				ServerDepartureIDs.add(curHotShotID);
			}
			
		}
		
		cur.close();
		
		// Reset here because the constructor does not set these three.
		totalNewDeliveries = 0;
		totalDeliveries = 0;
		refreshDeliveries = false;
		deliveryListHasChanges = false;
		
		NodeList parsedNodes = doc.getElementsByTagName("HS");
		int totalItems = parsedNodes.getLength();
		
		NodeList parsedCountNodes = doc.getElementsByTagName("HSCount");
		
		// The last HSCount element wins; with none, the value stays -1 and is turned into 0 below.
		int expectedDeliveryCount = -1;
		
		if (parsedCountNodes != null) {
		    
			for (int i = 0; i < parsedCountNodes.getLength(); i++) {
				item = parsedCountNodes.item(i);
				expectedDeliveryCount = Integer.parseInt(item.getTextContent());					
			}	
			
			if (expectedDeliveryCount == -1) {
				expectedDeliveryCount = 0;
			}
					
		    //only process the deliveries when none are missing from the server's count
		    if (totalItems == expectedDeliveryCount) {
		    	// Details go first because their delete selects HotShotIDs from HotShots; removing
		    	// the parents first would leave orphaned details unmatched.
		    	db.execSQL("Delete From HotShotDetails where HotShotID in (Select HotShotID from HotShots where RouteUpdate=0 and (WhenCompleted='' or WhenCompleted='0'))");  
		    	db.execSQL("Delete From HotShots where RouteUpdate=0 and (WhenCompleted='' or WhenCompleted='0')");
		    	
		    	String OccurrenceDate;
		    	
		    	//set when a new delivery arrives or the delivery list changes
		    	boolean DeliveriesChanged = false;
		    	
				// Each HS element becomes one delivery. Because unchanged open deliveries were
				// just deleted, they are reinserted from the server's data, while changed and
				// completed ones stay as they were.
				for (int i = 0; i < totalItems; i++) {
					try {				
						item = parsedNodes.item(i);
						HotShotID = Integer.parseInt(item.getTextContent());	
						
						// Despite its name, this holds the delivery ID as a string, matching the
						// string IDs collected in the snapshot lists.
						OccurrenceDate = String.valueOf(HotShotID);
						HotShotIDResponse.add(OccurrenceDate);
						
						if (item.hasAttributes()) {
							Element eElement = (Element) item;					
							
							CustomerID = eElement.getAttribute("CustomerID");
							WhenAccepted = eElement.getAttribute("WhenAccepted");
							WhenAcceptedDate = eElement.getAttribute("WhenAcceptedDate");
							Comment = eElement.getAttribute("Comment");
							EnteredByID = eElement.getAttribute("EnteredByID");
							AssignedToDeviceID = eElement.getAttribute("AssignedToDeviceID");
							AssignedToLocationID = eElement.getAttribute("AssignedToLocationID");
							WhenDeviceAcknowledged = eElement.getAttribute("WhenDeviceAcknowledged");
						    WhenCompleted = eElement.getAttribute("WhenCompleted");
							InvoiceNo = eElement.getAttribute("InvoiceNo");
							Priority = eElement.getAttribute("Priority");
							ContactInfo = eElement.getAttribute("ContactInfo");
							IsHotShot = eElement.getAttribute("IsHotShot");
							HotShotMinutes = eElement.getAttribute("HotShotMinutes");
							AddressName = eElement.getAttribute("AddressName");
							Address1 = eElement.getAttribute("Address1");
							Address2 = eElement.getAttribute("Address2");
							City = eElement.getAttribute("City");
							State = eElement.getAttribute("State");
							Zip = eElement.getAttribute("Zip");
							Latitude = eElement.getAttribute("Latitude");
							Longitude = eElement.getAttribute("Longitude");
							TruckLoadID = eElement.getAttribute("TruckLoadID");
							WhenDue = eElement.getAttribute("WhenDue");
							PONumber = eElement.getAttribute("PONumber");
							InvoiceComments = eElement.getAttribute("InvoiceComments");
							OrderedBy = eElement.getAttribute("OrderedBy");
							Arrival = eElement.getAttribute("Arrival");
							Departure = eElement.getAttribute("Departure");
							CountDownTimerThreshold = eElement.getAttribute("CountDownTimerThreshold");
							MerchandiseAmt = eElement.getAttribute("MerchandiseAmt");
							TaxAmt = eElement.getAttribute("TaxAmt");
							OrderTotal = eElement.getAttribute("OrderTotal");
							LockPricing = eElement.getAttribute("LockPricing");
							EmailInvoiceTo = eElement.getAttribute("EmailInvoiceTo");
							PaymentID = eElement.getAttribute("PaymentID");
							PrePayAmount = eElement.getAttribute("PrePayAmount");
							PaymentTypeID = eElement.getAttribute("PaymentTypeID");
							CheckNoApprovalCode = eElement.getAttribute("CheckNoApprovalCode");
							CreditCardID = eElement.getAttribute("CreditCardID");
							DetailCount = eElement.getAttribute("DetailCount");
							
							//count the deliveries on the selected truck load
							if (TruckLoadID.equals(Common.SelectedTruckLoadID)) {
							    if (!AllDeliveries.contains(OccurrenceDate)) {
							    	DeliveriesChanged = true;
							    	totalNewDeliveries++;
							    	
							    	Common.TruckInventorySyncRequired = true;
							    }
							    
							    //only deliveries that are not completed yet are counted
							    if (WhenCompleted == null || "".equals(WhenCompleted) || "0".equals(WhenCompleted)) {
							        totalDeliveries++;
							    }
							}		
							
						    //make sure any device mods have been updated back to the server
						    if (ServerArrivalIDs.contains(OccurrenceDate)) {											    												    	
						        // When the device has an arrival, it is marked as uploaded if the
						        // delivery has no pending device change or the server already
						        // reports an Arrival value.
						        if (!RouteUpdateDeliveries.contains(OccurrenceDate) || (Arrival != null && !"".equals(Arrival) && !"0".equals(Arrival))) {											    		
					        	    db.execSQL("Update HotShotArriveDepart set ArrivalUpdated=0 where HotShotID=" + OccurrenceDate);
						        }
						    }
						    
						    if (ServerDepartureIDs.contains(OccurrenceDate)) {
						        if (!RouteUpdateDeliveries.contains(OccurrenceDate) || (Departure != null && !"".equals(Departure) && !"0".equals(Departure))) {
						            db.execSQL("Update HotShotArriveDepart set DepartureUpdated=0 where HotShotID=" + OccurrenceDate);
						        }
						    }
						    
						    //if the hot shot has been updated w/in the device, then disregard
						    if (RouteUpdateDeliveries.contains(OccurrenceDate)) {
						    	continue;
						    } else if (!"".equals(WhenCompleted) && !"0".equals(WhenCompleted)) {
						        if (AllDeliveries.contains(OccurrenceDate)) {
						            continue;
						        }
						    }
							
						    try {
						    	//PERFORM INSERT
						    	ContentValues values = new ContentValues();
								// Cancelled is always written as "0", and RouteUpdate 0 marks the
								// row as matching the server.
								values.put("HotShotID", HotShotID);
								values.put("CustomerID", CustomerID);
								values.put("WhenAccepted", WhenAccepted);
								values.put("WhenAcceptedDate", WhenAcceptedDate);
								values.put("Comment", Comment);
								values.put("EnteredByID", EnteredByID);
								values.put("AssignedToDeviceID", AssignedToDeviceID);
								values.put("AssignedToLocationID", AssignedToLocationID);
								values.put("WhenDeviceAcknowledged", WhenDeviceAcknowledged);
								values.put("WhenCompleted", WhenCompleted);
								values.put("InvoiceNo", InvoiceNo);
								values.put("Cancelled", "0");
								values.put("Priority", Priority);
								values.put("ContactInfo", ContactInfo);
								values.put("IsHotShot", IsHotShot);
								values.put("HotShotMinutes", HotShotMinutes);
								values.put("AddressName", AddressName);
								values.put("Address1", Address1);
								values.put("Address2", Address2);
								values.put("City", City);
								values.put("State", State);
								values.put("Zip", Zip);
								values.put("Latitude", Latitude);
								values.put("Longitude", Longitude);
								values.put("TruckLoadID", TruckLoadID);
								values.put("WhenDue", WhenDue);
								values.put("PONumber", PONumber);
								values.put("InvoiceComments", InvoiceComments);
								values.put("OrderedBy", OrderedBy);
								values.put("Arrival", Arrival);
								values.put("Departure", Departure);
								values.put("CountDownTimerThreshold", CountDownTimerThreshold);
								values.put("MerchandiseAmt", MerchandiseAmt);
								values.put("TaxAmt", TaxAmt);
								values.put("OrderTotal", OrderTotal);
								values.put("LockPricing", LockPricing);
								values.put("EmailInvoiceTo", EmailInvoiceTo);
								values.put("PaymentID", PaymentID);
								values.put("PrePayAmount", PrePayAmount);
								// The only value parsed here; an empty or non-numeric
								// PaymentTypeID throws into the inner catch, so that delivery is
								// logged and not inserted.
								values.put("PaymentTypeID", Integer.parseInt(PaymentTypeID));
								values.put("CheckNoApprovalCode", CheckNoApprovalCode);
								values.put("CreditCardID", CreditCardID);
								values.put("DetailCount", DetailCount);
								values.put("RouteUpdate", 0);
								
								// A -1 return is logged rather than thrown, and refreshDeliveries
								// is raised either way.
								long HotShotID2 = db.insert("HotShots", null, values);
								
								refreshDeliveries = true;
							    
							    if (HotShotID2 == -1) {
							     ErrorLog.LogError("The HotShotID " + String.valueOf(HotShotID) + " Failed the Insert Operation!", "Common.UploadAllPendingData - Inserting HotShots", false);
							    }
						    } catch (Exception ex) {
								if (Common.LogPartialSyncs) {
								    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Insert HotShotId", ex.getMessage());
								}
								Common.SyncErrorMessage = "Updating Deliveries: " + ex.toString();
								ErrorLog.LogError(ex, "Common.UploadAllPendingData - ERROR Inserting HotShotID " + String.valueOf(HotShotID), false);
						    }
						}
					} catch (Exception ex) {
						if (Common.LogPartialSyncs) {
						    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Deliveries", ex.getMessage());
						}
						Common.SyncErrorMessage = "Updating Deliveries: " + ex.toString();
						ErrorLog.LogError(ex, "Common.UploadAllPendingData - ERROR Looping Through HotShots", false);
					}
				}
				
				
				// Deliveries the device changed but the server no longer lists are deleted with
				// their details. The exception is any delivery with a completion, arrival or
				// departure value, which is kept for upload.
				for (String curDeliveryID : RouteUpdateDeliveries) {
					if (!HotShotIDResponse.contains(curDeliveryID)) {
						if ((!DeliveriesWithCompletionDates.contains(curDeliveryID)) 
							&& (!ServerArrivalIDs.contains(curDeliveryID))
							&& (!ServerDepartureIDs.contains(curDeliveryID))) {
							//erase this Delivery and its Detail information 
							db.execSQL("Delete From HotShots where HotShotID=" + curDeliveryID);
							db.execSQL("Delete From HotShotDetails where HotShotID=" + curDeliveryID);
						}
					}
				}					
									
				//if this is not the first sync and a full sync has not been performed, then check for any changes 
				//within the delivery list so we can notify the user of any changes.
			    List<String> AllDeliveries2 = new ArrayList<String>();
			    
			    // Re-read in Priority order so it lines up with the pre-sync snapshot.
			    cur = db.rawQuery("Select HotShotID from HotShots order by Priority", null);
				
				while (cur.moveToNext()) {
					AllDeliveries2.add(cur.getString(0));
				}

				cur.close();

				// No change detection on the first sync or during a full sync; both paths clear
				// Common.HotShotUnacknowledged instead.
				if (!Common.FirstSync) {
					if (!Common.PerformingFullSync) {
						if (AllDeliveries.size() != AllDeliveries2.size()) {
							DeliveriesChanged = true;
							deliveryListHasChanges = true;
						} else {
							// Position-by-position comparison means a pure reordering counts as a
							// change. For example, [7, 9] before and [9, 7] after sets
							// deliveryListHasChanges.
							for (int i=0;i<AllDeliveries.size();i++) {
								if (!AllDeliveries.get(i).equals(AllDeliveries2.get(i))) {
									deliveryListHasChanges = true;
									DeliveriesChanged = true;
								}
							}
						}

						//ring and buzz if the options allow it
						if (DeliveriesChanged && Common.RM_ShowHotShots && !"0".equals(Common.RingBuzzOption)) { 		
							try {
								Sounds.playSound(1);
							} catch (Exception ex) {
								Common.ToastOnMainForm("Delivery List Updated!", Toast.LENGTH_LONG);
							}
							
							try {
							    ((Vibrator) Common.RMV.MainForm.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(5000);
							} catch (Exception ex) {											
								Common.ToastOnMainForm("BUZZ BUZZ BUZZ", Toast.LENGTH_LONG);
							}

							//This will let the app know that a new Hot Shot has been added and it has not been acknowledged yet.
							Common.HotShotUnacknowledged = true;
						}
					} 
					else {
						Common.HotShotUnacknowledged = false;
					}		
				} else {
					Common.HotShotUnacknowledged = false;
				}

				// Cleared even when the checks above were skipped, so the next call compares
				// lists.
				Common.FirstSync = false;

				//Delivery Details
				parsedNodes = doc.getElementsByTagName("HSD");
				// HSD details are handled inside the count-matched branch, so a mismatched HSCount
				// skips details too.
				totalItems = parsedNodes.getLength();
				
				for (int i = 0; i < totalItems; i++) {
					try {				
						item = parsedNodes.item(i);
						HotShotDetailID = Integer.parseInt(item.getTextContent());	
						
						if (item.hasAttributes()) {
							Element eElement = (Element) item;					
							
							String DetailHotShotID = eElement.getAttribute("HotShotID");
							
							//make sure we are not already overwritting any completed deliveries with new data
							if (RouteUpdateDeliveries.contains(DetailHotShotID) 
									|| DeliveriesWithCompletionDates.contains(DetailHotShotID)) {
								continue;
							}																		
							
							String ProductID = eElement.getAttribute("ProductID");
							String Quantity = eElement.getAttribute("Quantity");
							String ChargeTax = eElement.getAttribute("ChargeTax");
							String Comment2 = eElement.getAttribute("Comment");
							String UnitPrice = eElement.getAttribute("UnitPrice");
							String MerchandiseAmt2 = eElement.getAttribute("MerchandiseAmt");
							String TaxAmt2 = eElement.getAttribute("TaxAmt");
							String SaleTypeID = eElement.getAttribute("SaleTypeID");
																							
						    try {
						    	ContentValues values = new ContentValues();
								values.put("HotShotDetailID", HotShotDetailID);
								values.put("HotShotID", DetailHotShotID);
								values.put("ProductID", ProductID);
								values.put("Quantity", Quantity);
								values.put("ChargeTax", ChargeTax);
								values.put("Comment", Comment2);
								values.put("UnitPrice", UnitPrice);
								values.put("MerchandiseAmt", MerchandiseAmt2);
								values.put("TaxAmt", TaxAmt2);
								values.put("SaleTypeID", SaleTypeID);
								values.put("RouteUpdate", 0);
								
								long HotShotDetailRowID = db.insert("HotShotDetails", null, values);
								
								refreshDeliveries = true;
								
								if (HotShotDetailRowID == -1) {
								    ErrorLog.LogError("The HotShotDetailID " + String.valueOf(HotShotDetailID) + " For HotShotID " + DetailHotShotID + " Failed the Insert Operation!", "Common.UploadAllPendingData - Inserting HotShotDetails", false);
							    }
						    } catch (Exception ex) {
								if (Common.LogPartialSyncs) {
								    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Inserting HotShotDetailID", ex.getMessage());
								}
								Common.SyncErrorMessage = "Updating DeliveryDetails: " + ex.toString();
							    ErrorLog.LogError(ex, "Common.UploadAllPendingData - ERROR Inserting HotShotDetailID " + String.valueOf(HotShotDetailID) + " For HotShotID " + DetailHotShotID, false);
							}
						}
					} catch (Exception ex) {
						if (Common.LogPartialSyncs) {
						    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update DeliveryDetails", ex.getMessage());
						}
						Common.SyncErrorMessage = "Updating Delivery Details: " + ex.toString();
						ErrorLog.LogError(ex, "Common.UploadAllPendingData - ERROR Looping Through HotShotDetails!", false);
					}
				}

		    } else {
		    	// Reached only when the HS count and HSCount disagree; the mismatch is logged and
		    	// the local delivery tables are left untouched.
		    	if (expectedDeliveryCount != -1 || totalItems != 0) {
				    ErrorLog.LogError("Mismatch Between the server's downloaded delivery count and the actual count of Deliveries.\nDelivery Count from Server = " 
			                          + String.valueOf(expectedDeliveryCount) + "\nActual Delivery Count = " + String.valueOf(totalItems), "Common.UploadAllPendingData syncing Delivery List", false);
		    	}
		    }
		}
	}
	
	/**
	 * Clears RouteUpdate on HotShots the server accepted, keyed by the numeric ID in each Delivery
	 * element.
	 */
	void DeliveryUpdates() {
		Node item;
		String HotShotID;
		
		NodeList parsedNodes = doc.getElementsByTagName("Delivery");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				item = parsedNodes.item(i);
				HotShotID = item.getTextContent();	
				
			    db.execSQL("update HotShots set RouteUpdate=0 where HotShotID=" + HotShotID);
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update HotShots", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Hot Shots: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on Equipment matched by the numeric Equip_ID in each element's text.
	 */
	void EquipmentUpdates() {
		Node item;
		String Equip_ID;
		
		NodeList parsedNodes = doc.getElementsByTagName("Equip");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				item = parsedNodes.item(i);
				Equip_ID = item.getTextContent();	
				
			    db.execSQL("update Equipment set RouteUpdate=0 where Equip_ID=" + Equip_ID);
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Equipment", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Equipment: " + ex.toString();
			}
		}
	}
	
	void EquipmentSpecUpdates() {
		Node item;
		String EquipSpec;
		
		NodeList parsedNodes = doc.getElementsByTagName("EquipSpec");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				item = parsedNodes.item(i);
				EquipSpec = item.getTextContent();	
				
			    // The key is rebuilt in SQL as Equip_ID-SpecDescID, so element text "14-3" matches
			    // Equip_ID 14 with SpecDescID 3.
			    db.execSQL("update EquipmentSpecs set RouteUpdate=0 where cast(Equip_ID as varchar) || '-' || cast(SpecDescID as varchar)='" + EquipSpec + "'");
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update EquipmentSpecs", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Equipment Specs: " + ex.toString();
			}
		}
	}
	
	void EquipmentLocationUpdates() {
		Node item;
		String EquipLoc;
		
		NodeList parsedNodes = doc.getElementsByTagName("EquipLoc");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				item = parsedNodes.item(i);
				EquipLoc = item.getTextContent();	
				
			    // Key rebuilt as Equip_ID-CustomerID-StartDate, with StartDate appended as stored.
			    db.execSQL("update EquipmentLocation set RouteUpdate=0 where cast(Equip_ID as varchar) || '-' || cast(CustomerID as varchar) || '-' || StartDate='" + EquipLoc + "'");
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update EquipmentLocations", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Equipment Locations: " + ex.toString();
			}
		}
	}
	
	void DeviceIDTruckInventoryUpdates() {
		Node item;
		String DLTI;
		
		NodeList parsedNodes = doc.getElementsByTagName("DLTI");
		int totalItems = parsedNodes.getLength();

		for (int i = 0; i < totalItems; i++) {
			try {				
				item = parsedNodes.item(i);
				DLTI = item.getTextContent();	
				
			    // Key rebuilt from five columns joined with '-'; the element text must repeat them
			    // in exactly that order and format to match.
			    db.execSQL("update DeviceLogTruckInventory set RouteUpdate=0 where cast(DeviceID as varchar) || '-' || cast(DeviceLogID as varchar) || '-' || cast(IsLogin as varchar) || '-' || cast(ProductID as varchar) || '-' || cast(LotID as varchar)='" + DLTI + "'");
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update DeviceID TruckInventory", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Equipment Locations: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on Reminders named by CustomerID|WhenCreated keys.
	 */
	void ReminderUpdates() {
		Node item;
		String ReminderKey;
		
		NodeList parsedNodes = doc.getElementsByTagName("Rem");
		int totalItems = parsedNodes.getLength();

		String[] KeyList;
		
		for (int i = 0; i < totalItems; i++) {
			try {				
				item = parsedNodes.item(i);
				ReminderKey = item.getTextContent();	
				
				// The pipe is escaped because split takes a regex, where a bare | matches the
				// empty string and would split between every character. Text without a pipe leaves
				// KeyList[1] missing, and the index error goes to the catch.
				KeyList = ReminderKey.split("\\|");
				
			    db.execSQL("update Reminders set RouteUpdate=0 where CustomerID=" + KeyList[0] + " and WhenCreated='" + KeyList[1] + "'"); 
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Reminders", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Reminders: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on Errors rows matched by their TimeDateStamp text.
	 */
	void ErrorUpdates() {
		Node item;
		String ErrorKey;
		
		NodeList parsedNodes = doc.getElementsByTagName("Err");
		int totalItems = parsedNodes.getLength();
		
		for (int i = 0; i < totalItems; i++) {
			try {				
				item = parsedNodes.item(i);
				ErrorKey = item.getTextContent();	
				
			    db.execSQL("update Errors set RouteUpdate=0 where TimeDateStamp='" + ErrorKey + "'"); 
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update Errors", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating Errors: " + ex.toString();
			}
		}
	}
	
	/**
	 * Clears RouteUpdate on all DeviceStatus rows, but only when the DS element names this
	 * device's Common.DeviceID; DS elements for other devices are ignored.
	 */
	void DeviceStatusUpdates() {
		Node item;
		String DeviceID;
		
		NodeList parsedNodes = doc.getElementsByTagName("DS");
		int totalItems = parsedNodes.getLength();
					
		for (int i = 0; i < totalItems; i++) {
			try {				
				item = parsedNodes.item(i);
				DeviceID = item.getTextContent();	
				
				if (Common.DeviceID.equals(DeviceID)) {
				    db.execSQL("update DeviceStatus set RouteUpdate=0"); 
				}
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In Update DeviceStatus", ex.getMessage());
				}
				Common.SyncErrorMessage = "Updating DeviceStatus: " + ex.toString();
			}
		}
	}
	
	/**
	 * Reads the same MS tag as MobileSettings but uses the element text as the setting name,
	 * clearing RouteUpdate on MobileSettingUpdates.
	 */
	void MobileSettingUpdates() {
		Node item;
		String SettingName;
		
		NodeList parsedNodes = doc.getElementsByTagName("MS");
		int totalItems = parsedNodes.getLength();
		
		for (int i = 0; i < totalItems; i++) {
			try {				
				item = parsedNodes.item(i);
				SettingName = item.getTextContent();	
				
			    db.execSQL("update MobileSettingUpdates set RouteUpdate=0 where settingName='" + SettingName + "'"); 
			} catch (Exception ex) {
				if (Common.LogPartialSyncs) {
				    Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In MobileSettingUpdates", ex.getMessage());
				}
				Common.SyncErrorMessage = "MobileSettingUpdates: " + ex.toString();
			}
		}
	}   
	
	/**
	 * A KILL element whose text is "true" in any case calls Common.KillThisDatabase and raises all
	 * three refresh flags; any other text is ignored.
	 */
	void KillCheck() {
		Node item;
		String DeviceID;
		
		NodeList parsedNodes = doc.getElementsByTagName("KILL");
		
		if (parsedNodes != null) {
			int totalItems = parsedNodes.getLength();			
		
			for (int i = 0; i < totalItems; i++) {
				try {				
					item = parsedNodes.item(i);
					DeviceID = item.getTextContent();	
					DeviceID = DeviceID.toUpperCase();
					
					if ("TRUE".equals(DeviceID)) {
						Common.KillThisDatabase();
						
						refreshCustomers = true;
						RefreshInventory = true;
						refreshDeliveries = true;
					}
				} catch (Exception ex) {
					if (Common.LogPartialSyncs) {
						Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In KillCheck",
								ex.getMessage());
					}
					Common.SyncErrorMessage = "Killing Database?: " + ex.toString();
				}
			}
		}
	}
	
	/**
	 * Runs only when Common.AlreadyLoggedIn. It reloads the customer list if refreshCustomers or
	 * Common.CustomerListReloadRequired is set, then passes the totals from Deliveries to the
	 * service notification.
	 */
	void NotifyServiceOfDeliveryUpdates() {
		try {
			if (Common.AlreadyLoggedIn) {
			    try {
			    	if (refreshCustomers || Common.CustomerListReloadRequired) {
					    // The worker thread only posts to the ddlCustomers view, whose queue runs
					    // ReloadCustomers on the UI thread.
					    new Thread(new Runnable() {
					        @Override
					        public void run() {
					            try {
					        	    Common.RMV.MainForm.ddlCustomers.post(new Runnable() {
					        	   	     @Override
					        	   	     public void run() {
					        	      	    Common.RMV.MainForm.ReloadCustomers();
					        	   	     }
					        	    });
					            } catch (Exception ex) {
									ErrorLog.LogError(ex, "RouteMobileService.showDeliveryNotification inside new runnable", Common.Debugging);
								}
					        }
					    }).start();
					}
			    	
					// Skipped when no service instance is attached, so the delivery totals go
					// unreported.
					if (Common.RMV.RMS != null) {
					    Common.RMV.RMS.showDeliveryNotification(totalNewDeliveries, totalDeliveries, deliveryListHasChanges);
					}
			    } catch (Exception ex) {
					if (Common.LogPartialSyncs) {
						Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In calling services show delivery notifications",
								ex.getMessage());
					}
					Common.SyncErrorMessage = "calling services show delivery notifications: " + ex.toString();
				}
			}
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "ProcessPartialSync.NotifyServiceOfDeliveryUpdates", Common.Debugging);
		}
	}
	
	/**
	 * Acts on the Common.UploadDatabaseToKCS flag raised by CommandsToDevice. It shows a toast and
	 * starts the upload from the UI thread.
	 */
	void CheckForUploadDatabaseToKCSCommand() {
		try {
			if (Common.UploadDatabaseToKCS) {
				Common.ToastOnMainForm("Database Upload Requested\n\nPlease Be Patient...", Toast.LENGTH_LONG);
				
				// an AsyncTask with a progress dialog is started on the UI thread, whose looper exists already
				Common.RMV.MainForm.runOnUiThread(new Runnable() {
					public void run() {
						Common.PerformUploadDatabaseToKCSAsync(Common.RMV.MainForm, Common.RMV.MainForm, false, false);
					}
				});
			}
		} catch (Exception ex) {
			if (Common.LogPartialSyncs) {
				Common.CreateRouteMobileLog(db, "Partial Sync Result Processing Error In calling UploadDatabaseToKCS from Command",
						ex.getMessage());
			}
			
			ErrorLog.LogError(ex, "Common: Calling UploadDatabaseToKCS from Command", true);
		}
	}
	
	/**
	 * Stores the pending total and, when it is non-zero, builds a per-table breakdown in
	 * Common.PendingUpdatesMap and Common.PendingUpdatesDisplay, then logs it. With a total of 0
	 * the map is replaced with an empty one.
	 */
	void GetCountOfPendingUpdates() {
		TotalPendingUpdates = CountOfPendingUpdates();
		
		Common.PendingUpdatesMap = new HashMap<String, String>();
		
		if (TotalPendingUpdates > 0) {
			// Plain union is enough here because each row carries a distinct Item name, and the
			// outer filter drops tables with no pending rows. GPSLog is counted by non-empty
			// InvoiceNo, and Invoices only when Printed=1.
			String PendingUpdatesQuery = "Select * from ("
					 + "select 'DeviceLog' as Item, count(*) as PendingUpdates from DeviceLog where RouteUpdate=1 " 
					 + " union select 'Equipment' as Item, count(*) from Equipment where RouteUpdate=1 "
					 + " union select 'EquipmentLocation' as Item, count(*) from EquipmentLocation where RouteUpdate=1 "
					 + " union select 'EquipmentSpecs' as Item, count(*) from EquipmentSpecs where RouteUpdate=1 "
					 + " union Select 'GPSLog' as Item, count(*) from GPSLog where InvoiceNo<>'' "
					 + " union select 'InventoryTransactions' as Item, count(*) from InventoryTransactions where RouteUpdate=1 " 
					 + " union select 'Invoices' as Item, count(*) from Invoices where RouteUpdate=1 and Printed=1 "
					 + " union select 'ParLevels' as Item, count(*) from ParLevels where RouteUpdate=1 "
					 + " union select 'TruckLogs' as Item, count(*) from TruckLogs where RouteUpdate=1 " 
					 + " union select 'HotShots' as Item, count(*) from HotShots where RouteUpdate=1  "
					 + " union select 'Reminders' as Item, count(*) from Reminders where RouteUpdate=1 " 
					 + " union select 'HotShotsSync' as Item, count(*) from HotShotsSync where RouteUpdate=1 "
					 + " union select 'PrePay' as Item, count(*) from PrePay where RouteUpdate=1 " 
					 + " union select 'CustomerAddresses' as Item, count(*) from CustomerAddresses where RouteUpdate=1  "
					 + " union select 'DEXResults' as Item, count(*) from DEXResults where RouteUpdate=1 "
					 + " union select 'DEXAdjustments' as Item, count(*) from DEXAdjustments where RouteUpdate=1 "
					 + " union select 'InvoiceImageResults' as Item, count(*) from InvoiceImages where RouteUpdate=1 "
					 + " union select 'Attachments' as Item, count(*) from Attachments where RouteUpdate=1 "
					 + " union select 'MobileSettings' as Item, count(*) from MobileSettingUpdates where RouteUpdate=1 "
					 + ")a where PendingUpdates>0";
									
					 Cursor cur = db.rawQuery(PendingUpdatesQuery, null);
					 StringBuilder displayMessage = new StringBuilder();
					 String item;
					 int cnt;
					 
					 while (cur.moveToNext()) {
						 item = cur.getString(0);
						 cnt = cur.getInt(1);
						 
					    // Produces one line per table, for example "HotShots: 2", in the same text
					    // that goes to both logs.
					    displayMessage.append(item + ": " + cnt + "\n");
					    
						Common.PendingUpdatesMap.put(item, String.valueOf(cnt));
					 }
					 
					 cur.close();

					 Common.PendingUpdatesDisplay = displayMessage.toString();
					 
					 Common.CreateRouteMobileLog(db, "Pending Updates which will prevent Full Sync:", displayMessage.toString());
					 
					 ErrorLog.LogError("Pending Updates which will prevent Full Sync:", displayMessage.toString(), true);
		}
	}
	
	/**
	 * Sums the pending-row counts across the same tables and conditions as the breakdown query.
	 */
	int CountOfPendingUpdates() {
		// union all is required: with plain union, tables with equal counts collapse into one row.
		// Two tables each holding 3 pending rows would then sum to 3 instead of 6.
		String PendingUpdatesQuery = "select count(*) as PendingUpdates from DeviceLog where RouteUpdate=1 " 
				 + " union all select count(*) from Equipment where RouteUpdate=1 "
				 + " union all select count(*) from EquipmentLocation where RouteUpdate=1 "
				 + " union all select count(*) from EquipmentSpecs where RouteUpdate=1 "
				 + " union all Select count(*) from GPSLog where InvoiceNo<>'' "  
				 + " union all select count(*) from InventoryTransactions where RouteUpdate=1 " 
				 + " union all select count(*) from Invoices where RouteUpdate=1 and Printed=1 " 
				 + " union all select count(*) from ParLevels where RouteUpdate=1 "
				 + " union all select count(*) from TruckLogs where RouteUpdate=1 " 
				 + " union all select count(*) from HotShots where RouteUpdate=1  "
				 + " union all select count(*) from Reminders where RouteUpdate=1 " 
				 + " union all select count(*) from HotShotsSync where RouteUpdate=1 "
				 + " union all select count(*) from PrePay where RouteUpdate=1 " 
				 + " union all select count(*) from CustomerAddresses where RouteUpdate=1  "
				 + " union all select count(*) from DEXResults where RouteUpdate=1 "
				 + " union all select count(*) from DEXAdjustments where RouteUpdate=1 "
				 + " union all select count(*) from InvoiceImages where RouteUpdate=1 "
				 + " union all select count(*) from Attachments where RouteUpdate=1 "
				 + " union all select count(*) from MobileSettingUpdates where RouteUpdate=1 ";
								
				 Cursor cur = db.rawQuery(PendingUpdatesQuery, null);
				 int cnt = 0;
				 
				 while (cur.moveToNext()) {
					 cnt = cnt + cur.getInt(0);
				 }
				 
				 cur.close();

				 return cnt;
	}
	
}
