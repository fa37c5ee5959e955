// Stand-in for the outside SDK base package: tells whether the running
// device comes from the SDK's vendor, read from the platform's build information.
package com.samsung.android.sdk;

import android.os.Build;

public class SsdkVendorCheck {

    public static boolean isSamsungDevice() {
        return "samsung".equalsIgnoreCase(Build.MANUFACTURER);
    }
}
