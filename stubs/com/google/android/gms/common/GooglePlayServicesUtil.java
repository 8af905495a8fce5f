// Stand-in for the Google Play Services class com.google.android.gms.common.GooglePlayServicesUtil
// (not served by any registry here): the stand-ins in this folder are always there, so they are reported available.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {

	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}

	// Ningun error se puede resolver aqui: no hay nada que instalar ni activar.
	public static boolean isUserRecoverableError(int errorCode) {
		return false;
	}

	public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity)
				.setMessage("Google Play Services no disponible (" + errorCode + ")")
				.create();
	}
}
