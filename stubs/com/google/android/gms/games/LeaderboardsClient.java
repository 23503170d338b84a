// Stand-in for Google Play Games' leaderboards here: no games service is reached; each account's
// best score per leaderboard is kept in the app's preferences, and the leaderboard screen's
// intent carries the leaderboard id and that best score.
package com.google.android.gms.games;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.tasks.Task;

public class LeaderboardsClient {

    private static final String ACTION_SHOW_LEADERBOARD = "com.google.android.gms.games.SHOW_LEADERBOARD";
    private static final String EXTRA_LEADERBOARD_ID = "leaderboardId";
    private static final String EXTRA_SCORE = "score";

    private final SharedPreferences scores;
    private final String account;

    LeaderboardsClient(Context context, GoogleSignInAccount account) {
        scores = context.getSharedPreferences("play_games_leaderboards", Context.MODE_PRIVATE);
        this.account = account.getEmail();
    }

    public void submitScore(String leaderboardId, long score) {
        if (score > best(leaderboardId)) {
            scores.edit().putLong(account + "/" + leaderboardId, score).apply();
        }
    }

    public Task<Intent> getLeaderboardIntent(String leaderboardId) {
        Intent intent = new Intent(ACTION_SHOW_LEADERBOARD)
                .putExtra(EXTRA_LEADERBOARD_ID, leaderboardId)
                .putExtra(EXTRA_SCORE, best(leaderboardId));
        return new Task<>(intent, null);
    }

    private long best(String leaderboardId) {
        return scores.getLong(account + "/" + leaderboardId, 0);
    }
}
