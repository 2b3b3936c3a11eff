// Stand-in for Fabric's kit starter: starts nothing (no crash reporting in this build).
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {

    public static void with(Context context, Kit... kits) {
    }
}
