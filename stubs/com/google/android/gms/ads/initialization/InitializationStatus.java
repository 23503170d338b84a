// Stand-in for Google Play services' (AdMob) initialization status here: it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
