package com.samsung.android.sdk.camera.filter;

import android.content.Context;
import android.graphics.Bitmap;

/**
 *
 * Camera Pico Filter information abstract class.
 *
 * <p>{@code SCameraFilterInfo} is used to supply the filter information, such as the package name of the filter, filter name, and filter type.</p>
 * <p>Filter implementers should write sub-classes with appropriate functionality and implementation for the filter that is being implemented by the filter vendor.</p>
 *
 */

public abstract class SCameraFilterInfo {

    /**
     * These constants are the values getType is described as returning. The constructor does not
     * check filterType against them, so any int is stored as given.
     */
    public static final int FILTER_TYPE_NONE = 0;

    public static final int FILTER_TYPE_EFFECT = 1;

    public static final int FILTER_TYPE_FACE_AR = 2;

    /**
     * The empty initial values are always replaced in the constructor, even by null, because the
     * arguments are assigned without any checks.
     */
    private String mPackageName = "";

    private String mFilterName = "";

    private int mFilterType;

    /**
     * The context is left visible to subclasses, for example so they can load the thumbnail image
     * returned by getThumbnailImage.
     */
    protected Context mContext;

    /**
     * Context, package name and filter name are stored as given, with no null or format
     * validation. A null passed here is later returned unchanged by the getters.
     */
    protected SCameraFilterInfo(Context context, String packageName,
            String filterName, int filterType) {

        mContext = context;
        mPackageName = packageName;
        mFilterName = filterName;
        mFilterType = filterType;
    }

    /**
     * Obtains the filter package name.
     *
     * @return The package name of the given filter.
     */
    public String getPackageName()
    {
        return mPackageName;
    }

    /**
     * Obtains the name of the given filter.
     * <p>For instance, to implement a filter called ‘BlackNWhite’, the filter name would be ‘BlackNWhite’.
     *
     * @return The name of the given filter.
     */

    public String getName()
    {
        return mFilterName;
    }

    /**
     * Obtains the type of the given filter.
     * <p>Supported values include {@code FILTER_TYPE_EFFECT} and {@code FILTER_TYPE_FACE_AR}</p>
     *
     * @return The type of the given filter.
     */

    public int getType()
    {
        return mFilterType;
    }

    /**
     * Obtains the thumbnail image. This function is used to obtain the image used for the UI.
     * <p>Subclasses implement it to provide the appropriate image.</p>
     *
     * @return The thumbnail image of the filter.
     */
    public abstract Bitmap getThumbnailImage();
}
