/*
 * Runs as a started service that keeps the sales rep's position and schedule in static fields that
 * other code reads. onCreate builds the location request and client in baseActivity's static
 * fields and connects. Once connected, onConnected asks for updates, and every fix overwrites
 * latitudGlobalUsuario and longitudGlobalUsuario. Each start command reloads the schedule and ids
 * from MY_SHARED_PREF.
 */
package teltara.es.commerce.servicios;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.util.LinkedList;

import teltara.es.commerce.baseActivity;

/* Servicio de geolocalización: se arranca con la acción teltara.es.commerce.ReportePosicion. */
public class AlarmService extends Service implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	
	/**
	 * This field is reassigned on every onStartCommand.
	 */
	public static SharedPreferences sharedPreferences;
	
	// Última posición conocida del comercial.
	public static double latitudGlobalUsuario = 0;
	/**
	 * Both coordinates stay 0 until the first location fix arrives.
	 */
	public static double longitudGlobalUsuario = 0;
	
	// Horario, días y datos del comercial (guardados por las actividades en MY_SHARED_PREF).
	public static String _HoraInicio = "";
	public static String _HoraFin = "";
	public static String _DiasSemana = "";
	public static String _id_empresa = "";
	public static String _id_comercial = "";
	
	// Cola de posiciones pendientes de envío.
	public static LinkedList<String> colaEnvio = new LinkedList<String>();
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// mLocRequest must be set before connect, because onConnected passes it to
		// requestLocationUpdates.
		baseActivity.mLocRequest = LocationRequest.create();
		baseActivity.mLocClient = new LocationClient(this, this, this);
		baseActivity.mLocClient.connect();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		// Cargamos los datos de las preferencias.
		sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
		// A missing key leaves the field as an empty string, not null.
		_HoraInicio = sharedPreferences.getString("_HoraInicio", "");
		_HoraFin = sharedPreferences.getString("_HoraFin", "");
		_DiasSemana = sharedPreferences.getString("_DiasSemana", "");
		_id_empresa = sharedPreferences.getString("_id_empresa", "");
		_id_comercial = sharedPreferences.getString("_id_comercial", "");
		
		// START_STICKY asks the system to recreate the service after it is killed and call
		// onStartCommand again with a null intent, which this method never reads.
		return START_STICKY;
	}
	
	@Override
	public void onConnected(Bundle connectionHint) {
		baseActivity.mLocClient.requestLocationUpdates(baseActivity.mLocRequest, new LocationListener() {
			public void onLocationChanged(Location location) {
				latitudGlobalUsuario = location.getLatitude();
				longitudGlobalUsuario = location.getLongitude();
			}
		});
	}
	
	@Override
	public void onDisconnected() {
		
	}
	
	@Override
	public void onConnectionFailed(ConnectionResult result) {
		
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}
}
