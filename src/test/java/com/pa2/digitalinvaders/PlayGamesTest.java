package com.pa2.digitalinvaders;

import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

public class PlayGamesTest extends AppTest {

    /** Touches the leaderboard button on the menu and answers the sign-in screen with the data given. */
    IntentForResult leaderboardAfterSignIn(Intent signInResult) {
        touch(game.r8);
        IntentForResult signIn = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.google.android.gms.auth.SIGN_IN", signIn.intent.getAction());
        shadowOf(activity).receiveResult(signIn.intent, Activity.RESULT_OK, signInResult);
        // Null when the answer started no leaderboard.
        return shadowOf(activity).getNextStartedActivityForResult();
    }

    long leaderboardScore() {
        touch(game.r8);
        IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(activity.getString(R.string.leaderboard_high_scores), board.intent.getStringExtra("leaderboardId"));
        // The score submitted, or -1 if the intent has none.
        return board.intent.getLongExtra("score", -1);
    }

    void network(NetworkInfo info) {
        // A null info leaves the device offline.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(info);
    }

    static Intent account() {
        return new Intent().putExtra("account", "player@example.com");
    }

    @Test
    public void signInThenLeaderboard() {
        startApp();
        IntentForResult board = leaderboardAfterSignIn(account());
        // Signing in goes straight on to the leaderboard; with no game played its score is 0.
        assertEquals(9004, board.requestCode);
        assertEquals(activity.getString(R.string.leaderboard_high_scores), board.intent.getStringExtra("leaderboardId"));
        assertEquals(0, leaderboardScore());
    }

    @Test
    public void signInCancelledShowsNothingOtherFailureShowsDialog() {
        startApp();
        // Backing out starts nothing and shows no dialog; a failure status shows the noSignIn
        // dialog.
        assertNull(leaderboardAfterSignIn(null));
        assertFalse(game.alertDialog_noSignIn.isShowing());
        assertNull(leaderboardAfterSignIn(new Intent().putExtra("status", 7)));
        assertTrue(game.alertDialog_noSignIn.isShowing());
    }

    @Test
    public void offlineDialogClosesWhenNetworkReturns() {
        startApp();
        network(null);
        touch(game.r8);
        assertTrue(game.alertDialog_network.isShowing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // A connectivity broadcast while still offline leaves the dialog; one after Wi-Fi connects
        // closes it.
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertTrue(game.alertDialog_network.isShowing());

        network(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        assertFalse(game.alertDialog_network.isShowing());
    }

    @Test
    public void speedFiveGameOverSubmitsScoreWhenSignedIn() {
        startApp();
        leaderboardAfterSignIn(account());
        stopTimers();
        playing(4);
        // A hit at place 6 scores 60, then 29 misses end the game; back returns to the menu.
        aimAndFire(4);
        miss(29);
        activity.onBackPressed();
        assertEquals(60, leaderboardScore());
    }

    @Test
    public void noScoreSubmittedSignedOutOrAtAnotherSpeed() {
        playing();
        game.score = 500;
        controller.pause();
        // Ending from the exit dialog while signed out is expected to submit nothing, even after
        // signing in.
        click(game.alertDialog_exit, BUTTON_POSITIVE);
        controller.resume();
        leaderboardAfterSignIn(account());
        assertEquals(0, leaderboardScore());

        stopTimers();
        storedPreferences()
                .putInt("speed", 4).commit();
        // At speed 4 a game lost with 900 points submits nothing.
        playing(1, 2, 3, 4, 5, 6);
        game.score = 900;
        game.lives = 1;
        game.newInvader.run();
        activity.onBackPressed();
        assertEquals(0, leaderboardScore());
    }
}
