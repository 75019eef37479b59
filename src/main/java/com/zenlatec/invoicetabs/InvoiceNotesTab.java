/*
 * Shows and edits the note fields of the invoice held in the static Common.CurrentInvoice.
 * onCreate picks a layout by screen size and registers the activity in Common.RMV. Each onStart
 * runs LoadControls, which binds the views, sets labels and row visibility through SetDisplay,
 * copies the invoice values into the fields and attaches listeners. onPause writes the field
 * values back to the same invoice object. Touching or long-pressing the notes field can open a
 * pick-list of required notes, and the chosen entry is put at the top of the notes.
 */
package com.zenlatec.invoicetabs;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

import java.util.Arrays;

public class InvoiceNotesTab extends Activity {
	
	LinearLayout invoiceNotesLinearLayout;
	TableRow notesPOTableRow;
	TableRow notesEmailToTableRow;
	TableRow notesOrderedByTableRow;
	TableRow notesContactInfoTableRow;
	
	EditText txtInvoiceNotes;
	EditText txtInvoiceComments;
	EditText txtPurchaseOrderNumber;
	CheckBox chkRequiresStamp;
	EditText txtEmailTo;
	EditText txtOrderedBy;
	EditText txtContactInfo;

	TextView lblInvoiceNotesCustomer;
	TextView lblInvoiceNotesNotesDoesNotPrint;
	TextView lblInvoiceCommentsDoesPrint;
	Context thisContext;
	
	boolean notesOnTouchHandled = false;
	
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 
    	thisContext = this;
    	// Lets other code reach this activity while it exists; onDestroy sets it back to null.
    	Common.RMV.InvoiceNotes = InvoiceNotesTab.this;
	    // A ScreenSize of 20 selects the xlarge layout and 10 the large one. A value of 0, or any
	    // other value, falls back to the default layout.
	    switch(Common.ScreenSize){
		   case 20: 
				  setContentView(R.layout.invoice_notes_xlarge); 
				  break;
		   case 10: 
				  setContentView(R.layout.invoice_notes_large);
				  break;
		   case 0: 
				  setContentView(R.layout.invoice_notes);
				  break;
		   default: setContentView(R.layout.invoice_notes);
			  break;
	    }
	}
	
	@Override
    public void onStart() {
           super.onStart();
           // Runs on every start, so the fields are reloaded from the invoice each time the tab
           // becomes visible, after onPause has saved any edits.
           LoadControls();
    }

	@Override	
	public void onDestroy() {	
		// Drops the shared reference so the holder does not keep a destroyed activity.
		Common.RMV.InvoiceNotes = null;
		this.notesOnTouchHandled = false;
		super.onDestroy(); 
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// If any step throws, for example when no invoice is set, the error is only logged and the
		// assignments after the failing one are skipped.
		try{
			Common.CurrentInvoice.Notes = this.txtInvoiceNotes.getText().toString();
			Common.CurrentInvoice.Comments = this.txtInvoiceComments.getText().toString();
			Common.CurrentInvoice.CustRefNo = this.txtPurchaseOrderNumber.getText().toString();
			Common.CurrentInvoice.EmailInvoiceTo = this.txtEmailTo.getText().toString();
			Common.CurrentInvoice.Stamped = this.chkRequiresStamp.isChecked();
			Common.CurrentInvoice.OrderedBy = txtOrderedBy.getText().toString();
			Common.CurrentInvoice.ContactInfo = txtContactInfo.getText().toString();
		}
		catch(final Exception ex){
			ErrorLog.LogError(ex, "InvoiceNotesTab: onPause", false);
		}
	}

	@Override
	public void onBackPressed() {    }
		
	public void LoadControls()
	{
		// Every view field must be bound here before SetDisplay and the code below use it.
		this.invoiceNotesLinearLayout = (LinearLayout) findViewById(R.id.invoiceNotesLinearLayout);
		this.notesPOTableRow = (TableRow)findViewById(R.id.notesPOTableRow); 
		this.notesEmailToTableRow = (TableRow)findViewById(R.id.notesEmailToTableRow); 
		this.notesOrderedByTableRow = (TableRow)findViewById(R.id.notesOrderedByTableRow); 
		this.notesContactInfoTableRow = (TableRow)findViewById(R.id.notesContactInfoTableRow); 
		this.lblInvoiceNotesNotesDoesNotPrint = (TextView) findViewById(R.id.lblInvoiceNotesNotesDoesNotPrint);
		this.lblInvoiceCommentsDoesPrint = (TextView) findViewById(R.id.lblInvoiceCommentsDoesPrint);
		this.lblInvoiceNotesCustomer = (TextView)findViewById(R.id.lblInvoiceNotesCustomer);
		this.txtInvoiceNotes = (EditText) findViewById(R.id.txtInvoiceNotes);
		this.txtInvoiceComments = (EditText) findViewById(R.id.txtInvoiceComments);
		this.txtPurchaseOrderNumber = (EditText) findViewById(R.id.txtPurchaseOrderNumber);
		this.txtEmailTo = (EditText) findViewById(R.id.txtEmailTo);
		this.chkRequiresStamp = (CheckBox) findViewById(R.id.chkRequiresStamp);
		this.txtOrderedBy = (EditText) findViewById(R.id.txtOrderedBy); 
		this.txtContactInfo = (EditText) findViewById(R.id.txtContactInfo); 
		
		SetDisplay();

		// RequiresStamp decides whether the checkbox is shown. Stamped, set further down, decides
		// whether it is ticked.
		if(Common.CurrentInvoice.RequiresStamp)
			this.chkRequiresStamp.setVisibility(View.VISIBLE);
		else
			this.chkRequiresStamp.setVisibility(View.GONE);
		
		this.lblInvoiceNotesCustomer.setText("Customer: " + Common.CurrentCustomer.CompanyName);
		this.lblInvoiceNotesCustomer.setOnLongClickListener(new View.OnLongClickListener() {
		    public boolean onLongClick(View v) {
		    	// Run the openOptionsMenu() method on the UI thread
		    	runOnUiThread(new Runnable() {
		    		public void run() {
		    			openOptionsMenu();
		    		}
		    	});

		    	// Return false to pass the event to other listeners
		    	return false;
		    }
		});

		this.txtInvoiceNotes.setEnabled(Common.IsCurrentInvoiceEditable);
		this.txtInvoiceComments.setEnabled(Common.IsCurrentInvoiceEditable);
		// A read-only invoice disables notes, comments, PO number and email and draws their text
		// white. Ordered-by and contact fields keep their state.
		if(!Common.IsCurrentInvoiceEditable)
		{
			this.txtInvoiceNotes.setTextColor(Color.WHITE);
			this.txtInvoiceComments.setTextColor(Color.WHITE);

			this.txtPurchaseOrderNumber.setEnabled(false);
			this.txtPurchaseOrderNumber.setTextColor(Color.WHITE);
			this.txtEmailTo.setEnabled(false);
			this.txtEmailTo.setTextColor(Color.WHITE);
		}

		if(Common.CurrentInvoice == null)
			return;
		
		this.txtInvoiceNotes.setText(Common.CurrentInvoice.Notes);
		this.txtInvoiceComments.setText(Common.CurrentInvoice.Comments);
		this.txtPurchaseOrderNumber.setText(Common.CurrentInvoice.CustRefNo);
		this.txtEmailTo.setText(Common.CurrentInvoice.EmailInvoiceTo);
		this.chkRequiresStamp.setChecked(Common.CurrentInvoice.Stamped);
		this.txtOrderedBy.setText(Common.CurrentInvoice.OrderedBy);
		this.txtContactInfo.setText(Common.CurrentInvoice.ContactInfo);

		this.txtInvoiceNotes.setOnLongClickListener(new View.OnLongClickListener() {
		    public boolean onLongClick(View v) {
		    	// Passes true as removeExistingNotes and returns true to consume the long press.
		    	CallLaunchRouteMobileRequiredNotesList(true);
				return true;
		    }
		});

		this.txtInvoiceNotes.setOnTouchListener(new View.OnTouchListener() {
		    public boolean onTouch(View v, MotionEvent event) {
		    	// On finger lift the picker opens only when the required list is non-empty and the
		    	// text holds no required note. Returning true then keeps the field from handling
		    	// the tap. Every other case returns false so normal editing goes on.
		    	if(event.getAction() == MotionEvent.ACTION_UP) {
		    		if(Common.RouteMobileRequiredNotesListItems.isEmpty())
		    			return false;
		    		if(!Common.IsRequiredRouteMobileNoteAssigned(txtInvoiceNotes.getText().toString())) {
		    			CallLaunchRouteMobileRequiredNotesList(false);
		    			return true;
		    		}
		    	}
		    	return false;
			}
		});
		
		// Focuses the notes field but keeps the soft keyboard hidden.
		this.txtInvoiceNotes.requestFocus();
		// forces the keyboard to stay hidden when invoice notes tab is selected
		Common.HideKeyboard(invoiceNotesLinearLayout);

	}
	
	private void CallLaunchRouteMobileRequiredNotesList(boolean removeExistingNotes) {
		try {
			// Saves the current text first, so the dialog listener prepends the choice to the
			// latest notes rather than to older saved ones.
			Common.CurrentInvoice.Notes = txtInvoiceNotes.getText().toString();
	    
	    	DialogInterface.OnClickListener listPositiveButtonClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// Leaves the notes unchanged when which is negative.
					if(Common.RouteMobileRequiredNotesListItems.size() < which || which < 0)
						return;
					String selectedText = Common.RouteMobileRequiredNotesListItems.get(which);
					String notes = Common.CurrentInvoice.Notes;
					// Prepends the choice on its own line. Picking "Signed" with notes "Left at
					// door" gives "Signed\nLeft at door". Empty notes give just "Signed".
					String newLine = notes.length() > 0 ? "\n" + notes : notes;
					Common.CurrentInvoice.Notes = selectedText + newLine;
					txtInvoiceNotes.setText(Common.CurrentInvoice.Notes);
				}
			};

	    	Common.LaunchRouteMobileRequiredNotesList(thisContext, Common.CurrentInvoice, removeExistingNotes, listPositiveButtonClick);
		}
		catch(final Exception ex){
			ErrorLog.LogError(ex, "InvoiceNotesTab: CallLaunchRouteMobileRequiredNotesList", false);
		}
	}
	
	/**
	 * Works only on the field text and leaves the invoice unchanged; onPause copies the result
	 * over later. It returns early when the required list is empty.
	 */
	private void LaunchRouteMobileRequiredNotesList(boolean removeExistingNotes) {
		try {
			if(Common.RouteMobileRequiredNotesListItems.size() <= 0)
				return;
			
			if(removeExistingNotes) {
				//remove the required notes already in the notes
				String notes = this.txtInvoiceNotes.getText().toString();
				
				for(String nextNote : Common.RouteMobileRequiredNotesListItems) {
					// Strips every occurrence of each required note and trims after each pass. For
					// example "Signed\nLeft at door" with item "Signed" becomes "Left at door".
					notes = notes.replace(nextNote, "").trim();
				}
				
				this.txtInvoiceNotes.setText(notes);
			} 

			//check for existing notes assigned
			boolean notesAssigned = false;
			// A substring match on any list item counts as assigned, and then no dialog is shown.
			for(String nextNote : Common.RouteMobileRequiredNotesListItems) {
				if(this.txtInvoiceNotes.getText().toString().contains(nextNote)) {
					notesAssigned = true;
					break;
				}
			}
			
			if(notesAssigned)
				return;

			//Notes are not assigned yet so launch the dialog, get them to select one, then add it to notes.
	    	DialogInterface.OnClickListener listPositiveButtonClick = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if(Common.RouteMobileRequiredNotesListItems.size() < which || which < 0)
						return;
					String selectedText = Common.RouteMobileRequiredNotesListItems.get(which);
					String notes = txtInvoiceNotes.getText().toString();
					String newLine = notes.length() > 0 ? "\n" + notes : notes;
					// Same prepend rule as the other listener, but the result is written to the
					// field only.
					txtInvoiceNotes.setText(selectedText + newLine);
				}
			};
			
			Object[] items = Common.RouteMobileRequiredNotesListItems.toArray();
			// Copies the list into a String[] for ShowListAlert, which shows it under the
			// "Selection Required" title with the note icon.
			String[] itemsToDisplay = Arrays.copyOf(items, items.length, String[].class);
			Common.ShowListAlert(thisContext, "Selection Required", R.drawable.note, itemsToDisplay, listPositiveButtonClick);
	    	
		}
		catch(final Exception ex){
			ErrorLog.LogError(ex, "InvoiceNotesTab: LaunchRouteMobileRequiredNotesList", false);
		}
	}
	
	/**
	 * Sets the title, background, labels and optional rows according to the invoice type. If an
	 * exception is thrown, the settings after it are not applied.
	 */
	private void SetDisplay() {
		try {
			// Delivery orders get their own screen colour and show the ordered-by and contact
			// rows. Other invoices hide those rows on a black background.
			if(Common.CurrentInvoice.IsDeliveryOrder) {
				this.setTitle("RouteMobile - Delivery Order Notes");
				this.getWindow().getDecorView().setBackgroundColor(Common.DeliveryOrderScreenColor);
				
				this.lblInvoiceNotesNotesDoesNotPrint.setText("Delivery Info: (Invoice Notes - does not print)");
				this.lblInvoiceCommentsDoesPrint.setText("Invoice Comments: (Does Print)");
				
				this.notesOrderedByTableRow.setVisibility(View.VISIBLE);
				this.notesContactInfoTableRow.setVisibility(View.VISIBLE);
			}
			else {
				this.setTitle("RouteMobile - Invoice Notes");
				this.getWindow().getDecorView().setBackgroundColor(Color.BLACK);
				
				this.lblInvoiceNotesNotesDoesNotPrint.setText("Invoice Notes: (Does Not Print)");
				// The notes label changes to the zero-dollar wording only when this setting is on
				// and both InvoiceTotal and PaidOnSite equal 0.
				if(Common.RM_RequireNotesForZeroDollarInvoice && Common.CurrentInvoice.InvoiceTotal == 0 && Common.CurrentInvoice.PaidOnSite == 0) 
					this.lblInvoiceNotesNotesDoesNotPrint.setText("Invoice Notes Explaining Zero Dollar: (Does Print)");

				this.lblInvoiceCommentsDoesPrint.setText("Invoice Comments: (Does Print)");
				
				this.notesOrderedByTableRow.setVisibility(View.GONE);
				this.notesContactInfoTableRow.setVisibility(View.GONE);
			}
			
			// Shows the email-to row only when Common.UseRouteMail is set, whatever the invoice
			// type.
			if(Common.UseRouteMail)
				this.notesEmailToTableRow.setVisibility(View.VISIBLE);
			else
				this.notesEmailToTableRow.setVisibility(View.GONE);
		}
		catch(final Exception ex){
			ErrorLog.LogError(ex, "InvoiceNotesTab: SetDisplay", false);
		}
	}

}
