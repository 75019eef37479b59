package com.zenlatec.classes;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import com.zenlatec.R;
import java.util.Arrays;
import java.util.List;

/**
 * Application subclass whose static fields hold shared settings; they stay null until something
 * assigns them, and the methods below read them.
 */
public class Common extends Application {
	public static String CustomerTermsThatCharge;
	public static List<String> RouteMobileRequiredNotesListItems;
	public static boolean Debugging = false;
	
	/**
	 * The int codes are set by hand and differ from ordinal(): POD is -1, and NONE is 0 in every
	 * enum. Convert with toInt(), never ordinal().
	 */
	public enum PictureType {
		NONE("NONE",0),
		POD("POD",-1),
		Customer("Customer",1),
		Equipment("Equipment",2),
		Product("Product",3);
		
		private String stringValue;
		private int intValue;
		private PictureType(String toString, int value) {
			stringValue = toString;
			intValue = value;
		}
		
		@Override
		public String toString() {
			return stringValue;
		}
		
		public int toInt() {
			return intValue;
		}
	}
	

	
	public enum ProcessStatus {
		NONE("NONE",0),
		Attempted("Attempted",1),
		Success("Success",2),
		Failure("Failure",3),
		Cancelled("Cancelled",4);
		
		private String stringValue;
		private int intValue;
		private ProcessStatus(String toString, int value) {
			stringValue = toString;
			intValue = value;
		}
		
		@Override
		public String toString() {
			return stringValue;
		}
		
		public int toInt() {
			return intValue;
		}
	}
	
	/**
	 * Printer codes have gaps (0, 2, 3, 4, 6, 9, 11...), so a code cannot be used as an array
	 * index.
	 */
	public enum Printers {
		NONE("NONE",0),
		DPP250("DPP250",2),
		DPP350("DPP350",3),
		DPP450("DPP450",4),
		STAR("STAR",6),
		WOOSIM("WOOSIM",9),
		AZT("AZT",11),
		WPP250("WPP250",12),
		WPP350("WPP350",13),
		WPP450("WPP450",14);
		
		private String stringValue;
		private int intValue;
		private Printers(String toString, int value) {
			stringValue = toString;
			intValue = value;
		}
		
		@Override
		public String toString() {
			return stringValue;
		}
		
		public int toInt() {
			return intValue;
		}
	}
	
	public enum AdminNotificationTypes {
		NONE("NONE",0),
		Misc("Misc",1),
		InvoiceReprint("InvoiceReprint",2),
		InvoiceGPS("InvoiceGPS",3),
		GPSTurnedOff("GPSTurnedOff",4);
		
		private String stringValue;
		private int intValue;
		private AdminNotificationTypes(String toString, int value) {
			stringValue = toString;
			intValue = value;
		}
		
		@Override
		public String toString() {
			return stringValue;
		}
		
		public int toInt() {
			return intValue;
		}
	}
	
	public enum WebServiceCallTypes {
		NONE("NONE",0),
		DownloadDatabase("DownloadDatabase",1),
		SyncUploadData("SyncUploadData",2),
		AssignScreenSize("AssignScreenSize",3),
		CheckIfUploadedItemExists("CheckIfUploadedItemExists",4),
		CheckUseFullSyncCompression("CheckUseFullSyncCompression",5),
	    DisableTruckLoadSystemForDevice("DisableTruckLoadSystemForDevice",6),
	    DownloadDebugDatabase("DownloadDebugDatabase",7),
	    GetRouteMobileUpdateVersion("GetRouteMobileUpdateVersion",8),
	    GetSyncServerURLs("GetSyncServerURLs",9),
	    GetTimeout("GetTimeout",10),
	    IsSyncServerAvailable("IsSyncServerAvailable",11),
	    IsUpdateAvailable("IsUpdateAvailable",12),
	    LogError("LogError",13),
	    TransferDelivery("TransferDelivery",14),
	    UploadDeviceProperties("UploadDeviceProperties",15),
	    UploadRouteMobileDatabase("UploadRouteMobileDatabase",16),
	    LogDeviceStartup("LogDeviceStartup",17),
	    LogDeviceShutdown("LogDeviceShutdown",18),
	    Configuration("Configuration",19),
	    DownloadAndInstallVersatileDEX("DownloadAndInstallVersatileDEX",20),
	    DownloadAndInstallScreenConnect("DownloadAndInstallScreenConnect",21),
	    RefreshSyncServerURLs("RefreshSyncServerURLs",22),
	    DownloadLatestAndInstall("DownloadLatestAndInstall",23),
		DownloadLatestManualInstall("DownloadLatestManualInstall",24),
		EscapeTruckLoad("EscapeTruckLoad",25),
		UploadLogoutData("UploadLogoutData",26),
		GetRICCustomerIDListByRMID("GetRICCustomerIDListByRMID",27),
		GetRICQuickValuesByRMIDCustomerIDForRouteMobile("GetRICQuickValuesByRMIDCustomerIDForRouteMobile",28);

		private String stringValue;
		private int intValue;
		private WebServiceCallTypes(String toString, int value) {
			stringValue = toString;
			intValue = value;
		}
		
		@Override
		public String toString() {
			return stringValue;
		}
		
		public int toInt() {
			return intValue;
		}
	}
	
	// Intentionally does nothing.
    public static void RequestUserToIgnoreBatteryOptimizations(Context context) {
    }
	
	/**
	 * With CheckForStringOnly set, every list entry is removed from invoice.Notes and the result
	 * is written back to the invoice even when no dialog appears. A null list or null notes is
	 * caught and logged, and an empty list does nothing.
	 */
	public static void LaunchRouteMobileRequiredNotesList(Context context, Invoice invoice, boolean CheckForStringOnly,
		DialogInterface.OnClickListener onClickListener) {
		try {
			if (RouteMobileRequiredNotesListItems.size()>0) {
				if (CheckForStringOnly) {
					String invoiceNotes = invoice.Notes;
					for(String row : RouteMobileRequiredNotesListItems) {
						invoiceNotes = invoiceNotes.replace(row, "").trim();
					}
					invoice.Notes = invoiceNotes;
				}
				
				if (!IsRequiredRouteMobileNoteAssigned(invoice.Notes)) {
					// toArray() gives Object[]; the copy converts it to the String[] that setItems
					// needs.
					ShowListAlert(context, "Selection Required", R.drawable.note,
						Arrays.copyOf(RouteMobileRequiredNotesListItems.toArray(), 
							RouteMobileRequiredNotesListItems.toArray().length, String[].class),
							onClickListener);
				}
			}
		} catch (Exception ex) {
		    ErrorLog.LogError(ex, "Common: LaunchRouteMobileRequiredNotesList", false);
		}
	}
	
	/**
	 * CustomerTermsThatCharge is a comma-separated list of IDs, and each entry is trimmed and
	 * compared as a whole. For "3, 7,12", ID 7 matches but 1 does not match "12". A null list is
	 * logged and gives false.
	 */
	public static boolean IsPaymentMthdIDCharge(int PaymentMstID)
	{
		boolean result = false;
		try {
			String mstID = String.valueOf(PaymentMstID);
			String[] arry = CustomerTermsThatCharge.split(",");
			for(String arr : arry) {
				if (arr.trim().equals(mstID)) {
					return true;
				}
			}
		} catch (Exception ex) {
		    ErrorLog.LogError(ex, "Common.IsPaymentMthdIDCharge", Debugging);
		}
		return result;
	}
	
	public static void ShowListAlert(Context context, String strTitle, int icon, String[] items,
		DialogInterface.OnClickListener onClickListener) {
		try {
			AlertDialog.Builder alertBox = new AlertDialog.Builder(context);
			
			alertBox.setTitle(strTitle);
			// Resource IDs of zero or below mean no icon.
			if (icon > 0) {
				alertBox.setIcon(icon);
			}
			
			alertBox.setItems(items, onClickListener);
			
			// Back, and touches outside the dialog, cannot dismiss it, so the user has to choose
			// an item.
			alertBox.setCancelable(false);
			
			AlertDialog modal = alertBox.create();
			modal.setCanceledOnTouchOutside(false);
			
			modal.show();
		} catch (Exception IgnoredAndLogged) {
            ErrorLog.LogError(IgnoredAndLogged, "Common.ShowListAlert", Debugging);
        }
	}
	
	public interface SelectItemCallback {
	    void onItemSelected(String item);
	    void onCancel();
	}
	
	public static boolean CalculateIfChargeTaxCheckboxShouldBeChecked(Customer customer, int terms) {
		return false;
	}
	
	/**
	 * Any nonzero value, negative included, is true.
	 */
	public static boolean CBool(int boolVal) {
		return boolVal != 0;
	}
	
	/**
	 * For folder "Photos" this gives <external storage>/Download/RouteMobile/Photos. A blank
	 * folder leaves no trailing slash, and a null folder throws. Both branches build the same
	 * string, because File.toString() returns getPath().
	 */
	public static String GetStoragePath(String folder, boolean IsNotKITCAT) {		
		if (folder.trim().length() > 0) {
			folder = "/" + folder.trim();
		}
		
		if (IsNotKITCAT) {
			return Environment.getExternalStorageDirectory().getPath() + "/" + 
				Environment.DIRECTORY_DOWNLOADS + "/RouteMobile" + folder.trim();
		} else {
			return Environment.getExternalStorageDirectory() + "/" + 
				Environment.DIRECTORY_DOWNLOADS + "/RouteMobile" + folder.trim();
		}
	}
}
