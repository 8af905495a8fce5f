// Stand-in for the Google Play Services class com.google.android.gms.common.ConnectionResult
// (not served by any registry here): only the result code that the app compares with.
package com.google.android.gms.common;

public class ConnectionResult {

	public static final int SUCCESS = 0;
}
