/*
 * Keeps every setting as a string in one map. initWithXml rebuilds the map from the attributes of
 * every start tag in the nmconfiguration XML resource. The adjustment methods rewrite single keys,
 * and checkDynamicConfiguration lays the JSON file's keys over the map and records which keys came
 * from it. Getters return the raw stored string, or null for an absent key. Call order decides the
 * outcome: an adjustment reacts to a file value only if it runs after the file is read, and a file
 * key read after an adjustment overrides it.
 */
package com.zalvovan.core;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Log;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * The SDK's configuration: the attributes of res/xml/nmconfiguration.xml, then the keys of the
 * dynamic configuration (nmconfiguration.json in the app's files directory) over them.
 */
public class ConfigurationImpl {

    private static final String TAG = "ConfigurationImpl";
    private static final String DYNAMIC_FILE = "nmconfiguration.json";
    private static final ConfigurationImpl instance = new ConfigurationImpl();

    /**
     * Insertion order makes print list keys in the order they were first put. Putting an existing
     * key again keeps its position.
     */
    private final Map<String, String> values = new LinkedHashMap<>();
    private final Set<String> dynamicKeys = new HashSet<>();

    public static ConfigurationImpl getInstance() {
        return instance;
    }

    private Context getContext() {
        return ActivityManager.getInstance().getApplicationContext();
    }

    public void initWithXml() {
        // Clearing both collections makes a repeat call start over, which also drops earlier
        // dynamic values.
        values.clear();
        dynamicKeys.clear();
        Context context = getContext();
        // getIdentifier returns 0 when the resource is absent; getXml(0) then throws, the catch
        // below logs it, and the map stays empty.
        int id = context.getResources().getIdentifier("nmconfiguration", "xml", context.getPackageName());
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlResourceParser.START_TAG) {
                    for (int i = 0; i < parser.getAttributeCount(); i++) {
                        // Attributes of all tags land in one flat map, so a name repeated on a
                        // later tag overwrites the earlier value.
                        values.put(parser.getAttributeName(i), parser.getAttributeValue(i));
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "initWithXml : " + e);
        }
    }

    public void disableUseLogIfRealZone() {
        if ("real".equals(getZone())) {
            // Only ever turns logging off. In a zone other than "real", the stored useLog value is
            // left as it is.
            values.put("useLog", "false");
        }
    }

    public void disableUsePushIfNChina() {
        if ("china".equals(values.get("region"))) {
            values.put("usePush", "false");
        }
    }

    public void setDefaultLanguage() {
        if (values.get("language") == null) {
            // If defaultLanguage is also absent, language is stored as null and getters still see
            // no value.
            values.put("language", values.get("defaultLanguage"));
        }
    }

    public void checkDynamicConfiguration() {
        File file = new File(getContext().getFilesDir(), DYNAMIC_FILE);
        // Without the file nothing changes and nothing is logged.
        if (!file.exists()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A value getString rejects throws and ends the loop. Keys read before it stay
                // applied and marked dynamic.
                values.put(key, json.getString(key));
                dynamicKeys.add(key);
            }
        } catch (Exception e) {
            Log.e(TAG, "checkDynamicConfiguration : " + e);
        }
    }

    public void print() {
        for (Map.Entry<String, String> entry : values.entrySet()) {
            Log.d(TAG, entry.getKey() + " : " + entry.getValue()
                    + (dynamicKeys.contains(entry.getKey()) ? " (dynamic)" : ""));
        }
    }

    /**
     * LogManager uses this to let a file-supplied logUrl replace the address it is given.
     */
    public boolean isDynamic(String key) {
        return dynamicKeys.contains(key);
    }

    public String getGameCode() {
        return values.get("gameCode");
    }

    public String getZone() {
        return values.get("zone");
    }

    public String getMarket() {
        return values.get("market");
    }

    public String getSDKType() {
        return values.get("sdkType");
    }

    public boolean isUseLog() {
        // parseBoolean is true only for "true" in any letter case; a missing key gives false.
        return Boolean.parseBoolean(values.get("useLog"));
    }

    public String getGatewayUrl() {
        return values.get("gatewayUrl");
    }

    public String getLogUrl() {
        return values.get("logUrl");
    }

    public String getDeepLinkScheme() {
        return values.get("deepLinkScheme");
    }
}
