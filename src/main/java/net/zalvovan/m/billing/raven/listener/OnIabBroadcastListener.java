package net.zalvovan.m.billing.raven.listener;

/**
 * A listener for the store's promotion purchases. Promotions are not supported: GooglePlayIAP keeps
 * no listener, and registering or unregistering one only answers whether the store exists.
 */
public interface OnIabBroadcastListener {
}
