/*
 * Stand-in for the Baidu location SDK (com.baidu.location): one location fix, made from an
 * android.location.Location (WGS-84). Address fields come from the Location's extras ("addrStr",
 * "locationDescribe", "buildingName", "floor") or are null. Written from the callers in this app.
 */
package com.baidu.location;

import android.location.Location;
import android.os.Bundle;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class BDLocation {
    private final double latitude;
    private final double longitude;
    private final String time;
    private final String addrStr;
    private final String locationDescribe;
    private final String buildingName;
    private final String floor;

    public BDLocation(Location location) {
        Bundle extras = location.getExtras();
        latitude = location.getLatitude();
        longitude = location.getLongitude();
        time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(location.getTime()));
        addrStr = extras == null ? null : extras.getString("addrStr");
        locationDescribe = extras == null ? null : extras.getString("locationDescribe");
        buildingName = extras == null ? null : extras.getString("buildingName");
        floor = extras == null ? null : extras.getString("floor");
    }

    /** Always "wgs84": the fix is the device's own. */
    public String getCoorType() {
        return "wgs84";
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    /** "yyyy-MM-dd HH:mm:ss" in the local time zone. */
    public String getTime() {
        return time;
    }

    public String getAddrStr() {
        return addrStr;
    }

    public String getLocationDescribe() {
        return locationDescribe;
    }

    public String getBuildingName() {
        return buildingName;
    }

    public String getFloor() {
        return floor;
    }
}
