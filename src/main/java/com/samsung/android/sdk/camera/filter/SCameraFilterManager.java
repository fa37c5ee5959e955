package com.samsung.android.sdk.camera.filter;

import android.content.Context;

import java.util.List;

/**
 * Lists the filters installed on the device and creates {@link SCameraFilter} objects for them.
 */
public abstract class SCameraFilterManager {

    protected Context mContext;

    /**
     * Subclasses read the context directly through the protected field.
     */
    protected SCameraFilterManager(Context context) {
        mContext = context;
    }

    /**
     * @return All filters available on the device.
     */
    public abstract List<SCameraFilterInfo> getAvailableFilters();

    /**
     * @param packageName Package that provides the filters. It must not be {@code null}.
     * @return The filters of the given package.
     */
    public abstract List<SCameraFilterInfo> getAvailableFilters(String packageName);

    /**
     * @param filterType One of the SCameraFilterInfo.FILTER_TYPE_ constants.
     * @return The filters of the given type.
     */
    public abstract List<SCameraFilterInfo> getAvailableFilters(int filterType);

    /**
     * Filters that match both the package and the type.
     */
    public abstract List<SCameraFilterInfo> getAvailableFilters(String packageName, int filterType);

    /**
     * @return A new filter for the given information, or {@code null} if no such filter exists.
     */
    public abstract SCameraFilter createFilter(SCameraFilterInfo filterInfo);

    /**
     * Finds the filter by package and name instead of by SCameraFilterInfo.
     */
    public abstract SCameraFilter createFilter(String packageName, String filterName);
}
