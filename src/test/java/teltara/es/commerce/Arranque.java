package teltara.es.commerce;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import dalvik.system.CloseGuard;

import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Arranca la app como la arranca el usuario (no es una prueba: surefire solo la corre si se pide):
 *   mvn -B -q test -Dtest=Arranque -Dsurefire.failIfNoSpecifiedTests=false [-Dcodigos=100000121111,20003452222]
 * Pone el back office y el FTP de stubs/ en 127.0.0.1, abre el lanzador del manifiesto y corre el reloj; de cada
 * pantalla que se abre escribe lo que muestra, hasta la que espera al usuario. Con -Dcodigos teclea los códigos en
 * la capa de acceso y sigue hasta la pantalla principal.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

	@Test
	public void arrancar() throws Exception {
		int backOffice = Entorno.iniciar().getPuerto();
		Entorno.iniciarFtp(Files.createTempDirectory("ftp").toFile());
		System.out.println("Back office en 127.0.0.1:" + backOffice + ", FTP en 127.0.0.1:" + System.getProperty("commerce.ftp.port"));
		Application app = RuntimeEnvironment.getApplication();
		CloseGuard.setEnabled(false);
		shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		String codigos = System.getProperty("codigos");
		Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		Activity pantalla = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
		while (true) {
			intent = siguiente(pantalla);
			System.out.println("== " + pantalla.getClass().getSimpleName());
			mostrar(pantalla.getWindow().getDecorView());
			for (Dialog dialogo : ShadowDialog.getShownDialogs()) {
				if (dialogo.isShowing()) {
					System.out.println("  -- diálogo");
					mostrar(dialogo.getWindow().getDecorView());
				}
			}
			View validar = pantalla.findViewById(R.id.btnValidarUsuario);
			if (intent != null) {
				pantalla = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup().get();
			} else if (codigos != null && validar != null && validar.isShown()) {
				System.out.println("  > códigos " + codigos);
				((TextView) pantalla.findViewById(R.id.txtEmpresa)).setText(codigos.split(",")[0]);
				((TextView) pantalla.findViewById(R.id.txtComercial)).setText(codigos.split(",")[1]);
				validar.performClick();
				codigos = null;
			} else {
				System.out.println("== " + pantalla.getClass().getSimpleName() + " espera al usuario");
				return;
			}
		}
	}

	// La pantalla que abre esta, o null si se queda quieta 5 s de reloj sin tareas en curso (espera al usuario).
	static Intent siguiente(Activity pantalla) throws InterruptedException {
		ThreadPoolExecutor tareas = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		long limite = System.currentTimeMillis() + 60000;
		for (int quieta = 0; quieta < 100 && System.currentTimeMillis() < limite;) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			Intent intent = shadowOf(pantalla).getNextStartedActivity();
			if (intent != null) {
				return intent;
			}
			quieta = tareas.getActiveCount() == 0 && tareas.getQueue().isEmpty() ? quieta + 1 : 0;
			Thread.sleep(10);
		}
		return null;
	}

	// Los textos visibles: TextView (o su pista si está vacío) y, entre corchetes, los botones.
	static void mostrar(View vista) {
		if (!vista.isShown()) {
			return;
		}
		if (vista instanceof TextView) {
			TextView texto = (TextView) vista;
			String valor = texto.getText().length() == 0 && texto.getHint() != null ? "(" + texto.getHint() + ")" : texto.getText().toString();
			if (!valor.isEmpty()) {
				System.out.println("  " + (vista instanceof Button ? "[" + valor + "]" : valor.replace("\n", "\n  ")));
			}
		}
		if (vista instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
				mostrar(((ViewGroup) vista).getChildAt(i));
			}
		}
	}
}
