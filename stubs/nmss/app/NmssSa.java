/*
 * Stand-in for the NmssSa security and certification module (not served here). Its licence check
 * always refuses: no key passes it, so the module stays unlicensed and gives no certification
 * value and no integrity check.
 */
package nmss.app;

import android.app.Activity;
import android.util.Log;

public class NmssSa {

    private static final String TAG = "NmssSa";
    private static final NmssSa instance = new NmssSa();

    public interface DetectCallBack {
        void onDetectNotify(int code, String message);
    }

    public static NmssSa getInstObj() {
        return instance;
    }

    public void init(Activity activity, DetectCallBack callBack) {
        Log.d(TAG, "init : " + activity);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void GetPoint(float x, float y) {
    }

    public void run(String licenseKey) {
        Log.w(TAG, "run : licence refused");
    }

    public String getCertValue(String needToSignData) {
        throw new IllegalStateException("NmssSa is not licensed");
    }

    public void detectApkIntgError(boolean isRelease, boolean useIntegrityCheck) {
        Log.w(TAG, "detectApkIntgError : not licensed");
    }
}
