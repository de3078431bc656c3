package co.valmetro.weverse.account;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

public class Weverse {

    private final static String TAG = "Weverse";
    private final static String URL = "https://account.weverse.io/login/webview";
    private final static String URL_DEV = "https://account-stage.weversedev.io/login/webview";

    public final static String KEY_CODE = "code";
    public final static String KEY_USER_ID = "userID";
    public final static String KEY_ACCESS_TOKEN = "accessToken";
    public final static String KEY_REFRESH_TOKEN = "refreshToken";
    public final static int REQUEST_CODE = 1000001;
    public final static int RESULT_CODE_SUCCESS = 200;
    public final static int RESULT_CODE_CLOSED = -1;

    private static boolean isDevelopment = true;
    private static boolean isConnected = true;
    private static String clientID = "wemember";

    public static void setClientID(String clientID) {
        Weverse.clientID = clientID;
    }

    public static String getClientID() {
        return clientID;
    }

    public static void setIsDevelopment(boolean isDevelopment) {
        Weverse.isDevelopment = isDevelopment;
    }

    public static boolean isDevelopment() {
        return isDevelopment;
    }

    public static void setConnected(boolean connected) {
        Weverse.isConnected = connected;
    }

    public static boolean isConnected() {
        return isConnected;
    }

    public static String getURL() {
        // Builds the sign-in page address with the client ID inserted as given. With the defaults
        // this is URL_DEV followed by "?client_id=wemember".
        return String.format("%s?client_id=%s", isDevelopment() ? URL_DEV : URL, getClientID());
    }

    private static WeverseSignInListener listener;

    public static void signIn(Activity activity, WeverseSignInListener listener) {
        // Only one listener is held. A second signIn before the first result replaces it, and it
        // stays set after delivery.
        Weverse.listener = listener;
        Intent intent = new Intent(activity, WeverseLoginActivity.class);
        activity.startActivityForResult(intent, REQUEST_CODE);
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, String.format("onActivityResult : %d, %d", requestCode, resultCode));
        // Results for other request codes, or arriving before any signIn, are ignored.
        if (requestCode == REQUEST_CODE && listener != null) {
            // Without data the code is RESULT_CODE_CLOSED. With data but a
            // missing extra, getStringExtra yields null, so the listener may get null rather than
            // empty strings.
            int code = (data == null) ? RESULT_CODE_CLOSED : data.getIntExtra(KEY_CODE, RESULT_CODE_CLOSED);
            String userID = (data == null) ? "" : data.getStringExtra(KEY_USER_ID);
            String accessToken = (data == null) ? "" : data.getStringExtra(KEY_ACCESS_TOKEN);
            String refreshToken = (data == null) ? "" : data.getStringExtra(KEY_REFRESH_TOKEN);
            // Tokens are kept out of the log
            Log.d(TAG, String.format("onActivityResult > onSignIn : %d, %s", code, userID));
            listener.onSignIn(code, userID, accessToken, refreshToken);
        }
    }

    public interface WeverseSignInListener {
        void onSignIn(int code, String userId, String accessToken, String refreshToken);
    }
}
