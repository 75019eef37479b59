/*
 * An alert dialog that carries a customer ID and a creation string as public fields; the
 * one-argument constructor leaves them at 0 and null.
 */
package com.zenlatec.classes;

import android.app.AlertDialog;
import android.content.Context;

public class ReminderAlert extends AlertDialog 
{
	public int CustomerID;
	public String WhenCreated;
	
	public ReminderAlert(Context context) 
	{
		super(context);
	}

	private AlertDialog.Builder myBuilder;
	
	public ReminderAlert(Context context,  int CustomerID_P, String WhenCreated_P) 
	{
		super(context);
		CustomerID=CustomerID_P;
		WhenCreated=WhenCreated_P;
	}
		

}
