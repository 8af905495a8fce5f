/*
 * Runs the current report flow, from reporteStep1DesActivity to reporteStep3DesActivity, started
 * from btnNuevo on homeDesActivity. Each test reaches step 1 through paso1, passes the Iniciar
 * Reporte confirmation with confirmar and closes the visit with cerrarVisita. pendiente then
 * checks the single client, contact and visit kept locally for sending. Two tests start
 * homeDesActivity again with the same intent and check what the test server received. The rest
 * cover a missing name, missing contacts, a category without subcategories and a state without
 * substates. correr advances the main looper wherever spinner selections must be delivered before
 * the next step.
 */
package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import backoffice.ServidorBackOffice;
import teltara.es.commerce.bbdd.DbHelper;
import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerVisitas;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cSubestado;
import teltara.es.commerce.clases.cVisita;
import teltara.es.commerce.servicios.AlarmService;

// Reporte de una visita en tres pasos desde btnNuevo, guardado en local y enviado en el siguiente inicio.
@RunWith(RobolectricTestRunner.class)
public class ReporteTest {

	/**
	 * The test back office returned by Entorno.iniciar, queried for the visits, contacts and
	 * clients that were sent.
	 */
	ServidorBackOffice servidor;
	/**
	 * The activation intent is kept so the second start of homeDesActivity receives the same
	 * extras as the first.
	 */
	Intent inicio;
	homeDesActivity home;

	@Before
	public void iniciar() throws Exception {
		servidor = Entorno.iniciar();
		// The user coordinates are static, so they are reset to zero and each test starts from the
		// same position.
		AlarmService.latitudGlobalUsuario = 0;
		AlarmService.longitudGlobalUsuario = 0;
		inicio = Entorno.activar();
		home = Robolectric.buildActivity(homeDesActivity.class, inicio).setup().get();
	}

	@Test
	public void clienteExistente() {
		Activity paso1 = paso1();
		AutoCompleteTextView buscador = (AutoCompleteTextView) paso1.findViewById(R.id.txtBuscador);
		buscador.setText("Nieves");
		// Nieves matches one client, so position 0 below is that client.
		Entorno.esperar(() -> buscador.getAdapter().getCount() == 1);
		buscador.getOnItemClickListener().onItemClick(null, null, 0, 0);
		// Otro nombre escrito después de elegir: el cliente de antes ya no vale.
		buscador.setText("Plaza");
		paso1.findViewById(R.id.btnCheckExiste).performClick();
		assertEquals("Debe seleccionar un cliente existente", ShadowToast.getTextOfLatestToast());
		// The selection is only redone once the filtered list shows Restaurante La Plaza at
		// position 0.
		Entorno.esperar(() -> "Restaurante La Plaza".equals(buscador.getAdapter().getItem(0).toString()));
		buscador.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Activity paso2 = confirmar(paso1, R.id.btnCheckExiste);
		assertEquals("Restaurante La Plaza", Entorno.texto(paso2, R.id.txtNombreCliente));
		assertEquals("Hostelería / Restaurante", Entorno.texto(paso2, R.id.txtCategoriaCliente));
		assertEquals("Carlos Martín", Entorno.texto(paso2, R.id.txtNombreContacto));
		// El cargo del contacto, no el primero de la lista.
		assertEquals("Encargado", ((Spinner) paso2.findViewById(R.id.cboCargoContacto)).getSelectedItem().toString());
		((TextView) paso2.findViewById(R.id.txtTelefono1)).setText("611111111");

		// Volver state with the substate Volver por la tarde, the given comments and the phone
		// report box checked.
		cerrarVisita(paso2, R.id.btnVolver, "Volver por la tarde", "Volver el jueves");

		cCliente cliente = pendiente();
		// 502 2/4 reads as the existing client's server id, then the state and substate reached
		// through volver.
		assertEquals("502 2/4", cliente.getId_servidor() + " " + cliente.getEstado() + "/" + cliente.getSubestado());
		assertEquals("Carlos Martín 611111111", cliente.getContactos().get(0).getNombre() + " " + cliente.getContactos().get(0).getTelefono());
		cVisita visita = cliente.getVisitas().get(0);
		// The trailing 1 is the phone-report flag that cerrarVisita sets with the checkbox.
		assertEquals("2/4 Volver el jueves 1", visita.getId_estado() + "/" + visita.getId_subestado() + " " + visita.getComentarios() + " " + visita.getTelefono());

		// El siguiente inicio de la pantalla principal lo envía.
		Robolectric.buildActivity(homeDesActivity.class, inicio).setup();
		// Sending happens after the new start's setup, so the test waits until visit 7006 is on
		// the server.
		Entorno.esperar(() -> servidor.getVisita(7006) != null);
		assertEquals("502 Volver el jueves", servidor.getVisita(7006).get("cliente") + " " + servidor.getVisita(7006).get("comentarios"));
		// The contact's edited phone reaches the server together with its cargo.
		assertEquals("611111111 2", servidor.getContacto(9002).get("telefono") + " " + servidor.getContacto(9002).get("cargo"));
	}

	@Test
	public void clienteNuevo() {
		Activity paso1 = paso1();
		// Sin nombre no empieza el reporte.
		int dialogos = ShadowDialog.getShownDialogs().size();
		paso1.findViewById(R.id.btnCheckNuevo).performClick();
		assertEquals("Debe rellenar el Nombre del Cliente", ShadowToast.getTextOfLatestToast());
		assertEquals(dialogos, ShadowDialog.getShownDialogs().size());

		((TextView) paso1.findViewById(R.id.txtNombreCliente)).setText("Horno Ana");
		Spinner subcategorias = (Spinner) paso1.findViewById(R.id.cboSubTipoNegocio);
		// Keeping the Hostelería adapter lets the wait below detect when the category change has
		// replaced it.
		SpinnerAdapter hosteleria = subcategorias.getAdapter();
		((Spinner) paso1.findViewById(R.id.cboTipoNegocio)).setSelection(1); // Alimentación
		Entorno.esperar(() -> subcategorias.getAdapter() != hosteleria);
		// correr after each selection lets the spinner deliver it before the next action reads it.
		correr();
		subcategorias.setSelection(1); // Panadería
		correr();
		paso1.findViewById(R.id.btnMasDatos).performClick();
		((TextView) paso1.findViewById(R.id.txtDireccionCliente)).setText("C/ Luna 3");
		Activity paso2 = confirmar(paso1, R.id.btnCheckNuevo);
		assertEquals("Horno Ana", Entorno.texto(paso2, R.id.txtNombreCliente));
		assertEquals("Alimentación / Panadería", Entorno.texto(paso2, R.id.txtCategoriaCliente));
		assertEquals("C/ Luna 3", Entorno.texto(paso2, R.id.txtDireccionCliente));
		((TextView) paso2.findViewById(R.id.txtNombreContacto)).setText("Ana Gil");
		((Spinner) paso2.findViewById(R.id.cboCargoContacto)).setSelection(2); // Administración
		correr();

		// The recibe state, which cerrarVisita follows with the pendiente button; the substate
		// GOAL!!! is looked up by name.
		cerrarVisita(paso2, R.id.btnRecibe, "GOAL!!!", "");

		cCliente cliente = pendiente();
		// id_servidor 0 marks a client not yet on the server; category 2/21 is
		// Alimentación/Panadería, and state 6/15 comes from recibe pendiente.
		assertEquals("Horno Ana 0 2/21 6/15", cliente.getNombre() + " " + cliente.getId_servidor() + " " + cliente.getId_categoria() + "/"
				+ cliente.getId_subcategoria() + " " + cliente.getEstado() + "/" + cliente.getSubestado());
		// Position 2 of the cargo spinner is stored as cargo 3.
		assertEquals("Ana Gil 3", cliente.getContactos().get(0).getNombre() + " " + cliente.getContactos().get(0).getCargo());
		assertEquals("6/15", cliente.getVisitas().get(0).getId_estado() + "/" + cliente.getVisitas().get(0).getId_subestado());

		// El siguiente inicio de la pantalla principal lo envía: el cliente nuevo es el 506 del servidor.
		Robolectric.buildActivity(homeDesActivity.class, inicio).setup();
		Entorno.esperar(() -> servidor.getVisita(7006) != null);
		assertEquals("506 Horno Ana", servidor.getVisita(7006).get("cliente") + " " + servidor.getCliente(506).get("nombre"));
	}

	@Test
	public void clienteExistenteSinContactos() {
		// La Panadería Nieves (503) sin contactos: el que se escribe en el paso 2 queda para enviar con ella.
		DbHelper.getInstance(home).getWritableDatabase().delete("Contactos", "nombre=?", new String[] { "Lucía Gómez" });
		Activity paso1 = paso1();
		AutoCompleteTextView buscador = (AutoCompleteTextView) paso1.findViewById(R.id.txtBuscador);
		buscador.setText("Nieves");
		Entorno.esperar(() -> buscador.getAdapter().getCount() == 1);
		buscador.getOnItemClickListener().onItemClick(null, null, 0, 0);
		Activity paso2 = confirmar(paso1, R.id.btnCheckExiste);
		((TextView) paso2.findViewById(R.id.txtNombreContacto)).setText("Rosa");
		cerrarVisita(paso2, R.id.btnVolver, "Volver por la tarde", "");
		cCliente cliente = pendiente();
		// 503 keeps the existing client's server id, and the contact typed in step 2 becomes its
		// only contact.
		assertEquals("503 Rosa", cliente.getId_servidor() + " " + cliente.getContactos().get(0).getNombre());
	}

	@Test
	public void unaCategoriaSinSubcategoriasNoLlevaLaSubcategoriaDeOtra() {
		// Alimentación (2) sin subcategorías; en Hostelería, la primera, queda elegida Bar.
		DbHelper.getInstance(home).getWritableDatabase().delete("Subcategorias", "id_categoria=2", null);
		Activity paso1 = paso1();
		// Lets the first category and its Bar selection settle before the category change.
		correr();
		((Spinner) paso1.findViewById(R.id.cboTipoNegocio)).setSelection(1);
		Entorno.esperar(() -> ((Spinner) paso1.findViewById(R.id.cboSubTipoNegocio)).getCount() == 0);
		correr();
		((TextView) paso1.findViewById(R.id.txtNombreCliente)).setText("Horno Ana");
		confirmar(paso1, R.id.btnCheckNuevo);
		// Read from the static reporteCliente because this test stops at step 2; it must hold
		// category 2 with subcategory 0.
		assertEquals("2/0", baseActivity.reporteCliente.getId_categoria() + "/" + baseActivity.reporteCliente.getId_subcategoria());
	}

	@Test
	public void unEstadoSinSubestadosNoCierraLaVisita() {
		// La empresa no tiene subestados para "no recibe" (estado 1).
		DbHelper.getInstance(home).getWritableDatabase().delete("Visitas_Subestados", "id_estado=1", null);
		Activity paso1 = paso1();
		((TextView) paso1.findViewById(R.id.txtNombreCliente)).setText("Horno Ana");
		Activity paso2 = confirmar(paso1, R.id.btnCheckNuevo);
		((TextView) paso2.findViewById(R.id.txtNombreContacto)).setText("Ana Gil");
		paso2.findViewById(R.id.btnContinuar).performClick();
		// Step 3 is built directly from step 2's intent instead of through cerrarVisita, which
		// asserts success.
		Activity paso3 = Robolectric.buildActivity(reporteStep3DesActivity.class, Entorno.siguiente(paso2)).setup().get();
		Spinner subestados = (Spinner) paso3.findViewById(R.id.cboSubEstado);
		paso3.findViewById(R.id.btnNoRecibe).performClick();
		Entorno.esperar(() -> subestados.getAdapter() != null);
		correr();
		paso3.findViewById(R.id.btnCerrarVisita).performClick();
		Entorno.pulsar("Finalizar Reporte", DialogInterface.BUTTON_POSITIVE);
		assertEquals("ERROR: No se ha podido cerrar la visita", ShadowToast.getTextOfLatestToast());

		// Tampoco con el subestado que quedó elegido en "volver".
		paso3.findViewById(R.id.btnVolver).performClick();
		Entorno.esperar(() -> subestados.getCount() > 0);
		correr();
		paso3.findViewById(R.id.btnNoRecibe).performClick();
		// Switching back to no recibe empties the spinner, and correr delivers that before the
		// close is tried.
		Entorno.esperar(() -> subestados.getCount() == 0);
		correr();
		// Clears the first error toast, so the assertion below can only see a second one.
		ShadowToast.reset();
		paso3.findViewById(R.id.btnCerrarVisita).performClick();
		Entorno.pulsar("Finalizar Reporte", DialogInterface.BUTTON_POSITIVE);
		assertEquals("ERROR: No se ha podido cerrar la visita", ShadowToast.getTextOfLatestToast());
		// A failed close must leave step 3 open.
		assertFalse(paso3.isFinishing());
	}

	// Lo guardado en local para enviar (enviado "0"): un cliente con su contacto y su visita.
	cCliente pendiente() {
		// There must be exactly one pending client with exactly one contact, and the one pending
		// visit must belong to it.
		List<cCliente> clientes = new DbManagerClientes(home).ListarPendientesEnvioDes(home);
		assertEquals(1, clientes.size());
		assertEquals(1, clientes.get(0).getContactos().size());
		List<cVisita> visitas = new DbManagerVisitas(home).ListarPendientesEnvio();
		assertEquals(1, visitas.size());
		assertEquals(clientes.get(0).getId(), visitas.get(0).getId_cliente());
		// The visits are attached to the client here so that callers read state, contacts and
		// visit from one object.
		clientes.get(0).setVisitas(visitas);
		return clientes.get(0);
	}

	// btnNuevo de la pantalla principal: el paso 1, con clientes y categorías cargados.
	Activity paso1() {
		home.findViewById(R.id.btnNuevo).performClick();
		Activity paso1 = Robolectric.buildActivity(reporteStep1DesActivity.class, Entorno.siguiente(home)).setup().get();
		// Step 1 is only returned once the subcategory spinner has items, which shows that the
		// categories have loaded.
		Entorno.esperar(() -> ((Spinner) paso1.findViewById(R.id.cboSubTipoNegocio)).getCount() > 0);
		return paso1;
	}

	// Pulsa el botón, confirma "Iniciar Reporte" y abre el paso 2.
	static Activity confirmar(Activity paso1, int boton) {
		paso1.findViewById(boton).performClick();
		// The latest alert dialog's title is checked first, so a different dialog fails the test
		// instead of being confirmed.
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Iniciar Reporte", shadowOf(dialogo).getTitle().toString());
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent intent = Entorno.siguiente(paso1);
		assertEquals(reporteStep2DesActivity.class.getName(), intent.getComponent().getClassName());
		Activity paso2 = Robolectric.buildActivity(reporteStep2DesActivity.class, intent).setup().get();
		// Cargo entries load after setup; the wait and correr make step 2 ready to use when it is
		// returned.
		Entorno.esperar(() -> ((Spinner) paso2.findViewById(R.id.cboCargoContacto)).getCount() > 0);
		correr();
		return paso2;
	}

	// Continuar al paso 3, elegir el estado (con el de "recibe", el de pendiente), el subestado y comentarios, marcar
	// reporte telefónico, cerrar la visita y confirmarlo.
	static void cerrarVisita(Activity paso2, int estado, String subestado, String comentarios) {
		paso2.findViewById(R.id.btnContinuar).performClick();
		Intent intent = Entorno.siguiente(paso2);
		assertEquals(reporteStep3DesActivity.class.getName(), intent.getComponent().getClassName());
		Activity paso3 = Robolectric.buildActivity(reporteStep3DesActivity.class, intent).setup().get();
		paso3.findViewById(estado).performClick();
		// With btnRecibe the pendiente button is pressed as well; the other states go straight to
		// the substates.
		if (estado == R.id.btnRecibe) {
			paso3.findViewById(R.id.btnRecibePendiente).performClick();
		}
		Spinner subestados = (Spinner) paso3.findViewById(R.id.cboSubEstado);
		Entorno.esperar(() -> subestados.getCount() > 0);
		correr();
		// Selects the substate whose name matches. With no match the spinner keeps its current
		// item, and with duplicate names the last match wins.
		for (int i = 0; i < subestados.getCount(); i++) {
			if (((cSubestado) subestados.getItemAtPosition(i)).getNombre().equals(subestado)) {
				subestados.setSelection(i);
			}
		}
		((TextView) paso3.findViewById(R.id.txtComentarios)).setText(comentarios);
		((CheckBox) paso3.findViewById(R.id.chkTelefono)).setChecked(true);
		correr();
		paso3.findViewById(R.id.btnCerrarVisita).performClick();
		AlertDialog dialogo = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Finalizar Reporte", shadowOf(dialogo).getTitle().toString());
		dialogo.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the looper so that the saving work and its toast finish before the success message
		// is checked.
		correr();
		assertEquals("El reporte se ha realizado con EXITO", ShadowToast.getTextOfLatestToast());
	}

	// El reloj de la pantalla: 100 ms para que los desplegables se dibujen y avisen de lo elegido.
	static void correr() {
		// idleFor advances the looper clock, so tasks posted with delays of up to 100 ms also run,
		// which a plain idle would leave pending.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

}
