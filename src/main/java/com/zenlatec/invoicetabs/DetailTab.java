/*
 * Shows the lines of the invoice held in Common.CurrentInvoiceDetails as a list and lets the user
 * change them. Each time the activity starts, LoadControls binds the widgets and builds the list.
 * One second later LoadLowProducts queries the local SQLite database for lines the truck stock
 * cannot cover, and ApplyInventoryColors paints those rows red. Picking a row stores its id in
 * Common.SelectedInvoiceDetailID, which the Edit, Delete, quantity and coloring code all read.
 * Pressing Enter in the quantity field reprices, retaxes and reloads the selected line, while New
 * and Edit open the detail screen for a result.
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
import android.os.Handler;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.InvoiceDetail;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Most state lives in Common and is read fresh on every load, so the fields here hold only
 * widgets, formatters and the low-stock list.
 */
public class DetailTab extends Activity {
	ListView lstDetails;
	Button btnDetailNew;
	Button btnDetailEdit;
	Button btnDetailDelete;
	EditText txtChangeQuantity;
	TextView lblDetail;
	TextView lblDetailCustomer;
	TextView detailLotNoHeader;
	LinearLayout detailLinearLayout;
	/**
	 * The activity itself, kept so listeners and dialogs created inside anonymous classes can pass
	 * it as their Context.
	 */
	Context thisContext;
	/**
	 * Currency formatter for the Each and Total cells, in Common.Locale.
	 */
	NumberFormat nf;
	/**
	 * Same currency format with at least four fraction digits, used only for TaxAmt; with a US
	 * locale 1.5 becomes $1.5000 here and $1.50 through nf.
	 */
	NumberFormat nf4;
    /**
     * Entries have the form "product-lot" and are compared with row text in ApplyInventoryColors;
     * it stays null until LoadLowProducts first runs, and until then coloring is skipped.
     */
    List<String> lowProduct;
	/**
	 * Set while an Enter press is applying a quantity change and cleared on focus change or a row pick. See the
	 * key and focus listeners.
	 */
	private boolean processingChange = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Stores this instance in the shared Common.RMV.Detail slot, and onDestroy sets that slot
		// back to null.
		Common.RMV.Detail = this;
		thisContext=this;
		
		// Common.ScreenSize picks the screen layout: 0 gives normal, 10 large and 20 xlarge, and
		// any other value falls back to normal. The widgets are looked up later, in onStart.
		switch(Common.ScreenSize){
			case 0:
	      		setContentView(R.layout.detail); 
	      		break;
	      	case 10:
	      		setContentView(R.layout.detail_large); 
	      		break;
	      	case 20:
	      		setContentView(R.layout.detail_xlarge); 
	      		break;
	      	default:
	      		setContentView(R.layout.detail);    
		}
		
	}
	
	/**
	 * The controls are rebuilt here rather than in onCreate, so each return to this screen,
	 * including after the detail activity closes, reloads the list from the current Common state.
	 */
	public void onStart(){
		super.onStart(); 
		LoadControls();
		
		//Load Inventory colors after delay. 
		Runnable r = new Runnable(){
			 public void run() {
				 LoadLowProducts();
		     }
		};
		// ApplyInventoryColors returns early while the list has no child views, so the low-stock
		// pass is posted 1000 ms later on this thread's handler, when rows have been laid out.
		Handler h = new Handler();
		h.postDelayed(r, 1000);
	}
	
	public void onDestroy(){
		Common.RMV.Detail = null;
		super.onDestroy();
	}
	
	public void LoadControls(){
		nf = NumberFormat.getCurrencyInstance(Common.Locale);
		nf4 = NumberFormat.getCurrencyInstance(Common.Locale);
		nf4.setMinimumFractionDigits(4);
				
		detailLinearLayout = (LinearLayout) findViewById(R.id.detailLinearLayout);
		lblDetail = (TextView) findViewById(R.id.lblDetail);
		lblDetailCustomer = (TextView) findViewById(R.id.lblDetailCustomer);
		// Common.CurrentCustomer and its CompanyName must be non-null here, since String.concat
		// throws on a null argument.
		lblDetailCustomer.setText("Customer: ".concat(Common.CurrentCustomer.CompanyName));
		// A long press on the customer label opens the activity's options menu. Returning false
		// leaves the long click unconsumed.
		lblDetailCustomer.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
               runOnUiThread(new Runnable() {
               	   public void run() {
            		   openOptionsMenu();
               	   }
               });
               return false;
            }
		});

		
		btnDetailNew = (Button) findViewById(R.id.btnDetailNew);
		btnDetailNew.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				NewDetailClicked();
			}
		});
		
		btnDetailEdit =  (Button) findViewById(R.id.btnDetailEdit);
		btnDetailEdit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				EditDetailClicked();
			}
		});
		
		btnDetailDelete =  (Button) findViewById(R.id.btnDetailDelete);
		btnDetailDelete.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				DeleteDetailClicked();
			}
		});
		
		txtChangeQuantity = (EditText) findViewById(R.id.txtChangeQuantity);
		// Digits and a decimal point only, with no sign flag; credit lines get their minus sign in
		// QuantityUpdated instead.
		txtChangeQuantity.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		txtChangeQuantity.setEnabled(Common.IsCurrentInvoiceEditable);
		if(Common.IsCurrentInvoiceEditable==false){
			txtChangeQuantity.setTextColor(Color.WHITE);
		}

		
		txtChangeQuantity.setOnKeyListener(new View.OnKeyListener() {
            public boolean onKey(View v, int keyCode, KeyEvent event) {
            	// onKey fires for both the down and the up event of Enter, and the action is not
            	// checked. The down event applies the change and sets processingChange, so the up
            	// event returns false and does not apply it a second time. Exceptions from the
            	// update or the warning are swallowed, and processingChange then stays set until
            	// the focus changes or a row is picked.
            	if ((keyCode == KeyEvent.KEYCODE_ENTER)) {
            		 //Guard against handling the same change twice
            		 if(!processingChange){
            			 try{
                 			processingChange = true;
                    		QuantityUpdated();
                    		Common.IssueInventoryWarningIfNeeded(thisContext);
                    	}catch(Exception e){

                    	
                    	}
                    	return true;

                	}else{
                		return false;
            		
            		}
                }
            	return false;
            	

            }
		});
		
		// A long press empties the field. Returning true consumes the press, so the default
		// text-selection handling does not run.
		txtChangeQuantity.setOnLongClickListener(new View.OnLongClickListener() {
			
			@Override
			public boolean onLongClick(View v) {
				txtChangeQuantity.setText("");
				return true;
			}
		});
		
		txtChangeQuantity.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				// Gaining or losing focus, or picking a row, clears processingChange. Until it
				// is cleared, another Enter in the same field does not apply a new quantity.
				processingChange=false;
			}
		});
		
		lstDetails = (ListView) findViewById(R.id.lstDetails);
		// The position is handed on so GridSelectionMade can read that row's data map back from
		// the adapter.
		lstDetails.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	    	public void onItemClick(AdapterView<?> grid, View view, int position, long id) {
	    		GridSelectionMade(grid, view, position, id);
	    	}
	    });
	    
		// The list reuses row views as it scrolls, so colors set on a view can end up on another
		// row. Re-applying the selection highlight and the low-stock colors on every scroll
		// callback keeps them with the right invoice lines.
		lstDetails.setOnScrollListener(new AbsListView.OnScrollListener(){

		    @Override
		    public void onScrollStateChanged(AbsListView view, int scrollState) {
		    }

		    @Override
		    public void onScroll(AbsListView view,int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		    	//Re-add colors
		    	Common.ApplyGridSelection(lstDetails, Common.SelectedInvoiceDetailID);
		    	ApplyInventoryColors();

		    }
		});
		
		// With lots hidden, the header's lot caption is blanked, and LoadInvoiceDetailsBoth
		// switches to the lot-less row layouts and column list.
		if(!Common.ShowLots){
			detailLotNoHeader = (TextView) findViewById(R.id.detailLotNoHeader);
			detailLotNoHeader.setText("");
		}
		
		// This must run after lstDetails and lblDetail are bound, because it sets the adapter and
		// the header label.
		LoadInvoiceDetails();
		
		  
		// Edit and Delete always start disabled, even if SelectedInvoiceDetailID still holds an id
		// from before; only GridSelectionMade enables them again.
		if(Common.IsCurrentInvoiceEditable==false){
			txtChangeQuantity.setVisibility(View.INVISIBLE);
		    btnDetailNew.setVisibility(View.INVISIBLE);
		    btnDetailEdit.setVisibility(View.INVISIBLE);
		    btnDetailDelete.setVisibility(View.INVISIBLE);
		}
		btnDetailNew.setEnabled(Common.IsCurrentInvoiceEditable);
		btnDetailEdit.setEnabled(false);
		btnDetailDelete.setEnabled(false);
		
		//Call NewDetail Fire Immediately
		if(Common.IsThisNewInvoiceFirstLoad){
			// The flag is cleared before the detail screen opens, so returning from it and
			// rerunning onStart does not open it again.
			Common.IsThisNewInvoiceFirstLoad = false;
			NewDetailClicked();
		}
		
		// SetDisplay runs last and overwrites the header text that LoadInvoiceDetails just set,
		// switching to order wording for delivery orders.
		SetDisplay();
		Common.HideKeyboard(detailLinearLayout);
	}
	

	/**
	 * Both branches treat an empty or null selection as no selection. Delivery orders get
	 * Common.DeliveryOrderScreenColor as background and other invoices get black.
	 */
	private void SetDisplay(){
		try{
			if(Common.CurrentInvoice.IsDeliveryOrder){
				if("".equals(Common.SelectedInvoiceDetailID) ||Common.SelectedInvoiceDetailID==null){
		   		     lblDetail.setText("Order Details: ");
		   		}else{
		   			lblDetail.setText("Selected Order Detail: " + Common.SelectedInvoiceDetailID );
		   		}
				setTitle("RouteMobile - Delivery Order Details");
				getWindow().getDecorView().setBackgroundColor(Common.DeliveryOrderScreenColor);	
			}else{
				if("".equals(Common.SelectedInvoiceDetailID) ||Common.SelectedInvoiceDetailID==null){
		   		     lblDetail.setText("Invoice Details: ");
		   		}else{
		   			lblDetail.setText("Selected Invoice Detail: " + Common.SelectedInvoiceDetailID );
		   		}
				setTitle("RouteMobile - Invoice Details");
				getWindow().getDecorView().setBackgroundColor(Color.BLACK);	
			}
			
		}catch(Exception ex){ErrorLog.LogError(ex, "DetailTab: SetDisplay", false);}
		
	}
	
	
	/**
	 * Delegates to the variant that decides on lots and price hiding at run time from
	 * Common.ShowLots and the customer's packing-slip flag.
	 */
	private void LoadInvoiceDetails(){
		LoadInvoiceDetailsBoth();
	}
	
	private void LoadInvoiceDetailsBoth(){ //Shows Lots when enabled and Hides Prices if Packing Slip Only. 
		try{
	           Common.RecalculateInvoiceTotals(false);
	           
	     	   String[] FIELDS;
	           int[] VIEW_IDS;
	           // FIELDS and VIEW_IDS are parallel arrays: SimpleAdapter puts each row map's value
	           // for FIELDS[k] into the view VIEW_IDS[k]. There are eight entries with lots and
	           // seven without, and both arrays must keep the same length and order.
	           if(Common.ShowLots){
	        	   FIELDS = new String[] {"InvoiceDetailID","Qty", "Product", "LotNo", "Each", "Total", "TaxAmt", "SaleType"};
	        	   VIEW_IDS = new int[] {R.id.invoiceDetailInvoiceDetailIDColumn,R.id.invoiceDetailQtyColumn, R.id.invoiceDetailProductColumn, R.id.invoicedetailLotNoColumn, R.id.invoiceDetailEachColumn, R.id.invoiceDetailTotalColumn, R.id.invoiceDetailTaxAmtColumn,R.id.invoiceDetailSaleTypeColumn};
	           }else{
	        	   FIELDS = new String[] { "InvoiceDetailID","Qty", "Product", "Each", "Total", "TaxAmt", "SaleType"};
	        	   VIEW_IDS = new int[] {R.id.invoiceDetailInvoiceDetailIDColumn,R.id.invoiceDetailQtyColumn, R.id.invoiceDetailProductColumn, R.id.invoiceDetailEachColumn, R.id.invoiceDetailTotalColumn, R.id.invoiceDetailTaxAmtColumn,R.id.invoiceDetailSaleTypeColumn};
	           }
	           
	           
	           
	          List<Map<String,?>> dsItems = new ArrayList<Map<String,?>>();
	          for (InvoiceDetail iD : Common.CurrentInvoiceDetails) {
	            	
	            	// The display label is computed only while Product is null and is then stored
	            	// on the line, so later loads reuse it even if ProductsDisplay changes. For
	            	// example, with StockNo "A1" and ProductDesc "Cola", mode 3 gives "A1 / Cola",
	            	// mode 4 gives "Cola / A1", and modes 1, 2 or any other value give one part
	            	// alone.
	            	if(iD.Product == null){
	            		switch(Common.ProductsDisplay){
	            		case 1:
	            			iD.Product = iD.StockNo;
	            			break;
	            		case 2:
	            			iD.Product = iD.ProductDesc;
	            			break;
	            		case 3:
	            			// Modes 3 and 4 need both StockNo and ProductDesc to be non-null,
	            			// since concat throws; the outer catch would then log the error and
	            			// leave the list as it was.
	            			iD.Product = iD.StockNo.concat(" / ").concat(iD.ProductDesc);
	            			break;
	        			case 4:
	        				iD.Product = iD.ProductDesc.concat(" / ").concat(iD.StockNo);
	        				break;
	        			default:
	        				iD.Product = iD.StockNo;
	        				break;
	            		
	            		}
	            	}//End If
	            	
	            	Map<String, String> map = new HashMap<String, String>();
	            	
	            	// The Qty string stored here is what GridSelectionMade later reads back and
	            	// parses when the row is picked.
	            	String qty = Common.StripTrailingZeros(iD.Quantity);
		    		map.put("InvoiceDetailID", iD.InvoiceDetailID);
		    		map.put("Qty", qty);
		    		map.put("Product", iD.Product);
	            	if(Common.ShowLots){
	            		map.put("LotNo", iD.LotNo);
	            	}
	            	// For packing-slip-only customers the three price cells are blank, while
	            	// quantity, product, lot and sale type are still shown.
	            	if(Common.CurrentCustomer.MobilePackingSlipOnly){
		    			map.put("Each", "");
		    	    	map.put("Total", "");
		    	    	map.put("TaxAmt", "");
		    		}else{
		    			map.put("Each", nf.format(iD.Each));
		    			map.put("Total", nf.format(iD.LineTotal));
		    			map.put("TaxAmt", nf4.format(iD.TaxAmt));
		    		}
		    		map.put("SaleType", iD.SaleType);

		    		dsItems.add(map);
	            }
	           
	          // An invoice with no lines still gets one all-blank row. Picking it gives an empty
	          // InvoiceDetailID, which GridSelectionMade treats as no selection.
	          if(dsItems.isEmpty()){
	        	  Map<String, String> map = new HashMap<String, String>();
	        	  map.put("InvoiceDetailID", "");
	        	  map.put("Qty", "");
	        	  map.put("Product", "");
	        	  if(Common.ShowLots){ map.put("LotNo", "");}
	        	  map.put("Each", "");
	        	  map.put("Total", "");
	        	  map.put("TaxAmt", "");
	        	  map.put("SaleType", "");
	        	  dsItems.add(map);
	          }  
	           
	           // The row layout follows the same ShowLots choice as FIELDS, and Common.ScreenSize
	           // maps 0, 10 and 20 to normal, large and xlarge sizes, with normal as the default.
	           int rowToUse;
	           if(Common.ShowLots){
		           switch(Common.ScreenSize){ 
		              case 0:
		            	  rowToUse = R.layout.invoice_detail_grid_item;
		            	  break;
		              case 10:
		            	  rowToUse = R.layout.invoice_detail_grid_item_large;
		            	  
		            	  break;
		              case 20:
		            	  rowToUse = R.layout.invoice_detail_grid_item_xlarge;
		            	  
		            	  break;
		              default:
		            	  rowToUse = R.layout.invoice_detail_grid_item;
		            	  break;
		           }
	           }else{
	        	   switch(Common.ScreenSize){ 
		              case 0:
		            	  rowToUse = R.layout.invoice_detail_grid_item_nolots;
		            	  break;
		              case 10:
		            	  rowToUse = R.layout.invoice_detail_grid_item_large_nolots;
		            	  break;
		              case 20:
		            	  rowToUse = R.layout.invoice_detail_grid_item_xlarge_nolots;
		            	  break;
		              default:
		            	  rowToUse = R.layout.invoice_detail_grid_item_nolots;
		            	  break;
		          }
	           }
	           SimpleAdapter dailySchedule = new SimpleAdapter(this,dsItems ,rowToUse, FIELDS, VIEW_IDS);
	           lstDetails.setAdapter(dailySchedule);
			   
	           //Reset Selected Invoice Detail Header
	           if("".equals(Common.SelectedInvoiceDetailID)){
	     		  lblDetail.setText("Invoice Details:");
	           }else{
	        	  lblDetail.setText("Selected Invoice Detail: ".concat(Common.SelectedInvoiceDetailID));
	           }
	           
			} catch (Exception ex) {
				ErrorLog.LogError(ex, "DetailTab: LoadInvoiceDetails", true);
			}		
	}
	
	/**
	 * A fixed lot layout that shows lots regardless of Common.ShowLots. Its rows carry StockNo and
	 * Description keys rather than Product, and the blank row is built the same way as in the main
	 * loader.
	 */
	private void LoadInvoiceDetails1(){ //Shows Lots and Hides Prices if Packing Slip Only. 
		try{
	           Common.RecalculateInvoiceTotals(false);
	        
	           String[] FIELDS = new String[] {"InvoiceDetailID","Qty", "Product", "LotNo", "Each", "Total", "TaxAmt", "SaleType"};
	           int[] VIEW_IDS = new int[] {R.id.invoiceDetailInvoiceDetailIDColumn,R.id.invoiceDetailQtyColumn, R.id.invoiceDetailProductColumn, R.id.invoicedetailLotNoColumn, R.id.invoiceDetailEachColumn, R.id.invoiceDetailTotalColumn, R.id.invoiceDetailTaxAmtColumn,R.id.invoiceDetailSaleTypeColumn};
	           
	          List<Map<String,?>> dsItems = new ArrayList<Map<String,?>>();
	          for (InvoiceDetail iD : Common.CurrentInvoiceDetails) {
	            	
	            	Map<String, String> map = new HashMap<String, String>();
	            	
	            	String qty = Common.StripTrailingZeros(iD.Quantity);
		    		map.put("InvoiceDetailID", iD.InvoiceDetailID);
		    		map.put("Qty", qty);
		    		map.put("StockNo", iD.StockNo);
		    		map.put("Description", iD.ProductDesc);
	            	
		    		map.put("LotNo", iD.LotNo);
	            	if(Common.CurrentCustomer.MobilePackingSlipOnly){
		    			map.put("Each", "");
		    	    	map.put("Total", "");
		    	    	map.put("TaxAmt", "");
		    		}else{
		    			map.put("Each", nf.format(iD.Each));
		    			map.put("Total", nf.format(iD.LineTotal));
		    			map.put("TaxAmt", nf4.format(iD.TaxAmt));
		    		}
		    		map.put("SaleType", iD.SaleType);

		    		dsItems.add(map);
	            }
	           
	          if(dsItems.isEmpty()){
	        	  Map<String, String> map = new HashMap<String, String>();
	        	  map.put("InvoiceDetailID", "");
	        	  map.put("Qty", "");
	        	  map.put("StockNo", "");
	        	  map.put("Description", "");
	        	  map.put("LotNo", "");
	        	  map.put("Each", "");
	        	  map.put("Total", "");
	        	  map.put("TaxAmt", "");
	        	  map.put("SaleType", "");
	        	  dsItems.add(map);
	          }  
	           
	           
	           int rowToUse;
	           switch(Common.ScreenSize){ 
	              case 0:
	            	  rowToUse = R.layout.invoice_detail_grid_item;
	            	  break;
	              case 10:
	            	  rowToUse = R.layout.invoice_detail_grid_item_large;
	            	  
	            	  break;
	              case 20:
	            	  rowToUse = R.layout.invoice_detail_grid_item_xlarge;
	            	  
	            	  break;
	              default:
	            	  rowToUse = R.layout.invoice_detail_grid_item;
	            	  break;
	           }

	           SimpleAdapter dailySchedule = new SimpleAdapter(this,dsItems ,rowToUse, FIELDS, VIEW_IDS);
	           lstDetails.setAdapter(dailySchedule);
			   
	           //Reset Selected Invoice Detail Header
	           if("".equals(Common.SelectedInvoiceDetailID)){
	     		  lblDetail.setText("Invoice Details:");
	           }else{
	        	  lblDetail.setText("Selected Invoice Detail: ".concat(Common.SelectedInvoiceDetailID));
	           }
	           
			} catch (Exception ex) {
				ErrorLog.LogError(ex, "DetailTab: LoadInvoiceDetails", true);
			}		
	}
	
	/**
	 * A fixed no-lot layout whose Product column always shows StockNo. Unlike the main loader, the
	 * header check handles a null selection explicitly.
	 */
	private void LoadInvoiceDetails2(){ //Hides Lots and Hides Prices if Packing Slip Only. 
		try{
	           Common.RecalculateInvoiceTotals(false); 
	          
	           String[] FIELDS;
	           int[] VIEW_IDS;
	           
	           FIELDS = new String[] { "InvoiceDetailID","Qty", "Product", "Each", "Total", "TaxAmt", "SaleType"};
	           VIEW_IDS = new int[] {R.id.invoiceDetailInvoiceDetailIDColumn,R.id.invoiceDetailQtyColumn, R.id.invoiceDetailProductColumn, R.id.invoiceDetailEachColumn, R.id.invoiceDetailTotalColumn, R.id.invoiceDetailTaxAmtColumn,R.id.invoiceDetailSaleTypeColumn};
	           
	           List<Map<String,?>> dsItems = new ArrayList<Map<String,?>>();
	           for (InvoiceDetail iD : Common.CurrentInvoiceDetails) {
	            	
	            	Map<String, String> map = new HashMap<String, String>();
	            	
	            	String qty = Common.StripTrailingZeros(iD.Quantity);
		    		map.put("InvoiceDetailID", iD.InvoiceDetailID);
		    		map.put("Qty", qty);
		    		map.put("Product", iD.StockNo);
		    		
	            	if(Common.CurrentCustomer.MobilePackingSlipOnly){
		    			map.put("Each", "");
		    	    	map.put("Total", "");
		    	    	map.put("TaxAmt", "");
		    		}else{
		    			map.put("Each", nf.format(iD.Each));
		    			map.put("Total", nf.format(iD.LineTotal));
		    			map.put("TaxAmt", nf4.format(iD.TaxAmt));
		    		}
	            	
	            	
		    		map.put("SaleType", iD.SaleType);
		    		dsItems.add(map);
	            }
	           
	            if(dsItems.isEmpty()){
	          	  Map<String, String> map = new HashMap<String, String>();
	          	  map.put("InvoiceDetailID", "");
	          	  map.put("Qty", "");
	          	  map.put("Product", "");
	          	  map.put("Each", "");
	        	  map.put("Total", "");
	        	  map.put("TaxAmt", "");
	        	  map.put("SaleType", "");
	          	  dsItems.add(map);
	            }  
	            
	            int rowToUse;
	            switch(Common.ScreenSize){ 
	              case 0:
	            	  rowToUse = R.layout.invoice_detail_grid_item_nolots;
	            	  break;
	              case 10:
	            	  rowToUse = R.layout.invoice_detail_grid_item_large_nolots;
	            	  break;
	              case 20:
	            	  rowToUse = R.layout.invoice_detail_grid_item_xlarge_nolots;
	            	  break;
	              default:
	            	  rowToUse = R.layout.invoice_detail_grid_item_nolots;
	            	  break;
	             }
	           

				SimpleAdapter dailySchedule = new SimpleAdapter(this,dsItems ,rowToUse, FIELDS, VIEW_IDS);
				lstDetails.setAdapter(dailySchedule);
				
				   
				//Reset Selected Invoice Detail Header
				if(Common.SelectedInvoiceDetailID==null){
					lblDetail.setText("Invoice Details:");
				}else if("".equals(Common.SelectedInvoiceDetailID)){
		     		lblDetail.setText("Invoice Details:");
				}else{
					lblDetail.setText("Selected Invoice Detail: " + Common.SelectedInvoiceDetailID );
				}
					   
			} catch (Exception ex) {
				ErrorLog.LogError(ex, "DetailTab: LoadInvoiceDetails", true);
			}		
	}
	
	//Collects the products whose truck inventory can't cover the quantities on this invoice
	public void LoadLowProducts(){
		lowProduct = new ArrayList<String>();
	    // Lines without a lot come back with lot "0", the same default ApplyInventoryColors uses
	    // when lots are hidden. The product text comes from Common.ProductsDisplaySQL and must
	    // read exactly like the row's Product column for a match to be found.
	    String sql = "Select ".concat(Common.ProductsDisplaySQL).concat(" as Product, ifnull(l.LotNo,'0') as LotNo from Inventory i left outer join TruckInventory t  on t.ProductID=i.ProductID left outer join Lots l on l.LotID=t.LotID where i.Inventory=1 and i.ProductID in (Select ProductID from InvoiceDetails where InvoiceNo=?)");
	    boolean sqlStarted = true;
	    for(InvoiceDetail iD : Common.CurrentInvoiceDetails){
	    	if(iD.SaleTypeID==1 || iD.SaleTypeID==2){
	    		if(sqlStarted){
	    			sql = sql + " AND not exists (Select * from TruckInventory Where ";
	    			sqlStarted = false;
	    		}else{
	    			sql = sql + " OR ";
	    		}
	    			
	    		sql = sql + " (t.ProductID=" + iD.ProductID + " and t.LotID=" + iD.LotID + " and t.QtyRemaining>=" + iD.Quantity + ")";
	    	}
	    }
	    // When no line has sale type 1 or 2, no query runs and lowProduct stays empty, so every
	    // row gets normal colors.
	    if(!sqlStarted){
	    	sql = sql + " )";
	    	SQLiteDatabase myDB = Common.dbh.getReadableDatabase();
	        // The invoice number is bound to the single ? placeholder, and the values from each
	        // line are written into the SQL text itself.
	        Cursor c = myDB.rawQuery(sql, new String[] { Common.CurrentInvoice.InvoiceNo });
	        
	        while (c.moveToNext()) {
	        	// Column 0 is the product text and column 1 the lot, joined with "-" to match the
	        	// key ApplyInventoryColors builds from a row.
	        	String fullProduct = c.getString(0) + "-" + c.getString(1);
	        	lowProduct.add(fullProduct);
	    	}
	        c.close();
	        myDB.close(); 
	    }
	    // This runs even when no query ran, so rows that were red earlier return to their normal
	    // colors.
	    ApplyInventoryColors();
	}
	
	//Apply Color to products that are low on truck inventory
	public void ApplyInventoryColors(){
		if(lstDetails.getChildCount()==0){
			return;
		}
		
		if("View".equals(Common.SelectedTypeOfInvoice)){
			return;
		}
		
		if(lowProduct == null){
			return;
		}
		
		
	    for (int i=0; i<lstDetails.getChildCount();++i) {
	        View nextChild = lstDetails.getChildAt(i);
	        // Child views that are not LinearLayout rows are skipped.
	        if (nextChild instanceof LinearLayout) {
	        	LinearLayout currentLL = (LinearLayout) nextChild;
		        	TextView idTV = (TextView) nextChild.findViewById(R.id.invoiceDetailInvoiceDetailIDColumn);
		           	String invoiceDetailID = idTV.getText().toString();
		           	
		           	
		           	//****Product
		           	TextView productTV = (TextView) nextChild.findViewById(R.id.invoiceDetailProductColumn);
		           	String theProduct = productTV.getText().toString();
		           	
		           	TextView qtyTV = (TextView) nextChild.findViewById(R.id.invoiceDetailQtyColumn);
		          	
		           	
		           	TextView lotNoTV = null;
		           	// With lots hidden the key ends in "0", matching the ifnull default in the
		           	// query.
		           	String theLotNo = "0";
		           	if(Common.ShowLots){
		           		lotNoTV  = (TextView) nextChild.findViewById(R.id.invoicedetailLotNoColumn);
		           		theLotNo = lotNoTV.getText().toString();
		           	}
		           	
		           	
		           	String fullProduct = theProduct + "-" + theLotNo;
		           	int numberToSet;
		           	// Low stock takes priority over the selection highlight: a selected row that
		           	// is short on stock is still red. Otherwise the selected row gets
		           	// SelectedGridTextColor and the others get GridTextColor, and only the
		           	// product, quantity and lot cells are recolored.
		           	if(lowProduct.contains(fullProduct)){
	           		  numberToSet = Color.RED;
		           	}else{
		           	  numberToSet = Common.GridTextColor;
		           	  if(invoiceDetailID.equals(Common.SelectedInvoiceDetailID)){
		        		  numberToSet = Common.SelectedGridTextColor;
		        	   }
		           	}
		           	productTV.setTextColor(numberToSet);
		           	qtyTV.setTextColor(numberToSet);
		           	if(Common.ShowLots){
		           		lotNoTV.setTextColor(numberToSet);
		           	}
		        	
	        }
	   }
	}
		
	/**
	 * Reads the row's map back from the adapter; it is the HashMap built in
	 * LoadInvoiceDetailsBoth. A missing Qty is treated as "0".
	 */
	private void GridSelectionMade(AdapterView<?> grid, View v, int position, long id){
		HashMap hm = (HashMap) grid.getItemAtPosition(position);
		String productIDFromView = (String) hm.get("InvoiceDetailID");
		String qty = (String) hm.get("Qty");
		if(qty==null){qty="0";}
		
		lblDetail.setText("Selected Invoice Detail: ".concat(productIDFromView));
		Common.SelectedInvoiceDetailID = productIDFromView;
		// Picking the blank row disables Edit and Delete and leaves New as the invoice allows. A
		// real row enables all three only when the invoice is editable.
		if("".equals(Common.SelectedInvoiceDetailID.trim())){
			btnDetailNew.setEnabled(Common.IsCurrentInvoiceEditable);
	    	btnDetailEdit.setEnabled(false);
	    	btnDetailDelete.setEnabled(false);
		}else{
			btnDetailNew.setEnabled(Common.IsCurrentInvoiceEditable);
	    	btnDetailEdit.setEnabled(Common.IsCurrentInvoiceEditable);
	    	btnDetailDelete.setEnabled(Common.IsCurrentInvoiceEditable);
		}
			
		   Common.ApplyGridSelection(lstDetails, Common.SelectedInvoiceDetailID);
		   
		   double dblQty;
		   try{
			   // A zero quantity leaves the field empty so the user can type a fresh value; for
			   // example "0" shows nothing and "2.5" shows 2.5. Text that is not a number is shown
			   // unchanged.
			   dblQty=Double.parseDouble(qty);
			   if(dblQty==0d){
				   txtChangeQuantity.setText("");
			   }else{
				   txtChangeQuantity.setText(String.valueOf(qty));
			   }
		   }catch(NumberFormatException e){
			   txtChangeQuantity.setText(String.valueOf(qty));
		   }
		   ApplyInventoryColors();
		   // The field is focused with its text selected so typing replaces the quantity. A row
		   // pick clears processingChange, since the field may already have focus.
		   processingChange = false;
		   txtChangeQuantity.requestFocus();
		   txtChangeQuantity.selectAll();
	}
	
	/**
	 * Applies the typed quantity to the selected line only, then reprices, retaxes and reloads. It
	 * does nothing while the field is disabled, and an empty or non-numeric entry only shows the
	 * Invalid Quantity dialog.
	 */
	private void QuantityUpdated(){
		if(txtChangeQuantity.isEnabled()==false){return;}
		double newQuantity;
		try{
			// The int cast truncates toward zero, and the truncated text is written back before
			// the final parse; for example "2.7" becomes 2 and "-2.7" becomes -2.
			if(Common.RM_RemoveDecimalFromQuantity ){
				int forcedInt = (int) Double.parseDouble(txtChangeQuantity.getText().toString());
				txtChangeQuantity.setText(String.valueOf(forcedInt));
			}
			 newQuantity = Double.parseDouble(txtChangeQuantity.getText().toString());
		}catch(Exception e){
			Common.showDialog("Invalid Quantity", "Invalid Quantity", this);
			return;
		}
		for(InvoiceDetail iD : Common.CurrentInvoiceDetails){
			if(iD.InvoiceDetailID.equals(Common.SelectedInvoiceDetailID)){
				boolean fullyPaid = false;
				Common.CurrentInvoice.PaymentTypeManuallySelected=false;
				
				
				//If iD sale type id is equal to credit make quantity negative. 
				if(iD.SaleTypeID == 4){
					newQuantity = -Math.abs(newQuantity);
				}
				//Remember whether the invoice was paid in full before the change
				if((Common.CurrentInvoice.PaidOnSite==Common.CurrentInvoice.InvoiceTotal)&&Common.CurrentInvoice.PaidOnSite>0d){fullyPaid=true;}
				iD.Quantity = newQuantity;
				
				// The line is repriced through GetEachPriceByProductIDAndCustomerID only when
				// price changes are not allowed, the invoice is not a pre-order with locked
				// pre-order pricing, and the line itself is not price-locked. In every other case
				// Each keeps its current value.
				if(Common.AllowPriceChanges==false && !(Common.CurrentInvoice.PreOrder==1 && Common.RM_LockPreOrderPricing) && iD.LockPricing==false){
					iD.Each = Common.GetEachPriceByProductIDAndCustomerID(newQuantity, iD.ProductID, Common.CurrentCustomer.CustomerID, iD.SaleTypeID);
				}
				
				boolean ChargeTax = false;
				if(iD.ChargeTax==1){ChargeTax=true;}
				
				// Tax uses the new quantity and the Each just set, and the line's integer
				// ChargeTax value 1 becomes the boolean flag.
				iD.TaxAmt = Common.GetTaxAmount(iD.ProductID, newQuantity, iD.Each, ChargeTax);
				Common.RecalculateInvoiceTotals(false);
				// The list is rebuilt and the low-stock query rerun, so a quantity that now
				// exceeds truck stock turns red at once.
				LoadInvoiceDetails();
				LoadLowProducts();//Add or Remove Colors
				//Keep a full payment matching the new total
				if((Common.CurrentInvoice.InvoiceTotal != Common.CurrentInvoice.PaidOnSite)&&Common.CurrentInvoice.PaidOnSite>0d&&Common.CurrentInvoice.PaidOnSiteManuallyEntered==false){
					if(fullyPaid){Common.CurrentInvoice.PaidOnSite=Common.CurrentInvoice.InvoiceTotal;}
				}
			}
		}
	}
	
 	/**
 	 * Clears the selection before opening the detail activity, while Edit opens the same activity
 	 * with the current selection kept. That is the only difference between the two buttons.
 	 */
 	private void NewDetailClicked(){
 		Common.SelectedInvoiceDetailID = "";
 		Intent i = new Intent();
		i.setClassName("com.zenlatec", "com.zenlatec.InvoiceDetailView");
		this.startActivityForResult(i,Common.InvoiceDetailActivityCode);

	}
	
	private void EditDetailClicked(){
		Intent i = new Intent();
		i.setClassName("com.zenlatec", "com.zenlatec.InvoiceDetailView");
		this.startActivityForResult(i,Common.InvoiceDetailActivityCode);
	}
	
	/**
	 * Checks that the invoice is editable and that a line is selected before asking for
	 * confirmation. The actual removal happens in show2ButtonDialogResult.
	 */
	private void DeleteDetailClicked(){
		if(Common.IsCurrentInvoiceEditable==false){
			Common.showDialog("Current Invoice Is Not Editable", "Not Editable", thisContext);
			return;
		}
		if("".equals(Common.SelectedInvoiceDetailID)){
			Common.showDialog("No Selected Invoice Detail", "No Selected Invoice Detail", thisContext);
			return;
		}
		
		show2ButtonDialog("Are you sure that you would like to permanently delete this invoice detail?", "Delete Invoice Detail", "Delete", "Don't Delete", this);
		
	}
	
	/**
	 * One listener serves both dialog buttons and tells them apart by which. Delete removes only
	 * the first line whose id matches the selection and then clears the selection, so the reload
	 * shows the bare header.
	 */
	DialogInterface.OnClickListener show2ButtonDialogResult =  new DialogInterface.OnClickListener() {
       @Override
           public void onClick(DialogInterface dialog, int which) {
           switch (which){
           case DialogInterface.BUTTON_POSITIVE:
                   //Delete Entry if Button Pressed 
               try{ 
                 for(InvoiceDetail iD : Common.CurrentInvoiceDetails){
            	  if(iD.InvoiceDetailID.equals(Common.SelectedInvoiceDetailID)){
            		  Common.CurrentInvoiceDetails.remove(iD);
            		  Common.CurrentInvoiceDetail = null;
            		  Common.SelectedInvoiceDetailID = "";
            		  btnDetailEdit.setEnabled(false);
            		  btnDetailDelete.setEnabled(false);
            		  LoadInvoiceDetails();
            	  	  // The break ends the loop right after remove, so iteration does not continue
            	  	  // over the changed list.
            	  	  break;
           	  }
         }
         }catch(Exception ex){ErrorLog.LogError(ex,"DetailTab: DeleteDetailButtonClickPositive",true);}
         break;
         case DialogInterface.BUTTON_NEGATIVE:
                 //No button clicked
         break;
         }
         }
    };
	
	public void show2ButtonDialog(String messageText, String messageTitle, String button1Text, String button2Text, Context cn) {
		AlertDialog.Builder builder = new AlertDialog.Builder(cn);
		builder.setMessage(messageText);
		builder.setTitle(messageTitle);
		builder.setPositiveButton(button1Text, show2ButtonDialogResult);
		builder.setNegativeButton(button2Text, show2ButtonDialogResult);
		// The dialog cannot be cancelled, so only Delete or Don't Delete closes it.
		builder.setCancelable(false);
		AlertDialog myDialog = builder.create();
		myDialog.show();
	}
		
	@Override 
    protected void onActivityResult(int requestCode, int resultCode, 
                      Intent data) {  
      super.onActivityResult(requestCode, resultCode, data); 
      switch(requestCode) { 
        // Common.InvoiceDetailActivityCode must be a compile-time constant other than 9 for this
        // switch to compile. An OK result from the detail screen calls ExitInvoiceWithFailure on
        // the invoice form and closes this tab; other result codes fall through, and onStart
        // reloads the list when this screen comes back.
        case (Common.InvoiceDetailActivityCode) : { 
          if (resultCode == Activity.RESULT_OK) {
   
        	 Common.RMV.InvoiceForm.ExitInvoiceWithFailure();
        	 this.finish();
            
          }//end resultCode OK
          break; 
        }
        case (9) : {
            // A result for request code 9 reloads the list only when its result code is 1.
            if(resultCode == 1){
               LoadInvoiceDetails();
            } 
            break;
          }
      }//End Switch
    } 
	
	//Back is ignored on this tab
	public void onBackPressed(){
	}

}
