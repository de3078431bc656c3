package com.zalvovan.plugin;

import android.net.Uri;

/**
 * A plug-in that takes the deep links to its host (the host given in res/xml/nmplugin.xml).
 */
public interface IDeepLink extends IPlugin {
    void onDeepLink(Uri uri);
}
