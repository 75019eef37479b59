package com.zenlatec;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.zenlatec.classes.Common;
import com.zenlatec.classes.ErrorLog;

import java.util.ArrayList;

/**
 * Requests the storage permissions on start and finishes with the outcome as its result code.
 */
public class PermissionCheck extends Activity {

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.activity_permission_check);
            }//onCreate;


    @Override
    protected void onStart()
    {
        super.onStart();
        PerformPermissionsCheck(this);
    }
    public void PerformPermissionsCheck(Activity CallingActivity) {
        try {
        ArrayList<String> permissionsList = new ArrayList<String>();
        permissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        permissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (Common.GPSEnabled) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                if (Common.GPSEnabled)
                {
                }//if (Common.GPSEnabled)
            }//if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
        }//if (Common.GPSEnabled)
        // Runtime permission requests exist only from API 23. Below that, nothing is requested
        // and the activity closes at once as granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            requestRouteMobilePermissions(CallingActivity, permissionsList.toArray(new String[0]));
        }//if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M);
        else
        {  ClosePermissionActivity(true); }
        }
        catch (Exception ex) {
           ErrorLog.LogError(ex,"PermissionCheck.PerformPermissionsCheck",false);
        }
    }//public void PerformPermissionsCheck(Activity CallingActivity);
    public static final int MULTIPLE_PERMISSIONS = 9999;
    // permission request code
    public void requestRouteMobilePermissions(Activity CallingActivity, String... permissions) {
        // Nothing is requested when every permission is already held: the activity then closes
        // at once as granted, since onRequestPermissionsResult is not called.
        if (!hasPermissions(CallingActivity, permissions)) {
            ActivityCompat.requestPermissions(CallingActivity, permissions, MULTIPLE_PERMISSIONS);
        }//if (!hasPermissions(CallingActivity, permissions)) {
        else
        {  ClosePermissionActivity(true); }
    }//requestRouteMobilePermissions(String... permissions) {
    public static boolean hasPermissions(Context ctx, String... permissions) {
        // A null context, a null array or an empty array counts as all permissions granted.
        if (ctx != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(ctx,permission) != PackageManager.PERMISSION_GRANTED) {return false; }//if (ActivityCompat.checkSelfPermission(ctx, permission) != PackageManager.PERMISSION_GRANTED){
            }//for (String permission : permissions) {
        }//if (ctx != null && permissions != null);
        return true;
    }//hasPermissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
     boolean lvAllPermissionsGranted = false;
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only this request code closes the activity. Results for other codes are ignored.
        switch (requestCode) {
            case MULTIPLE_PERMISSIONS: {
                // An empty grantResults, as when the request is interrupted, still closes the
                // activity, reported as not granted.
                if (grantResults.length > 0) {
                    int index = 0;
                    String lvPermissionsDenied = "";
                    boolean LocationPermissionDenied = false;
                    for (String per : permissions) {
                        // grantResults is read by the same index as permissions, so both arrays
                        // must be the same length.
                        if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                            lvPermissionsDenied = lvPermissionsDenied + "\n" + per;
                            if (per.equals (Manifest.permission.ACCESS_FINE_LOCATION) || per.equals (Manifest.permission.ACCESS_COARSE_LOCATION)) {
                                LocationPermissionDenied = true;
                             }
                        }//if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        index++;
                    }//for (String per : permissions) {
                    if (lvPermissionsDenied.length() > 0) {
                        Common.ShowDialogOnUI(this, "These Permissions Were DENIED:" + lvPermissionsDenied, "Required Permissions Denied");
                        Common.ToastOnMainForm("Required Permissions Denied",1);
                        if (LocationPermissionDenied)
                        {
                            Common.ShowDialogOnUI(this, "RouteMobile Will Not Be Able To Track GPS Points!", "GPS Recording Is Disabled");
                        }//if (LocationPermissionDenied)
                    }//if (lvPermissionsDenied.length() > 0) {
                    else
                    {  lvAllPermissionsGranted = true; }
                    // Tracking starts whenever no location permission appears among the denials,
                    // even if other permissions were denied.
                    if (!LocationPermissionDenied)
                    {  Common.RMV.RMS.StartGPSTracking(); }
                }//if (grantResults.length > 0) {
                ClosePermissionActivity(lvAllPermissionsGranted);
            }//case MULTIPLE_PERMISSIONS:;

        }//switch (requestCode);
    }//onRequestPermissionsResult;

    private void ClosePermissionActivity(boolean lpPermissionsResult) {
        Intent resultIntent = new Intent();
        // Success is reported as RESULT_FIRST_USER (1), not RESULT_OK, so callers must test for
        // that value. Every other outcome, including an empty result, is RESULT_CANCELED (0).
        if (lpPermissionsResult)
        {
            //Permission Check Was Successful.
            setResult(Activity.RESULT_FIRST_USER, resultIntent);
        }//if (lpPermissionsResult)
        else
        {
            setResult(Activity.RESULT_CANCELED, resultIntent);
        }//if (lpPermissionsResult)
        finish();
    }//private void ClosePermissionActivity(lpPermissionsResult;
}//public class PermissionCheck
