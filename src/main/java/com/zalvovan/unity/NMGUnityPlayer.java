package com.zalvovan.unity;

import com.unity3d.player.UnityPlayer;
import com.zalvovan.Log;

/**
 * Hands SDK messages to the SDK's game object on the Unity side.
 */
public class NMGUnityPlayer {

    private static final String TAG = "NMGUnityPlayer";
    public static final String GAME_OBJECT = "NMGGameObject";
    public static final String METHOD = "OnNativeCallback";

    public static void sendMessage(NMGMessage message) {
        Log.d(TAG, "sendMessage : " + message);
        UnityPlayer.UnitySendMessage(GAME_OBJECT, METHOD, message.toString());
    }
}
