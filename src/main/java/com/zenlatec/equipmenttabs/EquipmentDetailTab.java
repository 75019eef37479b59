/*
 * Shows one equipment record chosen through Common.SelectedEquipmentID, lets the user edit and
 * save it back to the SQLite Equipment table, and can fill the barcode field from a ZXing scan.
 * Common.CurrentEquipment is the shared snapshot: when it is null the fields are read from the
 * database, and otherwise they are refilled from it. onCreate clears the snapshot. onStart runs
 * LoadControls, which wires the views and then calls LoadSelectedEquipment. A long press on the
 * barcode label copies the form into the snapshot before scanning. onActivityResult puts the
 * scanned barcode into that snapshot and writes it back to the fields.
 */
package com.zenlatec.equipmenttabs;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.DatabaseHelper;
import com.zenlatec.classes.Equipment;
import com.zenlatec.classes.ErrorLog;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.zenlatec.classes.ItemDisplay;

import java.text.NumberFormat;

public class EquipmentDetailTab extends Activity {

	Button btnSaveEquipmentDetail;
	Button btnCancelEquipmentDetail;
	Button btnCloseEquipmentDetail;
	EditText txtEquipmentNo;
	EditText txtEquipmentDescription;
	Spinner ddlEquipmentType;
	EditText txtModel;
	EditText txtManufacturer;
	EditText txtEquipmentNotes;
	EditText txtRentalRate;
	EditText txtSerialNumber;
	EditText txtLocationDesc;
	EditText txtEquipmentBarcode;
	TextView lblEquipmentBarcode;
	LinearLayout equipmentDetailLinearLayout;
	/**
	 * Current spinner choice kept as text. The ID is parsed to an int in CaptureEquipmentData and
	 * placed directly into the UPDATE in SaveEquipmentDetail, and it becomes "0" when nothing is
	 * selected.
	 */
	String SelectedEquipmentType;
	String SelectedEquipmentTypeID;
	NumberFormat nf; // for currency
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registers this screen in Common.RMV so other screens can reach it. onDestroy sets it
		// back to null.
		Common.RMV.EquipmentDetail = this;
		// Clearing the snapshot makes the first load read from the database rather than from
		// values left by an earlier screen.
		Common.CurrentEquipment = null;
		
		// ScreenSize codes 0, 10 and 20 pick the normal, large and xlarge layouts, and any other
		// value falls back to the normal one.
		switch (Common.ScreenSize) {
		case 0:
			setContentView(R.layout.equipment_detail_tab);
		    break;
		case 10: 
			setContentView(R.layout.equipment_detail_tab_large);
			break;
		case 20:
			setContentView(R.layout.equipment_detail_tab_xlarge);
			break;
		default:
			setContentView(R.layout.equipment_detail_tab);
			break;
		}
		
		// With no selected ID, the parent equipment form is asked to exit with failure through
		// Common.RMV.EquipmentForm.
		if (Common.SelectedEquipmentID==null || "".equals(Common.SelectedEquipmentID)) {
			Common.showDialog("No Equipment Selected!", "No Equipment Selection", this);
			Common.RMV.EquipmentForm.ExitEquipmentWithFailure();
		}
		
		
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// This runs on every start, including the return from the scanner activity, so views are
		// looked up, wired and filled again each time.
		LoadControls();
	}
	
	@Override
	public void onDestroy() {
		Common.RMV.EquipmentDetail = null;
        super.onDestroy();    
        
	}
	@Override
	public void onPause () {
		super.onPause();
	}
	
	/**
	 * The back key is ignored, so the Close button is the way out and it reports success to the
	 * parent form.
	 */
	@Override
    public void onBackPressed() {
		//do nothing
    }

	public void LoadControls() {
		nf = NumberFormat.getCurrencyInstance(Common.Locale);
		equipmentDetailLinearLayout=(LinearLayout) findViewById(R.id.equipmentDetailLinearLayout);
		txtEquipmentNo=(EditText) findViewById(R.id.txtEquipmentNo);
		txtEquipmentDescription=(EditText) findViewById(R.id.txtEquipmentDescription);
		ddlEquipmentType=(Spinner) findViewById(R.id.ddlEquipmentType);
		txtManufacturer=(EditText) findViewById(R.id.txtManufacturer);
		txtModel=(EditText) findViewById(R.id.txtModel);
		txtEquipmentNotes=(EditText) findViewById(R.id.txtEquipmentNotes);
		txtRentalRate=(EditText) findViewById(R.id.txtRentalRate);
		txtSerialNumber=(EditText) findViewById(R.id.txtSerialNumber);
		txtLocationDesc=(EditText) findViewById(R.id.txtLocationDesc);
		txtEquipmentBarcode=(EditText) findViewById(R.id.txtEquipmentBarcode);
		lblEquipmentBarcode=(TextView) findViewById(R.id.lblEquipmentBarcode);
		btnSaveEquipmentDetail=(Button) findViewById(R.id.btnSaveEquipmentDetail);
		btnSaveEquipmentDetail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SaveEquipmentDetail();
			}
		});
		
		btnCancelEquipmentDetail=(Button) findViewById(R.id.btnCancelEquipmentDetail);
		btnCancelEquipmentDetail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CancelEquipmentDetail();
			}
		});
		
		btnCloseEquipmentDetail=(Button) findViewById(R.id.btnCloseEquipmentDetail);
		btnCloseEquipmentDetail.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CloseEquipmentDetail();
			}
		});
		// Must come after the findViewById calls above, since it fills those views and attaches
		// the spinner adapter.
		LoadSelectedEquipment();
				
		// Read-only mode hides Save and Cancel and disables every input, and it sets a white
		// background on each so the disabled fields stay readable.
		if (!Common.AllowEquipmentEdit) {
			btnSaveEquipmentDetail.setVisibility(View.INVISIBLE);
			btnCancelEquipmentDetail.setVisibility(View.INVISIBLE);
			txtEquipmentNo.setEnabled(false);txtEquipmentNo.setBackgroundColor(Color.WHITE);
			txtEquipmentDescription.setEnabled(false);txtEquipmentDescription.setBackgroundColor(Color.WHITE);
			ddlEquipmentType.setEnabled(false);ddlEquipmentType.setBackgroundColor(Color.WHITE);
			txtManufacturer.setEnabled(false);txtManufacturer.setBackgroundColor(Color.WHITE);
			txtModel.setEnabled(false);txtModel.setBackgroundColor(Color.WHITE);
			txtEquipmentNotes.setEnabled(false);txtEquipmentNotes.setBackgroundColor(Color.WHITE);
			txtRentalRate.setEnabled(false);txtRentalRate.setBackgroundColor(Color.WHITE);
			txtSerialNumber.setEnabled(false);txtSerialNumber.setBackgroundColor(Color.WHITE);
			txtLocationDesc.setEnabled(false);txtLocationDesc.setBackgroundColor(Color.WHITE);
			txtEquipmentBarcode.setEnabled(false);txtEquipmentBarcode.setBackgroundColor(Color.WHITE);
			lblEquipmentBarcode.setText("Barcode:");
		}
		else {
			// Only in edit mode does the label become a scan trigger, underlined and started by a
			// long press.
			lblEquipmentBarcode.setText("Barcode:\n(touch to scan)");
			lblEquipmentBarcode.setPaintFlags(lblEquipmentBarcode.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
			lblEquipmentBarcode.setOnLongClickListener(new View.OnLongClickListener() {     
				public boolean onLongClick(View v) {
					PerformScan();
					return true;
				}
			});
		} 
		// Sets a decimal number keyboard for the rate field, which CaptureEquipmentData reads with
		// Float.parseFloat.
		txtRentalRate.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
		Common.HideKeyboard(equipmentDetailLinearLayout);
	} 
	
	//Captures the form data and starts a barcode scan;
	//the scanned barcode is applied in onActivityResult
	private void PerformScan() {
		try
		{
			CaptureEquipmentData(); //keep the entered values across the scan
			IntentIntegrator scanIntegrator = new IntentIntegrator(this);
			scanIntegrator.initiateScan();
		}
		catch(Exception e)
        {
              ErrorLog.LogError(e, "EquipmentDetailTab.PerformScan", Common.Debugging);
        }	
	}
	
	/**
	 * Builds a fresh Equipment from the fields in the order shown. If a parse fails, for example a
	 * blank rental rate where Float.parseFloat("") throws, the error is logged and the fields
	 * after it (serial, location, barcode) are never copied into the snapshot.
	 */
	private void CaptureEquipmentData() {
		try
		{
			Common.CurrentEquipment=null;
			Common.CurrentEquipment = new Equipment();
			Common.CurrentEquipment.Equip_ID=Integer.parseInt(Common.SelectedEquipmentID);
			Common.CurrentEquipment.EquipmentNo=txtEquipmentNo.getText().toString();
			Common.CurrentEquipment.Equip_Desc=txtEquipmentDescription.getText().toString();
			// Needs a numeric ID string. The "0" set by onNothingSelected parses to 0.
			Common.CurrentEquipment.EquipmentTypeID=Integer.parseInt(SelectedEquipmentTypeID);
			Common.CurrentEquipment.Manufacturer=txtManufacturer.getText().toString();
			Common.CurrentEquipment.Model=txtModel.getText().toString();
			Common.CurrentEquipment.Notes=txtEquipmentNotes.getText().toString();
			Common.CurrentEquipment.Rental_Rate=Float.parseFloat(txtRentalRate.getText().toString());
			Common.CurrentEquipment.SerialNo=txtSerialNumber.getText().toString();
			Common.CurrentEquipment.EquipmentLocationDescription=txtLocationDesc.getText().toString();
			Common.CurrentEquipment.Barcode=txtEquipmentBarcode.getText().toString();
		}
		catch(Exception e)
        {
              ErrorLog.LogError(e, "EquipmentDetailTab.CaptureEquipmentData", Common.Debugging);
        }	
	}
	
	
	/**
	 * Does the reverse of CaptureEquipmentData, writing the snapshot back into the views. With no
	 * snapshot it does nothing.
	 */
	private void AssignEquipmentData() {
		try
		{
			if (Common.CurrentEquipment==null) return;
			txtEquipmentNo.setText(Common.CurrentEquipment.EquipmentNo);
			txtEquipmentDescription.setText(Common.CurrentEquipment.Equip_Desc);
			SelectedEquipmentTypeID=String.valueOf(Common.CurrentEquipment.EquipmentTypeID);
			txtManufacturer.setText(Common.CurrentEquipment.Manufacturer);
			txtModel.setText(Common.CurrentEquipment.Model);
			txtEquipmentNotes.setText(Common.CurrentEquipment.Notes);
			// The float is shown in Java's default form, so a rate of 12 appears as "12.0" and
			// 12.5 as "12.5".
			txtRentalRate.setText(String.valueOf(Common.CurrentEquipment.Rental_Rate));
			txtSerialNumber.setText(Common.CurrentEquipment.SerialNo);
			txtLocationDesc.setText(Common.CurrentEquipment.EquipmentLocationDescription);
			txtEquipmentBarcode.setText(Common.CurrentEquipment.Barcode);

			
			//populate the type dropdownlist selection
			int i=0;
			// Finds the spinner index whose ID text matches the selected ID. With no match the
			// spinner keeps its current position and SelectedEquipmentType is left unchanged.
			for(ItemDisplay item:Common.EquipmentTypesDisplay) {
				if (String.valueOf(item.ID).toLowerCase().equals(SelectedEquipmentTypeID.toLowerCase())) {
					 SelectedEquipmentType=item.Display;
					 ddlEquipmentType.setSelection(i);
					 break;
				 }
				i++;
			}			
		}
		catch(Exception e)
        {
              ErrorLog.LogError(e, "EquipmentDetailTab.AssignEquipmentData", Common.Debugging);					
        }	
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		try
		{
			// Returns null for results that do not belong to the scanner's request, so those
			// results are ignored.
			IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, intent);
	        if (scanResult != null) {
	            //We have a result
	            String scanContent = scanResult.getContents();
	            // Null contents means the scan was cancelled, and the form is left as it is.
	            if (scanContent==null) return; //cancelled
	            // If no snapshot was captured, an empty one is made so the barcode has somewhere
	            // to go.
	            if (Common.CurrentEquipment==null) Common.CurrentEquipment = new Equipment();
	            Common.CurrentEquipment.Barcode=String.valueOf(scanContent);
	            // Refills every field from the snapshot, so the captured values return together
	            // with the new barcode.
	            AssignEquipmentData();	            		            
	        }			
		}
		catch(Exception e)
        {
              ErrorLog.LogError(e, "EquipmentDetailTab.onActivityResult", Common.Debugging);
        }	
    }
	
	//Populates equipment info from the database
	private void LoadSelectedEquipment() {
		try {
			DatabaseHelper StopsData = new DatabaseHelper(this);
			SQLiteDatabase db;
			db = StopsData.getWritableDatabase();
			int layout;
	    	// Drop-down row layouts follow the same ScreenSize codes as the screen layout in
	    	// onCreate.
	    	switch (Common.ScreenSize) {
			case 0: 
				layout=R.layout.item_display_drop_down_item;
			    break;
			case 10: 
				layout=R.layout.item_display_drop_down_item_large; break;
			case 20:
				layout=R.layout.item_display_drop_down_item_xlarge; break;
			default:
				layout=R.layout.item_display_drop_down_item; break;
			}
	    	
			////////////////////////////////////////////////////////////
			//load equipment types drop-down list
			ArrayAdapter<ItemDisplay> EquipmentTypes_adapter = new ArrayAdapter<ItemDisplay>(this,
			        layout, Common.EquipmentTypesDisplay);
			ddlEquipmentType.setAdapter(EquipmentTypes_adapter);
			
			// Keeps the SelectedEquipmentType fields in sync with the spinner, including the
			// selection made by setSelection below.
			ddlEquipmentType.setOnItemSelectedListener(new OnItemSelectedListener() 
			{
			   public void onItemSelected(
			      AdapterView<?> parent, View view, int position, long id) {
				   ItemDisplay selected=(ItemDisplay) parent.getItemAtPosition(position);
				   SelectedEquipmentTypeID=String.valueOf(selected.ID);
				   SelectedEquipmentType=selected.Display;
			   }

			   public void onNothingSelected(AdapterView<?> parent) {
				   SelectedEquipmentTypeID="0";
				   SelectedEquipmentType="";
			   }
			});
			
			// A null snapshot means a fresh load or a Cancel, so the values are read from the
			// database. Otherwise they come from the snapshot kept across a scan.
			if (Common.CurrentEquipment==null) {
				Cursor mySQLCursor = db.rawQuery("SELECT EquipmentNo, Equip_Desc, Equip_TypeID, Equip_Manf, Equip_Model, Equip_Notes, Rental_Rate, Serial_Number, Location_Desc, Barcode FROM Equipment where Equip_ID=" +  Common.SelectedEquipmentID, null );
				// When several rows match, the last one wins. When none match, the fields keep
				// their earlier text and SelectedEquipmentTypeID keeps its earlier value.
				while (mySQLCursor.moveToNext()){
					txtEquipmentNo.setText(mySQLCursor.getString(0));
					txtEquipmentDescription.setText(mySQLCursor.getString(1));
					SelectedEquipmentTypeID=mySQLCursor.getString(2);
					txtManufacturer.setText(mySQLCursor.getString(3));
					txtModel.setText(mySQLCursor.getString(4));
					txtEquipmentNotes.setText(mySQLCursor.getString(5));
					txtRentalRate.setText(mySQLCursor.getString(6));
					txtSerialNumber.setText(mySQLCursor.getString(7));
					txtLocationDesc.setText(mySQLCursor.getString(8));
					txtEquipmentBarcode.setText(mySQLCursor.getString(9));
				}
				mySQLCursor.close();
				
				//populate the type dropdownlist selection
				int i=0;
				// Same index search as in AssignEquipmentData, applied here to the type ID read
				// from the database.
				for(ItemDisplay item:Common.EquipmentTypesDisplay) {
					if (String.valueOf(item.ID).toLowerCase().equals(SelectedEquipmentTypeID.toLowerCase())) {
						 SelectedEquipmentType=item.Display;
						 ddlEquipmentType.setSelection(i);
						 break;
					 }
					i++;
				}
			}
			else {  //repopulate using Common
				AssignEquipmentData();
			}
			
			db.close();
			StopsData.close();
		} 
		catch(Exception e1)
	    {
			ErrorLog.LogError(e1, "EquipmentDetailTab: LoadControls", true);
	    }
	}
	
	/**
	 * Writes the current field text straight to the database. It does not use or update the
	 * CurrentEquipment snapshot.
	 */
	private void SaveEquipmentDetail(){
		DatabaseHelper StopsData = new DatabaseHelper(this);
		SQLiteDatabase db;
		db = StopsData.getWritableDatabase();	
		
		String v1=txtEquipmentNo.getText().toString();
		String v2=txtEquipmentDescription.getText().toString();
		String v3=txtManufacturer.getText().toString();
		String v4=txtModel.getText().toString();
		String v5=txtEquipmentNotes.getText().toString();
		String v6=txtRentalRate.getText().toString();
		String v7=txtSerialNumber.getText().toString();
		String v8=txtLocationDesc.getText().toString();
		String v9=txtEquipmentBarcode.getText().toString();
			
		//user-entered values are passed as bind arguments
     	String UpdStmt="UPDATE Equipment SET EquipmentNo = ?"
		+ ", Equip_Desc = ?"
		+ ", Equip_TypeID = " + SelectedEquipmentTypeID 
		+ ", Equip_Manf = ?"
		+ ", Equip_Model = ?"
		+ ", Equip_Notes = ?"
		+ ", Rental_Rate = ?"
		+ ", Serial_Number = ?"
		+ ", Location_Desc=?"
		+ ", BarCode=?"
		+ ", RouteUpdate = 1 WHERE Equip_ID=" + Common.SelectedEquipmentID;
		// The nine bind values must stay in the same order as the ? placeholders: number,
		// description, manufacturer, model, notes, rate, serial, location, barcode. The statement
		// also sets RouteUpdate to 1 on the row.
		db.execSQL(UpdStmt, new Object[] { v1, v2, v3, v4, v5, v6, v7, v8, v9 });	
		
		db.close();	
		// Only shows a confirmation. The form stays open with the values just saved.
		Common.showDialog("Equipment Update Complete","Update Complete",this);
	}
	
	/**
	 * Dropping the snapshot makes LoadSelectedEquipment read the database row again, which throws
	 * away unsaved edits and rebinds the spinner adapter and listener.
	 */
	private void CancelEquipmentDetail() {
		Common.CurrentEquipment=null;
		LoadSelectedEquipment();	
	}
	
	private void CloseEquipmentDetail() {
		// Hands control back to the parent equipment form as a successful exit.
		Common.RMV.EquipmentForm.ExitEquipmentWithSuccess();
	}
}
