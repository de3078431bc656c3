package co.valmetro.weverse.account.unity;

import android.app.Activity;

import androidx.annotation.Nullable;

import co.valmetro.weverse.account.Weverse;

import com.unity3d.player.UnityPlayer;

import org.json.JSONException;
import org.json.JSONObject;

public class WeverseUnity {

    public static void setClientID(String clientID) {
        Weverse.setClientID(clientID);
    }

    public static void setIsDevelopment(boolean isDevelopment) {
        Weverse.setIsDevelopment(isDevelopment);
    }

    public static void setConnected(boolean connected) {
        Weverse.setConnected(connected);
    }

    public static void signIn(final WeverseSignInListener listener) {
        // Sign-in starts from Unity's current activity. That activity's onActivityResult has to
        // pass results to Weverse.onActivityResult for the listener to fire.
        Activity activity = UnityPlayer.currentActivity;
        Weverse.signIn(activity, new Weverse.WeverseSignInListener() {
            @Override
            public void onSignIn(int code, @Nullable String userId, @Nullable String accessToken, @Nullable String refreshToken) {
                String result = getSignInResultString(code, userId, accessToken, refreshToken);
                listener.onSignIn(result);
            }
        });
    }

    private static String getSignInResultString(int code, @Nullable String userID, @Nullable String accessToken, @Nullable String refreshToken) {
        // JSONObject.put with a null value drops the key, so a null user ID or token is absent
        // from the result rather than written as "null".
        JSONObject json = new JSONObject();
        try {
            json.put(Weverse.KEY_CODE, code);
            json.put(Weverse.KEY_USER_ID, userID);
            json.put(Weverse.KEY_ACCESS_TOKEN, accessToken);
            json.put(Weverse.KEY_REFRESH_TOKEN, refreshToken);
        } catch (JSONException ignored) { }
        return json.toString();
    }

    public interface WeverseSignInListener {
        void onSignIn(String result);
    }
}
