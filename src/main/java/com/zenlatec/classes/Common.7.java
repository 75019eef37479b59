package com.zenlatec.classes;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;
import android.widget.Toast;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Application subclass that holds app-wide static state and builds the XML sections for upload.
 * The statics must be set before the helpers that read them are called.
 */
public class Common extends Application {

	public static Context ApplicationContext;
	public static RouteMobileViews RMV;

	public static String RouteMobileBuildDate = "Apr 13 2024 10:30 AM";

	public static boolean RM_AlwaysUploadInvoices;

	public static String SelectedDriverID;
	public static String DeviceID;
	public static int CurrentDeviceLogID;
	public static boolean UploadRequired;

	/**
	 * Posts to MainForm's UI thread, so this may be called from a background thread. RMV and
	 * RMV.MainForm must already be set.
	 */
	public static void ShowDialogOnMainForm(final String Message, final String Title)
	{
		RMV.MainForm.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(Message, Title, ApplicationContext);
			}
		});
	}

	/**
	 * Duration is passed straight to Toast, so it should be Toast.LENGTH_SHORT or
	 * Toast.LENGTH_LONG.
	 */
	public static void ToastOnMainForm(final String Message, final int Duration)
	{
		RMV.MainForm.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(ApplicationContext, Message, Duration).show();
			}
		});
	}

	/**
	 * Any activity's runOnUiThread reaches the same main thread. The dialog itself is shown on
	 * thisActivity.
	 */
	public static void ShowDialogOnUI(final Activity thisActivity, final String Message, final String Title)
	{
		RMV.MainForm.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				showDialog(Message, Title, thisActivity);
			}
		});
	}

	/**
	 * The toast always uses LENGTH_LONG and runs through thisActivity, so it needs no MainForm.
	 */
	public static void ToastOnUI(final Activity thisActivity, final String Message)
	{
		thisActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(thisActivity, Message, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Returns null on any parse or configuration error, after printing or logging it. Callers must
	 * check for null.
	 */
	public static Document XMLfromString(String xml){

		Document doc = null;

		try {

			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();

			// Refuse external entities where the parser supports these features
			try {
				factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
				factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (ParserConfigurationException e) {
				// the platform parser does not offer these features
			}

			try {
				// The builder is created after the features are set, so it picks them up.
				DocumentBuilder db = factory.newDocumentBuilder();
				InputSource is = new InputSource();
				// A character stream is given, so the text is parsed as already-decoded
				// characters. Any encoding named in the XML declaration is not used to decode
				// bytes.
				is.setCharacterStream(new StringReader(xml));
				doc = db.parse(is);
			} catch (ParserConfigurationException e) {
				System.out.println("XML parse error: " + e.getMessage());
				return null;
			} catch (SAXException e) {
				System.out.println("Wrong XML file structure: " + e.getMessage());
				return null;
			} catch (IOException e) {
				System.out.println("I/O exeption: " + e.getMessage());
				return null;
			}
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Common: XMLFromString", true);
		}
		// return DOM
		return doc;
	}

	/**
	 * Writes one MISC element carrying the build date, whatever the database holds.
	 */
	private static void AssignMISC(SQLiteDatabase DB, XmlSerializer serializer) {

		try {
			serializer.startTag("", "MISC");

			serializer.attribute("", "BuildDateTime", RouteMobileBuildDate);

			serializer.endTag("", "MISC");

		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Common: AssignMISC", true);
		}
	}

	private static void AssignPendingTruckLoads(SQLiteDatabase DB, XmlSerializer serializer) {

		try {

			// Only rows flagged RouteUpdate=1 are sent. Nothing here resets that flag, so the same
			// rows go out again on the next call until the flag is cleared.
			String Query = "SELECT TruckLoadID, LoadedDateTime, ExecutedBy, Completed From TruckLoads Where RouteUpdate=1";
			Cursor c1 = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c1.moveToNext())
			{
				// The wrapper tag opens lazily on the first row, so an empty result writes no
				// wrapper at all. The close below is guarded by the same flag to keep the tags
				// balanced.
				if (boolNoRecords)
				{
					serializer.startTag("", "AllTruckLoads");
					boolNoRecords = false;
				}

				serializer.startTag("", "TruckLoad");
				serializer.attribute("", "TruckLoadID", c1.getString(0));

				serializer.attribute("", "LoadedDateTime", c1.getString(1));
				serializer.attribute("", "ExecutedBy", c1.getString(2));
				serializer.attribute("", "Completed", c1.getString(3));
				serializer.endTag("", "TruckLoad");

			}

			c1.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllTruckLoads");
			}

			// Details are selected by their own RouteUpdate flag, not by the headers above. A
			// detail can therefore be sent in a batch without its TruckLoad.
			Query = "SELECT TruckLoadDetailID, TruckLoadID, ProductID, LotID, QuantityAtLogout From TruckLoadDetails Where RouteUpdate=1";
			c1 = DB.rawQuery(Query, null);
			boolNoRecords = true;

			while (c1.moveToNext())
			{
				if (boolNoRecords)
				{
					serializer.startTag("", "AllTruckLoadDetails");
					boolNoRecords = false;
				}


				serializer.startTag("", "TruckLoadDetail");
				serializer.attribute("", "TruckLoadDetailID", c1.getString(0));
				serializer.attribute("", "TruckLoadID", c1.getString(1));
				serializer.attribute("", "ProductID", c1.getString(2));
				serializer.attribute("", "LotID", c1.getString(3));
				serializer.attribute("", "QuantityAtLogout", c1.getString(4));
				serializer.endTag("", "TruckLoadDetail");
			}

			c1.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllTruckLoadDetails");
			}
		}
		catch (Exception ex)
		{
			// Each Assign method logs and swallows its own exception, so the caller goes on to the
			// next section. A failure midway can leave a start tag written without its end tag.
			ErrorLog.LogError(ex, "Common: AssignPendingTruckLoads", true);
		}

	}

	private static void AssignPendingDeviceLogs(SQLiteDatabase DB, XmlSerializer serializer) {

		try {

			// ifnull makes these columns send "0" instead of null. The other columns are passed
			// through as stored.
			String Query = "SELECT DeviceID, ifnull(RepID,0) as RepID, ifnull(TruckNo,0) as TruckNo, ifnull(StartMileage,0) as StartMileage, ifnull(EndMileage,0) as EndMileage, StartDateTime, EndDateTime, DeviceLogID, StartInvoiceNo, EndInvoiceNo, TotalNoInvoices, TotalSales, TotalCash, ifnull(LocationID,0) as LocationID, TruckLoadID FROM DeviceLog Where RouteUpdate=1";

			Cursor c2 = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c2.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllDeviceLogs");
					boolNoRecords=false;
				}

				serializer.startTag("", "DeviceLog");
				serializer.attribute("", "DeviceID", c2.getString(0));
				serializer.attribute("", "RepID", c2.getString(1));
				serializer.attribute("", "TruckNo", c2.getString(2));
				serializer.attribute("", "StartMileage", c2.getString(3));
				serializer.attribute("", "EndMileage", c2.getString(4));
				serializer.attribute("", "StartDateTime", c2.getString(5));
				serializer.attribute("", "EndDateTime", c2.getString(6));
				serializer.attribute("", "DeviceLogID", c2.getString(7));
				serializer.attribute("", "StartInvoiceNo", c2.getString(8));
				serializer.attribute("", "EndInvoiceNo", c2.getString(9));
				serializer.attribute("", "TotalNoInvoices", c2.getString(10));
				serializer.attribute("", "TotalSales", c2.getString(11));
				serializer.attribute("", "TotalCash", c2.getString(12));
				serializer.attribute("", "LocationID", c2.getString(13));
				serializer.attribute("", "TruckLoadID", c2.getString(14));
				serializer.endTag("", "DeviceLog");

			}

			c2.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllDeviceLogs");
			}

		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Common: AssignPendingDeviceLogs", true);
		}

	}

	/**
	 * Writes AllInvoices, each invoice with its details and signature, followed by the Devices
	 * element. When bPrintedOnlyFlag is false, only invoices already printed are sent.
	 */
	private static void AssignPendingInvoices(SQLiteDatabase DB, XmlSerializer serializer, boolean bPrintedOnlyFlag)
	{

		String Query;

		try {

			// RM_AlwaysUploadInvoices overrides the caller. A true flag drops the i.Printed=1
			// filter, so every pending invoice is sent, including unprinted ones.
			if (RM_AlwaysUploadInvoices)
			{
				bPrintedOnlyFlag = true;
			}

			if (bPrintedOnlyFlag)
			{
				Query = "SELECT i.DeviceID,i.InvoiceNo,i.CustomerID,i.InvoiceDate,i.MerchandiseAmt,i.TaxAmt,i.Shipping,i.InvoiceTotal,i.PaidOnSite,i.UnpaidBalance,i.RepID,i.LastModifiedByID,i.LastModifiedDate,i.Notes,i.Printed,i.DeviceLogID,i.LastInvoiceDetailID,i.CustRefNo,i.Shipped,i.PaymentTypeID,i.CheckNoApprovalCode,i.Comments, ifnull(ei.EmailAddress,'') as EmailAddress, ifnull(hs.PaymentID,0) as PaymentID, ifnull(hs.CreditCardID,0) as CreditCardID, ifnull(pm.PaymentMthdDesc,'') as PaymentMthdDesc FROM Invoices i left outer join HotShots hs on i.InvoiceNo=hs.InvoiceNo left outer join EmailInvoices ei on ei.InvoiceNo=i.InvoiceNo left outer join Customer c on i.CustomerID=c.Customerid left outer join PaymentMthd pm on c.PaymentMthdid=pm.PaymentMthdid where i.RouteUpdate=1";
			}
			else
			{
				Query = "SELECT i.DeviceID,i.InvoiceNo,i.CustomerID,i.InvoiceDate,i.MerchandiseAmt,i.TaxAmt,i.Shipping,i.InvoiceTotal,i.PaidOnSite,i.UnpaidBalance,i.RepID,i.LastModifiedByID,i.LastModifiedDate,i.Notes,i.Printed,i.DeviceLogID,i.LastInvoiceDetailID,i.CustRefNo,i.Shipped,i.PaymentTypeID,i.CheckNoApprovalCode,i.Comments, ifnull(ei.EmailAddress,'') as EmailAddress, ifnull(hs.PaymentID,0) as PaymentID, ifnull(hs.CreditCardID,0) as CreditCardID, ifnull(pm.PaymentMthdDesc,'') as PaymentMthdDesc FROM Invoices i left outer join HotShots hs on i.InvoiceNo=hs.InvoiceNo left outer join EmailInvoices ei on ei.InvoiceNo=i.InvoiceNo left outer join Customer c on i.CustomerID=c.Customerid left outer join PaymentMthd pm on c.PaymentMthdid=pm.PaymentMthdid where i.RouteUpdate=1 and i.Printed=1";
			}

			Cursor c3 = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c3.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllInvoices");
					boolNoRecords=false;
				}

				//note that this sets the upload required flag for the sync operation
				UploadRequired = true;

				String InvoiceNo = c3.getString(1);

				serializer.startTag("", "Invoice");
				serializer.attribute("", "DeviceID", c3.getString(0));
				serializer.attribute("", "InvoiceNo", c3.getString(1));
				serializer.attribute("", "CustomerID", c3.getString(2));
				serializer.attribute("", "InvoiceDate", c3.getString(3));
				serializer.attribute("", "MerchandiseAmt", c3.getString(4));
				serializer.attribute("", "TaxAmt", c3.getString(5));
				serializer.attribute("", "Shipping", c3.getString(6));
				serializer.attribute("", "InvoiceTotal", c3.getString(7));
				serializer.attribute("", "PaidOnSite", c3.getString(8));
				serializer.attribute("", "UnpaidBalance", c3.getString(9));
				serializer.attribute("", "RepID", c3.getString(10));
				serializer.attribute("", "LastModifiedByID", c3.getString(11));
				serializer.attribute("", "LastModifiedDate", c3.getString(12));
				serializer.attribute("", "Notes", c3.getString(13));

				if (bPrintedOnlyFlag)
				{
					// In the flag-true mode every invoice is reported as printed, whatever is
					// stored. This matches the local update further down, which marks this
					// device's unprinted invoices as printed.
					serializer.attribute("", "Printed", "1");
				}
				else
				{
					serializer.attribute("", "Printed", c3.getString(14));
				}

				serializer.attribute("", "DeviceLogID", c3.getString(15));
				serializer.attribute("", "LastInvoiceDetailID", c3.getString(16));
				serializer.attribute("", "CustRefNo", c3.getString(17));
				serializer.attribute("", "Shipped", c3.getString(18));
				serializer.attribute("", "PaymentTypeID", c3.getString(19));
				serializer.attribute("", "CheckNoApprovalCode", c3.getString(20));
				serializer.attribute("", "Comments", c3.getString(21));
				serializer.attribute("", "EmailInvoiceTo", c3.getString(22));
				serializer.attribute("", "PaymentID", c3.getString(23));
				serializer.attribute("", "CreditCardID", c3.getString(24));
				// Transfer is derived from the customer's payment method text, compared without
				// regard to case. For example, "Transfer" becomes "TRANSFER" and gives "1". A
				// missing method becomes '' through ifnull and gives "0".
				if ("TRANSFER".equals(c3.getString(25).toUpperCase()))
				{
					serializer.attribute("", "Transfer", "1");
				}
				else
				{
					serializer.attribute("", "Transfer", "0");
				}

				// Details is emitted even when the invoice has no detail rows, unlike the All*
				// wrappers.
				serializer.startTag("", "Details");

				// The detail cursor is opened while c3 is still open. One query runs per invoice,
				// bound by InvoiceNo as a parameter.
				Cursor c4 = DB.rawQuery("SELECT InvoiceNo,ProductID,Quantity,TaxAmt,Each,LineTotal,LastModifiedByID,LastModifiedDate,InvoiceDetailID,DeviceLogID,LotID,ChargeTax,Credit,SaleTypeID FROM InvoiceDetails where InvoiceNo=?", new String[] { String.valueOf(InvoiceNo) });

				while (c4.moveToNext())
				{

					serializer.startTag("", "Detail");
					serializer.attribute("", "InvoiceNo", c4.getString(0));
					serializer.attribute("", "ProductID", c4.getString(1));
					serializer.attribute("", "Quantity", c4.getString(2));
					serializer.attribute("", "TaxAmt", c4.getString(3));
					serializer.attribute("", "Each", c4.getString(4));
					serializer.attribute("", "LineTotal", c4.getString(5));
					serializer.attribute("", "LastModifiedByID", c4.getString(6));
					serializer.attribute("", "LastModifiedDate", c4.getString(7));
					serializer.attribute("", "InvoiceDetailID", c4.getString(8));
					serializer.attribute("", "DeviceLogID", c4.getString(9));
					serializer.attribute("", "LotID", c4.getString(10));
					serializer.attribute("", "ChargeTax", c4.getString(11));
					serializer.attribute("", "Credit", c4.getString(12));
					serializer.attribute("", "SaleTypeID", c4.getString(13));
					serializer.endTag("", "Detail");

				}

				c4.close();

				serializer.endTag("", "Details");


				// Sig is emitted for every invoice. With no InvoiceSigs row it stays an empty
				// element, and the receiver must accept that.
				serializer.startTag("", "Sig");

				c4 = DB.rawQuery("SELECT InvoiceNo,SignatureImage, EZSign, DateTimeStamp FROM InvoiceSigs where InvoiceNo=?", new String[] { String.valueOf(InvoiceNo) });

				while (c4.moveToNext()) {

					byte[] ImageByteArray = c4.getBlob(1);
					// Base64.DEFAULT inserts line breaks into long output, so the attribute value
					// carries newlines. The receiver must decode with that in mind.
					String ImageInBase64 = Base64.encodeToString(ImageByteArray, Base64.DEFAULT);

					serializer.attribute("", "InvoiceNo", c4.getString(0));
					serializer.attribute("", "SignatureImage", ImageInBase64);
					serializer.attribute("", "EZSign", c4.getString(2));
					serializer.attribute("", "DateTimeStamp", c4.getString(3));

				}

				c4.close();


				serializer.endTag("", "Sig");
				serializer.endTag("", "Invoice");

			}

			c3.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllInvoices");
			}

			// Devices is written on every call, even with no pending invoices. Its attributes
			// appear only when a Devices row matches DeviceID.
			serializer.startTag("", "Devices");

			Query = "SELECT LastInvoiceNo FROM Devices where DeviceID=" + DeviceID;

			Cursor c = DB.rawQuery(Query, null);

			while (c.moveToNext()) {

				serializer.attribute("", "LastInvoiceNo", c.getString(0));
				serializer.attribute("", "LastDeviceLogID", String.valueOf(CurrentDeviceLogID));
				// String.valueOf turns a null SelectedDriverID into the text "null".
				serializer.attribute("", "LoggedInAs", String.valueOf(SelectedDriverID));
			}

			c.close();

			serializer.endTag("", "Devices");

			// This runs only after all invoices and the Devices element are written, and only in
			// the flag-true mode. An exception earlier in the method skips it, so those invoices
			// stay unprinted locally.
			if (bPrintedOnlyFlag)
			{
				Query = "update invoices set printed = 1 where printed=0 and deviceid=" + DeviceID;
				DB.execSQL(Query);
			}

		}
		catch (Exception ex) {
			ErrorLog.LogError(ex, "Common: AssignPendingInvoices", true);
		}


	}

	/**
	 * Sends pending DEX rows. A null InvoiceStatus is sent as '0'.
	 */
	private static void AssignPendingDEXResults(SQLiteDatabase DB, XmlSerializer serializer) {

		try {

			String Query = "SELECT InvoiceNo, DEXRequired, DEXAttempted, DEXInput, DEXCancelled, DEXSuccessful, DEXFailed, DEXDateTime, ifnull(InvoiceStatus,'0') as InvoiceStatus, Status, LicenseStatus, LicenseDaysRemaining, CommStatus, DEXResults, DEXActivity, RouteUpdate FROM DEXResults Where RouteUpdate=1";

			Cursor c3 = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c3.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllDEX");
					boolNoRecords = false;
				}

				serializer.startTag("", "DEX");
				serializer.attribute("", "InvoiceNo", c3.getString(0));
				serializer.attribute("", "DEXRequired", c3.getString(1));
				serializer.attribute("", "DEXAttempted", c3.getString(2));
				serializer.attribute("", "DEXInput", c3.getString(3));
				serializer.attribute("", "DEXCancelled", c3.getString(4));
				serializer.attribute("", "DEXSuccessful", c3.getString(5));

				serializer.attribute("", "DEXFailed", c3.getString(6));
				serializer.attribute("", "DEXDateTime", c3.getString(7));
				serializer.attribute("", "InvoiceStatus", c3.getString(8));
				serializer.attribute("", "Status", c3.getString(9));
				serializer.attribute("", "LicenseStatus", c3.getString(10));
				serializer.attribute("", "LicenseDaysRemaining", c3.getString(11));
				serializer.attribute("", "CommStatus", c3.getString(12));
				serializer.attribute("", "DEXResults", c3.getString(13));
				serializer.attribute("", "DEXActivity", c3.getString(14));

				serializer.endTag("", "DEX");

			}

			c3.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllDEX");
			}

		}
		catch (Exception ex) {

			ErrorLog.LogError(ex, "Common: AssignPendingDEXResults", true);
		}


	}

	/**
	 * Each image blob is sent as Base64 inside an II element.
	 */
	private static void AssignPendingInvoiceImages(SQLiteDatabase DB, XmlSerializer serializer)
	{
		try {

			String Query = "SELECT InvoiceNo,CustomerID,InvoiceImage,UserID,AttachedDateTime FROM InvoiceImages where RouteUpdate=1";
			Cursor c = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllInvoiceImages");
					boolNoRecords = false;
				}

				byte[] ImageByteArray = c.getBlob(2);
				String ImageInBase64 = Base64.encodeToString(ImageByteArray, Base64.DEFAULT);

				serializer.startTag("", "II");
				serializer.attribute("", "InvoiceNo", c.getString(0));
				serializer.attribute("", "CustomerID", c.getString(1));
				serializer.attribute("", "InvoiceImage", ImageInBase64);
				serializer.attribute("", "UserID", c.getString(3));
				serializer.attribute("", "AttachedDateTime", c.getString(4));
				serializer.endTag("", "II");


			}

			c.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllInvoiceImages");
			}

		}
		catch (Exception ex) {

			ErrorLog.LogError(ex, "Common: AssignPendingInvoiceImageResults", true);
		}

	}

	/**
	 * Each attachment blob is sent as Base64 inside an ATT element.
	 */
	private static void AssignPendingAttachments(SQLiteDatabase DB, XmlSerializer serializer)
	{

		try {

			String Query = "SELECT AttachmentTypeID,ID,AttachmentName,Description,Attachment,Extension,AttachedBy,AttachedDateTime FROM Attachments where RouteUpdate=1";
			Cursor c = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;
			while (c.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllAttachments");
					boolNoRecords = false;
				}

				byte[] ImageByteArray = c.getBlob(4);
				String ImageInBase64 = Base64.encodeToString(ImageByteArray, Base64.DEFAULT);

				serializer.startTag("", "ATT");
				serializer.attribute("", "AttachmentTypeID", c.getString(0));
				serializer.attribute("", "ID", c.getString(1));
				serializer.attribute("", "AttachmentName", c.getString(2));
				serializer.attribute("", "Description", c.getString(3));
				serializer.attribute("", "Attachment", ImageInBase64);
				serializer.attribute("", "Extension", c.getString(5));
				serializer.attribute("", "AttachedBy", c.getString(6));
				serializer.attribute("", "AttachedDateTime", c.getString(7));
				serializer.endTag("", "ATT");

			}

			c.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllAttachments");
			}

		}
		catch (Exception ex)
		{

			ErrorLog.LogError(ex, "Common: AssignPendingAttachmentResults", true);
		}


	}

	private static void AssignPendingGPSLog(SQLiteDatabase DB, XmlSerializer serializer)
	{

		try {

			// All GPSLog rows are uploaded on every sync
			String Query = "SELECT DeviceID, GPSTimeStamp, ifnull(InvoiceNo,'') as InvoiceNo, ifnull(Latitude,0) as Latitude, ifnull(Longitude,0) as Longitude, ifnull(Accuracy,0) as Accuracy, ifnull(Bearing,0) as Bearing, ifnull(Speed,0) as Speed FROM GPSLog";
			Cursor c3 = DB.rawQuery(Query, null);
			boolean boolNoRecords = true;

			while (c3.moveToNext()) {

				if (boolNoRecords)
				{
					serializer.startTag("", "AllGPS");
					boolNoRecords = false;
				}

				// Any GPS row marks the sync as needing an upload. Because the query has no
				// RouteUpdate filter, this holds whenever GPSLog is not empty.
				UploadRequired = true;

				serializer.startTag("", "GPS");
				serializer.attribute("", "DeviceID", c3.getString(0));
				serializer.attribute("", "GPSTimeStamp", c3.getString(1));
				serializer.attribute("", "InvoiceNo", c3.getString(2));
				// getDouble gives a decimal text, and a null coordinate becomes 0 through ifnull.
				// For example, Double.toString(0) yields "0.0".
				serializer.attribute("", "Latitude", Double.toString(c3.getDouble(3)));
				serializer.attribute("", "Longitude", Double.toString(c3.getDouble(4)));
				serializer.attribute("", "Accuracy", c3.getString(5));
				serializer.attribute("", "Bearing", c3.getString(6));
				serializer.attribute("", "Speed", c3.getString(7));
				serializer.endTag("", "GPS");

			}

			c3.close();

			if (!boolNoRecords) {
				serializer.endTag("", "AllGPS");
			}

		}
		catch (Exception ex)
		{

			ErrorLog.LogError(ex, "Common: AssignPendingGPSLog", true);
		}


	}

}
