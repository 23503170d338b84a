package com.pa2.digitalinvaders;

import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

/** Starts the app as Android does and plays the host's and the player's parts. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    ActivityController<MainActivity> controller;
    MainActivity activity;
    DigitalInvaders game;

    void startApp() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        game = activity.digitalInvaders;
        draw();
    }

    /** A game started from the menu with its timers stopped, the given invaders on screen. */
    void playing(Integer... queue) {
        startApp();
        touch(game.r6);
        game.timer.cancel();
        game.timer = new Timer();
        game.display = DigitalInvaders.DISPLAY_GAME;
        game.lives = 3;
        game.invaders.addAll(Arrays.asList(queue));
        game.newInvader = game.new NewInvader();
    }

    /** The surface thread's part: one frame drawn on a canvas of the view's size. */
    TextCanvas draw() {
        TextCanvas canvas = new TextCanvas(Bitmap.createBitmap(game.getWidth(), game.getHeight(), Bitmap.Config.ARGB_8888));
        game.doDraw(canvas);
        return canvas;
    }

    void touch(Rect area) {
        activity.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, area.centerX(), area.centerY(), 0));
    }

    void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        ShadowLooper.idleMainLooper();
    }

    void aimAndFire(int target) {
        while (game.player != target) {
            touch(game.r1);
        }
        touch(game.r2);
    }

    /** Fires the given number of shots at the UFO symbol, which is not on screen. */
    void miss(int shots) {
        for (int shot = 0; shot < shots; shot++) {
            aimAndFire(10);
        }
    }

    /** The app's stored preferences (MainActivity's), to set before it starts. */
    static SharedPreferences.Editor storedPreferences() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MainActivity", Context.MODE_PRIVATE).edit();
    }

    /** Waits on the game's own timers. */
    static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 8000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            SystemClock.sleep(10);
        }
    }

    @After
    public void stopTimers() {
        if (game != null) {
            game.timer.cancel();
        }
    }

    static class TextCanvas extends Canvas {
        final List<String> texts = new ArrayList<>();
        final Bitmap frame;

        TextCanvas(Bitmap bitmap) {
            super(bitmap);
            frame = bitmap;
        }

        @Override
        public void drawText(String text, float x, float y, Paint paint) {
            texts.add(text);
            super.drawText(text, x, y, paint);
        }
    }
}
