/*
 * An Android screen for entering or editing one line of an invoice or delivery order: product,
 * lot, sale type, quantity, unit price and tax. All working data is shared through static fields
 * on Common, chiefly CurrentInvoice, CurrentCustomer, CurrentInvoiceDetails and
 * CurrentInvoiceDetail. LoadControls binds every control, then loads the line named by
 * Common.SelectedInvoiceDetailID or starts a new one. A product can come from the suggestion list,
 * a barcode typed into the scan field, or a camera scan. Each of these fills the line, sets the
 * tax default and the lot choice, and then calls CalculateValues, which rebuilds quantity, price,
 * line total and tax from the fields. Save checks the line again, may ask about overselling, and
 * adds a new line to CurrentInvoiceDetails only once.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnLongClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zenlatec.classes.InvoiceDetail;
import com.zenlatec.classes.ItemDisplay;
import com.zenlatec.classes.ItemDisplayComboBox;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class InvoiceDetailView extends Activity {
	Context thisContext;
	/**
	 * The line being edited. Wherever this class loads or creates a line, it assigns this field
	 * and Common.CurrentInvoiceDetail to the same object, so changes are visible through both.
	 */
	InvoiceDetail thisDetail;
	/**
	 * nf formats money with the locale's usual fraction digits; nf4 shows at least four, and only
	 * the tax amount uses it. For example, a tax of 0.0825 shows as $0.0825 in a US locale.
	 */
	NumberFormat nf, nf4;
	Button btnSaveAndNewInvoiceDetail, btnSaveInvoiceDetail, btnCancelInvoiceDetail, btnScan;
	EditText txtInvoiceDetailQuantity, txtInvoiceDetailEach, txtInvoiceDetailLineTotal, txtInvoiceDetailTaxAmt, txtScanResult;
	CheckBox chkChargeTax;
	Spinner ddlInvoiceDetailSaleType;
	TextView lblInvoiceDetailsCustomer, lblInvoiceDetails, lblInvoiceDetailLotNo, lblTypeOfSaleDescription;
	ItemDisplayComboBox ddlInvoiceDetailLotNo, ddlInvoiceDetailProduct;
	/**
	 * PriceManuallyEntered is set by touching the Each field and cleared by ProductSelected; it
	 * tells CalculateValues to read the typed price. ScanMode follows focus on the scan field. It
	 * hides the save buttons and makes Save skip the oversell dialog.
	 */
	boolean PriceManuallyEntered, IsNewCustomer, ScanMode;
	LinearLayout invoiceDetailLinearLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {    	
    	
	    super.onCreate(savedInstanceState);
    	
    	// Chooses the layout from Common.ScreenSize: 10 is large, 20 is extra large, and any other
    	// value uses the default layout.
    	switch (Common.ScreenSize){
	    	case 0:
	    		setContentView(R.layout.invoice_detail);
	    		break;
	    	case 10:
	    		setContentView(R.layout.invoice_detail_large);
	    		break;
	    	case 20:
	    		setContentView(R.layout.invoice_detail_xlarge);
	    		break;
    		default:
    			setContentView(R.layout.invoice_detail);
    			break;
    	}
	    
	    // The screen is locked to portrait.
	    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);	    
	    
	    Common.SelectedCustomerIDForReminder = 0;
		thisContext = this;
		Common.PauseSyncs = true;
		PriceManuallyEntered = false;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Runs on every start, including a return from another activity, so the controls and the
		// current line are bound again each time.
		LoadControls();
	}
	
	@Override
	public void onDestroy() {		
		// Clearing the shared line makes the next LoadControls without a selected ID create a
		// fresh detail instead of reusing this one.
		Common.CurrentInvoiceDetail = null;
		super.onDestroy();
	}
	
	public void LoadControls(){
		IsNewCustomer = false;
		// Any company name containing "NEW CUSTOMER", in any letter case, counts as a new
		// customer. That lets its price be edited even when price changes are otherwise off.
		IsNewCustomer = Common.CurrentCustomer.CompanyName.toUpperCase().contains("NEW CUSTOMER");
		ScanMode = false;
		nf = NumberFormat.getCurrencyInstance(Common.Locale);
		nf4 = NumberFormat.getCurrencyInstance(Common.Locale);
		// With a minimum of four fraction digits, 0.5 is shown as 0.5000 rather than 0.50.
		nf4.setMinimumFractionDigits(4);
		invoiceDetailLinearLayout = (LinearLayout) findViewById(R.id.invoiceDetailLine1LinearLayout);
		lblInvoiceDetailsCustomer = (TextView)findViewById(R.id.lblInvoiceDetailsCustomer);
		lblInvoiceDetails = (TextView)findViewById(R.id.lblInvoiceDetails);
		txtInvoiceDetailQuantity = (EditText)findViewById(R.id.txtInvoiceDetailQuantity);
		ddlInvoiceDetailProduct = (ItemDisplayComboBox)findViewById(R.id.ddlInvoiceDetailProduct);
		lblInvoiceDetailLotNo = (TextView)findViewById(R.id.lblInvoiceDetailLotNo);
		ddlInvoiceDetailLotNo = (ItemDisplayComboBox)findViewById(R.id.ddlInvoiceDetailLotNo);
		txtInvoiceDetailEach = (EditText)findViewById(R.id.txtInvoiceDetailEach);
		ddlInvoiceDetailSaleType = (Spinner)findViewById(R.id.ddlInvoiceDetailSaleType);
		txtInvoiceDetailLineTotal = (EditText)findViewById(R.id.txtInvoiceDetailLineTotal);
		chkChargeTax = (CheckBox)findViewById(R.id.chkChargeTax);
		txtInvoiceDetailTaxAmt = (EditText)findViewById(R.id.txtInvoiceDetailTaxAmt);
		lblTypeOfSaleDescription = (TextView)findViewById(R.id.lblTypeOfSaleDescription);
		btnSaveAndNewInvoiceDetail = (Button)findViewById(R.id.btnSaveAndNewInvoiceDetail);
		btnSaveInvoiceDetail = (Button)findViewById(R.id.btnSaveInvoiceDetail);
		btnCancelInvoiceDetail = (Button)findViewById(R.id.btnCancelInvoiceDetail);
		btnScan = (Button)findViewById(R.id.btnScan);
		txtScanResult = (EditText)findViewById(R.id.txtScanResult);
		
		// Sets the heading, title and background for an invoice or a delivery order before the
		// rest of the controls are set up.
		SetDisplay();

		// AlwaysChargeTax forces tax on and locks the box. DisableChargeTaxCheckBox only locks the
		// box and leaves its checked state as it is.
		if (Common.AlwaysChargeTax){
			chkChargeTax.setEnabled(false);
			chkChargeTax.setChecked(true);
		}
		
		if (Common.DisableChargeTaxCheckBox) chkChargeTax.setEnabled(false);
		
		lblInvoiceDetailsCustomer.setText("Customer: " + Common.CurrentCustomer.CompanyName);
		// A long press on the customer label opens the options menu, where the product display
		// mode is chosen. Returning false leaves the long press unconsumed.
		lblInvoiceDetailsCustomer.setOnLongClickListener(new OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				runOnUiThread(new Runnable() {				
					@Override
					public void run() {
						openOptionsMenu();				
					}
				});
				return false;
			}
		});
		
		// Gaining focus on the scan field turns scan mode on, and losing focus turns it off again.
		txtScanResult.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				SetScanMode(arg1);
			}
		});
		
		txtScanResult.setOnKeyListener(new View.OnKeyListener(){
    		@Override
    		public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
    			// The listener has no check on the key action, so it acts on every Enter key event
    			// it receives. It always returns true for Enter so the field takes no default
    			// Enter handling.
    			if (arg1 == KeyEvent.KEYCODE_ENTER){
    				try{
    					if (txtScanResult.getText().toString().length() > 0) {
    						// Marks the flow as save-and-new, so the oversell dialog handler would
    						// start another line instead of closing the screen.
    						Common.IsSaveAndNewInvoiceDetail = true;
        					// The line currently on screen is saved before the scanned product is
        					// loaded; a line that fails to save stops the scan. In scan mode Save skips the
        					// oversell dialog.
        					if (!"".equals(ddlInvoiceDetailProduct.getText().toString())){
            					if (!Save()){
            						txtScanResult.setText("");
            						return true;
            					}
            				}
        					
        					// Searches the same list type that backs the product suggestions,
        					// using the barcode stored in each item's ExtraData.
        					List<ItemDisplay> InvDisplayList = null;
        					if ("StockNo".equals(Common.SelectedProductDisplay)) InvDisplayList = Common.InventoryStockNoDisplay;
        					else InvDisplayList = Common.InventoryDescriptionDisplay;
        					
        					String scannedBarCode = txtScanResult.getText().toString();
        					// The first product with a matching barcode is used. If none matches,
        					// nothing on the screen changes apart from the scan field being
        					// cleared.
        					for (ItemDisplay id : InvDisplayList){
        						if (scannedBarCode.equals(id.ExtraData.get("BarCode"))){
        							boolean productFound = false;
        							// If the scanned product is already on the invoice, that line
        							// becomes current and its quantity goes up by one, for example
        							// from 2 to 3. It is already in CurrentInvoiceDetails and not
        							// new, so saving it again does not add a copy.
        							for(InvoiceDetail invdetail : Common.CurrentInvoiceDetails){
        								if (invdetail.ProductID == id.ID){
        									productFound = true;
        									Common.CurrentInvoiceDetail = invdetail;
        									thisDetail = Common.CurrentInvoiceDetail;
        									invdetail.Quantity += 1;
        									// The quantity is increased before LoadInvoiceDetail
        									// so the field shows the new count. CalculateValues
        									// inside ProductSelected then reads that count back
        									// from the field.
        									LoadInvoiceDetail(false);
        									ProductSelected(id);
        									txtInvoiceDetailQuantity.setText(String.valueOf(invdetail.Quantity));
        									
        									// The product text is set while the combo is disabled,
        									// and the cursor is moved to position 0 so the start
        									// of the name is what shows.
        									ddlInvoiceDetailProduct.setEnabled(false);
        									ddlInvoiceDetailProduct.setText(id.Display);
        									ddlInvoiceDetailProduct._text.setSelection(0, 0);
        									ddlInvoiceDetailProduct.setEnabled(true);
        									break;
        								}
        							}
        							// A new product starts with an empty quantity field.
        							// CalculateValues cannot parse empty text, so it uses its
        							// default quantity of 1.
        							if (!productFound){
        								txtInvoiceDetailQuantity.setText("");
        								CreateNewDetail();
        								ProductSelected(id);
        								
        								ddlInvoiceDetailProduct.setEnabled(false);
            							ddlInvoiceDetailProduct.setText(id.Display);
            							ddlInvoiceDetailProduct._text.setSelection(0, 0);
            							ddlInvoiceDetailProduct.setEnabled(true);
        							}
        							break;
        						}
        					}        					
    					}
    					// Clears the scan field and takes focus back for the next barcode, whether
    					// or not a product was found.
    					txtScanResult.setText("");
    					txtScanResult.requestFocus();
    					return true;
    				}catch (Exception e){
    					// Errors are only logged; the Enter key is still consumed.
    					ErrorLog.LogError(e, "InvoiceDetailView: txtScanResult onKey", Common.Debugging);
    					return true;
    				}
    			}
    			return false;
    		}
    	});
		
		// The lot controls stay hidden until LoadLotNumbers decides, after a product is chosen,
		// whether this product needs a lot.
		lblInvoiceDetailLotNo.setVisibility(View.INVISIBLE);
		ddlInvoiceDetailLotNo.setVisibility(View.INVISIBLE);
		
		// The quantity field accepts decimal numbers.
		txtInvoiceDetailQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		txtInvoiceDetailQuantity.setOnKeyListener(new View.OnKeyListener(){
    		@Override
    		public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
    			// Enter recalculates the line. Any error is swallowed, and the key is still
    			// consumed.
    			if (arg1 == KeyEvent.KEYCODE_ENTER){
    				try{
    					CalculateValues();
    					return true;
    				}catch (Exception e){
    					return true;
    				}
    			}
    			return false;
    		}
    	});
		// Recalculates both when the field gains focus and when it loses focus.
		txtInvoiceDetailQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				CalculateValues();				
			}
		});		
		// A long press empties the quantity field. The next calculation then treats the quantity
		// as 1.
		txtInvoiceDetailQuantity.setOnLongClickListener(new OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				txtInvoiceDetailQuantity.setText("");
				return true;
			}
		});
		
		// The widths are in dp and are scaled by the screen density below. For example, 300 dp at
		// density 2.0 gives a 600 px drop-down. Large screens use 350 dp with 24 sp text, extra
		// large use 700 dp with 28 sp, and all others keep 300 dp with 14 sp.
		int suggestionDropDownWidth =  300;
		int textSize = 14;
		switch (Common.ScreenSize){
	    	case 0:
	    		break;
	    	case 10:
	    		suggestionDropDownWidth = 350;
	    		textSize = 24;
	    		break;
	    	case 20:
	    		suggestionDropDownWidth = 700;
	    		textSize = 28;
	    		break;
	    		
	    }
				
		// Uses the par-level product lists only when restriction is on and the stock-number par
		// list has entries. If the display mode is neither "StockNo" nor "Description", no source
		// is set.
		if (Common.RM_RestrictToParLevels && !Common.InventoryStockNoDisplayParLevels.isEmpty()){
			if ("StockNo".equals(Common.SelectedProductDisplay)) ddlInvoiceDetailProduct.setSuggestionSource(Common.InventoryStockNoDisplayParLevels, "Display", (int)(suggestionDropDownWidth * Common.getDensity()), 0);
			if ("Description".equals(Common.SelectedProductDisplay)) ddlInvoiceDetailProduct.setSuggestionSource(Common.InventoryDescriptionDisplayParLevels, "Display",(int)(suggestionDropDownWidth * Common.getDensity()), 0);

		}else{
			if ("StockNo".equals(Common.SelectedProductDisplay)) ddlInvoiceDetailProduct.setSuggestionSource(Common.InventoryStockNoDisplay, "Display", (int)(suggestionDropDownWidth * Common.getDensity()), 0);
			if ("Description".equals(Common.SelectedProductDisplay)) ddlInvoiceDetailProduct.setSuggestionSource(Common.InventoryDescriptionDisplay, "Display",(int)(suggestionDropDownWidth * Common.getDensity()), 0);
		}
		ddlInvoiceDetailProduct._text.setTextSize(textSize);
		// Choosing a suggestion fills the current line from the chosen product.
		ddlInvoiceDetailProduct._text.setOnItemClickListener(new OnItemClickListener(){
    		@Override
    		public void onItemClick(
    			@SuppressWarnings("rawtypes") AdapterView arg0, View arg1, int arg2, long arg3) {

                ItemDisplay thisSelected = (ItemDisplay)arg0.getItemAtPosition(arg2);
                ProductSelected(thisSelected);
    		}
    	});
		
		// A long press clears only the lot text. thisDetail.LotID keeps its value until another
		// lot is picked or loaded.
		ddlInvoiceDetailLotNo.setOnLongClickListener(new OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				ddlInvoiceDetailLotNo.setText("");				
				return true;
			}
		});
		
		// Picks the drop-down row layout for the sale type spinner by screen size, in the same way
		// as the layouts above.
		int itemLayout = R.layout.item_display_drop_down_item;
		switch (Common.ScreenSize){
	    	case 0:
	    		break;
	    	case 10:
	    		itemLayout = R.layout.item_display_drop_down_item_large;
	    		break;
	    	case 20:
	    		itemLayout = R.layout.item_display_drop_down_item_xlarge;
	    		break;
	    		
	    }   
		
		// Spinner positions follow the order of Common.SaleTypeDisplay. LoadInvoiceDetail relies
		// on this when it converts a sale type name into a position.
		ArrayAdapter<ItemDisplay> arrayAdapter = new ArrayAdapter<ItemDisplay>(this, itemLayout, Common.SaleTypeDisplay);
        ddlInvoiceDetailSaleType.setAdapter(arrayAdapter);
        ddlInvoiceDetailSaleType.setOnItemSelectedListener(new OnItemSelectedListener(){

			@SuppressWarnings("unchecked")
			public void onItemSelected(AdapterView<?> arg0, View arg1,
					int arg2, long arg3) {
				ItemDisplay thisSelected = (ItemDisplay)((ArrayAdapter<ItemDisplay>)arg0.getAdapter()).getItem(arg2);
				// Skipped while no line is loaded. Otherwise the chosen sale type's ID and name go
				// onto the line, and the sign rules and prices are applied again.
				if (thisDetail != null){
					thisDetail.SaleTypeID = thisSelected.ID;
					thisDetail.SaleType = thisSelected.Display;
					CalculateValues();
				}				
			}
			// With nothing selected, the line falls back to sale type 1.
			public void onNothingSelected(AdapterView<?> arg0) {
				thisDetail.SaleTypeID = 1;
				thisDetail.SaleType = Common.GetSaleTypeName(1);
				CalculateValues();
			}        	
        });
        
        // For packing-slip-only customers the price, total and tax fields are hidden, but
        // CalculateValues still fills them in.
        if (Common.CurrentCustomer.MobilePackingSlipOnly){
        	txtInvoiceDetailEach.setVisibility(View.INVISIBLE);		
    		txtInvoiceDetailLineTotal.setVisibility(View.INVISIBLE);		
    		txtInvoiceDetailTaxAmt.setVisibility(View.INVISIBLE);
        }else{
        	txtInvoiceDetailEach.setVisibility(View.VISIBLE);		
    		txtInvoiceDetailLineTotal.setVisibility(View.VISIBLE);
    		txtInvoiceDetailTaxAmt.setVisibility(View.VISIBLE);
        }
		
		// Prices are locked unless price changes are allowed or the customer is new. When locked,
		// CalculateValues always looks the price up.
		if (!Common.AllowPriceChanges && !IsNewCustomer){
			txtInvoiceDetailEach.setEnabled(false);
			txtInvoiceDetailEach.setTextColor(Color.WHITE);
		}else{
			txtInvoiceDetailEach.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
			txtInvoiceDetailEach.setEnabled(true);
			// Touching the price marks it as typed by hand. Returning false lets the touch still
			// move the cursor and open the keyboard.
			txtInvoiceDetailEach.setOnTouchListener(new View.OnTouchListener() {				
				@Override
				public boolean onTouch(View arg0, MotionEvent arg1) {
					PriceManuallyEntered = true;
					return false;
				}
			});
			txtInvoiceDetailEach.setOnKeyListener(new View.OnKeyListener(){
	    		@Override
	    		public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
	    			if (arg1 == KeyEvent.KEYCODE_ENTER){
	    				try{
	    					CalculateValues();
	    					return true;
	    				}catch (Exception e){
	    					return true;
	    				}
	    			}
	    			return false;
	    		}
	    	});
			txtInvoiceDetailEach.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
				@Override
				public void onFocusChange(View arg0, boolean arg1) {
					CalculateValues();				
				}
			});
		}
		
		// A long press clears the price only when the field can be edited.
		txtInvoiceDetailEach.setOnLongClickListener(new OnLongClickListener() {			
			@Override
			public boolean onLongClick(View v) {
				if (txtInvoiceDetailEach.isEnabled()) txtInvoiceDetailEach.setText("");
				return true;
			}
		});
		
		// A view keeps a single focus listener, so this one replaces the one set in the editable
		// branch above. Both just recalculate.
		txtInvoiceDetailEach.setOnFocusChangeListener(new View.OnFocusChangeListener() {			
			@Override
			public void onFocusChange(View arg0, boolean arg1) {
				CalculateValues();				
			}
		});
		
		// Line total and tax are computed values and cannot be edited; white text keeps them
		// readable while disabled.
		txtInvoiceDetailLineTotal.setEnabled(false);
		txtInvoiceDetailLineTotal.setTextColor(Color.WHITE);
		
		// Turning tax on or off recomputes the tax amount and the line's ChargeTax flag.
		chkChargeTax.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				CalculateValues();				
			}
			
		});
		
		txtInvoiceDetailTaxAmt.setEnabled(false);
		txtInvoiceDetailTaxAmt.setTextColor(Color.WHITE);
		
		btnSaveAndNewInvoiceDetail.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				SaveAndNewClicked();
			}
		});
		
		btnSaveInvoiceDetail.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				SaveClicked();				
			}
		});
		
		btnCancelInvoiceDetail.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View arg0) {
				CancelClicked();
			}
		});
		
		// When an existing line is being edited, it is found by ID and marked as not new, so Save
		// will not add it to the list a second time.
		if (!"".equals(Common.SelectedInvoiceDetailID)){
			Boolean InvoiceDetailFound = false;
			for (InvoiceDetail detail : Common.CurrentInvoiceDetails){
				if (detail.InvoiceDetailID.equals(Common.SelectedInvoiceDetailID)){
					Common.CurrentInvoiceDetail = detail;
					Common.CurrentInvoiceDetail.isNew = false;
					InvoiceDetailFound = true;
					thisDetail = Common.CurrentInvoiceDetail;
					break;
				}
			}
			// If the ID is not found, the screen closes with RESULT_CANCELED. It returns before
			// the scan button is bound and before any fields are loaded.
			if (!InvoiceDetailFound){
				Common.showDialog("Unable To Load Invoice Detail", "Please Try Again", this);
				setResult(RESULT_CANCELED, new Intent());
				finish();
				return;
			}
		}else{
			// With no selected ID, a shared line that already has a product is kept. Otherwise a
			// new one is created.
			if ((Common.CurrentInvoiceDetail == null)
				|| (Common.CurrentInvoiceDetail.ProductID <=0))
			{
				CreateNewDetail();
			}
		}
		
		// The camera button turns scan mode on and then starts the external barcode scanner. Its
		// result arrives in onActivityResult.
		btnScan.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				SetScanMode(true);
				PerformScan();
			}
		});
		
		// Fills the fields from the line and puts focus on the quantity.
		LoadInvoiceDetail(true);
		
		// Putting focus on the scan field fires its focus listener, so the screen opens in scan
		// mode.
		if (Common.RM_StartInScanMode){
			txtScanResult.requestFocus();			
		}
	}
	
	/**
	 * Errors here are only logged, so a failure leaves the default title and colours in place.
	 */
	private void SetDisplay(){
		try{
			if (Common.CurrentInvoice.IsDeliveryOrder){
				lblInvoiceDetails.setText("Order Detail:");
				setTitle("RouteMobile - Delivery Order Detail");
				getWindow().getDecorView().setBackgroundColor(Common.DeliveryOrderScreenColor);
			}else{
				lblInvoiceDetails.setText("Invoice Detail:");
				setTitle("RouteMobile - Invoice Detail:");
				getWindow().getDecorView().setBackgroundColor(Color.BLACK);
			}
		}catch(Exception e){
			ErrorLog.LogError(e, "InvoiceDetailView: SetDisplay", Common.Debugging);
		}
	}
	
	/**
	 * Turning scan mode on hides both save buttons and renames Cancel to Done; CancelClicked saves
	 * and closes while in scan mode. It also sets IsSaveAndNewInvoiceDetail. Turning it off
	 * restores the buttons, the label and the black background.
	 */
	public void SetScanMode(boolean OnSetings){		
		if (OnSetings){
			ScanMode = true;
			Common.IsSaveAndNewInvoiceDetail = true;
			invoiceDetailLinearLayout.setBackgroundColor(Color.YELLOW);
			btnSaveInvoiceDetail.setVisibility(View.INVISIBLE);
			btnSaveAndNewInvoiceDetail.setVisibility(View.INVISIBLE);
			btnCancelInvoiceDetail.setText("Done");
			txtScanResult.requestFocus();
		}else{
			ScanMode = false;
			Common.IsSaveAndNewInvoiceDetail = false;
			invoiceDetailLinearLayout.setBackgroundColor(Color.BLACK);
			btnSaveInvoiceDetail.setVisibility(View.VISIBLE);
			btnSaveAndNewInvoiceDetail.setVisibility(View.VISIBLE);
			btnCancelInvoiceDetail.setText("Cancel");
		}
	}
	
	/**
	 * Fills the line from a chosen product. Depending on the display mode, Display holds either
	 * the stock number or the description, and ExtraData "Extra" holds the other one. Clearing
	 * PriceManuallyEntered makes the next calculation look up this product's price.
	 */
	public void ProductSelected(ItemDisplay thisSelected){
		PriceManuallyEntered = false;
		thisDetail.ProductID = thisSelected.ID;
		thisDetail.Product = thisSelected.ExtraData.get("Product");
		if ("StockNo".equals(Common.SelectedProductDisplay)){
			thisDetail.StockNo = thisSelected.Display;
			thisDetail.ProductDesc = thisSelected.ExtraData.get("Extra"); 
		}
		if ("Description".equals(Common.SelectedProductDisplay)){
			thisDetail.ProductDesc = thisSelected.Display;
			thisDetail.StockNo = thisSelected.ExtraData.get("Extra");
		}
		thisDetail.BarCode = thisSelected.ExtraData.get("BarCode");
		String Tax = thisSelected.ExtraData.get("TaxType");
		
		// If the shown customer differs from the invoice's customer, the user is warned and the
		// error is logged. The invoice's customer is then selected again, with LockedOn cleared
		// during the call and set afterwards. The product is still applied to the line.
		if (Common.CurrentCustomer.CustomerID != Common.CurrentInvoiceCustomerID){
			Common.showDialog("A problem has been detected with the Currently Selected Customer.\n\nPlease cancel this invoice and start over.", "Selected Customer Error",thisContext);
			ErrorLog.LogError("Invoice Detail Has Invalid Selected Customer In ProductSelectedMethod", "Invalid Selected Customer", Common.Debugging);
			Common.CurrentCustomer.LockedOn = false;
			Common.RMV.MainForm.SetNextCustomer(Common.CurrentInvoiceCustomerID);
			Common.CurrentCustomer.LockedOn = true;
		}
		
		if (Common.AlwaysChargeTax){
			chkChargeTax.setEnabled(false);
			chkChargeTax.setChecked(true);
		}else{						
			chkChargeTax.setEnabled(true);
			
			// Tax default: a product tax type starting with "NON" (e.g. "Nontaxable") turns tax
			// off. Otherwise a customer TaxEntityID starting with "exempt" in any case (e.g.
			// "EXEMPT-12") turns it off, and any other ID, including one shorter than six
			// characters, turns it on. A real change of the checkbox also fires its listener and
			// recalculates.
			String taxType = "";
			if (Tax != null && Tax.length() >= 3 ) taxType = Tax.substring(0,3).toUpperCase();
			if ("NON".equals(taxType)){
				chkChargeTax.setChecked(false);
			}else{
				if (Common.CurrentCustomer.TaxEntityID.length() >= 6){
					if ("exempt".equals(Common.CurrentCustomer.TaxEntityID.substring(0, 6).toLowerCase())) 
						chkChargeTax.setChecked(false);
					else chkChargeTax.setChecked(true);
				}else{
					chkChargeTax.setChecked(true);
				}
			}
		}
		
		if (Common.DisableChargeTaxCheckBox) chkChargeTax.setEnabled(false);
		
		// Lots must be loaded before calculating. LoadLotNumbers may set LotID, and
		// CalculateValues rejects a line whose visible lot field is still empty.
		LoadLotNumbers();
		
		CalculateValues();
		
		Common.HideKeyboard(invoiceDetailLinearLayout);
	}
	
	private void PerformScan(){
		IntentIntegrator integrator = new IntentIntegrator(this);
		integrator.initiateScan();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// parseActivityResult gives null for results that did not come from the scanner, and
		// getContents gives null when the scan was cancelled.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
		if (scanResult != null) {
			String scanned = scanResult.getContents();
			if (scanned == null) return;
            
            int productID = 0;
			String stockNo = "";
			String productDesc = "";
			SQLiteDatabase db = Common.dbh.getReadableDatabase();

			try{
				boolean FoundProduct = false;
								
				Cursor c;
				// Looks the barcode up in the Inventory table. If several products share it, the
				// last row read wins.
				c = db.rawQuery("Select ProductID, StockNo, ProductDesc from Inventory where Barcode=?", new String[] { String.valueOf(scanned) });

				while (c.moveToNext()) {
					productID = c.getInt(0);
					stockNo = c.getString(1);
					productDesc = c.getString(2);
					FoundProduct = true;
				}
				c.close();
				// When no product matches, a dialog is shown and the line is left unchanged.
				if (FoundProduct) AssignScanResult(productID, stockNo, productDesc);
				else Common.showDialog("Barcode Not Found In Products", "Barcode Not Found", this.thisContext);
			} catch (Exception ex) {
				ErrorLog.LogError(ex, "InvoiceDetailView: OnActivityResult - Scan Not Cancelled", true);
			} finally {
				if (db != null)
					if (db.isOpen())
						db.close();
			}
		}
	}
	
	/**
	 * Sets the line from a camera scan. The quantity comes from the field, or becomes 1 if the
	 * field cannot be parsed. Only ProductID and the field for the current display mode are set
	 * here.
	 */
	private void AssignScanResult(int productID, String StockNumber, String Description){
		double quantity = 0;
		try {
			quantity = Double.parseDouble(txtInvoiceDetailQuantity.getText().toString());
		} catch (Exception EX) {
			quantity = 1;				
			txtInvoiceDetailQuantity.setText("1");
		} finally {
			thisDetail.Quantity = quantity;
		}
		
		thisDetail.ProductID = productID;

		if ("StockNo".equals(Common.SelectedProductDisplay)) {
			thisDetail.StockNo = StockNumber;
			ddlInvoiceDetailProduct.setText(StockNumber);
		} else{
			thisDetail.ProductDesc = Description;
			ddlInvoiceDetailProduct.setText(Description);
		}
		
		// Unlike ProductSelected, the tax default here depends only on the customer's TaxEntityID,
		// with the same "exempt" prefix rule.
		if (Common.AlwaysChargeTax){
				chkChargeTax.setEnabled(false);
				chkChargeTax.setChecked(true);
		}else{
				chkChargeTax.setEnabled(true);
				if (Common.CurrentCustomer.TaxEntityID.length() >= 6){
					if ("exempt".equals(Common.CurrentCustomer.TaxEntityID.substring(0, 6).toLowerCase())) 
						chkChargeTax.setChecked(false);
					else chkChargeTax.setChecked(true);
				}else{
					chkChargeTax.setChecked(true);
				}
		}
		
		LoadLotNumbers();
		CalculateValues();

		// Toggles the soft keyboard once the scanned product is on screen.
		InputMethodManager imm = (InputMethodManager) 
				getSystemService(Context.INPUT_METHOD_SERVICE); 
		imm.toggleSoftInputFromWindow(
				invoiceDetailLinearLayout.getApplicationWindowToken(), 
				InputMethodManager.SHOW_IMPLICIT | InputMethodManager.SHOW_FORCED, 0); 
	}
	
	private void CreateNewDetail(){
		thisDetail = null;
		
		InvoiceDetail detail = new InvoiceDetail();
		detail.InvoiceNo = Common.CurrentInvoice.InvoiceNo;
    	detail.ProductID = 0;
    	detail.Quantity = 0;
    	detail.QuantityForPricing = 0;
    	detail.TaxAmt = 0;
    	detail.Each = 0;
    	detail.LineTotal = 0;    	
    	// SelectedDriverID must hold an integer, or parseInt throws.
    	detail.LastModifiedByID = Integer.parseInt(Common.SelectedDriverID);
   		detail.LastModifiedDate = new Date();
   		String idNumber = String.valueOf(Common.CurrentInvoice.LastInvoiceDetailID+1);
   		while (idNumber.length() < 2) idNumber = "0" + idNumber;
   		detail.InvoiceDetailID = Common.CurrentInvoice.InvoiceNo + "-" + idNumber;
   		detail.RouteUpdate = 1;
   		detail.DeviceLogID = Common.CurrentDeviceLogID;
    	detail.LotID = 0;
    	detail.ChargeTax = 0;
    	detail.Credit = 0;    	
    	detail.SaleTypeID = 1;
    	detail.SaleType = Common.GetSaleTypeName(1);
    	// Resets the spinner to its first entry to match sale type 1.
    	ddlInvoiceDetailSaleType.setSelection(0, true);
    	detail.StockNo = "";
    	detail.ProductDesc = "";
    	detail.LotNo = "";
    	detail.isNew = true;
    	thisDetail = detail;
    	
    	// Lines on a delivery order carry the order's HotShotID, with detail ID 0.
    	if (Common.CurrentInvoice.IsDeliveryOrder){
    		detail.HotShotID = Common.CurrentInvoice.HotShotID;
    		detail.HotShotDetailID = 0;
    	}
    	
    	Common.CurrentInvoiceDetail = thisDetail;
	}
	
	/**
	 * Copies the line into the fields without recalculating. A quantity of 0 shows as an empty
	 * field, and a line with no product shows no product text.
	 */
	private void LoadInvoiceDetail(boolean SetFocusToQuantity){
		if (thisDetail.Quantity == 0) txtInvoiceDetailQuantity.setText("");
		else txtInvoiceDetailQuantity.setText(String.valueOf(thisDetail.Quantity));
		if (thisDetail.ProductID > 0) ddlInvoiceDetailProduct.setText(thisDetail.Product);
		else ddlInvoiceDetailProduct.setText("");
		if (thisDetail.LotID > 0) ddlInvoiceDetailLotNo.setText(thisDetail.LotNo);
		else ddlInvoiceDetailLotNo.setText("");
		// Finds the spinner position by comparing sale type names, ignoring case. If no name
		// matches, the spinner keeps its current position.
		if (thisDetail.SaleTypeID > 0){
			int itemCtr = 0;
			for (ItemDisplay item : Common.SaleTypeDisplay){
				if (item.Display.toLowerCase().equals(Common.CurrentInvoiceDetail.SaleType.toLowerCase())){
					thisDetail.SaleTypeID = item.ID;
					thisDetail.SaleType = item.Display;
					ddlInvoiceDetailSaleType.setSelection(itemCtr, true);
					break;
				}
				itemCtr++;
			}
		}else{
			thisDetail.SaleTypeID = 1;
			thisDetail.SaleType = Common.GetSaleTypeName(1);
			ddlInvoiceDetailSaleType.setSelection(0, true);
		}		
		
		txtInvoiceDetailEach.setText(nf.format(thisDetail.Each));
		txtInvoiceDetailLineTotal.setText(nf.format(thisDetail.LineTotal));
		txtInvoiceDetailTaxAmt.setText(nf4.format(thisDetail.TaxAmt));
		// Setting the checkbox fires its listener when the state changes, which recalculates the
		// line.
		if (thisDetail.ChargeTax == 1) chkChargeTax.setChecked(true);
		else chkChargeTax.setChecked(false);
		
		if (SetFocusToQuantity) txtInvoiceDetailQuantity.requestFocus();
	}
	
	/**
	 * The flag is set before Save, so if the oversell dialog appears, its Yes button knows to
	 * start another line.
	 */
	private void SaveAndNewClicked(){
		Common.IsSaveAndNewInvoiceDetail = true;
		if (Save()){
			CreateNewDetail();
			LoadInvoiceDetail(true);
			// Posting the focus and keyboard request runs it after the fields are refreshed, not
			// inside the click handler.
			txtInvoiceDetailQuantity.post(new Runnable() {
			    @Override
			    public void run() {
			    	txtInvoiceDetailQuantity.requestFocusFromTouch();
					Common.ShowKeyboard(txtInvoiceDetailQuantity);
			    }
			});			
		}
	}
	
	/**
	 * RESULT_FIRST_USER tells the calling screen that a line was saved. Closing waits for Save to
	 * succeed, or for the oversell dialog's Yes.
	 */
	private void SaveClicked(){
		Common.IsSaveAndNewInvoiceDetail = false;
		if (Save()){
			setResult(RESULT_FIRST_USER, new Intent());
			finish();
		}
	}
	
	/**
	 * Returns false without saving when CalculateValues rejects the line. That happens when there
	 * is no product, or when a visible, enabled lot field is empty and no lot ID is set.
	 */
	private boolean Save(){
		if (!CalculateValues()){
			Common.showDialog("Invalid Entry", "Invalid Entry", this);
			return false;
		}
		
		// Delivery and maintenance orders skip the stock check, as does a disabled
		// RM_WarnIfOversold. Any non-empty message from CheckInventory means the line oversells.
		boolean freezeInventoryFlag = false;
		if (Common.CurrentInvoice.IsDeliveryOrder || Common.CurrentInvoice.IsMaintenanceOrder) freezeInventoryFlag = true;
		
		String checkMessage = "";
		if (!freezeInventoryFlag && Common.RM_WarnIfOversold){
			checkMessage = Common.CheckInventory(thisDetail);
		}
		// Outside scan mode an oversell shows the dialog and returns false. Its Yes button then
		// finishes the save. In scan mode the warning is ignored.
		if (!"".equals(checkMessage) && !ScanMode){	
			show2ButtonDialogOversold(checkMessage,"Overselling Inventory","Yes, i want to sell more than i have", "No, I will change this entry",this);
			return false;
		}
		
		// A new line is added once. Clearing isNew stops later saves of the same object from
		// adding it again.
		if (thisDetail.isNew){
			Common.CurrentInvoice.LastInvoiceDetailID++;
			thisDetail.isNew = false;
			Common.CurrentInvoiceDetails.add(thisDetail);
		}
		
		Common.CurrentInvoice.PaymentTypeManuallySelected = false;
		
		return true;
	}
	
	/**
	 * Yes repeats the add step from Save and then either starts a new line or closes with
	 * RESULT_FIRST_USER. No does nothing, so the user stays on the line to change it.
	 */
	DialogInterface.OnClickListener show2ButtonDialogOversoldResult = new DialogInterface.OnClickListener() {
	    public void onClick(DialogInterface dialog, int which) {	    	
	        if (which == AlertDialog.BUTTON_POSITIVE) {	        	            
	        	if (thisDetail.isNew){
					Common.CurrentInvoice.LastInvoiceDetailID++;
					thisDetail.isNew = false;
					Common.CurrentInvoiceDetails.add(thisDetail);
				}
	        	
	        	if (Common.IsSaveAndNewInvoiceDetail){
					CreateNewDetail();
					LoadInvoiceDetail(true);
					// The focus and keyboard request waits one second so it runs after the dialog
					// has closed.
					txtInvoiceDetailQuantity.postDelayed(new Runnable() {
					    @Override
					    public void run() {
					    	txtInvoiceDetailQuantity.requestFocusFromTouch();
							Common.ShowKeyboard(txtInvoiceDetailQuantity);
					    }
					},1000);
				}else{
					Intent Result = new Intent();
					InvoiceDetailView.this.setResult(RESULT_FIRST_USER, Result);
					finish();
				}	        	
	        	
	        }
	    }
	};
	
	/**
	 * The dialog cannot be cancelled, so the user has to pick one of the two buttons.
	 */
	public void show2ButtonDialogOversold(String message, String title, String Button1Text, String Button2Text, Context c) {
		AlertDialog.Builder builder = new AlertDialog.Builder(c);
	    builder.setMessage(message);
	    builder.setTitle(title);
	    builder.setPositiveButton(Button1Text, show2ButtonDialogOversoldResult);
	    builder.setNegativeButton(Button2Text, show2ButtonDialogOversoldResult);
	    builder.setCancelable(false);
	    AlertDialog dialog = builder.create();
	    dialog.show();
	}

	/**
	 * In scan mode the Done button saves and closes. Otherwise the screen closes without saving:
	 * RESULT_OK if the invoice has no lines, RESULT_CANCELED if it has some. An unsaved new line
	 * is not added.
	 */
	private void CancelClicked(){
		if (ScanMode){
			SaveClicked();
		}else{			
			if (Common.CurrentInvoiceDetails.isEmpty()){
				setResult(RESULT_OK, new Intent());
				finish();
			}else{
				setResult(RESULT_CANCELED, new Intent());
				finish();
			}
		}
	}
	
	/**
	 * Builds Common.LotsDisplay from the lots for this product and the shared lots with ProductID
	 * 0. They are sorted by lot number, ignoring case, ascending or descending as set. It then
	 * shows or hides the lot picker and preselects a lot. Errors are logged, and the line keeps
	 * its previous lot.
	 */
	private void LoadLotNumbers(){
		SQLiteDatabase db = null;
    	try{
    		db = Common.dbh.getReadableDatabase();
    		String sortMode = " ASC";
    		if (Common.SortLotsDescending) sortMode = " DESC";
    		Cursor c = db.rawQuery("Select LotID as _id, LotNo as Display from Lots where ProductID=0 or ProductID=" + thisDetail.ProductID + " Order By LotNo COLLATE NOCASE" + sortMode, null);
    		
    		Common.LotsDisplay = new ArrayList<ItemDisplay>();
    		String DefaultValue = "";
    		int DefaultLotID = 0;		
    		boolean HasDefaultLot = false;
    		
    		while (c.moveToNext()){
    			ItemDisplay newItem = new ItemDisplay(c.getInt(0), c.getString(1));
    			Common.LotsDisplay.add(newItem);
    			// HasDefaultLot records a lot with ID 0. A lot named "0" is remembered as the
    			// fallback default.
    			if (newItem.ID == 0) HasDefaultLot = true;
    			if ("0".equals(newItem.Display)){
    				DefaultValue = newItem.Display;
    				DefaultLotID = newItem.ID;
    			}
    		}
    		
    		c.close();
    		
  
    		// The picker is shown only when lots exist, the invoice is not a delivery order, and
    		// there is more than a single "no lot" entry (ID 0 or named "0").
    		if (!Common.LotsDisplay.isEmpty() && !Common.CurrentInvoice.IsDeliveryOrder){    			
    			if ((Common.LotsDisplay.size() == 1) && ((Common.LotsDisplay.get(0).ID == 0) || "0".equals(Common.LotsDisplay.get(0).Display.trim()))){
    				ddlInvoiceDetailLotNo.setEnabled(false);
    				ddlInvoiceDetailLotNo.setText("");
    				lblInvoiceDetailLotNo.setVisibility(View.INVISIBLE);
    				ddlInvoiceDetailLotNo.setVisibility(View.INVISIBLE);
    			}else{
    				ddlInvoiceDetailLotNo.setEnabled(true);
    				lblInvoiceDetailLotNo.setVisibility(View.VISIBLE);
    				ddlInvoiceDetailLotNo.setVisibility(View.VISIBLE);
    			}
    			    			
    		}else{
    			ddlInvoiceDetailLotNo.setEnabled(false);
    			ddlInvoiceDetailLotNo.setText("");
    			lblInvoiceDetailLotNo.setVisibility(View.INVISIBLE);
    			ddlInvoiceDetailLotNo.setVisibility(View.INVISIBLE);
    		}
    		
    		if (!db.isOpen()) db = Common.dbh.getReadableDatabase();
    		
    		// Reads the product's current truck inventory lot. If several rows are current, the
    		// last one read wins.
    		c = db.rawQuery("SELECT l.LotNo, l.LotID FROM TruckInventory t left outer join Lots l on t.LotID=l.lotID where t.Current=1 and t.ProductID=" + thisDetail.ProductID, null);
    		String CurrentLotNo = "";
    		int CurrentLotID = 0;
    		while (c.moveToNext()){
    			CurrentLotNo = c.getString(0);
    			CurrentLotID = c.getInt(1);
    		}
    		c.close();
    		db.close();
    		
    		ddlInvoiceDetailLotNo.setSuggestionSource(Common.LotsDisplay, "Display",(int)(220 * Common.getDensity()), 0);
    		// Picking a lot stores its ID and number on the line and recalculates.
    		ddlInvoiceDetailLotNo._text.setOnItemClickListener(new OnItemClickListener(){
        		@Override
        		public void onItemClick(
        			@SuppressWarnings("rawtypes") AdapterView arg0, View arg1, int arg2, long arg3) {

                    ItemDisplay thisSelected = (ItemDisplay)arg0.getItemAtPosition(arg2);
                    
                    thisDetail.LotID = thisSelected.ID;
        			thisDetail.LotNo = thisSelected.Display;
        			CalculateValues();
        			Common.HideKeyboard(invoiceDetailLinearLayout);
        		}
        	});
    		
    		// Precedence: the truck's current lot comes first. Next, a lot with ID 0 gives "0"
    		// with ID 0. Last, a lot named "0" with a non-zero ID. For example, with no truck row
    		// and only lot {0, "0"}, the line gets LotNo "0" and LotID 0.
    		if ("".equals(CurrentLotNo) && HasDefaultLot) CurrentLotNo = "0"; //Must Sell Product From No Lot
    		
    		if ("".equals(CurrentLotNo) && DefaultLotID > 0){
    			CurrentLotNo = DefaultValue;
    			CurrentLotID = DefaultLotID;
    		}
    		
    		// The line's lot is changed only when one was found. Otherwise it keeps whatever lot
    		// it had.
    		if (!"".equals(CurrentLotNo)){
    			ddlInvoiceDetailLotNo.setText(CurrentLotNo);
    			thisDetail.LotID = CurrentLotID;
    			thisDetail.LotNo = CurrentLotNo;
    		}
    		
    	}catch (Exception e){
    		ErrorLog.LogError(e, "InvoiceDetailView: LoadLotNumbers", true);
    	}
	}
	
	/**
	 * Rebuilds the line from the fields and returns false, before changing the line, when it is
	 * not complete. An empty or unparseable quantity becomes 1. With RM_RemoveDecimalFromQuantity
	 * set, "2.7" is cut to 2. The quantity is written back from a double, so a typed "3" is shown
	 * again as "3.0".
	 */
	private boolean CalculateValues(){
		double quantity = 1;
		double each =  0;
		
		try{
			if (Common.RM_RemoveDecimalFromQuantity){
				int quantityInt = (int)Double.parseDouble(txtInvoiceDetailQuantity.getText().toString());
				txtInvoiceDetailQuantity.setText(String.valueOf(quantityInt));
			}
			quantity = Double.parseDouble(txtInvoiceDetailQuantity.getText().toString());
		}catch(Exception e){
			quantity = 1;
		}
		
		if (thisDetail.ProductID == 0){
			return false;
		}
		// A lot is required only while the lot field is enabled, visible and empty and no lot ID
		// is set.
		if (thisDetail.LotID == 0
			&& ddlInvoiceDetailLotNo.isEnabled()
			&& ddlInvoiceDetailLotNo.getVisibility() == View.VISIBLE
			&& "".equals(ddlInvoiceDetailLotNo.getText().toString())){
			return false;
		}
		if (thisDetail.SaleTypeID == 0){
			thisDetail.SaleTypeID = 1;
		}
		
		// Price order: a locked price is kept, and an existing line on a pre-order keeps its
		// price. If price changes are not allowed, the customer's price is looked up. Otherwise a
		// typed price is used. A zero or unparseable typed price falls back to the lookup.
		if (thisDetail.LockPricing){
			each = thisDetail.Each;
		}else{
			if ((Common.CurrentInvoice.PreOrder == 1) && !thisDetail.isNew){
				each = thisDetail.Each;
			}else{
				if (!Common.AllowPriceChanges && !IsNewCustomer){
					each = Common.GetEachPriceByProductIDAndCustomerID(quantity,thisDetail.ProductID, Common.CurrentInvoice.CustomerID, thisDetail.SaleTypeID);
				}else{
					try{
						if (!PriceManuallyEntered) 
							each = Common.GetEachPriceByProductIDAndCustomerID(quantity,thisDetail.ProductID, Common.CurrentInvoice.CustomerID, thisDetail.SaleTypeID);
						else{				
							// Only "$" and "," are removed from the text before it is parsed.
							each = Double.parseDouble(txtInvoiceDetailEach.getText().toString().replace("$", "").replace(",", ""));
							if (each == 0)
								each = Common.GetEachPriceByProductIDAndCustomerID(quantity,thisDetail.ProductID, Common.CurrentInvoice.CustomerID, thisDetail.SaleTypeID);
						}
					}catch(Exception e){
						each = Common.GetEachPriceByProductIDAndCustomerID(quantity,thisDetail.ProductID, Common.CurrentInvoice.CustomerID, thisDetail.SaleTypeID);
					}
				}
			}
		}
		
		// Force the signs of quantity and price according to the sale type
		switch (thisDetail.SaleTypeID){
			// Sale type 1 makes both quantity and price positive. Type 2 keeps the quantity
			// positive and sets the price to 0. Type 3 makes the price negative. Type 4 makes the
			// quantity negative: quantity 3 at 2.50 becomes -3 × 2.50 = -7.50. Any other type
			// keeps the values as entered.
			case 1:
    			if (quantity < 0) quantity  = quantity * -1;
    			if (each < 0) each = each * -1;
    			break;
    		case 2:
    			if (quantity < 0) quantity  = quantity * -1;
    			each = 0;
    			break;
    		case 3:
    			//QUANTITY MUST BE A POSITIVE VALUE
    			if (quantity < 0) quantity  = quantity * -1;
    			//EACH MUST BE A NEGATIVE VALUE
    			if (each > 0) each = each * -1;    			
    			break;
    		case 4:
    			//EACH MUST BE A POSITIVE VALUE
    			if (each < 0) each  = each * -1;
    			//QUANTITY MUST BE A NEGATIVE VALUE
    			if (quantity > 0) quantity = quantity * -1;    			
    			break;
		}		
    
		thisDetail.Quantity = quantity;
		txtInvoiceDetailQuantity.setText(String.valueOf(thisDetail.Quantity));
		thisDetail.Each = each;		
		txtInvoiceDetailEach.setText(nf.format(thisDetail.Each));
		// The line total is the signed quantity times the signed price.
		thisDetail.LineTotal = thisDetail.Quantity * thisDetail.Each;		
		txtInvoiceDetailLineTotal.setText(nf.format(thisDetail.LineTotal));
		
		double taxAmt = 0;
		// Tax is computed when the box is checked or tax is always charged. ChargeTax records 1 in
		// that case and 0 otherwise, with a tax amount of 0.
		if (chkChargeTax.isChecked() || Common.AlwaysChargeTax){
			taxAmt = Common.GetTaxAmount(thisDetail.ProductID, thisDetail.Quantity, thisDetail.Each, chkChargeTax.isChecked());
			thisDetail.ChargeTax = 1;
		}else{
			thisDetail.ChargeTax = 0;
		}
		
		thisDetail.TaxAmt = taxAmt;
		txtInvoiceDetailTaxAmt.setText(nf4.format(thisDetail.TaxAmt));
		
		// Shows what the chosen sale type means. Any type other than 1 to 4 leaves the previous
		// text.
		switch (thisDetail.SaleTypeID){
			case 1:
    			lblTypeOfSaleDescription.setText(Common.GetSaleTypeName(1) + " : Product left.\nCustomer pays on site or is billed.");
    			break;
    		case 2:
    			lblTypeOfSaleDescription.setText(Common.GetSaleTypeName(2) + " : Product left.\nCustomer is not charged.");
    			break;
    		case 3:
    			lblTypeOfSaleDescription.setText(Common.GetSaleTypeName(3) + " : No product picked up.\nCustomer refunded or credit issued.");
    			break;
    		case 4:
    			lblTypeOfSaleDescription.setText(Common.GetSaleTypeName(4) + " : Product picked up.\nCustomer refunded or credit issued.");
    			break;
		}		
		return true;
	}
		
	/**
	 * The back key does nothing, so the screen can only be left through Save, Done or Cancel.
	 */
	@Override
	public void onBackPressed() {
		//NO ACTION
	}

	
	/**
	 * Two menu entries switch the product display mode. onOptionsItemSelected tells them apart by
	 * title.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {	
		menu.addSubMenu("Display By StockNo");
		menu.addSubMenu("Display By Description");		
		Common.AssignMenuSize(menu);
		return true;
	} 
	    
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    	default:
	            String item_Selected = item.getTitle().toString();	            
	            // After the display mode changes, LoadControls binds the product suggestions again
	            // with the other list.
	            if ("Display By StockNo".equals(item_Selected)) Common.SelectedProductDisplay = "StockNo";
	    		if ("Display By Description".equals(item_Selected)) Common.SelectedProductDisplay = "Description";	    		
	    		LoadControls();
		}
    	// Every menu choice is reported as handled.
    	return true;
	}

}
