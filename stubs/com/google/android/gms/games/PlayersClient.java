// Stand-in for Google Play Games' players client here: only used as a field type.
package com.google.android.gms.games;

public interface PlayersClient {
}
