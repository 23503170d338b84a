/*
 * Startup tests: the layout of game view and banner, the menu's first frame, stored preferences
 * reaching the game, the error dialog shown when the device has no Play services package, and the
 * banner following the activity's lifecycle, recorded by an AdView subclass.
 */
package com.pa2.digitalinvaders;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

public class StartTest extends AppTest {

    @Test
    public void startsWithGameAboveBannerAndMenu() {
        storedPreferences()
                .putInt("speed", 3).putInt("hs3", 1234).putBoolean("audioOn", false).commit();
        startApp();

        LinearLayout layout = (LinearLayout) game.getParent();
        assertEquals(game, layout.getChildAt(0));
        assertEquals(activity.mAdView, layout.getChildAt(1));
        int screenHeight = activity.getResources().getDisplayMetrics().heightPixels;
        assertEquals(screenHeight - activity.mAdView.getHeight(), game.getHeight());
        assertTrue(activity.mAdView.getHeight() > 0);

        // The start menu: title and the four buttons drawn where their touch areas are.
        assertEquals(DigitalInvaders.DISPLAY_START, game.display);
        Bitmap frame = draw().frame;
        Rect[] areas = {game.r6, game.r10, game.r7, game.r8};
        Bitmap[] art = {game.play_button, game.settings_button, game.info_button, game.games_controller};
        for (int i = 0; i < areas.length; i++) {
            // Compares a pixel near each button bitmap's corner with the frame a third of the
            // bitmap's height above its touch area's centre, so each art must be drawn around its
            // area.
            assertEquals(art[i].getPixel(2, 2), frame.getPixel(areas[i].centerX(), areas[i].centerY() - art[i].getHeight() / 3));
        }
        assertEquals(game.digiInv.getPixel(2, 2), frame.getPixel(game.getWidth() / 2, game.titleY + 2));

        // The stored preferences reach the game: audio off, speed 3 and its high score.
        assertFalse(game.audioOn);
        touch(game.r6);
        // Speed 3 gives a starting delay of 1300, and hs3's 1234 shows as 0001234.
        assertEquals(1300, game.delay);
        draw();
        assertArrayEquals(new int[] {0, 0, 0, 1, 2, 3, 4}, game.digits);
    }

    @Test
    public void playServicesMissingShowsTheirErrorDialog() {
        startApp();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // With no Play services package installed, an error dialog names them.
        assertTrue(shadowOf(dialog).getMessage().toString().contains("Google Play services"));
    }

    @Test
    public void playServicesInstalledShowNoDialog() {
        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        // Installing that package is enough for no dialog to show.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        startApp();
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void bannerFollowsTheActivity() {
        // Only create() runs, and the recording banner replaces mAdView before the main looper
        // runs, so the load posted on ad initialization reaches it; the empty record shows nothing
        // loads earlier.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        activity = controller.get();
        game = activity.digitalInvaders;
        RecordingAdView ad = new RecordingAdView(activity);
        activity.mAdView = ad;
        assertEquals("", ad.calls);
        ShadowLooper.idleMainLooper();
        assertEquals("load ", ad.calls);
        controller.start().resume();
        controller.pause().resume().pause().stop().destroy();
        // Each resume and pause reaches the banner, stop reaches nothing, and destroy reaches
        // destroy.
        assertEquals("load resume pause resume pause destroy ", ad.calls);
    }

    /**
     * Records each call in order as words, without calling AdView's code.
     */
    static class RecordingAdView extends AdView {
        String calls = "";

        RecordingAdView(Context context) {
            super(context);
        }

        @Override
        public void loadAd(AdRequest adRequest) {
            assertNotNull(adRequest);
            calls += "load ";
        }

        @Override
        public void pause() {
            calls += "pause ";
        }

        @Override
        public void resume() {
            calls += "resume ";
        }

        @Override
        public void destroy() {
            calls += "destroy ";
        }
    }
}
