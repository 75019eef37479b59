/*
 * Shows the payment summary for the invoice or delivery order held in Common.CurrentInvoice. The
 * user picks a payment type and enters a paid-on-site amount. For a delivery order the user also
 * picks a destination device, saves everything in one SQLite transaction and prints. onCreate
 * picks a layout by screen size, and onStart runs LoadControls, which binds views, derives a
 * default payment type, fills the spinner and fields, attaches listeners and calls SetDisplay.
 * Listeners and onPause write field contents back through UpdatePaidOnSite and
 * AssignValuesToOrder, which recalculate totals before the Display methods reformat them. Saving
 * runs ValidateDeliveryOrder, then TestCanWeSave, an optional confirmation dialog and finally
 * SaveDeliveryOrder.
 */
package com.zenlatec.invoicetabs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.InvoiceDetail;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayComboBox;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class SummaryTab extends Activity
{
	/**
	 * The activity itself, kept so listeners can pass a Context to dialog helpers where "this"
	 * would mean the anonymous listener.
	 */
	Context thisContext;

	// Controls
	LinearLayout summaryLinearLayout;
	TableRow PrePayTableRow, AmountDueTableRow, InvoiceNoTableRow, PaidOnSiteTableRow
	, PaymentTypeTableRow, CheckNoApprovalCodeTableRow, BalanceDueTableRow
	, DeliveryOrderLockPricingTableRow;
	TextView lblInvoiceSummary, lblInvoiceNo, lblInvoiceTotal, lblPrePaidAmount, lblAmountDue
		, lblPaidOnSite, lblPaymentType, lblCheckNoApprovalCode, lblBalanceDue, lblSummaryFooter;
	EditText txtInvoiceNo, txtInvoiceTotal, txtPrePaidAmount, txtAmountDue
		, txtPaidOnSite, txtCheckNoApprovalCode, txtBalanceDue;
	Spinner ddlPaymentType;
	CheckBox chkLockPricing;
	LinearLayout summaryOptionsLinearLayout;
	ItemDisplayComboBox ddlSendDeliveryOrderToDeviceID;
	/**
	 * Destination device picked in the delivery-order combo box, held as strings; an empty ID
	 * means nothing is picked, which ValidateDeliveryOrder rejects and AssignValuesToOrder skips
	 * when parsing the ID.
	 */
	private String selectedDeviceID, selectedDeviceDesc;
	EditText txtNumberOfCopiesDeliveryOrder;
	Button btnSaveDeliveryOrder, btnCancelDeliveryOrder, btnPrintDeliveryOrder, btnLaunchProcessCreditCard;
	TableLayout tblDeliveryOrderControls;

	/**
	 * Currency formatter for Common.Locale, used for every amount shown; it is created in
	 * LoadControls, so the Display methods and CheckForAutoDecimal depend on LoadControls having
	 * run first.
	 */
	NumberFormat nf;
	NumberFormat nf4;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);



		// Starts with no destination; LoadControls later copies the invoice's stored choice over
		// these.
		selectedDeviceID = "";
		selectedDeviceDesc = "";

        // Publishes this activity in Common.RMV.Summary; onDestroy sets it back to null.
        Common.RMV.Summary = this;

		thisContext = this;
		
        // Screen size code 10 selects the large layout, 20 the xlarge layout, and 0 or any other
        // value the default layout.
        switch (Common.ScreenSize)
        {
          case 0:
          default:
      		setContentView(R.layout.summary);        	
          	break;
          case 10:
  			// Set values for large screen
  	        this.setContentView(R.layout.summary_large);
          	break;
          case 20:
  			// Set values for xlarge screen
        	this.setContentView(R.layout.summary_xlarge);
        	break;
        }

	}

	@Override
	public void onStart()
	{
		super.onStart();
		// LoadControls runs on every start, not just on creation, so returning from the print or
		// credit-card activity rebuilds views, adapters and listeners from Common.CurrentInvoice.
		LoadControls();	
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Writes on-screen edits back into Common.CurrentInvoice whenever the tab loses the
		// foreground, so switching tabs keeps them.
		AssignValuesToOrder();
	
	}
	/**
	 * Copies the check number, paid-on-site amount and payment type, and for delivery orders the
	 * lock-pricing flag and destination device, from the screen into Common.CurrentInvoice. Any
	 * exception is logged and skips the remaining assignments.
	 */
	private void AssignValuesToOrder()
	{
        try
        {
    		Common.CurrentInvoice.CheckNoApprovalCode = txtCheckNoApprovalCode.getText().toString();
        	// Same condition under which LoadControls attaches the paid-on-site listeners, so the
        	// amount is only re-parsed when it can be edited.
        	if(!Common.CurrentCustomer.MobilePackingSlipOnly || Common.No$OnPrintAcceptsPaidOnSite || Common.CurrentInvoice.IsDeliveryOrder)
        	{
        		UpdatePaidOnSite(false);
        	}
    		Common.CurrentInvoice.CheckNoApprovalCode = txtCheckNoApprovalCode.getText().toString();
    		if(Common.CurrentInvoice.IsDeliveryOrder)
    		{
        		Common.CurrentInvoice.LockPricing = chkLockPricing.isChecked();
        		Common.CurrentInvoice.SelectedDeviceIDForDeliveryOrder = selectedDeviceID ;
        		Common.CurrentInvoice.SelectedDeviceForDeliveryOrder = selectedDeviceDesc;
        		// A blank ID leaves DeviceID as it was; a non-numeric ID throws
        		// NumberFormatException, which the catch below logs.
        		if(selectedDeviceID.trim().length() > 0)
        		{
        			Common.CurrentInvoice.DeviceID = Integer.parseInt(selectedDeviceID.trim());
        		}
        		if(Common.CurrentInvoice.IsHotShot)
        		{
        			// A hot-shot window always starts now; with HotShotMinutes of 30 it runs from
        			// now to 30 minutes later, and it is recomputed on every pause and every save.
        			Common.CurrentInvoice.ScheduledDateTimeBegin = new Date();
        			Common.CurrentInvoice.ScheduledDateTimeEnd =  Common.addMinutesToDate(Common.CurrentInvoice.HotShotMinutes, Common.CurrentInvoice.ScheduledDateTimeBegin);
        		}
    		}
        }
        catch(Exception Ex)
        {
            ErrorLog.LogError(Ex, "SummaryTab: AssignValuesToOrder", true);
        }		
	}
	    @Override
	    public void onDestroy()
	    {
	        // Drops the Common reference before the activity goes away so nothing reaches a
	        // destroyed screen through it.
	        Common.RMV.Summary = null;
	    	super.onDestroy();
	    }
	    
	/**
	 * True while code sets the spinner or while the selection handler runs, so onItemSelected
	 * skips those callbacks instead of treating them as user picks.
	 */
	private boolean assigningPaymentType;
	/** Spinner position set by the last restore; the next callback at it is not a user pick. */
	private int restoredPaymentTypePosition = -1;

	/**
	 * Binds every view, chooses the default payment type when the invoice has none yet, loads the
	 * matching payment-type list into the spinner, fills the fields for an invoice or delivery
	 * order, restores the stored selection and attaches all listeners. Ends with SetDisplay for
	 * the labels and visibility.
	 */
	public void LoadControls()
	{

		// Both formatters follow Common.Locale; nf4 shows at least four decimal places.
		nf = NumberFormat.getCurrencyInstance(Common.Locale);
		nf4 = NumberFormat.getCurrencyInstance(Common.Locale);
		nf4.setMinimumFractionDigits(4);

		summaryLinearLayout = (LinearLayout)this.findViewById(R.id.summaryLinearLayout);
		PrePayTableRow = (TableRow)this.findViewById(R.id.PrePayTableRow);
		AmountDueTableRow = (TableRow)this.findViewById(R.id.AmountDueTableRow);
		InvoiceNoTableRow = (TableRow)this.findViewById(R.id.InvoiceNoTableRow);
		PaidOnSiteTableRow = (TableRow)this.findViewById(R.id.PaidOnSiteTableRow);
		PaymentTypeTableRow = (TableRow)this.findViewById(R.id.PaymentTypeTableRow);
		CheckNoApprovalCodeTableRow = (TableRow)this.findViewById(R.id.CheckNoApprovalCodeTableRow);
		BalanceDueTableRow = (TableRow)this.findViewById(R.id.BalanceDueTableRow);
		DeliveryOrderLockPricingTableRow = (TableRow)this.findViewById(R.id.DeliveryOrderLockPricingTableRow);

		tblDeliveryOrderControls = (TableLayout)this.findViewById(R.id.tblDeliveryOrderControls);

		lblInvoiceSummary = (TextView)this.findViewById(R.id.lblInvoiceSummary);
		lblInvoiceNo = (TextView)this.findViewById(R.id.lblInvoiceNo);
		lblInvoiceTotal = (TextView)this.findViewById(R.id.lblInvoiceTotal);
		lblPrePaidAmount = (TextView)this.findViewById(R.id.lblPrePaidAmount);
		lblAmountDue = (TextView)this.findViewById(R.id.lblAmountDue);
		lblPaidOnSite = (TextView)this.findViewById(R.id.lblPaidOnSite);
		lblPaymentType = (TextView)this.findViewById(R.id.lblPaymentType);
		lblCheckNoApprovalCode = (TextView)this.findViewById(R.id.lblCheckNoApprovalCode);
		lblBalanceDue = (TextView)this.findViewById(R.id.lblBalanceDue);
		chkLockPricing = (CheckBox) this.findViewById(R.id.chkLockPricing);

		txtInvoiceNo = (EditText)this.findViewById(R.id.txtInvoiceNo);
		txtInvoiceTotal = (EditText)this.findViewById(R.id.txtInvoiceTotal);
		txtPrePaidAmount = (EditText)this.findViewById(R.id.txtPrePaidAmount);
		txtAmountDue = (EditText)this.findViewById(R.id.txtAmountDue);
		txtPaidOnSite = (EditText)this.findViewById(R.id.txtPaidOnSite);
		ddlPaymentType = (Spinner)this.findViewById(R.id.ddlPaymentType);
		txtCheckNoApprovalCode = (EditText)this.findViewById(R.id.txtCheckNoApprovalCode);
		txtBalanceDue = (EditText)this.findViewById(R.id.txtBalanceDue);

		lblSummaryFooter = (TextView)this.findViewById(R.id.lblSummaryFooter);

		summaryOptionsLinearLayout = (LinearLayout)this.findViewById(R.id.summaryOptionsLinearLayout);
		ddlSendDeliveryOrderToDeviceID =  (ItemDisplayComboBox)this.findViewById(R.id.ddlSendDeliveryOrderToDeviceID);
		txtNumberOfCopiesDeliveryOrder = (EditText)this.findViewById(R.id.txtNumberOfCopiesDeliveryOrder);
		btnSaveDeliveryOrder = (Button)this.findViewById(R.id.btnSaveDeliveryOrder);
		btnCancelDeliveryOrder = (Button)this.findViewById(R.id.btnCancelDeliveryOrder);
		btnPrintDeliveryOrder = (Button)this.findViewById(R.id.btnPrintDeliveryOrder);
		btnLaunchProcessCreditCard = (Button)this.findViewById(R.id.btnLaunchProcessCreditCard);
		// Hidden at load; the payment-type handler sets it to GONE on each user pick.
		btnLaunchProcessCreditCard.setVisibility(View.INVISIBLE);
		
		lblInvoiceSummary.setText("Customer: " + Common.CurrentCustomer.CompanyName);
        // A long press on the customer caption opens the options menu; returning false leaves the
        // long click unconsumed.
        lblInvoiceSummary.setOnLongClickListener(new View.OnLongClickListener(){
			public boolean onLongClick(View v)
			{
				runOnUiThread( new Runnable(){
				    @Override
				    public void run() {
				        openOptionsMenu();		                
				    }});
				return false;
			}
        });
        
        
		// Shows the stored copy count; PrintDeliveryOrder parses this field back into
		// Common.NumberOfCopies.
		txtNumberOfCopiesDeliveryOrder.setText(String.valueOf(Common.NumberOfCopies));

        ArrayAdapter<ItemDisplay> dataAdapter; 
        int dropDownViewResource = R.layout.item_display_drop_down_item;
        int dropDownViewResourceRightAligned = R.layout.item_display_drop_down_item_right_aligned;
        // Screen size 0 or any unknown value keeps the default drop-down item layouts.
        switch (Common.ScreenSize)
        {
          case 0:
        	  break;
          case 10:
              // Set values for large screen
        	  dropDownViewResource = R.layout.item_display_drop_down_item_large;
        	  dropDownViewResourceRightAligned = R.layout.item_display_drop_down_item_large_right_aligned;
          	break;
          case 20:
                // Set values for xlarge screen
          	  dropDownViewResource = R.layout.item_display_drop_down_item_xlarge;
          	  dropDownViewResourceRightAligned = R.layout.item_display_drop_down_item_xlarge_right_aligned;
          	break;
        }
        
        // Normalises the customer payment method for matching: "Credit Card" becomes "CREDITCARD",
        // "C.O.D." becomes "COD".
        String Mthd = Common.CurrentCustomer.PaymentMethod.replace(" ","");
        Mthd = Mthd.replace(".","");
        Mthd = Mthd.toUpperCase();
        
        // Payment methods that give the invoice a paid-on-site payment type instead of the charge
        // type; credit card only counts when Common.CreditCardPaymentMethodDefaultFillsPaidOnSite
        // is set.
        List<String> AllowedMethods = new ArrayList<String>();
        AllowedMethods.add("CASH");
        AllowedMethods.add("COD");
        AllowedMethods.add("CHECK"); 
        if(Common.CreditCardPaymentMethodDefaultFillsPaidOnSite)
        {
          AllowedMethods.add("CREDITCARD");
          AllowedMethods.add("CC");
        }
        // A saved invoice, or one whose type the user already picked, keeps its stored payment
        // type; the defaults below only apply to a fresh invoice.
        if((Common.CurrentInvoice.Saved) || (Common.CurrentInvoice.PaymentTypeManuallySelected))
        {
        	// Do Nothing, we are going to use the Invoice Setup
        }
        else
        {
        	// No Invoice Yet, Autoset Some stuff
          isChargeAccount = true;
          autoFillPaidOnSite = false;
          Common.CurrentInvoice.PaymentType = Common.ChargePaymentType;
          Common.CurrentInvoice.PaymentTypeID = Common.ChargePaymentTypeID;
          
          // Skips the loop only when the method is credit card and the flag is off. Example:
          // method "Credit Card" with the flag off takes the else branch and gets the credit-card
          // type; "cc" with the flag on matches "CC" in the loop and also gets the credit-card
          // type.
          if(Common.CreditCardPaymentMethodDefaultFillsPaidOnSite || (!Mthd.equals("CREDITCARD") && !Mthd.equals("CC")))
          {
            for(String PMT: AllowedMethods)
            {
              // Recomputes the same normalised method on each pass; the result does not depend on
              // PMT.
              Mthd = Common.CurrentCustomer.PaymentMethod.replace(" ","");
              Mthd = Mthd.replace(".","");
              Mthd = Mthd.toUpperCase();
              if ( Mthd.equals(PMT) )
              {
                isChargeAccount = false;
                // The default type is the fallback; CASH, CHECK and credit card override it below,
                // so a COD match keeps DefaultPaymentType.
                Common.CurrentInvoice.PaymentType = Common.DefaultPaymentType;
                Common.CurrentInvoice.PaymentTypeID = Common.DefaultPaymentTypeID;
                
                autoFillPaidOnSite = true;
                
                if((PMT.equals("CREDITCARD"))||(PMT.equals("CC")))
                {
                	Common.CurrentInvoice.PaymentType = Common.CreditCardPaymentType;
               	    Common.CurrentInvoice.PaymentTypeID = Common.CreditCardPaymentTypeID;
                }
                if((PMT.equals("CASH")))
                {
                	Common.CurrentInvoice.PaymentType = Common.CashPaymentType;
               	    Common.CurrentInvoice.PaymentTypeID = Common.CashPaymentTypeID;
                }
                if((PMT.equals("CHECK")))
                {
                	Common.CurrentInvoice.PaymentType = Common.CheckPaymentType;
               	    Common.CurrentInvoice.PaymentTypeID = Common.CheckPaymentTypeID;
                }
                break;
              }
            }
          }
          else
          {
          	Common.CurrentInvoice.PaymentType = Common.CreditCardPaymentType;
          	Common.CurrentInvoice.PaymentTypeID = Common.CreditCardPaymentTypeID;
          }
        }
        List<ItemDisplay> ddlDataSource;
        // Chooses which list the spinner shows. A method equal to "CASH" in any case gets the cash
        // list, payment method ID 1 gets the COD list, and anything else gets the full list.
        // ddlDataSource keeps that list for matching the stored type by name below. This test does
        // not strip spaces or dots the way the default logic does.
        if (Common.CurrentCustomer.PaymentMethod.toUpperCase().equals("CASH"))
        {
        	// Cash
          	dataAdapter = new ArrayAdapter<ItemDisplay>(this, dropDownViewResource, Common.PaymentTypeDisplayCASH);
          	dataAdapter.setDropDownViewResource(dropDownViewResourceRightAligned);		
          	ddlPaymentType.setAdapter(dataAdapter);
            ddlDataSource = Common.PaymentTypeDisplayCASH;
        }
        else
        {
            if (Common.CurrentCustomer.PaymentMthdID == 1)
            {
            	//COD
              	dataAdapter = new ArrayAdapter<ItemDisplay>(this, dropDownViewResource, Common.PaymentTypeDisplayCOD);
              	dataAdapter.setDropDownViewResource(dropDownViewResourceRightAligned);		
              	ddlPaymentType.setAdapter(dataAdapter);

                ddlDataSource = Common.PaymentTypeDisplayCOD;
            }
            else
            {           
            	//all else
              dataAdapter = new ArrayAdapter<ItemDisplay>(this, dropDownViewResource, Common.PaymentTypeDisplay);
              dataAdapter.setDropDownViewResource(dropDownViewResourceRightAligned);		
              ddlPaymentType.setAdapter(dataAdapter);
              ddlDataSource = Common.PaymentTypeDisplay;
            }
          }		
  
        // Paid on site uses a numeric keypad with a decimal point; the computed totals are
        // read-only and drawn in white.
        txtPaidOnSite.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        txtInvoiceNo.setEnabled(false);
		txtInvoiceNo.setTextColor(Color.WHITE);
        txtInvoiceTotal.setEnabled(false);
		txtInvoiceTotal.setTextColor(Color.WHITE);
        txtPrePaidAmount.setEnabled(false);
		txtPrePaidAmount.setTextColor(Color.WHITE);
        txtAmountDue.setEnabled(false);
		txtAmountDue.setTextColor(Color.WHITE);
		// Paid on site, payment type and check number are editable only while the invoice is
		// editable; DisplayInvoiceValues and DisplayDeliveryOrderValues may change this again.
		boolean enabled = Common.IsCurrentInvoiceEditable;
        txtPaidOnSite.setEnabled(enabled);
        ddlPaymentType.setEnabled(enabled);
        
        txtCheckNoApprovalCode.setEnabled(enabled);
        if(!enabled)
        {
		  txtPaidOnSite.setTextColor(Color.WHITE);
		  txtCheckNoApprovalCode.setTextColor(Color.WHITE);
        }
        txtBalanceDue.setEnabled(false);
		txtBalanceDue.setTextColor(Color.WHITE);

		if(Common.CurrentInvoice == null)
		{
			return;
		}
        
        // A delivery order can be printed only after it is saved, and cannot be saved again once
        // printed or while not editable.
        if(Common.CurrentInvoice.IsDeliveryOrder)
        {
        	DeliveryOrderLockPricingTableRow.setVisibility(View.VISIBLE);
          DisplayDeliveryOrderValues();
        	btnPrintDeliveryOrder.setEnabled(Common.CurrentInvoice.Saved);
        	btnSaveDeliveryOrder.setEnabled(Common.IsCurrentInvoiceEditable);
        	if(Common.CurrentInvoice.Printed == 1)
        	{
        		btnSaveDeliveryOrder.setEnabled(false);
        	}
        }
        else
        {
        	DeliveryOrderLockPricingTableRow.setVisibility(View.GONE);
          DisplayInvoiceValues();
        }
		// Finds the stored payment type in the spinner list by case-insensitive display text,
		// takes its ID from the list and selects it. With no match nothing is selected here and
		// the marker stays -1, so the first selection callback is handled as a user pick.
		int i = 0;
		restoredPaymentTypePosition = -1;
 		if(Common.CurrentInvoice.PaymentType != null)
		{
			for(ItemDisplay id : ddlDataSource)
			{
	      		if(id.Display.toLowerCase().equals(Common.CurrentInvoice.PaymentType.toLowerCase()))
	      		{
	          		Common.CurrentInvoice.PaymentTypeID=id.ID;
	  				assigningPaymentType = true;
				    // The selection callback can arrive after this returns, when the flag is false
				    // again, so the position is also recorded in restoredPaymentTypePosition.
				    ddlPaymentType.setSelection(i,true);
	  				assigningPaymentType = false;
	  				restoredPaymentTypePosition = i;
	                break;
	      		}
	              i++;
	            }
 		}            

        // Payment-type changes are only handled for customers that are not packing-slip only, or
        // for any delivery order.
        if((!Common.CurrentCustomer.MobilePackingSlipOnly) || (Common.CurrentInvoice.IsDeliveryOrder))
        {
			ddlPaymentType.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
			    @Override
			    public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
			    {
	  				if(!assigningPaymentType)
	  				{
	  					// The first callback after a restore only reports the restored type.
	  					int restoredPosition = restoredPaymentTypePosition;
	  					// The marker is consumed by the first callback whether or not it matches.
	  					// Example: restored at position 2; a first callback at 2 returns here,
	  					// while a first callback at 3 clears the marker and is processed as a
	  					// pick.
	  					restoredPaymentTypePosition = -1;
	  					if(position == restoredPosition)
	  					{
	  						return;
	  					}
	  					// Blocks nested selection callbacks while this handler updates the invoice
	  					// and the fields.
	  					assigningPaymentType=true;
						ItemDisplay selectedValue = (ItemDisplay) parent.getItemAtPosition(position);
						// The previous type ID decides below whether the paid-on-site amount
						// should be auto-filled or zeroed.
						int oldPaymentType = Common.CurrentInvoice.PaymentTypeID;
						Common.CurrentInvoice.PaymentTypeID = selectedValue.ID;
						Common.CurrentInvoice.PaymentType = selectedValue.Display;
						{
							String s = Common.CurrentInvoice.PaymentType;
							s = s.toUpperCase();
							s  = s.replace(" ","");
						}
			            // Auto-fill only happens when the type really changed and the user has not
			            // typed an amount. Leaving charge or credit card for another type fills a
			            // zero-valued amount with AmountDue. Moving from another type to charge or
			            // credit card resets the amount to "$0.00".
			            if(!(oldPaymentType == Common.CurrentInvoice.PaymentTypeID))
			            {
			                if(Common.CurrentInvoice.PaidOnSiteManuallyEntered)
			                {
			                    //do nothing
			                }
			                else
			                {
			                    if((oldPaymentType == Common.ChargePaymentTypeID)||(oldPaymentType == Common.CreditCardPaymentTypeID))
			                    {
			                        if((!(Common.CurrentInvoice.PaymentTypeID == Common.ChargePaymentTypeID))&&(!(Common.CurrentInvoice.PaymentTypeID == Common.CreditCardPaymentTypeID)))
			                        {
			                            // Strips zeros, dots, commas and dollar signs; an empty
			                            // result means the field held only a zero value. Example:
			                            // "$0.00" becomes empty and is replaced, while "$12.50"
			                            // keeps its digits and is left alone.
			                            String c = txtPaidOnSite.getText().toString();
			                            c = c.replace("0","");
			                            c = c.replace(".","");
			                            c = c.replace(",","");
			                            c = c.replace("$","");
			                            c = c.trim();
			                            if("".equals(c))
			                            {
			                                // Writes the raw double, e.g. "12.5"; UpdatePaidOnSite
			                                // parses it and the Display call below reformats it as
			                                // currency.
			                                txtPaidOnSite.setText(String.valueOf(Common.CurrentInvoice.AmountDue));
			                            }
			                        }
			                    }
			                    else
			                    {
			                        if((Common.CurrentInvoice.PaymentTypeID == Common.ChargePaymentTypeID)||(Common.CurrentInvoice.PaymentTypeID == Common.CreditCardPaymentTypeID))
			                        {
			                            txtPaidOnSite.setText("$0.00");
			                        }
			                    }
			                }
			            }
						//If user selected CHECK, ask for check No.
						if ("CHECK".equals(Common.CurrentInvoice.PaymentType.trim().toUpperCase()))
						{
							if ("".equals(txtCheckNoApprovalCode.getText().toString()))
							{
								RequestCheckNo();
							}
						}
						
						// Parses the amount without error dialogs and recalculates totals; marking
						// the type as manually selected stops LoadControls from re-applying the
						// defaults on the next start.
						UpdatePaidOnSite(false);
						Common.CurrentInvoice.PaymentTypeManuallySelected = true;
						
			            if(Common.CurrentInvoice.IsDeliveryOrder)
			            {
			            	DisplayDeliveryOrderValues();
			            }
			            else
			            {
			            	DisplayInvoiceValues();
			            }
			            
				        btnLaunchProcessCreditCard.setVisibility(View.GONE);
			            if ("CREDIT CARD".equals(selectedValue.Display.toUpperCase()))
			            {
			            	// Sets Common.RM_ProcessCreditCards only when credit card is picked
			            	// and both credential strings in Common are non-empty.
			            	if ((!"".equals(Common.ArgoFireUserName)) && (!"".equals(Common.ArgoFirePassword)))
			            	{
					            Common.RM_ProcessCreditCards = true;
				            }
			            }
			            
						// Re-arms the handler for the next user pick.
						assigningPaymentType = false;
	  				}

			    }

			    @Override

			    public void onNothingSelected(AdapterView<?> parent)
			    {

			    }
			});
        }

		ddlPaymentType.setSelected(true);
        ddlPaymentType.setEnabled(Common.IsCurrentInvoiceEditable);
		ddlPaymentType.setBackgroundColor(Color.WHITE);

		// Same condition as the paid-on-site update in AssignValuesToOrder; for packing-slip-only
		// customers without that flag the field gets no listeners.
		if((!Common.CurrentCustomer.MobilePackingSlipOnly) || (Common.No$OnPrintAcceptsPaidOnSite) || (Common.CurrentInvoice.IsDeliveryOrder))
		{
			txtPaidOnSite.setOnKeyListener(new View.OnKeyListener(){
				public boolean onKey(View v, int keyCode, KeyEvent event) {
					// Any key press, Enter included, marks the amount as typed by the user, so
					// later payment-type changes stop auto-filling it.
					Common.CurrentInvoice.PaidOnSiteManuallyEntered = true;
					// Enter places the automatic decimal, parses with error dialogs and refreshes
					// the totals; exceptions are swallowed, and returning true consumes the Enter
					// key.
					if(keyCode == KeyEvent.KEYCODE_ENTER)
					{
						try
						{
							CheckForAutoDecimal();
							UpdatePaidOnSite(true);
				            if(Common.CurrentInvoice.IsDeliveryOrder)
				            {
				            	DisplayDeliveryOrderValues();
				            }
				            else
				            {
				            	DisplayInvoiceValues();
				            }
						}
						catch(Exception Ex)
						{
							
						}
						return true;
					}
				    return false;
				}});


			// Runs on both gaining and losing focus. The decimal is only placed on losing focus,
			// but the amount is parsed, with error dialogs, and totals refreshed on both.
			txtPaidOnSite.setOnFocusChangeListener(new View.OnFocusChangeListener(){
			    @Override
			    public void onFocusChange(View v, boolean hasFocus)
			    {
			        if(!hasFocus)
			        {
			          CheckForAutoDecimal();
			        }
					UpdatePaidOnSite(true);
		            if(Common.CurrentInvoice.IsDeliveryOrder)
		            {
		            	DisplayDeliveryOrderValues();
		            }
		            else
		            {
		            	DisplayInvoiceValues();
		            }
				}});
			
			// A long press clears the amount and re-arms automatic decimal placement for the next
			// entry; returning true consumes the long click.
			txtPaidOnSite.setOnLongClickListener(new View.OnLongClickListener(){
				public boolean onLongClick(View v)
				{
					txtPaidOnSite.setText("");
					AutoDecimalPlaced = false;
					return true;
				}
		        
			});
		}
				
		// Keeps the invoice's check number in step each time focus enters or leaves the field.
		txtCheckNoApprovalCode.setOnFocusChangeListener(new View.OnFocusChangeListener(){
		    @Override
		    public void onFocusChange(View v, boolean hasFocus)
		    {
		    	Common.CurrentInvoice.CheckNoApprovalCode = txtCheckNoApprovalCode.getText().toString();
			}});



		// Restores the destination picked earlier; SetDisplay puts the description back in the
		// combo box when the ID is not empty.
		selectedDeviceID = Common.CurrentInvoice.SelectedDeviceIDForDeliveryOrder;
		selectedDeviceDesc = Common.CurrentInvoice.SelectedDeviceForDeliveryOrder;

		// Save only proceeds after a destination is chosen; TestCanWeSave may still ask for
		// confirmation before writing.
		btnSaveDeliveryOrder.setOnClickListener(new View.OnClickListener() {  
			  public void onClick(View v) {  
				  try
				  {
					  if(ValidateDeliveryOrder())
					  {
						  TestCanWeSave();
					  }
				  }
				  catch(Exception Ex)
				  {
					  ErrorLog.LogError(Ex, "SummaryTab-DeliveryOrder:btnSaveDeliveryOrder.setOnClickListener", false);
				  }
			  }
			  });
		
		btnCancelDeliveryOrder.setOnClickListener(new View.OnClickListener() {  
			  public void onClick(View v) {  
				try
				{
					CancelDeliveryOrder();
				}
				catch (Exception Ex)
				{
					Ex.getMessage();
					ErrorLog.LogError(Ex, "SigTab: LoadControls", true);
				}
			  }
			  });
		
		
		btnPrintDeliveryOrder.setOnClickListener(new View.OnClickListener() {  
			  public void onClick(View v) {  
				  try
				  {
					  PrintDeliveryOrder(true);
				  }
				  catch (Exception Ex)
				  {
					  Common.showDialog("Failed To Print", "Check Printer", thisContext);
				  }					  
			  }
		});
		
		
		// Refuses a zero amount; otherwise starts the credit-card activity by class name, and its
		// result comes back in onActivityResult under ProcessCreditCardActivityCode.
		btnLaunchProcessCreditCard.setOnClickListener(new View.OnClickListener(){
		    @Override
		    public void onClick(View v)
		    {
		    	Common.CreditCardAuthorizationNumber = "";
				Common.CreditCardAmount = Common.CurrentInvoice.PaidOnSite;
				if (Common.CreditCardAmount == 0)
				{
					Toast.makeText(Common.ApplicationContext,"Cannot Process Zero On Credit Card", Toast.LENGTH_SHORT).show();
				}
				else
				{
			      	Intent newActivity = new Intent();
		            // wake up the new activity 
		            newActivity.setClassName("com.zenlatec", "com.zenlatec.ProcessCreditCard");
		            startActivityForResult(newActivity, Common.ProcessCreditCardActivityCode);
				}
			}});		
		
		// For a saved delivery order the cancel button reads "Return", and CancelDeliveryOrder
		// then exits with success.
		if((Common.CurrentInvoice.IsDeliveryOrder) && (Common.CurrentInvoice.Saved))
		{
			btnCancelDeliveryOrder.setText("Return");
		}
		
		// SetDisplay runs after the values are filled because it changes labels and row visibility
		// for the invoice or delivery-order mode.
		SetDisplay();            
        Common.hideKeyboard(this);

	}

	/**
	 * Set by the default payment-type logic in LoadControls when no type is stored yet.
	 */
	private boolean isChargeAccount;
	private boolean autoFillPaidOnSite;
	
    /**
     * Opens a dialog with a numeric input; OK copies the number into the field and the invoice,
     * and Cancel closes it and leaves both as they were. The soft keyboard is requested visible
     * when the dialog has a window.
     */
    private void RequestCheckNo()
    {
        try
        {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle("Please Enter The Check Number");

            // Set up the input
            final EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            builder.setView(input);

            // Set up the buttons
            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which)
                {
					String checkNoText = input.getText().toString();
					txtCheckNoApprovalCode.setText(checkNoText);
					Common.CurrentInvoice.CheckNoApprovalCode = checkNoText;
                }
            });
            builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });
            AlertDialog alert = builder.create();
            if(alert.getWindow() != null)
            {
            	alert.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            }
    		alert.show();
        }
        catch (Exception Ex)
        {
            ErrorLog.LogError(Ex, "SummaryTab: RequestCheckNo", false);
        }
    
    }
	/**
	 * Switches title, background, labels and visible rows between delivery-order and invoice mode.
	 * In delivery-order mode it loads the device list into the destination combo box and wires
	 * item picks to selectedDeviceID and selectedDeviceDesc. Errors are logged without
	 * interrupting the screen.
	 */
	private void SetDisplay()
	{
		try
		{
	        if(Common.CurrentInvoice.IsDeliveryOrder)
	        {
	            this.setTitle("RouteMobile - Delivery Order Summary");
	            getWindow().getDecorView().setBackgroundColor(Common.DeliveryOrderScreenColor);
	            
	            InvoiceNoTableRow.setVisibility(View.GONE);
	            lblInvoiceTotal.setText("Delivery Order Total:");
	            PrePayTableRow.setVisibility(View.GONE);
	            AmountDueTableRow.setVisibility(View.GONE);
	            lblPaidOnSite.setText("Pre-Paid OnSite:");
	      		summaryOptionsLinearLayout.setVisibility(View.VISIBLE);
	      		tblDeliveryOrderControls.setVisibility(View.VISIBLE);
	      		// Fills Common.DeliveryDevices, which setSuggestionSource reads next.
	      		Common.LoadDeliveryDevices();
	      		// Combo box width is a density-scaled 180, 350 or 600 with text size 14, 24 or 28
	      		// for the default, large and xlarge screen codes.
	      		switch (Common.ScreenSize)
	            {
	              case 0:
	              default:
	            	  ddlSendDeliveryOrderToDeviceID.setSuggestionSource(Common.DeliveryDevices, "Display", (int)(180 * Common.getDensity()), -1);
	            	  ddlSendDeliveryOrderToDeviceID._text.setTextSize(14);
	            	break;
	              case 10:
	      			// Set values for large screen
	            	  ddlSendDeliveryOrderToDeviceID.setSuggestionSource(Common.DeliveryDevices, "Display", (int)(350 * Common.getDensity()), -1);
	            	  ddlSendDeliveryOrderToDeviceID._text.setTextSize(24);
	            	break;
	              case 20:
	      			// Set values for xlarge screen
	              	  ddlSendDeliveryOrderToDeviceID.setSuggestionSource(Common.DeliveryDevices, "Display", (int)(600 * Common.getDensity()), -1);
	              	  ddlSendDeliveryOrderToDeviceID._text.setTextSize(28);
	              	break;
	            }
	    		// A pick stores the item's ID and display text as strings and moves the text
	    		// cursor to the start.
	    		ddlSendDeliveryOrderToDeviceID._text.setOnItemClickListener(new AdapterView.OnItemClickListener(){
	    			  public void onItemClick(AdapterView<?> parent, View itemSelected, int selectedItemPosition, long selectedId) 
	    			  {
	    				  ItemDisplay selectedValue = (ItemDisplay) parent.getItemAtPosition(selectedItemPosition);
	    				  selectedDeviceID = String.valueOf(selectedValue.ID);
	    				  selectedDeviceDesc = String.valueOf(selectedValue.Display);
	    				  ddlSendDeliveryOrderToDeviceID._text.setSelection(0, 0);
	    			  }
	    			  public void onNothingSelected(AdapterView<?> parent){
	    				  selectedDeviceID = "";
	    				  selectedDeviceDesc = "";
	    			  }
	    			});
	    		if(!"".equals(selectedDeviceID))
	    		{
	    			ddlSendDeliveryOrderToDeviceID.setText(selectedDeviceDesc);
	    		}
	    	}
	        else
	        {
	            this.setTitle("RouteMobile - Invoice Summary");
	            getWindow().getDecorView().setBackgroundColor(Color.BLACK);

	            InvoiceNoTableRow.setVisibility(View.VISIBLE);	            
	            lblInvoiceTotal.setText("Invoice Total:");
	            lblPaidOnSite.setText("Paid OnSite:");
	      		summaryOptionsLinearLayout.setVisibility(View.GONE);
	      		tblDeliveryOrderControls.setVisibility(View.GONE);
	        }		
	        
		}
		catch(Exception Ex)
		{
			ErrorLog.LogError(Ex, "SummaryTab: SetDisplay", false);
		}
		
	}
	/**
	 * Fills the invoice fields and the footer from Common.CurrentInvoice. For packing-slip-only
	 * customers the amounts are blank, and paid on site is editable and shown only when
	 * No$OnPrintAcceptsPaidOnSite is set.
	 */
	private void DisplayInvoiceValues()
	{
	    

		txtInvoiceNo.setText(Common.CurrentInvoice.InvoiceNo);

		// The prepay and amount-due rows only appear when a prepayment exists.
		if(Common.CurrentInvoice.PrePayAmount > 0)
		{
			PrePayTableRow.setVisibility(View.VISIBLE);
			AmountDueTableRow.setVisibility(View.VISIBLE);
		}
		else
		{
			PrePayTableRow.setVisibility(View.GONE);
			AmountDueTableRow.setVisibility(View.GONE); 
		}
		if(Common.CurrentCustomer.MobilePackingSlipOnly)
		{
			txtInvoiceTotal.setText("");	
			txtPrePaidAmount.setText("");
			txtAmountDue.setText("");
			txtPaidOnSite.setText("");
			txtCheckNoApprovalCode.setText("");
			txtBalanceDue.setText("");
			if(!Common.No$OnPrintAcceptsPaidOnSite)
			{
				txtPaidOnSite.setEnabled(false);
				txtCheckNoApprovalCode.setEnabled(false);
				ddlPaymentType.setEnabled(false);
			}
			else
			{
				txtPaidOnSite.setEnabled(Common.IsCurrentInvoiceEditable);
				txtCheckNoApprovalCode.setEnabled(Common.IsCurrentInvoiceEditable);
				ddlPaymentType.setEnabled(Common.IsCurrentInvoiceEditable);
				txtPaidOnSite.setText(nf.format(Common.CurrentInvoice.PaidOnSite));
            }
		}
		else
		{
			txtInvoiceTotal.setText(nf.format(Common.CurrentInvoice.InvoiceTotal));	
            txtPrePaidAmount.setText(nf.format(Common.CurrentInvoice.PrePayAmount));
            txtAmountDue.setText(nf.format(Common.CurrentInvoice.AmountDue));
	        txtPaidOnSite.setText(nf.format(Common.CurrentInvoice.PaidOnSite));
	        txtCheckNoApprovalCode.setText(Common.CurrentInvoice.CheckNoApprovalCode);
	        txtBalanceDue.setText(nf.format(Common.CurrentInvoice.UnpaidBalance));
	        txtPaidOnSite.setEnabled(Common.IsCurrentInvoiceEditable);
	        txtCheckNoApprovalCode.setEnabled(Common.IsCurrentInvoiceEditable);
            ddlPaymentType.setEnabled(Common.IsCurrentInvoiceEditable);
		}
		
        // Totals piece quantities per sale type 1 to 4; other sale type IDs are not counted. Type
        // 4 adds the negated quantity, so a line of -3 adds 3.
        double SaleCount1 = 0.0;
        double SaleCount2 = 0.0;
        double SaleCount3 = 0.0;
        double SaleCount4 = 0.0;
        for (InvoiceDetail d : Common.CurrentInvoiceDetails)
        {
            switch(d.SaleTypeID)
            {
            	case 1:
            		SaleCount1 += d.Quantity;
            		break;
            	case 2:
            		SaleCount2 += d.Quantity;
            		break;
            	case 3:
            		SaleCount3 += d.Quantity;
            		break;
            	case 4:
            		SaleCount4 += -d.Quantity;
            		break;
            }
        }
        StringBuilder SB = new StringBuilder();
        SB.append("Customer Payment Method: ");
        SB.append(Common.CurrentInvoice.PaymentMethod);
        // Packing-slip-only customers see only the payment method in the footer.
        if(!Common.CurrentCustomer.MobilePackingSlipOnly)
        {
	        // A positive PaymentID adds the prepayment amount, its payment type and its check or
	        // approval code to the footer.
	        if (Common.CurrentInvoice.PaymentID > 0)
	        {
	            SB.append("\nPrePay Amount of ");
	            SB.append(nf.format(Common.CurrentInvoice.PrePayAmount));
	            SB.append(" by ");
	            SB.append(Common.CurrentInvoice.PrePayPaymentType);
	            SB.append(" - CheckNo/Approval Code: ");
	            SB.append(Common.CurrentInvoice.PrePayCheckNoApprovalCode);
	        }
	        SB.append("\nMerchandise Amount: ");
	        SB.append(nf.format(Common.CurrentInvoice.MerchandiseAmt));
	        SB.append(", Tax: ");
	        SB.append(nf.format(Common.CurrentInvoice.TaxAmt));
	        
	        if ( Common.CurrentInvoice.CreditCardID > 0)
	        {
	            SB.append("\nInvoice will be paid by customers Credit Card upon Saving Invoice (if possible).");
	        }
	        
            // A sale type gets a footer line only when its total is above zero, e.g. "Total <name>
            // Pieces: 5.0".
            if(SaleCount1 > 0)
            {
                SB.append("\nTotal ");
                SB.append(Common.GetSaleTypeName(1));
                SB.append(" Pieces: ");
                SB.append(String.valueOf(SaleCount1));
            }
            if(SaleCount2 > 0)
            {
                SB.append("\nTotal ");
                SB.append(Common.GetSaleTypeName(2));
                SB.append(" Pieces: ");
                SB.append(String.valueOf(SaleCount2));
            }
            if(SaleCount3 > 0)
            {
                SB.append("\nTotal ");
                SB.append(Common.GetSaleTypeName(3));
                SB.append(" Pieces: ");
                SB.append(String.valueOf(SaleCount3));
            }
            if(SaleCount4 > 0)
            {
                SB.append("\nTotal ");
                SB.append(Common.GetSaleTypeName(4));
                SB.append(" Pieces: ");
                SB.append(String.valueOf(SaleCount4));
            }
        }
        lblSummaryFooter.setText(SB.toString());
	}
	
	/**
	 * Same fill as DisplayInvoiceValues without the packing-slip branch, so a delivery order
	 * always shows its amounts. It also enables the payment controls regardless of
	 * IsCurrentInvoiceEditable and restores the lock-pricing checkbox.
	 */
	private void DisplayDeliveryOrderValues()
	{
        
		txtInvoiceNo.setText(Common.CurrentInvoice.InvoiceNo);
		if(Common.CurrentInvoice.PrePayAmount > 0)
		{
			PrePayTableRow.setVisibility(View.VISIBLE);
			AmountDueTableRow.setVisibility(View.VISIBLE);
		}
		else
		{
			PrePayTableRow.setVisibility(View.GONE);
			AmountDueTableRow.setVisibility(View.GONE); 
		}
		txtInvoiceTotal.setText(nf.format(Common.CurrentInvoice.InvoiceTotal));	
        txtPrePaidAmount.setText(nf.format(Common.CurrentInvoice.PrePayAmount));
        txtAmountDue.setText(nf.format(Common.CurrentInvoice.AmountDue));
        txtPaidOnSite.setText(nf.format(Common.CurrentInvoice.PaidOnSite));
        txtCheckNoApprovalCode.setText(Common.CurrentInvoice.CheckNoApprovalCode);
        txtBalanceDue.setText(nf.format(Common.CurrentInvoice.UnpaidBalance));
        txtPaidOnSite.setEnabled(true);
        txtCheckNoApprovalCode.setEnabled(true);
        ddlPaymentType.setEnabled(true);
        chkLockPricing.setChecked(Common.CurrentInvoice.LockPricing);

		
        // Same per-sale-type piece totals as the invoice footer, with type 4 quantities negated.
        double SaleCount1 = 0.0;
        double SaleCount2 = 0.0;
        double SaleCount3 = 0.0;
        double SaleCount4 = 0.0;
        for (InvoiceDetail d : Common.CurrentInvoiceDetails)
        {
            switch(d.SaleTypeID)
            {
            	case 1:
            		SaleCount1 += d.Quantity;
            		break;
            	case 2:
            		SaleCount2 += d.Quantity;
            		break;
            	case 3:
            		SaleCount3 += d.Quantity;
            		break;
            	case 4:
            		SaleCount4 += -d.Quantity;
            		break;
            }
        }
        StringBuilder SB = new StringBuilder();
        SB.append("Customer Payment Method: ");
        SB.append(Common.CurrentInvoice.PaymentMethod);
        if (Common.CurrentInvoice.PaymentID > 0)
        {
            SB.append("\nPrePay Amount of ");
            SB.append(nf.format(Common.CurrentInvoice.PrePayAmount));
            SB.append(" by ");
            SB.append(Common.CurrentInvoice.PrePayPaymentType);
            SB.append(" - CheckNo/Approval Code: ");
            SB.append(Common.CurrentInvoice.PrePayCheckNoApprovalCode);
        }
        SB.append("\nMerchandise Amount: ");
        SB.append(nf.format(Common.CurrentInvoice.MerchandiseAmt));
        SB.append(", Tax: ");
        SB.append(nf.format(Common.CurrentInvoice.TaxAmt));
        
        if ( Common.CurrentInvoice.CreditCardID > 0)
        {
            SB.append("\nInvoice will be paid by customers Credit Card upon Saving Invoice (if possible).");
        }
        
        if(SaleCount1 > 0)
        {
            SB.append("\nTotal ");
            SB.append(Common.GetSaleTypeName(1));
            SB.append(" Pieces: ");
            SB.append(String.valueOf(SaleCount1));
        }
        if(SaleCount2 > 0)
        {
            SB.append("\nTotal ");
            SB.append(Common.GetSaleTypeName(2));
            SB.append(" Pieces: ");
            SB.append(String.valueOf(SaleCount2));
        }
        if(SaleCount3 > 0)
        {
            SB.append("\nTotal ");
            SB.append(Common.GetSaleTypeName(3));
            SB.append(" Pieces: ");
            SB.append(String.valueOf(SaleCount3));
        }
        if(SaleCount4 > 0)
        {
            SB.append("\nTotal ");
            SB.append(Common.GetSaleTypeName(4));
            SB.append(" Pieces: ");
            SB.append(String.valueOf(SaleCount4));
        }
        lblSummaryFooter.setText(SB.toString());
	}
	
	/**
	 * Set once the decimal has been inserted, so later calls leave the amount alone until a long
	 * press clears the field.
	 */
	private boolean AutoDecimalPlaced;
	/**
	 * When automatic decimals are on, treats digits typed without a point as cents. Example:
	 * "1250" parses to 1250, divides to 12.5 and is shown as "$12.50" in a dollar locale. Empty
	 * text, text with a point, or text that does not parse after removing "$" and "," stays
	 * unchanged.
	 */
	private void CheckForAutoDecimal()
	{
		if (Common.AutoDecimalsInPayment)
		{
		    { // Place Decimal
		        if (!AutoDecimalPlaced)
		        {
		            String TB = txtPaidOnSite.getText().toString();
		            if (!("".equals(TB)))
		            {
		                TB = TB.replace("$", "");
		                TB = TB.replace(",", "");
		                if (!TB.contains("."))
		                {
		                    double d = 0.0;
		                    boolean OK = false;
		                    try
		                    {
		                        d = Double.parseDouble(TB);
		                        OK = true;
		                    }
		                    catch (Exception Ex2){}
		                    if (OK)
		                    {
		                        d = d / 100.0;
		                        txtPaidOnSite.setText(nf.format(d));
		                        AutoDecimalPlaced = true;
		                    }
		                }
		            }
		        }
		    }
		}
    }
	/**
	 * Copies the spinner's current item into the invoice's payment type, then parses the
	 * paid-on-site text into PaidOnSite and recalculates the invoice totals. Example: "$1,234.50"
	 * becomes 1234.5. Empty text counts as a typed zero and is shown as "$0.00". Text that fails
	 * to parse keeps the previous PaidOnSite, and a dialog is shown only when showErrors is true.
	 */
	private void UpdatePaidOnSite(boolean showErrors)
	{
        ItemDisplay selectedValue = (ItemDisplay)ddlPaymentType.getSelectedItem();
        Common.CurrentInvoice.PaymentTypeID = selectedValue.ID;
        Common.CurrentInvoice.PaymentType = selectedValue.Display;
        
		String TB = txtPaidOnSite.getText().toString();
		if("".equals(TB))
		{
			Common.CurrentInvoice.PaidOnSite = 0.00;
	        txtPaidOnSite.setText("$0.00");
			Common.CurrentInvoice.PaidOnSiteManuallyEntered = true;
			TB = "0";
		}
        TB = TB.replace("$", "");
        TB = TB.replace(",", "");
        try
        {   
            Common.CurrentInvoice.PaidOnSite = Double.parseDouble(TB);
            Common.RecalculateInvoiceTotals(false);
        }
        catch(Exception Ex)
        {
        	if(showErrors)
        	{
        		Common.showDialog("Invalid Paid OnSite", "Invalid Paid OnSite", this);
        	}
        }
		        
	}
	
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data )
    {
    	super.onActivityResult(requestCode, resultCode, data);

    	// Only the credit-card request is handled; result code 1 means processed, and any other
    	// code is reported as cancelled.
    	switch(requestCode)
    	{
    		case Common.ProcessCreditCardActivityCode://Process Credit Card
                if(resultCode == 1)
                {
                	String Message;
                	Message = "Processed Successfully";
                	Toast.makeText(Common.ApplicationContext,Message, Toast.LENGTH_SHORT).show();
                }
                else
                {
                	Toast.makeText(Common.ApplicationContext,"Process Cancelled", Toast.LENGTH_SHORT).show();
                }
    			break;
    	}
    }		
    
    /**
     * Writes the delivery order, its optional saved address and optional prepayment in one
     * transaction, then checks the detail row count. It commits only when all of these succeed;
     * otherwise it rolls back, re-enables Save and lists each failed part in a dialog. Returns
     * true only on commit.
     */
    private boolean SaveDeliveryOrder()
    {
        int Result = 0;
        SQLiteDatabase db = null;
        try
        {
            // Pulls the latest screen values into the invoice before anything is written.
            AssignValuesToOrder(); //Updates Summary Values

    		// Disabled during the save so a second tap cannot start another write; the failure
    		// paths enable it again.
    		btnSaveDeliveryOrder.setEnabled(false);
            db = Common.dbh.getWritableDatabase();
            db.beginTransaction();
            
            boolean SuccessAddress = true;
            // The address is only stored when a delivery address is selected and a non-blank
            // save-as name was given.
            if((Common.CurrentInvoice.SelectedDeliveryAddressID > 0) && (Common.CurrentInvoice.AddressNameSaveAs.trim().length() > 0))
            {
            	SuccessAddress  = Common.InsertOrUpdateDeliveryAddress(
                    	db
                    	, false
                    	, Common.CurrentInvoice.SelectedDeliveryAddressID
                		, Common.CurrentInvoice.CustomerID
                		, Common.CurrentInvoice.AddressNameSaveAs.trim()
                		, Common.CurrentInvoice.Address1
                		, Common.CurrentInvoice.Address2
                		, Common.CurrentInvoice.City
                		, Common.CurrentInvoice.State
                		, Common.CurrentInvoice.Zip
                		, 1
                		, Common.CurrentInvoice.Latitude
                		, Common.CurrentInvoice.Longitude
                		, Common.CurrentInvoice.SelectedWarehouseID
                		, Common.CurrentInvoice.Comments
                		, Common.CurrentInvoice.Notes
                		, Common.CurrentInvoice.CustRefNo
                		, Common.CurrentInvoice.ContactInfo
                		, Common.CurrentInvoice.EmailInvoiceTo
                		, 1
                		, 0
            			);
            }

            String SaveNotes = Common.CurrentInvoice.Notes;
            // The creation line is appended to any existing notes after a blank line, and a
            // positive prepayment adds one more line with the formatted amount.
            if(SaveNotes.length() > 0)
            {
            	SaveNotes = SaveNotes + "\n\n";
            }
            SaveNotes = SaveNotes + "Delivery Order Created On Device Number " + Common.DeviceID + " By " + Common.SelectedDriverName + " on " + Common.GetTodaysDateAsString(true) + " at " + Common.GetShortTimeAsString(Common.GetTodaysDateAndTime()) + ".";

            if(Common.CurrentInvoice.PaidOnSite > 0)
            {
            	SaveNotes = SaveNotes + "\nPre-Paid Amount: " + Common.FormatCurrency(Common.CurrentInvoice.PaidOnSite);
            }

            boolean SuccessDeliveryOrder = Common.InsertOrUpdateDeliveryOrderSync(
            		db
            		, Common.CurrentInvoice.IsNewOrder
            		, Common.CurrentInvoice.HotShotID
            		, Common.CurrentInvoice.CustomerID
            		, Common.CurrentInvoice.ScheduledDateTimeBegin
            		, Common.DateOnly(Common.CurrentInvoice.ScheduledDateTimeBegin)
            		, SaveNotes
            		, Common.CurrentInvoice.RepID
            		, Common.CurrentInvoice.DeviceID
            		, 0
            		, null
            		, null
            		, String.valueOf(Common.CurrentDeviceLogID)
            		, 0
            		, Common.CurrentInvoice.Priority
            		, Common.CurrentInvoice.ContactInfo
                    , Common.CurrentInvoice.IsHotShot
                    , Common.CurrentInvoice.HotShotMinutes
                    , Common.CurrentInvoice.SelectedDeliveryAddressName
                    , Common.CurrentInvoice.Address1
                    , Common.CurrentInvoice.Address2
                    , Common.CurrentInvoice.City
                    , Common.CurrentInvoice.State
                    , Common.CurrentInvoice.Zip
                    , Common.CurrentInvoice.Latitude
                    , Common.CurrentInvoice.Longitude
                    , 0
                    , Common.CurrentInvoice.ScheduledDateTimeEnd
                    , Common.CurrentInvoice.CustRefNo
                    , Common.CurrentInvoice.Comments
                    , Common.CurrentInvoice.OrderedBy
                    , null
                    , null
                    , Common.CurrentInvoice.CountdownTimerThreshold
            		, Common.CurrentInvoice.MerchandiseAmt
            		, Common.CurrentInvoice.TaxAmt
            		, Common.CurrentInvoice.InvoiceTotal
            		, Common.CurrentInvoice.LockPricing
            		, Common.CurrentInvoice.EmailInvoiceTo
            		, Common.CurrentInvoice.PaymentID
            		, Common.CurrentInvoice.PaidOnSite
            		, Common.CurrentInvoice.PaymentTypeID
            		, Common.CurrentInvoice.CheckNoApprovalCode
            		, Common.CurrentInvoice.CreditCardID
            		, Common.CurrentInvoiceDetails
            		, Common.CurrentInvoice.RouteUpdate
                    );  

            boolean SuccessPrePay = true;
            // A prepayment record is only written when the paid-on-site amount is positive.
            if(Common.CurrentInvoice.PaidOnSite > 0)
            {
            	SuccessPrePay = Common.InsertOrUpdateDeliveryOrderPrePay(
            			db
                		, Common.CurrentInvoice.IsNewOrder
                		, Common.CurrentInvoice.HotShotID
                		, Common.CurrentInvoice.CustomerID
                		, Common.CurrentInvoice.InvoiceDate
                		, Common.CurrentInvoice.PaidOnSite
                		, Common.CurrentInvoice.RepID
                		, Common.CurrentInvoice.PaymentTypeID
                		, Common.CurrentInvoice.CheckNoApprovalCode
                		, Common.CurrentInvoice.PaymentID
                		, Common.CurrentInvoice.RouteUpdate
            			        				);
            }
            
    		int DetailCount = 0;
    		// Counts detail rows for this order inside the open transaction, so rows written above
    		// are included before commit. Example: 3 detail lines in memory but 2 rows found fails
    		// the save.
    		String SQLCount = "Select count(*) from HotShotDetailsSync where HotShotID=" + String.valueOf(Common.CurrentInvoice.HotShotID);
    		Cursor Temp = db.rawQuery(SQLCount, null);
    		while(Temp.moveToNext())
    		{
    			DetailCount = Temp.getInt(0);
    		}
    		Temp.close();
    		
    		if(SuccessAddress && SuccessDeliveryOrder && SuccessPrePay && (DetailCount == Common.CurrentInvoiceDetails.size()))
    		{
                // Commits, and marks the invoice saved so printing is allowed and cancel becomes
                // "Return".
                db.setTransactionSuccessful();
                db.endTransaction();
                db.close();
                Result = 1;
                Common.CurrentInvoice.Saved = true;
                btnCancelDeliveryOrder.setText("Return");
                btnPrintDeliveryOrder.setEnabled(true);
        	}
    		else
    		{
    			//FAILED
                Result = 0;
                btnSaveDeliveryOrder.setEnabled(true);
                // Ending without setTransactionSuccessful rolls back every write made in this
                // transaction.
                db.endTransaction();
                db.close();
                String Message = "Saving the Delivery Order has failed for the following reasons:\n\n";
        		if(!SuccessAddress)
        		{
        			Message = Message + "Saving Delivery Address Failed.\n";
        		}
        		if(!SuccessDeliveryOrder)
        		{
        			Message =  Message + "Saving Delivery Order Failed.\n";
        		}
        		if(!SuccessPrePay)
        		{
        			Message =  Message + "Saving Pre-Pay Failed.\n";
        		}
        		if(DetailCount != Common.CurrentInvoiceDetails.size())
        		{
        			Message =  Message + "Saving Delivery Order Details Failed.\n";
        		}
                Common.ShowDialogOnUI(this, Message, "FAILED TO SAVE DELIVERY ORDER!");
    		}
            return (Result == 1); //true is success, false for failure      
        }
        catch (Exception Ex)
        {
            // On an exception the transaction is ended without success so its writes roll back;
            // errors while closing are ignored.
            if(db != null)
            {
                try
                {
                    db.endTransaction();
                    db.close();
                }
                catch (Exception Ex2){}
            }
            ErrorLog.LogError(Ex, "SummaryTab: SaveDeliveryOrder", true);
            btnSaveDeliveryOrder.setEnabled(true);
            return false;
        }
        
    }
    
    /**
     * The only check before saving is that a destination device was picked; otherwise a dialog
     * explains why nothing is saved.
     */
    private boolean ValidateDeliveryOrder()
    {
        boolean Result = true;
        String ErrorMessage = "";
        String ErrorTitle = "";
        if("".equals(selectedDeviceID))
        {
        	Result = false;
        	ErrorMessage = "You must select a destination for this delivery order.";
        	ErrorTitle = "No Destination Selected";
            Common.ShowDialogOnUI(this, ErrorMessage, ErrorTitle);
        }

        return Result;
    }
    
    /**
     * An unsaved order leaves the invoice screen with failure; a saved one flags that a sync is
     * needed and leaves with success.
     */
    private void CancelDeliveryOrder()
    {
    	try
    	{
            if(!Common.CurrentInvoice.Saved)
            {
            	Common.RMV.InvoiceForm.ExitInvoiceWithFailure();
            }
            else
            {
            	Common.SyncRequired = true;
            	Common.RMV.InvoiceForm.ExitInvoiceWithSuccess();
            }
    	}
    	catch(Exception Ex)
    	{
            ErrorLog.LogError(Ex, "SigTab: CancelInvoice Button Main", false);
    	}
    }

    /**
     * With Actually true, validates the copy count and, for a saved order, checks Bluetooth and
     * the selected printer before starting the printer activity. With false it only resets the
     * copy count to "1" and updates the buttons.
     */
    private void PrintDeliveryOrder(boolean Actually)
    {
        if(Common.CurrentInvoice == null)
        {
        	Common.RMV.InvoiceForm.ExitInvoiceWithFailure();      	
        }
        else
        {
        	if(Actually)
        	{
        		String NumTxt = txtNumberOfCopiesDeliveryOrder.getText().toString();
        		boolean IsNum = Common.IsNumeric(NumTxt);
        		// Example: "abc" or "0" shows a dialog and returns before any button changes.
        		if(!IsNum)
        		{
        			Common.showDialog("The Number Of Copies To Print Must Be A Number", "Number Of Copies Is Invalid", this);
        			return;
        		}
        		else
        		{
        			Common.NumberOfCopies = Integer.parseInt(txtNumberOfCopiesDeliveryOrder.getText().toString());
        			if(Common.NumberOfCopies <= 0)
        			{
            			Common.showDialog("The Number Of Copies To Print Must Be A Positive Number", "Number Of Copies Is Invalid", this);
            			return;
        			}
        		}
        	}
        	else
        	{
        		txtNumberOfCopiesDeliveryOrder.setText("1");
        	}
    		// Copies the count for this print job; later edits to the field do not change it.
    		Common.NumberOfCopiesThisPrint = Common.NumberOfCopies;
        	btnPrintDeliveryOrder.setEnabled(false);
            if(Common.CurrentInvoice.Saved)
            {
            	Common.CurrentInvoice.PrintStatusText = "";
            	if(Actually)
            	{
                    try
                    {
                        if(!Common.IsBluetoothAvailable(this))
                        {
                            Common.showDialog("Bluetooth Is Disabled In The Device!", "Bluetooth Is Disabled", thisContext);
                        }
                        else if ("".equals(Common.SelectedPrinterMacAddress))
                        {
                            Common.showDialog("The Printer Has Not Been Selected Yet", "No Printer Selected", thisContext);
                        }
                        else
                        {
                            Common.PrintItem = "mobileorder";
                            Common.PrintHotShotID = Common.CurrentInvoice.HotShotID;
                          	Intent newActivity = new Intent();
                            // wake up the new activity 
                            newActivity.setClassName("com.zenlatec", Common.PrinterActivityName);
                            startActivityForResult(newActivity, Common.PrintActivityCode);

                            // Once printing starts the invoice is no longer editable and is marked
                            // printed, which keeps Save disabled the next time LoadControls runs.
                            Common.IsCurrentInvoiceEditable = false;
                            Common.CurrentInvoice.Printed = 1;
                        }
                    }
                    catch(Exception Ex)
                    {
                        try
                        {
                            Common.showDialog("Failed To Print", "Check Printer", thisContext);
                        }
                        catch(Exception Ex2)
                        {
                            ErrorLog.LogError(Ex2, "SummaryTab: PrintDeliveryOrder", true);
                        }
                    }
            	}
            }
            else
            {
            	Common.showDialog("This Invoice Is Not Saved, Cannot Print", "Invoice Not Saved", this);
            }
       
        	// Every path that reaches here re-enables Print and disables Save, including when
        	// Bluetooth or the printer check stopped the print.
        	btnPrintDeliveryOrder.setEnabled(true);
        	btnSaveDeliveryOrder.setEnabled(false);
        }
    }
    
    /**
     * Decides whether the save needs confirmation. An empty detail list asks about saving an empty
     * order, and that question takes precedence over a positive prepayment, which otherwise asks
     * whether the money was collected. With neither, it saves at once. Confirmed dialogs save
     * through show2ButtonDialogResult.
     */
    private void TestCanWeSave()
    {
        try
        {
        	String Message = "";
        	String bText1 = "";
        	String bText2 = "";
    
        	if (Common.CurrentInvoiceDetails.isEmpty())
            {
        		Message = "There are no items added to this Delivery Order.\n\nAre you sure that you want to create an EMPTY Delivery Order?";
        		bText1 = "YES, Leave It Empty";
        		bText2 = "No, Let Me Fix It.";
        	}
        	else if(Common.CurrentInvoice.PaidOnSite > 0)
        	{
        		Message = "There is a Pre-Payment on this delivery order in the amount of " + Common.FormatCurrency(Common.CurrentInvoice.PaidOnSite) + ".\n\nAnswering YES to this question is saying that you have collected the funds.\n\nAre You Sure That You Have Collected The Full Pre-Payment Amount?";
        		bText1 = "YES, I Have It!";
        		bText2 = "No, Let Me Get That First!";
        	}
            else
            {
            	Message = "";
            }
        	if ("".equals(Message))
        	{
        		SaveDeliveryOrder();
        	}
        	else
        	{
        		show2ButtonDialog(Message, "Attention!", bText1, bText2, "", this);
        	}
        }
        catch (Exception Ex)
        {
            ErrorLog.LogError(Ex, "SigTab: TestCanWeSave", true);
        }


    }
    
    /**
     * Shared handler for the confirmation dialog buttons: only the positive button saves; negative
     * and neutral just close the dialog.
     */
    DialogInterface.OnClickListener show2ButtonDialogResult = new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
        	switch (which)
        	{
	        	case DialogInterface.BUTTON_NEUTRAL:
	        		break;
	        	case DialogInterface.BUTTON_NEGATIVE:
	        		break;
	        	case DialogInterface.BUTTON_POSITIVE:
	        		SaveDeliveryOrder();
	        		break;
        	}
        }
    };
    
    /**
     * A button is only added when its text is non-empty, so passing "" for bText3 gives a
     * two-button dialog. The dialog cannot be cancelled, so the user must choose a button.
     */
    public void show2ButtonDialog(String message, String title, String bText1, String bText2, String bText3, Context theContext)
    {
		AlertDialog.Builder builder = new AlertDialog.Builder(theContext);
		builder.setMessage(message);
		builder.setTitle(title);
		if(!"".equals(bText1))
		{
			builder.setPositiveButton(bText1, show2ButtonDialogResult);
		}
		if(!"".equals(bText3))
		{
			builder.setNeutralButton(bText3, show2ButtonDialogResult);
		}
		if(!"".equals(bText2))
		{
			builder.setNegativeButton(bText2, show2ButtonDialogResult);
		}
		builder.setCancelable(false);
		AlertDialog alert = builder.create();
		alert.show();


    }
    
    
    /**
     * Back is ignored; the screen is left through the cancel or Return button, which goes through
     * CancelDeliveryOrder.
     */
    @Override
    public void onBackPressed() {
    	// Do nothing
	}
}
