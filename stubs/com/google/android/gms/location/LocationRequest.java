// Stand-in for the Google Play Services class com.google.android.gms.location.LocationRequest
// (not served by any registry here): only create(); LocationClient asks for every update.
package com.google.android.gms.location;

public class LocationRequest {

	public static LocationRequest create() {
		return new LocationRequest();
	}
}
