package com.samsung.android.sdk.camera.filter;

import android.graphics.Bitmap;
import android.media.Image;
import android.util.Range;

import com.samsung.android.sdk.camera.impl.filter.CameraFilterContextImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 *
 * Camera Pico Filter abstract class.
 *
 * {@link #getInfo()} supplies information like package name of the filter, filter name and filter type.
 * {@link #setParameter(String, Number)} sets a single key-value pair of the filter parameters.
 *
 * <p>Filter implementers should write a sub-class with appropriate functionality
 * and implementation for the filter that is being implemented by the filter vendor.
 *
 */

public abstract class SCameraFilter {

    private SCameraFilterInfo mFilterInfo = null;

    /**
     * Hashtable does not accept null keys or values, which matches the null checks in
     * setParameter.
     */
    protected Hashtable<String, Number> mFilterParameterMap = new Hashtable<String, Number>();

    protected ArrayList<FilterParameterInfo> mFilterParameterInfoList = new ArrayList<FilterParameterInfo>();

    protected CameraFilterContextImpl mFilterContext = null;

    /**
     * Describes one accepted parameter: its key, its inclusive Integer range and a default value.
     * setParameter only accepts names that appear in mFilterParameterInfoList.
     */
    protected static class FilterParameterInfo {

        public final String mParameterName;

        public final Range<Integer> mParameterRange;

        public final Integer mParameterDefault;

        public FilterParameterInfo(String key, Range<Integer> range,
                Integer defaultvalue) {
            mParameterName = key;
            mParameterRange = range;
            mParameterDefault = defaultvalue;
        }
    }

    protected SCameraFilter(SCameraFilterInfo filterinfo) {
        mFilterInfo = filterinfo;
    }

    /**
     * Retrieves the information of the filter.
     *
     * @return Information object.
     */
    public SCameraFilterInfo getInfo() {
        return mFilterInfo;
    }

    /**
     * Sets the key and value pair of filter parameter with the specified key.
     *
     * <p>The key must not be {@code null}.
     * <p>The key must be one of the values returned from {@link #getAvailableParameters()}.
     *
     * @param key
     *             The key (name) of the parameter.
     * @param value
     *             The value of the parameter. It must be a non-null {@link java.lang.Integer}
     *             within the range of the parameter.
     */
    public void setParameter(String key, Number value) {

        if (key == null) {
            throw new NullPointerException("key must not be null");
        }

        if (value == null) {
            throw new NullPointerException("value must not be null");
        }

        // Only Integer passes this check, so a Long or Double is rejected even if its numeric
        // value lies within the range.
        if (value instanceof Integer) {
        } else {
            throw new IllegalArgumentException("invalid data type of value ");
        }

        // An empty descriptor list means the filter declares no parameters, so every key is
        // rejected, not just unknown ones.
        if (mFilterParameterInfoList.size() > 0) {
            boolean findkey = false;

            for (FilterParameterInfo info : mFilterParameterInfoList) {
                if (info.mParameterName.equals(key)) {
                    findkey = true;

                    // Range.contains is inclusive at both ends, so a range of 0 to 10 accepts 0
                    // and 10 and rejects 11. An out-of-range value throws and leaves any earlier
                    // stored value unchanged.
                    if (info.mParameterRange.contains((Integer) value)) {
                        mFilterParameterMap.put(key, value);
                        // Stops at the first descriptor with this name, so if a subclass registers
                        // the same name twice, only the first range is enforced.
                        break;
                    } else {
                        throw new IllegalArgumentException(
                                "invalid range of value ");
                    }
                }
            }

            if (!findkey) {
                throw new IllegalArgumentException("invalid key");
            }
        } else {
            throw new IllegalArgumentException("invalid key");
        }
    }

    /**
     * Gets the list of parameters supported by the filter.
     *
     * <p>The returned value is used with the key parameter of {@link #setParameter(String, Number)}.
     *
     * @return An unmodifiable list of parameters supported by the given filter.
     */
    public List<String> getAvailableParameters() {
        List<String> availableKeyList = new ArrayList<String>();

        for (FilterParameterInfo info : mFilterParameterInfoList) {
            availableKeyList.add(info.mParameterName);
        }

        // Built fresh on each call, so the list never reflects descriptors added later and cannot
        // be used to alter the filter.
        return Collections.unmodifiableList(availableKeyList);
    }

    /**
     * Gets the value specified by the given key.
     *
     * <p>The key should be one of supported keys of {@link #getAvailableParameters()}.
     * <pre>
     * For example, if brightness is one of supported keys,
     * brightness = getParameter(&quot;brightness&quot;);
     * </pre>
     * @param key
     *         The key (name) of the parameter. It must not be {@code null}.
     * @return The value of the parameter, or {@code null} if it has not been set.
     */
    public Number getParameter(String key) {

        if (key == null) {
            throw new NullPointerException("key must not be null");
        }

        if (mFilterParameterInfoList.size() > 0) {
            for (FilterParameterInfo info : mFilterParameterInfoList) {
                if (info.mParameterName.equals(key)) {
                    // A declared key that was never set returns null rather than the descriptor's
                    // default. The default is never copied into the map by this class.
                    return mFilterParameterMap.get(key);
                }
            }
        }
        // Reached both for an unknown key and when no parameters are declared.
        throw new IllegalArgumentException("invalid key");
    }

    /**
     * Returns the filter parameters.
     *
     * <p>The parameters are formatted as key=value pairs separated by commas, for example
     * {@code brightness=2,contrast=3}
     *
     * @return All key-value pairs in the current parameters, or {@code null} if none are set.
     */
    public String getParameters() {

        // An empty map yields null, not an empty string, and that null is what gets passed on to
        // the filter context.
        if (mFilterParameterMap.size() > 0) {
            StringBuilder builder = new StringBuilder();
            // Hashtable iteration order is unspecified, so the pairs may come out in any order.
            // With brightness=2 and contrast=3 stored, either brightness=2,contrast=3 or
            // contrast=3,brightness=2 is possible.
            Set<Map.Entry<String, Number>> entrySet = mFilterParameterMap
                    .entrySet();
            Iterator<Map.Entry<String, Number>> itr = entrySet.iterator();
            boolean hasNext = itr.hasNext();
            while (hasNext) {
                Map.Entry<String, Number> entry = itr.next();
                builder.append(entry.getKey());
                builder.append("=");
                builder.append(entry.getValue().toString());
                // The comma is written only when another entry follows, so no trailing separator
                // appears.
                hasNext = itr.hasNext();
                if (hasNext) {
                    builder.append(",");
                }
            }

            return builder.toString();
        }

        return null;
    }

    /**
     * Processes an input {@link android.graphics.Bitmap} according to the given parameters,
     * then returns a {@link android.graphics.Bitmap} of processed image.
     *
     * @param data
     *            The input {@link android.graphics.Bitmap}.
     * @return The {@link android.graphics.Bitmap} of processed image, or {@code null}
     *         if no filter context is attached.
     */
    public synchronized Bitmap processImage(Bitmap data) {

        if (mFilterContext != null) {
            // The current parameters are pushed before every call, so changes made through
            // setParameter take effect on the next processImage. Holding the instance lock keeps
            // this push and the processing together for one call.
            mFilterContext.setFilter(mFilterInfo, this.getParameters());
            return mFilterContext.processImage(data);
        } else {
            // Without an attached context, nothing is processed and the input is not returned.
            return null;
        }

    }

    /**
     * Processes an input file according to the given parameters,
     * and saves the processed file to another file.
     *
     * @param inputFile
     *            The input file name.
     * @param outputFile
     *            The output file name.
     */
    public synchronized void processImage(String inputFile, String outputFile) {
        // Without an attached context, this call does nothing and writes no output file.
        if (mFilterContext != null) {
            mFilterContext.setFilter(mFilterInfo, this.getParameters());
            mFilterContext.processImage(inputFile, outputFile);
        }
    }

    /**
     * Processes an {@link android.media.Image} according to the given parameters,
     * then returns the processed image.
     *
     * @param data
     *            The input {@link android.media.Image}.
     * @return The processed image, or {@code null} if no filter context is attached.
     */
    public synchronized Image processImage(Image data) {

        if (mFilterContext != null) {
            // The same per-call push of filter info and parameters happens here as for the Bitmap
            // overload.
            mFilterContext.setFilter(mFilterInfo, this.getParameters());

            return mFilterContext.processImage(data);
        } else {
            return null;
        }
    }

    @Override
    protected void finalize() throws Throwable {
        try {
            mFilterParameterMap.clear();
            mFilterParameterInfoList.clear();
        } finally {
            super.finalize();
        }
    }
}
