/*
 * Bridges a game's billing calls to a store-specific IIAP implementation and runs a purchase flow
 * driven by deep links. Static API methods such as purchase, consumeItems and
 * getRemainTransactions check their inputs, save the caller's listener on the instance returned by
 * get, and delegate to the IIAP built by createIAP. Until createIAP succeeds, those calls only
 * report a not-initialized error. The matching static on... methods later log each result and pass
 * it to the saved listener. onDeepLink sends URI paths through an optional terms-of-service
 * buy-limit step into deeplinkPurchase, which a static in-progress flag and a progress dialog
 * limit to one purchase at a time. After sign-in, onSignedSession caches the store's SKU list in
 * preferences.
 */
package net.zalvovan.m.billing.raven.refer;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.cache.NetworkExtensionCache;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.plugin.IDeepLink;
import com.zalvovan.plugin.IRequest;
import com.zalvovan.util.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.zalvovan.m.billing.raven.IIAP;
import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.helper.Utility;
import net.zalvovan.m.billing.raven.impl.factory.IAPFactory;
import net.zalvovan.m.billing.raven.internal.LogManager;
import net.zalvovan.m.billing.raven.listener.OnConsumeItemsListener;
import net.zalvovan.m.billing.raven.listener.OnFraudListener;
import net.zalvovan.m.billing.raven.listener.OnGetRemainTransactionsListener;
import net.zalvovan.m.billing.raven.listener.OnGetSubscriptionStatusListener;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;
import net.zalvovan.m.billing.raven.listener.OnPurchaseListener;
import net.zalvovan.m.billing.raven.listener.OnReplaceSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnRestoreSubscriptionsListener;
import net.zalvovan.m.billing.raven.listener.OnSkuListener;
import net.zalvovan.m.billing.raven.pay.PayEnvironment;
import net.zalvovan.m.billing.raven.pay.PayTransaction;
import net.zalvovan.m.billing.raven.pay.callback.OnPayCallback;
import net.zalvovan.m.billing.raven.pay.deeplink.IAPDeepLinkManager;
import net.zalvovan.m.billing.raven.pay.proxy.FraudProxy;
import net.zalvovan.m.billing.raven.sku.SkuManager;
import net.zalvovan.m.billing.raven.sku.SkuManagerFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IAP implements IDeepLink, IRequest {

	/**
	 * Log tag, also used as the version-log name in createIAP: "IAP" for the plug-in and "IAP_"
	 * plus the implementation's store type for the store SDK.
	 */
	public static final String TAG = "IAP";

	/**
	 * Plug-in version string: the constructor logs it, getVersion returns it and createIAP sends
	 * it in the version log.
	 */
	private static final String VERSION = "4.6.0.1.1";

	/**
	 * Loading dialog that flagStartProgress shows and flagEndProgress dismisses; it is static, so
	 * one spinner is tracked for the single deep-link purchase slot.
	 */
	private static ProgressDialog mLoading = null;

	/**
	 * Monitor for the lazy creation of theInstance in get.
	 */
	static final Object lock = new Object();

	/**
	 * Instance that every static API method and on... callback reads and writes through get; get
	 * creates it on first use if it is still null.
	 */
	static IAP theInstance = null;

	/**
	 * Store-specific implementation from IAPFactory; it stays null until createIAP gets a non-null
	 * result, and every delegating method treats null as not initialized.
	 */
	private IIAP iap = null;

	/**
	 * Store type passed to createIAP. It is set before the factory call, so it can hold a value
	 * while iap is null, which is why getStoreType checks both.
	 */
	private String type = null;

	// event listener
	private OnPurchaseListener purchaseListener = null;
	/**
	 * Listeners saved by the request methods once their checks pass and read by the matching
	 * static callback. Each successful request overwrites the previous listener of its kind, so a
	 * callback goes to the listener of the latest call.
	 */
	private OnGetRemainTransactionsListener getRemainTransactionListener = null;
	private OnConsumeItemsListener consumeListener = null;
	private OnReplaceSubscriptionsListener replaceSubscriptionsListener = null;
	private OnRestoreSubscriptionsListener restoreSubscriptionsListener = null;
	private OnGetSubscriptionStatusListener getSubscriptionStatusListener = null;

	// deeplink
	private static int DEEPLINK_PURCHASE_NOT_RECEIVE = 97;
	/**
	 * Purchase failure codes for which showPurchaseFailAlert adds a second line of specific text
	 * after the generic message, together with DEEPLINK_PURCHASE_NOT_RECEIVE above.
	 */
	private static int DEEPLINK_PURCHASE_MAX_NUMBER = 98;
	private static int DEEPLINK_PURCHASE_AMOUNT_LIMIT = 99;
	private static int DEEPLINK_PURCHASE_INSPECTION = 100;
	private static int DEEPLINK_PURCHASE_UNAVAILABLE_TIME = 102;
	private static int DEEPLINK_PURCHASE_MAX_NUMBER_PURCHASE = 103;
	/**
	 * True from a successful flagStartProgress until flagEndProgress; while it is set,
	 * deeplinkPurchase turns away new purchases.
	 */
	private static boolean mInProgress = false;

	/**
	 * Purchase requests keyed by the decimal string of their transaction id, so 12345L becomes
	 * "12345". purchase and replaceSubscriptions fill the map, and onPurchase and
	 * onReplaceSubscriptions read it to pair each response with its request in the response log.
	 */
	private Map<String, PurchaseData> purchaseDataMap = new HashMap<String, PurchaseData>();

	/**
	 * Private, so instances come only from IAPHolder or get; each construction logs the plug-in
	 * version.
	 */
	private IAP() {
		android.util.Log.i(TAG, "[Plug-in Version] IAP : " + VERSION);
	}
	
	/**
	 * Lazy holder: the JVM initializes this class, and so constructs its instance, only on the
	 * first getInstance call, and class initialization makes that creation thread-safe without
	 * explicit locking.
	 */
	private static class IAPHolder {
		static final IAP instance = new IAP();
	}

	/**
	 * Returns the holder's instance; this method does not assign it to theInstance, and the static
	 * API methods work on whatever get returns.
	 */
	public static IAP getInstance() {
		return IAPHolder.instance;
	}

	/**
	 * Session and lifecycle hooks from IDeepLink and IRequest that are left empty; only
	 * onSignedSession and onDeepLink do work.
	 */
	@Override
	public void onInitializedSession() {

	}

	@Override
	public void onCreatedSession() {

	}

	@Override
	public void onUpdatedSession(int state) {

	}

	/**
	 * Refreshes the cached SKU list after sign-in. It builds a SkuData for the configured market
	 * with kind ALL, adds world and character ids only when present, queries through the named
	 * SkuManager, and writes the outcome to the ZalvovanS.IAP preferences under NM_IAP_SKU_LIST.
	 * Without a market type nothing is queried or written.
	 */
	@Override
	public void onSignedSession() {

		String storeType = ConfigurationImpl.getInstance().getMarket();
		String world = SessionImpl.getInstance().getWorld();
		// The character id comes from the network extension cache; an empty value is left off the
		// request rather than sent blank.
		String character = NetworkExtensionCache.getInstance()
				.get("NMCharacterID");

		if (TextUtils.isEmpty(storeType)) {
			Log.w(TAG, "onSignedSession skuList fail. storeType is null or empty");
			return;
		}

		SkuData data = new SkuData(storeType);
		data.setKindType("ALL");
		if (!TextUtils.isEmpty(world))
			data.setWorldId(world);
		if (!TextUtils.isEmpty(character))
			data.setCharacterId(character);

		// The callback captures the application context, so the preference write can run whenever
		// the query completes.
		final Context context = ActivityManager.getInstance().getApplicationContext();
		if (context != null) {

			// call global skulist
			SkuManagerFactory.getInstance(context, "NM_IAP_SKU_LIST").querySkuList(data.toJSONString(), new OnSkuListener() {
				@Override
				public void onSkuList(IAPResult res, List<IAPSku> skulist) {
					Log.d(TAG, "onSkuList-" + res.getResponse());
					if (skulist != null) {
						Log.d(TAG, "skulist count-" + skulist.size());
                    }

                    // A success with a non-empty list overwrites the cache with a JSON array
                    // holding one object per SKU with productCode and dispAmount, so two SKUs give
                    // a two-element array.
                    if (res.isSuccess() && skulist != null && skulist.size() > 0) {
                        try {
                            JSONArray skuArray = new JSONArray();
                            for (IAPSku sku : skulist) {
                                JSONObject skuObject = new JSONObject();
                                skuObject.put("productCode", sku.getItemId());
                                skuObject.put("dispAmount", sku.getDispAmount());
								skuArray.put(skuObject);
                                Log.d(TAG, sku.getItemId() + " : " + sku.getDispAmount());
                            }

                            // The loop adds one object per SKU to a non-empty list, so this write
                            // happens whenever the loop finishes without a JSON error.
                            if(skuArray.length() > 0) {
								PreferencesManager.update(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST", skuArray.toString());
								Log.d(TAG, "new >> skulist stored > NM_IAP_SKU_LIST : " + PreferencesManager.read(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST"));
							}
                        } catch (JSONException e) {
                            // A JSON failure leaves the previously cached value in place.
                            e.printStackTrace();
							SkuManagerFactory.release("NM_IAP_SKU_LIST");
                        }
                    } else if (res.getResponse() == 1000
                            || (res.isSuccess() && (skulist == null || skulist.size() == 0))) {
						// Response 1000, or a success with no SKUs, clears the cache to an empty
						// string so stale products are not kept; any other failure keeps the old
						// value.
						PreferencesManager.update(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST", "");
						Log.d(TAG, "new >> skulist stored > NM_IAP_SKU_LIST : " + PreferencesManager.read(context, "ZalvovanS.IAP", "NM_IAP_SKU_LIST"));
					}

					// Runs on every callback path, so the named manager is released after each
					// query.
					SkuManagerFactory.release("NM_IAP_SKU_LIST");
                }
			});
		} else {
			Log.i(TAG, "onSignedSession skuList : Context is null");
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

	}

	@Override
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

	}
	
	@Override
	public void onResume() {
		
	}
	
	@Override
	public void onPause() {
		
	}
	
	@Override
	public void onStop() {
		
	}
	
	@Override
	public void onDestroy() {
		
	}
	
	@Override
	public void onConfigurationChanged(final Configuration configuration) {
		
	}

	/**
	 * Dispatches by URI path. /purchase either buys directly or hands off to the terms-of-service
	 * buy-limit check; /buylimit/isshow, /buylimit/level and /showResult handle links that carry a
	 * result back, and end in deeplinkPurchase. Most failure branches log, send a crash-report
	 * code and show an alert. When productCode and purchaseResult are both present, a failure also
	 * opens the purchaseResult link with the error, so the caller learns the outcome.
	 */
	@Override
	public void onDeepLink(Uri uri) {
		Log.d(TAG, "onDeepLink: "+ uri);

		if(uri == null) {
			Log.w(TAG, "onDeepLink: uri is null");
			return;
		}

		// The switch uses only the path and ignores the host, so any host with a matching path is
		// handled.
		String path = uri.getPath();
		if(TextUtils.isEmpty(path)) {
			Log.w(TAG, "path is null or empty.");
			return;
		}

		// Every case needs the application context, for preferences or for deeplinkPurchase, so
		// nothing runs without it.
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.w(TAG, "context is null");
			return;
		}

		String param;
		switch (path) {
			case "/purchase":
				String productCode = uri.getQueryParameter("productCode");
				String purchaseResult = uri.getQueryParameter("purchaseResult");

				// /purchase needs a foreground activity, checked before the parameters; a missing
				// activity ends the flow with no alert and no result link.
				Activity activity = ActivityManager.getInstance().getActivity();

				// PRODUCT_CODE, TYPE is mandatory
				String type = uri.getQueryParameter("type");
				if (activity == null) {
					Log.w(TAG, "deeplink purfchase fail. activity is null");
					return;
				}

				// Missing productCode or type shows an alert with PARAMETER_INVALIDATE. The result
				// link goes out whenever purchaseResult is present, even if productCode is empty.
				if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(type)) {
					showPurchaseFailAlert(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());

					if (!TextUtils.isEmpty(purchaseResult))
						IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), productCode));
					return;
				}

				// A stored terms-of-service version decides whether a buy-limit check runs before
				// the purchase.
				String tosVersion =
						PreferencesManager.read(context, "ZalvovanS.Tos", "ZalvovanS.TosVersion");

				if (!TextUtils.isEmpty(tosVersion)) {
					Log.d(TAG, "TosVersion : " + tosVersion);
					// Only the first dot-separated part is compared: "2.1.0" splits into 2, 1 and
					// 0, and major 2 sends the flow to termsofservice, while "1.9.3" gives 1 and
					// falls through to a direct purchase.
					String[] versions = tosVersion.split("\\.");

					if (versions != null) {
						int major = Integer.parseInt(versions[0]);
						if (major >= 2) {
							// Forwards the whole original query plus host=iap, so productCode,
							// type and purchaseResult travel with the hand-off; break skips the
							// direct purchase below.
							IAPDeepLinkManager.startDeepLink("termsofservice", "buylimit/isshow", uri.getQuery() + "&host=iap", null);
							break;
						} else {
							Log.i(TAG, "TosVersion is less than 2.0.0.");
						}
					}
				}

				// Reached when no version is stored or the major version is below 2.
				deeplinkPurchase(context, uri);
				break;

			case "/buylimit/isshow":
				// result is the answer from the buy-limit display check; when it is missing, the
				// code is -8630001.
				param = uri.getQueryParameter("result");

				if (TextUtils.isEmpty(param)) {
					Log.i(TAG, "[/buylimit/isshow] result is null or empty.");
					// Error codes on these paths fall in ranges by case (-8630xxx for isshow,
					// -8631xxx for level, -8632xxx for showResult), and each is also sent as a
					// crash-report platform log.
					LogManager.sendCrashreportPlatformLog("deeplink", -8630001, "[/buylimit/isshow] result is null or empty.");
					showPurchaseFailAlert(-8630001);

					productCode = uri.getQueryParameter("productCode");
					purchaseResult = uri.getQueryParameter("purchaseResult");
					// Unlike /purchase, these branches send the result link only when productCode
					// and purchaseResult are both present.
					if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult))
						IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(-8630001, "[/buylimit/isshow] result is null or empty."), productCode));
					break;
				}

				// Only "true", in any letter case, leads to the level step; any other non-empty
				// value, not just "false", goes straight to purchase.
				if (param.equalsIgnoreCase("true")) {
					String query = uri.getQuery();

					// Opens buylimit/level with the current query plus host=iap and passes a set
					// holding result as the last argument, where the first hand-off passed null.
					Set<String> removes = new HashSet<>();
					removes.add("result");
					IAPDeepLinkManager.startDeepLink("termsofservice", "buylimit/level", query + "&host=iap", removes);
				} else { // false
					Log.i(TAG, "[/buylimit/isshow] start deeplinkPurchase");
					deeplinkPurchase(context, uri);
				}
				break;

			case "/buylimit/level":
				// Here result carries a number, and a non-empty value is parsed as an int.
				param = uri.getQueryParameter("result");

				if (TextUtils.isEmpty(param)) {
					Log.i(TAG, "[/buylimit/level] result is null or empty.");
					LogManager.sendCrashreportPlatformLog("deeplink", -8631001, "[/buylimit/level] result is null or empty.");
					showPurchaseFailAlert(-8631001);

					productCode = uri.getQueryParameter("productCode");
					purchaseResult = uri.getQueryParameter("purchaseResult");
					if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult))
						IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(-8631001, "[/buylimit/level] result is null or empty."), productCode));
					break;
				}

				int key = Integer.parseInt(param);
				// -1 opens the terms-of-service screen at location 11004 with showResult=iap, the
				// location the /showResult case checks for. 0 or more is appended as level:
				// result=3 adds level=3, which deeplinkPurchase sends as userLevel. Anything below
				// -1 reports -8631002.
				if (key == -1) {
					String query = uri.getQuery();

					Set<String> removes = new HashSet<>();
					removes.add("result");

					IAPDeepLinkManager.startDeepLink("termsofservice", "show", query + "&location=11004&showResult=iap", removes);
				} else if (key >= 0) {
					Uri.Builder builder = uri.buildUpon();
					builder.appendQueryParameter("level", param);
					Log.i(TAG, "[/buylimit/level] start deeplinkPurchase");
					deeplinkPurchase(context, builder.build());
				}  else {
					Log.i(TAG, "[/buylimit/level] result is invalid.");
					LogManager.sendCrashreportPlatformLog("deeplink", -8631002, "[/buylimit/level] result is invalid.");
					showPurchaseFailAlert(-8631002);

					productCode = uri.getQueryParameter("productCode");
					purchaseResult = uri.getQueryParameter("purchaseResult");
					if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult))
						IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(-8631002, "[/buylimit/level] result is invalid."), productCode));
				}
				break;

			case "/showResult":
				// location must be 11004, the value the level step passes on; any other location
				// reports -8632005 only through the result link, with no alert.
				param = uri.getQueryParameter("location");
				if (TextUtils.isEmpty(param)) {
					Log.i(TAG, "[/showResult] location is null or empty.");
					LogManager.sendCrashreportPlatformLog("deeplink", -8632001, "[/showResult] location is null or empty.");
					showPurchaseFailAlert(-8632001);

					productCode = uri.getQueryParameter("productCode");
					purchaseResult = uri.getQueryParameter("purchaseResult");
					if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult))
						IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(-8632001, "[/showResult] location is null or empty."), productCode));
					break;
				}

				switch (param) {
					case "11004":
						// viewState 1 means go ahead and needs a non-negative level; any other
						// non-empty value counts as user cancellation and sends -8632100 through
						// the result link without an alert.
						param = uri.getQueryParameter("viewState");

						if (TextUtils.isEmpty(param)) {
							Log.i(TAG, "[/showResult] viewState is null or empty.");
							LogManager.sendCrashreportPlatformLog("deeplink", -8632002, "[/showResult] viewState is null or empty.");

							showPurchaseFailAlert(-8632002);

							productCode = uri.getQueryParameter("productCode");
							purchaseResult = uri.getQueryParameter("purchaseResult");
							if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult))
								IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(-8632002, "[/showResult] viewState is null or empty."), productCode));
							break;
						}

						if (param.equalsIgnoreCase("1")) {
							// level is read from this URI and must parse to 0 or more;
							// deeplinkPurchase later reads the same parameter and sends it as
							// userLevel.
							param = uri.getQueryParameter("level");
							if (TextUtils.isEmpty(param)) {
								Log.i(TAG, "[/showResult] level is null or empty.");
								LogManager.sendCrashreportPlatformLog("deeplink", -8632003, "[/showResult] level is null or empty.");

								showPurchaseFailAlert(-8632003);

								productCode = uri.getQueryParameter("productCode");
								purchaseResult = uri.getQueryParameter("purchaseResult");
								if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult))
									IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(-8632003, "[/showResult] level is null or empty."), productCode));
								break;
							}

							if ( Integer.parseInt(param) < 0 ) {
								Log.i(TAG, "[/showResult] level is invalid.");
								LogManager.sendCrashreportPlatformLog("deeplink", -8632004, "[/showResult] level is invalid.");

								showPurchaseFailAlert(-8632004);

								productCode = uri.getQueryParameter("productCode");
								purchaseResult = uri.getQueryParameter("purchaseResult");
								if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult))
									IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(-8632004, "[/showResult] level is invalid."), productCode));
								break;
							}

							Log.i(TAG, "[/showResult] start deeplinkPurchase");
							deeplinkPurchase(context, uri);
						} else {
							// user cancelled
							productCode = uri.getQueryParameter("productCode");
							purchaseResult = uri.getQueryParameter("purchaseResult");
							if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult))
								IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(-8632100, "User cancelled buylimit."), productCode));
						}
						break;

					default:
						Log.i(TAG, "[showResult] location is invalid.");
						LogManager.sendCrashreportPlatformLog("deeplink", -8632005, "[showResult] location is invalid.");

						productCode = uri.getQueryParameter("productCode");
						purchaseResult = uri.getQueryParameter("purchaseResult");
						if (!TextUtils.isEmpty(productCode) && !TextUtils.isEmpty(purchaseResult))
							IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(-8632005, "[showResult] location is invalid."), productCode));
				}
				break;

			default:
				Log.w(TAG, "undefined path.");
		}
	}

	/**
	 * Runs the purchase for a deep link. It checks productCode and type, takes the in-progress
	 * slot, builds a TransactionData, and settles pending transactions through startRemainFlow
	 * before starting the pay flow. Each outcome that frees the slot also reports through
	 * purchaseResult when that parameter is given, and each success also opens the reward link.
	 */
	private void deeplinkPurchase(final Context context, Uri uri) {
		final String productCode = uri.getQueryParameter("productCode");
		final String type = uri.getQueryParameter("type");
		final String purchaseResult = uri.getQueryParameter("purchaseResult");
		// All query parameter names are collected so every parameter can be forwarded in reserved.
		final Set<String> queryList = uri.getQueryParameterNames();

		final Activity activity = ActivityManager.getInstance().getActivity();
		// Can be null when createIAP has not succeeded; the googleplay default below covers that
		// case.
		String storeType = getStoreType();

		final String level = uri.getQueryParameter("level");

		// Repeats the /purchase parameter check because the buy-limit cases also call this method.
		if (TextUtils.isEmpty(productCode) || TextUtils.isEmpty(type)) {
			showPurchaseFailAlert(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse());

			if (!TextUtils.isEmpty(purchaseResult))
				IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE), productCode));
			return;
		}

		// Test-and-set on the shared flag: a second deep-link purchase while one is running is
		// turned away with INITIALIZE_FAIL, and the first one's dialog and flag are left as they
		// are.
		if (!flagStartProgress(activity)) {
			Log.w(TAG, "deeplink purfchase fail. still in progress some purchase request.");
			showPurchaseFailAlert(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse());
			if (!TextUtils.isEmpty(purchaseResult) && !TextUtils.isEmpty(productCode))
				IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL), productCode));
			return;
		}

		String world = SessionImpl.getInstance().getWorld();
		String character = NetworkExtensionCache.getInstance().get("NMCharacterID");

		// Default store type when no implementation was created.
		if (TextUtils.isEmpty(storeType)) {
			storeType = "googleplay";
		}

		final TransactionData td = new TransactionData(storeType);
		td.setItemId(productCode);
		td.setModeFlag(type);

		if (!TextUtils.isEmpty(world))
			td.setWorldId(world);
		if (!TextUtils.isEmpty(level))
			td.addParam("userLevel", level);

		// reserved starts with the character id and then takes every query parameter, so a query
		// key named NMCharacterID replaces the session value. Because productCode and type were
		// checked present, the query set is never empty here and reserved is always attached as
		// JSON.
		Map<String, String> reserved = new HashMap<String, String>();

		if (!TextUtils.isEmpty(character)) {
			reserved.put("NMCharacterID", character);
		}

		if (queryList != null && !queryList.isEmpty()) {
			for(String key : queryList) {
				reserved.put(key, uri.getQueryParameter(key));
			}
			td.addParam("reserved", Utility.mapToJsonString(reserved));
		}

		// One PayTransaction serves all three flows, so the retry after a verify error reuses the
		// same environment and transaction data.
		final PayTransaction pt = PayTransaction.newInstance(new PayEnvironment.Builder().build(context));
		try {
			// Pending transactions are processed first; the pay flow starts whatever this result
			// is, and the result is only logged.
			pt.startRemainFlow(activity, td, '6', true, new OnPayCallback() {
				@Override
				public void onPay(IAPResult result, int purchaseContents, String data) {
					Log.d(TAG, "previous remain : " + result.getResponse() + ", " + result.getMessage());

					pt.startPayFlow(activity, td, new OnPayCallback() {
						@Override
						public void onPay(final IAPResult result, int purchaseContents, String data) {
							// Branches on purchaseContents, not on the result object. RESPONSE_OK
							// frees the slot, opens the purchaseResult link with the result and
							// then opens the reward link.
							if (purchaseContents == IAPResult.IAPResponse.RESPONSE_OK.getResponse()) {
								flagEndProgress();

								if (!TextUtils.isEmpty(purchaseResult))
									IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode));

								IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getRewardUri());
							} else if (purchaseContents == IAPResult.IAPResponse.BILL_VERIFY_ERROR.getResponse()) {

								// A verification error retries the remain flow. The slot stays
								// taken until this second callback, which decides whether the
								// purchase counts as delivered.
								pt.startRemainFlow(activity, td, '6', true, new OnPayCallback() {
									@Override
									public void onPay(IAPResult remainResult, int purchaseContents, String data) {
										flagEndProgress();
										// A successful retry reports the retry result and opens
										// the reward link; a failed retry shows an alert and
										// reports the pay flow's original result instead.
										if (remainResult.isSuccess()) {
											if (!TextUtils.isEmpty(purchaseResult))
												IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, remainResult, productCode));

											IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getRewardUri());
										} else {
											// report the original payment failure
											showPurchaseFailAlert(result.getResponse());

											if (!TextUtils.isEmpty(purchaseResult))
												IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode));
										}
									}
								});
							} else {
								// Other outcomes free the slot. The alert is skipped for a
								// cancellation or when the detail code is 1, but the result link
								// is still sent.
								flagEndProgress();
								if (purchaseContents != IAPResult.IAPResponse.PURCHASE_CANCELD.getResponse() && result.getDetailCode() != 1) {
									showPurchaseFailAlert(purchaseContents);
								}

								if (!TextUtils.isEmpty(purchaseResult))
									IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, result, productCode));
							}
						}
					});
				}
			});
		} catch (Exception e) {
			// Only exceptions thrown while the remain flow is being started land here. The slot is
			// freed, and EXCEPTION_OCCURE is shown and reported.
			e.printStackTrace();

			flagEndProgress();
			showPurchaseFailAlert(IAPResult.IAPResponse.EXCEPTION_OCCURE.getResponse());

			if (!TextUtils.isEmpty(purchaseResult))
				IAPDeepLinkManager.startDeepLink(IAPDeepLinkManager.getPurchaseResultUri(purchaseResult, new IAPResult(IAPResult.IAPResponse.EXCEPTION_OCCURE), productCode));
		}
	}

	/**
	 * Shows a one-button dialog with the generic failure text and the code in parentheses. Codes
	 * 97 to 100, 102 and 103 add a second line: code 99 gives the failure text, "(99)", a newline
	 * and the amount-limit text, while -8630001 gets only the first line. Nothing is shown without
	 * a current activity.
	 */
	private void showPurchaseFailAlert(int code) {

		final Activity activity = ActivityManager.getInstance().getActivity();
		if (activity == null ) {
			return;
		}

		StringBuilder sb = new StringBuilder(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_failed_to_purchase")) + "(" + code+ ")");
		if (code == DEEPLINK_PURCHASE_NOT_RECEIVE) {
			sb.append("\n");
			sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_not_receive")));
		} else if (code == DEEPLINK_PURCHASE_MAX_NUMBER) {
			sb.append("\n");
			sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_max_number")));
		} else if (code == DEEPLINK_PURCHASE_AMOUNT_LIMIT) {
			sb.append("\n");
			sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_amount_limit")));
		} else if (code == DEEPLINK_PURCHASE_INSPECTION) {
			sb.append("\n");
			sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_inspection")));
		} else if (code == DEEPLINK_PURCHASE_UNAVAILABLE_TIME) {
			sb.append("\n");
			sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_unavailable_time")));
		} else if (code == DEEPLINK_PURCHASE_MAX_NUMBER_PURCHASE) {
			sb.append("\n");
			sb.append(activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_purchase_max_number_purchase")));
		}

		final String message = sb.toString();
		// An AlertDialog has to be built and shown on the UI thread, and this method is also
		// called from pay-flow callbacks, so only the text is built on the calling thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				String okBtnStr = activity.getString(Utils.getStringId(activity, "nm_iap_deeplink_ok"));
				AlertDialog.Builder ad = new AlertDialog.Builder(activity);
				ad.setPositiveButton(okBtnStr, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (dialog != null) {
							dialog.dismiss();
						}
					}
				});
				ad.setMessage(message);
				ad.show();
			}
		});
	}

	/**
	 * Claims the deep-link purchase slot under the class monitor. It returns false if mInProgress
	 * is already set; otherwise it sets the flag and shows a non-cancelable indeterminate
	 * "Loading..." dialog. A dialog error is printed and ignored, so the slot stays claimed and
	 * true is returned even with no dialog on screen.
	 */
	private synchronized static boolean flagStartProgress(Activity activity) {
		if (mInProgress)
			return false;

		mInProgress = true;
		try {
			mLoading = new ProgressDialog(activity);
			mLoading.setTitle(null);
			mLoading.setMessage("Loading...");
			mLoading.setIndeterminate(true);
			mLoading.setCancelable(false);
			mLoading.show();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return true;
	}

	/**
	 * Frees the slot and dismisses the dialog if it is showing, under the same monitor as
	 * flagStartProgress; with no purchase running, this only clears a flag that is already false.
	 */
	private synchronized static void flagEndProgress() {
		mInProgress = false;
		if (mLoading != null && mLoading.isShowing()) {
			mLoading.dismiss();
		}
	}

	/**
	 * {@hide}
	 * 
	 */
	@Deprecated
	public static boolean createIAP(String storeType, boolean flag) {
		// The flag argument is ignored, and the call goes to the single-argument form.
		return createIAP(storeType);
	}

	/**
	 * Creates an instance of the store-dependent interface implementation.
	 *
	 * @param storeType the store type
	 * @return whether or not to createIAP.
	 */
	public static boolean createIAP(String storeType) {

		// Checks run in order: context, instance, then a non-empty storeType. type is assigned
		// before the factory call, and a null factory result returns false with iap null. Version
		// logs for the plug-in and the store SDK are sent only when an activity exists, and then
		// the implementation's own createIAP runs. Calling this again replaces iap with a new
		// factory instance.
		Log.APICalled("boolean createIAP(String storeType)", "Parameters\nstoreType : " + storeType);

		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null)
			return false;

		IAP plug = get(context);
		if (plug == null)
			return false;

		if (TextUtils.isEmpty(storeType))
			return false;

		plug.type = storeType;
		plug.iap = IAPFactory.create(storeType);

		if (plug.iap == null)
			return false;

		Activity activity = ActivityManager.getInstance().getActivity();
		if (activity != null) {
			LogManager.sendVersionLog(activity, IAP.TAG, IAP.getVersion(),
					ConfigurationImpl.getInstance().getGameCode());

			LogManager.sendVersionLog(activity, IAP.TAG + "_"
					+ plug.iap.getStoreType(), plug.iap.getIapSdkVersion(),
					ConfigurationImpl.getInstance().getGameCode());
		}

		plug.iap.createIAP();

		return true;
	}

	/**
	 * {@hide}
	 */
	@Deprecated
	public static boolean setZone(String zone) { return true; }

	/**
	 * The zone is read from ConfigurationImpl rather than kept by this class.
	 */
	public static String getZone() {
		return ConfigurationImpl.getInstance().getZone();
	}

	/**
	 * {@hide}
	 *
	 */
	public static void setUseSkuAlert(boolean isUseSkuAlert) {
		// Goes straight to SkuManager's static setter and does not need createIAP.
		SkuManager.setUseAlert(isUseSkuAlert);
	}

	public static String getStoreType() {
		// Returns the stored type only when an implementation was also created, so after a
		// createIAP whose factory returned null this returns null.
		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null)
			return null;

		IAP plug = get(context);
		if (plug == null || plug.iap == null || plug.type == null)
			return null;
		else
			return plug.type;
	}

	/**
	 * This API retrieves the completed purchase list but the status of not
	 * consumed item.
	 *
	 * @param listener You can receive the results of this API.
	 * @deprecated (see {@link #getRemainTransactions}).
	 */
	@Deprecated
	public static void getRemainTransactions(Context context,
			OnGetRemainTransactionsListener listener) {

		// The context argument is ignored; the application context from ActivityManager is used
		// instead.
		getRemainTransactions(listener);
	}

	/**
	 * This API retrieves the completed purchase list but the status of not
	 * consumed item.
	 *
	 * @param listener You can receive the results of this API.
	 */
	public static int getRemainTransactions(OnGetRemainTransactionsListener listener) {
		// Checks run in order: listener, context, implementation. A null listener returns
		// PARAMETER_INVALIDATE with no callback; a missing context or implementation calls the
		// listener with the error before returning. When all checks pass, the listener is saved
		// for onGetRemainTransactions and the request goes to the implementation with the
		// application context.
		String log = "Parameters\n" + "listener : " + listener;
		Log.APICalled("int getRemainTransactions(OnGetRemainTransactionsListener listener)", log);

		if (listener == null) {
			Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener)" + " not called");
			log = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.";
			Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), log).toString());
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		Context context = ActivityManager.getInstance().getApplicationContext();
		if (context == null) {
			Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener)" + " not called");

			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
			Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", res.toString());

			listener.onGetRemainTransactions(res, null);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		IAP plug = get(context);
		if (plug == null || plug.iap == null) {
			Log.e(TAG, "int getRemainTransactions(OnGetRemainTransactionsListener listener)" + " not called");

			IAPResult res = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "Initialize failed");
			Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", res.toString());

			listener.onGetRemainTransactions(res, null);

			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		// Saved before delegating, so a callback that arrives during the call finds it already
		// set.
		plug.getRemainTransactionListener = listener;

		plug.iap.getRemainTransactions(context, listener);

		return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
	}

	/**
	 * Static entry point for the remaining-transaction result. It logs the call, sends the remain
	 * log with the list, and passes the result to the listener saved by the last
	 * getRemainTransactions call; with no listener saved, the result is only logged.
	 */
	public static void onGetRemainTransactions(IAPResult result,
			List<Purchase> remainlist) {

		String log = "";
		if (result != null)
			log = result.toString();
		Log.APICallback("int getRemainTransactions(OnGetRemainTransactionsListener listener)", log);

		Context context = ActivityManager.getInstance().getApplicationContext();
		IAP plug = get(context);

		// The remain log is sent even when no listener is waiting.
		LogManager.sendGetRemainLog(context, result, remainlist);

		if (plug != null && plug.getRemainTransactionListener != null)
			plug.getRemainTransactionListener.onGetRemainTransactions(result, remainlist);
	}

	/**
	 * Initiate the Purchase flow.
	 *
	 * @param activity the activity
	 * @param data     transactions
	 * @param listener listener to be called after info receipt
	 * @deprecated (see {@link #purchase}).
	 */
	@Deprecated
	public static void purchase(Activity activity,
			PurchaseData data, OnPurchaseListener listener) {
		// The activity argument is ignored; the current activity from ActivityManager is used.
		purchase(data, listener);
	}

	/**
	 * Initiate the Purchase flow.
	 *
	 * @param data     transactions
	 * @param listener listener to be called after info receipt
	 */
	public static int purchase(PurchaseData data, OnPurchaseListener listener) {

		// Checks run in order: listener, initialized implementation, current activity,
		// PurchaseData, then the PurchaseData's own result code. Every failure after the listener
		// check is reported to the listener; a null listener returns with no callback.
		String log = "Parameters\n" + "listener : " + listener;
		IAPResult invalidParameter = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE);
		Log.APICalled("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", log);

		Activity activity = ActivityManager.getInstance().getActivity();
		IAP plug = get(activity);

		// callback listener check
		if (listener == null) {
			Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)" + " not called");
			log = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.";
			Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), log).toString());
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		if (plug == null || plug.iap == null) {
			Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)" + " not called");

			IAPResult res = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(),"Initialize failed");
			Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", res.toString());

			listener.onPurchase(res, null);
			return IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
		}

		// activity check
		if (activity == null) {
			Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)" + " not called");

			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
			Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", res.toString());

			listener.onPurchase(res, null);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		// purchaseData check
		if (data == null) {
			Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)" + " not called");

			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
			Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", res.toString());

			listener.onPurchase(res, null);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		// exception check
		if (data.getResult() != 0) {
			Log.e(TAG, "int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)" + " not called");

			// A non-zero result means the PurchaseData could not be built. Known codes get a
			// specific message, such as -9005 adding " - productId is invalid", and unknown codes
			// keep the plain PARAMETER_INVALIDATE result.
			IAPResult res = invalidParameter;
			switch (data.getResult()) {
			case -9000:
				res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData.serverResponse is null.");
				break;

			case -9001:
				res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - resCode is null.");
				break;

			case -9003:
				res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - applicationId is invalid.");
				break;

			case -9005:
				res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - productId is invalid.");
				break;

			case -9006:
				res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - group info is empty.");
				break;

			case -9999:
				res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (PurchaseData.serverResponse).");
				break;
			}

			Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", res.toString());

			listener.onPurchase(res, null);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		// The request log, tagged purchase, is sent before the store call starts, so it appears
		// even if the store never answers.
		LogManager.sendPurchaseRequestLog(ActivityManager.getInstance().getApplicationContext(), data, "purchase");

		Log.d(TAG, "purchase : " + data.toJSONString());

		plug.purchaseListener = listener;
		// Registering the request under its transaction id lets onPurchase attach the original
		// data to the response log.
		plug.purchaseDataMap.put(Long.toString(data.getTransactionId()), data);
		plug.iap.purchase(activity, data.toJSONString(), data.getTransactionId(), listener);

		return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
	}

	/**
	 * Routes a purchase result back. When a Purchase is present, its transaction id looks up the
	 * saved request for the response log, which gets null if the id was never registered. The
	 * result then goes to the listener saved by purchase.
	 */
	public static void onPurchase(IAPResult result, Purchase purchase) {

		String log = "";
		if (result != null)
			log = result.toString();
		Log.APICallback("int purchase(Activity activity, PurchaseData purchaseData, OnPurchaseListener listener)", log);

		Context context = ActivityManager.getInstance().getApplicationContext();
		IAP plug = get(context);
		if (plug != null) {
			if (purchase != null) {
				Log.i(TAG, Long.toString(purchase.getTransactionId()));
				LogManager.sendPurchaseResponseLog(context, result, purchase, plug.purchaseDataMap.get(Long.toString(purchase.getTransactionId())));
			}

			if (plug.purchaseListener != null) {
				plug.purchaseListener.onPurchase(result, purchase);
			}
		}
	}

	/**
	 * Start the consume flow for not consumed item for the particular product.
	 *
	 * @param context     the context
	 * @param consumeData transactions
	 * @param listener    listener to be called after info receipt
	 * @deprecated (see {@link #consumeItems}).
	 */
	@Deprecated
	public static void consumeItems(Context context,
			ConsumeData consumeData, OnConsumeItemsListener listener) {

		// The context argument is ignored; the application context from ActivityManager is used.
		consumeItems(consumeData, listener);
	}

	/**
	 * Start the consume flow for not consumed item for the particular product.
	 *
	 * @param consumeData transactions
	 * @param listener    listener to be called after info receipt
	 */
	public static int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener) {

		// Checks run in order: listener, implementation, context, ConsumeData. Here the
		// implementation check comes before the context check, unlike in getRemainTransactions.
		String log = "Parameters\n" + "listener : " + listener;
		Log.APICalled("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", log);

		Context context = ActivityManager.getInstance().getApplicationContext();
		IAP plug = get(context);

		IAPResult invalidParameter = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage());

		if (listener == null) {
			Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)" + " not called");
			log = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.";
			Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), log).toString());
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		if (plug == null || plug.iap == null) {
			Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)" + " not called");

			IAPResult res = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "Initialize failed");
			Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", res.toString());

			listener.onConsumeItems(res);
			return IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
		}

		if (context == null) {
			Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)" + " not called");
			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
			Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", res.toString());
			listener.onConsumeItems(res);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		// consumeData check
		if (consumeData == null) {
			Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)" + " not called");
			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData is null.");
			Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", res.toString());
			listener.onConsumeItems(res);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		// exception check
		if (consumeData.isPurchase() && consumeData.getResult() != 0) {
			Log.e(TAG, "int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)" + " not called");
			// ConsumeData's result code is checked only when isPurchase is true; otherwise a
			// non-zero result passes. -7 and -8 both mean nothing to consume, -9000 and -9999
			// describe a missing or unparsable server response, and other codes keep the plain
			// PARAMETER_INVALIDATE.
			IAPResult res = invalidParameter;
			switch (consumeData.getResult()) {
            case -9999:
                res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - JSON Exception has occured (ConsumeData.serverResponse).");
                break;

            case -7:
            case -8:
                res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Nothing to consume");
				break;

			case -9000:
				res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - ConsumeData.serverResponse is null.");
				break;
			}

			Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", res.toString());

			listener.onConsumeItems(res);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		// The last listener saved wins; onConsumeItems reports to it.
		plug.consumeListener = listener;
		Log.d(TAG, "consumeItems");
		plug.iap.consumeItems(context, consumeData, listener);

		return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
	}

	/**
	 * Turns contents into a Purchase list for the consume log. A single Purchase becomes a
	 * one-element list, a non-empty ArrayList is copied, and any other type is logged as an empty
	 * list. When contents is null, the log is skipped and the result goes straight to the saved
	 * consume listener.
	 */
	public static void onConsumeItems(IAPResult result, Object contents,
			ConsumeData consumeData) {

		String log = "";
		if (result != null)
			log = result.toString();
		Log.APICallback("int consumeItems(ConsumeData consumeData, OnConsumeItemsListener listener)", log);

		Context context = ActivityManager.getInstance().getApplicationContext();
		IAP plug = get(context);

		if (contents != null) {
			List<Purchase> purchaseList = new ArrayList<Purchase>();

			if (contents instanceof Purchase) {
				purchaseList.add((Purchase) contents);
			} else if (contents instanceof ArrayList) {
				// The cast is unchecked, so element types are not verified here; the catch logs
				// the contents and notifies the listener.
				try {
					ArrayList<Purchase> tmpList = (ArrayList<Purchase>) contents;
					if (tmpList.isEmpty() == false) {
						purchaseList.addAll(tmpList);
					}
				} catch (Exception e) {
					Log.d(TAG, "Exception : " + e.toString());
					Log.d(TAG, "Parse Error : " + contents.toString());

					if (plug != null && plug.consumeListener != null)
						plug.consumeListener.onConsumeItems(result);
				}
			}

			LogManager.sendConsumeLog(context, result, purchaseList, consumeData);
		}

		if (plug != null && plug.consumeListener != null)
			plug.consumeListener.onConsumeItems(result);
	}

	/**
	 * Request the item list.
	 *
	 * @param context   the context
	 * @param skuDetail transaction details
	 * @param listener  listener to be called after info receipt
	 * @deprecated (see {@link #skuList}).
	 */
	@Deprecated
	public static void skuList(Context context, SkuData skuDetail,
			OnSkuListener listener) {

		// The context argument is ignored; the application context from ActivityManager is used.
		skuList(skuDetail, listener);
	}

	/**
	 * Request the item list.
	 *
	 * @param skuDetail transaction details
	 * @param listener  listener to be called after info receipt
	 */
	public static int skuList(SkuData skuDetail, OnSkuListener listener) {

		// Needs neither createIAP nor an activity. After checking the listener, context and
		// SkuData, it passes the data's JSON and the listener straight to a manager, with no
		// static relay in this class.
		String log = "Parameters\n" + "listener : " + listener;
		Log.APICalled("int skuList(SkuData skuData, OnSkuListener listener)", log);

		Context context = ActivityManager.getInstance().getApplicationContext();

		if (listener == null) {
			Log.e(TAG, "int skuList(SkuData skuData, OnSkuListener listener)" + " not called");
			log = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.";
			Log.APICallback("int skuList(SkuData skuData, OnSkuListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), log).toString());
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		if (context == null) {
			Log.e(TAG, "int skuList(SkuData skuData, OnSkuListener listener)" + " not called");
			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Context is null.");
			Log.APICallback("int skuList(SkuData skuData, OnSkuListener listener)", res.toString());
			listener.onSkuList(res, null);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		if (skuDetail == null) {
			Log.e(TAG, "int skuList(SkuData skuData, OnSkuListener listener)" + " not called");
			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - SkuData is null.");
			Log.APICallback("int skuList(SkuData skuData, OnSkuListener listener)", res.toString());
			listener.onSkuList(res, null);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		Log.d(TAG, "skuList :" + skuDetail.toJSONString());

		// Creates a fresh manager on each call, unlike the named manager used after sign-in.
		SkuManager sm = SkuManagerFactory.newInstance(context);
		sm.querySkuList(skuDetail.toJSONString(), listener);

		return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
	}

	/**
	 * @deprecated (see {@link #antiFraud}).
	 */
	@Deprecated
	public static void antiFraud(Activity dummy,
			TransactionData tData, OnFraudListener listener) {

		// The activity argument is ignored; the current activity from ActivityManager is used.
		antiFraud(tData, listener);
	}

	/**
	 * {@hide}
	 */
	public static int antiFraud(TransactionData tData, OnFraudListener listener) {

		// Needs a listener and a current activity. TransactionData can be null only when a store
		// type exists, in which case a bare TransactionData for that store is built; with neither,
		// PARAMETER_INVALIDATE is reported. A given TransactionData is used as it is.
		String log = "Parameters\n" + "listener : " + listener;
		Log.APICalled("int antiFraud(TransactionData transactionData, OnFraudListener listener)", log);

		Activity activity = ActivityManager.getInstance().getActivity();

		if (listener == null) {
			Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener)" + " not called");
			log = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.";
			Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), log).toString());
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		if (activity == null) {
			Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener)" + " not called");
			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
			Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", res.toString());
			listener.onFraud(res);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		if (getStoreType() == null && tData == null) {
			Log.e(TAG, "int antiFraud(TransactionData transactionData, OnFraudListener listener)" + " not called");
			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - TransactionData is null.");
			Log.APICallback("int antiFraud(TransactionData transactionData, OnFraudListener listener)", res.toString());
			listener.onFraud(res);
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		if (getStoreType() != null && tData == null) {
			tData = new TransactionData(getStoreType());
		}

		Log.d(TAG, "antiFraud :" +tData.toJSONString());

		// The fraud view gets the listener directly, and no listener is saved on the instance.
		FraudProxy.newInstance().launchFraudView(activity, tData, listener);

		return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
	}
	
	/**
	 * {@hide}
	 */
	@Deprecated
	public static int replaceSubscriptions(Map<String, Object> skus, OnReplaceSubscriptionsListener listener) {
		// Always reports NO_SUPPORTED_API, through the listener when one is given and as the
		// return value.
		String log = "Parameters\n" + "skus : " + skus + ", listener : " + listener;
		Log.APICalled("int replaceSubscriptions(Map<String, Object> skus, OnReplaceSubscriptionsListener listener)", log);

		IAPResult res = new IAPResult(IAPResult.IAPResponse.NO_SUPPORTED_API);

		if (listener != null) {
			listener.onReplaceSubscriptions(res, null);
		}

		return IAPResult.IAPResponse.NO_SUPPORTED_API.getResponse();
	}

	/**
	 * replace subscriptions
	 *
	 * @param data PurchaseData
	 * @param listener will be called after replace subscription
	 *
	 */
	public static void replaceSubscriptions(PurchaseData data, OnReplaceSubscriptionsListener listener) {
		// Runs the same checks as purchase but returns nothing. A bad PurchaseData result is
		// reported with the raw number appended, as in "<message> - -9005", instead of mapped
		// text. The request log is tagged replace, and the data is registered under its
		// transaction id for onReplaceSubscriptions.
		String log = "Parameters\n" + "listener : " + listener;
		Log.APICalled("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", log);

		Activity activity = ActivityManager.getInstance().getActivity();
		IAP plug = get(activity);

		if (listener == null) {
			Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)" + " not called");
			log = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.";
			Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), log).toString());
			return;
		}

		if (plug == null || plug.iap == null) {
			Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)" + " not called");

			IAPResult res = new IAPResult(IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse(), "Initialize failed");
			Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", res.toString());

			listener.onReplaceSubscriptions(res, null);
			return;
		}

		// activity check
		if (activity == null) {
			Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)" + " not called");

			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Activity is null.");
			Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", res.toString());

			listener.onReplaceSubscriptions(res, null);
			return;
		}

		// purchaseData check
		if (data == null) {
			Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)" + " not called");

			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - PurchaseData is null.");
			Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", res.toString());

			listener.onReplaceSubscriptions(res, null);
			return;
		}

		// exception check
		if (data.getResult() != 0) {
			Log.e(TAG, "void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)" + " not called");

			IAPResult res = new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - " + data.getResult());
			Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", res.toString());

			listener.onReplaceSubscriptions(res, null);
			return;
		}

		Log.d(TAG, "purchase : " + data.toJSONString());

		LogManager.sendPurchaseRequestLog(ActivityManager.getInstance().getApplicationContext(), data, "replace");

		plug.replaceSubscriptionsListener = listener;
		plug.purchaseDataMap.put(Long.toString(data.getTransactionId()), data);
		plug.iap.replaceSubscriptions(activity, data.toJSONString(), data.getTransactionId(), listener);
	}

	/**
	 * Works like onPurchase for subscription replacement: it logs the response with the saved
	 * request and passes the result to the listener saved by replaceSubscriptions.
	 */
	public static void onReplaceSubscriptions(IAPResult res, Purchase purchase) {
		String log = "";

		if (res != null)
			log = res.toString();
		Log.APICallback("void replaceSubscriptions(PurchaseData purchaseData, OnReplaceSubscriptionsListener listener)", log);

		Context context = ActivityManager.getInstance().getApplicationContext();
		IAP plug = get(context);

		if (plug != null) {
			if (purchase != null) {
				Log.i(TAG, Long.toString(purchase.getTransactionId()));
				LogManager.sendPurchaseResponseLog(context, res, purchase, plug.purchaseDataMap.get(Long.toString(purchase.getTransactionId())));
			}

			if (plug.replaceSubscriptionsListener != null) {
				plug.replaceSubscriptionsListener.onReplaceSubscriptions(res, purchase);
			}
		}
	}

	/**
	 * {@hide}
	 */
	@Deprecated
	public static boolean registerGooglePromoListener(Context dummy, OnIabBroadcastListener listener) {

		// The context argument is ignored.
		return registerGooglePromoListener(listener);
	}

	/**
	 * {@hide}
	 */
	@Deprecated
	public static boolean registerGooglePromoListener(OnIabBroadcastListener listener) {

		// Returns false when there is no listener or implementation; otherwise returns the
		// implementation's own answer.
		Context context = ActivityManager.getInstance().getApplicationContext();
		IAP plug = get(context);

		if (listener == null || plug == null || plug.iap == null)
			return false;

		return plug.iap.registerGooglePromoListener(listener);
	}

	/**
	 * {@hide}
	 */
	@Deprecated
	public static void unregisterGooglePromoListener(Context dummy) {

		unregisterGooglePromoListener();
	}

	/**
	 * {@hide}
	 */
	@Deprecated
	public static boolean unregisterGooglePromoListener() {

		// Returns false without an implementation; otherwise returns the implementation's own
		// answer.
		Context context = ActivityManager.getInstance().getApplicationContext();
		IAP plug = get(context);

		if (plug == null || plug.iap == null)
			return false;

		return plug.iap.unregisterGooglePromoListener();
	}

	/**
	 * Returns theInstance, creating it under lock on first use; this method does not read the
	 * IAPHolder instance. Each call with a non-null context also runs Utility.initADID inside the
	 * lock, so every API call that passes a context goes through that step.
	 */
	private static IAP get(Context context) {

		synchronized (lock) {
			if (theInstance == null)
				theInstance = new IAP();

			if (context != null) {
				Utility.initADID(context);
			}
		}

		return theInstance;
	}

	/**
	 * Checks run in order: listener, activity, sign-in (judged by a non-empty game token), then
	 * createIAP. The listener gets -8622003 for no activity, -8622001 when not signed in and
	 * -8622121 when the implementation was not created, each with an empty list rather than null.
	 * The first two cases still return RESPONSE_OK, while the last returns INITIALIZE_FAIL.
	 */
	public static int restoreSubscriptions(OnRestoreSubscriptionsListener listener) {
		String log = "Parameters\n" + "listener : " + listener;
		Log.APICalled("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", log);

		Activity activity = ActivityManager.getInstance().getActivity();
		IAP plug = get(activity);

		// callback listener check
		if (listener == null) {
			Log.e(TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)" + " not called");
			log = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.";
			Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), log).toString());
			return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
		}

		// activity check
		if (activity == null) {
			Log.e(TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)" + " not called");
			IAPResult res = new IAPResult(-8622003, "Activity is null.");
			Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", res.toString());
			listener.onRestoreSubscriptions(res, new ArrayList<Map<String, Object>>());
			return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
		}

		// sign in check
		String gameToken = SessionImpl.getInstance().getGameToken();
		if(TextUtils.isEmpty(gameToken)) {
			Log.e(TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)" + " not called");
			IAPResult res = new IAPResult(-8622001, "Not signed in.");
			Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", res.toString());
			listener.onRestoreSubscriptions(res, new ArrayList<Map<String, Object>>());
			return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
		}

        // create iap check
		if (plug == null || plug.iap == null) {
			Log.e(TAG, "int restoreSubscriptions(OnRestoreSubscriptionsListener listener)" + " not called");
			IAPResult res = new IAPResult(-8622121, "Not createIAP.");
			Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", res.toString());
			listener.onRestoreSubscriptions(res, new ArrayList<Map<String, Object>>());
			return IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
		}

		plug.restoreSubscriptionsListener = listener;
		plug.iap.restoreSubscriptions(listener);

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

	/**
	 * Passes the restore result to the listener saved by the latest restoreSubscriptions call;
	 * with no listener saved, the result is only logged.
	 */
	public static void onRestoreSubscriptions(IAPResult res, List<Map<String, Object>> subscriptionList) {
		String log = "";
		if (res != null)
			log = res.toString();
		Log.APICallback("int restoreSubscriptions(OnRestoreSubscriptionsListener listener)", log);

		Context context = ActivityManager.getInstance().getApplicationContext();
		IAP plug = get(context);

		if (plug != null && plug.restoreSubscriptionsListener != null)
			plug.restoreSubscriptionsListener.onRestoreSubscriptions(res, subscriptionList);
	}

	/**
	 * Uses the same order and return values as restoreSubscriptions, with codes -8621003 for no
	 * activity, -8621001 when not signed in and -8621121 when the implementation was not created,
	 * each passed with an empty list.
	 */
	public static int getSubscriptionStatus(OnGetSubscriptionStatusListener listener) {
		String log = "Parameters\n" + "listener : " + listener;
		Log.APICalled("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", log);

		Activity activity = ActivityManager.getInstance().getActivity();
		IAP plug = get(activity);

		// callback listener check
		if (listener == null) {
            Log.e(TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)" + " not called");
            log = IAPResult.IAPResponse.PARAMETER_INVALIDATE.getMessage() + " - Listener is null.";
            Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", new IAPResult(IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse(), log).toString());
            return IAPResult.IAPResponse.PARAMETER_INVALIDATE.getResponse();
        }

		// activity check
		if (activity == null) {
			Log.e(TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)" + " not called");
            IAPResult res = new IAPResult(-8621003, "Activity is null.");
            Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", res.toString());
            listener.onGetSubscriptionStatus(res, new ArrayList<Map<String, Object>>());
			return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
		}

		// sign in check
        String gameToken = SessionImpl.getInstance().getGameToken();
        if(TextUtils.isEmpty(gameToken)) {
            Log.e(TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)" + " not called");
            IAPResult res = new IAPResult(-8621001, "Not signed in.");
            Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", res.toString());
            listener.onGetSubscriptionStatus(res, new ArrayList<Map<String, Object>>());
            return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
        }

		// create iap check
		if (plug == null || plug.iap == null) {
			Log.e(TAG, "int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)" + " not called");
			IAPResult res = new IAPResult(-8621121, "Not createIAP.");
			Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", res.toString());
			listener.onGetSubscriptionStatus(res, new ArrayList<Map<String, Object>>());
			return IAPResult.IAPResponse.INITIALIZE_FAIL.getResponse();
		}

		plug.getSubscriptionStatusListener = listener;
		plug.iap.getSubscriptionStatus(listener);

        return IAPResult.IAPResponse.RESPONSE_OK.getResponse();
    }

	/**
	 * Passes the status result to the listener saved by the latest getSubscriptionStatus call;
	 * with no listener saved, the result is only logged.
	 */
	public static void onGetSubscriptionStatus(IAPResult res, List<Map<String, Object>> subscriptionList) {
		String log = "";
		if (res != null)
			log = res.toString();
		Log.APICallback("int getSubscriptionStatus(OnGetSubscriptionStatusListener listener)", log);

		Context context = ActivityManager.getInstance().getApplicationContext();
		IAP plug = get(context);

		if (plug != null && plug.getSubscriptionStatusListener != null)
			plug.getSubscriptionStatusListener.onGetSubscriptionStatus(res, subscriptionList);
	}

	/**
	 * Returns the SDK version currently in use.
	 */
	public static String getVersion() {
		// The same constant the constructor logs and createIAP sends in the version log.
		return VERSION;
	}
}
