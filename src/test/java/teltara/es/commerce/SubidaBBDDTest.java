package teltara.es.commerce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import teltara.es.commerce.bbdd.DbHelper;

// Trabajo: menú de opciones "btnUpload" de la pantalla principal, copia de la BBDD al FTP de la empresa.
@RunWith(RobolectricTestRunner.class)
public class SubidaBBDDTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	FtpServer ftp;

	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
		// FtpUpload lee el puerto una vez por JVM: se fija antes de cargarla y se reutiliza después.
		if (System.getProperty("commerce.ftp.port") == null) {
			try (ServerSocket libre = new ServerSocket(0)) {
				System.setProperty("commerce.ftp.port", String.valueOf(libre.getLocalPort()));
			}
		}
		System.setProperty("commerce.ftp.host", "127.0.0.1");
		new File(carpeta.getRoot(), "CommerceBackOffice/DatosRevisar").mkdirs();

		FtpServerFactory servidor = new FtpServerFactory();
		ListenerFactory escucha = new ListenerFactory();
		escucha.setServerAddress("127.0.0.1");
		escucha.setPort(Integer.getInteger("commerce.ftp.port"));
		servidor.addListener("default", escucha.createListener());
		UserManager usuarios = new PropertiesUserManagerFactory().createUserManager();
		BaseUser usuario = new BaseUser();
		usuario.setName("YOUR_FTP_USER");
		usuario.setPassword("YOUR_FTP_PASSWORD");
		usuario.setHomeDirectory(carpeta.getRoot().getAbsolutePath());
		usuario.setAuthorities(Collections.singletonList(new WritePermission()));
		usuarios.save(usuario);
		servidor.setUserManager(usuarios);
		ftp = servidor.createServer();
		ftp.start();
	}

	@After
	public void parar() throws Exception {
		ftp.stop();
	}

	@Test
	public void laBBDDLlegaIgualAlFtpEnLaCarpetaDelComercial() throws Exception {
		homeDesActivity home = Robolectric.buildActivity(homeDesActivity.class, Entorno.activar()).setup().get();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.btnUpload));
		Entorno.esperar(() -> ShadowToast.showedToast("La BBDD se ha enviado con ÉXITO"));

		File subida = new File(carpeta.getRoot(), "CommerceBackOffice/DatosRevisar/345/" + DbHelper.DB_NAME);
		assertTrue(subida.exists());
		assertArrayEquals(Files.readAllBytes(home.getDatabasePath(DbHelper.DB_NAME).toPath()), Files.readAllBytes(subida.toPath()));
	}
}
