// Stand-in for the outside SDK base package: the exception thrown when
// the device or the platform cannot run the SDK. It carries a message.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    /**
     * errorType is dropped here; the real class keeps it for getType().
     */
    public SsdkUnsupportedException(String message, int errorType) {
        super(message);
    }
}
