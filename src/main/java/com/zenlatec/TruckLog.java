/*
 * Collects one fuel log entry (odometer, gallons, dollars, date, time and an optional state) and
 * writes it as a row in the TruckLogs table. onCreate picks a layout by screen size, builds the
 * state list, wires the controls and preselects the company's state, in that order because each
 * step reads what the one before set up. The date and time fields open picker dialogs, which parse
 * the current text to seed themselves and write the chosen value back as text. Submitting
 * validates, inserts the row, starts a pending upload and finishes with result 1, while cancelling
 * finishes with 0. Syncs stay paused while the screen exists.
 */
package com.zenlatec;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.InputType;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TimePicker;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.UploadPendingInvoicesTask;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class TruckLog extends Activity {

	private EditText txtOdometer;
	private EditText txtGallons;
	private EditText txtDollars;
	private EditText txtLogDate;
	private EditText txtLogTime;
	
	private TableRow tableRowStates;
	private Spinner spinStates;
	/**
	 * Two-letter code of the chosen state, saved into the State column; it stays empty when the
	 * list is hidden or nothing is selected.
	 */
	private String SelectedState = "";
	/**
	 * Display name matching SelectedState, kept in step with it by the spinner listener and
	 * SetCompanyState.
	 */
	private String SelectedStateName = "";
	private ArrayList<Pair<String, String>> States;  //The name of the state and the 2 character abreviation for that state 
	private boolean hideStates = false; //Set when RM_TruckLogStates is "X"; the state list is then not shown on the device

	private Button btnSubmitTruckLog;
	private Button btnCancelTruckLog;

	private Context thisContext;

	/**
	 * Shared by onCreateDialog, which seeds the pickers from the text fields, and by the picker
	 * listeners, which overwrite them with the chosen values.
	 */
	private int year;
	private int month;
	private int day;
	private int hour;
	private int minute;

	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog.
	 */
	static final int DATE_DIALOG_ID = 0;
	static final int TIME_DIALOG_ID = 999;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Screen size codes 0, 10 and 20 choose the normal, large and extra-large layout; any
		// other value falls back to the normal one.
		switch (Common.ScreenSize) {
			case 0:
				setContentView(R.layout.truck_log);
				break;
			case 10:
				setContentView(R.layout.truck_log_large);
				break;
			case 20:
				setContentView(R.layout.truck_log_xlarge);
				break;
			default:
				setContentView(R.layout.truck_log);
				break;
		}

	    
		
		thisContext = this;
		
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

		Common.SelectedCustomerIDForReminder = 0;

		// Syncs are paused for as long as this screen exists; onDestroy turns them back on.
		Common.PauseSyncs = true;
		
		// LoadStates must run first because LoadControls reads hideStates and States to fill the
		// spinner, and SetCompanyState needs the spinner's adapter already in place.
		LoadStates();
		
		LoadControls();
		
		SetCompanyState();
	}
	
	@Override
	public void onDestroy() {

		Common.PauseSyncs = false;
		
		super.onDestroy();
	}


	/**
	 * Builds States from Common.RM_TruckLogStates: "X" in any case hides the list and leaves it
	 * empty, an empty string loads the built-in list of 50, and anything else is read as
	 * comma-separated Name|Code entries.
	 */
	private void LoadStates() {
		States = new ArrayList<Pair<String, String>>();
		
		if ("X".equals(Common.RM_TruckLogStates.toUpperCase())) {
			hideStates = true;
		} else {
			hideStates = false;
			if ("".equals(Common.RM_TruckLogStates)) {
				// Load All The States
				States.add(new Pair<String,String>("Alabama", "AL"));
				States.add(new Pair<String,String>("Alaska", "AK"));
				States.add(new Pair<String,String>("Arizona", "AZ"));
				States.add(new Pair<String,String>("Arkansas", "AR"));
				States.add(new Pair<String,String>("California", "CA"));
				States.add(new Pair<String,String>("Colorado", "CO"));
				States.add(new Pair<String,String>("Connecticut", "CT"));
				States.add(new Pair<String,String>("Delaware", "DE"));
				States.add(new Pair<String,String>("Florida", "FL"));
				States.add(new Pair<String,String>("Georgia", "GA"));
				States.add(new Pair<String,String>("Hawaii", "HI"));
				States.add(new Pair<String,String>("Idaho", "ID"));
				States.add(new Pair<String,String>("Illinois", "IL"));
				States.add(new Pair<String,String>("Indiana", "IN"));
				States.add(new Pair<String,String>("Iowa", "IA"));
				States.add(new Pair<String,String>("Kansas", "KS"));
				States.add(new Pair<String,String>("Kentucky", "KY"));
				States.add(new Pair<String,String>("Louisianna", "LA"));
				States.add(new Pair<String,String>("Maine", "ME"));
				States.add(new Pair<String,String>("Maryland", "MD"));
				States.add(new Pair<String,String>("Massachusetts", "MA"));
				States.add(new Pair<String,String>("Michigan", "MI"));
				States.add(new Pair<String,String>("Minnesota", "MN"));
				States.add(new Pair<String,String>("Mississippi", "MS"));
				States.add(new Pair<String,String>("Missouri", "MO"));
				States.add(new Pair<String,String>("Montana", "MT"));
				States.add(new Pair<String,String>("Nebraska", "NE"));
				States.add(new Pair<String,String>("Nevada", "NV"));
				States.add(new Pair<String,String>("New Hampshire", "NH"));
				States.add(new Pair<String,String>("New Jersey", "NJ"));
				States.add(new Pair<String,String>("New Mexico", "NM"));
				States.add(new Pair<String,String>("New York", "NY"));
				States.add(new Pair<String,String>("North Carolina", "NC"));
				States.add(new Pair<String,String>("North Dakota", "ND"));
				States.add(new Pair<String,String>("Ohio", "OH"));
				States.add(new Pair<String,String>("Oklahoma", "OK"));
				States.add(new Pair<String,String>("Oregon", "OR"));
				States.add(new Pair<String,String>("Pennsylvania", "PA"));
				States.add(new Pair<String,String>("Rhode Island", "RI"));
				States.add(new Pair<String,String>("South Carolina", "SC"));
				States.add(new Pair<String,String>("South Dakota", "SD"));
				States.add(new Pair<String,String>("Tennessee", "TN"));
				States.add(new Pair<String,String>("Texas", "TX"));
				States.add(new Pair<String,String>("Utah", "UT"));
				States.add(new Pair<String,String>("Vermont", "VT"));
				States.add(new Pair<String,String>("Virginia", "VA"));
				States.add(new Pair<String,String>("Washington", "WA"));
				States.add(new Pair<String,String>("West Virginia", "WV"));
				States.add(new Pair<String,String>("Wisconsin", "WI"));
				States.add(new Pair<String,String>("Wyoming", "WY"));
			} else {
				// Load the states from the state string
		   		String[] stateStrings = Common.RM_TruckLogStates.split(",");
		   		for (String s: stateStrings) {
			   		String[] stateElements = s.split("\\|");
			   		if (stateElements.length == 2) {
			   			String stateName =  stateElements[0].trim();
			   			String stateCode = stateElements[1].trim();
			   	        States.add(new Pair<String, String>(stateName, stateCode));
			   		}
		   		}
			}
		}

	}

	/**
	 * Finds the views, sets numeric and date/time keyboards, hooks the pickers and buttons, fills
	 * an empty date and time with now, and either hides the state row or fills the spinner from
	 * States.
	 */
	public void LoadControls() {
		txtOdometer = (EditText) findViewById(R.id.txtOdometer);
		txtGallons = (EditText) findViewById(R.id.txtGallons);
		txtDollars = (EditText) findViewById(R.id.txtDollars);
		txtLogDate = (EditText) findViewById(R.id.txtLogDate);
		txtLogTime = (EditText) findViewById(R.id.txtLogTime);
		tableRowStates = (TableRow) findViewById(R.id.tableRowStates);
		spinStates = (Spinner) findViewById(R.id.spinStates);
		
		btnSubmitTruckLog = (Button) findViewById(R.id.btnSubmitTruckLog);
		btnCancelTruckLog = (Button) findViewById(R.id.btnCancelTruckLog);
		
		// Adding the two flags gives the same value as OR-ing them, since they sit in different
		// bits; all three amounts accept decimals.
		txtOdometer.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
		txtGallons.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
		txtDollars.setInputType(InputType.TYPE_CLASS_NUMBER + InputType.TYPE_NUMBER_FLAG_DECIMAL);
		txtLogDate.setInputType(InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_DATE);	
		txtLogTime.setInputType(InputType.TYPE_CLASS_DATETIME|InputType.TYPE_DATETIME_VARIATION_TIME);	
		
		// Focus, any key and a long press all open the date picker, so the date is set through the
		// dialog; each listener returns false so the event is not consumed.
		txtLogDate.setOnFocusChangeListener(new OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View view, boolean hasFocus) {
	        	if (hasFocus) {
	        		showDialog(DATE_DIALOG_ID);
	        	}
	   	    }
	    });
		
		txtLogDate.setOnKeyListener(new OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	showDialog(DATE_DIALOG_ID);
	        	return false;
	        }
	    });
		
		txtLogDate.setOnLongClickListener(new OnLongClickListener() {
	        public boolean onLongClick(View v) {
	        	showDialog(DATE_DIALOG_ID);
				return false;
	        }
	    });
		
		
		// The same three triggers open the time picker.
		txtLogTime.setOnFocusChangeListener(new OnFocusChangeListener() {
	        @Override
	        public void onFocusChange(View view, boolean hasFocus) {
	        	if (hasFocus) {
	        		showDialog(TIME_DIALOG_ID);
	        	}
	   	    }
	    });
		
		txtLogTime.setOnKeyListener(new OnKeyListener() {
	        @Override
	        public boolean onKey(View v, int keyCode, KeyEvent event) {
	        	showDialog(TIME_DIALOG_ID);
	        	return false;
	        }
	    });
		
		txtLogTime.setOnLongClickListener(new OnLongClickListener() {
	        public boolean onLongClick(View v) {
	        	showDialog(TIME_DIALOG_ID);
				return false;
	        }
	    });
		

		// Only an empty field is filled, so text already in the view is kept; onCreateDialog later
		// parses this text as M/D/YYYY or D/M/YYYY with a two-digit middle field.
		if ("".equals(txtLogDate.getText().toString())) {
			txtLogDate.setText(Common.GetTodaysDateAsString(true));
		}
		
		// onCreateDialog expects this text shaped like "3:05 PM": hour, colon, two-digit minute,
		// and AM or PM at the end.
		if ("".equals(txtLogTime.getText().toString())) {
			Date dtDateTime = new Date();
			txtLogTime.setText(Common.GetShortTimeAsString(dtDateTime));
		}
		
		
		btnSubmitTruckLog.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				SubmitClicked();
			}
		});
		
		btnCancelTruckLog.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				CancelClicked();
			}
		});		

		if (hideStates) {
			tableRowStates.setVisibility(View.GONE);
		} else {
			tableRowStates.setVisibility(View.VISIBLE);
			
			// The spinner shows names in the same order as States, so a position in the adapter is
			// also an index into States.
			List<String> list = new ArrayList<String>();
			for (int i = 0; i < States.size(); i++) {
				list.add(States.get(i).first);
			}
			int iDropDownItemDisplay = R.layout.item_display_drop_down_item; 
			
			// Uses the same screen-size codes as the layout choice; 0 and unknown values keep the
			// normal item layout.
			switch (Common.ScreenSize) {
				case 0:	
					break;
				case 10:
					iDropDownItemDisplay = R.layout.item_display_drop_down_item_large; 
					break;
				case 20:
					iDropDownItemDisplay = R.layout.item_display_drop_down_item_xlarge; 
					break;
			}
			
			ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(this, iDropDownItemDisplay, list);
			dataAdapter.setDropDownViewResource(iDropDownItemDisplay);
			spinStates.setAdapter(dataAdapter);
			
			spinStates.setOnItemSelectedListener(new OnItemSelectedListener(){
				@Override
				public void onItemSelected(AdapterView<?> adapterView,
			             View view, int position, long id) {
			            SelectedStateName = spinStates.getSelectedItem().toString();											//Get the Selected State
			            @SuppressWarnings("unchecked")
						ArrayAdapter<String> myAdap = (ArrayAdapter<String>) spinStates.getAdapter();	//cast to an ArrayAdapter
			            // Maps the chosen name back to its code: choosing Texas in the full list
			            // gives position 42 and code TX. If two entries share a name, getPosition
			            // returns the first, so the first entry's code is used.
			            int spinnerPosition = myAdap.getPosition(SelectedStateName);
			            SelectedState = States.get(spinnerPosition).second;
				}

				@Override
				public void onNothingSelected(AdapterView<?> adapterView) {
					SelectedStateName = "";
					SelectedState = "";
				}
			});			
		}
	}
	
	/**
	 * Selects the first entry whose code equals Common.State and records it at once. With the list
	 * hidden, States is empty and nothing happens; with no match, the selection is left to the
	 * spinner.
	 */
	private void SetCompanyState() {
		// Get the company state and select it in the dropdown
		for (int i = 0; i < States.size(); i++) {
			String stateCode = States.get(i).second;
			if (stateCode.equals(Common.State)) {
				SelectedStateName = States.get(i).first;
				SelectedState = stateCode;
				spinStates.setSelection(i);
				break;
			}
		}
	}
	
	/**
	 * Seeds each picker from the text now in its field, so reopening a picker starts at the value
	 * shown rather than at a fixed default.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		String thisTime;
		String thisDate;
		
		switch (id) {
		case TIME_DIALOG_ID:
			thisTime = txtLogTime.getText().toString();
			if ("".equals(thisTime.trim())) {
				hour = 0;
				minute = 0;
		    } else {
		    	String sHour;
		    	String sMinute;
		    	String sAMPM;
		    	int iPos1;

		    	// For "3:05 PM" the colon is at index 1, giving hour 3, minute 05 and PM, so hour
		    	// becomes 15; "12:30 AM" gives hour 0. The minute must be the two characters right
		    	// after the colon.
		    	iPos1 = thisTime.indexOf(":");
		    	sHour = thisTime.substring(0, iPos1);
		    	sMinute = thisTime.substring(iPos1+1, iPos1+3);
		    	sAMPM = thisTime.substring(thisTime.length()-2, thisTime.length());
		    	hour = Integer.parseInt(sHour);
		    	if ("PM".equals(sAMPM) && hour < 12) {
		    		hour = hour + 12;
		    	} else if ("AM".equals(sAMPM) && hour == 12) {
		    		hour = 0;
		    	}
		    	minute = Integer.parseInt(sMinute);       
		    }
			// false selects the 12-hour picker, matching the AM/PM text that timePickerListener
			// writes.
			return new TimePickerDialog(thisContext, timePickerListener, hour, minute, false);
		case DATE_DIALOG_ID:
			thisDate = txtLogDate.getText().toString();
			if ("".equals(thisDate.trim())) {
			    final Calendar c = Calendar.getInstance();
			    month = c.get(Calendar.MONTH);
			    day = c.get(Calendar.DAY_OF_MONTH);
			    year = c.get(Calendar.YEAR);
		    } else {
		    	int iPos1;

		    	// "dd/mm/yyyy" in any case selects day-first parsing, otherwise month-first is
		    	// used. For "07/04/2024" month-first gives month 6 (zero-based, as
		    	// DatePickerDialog takes it), day 4 and year 2024; the year is always the last
		    	// four characters.
		    	if ("dd/mm/yyyy".equals(Common.RM_DateFormat.toLowerCase())) {
		    		iPos1 = thisDate.indexOf("/");
		    		day = Integer.parseInt(thisDate.substring(0, iPos1));
		    		month = Integer.parseInt(thisDate.substring(iPos1+1, iPos1+3)) - 1;
		    		year = Integer.parseInt(thisDate.substring(thisDate.length()-4, thisDate.length()));
		    	} else {
		    		iPos1 = thisDate.indexOf("/");
		    		month = Integer.parseInt(thisDate.substring(0, iPos1)) - 1;
		    		day = Integer.parseInt(thisDate.substring(iPos1+1, iPos1+3));
		    		year = Integer.parseInt(thisDate.substring(thisDate.length()-4, thisDate.length()));
		    	}
		    }
			return new DatePickerDialog(this, datePickerListener, year, month, day);
	    }
		// Unknown ids give no dialog.
		return null;
	}
	
	
	/**
	 * Converts the zero-based month to one-based, pads month and day to two digits and writes the
	 * date in the configured order: picking 9 March 2024 yields "03/09/2024", or "09/03/2024" when
	 * day-first.
	 */
	private DatePickerDialog.OnDateSetListener datePickerListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int selectedYear, int selectedMonth, int selectedDay) {
			year = selectedYear;
			month = selectedMonth + 1;
			day = selectedDay;
			String sMonth;
			String sDay;
	
		    sMonth = String.valueOf(month);
		    while (sMonth.length() < 2) {
		    	sMonth = "0" + sMonth;
		    }
		    sDay = String.valueOf(day);
		    while (sDay.length() < 2) {
		    	sDay = "0" + sDay;
		    }
		    if ("dd/mm/yyyy".equals(Common.RM_DateFormat.toLowerCase())) {
		    	txtLogDate.setText(sDay + "/" + sMonth +"/" + String.valueOf(year));
		    } else {
		    	txtLogDate.setText(sMonth + "/" + sDay +"/" + String.valueOf(year));
		    }
		}
	};

	
	/**
	 * Turns the 24-hour value into 12-hour text: 0 becomes 12 AM, 12 stays 12 PM, and 18:07
	 * becomes "6:07 PM". Only the minute is padded, not the hour.
	 */
	private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() {
		public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) {
			hour = selectedHour;
			minute = selectedMinute;
			String AMPM;
			String sMinute;
	
			if (hour >= 12) {
				if (hour > 12) {
					hour = hour - 12;
				}
				AMPM = "PM";
			} else {
				if (hour == 0) {
					hour = 12;
				}
				AMPM = "AM";
			}
			
			sMinute = String.valueOf(minute);
		    while (sMinute.length() < 2) {
		    	sMinute = "0" + sMinute;
		    }
			    
			txtLogTime.setText(String.valueOf(hour) + ":" + sMinute + " " + AMPM);
		}
	};

	
	/**
	 * Stops at the first failing step and leaves the screen open. The row is saved before any
	 * upload starts, and a failure to start the upload is ignored, so the activity still finishes
	 * with result 1.
	 */
	public void SubmitClicked() {
		if (!ValidateEntry()) {
			return;
		}
		if (!SaveTruckLog()) {
			return;
		}
		
		try {
			UploadPendingInvoicesTask uploadTask = new UploadPendingInvoicesTask();
	        uploadTask.execute();
	        
		} catch (Exception ex) {
			
		}
		
		Intent resultIntent = new Intent();
		setResult(1, resultIntent);
		finish();
	}
	
	/**
	 * Finishes with result 0 without saving anything.
	 */
	public void CancelClicked() {
		Intent resultIntent = new Intent();
		setResult(0, resultIntent);
		finish();
	}
	
	/**
	 * The back key is ignored, so this code leaves the screen only through Submit or Cancel.
	 */
	@Override
    public void onBackPressed() {
		
		
    }
	

	/**
	 * Checks fields top to bottom and shows a dialog for the first problem only. Odometer, gallons
	 * and dollars must be non-empty and pass Common.IsNumeric, the date must pass Common.IsDate,
	 * and the time is only checked for being non-empty.
	 */
	private boolean ValidateEntry() {
		
		// Validate This Entry
		if (txtOdometer.getText().toString().length() == 0) {
			Common.showDialog("Odometer Reading Required", "Odometer Required", thisContext);
			return false;
		} else {
			if (!Common.IsNumeric(txtOdometer.getText().toString())) {
				Common.showDialog("Odometer Reading Must Be Numeric", "Odometer Reading Invalid", thisContext);
				return false;
			}
		}

		if (txtGallons.getText().toString().length() == 0) {
			Common.showDialog("Gallons Required", "Gallons Required", thisContext);
			return false;
		} else {
			if (!Common.IsNumeric(txtGallons.getText().toString())) {
				Common.showDialog("Gallons Must Be Numeric", "Gallons Invalid", thisContext);
				return false;
			}
		}

		if (txtDollars.getText().toString().length() == 0) {
			Common.showDialog("Dollars Required", "Dollars Required", thisContext);
			return false;
		} else {
			if (!Common.IsNumeric(txtDollars.getText().toString())) {
				Common.showDialog("Dollars Must Be Numeric", "Dollars Invalid", thisContext);
				return false;
			}
		}

		if (txtLogDate.getText().toString().length() == 0) {
			Common.showDialog("LogDate Required", "LogDate Required", thisContext);
			return false;
		} else {
			if (!Common.IsDate(txtLogDate.getText().toString())) {
				Common.showDialog("Log Date Must Be A Valid Date", "Log Date Invalid", thisContext);
				return false;
			}
		}
		
		if (txtLogTime.getText().toString().length() == 0) {
			Common.showDialog("LogTime Required", "LogTime Required", thisContext);
			return false;
		}
		
		return true;
	}
	

	/**
	 * Inserts one row inside a transaction; the finally block ends the transaction and closes the
	 * database whether or not the insert ran. Any exception, such as a DeviceID or driver ID that
	 * does not parse as an integer, is logged and turns into false, which keeps the screen open.
	 */
	private boolean SaveTruckLog() {
		try {
			SQLiteDatabase db;
			
			db = Common.dbh.getWritableDatabase();
			
			db.beginTransaction();
			try {
			
	        ContentValues cv = new ContentValues();
	        cv.put("DeviceID",Integer.parseInt(Common.DeviceID));
	        cv.put("DeviceLogID",Common.CurrentDeviceLogID);
	        cv.put("RepID",Integer.parseInt(Common.SelectedDriverID)); 
	        // LogDateTime records when the entry was saved, separate from the user-chosen LogDate
	        // and LogTime.
	        cv.put("LogDateTime", Common.GetCurrentDateTimeString(false)); 
	        cv.put("Odometer", Double.parseDouble(txtOdometer.getText().toString())); 
	        cv.put("Gallons", Double.parseDouble(txtGallons.getText().toString())); 
	        cv.put("Dollars", Double.parseDouble(txtDollars.getText().toString())); 
	        cv.put("LogDate", Common.GetDateForDatabaseFromString(txtLogDate.getText().toString())); 
	        cv.put("LogTime", txtLogTime.getText().toString());
	        // Empty when the state list is hidden or nothing was chosen.
	        cv.put("State", SelectedState);
	        cv.put("RouteUpdate", 1);
	        db.insert("TruckLogs", null, cv);		        

			db.setTransactionSuccessful();
			} finally {
			db.endTransaction();
			db.close();
			}

			return true;
		} catch (Exception ex) {
			ErrorLog.LogError(ex, "TruckLog: SaveTruckLog", true);
			return false;
		}
	}

}
