/*
 * Lists and creates camera filters from three sources: a preloaded XML file of internal filters, a
 * content provider of installed effect filters, and a sticker provider of face AR entries, which
 * is used only when face alignment is supported and the effect processor version is at least 2.
 * The listing methods go through loadFilter, which passes a list that each source appends matches
 * to. The create methods go through findFilter, which passes null so each source returns its first
 * match wrapped as a filter. Every filter made by a manager shares the one filter context built in
 * its constructor.
 */
package com.samsung.android.sdk.camera.impl.filter;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.Image;
import android.net.Uri;
import android.util.Range;
import android.util.Xml;

import com.samsung.android.sdk.camera.filter.SCameraFilter;
import com.samsung.android.sdk.camera.filter.SCameraFilterInfo;
import com.samsung.android.sdk.camera.filter.SCameraFilterManager;
import com.samsung.android.sdk.camera.impl.internal.NativeProcessor;
import com.samsung.android.sdk.camera.impl.internal.NativeUtil;
import com.samsung.android.sdk.camera.impl.internal.Precondition;
import com.samsung.android.sdk.camera.impl.processor.EffectProcessorImpl;
import com.samsung.android.sdk.camera.internal.SDKUtil;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Each instance owns one CameraFilterContextImpl and hands that same object to every FilterImpl it
 * creates, so filters from one manager share that context's lifetime.
 */
public class CameraFilterManagerImpl extends SCameraFilterManager {
    private static final String TAG = "SEC_SDK/" + CameraFilterManagerImpl.class.getSimpleName();

    /**
     * Package name given to the no-effect entry, and the only package whose filters get named
     * parameters in FilterImpl.initParameterInfo.
     */
    public static final String PACKAGE_FILTER_PROVIDER = "com.samsung.android.provider.filterprovider";
    private static final String FILTER_AUTHORITY = "com.samsung.android.provider.filterprovider/filters/include_deleted";

    private static final Uri FILTER_URI = Uri.parse("content://" + FILTER_AUTHORITY);

    private CameraFilterContextImpl mCameraFilterContext = null;

    private static final String FACE_AR_AUTHORITY = "com.samsung.android.provider.stickerprovider";
    private static final String MATCH_PATH_QUERY_INSTALLED_FACE_AR = "path_query_installed_face_ar";
    private static final Uri FACE_AR_URI_AUTHORITY = Uri.parse("content://" + FACE_AR_AUTHORITY);
    private static final String PREFIX_PACKAGE_PRELOAD_FACE_AR = "com.samsung.android.app.camera.sticker.facear";
    private static final String PREFIX_PACKAGE_PRELOAD_FACE_AR_3D = "com.samsung.android.app.camera.sticker.facear3d";

    /**
     * Column names for the effect provider query; their positions in FILTER_PROJECTION are what
     * the INDEX_ constants below refer to.
     */
    private static final String FILTER_NAME = "name";
    private static final String FILTER_TYPE = "filter_type";
    private static final String FILE_NAME = "filename";
    private static final String FILTER_PACKAGE_NAME = "package_name";

    private static final String[] FILTER_PROJECTION = { FILTER_NAME, FILE_NAME, FILTER_TYPE, FILTER_PACKAGE_NAME };

    /**
     * These indices must follow the order of FILTER_PROJECTION; reordering the array without
     * updating them reads the wrong columns.
     */
    private static final int INDEX_FILTER_NAME = 0;
    private static final int INDEX_FILE_NAME = 1;
    private static final int INDEX_FILTER_TYPE = 2;
    private static final int INDEX_FILTER_PACKAGE_NAME = 3;

    /**
     * The face AR query passes a null projection, so these indices refer to the provider's own
     * column order; index 2 is not read.
     */
    private static final int FACE_AR_CURSOR_INDEX_PACKAGE_NAME = 0;
    private static final int FACE_AR_CURSOR_INDEX_STICKER_NAME = 1;
    private static final int FACE_AR_CURSOR_INDEX_THUMBNAIL_RESOURCE_ID = 3;
    private static final int FACE_AR_CURSOR_INDEX_SCENE_TYPE = 4;

    private static final int SI_KEY_FILTER_VALUE_GS_NO_EFFECT = 400;

    /**
     * Built at class load with no filter context and no Context, unlike the no-effect entries made
     * in loadFilter and findFilter, which carry mContext.
     */
    public static FilterImpl NO_EFFECT_FILTER = new FilterImpl(null,
            new FilterInfoImpl(null, PACKAGE_FILTER_PROVIDER, "No Effect", SCameraFilterInfo.FILTER_TYPE_EFFECT,
                    "internal://" + SI_KEY_FILTER_VALUE_GS_NO_EFFECT));

    /**
     * Insert mode appends every match to a caller's list; find mode returns the first match. The
     * process methods pick the mode from whether the list is null.
     */
    private static final int MODE_INSERT = 1;
    private static final int MODE_FIND = 2;

    public CameraFilterManagerImpl(Context context) {
        super(context);

        // The field starts as null, so each new manager builds and initializes its own context
        // before any filter can be created.
        if (mCameraFilterContext == null) {
            mCameraFilterContext = new CameraFilterContextImpl();
            mCameraFilterContext.initialize();
        }
    }

    /**
     * Deinitializes the shared context when the manager is garbage collected; an
     * IllegalStateException from deinitialize is ignored so super.finalize still runs.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (mCameraFilterContext != null) {
                mCameraFilterContext.deinitialize();
            }
        } catch (IllegalStateException e) {
        } finally {
            super.finalize();
        }
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters() {
        // A null package and a null type make every source accept every entry; the list is wrapped
        // so callers cannot change it.
        return Collections.unmodifiableList(loadFilter(null, null));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(String packageName) {
        // Null is rejected here because inside loadFilter a null package means any package.
        Precondition.checkNotNull(packageName, "packageName must not null");
        return Collections.unmodifiableList(loadFilter(packageName, null));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(int filterType) {
        // The type is turned into its decimal string because every source compares types as
        // strings.
        return Collections.unmodifiableList(loadFilter(null, String.valueOf(filterType)));
    }

    @Override
    public List<SCameraFilterInfo> getAvailableFilters(String packageName, int filterType) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        return Collections.unmodifiableList(loadFilter(packageName, String.valueOf(filterType)));
    }

    @Override
    public SCameraFilter createFilter(SCameraFilterInfo filterInfo) {
        // Only package and name are used to find the filter; the type in filterInfo is not
        // checked, and null is returned when no source has the pair.
        Precondition.checkNotNull(filterInfo, "filterInfo must not null");
        return findFilter(filterInfo.getPackageName(), filterInfo.getName());
    }

    @Override
    public SCameraFilter createFilter(String packageName, String filterName) {
        Precondition.checkNotNull(packageName, "packageName must not null");
        Precondition.checkNotNull(filterName, "filterName must not null");
        return findFilter(packageName, filterName);
    }

    /**
     * Returns a string so the result can be compared with the caller's type string and parsed with
     * Integer.parseInt; a null or any other value maps to the none type.
     */
    private String convertFilterType(String filterType) {
        // if filterType is SINGLE return 1,
        // else return 0 (including Unknown FilterType)
        if (filterType != null && filterType.equals("SINGLE")) {
            return String.valueOf(SCameraFilterInfo.FILTER_TYPE_EFFECT);
        }

        return String.valueOf(SCameraFilterInfo.FILTER_TYPE_NONE);
    }

    /**
     * Checks the internal XML first, then the effect provider. In find mode an internal hit
     * returns at once; in insert mode processInternalEffect appends and returns null, so provider
     * rows follow internal ones in the list. XML parse or read errors are printed and the provider
     * is still queried.
     */
    private FilterImpl processFilterEffectList(ArrayList<SCameraFilterInfo> FilterList,
                                               String packageName, String filterName,
                                               String filterType) {
        Cursor cursor = null;

        int mode;
        if (FilterList != null) {
            mode = MODE_INSERT;
        } else {
            mode = MODE_FIND;
        }

        try {

            FilterInfoImpl infoInternal = processInternalEffect(FilterList, mode, packageName, filterName, filterType);
            if (infoInternal != null) {
                return new FilterImpl(mCameraFilterContext, infoInternal);
            }
        } catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        try {
            // Fetches all rows without a selection; every filter on name, type and package is
            // applied in the loop below.
            cursor = mContext.getContentResolver().query(FILTER_URI, FILTER_PROJECTION, null, null, null);
            if (cursor != null) {
                String _filterName, _filterFullName, FilterLibName, _packageName, _filterType, _filterTypeConverted;
                while (cursor.moveToNext()) {
                    _filterName = cursor.getString(INDEX_FILTER_NAME);
                    // Rows lacking a name, file name or type, or holding the provider's
                    // placeholder text, are skipped rather than failing the scan.
                    if (_filterName == null || _filterName.equals("Unnamed filter")) {
                        continue;
                    }

                    _filterFullName = cursor.getString(INDEX_FILE_NAME);
                    if (_filterFullName == null || _filterFullName.equals("Unnamed filter")) {
                        continue;
                    }

                    _filterType = cursor.getString(INDEX_FILTER_TYPE);
                    if (_filterType == null || _filterType.equals("Unknown FilterType")) {
                        continue;
                    }

                    _filterTypeConverted = convertFilterType(_filterType);
                    // The caller's type is compared with the converted row type, so asking for the
                    // none type matches every row whose type is not SINGLE.
                    if (filterType != null && !filterType.equals(_filterTypeConverted)) {
                        continue;
                    }

                    _packageName = cursor.getString(INDEX_FILTER_PACKAGE_NAME);
                    if (_packageName == null || _packageName.isEmpty()) {
                        continue;
                    }

                    // A null package or null name from the caller matches every row.
                    if (packageName == null || packageName.equals(_packageName)) {
                        if (filterName == null || filterName.equals(_filterName)) {
                            // The file name is expected to start with the package name and one
                            // separator character, which are cut off; for package "a.b" and file
                            // name "a.b/fx" this gives "fx". A shorter file name makes substring
                            // throw, which is caught below and ends the scan.
                            FilterLibName = _filterFullName.substring(_packageName.length() + 1);

                            FilterInfoImpl filterInfoImpl = new FilterInfoImpl(mContext, _packageName, _filterName, Integer.parseInt(_filterTypeConverted),
                                    "external://" + _packageName + "," + FilterLibName);

                            if (mode == MODE_INSERT) {
                                FilterList.add(filterInfoImpl);
                            } else {
                                return new FilterImpl(mCameraFilterContext, filterInfoImpl);
                            }
                        }
                    }
                }
            } else {
                // With no cursor nothing is added or found; the finally block still runs with a
                // null cursor.
                return null;
            }
        } catch (Exception e) {
            // Any failure while reading rows is printed and ends the scan; in insert mode the rows
            // added so far stay in the list.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Reads installed face AR stickers from the sticker provider, keeps only entries whose package
     * contains a preload prefix, and types every entry as face AR. Find mode returns a
     * FaceARFilterImpl rather than a plain FilterImpl.
     */
    private FilterImpl processFaceAREffectList(ArrayList<SCameraFilterInfo> FilterList,
                                               String packageName, String filterName,
                                               String filterType) {
        Cursor cursor = null;

        int mode;
        if (FilterList != null) {
            mode = MODE_INSERT;
        } else {
            mode = MODE_FIND;
        }

        try {
            cursor = mContext.getContentResolver().query(Uri.withAppendedPath(FACE_AR_URI_AUTHORITY, MATCH_PATH_QUERY_INSTALLED_FACE_AR), null, null, null, null);
            String _packageName, _stickerName;
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    _packageName = cursor.getString(FACE_AR_CURSOR_INDEX_PACKAGE_NAME);
                    _stickerName = cursor.getString(FACE_AR_CURSOR_INDEX_STICKER_NAME);
                    // The thumbnail resource id and scene type are stored so the info object can
                    // later load its thumbnail and answer the sound and 3D checks.
                    int _thumbnailResId = cursor.getInt(FACE_AR_CURSOR_INDEX_THUMBNAIL_RESOURCE_ID);
                    String sceneType = cursor.getString(FACE_AR_CURSOR_INDEX_SCENE_TYPE);

                    SDKUtil.Log.v(TAG, "Pgk: " + _packageName + " Name: " + _stickerName);

                    // This is a substring test, not a prefix test, so any package name containing
                    // either string passes.
                    if (!_packageName.contains(PREFIX_PACKAGE_PRELOAD_FACE_AR) &&
                            !_packageName.contains(PREFIX_PACKAGE_PRELOAD_FACE_AR_3D)) continue;

                    // Three named stickers from the 3D preload package are always left out of both
                    // listing and lookup.
                    if (_packageName.equals(PREFIX_PACKAGE_PRELOAD_FACE_AR_3D + ".preload") &&
                            (_stickerName.equals("rabbit") || _stickerName.equals("dog") ||
                                    _stickerName.equals("cat"))) continue;

                    // This test does not depend on the row: when the caller asks for any other
                    // type, every row is skipped, though the cursor is still walked.
                    if (filterType != null && !filterType.equals(String.valueOf(SCameraFilterInfo.FILTER_TYPE_FACE_AR))) {
                        continue;
                    }

                    if (packageName == null || packageName.equals(_packageName)) {
                        if (filterName == null || filterName.equals(_stickerName)) {

                            FilterInfoImpl filterInfoImpl = new FilterInfoImpl(mContext, _packageName, _stickerName,
                                    SCameraFilterInfo.FILTER_TYPE_FACE_AR, _thumbnailResId, sceneType);

                            if (mode == MODE_INSERT) {
                                FilterList.add(filterInfoImpl);
                            } else {
                                return new FaceARFilterImpl(mCameraFilterContext, filterInfoImpl);
                            }
                        }
                    }
                }
            } else {
                // A missing provider or failed query gives a null cursor; the method logs it and
                // contributes nothing.
                SDKUtil.Log.w(TAG, "Cursor null");
                return null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return null;
    }

    /**
     * Builds the list in a fixed order: the no-effect entry when the package and type allow it,
     * then internal XML filters, then provider filters, then face AR stickers. The process
     * methods' return values are ignored because in insert mode they add straight into FilterList.
     */
    private List<SCameraFilterInfo> loadFilter(String packageName, String filterType) {
        ArrayList<SCameraFilterInfo> FilterList = new ArrayList<>();

        // adding NoEffect Filter to List
        if ((packageName == null || packageName.equals(PACKAGE_FILTER_PROVIDER)) &&
                (filterType == null || filterType.equals(String.valueOf(SCameraFilterInfo.FILTER_TYPE_EFFECT)))) {
            FilterInfoImpl filterInfoImpl = new FilterInfoImpl(mContext, PACKAGE_FILTER_PROVIDER, "No Effect",
                    SCameraFilterInfo.FILTER_TYPE_EFFECT, "internal://" + SI_KEY_FILTER_VALUE_GS_NO_EFFECT);
            FilterList.add(filterInfoImpl);
        }

        processFilterEffectList(FilterList, packageName, null, filterType);

        // Face AR entries are listed only when face alignment is supported and the effect
        // processor version is at least 2, the same test findFilter uses.
        if (NativeUtil.isFaceAlignmentSupported(mContext) &&
                EffectProcessorImpl.getEffectProcessorVersion() >= 2) {
            processFaceAREffectList(FilterList, packageName, null, filterType);
        }

        return FilterList;
    }

    /**
     * Tries the sources in order and returns the first hit, so an internal filter hides a provider
     * filter with the same package and name. Null is returned when nothing matches.
     */
    private SCameraFilter findFilter(String packageName, String filterName) {
        if (packageName == null || filterName == null) {
            return null;
        }

        // if filter is NO_EFFECT
        if (packageName.equals(PACKAGE_FILTER_PROVIDER) && filterName.equals("No Effect")) {
            FilterInfoImpl filterInfoImpl = new FilterInfoImpl(mContext, PACKAGE_FILTER_PROVIDER, "No Effect",
                    SCameraFilterInfo.FILTER_TYPE_EFFECT, "internal://" + SI_KEY_FILTER_VALUE_GS_NO_EFFECT);
            return new FilterImpl(mCameraFilterContext, filterInfoImpl);
        }

        FilterImpl eff;
        // A null list selects find mode, and a null type means no type filter during lookup.
        if ((eff = processFilterEffectList(null, packageName, filterName, null)) != null) {
            return eff;
        }

        if (NativeUtil.isFaceAlignmentSupported(mContext) && EffectProcessorImpl.getEffectProcessorVersion() >= 2) {
            if ((eff = processFaceAREffectList(null, packageName, filterName, null)) != null) {
                return eff;
            }
        }

        return null;
    }

    /**
     * Reads the whole internal filter XML into memory and walks the children of its
     * internal_filter root, handing each filter element to readFilter and skipping every other
     * element. Insert mode appends entries that match the package and type; find mode returns the
     * first entry matching package and name.
     */
    private FilterInfoImpl processInternalEffect(ArrayList<SCameraFilterInfo> FilterList, int mode, String packageName, String filterName, String filterType)
            throws XmlPullParserException, IOException {
        // Find mode needs both package and name because they are compared with equals on the
        // caller's values below.
        if ((mode == MODE_FIND) && (packageName == null || filterName == null)) {
            return null;
        }

        if ((mode == MODE_INSERT) && (FilterList == null)) {
            return null;
        }

        String effect_xml = "";

        BufferedReader reader = null;
        try {
            // The file is read line by line as UTF-8 and rebuilt with a newline after each line.
            reader = new BufferedReader(new InputStreamReader(new FileInputStream("/system/cameradata/preloadfilters/internal_filter.xml"), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                sb.append(line);
                sb.append("\n");
            }
            reader.close();
            effect_xml = sb.toString();
        } catch (IOException e) {
            // On a read failure the reader is closed, and effect_xml stays empty; an IOException
            // from that close goes up to the caller, which catches it.
            if (reader != null) {
                reader.close();
            }
            e.printStackTrace();
        }

        // An empty string stands for a missing, unreadable or empty file, and no internal filters
        // are produced.
        if (effect_xml.equals("")) return null;

        final XmlPullParser parser = Xml.newPullParser();
        // Namespace processing is off so tag names are matched exactly as written in the file.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(new StringReader(effect_xml));
        parser.nextTag();
        // A different root element throws XmlPullParserException, which processFilterEffectList
        // catches before it moves on to the provider.
        parser.require(XmlPullParser.START_TAG, null, "internal_filter");
        // readFilter and skip each consume up to their element's own end tag, so the next END_TAG
        // seen here is the root's and ends the loop.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // Starts by looking for the tag
            if (name.equals("filter")) {
                FilterInfoImpl filter;
                if (mode == MODE_INSERT) {
                    filter = readFilter(parser);
                    if (filter != null) {
                        // The type test compares the caller's string with the decimal form of the
                        // parsed type, the same form getAvailableFilters(int) produces.
                        if (((packageName == null) || (packageName != null && packageName.equals(filter.getPackageName())))) {
                            if (((filterType == null) || (filterType != null && filterType.equals(String.valueOf(filter.getType()))))) {
                                FilterList.add(filter);
                            }
                        }
                    }
                } else {
                    // Entries whose package or name differ are read and dropped, and scanning goes
                    // on to the next filter element.
                    filter = readFilter(parser);
                    if (filter != null) {
                        if (packageName.equals(filter.getPackageName())) {
                            if (filterName.equals(filter.getName())) {
                                return filter;
                            }
                        }
                    }
                }
            } else {
                skip(parser);
            }
        }

        return null;
    }

    private FilterInfoImpl readFilter(XmlPullParser parser) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, "filter");
        String filter_name = null;
        String filter_type = null;
        String filter_identifier = null;
        String package_name = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tagName = parser.getName();
            if (tagName.equals("package")) {
                package_name = readText(parser, "package");
            } else if (tagName.equals("name")) {
                filter_name = readText(parser, "name");
            } else if (tagName.equals("type")) {
                filter_type = readText(parser, "type");
            } else if (tagName.equals("identifier")) {
                filter_identifier = readText(parser, "identifier");
            } else {
                skip(parser);
            }
        }

        if (filter_name == null) {
            return null;
        }

        // The Beauty entry is dropped whenever NativeProcessor.checkCoreBaseLoaded reports false,
        // so it is neither listed nor found.
        if (NativeProcessor.checkCoreBaseLoaded() == false) {
            if (filter_name.equals("Beauty")) {
                return null;
            }
        }

        return new FilterInfoImpl(mContext, package_name, filter_name, Integer.parseInt(convertFilterType(filter_type)), "internal://" + filter_identifier);
    }

    /**
     * Returns the element's text, or "" for an element with no text such as <name/>, and leaves
     * the parser on that element's end tag.
     */
    private String readText(XmlPullParser parser, String tagName) throws XmlPullParserException, IOException {
        parser.require(XmlPullParser.START_TAG, null, tagName);
        String result = "";
        if (parser.next() == XmlPullParser.TEXT) {
            result = parser.getText();
            // nextTag moves from the text to the closing tag; it throws if anything other than
            // whitespace comes before that tag.
            parser.nextTag();
        }
        parser.require(XmlPullParser.END_TAG, null, tagName);
        return result;
    }

    /**
     * Skips the current element with all its children by counting depth. For <a><b/></a> it starts
     * at 1, goes to 2 on <b>, back to 1 on </b>, and stops at 0 on </a>, leaving the parser on
     * </a>.
     */
    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new IllegalStateException();
        }
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG: {
                    depth--;
                    break;
                }
                case XmlPullParser.START_TAG: {
                    depth++;
                    break;
                }
            }
        }
    }

    /**
     * The two constructors fill different fields: the sticker form sets the thumbnail id and scene
     * type and leaves the identifier "", while the identifier form leaves the thumbnail id -1 and
     * the scene type "".
     */
    public static class FilterInfoImpl extends SCameraFilterInfo {
        /**
         * These defaults are what the unused constructor leaves behind, so the identifier,
         * thumbnail and scene type getters still work on either kind of entry.
         */
        private String mFilterIdentifier = "";
        private int mThumbnailResourceId = -1;
        private String mSceneType = "";

        FilterInfoImpl(Context context, String packageName, String stickerName, int filterType, int thumbnailResId, String sceneType) {
            super(context, packageName, stickerName, filterType);
            mThumbnailResourceId = thumbnailResId;
            mSceneType = sceneType;
        }

        FilterInfoImpl(Context context, String packageName, String name, int filterType, String filterIdentifier) {
            super(context, packageName, name, filterType);
            mFilterIdentifier = filterIdentifier;
        }

        public String getFilterIdentifier() {
            return mFilterIdentifier;
        }

        /**
         * Both checks are substring tests on the scene type; entries made with the identifier
         * constructor have an empty scene type and so answer false.
         */
        public boolean isSoundFaceARSticker() {
            return mSceneType.contains("sound");
        }

        public boolean is3DFaceARSticker() {
            return mSceneType.contains("3D");
        }

        /**
         * Only sticker entries have a thumbnail id, so other entries return null. The bitmap is
         * decoded from the resources of the entry's own package, and any failure is logged and
         * returns null.
         */
        @Override
        public Bitmap getThumbnailImage() {
            Bitmap returnBitmap = null;
            Resources res;
            if ((mContext != null) && (mThumbnailResourceId != -1)) {
                try {
                    res = mContext.getPackageManager().getResourcesForApplication(getPackageName());
                    returnBitmap = BitmapFactory.decodeResource(res, mThumbnailResourceId);
                } catch (PackageManager.NameNotFoundException e) {
                    SDKUtil.Log.e(TAG, "Failed to obtain resources for " + getPackageName());
                } catch (Exception e) {
                    SDKUtil.Log.e(TAG, "Unknown exception while obtaining resources for " + getPackageName());
                }
            }
            return returnBitmap;
        }
    }

    /**
     * Stores the shared filter context and fills the parameter list and its starting values as
     * soon as the filter is built.
     */
    public static class FilterImpl extends SCameraFilter implements Cloneable {

        FilterImpl(CameraFilterContextImpl filterContext, FilterInfoImpl filterInfo) {
            super(filterInfo);
            mFilterContext = filterContext;

            initParameterInfo(filterInfo);
        }

        /**
         * Named parameters are given only to filters of PACKAGE_FILTER_PROVIDER, matched by exact
         * name, and to sound stickers. For example Highlights and Shadows gets highlight and
         * shadow, each in -100..100, while Beauty gets intensity in 0..4.
         */
        private void initParameterInfo(FilterInfoImpl filterInfo) {
            if (filterInfo.getPackageName().equals(PACKAGE_FILTER_PROVIDER)) {
                if (filterInfo.getName().equals("Beauty")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo(
                            "intensity", new Range<Integer>(0, 4), 0));
                } else if (filterInfo.getName().equals("Brightness")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo(
                            "intensity", new Range<Integer>(-100, 100), 0));
                } else if (filterInfo.getName().equals("Contrast")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo(
                            "intensity", new Range<Integer>(-100, 100), 0));
                } else if (filterInfo.getName().equals("Saturate")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo(
                            "intensity", new Range<Integer>(-100, 100), 0));
                } else if (filterInfo.getName().equals("Temperature")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo(
                            "intensity", new Range<Integer>(-100, 100), 0));
                } else if (filterInfo.getName().equals("Tint Control")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo(
                            "intensity", new Range<Integer>(-100, 100), 0));
                } else if (filterInfo.getName().equals("Highlights and Shadows")) {
                    mFilterParameterInfoList.add(new FilterParameterInfo(
                            "highlight", new Range<Integer>(-100, 100), 0));
                    mFilterParameterInfoList.add(new FilterParameterInfo(
                            "shadow", new Range<Integer>(-100, 100), 0));
                }
            }

            // Face AR stickers whose scene type contains "sound" get a sound parameter in 0..1.
            if (filterInfo.getType() == SCameraFilterInfo.FILTER_TYPE_FACE_AR) {
                if (filterInfo.isSoundFaceARSticker()) {
                    mFilterParameterInfoList.add(new FilterParameterInfo(
                            "sound", new Range<Integer>(0, 1), 0));
                }
            }

            // Each declared parameter is then set to its default value through setParameter, so a
            // new filter starts with all of its parameters present in the map.
            if (mFilterParameterInfoList.size() > 0) {
                for (SCameraFilter.FilterParameterInfo para : mFilterParameterInfoList) {
                    setParameter(para.mParameterName, para.mParameterDefault);
                }
            }
        }

        @Override
        public FilterImpl clone() {
            try {
                FilterImpl ret = (FilterImpl) super.clone();
                this.mFilterParameterMap = (Hashtable) ret.mFilterParameterMap.clone();
                this.mFilterParameterInfoList = (ArrayList) ret.mFilterParameterInfoList.clone();
                return ret;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError();
            }
        }
    }

    /**
     * Made only by processFaceAREffectList in find mode. It still gets its parameters, such as
     * sound, from FilterImpl, but every processImage overload throws
     * UnsupportedOperationException, for file names, bitmaps and Image input alike.
     */
    public static class FaceARFilterImpl extends FilterImpl {
        FaceARFilterImpl(CameraFilterContextImpl filterContext, FilterInfoImpl filterInfo) {
            super(filterContext, filterInfo);
        }

        @Override
        public synchronized void processImage(final String inputFileName, final String outputFileName) {
            throw new UnsupportedOperationException("processImage is not compatible with the FILTER_TYPE_FACE_AR type filter");
        }

        @Override
        public synchronized Bitmap processImage(final Bitmap inputBitmap) {
            throw new UnsupportedOperationException("processImage is not compatible with the FILTER_TYPE_FACE_AR type filter");
        }

        @Override
        public synchronized Image processImage(final Image input) {
            throw new UnsupportedOperationException("processImage is not compatible with the FILTER_TYPE_FACE_AR type filter");
        }

    }
}
