/*
 * Checks the activation and launch flow under Robolectric. Activating with the test codes must end
 * on homeDesActivity and fill the local catalogue, the launcher must keep or drop the database
 * according to the stored version, and the login layer must reject malformed codes with a toast.
 */
package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.view.View;
import android.widget.TextView;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import teltara.es.commerce.bbdd.DbManagerClientes;

// Lanzador, activación con los códigos y la importación completa del catálogo.
@RunWith(RobolectricTestRunner.class)
public class ActivacionTest {

	/**
	 * Entorno.iniciar runs again before every test method.
	 */
	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
	}

	@Test
	public void losCodigosDescarganLaConfiguracionEImportanElCatalogo() {
		assertEquals(homeDesActivity.class.getName(), Entorno.activar().getComponent().getClassName());

		assertTrue(new File(baseActivity.rutaArchivoConfiguracion, "app12345con").exists());
		assertEquals("12", baseActivity.ID_EMPRESA);
		assertEquals("345", baseActivity.ID_COMERCIAL);
		// With an empty search text, ListarBuscador must list four customers after the import.
		assertEquals(4, new DbManagerClientes(RuntimeEnvironment.getApplication()).ListarBuscador("").size());
	}

	@Test
	public void elLanzadorBorraLaBaseSoloCuandoCambiaLaVersion() {
		Entorno.activar();
		File base = RuntimeEnvironment.getApplication().getDatabasePath("commerce.sqlite");
		SharedPreferences preferencias = RuntimeEnvironment.getApplication().getSharedPreferences("MY_SHARED_PREF", 0);
		// With VerNotaVersion set to 1, relaunching splash0Activity must move on to
		// splashDesActivity and leave both the database file and the preference untouched.
		preferencias.edit().putString("VerNotaVersion", "1").commit();
		assertEquals(splashDesActivity.class.getName(),
				Entorno.siguiente(Robolectric.buildActivity(splash0Activity.class).setup().get()).getComponent().getClassName());
		assertTrue(base.exists());
		assertEquals("1", preferencias.getString("VerNotaVersion", ""));

		// Storing versionLocal 0.9 makes the next launch delete commerce.sqlite and reset
		// VerNotaVersion to 0.
		preferencias.edit().putString("versionLocal", "0.9").commit();
		Robolectric.buildActivity(splash0Activity.class).setup();
		assertFalse(base.exists());
		assertEquals("0", preferencias.getString("VerNotaVersion", ""));
	}

	@Test
	public void codigosVaciosCortosONoNumericosSeRechazan() {
		splashDesActivity splash = Robolectric.buildActivity(splashDesActivity.class).setup().get();
		assertEquals(View.VISIBLE, splash.findViewById(R.id.capaLogin).getVisibility());
		// Every pair keeps the same sales rep code and varies only the company code: empty, seven
		// digits, and a letter among digits.
		String[][] codigos = { { "", "20003452222" }, { "1000012", "20003452222" }, { "10000A121111", "20003452222" } };
		for (String[] codigo : codigos) {
			// Resetting the toasts first makes the assertion read the toast from this click, not
			// one left over from the previous pair.
			ShadowToast.reset();
			((TextView) splash.findViewById(R.id.txtEmpresa)).setText(codigo[0]);
			((TextView) splash.findViewById(R.id.txtComercial)).setText(codigo[1]);
			splash.findViewById(R.id.btnValidarUsuario).performClick();
			assertEquals("Introduzca unos datos correctos", ShadowToast.getTextOfLatestToast());
		}
		// The login layer must still be visible, since none of the pairs was accepted.
		assertEquals(View.VISIBLE, splash.findViewById(R.id.capaLogin).getVisibility());
	}
}
