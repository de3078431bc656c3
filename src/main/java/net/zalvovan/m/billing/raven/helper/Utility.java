/*
 * Billing helpers: a one-time advertising-ID request cached in a static field, JSON text for a
 * string map, and random transaction IDs drawn from a shared SecureRandom.
 */
package net.zalvovan.m.billing.raven.helper;

import android.content.Context;

import com.zalvovan.util.Utils;

import org.json.JSONObject;

import java.security.SecureRandom;
import java.util.Map;

public class Utility {

    private static final SecureRandom random = new SecureRandom();
    private static String adid = null;
    private static boolean adidRequested = false;

    /** Reads the advertising ID once, for the billing logs. */
    public static synchronized void initADID(Context context) {
        // The flag is set before any answer arrives, so a lookup that yields null is never
        // retried. getADID stays null until the main-thread callback runs.
        if (adidRequested) {
            return;
        }
        adidRequested = true;
        Utils.getAdvertisingId(context, new Utils.OnAdvertisingIdListener() {
            @Override
            public void onAdvertisingId(String advertisingId) {
                adid = advertisingId;
            }
        });
    }

    public static String getADID() {
        return adid;
    }

    public static String mapToJsonString(Map<String, String> map) {
        return new JSONObject(map).toString();
    }

    /** A random transaction ID of the given number of digits. */
    public static long generateTransactionId(int digits) {
        long low = (long) Math.pow(10, digits - 1);
        // For digits 3, low is 100 and the result is 100 plus less than 900, so it lies in 100 to
        // 999. It stays within a long for digits from 1 to 18.
        return low + (long) (random.nextDouble() * (9 * low));
    }
}
