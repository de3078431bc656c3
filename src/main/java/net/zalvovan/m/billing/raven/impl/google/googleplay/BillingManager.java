package net.zalvovan.m.billing.raven.impl.google.googleplay;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import androidx.annotation.Nullable;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.SessionImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.internal.DataManager;
import net.zalvovan.m.billing.raven.refer.IAPResult;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 구글 마켓 Billing 라이브러리 Helper Class
 */
public class BillingManager implements PurchasesUpdatedListener {
  private static final String TAG = "BillingManager";

  /**
   * Built in the constructor with this object as its purchases-updated listener, so the result of
   * every billing flow launched below comes back through onPurchasesUpdated.
   */
  private BillingClient mBillingClient = null;
  /**
   * Static, so details cached by one instance are visible to every BillingManager in the process;
   * keyed by product id, filled through addSkuDetails by skuList and purchase, and read for
   * currency and micros amounts whenever a purchase record is built.
   */
  private static Map<String, SkuDetails> mSkuMap = new HashMap<>();
  /**
   * Result of the most recent connection attempt: the setup response code, or SERVICE_DISCONNECTED
   * after a disconnect. Each request that finds the client not ready reports this value as its
   * detail code; it holds the int default until the first connection callback arrives.
   */
  private int mConnectErrorCode;

  /**
   * Caller of the pending purchase; set only after purchase has parsed kindType and passed the
   * subscription-support check, and cleared by resetPurchase or after a market error in
   * onPurchasesUpdated, but not after a successful answer.
   */
  private PurchaseListener purchaseListener = null;
  /**
   * Caller of the pending subscription replacement; set by replaceSubscriptions before it parses
   * its JSON and cleared by resetPurchase or after a market error in onPurchasesUpdated.
   */
  private ReplaceSubscriptionsListener replaceSubscriptionsListener = null;
  /**
   * Request JSON of whichever flow started last (productId, transactionId, kindType, and for
   * replacements oldSku and prorationMode), shared by both flows. The empty string means nothing
   * is pending; onPurchasesUpdated tests it for emptiness before answering purchaseListener.
   */
  private String purchaseInfo = "";

  /**
   * Starts connecting at once with no follow-up Runnable, so a request made shortly after
   * construction may find the client ready and skip its own connection attempt.
   */
  public BillingManager(Context context) {
    if (mBillingClient == null) {
      mBillingClient = BillingClient.newBuilder(context).setListener(this).build();
    }
    if (!mBillingClient.isReady()) {
      startServiceConnection(null);
    }
  }

  public void endConnection() {
    mBillingClient.endConnection();
  }

  /**
   * Returns the pending request JSON, or the empty string when no request is pending.
   */
  public String getPurchaseInfo() {
    return purchaseInfo;
  }

  /**
   * After this an OK update whose purchases carry order ids answers no listener and saves nothing,
   * while purchases without an orderId are still saved as promo purchases.
   */
  public void resetPurchase() {
    Log.d(TAG, "resetPurchase");
    purchaseListener = null;
    purchaseInfo = "";
    replaceSubscriptionsListener = null;
  }

  /**
   * SKULIST 응답
   */
  public interface SkuListener {
    /**
     * on getting SKULIST
     * @param responseCode response code
     * @param skuMap SKULIST map
     */
    void onSku(int responseCode, Map<String, SkuDetails> skuMap);
  }

  /**
   * 결제 요청 응답
   */
  public interface PurchaseListener {
    /**
     * on purchasing product
     * @param result purchase result
     * @param purchase purchase info
     */
    void onPurchase(IAPResult result, PurchaseImpl purchase);
  }

  /**
   * 결제 내역 응답
   */
  public interface QueryPurchasesFinishedListener {
    /**
     * on getting finished query result
     * @param result query result code
     * @param purchases query result
     */
    void onQueryPurchasesFinished(IAPResult result, List<net.zalvovan.m.billing.raven.Purchase> purchases);
  }

  /**
   * 현재 구독 상품의 리스트 응답
   */
  public interface QuerySubscriptionsFinishedListener {
    /**
     * on getting subscriptions response
     * @param responseCode response code
     * @param purchases query result
     */
    void onQuerySubscriptionsFinished(int responseCode, JSONArray purchases);
  }

  /**
   * 구독 상품 대체 응답
   */
  public interface ReplaceSubscriptionsListener {
    /**
     * on getting subscriptions response
     * @param result replace result
     * @param purchase replace result info
     */
    void onReplaceSubscriptions(IAPResult result, PurchaseImpl purchase);
  }

  /**
   * Callback that notifies when purchases are updated.
   * Purchases without an orderId are handled as promo purchases.
   */
  @Override
  public void onPurchasesUpdated(int responseCode, @Nullable List<Purchase> purchases) {
    Log.d(TAG, "onPurchasesUpdated : " + responseCode);
    // Three cases: OK with a non-empty list routes each purchase on its own; OK with a null or
    // empty list queries the owned purchases to recover the result; any other code is reported as
    // a market error to each pending listener.
    if (responseCode == BillingClient.BillingResponse.OK) {
      if (purchases != null && purchases.size() != 0) {
        Log.d(TAG, "purchases.size : " + purchases.size());
        for (Purchase purchase : purchases) {
          // An empty orderId marks a promo purchase; it is saved under a generated transaction id
          // and no listener hears about it.
          if (TextUtils.isEmpty(purchase.getOrderId())) {
            Log.d(TAG, "Google Promo - There is no orderId");
            saveExtraPurchase(purchase);
          } else {
            // Both checks run independently, so when both listeners are set each one is offered
            // the purchase; each response method compares the purchase SKU with the pending JSON
            // and saves a non-matching purchase as a promo purchase instead.
            if (replaceSubscriptionsListener != null && !TextUtils.isEmpty(purchaseInfo)) {
              responseReplaceSubs(responseCode, purchase);
            }
            if (purchaseListener != null && !TextUtils.isEmpty(purchaseInfo)) {
              responsePurchase(responseCode, purchase);
            }
          }
        }
      } else {
        // This local shadows the field, which is read below as this.purchaseInfo. Each loop
        // iteration overwrites it with the value returned for the purchase just examined, and the
        // checks further down treat null as "no result".
        PurchaseImpl purchaseInfo = null;
        // 복원
        Purchase.PurchasesResult purchasesResult_inapp = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
        // Both owned-purchase lists are fetched synchronously before either is examined;
        // subscriptions are only looked at if the in-app pass leaves the local null.
        Purchase.PurchasesResult purchasesResult_subs = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
        if (purchasesResult_inapp != null) {
          List<Purchase> purchases1 = purchasesResult_inapp.getPurchasesList();
          if (purchases1 != null && purchases1.size() > 0) {
            for (Purchase purchase1 : purchases1) {
              if (purchaseListener != null && !TextUtils.isEmpty(this.purchaseInfo)) {
                purchaseInfo = responsePurchase(responseCode, purchase1);
              }
            }
          }
        }
        // In this subscription pass the replace listener is offered every owned subscription
        // whenever it is set, and when a purchase listener is also pending its answer overwrites
        // the local for the same subscription.
        if (purchasesResult_subs != null && purchaseInfo == null) {
          List<Purchase> purchases2 = purchasesResult_subs.getPurchasesList();
          if (purchases2 != null && purchases2.size() > 0) {
            for (Purchase purchase2 : purchases2) {
              if (replaceSubscriptionsListener != null) {
                purchaseInfo = responseReplaceSubs(responseCode, purchase2);
              }
              if (purchaseListener != null && !TextUtils.isEmpty(this.purchaseInfo)) {
                purchaseInfo = responsePurchase(responseCode, purchase2);
              }
            }
          }
        }
        // Neither pass produced a result, so each pending listener receives a fixed error code
        // with a null purchase; neither listener nor the request JSON is cleared here.
        if (purchaseInfo == null) {
          if (purchaseListener != null) {
            IAPResult result = new IAPResult(-8610104, "PurchaseResult is null.");
            purchaseListener.onPurchase(result, null);
          }
          if (replaceSubscriptionsListener != null) {
            IAPResult result = new IAPResult(-8623104, "ReplaceResult is null.");
            replaceSubscriptionsListener.onReplaceSubscriptions(result, null);
          }
        }
      }
    } else {
      // Failure path: the pending request JSON is parsed to rebuild a minimal PurchaseImpl holding
      // only the transaction id and product id, so the caller can tell which request failed.
      Log.d(TAG, "purchases.size : null");
      try {
        // With nothing pending the field is the empty string, JSONObject rejects it, and the catch
        // below only prints the stack trace, so no listener is called.
        JSONObject object = new JSONObject(purchaseInfo);
        PurchaseImpl purchase = new PurchaseImpl(
            object.optLong("transactionId"),
            object.optString("productId")
        );
        if (purchaseListener != null) {
          Log.d(TAG, "purchase product - fail");
          // The Play code becomes the detail code beside MARKET_ERROR, with text from
          // getErrorMessageFromGoogle; for example a cancelled flow arrives as USER_CANCELED and
          // is reported with the text "User cancelled".
          IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), responseCode,
              getErrorMessageFromGoogle(responseCode));
          purchaseListener.onPurchase(result, purchase);
          // Clearing after the report means a later update will not answer this request again.
          purchaseListener = null;
          purchaseInfo = "";
        }
        // The purchase object was built before the block above emptied the request JSON, so the
        // replace listener still receives the rebuilt ids.
        if (replaceSubscriptionsListener != null) {
          Log.d(TAG, "replace subscriptions - fail");
          IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), responseCode,
              getErrorMessageFromGoogle(responseCode));
          replaceSubscriptionsListener.onReplaceSubscriptions(result, purchase);
          replaceSubscriptionsListener = null;
          purchaseInfo = "";
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  /**
   * 구매 프로세스 완료에 대한 응답
   * @param responseCode 응답 코드
   * @param purchase 응답 데이터
   * @return client 쪽에 응답할 구매 데이터(purchase)
   */
  private PurchaseImpl responsePurchase(int responseCode, Purchase purchase) {
    // Local that shadows the field; stays null unless the purchase SKU equals the pending
    // productId, which is the non-null result onPurchasesUpdated looks for.
    PurchaseImpl purchaseInfo = null;
    try {
      // The pending request supplies the transaction id and kindType; the Purchase supplies the
      // store data.
      JSONObject object = new JSONObject(this.purchaseInfo);
      // A purchase for another SKU, for example an owned "gem_500" while "gem_100" is pending, is
      // saved as a promo purchase and this method returns null.
      if (object.optString("productId").equals(purchase.getSku())) {
        Log.d(TAG, "purchase product");
        purchaseInfo = new PurchaseImpl(purchase);
        purchaseInfo.setTransactionId(object.optLong("transactionId"));
        // kindType "P" marks a subscription; a missing kindType falls back to "D" and is typed
        // INAPP.
        if (object.optString("kindType", "D").equals("P")) {
          purchaseInfo.setItemType(BillingClient.SkuType.SUBS);
        } else {
          purchaseInfo.setItemType(BillingClient.SkuType.INAPP);
        }
        // Price data comes only from the static cache; when no details query has returned this
        // SKU, the currency and amount stay unset.
        SkuDetails skuDetails = getSkuDetails(purchase.getSku());
        if (skuDetails != null) {
          purchaseInfo.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
          purchaseInfo.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
        }
        // The listener is answered before the record is saved or consumed, so the caller hears
        // success even if the save later finds a duplicate.
        IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        purchaseListener.onPurchase(result, purchaseInfo);
        // Non-subscriptions are consumed only when saveTransaction reports a new entry; a purchase
        // whose data is already stored is neither saved again nor consumed here. A missing
        // kindType reads as "" here and is treated as consumable.
        if (!object.optString("kindType").equals("P")) {
          if (saveTransaction(purchaseInfo)) {
            consume(purchase);
          }
        } else {
          // 구독은 consume 하지 않고 저장만 한다
          saveTransaction(purchaseInfo);
        }
      } else {
        Log.d(TAG, "Google promo");
        saveExtraPurchase(purchase);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return purchaseInfo;
  }

  /**
   * 구독 상품 대체(업그레이드) 응답
   * @param responseCode 응답 코드
   * @param purchase 응답 구매 데이터
   * @return client 쪽에 응답할 구매 데이터(purchase)
   */
  private PurchaseImpl responseReplaceSubs(int responseCode, Purchase purchase) {
    // Local that shadows the field; stays null unless the SKU matches the pending request.
    PurchaseImpl purchaseInfo = null;
    try {
      JSONObject object = new JSONObject(this.purchaseInfo);
      // Matching either the new productId or oldSku means an update carrying the previous
      // subscription is also taken as the replacement result.
      if (purchase.getSku().equals(object.optString("productId"))
          || purchase.getSku().equals(object.optString("oldSku"))) {
        Log.d(TAG, "replace subscription");
        purchaseInfo = new PurchaseImpl(purchase);
        purchaseInfo.setTransactionId(object.optLong("transactionId"));
        // Typed SUBS regardless of the pending kindType.
        purchaseInfo.setItemType(BillingClient.SkuType.SUBS);
        SkuDetails skuDetails = getSkuDetails(purchase.getSku());
        if (skuDetails != null) {
          purchaseInfo.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
          purchaseInfo.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
        }
        IAPResult result;
        // The result follows the given response code; the listener call and the save below run in
        // both cases.
        if (responseCode == BillingClient.BillingResponse.OK) {
          result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
        } else {
          result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), responseCode,
              getErrorMessageFromGoogle(responseCode));
        }
        // The listener hears first, then the subscription is saved but not consumed, and the save
        // result is not used.
        replaceSubscriptionsListener.onReplaceSubscriptions(result, purchaseInfo);
        // 구독은 consume 하지 않고 저장만 한다
        saveTransaction(purchaseInfo);
      } else {
        Log.d(TAG, "Google promo");
        saveExtraPurchase(purchase);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
    return purchaseInfo;
  }

  /**
   * 구글 프로모션 구매 및 예기치 않은 Order 컨슘화 처리 요청
   * @param purchase 상품 정보 데이터
   */
  private void saveExtraPurchase(final Purchase purchase) {
    // Handles purchases that match no pending request. If building the record throws
    // JSONException, the catch at the end skips saving and consuming.
    Log.d(TAG, purchase.getSku());
    try {
      final PurchaseImpl extraPurchaseInfo = new PurchaseImpl(purchase);
      // There is no pending request to supply a transaction id, so Utility.generateTransactionId
      // creates one.
      extraPurchaseInfo.setTransactionId(Utility.generateTransactionId(9));
      // With cached details the cached type decides SUBS or INAPP, and a new entry is consumed
      // whichever type it was given.
      SkuDetails skuDetails = getSkuDetails(purchase.getSku());
      if (skuDetails != null) {
        extraPurchaseInfo.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
        extraPurchaseInfo.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
        if (!TextUtils.isEmpty(skuDetails.getType()) && skuDetails.getType().equals(BillingClient.SkuType.SUBS)) {
          extraPurchaseInfo.setItemType(BillingClient.SkuType.SUBS);
        } else {
          extraPurchaseInfo.setItemType(BillingClient.SkuType.INAPP);
        }
        if (saveTransaction(extraPurchaseInfo)) {
          consume(purchase);
        }
      } else {
        // Without cached details the SKU is looked up as INAPP only. A matching result is priced,
        // typed INAPP, saved and consumed when new; an OK response with no match types the record
        // SUBS and saves it unpriced and unconsumed; a non-OK response saves nothing.
        List<String> skuList = new ArrayList<>();
        skuList.add(purchase.getSku());
        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        mBillingClient.querySkuDetailsAsync(params.build(), new SkuDetailsResponseListener() {
          @Override
          public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
            if (responseCode == BillingClient.BillingResponse.OK) {
              if (skuDetailsList != null && skuDetailsList.size() > 0) {
                for (SkuDetails skuDetails : skuDetailsList) {
                  // The fetched details are not added to the shared cache on this path.
                  if (skuDetails.getSku().equals(purchase.getSku())) {
                    extraPurchaseInfo.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                    extraPurchaseInfo.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
                    extraPurchaseInfo.setItemType(BillingClient.SkuType.INAPP);
                    if (saveTransaction(extraPurchaseInfo)) {
                      consume(purchase);
                    }
                    return;
                  }
                }
              }
              extraPurchaseInfo.setItemType(BillingClient.SkuType.SUBS);
              saveTransaction(extraPurchaseInfo);
            }
          }
        });
      }
    } catch (JSONException e) {
      e.printStackTrace();
    }
  }

  /**
   * 단말에서 구매 관련 기능들을 지원하는지 요청
   * @param billingClientFeature {@link BillingClient.FeatureType}
   * @return 지원하는 경우 true, 그렇지 않으면 false
   */
  private boolean isSupported(String billingClientFeature) {
    // Only BillingResponse.OK counts as supported; any other code, such as FEATURE_NOT_SUPPORTED,
    // is logged and yields false.
    boolean isSupported = false;
    int responseCode = mBillingClient.isFeatureSupported(billingClientFeature);
    if (responseCode != BillingClient.BillingResponse.OK) {
      Log.i(TAG, "isSupported() got an error response: " + responseCode);
    }
    if (responseCode == BillingClient.BillingResponse.OK) {
      isSupported = true;
    }
    return isSupported;
  }

  /**
   * 구글 마켓과의 연결을 요청 하는 메소드
   *
   * @param executeOnSuccess 연결 성공 후에 실행될 Runnable
   */
  private void startServiceConnection(final Runnable executeOnSuccess) {
    Log.d(TAG, "[BillingManager] startServiceConnection");
    // in-app product & subscription 관련 서비스 연결
    // 1개의 BillingClient에서 in-app product와 subscription을 모두 사용할 수 있다.
    mBillingClient.startConnection(new BillingClientStateListener() {
      @Override
      public void onBillingSetupFinished(int billingResponseCode) {
        // Save billing response code
        BillingManager.this.mConnectErrorCode = billingResponseCode;
        if (billingResponseCode == BillingClient.BillingResponse.OK) {
          // The billing client is ready
          Log.d(TAG, "onBillingSetupFinished - Success");
          if (executeOnSuccess != null) {
            executeOnSuccess.run();
          }
        } else {
          Log.d(TAG, "onBillingSetupFinished - " + billingResponseCode);
          // The follow-up runs on failure as well, so every request gets an answer; it finds the
          // client not ready and reports the code saved above.
          if (executeOnSuccess != null) {
            executeOnSuccess.run();
          }
        }
      }

      @Override
      public void onBillingServiceDisconnected() {
        // Try to restart the connection on the next request to
        // Google Play by calling the startConnection() method.
        BillingManager.this.mConnectErrorCode = BillingClient.BillingResponse.SERVICE_DISCONNECTED;
        if (executeOnSuccess != null) {
          executeOnSuccess.run();
        }
      }
    });
  }

  /**
   * 서비스 연결을 확인하고 가능하면 실행될 Runnable을 실행하고, 그렇지 않은 경우 연결을 시도한다.
   *
   * @param runnable 구글 마켓 서비스와 연결 성공 후에 실행될 Runnable
   */
  private void executeServiceRequest(Runnable runnable) {
    // Each Runnable repeats the isReady check, since on the connect path it runs after setup
    // whether setup succeeded or failed.
    if (mBillingClient.isReady()) {
      runnable.run();
    } else {
      // Not connected
      // Connect to service first, after connected, run runnable
      startServiceConnection(runnable);
    }
  }

  /**
   * 마켓에 등록된 상품 목록의 상제 정보를 요청한다.
   * @param skus 상품 아이디 리스트
   * @param type {@link BillingClient.SkuType}
   * @param listener SkuListener
   */
  public void skuList(final List<String> skus, final String type, final SkuListener listener) {
    executeServiceRequest(new Runnable() {
      @Override
      public void run() {
        // Reached when the connection attempt failed: the listener gets mConnectErrorCode and a
        // null map.
        if (mBillingClient.isReady()) {
          SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
          params.setSkusList(skus).setType(type);
          mBillingClient.querySkuDetailsAsync(params.build(),
                  new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                      // A fresh map per response, so the listener sees only this query's SKUs,
                      // while addSkuDetails also keeps them in the shared cache; on a non-OK code
                      // the map is empty rather than null.
                      Map<String, SkuDetails> skuMap = new HashMap<>();
                      if (responseCode == BillingClient.BillingResponse.OK) {
                        // SUCCESS 일 경우만 별도로 파싱 처리해라
                        if (skuDetailsList != null) {
                          for (SkuDetails skuDetails : skuDetailsList) {
                            addSkuDetails(skuDetails);
                            skuMap.put(skuDetails.getSku(), skuDetails);
                          }
                        }
                      }
                      listener.onSku(responseCode, skuMap);
                    }
                  });
        } else {
          Log.e(TAG, "Can not connect service.");
          listener.onSku(mConnectErrorCode, null);
        }
      }
    });
  }

  /**
   * 구글 마켓 상품 구매 요청 처리
   *
   * @param activity 처리 완료 후 callback을 받을 Activity 인스턴스
   * @param itemInfo 구매할 상품 정보(json 형태로 전달)
   * @param listener 구매 요청 리스너
   */
  public void purchase(final Activity activity, final String itemInfo, PurchaseListener listener) {
    Log.d(TAG, "[BillingManager] purchase");

    /**
     * 실제 구매 처리 작업
     */
    Runnable purchaseRunnable = new Runnable() {
      @Override
      public void run() {
        Log.d(TAG, "run purchaseRunnable");
        // Not ready after the connection attempt: the caller gets MARKET_ERROR with
        // mConnectErrorCode and the ids parsed from itemInfo, or a null purchase when itemInfo
        // does not parse. No pending state is stored in this case.
        if (!mBillingClient.isReady()) {
          Log.e(TAG, "Can not connect service.");
          try {
            JSONObject jsonObject = new JSONObject(itemInfo);
            PurchaseImpl purchase = new PurchaseImpl(
                    jsonObject.optLong("transactionId"),
                    jsonObject.optString("productId")
            );
            IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode,
                    getErrorMessageFromGoogle(mConnectErrorCode));
            listener.onPurchase(result, purchase);
          } catch (JSONException e) {
            IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), mConnectErrorCode,
                    getErrorMessageFromGoogle(mConnectErrorCode));
            listener.onPurchase(result, null);
            e.printStackTrace();
          }
        } else {
          try {
            final JSONObject jsonObject = new JSONObject(itemInfo);
            String skuType = BillingClient.SkuType.INAPP;
            // kindType is required here: a missing key throws JSONException and the caller gets
            // EXCEPTION_OCCURE with a null purchase.
            if (jsonObject.getString("kindType").equals("P")) {
              skuType = BillingClient.SkuType.SUBS;
              // 구독인 경우 지원기능 확인
              if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
                Log.e(TAG, "not supported subscriptions");
                PurchaseImpl purchase = new PurchaseImpl(
                        jsonObject.optLong("transactionId"),
                        jsonObject.optString("productId")
                );
                IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED,
                        getErrorMessageFromGoogle(BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED));
                listener.onPurchase(result, purchase);
                return;
              }
            }
            // 구매 결과 응답을 위해 리스너와 상품 정보를 보관
            BillingManager.this.purchaseListener = listener;
            BillingManager.this.purchaseInfo = itemInfo;
            final String sku = jsonObject.getString("productId");
            final List<String> skuList = new ArrayList<>();
            skuList.add(jsonObject.getString("productId"));
            SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
            params.setSkusList(skuList).setType(skuType);
            // The SKU is queried even when already cached, so the flow launches with the details
            // just returned; every returned detail also refreshes the shared cache.
            mBillingClient.querySkuDetailsAsync(params.build(),
                    new SkuDetailsResponseListener() {
                      @Override
                      public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                        PurchaseImpl purchaseInfo = null;
                        try {
                          // Built from optString values for the error reports below; if the
                          // constructor throws, those reports pass a null purchase.
                          purchaseInfo = new PurchaseImpl(
                                  jsonObject.optString("transactionId"),
                                  jsonObject.optString("productId")
                          );
                        } catch (JSONException e) {
                          Log.w(TAG, e.getMessage());
                        }
                        if (responseCode == BillingClient.BillingResponse.OK) {
                          if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            for (SkuDetails skuDetails : skuDetailsList) {
                              addSkuDetails(skuDetails);
                              if (skuDetails.getSku().equals(sku)) {
                                BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                        .setSkuDetails(skuDetails)
                                        .build();
                                // The call returns before the user finishes; the result of the
                                // flow reaches onPurchasesUpdated, which answers the stored
                                // listener.
                                mBillingClient.launchBillingFlow(activity, flowParams);
                                return;
                              }
                            }
                          }
                          // Sku list does not contains sku
                          // 상품이 유효하지 않은 오류
                          IAPResult result = new IAPResult(IAPResult.IAPResponse.ITEM_INVALIDATE.getResponse(),
                                  "The item is invalid.");
                          listener.onPurchase(result, purchaseInfo);
                        } else {
                          // Server error (fail)
                          Log.e(TAG, "querySkuDetailsAsync fail");
                          IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), responseCode,
                                  getErrorMessageFromGoogle(responseCode));
                          listener.onPurchase(result, purchaseInfo);
                        }
                      }
                    });
          } catch (JSONException e) {
            e.printStackTrace();
            // Any other parse failure reports EXCEPTION_OCCURE with no purchase.
            IAPResult result = new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE);
            listener.onPurchase(result, null);
          }
        }
      }
    };
    executeServiceRequest(purchaseRunnable);
  }

  /**
   * 구글 마켓에서 미소비 상품 소비처리를 위해 Nds에 전송해야할 목록을 요청한다.
   * @param listener 쿼리 결과에 대한 Listener
   */
  public void getRemainTransactions(final QueryPurchasesFinishedListener listener) {
    executeServiceRequest(new Runnable() {
      @Override
      public void run() {
        // Subscriptions are gathered first and only saved; in-app purchases follow and are saved
        // and consumed. The listener then gets RESPONSE_OK with the records newly saved in this
        // call, possibly an empty list.
        if (mBillingClient.isReady()) {
          List<net.zalvovan.m.billing.raven.Purchase> purchases = new ArrayList<>();
          // 구글 마켓 미소비 상품 요청(구독 & 비소비 상품)
          long subsStartTime = System.currentTimeMillis();
          // Both queries read owned purchases synchronously on the calling thread; the elapsed
          // time is logged for each.
          Purchase.PurchasesResult purchasesResult_subscription = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
          Log.i(TAG, "Querying purchases (type:SUBS) elapsed time: " + (System.currentTimeMillis() - subsStartTime) + "ms");
          if (purchasesResult_subscription != null) {
            List<Purchase> subscriptions = purchasesResult_subscription.getPurchasesList();
            if (subscriptions != null && subscriptions.size() > 0) {
              // Exclude subscriptions whose status is stored, by purchaseToken
              subscriptions = excludeSubscriptionsStatus(subscriptions);
              if (subscriptions.size() > 0) {
                // Exclude subscriptions in the stored exclude list
                subscriptions = excludeVerifyPU(subscriptions);
                if (subscriptions.size() > 0) {
                  // Save subscriptions as transactions
                  for (Purchase purchase : subscriptions) {
                    Log.d(TAG, purchase.getSku());
                    Log.d(TAG, purchase.getOriginalJson());
                    try {
                      PurchaseImpl purchaseInfo = new PurchaseImpl(purchase);
                      purchaseInfo.setItemType(BillingClient.SkuType.SUBS);
                      // A zero transaction id from the Purchase is replaced with a generated one
                      // before the record is stored.
                      if (purchaseInfo.getTransactionId() == 0) {
                        purchaseInfo.setTransactionId(Utility.generateTransactionId(9));
                      }
                      SkuDetails skuDetails = getSkuDetails(purchase.getSku());
                      if (skuDetails != null) {
                        purchaseInfo.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                        purchaseInfo.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
                      }
                      // Only newly saved subscriptions are reported; a record whose purchase data
                      // is already stored is skipped.
                      if (saveTransaction(purchaseInfo)) {
                        purchases.add(purchaseInfo);
                      }
                    } catch (JSONException e) {
                      e.printStackTrace();
                    }
                  }
                }
              }
            }
          }

          // 미소비 인앱 상품은 저장 후 consume 처리한다
          long inappStartTime = System.currentTimeMillis();
          Purchase.PurchasesResult purchasesResult_inapp = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
          Log.i(TAG, "Querying purchases (type:INAPP) elapsed time: " + (System.currentTimeMillis() - inappStartTime) + "ms");
          if (purchasesResult_inapp != null) {
            List<Purchase> consumables = purchasesResult_inapp.getPurchasesList();
            if (consumables != null && consumables.size() > 0) {
              for (Purchase purchase : consumables) {
                Log.d(TAG, purchase.getSku());
                Log.d(TAG, purchase.getOriginalJson());
                try {
                  PurchaseImpl purchaseInfo = new PurchaseImpl(purchase);
                  purchaseInfo.setItemType(BillingClient.SkuType.INAPP);
                  if (purchaseInfo.getTransactionId() == 0) {
                    purchaseInfo.setTransactionId(Utility.generateTransactionId(9));
                  }
                  SkuDetails skuDetails = getSkuDetails(purchase.getSku());
                  if (skuDetails != null) {
                    purchaseInfo.setCurrencyCodeOnMarket(skuDetails.getPriceCurrencyCode());
                    purchaseInfo.setAmountMicrosOnMarket(skuDetails.getPriceAmountMicros());
                  }
                  // An in-app purchase is consumed and reported only when new to local storage;
                  // one already stored is neither consumed nor reported by this call.
                  if (saveTransaction(purchaseInfo)) {
                    consume(purchase);
                    purchases.add(purchaseInfo);
                  }
                } catch (JSONException e) {
                  e.printStackTrace();
                }
              }
            }
          }
          IAPResult result = new IAPResult(IAPResult.IAPResponse.RESPONSE_OK);
          listener.onQueryPurchasesFinished(result, purchases);
        } else {
          // The connection code is set through setDetailCode here, and the listener gets a null
          // list rather than an empty one.
          IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(),
                  getErrorMessageFromGoogle(mConnectErrorCode));
          result.setDetailCode(mConnectErrorCode);
          Log.e(TAG, "Can not connect service.");
          listener.onQueryPurchasesFinished(result, null);
        }
      }
    });
  }

  /**
   * Returns a copy of subscriptions without those whose purchase token appears, non-empty, in the
   * subscription status records DataManager loads for the current player; the input list is left
   * unchanged, and a null or empty record list returns the whole copy.
   */
  private List<Purchase> excludeSubscriptionsStatus(List<Purchase> subscriptions) {
    List<Purchase> excludes = new ArrayList<>(subscriptions);
    List<JSONObject> jsonList = DataManager.loadSubscriptionStatus(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID());
    if (jsonList != null && jsonList.size() > 0) {
      Map<String, JSONObject> subStatusMap = new HashMap<>();
      for (JSONObject obj : jsonList) {
        String token = obj.optString("purchaseToken");
        if (!TextUtils.isEmpty(token)) {
          subStatusMap.put(token, obj);
        }
      }
      if (subStatusMap.size() > 0) {
        for (Purchase purchase : subscriptions) {
          if (subStatusMap.containsKey(purchase.getPurchaseToken())) {
            Log.v(TAG, "subStatusMap.containsKey : " + purchase.getOriginalJson());
            excludes.remove(purchase);
          }
        }
      }
    }
    return excludes;
  }

  /**
   * Returns a copy of subscriptions without those whose purchase token is a key of the exclude map
   * DataManager loads for the current player; a null or empty map leaves the copy whole and the
   * input list is left unchanged.
   */
  private List<Purchase> excludeVerifyPU(List<Purchase> subscriptions) {
    List<Purchase> excludes = new ArrayList<>(subscriptions);
    Map<String, net.zalvovan.m.billing.raven.Purchase> failedTokens = DataManager.loadExcludeSubscriptions(ActivityManager.getInstance().getApplicationContext(), SessionImpl.getInstance().getPlayerID());
    if (failedTokens != null && failedTokens.size() > 0) {
      for (Purchase purchase : subscriptions) {
        if (failedTokens.containsKey(purchase.getPurchaseToken())) {
          Log.v(TAG, "verifyMap.containsKey : " + purchase.getOriginalJson());
          excludes.remove(purchase);
        }
      }
    }
    return excludes;
  }

  /**
   * 구글 마켓에서 현재 갖고 있는 구독 상품 목록 요청 처리
   * @param listener 쿼리 결과에 대한 Listener
   */
  public void restoreSubscriptions(final QuerySubscriptionsFinishedListener listener) {
    executeServiceRequest(new Runnable() {
      @Override
      public void run() {
        if (mBillingClient.isReady()) {
          // Without subscription support the listener gets FEATURE_NOT_SUPPORTED with an empty
          // array, not null.
          if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
            listener.onQuerySubscriptionsFinished(BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED, new JSONArray());
          } else {
            Purchase.PurchasesResult purchasesResult_subscription = mBillingClient.queryPurchases(BillingClient.SkuType.SUBS);
            // Each owned subscription becomes an object holding only productId and purchaseToken;
            // nothing is saved, filtered or consumed here.
            JSONArray jsonArray = new JSONArray();
            if (purchasesResult_subscription != null) {
              List<Purchase> subscriptions = purchasesResult_subscription.getPurchasesList();
              if (subscriptions != null && subscriptions.size() > 0) {
                for (Purchase purchase : subscriptions) {
                  Log.d(TAG, purchase.getSku());
                  JSONObject jsonObject = new JSONObject();
                  try {
                    jsonObject.put("productId", purchase.getSku());
                    jsonObject.put("purchaseToken", purchase.getPurchaseToken());
                    jsonArray.put(jsonObject);
                  } catch (JSONException e) {
                    e.printStackTrace();
                  }
                }
              }
            }
            // The code passed is the query's own response code, so OK with an empty array means no
            // subscriptions are owned.
            listener.onQuerySubscriptionsFinished(purchasesResult_subscription.getResponseCode(), jsonArray);
          }
        } else {
          Log.e(TAG, "Can not connect service.");
          // The not-ready case also returns an empty array, with the connection code.
          listener.onQuerySubscriptionsFinished(mConnectErrorCode, new JSONArray());
        }
      }
    });
  }

  /**
   * Asks Play to consume the purchase by its token, which lets an in-app product be bought again;
   * the outcome is only logged, and callers call this only after the record has been saved
   * locally.
   */
  private void consume(final Purchase purchase) {
    Log.d(TAG, "market consume - " + purchase.getPurchaseToken());
    ConsumeResponseListener listener = new ConsumeResponseListener() {
      @Override
      public void onConsumeResponse(int responseCode, String outToken) {
        if (responseCode == BillingClient.BillingResponse.OK) {
          Log.d(TAG, "market consume success");
        } else {
          Log.d(TAG, "market consume fail - " + responseCode);
        }
      }
    };
    mBillingClient.consumeAsync(purchase.getPurchaseToken(), listener);
  }

  /**
   * 구독 상품 업그레이드(대체) 요청
   * @param activity 처리 결과 callback을 받을 피호출자
   * @param oldAndNewSkuJson 대체할 상품 아이디 데이터(json 형태로 전달)
   * @param listener 구매 요청 리스너
   */
  public void replaceSubscriptions(final Activity activity, final String oldAndNewSkuJson, final ReplaceSubscriptionsListener listener) {
    executeServiceRequest(new Runnable() {
      @Override
      public void run() {
        // A replace needs both plain subscription support and subscription-update support; either
        // one missing gives FEATURE_NOT_SUPPORTED.
        if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS)) {
          Log.e(TAG, "not supported subscriptions");
          IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED,
                  getErrorMessageFromGoogle(BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED));
          listener.onReplaceSubscriptions(result, null);
          return;
        }

        if (!isSupported(BillingClient.FeatureType.SUBSCRIPTIONS_UPDATE)) {
          Log.e(TAG, "not supported subscriptions update");
          IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED,
                  getErrorMessageFromGoogle(BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED));
          listener.onReplaceSubscriptions(result, null);
          return;
        }

        // The listener is stored before the JSON is parsed, while the request JSON is stored only
        // after parsing succeeds; on a parse failure the listener stays set and purchaseInfo keeps
        // its previous value.
        BillingManager.this.replaceSubscriptionsListener = listener;
        try {
          final JSONObject jsonObject = new JSONObject(oldAndNewSkuJson);
          BillingManager.this.purchaseInfo = oldAndNewSkuJson;
          Log.d(TAG, "replace subscriptions - " + oldAndNewSkuJson);
          // optString turns a missing productId into an empty SKU rather than throwing, so the
          // query still runs.
          final String sku = jsonObject.optString("productId");
          final List<String> skuList = new ArrayList<>();
          skuList.add(sku);
          SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
          params.setSkusList(skuList).setType(BillingClient.SkuType.SUBS);
          mBillingClient.querySkuDetailsAsync(params.build(),
                  new SkuDetailsResponseListener() {
                    @Override
                    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuDetailsList) {
                      // prorationMode defaults to IMMEDIATE_WITH_TIME_PRORATION when absent, and a
                      // missing oldSku becomes the empty string.
                      int prorationMode = jsonObject.optInt("prorationMode", BillingClient.ProrationMode.IMMEDIATE_WITH_TIME_PRORATION);
                      String oldSku = jsonObject.optString("oldSku");
                      PurchaseImpl purchaseInfo = null;
                      try {
                        // Here transactionId and productId are required; if either is missing the
                        // error reports below pass a null purchase.
                        purchaseInfo = new PurchaseImpl(
                                jsonObject.getLong("transactionId"),
                                jsonObject.getString("productId")
                        );
                      } catch (JSONException e) {
                        Log.w(TAG, e.getMessage());
                      }
                      if (responseCode == BillingClient.BillingResponse.OK) {
                        if (skuDetailsList != null && skuDetailsList.size() > 0) {
                          for (SkuDetails skuDetails : skuDetailsList) {
                            if (skuDetails.getSku().equals(sku)) {
                              String currentPlayerID = SessionImpl.getInstance().getPlayerID();
                              // Only for DEFERRED proration is the old SKU's entry removed from
                              // the current player's exclude store in DataManager before the flow
                              // launches.
                              if (prorationMode == BillingClient.ProrationMode.DEFERRED) {
                                DataManager.removeExcludeSubscription(activity.getApplicationContext(),
                                        currentPlayerID, oldSku);
                              }
                              BillingFlowParams flowParams = BillingFlowParams.newBuilder()
                                      .setSkuDetails(skuDetails)
                                      .setOldSku(oldSku)
                                      .setReplaceSkusProrationMode(prorationMode)
                                      .build();
                              // The outcome reaches onPurchasesUpdated, which hands purchases
                              // matching productId or oldSku to the stored listener.
                              mBillingClient.launchBillingFlow(activity, flowParams);
                              return;
                            }
                          }
                        }
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.ITEM_INVALIDATE.getResponse(),
                                "The item is invalid.");
                        listener.onReplaceSubscriptions(result, purchaseInfo);
                      } else {
                        Log.e(TAG, "querySkuDetailsAsync fail");
                        IAPResult result = new IAPResult(IAPResult.IAPResponse.MARKET_ERROR.getResponse(), responseCode,
                                getErrorMessageFromGoogle(responseCode));
                        listener.onReplaceSubscriptions(result, purchaseInfo);
                      }
                    }
                  });
        } catch (JSONException e) {
          Log.e(TAG, e.getMessage());
          // A request JSON that does not parse gets a fixed code with the parser message and a
          // null purchase.
          IAPResult result = new IAPResult(-8623004,
              e.getMessage() + " (purchase & replace json parsing)");
          listener.onReplaceSubscriptions(result, null);
        }
      }
    });
  }

  /**
   * 마켓의 구매 완료 결과를 nds sdk가 관리할 데이터로 저장 요청하는 메소드
   *
   * @param purchase 저장할 구매 데이터
   * @return 로컬에 중복된 문자열이 있으면 false, 없으면 true
   */
    private boolean saveTransaction(net.zalvovan.m.billing.raven.Purchase purchase) {
        // Callers consume only when this returns true, hence the name.
        boolean shouldConsume = false;
        Context context = ActivityManager.getInstance().getApplicationContext();
        // Without an application context or a record nothing is saved and false is returned, so
        // callers skip consuming.
        if (context == null || purchase == null) {
            Log.d(TAG, "fail to save transaction");
            return shouldConsume;
        }

        List<net.zalvovan.m.billing.raven.Purchase> purchases = DataManager.loadTransactions(context);

        // Duplicates are found by comparing purchase data strings case-insensitively with every
        // stored transaction; the first match returns false without saving.
        if (purchases != null && purchases.size() > 0) {
            for (net.zalvovan.m.billing.raven.Purchase p : purchases) {
                if (p.getPurchaseData().equalsIgnoreCase(purchase.getPurchaseData())) {
                    Log.d(TAG, "already saved");
                    return shouldConsume;
                }
            }
        }

        // A NullPointerException from the save is caught and the method still returns true, so
        // callers consume as if the record had been stored.
        try {
            DataManager.saveTransaction(context, purchase);
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
        Log.d(TAG, "save transaction");
        shouldConsume = true;

        return shouldConsume;
    }

    /**
     * Reads the shared static cache; null for a SKU no details query has returned yet.
     */
    public SkuDetails getSkuDetails(String sku) {
        return mSkuMap.get(sku);
    }

    private boolean hasDetails(String sku) {
        return mSkuMap.containsKey(sku);
    }

    /**
     * Keyed by the details' own SKU, so a later query for the same SKU replaces the entry.
     */
    void addSkuDetails(SkuDetails details) {
        mSkuMap.put(details.getSku(), details);
    }

    /**
     * Billing 서비스의 오류 코드를 설명하는 String 반환
     * @param billingResult 오류 코드
     * @return 설명 String 리턴
     */
    public String getErrorMessageFromGoogle(int billingResult) {
        // Any other value, including the internal negative codes built elsewhere, gets the generic
        // text.
        switch (billingResult) {
            // Each Play response constant maps to fixed English text, which callers pass as the
            // message beside MARKET_ERROR.
            case BillingClient.BillingResponse.OK:
                return "Success";
            case BillingClient.BillingResponse.USER_CANCELED:
                return "User cancelled";
            case BillingClient.BillingResponse.SERVICE_UNAVAILABLE:
                return "Service unavailable";
            case BillingClient.BillingResponse.BILLING_UNAVAILABLE:
                return "Billing API version is not supported for the type requested";
            case BillingClient.BillingResponse.ITEM_UNAVAILABLE:
                return "Requested product is not available for purchase";
            case BillingClient.BillingResponse.DEVELOPER_ERROR:
                return "Invalid arguments provided to the API.";
            case BillingClient.BillingResponse.ERROR:
                return "Fatal error during the API action";
            case BillingClient.BillingResponse.ITEM_ALREADY_OWNED:
                return "Failure to purchase since item is already owned";
            case BillingClient.BillingResponse.ITEM_NOT_OWNED:
                return "Failure to consume since item is not owned";
            case BillingClient.BillingResponse.SERVICE_DISCONNECTED:
                return "Play Store service is not connected now - potentially transient state.";
            case BillingClient.BillingResponse.FEATURE_NOT_SUPPORTED:
                return "Requested feature is not supported by Play Store on the current device.";
            default:
                return "Market error occurred";
        }
    }
  }
