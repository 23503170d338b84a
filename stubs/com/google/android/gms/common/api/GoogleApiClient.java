// Stand-in for Google Play services' API client here: only used as a field type.
package com.google.android.gms.common.api;

public abstract class GoogleApiClient {
}
