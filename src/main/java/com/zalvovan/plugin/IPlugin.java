package com.zalvovan.plugin;

import android.content.Intent;
import android.content.res.Configuration;

/**
 * An SDK plug-in, listed in res/xml/nmplugin.xml and made through its static getInstance(), with
 * the host activity's lifecycle.
 */
public interface IPlugin {
    void onDestroy();

    void onStop();

    void onPause();

    void onResume();

    void onActivityResult(int requestCode, int resultCode, Intent data);

    void onConfigurationChanged(Configuration newConfig);

    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
}
