/*
 * Shows the maintenance order history of one piece of equipment, with a list of its orders and a
 * details panel for the selected one. The equipment ID and number come in through the launching
 * Intent; onStart loads the controls only when the session is still logged in.
 * LoadMaintenanceOrders fills the list, newest received first, and selects the first row through
 * GridSelectionMade. GridSelectionMade stores the chosen order in the shared
 * Common.SelectedOrderID, and DisplayMaintenanceOrderDetails reads that value to fill the detail
 * fields and build a text parts table. Closing clears the selection and returns RESULT_CANCELED.
 */
package com.zenlatec;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.services.RouteMobileService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MaintenanceOrders extends Activity {
	
	Activity
	thisActivity;
	
	Button
	btnCloseMaintenaceOrderHistory;
	
	TextView
	lblMaintenanceHistory,
	lblMaintenanceHistoryDetails;
	
	/**
	 * Gets its adapter from LoadMaintenanceOrders; each row is a map keyed by the names in the
	 * columns array there.
	 */
	private ListView
	lstMaintenanceHistory;
	
	/**
	 * Detail panel views, looked up in LoadControls; ClearMaintenanceOrderDetails and
	 * DisplayMaintenanceOrderDetails use them, so neither may run before LoadControls.
	 */
	private TextView
	maintenanceHistoryPartListHeader,
	maintenanceHistoryOrderIDDetailValue,
	maintenanceHistoryEquipmentNoDetailValue,
	maintenanceHistoryDescriptionDetailValue,
	maintenanceHistorySerialNumberDetailValue,
	maintenanceHistoryOrderByDetailValue,
	maintenanceHistoryContactPhoneDetailValue,
	maintenanceHistoryProbTitleDetailValue,
	maintenanceHistoryProbDescDetailValue,
	maintenanceHistoryProbResDetailValue,
	maintenanceHistoryPrimaryTechDetailValue,
	maintenanceHistoryRecvDateDetailValue,
	maintenanceHistoryDueDateDetailValue,
	maintenanceHistoryCmplDateDetailValue,
	maintenanceHistoryPartListDetail;
	
	private LinearLayout
	maintenanceHistoryGridLinearLayout;
	
	//Class variables
	private String
	Equip_ID="",
	EquipmentNo="";

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	
    	thisActivity=this;
    	Intent i=getIntent();
    	// Equip_ID is bound as the only parameter of the history query, and EquipmentNo only
    	// builds the title text.
    	Equip_ID=i.getStringExtra("Equip_ID");
    	EquipmentNo=i.getStringExtra("EquipmentNo");
    	
		//Clear the selected order ID
		Common.SelectedOrderID="";
    	
    	setContentView(R.layout.maintenance_history);
    	// Runs after setContentView so that the inflated layout is present when padding is
    	// applied.
    	Common.AdjustViewPadding(thisActivity,0);
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// A logged-out session leaves through the main form without loading data; otherwise
		// controls load only while RouteMobileService reports a login. Since this runs on every
		// start, the list and details are rebuilt each time the screen comes back.
		if(Common.LoggedOut==true) {
			Common.RMV.MainForm.ExitRouteMobile(false);
		}
		else {
	    	//If the service is logged in, then load controls
	    	if((RouteMobileService.LoggedIn==true)) {
				LoadControls();
			}
		}
	}

	@Override
    public void onDestroy() {
        super.onDestroy();
    }
	
	// Page-specific Code ***************************************************************************************
	
	public void LoadControls() {
		
		maintenanceHistoryPartListHeader=(TextView)findViewById(R.id.maintenanceHistoryPartListHeader);
		maintenanceHistoryOrderIDDetailValue=(TextView)findViewById(R.id.maintenanceHistoryOrderIDDetailValue);
		maintenanceHistoryEquipmentNoDetailValue=(TextView)findViewById(R.id.maintenanceHistoryEquipmentNoDetailValue);
		maintenanceHistoryDescriptionDetailValue=(TextView)findViewById(R.id.maintenanceHistoryDescriptionDetailValue);
		maintenanceHistorySerialNumberDetailValue=(TextView)findViewById(R.id.maintenanceHistorySerialNumberDetailValue);
		maintenanceHistoryOrderByDetailValue=(TextView)findViewById(R.id.maintenanceHistoryOrderByDetailValue);
		maintenanceHistoryContactPhoneDetailValue=(TextView)findViewById(R.id.maintenanceHistoryContactPhoneDetailValue);
		maintenanceHistoryProbTitleDetailValue=(TextView)findViewById(R.id.maintenanceHistoryProbTitleDetailValue);
		maintenanceHistoryProbDescDetailValue=(TextView)findViewById(R.id.maintenanceHistoryProbDescDetailValue);
		maintenanceHistoryProbResDetailValue=(TextView)findViewById(R.id.maintenanceHistoryProbResDetailValue);
		maintenanceHistoryPrimaryTechDetailValue=(TextView)findViewById(R.id.maintenanceHistoryPrimaryTechDetailValue);
		maintenanceHistoryRecvDateDetailValue=(TextView)findViewById(R.id.maintenanceHistoryRecvDateDetailValue);
		maintenanceHistoryDueDateDetailValue=(TextView)findViewById(R.id.maintenanceHistoryDueDateDetailValue);
		maintenanceHistoryCmplDateDetailValue=(TextView)findViewById(R.id.maintenanceHistoryCmplDateDetailValue);
		maintenanceHistoryPartListDetail=(TextView)findViewById(R.id.maintenanceHistoryPartListDetail);
		maintenanceHistoryGridLinearLayout=(LinearLayout)findViewById(R.id.maintenanceHistoryGridLinearLayout);
		
		lblMaintenanceHistory=(TextView)findViewById(R.id.lblMaintenanceHistory);
		lstMaintenanceHistory=(ListView)findViewById(R.id.lstMaintenanceHistory);
    	// The row position is passed on as the index into the adapter; the last argument is the
    	// row ID even though its name says otherwise.
    	lstMaintenanceHistory.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            public void onItemClick(AdapterView<?> gridView, View clickedView, int arg2, long selectionDuration){
          	  GridSelectionMade(gridView,clickedView,arg2,selectionDuration);
            }
        });
    	
    	// On each scroll callback the stored order ID is passed to ApplyGridSelection again, so
    	// rows scrolled into view are matched against the current selection.
    	lstMaintenanceHistory.setOnScrollListener(new AbsListView.OnScrollListener(){
            public void onScrollStateChanged(AbsListView listView2, int arg1){}
            public void onScroll(AbsListView listView2, int arg1, int arg2, int arg3){
            	Common.ApplyGridSelection(lstMaintenanceHistory,Common.SelectedOrderID);
            }
		});
		
    	
		//Initialize the parts list header
		maintenanceHistoryPartListHeader.setText("Parts List");
    	
		//Configure the "Close" button
		btnCloseMaintenaceOrderHistory=(Button)findViewById(R.id.btnCloseMaintenanceOrders);
		// The Close button ends this screen; the back key is ignored by onBackPressed.
		btnCloseMaintenaceOrderHistory.setOnClickListener(new Button.OnClickListener(){public void onClick(View view) {CloseMaintenanceOrderHistory();}});
		btnCloseMaintenaceOrderHistory.setEnabled(true);
		
    	//Clear the maintenance order details section
    	ClearMaintenanceOrderDetails();
		
    	//Try to load the maintenance orders
		LoadMaintenanceOrders();
	}
	
	/**
	 * Runs the history query for Equip_ID, turns each row into a map for a SimpleAdapter, and
	 * selects row 0 when there is an order to show. All failures are logged, not thrown.
	 */
	private void LoadMaintenanceOrders() {
        // Remembers whether the helper's database was already open so the finally block closes it
        // only when this method opened it; the nested call to DisplayMaintenanceOrderDetails sees
        // it open and leaves it to this method.
        boolean
  	  	databaseWasOpen=Common.dbh.isDatabaseOpen();
  	
		SQLiteDatabase
		db=Common.dbh.getWritableDatabase();
		
		try {
            //Define the columns to be displayed in the grid
            String[] columns = new String[] {"OrderID","EquipmentNumber","Description","SerialNumber","OrderBy","ContactPhone","ProbTitle","ProbDesc","ProbRes","PrimaryTech","RecvDate","DueDate","CmplDate"};
            // Must stay the same length and order as columns: SimpleAdapter puts the value under
            // columns[k] into the view with displayedColumns[k].
            int[] displayedColumns = new int[] {R.id.maintenanceOrderIDColumn,R.id.maintenanceHistoryEquipmentNumberColumn,R.id.maintenanceHistoryEquipmentDescriptionColumn,R.id.maintenanceSerialNumberColumn,R.id.maintenanceOrderByColumn,R.id.maintenanceContactPhoneColumn,R.id.maintenanceProbTitleColumn,R.id.maintenanceProbDescColumn,R.id.maintenanceProbResColumn,R.id.maintenancePrimaryTechColumn,R.id.maintenanceRecvDateColumn,R.id.maintenanceDueDateColumn,R.id.maintenanceCmplDateColumn};

  			List<HashMap<String,String>>
            SRs=new ArrayList<HashMap<String,String>>();
			
            String SQL="";
  			SQL+="SELECT OrderID, EquipmentNo, Equip_Desc, Serial_Number, OrderBy, ContactPhone, ProbTitle, ProbDesc, ProbRes, PrimaryTech, RecvDate, DueDate, CmplDate, ";
  			// Picks characters 7–10, 1–2 and 4–5 of RecvDate; for text laid out as MM/DD/YYYY this
  			// gives YYYYMMDD, so sorting that text descending puts the most recently received
  			// order first.
  			SQL+="substr(RecvDate,7,4)||substr(RecvDate,1,2)||substr(RecvDate,4,2) as DateSort ";//Sortable year, month, day
  			SQL+="FROM vwMaintenanceOrderHistory ";
            SQL+=" where Equip_ID = ? Order By DateSort COLLATE NOCASE DESC";

            lblMaintenanceHistory.setText("EquipmentNo " + EquipmentNo + " Maintenance History");

  			// The equipment ID is a bound parameter rather than part of the SQL text.
  			Cursor
  			c=db.rawQuery(SQL,new String[] {Equip_ID});
  			try {
  			
  			while(c.moveToNext()) {
  				// Only the first row, the newest, is stored when no order is selected yet.
  				if(Common.SelectedOrderID.equals("")) {
					Common.SelectedOrderID = c.getString(0);
				}

  				HashMap<String, String> SR=new HashMap<String, String>();
		        SR.put("OrderID",c.getString(0));
		        SR.put("EquipmentNumber", c.getString(1));
		        SR.put("Description", c.getString(2));
		        SR.put("SerialNumber", c.getString(3));
		        SR.put("OrderBy", c.getString(4));
		        SR.put("ContactPhone", c.getString(5));
		        SR.put("ProbTitle", c.getString(6));
		        SR.put("ProbDesc", c.getString(7));
		        SR.put("ProbRes", c.getString(8));
		        SR.put("PrimaryTech", c.getString(9));

		        String
  				tDate=c.getString(10),
  				tDueDate=c.getString(11),
  				tCmplDate=c.getString(12);

  				// A stored "0" means no date and becomes a blank cell; other values go through the
  				// common date formatter to keep only the date part.
  				if(tDate.equals("0")) {
  					tDate="";
  				}
  				else {
  					tDate=Common.GetDateOnlyTextFromDatabaseText(tDate);
  				}

  				if(tDueDate.equals("0")) {
  					tDueDate="";
  				}
  				else {
  					tDueDate=Common.GetDateOnlyTextFromDatabaseText(tDueDate);
  				}

  				if(tCmplDate.equals("0")) {
  					tCmplDate="";
  				}
  				else {
  					tCmplDate=Common.GetDateOnlyTextFromDatabaseText(tCmplDate);
  				}

		        SR.put("RecvDate", tDate);
		        SR.put("DueDate", tDueDate);
		        SR.put("CmplDate", tCmplDate);
		        SRs.add(SR);
  			}

  			}
  			finally {
  				c.close();
  			}

			//If there are no SRs to be displayed, then add just one, blank entry
			if(SRs.isEmpty()==true) {
				HashMap<String,String> SR=new HashMap<String,String>();
				SR.put("OrderID","");
				SR.put("EquipmentNumber","");
				SR.put("Description","");
				SR.put("SerialNumber","");
				SR.put("OrderBy","");
				SR.put("ContactPhone","");
				SR.put("ProbTitle","");
				SR.put("ProbDesc","");
				SR.put("ProbRes","");
				SR.put("PrimaryTech","");
				SR.put("RecvDate","");
				SR.put("DueDate","");
				SR.put("CmplDate","");
				SRs.add(SR);
			}

			//Set the column widths
			List<Integer> columnWidths = new ArrayList<Integer>();
			columnWidths.add(280);	//OrderID
			columnWidths.add(130);	//EquipmentNo
			columnWidths.add(200);	//Description
			columnWidths.add(120);	//SerialNumber
			columnWidths.add(120);	//OrderBy
			columnWidths.add(140);	//ContactPhone
			columnWidths.add(200);	//ProbTitle
			columnWidths.add(300);	//ProbDesc
			columnWidths.add(300);	//ProbRes
			columnWidths.add(150);	//PrimaryTech
			columnWidths.add(120);	//RecvDate
			columnWidths.add(120);	//DueDate
			columnWidths.add(130);	//CmplDate

			//Finally... Bind SR data to the display grid
		    SimpleAdapter gridAdapter=new SimpleAdapter(this, SRs, R.layout.maintenance_order_grid_item, columns, displayedColumns);
		    lstMaintenanceHistory.setAdapter(gridAdapter);

			//If the selected order ID is set, then pre-select the first order
			if(Common.SelectedOrderID.equals("")==false) {
				//Display the selected order
				GridSelectionMade(lstMaintenanceHistory,maintenanceHistoryGridLinearLayout,0,0);
			}

		}
		catch(Exception ex) {
	      	ErrorLog.LogError(ex,"EquipmentTab: LoadEquipment",true);
		}
		finally {
			//Close the database if it was closed when we got into the method
			if(databaseWasOpen==false) {
		       	Common.dbh.close();
			}
		}
	}
	
    /**
     * The clicked view and ID are not used; only the position is read to get the row map back from
     * the adapter.
     */
    private void GridSelectionMade(AdapterView<?> a, View v, int i, long id) {
    	//Get data for the selected cell
    	HashMap<String,String> map=(HashMap<String,String>)a.getItemAtPosition(i);
    	String SRID=map.get("OrderID");
    	String EquipmentNumber=map.get("EquipmentNumber");

		//Set the selected order ID
		Common.SelectedOrderID=SRID;

		//Apply selection to the grid
		Common.ApplyGridSelection(lstMaintenanceHistory,Common.SelectedOrderID);
			
		//Display this Maintenance order
		DisplayMaintenanceOrderDetails();
    }

	/**
	 * Each detail field and the parts list are set to empty text; the parts header is not changed.
	 */
	private void ClearMaintenanceOrderDetails() {
		//Clear the order details section
		maintenanceHistoryOrderIDDetailValue.setText("");
		maintenanceHistoryEquipmentNoDetailValue.setText("");
		maintenanceHistoryDescriptionDetailValue.setText("");
		maintenanceHistorySerialNumberDetailValue.setText("");
		maintenanceHistoryOrderByDetailValue.setText("");
		maintenanceHistoryContactPhoneDetailValue.setText("");
		maintenanceHistoryProbTitleDetailValue.setText("");
		maintenanceHistoryProbDescDetailValue.setText("");
		maintenanceHistoryProbResDetailValue.setText("");
		maintenanceHistoryPrimaryTechDetailValue.setText("");
		maintenanceHistoryRecvDateDetailValue.setText("");
		maintenanceHistoryDueDateDetailValue.setText("");
		maintenanceHistoryCmplDateDetailValue.setText("");
		maintenanceHistoryPartListDetail.setText("");
	}
	
	/**
	 * Fills the detail fields for Common.SelectedOrderID, then builds a fixed-width parts table in
	 * one TextView. Exceptions are logged, with the selected order ID in the message.
	 */
	private void DisplayMaintenanceOrderDetails() {
        boolean
  	  	databaseWasOpen=Common.dbh.isDatabaseOpen();
  	
		SQLiteDatabase
		db=Common.dbh.getReadableDatabase();
		
		try {
			String
			sql="Select ";
			sql+="OrderID, EquipmentNo, Equip_Desc, Serial_Number, OrderBy, ContactPhone, ProbTitle, ProbDesc, ProbRes, PrimaryTech, ";
			sql+="RecvDate, DueDate, CmplDate ";
			sql+=" from vwMaintenanceOrderHistory where OrderID=?";

			Cursor
			c=db.rawQuery(sql,new String[] {Common.SelectedOrderID});
			try {
			
			// If the query returns more than one row, the last one wins; with no row, the fields
			// keep whatever they already showed.
			while(c.moveToNext()) {
			   //Set values
				String
				OrderID=c.getString(0),
				EquipNo=c.getString(1),
				EquipDesc=c.getString(2),
				SerialNo=c.getString(3),
				OrderBy=c.getString(4),
				ContactPhone=c.getString(5),
				ProbTitle=c.getString(6),
				ProbDesc=c.getString(7),
				ProbRes=c.getString(8),
				PrimaryTech=c.getString(9),
				RecvDate=c.getString(10),
				DueDate=c.getString(11),
				CmplDate=c.getString(12);

				// The same "0"-means-no-date rule used for the grid cells, so the panel and the
				// list agree.
				if(RecvDate.equals("0")) {
					RecvDate="";
				}
				else {
					RecvDate=Common.GetDateOnlyTextFromDatabaseText(RecvDate);
				}

				if(DueDate.equals("0")) {
					DueDate="";
				}
				else {
					DueDate=Common.GetDateOnlyTextFromDatabaseText(DueDate);
				}

				if(CmplDate.equals("0")) {
					CmplDate="";
				}
				else {
					CmplDate=Common.GetDateOnlyTextFromDatabaseText(CmplDate);
				}
				
				maintenanceHistoryOrderIDDetailValue.setText(OrderID);
				maintenanceHistoryEquipmentNoDetailValue.setText(EquipNo);
				maintenanceHistoryDescriptionDetailValue.setText(EquipDesc);
				maintenanceHistorySerialNumberDetailValue.setText(SerialNo);				
				maintenanceHistoryOrderByDetailValue.setText(OrderBy);				
				maintenanceHistoryContactPhoneDetailValue.setText(ContactPhone);				
				maintenanceHistoryProbTitleDetailValue.setText(ProbTitle);				
				maintenanceHistoryProbDescDetailValue.setText(ProbDesc);				
				maintenanceHistoryProbResDetailValue.setText(ProbRes);				
				maintenanceHistoryPrimaryTechDetailValue.setText(PrimaryTech);				
				maintenanceHistoryRecvDateDetailValue.setText(RecvDate);				
				maintenanceHistoryDueDateDetailValue.setText(DueDate);				
				maintenanceHistoryCmplDateDetailValue.setText(CmplDate);				
			}
			}
			finally {
				c.close();
			}

			//Now load the part list
			StringBuilder
			tSB=new StringBuilder("");

			String
			productDesc="";

			int
			loopCounter=0,
			QtyLength=0,
			PartNoLength=0,
			ProductDescLength=0,

			//Column widths in the recordsets
			MaxQtyLength=0,
			MaxPartNoLength=0,
			MaxProductDescLength=0;

			boolean
			hadSomePartsToGet=false;

			// The view returns the widest quantity, part number and description for the order; a
			// row here is also how the method knows the order has parts.
			Cursor
			c2=db.rawQuery("Select MaxQtyLength, MaxPartNoLength, MaxProductDescLength from vwMaintenanceOrderPartHistoryMaxLengthByOrderID where OrderID=?", new String[] {Common.SelectedOrderID});
			try {

			while(c2.moveToNext()) {
			   //Set values
				MaxQtyLength=c2.getInt(0);
				MaxPartNoLength=c2.getInt(1);
				MaxProductDescLength=c2.getInt(2);
				hadSomePartsToGet=true;
			}
			}
			finally {
				c2.close();
			}

			//If this order has no parts, then get out now
			if(hadSomePartsToGet==false) {
				maintenanceHistoryPartListDetail.setText("");
				maintenanceHistoryPartListHeader.setText("No Parts Listed");
				// The finally block still runs after this return, so the database close rule still
				// holds.
				return;
			}

			//At this point, we know we have some parts to get (and the max lengths of each), so set the header
			maintenanceHistoryPartListHeader.setText("Parts List");

			//Get Qty
			QtyLength=3;
			// Quantities are right-aligned. For example, with MaxQtyLength 5, two spaces go before
			// "Qty"; with a maximum of 2, the header width of 3 becomes the column width.
			if(MaxQtyLength>QtyLength) {
				//Add padding for the difference in width
				for(loopCounter=0;loopCounter<MaxQtyLength-QtyLength;loopCounter++) {
					tSB.append(" ");
				}
			}
			else {
				//The header is the widest, so use its width
				MaxQtyLength=QtyLength;
			}
			tSB.append("Qty");

			//Add some space between the columns
			tSB.append("  ");

			//Get PartNo
			PartNoLength=6;
			tSB.append("PartNo");
			// Part numbers are left-aligned, so the padding goes after the header. A maximum of 9
			// adds three spaces after "PartNo"; anything up to 6 sets the width to 6.
			if(MaxPartNoLength>PartNoLength) {
				//Add padding for the difference in width
				for(loopCounter=0;loopCounter<MaxPartNoLength-PartNoLength;loopCounter++) {
					tSB.append(" ");
				}
			}
			else {
				//The header is the widest, so use its width
				MaxPartNoLength=PartNoLength;
			}

			//Add some space between the columns
			tSB.append("  ");

			//Insert the "Description"
			tSB.append("Description");

			//Add a new line
			tSB.append("\n");

			sql="Select ";
			sql+="Quantity, PartNo, ProductDesc, QtyLength, PartNoLength, ProductDescLength ";
			// Parts come back in line order; each row brings its own value lengths, used below for
			// padding.
			sql+="from vwMaintenanceOrderPartHistory where OrderID=? order by LineNo";

			//We know we had data, so retrieve the full details now
			c2=db.rawQuery(sql, new String[] {Common.SelectedOrderID});
			try {
			while(c2.moveToNext()) {
				//Get the individual part information
				String
				quantity=c2.getString(0),
				partNo=c2.getString(1);
				productDesc=c2.getString(2);
				QtyLength=c2.getInt(3);
				PartNoLength=c2.getInt(4);
				ProductDescLength=c2.getInt(5);

				//Get Qty
				if(MaxQtyLength>QtyLength) {
					//Add padding for the difference in width
					for(loopCounter=0;loopCounter<MaxQtyLength-QtyLength;loopCounter++) {
						tSB.append(" ");
					}
				}

				//Add the quantity
				tSB.append(quantity);

				//Add some space between the columns
				tSB.append("  ");

				//Get PartNo
				tSB.append(partNo);
				// Pads the part number on the right so the description starts at the same position
				// on every line; the description is last and is not padded.
				if(MaxPartNoLength>PartNoLength) {
					//Add padding for the difference in width
					for(loopCounter=0;loopCounter<MaxPartNoLength-PartNoLength;loopCounter++) {
						tSB.append(" ");
					}
				}

				//Add some space between the columns
				tSB.append("  ");

				//Add the product
				tSB.append(productDesc);

				//Finish this part information
				tSB.append("\n");
			}
			}
			finally {
				c2.close();
			}

			//Finally display this combined part list in the details area
			maintenanceHistoryPartListDetail.setText(tSB.toString());


		}
		catch(Exception ex) {
			ErrorLog.LogError(ex,"DisplayMaintenanceOrderDetails OrderID: "+Common.SelectedOrderID,Common.Debugging);
		}
		finally {
			//Close the database if it was closed when we got into the method
			if(databaseWasOpen==false) {
		       	Common.dbh.close();
			}
		}
	}

	public void CloseMaintenanceOrderHistory() {
		// Clears the shared selection so the next screen that reads it does not get this screen's
		// order.
		Common.SelectedOrderID="";
		Intent intent=new Intent();
    	setResult(RESULT_CANCELED,intent);
    	finish();
	}
	  	
	/**
	 * The back key is swallowed, so this screen finishes only through CloseMaintenanceOrderHistory
	 * here.
	 */
	@Override
    public void onBackPressed() {
        //Do nothing
    }
}
