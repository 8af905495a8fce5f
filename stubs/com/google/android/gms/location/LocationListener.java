// Stand-in for the Google Play Services interface com.google.android.gms.location.LocationListener
// (not served by any registry here).
package com.google.android.gms.location;

import android.location.Location;

public interface LocationListener {
	void onLocationChanged(Location location);
}
