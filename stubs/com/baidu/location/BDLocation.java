// Stand-in for Baidu's location SDK (a device service, not served here): reports the platform's own GPS fixes.
package com.baidu.location;

import android.location.Location;

/** One GPS fix: position, speed and the satellite count from the fix's "satellites" extra. */
public class BDLocation {

    private final Location location;

    BDLocation(Location location) {
        this.location = location;
    }

    public double getLatitude() {
        return location.getLatitude();
    }

    public double getLongitude() {
        return location.getLongitude();
    }

    public float getSpeed() {
        return location.getSpeed();
    }

    public int getSatelliteNumber() {
        return location.getExtras() == null ? 0 : location.getExtras().getInt("satellites", 0);
    }
}
