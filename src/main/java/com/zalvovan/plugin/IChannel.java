package com.zalvovan.plugin;

import com.zalvovan.Session;

/**
 * A sign-in channel plug-in: the channel's own sign-in, and its link to the SDK's player.
 */
public interface IChannel extends IPlugin {
    boolean provideOption();

    boolean provideCancelOption();

    boolean checkConfiguration();

    String getName();

    String getCode();

    String getIdKey();

    void print();

    void initialize();

    void signIn(Session.ConnectToChannelListener listener);

    void autoSignIn(Session.ChannelSignInListener listener);

    void signOut(Session.DisconnectFromChannelListener listener);

    void setChannel(String playerId, String playerKey, String channelID, Session.ConnectToChannelListener listener);
}
