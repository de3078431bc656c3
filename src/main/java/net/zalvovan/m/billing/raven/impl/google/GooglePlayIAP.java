/*
 * Implements the IIAP store interface on top of one shared BillingManager, and also serves as an
 * Activity with an empty layout that hosts a single store purchase or subscription replacement.
 * Public methods check their input, then check subscription ownership twice: first against the
 * status list cached by getSubscriptionStatus, then against market subscriptions verified by the
 * server. Only after both checks pass do they launch this activity, passing the item JSON in
 * intent extras. onCreate passes the request to BillingManager, and outcomes of the public calls
 * are reported through the static IAP methods. Launches run one at a time through a static flag
 * and queue: each onDestroy starts the next queued launch or clears the flag.
 */
package net.zalvovan.m.billing.raven.impl.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.RelativeLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.impl.google.googleplay.BillingManager;
import net.zalvovan.m.billing.raven.impl.google.googleplay.PurchaseImpl;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.model.ItemInformation;
import net.zalvovan.m.billing.raven.network.Network;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionStatusCallback;
import net.zalvovan.m.billing.raven.network.callback.OnSubscriptionVerifyCallback;
import net.zalvovan.m.billing.raven.refer.ConsumeData;
import net.zalvovan.m.billing.raven.refer.IAP;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GooglePlayIAP extends Activity implements IIAP {
    /**
     * Used both as the log tag and as the storeType value that marks subscriptions bought in this
     * store. purchase and replaceSubscriptions compare each entry's storeType with it to choose
     * between own-store and other-store error codes.
     */
    public final static String TAG = "googleplay";

    /**
     * Static, so every instance shares one manager that outlives each short-lived request
     * activity.
     */
    private static BillingManager mBillingManager;
    /**
     * Creates the manager lazily from the application context. If that context is not available
     * yet, it returns null and tries again on the next call, so most callers test the result
     * before using it.
     */
    private BillingManager getBillingManager() {
        if (mBillingManager == null) {
            Context context = ActivityManager.getInstance().getApplicationContext();
            if (context != null) {
                Log.d(TAG, "BillingManager is created");
                mBillingManager = new BillingManager(context);
            }
        }
        return mBillingManager;
    }

    /**
     * Intent extra keys and the two request types that onCreate reads. Any non-empty requestType
     * other than PURCHASE is handled as a subscription replacement.
     */
    public final static String REQUEST_TYPE = "requestType";
    public final static String PURCHASE = "purchase";
    public final static String REPLACE_SUBSCRIPTIONS = "replaceSubscriptions";
    public final static String ITEM_INFO = "itemInfo";
    /**
     * Set to true on each onCreate path. onDestroy builds a cancel result only while it is still
     * false, and then resets it.
     */
    private boolean isIgnore = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d(TAG, "GooglePlayIAP onCreate");
        // The view is empty; the activity exists only to host the billing flow and finishes when
        // the manager's listener fires.
        setContentView(new RelativeLayout(this));

        Bundle extras = getIntent().getExtras();
        // Without extras or a request type there is nothing to run, so the activity closes at once
        // and reports no result.
        if (extras == null) {
            isIgnore = true;
            finish();
            return;
        }

        String requestType = extras.getString(REQUEST_TYPE);
        String itemInfo = extras.getString(ITEM_INFO);

        if (TextUtils.isEmpty(requestType)) {
            isIgnore = true;
            finish();
            return;
        }

        if (requestType.equals(PURCHASE)) {
            isIgnore = true;
            // A purchase launch with no item JSON is answered with PARAMETER_INVALIDATE and a null
            // purchase.
            if ( TextUtils.isEmpty(itemInfo) ) {
                IAP.onPurchase(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
                finish();
                return;
            }

            // getBillingManager() makes the manager again when the process was restarted and this
            // activity recreated from its saved intent.
            getBillingManager().purchase(this, itemInfo, new BillingManager.PurchaseListener() {
                @Override
                public void onPurchase(IAPResult result, PurchaseImpl purchase) {
                    // Reports the store result through IAP and finishes the activity. Finishing
                    // leads to onDestroy, which starts the next queued launch.
                    IAP.onPurchase(result, purchase);
                    finish();
                }
            });
        } else {
            isIgnore = true;
            // Rejects empty input and the bare object text that new JSONObject().toString()
            // produces.
            if ( TextUtils.isEmpty(itemInfo) || itemInfo.equals(new JSONObject().toString()) ) {
                IAP.onReplaceSubscriptions(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
                finish();
                return;
            }

            getBillingManager().replaceSubscriptions(this, itemInfo, new BillingManager.ReplaceSubscriptionsListener() {
                @Override
                public void onReplaceSubscriptions(IAPResult result, PurchaseImpl purchase) {
                    // Same as the purchase branch: report through IAP, then finish so onDestroy
                    // can release the queue.
                    IAP.onReplaceSubscriptions(result, purchase);
                    finish();
                }
            });
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "GooglePlayIAP onDestory");
        Bundle extras = this.getIntent().getExtras();
        IAPResult cancelResult = new IAPResult(IAPResult.IAPResponse.PURCHASE_CANCELD.getResponse());
        // Runs only while isIgnore is false. It rebuilds a purchase from the manager's stored
        // purchase JSON, where a missing transactionId reads as 0, and reports it as cancelled
        // through the callback that matches the request type.
        if (!isIgnore) {
            String requestType = extras.getString(REQUEST_TYPE);
            if (!TextUtils.isEmpty(requestType)) {
                PurchaseImpl purchase = null;
                String purchaseResult = getBillingManager().getPurchaseInfo();
                try {
                    JSONObject jsonPurchase = new JSONObject(purchaseResult);
                    purchase = new PurchaseImpl(jsonPurchase.optLong("transactionId"),
                            jsonPurchase.optString("productId"));
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // Runs in the finally block, so the cancel result is sent even when the stored
                    // JSON cannot be parsed; in that case the purchase is null.
                    if (requestType.equals(PURCHASE)) {
                        IAP.onPurchase(cancelResult, purchase);
                    } else {
                        IAP.onReplaceSubscriptions(cancelResult, purchase);
                    }
                }
            }
        }

        isIgnore = false;
        // Clears the manager's per-request purchase state before any queued launch starts.
        getBillingManager().resetPurchase();

        // Takes exactly one waiting launch and runs it now. The flag stays set, because the
        // activity that launch opens will release the queue in its own onDestroy. With nothing
        // queued, the flag is cleared so the next request launches at once.
        if ( blockingQueue.size() > 0 ) {
            try {
                blockingQueue.take().run();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        } else {
            isOnProceess = false;
        }
    }

    @Override
    public void createIAP() {
        // Only forces lazy creation of the shared manager.
        getBillingManager();
    }

    /**
     * 조회하지 않은 결제 항목을 구매완료 및 미소모 항목을 받아온다.
     * @param context 안드로이드 런타임 환경을 사용하기 위해 사용한다.
     * @param listener 콜백 함수를 통해 결과를 처리할 때 사용한다.
     */
    @Override
    public void getRemainTransactions(final Context context, final OnGetRemainTransactionsListener listener) {
        // The market query result is used only to detect a market error. The transactions that get
        // reported come from local storage through DataManager.
        if (getBillingManager() != null) {
            mBillingManager.getRemainTransactions(new BillingManager.QueryPurchasesFinishedListener() {
                @Override
                public void onQueryPurchasesFinished(IAPResult result, List<Purchase> purchaseList) {
                    IAPResult newResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                    List<Purchase> remainPurchaseList = DataManager.loadTransactions(context);
                    // A non-empty local list is reported as RESPONSE_OK even when the market query
                    // failed. A market failure is passed on, with a null list, only when the local
                    // list is null or empty and the result is MARKET_ERROR.
                    if (remainPurchaseList != null && remainPurchaseList.size() > 0) {
                        IAP.onGetRemainTransactions(newResult, remainPurchaseList);
                    } else if (result.getResponse() == IAPResult.IAPResponse.MARKET_ERROR.getResponse()) {
                        IAP.onGetRemainTransactions(result, null);
                    } else {
                        // Otherwise OK is reported with whatever local list was loaded, which may
                        // be null or empty.
                        IAP.onGetRemainTransactions(newResult, remainPurchaseList);
                    }
                }
            });
        } else {
            IAP.onGetRemainTransactions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
        }
    }

    /**
     * ItemInformation을 이용해 구매창을 호출한다.
     * @param activity 액티비티에서 결제창을 호출 할 때 사용한다.
     * @param itemInfo 구매할 상품에 대한 내용을 json형식으로 작성한다.
     * @param transactionId 구매 거래 id.
     * @param listener 콜백 함수를 통해 결과를 처리할 때 사용한다.
     */
    @Override
    public void purchase(final Activity activity, final String itemInfo, final long transactionId, OnPurchaseListener listener) {
        Log.d(TAG, "GooglePlayIAP.purchase is called");

        // Checks run in this order: activity, itemInfo, transactionId. Each failure reports
        // PARAMETER_INVALIDATE with a detail suffix and a null purchase.
        if (activity == null) {
            IAP.onPurchase(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - activity is null."), null);
            return;
        }

        if (TextUtils.isEmpty(itemInfo)) {
            IAP.onPurchase(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - itemInfo is empty."), null);
            return;
        }

        // Zero is treated as a missing transaction id; negative values pass this check.
        if (transactionId == 0) {
            IAP.onPurchase(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(),
                    IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - transactionId is empty(0)."), null);
            return;
        }

        ItemInformation info;
        try {
            info = new ItemInformation(itemInfo);
        } catch (JSONException e) {
            e.printStackTrace();
            IAP.onPurchase(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), null);
            return;
        }

        // Built before any ownership check, so every later error report carries the transaction id
        // and product it concerns.
        final PurchaseImpl purchase = new PurchaseImpl(transactionId, info.getProductId());

        // Only kind type "P" gets the ownership checks. Any other kind goes straight to the queued
        // launch at the end.
        if ( info.getKindType().equals("P") ) {
            // Reads the status list that getSubscriptionStatus saved for the current player. If
            // that call never succeeded, or its last run failed, the list is null and the purchase
            // is refused.
            List<JSONObject> subscriptionStatusJsonList = DataManager.loadSubscriptionStatus(activity.getApplicationContext(), SessionImpl.getInstance().getPlayerID());

            if (subscriptionStatusJsonList == null) {
                IAP.onPurchase(new IAPResult(-8610120, "subscriptionStatusList is null. Please call getSubscriptionStatus."), purchase);
                return;
            } else {
                for (JSONObject subscriptionStatusJson : subscriptionStatusJsonList) {
                    // An entry counts as owned when it has no subscriptionState or its state is
                    // lapse or active; other states are skipped. Example: an entry with the same
                    // itemId, storeType "googleplay" and state "active" yields -8610101, while the
                    // same entry with another storeType yields -8610103.
                    if (!subscriptionStatusJson.has("subscriptionState") ||
                            subscriptionStatusJson.optString("subscriptionState").equals("lapse") ||
                                    subscriptionStatusJson.optString("subscriptionState").equals("active")) {
                        try {
                            // The itemId test comes before the groupId test. An exact item match
                            // therefore reports the item-owned code even when the group also
                            // matches.
                            if (subscriptionStatusJson.getString("itemId").equals(info.getItemId())) {
                                if (subscriptionStatusJson.optString("storeType").equals(TAG)) {
                                    IAP.onPurchase(new IAPResult(-8610101, "This product is owned."), purchase);
                                } else {
                                    IAP.onPurchase(new IAPResult(-8610103, "This product is owned. (Another store)"), purchase);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            // A missing itemId only logs a warning and falls through to the group
                            // check for the same entry.
                            Log.w(TAG, e.getMessage() + " (subscriptionStatus doesn't have itemId)");
                        }

                        try {
                            if (subscriptionStatusJson.getString("groupId").equals(info.getGroupId())) {
                                if (subscriptionStatusJson.optString("storeType").equals(TAG)) {
                                    IAP.onPurchase(new IAPResult(-8610105, "One of the group's products is already owned."), purchase);
                                } else {
                                    IAP.onPurchase(new IAPResult(-8610107, "One of the group's products is already owned. (Another store)"), purchase);
                                }
                                return;
                            }
                        } catch (JSONException e) {
                            Log.w(TAG, e.getMessage() + " (subscriptionStatus doesn't have groupId)");
                        }
                    }
                }

                // The cache holds only what the server last reported. This second check asks the
                // market for every subscription token on the device, verifies the tokens on the
                // server, and catches subscriptions owned under another player id. The 21 selects
                // the error-code block for JSON failures in subscriptionVerify, which gives
                // -8621004.
                restoreSubscriptions(21, new OnRestoreSubscriptionsListener() {
                    @Override
                    public void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> allowReplaceSubscriptionList) {
                        ItemInformation info;
                        try {
                            info = new ItemInformation(itemInfo);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            IAP.onPurchase(new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), purchase);
                            return;
                        }

                        // A failed restore is reported with its response and detail code kept and
                        // " (restoreSubscriptions)" appended to its message.
                        if (result.isSuccess()) {
                            if (allowReplaceSubscriptionList != null && allowReplaceSubscriptionList.size() > 0) {
                                for (Map<String, Object> subscriptionMap : allowReplaceSubscriptionList) {
                                    String subscriptionState = (String) subscriptionMap.get("subscriptionState");
                                    // Only verified entries in lapse or active state can block the
                                    // purchase; a null or other state is ignored. A productId
                                    // match is checked before a groupId match.
                                    if (!TextUtils.isEmpty(subscriptionState) && (subscriptionState.equals("lapse") || subscriptionState.equals("active"))) {
                                        if (subscriptionMap.containsKey("productId") && subscriptionMap.get("productId").equals(info.getProductId())) {
                                            IAP.onPurchase(new IAPResult(-8610102, "This product is owned. (Another PID)"), purchase);
                                            return;
                                        }

                                        if (subscriptionMap.containsKey("groupId") && subscriptionMap.get("groupId").equals(info.getGroupId())) {
                                            IAP.onPurchase(new IAPResult(-8610106, "One of the group's products is already owned. (Another PID)"), purchase);
                                            return;
                                        }
                                    }
                                }
                            }

                            // Every check passed, so the purchase moves on to the queued launch.
                            purchase(activity, itemInfo);
                        } else {
                            IAPResult errorResult = new IAPResult(result.getResponse(), result.getDetailCode(), result.getMessage() + " (restoreSubscriptions)");
                            IAP.onPurchase(errorResult, purchase);
                        }
                    }
                });
            }
        } else {
            // Kinds other than "P" skip both ownership checks.
            purchase(activity, itemInfo);
        }
    }

    /**
     * Static because each request runs in a new activity instance. The queue holds launches that
     * arrived while a billing activity was already open, and isOnProceess records that one is
     * open.
     */
    private static BlockingQueue<Runnable> blockingQueue = new LinkedBlockingQueue<>();
    private static boolean isOnProceess = false;
    /**
     * Wraps the launch of this activity as a PURCHASE request in a task. If no request is in
     * progress, it sets the flag and starts the task now. Otherwise it queues the task, and the
     * open activity's onDestroy runs it. Example: two purchase calls in a row launch the first at
     * once and the second only after the first activity is destroyed.
     */
    private void purchase(final Activity activity, final String itemInfo) {
        if (getBillingManager() != null) {
            Runnable task = new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(activity, GooglePlayIAP.class);
                    intent.putExtra(ITEM_INFO, itemInfo);
                    intent.putExtra(REQUEST_TYPE, PURCHASE);
                    activity.startActivity(intent);
                }
            };

            if (isOnProceess) {
                try {
                    // put on this LinkedBlockingQueue, created without a capacity, does not wait
                    // for space; an interrupt is only logged.
                    blockingQueue.put(task);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            } else {
                isOnProceess = true;
                task.run();
            }
        } else {
            IAP.onPurchase(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), null);
        }
    }

    /**
     * Consume result codes for which a consumed subscription purchase is recorded as excluded. The
     * set is shared by the process and filled lazily, either from the session setting of the same
     * name or from built-in defaults.
     */
    private static Set<Integer> excludeSubscriptionResult = new HashSet<>();
    /**
     * 소모 항목을 받아 소모한다.
     * @param context 안드로이드 런타임 환경을 사용하기 위해 사용한다.
     * @param consumeData consume이 필요한 거래 id목록을 넣는다.
     * @param listener 콜백 함수를 통해 결과를 처리할 때 사용한다.
     */
    @Override
    public void consumeItems(Context context, ConsumeData consumeData, OnConsumeItemsListener listener) {
        // Removes the listed transactions from local storage first and gets back the ones actually
        // removed. Only those can be marked as excluded.
        List<Purchase> removePurchaseList = DataManager.removeTransactions(context, consumeData.getConsumeData());
        // The exclusion step runs only when something was removed and the overall consume result
        // is 0. Otherwise the method goes straight to the OK report.
        if (removePurchaseList != null && removePurchaseList.size() > 0 && consumeData.getResult() == 0) {
            Map<String, Purchase> excludeSubscriptions = new HashMap<>();
            List<ConsumeData.Result> resultList = consumeData.getResults();
            // Tested by size, so a setting that yields no valid numbers leaves the set empty and
            // is parsed again on the next call.
            if (excludeSubscriptionResult.size() == 0) {
                if (TextUtils.isEmpty(SessionImpl.getInstance().getUrl("excludeSubscriptionResult"))) {
                    excludeSubscriptionResult.add(0);
                    excludeSubscriptionResult.add(4);
                    excludeSubscriptionResult.add(8);
                    excludeSubscriptionResult.add(10);
                    excludeSubscriptionResult.add(102);
                } else {
                    // Each token is trimmed, so "0, 4" gives 0 and 4; a token that is no number is
                    // skipped.
                    String result = SessionImpl.getInstance().getUrl("excludeSubscriptionResult").trim();
                    StringTokenizer stringTokenizer = new StringTokenizer(result, ",");
                    while (stringTokenizer.hasMoreTokens()) {
                        try {
                            excludeSubscriptionResult.add(Integer.parseInt(stringTokenizer.nextToken().trim()));
                        } catch (NumberFormatException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }

            // Keys are transaction ids as strings, matching Long.toString of each purchase id
            // below. A repeated id keeps the later result.
            Map<String, Integer> resultMap = new HashMap<>();
            for (ConsumeData.Result each : resultList) {
                resultMap.put(each.transactionId, each.result);
            }
            // A purchase is excluded when it is a subscription, its transaction's result code is
            // in the set, and it has a token. A transaction missing from the results looks up
            // null, which HashSet.contains reports as absent. The type comes from the manager's
            // SkuDetails when they exist, otherwise from the purchase's own item type. Example:
            // transaction 1001, a "subs" purchase with a token and result 4 under the defaults, is
            // excluded.
            for (Purchase purchase : removePurchaseList) {
                SkuDetails skuDetails = mBillingManager.getSkuDetails(purchase.getProductId());
                if (skuDetails != null) {
                    if (skuDetails.getType().equals("subs") && excludeSubscriptionResult.contains(resultMap.get(Long.toString(purchase.getTransactionId())))
                            && !TextUtils.isEmpty(purchase.getToken())) {
                        excludeSubscriptions.put(purchase.getToken(), purchase);
                        Log.v(TAG, "exclude - skulist : " + purchase.toJSONString());
                    }
                } else {
                    if (purchase.getItemType().equals("subs") && excludeSubscriptionResult.contains(resultMap.get(Long.toString(purchase.getTransactionId())))
                            && !TextUtils.isEmpty(purchase.getToken())) {
                        excludeSubscriptions.put(purchase.getToken(), purchase);
                        Log.v(TAG, "exclude - setting : " + purchase.toJSONString());
                    }
                }
            }
            // Saved per player and keyed by purchase token, so a token seen twice keeps only the
            // last purchase. An empty map is saved as well.
            DataManager.saveExcludeSubscriptions(context, SessionImpl.getInstance()
                    .getPlayerID(), excludeSubscriptions);
        }

        // Reported as OK in every case, together with the removed list, which may be null or
        // empty.
        IAP.onConsumeItems(new IAPResult(IAPResult.IAPResponse.RESPONSE_OK), removePurchaseList, consumeData);
    }

    @Override
    public void replaceSubscriptions(final Activity activity, final String itemInfo,
                                     long transactionId, final OnReplaceSubscriptionsListener listener) {
        ItemInformation info;
        try {
            info = new ItemInformation(itemInfo);
        } catch (JSONException e) {
            // Uses -8623004, the same code subscriptionVerify gives JSON failures for api number
            // 23.
            IAPResult result = new IAPResult(-8623004, e.getMessage() + " (purchaseInfo to itemInfo)");
            IAP.onReplaceSubscriptions(result, null);
            return;
        }

        final PurchaseImpl purchase = new PurchaseImpl(transactionId, info.getProductId());

        // Like purchase, this relies on the status cached by getSubscriptionStatus. Null means it
        // was never loaded or the last load failed; an empty list means nothing is owned.
        List<JSONObject> subscriptionStatusJsonList = DataManager.loadSubscriptionStatus(activity.getApplicationContext(), SessionImpl.getInstance().getPlayerID());
        if (subscriptionStatusJsonList == null) {
            IAPResult result = new IAPResult(-8623120, "subscriptionStatusList is null. Please call getSubscriptionStatus.");
            IAP.onReplaceSubscriptions(result, purchase);
            return;
        } else if (subscriptionStatusJsonList.size() == 0) {
            Log.d(TAG, "subscriptionStatusJsonList.size() == 0");
            IAPResult result = new IAPResult(-8623126, "Any product of the group is not owned.");
            IAP.onReplaceSubscriptions(result, purchase);
            return;
        }

        JSONObject oldSubscriptionJson = null;
        // Scans the cached entries in order for the subscription to replace. An entry with the
        // same itemId ends the call if it is still owned (no state, active or lapse) and is
        // skipped otherwise. The first entry of the same group decides alone. Example: new item B
        // and a cached entry for item A in the same group, with storeType "googleplay" and state
        // active, makes A the old subscription.
        for (JSONObject subscriptionJson : subscriptionStatusJsonList) {
            if (subscriptionJson.optString("itemId", "").equals(info.getItemId())) {
                if (!subscriptionJson.has("subscriptionState") ||
                        (subscriptionJson.optString("subscriptionState").equals("active") ||
                                subscriptionJson.optString("subscriptionState").equals("lapse"))) {
                    if (subscriptionJson.optString("storeType", "").equals(TAG))
                        IAP.onReplaceSubscriptions(new IAPResult(-8623128, "This product is owned."), purchase);
                    else
                        IAP.onReplaceSubscriptions(new IAPResult(-8623130, "This product is owned. (Another store)"), purchase);
                    return;
                }
                continue;
            }
            if (subscriptionJson.optString("groupId", "").equals(info.getGroupId())) {
                if (!subscriptionJson.optString("storeType", "").equals(TAG)) {
                    IAP.onReplaceSubscriptions(new IAPResult(-8623131, "Can't upgrade/downgrade in this market."), purchase);
                    return;
                }
                // Unlike the itemId check above, a missing subscriptionState here does not count
                // as owned.
                if (subscriptionJson.has("subscriptionState") &&
                        (subscriptionJson.optString("subscriptionState").equals("active") ||
                                subscriptionJson.optString("subscriptionState").equals("lapse"))) {
                    oldSubscriptionJson = subscriptionJson;
                    break;
                } else {
                    Log.d(TAG, "oldSku is expired");
                    IAPResult errorResult = new IAPResult(-8623126, "Any product of the group is not owned.");
                    IAP.onReplaceSubscriptions(errorResult, purchase);
                    return;
                }
            }
        }

        // No usable entry in the new item's group was found.
        if (oldSubscriptionJson == null) {
            Log.d(TAG, "oldSubscription is null");
            IAPResult invalidateResult = new IAPResult(-8623126, "Any product of the group is not owned.");
            IAP.onReplaceSubscriptions(invalidateResult, purchase);
            return;
        }

        // The request is logged with the transaction id and the old and new product ids before
        // verification starts.
        LogManager.sendReplaceSubscriptionsRequestLog(ActivityManager.getInstance().getApplicationContext(),
                Long.toString(transactionId), oldSubscriptionJson.optString("productId"),
                info.getProductId());
        // Only these two product ids go to verification. The three-argument restoreSubscriptions
        // drops market purchases of any other product.
        List<String> productIdList = new ArrayList<>();
        productIdList.add(info.getProductId());
        productIdList.add(oldSubscriptionJson.optString("productId"));

        final JSONObject finalOldSubscriptionJson = oldSubscriptionJson;
        restoreSubscriptions(23, productIdList, new OnRestoreSubscriptionsListener() {
            @Override
            public void onRestoreSubscriptions(IAPResult result, List<Map<String, Object>> allowSubscriptionsList) {
                if (result.isSuccess()) {
                    // Nothing verified means neither product is held on this market account.
                    if (allowSubscriptionsList == null || allowSubscriptionsList.size() == 0) {
                        Log.d(TAG, "Subscription verify result is empty.");
                        IAP.onReplaceSubscriptions(new IAPResult(-8623132, "Can't upgrade/downgrade on this market account."), purchase);
                        return;
                    }

                    String oldPurchaseToken = finalOldSubscriptionJson.optString("originalPurchaseToken");
                    String currentUserPlayerId = SessionImpl.getInstance().getPlayerID();
                    boolean canReplace = false;
                    // Verified entries need both playerId and subscriptionState, or they are
                    // ignored. For the current player, only the entry with the old productId
                    // counts. It must be active or lapse and carry the cached
                    // originalPurchaseToken, or the call ends with -8623132. Another player's
                    // entry in the same group that is active or lapse ends the call with -8623127.
                    // The current player's entries for other products are passed over.
                    for (Map<String, Object> subscription : allowSubscriptionsList) {
                        String playerId = null;
                        if (subscription.containsKey("playerId")) playerId = (String) subscription.get("playerId");
                        String subscriptionState = null;
                        if (subscription.containsKey("subscriptionState")) subscriptionState = (String) subscription.get("subscriptionState");

                        if (!TextUtils.isEmpty(playerId) && !TextUtils.isEmpty(subscriptionState)) {
                            String productId = null;
                            if (subscription.containsKey("productId")) productId = (String) subscription.get("productId");
                            String originalPurchaseToken = null;
                            if (subscription.containsKey("originalPurchaseToken")) originalPurchaseToken = (String) subscription.get("originalPurchaseToken");
                            String groupId = null;
                            if (subscription.containsKey("groupId")) groupId = (String) subscription.get("groupId");

                            if (playerId.equals(currentUserPlayerId)) {
                                if (!TextUtils.isEmpty(productId) && productId.equals(finalOldSubscriptionJson.optString("productId"))) {
                                    if (subscriptionState.equals("active") || subscriptionState.equals("lapse")) {
                                        if (!TextUtils.isEmpty(originalPurchaseToken) && originalPurchaseToken.equals(oldPurchaseToken)) {
                                            canReplace = true;
                                            break;
                                        } else {
                                            Log.d(TAG, "The owner of oldSubscription isn't now playerId.");
                                            IAP.onReplaceSubscriptions(new IAPResult(-8623132, "Can't upgrade/downgrade on this market account."), purchase);
                                            return;
                                        }
                                    } else {
                                        Log.d(TAG, "oldSubscription");
                                        IAP.onReplaceSubscriptions(new IAPResult(-8623132, "Can't upgrade/downgrade on this market account."), purchase);
                                        return;
                                    }
                                }
                            } else if (!TextUtils.isEmpty(groupId) && groupId.equals(info.getGroupId()) &&
                                    (subscriptionState.equals("active") || subscriptionState.equals("lapse"))) {
                                IAP.onReplaceSubscriptions(new IAPResult(-8623127, "One of the group\u2019s products is already owned. (Another PID)"), purchase);
                                return;
                            }
                        }
                    }
                    // Reached when the current player had no entry for the old product.
                    if (!canReplace) {
                        Log.d(TAG, "canReplace is false.");
                        IAP.onReplaceSubscriptions(new IAPResult(-8623132, "Can't upgrade/downgrade on this market account."), purchase);
                        return;
                    }

                    // Without a manager nothing is queued or launched.
                    if (GooglePlayIAP.this.getBillingManager() == null) {
                        IAP.onReplaceSubscriptions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), purchase);
                        return;
                    }

                    // Uses the same queueing as the private purchase. It launches this activity as
                    // a REPLACE_SUBSCRIPTIONS request, with the item JSON extended by oldSku and
                    // prorationMode.
                    Runnable task = new Runnable() {
                        @Override
                        public void run() {
                            JSONObject json = new JSONObject();
                            try {
                                json = new JSONObject(itemInfo);
                                json.put("oldSku", finalOldSubscriptionJson.getString("productId"));

                                // A new item with a higher groupLevel than the owned one gets
                                // DEFERRED, any equal or lower level gets
                                // IMMEDIATE_AND_CHARGE_PRORATED_PRICE. If itemInfo
                                // cannot be parsed, json stays the empty object, so onCreate sees
                                // "{}" and rejects it with PARAMETER_INVALIDATE. If only oldSku or
                                // groupLevel fails, the intent carries a partly filled object.
                                if (finalOldSubscriptionJson.getInt("groupLevel") < info.getGroupLevel())
                                    json.put("prorationMode", BillingClient.ProrationMode.DEFERRED);    // 업그레이드
                                else
                                    json.put("prorationMode", BillingClient.ProrationMode.IMMEDIATE_AND_CHARGE_PRORATED_PRICE);    // 다운그레이드
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            Intent intent = new Intent(activity, GooglePlayIAP.class);
                            intent.putExtra(ITEM_INFO, json.toString());
                            intent.putExtra(REQUEST_TYPE, REPLACE_SUBSCRIPTIONS);
                            activity.startActivity(intent);
                        }
                    };

                    if (isOnProceess) {
                        try {
                            blockingQueue.put(task);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    } else {
                        isOnProceess = true;
                        task.run();
                    }
                } else {
                    // A failed verification is reported with a null purchase, while the earlier
                    // failures of this method carry the purchase.
                    IAPResult errorResult = new IAPResult(result.getResponse(), result.getDetailCode(), result.getMessage() + " (restoreSubscriptions)");
                    IAP.onReplaceSubscriptions(errorResult, null);
                }
            }
        });
    }

    /**
     * Queries the market for the device's subscriptions and sends every purchase token to the
     * server. If the market response is not 0, the listener gets MARKET_ERROR with that response
     * as detail code. If there are no tokens, it gets OK and an empty list without any network
     * call.
     */
    private void restoreSubscriptions(final int apiNumber, final OnRestoreSubscriptionsListener listener) {
        if (getBillingManager() != null) {
            mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {

                @Override
                public void onQuerySubscriptionsFinished(int response, JSONArray purchaseList) {
                    if( response == 0 ) {
                        JSONArray params = new JSONArray();
                        // Each entry becomes an object holding only purchaseToken. Entries without
                        // a token are logged and left out.
                        for(int index = 0; index < purchaseList.length(); index++) {
                            try {
                                JSONObject purchase = purchaseList.getJSONObject(index);
                                params.put(new JSONObject().put("purchaseToken", purchase.getString("purchaseToken")));
                            } catch (JSONException e) {
                                Log.w(TAG, e.getMessage());
                            }
                        }
                        if(params.length() > 0) {
                            subscriptionVerify(apiNumber, params, listener);
                        } else {
                            IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                            listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                        }
                    } else {
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), response, mBillingManager.getErrorMessageFromGoogle(response));
                        listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                    }
                }
            });
        } else {
            listener.onRestoreSubscriptions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), new ArrayList<Map<String, Object>>());
        }
    }

    /**
     * Same flow as the overload above, except a purchase is sent only when its productId is in
     * productIds.
     */
    private void restoreSubscriptions(final int apiNumber, final List<String> productIds, final OnRestoreSubscriptionsListener listener) {
        if (getBillingManager() != null) {
            mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {

                @Override
                public void onQuerySubscriptionsFinished(int response, JSONArray purchaseList) {
                    if( response == 0 ) {
                        JSONArray params = new JSONArray();
                        for(int index = 0; index < purchaseList.length(); index++) {
                            try {
                                JSONObject purchase = purchaseList.getJSONObject(index);
                                if(productIds.contains(purchase.getString("productId"))) params.put(new JSONObject().put("purchaseToken", purchase.getString("purchaseToken")));
                            } catch (JSONException e) {
                                Log.w(TAG, e.getMessage());
                            }
                        }
                        if(params.length() > 0) {
                            subscriptionVerify(apiNumber, params, listener);
                        } else {
                            IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                            listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                        }
                    } else {
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), response, mBillingManager.getErrorMessageFromGoogle(response));
                        listener.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                    }
                }
            });
        } else {
            listener.onRestoreSubscriptions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), new ArrayList<Map<String, Object>>());
        }
    }

    /**
     * Posts the token objects to the verify endpoint and turns each returned subscription into a
     * map through checkSubscriptionStatus. Start and expiry dates are required there, and entries
     * that fail a check are dropped from the list.
     */
    private void subscriptionVerify(final int apiNumber, final JSONArray params, final OnRestoreSubscriptionsListener listener) {
        Network network = new Network();
        network.sendSubscriptionVerify(params, new OnSubscriptionVerifyCallback() {

            @Override
            public void onSubscriptionVerify(int result, String message, String responseString) {
                List<Map<String, Object>> allowSubscriptionsList = new ArrayList<>();
                if (result == 0) {
                    try {
                        JSONObject jsonObject = new JSONObject(responseString);
                        JSONArray resultArray = jsonObject.getJSONObject("resultData").getJSONArray("subscriptions");

                        if (resultArray == null) {
                            IAPResult networkResult = new IAPResult(IAPResult.IAPResponse.BILL_SERVER_ERROR.getResponse(), result, message);
                            listener.onRestoreSubscriptions(networkResult, allowSubscriptionsList);
                            return;
                        }

                        JSONObject jsonSubscription;
                        int size = resultArray.length();
                        for (int i = 0; i < size; i++) {
                            jsonSubscription = resultArray.getJSONObject(i);

                            // Always logs with 22 as the api number, whatever apiNumber the caller
                            // passed.
                            Map<String, Object> subscription = checkSubscriptionStatus(22, false, true, jsonSubscription);
                            if (subscription != null) {
                                allowSubscriptionsList.add(subscription);
                            }
                        }

                        IAPResult networkResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        listener.onRestoreSubscriptions(networkResult, allowSubscriptionsList);
                    } catch (JSONException e) {
                        // apiNumber selects the code block: 21 gives -8600000 - 21000 - 4 =
                        // -8621004, and 23 gives -8623004.
                        int errorCode = -8600000 - (apiNumber * 1000) - 4;
                        IAPResult networkResult = new IAPResult(errorCode, e.getMessage() + " (/googleplay/verify)");
                        listener.onRestoreSubscriptions(networkResult, new ArrayList<Map<String, Object>>());
                    }
                } else {
                    IAPResult networkResult = new IAPResult(result, message);
                    // A -999 result from the network layer maps to the same JSON code. Any other
                    // non-zero result is passed on with its message.
                    if (result == -999) {
                        int errorCode = -8600000 - (apiNumber * 1000) - 4;
                        networkResult = new IAPResult(errorCode, "JSON parsing exception (/googleplay/verify)");
                    }

                    listener.onRestoreSubscriptions(networkResult, allowSubscriptionsList);
                }
            }
        });
    }

    /**
     *	구독 복원을 위한 함수 호출
     *
     * @param listener 구독 복원 후 결과를 수신할 listener
     */
    @Override
    public void restoreSubscriptions(final OnRestoreSubscriptionsListener listener) {
        // Unlike the private overloads, this sends the market purchase objects as they are, not
        // token-only objects. It also tests the list for null and reports through
        // IAP.onRestoreSubscriptions.
        if (getBillingManager() != null) {
            mBillingManager.restoreSubscriptions(new BillingManager.QuerySubscriptionsFinishedListener() {
                @Override
                public void onQuerySubscriptionsFinished(int response, JSONArray purchaseList) {
                    if(response == 0) {
                        Network network = new Network();
                        if (purchaseList == null || purchaseList.length() <= 0) {
                            IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                            IAP.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                        } else {
                            network.sendSubscriptionVerify(purchaseList, new OnSubscriptionVerifyCallback() {
                                @Override
                                public void onSubscriptionVerify(int result, String message, String responseString) {
                                    List<Map<String, Object>> allowSubscriptionsList = new ArrayList<>();
                                    if (result == 0) {
                                        try {
                                            JSONObject json = new JSONObject(responseString);
                                            JSONObject resultData = json.getJSONObject("resultData");
                                            JSONArray jsonSubscriptions = resultData.getJSONArray("subscriptions");
                                            if(jsonSubscriptions == null) {
                                                IAPResult networkResult = new IAPResult(result, message);
                                                IAP.onRestoreSubscriptions(networkResult, allowSubscriptionsList);
                                                return;
                                            }
                                            JSONObject jsonSubscription;
                                            int size = jsonSubscriptions.length();
                                            for (int i = 0; i < size; i++) {
                                                jsonSubscription = jsonSubscriptions.getJSONObject(i);
                                                Map<String, Object> subscription = checkSubscriptionStatus(22, false, true, jsonSubscription);
                                                if (subscription != null) {
                                                    allowSubscriptionsList.add(subscription);
                                                }
                                            }
                                            IAPResult networkResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                                            IAP.onRestoreSubscriptions(networkResult, allowSubscriptionsList);
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                            // A parse failure here reports EXCEPTION_OCCURE rather
                                            // than a computed code.
                                            IAPResult networkResult = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
                                            IAP.onRestoreSubscriptions(networkResult, new ArrayList<Map<String, Object>>());
                                        }
                                    } else {
                                        IAPResult networkResult = new IAPResult(result, message);
                                        // -999 becomes -8622004, which fits the -8600000 - api *
                                        // 1000 - 4 pattern with api 22.
                                        if (result == -999)
                                            networkResult = new IAPResult(-8622004, "Json parsing fail");
                                        IAP.onRestoreSubscriptions(networkResult, new ArrayList<Map<String, Object>>());
                                    }
                                }
                            });
                        }
                    } else {
                        // The market response is kept as the detail code through setDetailCode.
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), mBillingManager.getErrorMessageFromGoogle(response));
                        result.setDetailCode(response);
                        IAP.onRestoreSubscriptions(result, new ArrayList<Map<String, Object>>());
                    }
                }
            });
        } else {
            IAP.onRestoreSubscriptions(new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), new ArrayList<Map<String, Object>>());
        }
    }

    @Override
    /**
     * 구독 상태 리스트를 조회합니다.
     *
     * @param listener 조회 후 결과를 수신할 listener
     */
    public void getSubscriptionStatus(final OnGetSubscriptionStatusListener listener) {
        // Asks the server for the subscription list, passing an empty argument, and caches the
        // outcome for the current player; purchase and replaceSubscriptions read that cache later.
        // Entries are checked with every identifying field required but no dates.
        Network network = new Network();
        network.sendSubscriptionStatus("", new OnSubscriptionStatusCallback() {
            @Override
            public void onSubscriptionStatus(int result, String message, String responseString) {
                try {
                    if (result == 0) {
                        JSONObject jsonObject = new JSONObject(responseString);
                        JSONObject resultData = jsonObject.getJSONObject("resultData");
                        JSONArray resultArray = resultData.getJSONArray("subscriptions");
                        List<Map<String, Object>> subscriptionsList = new ArrayList<>();
                        JSONObject jsonSubscription;
                        int size = resultArray.length();
                        for (int i = 0; i < size; i++) {
                            jsonSubscription = resultArray.getJSONObject(i);
                            Map<String, Object> subscription = checkSubscriptionStatus(21, true, false, jsonSubscription);
                            if (subscription != null) {
                                subscriptionsList.add(subscription);
                            }
                        }

                        // Saved before the callback fires, so a purchase started from inside
                        // onGetSubscriptionStatus already sees the new list.
                        DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(),
                                SessionImpl.getInstance().getPlayerID(), subscriptionsList);
                        IAPResult networkResult = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
                        IAP.onGetSubscriptionStatus(networkResult, subscriptionsList);
                    } else {
                        IAPResult networkResult = new IAPResult(result, message);
                        // -999 maps to -8621004, the api number 21 block.
                        if (result == -999)
                            networkResult = new IAPResult(-8621004, "Json parsing fail");
                        // Any failure stores null, so later purchase and replaceSubscriptions
                        // calls are refused with their null-list codes until a status call
                        // succeeds.
                        DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(),
                                SessionImpl.getInstance().getPlayerID(), null);
                        IAP.onGetSubscriptionStatus(networkResult, new ArrayList<Map<String, Object>>());
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    DataManager.saveSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(),
                            SessionImpl.getInstance().getPlayerID(), null);
                    IAP.onGetSubscriptionStatus(new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), new ArrayList<Map<String, Object>>());
                }
            }
        });

    }

    /**
     * Checks one server subscription JSON and copies all of its keys into a map, or returns null
     * at the first missing field. checkTransactionId requires the identifying fields, and
     * checkUseOnVerify requires non-zero startDate and expiresDate. Both modes require
     * subscriptionState and a boolean autoRenew. apiNumber only builds the logged code: 21 with a
     * missing groupId logs "-8621101".
     */
    private Map<String, Object> checkSubscriptionStatus(int apiNumber, boolean checkTransactionId, boolean checkUseOnVerify, JSONObject jsonSubscription) {
        if(checkTransactionId) {
            if (TextUtils.isEmpty(jsonSubscription.optString("groupId", ""))) {
                Log.e(TAG, "-86" + apiNumber + "101 : groupId is invalid.");
                return null;
            }
            // groupLevel only has to be present here; its type is not checked.
            // replaceSubscriptions later reads it with getInt.
            if (!jsonSubscription.has("groupLevel")) {
                Log.e(TAG, "groupLevel is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(jsonSubscription.optString("itemId", ""))) {
                Log.e(TAG, "-86" + apiNumber + "118 : itemId is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(jsonSubscription.optString("storeType", ""))) {
                Log.e(TAG, "-86" + apiNumber + "103 : storeType is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(jsonSubscription.optString("productId", ""))) {
                Log.e(TAG, "-86" + apiNumber + "102 : productId is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(jsonSubscription.optString("originalPurchaseToken", ""))) {
                Log.e(TAG, "-86" + apiNumber + "104 : originalPurchaseToken is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(jsonSubscription.optString("gameCode", ""))) {
                Log.e(TAG, "-86" + apiNumber + "120 : gameCode is invalid.");
                return null;
            }
            if (TextUtils.isEmpty(jsonSubscription.optString("playerId", ""))) {
                Log.e(TAG, "-86" + apiNumber + "108 : playerId is invalid.");
                return null;
            }
        }
        if(checkUseOnVerify) {
            // optLong falls back to 0 for a missing or unparseable value, so both count as
            // invalid.
            if (jsonSubscription.optLong("startDate", 0L) == 0) {
                Log.e(TAG, "-86" + apiNumber + "112 : startDate is invalid.");
                return null;
            }
            if (jsonSubscription.optLong("expiresDate", 0L) == 0) {
                Log.e(TAG, "-86" + apiNumber + "113 : expiresDate is invalid.");
                return null;
            }
        }

        if (TextUtils.isEmpty(jsonSubscription.optString("subscriptionState", ""))) {
            Log.e(TAG, "-86" + apiNumber + "111 : subscriptionState is invalid.");
            return null;
        }
        try {
            // getBoolean throws when autoRenew is missing or is neither a Boolean nor the text
            // true or false, so only such values pass.
            jsonSubscription.getBoolean("autoRenew");
        } catch (JSONException e) {
            Log.e(TAG, "-86" + apiNumber + "115 : autoRenew is invalid.");
            return null;
        }

        Map<String, Object> subscriptionMap = new HashMap<>();
        // Values are copied as org.json returns them, so nested objects stay JSONObject or
        // JSONArray inside the map.
        Iterator<?> keys = jsonSubscription.keys();
        String key;
        while(keys.hasNext() ) {
            try {
                key = (String)keys.next();
                subscriptionMap.put(key, jsonSubscription.get(key));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return subscriptionMap;
    }

    /**
     * 프로모션 구매에 대한 리스너를 등록한다.
     * |지원안함|
     * @param listener 프로모션 구매에 대한 내용을 GoogleIAP에게 전달할 리스너.
     * @return 등록에 성공하면 true, 실패하면 false를 반환한다.
     */
    @Override
    public boolean registerGooglePromoListener(OnIabBroadcastListener listener) {
        // Returns true exactly when the shared manager exists or can be created now.
        return getBillingManager() != null;
    }

    /**
     * 등록된 프로모션 리스너를 해제한다.
     * |지원안함|
     * @return 해제에 성공하면 true를 실패하면 false 반환.
     */
    @Override
    public boolean unregisterGooglePromoListener() {
        // Same test as registration: true exactly when the shared manager exists or can be
        // created.
        return getBillingManager() != null;
    }


    @Override
    public String getIapSdkVersion() {
        return "PlayBilling";
    }

    @Override
    public String getStoreType() {
        // Returns TAG, the same value the ownership checks compare against each entry's storeType.
        return TAG;
    }
}
