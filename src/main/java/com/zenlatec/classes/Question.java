/*
 * Shows a two-button alert dialog and runs one of two callbacks supplied by the caller, chosen by
 * which button is pressed. The callbacks are stored in fields, and one shared listener reads them
 * when a button is clicked, not when the dialog is shown. A later call on the same instance
 * therefore replaces the callbacks for any of its dialogs still open.
 */
package com.zenlatec.classes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.Callable;

public class Question 
{
	private Callable<Void> PositiveResponse;
	private Callable<Void> NegativeResponse;

	public void show2ButtonDialogForResult(String Message, String Title, String PositiveButtonText, String NegativeButtonText, Context context,Callable<Void> PositiveResponse_P, Callable<Void> NegativeResponse_P)
	{
		try 
		{
			//Assign The Callbacks To Private Variables
			PositiveResponse = PositiveResponse_P;
			NegativeResponse = NegativeResponse_P;
			
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setMessage(Message);builder.setTitle(Title);
			builder.setPositiveButton(PositiveButtonText, buttonClickListener);
			builder.setNegativeButton(NegativeButtonText, buttonClickListener);
			// With this off, the back key or a touch outside cannot close the dialog, so it only
			// closes through one of the two buttons.
			builder.setCancelable(false);			
					
			AlertDialog dialog = builder.create();
			dialog.show();
		} 
		catch (Exception e) 
		{
			ErrorLog.LogError(e,"Question.show2ButtonDialogForResult",true);
		}		
	}
	
	private DialogInterface.OnClickListener buttonClickListener = new DialogInterface.OnClickListener() 
	{
		 public void onClick(DialogInterface dialogInterface, int which) 
		 {
		        switch (which)
		        {
		        	case DialogInterface.BUTTON_POSITIVE:
		        	{
		        		// Any exception from the callback is logged here instead of escaping into
		        		// the dialog framework, including the NullPointerException raised when no
		        		// callback was given.
		        		try { PositiveResponse.call(); }	catch (Exception e) { ErrorLog.LogError(e,"Question.show2ButtonDialogForResult_Result",true); }
		        		break;
		        	}

		        	case DialogInterface.BUTTON_NEGATIVE:
		        	{
		        		try { NegativeResponse.call(); }	catch (Exception e) { ErrorLog.LogError(e,"Question.show2ButtonDialogForResult_Result",true); }
		        		break;
		        	}
		        }
	    }
	 };
	 
	 

}
