/*
 * Opens the anti-fraud page at the billing URL, with the player ID and each transaction field as
 * query parameters, and reports back through an OnFraudListener. The web view listener is the only
 * link between the page and the caller. It ignores the opened event and forwards the first later
 * event, mapping CLOSED to success and any other state to a billing server error carrying the
 * view's code and message.
 */
package net.zalvovan.m.billing.raven.pay.proxy;

import android.app.Activity;
import android.net.Uri;

import com.zalvovan.core.SessionImpl;
import com.zalvovan.uiview.OnWebViewEventListener;
import com.zalvovan.uiview.WebView;
import com.zalvovan.uiview.WebViewConfig;
import com.zalvovan.uiview.WebViewResult;
import com.zalvovan.uiview.WebViewState;
import com.zalvovan.uiview.contents.Contents;

import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;

/**
 * Shows the billing server's anti-fraud page in the SDK web view. The listener hears once: success
 * when the page is closed, a billing server error when it fails to load.
 */
public class FraudProxy {

    public static FraudProxy newInstance() {
        return new FraudProxy();
    }

    public void launchFraudView(Activity activity, TransactionData transactionData, final OnFraudListener listener) {
        Uri.Builder url = Uri.parse(SessionImpl.getInstance().getUrl("billingUrl") + "/antifraud").buildUpon()
                .appendQueryParameter("playerId", SessionImpl.getInstance().getPlayerID());
        try {
            // getString turns numbers and other values into text; any JSONException, including a
            // transaction string that is not JSON, stops adding fields, but the page still opens.
            JSONObject params = new JSONObject(transactionData.toJSONString());
            for (Iterator<String> keys = params.keys(); keys.hasNext(); ) {
                String key = keys.next();
                url.appendQueryParameter(key, params.getString(key));
            }
        } catch (JSONException ignored) { }
        WebView.contents(new Contents(url.build().toString()))
                .config(new WebViewConfig())
                .listener(new OnWebViewEventListener() {
                    // Keeps the listener to a single call: once it has been told, later events are
                    // dropped.
                    private boolean told = false;

                    @Override
                    public void onEvent(WebViewState state, WebViewResult result) {
                        if (told || state == WebViewState.OPENED) {
                            return;
                        }
                        told = true;
                        listener.onFraud(state == WebViewState.CLOSED
                                ? new IAPResult(IAPResult.IAPResponse.RESPONSE_OK)
                                : new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), result.getResultCode(), result.getMessage()));
                    }
                })
                .show();
    }
}
