/*
 * Shows the game's help text on a screen built entirely in code: one TextView inside a vertical
 * LinearLayout inside a ScrollView. Margins and text size are scaled by the display density.
 */
package com.pa2.digitalinvaders;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public class InstructionsActivity extends Activity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        // Density is the pixels-per-dp factor; at 2.0 the 15-unit margins become 30 pixels on
        // every side.
        float density = metrics.density;
        
        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.VERTICAL);   

        LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.FILL_PARENT);
        params.setMargins((int)(15*density), (int)(15*density), (int)(15*density), (int)(15*density));
                
        TextView tv = new TextView(this);
        tv.setLayoutParams(params);
        // setTextSize with one argument takes scaled pixels, which the platform already scales by
        // density, so multiplying by density again makes text grow faster on dense screens; the
        // int cast drops fractions, so a density of 1.5 gives 7 rather than 7.5.
        tv.setTextSize((int)(5*density));
        // The help text is fixed in code rather than in a string resource, so it shows in English
        // only, and any change to the scoring or stage rules has to be copied here by hand.
        tv.setText("Digital Invaders is a classic 80's calculator game from Casio that first " +
        		"appeared on the MG-880 calculator.\n\n\n" +
        		"INSTRUCTIONS\n\n" +
        		"The aim is to score the most amount of points by destroying the invaders approaching " +
        		"from the right.\n\n" +
        		"Use the AIM button to match the leftmost digit on the display with any of the " +
        		"approaching invaders. Press the FIRE button to destroy the invader.\n\n" +
        		
        		
        		"If the sum of the shot down invaders is a multiple of 10, the next invader " +
        		"will be a UFO (shaped like an 'n') unless the stage is completed.\n\n" +
        		
        		"The defence lines next to the Aim Digit indicate the number of lives the player " +
        		"has left.\n\n" +
        		
        		
        		"There are 2 levels and each level has 9 stages. In each stage you must shoot " +
        		"down all 16 invaders with 30 shots or less. " +
        		"The speed of the invaders increases with each successive stage. " +
        		"In level 2 the invaders start attacking from one position closer. " +
        		"After completing level 2 the game will return to level 1.\n\n" +
        		
        		"When the game is over, the display shows the stage that the " +
        		"player reached and the score.\n\n\n" +
        		
        		"SCORING\n\n" +        		
        		"The high score is shown at the start of the game.\n\n" +
        		
        		
        		"The points awarded for shooting down an invader depend on the invader's position. " +
        		"Starting from the rightmost position, the points are as follows:\n\n" +
        		"Level 1\n" +
        		"60, 50, 40, 30, 20, 10\n\n" +
        		"Level 2\n" +
        		"100, 80, 60, 40, 20\n\n" +
        		
        		
        		"An extra 300 points is awarded for shooting down a UFO.\n\n" +
        		
        		"To share your scores online and see the leaderboard, sign in to Google Play Games.\n\n\n" +
        		
        		
        		"SPEED\n\n" +
        		"There are five speed levels. Level 1 is the slowest and level 5 is the fastest.\n\n" +
        		"Speed level 5 closely matches the speed of the original calculator game. " +
        		"To be able to upload your score to the leaderboard you must be playing at speed level 5.\n\n");

        // A ScrollView accepts only one direct child, which is why the text sits in the
        // LinearLayout and the layout, not the text, is added to it.
        ScrollView sv = new ScrollView(this);

        ll.addView(tv);
        sv.addView(ll);
        
        setContentView(sv);       
    }
	
}
