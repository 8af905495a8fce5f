// Stand-in for the Google Play Services class com.google.android.gms.location.LocationClient
// (not served by any registry here): it hands on to Android's own LocationManager, so the
// locations that its enabled providers (network, gps) report reach the app's listener.
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.common.GooglePlayServicesClient;

public class LocationClient {

	private static final String[] PROVEEDORES = { LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER };

	private final LocationManager locationManager;
	private final GooglePlayServicesClient.ConnectionCallbacks callbacks;

	public LocationClient(Context context, GooglePlayServicesClient.ConnectionCallbacks connectionCallbacks,
			GooglePlayServicesClient.OnConnectionFailedListener connectionFailedListener) {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		callbacks = connectionCallbacks;
	}

	public void connect() {
		callbacks.onConnected(null);
	}

	// Recibe en el hilo que llama (con Looper) cada posicion de los proveedores activos,
	// empezando por la ultima conocida de cada uno.
	public void requestLocationUpdates(LocationRequest request, final LocationListener listener) {
		android.location.LocationListener receptor = new android.location.LocationListener() {
			@Override
			public void onLocationChanged(Location location) {
				listener.onLocationChanged(location);
			}
		};
		for (String proveedor : PROVEEDORES) {
			if (locationManager.isProviderEnabled(proveedor)) {
				locationManager.requestLocationUpdates(proveedor, 0, 0, receptor);
				Location ultima = locationManager.getLastKnownLocation(proveedor);
				if (ultima != null) {
					listener.onLocationChanged(ultima);
				}
			}
		}
	}
}
