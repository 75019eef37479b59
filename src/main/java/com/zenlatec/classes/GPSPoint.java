/*
 * Holds one captured position and whether it came from cached values rather than a fresh fix;
 * CaptureGPSNow fills and returns it.
 */
package com.zenlatec.classes;

public class GPSPoint {
    public double Latitude = 0.0;
    public double Longitude = 0.0;
    public double Accuracy = 0.0;
    public double Bearing = 0.0;
    public double Speed = 0.0;
    public boolean UsingLastKnownLocation = false;
    public String LastGPSCoordinatesDateTimeStamp;

    /**
     * Starts at zero coordinates stamped with the creation time, which CaptureGPSNow overwrites
     * when it has data.
     */
    public GPSPoint() {
        super();
        this.LastGPSCoordinatesDateTimeStamp = Common.GetCurrentDateTimeString(false);
    }

    public GPSPoint(double latitude, double longitude, double accuracy, double bearing, double speed, boolean usingLastKnownLocation, String lastGPSCoordinatesDateTimeStamp) {
        super();
        this.Latitude = latitude;
        this.Longitude = longitude;
        this.Accuracy = accuracy;
        this.Bearing = bearing;
        this.Speed = speed;
        this.UsingLastKnownLocation = usingLastKnownLocation;
        this.LastGPSCoordinatesDateTimeStamp = lastGPSCoordinatesDateTimeStamp;
    }

}
