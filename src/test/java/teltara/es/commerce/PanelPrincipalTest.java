/*
 * Exercises the main panel, homeDesActivity, opened with the activation intent from
 * Entorno.activar. One test checks the company and user names, the logo being written again after
 * deletion, the geolocation and connection warnings, and the exit confirmation. A second checks
 * the info dialog and a reset that needs three confirmations and schedules a restart. The third
 * checks that ten taps on the logo wipe both the configuration directory and the database.
 */
package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

// En homeDesActivity: panel principal, menú de opciones y borrado completo oculto.
@RunWith(RobolectricTestRunner.class)
public class PanelPrincipalTest {

	homeDesActivity home;
	/**
	 * The database file path is captured before each test so the reset tests can assert that it
	 * was deleted.
	 */
	File base;

	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
		base = RuntimeEnvironment.getApplication().getDatabasePath("commerce.sqlite");
	}

	void abrirPanel() {
		home = Robolectric.buildActivity(homeDesActivity.class, Entorno.activar()).setup().get();
	}



	@Test
	public void panelConNombresLogoAvisosYSalida() {
		Context app = RuntimeEnvironment.getApplication();
		Intent intent = Entorno.activar();
		File logo = new File(baseActivity.rutaArchivoConfiguracion, "LOGO_EMPRESA.png");
		// Removing the logo file makes the later exists check prove that the panel wrote it again.
		logo.delete();
		ConnectivityManager red = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The mobile network is reported as disconnected so that the connection warning appears.
		// The network location provider is only enabled further down, and that is what separates
		// the two runs.
		shadowOf(red).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.DISCONNECTED));
		home = Robolectric.buildActivity(homeDesActivity.class, intent).setup().get();

		assertEquals("Distribuciones Levante S.L.", ((TextView) home.findViewById(R.id.txtCabeceraEmpresa)).getText().toString());
		assertEquals("Juan Pérez", ((TextView) home.findViewById(R.id.txtPieEmpresa)).getText().toString());
		assertNotNull(Entorno.dialogo("GEOLOCALIZACIÓN DESACTIVADA"));
		assertNotNull(Entorno.dialogo("CONEXIÓN DESACTIVADA"));
		// The logo arrives after setup, so the test waits for the image before checking the file.
		Entorno.esperar(() -> ((ImageView) home.findViewById(R.id.imgLogoEmpresa)).getDrawable() != null);
		assertTrue(logo.exists());

		home.onBackPressed();
		// Back does not close the panel directly: it shows a confirmation, and its positive button
		// finishes the activity.
		Entorno.pulsar("Salir de la aplicación", DialogInterface.BUTTON_POSITIVE);
		assertTrue(home.isFinishing());

		// Con ubicación por red y conexión, ningún aviso.
		ShadowDialog.reset();
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		shadowOf(red).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
		// This run uses the same activation intent, now with location and connection on, and both
		// warning lookups must find nothing.
		Robolectric.buildActivity(homeDesActivity.class, intent).setup();
		assertNull(Entorno.dialogo("GEOLOCALIZACIÓN DESACTIVADA"));
		assertNull(Entorno.dialogo("CONEXIÓN DESACTIVADA"));
	}

	@Test
	public void menuInformacionYReseteoConTresConfirmaciones() {
		abrirPanel();
		shadowOf(home).clickMenuItem(R.id.btnInfo);
		assertTrue(shadowOf(Entorno.dialogo("Check Report")).getMessage().toString().startsWith("Versión de aplicación: 1.0"));

		// Cancelar en cualquier paso deja la base de datos.
		shadowOf(home).clickMenuItem(R.id.btnReset);
		Entorno.pulsar("Resetear Sistema", DialogInterface.BUTTON_POSITIVE);
		// Positive then negative cancels the second of the three confirmations, so the database
		// file must survive and no reset dialog may stay open.
		Entorno.pulsar("Resetear Sistema", DialogInterface.BUTTON_NEGATIVE);
		assertTrue(base.exists());
		assertNull(Entorno.dialogo("Resetear Sistema"));

		shadowOf(home).clickMenuItem(R.id.btnReset);
		Entorno.pulsar("Resetear Sistema", DialogInterface.BUTTON_POSITIVE);
		Entorno.pulsar("Resetear Sistema", DialogInterface.BUTTON_POSITIVE);
		// Only the third positive confirmation must leave the app, and saleDeLaApp reports that as
		// true.
		assertTrue(Entorno.saleDeLaApp(() -> Entorno.pulsar("Resetear Sistema", DialogInterface.BUTTON_POSITIVE)));
		assertFalse(base.exists());
		AlarmManager alarmas = (AlarmManager) home.getSystemService(Context.ALARM_SERVICE);
		// After the reset, the next scheduled alarm must relaunch splashDesActivity.
		assertEquals(splashDesActivity.class.getName(),
				shadowOf(shadowOf(alarmas).getNextScheduledAlarm().operation).getSavedIntent().getComponent().getClassName());
	}

	@Test
	public void diezPulsacionesEnElLogoBorranTodo() {
		abrirPanel();
		// Ten taps on the logo reach the hidden reset, as the toast below shows.
		for (int i = 0; i < 10; i++)
			home.findViewById(R.id.imgLogoEmpresa).performClick();
		assertEquals("The big brother is dead....", ShadowToast.getTextOfLatestToast());
		assertTrue(Entorno.saleDeLaApp(() -> Entorno.pulsar("RESETEAR SISTEMA", DialogInterface.BUTTON_POSITIVE)));
		// Both the configuration directory and the database must be gone after the hidden reset is
		// confirmed.
		assertFalse(new File(baseActivity.rutaArchivoConfiguracion).exists());
		assertFalse(base.exists());
	}
}
