/*
 * Runs the start-up flow against the loopback back office: user validation, push token
 * registration, update download and release notes. Each test activates the app first, then builds
 * splash or home activities and waits for their tasks or dialogs. `configuracion` and `base` are
 * the configuration file and SQLite database whose survival or deletion is checked. `saleDeLaApp`
 * turns a `System.exit` call into true, so the deregistration path can be asserted without
 * stopping the JVM.
 */
package teltara.es.commerce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

// Al arrancar: usuario activo, token de notificaciones, versión nueva y notas de la versión.
@RunWith(RobolectricTestRunner.class)
public class InicioTest {

	Application app;
	File configuracion;
	File base;

	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
		app = RuntimeEnvironment.getApplication();
		configuracion = new File(baseActivity.rutaArchivoConfiguracion, "app12345con");
		base = app.getDatabasePath("commerce.sqlite");
	}

	@Test
	public void elUsuarioActivoLoConservaTodoYElDadoDeBajaLoBorraYSale() throws Exception {
		Intent inicio = Entorno.activar();
		assertFalse(Entorno.saleDeLaApp(() -> {
			homeDesActivity home = Robolectric.buildActivity(homeDesActivity.class, inicio).setup().get();
			// Waits until the validation task finishes; an exit during it would make `saleDeLaApp`
			// return true.
			Entorno.esperar(() -> Entorno.terminada(home.validarUsuarioTask));
		}));
		assertTrue(configuracion.exists() && base.exists());

		// La configuración del teléfono dice ahora el comercial 346, que el back office tiene dado de baja.
		Files.write(configuracion.toPath(), "12-346-1-00:00-23:59-1,2,3,4,5,6,7-01/03/2014".getBytes());
		assertTrue(Entorno.saleDeLaApp(() -> {
			Robolectric.buildActivity(splashDesActivity.class).setup();
			// The condition never holds, so this returns only by timing out with a failure or by
			// the app's exit being caught.
			Entorno.esperar(() -> false);
		}));
		// The whole configuration folder is removed, not just the file.
		assertFalse(new File(baseActivity.rutaArchivoConfiguracion).exists());
		assertFalse(base.exists());
	}

	@Test
	public void sinConexionConElBackOfficeNoSeBorraNada() {
		Entorno.activar();
		// With the back office stopped, validation cannot reach it. The splash must still open the
		// next screen and keep the files.
		Entorno.servidor.detener();
		assertFalse(Entorno.saleDeLaApp(() -> Entorno.siguiente(Robolectric.buildActivity(splashDesActivity.class).setup().get())));
		assertTrue(configuracion.exists() && base.exists());
	}

	@Test
	public void elTokenSeRegistraAlActivarYNoSeVuelveARegistrar() throws Exception {
		Entorno.activar();
		SharedPreferences gcm = app.getSharedPreferences("splashActivity", 0);
		assertFalse(gcm.getString("registration_id", "").isEmpty());
		// The stored token is the same one the back office received for salesperson 345.
		assertEquals(gcm.getString("registration_id", ""), Entorno.servidor.getToken(345));
		assertEquals(app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode, gcm.getInt("appVersion", 0));

		// Un back office recién arrancado no tiene el token: el segundo arranque llega al inicio sin enviarlo.
		Entorno.iniciar();
		Entorno.siguiente(Robolectric.buildActivity(splashDesActivity.class).setup().get());
		// Null proves the second start did not send the stored token again.
		assertNull(Entorno.servidor.getToken(345));
	}

	@Test
	public void unaVersionNuevaSeDescargaYAbreElInstalador() throws Exception {
		Intent inicio = Entorno.activar();
		// Versión instalada anterior a la de version.txt (1.0).
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		homeDesActivity home = Robolectric.buildActivity(homeDesActivity.class, inicio).setup().get();
		Entorno.esperar(() -> Entorno.dialogo("NUEVA VERSIÓN") != null);
		// Accepting the dialog starts the download; the installer intent follows it.
		Entorno.dialogo("NUEVA VERSIÓN").getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		Intent instalador = Entorno.siguiente(home);
		File apk = new File(baseActivity.rutaArchivoConfiguracion, "commerce.apk");
		assertEquals(Intent.ACTION_VIEW, instalador.getAction());
		assertEquals("application/vnd.android.package-archive", instalador.getType());
		assertEquals(Uri.fromFile(apk), instalador.getData());
		// The downloaded file must match the stub APK byte for byte.
		assertArrayEquals(Files.readAllBytes(Paths.get("stubs/backoffice/archivos/commerceBackOffice/Versiones/Commerce.apk")),
				Files.readAllBytes(apk.toPath()));
		assertTrue(home.isFinishing());
		// The release-notes flag is set back to "0" when an update is installed.
		assertEquals("0", app.getSharedPreferences("MY_SHARED_PREF", 0).getString("VerNotaVersion", ""));
	}

	@Test
	public void lasNotasDeLaVersionSeVenUnaVezYSinVersionNuevaNoSePideActualizar() {
		Intent inicio = Entorno.activar();
		Robolectric.buildActivity(homeDesActivity.class, inicio).setup();
		// The first home screen after activation shows the release notes.
		assertNotNull(Entorno.dialogo("CheckReport 1.0"));

		// Clears recorded dialogs, so the checks below see only the second home screen's.
		ShadowDialog.reset();
		homeDesActivity home = Robolectric.buildActivity(homeDesActivity.class, inicio).setup().get();
		// Waits for the version check to finish, so a missing dialog means none was shown, not
		// that it had not appeared yet.
		Entorno.esperar(() -> Entorno.terminada(home.comprobarVersion));
		assertNull(Entorno.dialogo("CheckReport 1.0"));
		assertNull(Entorno.dialogo("NUEVA VERSIÓN"));
	}


}
