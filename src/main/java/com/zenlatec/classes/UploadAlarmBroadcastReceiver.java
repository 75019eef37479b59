package com.zenlatec.classes;

import static com.zenlatec.classes.Common.*;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiManager.WifiLock;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import com.zenlatec.services.RouteMobileService;

public class UploadAlarmBroadcastReceiver extends BroadcastReceiver 
{
	//WakeLock used to assure timers fire on time even when the phone is locked.
	private PowerManager.WakeLock screenWakeLock;
	
    @Override
    public void onReceive(Context context, Intent intent) 
    {
       try 
       {	       
    	   CreateRouteMobileLog(null,"UploadAlarmBroadcastReceiver.onReceive Firing","",true);
    	   
    	   //Turn Wake Lock On
    	   if (screenWakeLock==null)
    	   {
    		   PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			   if (pm != null)
			   {
					//The wake lock level is taken from the mobile settings
					int Input = 0;
					switch (Common.WakeLock1_Type) 
					{
					    case "PARTIAL_WAKE_LOCK":
					    	Input = PowerManager.PARTIAL_WAKE_LOCK; //1
					    	break;
			
					    case "SCREEN_DIM_WAKE_LOCK":
					    	Input = PowerManager.SCREEN_DIM_WAKE_LOCK; //6
					    	break;
			
					    case "FULL_WAKE_LOCK":
					    	Input = PowerManager.FULL_WAKE_LOCK; //26
					    	break;
			
					    case "SCREEN_BRIGHT_WAKE_LOCK": 
					    	Input = PowerManager.SCREEN_BRIGHT_WAKE_LOCK; //10
					    	break;
					    
					    default : Input = PowerManager.PARTIAL_WAKE_LOCK; //1
					}
					
					//The additional wake lock flag is taken from the mobile settings
					int Input2 = 0;
					switch (Common.WakeLock2_Action) 
					{
					    case "NONE":
					    	Input2 = 0; break;
					    case "ACQUIRE_CAUSES_WAKEUP":
					    	Input2 = PowerManager.ACQUIRE_CAUSES_WAKEUP; break;
					    case "ON_AFTER_RELEASE":
					    	Input2 = PowerManager.ON_AFTER_RELEASE; break;
					    default : 
					    	Input2 = PowerManager.ACQUIRE_CAUSES_WAKEUP; break;
					}
					
					//ACQUIRE_CAUSES_WAKEUP=0x10000000, ON_AFTER_RELEASE=0x20000000, FULL_WAKE_LOCK=26
					if (Input2>0) { screenWakeLock = pm.newWakeLock(Input | Input2, "Sync:UploadLock"); }
					else { screenWakeLock = pm.newWakeLock(Input, "Sync:UploadLock"); }
					screenWakeLock.acquire();
				}
    	   }
    	   else
    	   {
    		   CreateRouteMobileLog(null,"UploadAlarmBroadcastReceiver.onReceive screenWakeLock does not equal null","",true);
    		   screenWakeLock.acquire();
    	   }
           
    	   //Acquire a wi-fi lock while processing
    	   WifiManager wifi = (WifiManager) ApplicationContext.getSystemService(Context.WIFI_SERVICE);
    	   WifiLock wifiLock = null;
    	   if (wifi != null) 
    	   {
    		   wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Sync:WifiLock");
    		   wifiLock.acquire();
    	   }    	   
           
    	   //Process this alarm!
    	   RouteMobileService.HandleAlarm();
    	   
           //Release The WifiLock To Save Battery Life / Power
           if (wifiLock!=null) { wifiLock.release(); }
           
           //Release the ScreenWakeLock to also save battery life / power
           if (screenWakeLock!=null)
           {
        	   screenWakeLock.release();
        	   screenWakeLock = null;
           }
           
           //****************************//
           //Fire Again In The Sync Timer
           //****************************// 
           ResetAlarm(context);    
       } 
       catch (Exception e) 
       {
    	  ErrorLog.LogError(e,"UploadAlarmBroadcastReceiver.onReceive",Debugging);
       }
    }

    private void ResetAlarm(Context context) 
    {
    	try 
        {
    		//Set Time To Fire After The Upload Timer Delay
         long FireAt = SystemClock.elapsedRealtime() + Common.RM_UploadTimerDelay;
            
         //This is the Class that will fire when the timer elapses
         Intent downloader = new Intent(context, UploadAlarmBroadcastReceiver.class);
         
         int flags = PendingIntent.FLAG_CANCEL_CURRENT; 
         flags |= PendingIntent.FLAG_IMMUTABLE;
         
         //Build The PendingIntent And Refer Back To This Class
         PendingIntent recurringDownload = PendingIntent.getBroadcast(context, 12121, downloader, flags);                                 	
         AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
         
         //API 23 and above: setExactAndAllowWhileIdle()
         //API 19 to 22: setExact()
         //Below API 19: set()
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) { alarms.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, FireAt, recurringDownload); }
         else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) { alarms.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, FireAt, recurringDownload); }
         else { alarms.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, FireAt, recurringDownload); }	              
        } 
        catch (Exception e) 
        {
    		ErrorLog.LogError(e,"",Debugging);
        }
     }
}
