/*
 * Works out which runtime permissions the app still lacks and requests them through the
 * permissions library, showing dialogs that report the outcome. Both Perform methods clear the
 * pending list, then pass each permission through AddPermissionIfNotGranted, which sorts it as
 * granted or pending. Only when something is pending do they call requestRouteMobilePermissions
 * and return true. Below Android 6.0 (API 23) they return false without checking anything, because
 * runtime permissions do not apply there. The user learns the result only from dialogs shown
 * through Common.ShowDialogOnUI; the caller learns only whether a request was made.
 */
package com.zenlatec.classes;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

import com.zenlatec.permissions.PermissionHandler;
import com.zenlatec.permissions.Permissions;

import java.util.ArrayList;
import java.util.List;

/**
 * The existing list grows across calls on the same instance; the requested list is cleared at the start of each check.
 */
public class CheckPermissions {

    private final List<String> requestedPermissions = new ArrayList<String>();
    private final List<String> existingPermissions = new ArrayList<String>();

    /**
     * Checks the fixed list from GetListOfPossiblePermission. For example, if only CAMERA is
     * missing, it requests just CAMERA and returns true; if every permission is granted, it
     * returns false.
     */
    public boolean PerformPermissionsRequestRequired(Context currentActivity) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return (false);
        }
        // Clearing first keeps permissions pending from an earlier call on this instance from
        // being requested again.
        requestedPermissions.clear();
        List<String> list = GetListOfPossiblePermission();

        for(String val : list) {
            AddPermissionIfNotGranted(currentActivity, val);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestedPermissions.size() > 0) {
            requestRouteMobilePermissions(currentActivity, requestedPermissions.toArray(new String[] {}));
            return (true);
        }

        return (false);
    }

    /**
     * Follows the same flow for names the caller supplies; an empty array requests nothing and
     * returns false.
     */
    public boolean PerformNamedPermissionsRequests(Context currentActivity, String [] permissionArray) {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return (false);
        }

        requestedPermissions.clear();
        for (String str : permissionArray) {
            AddPermissionIfNotGranted(currentActivity, str);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && requestedPermissions.size() > 0) {
            requestRouteMobilePermissions(currentActivity, requestedPermissions.toArray(new String [] {}));
            return (true);
        }

        return (false);
    }

    /**
     * Builds a new list on each call. The Bluetooth connect and scan permissions are added only on
     * Android 12 (S) and later, and notification posting only on Android 13 (TIRAMISU) and later,
     * because these runtime permissions exist only from those levels.
     */
    public List<String> GetListOfPossiblePermission() {

        List<String> list = new ArrayList<>();

        list.add(Manifest.permission.CALL_PHONE);
        list.add(Manifest.permission.CAMERA);
        list.add(Manifest.permission.SEND_SMS);
        list.add(Manifest.permission.READ_PHONE_STATE);
        list.add(Manifest.permission.ACCESS_FINE_LOCATION);
        list.add(Manifest.permission.ACCESS_COARSE_LOCATION);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            list.add(Manifest.permission.BLUETOOTH_CONNECT);
            list.add(Manifest.permission.BLUETOOTH_SCAN);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            list.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        return (list);
    }

        /**
         * Puts one permission into the existing list if it is granted, otherwise into the
         * requested list.
         */
        public void AddPermissionIfNotGranted(Context currentActivity, String permissionName) {

        if (hasPermissions(currentActivity, permissionName)) {
            existingPermissions.add(permissionName);
        }
        else {
            requestedPermissions.add(permissionName);
        }
    }

    /**
     * Returns true only if every named permission is granted. A null context or null array skips
     * the check and also returns true, as does an empty array.
     */
    public boolean hasPermissions(Context context, String... permissions) {
        if (context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * currentActivity must really be an Activity, because every callback casts it to one in order
     * to show its dialog.
     */
    public void requestRouteMobilePermissions(Context currentActivity, String[] permissionArray) {

        try {

            String permissionMessage = "Please provide the requested permissions to allow RouteMobile to work as intended.";

            Permissions.check(currentActivity, permissionArray, permissionMessage,
                    new Permissions.Options()
                    .setRationaleDialogTitle("Info")
                    .setSettingsDialogTitle("RouteMobile Permission Request"),
                    new PermissionHandler() {
                        @Override
                        public void onGranted() {
                            Common.ShowDialogOnUI((Activity) currentActivity,
                                    "All requested permissions have been granted.", "Granted");
                        }

                        @Override
                        public void onDenied(Context context, ArrayList<String> deniedPermissions) {
                            // Removes the "android.permission." prefix so that, for example,
                            // android.permission.CAMERA is shown as CAMERA, one per line.
                            String permList = "";
                            for (String perm : deniedPermissions) {
                                permList += perm.replace("android.permission.", "") + "\n";
                            }

                            permList = "The following permissions were denied\n" + permList;
                            Common.ShowDialogOnUI((Activity) currentActivity, permList, "DENIED");
                        }

                        @Override
                        public boolean onBlocked(Context context, ArrayList<String> blockedList) {
                            String permList = "";
                            for (String perm : blockedList) {
                                permList += perm.replace("android.permission.", "") + "\n";
                            }

                            permList = "The following permissions are BLOCKED\n" + permList;
                            Common.ShowDialogOnUI((Activity) currentActivity, permList, "BLOCKED");
                            return false;
                        }

                        @Override
                        public void onJustBlocked(Context context, ArrayList<String> justBlockedList,
                                                  ArrayList<String> deniedPermissions) {
                            String permList = "";
                            for (String perm : justBlockedList) {
                                permList += perm.replace("android.permission.", "") + "\n";
                            }

                            permList = "The following permissions are BLOCKED\n" + permList;
                            Common.ShowDialogOnUI((Activity) currentActivity, permList, "JUST BLOCKED");
                        }
                    });
        } catch (Exception ex) {

            // An exception thrown while making the request is shown in an ERROR dialog with its
            // message instead of reaching the caller.
            String errorMessage = "An error occurred while requesting permissions.\n\n" + ex.getMessage();
            Common.ShowDialogOnUI((Activity) currentActivity, errorMessage, "ERROR");
        }
    }

}
