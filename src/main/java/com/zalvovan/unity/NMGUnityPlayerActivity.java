package com.zalvovan.unity;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.plugin.PluginManager;

/**
 * The SDK's Unity activity: the SDK's current activity while it lives. Creating it starts the SDK's
 * plug-ins, and the deep links it is opened with go to the plug-in of their host.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().setActivity(this);
        PluginManager.getInstance().load(this);
        PluginManager.getInstance().openDeepLink(getIntent().getData());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        PluginManager.getInstance().openDeepLink(intent.getData());
    }

    @Override
    protected void onDestroy() {
        if (ActivityManager.getInstance().getActivity() == this) {
            ActivityManager.getInstance().setActivity(null);
        }
        super.onDestroy();
    }
}
