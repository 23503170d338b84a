/*
 * Runs a number-shooting game on a SurfaceView. Timer tasks push random digits into a row; the
 * player steps an aim digit with one on-screen button and fires with the other to remove the
 * oldest matching digit. A stage ends when 16 digits are destroyed. Control flows from startGame
 * to NewStage1, NewStage, startSequence and the repeating NewInvader, with EndStage, ScoreTimer
 * and the game-over branches looping back or stopping. The Timer thread running those tasks, the
 * UI thread running touches and dialogs, and SurfaceThread drawing all share the game fields. The
 * tasks and touch handler change game state inside synchronized blocks on this object, and setting
 * updateScreen asks SurfaceThread for a redraw.
 */
package com.pa2.digitalinvaders;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

public class DigitalInvaders extends SurfaceView implements SurfaceHolder.Callback, AudioManager.OnAudioFocusChangeListener {

    /**
     * Runs every game TimerTask and the PlaySilence task. pauseGame cancels it and installs a new
     * Timer, because a cancelled java.util.Timer rejects new tasks with IllegalStateException.
     */
    Timer timer = new Timer();
    Timer timer2 = new Timer();
    NewInvader newInvader;
    NewStage newStage;
    NewStage1 newStage1;
    ScoreTimer scoreTimer;
    EndStage endStage;
    /**
     * Invaders hit in the current stage; reaching 16 ends the stage. NewStage resets it to 0 and
     * startSequence copies it into numInvaders.
     */
    volatile int invadersDestroyed;
    /**
     * Flips each time stage 9 is cleared; while true the row holds 5 digits instead of 6 and hits
     * score 20 per step instead of 10.
     */
    boolean secondSet;
    boolean hit;
    /**
     * Set when the running sum of hit digits becomes a multiple of 10; the next NewInvader run
     * then adds the value 10 instead of a random digit and clears the flag.
     */
    boolean ufo;
    /**
     * Sum of the hit digits 1 to 9 in this stage; hits on 0 and 10 leave it unchanged. Example:
     * hitting 3 then 7 gives 10, which sets ufo.
     */
    int sumInvaders;
    /**
     * Slots in the row, 6 or 5. NewInvader treats a row of this size as full, and doDraw
     * right-aligns the row against it.
     */
    int arrayLength;
    /**
     * Real invaders that have appeared in this stage; at 16 NewInvader adds filler 11s instead.
     * startSequence sets it to invadersDestroyed, so after a lost life only the undestroyed count
     * reappears.
     */
    int numInvaders;
    /**
     * True when the stage-clearing shot was a plain hit, false when it was the UFO; EndStage picks
     * its 1825 or 1785 ms wait from it.
     */
    boolean stageHit;
    volatile boolean gameOver;
    /**
     * False for 600 ms after resumeGame until PauseButtonTimer sets it again; read through
     * isPauseButtonActive.
     */
    volatile boolean pauseButtonActive;
    volatile boolean gamePaused;
    /**
     * Digits now in the row, oldest first: NewInvader appends, the fire handler removes the first
     * match and startSequence clears it. Values 0 to 9 are digits, 10 is the UFO and 11 is a
     * filler that drawDigit skips.
     */
    ArrayList<Integer> invaders = new ArrayList<>();
    /**
     * Seven decimal digits of a score, most significant first, filled by fillScoreArray and read
     * right after by doDraw.
     */
    int[] digits = new int[7];
    Iterator <Integer> iterator;
    Integer invader;
    int invaderIndex;
    int frameCount;
    float xPos;
    float yPos;
    /**
     * Milliseconds between NewInvader runs. setSpeed sets it from 1100 to 1500, each cleared stage
     * subtracts 91, and clearing stage 9 resets it. At speed 5, stage 9 runs at 1100 - 8 * 91 =
     * 372.
     */
    int delay;
    /**
     * First-run wait of the NewInvader task that resumeGame reschedules: the smaller of delay and
     * 450 ms.
     */
    int resumeDelay;
    /**
     * Written from the timer and UI threads and read by SurfaceThread, hence volatile.
     */
    protected volatile int score;
    /**
     * Best score at speed 5, saved under the key highScore; hs1 to hs4 hold the best at speeds 1
     * to 4 under keys of the same names.
     */
    protected volatile int highScore;
    private volatile int hs1;
    private volatile int hs2;
    private volatile int hs3;
    private volatile int hs4;
    AudioManager audioManager;
    ConnectivityManager connectivityManager;
    NetworkInfo networkInfo;
    /**
     * Whether sounds play; saved as audioOn and changed by the audio dialog and by audio-focus
     * callbacks.
     */
    boolean audioOn;
    /**
     * Speed levels as stored in preferences; the speed dialog lists them in reverse, with row 0
     * meaning SPEED5.
     */
    static final int SPEED1 = 1;
    static final int SPEED2 = 2;
    static final int SPEED3 = 3;
    static final int SPEED4 = 4;
    static final int SPEED5 = 5;
    private int speed;
    /**
     * Speed captured by startGame. delay, the high-score slot and the leaderboard call use it, so
     * changing the setting mid-game affects only the speed label until the next game.
     */
    private int speedWhenGameStarted;
    static final int AIM_BUTTON = 0;
    static final int FIRE_BUTTON = 1;
    /**
     * Sound chosen by the last fire tap; played at the end of the fire branch and kept for taps
     * that do not set it.
     */
    int fireButtonSound;
    /**
     * Set after a stage-clear sound so extra fire taps before the stage screen appears play
     * nothing.
     */
    static final int SOUND_NONE = 6;
    static final int SOUND_HIT_STAGE = 3;
    static final int SOUND_UFO_STAGE = 4;
    static final int SOUND_GAME_OVER = 5;
    static final int SOUND_HIT = 0;
    static final int SOUND_MISS = 1;
    static final int SOUND_UFO = 2;
    /**
     * Stage 1 to 9 of the current set. It advances both when a stage is cleared and on game over,
     * so the stage screen shows stage - 1 as the stage just played.
     */
    protected volatile int stage;
    /**
     * Aim value, stepped 0, 1 … 10 and back to 0 by the aim button; 10 matches the UFO.
     */
    protected volatile int player;
    /**
     * Lives left in the stage: NewStage sets 3 and NewInvader lowers it when the row fills.
     */
    protected volatile int lives;
    int score6;
    int score7;
    int score8;
    SoundPool soundPool;
    int silence_soundId;
    int hit_soundId;
    int miss_soundId;
    int ufo_soundId;
    int life_soundId;
    int hit_stage_soundId;
    int ufo_stage_soundId;
    int gameOver_soundId;
    /**
     * Count of load-complete callbacks; the eighth starts the silent loop.
     */
    int loaded;
    /**
     * Left and right volume that playSound passes for every game sound.
     */
    float vol = 0.12f;
    PlaySilence playSilence;
    /**
     * Loop condition of SurfaceThread; set by surfaceCreated and cleared by surfaceDestroyed.
     */
    volatile boolean mRun;
    /**
     * Touch areas built in finishSetup: r6 play, r7 info, r8 games controller, r9 the restart
     * button on the stage screen, r10 settings. Each is its image bounds grown by 10 dp on every
     * side.
     */
    Rect r6;
    Rect r7;
    Rect r8;
    Rect r9;
    Rect r10;
    Thread thread;
    /**
     * Fire taps left in the stage. NewStage resets it to 30, and reaching 0 before 16 hits ends
     * the game.
     */
    int shotsRemaining = 30;
    SharedPreferences.Editor editor;
    Context context;
    SharedPreferences preferences;
    SurfaceThread surfaceThread;
    /**
     * Redraw request: any thread sets it; SurfaceThread clears it and draws one frame.
     */
    volatile boolean updateScreen;
    int screenWidth;
    int screenHeight;
    /**
     * Screen density that scales every dp size in the layout.
     */
    float dp;
    /**
     * Height of the digit panel in dp; r3 spans from 5 dp to display_height + 5 dp.
     */
    int display_height;
    /**
     * Screen that was showing when pauseGame ran; resumeGame restores it.
     */
    int displayBeforePause;
    int titleX;
    int titleY;
    int settings_buttonX;
    int settings_buttonY;
    int info_buttonX;
    int info_buttonY;
    int games_controllerX;
    int games_controllerY;
    int play_buttonX;
    int play_buttonY;
    int play2_buttonX;
    int play2_buttonY;
    /**
     * Left edges of the aim digit, the lives image and the start of the row; each is one digitSize
     * right of the previous.
     */
    int digitX_Pos1;
    int digitX_Pos2;
    int digitX_Pos3;
    /**
     * Shared top edge of every digit and lives bitmap.
     */
    float digitY;
    int r1_height;
    int r1_bottom;
    int r1_top;
    /**
     * r1 is the AIM button, r2 the FIRE button and r3 the digit panel. The RectF copies feed
     * drawRoundRect, and r1w and r2w are the touch areas.
     */
    Rect r1;
    Rect r1w;
    RectF r1F;
    Rect r2;
    Rect r2w;
    RectF r2F;
    Rect r3;
    RectF r3F;
    int digitSize;
    Bitmap num0;
    Bitmap num1;
    Bitmap num2;
    Bitmap num3;
    Bitmap num4;
    Bitmap num5;
    Bitmap num6;
    Bitmap num7;
    Bitmap num8;
    Bitmap num9;
    Bitmap num_n;
    Bitmap lives1;
    Bitmap lives2;
    Bitmap lives3;
    Bitmap digiInv;
    Bitmap play_button;
    Bitmap settings_button;
    Bitmap info_button;
    Bitmap games_controller;
    /**
     * Label anchor positions computed from the text bounds so each label is centred on its box.
     */
    int t2x;
    int t3x;
    int t1x;
    int t1y;
    int t2y;
    int t3y;
    int t4x;
    int t4y;
    int t5x;
    int t5y;
    int t6x;
    int t7x;
    int t8x;
    int t9x;
    AlertDialog.Builder builder1;
    AlertDialog alertDialog_exit;
    AlertDialog.Builder builder2;
    AlertDialog alertDialog_network;
    AlertDialog.Builder builder3;
    AlertDialog alertDialog_noSignIn;
    AlertDialog.Builder builder4;
    AlertDialog alertDialog_settings;
    AlertDialog.Builder builder5;
    AlertDialog alertDialog_audio;
    AlertDialog.Builder builder6;
    AlertDialog alertDialog_speed;
    /**
     * Which screen doDraw paints and which touch areas handleTouchEvent checks; one of the
     * DISPLAY_ constants below.
     */
    protected volatile int display;
    static final int DISPLAY_SCORE = 0;
    static final int DISPLAY_HIGH_SCORE = 1;
    static final int DISPLAY_STAGE = 2;
    static final int DISPLAY_GAME = 3;
    static final int DISPLAY_START = 4;
    static final int DISPLAY_PAUSED = 5;
    /**
     * Screen before the first stage: it draws 1, 6, the lives1 image, 3 and 0, matching the 16
     * invaders and 30 shots each stage uses.
     */
    static final int DISPLAY_1630 = 6;
    String aim_text = "AIM";
    String fire_text = "FIRE";
    String game_over_text = "GAME OVER";
    String paused_text = "PAUSED";
    String practice_mode_text = "Practice Mode";
    String speed1_text = "Speed 1";
    String speed2_text = "Speed 2";
    String speed3_text = "Speed 3";
    String speed4_text = "Speed 4";
    /**
     * Measured once in the constructor so labels can be centred.
     */
    Rect bounds1 = new Rect();
    Rect bounds2 = new Rect();
    Rect bounds3 = new Rect();
    Rect bounds4 = new Rect();
    Rect bounds5 = new Rect();
    Rect bounds6 = new Rect();
    Rect bounds7 = new Rect();
    Rect bounds8 = new Rect();
    Rect bounds9 = new Rect();
    /**
     * paint1 fills the green buttons, paint2 writes their labels, paint3 clears to black and
     * writes GAME OVER, paint4 writes PAUSED, paint5 fills the panel and paint6 writes the speed
     * labels.
     */
    Paint paint1 = new Paint();
    Paint paint2 = new Paint();
    Paint paint3 = new Paint();
    Paint paint4 = new Paint();
    Paint paint5 = new Paint();
    Paint paint6 = new Paint();

    /**
     * Cleared once doDraw has counted ten frames.
     */
    boolean countingFirstFrames = true;
    /**
     * Makes doDraw call finishSetup on its first frame only.
     */
    boolean finish_setup = true;
    String[] gpgServicesList = {"Show Leaderboard", "Sign Out",};

    /**
     * Loads saved scores and the audio and speed settings, decodes the bitmaps, measures text and
     * places the buttons and panel from the display metrics, then builds six dialogs. It leaves
     * the view on the start screen with gameOver true. Layout that needs the view height waits for
     * finishSetup.
     */
    public DigitalInvaders(Context context, DisplayMetrics displayMetrics, SharedPreferences preferences) {
        super(context);

        getHolder().addCallback(this);
        getHolder().setFormat(PixelFormat.RGBA_8888);
        screenWidth = displayMetrics.widthPixels;
        screenHeight = displayMetrics.heightPixels;
        dp = displayMetrics.density;
        this.context = context;
        this.preferences = preferences;
        highScore = preferences.getInt("highScore", 0);
        hs1 = preferences.getInt("hs1", 0);
        hs2 = preferences.getInt("hs2", 0);
        hs3 = preferences.getInt("hs3", 0);
        hs4 = preferences.getInt("hs4", 0);
        audioOn = preferences.getBoolean("audioOn", true);
        // With no stored value the game starts at the fastest speed.
        speed = preferences.getInt("speed", SPEED5);

        num0 = BitmapFactory.decodeResource(context.getResources(), R.drawable.num0);
        num1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.num1);
        num2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.num2);
        num3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.num3);
        num4 = BitmapFactory.decodeResource(context.getResources(), R.drawable.num4);
        num5 = BitmapFactory.decodeResource(context.getResources(), R.drawable.num5);
        num6 = BitmapFactory.decodeResource(context.getResources(), R.drawable.num6);
        num7 = BitmapFactory.decodeResource(context.getResources(), R.drawable.num7);
        num8 = BitmapFactory.decodeResource(context.getResources(), R.drawable.num8);
        num9 = BitmapFactory.decodeResource(context.getResources(), R.drawable.num9);
        num_n = BitmapFactory.decodeResource(context.getResources(), R.drawable.num_n);
        lives1 = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives1);
        lives2 = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives2);
        lives3 = BitmapFactory.decodeResource(context.getResources(), R.drawable.lives3);
        digiInv = BitmapFactory.decodeResource(context.getResources(), R.drawable.di);
        play_button = BitmapFactory.decodeResource(context.getResources(), R.drawable.play_button);
        info_button = BitmapFactory.decodeResource(context.getResources(), R.drawable.info_button);
        settings_button = BitmapFactory.decodeResource(context.getResources(), R.drawable.settings_button);
        games_controller = BitmapFactory.decodeResource(context.getResources(), R.drawable.games_controller);
        paint3.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        paint1.setARGB(255, 0, 240, 20);
        paint1.setAntiAlias(true);
        paint2.setColor(Color.BLACK);
        paint3.setColor(Color.BLACK);
        paint4.setColor(Color.BLACK);
        paint5.setARGB(255, 248, 248, 248);
        paint5.setAntiAlias(true);
        paint6.setARGB(255, 248, 248, 248);
        paint6.setAntiAlias(true);
        paint2.setTextSize((int) (20 * dp));
        paint3.setTextSize((int) (14 * dp));
        paint4.setTextSize((int) (28 * dp));
        paint6.setTextSize((int) (16 * dp));
        paint2.setAntiAlias(true);
        paint3.setAntiAlias(true);
        paint4.setAntiAlias(true);
        // These bounds feed the t*x and t*y label positions computed below.
        paint2.getTextBounds(aim_text, 0, aim_text.length(), bounds1);
        paint2.getTextBounds(fire_text, 0, fire_text.length(), bounds2);
        paint4.getTextBounds(paused_text, 0, paused_text.length(), bounds3);
        paint3.getTextBounds(game_over_text, 0, game_over_text.length(), bounds4);
        paint6.getTextBounds(practice_mode_text, 0, practice_mode_text.length(), bounds5);
        paint6.getTextBounds(speed1_text, 0, speed1_text.length(), bounds6);
        paint6.getTextBounds(speed2_text, 0, speed2_text.length(), bounds7);
        paint6.getTextBounds(speed3_text, 0, speed3_text.length(), bounds8);
        paint6.getTextBounds(speed4_text, 0, speed4_text.length(), bounds9);
        display_height = 94;
        r1_height = 85;
        // The button row starts at 63% of the screen height and is 85 dp tall. Example: a 1920 px
        // height and dp 3 give a top of 1209 and a bottom of 1464.
        r1_top = (int) (0.63 * screenHeight);
        r1_bottom = r1_top + (int)(85 * dp);
        // The two buttons sit 16 dp on each side of the centre and are 85 dp wide. Example: a 1080
        // px width and dp 3 give AIM from 237 to 492 and FIRE from 588 to 843.
        r1 = new Rect(screenWidth / 2 - (int)(101 * dp), r1_top, screenWidth / 2 - (int)(16 * dp), r1_bottom);
        r2 = new Rect(screenWidth / 2 + (int)(16 * dp), r1_top, screenWidth / 2 + (int)(101 * dp), r1_bottom);
        // One digit slot is 34 dp wide, and every digit position is a multiple of it.
        digitSize = (int)(34 * dp);
        int digitsWidth = 11 * digitSize;
        int lives1Width = (int)(0.8 * num0.getWidth());
        // The panel should be digitsWidth minus lives1Width wide and centred. If that does not fit
        // inside 11 dp margins, it fills the width between them. Example: dp 3 and a 100 px num0
        // give 1122 - 80 = 1042; on a 1080 px screen 1014 <= 1042, so the panel spans 33 to 1047.
        if (screenWidth - (int)(11 * dp) - (int)(11 * dp) <= digitsWidth - lives1Width) {
            r3 = new Rect((int) (11 * dp), (int) (5 * dp), screenWidth - (int) (11 * dp), (int) ((display_height + 5) * dp));
        }
        else {
            r3 = new Rect((screenWidth - (digitsWidth - lives1Width)) / 2, (int) (5 * dp), (screenWidth + (digitsWidth - lives1Width)) / 2, (int) ((display_height + 5) * dp));
        }
        // Touch areas are the buttons grown by 10 dp per side, so taps just outside a button still
        // count.
        r1w = new Rect(r1.left - (int) (10 * dp), r1.top - (int) (10 * dp), r1.right + (int) (10 * dp), r1.bottom + (int) (10 * dp));
        r2w = new Rect(r2.left - (int) (10 * dp), r2.top - (int) (10 * dp), r2.right + (int) (10 * dp), r2.bottom + (int) (10 * dp));
        r1F = new RectF(r1);
        r2F = new RectF(r2);
        r3F = new RectF(r3);
        // Labels are centred on their button from half the text width and height; the small dp
        // offsets shift them slightly left.
        t1x = r1.centerX() - bounds1.width() / 2 - (int) (0.67 * dp);
        t1y = r1.centerY() + bounds1.height() / 2;
        t2x = r2.centerX() - bounds2.width() / 2 - (int) (1.34 * dp);
        t2y = r2.centerY() + bounds2.height() / 2;
        t3x = r3.centerX() - bounds3.width() / 2;
        t3y = r3.centerY() + bounds3.height() / 2;
        t5x = r3.centerX() - bounds5.width() / 2;
        // Speed labels sit three text heights below the panel's bottom edge.
        t5y = r3.bottom + (3 * bounds5.height());
        t6x = r3.centerX() - bounds6.width() / 2;
        t7x = r3.centerX() - bounds7.width() / 2;
        t8x = r3.centerX() - bounds8.width() / 2;
        t9x = r3.centerX() - bounds9.width() / 2;
        connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        builder1 = new AlertDialog.Builder(context, R.style.alertDialog);   // Instantiate an AlertDialog.Builder with its constructor.
        builder1.setMessage("Exit Game?");  // Chain together various setter methods to set the dialog characteristics.
        // Yes ends the game and saves the score; No resumes the paused game.
        builder1.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                exitGame();
            }
        });
        builder1.setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                resumeGame();
            }
        });
        alertDialog_exit = builder1.create();   // Create the AlertDialog.
        alertDialog_exit.setCanceledOnTouchOutside(false);
        // Both cancel paths are off, so the dialog closes only through Yes or No, which run
        // exitGame or resumeGame.
        alertDialog_exit.setCancelable(false);

        builder2 = new AlertDialog.Builder(context, R.style.alertDialog);   // Instantiate an AlertDialog.Builder with its constructor.
        builder2.setMessage("Please check your network connection");  // Chain together various setter methods to set the dialog characteristics.
        builder2.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog_network.dismiss();
            }
        });
        alertDialog_network = builder2.create();   // Create the AlertDialog.
        alertDialog_network.setCanceledOnTouchOutside(false);

        builder3 = new AlertDialog.Builder(context, R.style.alertDialog);   // Instantiate an AlertDialog.Builder with its constructor.
        builder3.setMessage("Could not sign-in");  // Chain together various setter methods to set the dialog characteristics.
        builder3.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog_noSignIn.dismiss();
            }
        });
        alertDialog_noSignIn = builder3.create();   // Create the AlertDialog.
        alertDialog_noSignIn.setCanceledOnTouchOutside(false);

        builder4 = new AlertDialog.Builder(context, R.style.alertDialog);   // Instantiate an AlertDialog.Builder with its constructor.
        builder4.setTitle("Settings");  // Chain together various setter methods to set the dialog characteristics.
        CharSequence settings_items[] = {"Audio", "Speed"};
        // The Audio and Speed rows each open their own dialog.
        builder4.setItems(settings_items, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {   // The 'which' argument contains the index position of the selected item
                switch (which) {
                    case 0:
                        // The sub dialog is rebuilt before showing so its checked row matches the
                        // current setting.
                        createAudioDialog();
                        alertDialog_audio.show();
                        break;
                    case 1:
                        createSpeedDialog();
                        alertDialog_speed.show();
                        break;
                }
            }
        });
        builder4.setPositiveButton("CANCEL", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog_settings.dismiss();
            }
        });
        alertDialog_settings = builder4.create();   // Create the AlertDialog.
        alertDialog_settings.setCanceledOnTouchOutside(false);

        builder5 = new AlertDialog.Builder(context, R.style.alertDialog);   // Instantiate an AlertDialog.Builder with its constructor.
        builder5.setTitle("Audio");  // Chain together various setter methods to set the dialog characteristics.
        CharSequence audio_items[] = {"On", "Off"};
        int checkedItem;
        // Pre-checks On or Off from the loaded setting.
        if (audioOn) {
            checkedItem = 0;
        }
        else {
            checkedItem = 1;
        }
        builder5.setSingleChoiceItems(audio_items, checkedItem, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {   // The 'which' argument contains the index position of the selected item
                switch (which) {
                    case 0:
                        // Choosing On turns audio on only if focus is granted; otherwise
                        // requestAudioFocus stores it as off.
                        requestAudioFocus();
                        break;
                    case 1:
                        turnSoundOff();
                        break;
                }
            }
        });
        builder5.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog_audio.dismiss();
            }
        });
        alertDialog_audio = builder5.create();   // Create the AlertDialog.
        alertDialog_audio.setCanceledOnTouchOutside(false);

        builder6 = new AlertDialog.Builder(context, R.style.alertDialog);   // Instantiate an AlertDialog.Builder with its constructor.
        builder6.setTitle("Speed");  // Chain together various setter methods to set the dialog characteristics.
        CharSequence fastMark = "\u2655";
        CharSequence speed_items[] = {"5  (fast) " + fastMark, "4", "3", "2", "1  (slow)"};
        int checkedSpeedItem;
        // Maps the stored speed to its row: SPEED5 is row 0 and SPEED1 row 4; any other value
        // checks row 0.
        switch (this.speed) {
            case SPEED5:
                checkedSpeedItem = 0;
                break;
            case SPEED4:
                checkedSpeedItem = 1;
                break;
            case SPEED3:
                checkedSpeedItem = 2;
                break;
            case SPEED2:
                checkedSpeedItem = 3;
                break;
            case SPEED1:
                checkedSpeedItem = 4;
                break;
            default:
                checkedSpeedItem = 0;
        }
        builder6.setSingleChoiceItems(speed_items, checkedSpeedItem, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {   // The 'which' argument contains the index position of the selected item
                switch (which) {
                    case 0:
                        speed = SPEED5;
                        break;
                    case 1:
                        speed = SPEED4;
                        break;
                    case 2:
                        speed = SPEED3;
                        break;
                    case 3:
                        speed = SPEED2;
                        break;
                    case 4:
                        speed = SPEED1;
                        break;
                }
                // The new speed is saved at once; a running game keeps speedWhenGameStarted.
                updateSpeedPreferences();
            }
        });
        builder6.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                alertDialog_speed.dismiss();
            }
        });
        alertDialog_speed = builder6.create();   // Create the AlertDialog.
        alertDialog_speed.setCanceledOnTouchOutside(false);

        // Start screen with no game running; the first frame is requested.
        gameOver = true;
        display = DISPLAY_START;
        updateScreen = true;

    }

    /**
     * Requests lasting focus on the music stream. Granted turns audio on; refused shows a toast
     * and turns it off. Either result is saved.
     */
    public void requestAudioFocus() {

        int requestAudioFocusResult = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
        if (requestAudioFocusResult == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            audioOn = true;
            editor = preferences.edit();
            editor.putBoolean("audioOn", audioOn);
            editor.apply();
        }
        else {
            Toast.makeText(context, "Audio Unavailable", Toast.LENGTH_SHORT).show();
            audioOn = false;
            editor = preferences.edit();
            editor.putBoolean("audioOn", audioOn);
            editor.apply();
        }
    }

    /**
     * Gives up audio focus and saves audio as off, after which playSound plays nothing.
     */
    public void turnSoundOff() {

        audioOn = false;
        audioManager.abandonAudioFocus(this);
        editor = preferences.edit();
        editor.putBoolean("audioOn", audioOn);
        editor.apply();

    }

    /**
     * Builds the pool and starts loading eight sounds. load returns each sample id at once while
     * loading goes on in the background, and the listener counts completions.
     */
    public void createNewSoundPool() {

        // Up to four sounds can play at once; the attributes mark them as game audio.
        soundPool = new SoundPool.Builder().setMaxStreams(4).setAudioAttributes(new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_GAME).setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).build()).build();
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Counts each completion whatever its status value.
                loaded++;
                // Once all eight sounds are loaded, start the periodic silent playback
                if (loaded == 8) {
                    playSilentSound(0);
                }
            }
        });
        hit_soundId = soundPool.load(context, R.raw.hit16, 1);
        miss_soundId = soundPool.load(context, R.raw.miss16, 1);
        ufo_soundId = soundPool.load(context, R.raw.ufo16, 1);
        life_soundId = soundPool.load(context, R.raw.life16, 1);
        hit_stage_soundId = soundPool.load(context, R.raw.stage_hit16, 1);
        ufo_stage_soundId = soundPool.load(context, R.raw.stage_ufo16, 1);
        gameOver_soundId = soundPool.load(context, R.raw.go16, 1);
        silence_soundId = soundPool.load(context, R.raw.silence, 1);

    }

    /**
     * Pauses every active stream of the pool; used just before the restart sound after game over.
     */
    public void pauseSound() {

        soundPool.autoPause();

    }

    /**
     * The field is set to null, so playSound and PlaySilence skip playback until a new pool
     * exists.
     */
    public void releaseSoundPool() {

        soundPool.release();
        soundPool = null;
    }

    /**
     * Plays the silence sample every second on the game timer, starting after initialDelay ms. It
     * stops when the task is cancelled or the timer is cancelled.
     */
    public void playSilentSound(long initialDelay) {

        playSilence = new PlaySilence();
        timer.scheduleAtFixedRate(playSilence, initialDelay, 1000);

    }

    /**
     * Does nothing if the silent loop was never started.
     */
    public void cancelSilentSound() {

        if (playSilence != null) {
            playSilence.cancel();
        }
    }

    /**
     * Replaces the settings dialog with a fresh one from builder4 each time the settings button is
     * tapped.
     */
    public void createSettingsDialog() {
        alertDialog_settings.dismiss();
        alertDialog_settings = builder4.create();   // Create the AlertDialog.
        alertDialog_settings.setCanceledOnTouchOutside(false);

    }

    /**
     * Rebuilds the audio dialog so its checked row reflects audioOn now, which focus callbacks may
     * have changed since the last build.
     */
    public void createAudioDialog() {
        alertDialog_audio.dismiss();
        CharSequence audio_items[] = {"On", "Off"};
        int checkedItem;
        if (audioOn) {
            checkedItem = 0;
        }
        else {
            checkedItem = 1;
        }
        builder5.setSingleChoiceItems(audio_items, checkedItem, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {   // The 'which' argument contains the index position of the selected item
                switch (which) {
                    case 0:
                        requestAudioFocus();
                        break;
                    case 1:
                        turnSoundOff();
                        break;
                }
            }
        });
        alertDialog_audio = builder5.create();   // Create the AlertDialog.
        alertDialog_audio.setCanceledOnTouchOutside(false);
    }

    /**
     * Rebuilds the speed dialog so its checked row matches the current speed.
     */
    public void createSpeedDialog() {
        alertDialog_speed.dismiss();
        CharSequence fastMark = "\u2655";
        CharSequence speed_items[] = {"5  (fast) " + fastMark, "4", "3", "2", "1  (slow)"};
        int checkedSpeedItem;
        switch (speed) {
            case SPEED5:
                checkedSpeedItem = 0;
                break;
            case SPEED4:
                checkedSpeedItem = 1;
                break;
            case SPEED3:
                checkedSpeedItem = 2;
                break;
            case SPEED2:
                checkedSpeedItem = 3;
                break;
            case SPEED1:
                checkedSpeedItem = 4;
                break;
            default:
                checkedSpeedItem = 0;
        }
        builder6.setSingleChoiceItems(speed_items, checkedSpeedItem, new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialog, int which) {   // The 'which' argument contains the index position of the selected item
                switch (which) {
                    case 0:
                        speed = SPEED5;
                        break;
                    case 1:
                        speed = SPEED4;
                        break;
                    case 2:
                        speed = SPEED3;
                        break;
                    case 3:
                        speed = SPEED2;
                        break;
                    case 4:
                        speed = SPEED1;
                        break;
                }
                updateSpeedPreferences();
            }
        });
        alertDialog_speed = builder6.create();   // Create the AlertDialog.
        alertDialog_speed.setCanceledOnTouchOutside(false);
    }

    /**
     * Saves speed asynchronously through apply.
     */
    public void updateSpeedPreferences() {
        editor = preferences.edit();
        editor.putInt("speed", speed);
        editor.apply();
    }

    /**
     * Plays once, at normal rate and volume vol. Does nothing after the pool is released or while
     * audio is off.
     */
    public void playSound(int soundId) {

        if (soundPool != null) {
            if (audioOn) {
                soundPool.play(soundId, vol, vol, 1, 0, 1f);
            }
        }

    }

    /**
     * Resets score and stage, captures the speed and row width for this game, and shows that
     * speed's best score. Unless paused, it schedules NewStage1 after 1900 ms.
     */
    public void startGame() {

        synchronized (this) {
            score = 0;
            stage = 1;
            speedWhenGameStarted = speed;
            setSpeed();
            // Each game starts on the 6-slot set.
            arrayLength = 6;
            secondSet = false;
            gameOver = false;
            pauseButtonActive = true;
            display = DISPLAY_HIGH_SCORE;
            updateScreen = true;
            if (!gamePaused) {
                newStage1 = new NewStage1();
                timer.schedule(newStage1, 1900);
            }
        }
    }

    /**
     * Sets delay from the captured speed: 1500, 1400, 1300 and 1200 ms for speeds 1 to 4, and 1100
     * for speed 5 or any other value.
     */
    public void setSpeed() {
        switch (speedWhenGameStarted) {
            case SPEED1:
                delay = 1500;
                break;
            case SPEED2:
                delay = 1400;
                break;
            case SPEED3:
                delay = 1300;
                break;
            case SPEED4:
                delay = 1200;
                break;
            case SPEED5:
            default:
                delay = 1100;
                break;
        }
    }

    /**
     * Starts or restarts spawning for the current stage with an empty row and aim 0. Unless
     * paused, the first invader appears at once and then every delay ms.
     */
    public void startSequence() {

        synchronized (this) {
            player = 0;
            // After a lost life the count resumes at the number destroyed: with 10 destroyed, 6
            // more real invaders appear before fillers.
            numInvaders = invadersDestroyed;
            invaders.clear();
            if (!gamePaused) {
                newInvader = new NewInvader();
                timer.scheduleAtFixedRate(newInvader, 0, delay);
                display = DISPLAY_GAME;
                updateScreen = true;
            }
        }

    }

    /**
     * Ends the game from the exit dialog. It keeps the score for the speed the game was played at
     * if it beats that slot, then returns to the start screen. At speed 5 it also passes the score
     * to the activity's leaderboard update.
     */
    public void exitGame() {

        synchronized (this) {
            gameOver = true;
            gamePaused = false;
            switch (speedWhenGameStarted) {
                case SPEED1:
                    if (score > hs1) {
                        hs1 = score;
                        editor = preferences.edit();
                        editor.putInt("hs1", hs1);
                        editor.apply();
                    }
                    break;
                case SPEED2:
                    if (score > hs2) {
                        hs2 = score;
                        editor = preferences.edit();
                        editor.putInt("hs2", hs2);
                        editor.apply();
                    }
                    break;
                case SPEED3:
                    if (score > hs3) {
                        hs3 = score;
                        editor = preferences.edit();
                        editor.putInt("hs3", hs3);
                        editor.apply();
                    }
                    break;
                case SPEED4:
                    if (score > hs4) {
                        hs4 = score;
                        editor = preferences.edit();
                        editor.putInt("hs4", hs4);
                        editor.apply();
                    }
                    break;
                case SPEED5:
                    if (score > highScore) {
                        highScore = score;
                        editor = preferences.edit();
                        editor.putInt("highScore", highScore);
                        editor.apply();
                    }
                    break;
            }
            display = DISPLAY_START;
            updateScreen = true;
            if (speedWhenGameStarted == SPEED5) {
                ((MainActivity) context).updateLeaderboard(score);
            }
        }

    }

    /**
     * Stops every pending task by cancelling the timer and swaps in a new one.
     */
    public void pauseGame() {

        synchronized (this) {
            gamePaused = true;
            timer.cancel();
            timer = new Timer();
            // The old silent loop died with the cancelled timer, so it is restarted on the new one
            // after 1 s.
            playSilentSound(1000);
            // displayBeforePause remembers the paused screen so resumeGame can reschedule the task
            // that was pending for it.
            displayBeforePause = display;
            display = DISPLAY_PAUSED;
            updateScreen = true;
        }

    }

    /**
     * Returns to the screen shown before the pause and reschedules the task pending there. The
     * pause button stays inactive for 600 ms, and the waits use 1800 - 600 = 1200 ms.
     */
    public void resumeGame() {

        synchronized (this) {
            gamePaused = false;
            pauseButtonActive = false;
            timer.schedule(new PauseButtonTimer(), 600);
            display = displayBeforePause;
            switch (display) {
                case DISPLAY_SCORE:
                    scoreTimer = new ScoreTimer();
                    timer.schedule(scoreTimer, 1800 - 600);
                    break;
                case DISPLAY_HIGH_SCORE:
                    newStage1 = new NewStage1();
                    timer.schedule(newStage1, 1800 - 600);
                    break;
                case DISPLAY_1630:
                    newStage = new NewStage();
                    timer.schedule(newStage, 1800 - 600);
                    break;
                case DISPLAY_STAGE:
                    // After game over the stage screen waits for the play button, so nothing is
                    // scheduled.
                    if (!gameOver) {
                        newStage = new NewStage();
                        timer.schedule(newStage, 1800 - 600);
                    }
                    break;
                case DISPLAY_GAME:
                    // If the last shot cleared the stage before the pause, the stage end comes 100
                    // ms after resuming.
                    if (invadersDestroyed == 16) {
                        endStage = new EndStage();
                        timer.schedule(endStage, 1800 - 1700);
                    }
                    else {
                        newInvader = new NewInvader();
                        // The first invader after resuming comes within 450 ms, or after delay if
                        // that is shorter; later ones keep the stage delay.
                        if (delay < 450) {
                            resumeDelay = delay;
                        }
                        else {
                            resumeDelay = 450;
                        }
                        timer.scheduleAtFixedRate(newInvader, resumeDelay, delay);
                    }
                    break;
            }
            updateScreen = true;
        }
    }

        /**
         * These getters take the same lock as the game tasks, so a read waits for any state change
         * in progress.
         */
        public boolean isGamePaused() {

            synchronized (this) {
                return gamePaused;
            }
        }

        public boolean isGameOver () {

            synchronized (this) {
                return gameOver;
            }
        }

        public int getCurrentDisplay () {

            synchronized (this) {
                return display;
            }
        }

        public boolean isPauseButtonActive () {

            synchronized (this) {
                return pauseButtonActive;
            }
        }

        /**
         * True only for an active network that is connected; getActiveNetworkInfo returns null
         * when there is none.
         */
        public boolean isConnected () {

            networkInfo = connectivityManager.getActiveNetworkInfo();
            return networkInfo != null && networkInfo.isConnected();

        }

        /**
         * Dismisses the network dialog once a connection is back; otherwise leaves it showing.
         */
        public void connectivityStateChanged () {

            if (isConnected()) {
                alertDialog_network.dismiss();
            }

        }

    /**
     * Lays out everything that needs the view height: the start-screen column, the digit positions
     * and the touch areas. It is called from the first doDraw.
     */
    private void finishSetup() {
        digitY = (int) (31 * dp);
        // Seven digit slots plus one num0 width, centred: the row starts at (screenWidth - that
        // width) / 2.
        int sumDigitsLives1Width = digitSize * 7 + num0.getWidth();
        digitX_Pos1 = (screenWidth - sumDigitsLives1Width) / 2;
        digitX_Pos2 = digitX_Pos1 + digitSize;
        digitX_Pos3 = digitX_Pos2 + digitSize;
        t4x = digitX_Pos1;
        // GAME OVER sits halfway between the top and the digit top plus its own height and 5 dp.
        t4y = (int) ((digitY + bounds4.height() + 5 * dp) / 2f);
        // The title and four images stack with a step of 1.358 button heights, and the leftover
        // height is split into three gaps. The title sits one gap down; the play button sits two
        // gaps plus the title height down.
        int buttonSpacing = (this.getHeight() - (play_button.getHeight() + (int) (play_button.getHeight() * 1.358 * 3.0) + digiInv.getHeight())) / 3;
        play_buttonX = (screenWidth - play_button.getWidth()) / 2;
        play_buttonY = buttonSpacing * 2 + digiInv.getHeight();
        settings_buttonX = (screenWidth - settings_button.getWidth()) / 2;
        settings_buttonY = play_buttonY + (int) (play_button.getHeight() * 1.358);
        info_buttonX = (screenWidth - info_button.getWidth()) / 2;
        info_buttonY = settings_buttonY + (int) (play_button.getHeight() * 1.358);
        titleX = (screenWidth - digiInv.getWidth()) / 2;
        titleY = buttonSpacing;
        games_controllerX = (screenWidth - games_controller.getWidth()) / 2;
        games_controllerY = info_buttonY + (int) (play_button.getHeight() * 1.358);
        play2_buttonX = (screenWidth - play_button.getWidth()) / 2;
        // Equals (r1_top + panel bottom - button height) / 2, centring the restart button between
        // the panel and the button row.
        play2_buttonY = (r1_top - play_button.getHeight()) / 2 + (int) ((display_height + 5) * dp / 2f);
        r6 = new Rect(play_buttonX - (int)(10 * dp), play_buttonY - (int)(10 * dp), play_buttonX + play_button.getWidth() + (int)(10 * dp), play_buttonY + play_button.getHeight() + (int)(10 * dp));
        r7 = new Rect(info_buttonX - (int)(10 * dp), info_buttonY - (int)(10 * dp), info_buttonX + info_button.getWidth() + (int)(10 * dp), info_buttonY + info_button.getHeight() + (int)(10 * dp));
        r8 = new Rect(games_controllerX - (int)(10 * dp), games_controllerY - (int)(10 * dp), games_controllerX + games_controller.getWidth() + (int)(10 * dp), games_controllerY + games_controller.getHeight() + (int)(10 * dp));
        r9 = new Rect(play2_buttonX - (int)(10 * dp), play2_buttonY - (int)(10 * dp), play2_buttonX + play_button.getWidth() + (int)(10 * dp), play2_buttonY + play_button.getHeight() + (int)(10 * dp));
        r10 = new Rect(settings_buttonX - (int)(10 * dp), settings_buttonY - (int)(10 * dp), settings_buttonX + settings_button.getWidth() + (int)(10 * dp), settings_buttonY + settings_button.getHeight() + (int)(10 * dp));
    }

    /**
     * Paints one frame: a black background, the buttons and panel on every screen but the start
     * screen, then the screen content under the lock so game state cannot change mid-frame.
     */
    public void doDraw(Canvas c) {

        int shownHighScore;

        if (finish_setup) {
            finish_setup = false;
            finishSetup();
        }

        // The first ten frames are each followed by a forced redraw. On the tenth, audio focus is
        // requested if audio is enabled, on the UI thread, since a refusal shows a toast.
        if (countingFirstFrames) {
            frameCount++;
            updateScreen = true;
            if (frameCount == 10) {
                if (audioOn) {
                    post(new Runnable() {
                        public void run() {
                            requestAudioFocus();
                        }
                    });
                }
                countingFirstFrames = false;
            }
        }

        // Filling with black erases the previous frame.
        c.drawPaint(paint3);
        if (display != DISPLAY_START) {
            c.drawRoundRect(r1F, 9.6f * dp, 9.6f * dp, paint1);
            c.drawRoundRect(r2F, 9.6f * dp, 9.6f * dp, paint1);
            c.drawText(aim_text, t1x, t1y, paint2);
            c.drawText(fire_text, t2x, t2y, paint2);
            c.drawRoundRect(r3F,  9.6f * dp, 9.6f * dp, paint5);
        }

        synchronized (this) {

            switch (display) {
                case DISPLAY_GAME:
                    // Aim digit first, then the lives image beside it; lives 0 draws no image.
                    drawDigit(c, player, digitX_Pos1);
                    switch (lives) {
                        case 3:
                            c.drawBitmap(lives3, digitX_Pos1 + digitSize, digitY, null);
                            break;
                        case 2:
                            c.drawBitmap(lives2, digitX_Pos1 + digitSize, digitY, null);
                            break;
                        case 1:
                            c.drawBitmap(lives1, digitX_Pos1 + digitSize, digitY, null);
                            break;
                    }
                    // The row is right-aligned: the oldest digit goes to slot arrayLength - size
                    // and the newest to slot arrayLength - 1. Example: 6 slots and 4 digits fill
                    // slots 2 to 5 after digitX_Pos3.
                    int iterationNumber = invaders.size();
                    iterator = invaders.iterator();
                    while (iterator.hasNext()) {
                        invader = iterator.next();
                        drawDigit(c, invader, digitX_Pos3 + digitSize * (arrayLength - iterationNumber));
                        iterationNumber--;
                    }
                    break;
                case DISPLAY_SCORE:
                    fillScoreArray(score);
                    // Below 1,000,000 the leading zero is skipped, and six digits start one slot
                    // right of digitX_Pos2.
                    if (score < 1000000) {
                        for (int i = 1; i < digits.length; i++) {
                            drawDigit(c, digits[i], digitX_Pos2 + digitSize * i);
                        }
                    }
                    else {
                        for (int i = 0; i < digits.length; i++) {
                            drawDigit(c, digits[i], digitX_Pos2 + digitSize * i);
                        }
                    }
                    break;
                case DISPLAY_START:
                    c.drawPaint(paint3);
                    c.drawBitmap(digiInv, titleX, titleY, null);
                    c.drawBitmap(play_button, play_buttonX, play_buttonY, null);
                    c.drawBitmap(settings_button, settings_buttonX, settings_buttonY, null);
                    c.drawBitmap(info_button, info_buttonX, info_buttonY, null);
                    c.drawBitmap(games_controller, games_controllerX, games_controllerY, null);
                    break;
                case DISPLAY_HIGH_SCORE:
                    // Shows the best score saved for the speed this game runs at.
                    switch (speedWhenGameStarted) {
                        case SPEED5:
                            fillScoreArray(highScore);
                            shownHighScore = highScore;
                            break;
                        case SPEED4:
                            fillScoreArray(hs4);
                            shownHighScore = hs4;
                            break;
                        case SPEED3:
                            fillScoreArray(hs3);
                            shownHighScore = hs3;
                            break;
                        case SPEED2:
                            fillScoreArray(hs2);
                            shownHighScore = hs2;
                            break;
                        case SPEED1:
                            fillScoreArray(hs1);
                            shownHighScore = hs1;
                            break;
                        default:
                            shownHighScore = 0;
                    }
                    if (shownHighScore < 1000000) {
                        for (int i = 1; i < digits.length; i++) {
                            drawDigit(c, digits[i], digitX_Pos2 + digitSize * i);
                        }
                    }
                    else {
                        for (int i = 0; i < digits.length; i++) {
                            drawDigit(c, digits[i], digitX_Pos2 + digitSize * i);
                        }
                    }
                    // The speed label follows the current setting, and speed 5 shows none.
                    switch (speed) {
                        case SPEED5:
                            break;
                        case SPEED4:
                            c.drawText(speed4_text, t9x, t5y, paint6);
                            break;
                        case SPEED3:
                            c.drawText(speed3_text, t8x, t5y, paint6);
                            break;
                        case SPEED2:
                            c.drawText(speed2_text, t7x, t5y, paint6);
                            break;
                        case SPEED1:
                            c.drawText(speed1_text, t6x, t5y, paint6);
                            break;
                    }
                    break;
                case DISPLAY_PAUSED:
                    c.drawText(paused_text, t3x, t3y, paint4);
                    break;
                case DISPLAY_STAGE:
                    // After game over the stage screen adds the restart button and the GAME OVER
                    // text.
                    if (gameOver) {
                        c.drawBitmap(play_button, play2_buttonX, play2_buttonY, null);
                        c.drawText(game_over_text, t4x, t4y, paint3);
                    }
                    // stage was already advanced, so stage - 1 is the stage just played; stage 1
                    // means stage 9 was just played, so 9 is drawn.
                    if (stage == 1) {
                        drawDigit(c, stage + 8, digitX_Pos1);
                    }
                    else {
                        drawDigit(c, stage - 1, digitX_Pos1);
                    }
                    c.drawBitmap(lives1, digitX_Pos1 + digitSize, digitY, null);
                    fillScoreArray(score);
                    for (int j = 1; j < digits.length; j++) {
                        drawDigit(c, digits[j], digitX_Pos2 + digitSize * j);
                    }
                    break;
                // Six slots starting at digitX_Pos3 + digitSize, the third holding the lives1
                // image.
                case DISPLAY_1630:
                    drawDigit(c, 1, digitX_Pos3 + digitSize);
                    drawDigit(c, 6, digitX_Pos3 + digitSize * 2);
                    c.drawBitmap(lives1, digitX_Pos3 + digitSize * 3, digitY, null);
                    drawDigit(c, 3, digitX_Pos3 + digitSize * 4);
                    drawDigit(c, 0, digitX_Pos3 + digitSize * 5);
                    switch (speed) {
                        case SPEED5:
                            break;
                        case SPEED4:
                            c.drawText(speed4_text, t9x, t5y, paint6);
                            break;
                        case SPEED3:
                            c.drawText(speed3_text, t8x, t5y, paint6);
                            break;
                        case SPEED2:
                            c.drawText(speed2_text, t7x, t5y, paint6);
                            break;
                        case SPEED1:
                            c.drawText(speed1_text, t6x, t5y, paint6);
                            break;
                    }
                    break;
            }
        }
    }

    /**
     * Splits score into digits[0..6], dropping anything above seven digits and padding with
     * leading zeros. Example: 12345 gives 0,0,1,2,3,4,5, and 12345678 keeps 2345678.
     */
    public void fillScoreArray(int score) {
        score7 = score % 10000000;
        String ms = Integer.toString(score7);
        for (int i = 0; i < 7 - ms.length(); i++) {
            digits[i] = 0;
        }
        for (int i = 0; i < ms.length(); i++) {
            // Subtracting '0' turns each character into its digit value.
            digits[7 - ms.length() + i] = ms.charAt(i) - '0';
        }
    }

    /**
     * Draws the bitmap for 0 to 9 and num_n for 10; any other value, such as the filler 11, draws
     * nothing.
     */
    public void drawDigit(Canvas c, int n, int xPos) {
        switch (n) {
            case 0:
                c.drawBitmap(num0, xPos, digitY, null);
                break;
            case 1:
                c.drawBitmap(num1, xPos, digitY, null);
                break;
            case 2:
                c.drawBitmap(num2, xPos, digitY, null);
                break;
            case 3:
                c.drawBitmap(num3, xPos, digitY, null);
                break;
            case 4:
                c.drawBitmap(num4, xPos, digitY, null);
                break;
            case 5:
                c.drawBitmap(num5, xPos, digitY, null);
                break;
            case 6:
                c.drawBitmap(num6, xPos, digitY, null);
                break;
            case 7:
                c.drawBitmap(num7, xPos, digitY, null);
                break;
            case 8:
                c.drawBitmap(num8, xPos, digitY, null);
                break;
            case 9:
                c.drawBitmap(num9, xPos, digitY, null);
                break;
            case 10:
                c.drawBitmap(num_n, xPos, digitY, null);
                break;
        }
    }

    /**
     * Reacts only to a first finger going down or an extra finger pressing while another is down;
     * moves and releases are ignored. It returns true to keep receiving the gesture.
     */
    public boolean handleTouchEvent(MotionEvent event) {
        if ((event.getAction() == MotionEvent.ACTION_DOWN) || (event.getActionMasked() == MotionEvent.ACTION_POINTER_DOWN)) {
            // For a pointer-down event this is the new finger; for ACTION_DOWN it is 0.
            int pointerIndex = event.getActionIndex();
            float xPos = event.getX(pointerIndex);
            float yPos = event.getY(pointerIndex);

            synchronized (this) {

                switch (display) {
                    case DISPLAY_GAME:
                        if (r1w.contains((int) xPos, (int) yPos)) {
                            // Aim wraps from 10 back to 0.
                            if (player == 10) {
                                player = 0;
                            }
                            else {
                                player++;
                            }
                        }
                        else if (r2w.contains((int) xPos, (int) yPos)) {
                            // invaderIndex becomes the 1-based position of the current digit
                            // counted from the oldest end.
                            invaderIndex = 0;
                            for (iterator = invaders.iterator();  iterator.hasNext(); ) {
                                invader = iterator.next();
                                invaderIndex++;
                                if (player == invader) {
                                    if (arrayLength == 6) {
                                        // Points depend on how many digits are newer than the hit
                                        // one: 10 × (6 − newer) in the 6-slot set and 20 × (5 −
                                        // newer) in the 5-slot set. Example: row 3,7,5,2 and aim 7
                                        // give index 2, two newer, so 10 × 4 = 40. The newest
                                        // scores 60 or 100.
                                        score += 10 * (6 - (invaders.size() - invaderIndex));
                                    }
                                    else {
                                        score += 20 * (5 - (invaders.size() - invaderIndex));
                                    }
                                    // The UFO adds 300 extra; 0 and 10 do not add to sumInvaders.
                                    if ((invader == 10) || (invader == 0)) {
                                        if (invader == 10) {
                                            fireButtonSound = SOUND_UFO;
                                            score += 300;
                                        }
                                        else {
                                            fireButtonSound = SOUND_HIT;
                                        }
                                    }
                                    else {
                                        fireButtonSound = SOUND_HIT;
                                        sumInvaders += invader;
                                        // Each time the sum reaches a multiple of 10, the next
                                        // spawn becomes the UFO.
                                        if (sumInvaders % 10 == 0) ufo = true;
                                    }
                                    iterator.remove();
                                    ++invadersDestroyed;
                                    // The sixteenth hit ends the stage, and the stage sound
                                    // replaces the hit sound.
                                    if (invadersDestroyed == 16) {
                                        if (fireButtonSound == SOUND_HIT) {
                                            fireButtonSound = SOUND_HIT_STAGE;
                                        }
                                        else {
                                            fireButtonSound = SOUND_UFO_STAGE;
                                        }
                                        // Clearing stage 9 starts a new set at stage 1 with the
                                        // base delay and switches between 6 and 5 slots; other
                                        // stages speed up by 91 ms.
                                        if (stage == 9) {
                                            stage = 1;
                                            setSpeed();
                                            secondSet = !secondSet;
                                            if (secondSet) arrayLength = 5;
                                            else arrayLength = 6;
                                        }
                                        else {
                                            stage++;
                                            delay = delay - 91;
                                        }
                                        // Spawning stops at once. EndStage follows after 100 ms
                                        // for a hit finish or 320 ms for a UFO finish.
                                        newInvader.cancel();
                                        if (!gamePaused) {
                                            endStage = new EndStage();
                                            if (fireButtonSound == SOUND_HIT_STAGE) {
                                                stageHit = true;
                                                timer.schedule(endStage, 100);
                                            }
                                            else {
                                                stageHit = false;
                                                timer.schedule(endStage, 230 + 90);
                                            }
                                        }
                                    }
                                    hit = true;
                                    break;
                                }
                            }
                            // A miss sounds only while the stage is still running; after the
                            // clearing shot the earlier sound is kept.
                            if (!hit) {
                                if (invadersDestroyed != 16) {
                                    fireButtonSound = SOUND_MISS;
                                }
                            }
                            // hit is reset so the next tap starts unflagged.
                            hit = false;
                            // Every fire tap uses a shot, hit or not. Running out before 16 hits
                            // is game over; if the sixteenth hit used the last shot, the stage
                            // ends normally.
                            if (--shotsRemaining == 0) {
                                if (invadersDestroyed != 16) {
                                    newInvader.cancel();
                                    gameOver = true;
                                    fireButtonSound = SOUND_GAME_OVER;
                                    // Stage advances as in the life-loss path, so the stage screen
                                    // shows the stage reached.
                                    if (stage == 9) {
                                        stage = 1;
                                    }
                                    else {
                                        stage++;
                                    }
                                    switch (speedWhenGameStarted) {
                                        case SPEED1:
                                            if (score > hs1) {
                                                hs1 = score;
                                                editor = preferences.edit();
                                                editor.putInt("hs1", hs1);
                                                editor.apply();
                                            }
                                            break;
                                        case SPEED2:
                                            if (score > hs2) {
                                                hs2 = score;
                                                editor = preferences.edit();
                                                editor.putInt("hs2", hs2);
                                                editor.apply();
                                            }
                                            break;
                                        case SPEED3:
                                            if (score > hs3) {
                                                hs3 = score;
                                                editor = preferences.edit();
                                                editor.putInt("hs3", hs3);
                                                editor.apply();
                                            }
                                            break;
                                        case SPEED4:
                                            if (score > hs4) {
                                                hs4 = score;
                                                editor = preferences.edit();
                                                editor.putInt("hs4", hs4);
                                                editor.apply();
                                            }
                                            break;
                                        case SPEED5:
                                            if (score > highScore) {
                                                highScore = score;
                                                editor = preferences.edit();
                                                editor.putInt("highScore", highScore);
                                                editor.apply();
                                            }
                                            break;
                                    }
                                    display = DISPLAY_STAGE;
                                    updateScreen = true;
                                    if (speedWhenGameStarted == SPEED5) {
                                        ((MainActivity)context).updateLeaderboard(score);
                                    }
                                }
                            }
                            // Stage sounds are followed by SOUND_NONE so later taps in this stage
                            // stay silent; other sounds stay set.
                            switch (fireButtonSound) {
                                case SOUND_NONE:
                                    break;
                                case SOUND_HIT:
                                    playSound(hit_soundId);
                                    break;
                                case SOUND_MISS:
                                    playSound(miss_soundId);
                                    break;
                                case SOUND_UFO:
                                    playSound(ufo_soundId);
                                    break;
                                case SOUND_HIT_STAGE:
                                    playSound(hit_stage_soundId);
                                    fireButtonSound = SOUND_NONE;
                                    break;
                                case SOUND_UFO_STAGE:
                                    playSound(ufo_stage_soundId);
                                    fireButtonSound = SOUND_NONE;
                                    break;
                                case SOUND_GAME_OVER:
                                    playSound(gameOver_soundId);
                                    break;
                            }
                        }
                        break;
                    case DISPLAY_START:
                        // Start screen: play, info, games controller and settings areas.
                        if (r6.contains((int) xPos, (int) yPos)) {
                            playSound(hit_soundId);
                            startGame();
                        }
                        else if (r7.contains((int) xPos, (int) yPos)) {
                            // Opens the instructions screen.
                            Intent instructions_intent = new Intent(context, InstructionsActivity.class);
                            instructions_intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            context.startActivity(instructions_intent);
                        }
                        else if (r8.contains((int) xPos, (int) yPos)) {
                            // When signed in this shows the leaderboard; otherwise it tries to
                            // sign in when online, or shows the network dialog.
                            if (((MainActivity) context).isSignedIn()) {
                                ((MainActivity) context).showLeaderboard();
                            }
                            else if (isConnected()){
                                ((MainActivity) context).signIn();
                            }
                            else {
                                alertDialog_network.show();
                            }
                        }
                        else if (r10.contains((int) xPos, (int) yPos)) {
                            createSettingsDialog();
                            alertDialog_settings.show();
                        }
                        break;
                    case DISPLAY_STAGE:
                        // The restart button is drawn only after game over, and the check ignores
                        // taps on that area otherwise.
                        if (r9.contains((int) xPos, (int) yPos)) {
                            if (gameOver) {
                                pauseSound();
                                playSound(hit_soundId);
                                startGame();
                            }
                        }
                        break;
                }
                    // Every press asks for a redraw, whatever the screen.
                    updateScreen = true;
            }
        }
        return true;
    }

    /**
     * Writes text to standard output.
     */
    public void println (CharSequence text) {

        System.out.println(text);

    }

    /**
     * Runs after a lost life and restarts spawning for the same stage.
     */
    class ScoreTimer extends TimerTask {
        public void run() {
            startSequence();
        }
    }

    /**
     * Re-enables the pause button 600 ms after a resume.
     */
    class PauseButtonTimer extends TimerTask {
        public void run() {
            synchronized (DigitalInvaders.this) {
                pauseButtonActive = true;
            }
        }
    }

    /**
     * Step after startGame: unless paused, it shows the 1630 screen and starts the stage 1900 ms
     * later.
     */
    class NewStage1 extends TimerTask {
        public void run() {
            synchronized (DigitalInvaders.this) {
                if (!gamePaused) {
                    display = DISPLAY_1630;
                    updateScreen = true;
                    newStage = new NewStage();
                    timer.schedule(newStage, 1900);
                }
            }
        }
    }

    /**
     * Resets every per-stage counter and lives, then starts spawning. It begins every stage,
     * including those rescheduled by resumeGame.
     */
    class NewStage extends TimerTask {
        public void run() {
            synchronized (DigitalInvaders.this) {
                shotsRemaining = 30;
                invadersDestroyed = 0;
                sumInvaders = 0;
                ufo = false;
                lives = 3;
                startSequence();
            }
        }
    }

    /**
     * Runs shortly after the clearing shot. Unless paused, it shows the stage screen and schedules
     * the next stage after 1825 ms for a hit finish or 1785 ms for a UFO finish.
     */
    class EndStage extends TimerTask {
        public void run() {
            synchronized (DigitalInvaders.this) {
                if (!gamePaused) {
                    display = DISPLAY_STAGE;
                    updateScreen = true;
                    newStage = new NewStage();
                    if (stageHit) {
                        timer.schedule(newStage, 1825);
                    }
                    else {
                        timer.schedule(newStage, 1785);
                    }
                }
            }
        }
    }

    /**
     * Each run either adds one entry to the row or, when the row is full, stops spawning and takes
     * a life.
     */
    class NewInvader extends TimerTask {
        public void run() {
            synchronized (DigitalInvaders.this) {
                // The task cancels itself so no entry is added beyond arrayLength.
                if (invaders.size() == arrayLength) {
                    newInvader.cancel();
                    lives = lives - 1;
                    // Last life: game over with the same stage advance and per-speed score save as
                    // the out-of-shots path.
                    if (lives == 0) {
                        playSound(gameOver_soundId);
                        gameOver = true;
                        if (stage == 9) {
                            stage = 1;
                        }
                        else {
                            stage++;
                        }
                        switch (speedWhenGameStarted) {
                            case SPEED1:
                                if (score > hs1) {
                                    hs1 = score;
                                    editor = preferences.edit();
                                    editor.putInt("hs1", hs1);
                                    editor.apply();
                                }
                                break;
                            case SPEED2:
                                if (score > hs2) {
                                    hs2 = score;
                                    editor = preferences.edit();
                                    editor.putInt("hs2", hs2);
                                    editor.apply();
                                }
                                break;
                            case SPEED3:
                                if (score > hs3) {
                                    hs3 = score;
                                    editor = preferences.edit();
                                    editor.putInt("hs3", hs3);
                                    editor.apply();
                                }
                                break;
                            case SPEED4:
                                if (score > hs4) {
                                    hs4 = score;
                                    editor = preferences.edit();
                                    editor.putInt("hs4", hs4);
                                    editor.apply();
                                }
                                break;
                            case SPEED5:
                                if (score > highScore) {
                                    highScore = score;
                                    editor = preferences.edit();
                                    editor.putInt("highScore", highScore);
                                    editor.apply();
                                }
                                break;
                        }
                        display = DISPLAY_STAGE;
                        updateScreen = true;
                        if (speedWhenGameStarted == SPEED5) {
                            ((MainActivity)context).updateLeaderboard(score);
                        }
                    }
                    else {
                        // Lives remain: it shows the score, and unless paused ScoreTimer restarts
                        // spawning with an empty row after 1760 ms.
                        playSound(life_soundId);
                        display = DISPLAY_SCORE;
                        updateScreen = true;
                        if (!gamePaused) {
                            scoreTimer = new ScoreTimer();
                            timer.schedule(scoreTimer, 230 + 1530);
                        }
                    }
                }
                else {
                    if (numInvaders == 16) {
                        // All 16 invaders have appeared: fill the slot with a value that draws nothing
                        invaders.add(11);
                    }
                    else {
                        // A pending UFO takes the next slot and counts as one of the 16.
                        if (ufo) {
                            invaders.add(10);
                            ufo = false;
                        }
                        else {
                            // Random digit from 0 to 9.
                            invaders.add((int) (Math.random() * 10));
                        }
                        numInvaders++;
                    }
                }
                updateScreen = true;
            }
        }
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

    }

     /**
      * Starts a drawing thread for the new surface and asks for a first frame.
      */
     public void surfaceCreated(SurfaceHolder holder) {

         updateScreen = true;
        mRun = true;
        thread = new SurfaceThread(getHolder());
        thread.start();

    }

     public void surfaceDestroyed(SurfaceHolder holder) {

         mRun = false;
         // The drawing thread must be done with the surface before it is destroyed.
         try {
             thread.join();
         } catch (InterruptedException e) {
         }

    }

    /**
     * Plays the silence sample at zero volume on the timer thread; skipped while the pool is
     * released.
     */
    class PlaySilence extends TimerTask {
        public void run() {
            synchronized (DigitalInvaders.this) {
                if (soundPool != null) {
                    soundPool.play(silence_soundId, 0.0f, 0.0f, 0, 0, 1);
                }
            }
        }
    }

    /**
     * Gaining focus turns audio on; any loss, brief or lasting, turns it off. Both are saved.
     */
    public void onAudioFocusChange(int focusChange)  {
        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                audioOn = true;
                editor = preferences.edit();
                editor.putBoolean("audioOn", audioOn);
                editor.apply();
                break;
            default:
                audioOn = false;
                editor = preferences.edit();
                editor.putBoolean("audioOn", audioOn);
                editor.apply();
                break;
        }
    }

    /**
     * Drawing loop that paints a frame whenever updateScreen is set, until surfaceDestroyed clears
     * mRun.
     */
    public class SurfaceThread extends Thread {

        SurfaceHolder mSurfaceHolder;
        Canvas c;

        SurfaceThread(SurfaceHolder surfaceHolder) {

            mSurfaceHolder = surfaceHolder;
        }
        public void run() {

            // The loop polls updateScreen with no wait between checks.
            while (mRun) {
                c = null;
                if (updateScreen) {
                    // Cleared before drawing so a request made during the frame triggers another
                    // one.
                    updateScreen = false;
                    try {
                        c = mSurfaceHolder.lockCanvas();
                        if (c != null) {
                            doDraw(c);
                        }
                    } finally {
                        // unlockCanvasAndPost runs in finally, so the surface is released even if
                        // doDraw throws.
                        if (c != null) {
                            mSurfaceHolder.unlockCanvasAndPost(c);
                        }
                    }
                }
            }
        }
    }

}
