/*
 * Tests of the menu and of pausing: back presses and the activity's pause open the exit dialog,
 * whose negative button resumes and whose positive one ends the game; resuming reschedules
 * whichever screen was pending; and the settings dialogs store audio and speed in the app's
 * preferences. Screens driven by the game's timers are awaited with waitFor.
 */
package com.pa2.digitalinvaders;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.view.ViewGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.concurrent.FutureTask;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

public class MenuTest extends AppTest {

    @Test
    public void backOrLeavingPausesAndExitDialogResumesOrEnds() {
        startApp();
        touch(game.r6);
        // Back on the high-score screen pauses, draws PAUSED and opens the exit dialog.
        activity.onBackPressed();
        assertTrue(game.isGamePaused());
        assertTrue(draw().texts.contains("PAUSED"));
        assertTrue(game.alertDialog_exit.isShowing());

        // The negative button resumes on the same screen; until the timers reactivate the pause
        // button, the next back press does nothing.
        click(game.alertDialog_exit, BUTTON_NEGATIVE);
        assertEquals(DigitalInvaders.DISPLAY_HIGH_SCORE, game.display);
        assertFalse(game.isPauseButtonActive());
        activity.onBackPressed();
        assertFalse(game.isGamePaused());
        waitFor(() -> game.isPauseButtonActive());
        waitFor(() -> game.display == DigitalInvaders.DISPLAY_1630);

        // Leaving the activity pauses as back does; the positive button then ends the game,
        // returning to the menu and storing the score of 700 as highScore.
        controller.pause();
        assertTrue(game.isGamePaused());
        assertTrue(game.alertDialog_exit.isShowing());
        game.score = 700;
        click(game.alertDialog_exit, BUTTON_POSITIVE);
        assertTrue(game.isGameOver());
        assertEquals(DigitalInvaders.DISPLAY_START, game.display);
        assertEquals(700, game.preferences.getInt("highScore", 0));
    }

    @Test
    public void resumeReschedulesThePendingScreen() {
        startApp();
        touch(game.r6);
        int[][] pendingThenNext = {
                {DigitalInvaders.DISPLAY_HIGH_SCORE, DigitalInvaders.DISPLAY_1630},
                {DigitalInvaders.DISPLAY_1630, DigitalInvaders.DISPLAY_GAME},
                {DigitalInvaders.DISPLAY_SCORE, DigitalInvaders.DISPLAY_GAME},
                {DigitalInvaders.DISPLAY_STAGE, DigitalInvaders.DISPLAY_GAME},
                {DigitalInvaders.DISPLAY_GAME, DigitalInvaders.DISPLAY_STAGE}};
        // For each pending screen: set it and press back under the lock so no timer moves the
        // display in between, resume, and expect the screen that follows; 16 destroyed makes a
        // resumed game end its stage.
        for (int[] screens : pendingThenNext) {
            waitFor(() -> game.isPauseButtonActive());
            synchronized (game) {
                game.display = screens[0];
                game.invadersDestroyed = screens[0] == DigitalInvaders.DISPLAY_GAME ? 16 : 0;
                activity.onBackPressed();
            }
            click(game.alertDialog_exit, BUTTON_NEGATIVE);
            waitFor(() -> game.display == screens[1]);
        }
        // A stage in play gets its invaders back.
        waitFor(() -> game.isPauseButtonActive());
        synchronized (game) {
            game.display = DigitalInvaders.DISPLAY_GAME;
            game.invadersDestroyed = 0;
            game.invaders.clear();
            activity.onBackPressed();
        }
        click(game.alertDialog_exit, BUTTON_NEGATIVE);
        waitFor(() -> game.invaders.size() > 0);
    }

    @Test
    public void backAfterGameOverGoesToMenu() {
        playing();
        miss(30);
        // With no invaders all 30 shots miss, ending the game on the stage screen.
        assertEquals(DigitalInvaders.DISPLAY_STAGE, game.display);
        activity.onBackPressed();
        assertEquals(DigitalInvaders.DISPLAY_START, game.display);
    }

    @Test
    public void infoButtonShowsInstructions() {
        startApp();
        touch(game.r7);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstructionsActivity.class.getName(), started.getComponent().getClassName());
        InstructionsActivity instructions = Robolectric.buildActivity(InstructionsActivity.class, started).setup().get();
        // Walks content, its ScrollView, the scroll's first child and that child's first TextView,
        // the layout this expects.
        ScrollView scroll = (ScrollView) ((ViewGroup) instructions.findViewById(android.R.id.content)).getChildAt(0);
        TextView rules = (TextView) ((ViewGroup) scroll.getChildAt(0)).getChildAt(0);
        assertTrue(rules.getText().toString().contains("INSTRUCTIONS"));
    }

    @Test
    public void audioSettingFollowsFocus() {
        startApp();
        ShadowAudioManager audio = shadowOf(activity.getSystemService(AudioManager.class));
        touch(game.r10);
        shadowOf(game.alertDialog_settings).clickOnItem(0);
        assertTrue(game.alertDialog_audio.isShowing());

        // Item 0 asks for audio focus; a refused request shows a toast and stores audio as off, a
        // granted one turns it on and stores that.
        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        shadowOf(game.alertDialog_audio).clickOnItem(0);
        assertEquals("Audio Unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(game.preferences.getBoolean("audioOn", true));

        audio.setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        shadowOf(game.alertDialog_audio).clickOnItem(0);
        assertTrue(game.audioOn);
        assertTrue(game.preferences.getBoolean("audioOn", false));

        // Item 1 turns audio off, stores that and abandons focus with the game as listener.
        shadowOf(game.alertDialog_audio).clickOnItem(1);
        assertFalse(game.audioOn);
        assertFalse(game.preferences.getBoolean("audioOn", true));
        assertSame(game, audio.getLastAbandonedAudioFocusListener());

        click(game.alertDialog_audio, BUTTON_POSITIVE);
        touch(game.r10);
        shadowOf(game.alertDialog_settings).clickOnItem(0);
        // Reopened, the audio dialog checks the stored choice, item 1.
        assertEquals(1, game.alertDialog_audio.getListView().getCheckedItemPosition());

        shadowOf(game.alertDialog_audio).clickOnItem(0);
        // A focus loss reported to the game's listener turns audio off again.
        audio.getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertFalse(game.audioOn);
    }

    @Test
    public void focusRefusedOnTheTenthFrameShowsToast() throws Exception {
        startApp();
        shadowOf(activity.getSystemService(AudioManager.class)).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        // Frames 2 to 10 drawn as the surface thread does, on a thread with no Looper.
        FutureTask<Void> frames = new FutureTask<>(() -> {
            for (int frame = 2; frame <= 10; frame++) {
                draw();
            }
            return null;
        });
        new Thread(frames).start();
        frames.get();
        // The toast appears only after the main looper runs.
        ShadowLooper.idleMainLooper();
        assertEquals("Audio Unavailable", ShadowToast.getTextOfLatestToast());
        assertFalse(game.preferences.getBoolean("audioOn", true));
    }

    @Test
    public void speedSettingIsSavedAndStartsTheNextGame() {
        startApp();
        touch(game.r10);
        shadowOf(game.alertDialog_settings).clickOnItem(1);
        // Item 3 of the speed dialog stores speed 2.
        shadowOf(game.alertDialog_speed).clickOnItem(3);
        assertEquals(2, game.preferences.getInt("speed", 5));

        stopTimers();
        // A new app reads the stored speed back: the dialog shows item 3 checked, and a game
        // starts with delay 1400.
        startApp();
        touch(game.r10);
        shadowOf(game.alertDialog_settings).clickOnItem(1);
        assertEquals(3, game.alertDialog_speed.getListView().getCheckedItemPosition());
        click(game.alertDialog_speed, BUTTON_POSITIVE);

        touch(game.r6);
        assertEquals(1400, game.delay);
        assertTrue(draw().texts.contains("Speed 2"));
        waitFor(() -> game.display == DigitalInvaders.DISPLAY_1630);
        assertTrue(draw().texts.contains("Speed 2"));
    }
}
