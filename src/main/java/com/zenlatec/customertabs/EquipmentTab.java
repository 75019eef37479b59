/*
 * Lists the equipment currently placed at the selected customer and launches detail, transfer and
 * picture screens for it. LoadControls wires the list and buttons and then calls LoadEquipment,
 * which queries the local SQLite tables into maps bound through a SimpleAdapter. Tapping a row
 * stores the selection in Common.SelectedEquipmentID and Common.SelectedEquipmentNo, which the
 * buttons and the screens they open read. Returning from a transfer reloads the list, and
 * returning from the camera reports the outcome in a dialog.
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
import com.zenlatec.classes.DatabaseHelper;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.services.RouteMobileService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class EquipmentTab extends Activity {
	private ListView lstEquipment;
	Button btnEquipmentDetails;
	Button btnPickupEquipment;
	Button btnDropoffEquipment;
	Button btnEquipmentPicture;
	/**
	 * Holds the activity so the anonymous click listeners can pass it to dialogs, since inside
	 * them this names the listener.
	 */
	Activity thisActivity;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Common.RMV.Equipment = this;
		thisActivity = this;
		
		// Common.ScreenSize: 10 = large, 20 = xlarge, anything else = normal
		switch(Common.ScreenSize) {
			case 10:
				setContentView(R.layout.equipment_large);
				break;
			case 20:
				setContentView(R.layout.equipment_xlarge);
				break;
			default:
				setContentView(R.layout.equipment);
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
		Common.RMV.Equipment = null;
		
		super.onDestroy();
	}
	
	public void LoadControls() {
		Common.RMV.MainForm.lblCustomers.setVisibility(View.VISIBLE);
		Common.RMV.MainForm.ddlCustomers.setVisibility(View.VISIBLE);
		
		// set up grid
		lstEquipment = (ListView)findViewById(R.id.lstEquipment);
		lstEquipment.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	            	GridSelectionMade(parent, view, position, id);
	            }
	    });
		
        lstEquipment.setOnScrollListener(new AbsListView.OnScrollListener() { 
            
        	public void onScrollStateChanged(AbsListView view, int scrollState) {
        		// do nothing
        	} 

        	public void onScroll(AbsListView view, 
        		int firstVisibleItem, int visibleItemCount, 
        		int totalItemCount) { 
        		// ListView reuses row views as it scrolls, so the highlight is reapplied on every
        		// scroll event, matched by the stored equipment number rather than the ID.
        		Common.ApplyGridSelection(lstEquipment, Common.SelectedEquipmentNo);
        	} 
        });
        
		// load stored equipment
		LoadEquipment();
		
		// Each button handler calls Common.CaptureCurrentCustomerID before opening its screen,
		// except the picture button.
		btnEquipmentDetails = (Button)findViewById(R.id.btnEquipmentDetails);
		
		btnEquipmentDetails.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				Common.CaptureCurrentCustomerID();
				ShowEquipmentDetails();
			}
		});
		
		btnPickupEquipment = (Button)findViewById(R.id.btnPickupEquipment);
		
		btnPickupEquipment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				if ((Common.SelectedEquipmentID==null) || ("".equals(Common.SelectedEquipmentID))) {
					Common.ShowDialogOnUI(thisActivity, "No Equipment Selected!", "No Equipment Selection");
				}
				Common.CaptureCurrentCustomerID();
				PickUpEquipment();
			}
		});

		btnDropoffEquipment = (Button)findViewById(R.id.btnDropoffEquipment);
		
		btnDropoffEquipment.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				Common.CaptureCurrentCustomerID();
				DropOffEquipment();
			}
		});

		// Details and pickup need a selected row, so they start disabled until GridSelectionMade
		// enables them; dropoff needs no selection and starts enabled.
		btnEquipmentDetails.setEnabled(false);
		btnPickupEquipment.setEnabled(false);
		btnDropoffEquipment.setEnabled(true);
		
		// INVISIBLE hides the transfer buttons but keeps the space they take in the layout.
		if (!Common.AllowEquipmentTransfer) {
			btnPickupEquipment.setVisibility(View.INVISIBLE);
			btnDropoffEquipment.setVisibility(View.INVISIBLE);
		}
		
		btnEquipmentPicture = (Button)findViewById(R.id.btnEquipmentPicture);
		
		btnEquipmentPicture.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {	
				EquipmentPicture();
			}
		});
	}
	
	private void LoadEquipment() {
		try {
			// A new DatabaseHelper is created for each load, and the database is closed once the
			// cursor has been read.
			SQLiteDatabase db = (new DatabaseHelper(this)).getWritableDatabase();
			
			String[] FROM = {"EquipmentNumber", "Description", "Type", "Manufacturer", "Model", "Notes", "RentalRate", "SerialNumber", "StartDate", "NextBillingDate", "ID"};
			int[] TO = {R.id.equipmentNumberColumn, R.id.equipmentDescriptionColumn, R.id.equipmentTypeColumn, R.id.equipmentManufacturerColumn, R.id.equipmentModelColumn, R.id.equipmentNotesColumn,
						R.id.equipmentRentalRateColumn, R.id.equipmentSerialNumberColumn, R.id.equipmentStartDateColumn, R.id.equipmentNextBillingDateColumn, R.id.equipmentIDColumn};

			List<HashMap<String, String>> lst = new ArrayList<HashMap<String, String>>();
			// Joins each item to its location records and keeps only open placements for the
			// current customer, where EndDate is '0', empty or NULL; the left join keeps items
			// with no type row, giving a null type. With no current customer ID 0 is used, and
			// rows sort by equipment number ignoring case.
			Cursor cursor = db.rawQuery("SELECT e.EquipmentNo, e.Equip_Desc, et.Equip_Type_Desc, e.Equip_Manf, e.Equip_Model, e.Equip_Notes, e.Rental_Rate, e.Serial_Number, el.StartDate, el.NextBillingDate,  e.Equip_ID FROM Equipment e left outer join EquipmentTypes et on e.Equip_TypeID=et.Equip_TypeID " +
										"inner join EquipmentLocation el on el.Equip_ID=e.Equip_ID where (el.EndDate='0' or el.EndDate='' or el.EndDate is null) and el.CustomerID=" + ((Common.CurrentCustomer!=null) ? String.valueOf(Common.CurrentCustomer.CustomerID) : "0") + " order by e.EquipmentNo COLLATE NOCASE", null);

			while(cursor.moveToNext()) {
				HashMap<String, String> map = new HashMap<String, String>();
				
				// Cursor indexes follow the SELECT column order, so any change to the query's
				// columns must be matched in these puts.
				map.put("EquipmentNumber", cursor.getString(0));
				map.put("Description", cursor.getString(1));
				map.put("Type", cursor.getString(2));
				map.put("Manufacturer", cursor.getString(3));
				map.put("Model", cursor.getString(4));
				map.put("Notes", cursor.getString(5));
				map.put("RentalRate", cursor.getString(6));
				map.put("SerialNumber", cursor.getString(7));
				map.put("StartDate", cursor.getString(8));
				String nextBillingDate = cursor.getString(9);
				// A next billing date of exactly "12/31/2050" is shown blank; any other value,
				// null included, is passed through as is.
				map.put("NextBillingDate", ("12/31/2050".equals(nextBillingDate)) ? "" : nextBillingDate);
				map.put("ID", cursor.getString(10));

				lst.add(map);
			}
			
			cursor.close();
			db.close();
			
			// When nothing matches, one all-blank row is added so the grid still shows a row;
			// tapping it gives an empty ID, which keeps details and pickup disabled.
			if (lst.isEmpty()) {
				HashMap<String, String> map = new HashMap<String, String>();
				
				map.put("EquipmentNumber", "");
				map.put("Description", "");
				map.put("Type", "");
				map.put("Manufacturer", "");
				map.put("Model", "");
				map.put("Notes", "");
				map.put("RentalRate", "");
				map.put("SerialNumber", "");
				map.put("StartDate", "");
				map.put("NextBillingDate", "");
				map.put("ID", "");

				lst.add(map);
			}
			
			int layout = R.layout.equipment_grid_item;
			
			switch(Common.ScreenSize) {
				case 10:
					layout = R.layout.equipment_grid_item_large;
					break;
				case 20:
					layout = R.layout.equipment_grid_item_xlarge;
					break;
				default:
					layout = R.layout.equipment_grid_item;
					break;
			}
			
			// FROM and TO pair by position, the i-th map key filling the i-th view ID, so both
			// arrays must keep the same length and order.
			SimpleAdapter adapter = new SimpleAdapter(this, lst, layout, FROM, TO);
			lstEquipment.setAdapter(adapter);
			
			TextView lblEquipment = (TextView)this.findViewById(R.id.lblEquipment);
			// Resets the label to its plain heading, replacing any "Selected Equipment" text; the
			// selection held in Common is not cleared here.
			lblEquipment.setText("Equipment:");

		} 
		catch(Exception e) {
			// log the error
			ErrorLog.LogError(e, "EquipmentTab: LoadEquipment", true);
		}
	}

	private void GridSelectionMade(AdapterView<?> parent, View view, int position, long id) {
		// Each adapter item is one of the HashMaps built in LoadEquipment, so the cast holds for
		// every row.
		HashMap<String, String> map = (HashMap<String, String>)parent.getItemAtPosition(position);
		String id2 = map.get("ID");
		String equipmentNum = map.get("EquipmentNumber");
		
		TextView lblEquipment = (TextView)findViewById(R.id.lblEquipment);
		
		lblEquipment.setText("Selected Equipment: " + equipmentNum);
		// Storing both values in Common lets the scroll listener re-highlight the row and lets the
		// transfer and picture screens read the chosen item.
		Common.SelectedEquipmentID = id2;
		Common.SelectedEquipmentNo = equipmentNum;
		
		Common.ApplyGridSelection(lstEquipment, Common.SelectedEquipmentNo);

		// An empty ID means the blank placeholder row was tapped, so the buttons that need real
		// equipment are turned off.
		if ("".equals(id2.trim())) {
			btnEquipmentDetails.setEnabled(false);
			btnPickupEquipment.setEnabled(false);
		}
		else  {
			btnEquipmentDetails.setEnabled(true);
			btnPickupEquipment.setEnabled(true);
		}
	}
	
	private void ShowEquipmentDetails() {
		Intent intent=new Intent();
        intent.setClassName("com.zenlatec", "com.zenlatec.EquipmentView");
        this.startActivityForResult(intent, 15);
	}
	
	private void PickUpEquipment() {
		if ("".equals(Common.SelectedEquipmentID)) {
			Common.showDialog("Please Select The Equipment First", "No Equipment Selected", this);
		}
		else {
			// The flag in Common tells the shared transfer screen which direction to run: true
			// here for pickup, false in DropOffEquipment.
			Common.EquipmentTransferIsPickup = true;
			Intent intent=new Intent();
			intent.setClassName("com.zenlatec", "com.zenlatec.EquipmentTransfer");
			this.startActivityForResult(intent, Common.EquipmentTransferActivityCode);
		}
	}

	private void DropOffEquipment() {
		Common.EquipmentTransferIsPickup = false;
		Intent intent=new Intent();
		intent.setClassName("com.zenlatec", "com.zenlatec.EquipmentTransfer");
		this.startActivityForResult(intent, Common.EquipmentTransferActivityCode);
	}
	
	private void EquipmentPicture() {
		try {
			if ((Common.SelectedEquipmentID==null) || ("".equals(Common.SelectedEquipmentID))) {
				Common.ShowDialogOnUI(thisActivity, "No Equipment Selected!", "No Equipment Selection");
				return;
			}
			
			Common.CurrentPictureType = Common.PictureType.Equipment;
			// The picture type and ID are set in Common before the camera screen starts so that
			// screen knows which equipment the image belongs to.
			Common.CurrentPictureID = String.valueOf(Common.SelectedEquipmentID);

			Intent intent=new Intent();
			intent.setClassName("com.zenlatec", "com.zenlatec.CameraActivity");
			this.startActivityForResult(intent, Common.PictureActivityCode);
		}
		catch (Exception e) {
			ErrorLog.LogError(e, "", false);
		}
	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Both transfer paths reload the list whatever the result code, so placements changed by
		// the transfer show at once.
		switch(requestCode) {
		case 14:
			LoadEquipment();
			break;
		// returned from the Equipment Transfer form
		case Common.EquipmentTransferActivityCode:
			LoadEquipment();
			break;
		// returned from picture capture
		case Common.PictureActivityCode:
			// Result codes other than -1, 0 and 1 show no dialog.
			switch(resultCode) {
				// picture capture cancelled
				case -1:
					Common.ShowDialogOnUI(this, "Capture Image Cancelled", "Capture Image Cancelled");
					break;
				// picture capture failed
				case 0:
					Common.ShowDialogOnUI(this, "Capture Image Failed", "Capture Image FAILED");
					break;
				// captured picture
				case 1:
					Common.ShowDialogOnUI(this, "Captured Image Successfully", "Image Captured Successfully");
					break;
			}
			break;
		}
	}
	
}
