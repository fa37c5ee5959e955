package com.samsung.android.sdk.camera.impl.internal;

import android.os.Handler;

import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.nio.ByteBuffer;

/**
 * Java side of one processor of the native camera engine, named by its feature string. The
 * engine keeps the processor's parameters (exchanged as the flattened string of
 * NativeProcessorParameters), takes data and commands, and reports results as events, which are
 * passed to the NativeEventCallback on the handler given to initialize.
 */
public class NativeProcessor {
    private static final String TAG = "SEC_SDK/" + NativeProcessor.class.getSimpleName();

    public interface NativeEventCallback {
        void onEvent(int what, int arg1, int arg2, ByteBuffer data);
    }

    private final String mName;
    /** The engine's handle of this processor; 0 once closed. */
    private long mNativeContext;

    private final Object mEventLock = new Object();
    private NativeEventCallback mEventCallback;
    private Handler mEventHandler;

    protected boolean isInitialized = false;

    public NativeProcessor(String name, NativeProcessorParameters params) {
        mName = name;
        // The engine gets the initial values in flattened form; a handle of 0 means it could not
        // create the processor.
        mNativeContext = native_setup(name, params.flatten());
        if (mNativeContext == 0) {
            throw new RuntimeException("Unable to create native processor " + name);
        }
    }

    /**
     * False when the engine library is not loaded in this process.
     */
    public static boolean checkCoreBaseLoaded() {
        try {
            // Calling a native method whose library is not loaded throws UnsatisfiedLinkError, so
            // this error is taken as "not loaded".
            return native_isCoreBaseLoaded();
        } catch (UnsatisfiedLinkError e) {
            SDKUtil.Log.v(TAG, "Native core is not loaded.");
            return false;
        }
    }

    /**
     * The version of the engine's processor with the given name.
     */
    public static int getProcessorVersion(String name) {
        return native_getVersion(name);
    }

    /**
     * Read when an event arrives, so a callback set to null drops later events.
     */
    public void setNativeEventCallback(NativeEventCallback callback) {
        // The lock pairs with the read in the posted event, which runs on the handler's thread.
        synchronized (mEventLock) {
            mEventCallback = callback;
        }
    }

    /**
     * The values the engine keeps, with the defaults it filled in.
     */
    public NativeProcessorParameters getParameters() {
        throwIfProcessorIsClosed();
        NativeProcessorParameters params = new NativeProcessorParameters();
        params.unflatten(native_getParameters());
        return params;
    }

    /**
     * The engine takes the values it accepts and keeps its own for the others.
     */
    public void setParameters(NativeProcessorParameters params) {
        throwIfProcessorIsClosed();
        native_setParameters(params.flatten());
    }

    /**
     * Events are posted to eventHandler from now on; with a null handler they are dropped.
     */
    public void initialize(Handler eventHandler) {
        throwIfProcessorIsClosed();
        synchronized (mEventLock) {
            // The handler is set before native_initialize, so events the engine sends while
            // initializing are posted, not dropped.
            mEventHandler = eventHandler;
        }
        native_initialize();
        isInitialized = true;
    }

    public void deinitialize() {
        throwIfProcessorIsClosed();
        // The handler is cleared only after native_deinitialize returns, so events sent during
        // deinitialization still reach it.
        native_deinitialize();
        isInitialized = false;
        synchronized (mEventLock) {
            mEventHandler = null;
        }
    }

    /**
     * @throws RuntimeException when the engine refuses the data
     */
    public void sendToNative(int what, ByteBuffer data) {
        throwIfProcessorIsClosed();
        int result = native_sendMessage(what, data);
        // Any nonzero result is a refusal; the engine's code goes into the message.
        if (result != 0) {
            throw new RuntimeException("Native processor " + mName + " refused message " + what
                    + " (" + result + ")");
        }
    }

    /**
     * @throws RuntimeException when the engine refuses the command
     */
    public void sendCommand(int cmd, int arg1, int arg2) {
        throwIfProcessorIsClosed();
        int result = native_sendCommand(cmd, arg1, arg2);
        if (result != 0) {
            throw new RuntimeException("Native processor " + mName + " refused command " + cmd
                    + " (" + result + ")");
        }
    }

    /**
     * Releases the engine's processor; later calls do nothing.
     */
    public void close() {
        if (mNativeContext == 0) {
            return;
        }
        // Clearing handler and callback below also drops events already posted: they find a null
        // callback when they run.
        native_release();
        mNativeContext = 0;
        isInitialized = false;
        synchronized (mEventLock) {
            mEventHandler = null;
            mEventCallback = null;
        }
    }

    protected void throwIfProcessorIsClosed() {
        if (mNativeContext == 0) {
            throw new IllegalStateException("Native processor " + mName + " is closed.");
        }
    }

    /**
     * Called by the engine, on any thread.
     */
    private void postEventFromNative(final int what, final int arg1, final int arg2, final ByteBuffer data) {
        // Posting under the lock keeps deinitialize and close from clearing the handler between
        // the null check and the post.
        synchronized (mEventLock) {
            if (mEventHandler == null) {
                SDKUtil.Log.w(TAG, "Event " + what + " of " + mName + " dropped: not initialized.");
                return;
            }
            mEventHandler.post(new Runnable() {
                @Override
                public void run() {
                    // The callback is read when the event runs, not when it is posted, so a
                    // callback replaced or cleared in between decides what happens.
                    NativeEventCallback callback;
                    synchronized (mEventLock) {
                        callback = mEventCallback;
                    }
                    if (callback != null) {
                        callback.onEvent(what, arg1, arg2, data);
                    }
                }
            });
        }
    }

    private static native boolean native_isCoreBaseLoaded();

    private static native int native_getVersion(String name);

    private native long native_setup(String name, String flattenedParams);

    private native void native_release();

    private native String native_getParameters();

    private native void native_setParameters(String flattenedParams);

    protected native void native_initialize();

    private native void native_deinitialize();

    private native int native_sendMessage(int what, ByteBuffer data);

    private native int native_sendCommand(int cmd, int arg1, int arg2);

    /**
     * Processes data synchronously and returns the result, a buffer of the engine's heap (to be
     * given back with NativeUtil.releaseNativeHeap), or null.
     */
    protected native ByteBuffer native_sendData(int what, ByteBuffer in, int width, int height, int format);
}
