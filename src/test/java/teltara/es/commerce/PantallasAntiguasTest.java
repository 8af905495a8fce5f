/*
 * Opens the older screens directly: splashActivity, homeActivity, and the report flow from
 * reporteStep1Activity to reporteStep3Activity. homeActivity is checked in four states: without
 * configuration (codes dialog and full import), with the daily reimport and a newer server
 * configuration, with no connection, and with a lower installed version that leads to the
 * installer. The report tests go from client search or a new client, through contact and photo, to
 * closing the visit, and check what the server receives. They also cover a category without
 * subcategories and a state without substates. configurado writes the shared preference that
 * homeActivity reads as a finished configuration.
 */
package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import teltara.es.commerce.bbdd.DbHelper;
import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerVisitas;
import teltara.es.commerce.clases.cVisita;

// Las pantallas antiguas, abiertas directamente como actividades registradas.
@RunWith(RobolectricTestRunner.class)
public class PantallasAntiguasTest {

	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
	}

	/**
	 * Toasts can come from background work, so the latest toast text is polled until it matches
	 * instead of being read once.
	 */
	static void esperarToast(String texto) {
		Entorno.esperar(() -> texto.equals(ShadowToast.getTextOfLatestToast()));
	}


	@Test
	public void splashMuestraElLogoSeFundeYAbreHome() throws Exception {
		File logo = new File(baseActivity.rutaArchivoConfiguracion, "LOGO_EMPRESA.png");
		logo.getParentFile().mkdirs();
		// The logo is copied from the stub back office files into the configuration directory
		// before the splash is built, so the splash finds it there.
		Files.copy(new File("stubs/backoffice/archivos/commerceBackOffice/RecursosComerciales/12/LOGO_EMPRESA.png").toPath(), logo.toPath());
		Activity splash = Robolectric.buildActivity(splashActivity.class).setup().get();

		assertNotNull(((ImageView) splash.findViewById(R.id.imgSplashEmpresa)).getDrawable());
		assertEquals(View.VISIBLE, splash.findViewById(R.id.imgSplash).getVisibility());
		// Solo el final del fundido abre homeActivity.
		assertEquals(homeActivity.class.getName(), Entorno.siguiente(splash).getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void homeSinConfiguracionPideCodigosEImporta() {
		homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
		Dialog config = ShadowDialog.getLatestDialog();
		// Accepting with both code fields empty must only show a toast, and the dialog stays
		// usable for the second try below.
		config.findViewById(R.id.btnAceptar).performClick();
		assertEquals("Debe rellenar los campos para poder continuar", ShadowToast.getTextOfLatestToast());
		((TextView) config.findViewById(R.id.txtEmpresa)).setText("100000121111");
		((TextView) config.findViewById(R.id.txtComercial)).setText("20003452222");
		config.findViewById(R.id.btnAceptar).performClick();

		// The import runs after the click returns, so the test waits for its final toast before
		// checking the preference, the file and the client count.
		esperarToast("Se han importado todos los datos al terminal");
		SharedPreferences prefs = home.getSharedPreferences("MY_SHARED_PREF", 0);
		assertEquals("HECHO", prefs.getString("Configuracion", ""));
		assertTrue(new File(baseActivity.rutaArchivoConfiguracion, "app12345con").exists());
		// An empty search string is used to count the imported clients, which must be four.
		assertEquals(4, new DbManagerClientes(home).ListarBuscador("").size());
		assertEquals("Juan Pérez", ((TextView) home.findViewById(R.id.txtPieEmpresa)).getText().toString());

		// Reimportación diaria: la primera vez del día borra, vuelve a importar y relanza la app.
		Entorno.pulsar("Actualización Diaria", DialogInterface.BUTTON_POSITIVE);
		// Confirming the daily update restarts through splash0Activity, and the unchanged client
		// count shows that the reimport brought the same four back.
		assertEquals(splash0Activity.class.getName(), Entorno.siguiente(home).getComponent().getClassName());
		assertEquals(4, new DbManagerClientes(home).ListarBuscador("").size());

		// Archivo de configuración más nuevo en el servidor: se vuelve a descargar.
		prefs.edit().putString("Actualizacion", "01/01/2014").commit();
		// Toasts from the first import are cleared so the wait below can only match one from this
		// second start.
		ShadowToast.reset();
		Robolectric.buildActivity(homeActivity.class).setup();
		esperarToast("Configuración realizada correctamente");
		// The older stored update date set above must be replaced by the newer one that came with
		// the download.
		assertEquals("01/03/2014", prefs.getString("Actualizacion", ""));
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // la espera no bloquea la pantalla
	}

	// Activado por splashDesActivity y configurado como lo deja el diálogo de códigos de homeActivity.
	static Application configurado() {
		// Entorno.activar is called here for its effects only, because homeActivity is built
		// without an intent.
		Entorno.activar();
		Application app = RuntimeEnvironment.getApplication();
		// commit writes synchronously, so the preference is in place before homeActivity reads it
		// during setup.
		app.getSharedPreferences("MY_SHARED_PREF", 0).edit().putString("Configuracion", "HECHO").commit();
		return app;
	}

	@Test
	public void homeSinRadioMovilNiWifiAvisaDeLaConexion() {
		Application app = configurado();
		// Tableta sin radio móvil y con el wifi apagado.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		// With the mobile network info cleared and no wifi set up, starting homeActivity must
		// still show the connection warning.
		Robolectric.buildActivity(homeActivity.class).setup();
		assertNotNull(Entorno.dialogo("CONEXIÓN DESACTIVADA"));
	}

	@Test
	public void homeConVersionNuevaDescargaYAbreElInstalador() {
		Application app = configurado();
		// Lowering the installed version name to 0.9 is what makes homeActivity offer a new
		// version.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "0.9";
		homeActivity home = Robolectric.buildActivity(homeActivity.class).setup().get();
		Entorno.pulsar("NUEVA VERSIÓN", DialogInterface.BUTTON_POSITIVE);
		Intent instalador = Entorno.siguiente(home);
		// The installer intent must point at commerce.apk in the configuration directory.
		assertEquals(Uri.fromFile(new File(baseActivity.rutaArchivoConfiguracion, "commerce.apk")), instalador.getData());
	}

	@Test
	public void reporteAntiguoDeUnClienteExistenteSeEnviaAlCerrar() {
		Entorno.activar();
		DbManagerVisitas visitas = new DbManagerVisitas(RuntimeEnvironment.getApplication());
		// The visit count is taken before the report, so the check after step 2 can show that
		// exactly one local visit was added.
		int antes = visitas.Listar().size();

		Activity paso1 = Robolectric.buildActivity(reporteStep1Activity.class).setup().get();
		AutoCompleteTextView buscador = paso1.findViewById(R.id.txtBuscador);
		// The adapter is set after setup, so typing waits for it.
		Entorno.esperar(() -> buscador.getAdapter() != null);
		buscador.setText("Nieves");
		Entorno.esperar(() -> buscador.getAdapter().getCount() == 1);
		// Position 0 is passed straight to the listener, as a tap on the single dropdown match
		// would do.
		buscador.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// Otro nombre escrito después de elegir: el cliente de antes ya no vale.
		buscador.setText("Bar S");
		paso1.findViewById(R.id.btnCheckExiste).performClick();
		assertEquals("Debe seleccionar un cliente existente", ShadowToast.getTextOfLatestToast());
		// The test waits for the filter to offer Bar Sol first, then selects it so the
		// existing-client button accepts it.
		Entorno.esperar(() -> "Bar Sol".equals(buscador.getAdapter().getItem(0).toString()));
		buscador.getOnItemClickListener().onItemClick(null, null, 0, 0);
		paso1.findViewById(R.id.btnCheckExiste).performClick();
		Entorno.pulsar("Iniciar Reporte", DialogInterface.BUTTON_POSITIVE);

		// Step 2 is built from the intent that step 1 started, so the client chosen in step 1 is
		// the one step 2 loads.
		Activity paso2 = Robolectric.buildActivity(reporteStep2Activity.class, Entorno.siguiente(paso1)).setup().get();
		TextView contacto = paso2.findViewById(R.id.txtNombreContacto);
		Entorno.esperar(() -> contacto.getText().length() > 0);
		assertEquals("Bar Sol", ((TextView) paso2.findViewById(R.id.txtNombreCliente)).getText().toString());
		assertEquals("Ana Ruiz", contacto.getText().toString());
		// Opening step 2 for an existing client has already stored one new local visit.
		assertEquals(antes + 1, visitas.Listar().size());
		paso2.findViewById(R.id.btnMasImagenes).performClick();
		ImageView foto = paso2.findViewById(R.id.imgLocal);
		// The photo is set as the background after the click; waiting for a BitmapDrawable makes
		// the cast below valid.
		Entorno.esperar(() -> foto.getBackground() instanceof BitmapDrawable);
		assertNotNull(((BitmapDrawable) foto.getBackground()).getBitmap());
		paso2.findViewById(R.id.btnContinuar).performClick();

		Intent intentPaso3 = Entorno.siguiente(paso2);
		Activity paso3 = Robolectric.buildActivity(reporteStep3Activity.class, intentPaso3).setup().get();
		Entorno.esperar(() -> ((TextView) paso3.findViewById(R.id.txtNombreCliente)).getText().length() > 0);
		paso3.findViewById(R.id.btnVolver).performClick();
		Spinner subestados = paso3.findViewById(R.id.cboSubEstado);
		// After the volver state is chosen, the substate spinner fills with two entries, and the
		// second one is picked.
		Entorno.esperar(() -> subestados.getCount() == 2);
		subestados.setSelection(1);
		((TextView) paso3.findViewById(R.id.txtComentarios)).setText("Volver el jueves");
		paso3.findViewById(R.id.btnCerrarVisita).performClick();
		Entorno.pulsar("Finalizar Reporte", DialogInterface.BUTTON_POSITIVE);
		esperarToast("El reporte se ha realizado con EXITO");

		// The visit id comes from the step 3 intent, and its server id links the local record to
		// what the server received.
		cVisita local = visitas.Obtener(intentPaso3.getExtras().getInt("idVisita"));
		Map<String, String> enviada = Entorno.servidor.getVisita(local.getId_servidor());
		assertEquals("501", enviada.get("cliente"));
		assertEquals("2", enviada.get("estado"));
		assertEquals("4", enviada.get("subestado"));
		assertEquals("Volver el jueves", enviada.get("comentarios"));
		// Enviado set to 1 marks the local visit as sent.
		assertEquals("1", local.getEnviado());
	}

	@Test
	public void reporteAntiguoDeUnClienteNuevoConUnaCategoriaSinSubcategorias() {
		Entorno.activar();
		// Alimentación (2) sin subcategorías; en Hostelería, la primera, queda elegida Bar.
		DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("Subcategorias", "id_categoria=2", null);
		Activity paso1 = Robolectric.buildActivity(reporteStep1Activity.class).setup().get();
		Spinner subcategorias = paso1.findViewById(R.id.cboSubTipoNegocio);
		Entorno.esperar(() -> subcategorias.getCount() > 0);
		// Lets the spinners settle before the category is switched, using ReporteTest's 100 ms
		// looper step.
		ReporteTest.correr();
		((Spinner) paso1.findViewById(R.id.cboTipoNegocio)).setSelection(1);
		// An empty subcategory spinner shows that the category change has been applied.
		Entorno.esperar(() -> subcategorias.getCount() == 0);
		((TextView) paso1.findViewById(R.id.txtNombreCliente)).setText("Horno Ana");
		paso1.findViewById(R.id.btnCheckNuevo).performClick();
		Entorno.pulsar("Iniciar Reporte", DialogInterface.BUTTON_POSITIVE);
		Intent intent = Entorno.siguiente(paso1);
		// Subcategory 0 is what the new client carries when its category has none.
		assertEquals("2/0", intent.getExtras().getInt("Categoria") + "/" + intent.getExtras().getInt("SubCategoria"));

		// El paso 2 de un cliente nuevo no ofrece la imagen del local.
		Activity paso2 = Robolectric.buildActivity(reporteStep2Activity.class, intent).setup().get();
		assertEquals(View.GONE, paso2.findViewById(R.id.btnMasImagenes).getVisibility());
	}

	@Test
	public void reporteAntiguoDeUnClienteSinContactosYUnEstadoSinSubestados() {
		Entorno.activar();
		// La Panadería Nieves (503) sin contactos y el estado "no recibe" (1) sin subestados.
		DbHelper bbdd = DbHelper.getInstance(RuntimeEnvironment.getApplication());
		bbdd.getWritableDatabase().delete("Contactos", "nombre=?", new String[] { "Lucía Gómez" });
		bbdd.getWritableDatabase().delete("Visitas_Subestados", "id_estado=1", null);
		// baseActivity.clienteNoSincronizado is static, so it is set explicitly here rather than
		// left with whatever earlier code stored in it.
		baseActivity.clienteNoSincronizado = false;
		// Step 2 is opened straight away with client 503 and Nuevo false, the same extras used for
		// an existing client.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), reporteStep2Activity.class).putExtra("idCliente", 503).putExtra("Nuevo", false);
		Activity paso2 = Robolectric.buildActivity(reporteStep2Activity.class, intent).setup().get();
		Entorno.esperar(() -> Entorno.texto(paso2, R.id.txtNombreCliente).length() > 0);
		((TextView) paso2.findViewById(R.id.txtNombreContacto)).setText("Rosa");
		paso2.findViewById(R.id.btnContinuar).performClick();

		// El paso 3 muestra el contacto nuevo; sin subestado la visita no se cierra y la pantalla sigue abierta.
		Activity paso3 = Robolectric.buildActivity(reporteStep3Activity.class, Entorno.siguiente(paso2)).setup().get();
		Entorno.esperar(() -> "Rosa".equals(Entorno.texto(paso3, R.id.txtContactoCliente)));
		paso3.findViewById(R.id.btnNoRecibe).performClick();
		Entorno.esperar(() -> ((Spinner) paso3.findViewById(R.id.cboSubEstado)).getAdapter() != null);
		paso3.findViewById(R.id.btnCerrarVisita).performClick();
		Entorno.pulsar("Finalizar Reporte", DialogInterface.BUTTON_POSITIVE);
		esperarToast("ERROR: No se ha podido cerrar la visita");
		assertFalse(paso3.isFinishing());
	}
}
