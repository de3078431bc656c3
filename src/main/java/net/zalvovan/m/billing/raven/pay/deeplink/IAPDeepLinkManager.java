package net.zalvovan.m.billing.raven.pay.deeplink;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.zalvovan.Log;
import com.zalvovan.core.ActivityManager;
import com.zalvovan.core.ConfigurationImpl;
import com.zalvovan.plugin.PluginManager;

import net.zalvovan.m.billing.raven.refer.IAPResult;

import java.util.Set;

/**
 * The billing deep links: one whose host is a plug-in's goes to that plug-in; any other goes to the
 * app, as a view intent for its own package.
 */
public class IAPDeepLinkManager {

    private static final String TAG = "IAPDeepLinkManager";

    public static void startDeepLink(Uri uri) {
        Log.d(TAG, "startDeepLink : " + uri);
        if (uri == null || PluginManager.getInstance().openDeepLink(uri)) {
            return;
        }
        Context context = ActivityManager.getInstance().getApplicationContext();
        Intent intent = new Intent(Intent.ACTION_VIEW, uri).setPackage(context.getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "startDeepLink : nothing takes " + uri);
        }
    }

    /** The app's deep link to that host and path, with the query less the removed parameters. */
    public static void startDeepLink(String host, String path, String query, Set<String> removes) {
        Uri source = new Uri.Builder().scheme(ConfigurationImpl.getInstance().getDeepLinkScheme())
                .authority(host).path(path).encodedQuery(query).build();
        Uri.Builder uri = source.buildUpon().clearQuery();
        for (String name : source.getQueryParameterNames()) {
            if (removes == null || !removes.contains(name)) {
                for (String value : source.getQueryParameters(name)) {
                    uri.appendQueryParameter(name, value);
                }
            }
        }
        startDeepLink(uri.build());
    }

    /** The game's purchase result link, with the product and the result added. */
    public static Uri getPurchaseResultUri(String purchaseResult, IAPResult result, String productCode) {
        Uri.Builder uri = Uri.parse(purchaseResult).buildUpon();
        if (!TextUtils.isEmpty(productCode)) {
            uri.appendQueryParameter("productCode", productCode);
        }
        return uri.appendQueryParameter("resultCode", String.valueOf(result.getResponse()))
                .appendQueryParameter("detailCode", String.valueOf(result.getDetailCode()))
                .appendQueryParameter("resultMessage", result.getMessage()).build();
    }

    /** The app's deep link to its reward screen, opened after a purchase. */
    public static Uri getRewardUri() {
        return Uri.parse(ConfigurationImpl.getInstance().getDeepLinkScheme() + "://reward");
    }
}
