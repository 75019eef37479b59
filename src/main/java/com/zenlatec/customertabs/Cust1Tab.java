/*
 * Shows the selected customer's shipping address, phone number and balance, and starts the
 * invoice, payment-only, picture, asset-scan and RouteIce-value screens for that customer.
 * onCreate registers the activity in Common.RMV and picks a layout from Common.ScreenSize. onStart
 * then either exits when logged out or runs LoadControls, which binds the views, fills them from
 * Common.CurrentCustomer and sets button visibility from Common flags. Each button first calls
 * Common.CaptureCurrentCustomerID, and onActivityResult later passes Common.CapturedCustomerID to
 * the main form to reselect that customer. Customer and invoice state lives in static Common
 * fields shared with the rest of the app.
 */
package com.zenlatec.customertabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.services.RouteMobileService;

import java.text.NumberFormat;

public class Cust1Tab extends Activity
{	
	/**
	 * Kept so the anonymous listeners can reach this activity as a Context, as the phone touch
	 * handler and the signature cleanup do.
	 */
	Activity thisActivity;
	Context thisContext;
	
	LinearLayout Cust1LinearLayout;
	TextView lblShipAddress;
	EditText txtShippingLine1;
	EditText txtPhoneNo;
	/**
	 * These buttons are assigned in LoadControls, so they stay null until onStart has run while
	 * logged in.
	 */
	public Button btnNewInvoice;
	public Button btnNewParLevelInvoice;
	public Button btnNewPaymentOnlyInvoice;
	Button btnAssetScanning;
	Button btnViewRICValuesCust1;
	Button btnCustomerPicture;
	/**
	 * Currency formatter rebuilt from Common.Locale on each LoadControls and used only for the
	 * balance label.
	 */
	NumberFormat nf;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Registering this instance lets shared code reach the tab, as the navigation call below
		// does through Common.RMV.Cust1; onDestroy clears it.
		Common.RMV.Cust1 = Cust1Tab.this;
		thisContext = this;
		thisActivity = this;
	
		// ScreenSize 10 picks the large layout and 20 the xlarge one; 0 and any other value fall
		// through to the default layout.
		switch (Common.ScreenSize)
		{
			default:
			case 0:
			{
			    setContentView(R.layout.cust1);
			    break;
			}
			case 10:
			{
			    setContentView(R.layout.cust1_large);
			    break;
			}
			case 20:
			{
			    setContentView(R.layout.cust1_xlarge);
			    break;
			}
		}
	}
	/**
	 * Back is consumed without calling super, so the back key never finishes this tab.
	 */
	@Override
	public void onBackPressed()
	{
		//Back is ignored on this tab
	}
	@Override
	public void onStart()
	{
		super.onStart();
		// When logged out, the app is closed through the main form instead of loading. Controls
		// load only while the service reports a login, so with neither flag set the views are left
		// unbound.
		if (Common.LoggedOut)
			Common.RMV.MainForm.ExitRouteMobile(false);
		else
		{
			if (RouteMobileService.LoggedIn)
				LoadControls();
		}
	}
	@Override
	public void onDestroy()
	{
		// Clears the shared reference so other code stops reaching a destroyed activity.
		Common.RMV.Cust1 = null;
		super.onDestroy();
	}
	/**
	 * Runs on every onStart, so texts and listeners are rebuilt each time the tab comes forward.
	 * It must run after setContentView because every view comes from findViewById.
	 */
	public void LoadControls() 
	{
		Common.RMV.MainForm.lblCustomers.setVisibility(View.VISIBLE);
		Common.RMV.MainForm.ddlCustomers.setVisibility(View.VISIBLE);
		Cust1LinearLayout = (LinearLayout) findViewById(R.id.Cust1LinearLayout);
		lblShipAddress = (TextView) findViewById(R.id.lblShipAddress);
		txtShippingLine1 = (EditText) findViewById(R.id.txtShippingLine1);
		txtPhoneNo = (EditText) findViewById(R.id.txtPhoneNo);
		
		if (Common.CurrentCustomer != null)
		{
			// A zero latitude or longitude counts as no stored location, so directions are offered
			// only when both are nonzero. For example, (0, -97.5) shows "no coordinates stored".
			if (Common.CurrentCustomer.Lattitude != 0 && Common.CurrentCustomer.Longitude != 0)
			{
				lblShipAddress.setText("Ship Addr: (touch and hold here for directions)");
				
				// Both the label and the first address line open navigation on a long press. The
				// customer and coordinate checks are repeated inside because the current customer
				// may have changed since the listener was attached. GPS.CaptureGPSNow is called
				// before Common.CurrentLatitude and CurrentLongitude are read as the starting
				// point.
				lblShipAddress.setOnLongClickListener(new View.OnLongClickListener()
				{
					public boolean onLongClick(View v)
					{
						if (Common.CurrentCustomer == null)
		                 return true;
		                if (Common.CurrentCustomer.Lattitude != 0 && Common.CurrentCustomer.Longitude != 0)
		                {
		            		RouteMobileService.GPS.CaptureGPSNow("", false);
		            		Common.ShowNavigation(Common.RMV.Cust1, Common.CurrentLatitude, Common.CurrentLongitude, Common.CurrentCustomer.Lattitude, Common.CurrentCustomer.Longitude);
		                }
						return true;
					}
				});
				txtShippingLine1.setOnLongClickListener(new View.OnLongClickListener()
				{
					public boolean onLongClick(View v)
					{
						if (Common.CurrentCustomer == null)
			                 return true;
			                if (Common.CurrentCustomer.Lattitude != 0 && Common.CurrentCustomer.Longitude != 0)
			                {
			            		RouteMobileService.GPS.CaptureGPSNow("", false);
			            		Common.ShowNavigation(Common.RMV.Cust1, Common.CurrentLatitude, Common.CurrentLongitude, Common.CurrentCustomer.Lattitude, Common.CurrentCustomer.Longitude);
			                }
						return true;
					}
				});
				
				txtPhoneNo.setFocusable(true);
		        // This listener is attached only for customers with coordinates. Every touch is
		        // consumed; only ACTION_DOWN with a nonblank WorkNo places a call, so one press
		        // dials once rather than once per move or release event.
		        txtPhoneNo.setOnTouchListener(new View.OnTouchListener()
		        {
		            public boolean onTouch(View v, MotionEvent event)
		            {
		                if (Common.CurrentCustomer == null)
		                    return true;
		                if (event.getAction() != MotionEvent.ACTION_DOWN)
		                    return true;
		                if ("".equals(Common.CurrentCustomer.WorkNo.trim()))
		                    return true;
		                Common.MakeCall(thisContext, Common.CurrentCustomer.WorkNo.trim());
		                return true;
		            }
		        });
			}
			else
				lblShipAddress.setText("Ship Addr: (no coordinates stored)");
		}
		
		TextView lblCustomerBalance = (TextView) findViewById(R.id.lblCustomerBalance);
		nf = NumberFormat.getCurrencyInstance(Common.Locale); 
		EditText txtShippingLine2 = (EditText) findViewById(R.id.txtShippingLine2);
		EditText txtShippingLine3 = (EditText) findViewById(R.id.txtShippingLine3);
		// The fields only display data, so disabling them keeps the keyboard from opening. The phone
		// number only loses its key listener: a disabled view hears no touch, and touching it calls.
		txtPhoneNo.setKeyListener(null);
		txtShippingLine1.setEnabled(false);
		txtShippingLine2.setEnabled(false);
		txtShippingLine3.setEnabled(false);
		
		//Textboxes are just informative, preventing keyboard mishaps
		if (Common.CurrentCustomer != null)
		{
			txtPhoneNo.setText(Common.CurrentCustomer.WorkNo);
			txtShippingLine1.setText(Common.CurrentCustomer.ShipAddress1);
			txtShippingLine2.setText(Common.CurrentCustomer.ShipAddress2);
			// City, state and zip are joined as "City, ST  Zip", with two spaces before the zip.
			txtShippingLine3.setText(Common.CurrentCustomer.ShipCity + ", " + Common.CurrentCustomer.ShipState + "  " + Common.CurrentCustomer.ShipZip);
		}
		else
		{
			txtPhoneNo.setText("");
			txtShippingLine1.setText("");
			txtShippingLine2.setText("");
			txtShippingLine3.setText("");
		}
		btnNewInvoice = (Button) findViewById(R.id.btnNewInvoice);
		// When the customer has a Reddy Ice number and the export forces scans, an incomplete scan
		// diverts to asset scanning with source "NewInvoice". Scanner result 2 in onActivityResult
		// then resumes the invoice. The buttons are disabled later when there is no current
		// customer.
		btnNewInvoice.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Common.CaptureCurrentCustomerID();
				if (!("".equals(Common.CurrentCustomer.ReddyIceCustomerNumber)) && Common.ReddyIceExport_ForceReddyAssetScan)
				{
					if (!(Common.IsReddyAssetScanComplete(Common.CurrentCustomer.ReddyIceCustomerNumber)))
					{
						AssetScanning("NewInvoice");
						return;
					}
				}
				NewInvoice();
			}
		});
		btnNewParLevelInvoice = (Button) findViewById(R.id.btnNewParLevelInvoice);
		// Uses the same scan gate as New Invoice with source "NewParLevelInvoice"; scanner result
		// 3 resumes it.
		btnNewParLevelInvoice.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Common.CaptureCurrentCustomerID();
				if (!("".equals(Common.CurrentCustomer.ReddyIceCustomerNumber)) && Common.ReddyIceExport_ForceReddyAssetScan)
				{
					if (!(Common.IsReddyAssetScanComplete(Common.CurrentCustomer.ReddyIceCustomerNumber)))
					{
						AssetScanning("NewParLevelInvoice");
						return;
					}
				}
				NewParLevelInvoice();
			}
		});
		btnNewPaymentOnlyInvoice = (Button) findViewById(R.id.btnNewPaymentOnlyInvoice);
		// Payment-only invoices skip the Reddy asset-scan gate.
		btnNewPaymentOnlyInvoice.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Common.CaptureCurrentCustomerID();
				NewPaymentOnlyInvoice();
			}
		});
		
		btnAssetScanning = (Button) findViewById(R.id.btnAssetScanning);
		btnAssetScanning.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Common.CaptureCurrentCustomerID();
				// The SOURCE extra tells the scanning screen which action started it.
				AssetScanning("Manual");
			}
		});
		// Hidden by default and shown only for Reddy Ice customers; the check at the end of
		// LoadControls can hide it again.
		btnAssetScanning.setVisibility(View.GONE);
		if (Common.CurrentCustomer != null)
		{
			if (Common.CurrentCustomer.IsReddyIceCustomer)
				btnAssetScanning.setVisibility(View.VISIBLE);
		}
		btnViewRICValuesCust1 = (Button) findViewById(R.id.btnViewRICValuesCust1);
		btnViewRICValuesCust1.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Common.CaptureCurrentCustomerID();
				ViewRouteIceValues();
			}
		});
		// Must follow the binding of btnViewRICValuesCust1 just above, because it sets that
		// button's visibility.
		CheckCustomerForRICS();
		// Under RM_HideNewInvoiceButton, customers with par levels lose the plain New Invoice
		// button and the other two get longer labels, while other customers keep it with short
		// labels. With no current customer, labels and visibility stay as they were.
		if (Common.RM_HideNewInvoiceButton)
		{
			if (Common.CurrentCustomer != null)
			{
				if (Common.CurrentCustomer.ParLevelCount > 0)
				{
					btnNewInvoice.setVisibility(View.GONE);
					btnNewParLevelInvoice.setText("New Par Level Inv");
					btnNewPaymentOnlyInvoice.setText("New Pay Only Inv");
				}
				else
				{
					btnNewInvoice.setVisibility(View.VISIBLE);
					btnNewParLevelInvoice.setText("New Par Inv");
					btnNewPaymentOnlyInvoice.setText("New Pay Inv");						
				}
			}
		}
		// The par-level button shows only when RM_HideParInvoiceButton is off and ParLevelCount >
		// 0; a count of 0 leaves it GONE.
		if (Common.RM_HideParInvoiceButton)
			btnNewParLevelInvoice.setVisibility(View.GONE);
		else
		{
			btnNewParLevelInvoice.setVisibility(View.GONE);
			if (Common.CurrentCustomer != null)
				if (Common.CurrentCustomer.ParLevelCount > 0)
					btnNewParLevelInvoice.setVisibility(View.VISIBLE);
		}
		if (Common.RM_HidePayInvoiceButton)
			btnNewPaymentOnlyInvoice.setVisibility(View.GONE);
		else
			btnNewPaymentOnlyInvoice.setVisibility(View.VISIBLE);
		// Enablement follows whether a customer is selected, and the balance is HostBalance
		// formatted as currency for Common.Locale.
		if (Common.CurrentCustomer == null)
		{
			btnNewInvoice.setEnabled(false);
			btnNewParLevelInvoice.setEnabled(false);
			btnNewPaymentOnlyInvoice.setEnabled(false);
			lblCustomerBalance.setText("");
		}
		else
		{
			btnNewInvoice.setEnabled(true);
			btnNewParLevelInvoice.setEnabled(true);
			btnNewPaymentOnlyInvoice.setEnabled(true);
			lblCustomerBalance.setText("Customer Balance: " + nf.format(Common.CurrentCustomer.HostBalance));
		}

		// INVISIBLE rather than GONE, so the label keeps its layout space.
		if (!Common.ShowCustomerBalance)
			lblCustomerBalance.setVisibility(View.INVISIBLE);
		// Under forced auto-select this overrides the enablement above: while LockForAutoSelect is
		// set by one of the New* methods, all three buttons stay disabled even with a customer
		// selected.
		if (Common.RM_ForceAutoSelect)
		{
			btnNewInvoice.setEnabled(!(Common.LockForAutoSelect) && Common.CurrentCustomer != null);
			btnNewParLevelInvoice.setEnabled(!(Common.LockForAutoSelect) && Common.CurrentCustomer != null);
			btnNewPaymentOnlyInvoice.setEnabled(!(Common.LockForAutoSelect) && Common.CurrentCustomer != null);
		}
		btnCustomerPicture = (Button) findViewById(R.id.btnCustomerPicture);
		btnCustomerPicture.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v) 
			{
				Common.CaptureCurrentCustomerID();
				CustomerPicture();
			}
		});
	
		//Hide asset scanning when the Equipment Tab is off and no Reddy location is set
		if (!(Common.RM_ShowEquipmentTab))
			if ("0".equals(Common.ReddyLocationID))
				btnAssetScanning.setVisibility(View.GONE);
	}
	/**
	 * Hides the RouteIce values button, then shows it and sets HasRICsAssigned when the customer's
	 * ID is in Common.RouteIceCustomerIDs. When RouteIce is off, the list is null or no customer
	 * is selected, the flag is left untouched.
	 */
	public void CheckCustomerForRICS()
	{
		btnViewRICValuesCust1.setVisibility(View.GONE);
		if (Common.CurrentCustomer != null && Common.UseRouteIce && Common.RouteIceCustomerIDs != null)
		{
			if (Common.RouteIceCustomerIDs.contains(Common.CurrentCustomer.CustomerID))
			{
				Common.CurrentCustomer.HasRICsAssigned = true;
				btnViewRICValuesCust1.setVisibility(View.VISIBLE);
			}
			else
				Common.CurrentCustomer.HasRICsAssigned = false;
		}
	}
	/**
	 * Prepares the shared invoice state and opens InvoiceView, whose result returns under
	 * InvoiceActivityCode. The three New* methods differ only in SelectedTypeOfInvoice and
	 * IsThisNewInvoiceFirstLoad, which is true only for "Normal".
	 */
	private void NewInvoice()
	{
		try
		{		
			// A leftover signature file is removed first, and a failure there is ignored so the
			// invoice still opens.
			try
			{
				//delete any previous image
				thisContext.deleteFile("SignatureImage");
			}
			catch (Exception ex)
			{
				//don't care at this point if it is still there
			}
			//lock out customer auto-selection while the invoice is open
			Common.LockForAutoSelect = true;
			Common.SelectedTypeOfInvoice = "Normal";
			Common.IsThisNewInvoiceFirstLoad = true;
			// LockedOn and CurrentInvoiceCustomerID are set before ClearInvoice and the launch.
			Common.CurrentCustomer.LockedOn = true;
			Common.CurrentInvoiceCustomerID = Common.CurrentCustomer.CustomerID;
			Common.ClearInvoice();
			Intent i = new Intent();
			i.setClassName("com.zenlatec","com.zenlatec.InvoiceView");
			startActivityForResult(i, Common.InvoiceActivityCode);
		}
		catch (Exception ex)
		{
			// Any failure here, including a null CurrentCustomer, is logged and no screen opens.
			ErrorLog.LogError(ex, "Cust1Tab: NewInvoice", Common.Debugging);
		}
	}
	private void NewParLevelInvoice()
	{
		try
		{		
			try
			{
				//delete any previous image
				thisContext.deleteFile("SignatureImage");
			}
			catch (Exception ex)
			{
				//don't care at this point if it is still there
			}
			//lock out customer auto-selection while the invoice is open
			Common.LockForAutoSelect = true;
			// Unlike the Normal type, a par-level invoice starts with IsThisNewInvoiceFirstLoad
			// false.
			Common.SelectedTypeOfInvoice = "ParLevel";
			Common.IsThisNewInvoiceFirstLoad = false;
			Common.CurrentCustomer.LockedOn = true;
			Common.CurrentInvoiceCustomerID = Common.CurrentCustomer.CustomerID;
			Common.ClearInvoice();
			Intent i = new Intent();
			i.setClassName("com.zenlatec","com.zenlatec.InvoiceView");
			startActivityForResult(i, Common.InvoiceActivityCode);
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Cust1Tab: NewParLevelInvoice", Common.Debugging);
		}
	}
	private void NewPaymentOnlyInvoice()
	{
		try
		{		
			try
			{
				//delete any previous image
				thisContext.deleteFile("SignatureImage");
			}
			catch (Exception ex)
			{
				//don't care at this point if it is still there
			}
			//lock out customer auto-selection while the invoice is open
			Common.LockForAutoSelect = true;
			// Payment-only also starts with IsThisNewInvoiceFirstLoad false.
			Common.SelectedTypeOfInvoice = "PaymentOnly";
			Common.IsThisNewInvoiceFirstLoad = false;
			Common.CurrentCustomer.LockedOn = true;
			Common.CurrentInvoiceCustomerID = Common.CurrentCustomer.CustomerID;
			Common.ClearInvoice();
			Intent i = new Intent();
			i.setClassName("com.zenlatec","com.zenlatec.InvoiceView");
			startActivityForResult(i, Common.InvoiceActivityCode);
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Cust1Tab: NewPaymentOnlyInvoice", Common.Debugging);
		}
	}
	/**
	 * Records the picture type and the customer ID as a string in Common for the camera screen,
	 * then waits for PictureActivityCode.
	 */
	private void CustomerPicture()
	{
		try
		{
			if (Common.CurrentCustomer == null)
			{
				Common.ShowDialogOnUI(this, "Please select the customer before trying to take the picture.", "No Customer Selected");
				return;
			}
			
			Common.CurrentPictureType = Common.PictureType.Customer;
			Common.CurrentPictureID = String.valueOf(Common.CurrentCustomer.CustomerID);
			
			Intent i = new Intent();
			i.setClassName("com.zenlatec","com.zenlatec.CameraActivity");
			startActivityForResult(i, Common.PictureActivityCode);
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Cust1Tab.CustomerPicture", Common.Debugging);
		}
	}
	/**
	 * Customers without a Reddy Ice number get only an under-construction dialog. Customers with
	 * one start ReddyAssetScanning with the SOURCE extra, which answers under
	 * ReddyAssetScanActivityCode.
	 */
	private void AssetScanning(String source)
	{
		try
		{
			if (Common.CurrentCustomer == null)
			{
				Common.ShowDialogOnUI(this, "Please select the customer before attempting asset scanning.", "No Customer Selected");
				return;
			}
			if ("".equals(Common.CurrentCustomer.ReddyIceCustomerNumber))
			{
				Common.ShowDialogOnUI(this, "Asset Scanning For Equipment Module Is Under Construction", "Process Under Construction");	
			}
			else
			{
				Intent i = new Intent();
				i.setClassName("com.zenlatec","com.zenlatec.ReddyAssetScanning");
				i.putExtra("SOURCE", source);
				startActivityForResult(i, Common.ReddyAssetScanActivityCode);
			}
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Cust1Tab.AssetScanning", Common.Debugging);
		}
	}
	/**
	 * Passes the customer ID and company name as extras to RICValues.
	 */
	private void ViewRouteIceValues()
	{
		try
		{
			if (Common.CurrentCustomer == null)
			{
				Common.ShowDialogOnUI(this, "Please select the customer before attempting to view RouteIce values.", "No Customer Selected");
				return;
			}
			Common.CaptureCurrentCustomerID();
			
			Intent i = new Intent();
			i.setClassName("com.zenlatec","com.zenlatec.RICValues");
			i.putExtra("CustomerID", Common.CurrentCustomer.CustomerID);
			i.putExtra("CompanyName", Common.CurrentCustomer.CompanyName);
			startActivityForResult(i, Common.ViewRouteIceValuesActivityCode);
		}
		catch (Exception ex)
		{
			ErrorLog.LogError(ex, "Cust1Tab.AssetScanning", Common.Debugging);
		}
	}
	/**
	 * Routes each returning screen by request code; most paths reselect on the main form the
	 * customer captured when the button was pressed.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) 
		{
			case Common.InvoiceActivityCode: //Invoice
			{
				try
				{
					// Result 1 calls SetNextCustomer(0) and then closes the drop-down. Any other
					// result closes it first and reselects the captured customer.
					if (resultCode == 1)
					{
						Common.RMV.MainForm.SetNextCustomer(0);
						Common.RMV.MainForm.CloseDropDown();
					}
					else
					{
						Common.RMV.MainForm.CloseDropDown();
						Common.RMV.MainForm.SetNextCustomer(Common.CapturedCustomerID);
					}
				}
				catch (Exception ex)
				{
					ErrorLog.LogError(ex, "Cust1Tab: onActivityResult", Common.Debugging);
				}
				break;
			}
			case Common.PictureActivityCode: //Picture
			{
				try
				{		
					switch (resultCode)
					{
						case Activity.RESULT_OK:
                        {
                            Common.ShowDialogOnUI(this, "Capture Image Cancelled", "Capture Image Cancelled");
                            break;
                        }
                        case 0: //Activity.RESULT_CANCELED
                        {
                            Common.ShowDialogOnUI(this, "Capture Image Failed", "Capture Image FAILED");
                            break;
                        }
                        case 1:
                        {
                            Common.ShowDialogOnUI(this, "Captured Image Successfully", "Image Captured Successfully");
                            break;
                        }
					}
					// Whatever the result code, the captured customer is reselected afterwards.
					Common.RMV.MainForm.SetNextCustomer(Common.CapturedCustomerID);
				}
				catch (Exception ex)
				{
					ErrorLog.LogError(ex, "Cust1Tab: onActivityResult", Common.Debugging);
				}
				break;
			}
			case Common.ReddyAssetScanActivityCode: //Reddy Asset
			{
				try
				{		
					switch (resultCode)
					{
						// Result 1 returns to the captured customer. Results 2 and 3 recheck the
						// scan and either resume the invoice type that led here, or warn and stay
						// on the customer. Other codes do nothing.
						case 1:
                        {
                            Common.RMV.MainForm.SetNextCustomer(Common.CapturedCustomerID);
                            break;
                        }
                        case 2: //continue to a new invoice
                        {
                            if (Common.IsReddyAssetScanComplete(Common.CurrentCustomer.ReddyIceCustomerNumber))
                                NewInvoice();
                            else
                            {
                                Common.ShowDialogOnUI(this, "Reddy Ice requires that Asset Scans are completed prior to Invoice Creation.\n\nYou must either scan the Asset Tag, or select an option from the list as to why you cannot scan the tag.\nIf multiple merchandisers are present, then all must be scanned.\nIf an existing merchandiser is no longer present, it must be selected and then click the Delete button.", "Reddy Asset Scans NOT Completed");
                                Common.RMV.MainForm.SetNextCustomer(Common.CapturedCustomerID);
                            }
                            break;
                        }
                        case 3: //continue to a new par level invoice
                        {
                            if (Common.IsReddyAssetScanComplete(Common.CurrentCustomer.ReddyIceCustomerNumber))
                                NewParLevelInvoice();
                            else
                            {
                                Common.ShowDialogOnUI(this, "Reddy Ice requires that Asset Scans are completed prior to Invoice Creation.\n\nYou must either scan the Asset Tag, or select an option from the list as to why you cannot scan the tag.\nIf multiple merchandisers are present, then all must be scanned.\nIf an existing merchandiser is no longer present, it must be selected and then click the Delete button.", "Reddy Asset Scans NOT Completed");
                                Common.RMV.MainForm.SetNextCustomer(Common.CapturedCustomerID);
                            }
                            break;
                        }
					}
				}
				catch (Exception ex)
				{
					ErrorLog.LogError(ex, "Cust1Tab: onActivityResult", Common.Debugging);
				}
				break;
			}
			// Any result for request 27 or 29 restores the captured customer.
			case 27:
			case Common.ViewRouteIceValuesActivityCode:
			{
				try
				{		
					Common.RMV.MainForm.SetNextCustomer(Common.CapturedCustomerID);
					
				}
				catch (Exception ex)
				{
					ErrorLog.LogError(ex, "Cust1Tab: onActivityResult", Common.Debugging);
				}
				break;
			}
		}
	}
}
