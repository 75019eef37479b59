/*
 * Connects to a Bluetooth receipt printer, prints one kind of report picked by Common.PrintItem
 * from the local SQLite database, and then finishes with a result code. onCreate reads the layout
 * and intent extras; onStart checks that a printer is selected and Bluetooth is on, then posts two
 * delayed steps: connectBth, then a dispatch to printInvoice, printDeliveryOrder, printLogout,
 * printInventory, printInventoryExtended or printTest. connectBth sets mPrinter and the static
 * PrintSize (2, 3 or 4), and every layout switch and the AssignLine, AssignInvoiceDetailLine and
 * AssignInventoryLine padding helpers read PrintSize. A print routine calls CloseForm(true) when
 * it succeeds; on an exception it shows a dialog and posts CloseForm(false) three seconds later.
 * CloseForm closes the connector, sets RESULT_FIRST_USER or RESULT_CANCELED and finishes; settings
 * and selections come from static fields on Common.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.format.DateFormat;
import android.view.KeyEvent;
import android.widget.TextView;

import com.mirivo.api.printer.Printer;
import com.mirivo.api.printer.PrinterInformation;
import com.mirivo.api.printer.ProtocolAdapter;
import com.zenlatec.bluetooth.BluetoothConnector;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.Invoice;
import com.zenlatec.classes.InvoiceDetail;
import com.zenlatec.classes.InvoiceSig;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The Bluetooth connector, printer and printer information are created together in connectBth and
 * released together in CloseForm and onStop, which both set them back to null.
 */
public class PrinterActivity extends Activity {
	/**
	 * Intent extra key; onCreate stores its value in printerConnectionString, while onStart
	 * connects using Common.SelectedPrinterMacAddress.
	 */
	public static final String CONNECTION_STRING = "connection_string";

	private int connectionAttempts;

	/**
	 * Built by getPrinter over the connector streams. Every print routine writes tagged text,
	 * images and paper feeds through it, so it must be set by connectBth before any print method
	 * runs.
	 */
	private Printer mPrinter;
	/**
	 * Owns the Bluetooth socket; CloseForm and onStop close it and set it to null.
	 */
	private BluetoothConnector mBthConnector;
	private PrinterInformation mPrinterInfo;
	/**
	 * Only checked and cancelled here, on the back key, on close and on stop, and cleared with the
	 * connection fields.
	 */
	private ProgressDialog mProgressDialog;

	private final Handler mHandler = new Handler();

	private String printerConnectionString;

	private TextView printerText;
	/**
	 * Static, so it outlives one activity instance: a printer whose model suffix is not recognised
	 * keeps the value from the previous run. The values 2, 3 and 4 select total line widths of 32,
	 * 48 and 67 characters in the padding helpers and pick the layout in each switch; any other
	 * value makes the helpers skip padding and the switches skip their header lines.
	 */
	private static int PrintSize = 3;

	/**
	 * Set to this in onCreate and used as the context for dialogs and private file access; it is
	 * null until then.
	 */
	private Context thisContext;

	/**
	 * Connects to the printer and detects the print width from its model.
	 */
	public boolean connectBth(final String connectionString) {

		// The outer try catches any non-IO failure, for example from ProtocolAdapter or Printer
		// construction, and closes the activity as cancelled after three seconds.
		try {
			try {

				// First attempt: get the connector, open the link, wrap its streams in a Printer
				// and ask the printer for its information.
				mBthConnector = BluetoothConnector.getConnector(this);
				mBthConnector.connect(connectionString);

				mPrinter = getPrinter(mBthConnector.getInputStream(),
						mBthConnector.getOutputStream());
				mPrinterInfo = getPrinterInfo();

				// A null result means getPrinterInfo has already shown its dialog and scheduled
				// CloseForm(false).
				if (mPrinterInfo == null) {
					return false;
				} else {
					try {
						String printerModel = mPrinterInfo.getName();

						// The last three characters of the model name choose the width: a name
						// ending in "250" gives 2, "350" gives 3 and "450" gives 4. A name shorter
						// than three characters throws, and the catch sets 3.
						printerModel = printerModel.substring(printerModel
								.length() - 3);

						if ("250".equals(printerModel)) {
							PrintSize = 2;
						}

						if ("350".equals(printerModel)) {
							PrintSize = 3;
						}

						if ("450".equals(printerModel)) {
							PrintSize = 4;
						}

					} catch (Exception e) {
						PrintSize = 3;
					}
					return true;
				}
			} catch (IOException e) {
				// An IOException on the first attempt gets one retry after a one-second pause; the
				// sleep blocks the thread that posted this call.
				try {
					try {
						Thread.sleep(1000);
					} catch (Exception e2) {
					}

					// The retry repeats the whole connect sequence but does not re-read the model,
					// so PrintSize keeps its earlier value.
					mBthConnector = BluetoothConnector.getConnector(this);
					mBthConnector.connect(connectionString);

					mPrinter = getPrinter(mBthConnector.getInputStream(),
							mBthConnector.getOutputStream());
					mPrinterInfo = getPrinterInfo();

				} catch (IOException e1) {
					Common.showDialog("Failed To Connect To Bluetooth",
							"Check Printer", thisContext);

					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							CloseForm(false);
						}
					}, 3000);

					return false;
				}

				// After a retry, success depends only on whether printer information could be
				// read.
				return (mPrinterInfo != null);
			}
		} catch (Exception ex) {
			Common.showDialog("Failed To Print", "Check Printer", thisContext);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);

			return false;
		}

	}

	/**
	 * When the adapter reports the protocol as enabled, the Printer uses the input and output
	 * streams of channel 1; otherwise it uses the raw connector streams passed in.
	 */
	Printer getPrinter(final InputStream in, final OutputStream out)
			throws IOException {

		ProtocolAdapter protocolAdapter = new ProtocolAdapter(in, out);
		Printer p = null;

		if (protocolAdapter.isProtocolEnabled()) {

			ProtocolAdapter.Channel channel = protocolAdapter.getChannel(1);

			InputStream mIn = channel.getInputStream();
			OutputStream mOut = channel.getOutputStream();

			p = new Printer(mIn, mOut);
		} else {
			p = new Printer(in, out);
		}

		return p;
	}

	/**
	 * Returns the printer's information, or null after an IOException. In that case it also shows
	 * a dialog and posts CloseForm(false) for three seconds later, so callers must stop on null.
	 */
	PrinterInformation getPrinterInfo() {
		try {
			return mPrinter.getInformation();
		} catch (IOException e) {
			Common.showDialog("Failed To Obtain Printer Info!",
					"Failed To Obtain Printer Info", thisContext);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);

			return null;
		}
	}

	/**
	 * Sets up the screen and shared flags before onStart connects; any failure shows a dialog and
	 * closes as cancelled after three seconds.
	 */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		try {
			super.onCreate(savedInstanceState);
			setContentView(R.layout.printer);

			// Locks the activity to portrait.
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

			// Clears the reminder customer selection and sets Common.PauseSyncs to true; nothing
			// in this activity sets it back.
			Common.SelectedCustomerIDForReminder = 0;
			Common.PauseSyncs = true;
			// thisContext must be assigned before any later dialog uses it; the catch below uses
			// Common.RMV.Sig as its dialog context instead.
			thisContext = this;

			printerConnectionString = getIntent().getStringExtra(
					CONNECTION_STRING);

			printerText = (TextView) findViewById(R.id.printerText);
		} catch (Exception ex) {
			Common.showDialog("Failed To Perform Printer Activity!",
					"Failed To Perform Printer Activity",
					Common.RMV.Sig);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

	}

	/**
	 * Runs each time the activity starts. It validates the printer selection and Bluetooth, then
	 * hands the connect and print steps to delayed runnables.
	 */
	@Override
	protected void onStart() {
		try {
			super.onStart();

			// printerText is null if onCreate failed before finding the view; the resulting
			// exception is handled by the catch at the end.
			printerText.setText("Connecting To Bluetooth Printer...");

			// An empty MAC address means no printer has been chosen; the activity closes as
			// cancelled three seconds after the dialog.
			if ("".equals(Common.SelectedPrinterMacAddress)) {
				Common.showDialog("The Printer Has Not Been Selected Yet",
						"No Printer Selected", Common.RMV.Sig);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						CloseForm(false);
					}
				}, 3000);
				return;
			}

			if (!Common.IsBluetoothAvailable(this)) {
				Common.showDialog("Bluetooth Is Disabled In The Device!",
						"Bluetooth Is Disabled", thisContext);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						CloseForm(false);
					}
				}, 3000);
				return;
			}

			// new Handler() here binds to the main looper, because onStart runs on the main
			// thread. The connection and the whole print job, including every Thread.sleep,
			// therefore run on the UI thread 300 ms later.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					boolean result = false;

					final String address = Common.SelectedPrinterMacAddress;

					result = connectBth(address);

					// connectBth has already shown a dialog and scheduled the close on failure, so
					// this only stops.
					if (!result) {
						return;
					}

					// An unrecognised PrintItem leaves the status text empty.
					String status = "";

					if ("logout".equals(Common.PrintItem)) {
						status = "Printing Logout Report...";
					}

					if ("logout_prior".equals(Common.PrintItem)) {
						status = "Printing Prior Logout Report...";
					}

					if ("inventory".equals(Common.PrintItem)) {
						status = "Printing Short Inventory Report...";
					}

					if ("extended_inventory".equals(Common.PrintItem)) {
						status = "Printing Extended Inventory Report...";
					}

					if ("invoice".equals(Common.PrintItem)) {
						status = "Printing Invoice...";
					}

					if ("test".equals(Common.PrintItem)) {
						status = "Print Test...";
					}

					if ("delivery".equals(Common.PrintItem)) {
						status = "Printing Delivery Order...";
					}

					if ("mobileorder".equals(Common.PrintItem)) {
						status = "Printing Device Generated Delivery Order...";
					}

					printerText.setText(status);

					// A second 300 ms delay gives the looper a turn, so the status text set above
					// can be drawn before the blocking print call starts.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {

							// Exactly one branch matches a known PrintItem. "delivery" and
							// "mobileorder" both go to printDeliveryOrder, which reads PrintItem
							// itself to choose the Sync tables. An unknown value prints nothing
							// and never calls CloseForm.
							if ("logout".equals(Common.PrintItem)) {
								printLogout(Common.CurrentDeviceLogID);
							}

							if ("logout_prior".equals(Common.PrintItem)) {
								printLogout(Common.LastDeviceLogID);
							}

							if ("inventory".equals(Common.PrintItem)) {
								printInventory();
							}

							if ("extended_inventory".equals(Common.PrintItem)) {
								printInventoryExtended();
							}

							if ("invoice".equals(Common.PrintItem)) {
								printInvoice();
							}

							if ("test".equals(Common.PrintItem)) {
								printTest();
							}

							if ("delivery".equals(Common.PrintItem)) {
								printDeliveryOrder();
							}

							if ("mobileorder".equals(Common.PrintItem)) {
								printDeliveryOrder();
							}
						}
					}, 300);
				}
			}, 300);
		} catch (Exception ex) {
			Common.showDialog("Failed To Start Printer Activity!",
					"Failed To Start Printer Activity", thisContext);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);
		}
	}

	/**
	 * Checks for a file of that name in the app's private files directory, the same place
	 * openFileOutput writes and openFileInput reads.
	 */
	public boolean fileExistance(String fname) {
		File file = getBaseContext().getFileStreamPath(fname);

		if (file.exists()) {
			return true;
		}

		return false;
	}

	/**
	 * Returns true when the file is already absent; it returns false only when an existing file
	 * cannot be deleted.
	 */
	public boolean deleteThisFile(String fileName) {
		java.io.File file = getBaseContext().getFileStreamPath(fileName);

		if (file.exists()) {
			return file.delete();
		}

		return true;
	}

	/**
	 * The back key first cancels a showing progress dialog. The key still goes to the superclass,
	 * but onBackPressed is empty, so back does not close the activity.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// If the back key is pressed.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		return;
	}

	/**
	 * Loads one invoice with its lines and signature, checks the date and reprint rules, then
	 * prints Common.NumberOfCopies copies and closes as confirmed. The first try block covers
	 * loading and the second covers printing; each failure path closes as cancelled three seconds
	 * after a dialog.
	 */
	private void printInvoice() {

		// A writable handle from Common.dbh; the success path closes it after all copies are
		// printed.
		SQLiteDatabase db = Common.dbh.getWritableDatabase();

		List<InvoiceDetail> invoiceDetails = null;
		String blankLine = "";
		Invoice invoiceTemp = null;
		InvoiceSig invoiceSigs = null;

		StringBuilder sb = null;
		NumberFormat n = null;
		int signatureExists = 0;

		try {
			sb = new StringBuilder();

			n = NumberFormat.getCurrencyInstance(Common.Locale);

			invoiceTemp = new Invoice();
			invoiceSigs = new InvoiceSig();
			invoiceDetails = new ArrayList<>();

			// An empty selection falls back to the current invoice's number. If CurrentInvoice is
			// null at this point, the NullPointerException goes to the loading catch.
			if ("".equals(Common.SelectedInvoiceNo)) {
				Common.SelectedInvoiceNo = Common.CurrentInvoice.InvoiceNo;
			}

			// An unsaved current invoice stops the print with a dialog and closes the activity
			// as cancelled after three seconds.
			if (Common.CurrentInvoice != null && !Common.CurrentInvoice.Saved) {
				Common.showDialog("Invoice Has Not Been Saved!!!!",
						"Invoice Not Saved", thisContext);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						CloseForm(false);
					}
				}, 3000);
				return;
			}

			// One query gathers the invoice header, payment type, the customer's payment method,
			// any HotShots prepayment and any email address. The ifnull defaults make columns 26
			// to 30 non-null when no HotShots or EmailInvoices row matches.
			String sql2 = "SELECT i.DeviceID, i.InvoiceNo, i.CustomerID, i.InvoiceDate, i.MerchandiseAmt, i.TaxAmt, i.Shipping, "
					+ "i.InvoiceTotal, i.PaidOnSite, i.UnpaidBalance, i.RepID, i.LastModifiedByID, i.LastModifiedDate, i.Notes, "
					+ "i.Printed, i.RouteUpdate, i.DeviceLogID, i.LastInvoiceDetailID, i.CustRefNo, i.Shipped, i.PaymentTypeID, i.CheckNoApprovalCode, i.Comments, "
					+ "i.PreOrder, pt.PaymentTypeDesc, pm.PaymentMthdDesc, ifnull(ei.EmailAddress,'') as EmailInvoiceTo, ifnull(hs.PaymentID,0) as PaymentID, ifnull(hs.PrePayAmount,0) as PrePayAmount, ifnull(hs.CheckNoApprovalCode,'') as PrePayCheckNoApprovalCode, ifnull(hs.CreditCardID,0) as CreditCardID "
					+ "FROM Invoices i "
					+ "inner join PaymentType pt on i.PaymentTypeID=pt.PaymentTypeID "
					+ "inner join Customer c on c.CustomerID=i.CustomerID "
					+ "inner join PaymentMthd pm on pm.PaymentMthdID=c.PaymentMthdID "
					+ "left outer join HotShots hs on i.InvoiceNo=hs.InvoiceNo "
					+ "left outer join EmailInvoices ei on i.InvoiceNo=ei.InvoiceNo  where i.InvoiceNo=?";

			Cursor invoice = db.rawQuery(sql2,
					new String[] { String.valueOf(Common.SelectedInvoiceNo) });
			// If the outer joins match several rows, for example two email rows for one invoice
			// number, the last row read wins.
			while (invoice.moveToNext()) {
				invoiceTemp.DeviceID = invoice.getInt(0);
				invoiceTemp.InvoiceNo = invoice.getString(1);
				invoiceTemp.CustomerID = invoice.getInt(2);
				// new Date(String) parses with the legacy Date.parse rules and throws
				// IllegalArgumentException on text it cannot read, which ends the load through the
				// catch.
				invoiceTemp.InvoiceDate = new Date(invoice.getString(3));
				invoiceTemp.MerchandiseAmt = invoice.getDouble(4);
				invoiceTemp.TaxAmt = invoice.getDouble(5);
				invoiceTemp.Shipping = invoice.getDouble(6);
				invoiceTemp.InvoiceTotal = invoice.getDouble(7);
				invoiceTemp.PaidOnSite = invoice.getDouble(8);
				invoiceTemp.UnpaidBalance = invoice.getDouble(9);
				invoiceTemp.RepID = invoice.getInt(10);
				invoiceTemp.LastModifiedByID = invoice.getInt(11);
				invoiceTemp.LastModifiedDate = new Date(invoice.getString(12));
				invoiceTemp.Notes = invoice.getString(13);
				invoiceTemp.Printed = invoice.getInt(14);
				invoiceTemp.RouteUpdate = invoice.getInt(15);
				invoiceTemp.DeviceLogID = invoice.getInt(16);
				invoiceTemp.LastInvoiceDetailID = invoice.getInt(17);
				invoiceTemp.CustRefNo = invoice.getString(18);

				// A stored customer reference of "0" is treated as no reference.
				if ("0".equals(invoiceTemp.CustRefNo)) {
					invoiceTemp.CustRefNo = "";
				}

				invoiceTemp.Shipped = invoice.getInt(19);
				invoiceTemp.PaymentTypeID = invoice.getInt(20);
				invoiceTemp.CheckNoApprovalCode = invoice.getString(21);
				invoiceTemp.Comments = invoice.getString(22);
				invoiceTemp.PreOrder = invoice.getInt(23);
				invoiceTemp.PaymentType = invoice.getString(24);
				invoiceTemp.PaymentMethod = invoice.getString(25);

				invoiceTemp.NumericInvoiceNo = 0;
				invoiceTemp.Saved = true;

				invoiceTemp.EmailInvoiceTo = invoice.getString(26);
				invoiceTemp.PaymentID = invoice.getInt(27);
				invoiceTemp.PrePayAmount = invoice.getDouble(28);
				invoiceTemp.PrePayCheckNoApprovalCode = invoice.getString(29);
				invoiceTemp.CreditCardID = invoice.getInt(30);
			}

			invoice.close();

			// The prepayment applied is the smaller of PrePayAmount and InvoiceTotal, and zero
			// when the total is zero or negative. Prepay 50 with total 30 gives 30; total 80 gives
			// 50; total -5 gives 0.
			if (invoiceTemp.PaymentID > 0) {
				invoiceTemp.PrePayAmountUsed = invoiceTemp.PrePayAmount;

				if (invoiceTemp.InvoiceTotal <= 0) {
					invoiceTemp.PrePayAmountUsed = 0;
				} else {
					if (invoiceTemp.InvoiceTotal < invoiceTemp.PrePayAmount) {
						invoiceTemp.PrePayAmountUsed = invoiceTemp.InvoiceTotal;
					}
				}
			}

			// The stamp flags follow a fixed sentence in Notes. If the sentence is present,
			// Stamped later adds the stamp box to each copy.
			if (invoiceTemp.Notes
					.contains("The Driver Has Checked The Box Indicating That The Invoice Printout Would Be Stamped")) {
				invoiceTemp.RequiresStamp = true;
				invoiceTemp.Stamped = true;
			} else {
				invoiceTemp.RequiresStamp = false;
				invoiceTemp.Stamped = false;
			}

			// The line query joins Inventory for stock number and description; ifnull makes LotNo
			// an empty string when the line has no lot.
			String sql = "SELECT id.InvoiceNo, id.ProductID, id.Quantity, id.TaxAmt, id.Each, id.LineTotal, id.LastModifiedByID, "
					+ "id.LastModifiedDate, id.InvoiceDetailID, id.RouteUpdate, id.DeviceLogID, "
					+ "id.LotID, id.ChargeTax, id.Credit, id.SaleTypeID, i.StockNo, i.ProductDesc, ifnull(l.LotNo,'') as LotNo, i.BarCode "
					+ "FROM InvoiceDetails id "
					+ "inner join Inventory i on id.ProductID=i.ProductID "
					+ "left outer join Lots l on l.lotid=id.lotid where id.InvoiceNo=?";

			Cursor detailCursor = db.rawQuery(sql,
					new String[] { String.valueOf(Common.SelectedInvoiceNo) });
			while (detailCursor.moveToNext()) {
				InvoiceDetail invoiceDetail = new InvoiceDetail();
				invoiceDetail.InvoiceNo = detailCursor.getString(0);
				invoiceDetail.ProductID = detailCursor.getInt(1);
				invoiceDetail.Quantity = detailCursor.getDouble(2);

				// QuantityForPricing starts equal to Quantity.
				// Common.RecalculateQuantityForPricing, called after the loop, takes no arguments,
				// so it works on Common state rather than on this local list.
				invoiceDetail.QuantityForPricing = invoiceDetail.Quantity;

				invoiceDetail.TaxAmt = detailCursor.getDouble(3);
				invoiceDetail.Each = detailCursor.getDouble(4);
				invoiceDetail.LineTotal = detailCursor.getDouble(5);
				invoiceDetail.LastModifiedByID = detailCursor.getInt(6);
				invoiceDetail.LastModifiedDate = new Date(
						detailCursor.getString(7));
				invoiceDetail.InvoiceDetailID = detailCursor.getString(8);
				invoiceDetail.RouteUpdate = detailCursor.getInt(9);
				invoiceDetail.DeviceLogID = detailCursor.getInt(10);
				invoiceDetail.LotID = detailCursor.getInt(11);
				invoiceDetail.ChargeTax = detailCursor.getInt(12);
				invoiceDetail.Credit = detailCursor.getInt(13);
				invoiceDetail.SaleTypeID = detailCursor.getInt(14);
				invoiceDetail.SaleType = Common
						.GetSaleTypeName(invoiceDetail.SaleTypeID);
				invoiceDetail.StockNo = detailCursor.getString(15);
				invoiceDetail.ProductDesc = detailCursor.getString(16);
				invoiceDetail.LotNo = detailCursor.getString(17);
				invoiceDetail.BarCode = detailCursor.getString(18);

				invoiceDetails.add(invoiceDetail);
			}

			detailCursor.close();

			Common.RecalculateQuantityForPricing();

			// At most one signature is kept: with several rows the last one wins, and with none
			// the InvoiceSig fields stay as constructed.
			String sql3 = "SELECT SignatureImage, EZSign, DateTimeStamp from InvoiceSigs where InvoiceNo=?";

			Cursor sigCursor = db.rawQuery(sql3,
					new String[] { String.valueOf(Common.SelectedInvoiceNo) });
			while (sigCursor.moveToNext()) {
				invoiceSigs.SignatureImage = sigCursor.getBlob(0);
				invoiceSigs.EZSign = sigCursor.getString(1);
				invoiceSigs.DateTimeStamp = sigCursor.getString(2);
			}

			sigCursor.close();

			// Invoices not dated today need the reprint action first

			if (!Common.GetTodaysDate().toString()
					.equals(invoiceTemp.InvoiceDate.toString())) {
				if (!Common.PerformReprintAction(this, invoiceTemp)) {
					CloseForm(false);
					return;
				}
			}
		} catch (Exception ex) {
			Common.showDialog("Failed To Print", "Failed To Print", thisContext);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);
			return;
		}

		try {
			/*
			 * Write the stored signature image to a file for printing
			 */

			signatureExists = 0;

			try {

				// An existing SignatureImage file is used as it is and marks a signature as
				// present. Only when no such file exists is it written from this invoice's blob.
				if (fileExistance("SignatureImage")) {
					signatureExists = 1;
				} else {
					FileOutputStream outputStream = thisContext
							.openFileOutput("SignatureImage",
									Context.MODE_PRIVATE);

					// With no stored signature, a single zero byte is written and signatureExists
					// stays 0, so the signature block is replaced by an 80-dot feed.
					if (invoiceSigs.SignatureImage == null) {
						outputStream.write(0);
					} else {
						outputStream.write(invoiceSigs.SignatureImage);
						signatureExists = 1;
					}

					outputStream.close();
				}
			} catch (Exception e) {
				Common.showDialog(
						"Failed To Create Signature Image For Printing",
						"File Creation Failed", thisContext);
			}

			// Declared outside the copy loop, so once a flag turns true it stays true for every
			// later copy.
			boolean hideDollars = false;
			boolean hideLineDollars = false;

			// Prints NumberOfCopies copies; a value of zero or less prints nothing and still
			// closes as confirmed.
			for (int i = 0; i <= Common.NumberOfCopies - 1; i++) {

				// From the second copy on, an invoice already marked printed gets the REPRINT
				// banner, and a 3-second pause separates the copies.
				if (i > 0) {
					if (Common.CurrentInvoice != null
							&& Common.CurrentInvoice.Printed == 1) {
						Common.CurrentInvoice.PrintStatusText = "{reset}{center}{b}{h}{w}***REPRINT***{br}";
					}

					Thread.sleep(3000);
				}

				PrintBillFromAddress();

				mPrinter.feedPaper(10);

				if (Common.HideDollarsOnAllPrints) {
					hideDollars = true;
				}

				if (Common.HideLineItemDollarsOnAllPrints) {
					hideLineDollars = true;
				}

				// The status banner is printed with zero digits turned into letter O. A banner
				// equal to the REPRINT text also applies the reprint hiding settings. With no
				// current invoice, the REPRINT banner is always printed.
				if (Common.CurrentInvoice != null) {
					sb.append(Common.CurrentInvoice.PrintStatusText.replace(
							"0", "O"));

					if ("{reset}{center}{b}{h}{w}***REPRINT***{br}"
							.equals(Common.CurrentInvoice.PrintStatusText)) {
						if (Common.HideDollarsOnReprints) {
							hideDollars = true;
						}

						if (Common.HideLineItemDollarsOnReprints) {
							hideLineDollars = true;
						}
					}
				} else {
					sb.append("{reset}{center}{b}{h}{w}***REPRINT***{br}");
				}

				// A packing-slip-only customer never sees dollar amounts, whatever the other
				// settings say.
				if (Common.CurrentCustomer.MobilePackingSlipOnly) {
					hideDollars = true;
				}

				mPrinter.printTaggedText(sb.toString());

				sb.setLength(0);

				PrintCustomerAddress(db, invoiceTemp.CustomerID,
						invoiceTemp.InvoiceNo);

				String invDate = DateFormat.format(Common.RM_DateFormat,
						invoiceTemp.InvoiceDate).toString();

				invDate = invDate.replace("0", "O");

				// The header puts the invoice number and date on one line; only the run of spaces
				// between them changes with PrintSize. Any other PrintSize leaves out this line.
				switch (PrintSize) {
				case 2:
					sb.append("{reset}{br}{left}{b}{h}Inv: ");
					sb.append(invoiceTemp.InvoiceNo.replace("0", "O"));
					sb.append("        ");
					sb.append(invDate);
					break;
				case 3:
					sb.append("{reset}{br}{left}{b}{h}Inv: ");
					sb.append(invoiceTemp.InvoiceNo.replace("0", "O"));
					sb.append("                  ");
					sb.append(invDate);
					break;
				case 4:
					sb.append("{reset}{br}{left}{b}{h}Inv: ");
					sb.append(invoiceTemp.InvoiceNo.replace("0", "O"));
					sb.append("                                           ");
					sb.append(invDate);

					break;
				default:
					break;
				}

				sb.append("{br}");

				sb.append("{reset}{left}{b}");

				String refNo = "";

				// Customer Reference Number

				if (!"".equals(Common.RM_Invoice_CustRefNo)) {

					refNo = invoiceTemp.CustRefNo;

					refNo = refNo.replace("0", "O");

					sb.append(AssignLine(Common.RM_Invoice_CustRefNo, refNo,
							false));
				}

				// Terms

				if (!"".equals(Common.RM_Invoice_Customer_Terms)) {
					sb.append(AssignLine(Common.RM_Invoice_Customer_Terms,
							invoiceTemp.PaymentMethod.replace("0", "O"), false));
				}

				sb.append("{br}");
				sb.append("{br}");

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);

				sb.setLength(0);

				
				// Each invoice line prints as a description row, with the lot on the right when
				// there is one, then a quantity and price row. Each pair is sent on its own with a
				// 100 ms pause.
				for (InvoiceDetail invoiceDetail : invoiceDetails) {


					String lotNo = "";

					// The lot shows only when LotID is non-zero. Because of the ifnull in the
					// query, a LotID with no matching Lots row gives "Lot: " with nothing after
					// it.
					if ((invoiceDetail.LotID != 0 && invoiceDetail.LotNo!=null)) {
						lotNo = invoiceDetail.LotNo;

						lotNo = lotNo.replace("0", "O");

						lotNo = "Lot: " + lotNo;
					}

					sb.append(AssignLine(
							invoiceDetail.ProductDesc.replace("0", "O"), lotNo,
							false));

					// hideLineDollars affects only these rows; the totals below are hidden only by
					// hideDollars.
					if (hideDollars || hideLineDollars) {
						sb.append(AssignInvoiceDetailLine(
								invoiceDetail.Quantity, invoiceDetail.Each,
								false));
					} else {

						sb.append(AssignInvoiceDetailLine(
								invoiceDetail.Quantity, invoiceDetail.Each, true));

					}

					mPrinter.printTaggedText(sb.toString());
					Thread.sleep(100);

					sb.setLength(0);

				}

				sb.append("{br}");

				// Each total follows the same rule: an empty label omits the line, hideDollars
				// prints the label with a blank value, and otherwise the currency-formatted amount
				// is printed with zeros turned into O.
				if ("".equals(Common.RM_Invoice_MerchandiseAmount)) {
					blankLine = "";
				} else {
					if (hideDollars) {

						blankLine = "";

						sb.append(AssignLine(
								Common.RM_Invoice_MerchandiseAmount, blankLine,
								true));
					} else {
						String details = n.format(invoiceTemp.MerchandiseAmt);

						sb.append(AssignLine(
								Common.RM_Invoice_MerchandiseAmount, details
										.replace("0", "O"), true));
					}
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				if ("".equals(Common.RM_Invoice_SalesTax)) {
					blankLine = "";
				} else {
					if (hideDollars) {

						blankLine = "";

						sb.append(AssignLine(Common.RM_Invoice_SalesTax,
								blankLine, true));

					} else {
						String details = n.format(invoiceTemp.TaxAmt);

						sb.append(AssignLine(Common.RM_Invoice_SalesTax,
								details.replace("0", "O"), true));

					}
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				if ("".equals(Common.RM_Invoice_Total)) {
					blankLine = "";
				} else {
					if (hideDollars) {
						blankLine = "";

						sb.append(AssignLine(Common.RM_Invoice_Total, blankLine,
								true));
					} else {
						String details = n.format(invoiceTemp.InvoiceTotal);

						sb.append(AssignLine(Common.RM_Invoice_Total, details
								.replace("0", "O"), true));
					}
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				// The prepayment line appears only for an invoice linked to a payment whose
				// applied prepayment is above zero.
				if (invoiceTemp.PaymentID > 0
						&& invoiceTemp.PrePayAmountUsed > 0) {
					if (hideDollars) {
						blankLine = "";

						sb.append(AssignLine("Pre-Paid Amount:", blankLine,
								true));
					} else {
						String details = n
								.format(invoiceTemp.PrePayAmountUsed);

						sb.append(AssignLine("Pre-Paid Amount:", details
								.replace("0", "O"), true));
					}
				}

				if ("".equals(Common.RM_Invoice_PaidOnSite)) {
					blankLine = "";
				} else {
					if (hideDollars) {

						blankLine = "";

						sb.append(AssignLine(Common.RM_Invoice_PaidOnSite,
								blankLine, true));
					} else {
						String details = n.format(invoiceTemp.PaidOnSite);

						sb.append(AssignLine(Common.RM_Invoice_PaidOnSite,
								details.replace("0", "O"), true));
					}
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				// The payment type and check or approval code are printed only when some amount
				// was paid on site.
				if (invoiceTemp.PaidOnSite != 0) {

					if (!"".equals(Common.RM_Invoice_PaymentType)) {
						sb.append(AssignLine(Common.RM_Invoice_PaymentType,
								invoiceTemp.PaymentType, true));
					}

					if (!"".equals(Common.RM_Invoice_CheckNoApprovalCode)) {
						sb.append(AssignLine(
								Common.RM_Invoice_CheckNoApprovalCode,
								invoiceTemp.CheckNoApprovalCode.replace("0",
										"O"), true));
					}

				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				if ("".equals(Common.RM_Invoice_BalanceDue)) {
					blankLine = "";
				} else {

					if (hideDollars) {
						blankLine = "";

						sb.append(AssignLine(Common.RM_Invoice_BalanceDue,
								blankLine, true));
					} else {
						String details = n.format(invoiceTemp.UnpaidBalance);

						sb.append(AssignLine(Common.RM_Invoice_BalanceDue,
								details.replace("0", "O"), true));
					}
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				// The driver label is followed directly by Common.SelectedDriverName, with no
				// separator added.
				if (!"".equals(Common.RM_Invoice_Driver)) {
					sb.append("{reset}{left}{b}{br}");
					sb.append(Common.RM_Invoice_Driver);
					sb.append(Common.SelectedDriverName);
					sb.append("{br}");
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				sb.append("{br}");

				if ("".equals(Common.RM_Invoice_BySigningMessage)) {

				} else {
					sb.append("{reset}{left}");
					sb.append(Common.RM_Invoice_BySigningMessage);
					sb.append("{br}");
					sb.append("{br}");
				}

				sb.append("{reset}{left}");
				sb.append(Common.SignatureNote.replace("0", "O"));

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				mPrinter.feedPaper(40);

				// The signature image is printed from the private SignatureImage file, followed by
				// its timestamp and EZSign text. If the image fails, a message takes its place,
				// and the timestamp and EZSign lines are still printed.
				if (signatureExists == 1) {
					try {

						PrintImage("SignatureImage");

						sb.setLength(0);
						sb.append("{reset}{center}{b}");
						sb.append(invoiceSigs.DateTimeStamp);
						sb.append("{br}");
						mPrinter.printTaggedText(sb.toString());
						sb.setLength(0);

						sb.append("{reset}{center}{b}");
						sb.append(invoiceSigs.EZSign);
						sb.append("{br}");
						mPrinter.printTaggedText(sb.toString());
						sb.setLength(0);
					} catch (Exception ex) {
						mPrinter.feedPaper(10);

						mPrinter.printTaggedText("{reset}{center}{b}"
								+ "The Signature Has Failed To Print!");

						sb.setLength(0);
						sb.append("{reset}{center}{b}");
						sb.append(invoiceSigs.DateTimeStamp);
						sb.append("{br}");
						mPrinter.printTaggedText(sb.toString());
						sb.setLength(0);

						sb.append("{reset}{center}{b}");
						sb.append(invoiceSigs.EZSign);
						sb.append("{br}");
						mPrinter.printTaggedText(sb.toString());

						sb.setLength(0);

						mPrinter.feedPaper(40);
					}

				} else {
					mPrinter.feedPaper(80);
				}

				Thread.sleep(2000);

				// Characters per line for wrapping
				int charWrap = 47;

				if ("DPP-250".equals(Common.RM_Printer)) {
					charWrap = 37;
				}

				// print comments and notes
				
				mPrinter.feedPaper(10);
				
				String comments = Common.WrapText(
						invoiceTemp.Comments.replace("0", "O"), charWrap);

				String notes = Common.WrapText(
						invoiceTemp.Notes.replace("0", "O"), charWrap);
				
				sb.setLength(0);

				sb.append("{reset}{left}");
				sb.append(comments);

				mPrinter.printTaggedText(sb.toString());

				// The zero-dollar question and the notes are printed only when the setting is on,
				// both InvoiceTotal and PaidOnSite are exactly zero, and Notes has more than two
				// characters.
				if (Common.RM_RequireNotesForZeroDollarInvoice) {

					if ((invoiceTemp.InvoiceTotal == 0 && invoiceTemp.PaidOnSite == 0)
							&&

							invoiceTemp.Notes.length() > 2) {

						sb.setLength(0);
						sb.append("{br}");
						sb.append("{br}");
						sb.append("{reset}{left}{b}");
						sb.append("Why Is This A Zero Dollar Invoice?");
						sb.append("{br}");
						sb.append("{reset}{left}");
						sb.append(notes);

						mPrinter.printTaggedText(sb.toString());
						

					}
				}

				// Check if email should be printed

				if (!"".equals(invoiceTemp.EmailInvoiceTo)) {
					if (!Common.SuppressEmailAddressOnInvoicePrintouts) {

						sb.setLength(0);

						sb.append("{br}");
						sb.append("{br}");
						sb.append("{reset}{left}");
						sb.append("Email To: ");
						sb.append(invoiceTemp.EmailInvoiceTo);

						mPrinter.printTaggedText(sb.toString());

					}
				}

				// The stamp box is an underlined title row, ten bordered blank rows and an
				// underlined bottom row, with one set of strings for each PrintSize. Any other
				// PrintSize leaves only the two line breaks.
				if (invoiceTemp.Stamped) {
					sb.setLength(0);
					sb.append("{br}");
					sb.append("{br}");

					switch (PrintSize) {
					case 2:

						sb.append("{reset}{left}{b}{u}");
						sb.append("   Please Stamp Invoice Here:   ");
						for (int j = 0; j < 10; j++) {
							sb.append("{reset}{left}");
							sb.append("|                              |");
						}
						sb.append("{reset}{left}{u}");
						sb.append("|                              |");

						break;
					case 3:

						sb.append("{reset}{left}{b}{u}");
						sb.append("           Please Stamp Invoice Here:           ");
						for (int j = 0; j < 10; j++) {
							sb.append("{reset}{left}");
							sb.append("|                                              |");
						}
						sb.append("{reset}{left}{u}");
						sb.append("|                                              |");

						break;
					case 4:

						sb.append("{reset}{left}{b}{u}");
						sb.append("                    Please Stamp Invoice Here:                     ");
						for (int j = 0; j < 10; j++) {
							sb.append("{reset}{left}");
							sb.append("|                                                                 |");
						}
						sb.append("{reset}{left}{u}");
						sb.append("|                                                                 |");

						break;
					default:
						break;
					}

					mPrinter.printTaggedText(sb.toString());
				}

				

				// Each copy ends with a 180-dot feed before the next copy or the close.
				mPrinter.feedPaper(180);

				sb.setLength(0);
			}
			
			db.close();
			
			CloseForm(true);
		} catch (Exception ex) {
			Common.showDialog("Failed To Print", "Failed To Print", thisContext);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);
			return;
		}
	}

	/**
	 * Prints an order summary from HotShots, or from HotShotsSync for "mobileorder", in the same
	 * copy loop and block layout as printInvoice. It has no signature, stamp or notes section.
	 */
	private void printDeliveryOrder() {

		SQLiteDatabase db = Common.dbh.getWritableDatabase();

		List<InvoiceDetail> invoiceDetails;
		Invoice invoiceTemp;
		InvoiceSig invoiceSigs;

		StringBuilder sb;
		NumberFormat n;

		String firstInt = "";
		String blankLine = "";
		
		try {
			sb = new StringBuilder();

			n = NumberFormat.getCurrencyInstance(Common.Locale);

			invoiceTemp = new Invoice();
			invoiceSigs = new InvoiceSig();
			invoiceDetails = new ArrayList<>();

			// Mobile orders are read from the Sync tables
			String syncWord = "";
			int needToSync = 0;
			String orderBy = "";
			
			 
			// "mobileorder" sets the table suffix "Sync". needToSync also changes how column 25 is
			// read and reverses the order of the detail lines.
			if ("mobileorder".equals(Common.PrintItem)) {
				syncWord = "Sync";
				needToSync = 1;				 
			} 
				
			// A PrintHotShotID of zero falls back to the current invoice's HotShotID.
			if (Common.PrintHotShotID==0) {
				Common.PrintHotShotID=Common.CurrentInvoice.HotShotID;
			}
				
			// A negative id marks an order that has not synced. When the current invoice holding
			// it is also unsaved, printing stops with a dialog and closes as cancelled.
			if (Common.CurrentInvoice != null 
					&& Common.PrintHotShotID<0
					&& !Common.CurrentInvoice.Saved) {
				Common.showDialog("Delivery Order Has Not Been Saved!!!!",
						"Delivery Order Not Saved", thisContext);

				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						CloseForm(false);
					}
				}, 3000);
				return;
			}

			// The &&&& placeholder is replaced by the suffix before running, so "FROM HotShots&&&&
			// hs" becomes "FROM HotShotsSync hs" for mobile orders. The id is appended as a
			// number.
			String sql2 = "SELECT hs.HotShotID, hs.CustomerID, c.CompanyName, hs.WhenAcceptedDate, hs.WhenAccepted, hs.WhenDue, hs.Comment, \r\n" + 
					"	hs.ContactInfo, hs.IsHotShot, hs.HotShotMinutes, hs.AddressName, hs.Address1, hs.Address2, hs.City, hs.State, hs.Zip, \r\n" + 
					"	hs.PONumber, hs.InvoiceComments, hs.OrderedBy, hs.MerchandiseAmt, hs.TaxAmt, hs.OrderTotal, hs.LockPricing, hs.EmailInvoiceTo, \r\n" + 
					"	hs.PaymentID, hs.PrePayAmount, hs.CheckNoApprovalCode, pt.PaymentTypeDesc, pm.PaymentMthdDesc \r\n" + 
					"FROM HotShots&&&& hs \r\n" + 
					"left outer join PaymentType pt on hs.PaymentTypeID=pt.PaymentTypeID \r\n" + 
					"inner join Customer c on c.CustomerID=hs.CustomerID \r\n" + 
					"inner join PaymentMthd pm on pm.PaymentMthdID=c.PaymentMthdID\r\n" + 
					"left outer join SalesRep sr on hs.EnteredByID=sr.RepID  where hs.HotShotID="
					+ String.valueOf(Common.PrintHotShotID);
			sql2=sql2.replace("&&&&", syncWord);  
			
			Cursor invoice = db.rawQuery(sql2, null);
			while (invoice.moveToNext()) {
				
				invoiceTemp.HotShotID = invoice.getInt(0);
				invoiceTemp.CustomerID = invoice.getInt(1);
				invoiceTemp.CompanyName=invoice.getString(2);
				invoiceTemp.InvoiceDate = new Date(invoice.getString(3));
				invoiceTemp.ScheduledDateTimeBegin = new Date(invoice.getString(4));
				invoiceTemp.ScheduledDateTimeEnd = new Date(invoice.getString(5));
				invoiceTemp.Notes = invoice.getString(6);
				invoiceTemp.ContactInfo = invoice.getString(7);
				invoiceTemp.IsHotShot=false;
				if (invoice.getInt(8)==1) {
					invoiceTemp.IsHotShot=true;
				} 
				invoiceTemp.HotShotMinutes = invoice.getInt(9);
				invoiceTemp.SelectedDeliveryAddressName=invoice.getString(10);
				invoiceTemp.Address1 = invoice.getString(11);
				invoiceTemp.Address2 = invoice.getString(12);
				invoiceTemp.City = invoice.getString(13);
				invoiceTemp.State = invoice.getString(14);
				invoiceTemp.Zip = invoice.getString(15);
				invoiceTemp.CustRefNo = invoice.getString(16);
				invoiceTemp.Comments = invoice.getString(17);
				invoiceTemp.OrderedBy = invoice.getString(18);
				invoiceTemp.MerchandiseAmt = invoice.getDouble(19);
				invoiceTemp.TaxAmt = invoice.getDouble(20);
				invoiceTemp.InvoiceTotal = invoice.getDouble(21);
				invoiceTemp.LockPricing=false;
				if (invoice.getInt(22)==1) {
					invoiceTemp.LockPricing=true;
				} 
				invoiceTemp.EmailInvoiceTo = invoice.getString(23);
				invoiceTemp.PaymentID = invoice.getInt(24);
				
				// For Sync rows, the PrePayAmount column counts as paid on site; for other rows it
				// is a prepayment and nothing is paid on site.
				if (needToSync==1) {
					invoiceTemp.PrePayAmount=0.0;
					invoiceTemp.PaidOnSite=invoice.getDouble(25);
				} else {
					invoiceTemp.PrePayAmount=invoice.getDouble(25);
					invoiceTemp.PaidOnSite=0.0;
				}
				invoiceTemp.CheckNoApprovalCode = invoice.getString(26);
				invoiceTemp.PaymentType = invoice.getString(27);
				invoiceTemp.PaymentMethod = invoice.getString(28);
				
				// Balance is total less paid on site. A 120 order with 20 in the Sync table gives
				// 100, while the same row in HotShots gives 120, because its 20 is kept as
				// PrePayAmount.
				invoiceTemp.UnpaidBalance = invoiceTemp.InvoiceTotal-invoiceTemp.PaidOnSite;
				
			}

			invoice.close();
			  
			// The order id takes the place of the invoice number, so the shared header code prints
			// it.
			invoiceTemp.InvoiceNo=String.valueOf(invoiceTemp.HotShotID);
			
			// Detail lines come in entry order, or newest first for Sync tables.
			orderBy=" Order By HotShotDetailID";
			if (needToSync==1) {
				orderBy=" Order By HotShotDetailID DESC";
			}
			
			String sql = "SELECT sd.HotShotDetailID, sd.HotShotID, sd.ProductID, sd.Quantity, sd.TaxAmt, sd.UnitPrice, sd.MerchandiseAmt, \r\n" + 
					"	sd.SaleTypeID, i.StockNo, i.ProductDesc \r\n" + 
					"FROM HotShotDetails&&&& sd \r\n" + 
					"inner join Inventory i on sd.ProductID=i.ProductID where sd.HotShotID="
					+ String.valueOf(Common.PrintHotShotID)+orderBy+";";		
			
			sql = sql.replace("&&&&", syncWord);
			
			Cursor detailCursor = db.rawQuery(sql, null);
			while (detailCursor.moveToNext()) {
				
				InvoiceDetail invoiceDetail = new InvoiceDetail();
				
				invoiceDetail.HotShotDetailID=detailCursor.getInt(0);
				invoiceDetail.HotShotID=detailCursor.getInt(1);
				invoiceDetail.ProductID = detailCursor.getInt(2);
				invoiceDetail.Quantity = detailCursor.getDouble(3);
				invoiceDetail.QuantityForPricing = invoiceDetail.Quantity;				
				invoiceDetail.TaxAmt = detailCursor.getDouble(4);
				invoiceDetail.Each = detailCursor.getDouble(5);
				invoiceDetail.LineTotal = detailCursor.getDouble(6);
				invoiceDetail.SaleTypeID = detailCursor.getInt(7); 
				invoiceDetail.SaleType = Common.GetSaleTypeName(invoiceDetail.SaleTypeID);
				invoiceDetail.StockNo = detailCursor.getString(8);
				invoiceDetail.ProductDesc = detailCursor.getString(9);				
				
				invoiceDetails.add(invoiceDetail);
			}

			detailCursor.close();

			Common.RecalculateQuantityForPricing();

			boolean hideDollars = false;
			boolean hideLineDollars = false;

			for (int i = 0; i <= Common.NumberOfCopies - 1; i++) {

				if (i > 0) {
					if (Common.CurrentInvoice != null
							&& Common.CurrentInvoice.Printed == 1) {
						Common.CurrentInvoice.PrintStatusText = "{reset}{center}{b}{h}{w}***REPRINT***{br}";
					}

					Thread.sleep(3000);
				}

				PrintBillFromAddress();

				mPrinter.feedPaper(10);

				// Unlike printInvoice, the status banner is never printed here; it only decides
				// whether the reprint hiding settings apply.
				sb.append("{reset}{center}{b}{h}{w}Mobile Order Summary{br}").append("{reset}{center}{b}(This is NOT an Invoice){br}{br}");
						
				if (Common.HideDollarsOnAllPrints) {
					hideDollars = true;
				}

				if (Common.HideLineItemDollarsOnAllPrints) {
					hideLineDollars = true;
				}

				if (Common.CurrentInvoice != null) {					 

					if ("{reset}{center}{b}{h}{w}***REPRINT***{br}"
							.equals(Common.CurrentInvoice.PrintStatusText)) {
						if (Common.HideDollarsOnReprints) {
							hideDollars = true;
						}

						if (Common.HideLineItemDollarsOnReprints) {
							hideLineDollars = true;
						}
					}
				}  

				if (Common.CurrentCustomer.MobilePackingSlipOnly) {
					hideDollars = true;
				}

				mPrinter.printTaggedText(sb.toString());

				sb.setLength(0);

				PrintDeliveryOrderAddress(db, invoiceTemp.CustomerID,
						invoiceTemp.HotShotID,syncWord);

				firstInt="OrderID: ";
				
				// A negative id adds a centred "not synced" notice and labels the number as a
				// temporary id.
				if (Common.PrintHotShotID<0) {
					firstInt="{reset}{br}{center}{b}{h}Mobile Order Has Not Synced{br}"
							+ "Temp ID: ";
				} 
					 
				switch (PrintSize) {
				case 2:
					sb.append("{reset}{br}{left}{b}{h}").append(firstInt).append(invoiceTemp.InvoiceNo.replace("0", "O")); 
					break;
				case 3:
					sb.append("{reset}{br}{left}{b}{h}").append(firstInt).append(invoiceTemp.InvoiceNo.replace("0", "O"));					
					break;
				case 4:
					sb.append("{reset}{br}{left}{b}{h}").append(firstInt).append(invoiceTemp.InvoiceNo.replace("0", "O"));

					break;
				default:
					break;
				}
				
				String invDate = Common.GetDateTimeAsString(invoiceTemp.ScheduledDateTimeBegin, false,true);
				
				// The end time is appended only when begin and end are different objects and not
				// equal. Two equal dates print one time; a null begin with a non-null end appends
				// the end time; both null print neither.
				if (invoiceTemp.ScheduledDateTimeBegin != invoiceTemp.ScheduledDateTimeEnd
						&& (invoiceTemp.ScheduledDateTimeBegin == null
						|| !invoiceTemp.ScheduledDateTimeBegin.equals(invoiceTemp.ScheduledDateTimeEnd))) {
					invDate=invDate+" to "+Common.GetShortTimeAsString(invoiceTemp.ScheduledDateTimeEnd);
				}
				
				firstInt="Scheduled For: ";
				
				// Hot shot orders print the window length and schedule by the end date and time
				// instead of the begin.
				if (invoiceTemp.IsHotShot) {
					
					invDate = Common.GetDateTimeAsString(invoiceTemp.ScheduledDateTimeEnd, false,true);
					
					firstInt="Hot Shot Delivery with a "+String.valueOf(invoiceTemp.HotShotMinutes)+" Minute Window.\n{reset}{br}{left}{b}Scheduled For: ";
					
				}

					switch (PrintSize) {
					case 2:
						sb.append("{reset}{br}{left}{b}{h}").append(firstInt).append(invDate.replace("0", "O"));
						break;
					case 3:
						sb.append("{reset}{br}{left}{b}{h}").append(firstInt).append(invDate.replace("0", "O"));						
						break;
					case 4:
						sb.append("{reset}{br}{left}{b}{h}").append(firstInt).append(invDate.replace("0", "O"));
						 
						break;
					default:
						break;
					}
					
				sb.append("{br}");
				sb.append("{br}");
				sb.append("{reset}{left}{b}");
				String refNo = "";
				// Customer Reference Number
				if (!"".equals(Common.RM_Invoice_CustRefNo)) {
					refNo = invoiceTemp.CustRefNo;
					refNo = refNo.replace("0", "O");
					sb.append(AssignLine(Common.RM_Invoice_CustRefNo, refNo,
							false));
				}
				// Terms
				if (!"".equals(Common.RM_Invoice_Customer_Terms)) {
					sb.append(AssignLine(Common.RM_Invoice_Customer_Terms,
							invoiceTemp.PaymentMethod.replace("0", "O"), false));
					// The pre-payment line appears inside the terms block, so it is left out when
					// the terms label is empty.
					if (invoiceTemp.PaidOnSite>0.0) {
						sb.append(AssignLine("Pre-Payment Received:", n
								.format(invoiceTemp.PaidOnSite).replace("0", "O"), false));
					}
				}
				
				// Contact and ordered-by lines are always printed, with no setting to hide them.
				sb.append(AssignLine("Contact Info:", invoiceTemp.ContactInfo.replace("0", "O"), false));
				
				sb.append(AssignLine("Ordered By:", invoiceTemp.OrderedBy.replace("0", "O"), false));
				
				if (!"".equals(invoiceTemp.EmailInvoiceTo)) {
					if (!Common.SuppressEmailAddressOnInvoicePrintouts) {					 
						sb.append(AssignLine("Email To:", invoiceTemp.EmailInvoiceTo
								.replace("0", "O"), false));
					}
				}
				
				sb.append("{br}");
				sb.append("{br}");

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);

				sb.setLength(0);

				
				for (InvoiceDetail invoiceDetail : invoiceDetails) {

					sb.append(AssignLine(
							invoiceDetail.ProductDesc.replace("0", "O"), "",
							false));

					if (hideDollars || hideLineDollars) {
						sb.append(AssignInvoiceDetailLine(
								invoiceDetail.Quantity, invoiceDetail.Each,
								false));
					} else {

						sb.append(AssignInvoiceDetailLine(
								invoiceDetail.Quantity, invoiceDetail.Each, true));

					}

					mPrinter.printTaggedText(sb.toString());
					Thread.sleep(100);

					sb.setLength(0);

				}

				sb.append("{br}");

				if ("".equals(Common.RM_Invoice_MerchandiseAmount)) {
					blankLine = "";
				} else {
					if (hideDollars) {
						blankLine = "";
						sb.append(AssignLine(
								Common.RM_Invoice_MerchandiseAmount, blankLine,
								true));
					} else {
						String details = n.format(invoiceTemp.MerchandiseAmt);
						sb.append(AssignLine(
								Common.RM_Invoice_MerchandiseAmount, details
										.replace("0", "O"), true));
					}
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				if ("".equals(Common.RM_Invoice_SalesTax)) {
					blankLine = "";
				} else {
					if (hideDollars) {

						blankLine = "";

						sb.append(AssignLine(Common.RM_Invoice_SalesTax,
								blankLine, true));

					} else {
						String details = n.format(invoiceTemp.TaxAmt);

						sb.append(AssignLine(Common.RM_Invoice_SalesTax,
								details.replace("0", "O"), true));

					}
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				// The order total and pre-paid lines use fixed labels and are always printed,
				// unlike the label-driven invoice totals.
				if (hideDollars) {
					blankLine = "";

					sb.append(AssignLine("Order Total:", blankLine,
							true));
				} else {
					String details = n.format(invoiceTemp.InvoiceTotal);

					sb.append(AssignLine("Order Total:", details
							.replace("0", "O"), true));
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				
				String details = n.format(invoiceTemp.PaidOnSite);
				
				if (hideDollars) {
					blankLine = "";

					sb.append(AssignLine("Order Pre-Paid OnSite:", blankLine,
							true));
				} else {
					

					sb.append(AssignLine("Order Pre-Paid OnSite:", details
							.replace("0", "O"), true));
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				if (invoiceTemp.PaidOnSite != 0) {

					if (!"".equals(Common.RM_Invoice_PaymentType)) {
						sb.append(AssignLine(Common.RM_Invoice_PaymentType,
								invoiceTemp.PaymentType, true));
					}

					if (!"".equals(Common.RM_Invoice_CheckNoApprovalCode)) {
						sb.append(AssignLine(
								Common.RM_Invoice_CheckNoApprovalCode,
								invoiceTemp.CheckNoApprovalCode.replace("0",
										"O"), true));
					}

				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				if ("".equals(Common.RM_Invoice_BalanceDue)) {
					blankLine = "";
				} else {

					if (hideDollars) {
						blankLine = "";

						sb.append(AssignLine(Common.RM_Invoice_BalanceDue,
								blankLine, true));
					} else {
						String details2 = n.format(invoiceTemp.UnpaidBalance);

						sb.append(AssignLine(Common.RM_Invoice_BalanceDue,
								details2.replace("0", "O"), true));
					}
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);

				if (!"".equals(Common.RM_Invoice_Driver)) {
					sb.append("{reset}{left}{b}{br}");
					sb.append(Common.RM_Invoice_Driver);
					sb.append(Common.SelectedDriverName);
					sb.append("{br}");
				}

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);
				sb.setLength(0);
				
				// The order printout ends with the comments only, then a 180-dot feed.
				mPrinter.feedPaper(40);
				
				// Characters per line for wrapping
				int charWrap = 47;

				if ("DPP-250".equals(Common.RM_Printer)) {
					charWrap = 37;
				}

				mPrinter.feedPaper(10);
				
				String comments = Common.WrapText(
						invoiceTemp.Comments.replace("0", "O"), charWrap);

				String notes = Common.WrapText(
						invoiceTemp.Notes.replace("0", "O"), charWrap);
				
				sb.setLength(0);

				sb.append("{reset}{left}");
				sb.append(comments);

				mPrinter.printTaggedText(sb.toString());

				mPrinter.feedPaper(180);

				sb.setLength(0);
			}
			
			db.close();
			
			CloseForm(true);
		} catch (Exception ex) {
			Common.showDialog("Failed To Print", "Failed To Print", thisContext);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);
			return;
		}
	}

	/**
	 * Prints the driver summary for DeviceLog theLogID, then closes as confirmed. Header fields,
	 * mobile orders and the payment and product breakdowns all come from theLogID.
	 */
	private void printLogout(int theLogID) {

		try {
			String deviceLogID = "";
			NumberFormat n = NumberFormat.getCurrencyInstance(Common.Locale);
			DecimalFormat df = new DecimalFormat("#.#");

			// The last-full-sync text comes from default shared preferences. The raw form is kept
			// for parsing in the sync-age check near the end; the display form has zeros turned
			// into O.
			String lastFullSyncRaw = PreferenceManager
					.getDefaultSharedPreferences(this)
					.getString("lastfullsync", "");
			String lastFullSync = lastFullSyncRaw.replace("0", "O");

			SQLiteDatabase db = Common.dbh.getReadableDatabase();

			// Mobile orders for this log are HotShotsSync rows whose InvoiceNo equals the log id
			// as text. All their totals count toward sales, but only payment types 1 and 2 count
			// as prepaid. Orders of 100 (prepay 40, type 1) and 50 (prepay 50, type 3) give 2
			// orders, 150 sales and 40 prepaid.
			Cursor orderCursor = db.rawQuery("Select HotShotID, OrderTotal, PrePayAmount, "
					+ "PaymentTypeID, PaymentID from HotShotsSync where InvoiceNo='"+String.valueOf(theLogID)+"' order by HotShotID COLLATE NOCASE",null);
			
			int orderCount = 0;
			double totalSales = 0.0;
			double totalPrePaid=0.0;
			while (orderCursor.moveToNext()) {		
				 
				orderCount=orderCount+1;
				totalSales=totalSales+orderCursor.getDouble(1);
				if (orderCursor.getInt(3)==1 || orderCursor.getInt(3)==2 ) {
					totalPrePaid=totalPrePaid+orderCursor.getDouble(2);
				}	
									
			}
			
			orderCursor.close();
			
			String orderCountString = String.valueOf(orderCount).replace("0", "O");
			String totalSalesString = n.format(totalSales).replace("0", "O");
			String totalPrePaidString = n.format(totalPrePaid).replace("0", "O");

			// The header fields come from the DeviceLog row for this device and log id; with no
			// row, every field is blank and the mileage is zero.
			Cursor dlogCursor = db
					.rawQuery(
							"SELECT dl.DeviceID, sr.Rep, sr.RepFName || ' ' || sr.RepLName as DisplayName, l.LocationDesc, "
									+ "dl.StartMileage, dl.EndMileage, dl.StartDateTime, dl.EndDateTime, dl.DeviceLogID,\tdl.StartInvoiceNo,\tdl.EndInvoiceNo,\tdl.TotalNoInvoices,\tdl.TotalSales,\tdl.TotalCash "
									+ "FROM DeviceLog dl "
									+ "inner join SalesRep sr on dl.RepID=sr.RepID "
									+ "inner join Locations l on dl.LocationID=l.LocationID "
									+ "where dl.DeviceID="
									+ Common.DeviceID
									+ " and dl.DeviceLogID="
									+ String.valueOf(theLogID), null);

			String deviceID;
			String driver;
			String displayName;
			String truckNo;
			double startMiles;
			double endMiles;
			String loginDate;
			String logoutDate;
			String startInvoice;
			String endInvoice;
			String totalInvoices;
			String totalSalesForLog;
			String totalForCustomerString;
			String totalForCustomerStringPaidPortion;

			if (dlogCursor.moveToNext()) {
				deviceID = dlogCursor.getString(0).replace("0", "O");
				driver = dlogCursor.getString(1).replace("0", "O");
				displayName = dlogCursor.getString(2).replace("0", "O");
				truckNo = dlogCursor.getString(3).replace("0", "O");
				startMiles = dlogCursor.getDouble(4);
				endMiles = dlogCursor.getDouble(5);
				loginDate = dlogCursor.getString(6);
				logoutDate = dlogCursor.getString(7);
				deviceLogID = dlogCursor.getString(8).replace("0", "O");
				startInvoice = dlogCursor.getString(9).replace("0", "O");
				endInvoice = dlogCursor.getString(10).replace("0", "O");
				totalInvoices = dlogCursor.getString(11).replace("0", "O");
				totalSalesForLog = n.format(dlogCursor.getDouble(12)).replace("0", "O");
				totalForCustomerString = n.format(dlogCursor.getDouble(13)).replace("0", "O");
				// The paid portion is TotalCash less the prepaid sum; 300 cash with 40 prepaid
				// prints 260.
				totalForCustomerStringPaidPortion = n.format(
						dlogCursor.getDouble(13) - totalPrePaid).replace("0", "O");
			} else {
				deviceID = "";
				driver = "";
				displayName = "";
				truckNo = "";
				startMiles = 0.0;
				endMiles = 0.0;
				loginDate = "";
				logoutDate = "";
				startInvoice = "";
				endInvoice = "";
				totalInvoices = "";
				totalSalesForLog = "";
				totalForCustomerString = "";
				totalForCustomerStringPaidPortion = "";
			}

			dlogCursor.close();

			// Counts every invoice with Shipped set to -1 in the table, not only those from this
			// log; the count drives the deleted-invoice lines and section.
			Cursor deleteCursor = db.rawQuery("Select count(*) from Invoices where Shipped=-1",null);
			String deleteInvoiceCountString = "";
			int deleteInvoiceCount = 0;
			while (deleteCursor.moveToNext()) {
				deleteInvoiceCount=deleteCursor.getInt(0);
				deleteInvoiceCountString = String.valueOf(deleteInvoiceCount).replace("0", "O");
			}			
			deleteCursor.close();

			// For the dd/mm/yyyy format, the date part of each timestamp is rebuilt through
			// Common.GetLeadingZeroDateText. Each value needs at least three space-separated
			// parts; fewer, as with an empty value from a missing log row, throws and ends the
			// report through the outer catch.
			if ("dd/mm/yyyy".equals(Common.RM_DateFormat.toLowerCase())) {

				String[] s1_split = loginDate.split(" ");
				String[] s2_split = logoutDate.split(" ");

				loginDate = Common.GetLeadingZeroDateText(s1_split[0], true)
						+ " " + s1_split[1] + " " + s1_split[2];
				logoutDate = Common.GetLeadingZeroDateText(s2_split[0], true)
						+ " " + s2_split[1] + " " + s2_split[2];
			}

			String loginDateString = loginDate.replace("0", "O");
			String logoutDateString = logoutDate.replace("0", "O");

			PrintImage("CompanyLogo");

			mPrinter.feedPaper(10);

			PrintCompanyAddress();

			StringBuilder sb2 = new StringBuilder();
			sb2.append("{br}");

			// With start 12345.6 and end 12410.1, the "#.#" format prints 64.5 miles.
			double totalMiles = endMiles - startMiles;

			switch (PrintSize) {
			case 2:
				sb2.append("{reset}{br}{center}{b}{h}{w}Driver{br}Summary Report{br}{br}");
				break;
			case 3:
				sb2.append("{reset}{br}{center}{b}{h}{w}Driver Summary Report{br}{br}");
				break;
			case 4:
				sb2.append("{reset}{br}{center}{b}{h}{w}Driver Summary Report{br}");
				break;
			default:
				break;
			}

			// Indicate whether there was an internet connection at logout

			if (Common.InternetAvailableAtLogout) {
				sb2.append("{reset}{center}Internet Connection Detected At Logout{br}{br}");
			} else {
				sb2.append("{reset}{center}{b}******************************************{br}");
				sb2.append("{reset}{center}{b}Internet Connection NOT Detected At Logout{br}");
			}

			StringBuilder sb3 = new StringBuilder();

			// Invoices on this device with RouteUpdate set to 1 are listed as not uploaded.
			Cursor detailInvoice = db
					.rawQuery(
							"Select InvoiceNo from Invoices where DeviceID="
									+ Common.DeviceID
									+ " and RouteUpdate=1", null);
			while (detailInvoice.moveToNext()) {
				String notUploaded = detailInvoice.getString(0).replace("0", "O");
				sb3.append("{reset}{center}{b}");
				sb3.append(notUploaded);
				sb3.append("{br}");
			}
			detailInvoice.close();

			if (sb3.length() > 0) {
				sb2.append("{reset}{center}{b}The following Invoices have NOT uploaded!{br}");
				sb2.append(sb3.toString());
				sb2.append("{reset}{center}{b}******************************************{br}{br}");
			}

			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("Date", Common.GetCurrentDateTimeString(true), false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("Driver: " + driver, displayName, false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("Loc:", truckNo, false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("DeviceID", deviceID, false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("DeviceLogID", deviceLogID, false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("Login Date/Time", loginDateString, false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("Logout Date/Time", logoutDateString, false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("Last Full Sync", lastFullSync, false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append("{br}");
			sb2.append(AssignLine("First Invoice #", startInvoice, false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("Last Invoice #", endInvoice, false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("Total # of Invoices", totalInvoices, false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			if (deleteInvoiceCount>0) {
				sb2.append(AssignLine("Total # of Deleted Invoices",
						deleteInvoiceCountString, false));
				mPrinter.printTaggedText(sb2.toString());
				Thread.sleep(100);
				sb2.setLength(0);
			}

			if (orderCount>0) {
				sb2.append("{br}");
				sb2.append(AssignLine("Total # of Mobile Orders", orderCountString, false));
				mPrinter.printTaggedText(sb2.toString());
				Thread.sleep(100);
				sb2.setLength(0);

				sb2.append(AssignLine("Total Order Dollars", totalSalesString, false));
				mPrinter.printTaggedText(sb2.toString());
				Thread.sleep(100);
				sb2.setLength(0);
			}

			sb2.append("{br}");
			sb2.append(AssignLine("Start Miles", df.format(startMiles), false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("End Miles", df.format(endMiles), false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append(AssignLine("TotalMiles", df.format(totalMiles).replace("0", "O"), false));
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append("{br}");

			if (!Common.HideTotalSalesOnDriverLogoutReport) {
				sb2.append(AssignLine("Total Sales", totalSalesForLog, false));
			}

			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			// With no prepayments, one cash line shows the log's TotalCash. Otherwise the cash is
			// split into the paid portion and the prepaid sum, then shown in full as the grand
			// total.
			if (totalPrePaid==0) {
				sb2.append(AssignLine(
						"Paid OnSite Received*",
						totalForCustomerString,
						false));
				mPrinter.printTaggedText(sb2.toString());
				Thread.sleep(100);
				sb2.setLength(0);
			} else {
				sb2.append(AssignLine(
						"Paid OnSite Received*",
						totalForCustomerStringPaidPortion,
						false));
				
				sb2.append(AssignLine(
						"PrePay OnSite Received*",
						totalPrePaidString,
						true));
				
				sb2.append(AssignLine(
						"Grand Total Received*",
						totalForCustomerString,
						false));
				mPrinter.printTaggedText(sb2.toString());
				Thread.sleep(100);
				sb2.setLength(0);
			} 

			sb2.append("{br}");
			sb2.append(AssignLine("Payment Breakdown...", "", false));		 		
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);
									
			// Sums, for each payment type, the on-site payments of this log's non-deleted invoices
			// plus the prepayments of this log's mobile orders. Types 1 and 2 get a leading
			// asterisk to match the asterisked received lines, and types summing to zero are
			// skipped.
			String sql="Select  t.PaymentTypeDesc, t.PaymentTypeID, sum(t.TotalPaid) as TotalPaid From (Select pt.PaymentTypeDesc, pt.PaymentTypeID, i.PaidOnSite as TotalPaid from Invoices i " + 
					"inner join PaymentType pt on i.PaymentTypeID=pt.PaymentTypeID where i.Shipped<>-1 and i.DeviceID="+Common.DeviceID+" and i.DeviceLogID="+theLogID; 
					
			sql=sql+" union all " + 
					"Select pt.PaymentTypeDesc, pt.PaymentTypeID, i.PrePayAmount as TotalPaid from HotShotsSync i " + 
					"inner join PaymentType pt on i.PaymentTypeID=pt.PaymentTypeID where i.InvoiceNo='"+theLogID+"' " + 
					") t " + 
					"Group By t.PaymentTypeDesc, t.PaymentTypeID order by t.PaymentTypeDesc COLLATE NOCASE ";
			 			
			Cursor paymentCursor = db.rawQuery(sql,null);
			
			while (paymentCursor.moveToNext()) {
				 
				String paymentDesc=paymentCursor.getString(0);
				int paymentTypeID=paymentCursor.getInt(1);
				double paidAmount=paymentCursor.getDouble(2);
				
				if (paymentTypeID==1 || paymentTypeID==2) {
					paymentDesc="*"+paymentDesc;
				}
				
				if (paidAmount!=0) {
					sb2.append(AssignLine(paymentDesc,
							n.format(paidAmount).replace(
									"0", "O"), true));
				}	
				
			}

			double totalInvoiceTotal = 0.0;
			
			paymentCursor.close();
			
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);

			sb2.append("{br}");
			sb2.append(AssignLine("Product Breakdown...", "", false));
			
			// Sums quantity per stock number over this log's non-deleted invoices. Lines with
			// SaleTypeID 3 are left out unless Common.IncludeRefundsInProductBreakdown is set.
			sql="Select inv.StockNo, sum(id.Quantity) as Total from Invoices i inner join InvoiceDetails id on i.InvoiceNo=id.InvoiceNo " + 
					"inner join Inventory inv on id.ProductID=inv.ProductID " + 
					"where id.SaleTypeID <> 3 and i.Shipped<>-1 and i.DeviceID="+Common.DeviceID+" and  i.DeviceLogID="+theLogID + 
					" Group By inv.StockNo order by inv.StockNo COLLATE NOCASE";
			
			if (Common.IncludeRefundsInProductBreakdown) {
				sql="Select inv.StockNo, sum(id.Quantity) as Total from Invoices i inner join InvoiceDetails id on i.InvoiceNo=id.InvoiceNo " + 
						"inner join Inventory inv on id.ProductID=inv.ProductID " + 
						"where i.Shipped<>-1 and i.DeviceID="+Common.DeviceID+" and  i.DeviceLogID="+theLogID + 
						" Group By inv.StockNo order by inv.StockNo COLLATE NOCASE";
			}
			
			Cursor productCursor = db.rawQuery(sql,null);
			
			while (productCursor.moveToNext()) {				 
				// The quantity is printed by String.valueOf on a double, so 12 prints as "12.O"
				// after the zero swap.
				sb2.append(AssignLine(productCursor.getString(0), String.valueOf(
						productCursor.getDouble(1)).replace("0", "O"), true));
			}
			
			productCursor.close();
			
			mPrinter.printTaggedText(sb2.toString());
			Thread.sleep(100);
			sb2.setLength(0);
			
			// Lists every invoice marked Shipped = -1 with customer, amounts and last modifier,
			// then totals them; DISTINCT removes the duplicates that the InventoryTransactions
			// join can add.
			if (deleteInvoiceCount>0) {
				sb2.append("{reset}{br}{b}{h}{w}Deleted Invoices{br}{br}");			 
				sb2.append(AssignLine("Invoices Deleted By The Office:","",false));
				
				sql="select distinct i.InvoiceNo, c.CompanyName, i.InvoiceTotal, "
						+ "i.PaidOnSite, sr.RepFName ,  sr.RepLName "
						+ "from Invoices i left outer join InventoryTransactions it on i.InvoiceNo=it.InvoiceNo "
						+ "inner join Customer c on i.CustomerID=c.CustomerID "
						+ "inner join SalesRep sr on i.LastModifiedByID=sr.RepID where i.Shipped=-1 order by i.InvoiceNo";
				
				Cursor deleteCursor2 = db.rawQuery(sql,null);
				double totalPaidOnSite=0.0;
				while (deleteCursor2.moveToNext()) {
					
					String tempInvoiceNo = deleteCursor2.getString(0);
					String tempTo=deleteCursor2.getString(1);
					double tempInvoiceTotal = deleteCursor2.getDouble(2);
					double tempPaidOnSite = deleteCursor2.getDouble(3);
					String tempRepFName = deleteCursor2.getString(4);
					String tempRepLName = deleteCursor2.getString(5);
					
					totalPaidOnSite=totalPaidOnSite+tempPaidOnSite;
					totalInvoiceTotal=totalInvoiceTotal+tempInvoiceTotal;
					String deletedBy=tempRepFName.trim()+" "+tempRepLName.trim();
					
					String invoiceTotalForCustomerString = n.format(tempInvoiceTotal).replace("0", "O");
					String paidOnSiteString = n.format(tempPaidOnSite).replace("0", "O");
					
					sb2.append(tempInvoiceNo);
					sb2.append(" for ");
					sb2.append(invoiceTotalForCustomerString);
					sb2.append(" with ");
					sb2.append(paidOnSiteString);
					sb2.append(" paid onsite.{br}To: ");
					sb2.append(tempTo.trim());
					sb2.append(" Deleted By: ");
					sb2.append(deletedBy);
					sb2.append("{br}{br}");
				}
				
				deleteCursor2.close();
				
				sb2.append("{reset}{br}{br}");
				sb2.append(AssignLine("Total Deleted Invoices:",String.valueOf(deleteInvoiceCount),false));
				sb2.append(AssignLine("Deleted Invoice Total:",n.format(totalInvoiceTotal),false));
				sb2.append(AssignLine("Deleted Paid OnSite Total:",n.format(totalPaidOnSite),false));
				
				mPrinter.printTaggedText(sb2.toString());
				Thread.sleep(100);
				sb2.setLength(0);
			}
			
			try {
				
				// The sync age is parsed with the configured date format plus " hh:mm aa" and
				// split into whole days. More than one day prints the warning, and more than two
				// days adds a NOTICE banner first; 2.5 days gives 2, which prints the warning
				// only. Parse failures skip the check without a message.
				Date logIn = new SimpleDateFormat(Common.RM_DateFormat+" hh:mm aa").parse(lastFullSyncRaw);
				Date logOut = new Date();
				
				long diff = logOut.getTime() - logIn.getTime();

				long seconds = diff / 1000 % 60;
				long minutes = diff / (60 * 1000) % 60;
				long hours = diff / (60 * 60 * 1000) % 24;
				long days = diff / (24 * 60 * 60 * 1000);
				
				if (days>1) {
					
					if (days>2) {
						mPrinter.printTaggedText("{reset}{br}{center}{b}{h}{w}NOTICE!!!{br}{br}");
					}
					
					mPrinter.printTaggedText("{reset}{br}{center}{b}{h}Last Full Sync Was Over "+days+" Or More Days Ago!");
				}
				
			} catch (Exception ex)
			{
				
			}
			
			// The leftover inventory footer is added unless
			// Common.RM_SuppressInventoryPrintoutOnLogoutReport is set.
			if (!Common.RM_SuppressInventoryPrintoutOnLogoutReport) {
				mPrinter.printTaggedText(printInventoryFooter(db));
			}

			mPrinter.feedPaper(180);

			db.close();

			CloseForm(true);

		} catch (Exception ex) {
			Common.showDialog("Failed To Print", "Failed To Print", thisContext);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);
			return;
		}

	}

	/**
	 * Prints the truck load report: header, one block per TruckInventory row sorted by stock and
	 * lot number, then the leftover footer, and closes as confirmed.
	 */
	private void printInventory() {

		try {
			Cursor driverCursor = null;
			String driverName = "";
			String truckNo = "";
			SQLiteDatabase db = Common.dbh.getReadableDatabase();

			// Driver and truck come from the current DeviceLog row; without a row they stay blank.
			String sql = "SELECT sr.RepFName || ' ' || sr.RepLName as DisplayName, l.LocationDesc "
					+ "FROM DeviceLog dl "
					+ "inner join SalesRep sr on dl.RepID=sr.RepID "
					+ "inner join Locations l on dl.LocationID=l.LocationID "
					+ "where dl.DeviceID="
					+ Common.DeviceID
					+ " and dl.DeviceLogID="
					+ String.valueOf(Common.CurrentDeviceLogID);

			driverCursor = db.rawQuery(sql, null);
			if (driverCursor.moveToNext()) {
				driverName = driverCursor.getString(0);
				driverName = driverName.replace("0", "O");

				truckNo = driverCursor.getString(1);
				truckNo = truckNo.replace("0", "O");
			}
			driverCursor.close();

			StringBuilder sb = new StringBuilder();

			PrintImage("CompanyLogo");

			mPrinter.feedPaper(10);

			PrintCompanyAddress();
			sb.setLength(0);

			sb.append("{br}");

			switch (PrintSize) {
			case 2:
				sb.append("{reset}{br}{center}{b}{h}{w}Truck Load Rpt");
				sb.append("{br}");
				sb.append("{br}");
				break;
			case 3:
				sb.append("{reset}{br}{center}{b}{h}{w}Truck Load Report{br}");
				sb.append("{br}");
				break;
			case 4:
				sb.append("{reset}{br}{center}{b}{h}{w}Truck Load Report");
				sb.append("{br}");
				sb.append("{br}");
				break;
			default:
				break;
			}

			// Date
			sb.append(AssignLine("Date", Common.GetCurrentDateTimeString(
					true).replace("0", "O"), false));
			sb.append(AssignLine("Driver:", driverName, false));
			sb.append(AssignLine("Truck No:", truckNo, false));
			sb.append(AssignLine("DeviceID", Common.DeviceID.replace("0",
					"O"), false));
			sb.append("{br}");
			sb.append("{br}");

			mPrinter.printTaggedText(sb.toString());
			Thread.sleep(100);

			sb.setLength(0);

			String prodids = "";
			String lotids = "";
			String currents = "";
			String qtyLoaded = "";
			String qtyRemaining = "";
			String copiedFromHost = "";
			String stockNo = "";
			String lotNo = "";

			sql = "Select t.ProductID, t.LotID, t.Current, t.QtyLoaded, t.QtyRemaining, t.CopiedFromHost, i.StockNo, "
					+ "ifnull(l.LotNo,'') as LotNo  from TruckInventory t inner join Inventory i on i.productid=t.productid left outer join lots l on t.lotid=l.lotid order by i.StockNo COLLATE NOCASE, ifnull(l.LotNo,'') COLLATE NOCASE";

			Cursor truckCursor = db.rawQuery(sql, null);
			while (truckCursor.moveToNext()) {
				prodids = truckCursor.getString(0);
				lotids = truckCursor.getString(1);
				currents = truckCursor.getString(2);
				qtyLoaded = truckCursor.getString(3);
				qtyRemaining = truckCursor.getString(4);
				copiedFromHost = truckCursor.getString(5);
				stockNo = truckCursor.getString(6);
				lotNo = truckCursor.getString(7);

				if (lotNo == null) {
					lotNo = "";
				}

				// The stock heading and column titles repeat for every row, so a product with
				// several lots prints them once per lot.
				if (!stockNo.equals("")) {
					sb.append(AssignLine(stockNo.replace("0", "O"), "", false));
					switch (PrintSize) {
					case 2:
						sb.append("Lot No:   Qty:    Init    Remain");
						break;
					case 3:
						sb.append("Lot No:            Qty:    Init           Remain");
						break;
					case 4:
						sb.append("Lot No:                    Qty:       Init                   Remain");
						break;
					default:
						break;
					}
				}
				sb.append("{br}");
				// Lot, loaded and remaining quantities are lined up in columns by
				// AssignInventoryLine.
				sb.append(AssignInventoryLine(lotNo.replace("0", "O"), qtyLoaded
						.replace("0", "O"), qtyRemaining.replace("0", "O")));

				sb.append("{br}");

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);

				sb.setLength(0);
			}

			truckCursor.close();

			truckCursor = null;

			sb.append(printInventoryFooter(db));

			mPrinter.printTaggedText(sb.toString());
			Thread.sleep(100);

			mPrinter.feedPaper(180);

			db.close();

			CloseForm(true);
		} catch (Exception ex) {
			Common.showDialog("Failed To Print", "Failed To Print", thisContext);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);
			return;
		}
	}

	/**
	 * Prints the truck load report like printInventory, adding under each product and lot its
	 * inventory transactions in time order, then the leftover footer.
	 */
	private void printInventoryExtended() {
		try {
			Cursor driverCursor = null;
			String driverName = "";
			String truckNo = "";

			SQLiteDatabase db = Common.dbh.getReadableDatabase();

			String sql = "SELECT sr.RepFName || ' ' || sr.RepLName as DisplayName, l.LocationDesc FROM DeviceLog dl inner join SalesRep sr on "
					+ "dl.RepID=sr.RepID inner join Locations l on dl.LocationID=l.LocationID where dl.DeviceID="
					+ Common.DeviceID
					+ " and dl.DeviceLogID="
					+ String.valueOf(Common.CurrentDeviceLogID);

			driverCursor = db.rawQuery(sql, null);
			if (driverCursor.moveToNext()) {
				driverName = driverCursor.getString(0);
				driverName = driverName.replace("0", "O");

				truckNo = driverCursor.getString(1);
				truckNo = truckNo.replace("0", "O");
			}
			driverCursor.close();

			StringBuilder sb = new StringBuilder();

			PrintImage("CompanyLogo");

			mPrinter.feedPaper(10);

			PrintCompanyAddress();
			sb.setLength(0);

			sb.append("{br}");

			switch (PrintSize) {
			case 2:
				sb.append("{reset}{br}{center}{b}{h}{w}Truck Load Rpt");
				sb.append("{br}");
				sb.append("{br}");
				break;
			case 3:
				sb.append("{reset}{br}{center}{b}{h}{w}Truck Load Report{br}");
				sb.append("{br}");
				break;
			case 4:
				sb.append("{reset}{br}{center}{b}{h}{w}Truck Load Report");
				sb.append("{br}");
				sb.append("{br}");
				break;
			default:
				break;
			}

			// Date
			sb.append(AssignLine("Date", Common.GetCurrentDateTimeString(
					true).replace("0", "O"), false));
			sb.append(AssignLine("Driver:", driverName, false));
			sb.append(AssignLine("Truck No:", truckNo, false));
			sb.append(AssignLine("DeviceID", Common.DeviceID.replace("0",
					"O"), false));
			sb.append("{br}");
			sb.append("{br}");

			mPrinter.printTaggedText(sb.toString());
			Thread.sleep(100);

			sb.setLength(0);

			String prodids = "";
			String lotids = "";
			String currents = "";
			String qtyLoaded = "";
			String qtyRemaining = "";
			String copiedFromHost = "";
			String stockNo = "";
			String lotNo = "";

			sql = "Select t.ProductID, t.LotID, t.Current, t.QtyLoaded, t.QtyRemaining, t.CopiedFromHost, i.StockNo, "
					+ "ifnull(l.LotNo,'') as LotNo  from TruckInventory t inner join Inventory i on i.productid=t.productid left outer join lots l on t.lotid=l.lotid order by i.StockNo COLLATE NOCASE, ifnull(l.LotNo,'') COLLATE NOCASE";

			Cursor truckCursor = db.rawQuery(sql, null);
			while (truckCursor.moveToNext()) {
				prodids = truckCursor.getString(0);
				lotids = truckCursor.getString(1);
				currents = truckCursor.getString(2);
				qtyLoaded = truckCursor.getString(3);
				qtyRemaining = truckCursor.getString(4);
				copiedFromHost = truckCursor.getString(5);
				stockNo = truckCursor.getString(6);
				lotNo = truckCursor.getString(7);

				if (lotNo == null) {
					lotNo = "";
				}

				if (!stockNo.equals("")) {
					sb.append(AssignLine(stockNo.replace("0", "O"), "", false));
					switch (PrintSize) {
					case 2:
						sb.append("Lot No:   Qty:    Init    Remain");
						break;
					case 3:
						sb.append("Lot No:            Qty:    Init           Remain");
						break;
					case 4:
						sb.append("Lot No:                    Qty:       Init                   Remain");
						break;
					default:
						break;
					}
					sb.append("{br}");
				}

				sb.append(AssignInventoryLine(lotNo.replace("0", "O"), qtyLoaded
						.replace("0", "O"), qtyRemaining.replace("0", "O")));

				// Transactions are selected by the row's product and lot ids, with the timestamp
				// cut to its first 16 characters. Location ids with no Locations row print as
				// empty strings.
				String productQuery = "SELECT it.TransTypeID, IFNULL(it.FromLocationID,0) as FromLocationID, IFNULL(l1.LocationDesc,'') as FromLocation, "
						+ "IFNULL(l2.LocationDesc,'') as ToLocation, Substr(TransDateTime, 1, 16) as TransDateTime, "
						+ "Quantity, Reason, RouteUpdate FROM InventoryTransactions it "
						+ "left outer join Locations l1 on l1.LocationID=it.FromLocationID "
						+ "left outer join Locations l2 on l2.LocationID=it.ToLocationID where it.ProductID="
						+ prodids
						+ " and it.LotID="
						+ lotids
						+ " Order By it.TransDateTime";

				// Reopens the database if the handle has been closed.
				if (!db.isOpen()) {
					db = Common.dbh.getReadableDatabase();
				}

				Cursor productCursor = db.rawQuery(productQuery, null);
				while (productCursor.moveToNext()) {
					int faction = productCursor.getInt(0);
					int fromLocationID = productCursor.getInt(1);

					String ffrom = productCursor.getString(2).trim();

					if ("0".equals(ffrom)) {
						ffrom = "";
					}

					String fto = productCursor.getString(3).trim();

					if ("0".equals(fto)) {
						fto = "";
					}

					String fdate = productCursor.getString(4).trim();
					String fqty = productCursor.getString(5).trim();
					String freason = productCursor.getString(6).trim();
					int froute = productCursor.getInt(7);

					String updateIndicator = " ";

					// Transactions with RouteUpdate 1 get a "!" marker at the start of the line.
					if (froute == 1) {
						updateIndicator = "!";
					}

					String sign = "+";
					String faction2;

					// TransTypeID picks the label, the location shown and the sign. Types 2, 3, 5
					// and 7 subtract, as does a type 4 transfer whose source is
					// Common.SelectedTruckID; there the destination is shown as "Xfer To". Types
					// 5, 6, 7 and 9 show the destination location. Type 8 prints "?" with a blank
					// label, and unknown types print nothing. A non-numeric SelectedTruckID makes
					// parseInt throw.
					switch (faction) {

					// INCR,DECR,SALE,XFER,ALL,RTRN,RPLC,INVT,RFND

					case 1:
						faction2 = " Incr From ";
						break;
					case 2:
						faction2 = " Decr From ";
						sign = "-";
						break;
					case 3:
						faction2 = " Sold From ";
						sign = "-";
						break;
					case 4:
						if (fromLocationID == Integer
								.parseInt(Common.SelectedTruckID)) {
							faction2 = " Xfer To ";
							ffrom = fto;
							sign = "-";
						} else {
							faction2 = " Xfer From ";
						}
						break;
					case 5:
						faction2 = " ALL To ";
						ffrom = fto;
						sign = "-";
						break;
					case 6:
						faction2 = " Rtrn From ";
						ffrom = fto;
						break;
					case 7:
						faction2 = " Rplc From ";
						ffrom = fto;
						sign = "-";
						break;
					case 8:
						faction2 = "           ";
						sign = "?";
						break;
					case 9:
						faction2 = " Rfnd From ";
						ffrom = fto;
						break;
					default:
						faction2 = "";
						ffrom = "";
						sign = "";
						break;
					}

					if (!"".equals(sign)) {

						sb.append(AssignLine(updateIndicator.replace("0", "O")
								+ fdate.replace("0", "O") + " -" + faction2
								+ ffrom.replace("0", "O"), sign.replace("0", "O")
								+ fqty.replace("0", "O"), false));

						// The reason goes on its own line unless it is empty or "0".
						if (!"".equals(freason)) {
							if (!"0".equals(freason)) {

								sb.append("{reset}{left}{b}");
								sb.append(freason.replace("0", "O"));
								sb.append("{br}");

							}
						}

					}

				}

				productCursor.close();

				productCursor = null;

				sb.append("{br}");

				mPrinter.printTaggedText(sb.toString());
				Thread.sleep(100);

				sb.setLength(0);
			}

			truckCursor.close();

			truckCursor = null;

			sb.append(printInventoryFooter(db));

			mPrinter.printTaggedText(sb.toString());

			db.close();

			mPrinter.feedPaper(180);

			CloseForm(true);
		} catch (Exception ex) {
			Common.showDialog("Failed To Print", "Failed To Print", thisContext);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);
			return;
		}
	}

	/**
	 * Builds the leftover section for stocked items (Inventory = 1). It sums QtyRemaining per
	 * product and splits the sum into whole bulk units and leftover single units. The heading uses
	 * the first row's BulkSizeName; with no rows it returns an empty string.
	 */
	private String printInventoryFooter(SQLiteDatabase db) {

		StringBuilder sb = new StringBuilder();
		String stockNo = "";
		String bulkSizeName = "";
		double bulkSizeMultiplier = 0.0;
		double packageSizeMultiplier = 0.0;
		double runningQtyDisplay = 0.0;
		double divisor = 0.0;
		int runningQtyInt = 0;
		double remainder = 0.0;
		int remainderInt = 0;

		sb.append("{br}");
		sb.append("{br}");
		
		Cursor truckCursor = db
				.rawQuery(
						"Select i.ProductID,  i.StockNo, i.BulkSizeName, "
								+ "i.BulkSizeMultiplier, i.PackageSizeMultiplier, sum(t.QtyRemaining) as QtyRemaining from TruckInventory t "
								+ "inner join Inventory i on i.productid=t.productid where i.Inventory=1 group by i.ProductID,  i.StockNo, i.BulkSizeName, "
								+ "i.BulkSizeMultiplier, i.PackageSizeMultiplier order by i.StockNo COLLATE NOCASE",
						null);

		boolean newN = true;
		boolean hasInventory = false;
		
		while (truckCursor.moveToNext()) {
			truckCursor.getString(0);
			stockNo = truckCursor.getString(1);
			bulkSizeName = truckCursor.getString(2);
			bulkSizeMultiplier = truckCursor.getDouble(3);
			packageSizeMultiplier = truckCursor.getDouble(4);
			runningQtyDisplay = truckCursor.getDouble(5);
			
			// A bulk unit is BulkSizeMultiplier times PackageSizeMultiplier singles, with 1 used
			// when the product is zero. Remaining 2250 with multipliers 10 and 100 gives divisor
			// 1000, 2 whole units and 250 left over, printed "2 (25O)".
			divisor = bulkSizeMultiplier * packageSizeMultiplier;
			if (divisor == 0) {
				divisor = 1.0;
			}

			// floor rounds negative stock down: -300 with divisor 1000 gives -1 whole unit and a
			// leftover of 700, printed "-1 (7OO)".
			runningQtyInt = (int) Math.floor(runningQtyDisplay / divisor);

			// fraction of a bulk unit, e.g. 0.25 for 250 / 1000
			remainder = (runningQtyDisplay / divisor) - runningQtyInt;

			remainderInt = (int) Math.round(remainder * divisor);

			if (newN) {

				switch (PrintSize) {
				case 2:
					sb.append("{reset}{br}{center}{b}{h}{w}");
					sb.append(bulkSizeName);
					sb.append("s Leftover");
					sb.append("{br}");
					sb.append("{br}");

					break;
				case 3:
					sb.append("{reset}{br}{center}{b}{h}{w}");
					sb.append(bulkSizeName);
					sb.append("s Leftover");
					sb.append("{br}");
					sb.append("{br}");

					break;
				case 4:
					sb.append("{reset}{br}{center}{b}{h}{w}");
					sb.append(bulkSizeName);
					sb.append("s Leftover");
					sb.append("{br}");
					sb.append("{br}");

					break;
				default:
					break;
				}

			}

			newN = false;
			 
			sb.append(AssignLine(stockNo, String.valueOf(runningQtyInt)
					+ " ("
					+ String.valueOf(remainderInt)
					+ ")", false));

			hasInventory = true;
		}

		truckCursor.close();

		if (hasInventory) {
			return sb.toString();
		}

		return "";
	}

	/**
	 * Prints the company logo and a fixed line, feeds paper and closes as confirmed.
	 */
	@SuppressWarnings("unused")
	private void printTest() {

		try {
			PrintImage("CompanyLogo");

			mPrinter.printTaggedText("{br}{reset}{left}{b}"
					+ "Printer Appears To Be Printing.");

			mPrinter.feedPaper(220);

			CloseForm(true);
		} catch (Exception ex) {
			Common.showDialog("Failed To Print", "Failed To Print", thisContext);

			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);
			return;
		}
	}

	/**
	 * Renders the bitmap from Common.GetInvoiceImage as one image. On failure it logs the error
	 * and cancels any progress dialog but does not close the activity.
	 */
	private void printBitmapInvoice() {
		int pixels[] = null;
		try {

			Bitmap bitmap;			

			bitmap = Common.GetInvoiceImage(thisContext);

			int width = bitmap.getWidth();
			int height = bitmap.getHeight();

			pixels = new int[width * height];

			// getPixels copies the bitmap row by row into an int array of width times height.
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

			mPrinter.reset();
			mPrinter.printImage(pixels, width, height, 1, true);
			CloseForm(true);
		} catch (Exception e) {
			ErrorLog.LogError(e, "PrinterActivity: printBitmapInvoice", true);
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
		}
	}

	/**
	 * Closes the Bluetooth link whenever the activity stops. A later CloseForm then finds a null
	 * connector and only sets the result and finishes.
	 */
	@Override
	protected void onStop() {
		try {

			super.onStop();

			if (mBthConnector != null) {
				try {
					mBthConnector.close();

					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.cancel();
					}
				} catch (IOException e) {
					Common.showDialog("Failed To Close Bluetooth Connection",
							"Failed To Close Bluetooth Connection", thisContext);
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							CloseForm(false);
						}
					}, 3000);
				}
			}
		} catch (Exception ex) {
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					CloseForm(false);
				}
			}, 3000);
		}

		// Cleared here so that a print step running later does not reuse a closed connection.
		try {
			mPrinter = null;
			mBthConnector = null;
			mPrinterInfo = null;
			mProgressDialog = null;
		} catch (Exception ex4) {
		}
	}

	/**
	 * Loads the named image from private app storage and prints it after resetting the printer. A
	 * missing file throws FileNotFoundException; data BitmapFactory cannot decode yields null, and
	 * the next line throws.
	 */
	public void PrintImage(String fileName) throws FileNotFoundException,
			IOException {

		int[] pixels = null;

		InputStream in = thisContext.openFileInput(fileName);
		Bitmap bitmap;
		try {
			bitmap = BitmapFactory.decodeStream(in);
		} finally {
			in.close();
		}
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		pixels = new int[width * height];

		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		mPrinter.reset();
		mPrinter.printImage(pixels, width, height, 1, true);
	}

	/**
	 * Same as the file version but decodes from a byte array; a null array throws at bits.length.
	 */
	public void PrintImage(byte[] bits) throws FileNotFoundException,
			IOException {

		int[] pixels = null;

		BitmapFactory.Options options = new BitmapFactory.Options();

		Bitmap bitmap = BitmapFactory.decodeByteArray(bits, 0, bits.length,
				options);

		int width = bitmap.getWidth();
		int height = bitmap.getHeight();

		pixels = new int[width * height];

		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		mPrinter.reset();
		mPrinter.printImage(pixels, width, height, 1, true);
	}

	/**
	 * Prints four centred lines from the Common company fields; city and state are printed without
	 * the zero swap.
	 */
	public void PrintCompanyAddress() throws IOException {
		String companyName = "";
		String streetAddress = "";
		String city = "";
		String state = "";
		String zip = "";
		String phoneNo = "";

		companyName = Common.CompanyName.replace("0", "O");
		streetAddress = Common.StreetAddress.replace("0", "O");
		city = Common.City;
		state = Common.State;
		zip = Common.Zip.replace("0", "O");
		phoneNo = Common.PhoneNo.replace("0", "O");

		mPrinter.printTaggedText("{reset}{center}{b}{h}" + companyName
				+ "{br}{reset}{center}{b}{h}" + streetAddress
				+ "{br}{reset}{center}{b}{h}" + city + ", " + state + " " + zip
				+ "{br}{reset}{center}{b}{h}" + phoneNo);
	}

	/**
	 * Prints the customer's bill-from logo and address, from the BillFromInfo row chosen by
	 * Common.CurrentCustomer.BillFromID. Invoice and order copies call it before their banner.
	 */
	public void PrintBillFromAddress() throws IOException {

		String companyName = "";
		String streetAddress = "";
		String city = "";
		String state = "";
		String zip = "";
		String phoneNo = "";
		String PrintImageFileName = "";
		StringBuilder sb = new StringBuilder();

		SQLiteDatabase db = Common.dbh.getReadableDatabase();

		Cursor bfiCursor = db.rawQuery(
				"Select CompanyName, StreetAddress, City, State, Zip, "
						+ "PhoneNo, LogoFileName from BillFromInfo where BillFromID="
						+ Common.CurrentCustomer.BillFromID, null);
		if (bfiCursor.moveToNext()) {
			companyName = bfiCursor.getString(0);
			streetAddress = bfiCursor.getString(1);
			city = bfiCursor.getString(2);
			state = bfiCursor.getString(3);
			zip = bfiCursor.getString(4);
			phoneNo = bfiCursor.getString(5);
			PrintImageFileName = bfiCursor.getString(6);
		}

		bfiCursor.close();

		// The logo file name comes from the same row, so without a matching row an empty name is
		// passed to PrintImage.
		PrintImage(PrintImageFileName);

		sb.append("{br}");
		sb.append("{reset}{center}{b}{h}" + companyName.replace("0", "O")
				+ "{br}");
		sb.append("{reset}{center}{b}{h}" + streetAddress.replace("0", "O")
				+ "{br}");
		sb.append("{reset}{center}{b}{h}" + city + ", " + state + " "
				+ zip.replace("0", "O") + "{br}");
		sb.append("{reset}{center}{b}{h}" + phoneNo.replace("0", "O") + "{br}");

		// Extra registration lines appear only for the two RMID values checked. && binds tighter
		// than ||, so the first block prints for RMID "112" with BillFromID 1, 3 or 4, or for
		// BillFromID 5 under either RMID. RMID "95" with BillFromID 5 prints both blocks, and both
		// RMID values end with the TAX INVOICE line.
		if ("112".equals(Common.RMID) || "95".equals(Common.RMID)) {
			if ("112".equals(Common.RMID)
					&& (Common.CurrentCustomer.BillFromID == 1
					|| Common.CurrentCustomer.BillFromID == 3
					|| Common.CurrentCustomer.BillFromID == 4)
					|| Common.CurrentCustomer.BillFromID == 5) {
				sb.append("{reset}{center}{b}{h}"
						+ "EXAMPLE TRADING P/L T/A Northwind Supply, Harbor Goods and");
				sb.append("{br}");
				sb.append("{reset}{center}{b}{h}"
						+ "Lakeside Goods ABN 11111111111");
				sb.append("{br}");
			}

			if ("95".equals(Common.RMID)) {
				sb.append("{reset}{center}{b}{h}" + "ABN 22 222 222 222");
				sb.append("{br}");
			}

			sb.append("{reset}{center}{b}{h}" + "TAX INVOICE");
			sb.append("{br}");
		}

		mPrinter.printTaggedText(sb.toString());
	}

	/**
	 * Prints the customer name and delivery address for an invoice. The address comes from a
	 * HotShots row with the same invoice number, or from the customer's ship address when that row
	 * gives no address name.
	 */
	@SuppressWarnings("unused")
	public void PrintCustomerAddress(SQLiteDatabase db, int customerID,
			String InvoiceNo) throws IOException {

		String custID = String.valueOf(customerID);

		String addressName = "";
		String addressStreet = "";
		String addressStreet2 = "";
		String addressCity = "";
		String addressState = "";
		String addressZip = "";
		String companyName = "";

			Cursor addressCursor = db.rawQuery(
					"Select AddressName, Address1, ifnull(Address2,'') as Address2, City, State, Zip from HotShots where InvoiceNo=?",
					new String[] { String.valueOf(InvoiceNo) });
			while (addressCursor.moveToNext()) {
				addressName = addressCursor.getString(0);
				addressName = addressName.replace("0", "O");
				
				addressStreet = addressCursor.getString(1);
				addressStreet = addressStreet.replace("0", "O");
				addressStreet2 = addressCursor.getString(2);
				addressStreet2 = addressStreet2.replace("0", "O");
				addressCity = addressCursor.getString(3);
				addressCity = addressCity.replace("0", "O");
				addressState = addressCursor.getString(4);
				addressState = addressState.replace("0", "O");
				addressZip = addressCursor.getString(5);
				addressZip = addressZip.replace("0", "O");
			}
			addressCursor.close();
			
			// An address named "ship address", in any case and with surrounding spaces, counts as
			// unnamed, so the customer's own ship address replaces the HotShots address below.
			if ("ship address"
					.equals(addressName.trim().toLowerCase())) {
				addressName = "";
			}

			// Retrieve Company Name

			Cursor companyCursor = db
					.rawQuery(
							"Select CompanyName, ShipAddress1, ifnull(ShipAddress2,'') as ShipAddress2, ShipCity, ShipState, ShipZip from Customer where CustomerID="
									+ String.valueOf(customerID), null);
			while (companyCursor.moveToNext()) {
				companyName = companyCursor.getString(0);
				companyName = companyName.replace("0", "O");
				// With an empty address name, as when no HotShots row matched, every street field
				// is taken from the Customer ship address.
				if ("".equals(addressName)) {
					addressStreet = companyCursor.getString(1);
					addressStreet = addressStreet.replace("0", "O");
					addressStreet2 = companyCursor.getString(2);
					addressStreet2 = addressStreet2.replace("0", "O");
					addressCity = companyCursor.getString(3);
					addressCity = addressCity.replace("0", "O");
					addressState = companyCursor.getString(4);
					addressState = addressState.replace("0", "O");
					addressZip = companyCursor.getString(5);
					addressZip = addressZip.replace("0", "O");
				}
			}
			companyCursor.close();

			StringBuilder sb = new StringBuilder();

				sb.append("{reset}{left}{b}{h}");
				// When Common.RM_PrintCustomerID is set, the numeric customer id line is printed
				// before the company name; it is not zero-swapped.
				if (Common.RM_PrintCustomerID) {
					sb.append("CustomerID: ");
					sb.append(custID);
					sb.append("{br}");
				}

				sb.append(companyName);
				sb.append("{br}");

			if (!"".equals(addressName)) {
				sb.append("{reset}{left}{b}{h}");
				sb.append(addressName);
				sb.append("{br}");
			}

			sb.append("{reset}{left}{b}{h}");
			sb.append(addressStreet);
			sb.append("{br}");

			if (!"".equals(addressStreet2)) {
				sb.append("{reset}{left}{b}{h}");
				sb.append(addressStreet2);
				sb.append("{br}");
			}

			sb.append("{reset}{left}{b}{h}").append(addressCity).append(", ")
					.append(addressState).append(" ").append(addressZip)
					.append("{br}");

			

			mPrinter.printTaggedText(sb.toString());
		

	}

	/**
	 * Prints the order's name and address block from HotShots or HotShotsSync, chosen by the
	 * suffix in synced. The company name comes from the joined Customer row, and unlike
	 * PrintCustomerAddress there is no fallback to the customer ship address.
	 */
	public void PrintDeliveryOrderAddress(SQLiteDatabase db, int customerID,
			int hotShotID, String synced) throws IOException {

		String custID = String.valueOf(customerID);

		String addressName = "";
		String addressStreet = "";
		String addressStreet2 = "";
		String addressCity ="";
		String addressState = "";
		String addressZip = "";
		String companyName = "";
		
			Cursor addressCursor = db.rawQuery(
					"Select hs.AddressName, hs.Address1, ifnull(hs.Address2,'') as Address2, hs.City, hs.State, hs.Zip, c.CompanyName"
					+" from HotShots"+synced+" hs "+
					"inner join Customer c on hs.CustomerID=c.CustomerID where hs.HotShotID="+String.valueOf(hotShotID),
					null);
			while (addressCursor.moveToNext()) {
				addressName = addressCursor.getString(0);
				addressName = addressName.replace("0", "O");
				
				addressStreet = addressCursor.getString(1);
				addressStreet = addressStreet.replace("0", "O");
				addressStreet2 = addressCursor.getString(2);
				addressStreet2 = addressStreet2.replace("0", "O");
				addressCity = addressCursor.getString(3);
				addressCity = addressCity.replace("0", "O");
				addressState = addressCursor.getString(4);
				addressState = addressState.replace("0", "O");
				addressZip = addressCursor.getString(5);
				addressZip = addressZip.replace("0", "O");
				companyName=addressCursor.getString(6);
				companyName=companyName.replace("0", "O");
			}
			addressCursor.close();
			
			if ("ship address"
					.equals(addressName.trim().toLowerCase())) {
				addressName = "";
			}			
			
			StringBuilder sb = new StringBuilder();

				sb.append("{reset}{left}{b}{h}");
				if (Common.RM_PrintCustomerID) {
					sb.append("CustomerID: ");
					sb.append(custID);
					sb.append("{br}");
				}

				sb.append(companyName);
				sb.append("{br}");

			if (!"".equals(addressName)) {
				sb.append("{reset}{left}{b}{h}");
				sb.append(addressName);
				sb.append("{br}");
			}

			sb.append("{reset}{left}{b}{h}");
			sb.append(addressStreet);
			sb.append("{br}");

			if (!"".equals(addressStreet2)) {
				sb.append("{reset}{left}{b}{h}");
				sb.append(addressStreet2);
				sb.append("{br}");
			}

			sb.append("{reset}{left}{b}{h}").append(addressCity).append(", ")
					.append(addressState).append(" ").append(addressZip)
					.append("{br}");

			

			mPrinter.printTaggedText(sb.toString());
		

	}
	
	/**
	 * Pads leftText with spaces so that leftText and rightText fill 32, 48 or 67 columns for
	 * PrintSize 2, 3 or 4. At PrintSize 3, "Total:" and "$12.50" (six characters each) get 36
	 * spaces between them. Text already wider than the line gets no padding. The whole result,
	 * labels included, has every "0" turned into "O".
	 */
	public String AssignLine(String leftText, String rightText,
			boolean underline) {

		int tempInt = 0;
		String result = "";

		String tf1 = "{reset}{left}{b}";
		String move1 = "{br}";

		String t1 = leftText;
		String t2 = rightText;

		switch (PrintSize) {
		case 2:

			tempInt = 32 - t1.length() - t2.length();

			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}

			break;
		case 3:

			tempInt = 48 - t1.length() - t2.length();

			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}
			break;
		case 4:

			tempInt = 67 - t1.length() - t2.length();

			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}
			break;
		default:
			break;
		}

		result = t1 + t2 + move1;

		if (underline) {
			result = "{reset}{left}{b}{u}" + result;
		} else {
			result = tf1 + result;
		}

		result = result.replace("0", "O");

		return result;
	}

	/**
	 * Builds a quantity and price row: quantity on the left, unit price ending at column 18, 38 or
	 * 50, and the extended amount ending at column 32, 48 or 67. The extended amount is quantity
	 * times unit price, computed here. The row ends with two line breaks.
	 */
	public String AssignInvoiceDetailLine(double column1, double column2,
			boolean print) {

		int tempInt = 0;
		String result = "";
		String tf1 = "{reset}{left}{b}";
		String move1 = "{br}";
		String t1 = "";
		String t2 = "";
		String t3 = "";

		NumberFormat n = NumberFormat.getCurrencyInstance(Common.Locale);

		// With print true, quantity 2.0 and price 1.5 at PrintSize 3 in a dollar format: "2.O @"
		// and "$1.5O" are 5 characters each, so 28 spaces reach column 38. The total "$3.OO" then
		// gets 5 spaces to reach 48.
		if (print) {
			t1 = String.valueOf(column1) + " @";
		} else {
			t1 = String.valueOf(column1);
		}
				
		t1 = t1.replace("0", "O");

		t2 = n.format(column2);
				
		t2 = t2.replace("0", "O");
		double t3Double = column1 * column2;
		t3 = n.format(t3Double);
				
		t3 = t3.replace("0", "O");

		// With prices hidden, the unit price and amount are blanked. A negative amount shows
		// Common.RM_TextForUnprintedCredit instead when that text is not blank.
		if (print == false) {
			if (t3Double < 0) {
				if (!"".equals(Common.RM_TextForUnprintedCredit
						.trim())) {
					t3 = Common.RM_TextForUnprintedCredit
							.trim();
					t2 = ""; // clear to remove duplicate info
				} else {
					t2 = "";
					t3 = "";
				}
			} else {

				t2 = "";
				t3 = "";

			}
		}

		
		tempInt = 0;

		switch (PrintSize) {
		case 2:

			tempInt = 18 - t1.length() - t2.length();

			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}

			break;
		case 3:

			tempInt = 38 - t1.length() - t2.length();

			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}
			break;
		case 4:

			tempInt = 50 - t1.length() - t2.length();

			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}
			break;
		default:
			break;
		}

		t1 = t1 + "" + t2;

		tempInt = 0;
 

		switch (PrintSize) {
		case 2:
			tempInt = 32 - t1.length() - t3.length();
			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}
			break;
		case 3:
			tempInt = 48 - t1.length() - t3.length();
			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}
			break;
		case 4:
			tempInt = 67 - t1.length() - t3.length();
			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}
			break;
		default:
			break;
		}

		result = t1 + t3;
		result = tf1 + result + move1 + move1;

		return result;
	}

	/**
	 * Pads the lot number to 18, 27 or 38 columns, appends the loaded quantity, then pads so the
	 * remaining quantity ends at column 32, 48 or 67. Zeros are swapped once over the joined row.
	 */
	public String AssignInventoryLine(String lotNo, String qtyLoaded,
			String qtyRemaining) {

		int tempInt = 0;
		String result = "";

		String tf1 = "{reset}{left}{b}";
		String move1 = "{br}";

		String t1 = lotNo;
		String t2 = qtyLoaded;
		String t3 = qtyRemaining;

		switch (PrintSize) {
		case 2:

			tempInt = 18 - t1.length();

			for (int k = 0; k < tempInt; k++) {
				t1 = t1 + " ";
			}

			break;
		case 3:

			tempInt = 27 - t1.length();

			for (int k = 0; k < tempInt; k++) {
				t1 = t1 + " ";
			}
			break;
		case 4:

			tempInt = 38 - t1.length();

			for (int k = 0; k < tempInt; k++) {
				t1 = t1 + " ";
			}
			break;
		default:
			break;
		}

		t1 += t2;

		tempInt = 0;

		
		switch (PrintSize) {
		case 2:
			tempInt = 32 - t1.length() - t3.length();
			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}
			break;
		case 3:
			tempInt = 48 - t1.length() - t3.length();
			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}
			break;
		case 4:
			tempInt = 67 - t1.length() - t3.length();
			for (int k = 0; k < tempInt - 0; k++) {
				t1 = t1 + " ";
			}
			break;
		default:
			break;
		}

		result = t1 + t3;
		result = tf1 + result.replace("0", "O") + move1;

		return result;
	}

	/**
	 * Closes the Bluetooth link and finishes with RESULT_FIRST_USER when confirmed or
	 * RESULT_CANCELED otherwise. A close error is shown as a dialog and the activity still
	 * finishes.
	 */
	public void CloseForm(boolean confirmed) {
		try {
			if (mBthConnector != null) {
				try {
					mBthConnector.close();
				} catch (IOException ex) {
					Common.showDialog(ex.getMessage(),
									"Error", thisContext);
				}
			}
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}

			Intent i = new Intent();
			if (confirmed) {
				setResult(Activity.RESULT_FIRST_USER, i);
			} else {
				setResult(Activity.RESULT_CANCELED, i);
			}
			finish();
		} catch (Exception ex) {
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.cancel();
			}
		}
		// Clearing the fields makes a second call, for example a delayed CloseForm(false) after
		// one that already ran, skip the connector close.
		try {
			mPrinter = null;
			mBthConnector = null;
			mPrinterInfo = null;
			mProgressDialog = null;
		} catch (Exception ex4) {
		}
	}
}
