/*
 * Stand-in for Google Play Games services' leaderboards client (not served here, a Google sign-in
 * service): plain; the show screen's intent comes back through the real Task library, and scores
 * go nowhere.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class LeaderboardsClient {

    public static final String ACTION_SHOW_LEADERBOARDS = "com.google.android.gms.games.SHOW_LEADERBOARDS";

    public Task<Intent> getAllLeaderboardsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_LEADERBOARDS));
    }

    public void submitScore(String id, long score) {
    }

    public Task<Void> submitScoreImmediate(String id, long score) {
        return Tasks.forResult(null);
    }
}
