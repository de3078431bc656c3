/*
 * Checks the IAP entry points against a LocalServer that serves the auth and billing requests. The
 * store's payment answer is set through BillingClient.checkout, and stop sets it back to refusing
 * after each test. The game's side is played by post, which asks the billing server for
 * transactions and sends receipts as the signed-in player, and by deep links delivered to
 * MonsterActivity. Android's side is played by await: it idles the main looper, runs each
 * GooglePlayIAP screen the SDK starts until that screen finishes, and records every other started
 * intent as a link.
 */
package net.zalvovan.m.billing.raven.refer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.StoreAccount;
import com.zalvovan.Session;
import com.zalvovan.core.SessionImpl;
import com.zalvovan.log.impl.LogContentProvider;
import com.zalvovan.monster.MonsterActivity;
import com.zalvovan.server.LocalServer;

import net.zalvovan.m.billing.raven.Purchase;
import net.zalvovan.m.billing.raven.helper.PreferencesManager;
import net.zalvovan.m.billing.raven.impl.google.GooglePlayIAP;
import net.zalvovan.m.billing.raven.listener.OnIabBroadcastListener;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class IAPTest {

    private LocalServer server;
    private Application app;
    private ActivityController<MonsterActivity> game;
    private final List<String> heard = new ArrayList<>();
    private final List<Uri> links = new ArrayList<>();
    /**
     * When set, await clears GooglePlayIAP's static billing manager before each store screen is
     * built, as if the process had been restarted.
     */
    private boolean processRestarts;

    @Before
    public void start() throws Exception {
        // SessionImpl is one shared instance, so its game token is cleared by reflection to start
        // each test signed out.
        Field gameToken = SessionImpl.class.getDeclaredField("gameToken");
        gameToken.setAccessible(true);
        gameToken.set(SessionImpl.getInstance(), null);
        StoreAccount.reset();
        server = new LocalServer();
        app = RuntimeEnvironment.getApplication();
        server.writeDynamicConfiguration(app.getFilesDir(), "alpha");
        Robolectric.setupContentProvider(LogContentProvider.class, "com.zalvovan.monster.logcontentprovider");
        game = Robolectric.buildActivity(MonsterActivity.class).setup();
    }

    @After
    public void stop() {
        // checkout is a static field, so a paying lambda set by one test would otherwise carry
        // over into the next.
        BillingClient.checkout = (activity, skuDetails) -> false;
        server.stop();
    }

    /**
     * Android's part, until the condition holds: the main looper, each store screen the SDK starts
     * (in a restarted process while processRestarts is set), and each link it opens in the app, kept
     * in order for links().
     */
    private void await(BooleanSupplier condition) throws Exception {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<Intent> started = new ArrayList<>();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                // Each intent is put in front, so the list runs in the reverse of the order
                // getNextStartedActivity gives them.
                started.add(0, next);
            }
            for (Intent intent : started) {
                // Intents not aimed at the store screen, such as the links the SDK opens, are only
                // recorded by their data URI.
                if (intent.getComponent() == null || !intent.getComponent().getClassName().equals(GooglePlayIAP.class.getName())) {
                    links.add(intent.getData());
                    continue;
                }
                if (processRestarts) {
                    Field manager = GooglePlayIAP.class.getDeclaredField("mBillingManager");
                    manager.setAccessible(true);
                    manager.set(null, null);
                }
                // The store screen is built from the SDK's intent and run until it finishes
                // itself, for at most about five seconds. It is then taken through the rest of its
                // lifecycle.
                ActivityController<GooglePlayIAP> store = Robolectric.buildActivity(GooglePlayIAP.class, intent).setup();
                for (int j = 0; j < 500 && !store.get().isFinishing(); j++) {
                    shadowOf(Looper.getMainLooper()).idle();
                    Thread.sleep(10);
                }
                store.pause().stop().destroy();
            }
            // The condition is checked only after pending intents are handled, and 500 rounds
            // without it throw.
            if (condition.getAsBoolean()) {
                return;
            }
            Thread.sleep(10);
        }
        throw new AssertionError("timed out");
    }

    private void signIn() throws Exception {
        List<Object> signedIn = new ArrayList<>();
        Session.signIn(signedIn::add);
        // Waits for any sign-in result, success or not.
        await(() -> !signedIn.isEmpty());
    }

    private void created() throws Exception {
        signIn();
        assertTrue(IAP.createIAP("googleplay"));
    }

    /** The game's part: asks its billing server, as the signed-in player. */
    private String post(String path, JSONObject body) throws Exception {
        // Every billing request names the game and the signed-in player, and carries the session's
        // game token in a GameToken header.
        body.put("gameCode", "monster").put("playerId", SessionImpl.getInstance().getPlayerID());
        HttpURLConnection connection = (HttpURLConnection) new URL(server.getUrl() + "/billing" + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("GameToken", SessionImpl.getInstance().getGameToken());
        try (OutputStream output = connection.getOutputStream()) {
            output.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return new String(connection.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * Asks the billing server for a new transaction for the item. The raw response is what
     * PurchaseData is built from.
     */
    private String transaction(String itemId) throws Exception {
        return post("/transaction", new JSONObject().put("itemId", itemId));
    }

    private static String describe(IAPResult result) {
        return result.getResponse() + "/" + result.getDetailCode();
    }

    private String purchase(PurchaseData data) throws Exception {
        int before = heard.size();
        // Records the result as response/detailCode, followed by the product ID when a purchase
        // comes with it, for example 90103/3 gem_100.
        IAP.purchase(data, (result, purchase) -> heard.add(describe(result) + (purchase == null ? "" : " " + purchase.getProductId())));
        await(() -> heard.size() > before);
        return heard.get(before);
    }

    private List<Purchase> remain() throws Exception {
        List<List<Purchase>> remain = new ArrayList<>();
        // Returns the purchase list from the first getRemainTransactions answer.
        IAP.getRemainTransactions((result, purchases) -> remain.add(purchases));
        await(() -> !remain.isEmpty());
        return remain.get(0);
    }

    @Test
    public void createIAPSendsVersionLogsAndKnowsOnlyItsStores() throws Exception {
        // Before googleplay is created, onestore is refused and the promo listener cannot be
        // registered.
        assertFalse(IAP.createIAP("onestore"));
        assertFalse(IAP.registerGooglePromoListener(new OnIabBroadcastListener() { }));
        assertTrue(IAP.createIAP("googleplay"));
        assertEquals("googleplay", IAP.getStoreType());
        assertEquals("4.6.0.1.1", IAP.getVersion());
        assertTrue(IAP.registerGooglePromoListener(new OnIabBroadcastListener() { }));
        assertTrue(IAP.unregisterGooglePromoListener());
        // By the end, two logs with a version field are expected at the server.
        await(() -> server.getLogs().stream().filter(log -> log.optJSONObject("I_LogData").has("version")).count() == 2);
    }

    @Test
    public void purchaseGuardsAnswerAsWritten() throws Exception {
        signIn();
        // Without createIAP, purchase answers 90101 at once as its return value, so no listener is
        // needed.
        assertEquals(90101, IAP.purchase(new PurchaseData(transaction("gem_100")), null));
        IAP.createIAP("onestore");
        // After the failed onestore creation, purchase answers 90102 through the listener.
        assertEquals("90102/0", purchase(new PurchaseData(transaction("gem_100"))));
        IAP.createIAP("googleplay");
        assertEquals("90101/0", purchase(null));
        // A missing response, an empty object, text that is not JSON and a response for another
        // application ID are each refused with 90101.
        for (String response : new String[] { null, "{}", "not json", "{\"resCode\":0,\"applicationId\":\"other.app\"}" }) {
            assertEquals("90101/0", purchase(new PurchaseData(response)));
        }
        // With the game activity destroyed, even a valid transaction is refused with 90101.
        game.pause().stop().destroy();
        assertEquals("90101/0", purchase(new PurchaseData(transaction("gem_100"))));
    }

    @Test
    public void unpaidPurchaseHearsTheStoreRefuse() throws Exception {
        created();
        // checkout refuses here, so the store declines the payment and no transaction remains.
        assertEquals("90103/3 gem_100", purchase(new PurchaseData(transaction("gem_100"))));
        assertTrue(remain().isEmpty());
        // The store screen, recreated from its intent after the process died, has no billing manager yet.
        processRestarts = true;
        assertEquals("90103/3 gem_100", purchase(new PurchaseData(transaction("gem_100"))));
    }

    @Test
    public void paidPurchaseIsSavedConsumedAtTheStoreAndConsumedByTheGame() throws Exception {
        created();
        BillingClient.checkout = (activity, skuDetails) -> true;
        PurchaseData data = new PurchaseData(transaction("gem_100"));
        // A paid purchase is kept as a remaining transaction until the game consumes it.
        assertEquals("0/0 gem_100", purchase(data));
        List<Purchase> saved = remain();
        assertEquals(1, saved.size());
        assertEquals(data.getTransactionId(), saved.get(0).getTransactionId());
        assertEquals("0/0 gem_100", purchase(new PurchaseData(transaction("gem_100"))));

        List<IAPResult> consumed = new ArrayList<>();
        // An empty consumes list is refused with 90101, and its listener still gets a result,
        // which is why two results are awaited below.
        assertEquals(90101, IAP.consumeItems(new ConsumeData("{\"consumes\":[]}"), consumed::add));
        IAP.consumeItems(new ConsumeData("{\"consumes\":[{\"transactionId\":\"" + data.getTransactionId() + "\",\"result\":0}]}"), consumed::add);
        await(() -> consumed.size() == 2);
        assertTrue(consumed.get(1).isSuccess());
        // Only the first transaction was consumed, so the second paid purchase still remains.
        assertEquals(1, remain().size());
    }

    @Test
    public void skuListComesFromTheBillingServerAndIsKeptAtSignIn() throws Exception {
        List<List<IAPSku>> lists = new ArrayList<>();
        signIn();
        // Signing in leaves the SKU list saved in preferences under these names, which is polled
        // for here.
        await(() -> PreferencesManager.read(app, "ZalvovanS.IAP", "NM_IAP_SKU_LIST") != null);
        assertTrue(PreferencesManager.read(app, "ZalvovanS.IAP", "NM_IAP_SKU_LIST")
                .contains("{\"productCode\":\"gem_100\",\"dispAmount\":\"\u20a91,100\"}"));
        SkuData data = new SkuData("googleplay");
        data.setKindType("P");
        IAP.skuList(data, (result, skus) -> lists.add(skus));
        await(() -> !lists.isEmpty());
        // With kind type P the answer holds two SKUs, vip_month first.
        assertEquals(2, lists.get(0).size());
        assertEquals("vip_month", lists.get(0).get(0).getItemId());
    }

    /**
     * The purchase handed back by replaceSubscriptions, kept so its receipt can be sent later.
     */
    private Purchase replaced;

    /**
     * Calls status, restore and replace in turn, waiting for each, and returns their answers in
     * that order. Status and restore give response and list size; replace gives only its response.
     */
    private List<String> subscriptionCalls() throws Exception {
        List<String> answers = new ArrayList<>();
        IAP.getSubscriptionStatus((result, subscriptions) -> answers.add(result.getResponse() + " " + subscriptions.size()));
        await(() -> answers.size() == 1);
        IAP.restoreSubscriptions((result, subscriptions) -> answers.add(result.getResponse() + " " + subscriptions.size()));
        await(() -> answers.size() == 2);
        IAP.replaceSubscriptions(new PurchaseData(transaction("vip_year")), (result, purchase) -> {
            replaced = purchase;
            answers.add(String.valueOf(result.getResponse()));
        });
        await(() -> answers.size() == 3);
        return answers;
    }

    private void deepLink(String uri) throws Exception {
        // Delivers the link as a new intent to the running game activity.
        game.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
    }

    private Uri nextAppLink() throws Exception {
        // Waits until the SDK opens a link, then takes the oldest one.
        await(() -> !links.isEmpty());
        return links.remove(0);
    }

    @Test
    public void subscriptionsNeedASignedInPlayerAndOwnedOnesAreRefused() throws Exception {
        IAP.createIAP("googleplay");
        List<String> answers = new ArrayList<>();
        IAP.getSubscriptionStatus((result, subscriptions) -> answers.add(result.getResponse() + " " + result.getMessage()));
        IAP.restoreSubscriptions((result, subscriptions) -> answers.add(result.getResponse() + " " + result.getMessage()));
        // Before sign-in both calls answer without waiting, each with its own code and the same
        // message.
        assertEquals(List.of("-8621001 Not signed in.", "-8622001 Not signed in."), answers);

        signIn();
        // checkout still refuses, so buying vip_month fails with -8610120, and there is nothing to
        // restore or replace yet.
        assertEquals("-8610120/0 vip_month", purchase(new PurchaseData(transaction("vip_month"))));
        assertEquals(List.of("0 0", "0 0", "-8623126"), subscriptionCalls());

        BillingClient.checkout = (activity, skuDetails) -> true;
        // The deep-link purchase pays for vip_month and answers on the purchaseResult link with
        // resultCode 0.
        deepLink("monster://iap/purchase?productCode=vip_month&type=1&purchaseResult=monster%3A%2F%2Fshop%2Fresult");
        Uri result = nextAppLink();
        assertEquals("0", result.getQueryParameter("resultCode"));
        assertEquals(List.of("0 1", "0 1", "0"), subscriptionCalls());
        // With vip_month now owned it cannot be bought again, and buying vip_year is refused with
        // a different code.
        assertEquals("-8610101/0 vip_month", purchase(new PurchaseData(transaction("vip_month"))));
        assertEquals("-8610105/0 vip_year", purchase(new PurchaseData(transaction("vip_year"))));

        // The game's server takes the replacing subscription's receipt, and the game consumes it with a result (1) that
        // does not exclude it: the store still owns it, but with its status held it is no remaining transaction.
        Purchase vipYear = replaced;
        post("/googleplay/receipt", new JSONObject().put("purchases", new JSONArray().put(new JSONObject(vipYear.toJSONString()))));
        List<Integer> held = new ArrayList<>();
        IAP.getSubscriptionStatus((status, subscriptions) -> held.add(subscriptions.size()));
        await(() -> !held.isEmpty());
        // Once the receipt has been taken, the status call counts two subscriptions.
        assertEquals(2, (int) held.get(0));
        List<IAPResult> consumed = new ArrayList<>();
        IAP.consumeItems(new ConsumeData("{\"consumes\":[{\"transactionId\":\"" + vipYear.getTransactionId() + "\",\"result\":1}]}"), consumed::add);
        await(() -> !consumed.isEmpty());
        assertTrue(remain().isEmpty());
    }

    @Test
    public void deepLinkPurchaseRunsThePayFlowAndAnswersItsResultLink() throws Exception {
        created();
        deepLink("monster://iap/purchase?productCode=gem_100&type=1&purchaseResult=monster%3A%2F%2Fshop%2Fresult");
        Uri refused = nextAppLink();
        // Without payment, the result link keeps the purchaseResult address and carries code 90103
        // and the product code.
        assertEquals("monster://shop/result", refused.buildUpon().clearQuery().build().toString());
        assertEquals("90103", refused.getQueryParameter("resultCode"));
        assertEquals("gem_100", refused.getQueryParameter("productCode"));

        BillingClient.checkout = (activity, skuDetails) -> true;
        deepLink("monster://iap/purchase?productCode=gem_100&type=1&purchaseResult=monster%3A%2F%2Fshop%2Fresult");
        Uri paid = nextAppLink();
        assertEquals(paid.toString(), "0", paid.getQueryParameter("resultCode"));
        assertEquals(Uri.parse("monster://reward"), nextAppLink());
        assertTrue(remain().isEmpty());

        deepLink("monster://iap/purchase?type=1&purchaseResult=monster%3A%2F%2Fshop%2Fresult");
        // Without productCode the flow answers 90101 and also shows an alert dialog.
        assertEquals("90101", nextAppLink().getQueryParameter("resultCode"));
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        deepLink("monster://iap/buylimit/isshow?productCode=gem_100&purchaseResult=monster%3A%2F%2Fshop%2Fresult");
        // An isshow link with a purchaseResult address is answered there with -8630001. With
        // result=true it instead leads to the termsofservice buylimit level page, naming iap as
        // host and dropping result.
        assertEquals("-8630001", nextAppLink().getQueryParameter("resultCode"));
        deepLink("monster://iap/buylimit/isshow?result=true&productCode=gem_100");
        Uri level = nextAppLink();
        assertEquals("termsofservice", level.getHost());
        assertEquals("/buylimit/level", level.getPath());
        assertEquals("iap", level.getQueryParameter("host"));
        assertNull(level.getQueryParameter("result"));
        deepLink("monster://iap/showResult?location=11004&viewState=0&productCode=gem_100&purchaseResult=monster%3A%2F%2Fshop%2Fresult");
        // The showResult link for this location answers -8632100.
        assertEquals("-8632100", nextAppLink().getQueryParameter("resultCode"));
    }

    @Test
    public void antiFraudShowsTheBillingServersPage() throws Exception {
        created();
        List<IAPResult> results = new ArrayList<>();
        TransactionData data = new TransactionData("googleplay");
        data.setItemId("gem_100");
        // antiFraud returns 0 at once and shows a dialog, and the success result is awaited only
        // after the dialog is dismissed.
        assertEquals(0, IAP.antiFraud(data, results::add));
        Dialog view = ShadowDialog.getLatestDialog();
        assertTrue(view.isShowing());
        view.dismiss();
        await(() -> results.size() == 1);
        assertTrue(results.get(0).isSuccess());
    }
}
