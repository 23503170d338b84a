/*
 * Hosts the game view above a banner ad and connects the game to Google sign-in and Play Games
 * leaderboards. onCreate sizes the game view to the screen height minus the banner height, then
 * starts ad initialization. Every touch is routed to the game before normal dispatch. The
 * lifecycle callbacks drive the game's shared state: onResume rebuilds its sound pool and asks for
 * a redraw, onPause pauses a running game and releases sound, onStart and onStop register and
 * unregister a connectivity receiver, and onDestroy cancels the game's timers. A sign-in result
 * comes back through onActivityResult and opens the leaderboard, and scores are submitted only
 * while an account is signed in.
 */
package com.pa2.digitalinvaders;

import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInStatusCodes;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.LeaderboardsClient;
import com.google.android.gms.games.PlayersClient;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

public class MainActivity extends Activity {
	
	/**
	 * The activity reads and writes the game view's fields and dialogs directly (display,
	 * updateScreen, loaded, timers, alert dialogs), so renaming any of them there breaks this
	 * class.
	 */
	DigitalInvaders digitalInvaders;
	
	// Checking Google Play Games leaderboard
	private GoogleSignInClient googleSignInClient;
	
	private GoogleApiClient mGoogleApiClient;
	private LeaderboardsClient leaderboardsClient;
    private PlayersClient playersClient;
	
	/**
	 * Request code that tags the sign-in activity so onActivityResult can pick out its result; the
	 * leaderboard code is passed at launch, but no branch handles its result.
	 */
	private static final int RC_SIGN_IN = 9001;
	private static final int RC_LEADERBOARD_UI = 9004;
	
	private static final String TAG = "DigInv";
	
	private boolean mResolvingConnectionFailure = false;
    private boolean mAutoStartSignInflow = true;
    private boolean mSignInClicked = false;
    
    // AdMob
    AdView mAdView;
    AdRequest.Builder adRequestBuilder;
    String myAdUnitId = "ca-app-pub-0000000000000000/0000000000";
    
    // Network
    BroadcastReceiver networkReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);

        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        
        // Makes the hardware volume keys change the media stream rather than the ringer while this
        // activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        digitalInvaders = new DigitalInvaders(this, metrics, prefs);
               
        LinearLayout linearLayout = new LinearLayout(this);
        linearLayout.setOrientation(LinearLayout.VERTICAL);
                
        // AdMob
        mAdView = new AdView(this);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(myAdUnitId);
        
        adRequestBuilder = new AdRequest.Builder();

        // The game view gets the full display height minus the banner height; with 1920 pixels and
        // a 150-pixel banner it is 1770 pixels tall, which leaves room for the ad beneath it.
        LinearLayout.LayoutParams gameParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                metrics.heightPixels - mAdView.getAdSize().getHeightInPixels(this));
        
        digitalInvaders.setLayoutParams(gameParams);
                                
        linearLayout.addView(digitalInvaders);
        linearLayout.addView(mAdView);
        
        // Sign-in client with the default games options, shared by signIn, signInSilently and
        // signOut.
        googleSignInClient = GoogleSignIn.getClient(this,
                new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_GAMES_SIGN_IN).build());

        setContentView(linearLayout);
        
        // The first ad is requested only after the ads SDK reports that initialization has
        // finished.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
            	mAdView.loadAd(adRequestBuilder.build());
            }
        });

    }
    
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
    	// Each touch reaches the game first and then goes through normal dispatch to child views;
    	// returning true marks every event as handled, whatever the views did.
    	digitalInvaders.handleTouchEvent(event);
        super.dispatchTouchEvent(event);
        return true;
    }
    
    protected boolean isSignedIn() {
        // Any cached last account counts as signed in; the account's tokens are not checked here.
        return GoogleSignIn.getLastSignedInAccount(this) != null;
    }
    
    protected void signInSilently() { 
        googleSignInClient.silentSignIn().addOnCompleteListener(this,
                new OnCompleteListener<GoogleSignInAccount>() {
                    @Override
                    public void onComplete(Task<GoogleSignInAccount> task) {
                    }
                });
    }
    
    protected void signIn() { 
        Intent signInIntent = googleSignInClient.getSignInIntent();
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == RC_SIGN_IN) {
            Task<GoogleSignInAccount> task =
                    GoogleSignIn.getSignedInAccountFromIntent(intent);

            try {
                // getResult throws ApiException when sign-in failed; on success the leaderboard
                // opens at once.
                task.getResult(ApiException.class);
                
                showLeaderboard();

            } catch (ApiException apiException) {
                // A user who backs out of the sign-in screen sees nothing more, while every other
                // failure shows the game's no-sign-in dialog.
                if (apiException.getStatusCode() != GoogleSignInStatusCodes.SIGN_IN_CANCELLED) {
                	digitalInvaders.alertDialog_noSignIn.show();
                }
                
            }
        }
    }

    protected void signOut() {
        googleSignInClient.signOut().addOnCompleteListener(this,
                new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                    }
                });
    }
    
    private void onConnected(GoogleSignInAccount googleSignInAccount) {
    }
    
    private void onDisconnected() {
    }
    
    public void updateLeaderboard(int score) {
        // The score is submitted only for a signed-in account and returns quietly when there is
        // none; an exception from the submit is caught and the score is dropped without notice.
        if (!isSignedIn()) {
            return;
        }
        leaderboardsClient = Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this));
        try {
        	leaderboardsClient.submitScore(getString(R.string.leaderboard_high_scores),score);
        } catch (Exception e) {
        	return;
        }   
    }
    
    protected void showLeaderboard() {        
        if (!isSignedIn()) {
            return;
        }
        leaderboardsClient = Games.getLeaderboardsClient(this, GoogleSignIn.getLastSignedInAccount(this));
        try {
        	// The leaderboard intent arrives asynchronously, and its UI opens only if that task
        	// succeeds; a failed task shows nothing.
        	leaderboardsClient.getLeaderboardIntent(getString(R.string.leaderboard_high_scores))
        		.addOnSuccessListener(new OnSuccessListener<Intent>() {
        			@Override
                    public void onSuccess(Intent intent) {
        				startActivityForResult(intent, RC_LEADERBOARD_UI);
        			}
                });
        } catch (Exception e) {
        	return;
        }          
    }
    
    protected void resumeAd() {
    	// Requests a fresh banner from the stored builder; the null check covers calls made before
    	// onCreate has created the view.
    	if (mAdView != null) {
    		mAdView.loadAd(adRequestBuilder.build());
    	}
    	
    }
    
    protected void checkGooglePlayServices() {
        // Check Google Play Services SDK is installed
        GoogleApiAvailability googleApiAvailability = GoogleApiAvailability.getInstance();

        int statusCode = googleApiAvailability.isGooglePlayServicesAvailable(this);

        // For any status other than SUCCESS, Play services shows its own dialog to install, update
        // or enable the services; it has none for an error that the user cannot resolve.
        if (statusCode != ConnectionResult.SUCCESS) {
            // Google Play services is missing or update is required
            final Dialog dialog = googleApiAvailability
                .getErrorDialog(this, statusCode, 1);

            if (dialog != null) {
                dialog.show();
            }
        }
    }

    @Override
    protected void onStart() {
    	super.onStart();
    	
    	// Network receiver
    	networkReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
            	digitalInvaders.connectivityStateChanged();
            }
        };
        
        IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(networkReceiver, filter);
    }
    
    @Override
    protected void onResume() {
    	super.onResume();
    	// The sound pool is released in onPause, so it is rebuilt here after the game's loaded
    	// counter is reset, and a redraw is requested for the returning view.
    	digitalInvaders.loaded = 0;
    	digitalInvaders.createNewSoundPool();
    	digitalInvaders.updateScreen = true;
    	// Play services are checked on every resume, so an install or update prompt can appear
    	// again after the user returns.
    	checkGooglePlayServices();
		if (mAdView != null) {
				mAdView.resume();
		}
    }
    
    @Override
    protected void onPause() {
        digitalInvaders.pauseSound();
		if (mAdView != null) {
			mAdView.pause();
		}
		
        // Leaving mid-game pauses the game and shows the exit dialog, so the player comes back to
        // a paused game; a game that is already over or paused is left alone.
        if (!digitalInvaders.isGameOver() && !digitalInvaders.isGamePaused()) {
        	digitalInvaders.pauseGame();
        	digitalInvaders.alertDialog_exit.show();
        }   
        
        // Sound cleanup comes after the game is paused, and the pool is released on every pause so
        // onResume can recreate it.
        digitalInvaders.cancelSilentSound();
        digitalInvaders.releaseSoundPool();
        super.onPause();
    }
        
    @Override
    protected void onStop() {
    	// Pairs with the registration in onStart; unregistering a receiver that was never
    	// registered throws, so the two calls must stay in these matching callbacks.
    	unregisterReceiver(networkReceiver);
    	super.onStop();
    }
    
    @Override
    protected void onRestart() {
    	super.onRestart();
    }
    
    /** Called before the activity is destroyed. */
	@Override
	protected void onDestroy() {
		// Destroy the AdView.
		if (mAdView != null) {
			mAdView.destroy();
		}
		// The game's timer threads end with the activity.
		digitalInvaders.timer.cancel();
		digitalInvaders.timer2.cancel();
		
		super.onDestroy();
	}
   
    @Override
    public void onBackPressed() {
    	// Locks the game view so these state changes do not interleave with other code that
    	// synchronizes on the same object.
    	synchronized (digitalInvaders) {
            digitalInvaders.pauseSound();
            // After game over, the first back press returns to the start display and the next one
            // ends the whole process.
            if (digitalInvaders.isGameOver()) {
            	if (digitalInvaders.getCurrentDisplay() != DigitalInvaders.DISPLAY_START) {
            		digitalInvaders.display = DigitalInvaders.DISPLAY_START;
            		digitalInvaders.updateScreen = true;
            	} else {
            		System.exit(0);
            	} 
            } else {
            	// During a game, back pauses it and asks about exiting only when the game is
            	// running and its pause button is active; otherwise the press is ignored.
            	if(!digitalInvaders.isGamePaused() && digitalInvaders.isPauseButtonActive()) {
            		digitalInvaders.pauseGame();
                	digitalInvaders.alertDialog_exit.show();
            	}
            }
            return;          
        }
        
    }
    
    @Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
    }

    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
}
