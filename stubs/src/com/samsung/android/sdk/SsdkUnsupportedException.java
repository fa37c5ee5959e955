// Stand-in for the outside SDK base package: the exception thrown when
// the device or the platform cannot run the SDK. It carries a message and an error type.
package com.samsung.android.sdk;

public class SsdkUnsupportedException extends Exception {

    private final int mErrorType;

    public SsdkUnsupportedException(String message, int errorType) {
        super(message);
        mErrorType = errorType;
    }

    public int getType() {
        return mErrorType;
    }
}
