/*
 * Runs the game's Unity player activity. After the superclass handles each lifecycle, result,
 * permission and intent callback, it forwards that callback to Common. It also captures deep-link
 * URLs for Unity. A URI from the launching intent is stored in NativePlugin.openUrl_ during
 * onCreate. Later intents go through onOpenUrl, which sends either a push link or the URI to the
 * Unity object "MyApplication". NmssSa is initialized first and also receives pause, resume and
 * touch-down coordinates.
 */
package com.zalvovan.monster;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;

import co.valmetro.weverse.account.Weverse;

import com.zalvovan.unity.NMGUnityPlayerActivity;
import com.unity3d.player.UnityPlayer;

import nmss.app.NmssSa;

public class MonsterActivity extends NMGUnityPlayerActivity {
    /**
     * Holds the most recently created instance, assigned before super.onCreate so it is already
     * set while the superclass initializes; null until the first onCreate.
     */
    public static MonsterActivity activity = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // NmssSa is initialized before the superclass; the callback only logs codes above zero and
        // ignores zero or negative ones.
        NmssSa.getInstObj().init(this, new NmssSa.DetectCallBack() {
            @Override
            public void onDetectNotify(int i, String s) {
                if(i > 0) {
                    Log.e("NativePlugin", "Nmss onDetectNotify i=" + i + ", " + s);
                }
            }
        });

        activity = this;
        super.onCreate(savedInstanceState);

        Common.onCreate();
        Intent intent = this.getIntent();

        Uri uri = intent.getData();

        // On this launch path the URI is only recorded, not sent to Unity, and a "pushlink" extra
        // is not examined.
        if (uri != null) {
            NativePlugin.openUrl_ = uri.toString();
        }
    }

    @Override
    protected void onPause() {
        // NmssSa is paused and resumed before the superclass so it brackets the Unity player's own
        // pause and resume.
        NmssSa.getInstObj().onPause();
        super.onPause();
        Common.onPause();

    }

    @Override
    protected void onResume() {
        NmssSa.getInstObj().onResume();
        super.onResume();
        Common.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Common.onStart();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // UI sound effects are enabled only while the window has focus.
        mUnityPlayer.setSoundEffectsEnabled(hasFocus);
    }

    @Override
    protected void onStop() {
        super.onStop();
        Common.onStop();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Common.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Common.onActivityResult(requestCode, resultCode, data);
        // The same result reaches both Common and Weverse, so a request code either uses is
        // handled here without filtering.
        Weverse.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onNewIntent(Intent intent) {

        super.onNewIntent(intent);
        Common.onNewIntent(intent);

        // Runs after Common.onNewIntent, so Common sees the intent before the URL state is reset.
        onOpenUrl(intent);

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        Common.onSaveInstanceState(outState);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        Common.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        Common.onLowMemory();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Only the press coordinate is reported; moves and releases are not, and every event
            // still reaches the superclass.
            NmssSa.getInstObj().GetPoint(event.getX(), event.getY());
        }
        return super.onTouchEvent(event);
    }

    public void onOpenUrl(Intent intent) {
        try {
            // Cleared first so every early return (null intent, no action, push link, no data)
            // leaves openUrl_ empty.
            NativePlugin.openUrl_ = "";

            if (intent == null) {
                return;
            }

            Log.d("NativePlugin", "onOpenUrl >> intent = " + intent.toString());

            if (intent.getAction() == null) {
                Log.d("NativePlugin", "action null!");
                return;
            }
            Bundle bundle = intent.getExtras();

            // A push link wins over any data URI, which then is neither stored nor sent.
            if (bundle != null && bundle.containsKey("pushlink")) {
                UnityPlayer.UnitySendMessage("MyApplication", "OnPushClicked", bundle.getString("pushlink"));
                return;
            }

            Uri uri = intent.getData();

            if (uri == null) {
                return;
            }
            NativePlugin.openUrl_ = uri.toString();
            Log.d("NativePlugin", "onOpenUrl >> uri = " + uri.toString());

            // The URI is both kept in openUrl_ and pushed to Unity.
            UnityPlayer.UnitySendMessage("MyApplication", "OnApplicationOpenURL", uri.toString());
        } catch (Exception e) {
            // Failures are logged and swallowed; openUrl_ may already hold the new URI if the send
            // threw.
            Log.e("NativePlugin", "onOpenUrl: exception=" + e.toString());
        }
    }
}
