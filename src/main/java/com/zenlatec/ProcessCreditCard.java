/*
 * Shows a card entry form whose controls are looked up and wired in onStart, with the amount field
 * disabled. The process button calls ProcessCard. The cancel button sets result 1 and finishes.
 * The back key is ignored.
 */
package com.zenlatec;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlatec.classes.Common;

public class ProcessCreditCard extends Activity {
	private Context thisContext;
	
	//Controls
	private TextView txtProcessCCCompanyName;
	private EditText txtCardNumber;
	private Spinner ddlMonth;
	private Spinner ddlYear;
	private EditText txtCreditCardAmount;
	private EditText txtFriendlyName;
	private Button btnProcessCreditCard;
	private Button btnCancelCreditCard;

	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		setContentView(R.layout.process_cc);
	    // Every screen size maps to the same layout.
	    switch (Common.ScreenSize){
			case 20:  setContentView(R.layout.process_cc); break;
			case 10: setContentView(R.layout.process_cc); break;
			case 0: setContentView(R.layout.process_cc); break;
			default: setContentView(R.layout.process_cc);
		}  
		
	    thisContext = this;
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}

	@Override
    public void onStart() {
		super.onStart();
		// Controls are looked up and listeners attached on every start, so they are wired again
		// each time the activity returns to view.
		LoadControls();	
	}

	//Initialize variables and controls
	public void LoadControls(){
		txtProcessCCCompanyName = (TextView)findViewById(R.id.txtProcessCCCompanyName);
		txtCardNumber = (EditText)findViewById(R.id.txtCardNumber);
		ddlMonth = (Spinner)findViewById(R.id.ddlMonth);
		ddlYear = (Spinner)findViewById(R.id.ddlYear);
		txtCreditCardAmount = (EditText)findViewById(R.id.txtCreditCardAmount);
		txtFriendlyName = (EditText)findViewById(R.id.txtFriendlyName);
		btnProcessCreditCard = (Button)findViewById(R.id.btnProcessCreditCard);
		btnCancelCreditCard = (Button)findViewById(R.id.btnCancelCreditCard);
		
		// The amount cannot be typed by the user.
		txtCreditCardAmount.setEnabled(false);
		
		//Assign listeners
		btnProcessCreditCard.setOnClickListener(new View.OnClickListener(){
		 	 public void onClick(View v) {
		 		ProcessCard();
		 	 } 		
		 });
		 
		 btnCancelCreditCard.setOnClickListener(new View.OnClickListener(){
		 	 public void onClick(View v) {
		 		Cancel();
		 	 } 		
		 });
	}
	
	//Processing is cancelled
	public void Cancel(){
		// Result 1 is sent with an empty intent, the same code PrinterSelection sets after saving
		// a printer.
		setResult(1, new Intent());
		finish();
	}
	
	//Processing begins
	public void ProcessCard(){
		
	}
	
	/**
	 * The back key is ignored; the cancel button closes the screen.
	 */
	@Override
    public void onBackPressed() {
    	
    }
}
