/*
 * Lets the user pick a Bluetooth printer from a list, then saves the choice and offers a test
 * print. onStart fills the list adapter from a local SQLite table of previously seen devices,
 * keeping only names that contain an accepted fragment. Discovery callbacks, posted onto the main
 * thread through mHandler, clear and refill that same adapter, and onStop rewrites the table from
 * whatever the adapter then holds. Tapping a row derives a model tag from the device name and
 * either asks for a dithering value first or goes straight to StoreValuesAndExit. That method
 * writes shared preferences and Common fields and then asks whether to send a test print.
 */
package com.zenlatec;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.zenlatec.bluetooth.BluetoothConnector;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements the connector's discovery listener, so scan start, each found device, scan end and
 * scan errors are delivered to the callbacks below.
 */
public class PrinterSelection extends Activity implements BluetoothConnector.OnDiscoveryListener{
    
	//SQLITE FEATURES
	private static final String DATABASE_NAME = "bluetooth_devices.db";
	/**
	 * Schema version passed to DatabaseHelper; raising it runs onUpgrade, which drops and
	 * recreates the device table and loses the saved devices.
	 */
	private static final int DATABASE_VERSION = 1;
	private static final String DEVICES_TABLE = "bluetooth_devices";
	private static final String NAME = "name";
	private static final String ADDRESS = "address";
	
	private static final String BLUETOOTH_NAME = "bluetooth_name";
	private static final String BLUETOOTH_ADDR = "bluetooth_addr";
	
	//Bluetooth Features
	private ArrayList<String> addresses = new ArrayList<>();
	/**
	 * Obtained in onCreate; if that fails the activity finishes before discovery starts or the
	 * list is wired up.
	 */
	private BluetoothConnector mConnector;
	/**
	 * Shown in onDiscoveryStarted and dismissed in onDiscoveryFinished, so the finish callback
	 * relies on the start callback having run first.
	 */
	private ProgressDialog mProgress;
	private ListView mDeviceView;
	/**
	 * Static references set in onCreate and used by the preference, dialog and toast calls; each
	 * new instance of this activity overwrites them.
	 */
	private static Context thisContext;
	private static Activity thisActivity;
	
	//Printer Options
	private String connectionString;
	/**
	 * Stays empty for every selection except names with the prefix that also triggers the
	 * dithering prompt.
	 */
	private String printerPortName;
	/**
	 * Model tag derived from the tapped device name; empty when no marker matches.
	 */
	private String deviceNameToStore;
	private String deviceName;
	/**
	 * Upper-case name fragments; a device is listed, kept from discovery or saved to the table
	 * only if its upper-cased name contains one of them.
	 */
	private ArrayList<String> validPrinters = new ArrayList<>();
	
	//Alerts
	DialogInterface.OnClickListener show2ButtonDialogResult = new DialogInterface.OnClickListener() {
	    @Override
	    public void onClick(DialogInterface dialog, int which) {
	        // Yes starts a test print and leaves this screen open; No closes the screen. The
	        // dialog is made non-cancelable in show2ButtonDialog, so an answer has to come through
	        // one of these two buttons.
	        switch (which) {
	        case DialogInterface.BUTTON_POSITIVE:
	        	PrintTestClicked();
	        	break;
	        case DialogInterface.BUTTON_NEGATIVE:
	        	finish();
	            break;
	        }
	    }
	};
   
    private Device device;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Asks for at most one missing permission per call, and discovery further down starts
		// without waiting for the answer.
		RequestPermissions();
		addresses = new ArrayList<String>();
		// Picks the layout variant from Common.ScreenSize; any value other than 20 or 10 gets the
		// default layout.
		switch (Common.ScreenSize){
			case 20:  setContentView(R.layout.devices_xlarge); break;
			case 10: setContentView(R.layout.devices_large); break;
			case 0: setContentView(R.layout.devices); break;
			default: setContentView(R.layout.devices);
		}  
		
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    	Common.SelectedCustomerIDForReminder = 0;
    			
        thisContext = this;
        thisActivity = this;
        
    	ImageButton btnCancel = (ImageButton)this.findViewById(R.id.btnCancelPrinterSetup);
		btnCancel.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) { 					
				finish();
			} 		
		});
		 	
		ImageButton btnPrintTest_Clicked = (ImageButton)this.findViewById(R.id.btnPrintTest);
		btnPrintTest_Clicked.setOnClickListener(new View.OnClickListener(){
			public void onClick(View v) { 					
				PrintTestClicked();
			} 		
		});
		
		// If the connector can't be obtained, the message is toasted and the activity finishes;
		// the return stops the rest of onCreate from running.
		try {
			mConnector = BluetoothConnector.getConnector(this);
		} catch (IOException e) {
			Toast.makeText(this, e.getMessage(), Toast.LENGTH_SHORT).show();
			finish();
			return;
		}
		
		// Discovery starts before the list view is bound, but results go into mAdapter, which
		// already exists as a field, so found devices still appear once the adapter is attached.
		startDiscovery();
        
        mDeviceView = (ListView) findViewById(R.id.devices);
        mDeviceView.setAdapter(mAdapter);
        mDeviceView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
           
            public void onItemClick(AdapterView<?> parent, View view, int position,
                    long id) {
            	device = (Device) mAdapter.getItem(position);
            	
            	connectionString = device.getAddress();
            	deviceName = device.mName;
            	
            	// Both fields are reset on each tap so values from a previous selection don't
            	// carry over.
            	deviceNameToStore = "";
            	printerPortName = "";
            	
            	// The checks run in order and each match overwrites the last, so the last matching
            	// marker wins; for example, a name containing both the 250 and 450 markers stores
            	// the 450 one.
            	if (deviceName.toUpperCase().contains("DPP-250")){ deviceNameToStore = "DPP-250"; }
            	if (deviceName.toUpperCase().contains("DPP-350")){ deviceNameToStore = "DPP-350"; }
            	if (deviceName.toUpperCase().contains("DPP-450")){ deviceNameToStore = "DPP-450"; }
            	if (deviceName.toUpperCase().contains("WPP250")){ deviceNameToStore = "WPP250"; }
            	if (deviceName.toUpperCase().contains("WPP350")){ deviceNameToStore = "WPP350"; }
            	if (deviceName.toUpperCase().contains("WPP450")){ deviceNameToStore = "WPP450"; }
            	// This prefix also sets a port name and goes through the dithering prompt, which
            	// calls StoreValuesAndExit only after a valid answer; the return keeps the save
            	// below from running before that.
            	if (deviceName.toUpperCase().startsWith("WOOSIM")){ deviceNameToStore = "WOOSIM"; printerPortName = "BT:WOOSIM"; RequestDitheringValue(); return; }
            	if (deviceName.toUpperCase().startsWith("AB-")){ deviceNameToStore = "AZT"; }
            	
            	// If nothing matched, the model tag and port name stay empty but the address is
            	// still saved.
            	StoreValuesAndExit();
            }
        });
    }
    
    /**
     * Checks connect, then scan, then fine location, requests the first one that is missing on API
     * S or later, and returns. So a single call raises at most one prompt, and below API S nothing
     * is requested. All requests use code 2. The remaining permissions are asked for only on a
     * later call, such as the next onCreate.
     */
    public void RequestPermissions(){
    	
    	if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == -1){
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
    			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_CONNECT}, 2);
    			return;
    		}
    	}
        
    	if(ContextCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_SCAN) == -1){
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
    			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.BLUETOOTH_SCAN}, 2);
    			return;
    		}
    	}
        
    	// Last check, so no return is needed after the request.
    	if(ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == -1){
    		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S){
    			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    		}
    	}
    }
    
    
    /**
     * Persists the chosen address, model tag, port name and current dithering value, then mirrors
     * them into Common. It rebuilds the logo files, sets result 1 and asks about a test print, so
     * the screen stays open until that dialog is answered. commit writes synchronously, so the
     * values are stored before the dialog appears.
     */
    private void StoreValuesAndExit(){
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(thisContext);
		SharedPreferences.Editor editor = settings.edit();
		editor.putString("printer", connectionString);
		editor.putString("printerName", deviceNameToStore);
		editor.putString("printerPortName", printerPortName);
		editor.putString("logoDithering", String.valueOf(Common.RM_LogoDithering));
		editor.commit();
		
		Common.SelectedPrinterMacAddress = connectionString;
		Common.SelectedPrinterName = deviceNameToStore;
		Common.SelectedPrinterPortName = printerPortName;
		// Runs after the three Common fields are set, so it sees the new selection.
		Common.AssignPrinterInformation();
		
		// A failure while building the logo files is logged and does not stop the result or the
		// test-print prompt.
		try {
		  	SQLiteDatabase db = Common.dbh.getWritableDatabase();  			  	
		  	Common.CreateCompanyLogoFiles(thisContext, db);
		  	db.close();
		} catch (Exception e) {
		  	ErrorLog.LogError(e, "PrintSelection: OnCreate - OnItemSelected ", Common.Debugging);
		}
		
		setResult(1, new Intent());  		
		show2ButtonDialog("Do you want to send a test print?", "Initiate Test Print?", "Yes", "No", thisContext);
    }
    
	/**
	 * Shows a numeric input prefilled with the current dithering value. OK accepts only 0, 1 or 2,
	 * stores the value in Common and saves the selection; any other value shows an error and saves
	 * nothing, so the row must be tapped again.
	 */
	private void RequestDitheringValue(){
    	
    	try {
    		AlertDialog.Builder alert = new AlertDialog.Builder(this);
    		alert.setTitle("Please enter the dithering value of 0, 1, or 2\n(Currently " + String.valueOf(Common.RM_LogoDithering) + ")"); 
    		
    		final EditText input = new EditText(this); 
    		input.setInputType(InputType.TYPE_CLASS_NUMBER);
    		input.setText(String.valueOf(Common.RM_LogoDithering));
    		input.selectAll();
    		
    		alert.setView(input);

    		alert.setPositiveButton("OK", new DialogInterface.OnClickListener() { 
	    		public void onClick(DialogInterface dialog, int whichButton) {
	    			String value = input.getText().toString().trim();
	    			boolean validResponse = false;
	    			
	    			// Empty or non-numeric text throws here and is swallowed, leaving
	    			// validResponse false; for example, "3" parses but fails the range check.
	    			try {
	    				int returnValue = Integer.parseInt(value);
	    				if (returnValue == 0 || returnValue == 1 || returnValue == 2){
	    					validResponse = true;
	    				}
	    			}catch (Exception ex){ }
	    			
	   		    	if (validResponse){
	   		    		// Parsing again cannot throw, because validResponse is true only after a
	   		    		// successful parse.
	   		    		Common.RM_LogoDithering = Integer.parseInt(value); 
	   		    		StoreValuesAndExit();
					}else{
						Common.ShowDialogOnUI(thisActivity, value + " is not a valid dithering value.", "Invalid Dithering Value");
						Common.ToastOnUI(thisActivity, value + " is not a valid dithering value.");
					}
	    		}
    		}); 

    		// Cancel saves nothing, so any earlier selection in preferences remains.
    		alert.setNegativeButton("Cancel", new DialogInterface.OnClickListener() { 
    			public void onClick(DialogInterface dialog, int whichButton) { 
    				dialog.cancel(); 
    			}
			}); 

    		AlertDialog dialog = alert.create();
    		dialog.getWindow().setSoftInputMode(4);
    		dialog.show();
    		
    	}catch (Exception ex) {
    		ErrorLog.LogError(ex, "PrinterSelection: RequestDitheringValue", Common.Debugging);
    	}
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    /**
     * The back key is ignored; the screen is closed with the cancel button or the No answer of the
     * test-print dialog.
     */
    @Override
    public void onBackPressed() {
    	
    }
    
    /**
     * Opens the local device database; the table has name and address text columns and no key, so
     * it keeps whatever rows onStop writes, duplicates included.
     */
    private class DatabaseHelper extends SQLiteOpenHelper{

		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}
	
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table " 
					+ DEVICES_TABLE + " ("
					+ NAME + " text, "
					+ ADDRESS + " text" 
					+ ");");
		}
		
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			// An upgrade discards all stored devices by dropping and recreating the table.
			db.execSQL("DROP TABLE IF EXISTS " + DEVICES_TABLE);
			onCreate(db);
		}
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Loads saved devices into the list each time the screen becomes visible; a helper is
    	// created and the database closed on every call.
    	SQLiteOpenHelper dbHelper = new DatabaseHelper(this);
    	SQLiteDatabase db = dbHelper.getWritableDatabase();
    	String[] columns = { NAME, ADDRESS };
		Cursor cursor = db.query(
				DEVICES_TABLE, 
				columns, 
				null, 
				null, 
				null, 
				null, 
				null);
	
		// Rebuilt before the cursor rows are filtered; onDeviceFound and onStop filter by the same
		// list.
		validPrinters.clear();
		validPrinters.add("IPC DPP");
		validPrinters.add("DPP");
		validPrinters.add("WOOSIM");
		validPrinters.add("STAR");
		validPrinters.add("AB-");
		validPrinters.add("WPP");
		
		// Cleared first so rows are not doubled when onStart runs again after onStop.
		mAdapter.clear();
		
		// An empty table skips the loop and leaves the list empty.
		if (cursor != null && cursor.moveToFirst()) {
				int nameColumn = cursor.getColumnIndex(NAME);
				int addrColumn = cursor.getColumnIndex(ADDRESS);
				
				do {
					String name = cursor.getString(nameColumn);
					String addr = cursor.getString(addrColumn);
					
					boolean contains = false;
					for (String validPrinter : validPrinters){
						if (name.toUpperCase().contains(validPrinter)){
							contains = true;
							break;
						}
					}
					
					if(contains == true){
						Device device = new Device(name, addr);
						mAdapter.add(device);
					}
				} while(cursor.moveToNext());
			mAdapter.notifyDataSetChanged();
		}
		if (cursor != null) cursor.close();
	
		db.close();
    }
   
    /**
     * Replaces the whole table with the adapter's current rows inside one transaction, so the
     * table ends up holding the latest list. If anything throws before setTransactionSuccessful,
     * endTransaction rolls back the delete as well.
     */
    @Override
    protected void onStop() {
    	super.onStop();
    	
		SQLiteOpenHelper dbHelper = new DatabaseHelper(this);
		SQLiteDatabase db = dbHelper.getWritableDatabase();
	
		try {
			db.beginTransaction();
			db.delete(DEVICES_TABLE, null, null);
		
			int count = mAdapter.getCount();
			for (int i = 0; i < count; i++) {
				Device device = (Device) mAdapter.getItem(i);
				boolean contains = false;
				for (String validPrinter : validPrinters){
					if (device.getName().toUpperCase().contains(validPrinter)){
						contains = true;
						break;
					}
				}
				
				if(contains == true){
					ContentValues values = new ContentValues();
					values.put(NAME, device.getName());
					values.put(ADDRESS, device.getAddress());
					db.insert(DEVICES_TABLE, NAME, values);
				}
			}
		
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
			db.close();
		}
    }
   
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Item id 1 restarts discovery, and the return value then comes from the superclass.
        switch (item.getItemId()) {
        case 1:
        	startDiscovery();
        default:
            return super.onOptionsItemSelected(item);
        }
    }
    
	private void startDiscovery2() {
	try {
		if (ActivityCompat.checkSelfPermission(this, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
	        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
	        adapter.getBondedDevices();
		}
	} catch (Exception e) {
	    notifyUser(e.getMessage());
	}
	}
	
	/**
	 * Connector errors are reported as a dialog through notifyUser.
	 */
	private void startDiscovery() {
		try {
			mConnector.startDiscovery(this);
		} catch (IOException e) {
			notifyUser(e.getMessage());
		}
	}
   
	/**
	 * Posts to mHandler so that callbacks from any thread can report an error; the dialog is built
	 * on the main thread.
	 */
	protected void notifyUser(final String message) {
		mHandler.post(new Runnable() {
		    public void run() {
		        new AlertDialog.Builder(PrinterSelection.this)
		        .setTitle(R.string.scan_error)
		        .setMessage(message)
		        .create()
		        .show();
			} 
		});
	}
	
	/**
	 * Runs on the main thread through mHandler. It skips unnamed devices and addresses already
	 * recorded. addresses is reset only in onCreate, so each address is added at most once per
	 * activity instance.
	 */
	@Override
	public void onDeviceFound(final String name, final String address) {
		mHandler.post(new Runnable() {
		    public void run() {
		    	if (name == null) return;
		    	if (addresses.contains(address)) return;
		    	
		    	{
		    		boolean contains = false;
		    		for (String validPrinter : validPrinters){
		    			if (name.toUpperCase().contains(validPrinter)){
		    				contains = true;
		    				break;
						}
					}
					
					// Only matching names are recorded; a name with no accepted fragment is
					// dropped without remembering its address, so it is checked again if reported
					// again.
					if(contains == true){
			    		addresses.add(address);
			    		Device device = name == null ?
			    		new Device(
			            		getString(R.string.scan_unknown_device), address):
			           		new Device(name, address);     
		    			mAdapter.add(device);
		    			mAdapter.notifyDataSetChanged();
					}
		    	}
		    }
		});
	}
	
	@Override
	public void onDiscoveryFinished() {
		mHandler.post(new Runnable() {
		    public void run() {
		    	mProgress.dismiss();
		    }
		});
	}
	
	@Override
	public void onDiscoveryStarted() {
		mHandler.post(new Runnable() {
		    public void run() {
		        // A new scan empties the list before showing the indeterminate progress dialog.
		        mAdapter.clear();
		        mAdapter.notifyDataSetChanged();
		        mProgress = ProgressDialog
		            .show(PrinterSelection.this,
		                    getString(R.string.scan_title),
		                    getString(R.string.scan_text), true);
		    }       
		});
	}
   
    @Override
    public void onDiscoveryError(String error) {
        notifyUser(error);
    }

    
    /**
     * Created with the activity on the main thread, so the runnables posted to it run on the UI
     * thread.
     */
    private final Handler mHandler = new Handler();
    /**
     * Supplies the row views and items; the device list itself lives in DeviceAdapter.
     */
    private final DeviceAdapter mAdapter = new DeviceAdapter() {
    	
        // Reuses a recycled row view when one is passed and inflates a new one, in the screen-size
        // variant, only when none is given.
        public View getView(int position, View view, ViewGroup parent) {
            if (view == null) {
            	LayoutInflater inflater = LayoutInflater.from(PrinterSelection.this);
        		switch (Common.ScreenSize){
        			case 20:  view = inflater.inflate(R.layout.device_xlarge, null); break;
        			case 10: view = inflater.inflate(R.layout.device_large, null); break;
        			case 0: view = inflater.inflate(R.layout.device, null); break;
        			default: view = inflater.inflate(R.layout.device, null);
        		}
            }
            Device device = getContainer().get(position);
            TextView name = (TextView) view.findViewById(R.id.name);
            TextView address = (TextView) view.findViewById(R.id.address);
            name.setText(device.getName());
            address.setText(device.getAddress());
            return view;
        }
       
        public Object getItem(int position) {
            return getContainer().get(position);
        }
       
        public int getCount() {
            return this.getContainer().size();
        }
       
        // The position doubles as the row id.
        public long getItemId(int position) {
            return position;
        }
       
    };
  
	/**
	 * Holds the backing device list; add and clear change it without notifying the view, so
	 * callers call notifyDataSetChanged themselves.
	 */
	private abstract class DeviceAdapter extends BaseAdapter {
        private ArrayList<Device> mDevices = new ArrayList<Device>();
       
        public List<Device> getContainer() {
            return mDevices;
        }
       
        public void add(Device device) {
            this.getContainer().add(device);
        }
       
        public void clear() {
            this.getContainer().clear();
        }
    }
	
	//Adapter object
	private class Device {
		private String mName;
		private String mAddress;
		
		public Device(String name, String address) {
		    mName = name;
		    mAddress = address;
		}
		
		public String getName() {
		    return mName;
		}
		
		public String getAddress() {
		    return mAddress;
		}
	}

	//Print Test is requested, used to ensure printer is correctly setup and functional
	private void PrintTestClicked() {
		// Checks that Bluetooth is available and then that a printer address is set. Only then
		// does it set Common.PrintItem to "test" and start the printer activity named in Common
		// for a result. Any exception shows a generic print-failure dialog.
		try {
			if (!Common.IsBluetoothAvailable(this)){
				Common.showDialog("Bluetooth Is Disabled In The Device!", "Bluetooth Is Disabled", thisContext);
			}else{
				if ("".equals(Common.SelectedPrinterMacAddress)){
					Common.showDialog("The Printer Has Not Been Selected Yet", "No Printer Selected", thisContext);
				}else{
					Common.PrintItem = "test";
					Intent i = new Intent();
					i.setClassName("com.zenlatec", Common.PrinterActivityName);  		    
					startActivityForResult(i, Common.PrintActivityCode);
				}
			}					
		} catch (Exception e) {     		
			Common.showDialog("Failed To Print", "Check Printer", thisContext);
		}
	}
	
	/**
	 * Builds a non-cancelable yes/no dialog whose buttons both go to show2ButtonDialogResult; the
	 * button text size is set in the show listener, once the dialog's buttons exist.
	 */
	public void show2ButtonDialog(String messageText, String titleText, String yesButton, String noButton, Context ctx) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
	    builder.setMessage(messageText);
	    builder.setTitle(titleText);
	    builder.setPositiveButton(yesButton, show2ButtonDialogResult);
	    builder.setNegativeButton(noButton, show2ButtonDialogResult);
	    builder.setCancelable(false);
	    final AlertDialog alert = builder.create();

	    alert.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface arg0) {
	            alert.getButton(AlertDialog.BUTTON_POSITIVE).setTextSize(14);
	            alert.getButton(AlertDialog.BUTTON_NEGATIVE).setTextSize(14);
	        }
	    });
	    alert.show();
	}
}
