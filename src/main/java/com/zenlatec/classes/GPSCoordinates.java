/*
 * Tracks the device location through Android's LocationManager and stores each fix in the local
 * GPSLog table. When location permissions are granted, the constructor registers one listener on
 * both the GPS and network providers. It also picks which provider later on-demand reads use. Each
 * listener update and each CaptureGPSNow call ends in LogGPS, which copies the latest position
 * into the shared Common.Current* fields and LastGPSCoordinatesDateTimeStamp; later calls fall
 * back on these when no fix is available. StopListening unregisters the listener, and the
 * remaining methods check whether GPS is on, compare fixes and measure distances.
 */
package com.zenlatec.classes;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.Date;

@SuppressWarnings("WeakerAccess")
public class GPSCoordinates {

    /**
     * Units for distances; toString gives each constant's string label, which here matches the
     * constant's name.
     */
    public enum MeasureAs {
        NONE("NONE", 0), METERS("METERS", 1), KILOMETERS("KILOMETERS", 2), FEET("FEET", 3), MILES("MILES", 4);

        private String svalue;
        private int ivalue;

        MeasureAs(String svalue, int iValue) {
            this.svalue = svalue;
            this.ivalue = iValue;
        }

        public String toString() {
            return this.svalue;
        }

    }

    /**
     * 120,000 milliseconds; isBetterLocation treats fixes more than this far apart in time as
     * significantly newer or older.
     */
    private static final int Two_Minutes = 1000 * 60 * 2; //For Filtering Out Inaccurate GPS Points

    /**
     * Provider read by CaptureGPSNow and GetLastKnownLocation; it stays null, and no listener is
     * created, when permissions were not granted at construction.
     */
    private String LocationProvider = null;
    private LocationListener locationListener = null;
    private final LocationManager locationManager;
    private Context thisContext = null;
    private static final int REQUEST_LOCATION_PERMISSION = 99;

    /**
     * Asks for fine and coarse location together through the main form activity with request code
     * 99. It does nothing below API 21 or when both permissions are already granted.
     */
    private void RequestAppPermissions() {

        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        if (hasAccessFineLocationPermissions() &&
                hasAccessCourseLocationPermissions()) {
            return;
        }

        ActivityCompat.requestPermissions(Common.RMV.MainForm, new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_LOCATION_PERMISSION);
    }

    private boolean hasAccessFineLocationPermissions() {
        return (ContextCompat.checkSelfPermission(thisContext, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    private boolean hasAccessCourseLocationPermissions() {
        return (ContextCompat.checkSelfPermission(thisContext, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * A devicePictureSourceCodes value of 1 selects the network provider for on-demand reads; any
     * other value selects GPS. Without location permissions only the LocationManager is fetched,
     * so CaptureGPSNow later returns a default point.
     */
    public GPSCoordinates(Context theContext, int devicePictureSourceCodes) {
        thisContext = theContext;
        locationManager = (LocationManager) thisContext.getSystemService(Context.LOCATION_SERVICE);
        if (Common.AreLocationPermissionsGranted(theContext)) {
            // Each update is logged as text and then stored through NewLocationDetected; a null
            // location still goes on to LogGPS, which then warns instead of writing.
            locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {
                    StringBuilder sb = new StringBuilder();
                    if (location == null) {
                        sb.append("onLocationChanged handed a null value for location");
                    }
                    else {
                        sb.append("Latitude=" + String.valueOf(location.getLatitude()));
                        sb.append(", Longitude=" + String.valueOf(location.getLongitude()));
                        sb.append(", Bearing=" + String.valueOf(location.getBearing()));
                        sb.append(", Speed=" + String.valueOf(location.getSpeed()));
                        sb.append(", Accuracy=" + String.valueOf(location.getAccuracy()));
                    }
                    Common.CreateRouteMobileLog(null, "New GPS Location Detected", sb.toString(), true);
                    NewLocationDetected(location);
                }

                public void onProviderEnabled(String provider) {
                    Common.CreateRouteMobileLog(null, "Location Services Provider Enabled", "", true);
                    // Admin notifications need both this setting and already loaded mobile
                    // settings, so provider changes before settings load only reach the route log.
                    if (Common.LogGPSEnabledDisabled) {
                        if (Common.MobileSettingsLoaded) {
                            Common.LogAdminNotification(Common.AdminNotificationTypes.GPSTurnedOff, "Location Services (GPS) Has Been Turned On.", 0, "", "");
                        }
                    }
                }

                @Override
                public void onStatusChanged(String provider, int status, Bundle extras) {
                }

                public void onProviderDisabled(String provider) {
                    Common.CreateRouteMobileLog(null, "Location Services Provider DISABLED!", "", true);
                    if (Common.LogGPSEnabledDisabled) {
                        if (Common.MobileSettingsLoaded) {
                            Common.LogAdminNotification(Common.AdminNotificationTypes.GPSTurnedOff, "Location Services (GPS) Has Been Turned OFF!", 0, "", "");
                        }
                    }
                }

            };

            // This choice only affects on-demand reads; updates below are requested from both
            // providers regardless.
            if (devicePictureSourceCodes == 1) {
                LocationProvider = LocationManager.NETWORK_PROVIDER;
            } else {
                LocationProvider = LocationManager.GPS_PROVIDER;
            }

            if (locationManager != null) {
                // A zero or negative interval is reset to one minute before being used as the
                // minimum time between updates.
                if (Common.RM_GPSInterval <= 0) {
                    Common.RM_GPSInterval = 60000;
                }
                // The minimum distance scales with the interval, at 1609 meters per minute. An
                // interval of 30000 ms gives D = 2 and 804 meters, 60000 ms gives 1609, and 120000
                // ms gives D = 0.5 and 3218.
                double D = 60000 / (double) Common.RM_GPSInterval;
                if (D > 0) {
                    Common.RM_GPSMeters = (int) (1609.0 / D);
                } else {
                    Common.RM_GPSMeters = 1609;
                }
                // Both providers share the same listener, so fixes from either arrive in
                // onLocationChanged. If the first request throws SecurityException, the second is
                // skipped and the error is only logged.
                try {
                    locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, Common.RM_GPSInterval, Common.RM_GPSMeters, locationListener);
                    locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, Common.RM_GPSInterval, Common.RM_GPSMeters, locationListener);
                } catch (SecurityException se) {
                    ErrorLog.LogError(se, "LocationManager cannot work if Location Permissions are not granted (and they are currently not granted.", false, thisContext);
                }
            }
        }
    }

    /**
     * Returns a point built from the selected provider's last known fix, or from the cached Common
     * values when there is none. It also runs LogGPS so the capture is stored under invoiceNumber.
     * With a null manager or provider it returns a point holding only GPSPoint defaults.
     */
    public GPSPoint CaptureGPSNow(String invoiceNumber, boolean forcelog) {
        GPSPoint thisGPS = new GPSPoint();
        try {
            Common.CreateRouteMobileLog(null, "CaptureGPSNow Invoked. InvoiceNo=" + invoiceNumber + ", forceLog=" + String.valueOf(forcelog), "", true);
            if (locationManager == null) {
                Common.ToastOnMainForm("GPS Tracking Has FAILED!\nPlease touch File/Exit, then make sure that your GPS is turned on.\n\nRestart RouteMobile once you have confirmed that the GPS is turned on.", Toast.LENGTH_LONG);
                ErrorLog.LogError("locationManager is null!", "GPSCoordinates.CaptureGPSNow  the locationManager is null!", Common.Debugging);
                return thisGPS;
            }
            if (LocationProvider == null) {
                Common.ToastOnMainForm("GPS Tracking Has FAILED!\nPlease touch File/Exit, then make sure that your GPS is turned on.\n\nRestart RouteMobile once you have confirmed that the GPS is turned on.", Toast.LENGTH_LONG);
                ErrorLog.LogError("locationProvider is null!", "GPSCoordinates.CaptureGPSNow  the locationProvider is null!", Common.Debugging);
                return thisGPS;
            } else {
                Location lastLocation = null;
                try {
                    // A missing permission leaves lastLocation null, which sends control to the
                    // cached-values branch below.
                    lastLocation = locationManager.getLastKnownLocation(LocationProvider);
                } catch (SecurityException se) {
                    ErrorLog.LogError(se, "LocationManager cannot work if Location Permissions are not granted (and they are currently not granted.", false, thisContext);
                }
                StringBuilder sb = new StringBuilder();
                // Cached values are flagged with UsingLastKnownLocation and keep the time stamp of
                // the fix they came from.
                if (lastLocation == null) {
                    sb.append("getLastKnownLocation came back null");
                    thisGPS.Latitude = Common.CurrentLatitude;
                    thisGPS.Longitude = Common.CurrentLongitude;
                    thisGPS.Accuracy = Common.CurrentAccuracy;
                    thisGPS.Bearing = Common.CurrentBearing;
                    thisGPS.Speed = Common.CurrentSpeed;
                    thisGPS.UsingLastKnownLocation = true;
                    thisGPS.LastGPSCoordinatesDateTimeStamp = Common.LastGPSCoordinatesDateTimeStamp;
                } else {
                    thisGPS.Latitude = lastLocation.getLatitude();
                    thisGPS.Longitude = lastLocation.getLongitude();
                    thisGPS.Accuracy = lastLocation.getAccuracy();
                    thisGPS.Bearing = lastLocation.getBearing();
                    thisGPS.Speed = lastLocation.getSpeed();
                    thisGPS.UsingLastKnownLocation = false;
                    // The stamp is the capture time, not the time recorded in the fix.
                    thisGPS.LastGPSCoordinatesDateTimeStamp = Common.GetCurrentDateTimeString(false);
                    sb.append("Latitude=" + String.valueOf(lastLocation.getLatitude()));
                    sb.append(", Longitude=" + String.valueOf(lastLocation.getLongitude()));
                    sb.append(", Bearing=" + String.valueOf(lastLocation.getBearing()));
                    sb.append(", Speed=" + String.valueOf(lastLocation.getSpeed()));
                    sb.append(", Accuracy=" + String.valueOf(lastLocation.getAccuracy()));
                }
                Common.CreateRouteMobileLog(null, "Result of GPS getLastKnownLocation", sb.toString(), true);
                // With forcelog true, a null location still writes a row from the cached values;
                // with false, it only shows a warning toast.
                LogGPS(lastLocation, invoiceNumber, forcelog);
            }
        } catch (Exception e) {
            // An unexpected failure still attempts the log, so a forced capture gets a row with
            // cached values; thisGPS is returned with whatever fields were set before the failure.
            LogGPS(null, invoiceNumber, forcelog);
            ErrorLog.LogError(e, "GPSCoordinates - CaptureGPSNow failed for InvoiceNo " + invoiceNumber + ", forcelog=" + String.valueOf(forcelog), false);
        }
        return thisGPS;
    }

    private void NewLocationDetected(Location location) {
        LogGPS(location, "", false);
    }

    /**
     * Stores one fix. It copies the location, or the current cached values when the location is
     * null and the log is forced, into the shared Common fields. It then stamps them with the
     * current time and inserts them as a GPSLog row tagged with invoiceNumber. Listener updates
     * pass an empty invoice number and no force.
     */
    private void LogGPS(Location location, String invoiceNumber, boolean forceLog) {
        if (location == null && !forceLog) {
            Toast.makeText(Common.ApplicationContext, "GPS Location Failure!\nPlease Confirm That Your GPS Settings Are Correct!", Toast.LENGTH_LONG).show();
            return; //Warn the user and log nothing
        }
        // Starting from the cached values lets a forced null location log the previous position
        // again.
        double latitude = Common.CurrentLatitude;
        double longitude = Common.CurrentLongitude;
        double accuracy = Common.CurrentAccuracy;
        double bearing = Common.CurrentBearing;
        double speed = Common.CurrentSpeed;
        if (location != null) {
            latitude = location.getLatitude();
            longitude = location.getLongitude();
            accuracy = location.getAccuracy();
            bearing = location.getBearing();
            speed = location.getSpeed();
        }

        // Rounds both the new and the cached position to ten-thousandths of a degree and takes
        // their difference in those units. For example, a cached latitude of 40.12341 against a
        // new one of 40.12362 gives a latDiff of about -2, which is then compared with
        // RM_GPSVariance.
        double newLatitude = Math.round(latitude * 10000);
        double newLongitude = Math.round(longitude * 10000);
        double currentLatitude = Math.round(Common.CurrentLatitude * 10000);
        double currentLongitude = Math.round(Common.CurrentLongitude * 10000);
        int latDiff = (int) (currentLatitude / 10000.0 * 10000) - (int) (newLatitude / 10000.0 * 10000);
        int longDiff = (int) (currentLongitude / 10000.0 * 10000) - (int) (newLongitude / 10000.0 * 10000);
        if (latDiff <= Common.RM_GPSVariance && latDiff >= -Common.RM_GPSVariance) {
        }
        if (longDiff <= Common.RM_GPSVariance && longDiff >= -Common.RM_GPSVariance) {
        }

        // The shared fields change before the insert, so they hold the new fix even if both
        // inserts fail.
        Common.CurrentLatitude = latitude;
        Common.CurrentLongitude = longitude;
        Common.CurrentAccuracy = accuracy;
        Common.CurrentBearing = bearing;
        Common.CurrentSpeed = speed;
        Common.LastGPSCoordinatesDateTimeStamp = Common.GetCurrentDateTimeString(false);
        Common.LastGPSUpdate = new Date();
        DatabaseHelper databaseHelper = new DatabaseHelper(Common.RMV.MainForm);
        SQLiteDatabase db = databaseHelper.getWritableDatabase();
        try {
            // String.valueOf turns a null invoiceNumber into the text "null" for the bound
            // argument; the time stamp written is the one just set in Common.
            db.execSQL("INSERT INTO GPSLog (DeviceID, GPSTimeStamp, InvoiceNo, Latitude, Longitude, Accuracy, Bearing, Speed) VALUES (" + Common.DeviceID + ", '" + Common.LastGPSCoordinatesDateTimeStamp + "', ?," + String.valueOf(Common.CurrentLatitude) + " ," + String.valueOf(Common.CurrentLongitude) + ", " + String.valueOf(Common.CurrentAccuracy) + ", " + String.valueOf(Common.CurrentBearing) + ", " + String.valueOf(Common.CurrentSpeed) + ")", new Object[]{String.valueOf(invoiceNumber)});
        } catch (Exception e) {
            // The retry also updates the shared time stamp, so Common matches the row actually
            // written; the one-second sleep blocks whichever thread called LogGPS.
            try { //Retry once with a fresh time stamp
                Thread.sleep(1000);
                Common.LastGPSCoordinatesDateTimeStamp = Common.GetCurrentDateTimeString(false);
                db.execSQL("INSERT INTO GPSLog (DeviceID, GPSTimeStamp, InvoiceNo, Latitude, Longitude, Accuracy, Bearing, Speed) VALUES (" + Common.DeviceID + ", '" + Common.LastGPSCoordinatesDateTimeStamp + "', ?," + String.valueOf(Common.CurrentLatitude) + " ," + String.valueOf(Common.CurrentLongitude) + ", " + String.valueOf(Common.CurrentAccuracy) + ", " + String.valueOf(Common.CurrentBearing) + ", " + String.valueOf(Common.CurrentSpeed) + ")", new Object[]{String.valueOf(invoiceNumber)});
            } catch (Exception ex) {
                ErrorLog.LogError(e, "GPSCoordinates.LogGPS", Common.Debugging);
            }
        } finally {
            // Closes the database after either attempt, including when both fail.
            db.close();
        }
    }

    /**
     * Unregisters only when the constructor created a listener; after this, fixes reach LogGPS
     * only through on-demand captures.
     */
    public void StopListening() {
        if (locationListener != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    /**
     * Same read as in CaptureGPSNow, without logging or fallbacks; returns null when there is no
     * fix or permission is missing.
     */
    @SuppressWarnings("MissingPermission")
    private Location GetLastKnownLocation() {
        Location location = null;
        try {
            location = locationManager.getLastKnownLocation(LocationProvider);
        } catch (SecurityException se) {
            ErrorLog.LogError(se, "LocationManager cannot work if Location Permissions are not granted (and they are currently not granted.", false, thisContext);
        }
        return location;
    }

    /**
     * Judges a new fix against the current best by age first, then accuracy, then provider. For
     * example, a fix three minutes newer wins outright and one three minutes older loses. One 30
     * seconds newer wins if it is not less accurate.
     */
    @SuppressWarnings("unused")
    protected boolean isBetterLocation(Location location, Location currentBestLocation) {
        if (currentBestLocation == null) {
            // A new location is always better than no location
            return true;
        }
        // Check whether the new location fix is newer or older
        long timeDelta = location.getTime() - currentBestLocation.getTime();
        boolean isSignificantlyNewer = timeDelta > Two_Minutes;
        boolean isSignificantlyOlder = timeDelta < -Two_Minutes;
        boolean isNewer = timeDelta > 0;
        // If it's been more than two minutes since the current location, use the new location because the user has likely moved.
        if (isSignificantlyNewer) {
            return true;
            // If the new location is more than two minutes older, it must be worse
        }
        else if (isSignificantlyOlder) {
            return false;
        }
        // Check whether the new location fix is more or less accurate
        int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
        // Accuracy is a radius in meters, so a larger value is worse. The difference is truncated
        // to int, so 10.5 against 10.2 gives 0 and counts as neither more nor less accurate.
        boolean isLessAccurate = accuracyDelta > 0;
        boolean isMoreAccurate = accuracyDelta < 0;
        // A newer fix up to 200 meters less accurate is still accepted when both fixes come from
        // the same provider.
        boolean isSignificantlyLessAccurate = accuracyDelta > 200;
        // Check if the old and new location are from the same provider
        boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());
        // Determine location quality using a combination of timeliness and accuracy
        if (isMoreAccurate) {
            return true;
        }
        else if (isNewer && !isLessAccurate) {
            return true;
        }
        else if (isNewer && !isSignificantlyLessAccurate && isFromSameProvider) {
            return true;
        }
        return false;
    }

    /**
     * Null-safe string equality: two null providers match, while one null and one non-null do not.
     */
    @SuppressWarnings("SimplifiableIfStatement")
    private boolean isSameProvider(String provider1, String provider2) {
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    @SuppressWarnings("unused")
    public boolean CheckIfGPSEnabled() {
        boolean retVal = false;
        try {
            // When the Common.GPSEnabled setting is false, the result is false without querying
            // the provider. When it is true, the result is whether the GPS provider is enabled; a
            // disabled provider is logged and, if BugDriverIfGPSIsTurnedOff is set, the user is
            // alerted. Exceptions such as a null manager give false.
            if (!Common.GPSEnabled || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                retVal = Common.GPSEnabled;
            } else {
                Common.CreateRouteMobileLog(null, "GPS IS DISABLED!", "Alerting User With On Screen Message.");
                if (Common.BugDriverIfGPSIsTurnedOff) {
                    Common.ShowGPSDisabledAlertToUser();
                }
                retVal = false;
            }
        } catch (Exception e) {
            ErrorLog.LogError(e, "GPSCoordinates: CheckIfGPSEnabled", Common.Debugging);
            //noinspection ConstantConditions
            retVal = false;
        }
        return retVal;
    }

    @SuppressWarnings("SameReturnValue")
    public boolean CheckIfGPSEnabledNoAlarm() {
        boolean retVal = false;
        try {
            // Same test as CheckIfGPSEnabled, without the log entry or the user alert.
            if (!Common.GPSEnabled || locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
                retVal = Common.GPSEnabled;
            } else {
                retVal = false;
            }
        } catch (Exception e) {
            ErrorLog.LogError(e, "GPSCoordinates: CheckIfGPSEnabled", Common.Debugging);
            //noinspection ConstantConditions
            retVal = false;
        }
        return retVal;
    }

    /**
     * Spherical law of cosines: the central angle in degrees, times 60 nautical miles per degree,
     * times 1.1515 statute miles per nautical mile, times 1609.344 meters per mile.
     */
    @SuppressWarnings("unused")
    public double getDistanceInMeters(double lat1, double lon1, double lat2, double lon2) {
        double theta = lon1 - lon2;
        double dist = Math.sin(deg2rad(lat1)) * Math.sin(deg2rad(lat2)) + Math.cos(deg2rad(lat1)) * Math.cos(deg2rad(lat2)) * Math.cos(deg2rad((theta)));
        dist = Math.acos(dist);
        dist = rad2deg(dist);
        return (dist * 60 * 1.1515 * 1609.344);
    }

    /**
     * Straight-line meters from the last known fix to the current customer's stored coordinates.
     * It returns 0.0 when no fix is available, which reads the same as standing at the customer.
     */
    double getCustomersDistanceInMetersFromCurrentLocation() {
        double result = 0.0;
        Location currentLocation = GetLastKnownLocation();
        if (currentLocation == null) {
            return 0.0;
        }
        // The provider name does not matter here, since distanceTo only uses the coordinates.
        Location customerLocation = new Location("");
        customerLocation.setLatitude(Common.CurrentCustomer.Lattitude);
        customerLocation.setLongitude(Common.CurrentCustomer.Longitude);
        result = currentLocation.distanceTo(customerLocation);
        return result;
    }

    /**
     * Converts degrees to radians for the trig calls in getDistanceInMeters.
     */
    private double deg2rad(double deg) { return (deg * Math.PI / 180.0); }

    private double rad2deg(double rad) { return (rad * 180.0 / Math.PI); }

}
