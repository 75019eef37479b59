package com.zenlatec.classes;

import static com.zenlatec.classes.Common.*;

import android.os.AsyncTask;
import android.os.Handler;
import android.widget.Toast;

import com.zenlatec.services.RouteMobileService;

//Uploads all pending data to the Web Service
public class UploadPendingInvoicesTask extends AsyncTask <Void, Void, String>
{
	@Override
	protected String doInBackground(Void... arg0) 
	{  
		//**********************************************//
		//Check Here If A Sync Is Being Processed!
		//**********************************************//
		if (SyncInProcess==false && (RouteMobileService.LoggedIn || RM_CaptureGPSFromStartup))
		{
			//**********************************************//
			//Upload All Pending Data
			//**********************************************//				
			UploadAllPendingData(RMV.MainForm.getApplicationContext(),false,false,false);				
		}
		
		return "";
	}	
	
	
	protected void onPostExecute(String result) 
	{	
		try
		{
			//*****************************//
			//Update Block To Main Window
			//*****************************//
			//Change MainForm Label To Show Last Successful Sync
			RMV.MainForm.setTitle("RouteMobile - " + LastSuccessfulSync);
			
			//If RestartRequired, Notify User and wait 6 seconds before restarting the app
			if (RestartRequired)
			{
				RestartRequired=false; //RESET TO FALSE AFTER CONFIRMING!
				
				Toast.makeText(ApplicationContext, "New Mobile Settings Have Been Obtained From The Last Partial Sync Which Require A Restart To Apply.\n\nRouteMobile Will Now Restart To Apply These Updates.", Toast.LENGTH_LONG).show();
				
				//Let Them Finish Reading The Toast... Wait 6 seconds!
				new Handler().postDelayed(new Runnable() 
				{
					public void run() 
					{
						RestartApplication(RMV.MainForm);
					}
				}, 6000);
			}
			
			//Process pending updates if required
			if (MustProcessPendingUpdates)
			{
				//Start the ProcessPendingUpdatesTask Asynchronous Web Service Call
				ProcessPendingUpdatesTask PPUTask = new ProcessPendingUpdatesTask();
				PPUTask.execute(new Void[]{null, null}); PPUTask=null;
			}			
						
			isNetworkAvailable(ApplicationContext);
		}
		catch (Exception e)
		{
			ErrorLog.LogError(e,"UploadPendingInvoicesTask: onPostExecute",true);
		}
	}	
}
