/*
 * Robolectric tests of the database upload started from homeDesActivity's btnUpload menu item,
 * against an FTP server that Entorno.iniciarFtp runs over a fresh temporary folder before each
 * test and that parar stops after it. The success test compares the uploaded bytes with the local
 * database file under the salesperson's folder and waits for the FTP session to close. The failure
 * test stops the server first and checks that no success toast appears.
 */
package teltara.es.commerce;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.fakes.RoboMenuItem;

import teltara.es.commerce.bbdd.DbHelper;

// Menú de opciones "btnUpload" de la pantalla principal, copia de la BBDD al FTP de la empresa.
@RunWith(RobolectricTestRunner.class)
public class SubidaBBDDTest {

	@Rule
	public TemporaryFolder carpeta = new TemporaryFolder();

	FtpServer ftp;

	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
		ftp = Entorno.iniciarFtp(carpeta.getRoot());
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

		// The folder is the salesperson id, 345 in these tests.
		File subida = new File(carpeta.getRoot(), "CommerceBackOffice/DatosRevisar/345/" + DbHelper.DB_NAME);
		assertTrue(subida.exists());
		assertArrayEquals(Files.readAllBytes(home.getDatabasePath(DbHelper.DB_NAME).toPath()), Files.readAllBytes(subida.toPath()));
		// Y cierra la conexión con el FTP.
		Entorno.esperar(() -> ((DefaultFtpServer) ftp).getListener("default").getActiveSessions().isEmpty());
	}

	@Test
	public void conElFtpParadoNoDiceQueSeHaEnviado() throws Exception {
		homeDesActivity home = Robolectric.buildActivity(homeDesActivity.class, Entorno.activar()).setup().get();
		ftp.stop();
		home.onOptionsItemSelected(new RoboMenuItem(R.id.btnUpload));
		// The latest dialog is hidden once the attempt ends, so the toast check comes after the
		// attempt rather than before it.
		Entorno.esperar(() -> !ShadowDialog.getLatestDialog().isShowing());
		assertFalse(ShadowToast.showedToast("La BBDD se ha enviado con ÉXITO"));
	}
}
