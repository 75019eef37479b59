/*
 * Runs one DEX exchange for the current invoice with an external app and applies what it sends
 * back. launchDEX builds a newline-separated "KEY value" route text from the shared Common
 * customer, invoice and detail state, records the attempt in the DEXResults table, and sends the
 * text by an ACTION_SEND intent addressed to the DEX package. The app answers with an
 * ACTION_DEX_FINISHED broadcast, which handleIntent turns into a stored outcome and into quantity,
 * price or UPC adjustments on the details and invoice totals. FlagDEXAttempted must run before
 * AssignDEXInput and RecordDEXResults, because those only update an existing row.
 */
package com.zenlatec;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.Invoice;
import com.zenlatec.classes.InvoiceDetail;

/**
 * Activity that stays open between sending the route data and receiving the results broadcast, and
 * finishes through ExitDEX with a result code for its caller.
 */
public class VersatileDEX extends Activity {

  /**
   * MIME type set on every intent sent to the DEX package.
   */
  private final String SEND_TYPE = "text/dex_route_data";
  private final String DEX_APP_PKG_NAME = "com.vms.android.VersatileDEX";
  private final String ACTION_DEX_FINISHED = DEX_APP_PKG_NAME + ".ACTION_DEX_FINISHED";
  /**
   * Values of the "mode" extra that tell the DEX app which action to run; only ACTION_START_DEX
   * carries route text.
   */
  final int ACTION_START_DEX = 0;
  final int ACTION_LICENSE_REFRESH = 1;
  final int ACTION_START_ACTIVATE = 2;
  final int ACTION_LICENSE_STATUS = 3;
	  
  private Button btnLaunchDEX;
  private Button btnCancelDEX;
  private Button btnCloseDEX;
  private TextView lblDEXAdjustments;
  private TextView lblDEXReprint;

  private BroadcastReceiver mBroadcastReceiver = null;
  
  /**
   * Route text from the last launchDEX in this instance; RecordDEXResults writes it to DEXInput
   * again, so it stays empty if results arrive without a launch here.
   */
  private String DEXInput = "";
  private boolean DEXSuccess = false;  // Used by Close Button to choose the result code
  private boolean DEXAdjustments = false;  // Set when the DEX results adjusted the invoice
	  
  @Override
  public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.versatile_dex);
  
	    // initialize the general components...
	    btnLaunchDEX = (Button) findViewById(R.id.btnLaunchDEX);
        btnCancelDEX = (Button) findViewById(R.id.btnCancelDEX);
	    lblDEXAdjustments = (TextView) findViewById(R.id.lblDEXAdjustments);
	    lblDEXReprint = (TextView) findViewById(R.id.lblDEXReprint);
	    btnCloseDEX = (Button) findViewById(R.id.btnCloseDEX);

        // Adjustments and Close Buttons only get activated when the DEX is complete...
	    lblDEXAdjustments.setVisibility(View.GONE);
	    lblDEXReprint.setVisibility(View.GONE);
	    btnCloseDEX.setVisibility(View.GONE);

	    // Attach receiver for "ACTION_DEX_FINISHED"
	    mBroadcastReceiver = new BroadcastReceiver() {
  	      @Override
  	      public void onReceive(Context context, Intent intent) {
  	        // The filter already limits the action; this null-safe check also guards against a
  	        // null action.
  	        if (intent.getAction() != null && intent.getAction().equals(ACTION_DEX_FINISHED))
  	          handleIntent(intent);	
  	      }
  	    };
  
        IntentFilter f1 = new IntentFilter(ACTION_DEX_FINISHED);
        registerReceiver(mBroadcastReceiver, f1);
        
   		// Automatically start the DEX if the FORCE DEX option is set
		if (Common.ReddyIceExport_ForceDEX) 
			launchDEX(null);
   }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    if (mBroadcastReceiver != null) {
      unregisterReceiver(mBroadcastReceiver);
    }
  }

  /**
   * Reads the status extras, derives invoiceStatus from the results text, decides success, records
   * it with RecordDEXResults, then lets ParseDEXResults apply adjustments. With adjustments the
   * screen stays up for review; otherwise it finishes with 1 or 0.
   */
  public void handleIntent(Intent i) {
	String results = "";
	String activity = "";
	// -99 and -1 are the values kept when the broadcast lacks an extra or the results text has no
	// usable invoice status.
	int status = -99;
	int licStatus = -99;
	int licDaysRemaining = 0;
    int commStatus = -99;
	int invoiceStatus = -1;
	boolean gotInvoiceStatus = false;
	boolean dexSuccessful = false;
	
	status = i.getIntExtra("status", -99);
	licStatus = i.getIntExtra("lic_status", -99);
	licDaysRemaining = i.getIntExtra("lic_days_remaining", 0);
	commStatus = i.getIntExtra("comm_status", -99);
	// results may be null if the extra is missing; the toUpperCase below then throws inside the
	// try, is logged, and invoiceStatus stays -1.
	results = i.getStringExtra("results");
	activity = i.getStringExtra("activity");
	
	// Get the INVOICE STATUS from the Results
	try {
		// Example: "STATUS OK\nINVC_STATUS 3" upper-cased and split on the marker gives ["STATUS
		// OK\n", " 3"]; the length is 2 and the trimmed "3" is parsed to 3. A second marker makes
		// the length 3, so no status is taken.
		String[] resultArray = results.toUpperCase().contains("INVC_STATUS") ? results.toUpperCase().split("INVC_STATUS") : null;
		if (resultArray != null && resultArray.length == 2 && Common.IsNumeric(resultArray[1].trim())) {
			invoiceStatus = Integer.parseInt(resultArray[1].trim());
			gotInvoiceStatus = true;
		}
	} catch (Exception ex) {
		ErrorLog.LogError(ex, "Error in first attempt at Invoice Status", true);
	}
		
	// The DEX is successful when status is 0 and the invoice status is 3
	DEXSuccess = false;
	DEXAdjustments = false;
		// Example: status 0 with INVC_STATUS 3 is a success; status 0 with INVC_STATUS 2, or with
		// no status found, is a failure.
		if (status == 0 && gotInvoiceStatus && invoiceStatus == 3) {
			Common.ToastOnUI(this, "DEX SUCCESSFUL!");
			dexSuccessful = true;
		} else {
		   Common.ToastOnUI(this, "DEX FAILURE!");
		   dexSuccessful = false;
		}

		// Update the DEX Results in the database...
		if (!RecordDEXResults(dexSuccessful, invoiceStatus, status, licStatus, licDaysRemaining, commStatus, results, activity)) {
			Common.ShowDialogOnUI(this, "Recording the Results of the DEX Process has Failed!", "Failure Recording DEX Process");
		}
		
		// Set the DEXSuccessful value here for the CLOSE button action...
		// Also, set the value in the CurrentInvoice...
		DEXSuccess = dexSuccessful;	
		// Kept on the shared invoice so code after this screen can read the outcome.
		Common.CurrentInvoice.DEXSuccessful = dexSuccessful; 
			
		ParseDEXResults(results);
		// Adjustments keep the activity open: Launch and Cancel are hidden and only Close remains,
		// which later exits with the code chosen from DEXSuccess.
		if (DEXAdjustments) {
			btnLaunchDEX.setVisibility(View.GONE);
	        btnCancelDEX.setVisibility(View.GONE);
			lblDEXAdjustments.setVisibility(View.VISIBLE);
		    lblDEXReprint.setVisibility(View.VISIBLE);
		    btnCloseDEX.setVisibility(View.VISIBLE);
		    
		    // If DEX Adjustments were made, then add them to the invoice notes...
		    if (Common.CurrentInvoice.Notes.length() > 0)
		    	Common.CurrentInvoice.Notes = Common.CurrentInvoice.Notes + "\nDEX ADJUSTMENTS:\n" + lblDEXAdjustments.getText().toString();
		    else 
		    	Common.CurrentInvoice.Notes = "DEX ADJUSTMENTS:\n" + lblDEXAdjustments.getText().toString();
		} else if (dexSuccessful) {
		   // Without adjustments there is nothing to show, so the activity finishes at once.
		   ExitDEX(1);
		}
		else {
		   ExitDEX(0);
		}				
  }

  /**
   * Each newline-separated line is logged and handed to ParseDEXResult. After all lines, any
   * adjustment adds the label text to Comments and saves the recomputed totals once. The outer
   * catch mainly sees a null results string, since each adjustment command catches its own errors.
   */
  private void ParseDEXResults(String results) {
	  try{
		  String[] resultCodes = results.split("\n");
		  for (String resultCode : resultCodes) {
			  ErrorLog.LogError("result = " + resultCode, "", true);
          	  ParseDEXResult(resultCode);
		  }		  
          if (DEXAdjustments) {
          	// A newline is added only when Comments already has text, so a new comment does not
          	// start with a blank line.
          	if (Common.CurrentInvoice.Comments.length() > 0)
        		Common.CurrentInvoice.Comments = Common.CurrentInvoice.Comments + "\n";
          	Common.CurrentInvoice.Comments = Common.CurrentInvoice.Comments + "DEX Adjustments:\n" + lblDEXAdjustments.getText().toString();
          	// Totals are recomputed only after every line has been applied, so they reflect all
          	// adjusted details together.
          	SaveDEXAdjustedInvoiceTotals();
          }
   	  } catch (Exception ex) {
		  ErrorLog.LogError(ex, "Error in second attempt at Invoice Status", true);
   	  }
  }
  
  /**
   * Splits a line on single spaces and checks every token for a keyword, case-insensitively. The
   * next three tokens are read as a 1-based detail index, the old value and the new value; e.g.
   * "ADJ_QTY 2 10 8" changes the second detail's quantity from 10 to 8. Missing tokens, bad
   * numbers or an out-of-range index throw and are logged, and that command is skipped.
   */
  private void ParseDEXResult(String resultCode) {
	  String[] resultArray = resultCode.split(" ");
	  for (int i = 0; i < resultArray.length; i++) {
		  String resultNameOrValue = resultArray[i].toUpperCase();
		  if ("ADJ_QTY".equals(resultNameOrValue)) {
				try {
				  int index = Integer.parseInt(resultArray[i + 1]);
		          double oldQty = Double.parseDouble(resultArray[i + 2]);
		          double newQty = Double.parseDouble(resultArray[i + 3]);
		      	  // The index is 1-based and is looked up in the same Common.CurrentInvoiceDetails
		      	  // list that getItemSection walks to build the item blocks.
		      	  InvoiceDetail iDetail = Common.CurrentInvoiceDetails.get(index - 1);
		      	  // Give the new quantity the same sign as the detail quantity.
		      	  // If the iDetail is Negative, it could be a return. 
		      	  if (iDetail.Quantity > 0) {  // If this is a positive value, but is negative...
		      		   // getItemSection sends absolute quantities, so the reply is unsigned; e.g.
		      		   // a detail Quantity of -5 and a newQty of 3 gives -3. A detail quantity of
		      		   // 0 leaves newQty as it arrived.
		      		   if (newQty < 0) newQty = Math.abs(newQty); 
		      	  }
		      	  if (iDetail.Quantity < 0) { // If this is a negative value, but is positive...
		      		   if (newQty > 0) newQty = -Math.abs(newQty); 
		      	  }
		      	  // The adjusted value is kept in DEXAdjustedQuantity and also replaces Quantity
		      	  // below, which the totals and the database update use.
		      	  iDetail.DEXAdjustedQuantity = newQty;
		      	  String stockNo = iDetail.StockNo;
		      	  // The "From" value is the old quantity as reported in the reply, not read from
		      	  // the detail.
		      	  lblDEXAdjustments.append(stockNo + " Quantity Changed From " + oldQty + " To " + newQty + "\n");
		      	  iDetail.Quantity = newQty;
		      	  // Example: Each 2.5 and the new Quantity 4 give a LineTotal of 10.0. Tax is
		      	  // recomputed only when ChargeTax is 1; otherwise it becomes 0.
		      	  iDetail.LineTotal = Common.round((iDetail.Each * iDetail.Quantity), Common.NumDecPlacesInEachField);
		      	  if (iDetail.ChargeTax == 1) 
		      		 iDetail.TaxAmt = Common.GetTaxAmount(iDetail.ProductID, iDetail.Quantity, iDetail.Each, true);
		      	  else 
		      		 iDetail.TaxAmt = 0;
		      	  
			      // Update the Invoice Detail record with the new Quantity.
			      SaveInvoiceDetailAdjustment(iDetail);
			      // Reached only when the tokens parsed and the detail was found; this flag keeps
			      // the screen open and triggers the totals save.
			      DEXAdjustments = true;
				} catch (Exception ex) {
					ErrorLog.LogError(ex, "Error in DEX Adjust Quantity!", true);
				}
		  }
		  // Same layout as ADJ_QTY, but it changes the unit price and recomputes the line total
		  // and tax from it.
		  if ("ADJ_PRICE".equals(resultNameOrValue)) {
			  try {
				  int index = Integer.parseInt(resultArray[i + 1]);
		          double oldEach = Double.parseDouble(resultArray[i + 2]);
		          double newEach = Double.parseDouble(resultArray[i + 3]);
		      	  InvoiceDetail iDetail = Common.CurrentInvoiceDetails.get(index - 1);
		      	  // Give the new Each the same sign as the detail Each amount.
		      	  // If the iDetail is Negative, it could be a return.  Price should also be negative.
		      	  if (iDetail.Each > 0) {  // If this is a positive value, but is negative...
		      		   // Prices are sent as absolute values too; e.g. a detail Each of -1.50 and a
		      		   // newEach of 1.75 gives -1.75.
		      		   if (newEach < 0) newEach = Math.abs(newEach); 
		      	  }
		      	  if (iDetail.Each < 0) { // If this is a negative value, but is positive...
		      		   if (newEach > 0) newEach = -Math.abs(newEach); 
		      	  }
		      	  iDetail.DEXAdjustedEach = newEach;
		      	  String stockNo = iDetail.StockNo;
		      	  lblDEXAdjustments.append(stockNo + " Price Changed From " + oldEach + " To " + newEach + "\n");
		      	  iDetail.Each = newEach;
		      	  // The line total uses the current Quantity, which an earlier ADJ_QTY on the same
		      	  // detail may already have changed.
		      	  iDetail.LineTotal = Common.round((iDetail.Each * iDetail.Quantity), Common.NumDecPlacesInEachField);
		      	  if (iDetail.ChargeTax == 1) 
		      		 iDetail.TaxAmt = Common.GetTaxAmount(iDetail.ProductID, iDetail.Quantity, iDetail.Each, true);
		      	  else 
		      		 iDetail.TaxAmt = 0;
		      	  
			      // Update the Invoice Detail record with the new Each Amount.
			      SaveInvoiceDetailAdjustment(iDetail);
			      DEXAdjustments = true;
			  } catch (Exception ex) {
				  ErrorLog.LogError(ex, "Error in DEX Adjust Price!", true);
			  }
		  }
		  // Only the detail's DEX_UPC changes. getItemSection sends it instead of BarCode when
		  // DEXUsingEDIConfigurationsUPCInsteadOfProducts is set.
		  if ("ADJ_UPC".equals(resultNameOrValue)) {
			  try {
				  int index = Integer.parseInt(resultArray[i + 1]);
		          String oldUPC = resultArray[i + 2];
		          String newUPC = resultArray[i + 3];
		      	  InvoiceDetail iDetail = Common.CurrentInvoiceDetails.get(index - 1);
		      	  // Keep the adjusted UPC on the detail; it is not saved to the database here.
		      	  iDetail.DEX_UPC = newUPC;
		      	  
		          String stockNo = iDetail.StockNo;
		      	  lblDEXAdjustments.append(stockNo + " UPC Changed From " + oldUPC + " To " + newUPC + "\n");
		      	  // A UPC change also counts as an adjustment, so it is shown, added to Comments
		      	  // and followed by a totals save.
		      	  DEXAdjustments = true;
			  } catch (Exception ex) {
				  ErrorLog.LogError(ex, "Error in DEX Adjust UPC!", true);
			  }
		  }
	  }
  }
  
  /**
   * Writes Quantity, Each, LineTotal and TaxAmt of one detail, matched by InvoiceDetailID, in its
   * own transaction. Errors are logged and not rethrown, so callers continue.
   */
  private void SaveInvoiceDetailAdjustment(InvoiceDetail i) {
		SQLiteDatabase db = null;
		try {
			db = Common.dbh.getWritableDatabase();
			db.beginTransaction();
		    db.execSQL("Update InvoiceDetails " +  
		    		   "Set Quantity=" + String.valueOf(i.Quantity) + 
		    		   ", Each=" + String.valueOf(i.Each) + 
		    		   ", LineTotal=" + String.valueOf(i.LineTotal) + 
		    		   ", TaxAmt=" + String.valueOf(i.TaxAmt) + 
		    		   " Where InvoiceDetailID='" + i.InvoiceDetailID + "'");
		    // The transaction must be marked successful before endTransaction, or the update is
		    // rolled back; close comes last.
		    db.setTransactionSuccessful();
			db.endTransaction();
		    db.close();
		} catch (Exception e) {
			// db is null when getWritableDatabase threw. Otherwise endTransaction without the
			// success mark rolls back, and any second failure here is ignored.
			if (db != null) {
				try {
					db.endTransaction();
					db.close();
				} catch (Exception ex) {}
			}
			ErrorLog.LogError(e, "SigTab: SaveInvoiceDetailAdjustment", true);
		}
	}
  
  private void SaveDEXAdjustedInvoiceTotals() {
		SQLiteDatabase db = null;
		try {
			// i is the same object as Common.CurrentInvoice, so the SQL below reads the totals
			// just assigned.
			Invoice i = Common.CurrentInvoice;
			double merchandiseAmt = 0.00;
			double taxAmt = 0.00;
			// Get the current total of all of the line items...
			for (InvoiceDetail iDetail : Common.CurrentInvoiceDetails) {
				merchandiseAmt += iDetail.LineTotal;
				taxAmt += iDetail.TaxAmt;
			}
			Common.CurrentInvoice.MerchandiseAmt = Common.roundNumber(merchandiseAmt, 2);
			Common.CurrentInvoice.TaxAmt = Common.roundNumber(taxAmt, 2);
			Common.CurrentInvoice.InvoiceTotal = Common.roundNumber((Common.CurrentInvoice.MerchandiseAmt + Common.CurrentInvoice.TaxAmt ), 2);
		   if ((Common.CurrentInvoice.InvoiceTotal - Common.CurrentInvoice.PaidOnSite) < 0)
				Common.CurrentInvoice.UnpaidBalance = 0;
			else
				Common.CurrentInvoice.UnpaidBalance = (Common.CurrentInvoice.InvoiceTotal - Common.CurrentInvoice.PaidOnSite);

			db = Common.dbh.getWritableDatabase();
			db.beginTransaction();
		    // Single quotes in Comments are doubled so the text stays one SQL string literal.
		    db.execSQL("Update Invoices " +  
		    		   "Set MerchandiseAmt=" + String.valueOf(i.MerchandiseAmt) + 
		    		   ", TaxAmt=" + String.valueOf(i.TaxAmt) + 
		    		   ", InvoiceTotal=" + String.valueOf(i.InvoiceTotal) +
		    		   ", UnpaidBalance=" + String.valueOf(i.UnpaidBalance) +
		    		   ", Comments='" + i.Comments.replace("'", "''") + 
		    		   "' Where InvoiceNo='" + i.InvoiceNo + "'");
		    db.setTransactionSuccessful();
			db.endTransaction();
		    db.close();
		    
		    // Reached only after the commit; if anything above throws, Saved keeps its earlier
		    // value.
		    Common.CurrentInvoice.Saved = true;
		} catch (Exception e) {
			if (db != null) {
				try {
					db.endTransaction();
					db.close();
				} catch (Exception ex) {}
			}
			ErrorLog.LogError(e, "SigTab: SaveInvoice", true);
		}
	}
  
// This is the main event to launch the DEX application
  public void launchDEX(View view) {
    // flag the DEX being attempted.  If cancelled, can reprint.
    if (!FlagDEXAttempted())
		Common.ShowDialogOnUI(this, "Flagging the DEX Process as being Attempted has Failed.", "Failure Flagging DEX Attempted");
    // Runs whatever FlagDEXAttempted returned, and before the route data is built.
    Common.FlagCurrentInvoiceAsPrinted();	    
    
	  // getRouteData returns an empty string on any failure; nothing is sent then, although the
	  // attempt and printed flags are already set.
	  String sendString = getRouteData();
	  if (sendString.equals("")) {
		  Common.ShowDialogOnUI(this, "The Route Data for the DEX Process could not be Generated.", "Failure Generating DEX Route Data");
		  return;
	  }

	  // Keep the route data sent to the DEX application with the DEX results
	  DEXInput = sendString;
	  // Updates the DEXResults row that FlagDEXAttempted created or found.
	  AssignDEXInput(sendString);
	  
	  Intent i = new Intent(Intent.ACTION_SEND);
	  i.setType(SEND_TYPE);
	  i.setPackage(DEX_APP_PKG_NAME);
	  i.putExtra("mode", ACTION_START_DEX);
	  i.putExtra(Intent.EXTRA_TEXT, sendString);
	  try {
		  // The DEX app is started as a separate activity; its results arrive later through the
		  // ACTION_DEX_FINISHED broadcast, not through onActivityResult.
		  startActivity(i);
	  } catch (ActivityNotFoundException ex) {
		  // Thrown when no activity in the DEX package accepts this action and type, for example
		  // when the app is absent.
		  ErrorLog.LogError(ex, "VersatileDEX.launchDEX", false);
		  Common.ShowDialogOnUI(this, "The DEX Application is not Installed.", "Failure Launching DEX");
	  }
  }
  
// This is to allow the user to refresh the client's license
  public void refreshClientLicense(View view) {
	  // Sends only the mode to the DEX app, with no route text; nothing is recorded in the
	  // database.
	  Intent i = new Intent(Intent.ACTION_SEND);
	  i.setType(SEND_TYPE);
	  i.setPackage(DEX_APP_PKG_NAME);
	  i.putExtra("mode", ACTION_LICENSE_REFRESH);
	  startActivity(i);    
  }
  
// This is to allow the user to start the activation process
  public void startActivation(View view) {
	  // Same intent as the license refresh, with mode ACTION_START_ACTIVATE.
	  Intent i = new Intent(Intent.ACTION_SEND);
	  i.setType(SEND_TYPE);
	  i.setPackage(DEX_APP_PKG_NAME);
	  i.putExtra("mode", ACTION_START_ACTIVATE);
	  startActivity(i);    
  }
  
  // This is to allow the user to request the License Status
  public void licenseStatus(View view) {
	  // Same intent again, with mode ACTION_LICENSE_STATUS.
	  Intent i = new Intent(Intent.ACTION_SEND);
	  i.setType(SEND_TYPE);
	  i.setPackage(DEX_APP_PKG_NAME);
	  i.putExtra("mode", ACTION_LICENSE_STATUS);
	  startActivity(i);    
  }
  
  // This is to cancel the DEX process
  public void cancelDEX(View view) {
    // flag the DEX being cancelled.  Can attempt reprint of invoice
    if (!FlagDEXCancelled()) 
		Common.ShowDialogOnUI(this, "Flagging the DEX Process as being Cancelled has Failed.", "Failure Flagging DEX Cancelled");
	// Exits with -1 whether or not the cancel flag was written.
	ExitDEX(-1);		
  }
  
  // This is to close the DEX process after the adjustments were shown...
  public void closeDEX(View view) {
	    // DEXSuccess is set by handleIntent; this button only becomes visible after adjustments
	    // have been shown.
	    if (DEXSuccess)
			ExitDEX(1);
		else 
			ExitDEX(0);		
  }
  
  // Result codes: 1 = DEX successful, 0 = DEX failed, -1 = DEX cancelled
  public void ExitDEX(int resultCode) {
	  // Only the result code matters; the intent carries no extras. These codes differ from
	  // Activity.RESULT_OK (-1) and RESULT_CANCELED (0): here -1 means cancelled, and 0 is also
	  // what a caller gets if the activity ends without setResult.
	  Intent intent = new Intent();
	  setResult(resultCode, intent);
	  finish();
  }
  
  /**
   * Joins the vendor, customer, invoice and item sections in that order. An empty section or any
   * exception logs and returns "". Only the item section can come back empty without throwing,
   * when the invoice has no detail lines.
   */
  public String getRouteData() {
      StringBuilder routeData = new StringBuilder();
      String dexData = "";
	  
      try {
    	// Make sure the selected Invoice No has been properly set...
    	if (Common.SelectedInvoiceNo.equals(""))
    	   Common.SelectedInvoiceNo = Common.CurrentInvoice.InvoiceNo;
    	// Get the invoice record...
	    Invoice dexInvoice = Common.LoadInvoice(Common.SelectedInvoiceNo, null);
	      
      // Only the invoice section uses the loaded invoice; the other sections read
      // Common.CurrentCustomer and Common.CurrentInvoiceDetails.
      dexData = getVendorSection();
      if (dexData.equals(""))
    	  throw new Exception("Vendor Section Failed");
      else
    	  routeData.append(dexData);
      
      dexData = getCustomerSection();
      if (dexData.equals(""))
    	  throw new Exception("Customer Section Failed");
      else
    	  routeData.append(dexData);
      
      dexData = getInvoiceSection(dexInvoice);
      if (dexData.equals(""))
    	  throw new Exception("Invoice Section Failed");
      else
    	  routeData.append(dexData);
      
      dexData = getItemSection();
      if (dexData.equals(""))
    	  throw new Exception("Item Section Failed");
      else
    	  routeData.append(dexData);

  	  } catch (Exception ex) {
		  ErrorLog.LogError(ex, "VersatileDEX.GetRouteData", false);
		  return "";
	  }
	  return routeData.toString();
    }
  
  
	/**
	 * Writes one "KEY value" line per field. The route ID is Common.DeviceID, a dash and the
	 * yyyymmdd date, so it repeats for every exchange on one device on one day.
	 */
	public String getVendorSection() {
	  StringBuilder str = new StringBuilder();
	  String value = "";
	  String routeID = "";
	  
	  // Generate the Route ID from the device and the current date
	  routeID = Common.DeviceID + "-" + Common.GetCurrentDateStringAs_yyyymmdd();
      
	  //#### Vendor Section
	  str.append("ROUTE ");
      str.append(routeID);
      str.append("\n");
      str.append("DUNS ");
      str.append(Common.ReddyDUNSNumber);
      str.append("\n");
      str.append("LOCATION ");
      str.append(Common.ReddyLocationID);
      str.append("\n");
      str.append("COMM_ID ");
      str.append(Common.ReddyCommID);
      str.append("\n");
      // For CVS customers, the version must be 4010
      if (Common.CurrentCustomer.CompanyName.contains("CVS")) {
    	  str.append("DEX_VERSION ");
	      value = "4010";
	      str.append(value);
	      str.append("\n");
      } else {
    	  str.append("DEX_VERSION ");
	      str.append(Common.DEXVersion);
	      str.append("\n");
      }
      
	  return str.toString();
	}

	/**
	 * Falls back to the numeric CustomerID only when ReddyIceCustomerNumber is exactly empty.
	 */
	public String getCustomerSection() {
	  StringBuilder str = new StringBuilder();
	  String value = "";
	  String custNumber = Common.CurrentCustomer.ReddyIceCustomerNumber;
	  
	  if ("".equals(Common.CurrentCustomer.ReddyIceCustomerNumber)) 
		  custNumber = String.valueOf(Common.CurrentCustomer.CustomerID);

	  //#### Customer Section
	  str.append("STOP ");
      // STOP and PROMPT_BEFORE_ACK are always sent as 1.
      str.append("1");
      str.append("\n");
      str.append("PROMPT_BEFORE_ACK ");
      str.append("1");
      str.append("\n");
      str.append("CUST_NUMBER ");
      str.append(custNumber);
      str.append("\n");
      str.append("CUST_DUNS ");
      str.append(Common.CurrentCustomer.DUNSNumber);
      str.append("\n");
      value = Common.CurrentCustomer.StoreNumber;
      // Left-pads the store number with zeros to at least 6 characters; e.g. "123" becomes
      // "000123", and longer values are sent unchanged.
      while (value.length() < 6)
    	  value = "0" + value;
      str.append("CUST_LOCATION ");
      str.append(value);
      str.append("\n");
      // The comm id is the DUNS Number followed by a zero
      value = Common.CurrentCustomer.DUNSNumber;
      str.append("CUST_COMM_ID ");
      str.append(value + "0");
      str.append("\n");
      str.append("CUST_NAME ");
      str.append("\"" + Common.CurrentCustomer.CompanyName + "\"");
      str.append("\n");
      // Address, city, state, zip and phone lines are written only when non-empty, with the value
      // wrapped in double quotes.
      if (Common.CurrentCustomer.ShipAddress1.length() > 0) {
          str.append("CUST_ADDR ");
          str.append("\"" + Common.CurrentCustomer.ShipAddress1 + "\"");
          str.append("\n");
      }
      if (Common.CurrentCustomer.ShipCity.length() > 0) {
          str.append("CUST_CITY ");
          str.append("\"" + Common.CurrentCustomer.ShipCity + "\"");
          str.append("\n");
      }
      if (Common.CurrentCustomer.ShipState.length() > 0) {
          str.append("CUST_STATE ");
          str.append("\"" + Common.CurrentCustomer.ShipState + "\"");
          str.append("\n");
      }
      if (Common.CurrentCustomer.ShipZip.length() > 0) {
          str.append("CUST_ZIP ");
          str.append("\"" + Common.CurrentCustomer.ShipZip + "\"");
          str.append("\n");
      }
      if (Common.CurrentCustomer.WorkNo.length() > 0) {
          // The same work number is sent for both phone keys.
          str.append("CUST_PHONE1 ");
          str.append("\"" + Common.CurrentCustomer.WorkNo + "\"");
          str.append("\n");
          str.append("CUST_PHONE2 ");
          str.append("\"" + Common.CurrentCustomer.WorkNo + "\"");
          str.append("\n");
      }

	  return str.toString();
	}
	
	public String getInvoiceSection(Invoice invoice) {
	  StringBuilder str = new StringBuilder();
	  String value = "";
	  
		//#### Invoice Section
	  if (Common.DEX_StripDash || Common.Debugging) {
		  // Strip the DASH from the invoice number
		  str.append("INVOICE ");
	      str.append(invoice.InvoiceNo.replace("-", ""));
	      str.append("\n");
	  } else {
		  str.append("INVOICE ");
	      str.append(invoice.InvoiceNo);
	      str.append("\n");
	  }
      
	      // A negative total makes the order a RETURN; a zero or positive total is a DELIVERY.
	      value = invoice.InvoiceTotal < 0 ? "RETURN" : "DELIVERY"; 
	      str.append("ORDER_TYPE ");
	      str.append(value);
	      str.append("\n");
	      
	      // The order number line is written only for a positive HotShotID.
	      if (invoice.HotShotID > 0) {
		      str.append("ORDER_NUMBER ");
			  str.append(invoice.HotShotID);
			  str.append("\n");
	      }

	  return str.toString();
	}
	
	/**
	 * Writes a five-line PRODUCT/UPC/DESC/QTY/PRICE block for each detail in list order; an empty
	 * list gives an empty section, which getRouteData treats as failure.
	 */
	public String getItemSection() {
	  StringBuilder str = new StringBuilder();
	  String upc = "";
	  String productNumber = "";

	  //#### Item Section
	  for (InvoiceDetail i : Common.CurrentInvoiceDetails) {
		  upc = i.BarCode;
		  if (Common.DEXUsingEDIConfigurationsUPCInsteadOfProducts && !"".equals(i.DEX_UPC)) 
			  upc = i.DEX_UPC; // set the UPC to use to be the one zeroed-adjusted in the edi configurations
		  // For CVS customers, strip the last digit off the UPC...
		  if (Common.CurrentCustomer.CompanyName.contains("CVS")) 
			  upc = upc.substring(0, upc.length() - 1);
		  
		  // The numeric ProductID is used only when ReddyItemNumber is empty.
		  productNumber = String.valueOf(i.ProductID);
		  if (!"".equals(i.ReddyItemNumber))
			  productNumber = i.ReddyItemNumber;
		  str.append("PRODUCT ");
	      str.append(productNumber);
	      str.append("\n");
	      
	      str.append("UPC ");
	      str.append(upc);
	      str.append("\n");
	      
	      str.append("DESC ");
	      str.append("\"");
	      str.append(i.StockNo);
	      str.append("\"");
	      str.append("\n");
	      
	      str.append("QTY ");
	      // Quantity and price are sent unsigned, e.g. -4.0 as "QTY 4.0"; ORDER_TYPE carries the
	      // direction, and ParseDEXResult restores the detail's sign on replies.
	      str.append(Math.abs(i.Quantity));
	      str.append("\n");
	      
	      str.append("PRICE ");
	      str.append(Math.abs(i.Each));
	      str.append("\n");
	  }

      return str.toString();
	}
	
	/**
	 * Ensures a DEXResults row exists for the invoice, then marks it attempted. A failed count or
	 * insert is only logged; false is returned only when the final update throws.
	 */
	public boolean FlagDEXAttempted() {
		SQLiteDatabase db = Common.dbh.getWritableDatabase();
		try {
			// Check to see if the Results already exist before embarking...
	  		Cursor cursor = db.rawQuery("select count(*) from DEXResults where InvoiceNo='" +
	  				  Common.SelectedInvoiceNo + "'", null);
	  		int recCount = 0;
			// A count query returns one row, so recCount ends as that count.
			while (cursor.moveToNext()) {
				recCount = cursor.getInt(0);
			}
			cursor.close();
			
			// If the results do not exist, insert the record to get started...
			if (recCount == 0) {
				ContentValues cv = new ContentValues();
				cv.put("InvoiceNo", Common.CurrentInvoice.InvoiceNo);
				// The new row starts as required and attempted, with every outcome flag 0 and
				// empty text columns that RecordDEXResults later appends to.
				cv.put("DEXRequired", 1);
				cv.put("DEXAttempted", 1);
				cv.put("DEXInput", "");
				cv.put("DEXCancelled", 0);
				cv.put("DEXSuccessful", 0);
				cv.put("DEXFailed", 0);
				cv.put("DEXDateTime", Common.GetCurrentDateShortTimeString(false));
				cv.put("InvoiceStatus", 0);
				cv.put("Status", 0);
				cv.put("LicenseStatus", 0);
				cv.put("LicenseDaysRemaining", 0);
				cv.put("CommStatus", 0);
				cv.put("DEXResults", "");
				cv.put("DEXActivity", "");
				cv.put("RouteUpdate", 0);
				db.insert("DEXResults", null, cv);
			}
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "VersatileDEX.FlagDEXAttempted-InsertNewRecord", false);
		}
		
		// set the DEX attempted status...
		try {
		    // Matches only rows still at DEXAttempted=0; a row inserted above already has 1 and is
		    // left unchanged here. The database is closed in finally on every path.
		    db.execSQL("Update DEXResults " +
		    		   "Set DEXAttempted=1" +
		    		   ", DEXDateTime='" + Common.GetCurrentDateShortTimeString(false) + "'" +
		    		   ", RouteUpdate=1" +
		    		   " where DEXAttempted=0 and InvoiceNo='" + Common.SelectedInvoiceNo + "'");
		}
		catch (Exception ex) {
			ErrorLog.LogError(ex, "VersatileDEX.FlagDEXAttempted", false);
			return false;
		}
		finally {
			db.close();
		}
		return true;
	}	

	/**
	 * Marks any not-yet-successful row for the invoice as cancelled. It returns true when the
	 * statement runs, even if no row matched.
	 */
	public boolean FlagDEXCancelled() {
		SQLiteDatabase db = Common.dbh.getWritableDatabase();
		try {
		    db.execSQL("Update DEXResults " +
		    		   "Set DEXCancelled=1" +
		    		   ", DEXDateTime='" + Common.GetCurrentDateShortTimeString(false) + "'" +
		    		   ", RouteUpdate=1" +
		    		   " where DEXSuccessful=0 and InvoiceNo='" + Common.SelectedInvoiceNo + "'");
		}
		catch (Exception ex) {
			ErrorLog.LogError(ex, "VersatileDEX.FlagDEXCancelled", false);
			return false;
		}
		finally {
			db.close();
		}
		return true;
	}	

	/**
	 * Stores the route text through a bound parameter on the invoice's unsuccessful row; errors
	 * are logged and not reported to the caller.
	 */
	public void AssignDEXInput(String dexInput) {
		SQLiteDatabase db = Common.dbh.getWritableDatabase();
		try {
		    db.execSQL("Update DEXResults " +
		    		   "Set DEXInput=?" +
		    		   ", DEXDateTime='" + Common.GetCurrentDateShortTimeString(false) + "'" +
		    		   ", RouteUpdate=1" +
		    		   " where DEXSuccessful=0 and InvoiceNo='" + Common.SelectedInvoiceNo + "'",
		    		   new Object[] { dexInput });
		}
		catch (Exception ex) {
			ErrorLog.LogError(ex, "VersatileDEX.FlagDEXCancelled", false);
		}
		finally {
			db.close();
		}
	}
	
	/**
	 * Marks the invoice shipped on success, then writes the outcome and status codes to the
	 * invoice's DEXResults row. The where clause skips rows already successful, so after one
	 * success later results change nothing in DEXResults.
	 */
	public boolean RecordDEXResults(boolean dexSuccessful, int invoiceStatus, int status, int licStatus, 
			                        int licDaysRemaining, int commStatus, String results, String activity) {
		SQLiteDatabase db = Common.dbh.getWritableDatabase();
		String dexSuccess = "1";
		String dexFailed = "0";
		
		// DEX either is successful or NOT
		if (!dexSuccessful) {
			dexSuccess = "0";
			dexFailed = "1";
		}
		// When the DEX is successful, update the invoice to indicate that it has been SHIPPED...
		try {
			if (dexSuccessful) {
				db.execSQL("Update Invoices " +
		    		   "Set Shipped=1" +
		    		   ", RouteUpdate=1" +
		    		   " where InvoiceNo='" + Common.SelectedInvoiceNo + "'");
			}
		    // DEXResults and DEXActivity are appended with ||, so repeated failed attempts
		    // accumulate their text. A missing results or activity extra becomes the text "null"
		    // through String.valueOf.
		    db.execSQL("Update DEXResults "  +
		    		   "Set DEXInput=?" +
		    		   ", DEXSuccessful=" + dexSuccess + 
		    		   ", DEXFailed=" + dexFailed + 
		    		   ", DEXDateTime='" + Common.GetCurrentDateShortTimeString(false) + "'" +
		    		   ", InvoiceStatus=" + invoiceStatus +
		    		   ", Status=" + status +
		    		   ", LicenseStatus=" + licStatus +
		    		   ", LicenseDaysRemaining=" + licDaysRemaining +
		    		   ", CommStatus=" + commStatus +
		    		   ", DEXResults=DEXResults || ?" +
		    		   ", DEXActivity=DEXActivity || ?" +
		    		   ", RouteUpdate=1" +
		    		   " where DEXSuccessful=0 and InvoiceNo='" + Common.SelectedInvoiceNo + "'",
		    		   new Object[] { DEXInput, String.valueOf(results), String.valueOf(activity) });
		}
		catch (Exception ex) {
			ErrorLog.LogError(ex, "VersatileDEX.RecordDEXResults", false);
			return false;
		}
		finally {
			db.close();
		}
		return true;
	}

}
