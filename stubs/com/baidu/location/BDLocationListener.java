// Stand-in for Baidu's location SDK (a device service, not served here): reports the platform's own GPS fixes.
package com.baidu.location;

public interface BDLocationListener {

    void onReceiveLocation(BDLocation location);
}
