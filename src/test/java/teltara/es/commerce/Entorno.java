package teltara.es.commerce;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.IOException;
import java.security.Permission;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;

import backoffice.ServidorBackOffice;

/**
 * Lo que el host hace por la app en las pruebas: un back office de stubs/ en loopback, al que la app llega por el
 * proxy HTTP de la JVM; el hilo principal y su reloj; y System.exit, que en el host cerraría la JVM.
 */
public class Entorno {

	public static ServidorBackOffice servidor;

	// Back office nuevo con los datos de stubs/ y la carpeta de configuración de esta prueba.
	public static ServidorBackOffice iniciar() throws IOException {
		if (servidor != null) {
			servidor.detener();
		}
		servidor = new ServidorBackOffice();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(servidor.iniciar(0)));
		baseActivity.rutaArchivoConfiguracion = Environment.getExternalStorageDirectory() + "/Commerce/";
		return servidor;
	}

	// Corre el hilo principal, 50 ms de reloj cada vez, mientras las tareas en segundo plano avanzan.
	public static void esperar(BooleanSupplier condicion) {
		long limite = System.currentTimeMillis() + 20000;
		while (!condicion.getAsBoolean()) {
			if (System.currentTimeMillis() > limite) {
				fail("La app no llegó al estado esperado");
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new RuntimeException(e);
			}
		}
	}

	// La siguiente actividad que abre la app desde esta, cuando la abre.
	public static Intent siguiente(Activity actividad) {
		Intent[] abierta = new Intent[1];
		esperar(() -> (abierta[0] = shadowOf(actividad).getNextStartedActivity()) != null);
		return abierta[0];
	}

	// Primer arranque como el usuario: lanzador, códigos de la empresa 12 y el comercial 345, importación completa.
	// Devuelve el intent de homeDesActivity.
	public static Intent activar() {
		Activity splash0 = Robolectric.buildActivity(splash0Activity.class).setup().get();
		Activity splash = Robolectric.buildActivity(splashDesActivity.class, siguiente(splash0)).setup().get();
		((TextView) splash.findViewById(R.id.txtEmpresa)).setText("100000121111");
		((TextView) splash.findViewById(R.id.txtComercial)).setText("20003452222");
		splash.findViewById(R.id.btnValidarUsuario).performClick();
		return siguiente(splash);
	}

	// Corre la acción sin dejar que la app cierre la JVM; true si la app llamó a System.exit.
	public static boolean saleDeLaApp(Runnable accion) {
		SecurityManager anterior = System.getSecurityManager();
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permiso) {
				if (permiso.getName().startsWith("exitVM")) {
					throw new SalidaDeLaApp();
				}
			}
		});
		try {
			accion.run();
			return false;
		} catch (SalidaDeLaApp salida) {
			return true;
		} finally {
			System.setSecurityManager(anterior);
		}
	}

	static class SalidaDeLaApp extends SecurityException {
	}

	// Como un proceso nuevo de la app: DbHelper guarda su conexión en un campo estático que en el dispositivo muere
	// con el proceso, y aquí seguiría abierta sobre la base de datos de la prueba anterior.
	public static void procesoNuevo() {
		try {
			java.lang.reflect.Field instancia = teltara.es.commerce.bbdd.DbHelper.class.getDeclaredField("mInstance");
			instancia.setAccessible(true);
			instancia.set(null, null);
		} catch (ReflectiveOperationException e) {
			throw new RuntimeException(e);
		}
	}
}
