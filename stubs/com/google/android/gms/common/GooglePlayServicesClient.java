// Stand-in for the Google Play Services interface com.google.android.gms.common.GooglePlayServicesClient
// (not served by any registry here): only the two callback interfaces that the app implements.
package com.google.android.gms.common;

import android.os.Bundle;

public interface GooglePlayServicesClient {

	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onDisconnected();
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}
}
