/*
 * Responds to each broadcast it receives by passing the context to Common.isNetworkAvailable; the
 * intent itself is ignored. peekService only calls the base class.
 */
package com.zenlatec.classes;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

public class ConnectivityChangeReceiver extends BroadcastReceiver
{
	 @Override
	 public void onReceive(Context context, Intent intent)
	 {
		 Common.isNetworkAvailable(context);
	 }
	 
	 
	 @Override
    public IBinder peekService(Context myContext, Intent service) {
        return super.peekService(myContext, service);
    }
	 
	 /**
	  * Logs the intent's action, its component and each extra under the given tag, or logs "no
	  * extras" when there is no bundle.
	  */
	 private void debugIntent(Intent intent, String tag) {
		  Log.v(tag, "action: " + intent.getAction());
		  Log.v(tag, "component: " + intent.getComponent());
		  Bundle extras = intent.getExtras();
		  if (extras != null) {
		    for (String key: extras.keySet()) {
		      Log.v(tag, "key [" + key + "]: " + extras.get(key));
		    }
		  } else {
		    Log.v(tag, "no extras");
		  }
		}

}
