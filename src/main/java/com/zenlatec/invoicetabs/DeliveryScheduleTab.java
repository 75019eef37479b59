/*
 * Lets the user enter delivery scheduling for the current invoice: either a hot-shot delivery with
 * a number of minutes, or a scheduled date with a begin and end time. Each time the activity
 * starts, LoadControls copies values from Common.CurrentInvoice into the fields, filling empty
 * times from customer or global defaults. onPause writes the fields back through
 * AssignValuesToOrder. Date and time fields open picker dialogs rather than taking typed text. The
 * shared field choice tells the single time listener whether a picked time goes into the begin
 * field or the end field.
 */
package com.zenlatec.invoicetabs;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.View.OnKeyListener;
import android.view.View.OnLongClickListener;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.TimePicker;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DeliveryScheduleTab extends Activity 
{
	/**
	 * Dialog ids passed to showDialog and switched on in onCreateDialog; they only need to differ
	 * from each other.
	 */
	private static final int DATE_DIALOG_ID = 0;
	private static final int TIME_DIALOG_ID_BEGIN = 999;
	private static final int TIME_DIALOG_ID_END = -999;
	
	/**
	 * Records which time field a time picker is editing; toString returns the constant's own name
	 * as a string.
	 */
	public enum TimeOptions
    {
    	NONE("NONE"),
    	BEGIN_TIME("BEGIN_TIME"),
    	END_TIME("END_TIME");   	
    	
    	private final String stringValue;   
    	private TimeOptions(final String s) { stringValue = s; }  	
    	public String toString() { return stringValue; }
    }
	/**
	 * Set by the begin and end field listeners and by onCreateDialog, then read in onTimeSet to
	 * pick the target field; the date dialog resets it to NONE.
	 */
	private TimeOptions choice = TimeOptions.NONE;
	
	private Context thisContext;	
	private LinearLayout deliveryScheduleLinearLayout;
	
	private RadioButton radioHotShot;
	private RadioButton radioScheduled;
	private EditText txtDeliveryScheduleHotShotMinutes;
	private EditText txtDeliveryScheduledDate;
	private EditText txtDeliveryScheduledBeginTime;
	private EditText txtDeliveryScheduledEndTime;	
	private EditText txtDeliveryScheduleCountdownTimerThreshold;

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{		
		super.onCreate(savedInstanceState);
		try
		{
			thisContext=this;
			// Registers this activity in the shared Common.RMV holder; onDestroy clears the
			// reference again.
			Common.RMV.DeliverySchedule=this;
			
			// ScreenSize 10 selects the large layout and 20 the xlarge layout; 00 and any other
			// value use the base layout.
			switch(Common.ScreenSize)
			{
			   case 00:
				   setContentView(R.layout.delivery_schedule);  
			       break;
			   case 10:
				   setContentView(R.layout.delivery_schedule_large); 
			       break;
			   case 20:
				   setContentView(R.layout.delivery_schedule_xlarge); 
			       break;
			   default:
				   setContentView(R.layout.delivery_schedule); 
			       break;
			}
		}
		catch(Exception ex)
		{
			// A failure here is logged, and the orientation lock below still runs because it sits
			// outside the try.
			ErrorLog.LogError(ex, "DeliveryScheduleTab: onCreate", true);
		}
		//Orientation always Portrait
		this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);		
	}	

	@Override
	public void onStart()
	{
		super.onStart();
		// Runs on every start, not just creation, so the fields are refilled from the invoice each
		// time the tab comes back into view.
		LoadControls();
	}
	
	@Override
	public void onDestroy()
	{
		Common.RMV.DeliverySchedule=null;
		super.onDestroy();
	}
	
	@Override
	public void onPause() 
	{		
		super.onPause();
		 
		// Saves the screen into the invoice whenever the tab loses the foreground, so the next
		// onStart reloads what the user entered.
		AssignValuesToOrder();
	}
	
	private void AssignValuesToOrder()
	{
		try
		{
			// The scheduled option is stored as the negation of this flag; there is no separate
			// field for it.
			Common.CurrentInvoice.IsHotShot=radioHotShot.isChecked();			
			
			// Falls back to 60 minutes when the text is not numeric, for example when it is empty
			// after a long-click has cleared it.
			int HotShotMinutes=60;
			if (Common.IsNumeric(txtDeliveryScheduleHotShotMinutes.getText().toString())){HotShotMinutes=Integer.parseInt(txtDeliveryScheduleHotShotMinutes.getText().toString());}
			Common.CurrentInvoice.HotShotMinutes=HotShotMinutes;
			
			try
			{
				// Joins the date text and the begin time with a space, for example a date followed
				// by "9:05 AM", to match the pattern of RM_DateFormat plus " hh:mm a".
				String myDate=txtDeliveryScheduledDate.getText().toString()+" "+txtDeliveryScheduledBeginTime.getText().toString();
				// Parses the date text, in the RM_DateFormat setting, and the begin time together
				// as one string. If that fails, it falls back to the current moment rather than
				// leaving the old value.
				Common.CurrentInvoice.ScheduledDateTimeBegin=new SimpleDateFormat(Common.RM_DateFormat+" hh:mm a", Common.USA).parse(myDate);
			}
			catch(Exception e)
			{
				Common.CurrentInvoice.ScheduledDateTimeBegin=new Date();
			}
			
			try
			{
				// Same parse as the begin time, using the same date text, so begin and end always
				// fall on one calendar day.
				String myDate=txtDeliveryScheduledDate.getText().toString()+" "+txtDeliveryScheduledEndTime.getText().toString();
				Common.CurrentInvoice.ScheduledDateTimeEnd=new SimpleDateFormat(Common.RM_DateFormat+" hh:mm a", Common.USA).parse(myDate);
			}
			catch(Exception e)
			{
				Common.CurrentInvoice.ScheduledDateTimeEnd=new Date();
			}
			
			// A non-numeric threshold is stored as 0. If parseInt throws anyway, for example on a
			// value past int range, the outer catch logs it and this assignment is skipped.
			int CountdownTimerThreshold=0;
			if (Common.IsNumeric(txtDeliveryScheduleCountdownTimerThreshold.getText().toString())){CountdownTimerThreshold=Integer.parseInt(txtDeliveryScheduleCountdownTimerThreshold.getText().toString());}
			Common.CurrentInvoice.CountdownTimerThreshold=CountdownTimerThreshold;			
		}
		catch(Exception e)
		{
			ErrorLog.LogError(e, "InvoiceNotesTab: onPause", false);		
		}
	}
	
	public void LoadControls()
	{
		try
		{	
			// Views are looked up again on each call, because LoadControls runs from onStart every
			// time the activity starts.
			deliveryScheduleLinearLayout=(LinearLayout) findViewById(R.id.deliveryScheduleLinearLayout);
			
			TextView lblDeliveryScheduleCustomer = (TextView)findViewById(R.id.lbldeliveryScheduleCustomer);
			
			radioHotShot = (RadioButton) findViewById(R.id.radioHotShot);
			radioScheduled = (RadioButton) findViewById(R.id.radioScheduled);
			txtDeliveryScheduleHotShotMinutes = (EditText) findViewById(R.id.txtDeliveryScheduleHotShotMinutes);
			txtDeliveryScheduledDate = (EditText) findViewById(R.id.txtDeliveryScheduledDate);
			txtDeliveryScheduledBeginTime = (EditText) findViewById(R.id.txtDeliveryScheduledBeginTime);
			txtDeliveryScheduledEndTime= (EditText) findViewById(R.id.txtDeliveryScheduledEndTime);
			txtDeliveryScheduleCountdownTimerThreshold = (EditText) findViewById(R.id.txtDeliveryScheduleCountdownTimerThreshold);
			
			// Both numeric fields allow a sign, so negative values reach AssignValuesToOrder and
			// are stored as typed.
			txtDeliveryScheduleHotShotMinutes.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			txtDeliveryScheduleCountdownTimerThreshold.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
			txtDeliveryScheduledDate.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);		
			txtDeliveryScheduledBeginTime.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
			txtDeliveryScheduledEndTime.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
			
			// The two radio buttons are set as opposites here, because each listener only reacts
			// to being checked and unchecks the other by hand.
			radioHotShot.setChecked(Common.CurrentInvoice.IsHotShot);		
			radioScheduled.setChecked(!Common.CurrentInvoice.IsHotShot);		
			txtDeliveryScheduleHotShotMinutes.setText(String.valueOf(Common.CurrentInvoice.HotShotMinutes));
			
			// The date field shows the begin timestamp's date; the end timestamp's date is not
			// displayed, and AssignValuesToOrder rebuilds it from this same date.
			String strScheduledDateTimeBegin=Common.GetDateAsString(Common.CurrentInvoice.ScheduledDateTimeBegin,true);
			String strScheduledTimeBegin=Common.GetShortTimeAsString(Common.CurrentInvoice.ScheduledDateTimeBegin);
			String strScheduledTimeEnd=Common.GetShortTimeAsString(Common.CurrentInvoice.ScheduledDateTimeEnd);
			txtDeliveryScheduledDate.setText(strScheduledDateTimeBegin);
			
			txtDeliveryScheduledBeginTime.setText(strScheduledTimeBegin);
			txtDeliveryScheduledEndTime.setText(strScheduledTimeEnd);			
			txtDeliveryScheduleCountdownTimerThreshold.setText(String.valueOf(Common.CurrentInvoice.CountdownTimerThreshold));		
			
			// Only a check event does anything. Unchecking radioScheduled fires that button's
			// listener with false, which returns at once, so the two listeners cannot call each
			// other in a loop.
			radioHotShot.setOnCheckedChangeListener(new OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if (isChecked)
					{
						radioScheduled.setChecked(false);
						Common.CurrentInvoice.IsHotShot=true;
						ApplyRadioButtonSelection();
					}				
				}
			});
			
			radioScheduled.setOnCheckedChangeListener(new OnCheckedChangeListener() 
			{
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
				{
					if (isChecked)
					{
						radioHotShot.setChecked(false);
						Common.CurrentInvoice.IsHotShot=false;
						ApplyRadioButtonSelection();
					}
				}
			});

			// Focus, a key press and a long-click all open the date picker, so the date is chosen
			// in the dialog rather than typed.
			txtDeliveryScheduledDate.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus){showDialog(DATE_DIALOG_ID);}
				}	
			});
			
			txtDeliveryScheduledDate.setOnKeyListener(new OnKeyListener()
			{
				 @Override
			     public boolean onKey(View v, int keyCode, KeyEvent event) 
				 {
					 // Returning false leaves the key event to the view's own handling after the
					 // dialog is requested.
					 showDialog(DATE_DIALOG_ID);
			         return false;
			     }
			});
			
			txtDeliveryScheduledDate.setOnLongClickListener(new OnLongClickListener() 
			{		
				@Override
				public boolean onLongClick(View v) 
				{				
					showDialog(DATE_DIALOG_ID);
					return false;
				}
			});
			
			// Each begin-time trigger sets choice before showing the dialog, so onTimeSet writes
			// into the begin field even when showDialog reuses a dialog that already exists.
			txtDeliveryScheduledBeginTime.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus){choice = TimeOptions.BEGIN_TIME; showDialog(TIME_DIALOG_ID_BEGIN);}
				}	
			});
			
			txtDeliveryScheduledBeginTime.setOnKeyListener(new OnKeyListener()
			{
				 @Override
			     public boolean onKey(View v, int keyCode, KeyEvent event) 
				 {
					 choice = TimeOptions.BEGIN_TIME;
					 showDialog(TIME_DIALOG_ID_BEGIN);
			         return false;
			     }
			});
			
			txtDeliveryScheduledBeginTime.setOnLongClickListener(new OnLongClickListener() 
			{		
				@Override
				public boolean onLongClick(View v) 
				{				
					choice = TimeOptions.BEGIN_TIME;
					showDialog(TIME_DIALOG_ID_BEGIN);
					return false;
				}
			});

			// The end-time triggers mirror the begin-time ones, with END_TIME and the end dialog
			// id.
			txtDeliveryScheduledEndTime.setOnFocusChangeListener(new OnFocusChangeListener()
			{
				@Override
				public void onFocusChange(View v, boolean hasFocus)
				{
					if (hasFocus){choice = TimeOptions.END_TIME; showDialog(TIME_DIALOG_ID_END);}
				}	
			});
			
			txtDeliveryScheduledEndTime.setOnKeyListener(new OnKeyListener()
			{
				 @Override
			     public boolean onKey(View v, int keyCode, KeyEvent event) 
				 {
					 choice = TimeOptions.END_TIME; 
					 showDialog(TIME_DIALOG_ID_END);
			         return false;
			     }
			});
			
			txtDeliveryScheduledEndTime.setOnLongClickListener(new OnLongClickListener() 
			{		
				@Override
				public boolean onLongClick(View v) 
				{				
					choice = TimeOptions.END_TIME;
					showDialog(TIME_DIALOG_ID_END);
					return false;
				}
			});
			
			// A long-click clears the minutes field and brings up the keyboard so a new number can
			// be typed.
			txtDeliveryScheduleHotShotMinutes.setOnLongClickListener(new OnLongClickListener() 
			{		
				@Override
				public boolean onLongClick(View v) 
				{				
					txtDeliveryScheduleHotShotMinutes.setText("");
					Common.ShowKeyboard(deliveryScheduleLinearLayout);
					txtDeliveryScheduleHotShotMinutes.selectAll();
					return false;
				}
			});

			// Same clear-and-type behaviour for the countdown threshold field.
			txtDeliveryScheduleCountdownTimerThreshold.setOnLongClickListener(new OnLongClickListener() 
			{		
				@Override
				public boolean onLongClick(View v) 
				{				
					txtDeliveryScheduleCountdownTimerThreshold.setText("");
					Common.ShowKeyboard(deliveryScheduleLinearLayout);
					txtDeliveryScheduleCountdownTimerThreshold.selectAll();
					return false;
				}
			});
			
			// An empty date falls back to today's date text.
			if("".equals(txtDeliveryScheduledDate.getText().toString())){txtDeliveryScheduledDate.setText(Common.GetTodaysDateAsString(true));}
			
			// An empty begin time is taken from the customer's default first, then from the global
			// default; if both are empty the field stays empty.
			if("".equals(txtDeliveryScheduledBeginTime.getText().toString())) 
			{
				if (Common.CurrentCustomer.DefaultDeliveryStart.length()>0)
				{
					txtDeliveryScheduledBeginTime.setText(Common.CurrentCustomer.DefaultDeliveryStart);
				}
				else if (Common.DefaultScheduledDeliveryTimeBegin.length()>0)
				{
					txtDeliveryScheduledBeginTime.setText(Common.DefaultScheduledDeliveryTimeBegin);
				}
			}
			
			// The end time uses the same order: customer default, then global default.
			if("".equals(txtDeliveryScheduledEndTime.getText().toString())) 
			{
				if (Common.CurrentCustomer.DefaultDeliveryEnd.length()>0) 
				{
					txtDeliveryScheduledEndTime.setText(Common.CurrentCustomer.DefaultDeliveryEnd);
				}
				else if (Common.DefaultScheduledDeliveryTimeEnd.length()>0){txtDeliveryScheduledEndTime.setText(Common.DefaultScheduledDeliveryTimeEnd);}
			}
		
			SetDisplay();
	
			// A long-click on this label opens the options menu, posted through runOnUiThread.
			lblDeliveryScheduleCustomer.setText("Customer: " + Common.CurrentCustomer.CompanyName);
			
			//Show Options menu
			lblDeliveryScheduleCustomer.setOnLongClickListener(new OnLongClickListener() {			
				@Override
				public boolean onLongClick(View v) 
				{	
					runOnUiThread(new Runnable(){
				       public void run() {
				    	   openOptionsMenu();				     
				       }
				    });
					return false;
				}
			});
			
			// Returns before the field enabling below when there is no current invoice.
			if(Common.CurrentInvoice==null){return;}

			ApplyRadioButtonSelection();
			
			Common.HideKeyboard(deliveryScheduleLinearLayout);
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "InvoiceNotesTab: LoadControls",false);
		}
	}
	
	/**
	 * Enables the minutes field for hot-shot and the date and time fields for scheduled, reading
	 * the radio button rather than the invoice flag.
	 */
	private void ApplyRadioButtonSelection()
	{
		try
		{
			boolean IsHotShot=radioHotShot.isChecked();
			
			txtDeliveryScheduleHotShotMinutes.setEnabled(IsHotShot);
			txtDeliveryScheduledDate.setEnabled(!IsHotShot);
			txtDeliveryScheduledBeginTime.setEnabled(!IsHotShot);
			txtDeliveryScheduledEndTime.setEnabled(!IsHotShot);			
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex, "DeliveryScheduleTab: ApplyRadioButtonSelection",true);
		}
	}
	
	/**
	 * Sets the title and background by order type, with delivery checked first; an order that is
	 * neither keeps the default title and background.
	 */
	private void SetDisplay()
	{
		try
		{
			if (Common.CurrentInvoice.IsDeliveryOrder)
			{
				setTitle( "RouteMobile - " + "Delivery Order Scheduled Time" );
				this.getWindow().getDecorView().setBackgroundColor(Common.DeliveryOrderScreenColor);
			}
			else if(Common.CurrentInvoice.IsMaintenanceOrder)
			{
				setTitle( "RouteMobile - " + "Maintenance Order Scheduled Time" );	
				this.getWindow().getDecorView().setBackgroundColor(Common.MaintenanceOrderScreenColor);
			}
		}
		catch(Exception ex)
		{
			ErrorLog.LogError(ex,"DeliveryScheduleTab: SetDisplay",false);
		}
	}
	
	// the callback received when the user "sets" the date in the dialog

	private int year;
	/**
	 * Shared by onCreateDialog and onDateSet. Here month is zero-based when it seeds the picker
	 * and one-based after a date is picked.
	 */
	private int month;
	private int day;
	
	
	private DatePickerDialog.OnDateSetListener datePickerListener 
	= new DatePickerDialog.OnDateSetListener() {

	// when dialog box is closed, below method will be called.
		@Override
		public void onDateSet(DatePicker view, int selectedYear,
				int selectedMonth, int selectedDay) 
		{
			year = selectedYear;
			// DatePicker months start at 0, so adding 1 gives the calendar month: January arrives
			// as 0 and is written as "01".
			month = selectedMonth + 1;
			day = selectedDay;
			
			String myMonth = String.valueOf(month);
			// Pads to two digits, so day 5 becomes "05".
			while(myMonth.length() < 2){myMonth="0" + myMonth;}
			String myDay = String.valueOf(day);
			while(myDay.length() < 2){myDay="0" + myDay;}
			
			// Only a format equal to dd/mm/yyyy, ignoring case, puts the day first; every other
			// format writes month/day/year.
			if ("dd/mm/yyyy".equals(Common.RM_DateFormat.toLowerCase()))
			{
				txtDeliveryScheduledDate.setText(myDay + "/" + myMonth + "/" + String.valueOf(year));	
			}
			else
			{
				txtDeliveryScheduledDate.setText(myMonth + "/" + myDay + "/" + String.valueOf(year));
			}

			}
	};
	
	// Time Picker processing Start
    private TimePickerDialog.OnTimeSetListener timePickerListener = new TimePickerDialog.OnTimeSetListener() 
    {
            // when dialog box is closed, below method will be called.
    		@Override
            public void onTimeSet(TimePicker view, int selectedHour, int selectedMinute) 
            {
            	// Starts as PM and switches to AM only for hours below 12. Hour 13 with minute 5
            	// becomes "1:05 PM", hour 12 stays "12:xx PM", and hour 9 gives "9:xx AM".
            	String amPm = "PM";
            	
        		// Both time dialogs share this listener, so choice decides which field gets the
        		// text; with NONE nothing is written.
        		switch(choice)
		        {
			        case NONE:
		        		break;
			        case BEGIN_TIME:
			        	hourBegin=selectedHour;
    	            	minuteBegin=selectedMinute;    	            	
    	            	
    	            	// The adjusted 12-hour value is stored back into hourBegin, replacing the
    	            	// 24-hour value chosen in the picker.
    	            	if (hourBegin>12){hourBegin=hourBegin-12;}
    	            	else if (hourBegin<12) {amPm = "AM";}
    	            	
    	            	String myMinute = String.valueOf(minuteBegin);
    	            	while(myMinute.length() < 2){myMinute="0" + myMinute;}
    	            	
    	            	String myTime=String.valueOf(hourBegin) + ":" + myMinute + " " + amPm;
    	            	txtDeliveryScheduledBeginTime.setText(myTime);	
		                break;
			        case END_TIME:			        	
			        	// Same conversion as the begin case, but for the end field and the end
			        	// hour and minute.
			        	hourEnd=selectedHour;
    	            	minuteEnd=selectedMinute;			
    	            	
    	            	if (hourEnd>12){hourEnd=hourEnd-12;}
    	            	else if (hourEnd<12) {amPm = "AM";}
    	            	
    	            	String myMinuteEnd = String.valueOf(minuteEnd);
    	            	while(myMinuteEnd.length() < 2){myMinuteEnd="0" + myMinuteEnd;}
    	            	
    	            	String myTimeEnd=String.valueOf(hourEnd) + ":" + myMinuteEnd + " " + amPm;
    	            	txtDeliveryScheduledEndTime.setText(myTimeEnd);	
			            break;
			        default:
			        	break;
		        }	           
            }
    };

    // variables to save user selected time
    private int hourBegin;
    /**
     * Hold the picker's hour and minute for each field. onCreateDialog fills them as 24-hour
     * values, while onTimeSet overwrites the hours with 12-hour values.
     */
    private int minuteBegin;
    private int hourEnd;
    private int minuteEnd;

    /**
     * Under the Activity managed-dialog mechanism, this runs the first time each id is shown and
     * the dialog is then reused, so the field parsing here seeds a picker only when it is first
     * created.
     */
    @Override
    protected Dialog onCreateDialog(int id) 
    {
       switch (id) {
          case DATE_DIALOG_ID:                  
        	  choice = TimeOptions.NONE;
        	  
        	  // Parses the field text back into the shared year, month and day fields so the
        	  // picker opens on the date that is displayed.
        	  String date_selected=txtDeliveryScheduledDate.getText().toString();
        	  
        	//if a date hasn't been input, get today's date
        	  if ("".equals(date_selected.trim()))
        	  {
        		  
        		  // set date picker as current date
        		  final Calendar calendar = Calendar.getInstance();
        		  month = calendar.get(Calendar.MONTH);
        		  day = calendar.get(Calendar.DAY_OF_MONTH);
        		  year = calendar.get(Calendar.YEAR);
          	  }
        	  else 
        	  {
        		// Day-first text is read as: day before the first slash, the next two characters
        		// as month, and the last four characters as year. For example, "5/01/" followed by
        		// a year gives day 5 and month index 0.
        		if ("dd/mm/yyyy".equals(Common.RM_DateFormat.toLowerCase()))
          		  {
	        		  int dayMonth1 = date_selected.indexOf("/");
	        		  day = Integer.parseInt(date_selected.substring(0,dayMonth1));
	        		  month = Integer.parseInt(date_selected.substring(dayMonth1+1,dayMonth1+3)) - 1;
	        		  year = Integer.parseInt(date_selected.substring(date_selected.length()-4, date_selected.length()));
          		  }
        		else
        		{
        			// Month-first text reverses that order: month before the first slash, then two
        			// characters of day, and the year from the last four characters. The month has
        			// 1 subtracted so the picker gets a zero-based month.
        			int monthDay1 = date_selected.indexOf("/");    
	          		month = Integer.parseInt(date_selected.substring(0,monthDay1)) - 1;
	          		day = Integer.parseInt(date_selected.substring(monthDay1+1,monthDay1+3));
	          		year = Integer.parseInt(date_selected.substring(date_selected.length()-4, date_selected.length()));
        		}
        	 }
        	
        	return new DatePickerDialog(this, datePickerListener, year, month,day);
          case TIME_DIALOG_ID_BEGIN:
			{
				//Use time picker with AM PM
				choice = TimeOptions.BEGIN_TIME;
				// An empty field opens the picker at midnight; otherwise the text is read as hour,
				// colon, two-digit minutes and a trailing AM or PM.
				String begin_time_selected=txtDeliveryScheduledBeginTime.getText().toString();
				
				if ("".equals(begin_time_selected.trim()))
				{
					minuteBegin = 0;
					hourBegin = 0;
				}
				else
				{
					int hour_end = begin_time_selected.indexOf(":"); 
	          		String myHour = begin_time_selected.substring(0,hour_end);
	          		String myMinute = begin_time_selected.substring(hour_end + 1,hour_end + 3);
	          		String myAMPM = begin_time_selected.substring(begin_time_selected.length()-2, begin_time_selected.length());
	          		
	          		hourBegin = Integer.parseInt(myHour);
	            	// Converts back to the 24-hour clock the picker expects: "1:30 PM" becomes
	            	// 13:30, "12:15 AM" becomes 0:15, and 12 PM stays 12.
	            	if ("PM".equals(myAMPM) && hourBegin < 12)
	            	{
	            		hourBegin = hourBegin + 12;
	            	}
	            	else if ("AM".equals(myAMPM) && hourBegin == 12)
	            	{
	            		hourBegin = 0;
	            	}
	            	
	            	minuteBegin = Integer.parseInt(myMinute);
				}
				
				// Return the TimePickerDialog
				return new TimePickerDialog(thisContext, timePickerListener,hourBegin, minuteBegin, false);
			} 
          case TIME_DIALOG_ID_END:
  			{
  				//Use time picker with AM PM
  				choice = TimeOptions.END_TIME;
  				// Same parsing as the begin time, applied to the end field text.
  				String end_time_selected=txtDeliveryScheduledEndTime.getText().toString();
  				
  				if ("".equals(end_time_selected.trim()))
  				{
  					minuteEnd = 0;
  					hourEnd = 0;
  				}
  				else
  				{
  					int hour_end = end_time_selected.indexOf(":"); 
  					String myHour = end_time_selected.substring(0,hour_end);
  					String myMinute = end_time_selected.substring(hour_end + 1,hour_end + 3);
  					String myAMPM = end_time_selected.substring(end_time_selected.length()-2, end_time_selected.length());
  	          		
  					hourEnd = Integer.parseInt(myHour);
  	            	if ("PM".equals(myAMPM) && hourEnd < 12)
  	            	{
  	            		hourEnd = hourEnd + 12;
  	            	}
  	            	else if ("AM".equals(myAMPM) && hourEnd == 12)
  	            	{
  	            		hourEnd = 0;
  	            	}
  	            	
  	            	minuteEnd = Integer.parseInt(myMinute);
  				}
  				
  				// Return the TimePickerDialog
  				return new TimePickerDialog(thisContext, timePickerListener,hourEnd, minuteEnd, false);
  			}        
       }
       // Any id not handled above has no dialog.
       return null;
     }
    
    /**
     * The empty body means the back key does nothing on this screen.
     */
    @Override
	public void onBackPressed(){}
}
