// Stand-in for Google Play services' (AdMob) banner view here: no ad service is reached; a loaded
// request shows a plain grey banner until the view is destroyed.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public AdSize getAdSize() {
        return adSize;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest adRequest) {
        setBackgroundColor(Color.GRAY);
    }

    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
        setBackground(null);
    }
}
