/*
 * Checks off the UI thread whether an update is available and, if so, asks the main form to
 * download the latest version. doInBackground reports the result as the string "True" or "False",
 * and onPostExecute compares it without regard to case before posting DownloadLatest to the main
 * looper.
 */
package com.zenlatec.classes;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

public class CheckForRouteMobileUpdateTask extends AsyncTask<Void, Void, String>
{
    @Override
    protected String doInBackground(Void... params) {
    	// The default of "False" means a failure in the check ends with no download.
    	String result = "False";
        try {
    		Common.loadTimeout();
        } catch (Exception ex) {

        }
        try {
        	boolean IsItThere = Common.IsUpdateAvailable(); 

        	if(IsItThere) {
	            result = "True";
	        }
        } catch (Throwable tw) {
        	tw.getMessage();
        	result = "False";
        }

        return result;
    }

    @Override
    protected void onPostExecute(String result) {
    	try {
    		if ("True".toUpperCase().equals(result.toUpperCase())) {
    			
    			new Handler(Looper.getMainLooper()).post(new Runnable() {
    				@Override
    				public void run() {
    					Common.RMV.MainForm.DownloadLatest();
    				}
    			});
    		 }
    	}
    	catch (Exception e ) {
    		ErrorLog.LogError(e, "CheckForRouteMobileUpdateTask.onPostExecute", Common.Debugging);
    	}
    }

}
