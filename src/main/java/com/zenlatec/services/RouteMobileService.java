/*
 * Runs a background Android service that keeps GPS capture and pending-invoice uploads going while
 * the app is open or hidden. On creation it registers itself in Common.RMV.RMS, listens for
 * connectivity changes, starts GPS tracking when allowed, and arms a one-shot wakeup alarm aimed
 * at UploadAlarmBroadcastReceiver. onStartCommand reads the intent action to either promote the
 * service to the foreground with a notification or tear it down. The static HandleAlarm captures
 * GPS when due and starts an UploadPendingInvoicesTask, using Common.SyncInProcess and
 * Common.SyncCounter to avoid overlapping syncs. State is shared through static fields here and in
 * Common rather than through instance references.
 */
package com.zenlatec.services;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ServiceInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.zenlatec.Main;
import com.zenlatec.R;
import com.zenlatec.classes.Common;
import com.zenlatec.classes.ConnectivityChangeReceiver;
import com.zenlatec.classes.ErrorLog;
import com.zenlatec.classes.GPSCoordinates;
import com.zenlatec.classes.UploadAlarmBroadcastReceiver;
import com.zenlatec.classes.UploadPendingInvoicesTask;

import java.util.Date;

public class RouteMobileService extends Service {

  //<editor-fold desc="Receivers">
  private final BroadcastReceiver CCR = new ConnectivityChangeReceiver();
  //</editor-fold>

  //<editor-fold desc="Variables">
  public static GPSCoordinates GPS;

  /**
   * Returned by onBind; LocalBinder hands back this same service object, so bound clients call its
   * public methods directly instead of through IPC.
   */
  private final IBinder mBinder = new LocalBinder(); // Binder given to clients

  /**
   * Assigned in PerformServiceStartup and used only there to schedule the upload alarm.
   */
  AlarmManager alarmManager;

  /**
   * Null until PerformServiceStartup runs; clearDeliveryNotification checks for that, while the
   * other methods call it inside try blocks that log any failure.
   */
  private NotificationManagerCompat notificationManager;

  /**
   * Static and never set in this class; HandleAlarm uses it, together with
   * Common.RM_CaptureGPSFromStartup, to decide whether an alarm tick does any work.
   */
  public static boolean LoggedIn;
  //</editor-fold>

  // <editor-fold desc="Class Definitions">
  /**
   * Class used for the client Binder.
   * Because we know this service always
   * runs in the same process as its clients,
   * we don't need to deal with IPC.
   */
  public class LocalBinder extends Binder {
    /**
     * Gives bound clients the outer service instance itself, not a copy.
     */
    public RouteMobileService getService() {
      // Return this instance of RouteMobileService so clients can call public methods
      return RouteMobileService.this;
    }
  }
  // </editor-fold>

  // <editor-fold desc="IsRouteMobileServiceRunning">
  public static boolean IS_ROUTEMOBILE_SERVICE_RUNNING = false;
  // </editor-fold>

  // <editor-fold desc="onBind">
  @Override
  public IBinder onBind(Intent intent) {
    return mBinder;
  }
  // </editor-fold>

  // <editor-fold desc="onCreate">
  @Override
  public void onCreate() {
    super.onCreate();
    // Registered before startup so static helpers such as clearDeliveryNotification can reach this
    // instance's notificationManager through Common.RMV.RMS.
    Common.RMV.RMS = this;
    PerformServiceStartup();
  }

  /**
   * Sets the running flag before the try, so it stays true even if a later step throws; an
   * exception skips every step after it, and a failure before registerReceiver makes onDestroy's
   * unregisterReceiver throw in turn.
   */
  public void PerformServiceStartup() {
    IS_ROUTEMOBILE_SERVICE_RUNNING = true;

    try {
      // Get instance of Notification Manager
      notificationManager = NotificationManagerCompat.from(this);

      // Register BroadcastReceiver to listen for connection changes.
      registerReceiver(CCR, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

      StartGPSTracking();

      // getLogInfo records a snapshot of login, sync and GPS state at the moment the service
      // starts.
      Common.CreateRouteMobileLog(null, "RouteMobileService.onCreate firing", getLogInfo(), true);

      // The upload intent will be fired by AlarmManager.
      alarmManager = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

      // If a pending intent already exists, it is reused and updated.
      PendingIntent pi = PendingIntent.getBroadcast(this, 12121,
          new Intent(this, UploadAlarmBroadcastReceiver.class), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

      // Create alarm to wake up the service
      long triggerTime = SystemClock.elapsedRealtime() + Common.RM_UploadTimerDelay;
      // The alarm fires once at triggerTime; for example, elapsed realtime 1,000,000 ms plus a
      // delay of 300,000 ms gives 1,300,000 ms. M and later can fire it exactly even in Doze,
      // KitKat and later need setExact because plain set became inexact there, and older releases
      // treat set as exact. Because the PendingIntent reuses request code 12121, calling this
      // startup again replaces the pending alarm instead of adding a second one.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        alarmManager.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
      }
      else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
        alarmManager.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
      }
      else {
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
      }
    }
    catch (Exception ex) {
      ErrorLog.LogError(ex, "RouteMobileService.OnCreate", Common.Debugging);
    }
  }
  // </editor-fold>

  // <editor-fold desc="StartGPSTracking">
  public void StartGPSTracking() {
    // Leaves GPS unchanged when GPS is disabled or permissions are missing, so it may still be
    // null; HandleAlarm checks for that before capturing.
    try {
      // Runtime permissions need to be checked as well.
      if (Common.GPSEnabled && Common.AreLocationPermissionsGranted(this)) {
        // Each call replaces the shared static GPS object with a new one bound to this service.
        GPS = new GPSCoordinates(this, 2);
        GPS.CheckIfGPSEnabled();
      }
    }
    catch (Exception ex) {
      ErrorLog.LogError(ex, "RouteMobileService.StartGPSTracking", Common.Debugging);
    }
  }
  // </editor-fold>

  // <editor-fold desc="onStartCommand">
  /**
   * The service is starting, due to a call to startService() Do work here since this can and
   * most likely WILL be called a second time!
   * @param intent intent
   * @param flags flags
   * @param startId start id
   * @return int
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // A START_STICKY restart delivers a null intent, so a missing intent or action counts as a
    // start request.
    String action;
    // A missing intent or action is treated as a start request.
    if (intent == null || intent.getAction() == null)
      action = "Start RouteMobileService";
    else
      action = intent.getAction();

    // Uppercasing both sides makes the action match regardless of case; an action that is neither
    // start nor stop does nothing and still returns START_STICKY.
    if (action.toUpperCase().equals("Start RouteMobileService".toUpperCase())) {
      try {
        Log.i("RMS", "Received Start RouteMobileService Foreground Intent");

        Common.CreateRouteMobileLog(null, "RouteMobileService.onStartCommand to START RouteMobileService firing", "", true);

        // Call back to Main when clicked
        Intent notificationIntent = new Intent(this, Main.class);
        // Request code 0 with FLAG_IMMUTABLE; tapping the notification opens Main.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        Notification notification = new NotificationCompat.Builder(this, "ServiceNotification")
            .setContentTitle("RouteMobile Service Started")
            .setContentText("RouteMobile Service Has Been Started")
            .setSmallIcon(R.drawable.routemanicon)
            .setContentIntent(pendingIntent)
            .setOngoing(false)
            .build();

        // Posts under id 1, the same id startForeground uses next, so the foreground notification
        // takes the place of the one just posted.
        notificationManager.notify(1, notification);

        // From Q onward the foreground type is declared explicitly as data sync plus location.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
          startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC | ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION);
        else
          startForeground(1, notification);

      }
      catch (Exception ex) {
        ErrorLog.LogError(ex, "RouteMobileService.onStartCommand Starting", Common.Debugging);
      }
    }
    else if (action.toUpperCase().equals("Stop RouteMobileService".toUpperCase())) {
      try {
        Log.i("RMS", "Received Stop RouteMobileService Foreground Intent");

        // Cancels every notification the app has posted, not just the delivery one, by going
        // through the static registration.
        clearDeliveryNotification();

        // Force it to false in order to exit out.
        Common.ForceExit = false;

        Common.CreateRouteMobileLog(null, "RouteMobileService.onStartCommand to STOP RouteMobileService firing", "", true);

        // Drops foreground status and removes its notification first, then stopSelf leads to
        // onDestroy.
        stopForeground(true);
        stopSelf();
      }
      catch (Exception ex) {
        ErrorLog.LogError(ex, "RouteMobileService.onStartCommand Stopping", Common.Debugging);
      }
    }
    // Tells the system to try to re-create the service after it has been killed.
    return START_STICKY;
  }
  // </editor-fold>

  // <editor-fold desc="getNotification">
  /**
   * Returns the notification to be used when the Foreground Service is running.
   * @return Notification
   */
  public Notification getNotification() {
    // Call back to Main when clicked
    Intent notificationIntent = new Intent(this, Main.class);
    // Builds an ongoing notification on the DeliveryNotification channel that opens Main when
    // tapped; nothing is posted here, the caller must post it.
    PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

    NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "DeliveryNotification");
    builder.setOngoing(true);
    builder.setContentTitle("RouteMobile Service")
      .setContentText("RouteMobile Service is Running")
      .setSmallIcon(android.R.drawable.ic_btn_speak_now)
      .setContentIntent(pendingIntent);

    return builder.build();
  }
  // </editor-fold>

  /**
   * Shuts down RouteMobileService when it's not needed.
   */
  public void ShutDownRouteMobileService() {
    try {
      // Same teardown as the stop action, but clears notifications through this instance's own
      // manager.
      notificationManager.cancelAll();
      stopForeground(STOP_FOREGROUND_REMOVE);

      stopSelf();
    }
    catch (Exception ex) {
      ErrorLog.LogError(ex, "RouteMobileService.ShutDownRouteMobileService", Common.Debugging);
    }
  }

  // <editor-fold desc="onDestroy">
  @Override
  public void onDestroy() {
    super.onDestroy();

    // Cleared before the try so the flag is reset even if unregistering or logging fails.
    IS_ROUTEMOBILE_SERVICE_RUNNING = false;

    try {
      // Unregister BroadcastReceiver
      unregisterReceiver(CCR);

      // Cancel all notifications from the app
      notificationManager.cancelAll();

      Common.ForceExit = false;

      Common.CreateRouteMobileLog(null, "RouteMobileService.onDestroy firing", "", true);

    }
    catch (Exception ex) {
      ErrorLog.LogError(ex, "RouteMobileService.OnDestroy", Common.Debugging);
    }
  }
  // </editor-fold>

  // <editor-fold desc="Notifications">
  public void showDeliveryNotification(int newCount, int totalCount, boolean forceNotification) {
    // With hot shots on, newCount 2 and totalCount 5 show "You have 2 new deliveries and 5 total";
    // newCount 3, totalCount 3 with forceNotification true drops the suffix; newCount 0 with
    // totalCount 4 builds pending text but shows nothing. newCount 0 and totalCount 0 with
    // forceNotification true falls into the pending branch and also shows nothing. With hot shots
    // off, a generic notification is always shown.
    try {
      Common.CreateRouteMobileLog(null, "RouteMobileService.showDeliveryNotification Firing", "", true);

      Common.DeliveryNotificationTouched = false;

      CharSequence title;
      CharSequence text;
      boolean doShow = true;
      final int deliveryNotificationID = 2;

      // Cancel existing notification
      notificationManager.cancelAll();

      if (Common.RM_ShowHotShots) {
        title = "Delivery Notification";

        int rNewCount = newCount;
        int rTotalCount = totalCount;

        if (rNewCount == 0 && rTotalCount == 0 && !forceNotification) {
          title = "No Deliveries";
          text = "You have no pending deliveries";
          doShow = false;
        }
        else {
          if (rNewCount != 0) {
            if (rNewCount == 1) {
              text = "You have 1 new delivery";
            }
            else {
              text = "You have " + Integer.toString(rNewCount) + " new deliveries";
            }
            if (!(rTotalCount <= rNewCount && forceNotification)) {
              text = text + " and " + Integer.toString(rTotalCount) + " total";
            }
          }
          else {//rTotalCount != 0
            if (rTotalCount == 1) {
              text = "You have 1 pending delivery";
            }
            else {
              text = "You have " + Integer.toString(rTotalCount) + " pending deliveries";
            }
            doShow = false;
          }
        }
      }
      else {
        title = "RouteMobile";
        text = "RouteMobile";
      }

      if (doShow) {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "DeliveryNotification");

        builder.setSmallIcon(R.drawable.routemanicon);
        builder.setContentTitle(title);
        builder.setContentText(text);
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
        builder.setCategory(NotificationCompat.CATEGORY_ALARM);

        Notification notification = builder.build();

        // Blinks a green LED, 300 ms on and 400 ms off, only when there are new deliveries.
        if (newCount > 0) {
          notification.ledARGB = 0xFF00FF00;
          notification.ledOnMS = 300;
          notification.ledOffMS = 400;
          notification.flags |= Notification.FLAG_SHOW_LIGHTS;
        }

        // The badge count is the total, not the new count.
        notification.number = totalCount;

        notificationManager.notify(deliveryNotificationID, notification);
      }

      // The worker thread only posts the refresh to the view's UI thread; DeliveryForm is checked
      // here but read again when the posted runnable runs.
      if (Common.RM_ShowHotShots && Common.RMV.DeliveryForm != null) {
        new Thread(new Runnable() {
          public void run() {
            try
            {
              // Refresh the delivery view on the UI thread
              Common.RMV.DeliveryForm.hotShotsScrollLayout.post(new Runnable() {
                public void run() {
                  Common.RMV.DeliveryForm.UpdateDeliveryView();
                }
              });
            }
            catch (Exception ex) {
              ErrorLog.LogError(ex, "RouteMobileService.showDeliveryNotification inside new runnable", Common.Debugging);
            }
          }
        }).start();
      }

    }

    catch (Exception ex) {
      ErrorLog.LogError(ex, "RouteMobileService.showDeliveryNotification", Common.Debugging);
    }
  }

  /**
   * Static so it can run without a service reference; each link in the chain is checked, so it
   * does nothing before the service exists or before startup has set notificationManager.
   */
  public static void clearDeliveryNotification() {
    try {
      if (Common.RMV != null && Common.RMV.RMS != null && Common.RMV.RMS.notificationManager != null)
        Common.RMV.RMS.notificationManager.cancelAll();
    }
    catch (Exception ex) {
      ErrorLog.LogError(ex, "RouteMobileService.clearDeliveryNotification", Common.Debugging);
    }
  }
  // </editor-fold>

  // <editor-fold desc="HandleAlarm">
  public static void HandleAlarm() {
    try {
      Common.CreateRouteMobileLog(null, "RouteMobileService.HandleAlarm Firing", getLogInfo(), true);

      if (LoggedIn || Common.RM_CaptureGPSFromStartup) {
        if (RouteMobileService.GPS != null) {
          boolean captureGPS = true;
          // Throttling applies only to intervals above one minute: with an interval of 120,000 ms
          // and the last fix 90,000 ms old, capture is skipped; with 60,000 ms or less, every tick
          // captures.
          if (Common.RM_GPSInterval > 60000) {
            long diff = Common.GetDateDiffMilliSeconds(Common.LastGPSUpdate, new Date());
            if (diff < Common.RM_GPSInterval)
              // Skip it
              captureGPS = false;
          }
          if (captureGPS)
            RouteMobileService.GPS.CaptureGPSNow("", false);
        }

        if (!Common.PauseSyncs) {
          // Acts as a stall breaker: each tick that finds a sync in progress increments the
          // counter, and the sixth such tick, seeing 5, clears SyncInProcess so the check below
          // starts a fresh upload.
          if (Common.SyncCounter >= 5) {
            Common.SyncCounter = 0;
            Common.SyncInProcess = false;

            Common.CreateRouteMobileLog(null, "SyncCounter is >= 5", "", true);
          }

          if (!Common.SyncInProcess) {
            // Starting an upload resets the counter, so only consecutive blocked ticks are
            // counted.
            new UploadPendingInvoicesTask().execute(null, null);
            Common.SyncCounter = 0;
          }
          else {
            Common.SyncCounter++;
            Common.CreateRouteMobileLog(null, "SyncInProcess=True, SyncCounter = " + String.valueOf(Common.SyncCounter), "", true);
          }

        }
        else {
          // While syncs are paused nothing uploads; the log records whether a sync was running and
          // the counter value.
          String littleMessage;
          if (Common.SyncInProcess)
            littleMessage = "SyncInProcess=True, SyncCounter=";
          else
            littleMessage = "SyncInProcess=False, SyncCounter=";
          Common.CreateRouteMobileLog(null, "PauseSyncs=True", littleMessage + String.valueOf(Common.SyncCounter), true);

          new Thread(new Runnable() {
            public void run() {
              // Decodes the hourglass image off the UI thread, then posts the setImageBitmap call
              // to imgSyncStatus, because views may only be changed on the UI thread.
              final Bitmap b = BitmapFactory.decodeResource(Common.RMV.MainForm.getResources(), R.drawable.bullet_hourglass_thin);

              Common.RMV.MainForm.imgSyncStatus.post(new Runnable() {
                public void run() {
                  Common.RMV.MainForm.imgSyncStatus.setImageBitmap(b);
                }
              });
            }
          }).start();
        }
      }
    }
    catch (Exception ex) {
      ErrorLog.LogError(ex, "RouteMobileService.HandleAlarm", Common.Debugging);
    }
  }
  // </editor-fold>

  // <editor-fold desc="getLogInfo">
  private static String getLogInfo() {
    // Builds one comma-separated line of login, sync and GPS state for the service log.
    try {
      StringBuilder s = new StringBuilder();
      s.append("RouteMobileService.LoggedIn=" + LoggedIn);
      s.append(", Common.RM_CaptureGPSFromStartup=" + Common.RM_CaptureGPSFromStartup);
      s.append(", Common.PauseSyncs=" + Common.PauseSyncs);
      s.append(", Common.SyncCounter=" + Common.SyncCounter);
      s.append(", Common.SyncInProcess=" + Common.SyncInProcess);

      if (RouteMobileService.GPS == null)
        s.append(", GPS Object IS NULL");
      else
        s.append(", GPS Object IS NOT NULL");

      return s.toString();
    }
    catch (Exception ex) {
      ErrorLog.LogError(ex, "RouteMobileService.getLogInfo", Common.Debugging);
      // On failure the exception message is logged in place of the state line.
      return ex.getMessage();
    }
  }
  // </editor-fold>

}
