/*
 * Gameplay tests that play through aimAndFire and miss, then check score, queue, stage, lives,
 * stored high scores and sounds. Some let the menu and the game's own timers lead into play and
 * wait on them; others use playing() for a stopped-timer game with a fixed queue and run
 * newInvader by hand. Where timers still run, shots and checks sit inside synchronized (game), so
 * no timer task taking that lock runs between them.
 */
package com.pa2.digitalinvaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.Arrays;
import java.util.Timer;

import org.junit.Test;
import org.robolectric.shadows.ShadowSoundPool;

public class GameplayTest extends AppTest {

    @Test
    public void playAimAndFire() {
        startApp();
        touch(game.r6);
        assertEquals(DigitalInvaders.DISPLAY_HIGH_SCORE, game.display);
        waitFor(() -> game.display == DigitalInvaders.DISPLAY_1630);
        waitFor(() -> game.display == DigitalInvaders.DISPLAY_GAME && game.invaders.size() > 0);
        synchronized (game) {
            // Eleven touches step player through 1 to 10 and then wrap to 0, hence aim % 11.
            for (int aim = 1; aim <= 11; aim++) {
                touch(game.r1);
                assertEquals(aim % 11, game.player);
            }
            // The newest symbol is aimed at; indexOf gives its oldest copy, the one a shot
            // removes, and place is 6 at the right-hand end, one less per slot leftward: in [4, 2,
            // 4], place = 6 - (3 - 1 - 0) = 4, so 40 points.
            int target = game.invaders.get(game.invaders.size() - 1);
            int oldest = game.invaders.indexOf(target);
            int place = 6 - (game.invaders.size() - 1 - oldest);
            aimAndFire(target);
            assertEquals(10 * place, game.score);
            assertEquals(1, game.invadersDestroyed);
            assertEquals(29, game.shotsRemaining);
        }
    }

    @Test
    public void scoresByPlaceInBothSlotCounts() {
        playing(1, 7, 3, 7, 5, 6);
        // Symbol and expected points over [1, 7, 3, 7, 5, 6]: 1 is place 1, 10; the left 7 of [7,
        // 3, 7, 5, 6] is place 2, 20, so the oldest duplicate goes first; 6 is place 6, 60; 9
        // misses for 0.
        int[][] shots = {{1, 10}, {7, 20}, {6, 60}, {9, 0}, {3, 40}, {7, 50}};
        for (int[] shot : shots) {
            int before = game.score;
            aimAndFire(shot[0]);
            assertEquals(shot[1], game.score - before);
        }
        assertEquals(Arrays.asList(5), game.invaders);
        assertEquals(24, game.shotsRemaining);

        // Five slots score 20 per place: the left-end 5 of [5, 1, 2, 3, 4] is place 1, 20; the
        // right-end 4 is place 5, 100; the 2 in [1, 2, 3] is place 4, 80.
        game.arrayLength = 5;
        game.invaders.addAll(Arrays.asList(1, 2, 3, 4));
        int[][] fiveSlots = {{5, 20}, {4, 100}, {2, 80}};
        for (int[] shot : fiveSlots) {
            int before = game.score;
            aimAndFire(shot[0]);
            assertEquals(shot[1], game.score - before);
        }
    }

    @Test
    public void ufoFollowsHitsSummingToTen() {
        playing(3, 4, 0, 3);
        aimAndFire(3);
        aimAndFire(4);
        aimAndFire(0);
        assertFalse(game.ufo);
        aimAndFire(3);
        assertTrue(game.ufo);
        game.newInvader.run();
        assertEquals(Arrays.asList(10), game.invaders);
        assertFalse(game.ufo);
        int before = game.score;
        aimAndFire(10);
        // The UFO at place 6 scores a 300 bonus plus 60.
        assertEquals(300 + 60, game.score - before);
        assertEquals(10, game.sumInvaders);
    }

    @Test
    public void sixteenthHitEndsStageAndStageNineWrapsToFiveSlots() {
        playing(5);
        // This makes the next hit the sixteenth, which ends stage 1.
        game.invadersDestroyed = 15;
        aimAndFire(5);
        assertEquals(2, game.stage);
        assertEquals(1100 - 91, game.delay);
        waitFor(() -> game.display == DigitalInvaders.DISPLAY_STAGE);
        waitFor(() -> game.display == DigitalInvaders.DISPLAY_GAME);
        assertEquals(0, game.invadersDestroyed);
        assertEquals(30, game.shotsRemaining);

        // Each pass wraps stage 9 back to stage 1; the first is expected to switch to five slots,
        // the second back to six. The new timer drops screens scheduled by the previous pass.
        for (int slots : new int[] {5, 6}) {
            game.timer.cancel();
            game.timer = new Timer();
            synchronized (game) {
                game.display = DigitalInvaders.DISPLAY_GAME;
                game.stage = 9;
                game.invadersDestroyed = 15;
                game.invaders.add(5);
                aimAndFire(5);
                assertEquals(1, game.stage);
                assertEquals(1100, game.delay);
                assertEquals(slots, game.arrayLength);
            }
        }
    }

    @Test
    public void fullQueueCostsALifeAndStartsANewSequence() {
        // With six slots this queue is full, so the next invader costs a life.
        playing(1, 2, 3, 4, 5, 6);
        game.invadersDestroyed = 4;
        game.newInvader.run();
        assertEquals(2, game.lives);
        assertEquals(DigitalInvaders.DISPLAY_SCORE, game.display);
        waitFor(() -> game.display == DigitalInvaders.DISPLAY_GAME);
        synchronized (game) {
            assertTrue(game.invaders.size() <= 1);
            // numInvaders counts the 4 destroyed plus those queued.
            assertEquals(4 + game.invaders.size(), game.numInvaders);
        }
    }

    @Test
    public void outOfShotsEndsGameSavesHighScoreAndReplayShowsIt() {
        startApp();
        touch(game.r6);
        waitFor(() -> game.display == DigitalInvaders.DISPLAY_GAME && game.invaders.size() > 0);
        synchronized (game) {
            aimAndFire(game.invaders.get(0));
            int score = game.score;
            // One hit and 29 misses spend all 30 shots, which ends the game.
            miss(29);
            assertTrue(game.gameOver);
            assertEquals(DigitalInvaders.DISPLAY_STAGE, game.display);
            assertTrue(draw().texts.contains("GAME OVER"));
            assertEquals(score, game.preferences.getInt("highScore", 0));

            touch(game.r9);
            assertEquals(DigitalInvaders.DISPLAY_HIGH_SCORE, game.display);
            draw();
            // The score as seven zero-padded digits, read after a frame is drawn: 60 would give
            // {0, 0, 0, 0, 0, 6, 0}.
            assertArrayEquals(String.format("%07d", score).chars().map(c -> c - '0').toArray(), game.digits);
        }
    }

    @Test
    public void highScoreKeptPerStartingSpeed() {
        storedPreferences()
                .putInt("speed", 2).commit();
        // Each game ends by losing its last life; the lower second score leaves hs2 at 300 and
        // highScore untouched.
        for (int score : new int[] {300, 200}) {
            playing(1, 2, 3, 4, 5, 6);
            game.lives = 1;
            game.score = score;
            game.newInvader.run();
            assertTrue(game.gameOver);
            assertEquals(300, game.preferences.getInt("hs2", 0));
            assertEquals(0, game.preferences.getInt("highScore", 0));
            // Stops these timers before playing() builds a new app.
            stopTimers();
        }
    }

    @Test
    public void soundsLoadPlayAndRelease() {
        playing(4, 8);
        ShadowSoundPool pool = shadowOf(game.soundPool);
        int[] sounds = {R.raw.hit16, R.raw.miss16, R.raw.ufo16, R.raw.life16, R.raw.stage_hit16,
                R.raw.stage_ufo16, R.raw.go16, R.raw.silence};
        for (int sound : sounds) {
            pool.notifyResourceLoaded(sound, true);
        }
        // The silence plays on the game's timer under the game's lock: read the pool under it too,
        // then stop the silence so that the rest reads the pool alone.
        waitFor(() -> {
            synchronized (game) {
                return pool.wasResourcePlayed(R.raw.silence);
            }
        });
        synchronized (game) {
            game.cancelSilentSound();
        }

        aimAndFire(4);
        assertTrue(pool.wasResourcePlayed(R.raw.hit16));
        aimAndFire(9);
        assertTrue(pool.wasResourcePlayed(R.raw.miss16));

        game.turnSoundOff();
        pool.clearPlayed();
        aimAndFire(8);
        aimAndFire(9);
        assertFalse(pool.wasResourcePlayed(R.raw.hit16) || pool.wasResourcePlayed(R.raw.miss16));

        // Pausing releases the pool; resuming builds a new one.
        controller.pause();
        assertNull(game.soundPool);
        controller.resume();
        assertNotNull(game.soundPool);
    }
}
