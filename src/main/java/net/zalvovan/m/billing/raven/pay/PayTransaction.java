/*
 * Drives a purchase as a chain of asynchronous callbacks, each step starting only after the
 * previous one succeeds: post the transaction, buy through IAP, post the receipts for
 * verification, then consume what the server returns. A failed step ends the chain with one
 * OnPayCallback call carrying that step's response code. The remain flow starts at verification
 * and may stop before consuming.
 */
package net.zalvovan.m.billing.raven.pay;

import android.app.Activity;

import com.zalvovan.Log;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;
import net.zalvovan.m.billing.raven.refer.PurchaseData;
import net.zalvovan.m.billing.raven.refer.TransactionData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.List;

/**
 * The SDK's whole purchase with the billing server: a transaction from the server, the store's
 * purchase through IAP, the server's verification of the store's receipt, and the consumption the
 * server answers with. The remain flow verifies and consumes the purchases left over from earlier.
 */
public class PayTransaction {

    private static final String TAG = "PayTransaction";

    /**
     * Supplies the store type written into every verification body.
     */
    private final PayEnvironment environment;
    private final Network network = new Network();

    private PayTransaction(PayEnvironment environment) {
        this.environment = environment;
    }

    public static PayTransaction newInstance(PayEnvironment environment) {
        return new PayTransaction(environment);
    }

    public void startRemainFlow(Activity activity, TransactionData transactionData, final char flowType, final boolean consume, final OnPayCallback callback) {
        IAP.getRemainTransactions(new OnGetRemainTransactionsListener() {
            @Override
            public void onGetRemainTransactions(IAPResult result, List<Purchase> purchases) {
                // A failed query, or a successful one with no purchases, ends here with the IAP
                // result; an empty success therefore reports RESPONSE_OK with null data.
                if (!result.isSuccess() || purchases == null || purchases.isEmpty()) {
                    callback.onPay(result, result.getResponse(), null);
                    return;
                }
                verify(purchases, flowType, consume, callback);
            }
        });
    }

    public void startPayFlow(Activity activity, TransactionData transactionData, final OnPayCallback callback) {
        JSONObject body;
        try {
            body = new JSONObject(transactionData.toJSONString());
        } catch (JSONException e) {
            callback.onPay(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse(), null);
            return;
        }
        network.post("/transaction", body, new Network.OnResponse() {
            @Override
            public void onResponse(int result, String message, String responseString) {
                // Only a result-0 answer is parsed; otherwise PurchaseData gets null and reports
                // -9000, so the check below catches both transport and content failures.
                PurchaseData purchaseData = new PurchaseData(result == 0 ? responseString : null);
                if (purchaseData.getResult() != 0) {
                    int code = IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse();
                    // The detail code prefers the server's result: result -999 (unparseable body)
                    // gives detail -999, while result 0 with no resCode gives detail -9001; both
                    // report BILL_SERVER_ERROR 90107.
                    callback.onPay(new IAPResult(code, result != 0 ? result : purchaseData.getResult(), message), code, responseString);
                    return;
                }
                IAP.purchase(purchaseData, new OnPurchaseListener() {
                    @Override
                    public void onPurchase(IAPResult result, Purchase purchase) {
                        if (!result.isSuccess()) {
                            callback.onPay(result, result.getResponse(), null);
                            return;
                        }
                        // A fresh purchase is verified alone with flow type '0' and is always
                        // consumed.
                        verify(Collections.singletonList(purchase), '0', true, callback);
                    }
                });
            }
        });
    }

    /**
     * Each purchase goes in as a nested receipt object; a JSONException is only logged, so a
     * partial body is still posted.
     */
    private void verify(List<Purchase> purchases, char flowType, final boolean consume, final OnPayCallback callback) {
        JSONArray receipts = new JSONArray();
        JSONObject body = new JSONObject();
        try {
            for (Purchase purchase : purchases) {
                receipts.put(new JSONObject(purchase.toJSONString()));
            }
            body.put("storeType", environment.getStoreType());
            body.put("flowType", String.valueOf(flowType));
            body.put("purchases", receipts);
        } catch (JSONException e) {
            Log.e(TAG, "verify : " + e);
        }
        network.post("/googleplay/receipt", body, new Network.OnResponse() {
            @Override
            public void onResponse(int result, String message, final String responseString) {
                // As with PurchaseData, a non-zero server result gives ConsumeData null, which
                // reports -9000 and so ends as a verification error.
                final ConsumeData consumeData = new ConsumeData(result == 0 ? responseString : null);
                final int verifyError = IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse();
                if (consumeData.getResult() != 0) {
                    // For example, resultCode 0 with no consumes array gives detail -7 and an
                    // empty array gives -8; both report BILL_VERIFY_ERROR 90106.
                    callback.onPay(new IAPResult(verifyError, result != 0 ? result : consumeData.getResult(), message), verifyError, responseString);
                    return;
                }
                if (!consume) {
                    // Without consumption the flow succeeds as soon as the server has verified,
                    // passing its answer as data.
                    callback.onPay(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), IAPResult.IAPResponse.RESPONSE_OK.getResponse(), responseString);
                    return;
                }
                IAP.consumeItems(consumeData, new OnConsumeItemsListener() {
                    @Override
                    public void onConsumeItems(IAPResult result) {
                        // The consume outcome decides the final result, while data stays the
                        // verification answer.
                        callback.onPay(result, result.getResponse(), responseString);
                    }
                });
            }
        });
    }
}
