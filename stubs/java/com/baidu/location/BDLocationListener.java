/*
 * Stand-in for the Baidu location SDK (com.baidu.location): receives each location fix. Written
 * from the callers in this app.
 */
package com.baidu.location;

public interface BDLocationListener {
    void onReceiveLocation(BDLocation location);
}
