/*
 * Shows the current customer's notes and urgent flag inside a tab. onCreate registers the activity
 * in Common.RMV and picks a layout by screen size, onStart either exits when logged out or fills
 * the controls, and onDestroy clears the registration.
 */
package com.zenlatec.customertabs;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.services.RouteMobileService;

public class CustomerNotesTab extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Registering lets other code reach this tab through Common.RMV while it exists; onDestroy
		// sets the field back to null.
		Common.RMV.CustomerNotes = this;
		
		// Common.ScreenSize: 10 = large, 20 = xlarge, anything else = normal
		switch(Common.ScreenSize) {
			case 10:
				setContentView(R.layout.customer_notes_large);
				break;
			case 20:
				setContentView(R.layout.customer_notes_xlarge);
				break;
			default:
				setContentView(R.layout.customer_notes);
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
		
		// Logout is checked first, so a logged-out state exits even if the service still reports
		// LoggedIn; when neither holds, the controls are left unfilled.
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
		Common.RMV.CustomerNotes = null;
		
		super.onDestroy();
	}
	
	public void LoadControls() {
		Common.RMV.MainForm.lblCustomers.setVisibility(View.VISIBLE);
		Common.RMV.MainForm.ddlCustomers.setVisibility(View.VISIBLE);
		
		CheckBox chkUrgent = (CheckBox)this.findViewById(R.id.chkUrgent);
		EditText txtCustomerNotes = (EditText)this.findViewById(R.id.txtCustomerNotes);

		// set initial state
		chkUrgent.setEnabled(false);
		// The checkbox is disabled so the urgent flag can't be toggled here, and the gray
		// background with white text sets the notes apart.
		txtCustomerNotes.setBackgroundColor(Color.GRAY);

		txtCustomerNotes.setTextColor(Color.WHITE);
		chkUrgent.setTextColor(Color.WHITE);
		
		// set the notes
		if (Common.CurrentCustomer != null) {
			// Only an UrgentNote of exactly 1 checks the box; any other value, such as 0 or 2,
			// leaves it unchecked.
			if (Common.CurrentCustomer.UrgentNote == 1) {
				chkUrgent.setChecked(true);
			}
			else {
				chkUrgent.setChecked(false);
			}
			txtCustomerNotes.setText(Common.CurrentCustomer.Notes);
		}
		else {
			// With no current customer both controls are reset, so values from an earlier customer
			// don't stay on screen.
			chkUrgent.setChecked(false);
			txtCustomerNotes.setText("");
		}
	}
	
}
