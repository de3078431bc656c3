/*
 * Stand-in for Google Play Games services' achievements client (not served here, a Google sign-in
 * service): plain; the show screen's intent comes back through the real Task library, and progress
 * goes nowhere.
 */
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class AchievementsClient {

    public static final String ACTION_SHOW_ACHIEVEMENTS = "com.google.android.gms.games.SHOW_ACHIEVEMENTS";

    public Task<Intent> getAchievementsIntent() {
        return Tasks.forResult(new Intent(ACTION_SHOW_ACHIEVEMENTS));
    }

    public void unlock(String id) {
    }

    public Task<Void> unlockImmediate(String id) {
        return Tasks.forResult(null);
    }

    public void increment(String id, int numSteps) {
    }

    public Task<Boolean> incrementImmediate(String id, int numSteps) {
        return Tasks.forResult(false);
    }
}
