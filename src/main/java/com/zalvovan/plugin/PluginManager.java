package com.zalvovan.plugin;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.zalvovan.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Makes the plug-ins that res/xml/nmplugin.xml lists and initializes each channel.
 */
public class PluginManager {

    private static final String TAG = "PluginManager";
    private static final PluginManager instance = new PluginManager();

    private final List<IPlugin> plugins = new ArrayList<>();

    public static PluginManager getInstance() {
        return instance;
    }

    public synchronized void load(Context context) {
        plugins.clear();
        int id = context.getResources().getIdentifier("nmplugin", "xml", context.getPackageName());
        try (XmlResourceParser parser = context.getResources().getXml(id)) {
            while (parser.next() != XmlResourceParser.END_DOCUMENT) {
                String className = parser.getEventType() == XmlResourceParser.START_TAG ? parser.getAttributeValue(null, "class") : null;
                if (className != null) {
                    IPlugin plugin = (IPlugin) Class.forName(className).getMethod("getInstance").invoke(null);
                    Log.d(TAG, "load : " + className);
                    plugins.add(plugin);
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

    public IChannel getChannel(String name) {
        for (IPlugin plugin : getPlugins()) {
            if (plugin instanceof IChannel && ((IChannel) plugin).getName().equals(name)) {
                return (IChannel) plugin;
            }
        }
        return null;
    }
}
