/*
 * Loads the plug-ins listed in the nmplugin XML resource. Each start tag with a class attribute
 * names a class whose static getInstance() supplies the plug-in. The plug-in is added to the list,
 * registered in the host map when it has a host attribute and implements IDeepLink, and
 * initialized when it is an IChannel. getPlugins, getChannel and openDeepLink only read what load
 * built, so they find nothing until load has run. The list and map are guarded by the instance's
 * monitor.
 */
package com.zalvovan.plugin;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.net.Uri;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Makes the plug-ins that res/xml/nmplugin.xml lists, initializes each channel, and hands each
 * deep-link plug-in the links to the host given with it.
 */
public class PluginManager {

    private static final String TAG = "PluginManager";
    private static final PluginManager instance = new PluginManager();

    private final List<IPlugin> plugins = new ArrayList<>();
    private final Map<String, IDeepLink> deepLinks = new HashMap<>();

    public static PluginManager getInstance() {
        return instance;
    }

    /**
     * Both collections are cleared first, so a second load replaces entries instead of adding
     * duplicates. Any exception stops the scan and keeps the plug-ins loaded before it. This
     * covers a missing resource (identifier 0) and a class without a public static getInstance.
     */
    public synchronized void load(Context context) {
        plugins.clear();
        deepLinks.clear();
        int id = context.getResources().getIdentifier("nmplugin", "xml", context.getPackageName());
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                // Only start tags that carry a class attribute produce a plug-in; other parser
                // events and tags without one are skipped.
                String className = parser.getEventType() == XmlResourceParser.START_TAG ? parser.getAttributeValue(null, "class") : null;
                if (className != null) {
                    IPlugin plugin = (IPlugin) Class.forName(className).getMethod("getInstance").invoke(null);
                    Log.d(TAG, "load : " + className);
                    plugins.add(plugin);
                    String host = parser.getAttributeValue(null, "host");
                    // When two plug-ins give the same host, the later one replaces the earlier in
                    // the map.
                    if (host != null && plugin instanceof IDeepLink) {
                        deepLinks.put(host, (IDeepLink) plugin);
                    }
                    if (plugin instanceof IChannel) {
                        ((IChannel) plugin).initialize();
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "load : " + e);
        }
    }

    public synchronized List<IPlugin> getPlugins() {
        return new ArrayList<>(plugins);
    }

    /** Hands a deep link to the plug-in of its host; false when no plug-in takes that host. */
    public boolean openDeepLink(Uri uri) {
        IDeepLink plugin;
        synchronized (this) {
            // Only the lookup holds the lock; onDeepLink runs after it is released.
            plugin = uri == null ? null : deepLinks.get(uri.getHost());
        }
        if (plugin == null) {
            return false;
        }
        plugin.onDeepLink(uri);
        return true;
    }

    public IChannel getChannel(String name) {
        for (IPlugin plugin : getPlugins()) {
            // Walks a copy of the list, so no lock is held while getName runs; the first channel
            // with a matching name wins.
            if (plugin instanceof IChannel && ((IChannel) plugin).getName().equals(name)) {
                return (IChannel) plugin;
            }
        }
        return null;
    }
}
