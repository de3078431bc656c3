package com.zalvovan.plugin;

/**
 * A plug-in that follows the session's states.
 */
public interface IRequest extends IPlugin {
    void onInitializedSession();

    void onCreatedSession();

    void onUpdatedSession(int state);

    void onSignedSession();
}
