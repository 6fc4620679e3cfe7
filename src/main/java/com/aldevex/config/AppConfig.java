package com.aldevex.config;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.os.Bundle;
import android.util.Xml;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.aldevex.BaseApplication;
import com.aldevex.http.HttpUtils;
import com.aldevex.search.CoordinateRegion;
import com.aldevex.search.CoordinateRegionCenterSpan;
import com.aldevex.search.CoordinateRegionMinMax;
import com.aldevex.search.OptionItem;
import com.aldevex.search.OptionList;
import com.aldevex.search.RangeValue;
import com.aldevex.search.SearchFieldType;
import com.aldevex.search.ThemeList;
import com.aldevex.util.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's configuration: the brand values of res/xml/brand.xml, overlaid by the values of the
 * current search context once one is applied.
 * <p>
 * Both files share one format. The root element holds named values, and a bundle holds the same
 * kinds of values:
 * <pre>
 * &lt;config&gt;
 *     &lt;string name="key"&gt;text&lt;/string&gt;
 *     &lt;bool name="key"&gt;true&lt;/bool&gt;
 *     &lt;int name="key"&gt;16&lt;/int&gt;                  (or a resource, e.g. @drawable/logo)
 *     &lt;long name="key"&gt;1500000000000&lt;/long&gt;
 *     &lt;list name="key"&gt;&lt;item&gt;text&lt;/item&gt;...&lt;/list&gt;
 *     &lt;range name="key" min="1" max="5"/&gt;        (a RangeValue; a missing side is open)
 *     &lt;optionList name="key"&gt;
 *         &lt;option index="0" code="active" name="Active" value="A" group="g" matchType="all"
 *                 default="true"/&gt;                (all attributes optional)
 *     &lt;/optionList&gt;
 *     &lt;bundle name="key"&gt;...values...&lt;/bundle&gt;
 *     &lt;bundleList name="key"&gt;&lt;bundle&gt;...values...&lt;/bundle&gt;...&lt;/bundleList&gt;
 * &lt;/config&gt;
 * </pre>
 * Regions are strings of four comma-separated numbers: "minLat,minLng,maxLat,maxLng" for
 * getRegion and "centerLat,centerLng,latDelta,lngDelta" for getCenterSpan.
 */
public class AppConfig
{
    private static final String TAG = "AppConfig";

    private static final AppConfig instance = new AppConfig();

    private Bundle brandValues = new Bundle();
    // Replaced as a whole, so readers on other threads always see one complete configuration.
    private volatile Bundle values = new Bundle();
    private String appName;
    private String appPackage;

    public static AppConfig getInstance()
    {
        return instance;
    }

    /**
     * Loads the brand values from the given XML resource. A resource id of 0 (no brand file)
     * leaves the configuration empty.
     */
    public void load(Context context, int xmlResId)
    {
        appPackage = context.getPackageName();
        appName = context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();

        Bundle brand = new Bundle();
        if (xmlResId != 0) {
            Resources resources = context.getResources();
            XmlResourceParser parser = resources.getXml(xmlResId);
            try {
                readConfig(parser, brand, resources);
            } catch (XmlPullParserException | IOException e) {
                Logger.error(TAG, "Unable to read the brand config", e);
            } finally {
                parser.close();
            }
        }
        brandValues = brand;
        values = new Bundle(brand);
    }

    /**
     * Applies the search context saved by ResourceDownloader as the file "resourceName.xml" in
     * the app's files: its values replace the brand values of the same keys, and the values of an
     * earlier search context are dropped. If the file cannot be read, the configuration stays as
     * it is.
     */
    public void applyConfig(Context context, Resources resources, String resourceName)
    {
        Bundle merged = new Bundle(brandValues);
        try {
            InputStream input = context.openFileInput(resourceName + ".xml");
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setInput(input, null);
                readConfig(parser, merged, resources);
            } finally {
                input.close();
            }
            values = merged;
        } catch (XmlPullParserException | IOException e) {
            Logger.error(TAG, "Unable to apply the search config " + resourceName, e);
        }
    }

    // ------------------------------- XML READING -------------------------------

    private void readConfig(XmlPullParser parser, Bundle into, Resources resources)
        throws XmlPullParserException, IOException
    {
        int event = parser.getEventType();
        while (event != XmlPullParser.START_TAG && event != XmlPullParser.END_DOCUMENT) {
            event = parser.next();
        }
        if (event == XmlPullParser.START_TAG) {
            readValues(parser, into, resources);
        }
    }

    /**
     * Reads the values inside the element the parser stands on, up to its end tag.
     */
    private void readValues(XmlPullParser parser, Bundle into, Resources resources)
        throws XmlPullParserException, IOException
    {
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
            && (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            String name = parser.getAttributeValue(null, "name");
            if ("string".equals(tag)) {
                into.putString(name, parser.nextText());
            } else if ("bool".equals(tag)) {
                into.putBoolean(name, Boolean.parseBoolean(parser.nextText().trim()));
            } else if ("int".equals(tag)) {
                into.putInt(name, readInt(parser.nextText().trim(), resources));
            } else if ("long".equals(tag)) {
                into.putLong(name, Long.parseLong(parser.nextText().trim()));
            } else if ("list".equals(tag)) {
                into.putStringArrayList(name, readList(parser));
            } else if ("range".equals(tag)) {
                into.putParcelable(name, readRange(parser));
            } else if ("optionList".equals(tag)) {
                into.putParcelable(name, readOptionList(parser));
            } else if ("bundle".equals(tag)) {
                Bundle bundle = new Bundle();
                readValues(parser, bundle, resources);
                into.putBundle(name, bundle);
            } else if ("bundleList".equals(tag)) {
                into.putParcelableArrayList(name, readBundleList(parser, resources));
            }
        }
    }

    /**
     * A value starting with '@' names a resource, e.g. "@drawable/logo", and gives its id.
     */
    private int readInt(String text, Resources resources)
    {
        if (text.startsWith("@")) {
            return resources.getIdentifier(text.substring(1), null, appPackage);
        }
        return Integer.parseInt(text);
    }

    private ArrayList<String> readList(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        ArrayList<String> list = new ArrayList<String>();
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
            && (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (event == XmlPullParser.START_TAG && "item".equals(parser.getName())) {
                list.add(parser.nextText());
            }
        }
        return list;
    }

    private ArrayList<Bundle> readBundleList(XmlPullParser parser, Resources resources)
        throws XmlPullParserException, IOException
    {
        ArrayList<Bundle> list = new ArrayList<Bundle>();
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
            && (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (event == XmlPullParser.START_TAG && "bundle".equals(parser.getName())) {
                Bundle bundle = new Bundle();
                readValues(parser, bundle, resources);
                list.add(bundle);
            }
        }
        return list;
    }

    private RangeValue readRange(XmlPullParser parser)
    {
        String min = parser.getAttributeValue(null, "min");
        String max = parser.getAttributeValue(null, "max");
        return new RangeValue(min != null ? Double.parseDouble(min) : Integer.MIN_VALUE,
            max != null ? Double.parseDouble(max) : Integer.MAX_VALUE);
    }

    private OptionList readOptionList(XmlPullParser parser) throws XmlPullParserException, IOException
    {
        ArrayList<OptionItem> items = new ArrayList<OptionItem>();
        int depth = parser.getDepth();
        int event;
        while ((event = parser.next()) != XmlPullParser.END_DOCUMENT
            && (event != XmlPullParser.END_TAG || parser.getDepth() > depth)) {
            if (event == XmlPullParser.START_TAG && "option".equals(parser.getName())) {
                String index = parser.getAttributeValue(null, "index");
                OptionItem.MatchType matchType = "all".equalsIgnoreCase(parser.getAttributeValue(null, "matchType"))
                    ? OptionItem.MatchType.ALL : OptionItem.MatchType.ANY;
                items.add(new OptionItem(index != null ? Integer.parseInt(index) : -1,
                    parser.getAttributeValue(null, "code"),
                    parser.getAttributeValue(null, "name"),
                    parser.getAttributeValue(null, "value"),
                    parser.getAttributeValue(null, "group"),
                    matchType,
                    Boolean.parseBoolean(parser.getAttributeValue(null, "default"))));
            }
        }
        return new OptionList(items);
    }

    // ------------------------------- APP IDENTITY -------------------------------

    /**
     * The app's label.
     */
    public String getAppName()
    {
        return appName;
    }

    /**
     * The app's package name, under which brand-specific classes are looked up.
     */
    public String getAppPackage()
    {
        return appPackage;
    }

    public String getPackagePrefix()
    {
        return getAppPackage();
    }

    public String getTheme()
    {
        return getString("mraTheme");
    }

    /**
     * The customer short code to use when "mraCustomerShortCode" is not set.
     */
    public String getDefaultShortCode()
    {
        return getString("mraDefaultShortCode");
    }

    // ------------------------------- VALUES -------------------------------

    public boolean hasValue(String key)
    {
        return values.containsKey(key);
    }

    /**
     * Returns null when the key is missing.
     */
    public String getString(String key)
    {
        return values.getString(key);
    }

    public String getValue(String key)
    {
        return getString(key);
    }

    /**
     * Returns false when the key is missing or holds no boolean.
     */
    public boolean getBoolean(String key)
    {
        return values.getBoolean(key);
    }

    public boolean isEnabled(String key)
    {
        return getBoolean(key);
    }

    public boolean isFeatureEnabled(String key)
    {
        return getBoolean(key);
    }

    public boolean isFlagEnabled(String key)
    {
        return getBoolean(key);
    }

    public boolean isEmailShareEnabled()
    {
        return getBoolean("mraEnableEmailShare");
    }

    public boolean isShareSubjectEnabled()
    {
        return getBoolean("mraEnableShareSubject");
    }

    /**
     * Returns 0 when the key is missing.
     */
    public int getInt(String key)
    {
        return values.getInt(key);
    }

    public List<String> getList(String key)
    {
        return values.getStringArrayList(key);
    }

    public List<String> getStringList(String key)
    {
        return getList(key);
    }

    public Bundle getBundle(String key)
    {
        return values.getBundle(key);
    }

    public ArrayList<Bundle> getBundleList(String key)
    {
        return values.getParcelableArrayList(key);
    }

    public OptionList getOptionList(String key)
    {
        return values.getParcelable(key);
    }

    public ThemeList getThemeList(String key)
    {
        ArrayList<Bundle> themes = getBundleList(key);
        return themes != null ? new ThemeList(themes) : null;
    }

    /**
     * Reads "minLat,minLng,maxLat,maxLng"; null when the key is missing.
     */
    public CoordinateRegion getRegion(String key)
    {
        double[] numbers = readNumbers(key);
        if (numbers == null) {
            return null;
        }
        return new CoordinateRegionMinMax(numbers[0], numbers[1], numbers[2], numbers[3]);
    }

    /**
     * Reads "centerLat,centerLng,latDelta,lngDelta"; null when the key is missing.
     */
    public CoordinateRegionCenterSpan getCenterSpan(String key)
    {
        double[] numbers = readNumbers(key);
        if (numbers == null) {
            return null;
        }
        return new CoordinateRegionCenterSpan(numbers[0], numbers[1], numbers[2], numbers[3]);
    }

    private double[] readNumbers(String key)
    {
        String text = getString(key);
        if (text == null) {
            return null;
        }
        String[] parts = text.split(",");
        double[] numbers = new double[parts.length];
        for (int i = 0; i < parts.length; i++) {
            numbers[i] = Double.parseDouble(parts[i].trim());
        }
        return numbers;
    }

    // ------------------------------- SEARCH FIELDS -------------------------------

    /**
     * The entry of "mraSearchFieldList" with the given "fieldName", or null.
     */
    public Bundle getFieldBundle(String fieldName)
    {
        ArrayList<Bundle> fieldList = getBundleList("mraSearchFieldList");
        if (fieldList != null) {
            for (Bundle bundle : fieldList) {
                if (fieldName != null && fieldName.equals(bundle.getString("fieldName"))) {
                    return bundle;
                }
            }
        }
        return null;
    }

    /**
     * The type of a configured search field; UNKNOWN, never null, for a field that is not
     * configured.
     */
    public SearchFieldType getFieldType(String fieldName)
    {
        Bundle bundle = getFieldBundle(fieldName);
        return SearchFieldType.fromString(bundle != null ? bundle.getString("fieldType") : null);
    }

    // ------------------------------- HTTP -------------------------------

    /**
     * The app's request headers for a trusted server, and none for any other.
     */
    public Map<String, String> getHeaders(String url)
    {
        if (HttpUtils.isTrustedServer(url)) {
            return HttpUtils.buildHeaders(BaseApplication.getAppPrefs());
        }
        return new HashMap<String, String>();
    }

    public void configureConnection(HttpURLConnection connection)
    {
        for (Map.Entry<String, String> header : getHeaders(connection.getURL().toString()).entrySet()) {
            connection.setRequestProperty(header.getKey(), header.getValue());
        }
    }

    // ------------------------------- STYLE -------------------------------

    /**
     * Colors the title, title divider and buttons of a shown dialog, for dialogs that do not take
     * the color from the theme.
     */
    public void styleDialog(Resources resources, Dialog dialog, int color)
    {
        View title = dialog.findViewById(resources.getIdentifier("alertTitle", "id", "android"));
        if (title instanceof TextView) {
            ((TextView) title).setTextColor(color);
        }
        View divider = dialog.findViewById(resources.getIdentifier("titleDivider", "id", "android"));
        if (divider != null) {
            divider.setBackgroundColor(color);
        }
        if (dialog instanceof AlertDialog) {
            int[] buttons = { DialogInterface.BUTTON_POSITIVE, DialogInterface.BUTTON_NEGATIVE,
                DialogInterface.BUTTON_NEUTRAL };
            for (int which : buttons) {
                Button button = ((AlertDialog) dialog).getButton(which);
                if (button != null) {
                    button.setTextColor(color);
                }
            }
        }
    }
}
