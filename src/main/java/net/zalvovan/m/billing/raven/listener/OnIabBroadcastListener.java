package net.zalvovan.m.billing.raven.listener;

/**
 * Hears the store's promotion broadcasts; registering it needs the store to be created.
 */
public interface OnIabBroadcastListener {
}
