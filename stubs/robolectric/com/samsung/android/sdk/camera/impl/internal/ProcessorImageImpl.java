// Stand-in for the device's system jar class of this name (in /system/framework/scamera_sdk_util.jar,
// loaded by name by SDKUtil): an Image over a buffer of the camera engine. A YUV_420_888 or NV21
// image reads its buffer as NV21; any other format is one plane over the whole buffer.
package com.samsung.android.sdk.camera.impl.internal;

import android.graphics.ImageFormat;
import android.media.Image;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;

import standin.CameraStandIn;

public class ProcessorImageImpl extends Image {
    private final ByteBuffer mBuffer;
    private final int mFormat;
    private final int mWidth;
    private final int mHeight;
    private final boolean mReleaseOnClose;
    private final Method mRelease;
    private final long mTimestamp = System.nanoTime();
    private Plane[] mPlanes;

    /**
     * args: the buffer, format, width, height, whether close gives the buffer back, and the
     * static method that does so.
     */
    public ProcessorImageImpl(int version, Object[] args) {
        mBuffer = (ByteBuffer) args[0];
        mFormat = (Integer) args[1];
        mWidth = (Integer) args[2];
        mHeight = (Integer) args[3];
        mReleaseOnClose = (Boolean) args[4];
        mRelease = (Method) args[5];
        mIsImageValid = true;
    }

    @Override
    public int getFormat() {
        throwISEIfImageIsInvalid();
        return mFormat;
    }

    @Override
    public int getWidth() {
        throwISEIfImageIsInvalid();
        return mWidth;
    }

    @Override
    public int getHeight() {
        throwISEIfImageIsInvalid();
        return mHeight;
    }

    @Override
    public long getTimestamp() {
        throwISEIfImageIsInvalid();
        return mTimestamp;
    }

    @Override
    public int getTransform() {
        throwISEIfImageIsInvalid();
        return 0;
    }

    @Override
    public int getScalingMode() {
        throwISEIfImageIsInvalid();
        return 0;
    }

    @Override
    public synchronized Plane[] getPlanes() {
        throwISEIfImageIsInvalid();
        if (mPlanes == null) {
            if (mFormat == ImageFormat.YUV_420_888 || mFormat == ImageFormat.NV21) {
                int luma = mWidth * mHeight;
                mPlanes = new Plane[] {
                        new CameraStandIn.Plane(slice(0, luma), mWidth, 1),
                        new CameraStandIn.Plane(slice(luma + 1, luma / 2 - 1), mWidth, 2),
                        new CameraStandIn.Plane(slice(luma, luma / 2 - 1), mWidth, 2)
                };
            } else {
                mPlanes = new Plane[] {new CameraStandIn.Plane(slice(0, mBuffer.capacity()), 0, 0)};
            }
        }
        return mPlanes;
    }

    private ByteBuffer slice(int offset, int length) {
        ByteBuffer view = mBuffer.duplicate();
        view.position(offset);
        view.limit(offset + length);
        return view.slice();
    }

    @Override
    public synchronized void close() {
        if (!mIsImageValid) {
            return;
        }
        mIsImageValid = false;
        mPlanes = null;
        if (mReleaseOnClose) {
            try {
                mRelease.invoke(null, mBuffer);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Unable to release the image buffer", e);
            }
        }
    }
}
