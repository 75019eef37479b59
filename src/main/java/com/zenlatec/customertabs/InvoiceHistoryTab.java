/*
 * Lists the selected customer's invoices, newest first, and opens the shared invoice screen in
 * edit, view or copy mode for the chosen row. LoadControls wires three buttons and the list, then
 * LoadInvoiceHistory reads the Invoices table through Common.dbh into maps bound by a
 * SimpleAdapter. GridSelectionMade stores the invoice number in Common.SelectedInvoiceNo and
 * decides which buttons are enabled, and each button sets Common fields telling InvoiceView which
 * customer and mode to use before launching it. When InvoiceView returns, the main form's
 * drop-down is closed, with SetNextCustomer(0) called first on result code 1.
 */
package com.zenlatec.customertabs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.services.RouteMobileService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InvoiceHistoryTab extends Activity {
	private ListView lstInvoices;
	Button btnEditInvoice;
	Button btnViewInvoice;
	Button btnCopyInvoice;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registering lets other code reach this tab through Common.RMV while it exists; onDestroy
        // sets the field back to null.
        Common.RMV.InvoiceHistory = this;
		
		// Common.ScreenSize: 10 = large, 20 = xlarge, anything else = normal
		switch(Common.ScreenSize) {
			case 10:
				setContentView(R.layout.invoice_history_large);
				break;
			case 20:
				setContentView(R.layout.invoice_history_xlarge);
				break;
			default:
				setContentView(R.layout.invoice_history);
				break;
		}
    }
	
	// disables the 'back' button
	@Override
	public void onBackPressed() {
	    return;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		if (Common.LoggedOut) {
			Common.RMV.MainForm.ExitRouteMobile(false);
		}
		else if (RouteMobileService.LoggedIn){
			// load the controls
			LoadControls();	
		}
	}
	
	@Override
	public void onDestroy() {
		Common.RMV.InvoiceHistory = null;
		
		super.onDestroy();
	}
	
	public void LoadControls() {
		
		Common.RMV.MainForm.lblCustomers.setVisibility(View.VISIBLE);
		Common.RMV.MainForm.ddlCustomers.setVisibility(View.VISIBLE);
		
		btnEditInvoice = (Button)findViewById(R.id.btnEditInvoice);
		
		btnEditInvoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				EditInvoiceClicked();
			}
		});
		
		btnViewInvoice = (Button)findViewById(R.id.btnViewInvoice);
		
		btnViewInvoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				ViewInvoiceClicked();
			}
		});
		
		btnCopyInvoice = (Button)findViewById(R.id.btnCopyInvoice);
		
		btnCopyInvoice.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				CopyInvoiceClicked();
			}
		});

		// set up grid
		lstInvoices = (ListView)findViewById(R.id.lstInvoices);
		lstInvoices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	GridSelectionMade(parent, view, position, id);
	            }
	    });
		
        lstInvoices.setOnScrollListener(new AbsListView.OnScrollListener() { 
        
        	public void onScrollStateChanged(AbsListView view, int scrollState) { 
        		// do nothing
        	} 

        	public void onScroll(AbsListView view, 
        		int firstVisibleItem, int visibleItemCount, 
        		int totalItemCount) { 
        			// ListView reuses row views as it scrolls, so the highlight is reapplied on
        			// every scroll event using the stored invoice number.
        			Common.ApplyGridSelection(lstInvoices, Common.SelectedInvoiceNo);
        	} 
        });
        
		// load stored invoices
		LoadInvoiceHistory();
		
		// All three buttons start disabled because each depends on a row being chosen;
		// GridSelectionMade enables them.
		btnEditInvoice.setEnabled(false);
		btnViewInvoice.setEnabled(false);
		btnCopyInvoice.setEnabled(false);
	}
	
	private void LoadInvoiceHistory() {
		try {
			// Uses the shared helper held in Common.dbh, and the database is closed once the
			// cursor has been read.
			SQLiteDatabase db = Common.dbh.getWritableDatabase();
			
			String[] FROM = {"InvoiceNumber", "InvoiceTotal", "InvoiceDate", "BalanceDue", "Notes"};
			int[] TO = {R.id.invoiceNumberColumn, R.id.invoiceTotalColumn, R.id.invoiceDateColumn, R.id.invoiceBalanceDueColumn, R.id.invoiceNotesColumn};

			List<HashMap<String, String>> lst = new ArrayList<HashMap<String, String>>();
			// DateSort rebuilds an MM/DD/YYYY InvoiceDate as YYYYMMDD from substrings, so the
			// descending text sort orders by year, then month, then day; rows with Shipped equal
			// to -1 are left out, and with no current customer ID 0 is used.
			Cursor cursor = db.rawQuery("Select InvoiceNo, InvoiceTotal, InvoiceDate, UnpaidBalance, Notes, DeviceID, PreOrder, Printed, substr(InvoiceDate,7,4)||substr(InvoiceDate,1,2)||substr(InvoiceDate,4,2) as DateSort from Invoices " +
	                                    "where CustomerID=" + ((Common.CurrentCustomer!=null) ? String.valueOf(Common.CurrentCustomer.CustomerID) : "0") + " and Shipped<>-1 order by DateSort DESC", null);

			while(cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				
				map.put("InvoiceNumber", cursor.getString(0));
				map.put("InvoiceTotal", cursor.getString(1));
				map.put("InvoiceDate", Common.GetLeadingZeroDateText(cursor.getString(2),true));
				map.put("BalanceDue", cursor.getString(3));
				map.put("Notes", cursor.getString(4));
				// DeviceID, PreOrder and Printed have no entry in FROM, so they are never
				// displayed but stay in the map for GridSelectionMade to decide whether editing is
				// allowed.
				map.put("DeviceID", cursor.getString(5));
				map.put("PreOrder", cursor.getString(6));
				map.put("Printed", cursor.getString(7));

				lst.add(map);
			}
			
			cursor.close();
			db.close();
			
			// When nothing matches, one all-blank row is added so the grid still shows a row;
			// tapping it gives an empty invoice number, which keeps every button disabled.
			if (lst.isEmpty()) {
				HashMap<String, String> map = new HashMap<String, String>();
				
				map.put("InvoiceNumber", "");
				map.put("InvoiceTotal", "");
				map.put("InvoiceDate", "");
				map.put("BalanceDue", "");
				map.put("Notes", "");
				map.put("DeviceID", "");
				map.put("PreOrder", "");
				map.put("Printed", "");

				lst.add(map);
			}
			
			int layout = R.layout.invoice_grid_item;
			
			switch(Common.ScreenSize) {
				case 10:
					layout = R.layout.invoice_grid_item_large;
					break;
				case 20:
					layout = R.layout.invoice_grid_item_xlarge;
					break;
				default:
					layout = R.layout.invoice_grid_item;
					break;
			}

			SimpleAdapter adapter = new SimpleAdapter(this, lst, layout, FROM, TO);
			lstInvoices.setAdapter(adapter);
			
			TextView lblServiceCall = (TextView)this.findViewById(R.id.lblInvoices);
			lblServiceCall.setText("Invoices:");
		} 
		catch(Exception e) {
			// log the error
			ErrorLog.LogError(e, "InvoiceHistoryTab: LoadInvoiceHistory", true);
		}
	}
	
	private void GridSelectionMade(AdapterView<?> parent, View view, int position, long id) {
		HashMap<String, String> map = (HashMap<String, String>)parent.getItemAtPosition(position);
		String invoiceNum = map.get("InvoiceNumber");
		String deviceId = map.get("DeviceID");
		String preOrder = map.get("PreOrder");
		String printed = map.get("Printed");
		
		TextView lblInvoices = (TextView)findViewById(R.id.lblInvoices);
		lblInvoices.setText("Selected Invoice: " + invoiceNum);

		// For a pre-order the label just set is replaced with the pre-order wording.
		if("1".equals(preOrder))
			lblInvoices.setText("Selected PreOrder Invoice: " + invoiceNum);
		
		Common.SelectedInvoiceNo = invoiceNum;
		
		boolean editable = false;
		// An invoice is editable when it came from this device and Printed isn't "1", or whenever
		// PreOrder is "1"; for example, a printed invoice from this device is locked unless it is
		// a pre-order.
		if ((deviceId.equals(Common.DeviceID) && (!"1".equals(printed)))||("1".equals(preOrder)))
			editable = true;
		
		if ("".equals(Common.SelectedInvoiceNo.trim())) {
			btnEditInvoice.setEnabled(false);
			btnViewInvoice.setEnabled(false);
			btnCopyInvoice.setEnabled(false);
		}
		else  {
			// View and copy are allowed for any real invoice; only edit depends on the editable
			// check.
			btnEditInvoice.setEnabled(editable);
			btnViewInvoice.setEnabled(true);
			btnCopyInvoice.setEnabled(true);
		}	
		
		Common.ApplyGridSelection(lstInvoices, Common.SelectedInvoiceNo);
	}
	
	private void EditInvoiceClicked() {
		// Edit and view set both customer fields, while copy sets only CurrentInvoiceCustomerID;
		// SelectedTypeOfInvoice tells InvoiceView which mode to open in.
		Common.SelectedCustomerIDForInvoiceHistory = Common.CurrentCustomer.CustomerID;
		Common.CurrentInvoiceCustomerID = Common.CurrentCustomer.CustomerID;
		Common.SelectedTypeOfInvoice = "Edit";

		Intent intent=new Intent();
        intent.setClassName("com.zenlatec", "com.zenlatec.InvoiceView");
        this.startActivityForResult(intent, Common.InvoiceActivityCode);
	}
	
	private void ViewInvoiceClicked() {
		Common.SelectedCustomerIDForInvoiceHistory = Common.CurrentCustomer.CustomerID;
		Common.CurrentInvoiceCustomerID = Common.CurrentCustomer.CustomerID;
		Common.SelectedTypeOfInvoice = "View";

		Intent intent=new Intent();
        intent.setClassName("com.zenlatec", "com.zenlatec.InvoiceView");
        this.startActivityForResult(intent, Common.InvoiceActivityCode);
	}

	private void CopyInvoiceClicked() {

		Common.CurrentInvoiceCustomerID = Common.CurrentCustomer.CustomerID;
		Common.SelectedTypeOfInvoice = "Copy";

		Intent intent=new Intent();
        intent.setClassName("com.zenlatec", "com.zenlatec.InvoiceView");
        this.startActivityForResult(intent, Common.InvoiceActivityCode);
	}	
		
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);

		switch(requestCode) {
		// Invoice Edit/View/Copy
		case Common.InvoiceActivityCode:
			try {
				// Result code 1 also calls SetNextCustomer(0) before the drop-down closes; any
				// other result only closes it.
				if (resultCode == 1) {
					Common.RMV.MainForm.SetNextCustomer(0);
					Common.RMV.MainForm.CloseDropDown();
				}
				else {
					Common.RMV.MainForm.CloseDropDown();
				}
			}
			catch(Exception e) {
				// log the error
				ErrorLog.LogError(e, "InvoiceHistoryTab: onActivityResult", true);
			}
			break;
		}
	}

}
