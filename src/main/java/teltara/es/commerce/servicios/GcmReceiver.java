/*
 * Turns each incoming push message into a notification that, when tapped, opens
 * fichaNotificacionActivity with the notification and sales rep ids. The numeric idNotificacion
 * serves as both the PendingIntent request code and the notification id, so messages with
 * different ids stay separate while a repeated id replaces the earlier one.
 */
package teltara.es.commerce.servicios;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import teltara.es.commerce.R;
import teltara.es.commerce.fichaNotificacionActivity;

/* Recibe los mensajes GCM y muestra la notificación que abre fichaNotificacionActivity. */
public class GcmReceiver extends BroadcastReceiver {
	
	static final String CANAL = "notificaciones";
	
	@Override
	public void onReceive(Context context, Intent intent) {
		Bundle extras = intent.getExtras();
		String idNotificacion = extras.getString("idNotificacion");
		String mensaje = extras.getString("message");
		
		Intent ficha = new Intent(context, fichaNotificacionActivity.class);
		ficha.putExtra("idNotificacion", idNotificacion);
		ficha.putExtra("idComercial", extras.getString("idComercial"));
		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		// Android 12 and later require a mutability flag on a PendingIntent, and
		// FLAG_UPDATE_CURRENT makes a repeated id refresh the stored extras.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// A missing or non-numeric idNotificacion makes parseInt throw NumberFormatException; for
		// example, "42" gives request code 42.
		PendingIntent contentIntent = PendingIntent.getActivity(context, Integer.parseInt(idNotificacion), ficha, flags);
		
		NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		Notification.Builder builder;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Android 8 and later require a channel, and creating one that already exists has no
			// effect.
			mNotificationManager.createNotificationChannel(new NotificationChannel(CANAL, "Notificaciones", NotificationManager.IMPORTANCE_DEFAULT));
			builder = new Notification.Builder(context, CANAL);
		} else {
			builder = new Notification.Builder(context);
		}
		builder.setSmallIcon(R.drawable.ic_launcher)
			.setContentTitle("Nueva notificación")
			.setContentText(mensaje)
			.setContentIntent(contentIntent);
		mNotificationManager.notify(Integer.parseInt(idNotificacion), builder.build());
	}
}
