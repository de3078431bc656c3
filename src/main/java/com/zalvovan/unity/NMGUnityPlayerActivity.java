package com.zalvovan.unity;

import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.plugin.PluginManager;

/**
 * The SDK's Unity activity: the SDK's current activity while it lives. Creating it starts the SDK's
 * plug-ins.
 */
public class NMGUnityPlayerActivity extends UnityPlayerActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityManager.getInstance().setActivity(this);
        PluginManager.getInstance().load(this);
    }

    @Override
    protected void onDestroy() {
        if (ActivityManager.getInstance().getActivity() == this) {
            ActivityManager.getInstance().setActivity(null);
        }
        super.onDestroy();
    }
}
