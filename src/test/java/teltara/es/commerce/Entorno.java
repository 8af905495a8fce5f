package teltara.es.commerce;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.security.Permission;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import backoffice.ServidorBackOffice;
import teltara.es.commerce.bbdd.DbHelper;

/**
 * Lo que el host hace por la app en las pruebas: un back office de stubs/ en loopback, al que la app llega por el
 * proxy HTTP de la JVM; el hilo principal y su reloj; y System.exit, que en el host cerraría la JVM.
 */
public class Entorno {

	public static ServidorBackOffice servidor;

	// Back office nuevo con los datos de stubs/ y la carpeta de configuración de esta prueba.
	public static ServidorBackOffice iniciar() throws IOException, ReflectiveOperationException {
		olvidarBBDD();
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

	// DbHelper guarda su instancia en un estático que Robolectric no limpia entre pruebas: la de una prueba
	// anterior seguiría escribiendo en la BBDD de aquella. Se cierra y se olvida para que la app abra la suya.
	public static void olvidarBBDD() throws ReflectiveOperationException {
		Field instancia = DbHelper.class.getDeclaredField("mInstance");
		instancia.setAccessible(true);
		if (instancia.get(null) != null) {
			((DbHelper) instancia.get(null)).close();
			instancia.set(null, null);
		}
	}

	// El último diálogo abierto con ese título, o null.
	public static AlertDialog dialogo(String titulo) {
		AlertDialog encontrado = null;
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d instanceof AlertDialog && d.isShowing() && titulo.equals(String.valueOf(shadowOf((AlertDialog) d).getTitle())))
				encontrado = (AlertDialog) d;
		return encontrado;
	}

	// Espera el diálogo con ese título y pulsa su botón.
	public static void pulsar(String titulo, int boton) {
		esperar(() -> dialogo(titulo) != null);
		dialogo(titulo).getButton(boton).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static boolean terminada(Object tarea) {
		return tarea != null && ((AsyncTask<?, ?, ?>) tarea).getStatus() == AsyncTask.Status.FINISHED;
	}

	public static String texto(Activity pantalla, int id) {
		return ((TextView) pantalla.findViewById(id)).getText().toString();
	}

	// FTP de la empresa en loopback (Apache FtpServer) con el usuario de FtpUpload y la carpeta de subida en raiz.
	// FtpUpload lee el puerto una vez por JVM: el primero que se abre queda en commerce.ftp.port y se reutiliza.
	public static FtpServer iniciarFtp(File raiz) throws FtpException {
		new File(raiz, "CommerceBackOffice/DatosRevisar").mkdirs();
		FtpServerFactory fabrica = new FtpServerFactory();
		ListenerFactory escucha = new ListenerFactory();
		escucha.setServerAddress("127.0.0.1");
		escucha.setPort(Integer.getInteger("commerce.ftp.port", 0));
		fabrica.addListener("default", escucha.createListener());
		BaseUser usuario = new BaseUser();
		usuario.setName("YOUR_FTP_USER");
		usuario.setPassword("YOUR_FTP_PASSWORD");
		usuario.setHomeDirectory(raiz.getPath());
		usuario.setAuthorities(List.<Authority>of(new WritePermission()));
		fabrica.getUserManager().save(usuario);
		DefaultFtpServer ftp = (DefaultFtpServer) fabrica.createServer();
		ftp.start();
		System.setProperty("commerce.ftp.host", "127.0.0.1");
		System.setProperty("commerce.ftp.port", String.valueOf(ftp.getListener("default").getPort()));
		return ftp;
	}
}
