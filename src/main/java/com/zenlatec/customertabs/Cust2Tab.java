/*
 * Shows the selected customer's sales rep, tax groups, payment method and email as read-only
 * fields, and offers buttons for new regular and par-level delivery orders. onCreate registers the
 * activity in Common.RMV and picks a layout from Common.ScreenSize. onStart exits when logged out,
 * or runs LoadControls when the service reports a login. Delivery orders are started through
 * Common.NewDeliveryOrder, and a result under NewDeliveryOrderActivityCode closes the main form's
 * customer drop-down.
 */
package com.zenlatec.customertabs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.services.RouteMobileService;

public class Cust2Tab extends Activity
{
	Activity thisActivity;
	Context thisContext;
	
	public Button btnNewDeliveryOrder;
	public Button btnNewParLevelDeliveryOrder;
	
	public TableLayout tblCust2Controls;
	
	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		
		// Registered so shared code can reach this tab; onDestroy clears it again.
		Common.RMV.Cust2 = Cust2Tab.this;
		thisContext = this;
		thisActivity = this;
		
		switch (Common.ScreenSize)
		{
			default:
			case 0:
			{
			    setContentView(R.layout.cust2);
			    break;
			}
			case 10:
			{
			    setContentView(R.layout.cust2_large);
			    break;
			}
			case 20:
			{
			    setContentView(R.layout.cust2_xlarge);
			    break;
			}
		}
	}
	@Override
	public void onBackPressed()
	{
		//Back is ignored on this tab
	}
	/**
	 * As in the other customer tabs, a logged-out state closes the app instead of loading, and
	 * controls load only while the service reports a login.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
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
		Common.RMV.Cust2 = null;
		super.onDestroy();
	}
	/**
	 * Runs on every onStart, so the fields and button visibility reflect whichever customer is
	 * current at that moment.
	 */
	public void LoadControls() 
	{
		Common.RMV.MainForm.lblCustomers.setVisibility(View.VISIBLE);
		Common.RMV.MainForm.ddlCustomers.setVisibility(View.VISIBLE);
		
		
		EditText txtRep = (EditText) findViewById(R.id.txtRep);
		EditText txtDefaultTaxGroup = (EditText) findViewById(R.id.txtDefaultTaxGroup);
		EditText txtPaymentMthd = (EditText) findViewById(R.id.txtPaymenttMthd);
		EditText txtRequiredTaxGroup = (EditText) findViewById(R.id.txtRequiredTaxGroup);
		EditText txtCustomerEmail = (EditText) findViewById(R.id.txtCustomerEmail);
		
		tblCust2Controls = (TableLayout) findViewById(R.id.tblCust2Controls);
			
		//make all read only - textboxes are just informative
		txtRep.setEnabled(false);
		txtDefaultTaxGroup.setEnabled(false);
		txtPaymentMthd.setEnabled(false);
		txtRequiredTaxGroup.setEnabled(false);
		txtCustomerEmail.setEnabled(false);


		btnNewDeliveryOrder = (Button) findViewById(R.id.btnNewDeliveryOrder);
		btnNewDeliveryOrder.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				// The boolean picks a par-level order (true) or a regular one (false). This
				// activity is passed along, and onActivityResult here handles
				// NewDeliveryOrderActivityCode.
				Common.NewDeliveryOrder(thisContext, thisActivity, false);
			}
		});
		btnNewParLevelDeliveryOrder = (Button) findViewById(R.id.btnNewParLevelDeliveryOrder);
		btnNewParLevelDeliveryOrder.setOnClickListener(new View.OnClickListener() 
		{
			public void onClick(View v) 
			{
				Common.NewDeliveryOrder(thisContext, thisActivity, true);
			}
		});
		// With delivery orders off, the whole button table is hidden. Otherwise the par-level
		// button appears only for customers with ParLevelCount > 0, and under
		// RM_HideNewInvoiceButton those same customers lose the plain order button.
		if (!(Common.CreateDeliveryOrders))
			tblCust2Controls.setVisibility(View.GONE);
		else
		{
			if (Common.RM_HideNewInvoiceButton)
			{
				if (Common.CurrentCustomer != null)
				{
					if (Common.CurrentCustomer.ParLevelCount > 0)
						btnNewDeliveryOrder.setVisibility(View.GONE);
					else
						btnNewDeliveryOrder.setVisibility(View.VISIBLE);
				}
			}
			btnNewParLevelDeliveryOrder.setVisibility(View.GONE);
			if (Common.CurrentCustomer != null)
				if (Common.CurrentCustomer.ParLevelCount > 0)
					btnNewParLevelDeliveryOrder.setVisibility(View.VISIBLE);
			
		}
		
		//Textboxes are just informative
		if (Common.CurrentCustomer != null)
		{
			// Rep and payment method names are looked up in Common maps keyed by the ID as a
			// decimal string; for example, rep 12 uses the key "12".
			txtRep.setText((String) Common.SalesRepInfo.get(Integer.toString(Common.CurrentCustomer.SalesRepID)));
			txtDefaultTaxGroup.setText(Common.CurrentCustomer.TaxEntityID);
			txtPaymentMthd.setText((String) Common.PaymentMthdInfo.get(Integer.toString(Common.CurrentCustomer.PaymentMthdID)));
			txtRequiredTaxGroup.setText(Common.CurrentCustomer.ReqTaxEntityID);
			txtCustomerEmail.setText(Common.CurrentCustomer.EmailAddress);
		}
		else
		{
			txtRep.setText("");
			txtDefaultTaxGroup.setText("");
			txtPaymentMthd.setText("");
			txtRequiredTaxGroup.setText("");
			txtCustomerEmail.setText("");
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		super.onActivityResult(requestCode, resultCode, data);
		
		switch (requestCode) 
		{
			case Common.NewDeliveryOrderActivityCode: //Delivery Order
			{
				try
				{
					// Either result code closes the customer drop-down.
					if (resultCode == 1)
						Common.RMV.MainForm.CloseDropDown();
					else
						Common.RMV.MainForm.CloseDropDown();
				}
				catch (Exception ex)
				{
					ErrorLog.LogError(ex, "Cust2Tab: onActivityResult", true);
				}
				break;
			}
		}
	}
}
