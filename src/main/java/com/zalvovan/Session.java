package com.zalvovan;

import com.zalvovan.core.SessionImpl;

import java.util.List;

/**
 * The game's session with the maker's servers, and the listeners of its channel calls.
 */
public class Session {

    public interface SignInListener {
        void onSignIn(Result result);
    }

    public interface ConnectToChannelListener {
        /** The players the channel's account is linked to, by player ID. */
        void onConnect(Result result, List<String> playerIds);
    }

    public interface ChannelSignInListener {
        void onChannelSignIn(Result result, String channel);
    }

    public interface DisconnectFromChannelListener {
        void onDisconnect(Result result);
    }

    /**
     * Signs this device's player in: the gateway's address table, then the player ID and game
     * token from the auth server.
     */
    public static void signIn(SignInListener listener) {
        SessionImpl.getInstance().signIn(listener);
    }
}
