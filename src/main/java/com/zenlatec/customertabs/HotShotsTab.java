/*
 * Shows a scrollable list of delivery cards built from the local SQLite tables, filtered by a
 * spinner choice and refreshed on demand. onCreate registers the activity in
 * Common.RMV.DeliveryForm and picks a layout by screen size; onStart then either exits the app or,
 * once the service reports a login, runs LoadControls. LoadControls binds the views, fills the
 * spinner and wires the spinner and refresh button, all of which end in LoadDeliveries.
 * LoadDeliveries picks one of several queries by Common.SelectedDeliveryOption and
 * Common.UseTruckLoadSystem, and builds one DeliveryControl per row with address and line-item
 * text. The static flag Common.LoadDeliveriesCalled is shared by these paths so that
 * UpdateDeliveryView skips a load while another is flagged.
 */
package com.zenlatec.customertabs;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;

import com.zenlatec.R;
import com.zenlatec.classes.BadgeTabManager;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.DatabaseHelper;
import com.zenlatec.classes.DeliveryControl;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.services.RouteMobileService;

public class HotShotsTab extends Activity {

    /**
     * Spinner labels, built in LoadControls; an option's position doubles as the
     * Common.SelectedDeliveryOption value that selects the query.
     */
    private String[] DeliveryOptions;
	/**
	 * Becomes true only after onStart has run LoadControls; it stays false if the service was not
	 * logged in.
	 */
	public boolean Loaded=false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Publishes this instance so other code can reach it through Common.RMV.DeliveryForm;
		// onDestroy clears the reference.
		Common.RMV.DeliveryForm=this;

		// Only 0, 10 and 20 have dedicated layouts; any other value falls back to the standard
		// layout, as 0 does.
		switch(Common.ScreenSize)
		{
			case 0:
				setContentView(R.layout.hot_shots);
				break;
			case 10:
				setContentView(R.layout.hot_shots_large);
				break;
			case 20:	//xlarge
				setContentView(R.layout.hot_shots_xlarge);
				break;
			default:
				setContentView(R.layout.hot_shots);
				break;
		}


	}
	
	@Override
	public void onStart()
	{
		super.onStart();

		// The logout check comes first, so a logged-out user exits even if the service still
		// reports a login; if neither holds, no controls are loaded.
		if(Common.LoggedOut)
		{
			Common.RMV.MainForm.ExitRouteMobile(false);
		}
		else
		{
		if (RouteMobileService.LoggedIn) {
			LoadControls();
			Loaded=true;
		}
		}
	}

	@Override
	public void onDestroy()
	{
		// Card controls are disposed before the shared reference is cleared, while the layout is
		// still reachable.
		DisposeDeliveryControls();
		Common.RMV.DeliveryForm=null;
		super.onDestroy();
	}
	
	  public void UpdateDeliveryView()
	{
			try {
				// Guard against overlapping loads: if a spinner, refresh or initial load has
				// already set the flag, this call does nothing.
				if (!Common.LoadDeliveriesCalled) {
					Common.LoadDeliveriesCalled = true;
					LoadDeliveries();
					// LoadDeliveries also clears the flag in its finally block, so this reset is a
					// second clear after a normal return.
					Common.LoadDeliveriesCalled = false;
				}
			} catch (Exception ex) {
				ErrorLog.LogError(ex, "HotShotsTab.UpdateDeliveryView", Common.Debugging);
			}
	}

	public void DisposeDeliveryControls() {
		//clears out the delivery controls
		try
		{
		// Only children that are DeliveryControl get dispose(); any Throwable, including the case
		// where the layout is still null before LoadControls ran, is ignored.
		for (int i = 0; i < hotShotDeliveriesLinearLayout.getChildCount(); i++) {
			View DeliveryControlView = hotShotDeliveriesLinearLayout.getChildAt(i);
			if (DeliveryControlView instanceof DeliveryControl) {
				((DeliveryControl) DeliveryControlView).dispose();
			}
		}
		} catch (Throwable e) {

		}
	}

	/**
	 * These view fields stay null until LoadControls binds them; LoadDeliveries waits for the
	 * layout field to be set.
	 */
	LinearLayout hotShotDeliveriesLinearLayout;
	public ScrollView hotShotsScrollLayout;
	Button btnDeliveryRefresh;
	Spinner  ddlDeliveryOptions;


	public void ScrollToTop() {
		//scrolls to the top of the list
		try {
			// Posting the scroll queues it behind pending layout work on the view's thread, so
			// fullScroll acts on the laid-out list.
			hotShotsScrollLayout.post(new Runnable() {
				public void run() {
					hotShotsScrollLayout.fullScroll(View.FOCUS_UP);
				}
			});
		} catch (Exception e) {
			ErrorLog.LogError(e, "HotShotsTab: ScrollToTop", false);
		}


	}

	public void LoadControls()
	{
		Common.RMV.MainForm.ChangeHeaderVisibility(false); //hides header
		// Clears the guard so the load at the end of this method is not skipped by a flag left set
		// by an earlier path.
		Common.LoadDeliveriesCalled=false;

		hotShotDeliveriesLinearLayout = (LinearLayout) findViewById(R.id.hotShotDeliveriesLinearLayout);
		hotShotsScrollLayout=(ScrollView)findViewById(R.id.hotShotsScrollLayout);

	 ddlDeliveryOptions = (Spinner)findViewById(R.id.ddlDeliveryOptions);

		// The array has a fourth slot only when mobile orders are enabled; position 3 maps to the
		// HotShotsSync query in LoadDeliveries.
		if(Common.CreateDeliveryOrders)
		{
			DeliveryOptions = new String[4];
		}
		else
		{
			DeliveryOptions = new String[3];
		}
		DeliveryOptions[0]="Open Deliveries";
		DeliveryOptions[1]="Completed Deliveries";
		DeliveryOptions[2]="All Deliveries";
		if(Common.CreateDeliveryOrders)
		{
			DeliveryOptions[3]="*Mobile Orders*";
		}

		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_dropdown_item_1line, DeliveryOptions);
		ddlDeliveryOptions.setAdapter(dataAdapter);

		//set selected option
	ddlDeliveryOptions.setSelection(Common.SelectedDeliveryOption,true);

		//add listener
		ddlDeliveryOptions.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			public void onItemSelected(AdapterView<?> parent,
									   View view, int pos, long id) {
				String colorMethodChosen = (String)parent.getItemAtPosition(pos);

				// The choice is matched by label text, and each match stores its position as the
				// option number LoadDeliveries reads.
				if(colorMethodChosen.equals(DeliveryOptions[0]))
				{
					//open
					Common.SelectedDeliveryOption=0;
					// Sets the guard before loading so UpdateDeliveryView calls made during the
					// load are skipped; LoadDeliveries clears it in its finally block.
					Common.LoadDeliveriesCalled=true;
					LoadDeliveries();
				}
				if(colorMethodChosen.equals(DeliveryOptions[1]))
				{
					//completed
					Common.SelectedDeliveryOption=1;
					Common.LoadDeliveriesCalled=true;
					LoadDeliveries();
				}
				if(colorMethodChosen.equals(DeliveryOptions[2]))
				{
					//all
					Common.SelectedDeliveryOption=2;
					Common.LoadDeliveriesCalled=true;
					LoadDeliveries();
				}
				// CreateDeliveryOrders is checked first because with a three-label array, index 3
				// would throw; && stops before the array access.
				if(Common.CreateDeliveryOrders && colorMethodChosen.equals(DeliveryOptions[3]))
				{
					//Mobile Orders Only
					Common.SelectedDeliveryOption=3;
					Common.LoadDeliveriesCalled=true;
					LoadDeliveries();
				}


			}
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});

		btnDeliveryRefresh  = (Button)findViewById(R.id.btnDeliveryRefresh);

		btnDeliveryRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// When enabled, every row whose acknowledgement time is empty or '0' is stamped
				// with the current time and flagged RouteUpdate=1 before the list is rebuilt, so
				// the reloaded cards show the acknowledgement.
				if(Common.RM_AcknowledgeDeliveryOnConfirmPress) {
					//acknowledge all unacknowledged hot shots
					SQLiteDatabase db=Common.dbh.getWritableDatabase();
					db.execSQL("update hotshots set whendeviceacknowledged='" + Common.GetCurrentDateTimeString(false) + "', RouteUpdate=1 where whendeviceacknowledged='' or whendeviceacknowledged='0'");
					db.close();
				}

				Common.LoadDeliveriesCalled=true;
				LoadDeliveries();

				//STOP VIBRATE
				Vibrator vib= (Vibrator)Common.RMV.MainForm.getSystemService(Context.VIBRATOR_SERVICE);
				if (vib!=null)
					vib.cancel();
				Common.HotShotUnacknowledged=false;
				RouteMobileService.clearDeliveryNotification();
			}
		});
		// The flag was cleared at the start of this method and nothing here sets it, so this
		// initial load runs; the flag is then cleared again.
		if(Common.LoadDeliveriesCalled==false) {
			LoadDeliveries();
		}
		Common.LoadDeliveriesCalled=false;
	}

	
	/**
	 * Rebuilds every card from the database for the current filter, then sets tab badge 0 to the
	 * number of rows read.
	 */
	public void LoadDeliveries()
	{
		//loads the deliveries for the selected option

		synchronized(this)
		{

		int DeliveryCount = 0;

		try
		{		
			//waits for the layout to become available
			int TryCount=0;
		// Polls up to 100 times at 100 ms, about 10 seconds in all, sleeping on the calling thread
		// until LoadControls has bound the layout.
		while(TryCount<100 && hotShotDeliveriesLinearLayout==null)
		{
		Thread.sleep(100);
		TryCount=TryCount+1;
		}

			if(hotShotDeliveriesLinearLayout==null) {
				// Returning here still runs the finally block that clears the guard, but skips the
				// badge update after it.
				return;
			}

			// Controls are disposed before removeAllViews detaches them, while they are still
			// children of the layout.
			DisposeDeliveryControls();

			try {
				hotShotDeliveriesLinearLayout.removeAllViews();
			} catch (Exception ex) {
				ErrorLog.LogError(ex, "HotShotsTab.LoadDeliveries hotShotDeliveriesLinearLayout.removeAllViews();", Common.Debugging);
			}

			DatabaseHelper dbh = new DatabaseHelper(this);
			SQLiteDatabase db = dbh.getReadableDatabase();

			String SQL = "";

			// The value is spliced into "1=..." in the open-delivery filters: with
			// arrival/departure off, "1=0" is false and only rows with WhenCompleted empty or '0'
			// count as open; with it on, a row with an Arrival but no Departure also shows as
			// open.
			String UseArrivalDepartureNotService="0";
			if(Common.RM_UseArrivalDeparture)
			{
				UseArrivalDepartureNotService="1";
			}

			// Set for option 3, it switches both the header and line-item queries to the Sync
			// tables and is passed to each card.
			boolean FromSync=false;

			if(Common.SelectedDeliveryOption==0) {
				//get open deliveries
				SQL = "SELECT hs.HotShotID, hs.CustomerID, c.CompanyName, hs.AddressName, hs.Address1, hs.Address2, hs.City, hs.State, hs.Zip, hs.WhenAccepted, hs.WhenDue, hs.Comment, hs.WhenDeviceAcknowledged, hs.WhenCompleted, hs.InvoiceNo, hs.ContactInfo, " +
						"hs.IsHotShot, hs.HotShotMinutes, ifnull(c.Notes,'') as Notes, c.UrgentNote, hs.PONumber, hs.InvoiceComments, hs.OrderedBy, hs.Arrival, " +
						"hs.Departure, hs.CountDownTimerThreshold, hs.MerchandiseAmt, hs.TaxAmt, hs.OrderTotal, hs.LockPricing, hs.EmailInvoiceTo, hs.PaymentID, hs.PrePayAmount, hs.PaymentTypeID, hs.CheckNoApprovalCode, hs.CreditCardID, " +
						"hs.DetailCount, i.RouteUpdate, c.WorkNo " +
						"FROM HotShots hs " +
						"left outer join Customer c on hs.CustomerID=c.CustomerID " +
						"left outer join Invoices i on hs.InvoiceNo=i.InvoiceNo " +
						"where ((hs.WhenCompleted='' or hs.WhenCompleted='0') or ((Departure='' or Departure='0') and Arrival<>'' and 1="+UseArrivalDepartureNotService+" )) order by hs.Priority";
			}
			else if(Common.SelectedDeliveryOption==1) {

				//get completed deliveries
				SQL = "SELECT hs.HotShotID, hs.CustomerID, c.CompanyName, hs.AddressName, hs.Address1, hs.Address2, hs.City, hs.State, hs.Zip, hs.WhenAccepted,  hs.WhenDue, hs.Comment, hs.WhenDeviceAcknowledged, hs.WhenCompleted, hs.InvoiceNo, hs.ContactInfo, " +
						"hs.IsHotShot, hs.HotShotMinutes, ifnull(c.Notes,'') as Notes, c.UrgentNote, hs.PONumber, hs.InvoiceComments, hs.OrderedBy, hs.Arrival, " +
						"hs.Departure, hs.CountDownTimerThreshold, hs.MerchandiseAmt, hs.TaxAmt, hs.OrderTotal, hs.LockPricing, hs.EmailInvoiceTo, hs.PaymentID, hs.PrePayAmount, hs.PaymentTypeID, hs.CheckNoApprovalCode, hs.CreditCardID, " +
						"hs.DetailCount, i.RouteUpdate, c.WorkNo " +
						"FROM HotShots hs " +
						"left outer join Customer c on hs.CustomerID=c.CustomerID " +
						"left outer join Invoices i on hs.InvoiceNo=i.InvoiceNo " +
						"where (hs.WhenCompleted<>'' and hs.WhenCompleted<>'0') order by hs.Priority";
			}
			else if(Common.SelectedDeliveryOption==2) {
				//get all deliveries

				SQL = "SELECT hs.HotShotID, hs.CustomerID, c.CompanyName, hs.AddressName, hs.Address1, hs.Address2, hs.City, hs.State, hs.Zip, hs.WhenAccepted,  hs.WhenDue, hs.Comment, hs.WhenDeviceAcknowledged, hs.WhenCompleted, hs.InvoiceNo, hs.ContactInfo, " +
						"hs.IsHotShot, hs.HotShotMinutes, ifnull(c.Notes,'') as Notes, c.UrgentNote, hs.PONumber, hs.InvoiceComments, hs.OrderedBy, hs.Arrival, " +
						"hs.Departure, hs.CountDownTimerThreshold, hs.MerchandiseAmt, hs.TaxAmt, hs.OrderTotal, hs.LockPricing, hs.EmailInvoiceTo, hs.PaymentID, hs.PrePayAmount, hs.PaymentTypeID, hs.CheckNoApprovalCode, hs.CreditCardID, " +
						"hs.DetailCount, i.RouteUpdate, c.WorkNo " +
						"FROM HotShots hs " +
						"left outer join Customer c on hs.CustomerID=c.CustomerID " +
						"left outer join Invoices i on hs.InvoiceNo=i.InvoiceNo " +
						"order by hs.Priority";

			}
			else if(Common.SelectedDeliveryOption==3)
			{
				//mobile orders only

				FromSync=true;

				// Unlike options 0 to 2, this reads HotShotsSync, takes RouteUpdate from the row
				// itself with no Invoices join, and sorts by descending priority; every branch
				// keeps the same 39-column order that the row loop reads by index.
				SQL = "SELECT hs.HotShotID, hs.CustomerID, c.CompanyName, hs.AddressName, hs.Address1, hs.Address2, hs.City, hs.State, hs.Zip, hs.WhenAccepted,  hs.WhenDue, hs.Comment, hs.WhenDeviceAcknowledged, hs.WhenCompleted, hs.InvoiceNo, hs.ContactInfo, " +
						"hs.IsHotShot, hs.HotShotMinutes, ifnull(c.Notes,'') as Notes, c.UrgentNote, hs.PONumber, hs.InvoiceComments, hs.OrderedBy, hs.Arrival, " +
						"hs.Departure, hs.CountDownTimerThreshold, hs.MerchandiseAmt, hs.TaxAmt, hs.OrderTotal, hs.LockPricing, hs.EmailInvoiceTo, hs.PaymentID, hs.PrePayAmount, hs.PaymentTypeID, hs.CheckNoApprovalCode, hs.CreditCardID, " +
						"hs.DetailCount, hs.RouteUpdate, c.WorkNo " +
						"FROM HotShotsSync hs " +
						"left outer join Customer c on hs.CustomerID=c.CustomerID order by hs.Priority DESC";
			}


			// In truck-load mode, options 0 to 2 get an extra TruckLoadID filter for
			// Common.SelectedTruckLoadID; the option 3 query is identical to the one above.
			if(Common.UseTruckLoadSystem)
			{
				if (Common.SelectedDeliveryOption == 0) {
					//get open deliveries
					SQL = "SELECT hs.HotShotID, hs.CustomerID, c.CompanyName, hs.AddressName, hs.Address1, hs.Address2, hs.City, hs.State, hs.Zip, hs.WhenAccepted,  hs.WhenDue, hs.Comment, hs.WhenDeviceAcknowledged, hs.WhenCompleted, hs.InvoiceNo, hs.ContactInfo, " +
							"hs.IsHotShot, hs.HotShotMinutes, ifnull(c.Notes,'') as Notes, c.UrgentNote, hs.PONumber, hs.InvoiceComments, hs.OrderedBy, hs.Arrival, " +
							"hs.Departure, hs.CountDownTimerThreshold, hs.MerchandiseAmt, hs.TaxAmt, hs.OrderTotal, hs.LockPricing, hs.EmailInvoiceTo, hs.PaymentID, hs.PrePayAmount, hs.PaymentTypeID, hs.CheckNoApprovalCode, hs.CreditCardID, " +
							"hs.DetailCount, i.RouteUpdate, c.WorkNo " +
							"FROM HotShots hs " +
							"left outer join Customer c on hs.CustomerID=c.CustomerID " +
							"left outer join Invoices i on hs.InvoiceNo=i.InvoiceNo " +
							"where ((hs.WhenCompleted='' or hs.WhenCompleted='0') or (Departure in ('','0') and Arrival<>'' and 1="+UseArrivalDepartureNotService+")) and TruckLoadID="+Common.SelectedTruckLoadID+" order by hs.Priority";
				} else if (Common.SelectedDeliveryOption == 1) {

					//get completed deliveries
					SQL = "SELECT hs.HotShotID, hs.CustomerID, c.CompanyName, hs.AddressName, hs.Address1, hs.Address2, hs.City, hs.State, hs.Zip, hs.WhenAccepted,  hs.WhenDue, hs.Comment, hs.WhenDeviceAcknowledged, hs.WhenCompleted, hs.InvoiceNo, hs.ContactInfo, " +
							"hs.IsHotShot, hs.HotShotMinutes, ifnull(c.Notes,'') as Notes, c.UrgentNote, hs.PONumber, hs.InvoiceComments, hs.OrderedBy, hs.Arrival, " +
							"hs.Departure, hs.CountDownTimerThreshold, hs.MerchandiseAmt, hs.TaxAmt, hs.OrderTotal, hs.LockPricing, hs.EmailInvoiceTo, hs.PaymentID, hs.PrePayAmount, hs.PaymentTypeID, hs.CheckNoApprovalCode, hs.CreditCardID, " +
							"hs.DetailCount, i.RouteUpdate, c.WorkNo " +
							"FROM HotShots hs " +
							"left outer join Customer c on hs.CustomerID=c.CustomerID " +
							"left outer join Invoices i on hs.InvoiceNo=i.InvoiceNo " +
							"where (hs.WhenCompleted<>'' and hs.WhenCompleted<>'0')" +
							" and TruckLoadID=" + Common.SelectedTruckLoadID +
							" order by hs.Priority";

				} else if (Common.SelectedDeliveryOption == 2) {
					//get all deliveries

					SQL = "SELECT hs.HotShotID, hs.CustomerID, c.CompanyName, hs.AddressName, hs.Address1, hs.Address2, hs.City, hs.State, hs.Zip, hs.WhenAccepted,  hs.WhenDue, hs.Comment, hs.WhenDeviceAcknowledged, hs.WhenCompleted, hs.InvoiceNo, hs.ContactInfo, " +
							"hs.IsHotShot, hs.HotShotMinutes, ifnull(c.Notes,'') as Notes, c.UrgentNote, hs.PONumber, hs.InvoiceComments, hs.OrderedBy, hs.Arrival, " +
							"hs.Departure, hs.CountDownTimerThreshold, hs.MerchandiseAmt, hs.TaxAmt, hs.OrderTotal, hs.LockPricing, hs.EmailInvoiceTo, hs.PaymentID, hs.PrePayAmount, hs.PaymentTypeID, hs.CheckNoApprovalCode, hs.CreditCardID, " +
							"hs.DetailCount, i.RouteUpdate, c.WorkNo " +
							"FROM HotShots hs " +
							"left outer join Customer c on hs.CustomerID=c.CustomerID " +
							"left outer join Invoices i on hs.InvoiceNo=i.InvoiceNo " +
							"Where TruckLoadID=" + Common.SelectedTruckLoadID +
							" order by hs.Priority";
				} else if (Common.SelectedDeliveryOption == 3) {
					//mobile orders only

					FromSync=true;

					SQL = "SELECT hs.HotShotID, hs.CustomerID, c.CompanyName, hs.AddressName, hs.Address1, hs.Address2, hs.City, hs.State, hs.Zip, hs.WhenAccepted,  hs.WhenDue, hs.Comment, hs.WhenDeviceAcknowledged, hs.WhenCompleted, hs.InvoiceNo, hs.ContactInfo, " +
							"hs.IsHotShot, hs.HotShotMinutes, ifnull(c.Notes,'') as Notes, c.UrgentNote, hs.PONumber, hs.InvoiceComments, hs.OrderedBy, hs.Arrival, " +
							"hs.Departure, hs.CountDownTimerThreshold, hs.MerchandiseAmt, hs.TaxAmt, hs.OrderTotal, hs.LockPricing, hs.EmailInvoiceTo, hs.PaymentID, hs.PrePayAmount, hs.PaymentTypeID, hs.CheckNoApprovalCode, hs.CreditCardID, " +
							"hs.DetailCount, hs.RouteUpdate, c.WorkNo " +
							"FROM HotShotsSync hs " +
							"left outer join Customer c on hs.CustomerID=c.CustomerID order by hs.Priority DESC";
				}}

			Cursor c=db.rawQuery(SQL, null);
			try {
		
            // Row values are declared once and overwritten for each cursor row.
            int hotShotId=0;
            int customerId=0;
            String companyName="";
			String address="";
            String whenAccepted = "";
            String whenDue = "";
			String whenAcknowledged = "";
			String whenCompleted = "";
			String invoiceNo = "";
		String contactInfo = "";
			int isHotShot=0;
			int hotShotMinutes=0;
		String customerNotes="";
		String lineItems="";
			int customerUrgentNote=0;
		String poNumber="";
		String invoiceComments="";
		String orderedBy="";
		String arrival="";
		String departure="";
		int countdownTimerColor=0;
		double merchandiseAmt = 0;
		double taxableAmt = 0;
		double orderTotal = 0;
		int lockPricing = 0;
		String emailInvoiceTo="";
		int paymentID=0;
		double prePayAmount=0;
		int paymentTypeID=0;
		String checkNoApprovalCode="";
		int creditCardID=0;
			int detailCount=0;
		String workNo="";
			boolean includeThisDeliveryInInvoiceButton=false;
			String deliveryErrorMsg="";
			int routeMobileUpdated=0;

        	while(c.moveToNext())
        		{
				// The count goes up before the company check, so rows without a matching customer
				// add to the badge and card numbering even though no card is built for them.
				DeliveryCount=DeliveryCount+1;

                    hotShotId = c.getInt(0);
                    customerId = c.getInt(1);
                    companyName = c.getString(2);
			// A null company name means the left join found no Customer row; such a row gets no
			// card.
			if (companyName != null) {

				address = companyName + "\n";

				String addressName=c.getString(3);
				String address1=c.getString(4);
				String address2=c.getString(5);

			String city = c.getString(6);
			String state = c.getString(7);
			String zip = c.getString(8);
                	whenAccepted = c.getString(9);
            		whenDue = c.getString(10);
				String comment = c.getString(11);
				whenAcknowledged=c.getString(12);
				whenCompleted = c.getString(13);
				invoiceNo = c.getString(14);
			contactInfo = c.getString(15);
					isHotShot=c.getInt(16);
					hotShotMinutes=c.getInt(17);
					customerNotes=c.getString(18);
						customerUrgentNote=c.getInt(19);
					poNumber=c.getString(20);
					invoiceComments=c.getString(21);
					orderedBy=c.getString(22);
					arrival=c.getString(23);
					departure=c.getString(24);
					countdownTimerColor=c.getInt(25);
					merchandiseAmt = c.getDouble(26);
				taxableAmt = c.getDouble(27);
					orderTotal = c.getDouble(28);
				lockPricing=c.getInt(29);
				emailInvoiceTo=c.getString(30);
				paymentID=c.getInt(31);
				prePayAmount=c.getDouble(32);
				paymentTypeID=c.getInt(33);
				checkNoApprovalCode=c.getString(34);
				creditCardID=c.getInt(35);
				detailCount=c.getInt(36);
				routeMobileUpdated=c.getInt(37);
				workNo=c.getString(38);

				if(addressName==null)
				{
					addressName="";
				}
				if(address1==null)
				{
					address1="";
				}
				if(address2==null)
				{
					address2="";
				}
				if(city==null)
				{
					city="";
				}
				if(state==null)
				{
					state="";
				}
				if(zip==null)
				{
					zip="";
				}
				if(workNo==null) {
					workNo = "";
				}


				// The address name line is left out when it is empty or when address1 is exactly "
				// Ship Address".
				if(!"".equals(addressName) && !"  Ship Address".equals(address1))
				{
					address+=addressName.trim()+"\n";
				}
				// Address lines equal to "0" are treated as empty and left out.
				if(!"".equals(address1) && !"0".equals(address1))
				{
					address+=address1.trim()+"\n";
				}
				if(!"".equals(address2) && !"0".equals(address2))
				{
					address+=address2.trim()+"\n";
				}

				// The city line is always added, e.g. city "Springfield", state "IL", zip "62701"
				// gives "Springfield, IL  62701"; with all three empty it becomes ",  ".
				address+=city+", "+state+"  "+zip;



					lineItems="";
					int foundRows = 0;
					//make line items
					Cursor c1 = db.rawQuery("SELECT i.StockNo,  hsd.Quantity, hsd.Comment, hsd.SaleTypeID, i.QuantityDecimals FROM HotShotDetails"+(FromSync==true?"Sync":"")+" hsd inner join Inventory i on hsd.ProductID=i.ProductID where hsd.HotShotID=" + String.valueOf(hotShotId)+" order by i.StockNo COLLATE NOCASE", null);
					try {
					while (c1.moveToNext()) {
						foundRows = foundRows + 1;
						double qty=c1.getDouble(1);
						int quantityDecimals=c1.getInt(4);
						lineItems=lineItems+"  ";


						// A quantity of 0 prints as "Unknown Quantity of "; otherwise the value
						// from Common.StripTrailingZeros is followed by four spaces, so quantity 2
						// of stock "AB1" reads "  2    AB1 (sale type) ".
						if(qty==0)
						{
							lineItems=lineItems+"Unknown Quantity of ";
						}
						else
						{
							lineItems=lineItems+ Common.StripTrailingZeros(qty)+"    ";
						}
						lineItems=lineItems+ c1.getString(0) + " (" + Common.GetSaleTypeName(c1.getInt(3))+") ";
						String Comment = c1.getString(2).trim();
						// A detail comment is appended in parentheses only when its trimmed text
						// is not empty.
						if (!"".equals(Comment)) {
							lineItems += " ("+Comment+")";
						}

						lineItems = lineItems + "\n";
					}
					} finally {
					c1.close();
					}

				includeThisDeliveryInInvoiceButton=false;

				// "0" is stored for unset times; it is blanked so the card treats it the same as
				// empty.
				if("0".equals(whenAcknowledged)) {
					whenAcknowledged = "";
				}
				if("0".equals(whenCompleted)) {
					whenCompleted = "";
				}

				if(routeMobileUpdated==0 && (!"0".equals(invoiceNo) && !"".equals(invoiceNo))) { //only invoiced deliveries without a pending route update
					includeThisDeliveryInInvoiceButton=true;
				}

				deliveryErrorMsg="";
				// A mismatch, e.g. DetailCount 3 with 2 joined rows, gives the message "should
				// have 3 line item(s), but 2 were loaded" on the card.
				if(detailCount!=foundRows)
				{
					deliveryErrorMsg="Error Loading Delivery!\nThe Delivery should have "+String.valueOf(detailCount)+" line item(s),\n" +
									"but "+String.valueOf(foundRows)+" were loaded.\n\n" +
									"A Partial Sync will likely clear this problem up.";
				}

			
				// DeliveryCount goes in as the card's 1-based position in the query result.
				DeliveryControl cc = new DeliveryControl(this,this,null,FromSync, hotShotId, customerId,companyName,address,whenAccepted,whenDue,comment,whenAcknowledged,whenCompleted,invoiceNo, contactInfo,isHotShot,hotShotMinutes,lineItems,DeliveryCount,customerNotes,customerUrgentNote,poNumber,invoiceComments,orderedBy,arrival,departure,countdownTimerColor,merchandiseAmt,taxableAmt, orderTotal,lockPricing,emailInvoiceTo, paymentID, prePayAmount,paymentTypeID,checkNoApprovalCode,creditCardID, includeThisDeliveryInInvoiceButton,workNo,deliveryErrorMsg);
				hotShotDeliveriesLinearLayout.addView(cc);


			}
        		}
		
			} finally {
		// The row cursor is closed before the database and its helper, and the finally block runs
		// even when building a card throws.
		c.close();
		db.close();
		dbh.close();
			}

			// Set only when the whole query and card build finish without an exception.
			Common.DeliveryWindowFirstLoadComplete=true;

		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "LoadDeliveries Error", false);
		}
		finally
		{
			// The guard is cleared on every exit of the try, including errors and the early
			// return.
			Common.LoadDeliveriesCalled=false;
		}

			try {
				// Any failure while updating the badge is ignored.
				BadgeTabManager bm = BadgeTabManager.getInstance();
				bm.setBadgeAtIndex(DeliveryCount, 0);
			} catch (Exception e) {

			}

		}

	}

/**
 * The empty override consumes the back press, so the activity is not closed by it.
 */
@Override
	public void onBackPressed() {
		//disable back button
	}


	public void CheckDeliveryOrderCustomersForRICs()
	{
		try {
			// Each child is cast to DeliveryControl; a failing child is logged and the loop goes
			// on to the next one.
			for (int i = 0; i < hotShotDeliveriesLinearLayout.getChildCount(); i++) {
				View CardControlView = hotShotDeliveriesLinearLayout.getChildAt(i);
				//check each delivery's customer for RICs
				try {
					((DeliveryControl) CardControlView).CheckCustomerForRICs();
				} catch (Exception error) {
					ErrorLog.LogError(error, "HotShotsTab.CheckDeliveryOrderCustomersForRICs inside loop", Common.Debugging,this);
				}

			}
		}
		catch(Exception error)
		{
			// This outer handler logs failures outside the per-child calls, such as the layout not
			// yet being bound.
			ErrorLog.LogError(error,"HotShotsTab.CheckDeliveryOrderCustomersForRICs",Common.Debugging,this);
		}

	}
}
