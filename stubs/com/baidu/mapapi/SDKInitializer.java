// Stand-in for Baidu's map SDK (not served here): the SDK's start-up and the distance between two points.
package com.baidu.mapapi;

import android.content.Context;

public class SDKInitializer {

    /** Nothing to set up for the stand-in. */
    public static void initialize(Context context) {
    }
}
