/*
 * Drives the push-notification path end to end. A broadcast with the GCM receive action,
 * idNotificacion and idComercial is sent, the main looper is drained so the receiver runs, and
 * notification 1 must open fichaNotificacionActivity. That intent then builds the detail screen,
 * which must fill in sender, header, message and date and get the notification marked read on the
 * test server. The reply button is tried twice: with no text it only shows a toast, and with text
 * it finishes the screen and the server keeps the reply.
 */
package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

// Un mensaje GCM publica la notificación que abre su ficha; la ficha la marca leída y envía la respuesta.
@RunWith(RobolectricTestRunner.class)
public class NotificacionTest {

	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
	}

	@Test
	public void unMensajeGcmAbreLaFichaQueLaMarcaLeidaYEnviaLaRespuesta() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("idNotificacion", "1").putExtra("idComercial", "345").putExtra("message", "Nuevo catálogo"));
		// sendBroadcast only queues delivery; idling the main looper runs the receiver before the
		// notification is looked up.
		shadowOf(Looper.getMainLooper()).idle();
		Notification notificacion = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
		Intent intent = shadowOf(notificacion.contentIntent).getSavedIntent();
		assertEquals(fichaNotificacionActivity.class.getName(), intent.getComponent().getClassName());

		fichaNotificacionActivity ficha = Robolectric.buildActivity(fichaNotificacionActivity.class, intent).setup().get();
		// The texts and the server's leida flag arrive separately, so the wait covers both before
		// anything is asserted.
		Entorno.esperar(() -> Entorno.texto(ficha, R.id.txtRemitente).length() > 0 && "True".equals(Entorno.servidor.getNotificacion(1).get("leida")));
		assertEquals("Oficina central|Nuevo catálogo|Ya está disponible el catálogo de primavera.|14/03/2014 09:00",
				Entorno.texto(ficha, R.id.txtRemitente) + "|" + Entorno.texto(ficha, R.id.txtCabecera) + "|" + Entorno.texto(ficha, R.id.txtMensaje) + "|"
						+ Entorno.texto(ficha, R.id.txtFecha));

		// Sin texto no se envía nada.
		fichaNotificacionActivity.ActualizarRespuesta = null;
		// The static field was cleared just above, so the null check below shows that an empty
		// reply started no send.
		ficha.findViewById(R.id.btnResponder).performClick();
		assertEquals("Debes escribir una respuesta...", ShadowToast.getTextOfLatestToast());
		assertNull(fichaNotificacionActivity.ActualizarRespuesta);

		((TextView) ficha.findViewById(R.id.txtRespuesta)).setText("Allí estaré");
		ficha.findViewById(R.id.btnResponder).performClick();
		// Sending continues after the click returns, so the toast and the stored reply are only
		// read once the screen is finishing.
		Entorno.esperar(ficha::isFinishing);
		assertEquals("Respuesta enviada....", ShadowToast.getTextOfLatestToast());
		assertEquals("Allí estaré", Entorno.servidor.getNotificacion(1).get("respuesta"));
	}

}
