/*
 * Stand-in for the Baidu location SDK (com.baidu.location): location updates handed on to
 * android.location.LocationManager (the device's GPS and network providers). Written from the
 * callers in this app.
 */
package com.baidu.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Each fix from the device's GPS or network provider, if present, reaches every registered
 * listener as a BDLocation on the main looper, at most about every 2 s per provider, until stop()
 * removes the updates.
 */
public class LocationClient {
    private static final String TAG = "LocationClient";
    private static final long INTERVAL_MS = 2000;
    private final LocationManager manager;
    private final List<BDLocationListener> listeners = new CopyOnWriteArrayList<>();
    private final LocationListener deviceListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            BDLocation fix = new BDLocation(location);
            for (BDLocationListener l : listeners) l.onReceiveLocation(fix);
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    public LocationClient(Context context) {
        manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    public void registerLocationListener(BDLocationListener listener) {
        listeners.add(listener);
    }

    /** Asks the GPS and network providers that exist for updates on the main looper. */
    public void start() {
        if (manager == null) return;
        List<String> providers = manager.getAllProviders();
        for (String p : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!providers.contains(p)) continue;
            try {
                manager.requestLocationUpdates(p, INTERVAL_MS, 0f, deviceListener, Looper.getMainLooper());
            } catch (SecurityException | IllegalArgumentException e) {
                Log.w(TAG, "no updates from " + p, e);
            }
        }
    }

    public void stop() {
        if (manager != null) manager.removeUpdates(deviceListener);
    }
}
