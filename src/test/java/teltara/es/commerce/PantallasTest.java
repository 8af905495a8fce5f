package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

// Cada pantalla del manifiesto y cada fila de los listados infla su layout con las vistas que busca el código.
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
	}

	@Test
	public void cadaPantallaYCadaFilaMuestranSuLayout() {
		homeDesActivity home = abrir(homeDesActivity.class, Entorno.activar());
		assertEquals("Distribuciones Levante S.L.", Entorno.texto(home, R.id.txtCabeceraEmpresa));
		assertEquals("Juan Pérez", Entorno.texto(home, R.id.txtPieEmpresa));

		// Arranque con la configuración ya hecha, y el splash y el inicio antiguos (sin configuración: diálogo de códigos).
		assertEquals(1, ((ViewGroup) abrir(splash0Activity.class, null).findViewById(android.R.id.content)).getChildCount());
		assertEquals(View.GONE, abrir(splashDesActivity.class, null).findViewById(R.id.capaLogin).getVisibility());
		abrir(homeActivity.class, Entorno.siguiente(abrir(splashActivity.class, null))); // al terminar su animación
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.btnAceptar));

		// Listados desde el inicio, con una fila de cada uno.
		home.findViewById(R.id.btnHistorico).performClick();
		assertFalse(texto(primeraFila(abrir(listadoHistoricoActivity.class, Entorno.siguiente(home)), R.id.listadoHistorico), R.id.txtNombreCliente).isEmpty());
		home.findViewById(R.id.btnAgenda).performClick();
		assertFalse(texto(primeraFila(abrir(listadoAgendaActivity.class, Entorno.siguiente(home)), R.id.listadoAgenda), R.id.txtNombreCliente).isEmpty());
		home.findViewById(R.id.btnNuevo).performClick();
		assertEquals("0", abrir(reporteStep1DesActivity.class, Entorno.siguiente(home)).findViewById(R.id.txtBuscador).getTag());
		home.findViewById(R.id.btnClientes).performClick();
		listadoClientesActivity clientes = abrir(listadoClientesActivity.class, Entorno.siguiente(home));
		View fila = primeraFila(clientes, R.id.listadoClientes);

		// Reporte desde la fila del cliente: pasos 2 y 3.
		fila.findViewById(R.id.imgEstado).performClick();
		reporteStep2DesActivity paso2 = abrir(reporteStep2DesActivity.class, Entorno.siguiente(clientes));
		assertEquals(texto(fila, R.id.txtNombre), Entorno.texto(paso2, R.id.txtNombreCliente));
		paso2.findViewById(R.id.btnContinuar).performClick();
		reporteStep3DesActivity paso3 = abrir(reporteStep3DesActivity.class, Entorno.siguiente(paso2));
		assertEquals("0", paso3.findViewById(R.id.btnRecibePendiente).getTag());

		// Reporte antiguo de un cliente nuevo, con los datos que le da el paso 1.
		assertEquals("0", abrir(reporteStep1Activity.class, null).findViewById(R.id.txtBuscador).getTag());
		Intent nuevo = new Intent().putExtra("idCliente", 0).putExtra("Nuevo", true).putExtra("Nombre", "Kiosco Luz")
				.putExtra("Cif", "").putExtra("Direccion", "").putExtra("Telefono", "").putExtra("Mail", "")
				.putExtra("Categoria", 1).putExtra("SubCategoria", 10);
		reporteStep2Activity antiguo2 = abrir(reporteStep2Activity.class, nuevo);
		assertEquals("Hostelería / Bar", Entorno.texto(antiguo2, R.id.txtCategoriaCliente));
		((TextView) antiguo2.findViewById(R.id.txtNombreContacto)).setText("Rosa");
		antiguo2.findViewById(R.id.btnContinuar).performClick();
		reporteStep3Activity antiguo3 = abrir(reporteStep3Activity.class, Entorno.siguiente(antiguo2));
		assertEquals(View.GONE, antiguo3.findViewById(R.id.capaEstadoVendido).getVisibility());

		// Notificación abierta como la abre GcmReceiver; y lo que las tareas de las pantallas rellenan después.
		Intent notificacion = new Intent().putExtra("idNotificacion", "1").putExtra("idComercial", "345");
		fichaNotificacionActivity ficha = abrir(fichaNotificacionActivity.class, notificacion);
		assertNotNull(ficha.findViewById(R.id.txtRespuesta));
		Entorno.esperar(() -> Entorno.texto(ficha, R.id.txtRemitente).equals("Oficina central") && Entorno.texto(antiguo3, R.id.txtContactoCliente).equals("Rosa"));
	}

	// Crea la pantalla con el intent que le da la app (comprobando que es para ella) o con ninguno.
	static <T extends Activity> T abrir(Class<T> clase, Intent intent) {
		if (intent != null && intent.getComponent() != null) {
			assertEquals(clase.getName(), intent.getComponent().getClassName());
		}
		return Robolectric.buildActivity(clase, intent).setup().get();
	}

	// Espera a que el listado tenga datos y devuelve la vista de su primera fila, hecha por su adaptador.
	static View primeraFila(Activity pantalla, int idListado) {
		ListView listado = pantalla.findViewById(idListado);
		Entorno.esperar(() -> listado.getAdapter() != null && listado.getAdapter().getCount() > 0);
		return listado.getAdapter().getView(0, null, listado);
	}

	static String texto(View raiz, int id) {
		return ((TextView) raiz.findViewById(id)).getText().toString();
	}
}
