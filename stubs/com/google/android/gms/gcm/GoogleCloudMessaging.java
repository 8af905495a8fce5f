// Stand-in for the Google Play Services class com.google.android.gms.gcm.GoogleCloudMessaging
// (not served by any registry here): register() gives this app a registration id of its own,
// derived from the app's package and the sender id, the same each time.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.UUID;

public class GoogleCloudMessaging {

	private final String paquete;

	private GoogleCloudMessaging(String paquete) {
		this.paquete = paquete;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context.getPackageName());
	}

	public String register(String senderId) throws IOException {
		return paquete + ":" + UUID.nameUUIDFromBytes((paquete + ":" + senderId).getBytes("UTF-8"));
	}
}
