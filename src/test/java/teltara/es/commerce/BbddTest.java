/*
 * Checks the listing and cleanup rules of the local client, contact and visit managers, each test
 * against a fresh database. Each test seeds rows through the helpers at the bottom, then calls one
 * listing or purge method and compares names or ids. `cliente` and `visita` store rows as if
 * imported from the server; `clienteLocal` and `visitaLocal` store rows as if created on the
 * device. `iniciar` must drop the shared `DbHelper` instance before building the managers, so that
 * they open this test's database.
 */
package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerContactos;
import teltara.es.commerce.bbdd.DbManagerVisitas;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cContacto;
import teltara.es.commerce.clases.cVisita;

// Reglas de bbdd/ en las que se apoyan las pantallas: listado de clientes, agenda, pendientes de envío y limpieza.
@RunWith(RobolectricTestRunner.class)
public class BbddTest {

	Context contexto;
	DbManagerClientes clientes;
	DbManagerContactos contactos;
	DbManagerVisitas visitas;

	@Before
	public void iniciar() throws Exception {
		Entorno.olvidarBBDD();
		contexto = RuntimeEnvironment.getApplication();
		clientes = new DbManagerClientes(contexto);
		contactos = new DbManagerContactos(contexto);
		visitas = new DbManagerVisitas(contexto);
	}

	@Test
	public void listadoDeClientesLosVeintePrimerosConLasVisitasPorElIdDelServidor() {
		List<Integer> ids = new ArrayList<>();
		// Twenty-two clients, two more than the first page, so comparing against the first 20
		// local ids proves the list is capped at 20 and kept in insertion order.
		for (int i = 1; i <= 22; i++) {
			ids.add(cliente("Cliente " + i, 600 + i, "2", "3"));
		}
		visita(ids.get(0), 0, "2", "3", "Llamar"); // su id local: las visitas van por el id del servidor
		// The first client's server id is 601, so only this visit should attach to it.
		visita(601, 0, "2", "3", "Volver el lunes");

		List<cCliente> primeros = clientes.ListarDes("", "1");
		assertEquals(ids.subList(0, 20), idsDe(primeros));
		// Exactly one visit comes back: the one keyed by 601, not the one keyed by the client's
		// local id.
		assertEquals(1, primeros.get(0).getVisitas().size());
		assertEquals("Volver el lunes", primeros.get(0).getVisitas().get(0).getComentarios());
	}

	@Test
	public void agendaSoloEstadosDeVolverConServidorYVisitas() {
		String[][] filas = { // nombre, id_servidor, estado, subestado
				{ "Volver", "501", "2", "3" }, { "RecibeVolver", "502", "5", "7" }, { "Pendiente", "503", "6", "9" },
				{ "Vendido", "504", "6", "15" }, { "Fidelizado", "505", "6", "44" }, { "Recibe", "506", "3", "3" },
				{ "OtroMotivo", "507", "2", "4" }, { "SinServidor", "0", "2", "3" }, { "SinVisitas", "509", "2", "3" } };
		for (String[] fila : filas) {
			int idServidor = Integer.parseInt(fila[1]);
			cliente(fila[0], idServidor, fila[2], fila[3]);
			if (!fila[0].equals("SinVisitas")) {
				// Visit server ids are 7000 plus the client's server id, e.g. 7501 for Volver, so
				// each visit has a distinct nonzero id.
				visita(idServidor, 7000 + idServidor, fila[2], fila[3], "");
			}
		}

		// With 0 no subestado filter applies. Still excluded are state 3 (Recibe), state 6 with
		// subestados 15 and 44, the client with server id 0, and the one without visits.
		assertEquals(Set.of("Volver", "RecibeVolver", "Pendiente", "OtroMotivo"), nombres(clientes.ListarVolver(0)));
		// A nonzero argument keeps only clients with that subestado. Recibe also has subestado 3
		// but is already out because of its state.
		assertEquals(Set.of("Volver"), nombres(clientes.ListarVolver(3)));
		assertEquals(Set.of("RecibeVolver"), nombres(clientes.ListarVolver(7)));
		// Pendiente has subestado 9 yet does not match, so a specific subestado leaves state 6
		// rows out.
		assertEquals(Set.of(), nombres(clientes.ListarVolver(9)));
	}

	@Test
	public void pendientesDeEnvioSonLosReportesCerradosSinEnviar() {
		// Cliente nuevo del reporte (paso 3): cliente, primer contacto y visita locales.
		int nuevo = clienteLocal("Kiosco Nuevo", "2", "3");
		cContacto contacto = new cContacto();
		contacto.setId_cliente(nuevo);
		contacto.setNombre("Rosa");
		contactos.NuevoRegistroLocal(contacto);
		// State 2, subestado 3 and enviado "0": the only visit here that counts as closed and
		// unsent.
		int reporte = visitaLocal(nuevo, "2", "3", "0");
		// Cliente ya enviado, con su contacto y una visita del servidor; visitas locales sin estado, sin subestado o ya enviada.
		int enviado = cliente("Bar Sol", 501, "2", "3");
		contacto(enviado, 9001, "Ana");
		visita(501, 7001, "2", "3", "");
		visitaLocal(enviado, "0", "3", "0");
		visitaLocal(enviado, "2", "0", "0");
		visitaLocal(enviado, "3", "5", "1");

		// Bar Sol is left out because none of its local visits has state, subestado and enviado
		// "0" all valid together.
		List<cCliente> pendientes = clientes.ListarPendientesEnvioDes(contexto);
		assertEquals(Set.of("Kiosco Nuevo"), nombres(pendientes));
		// The pending client comes back with its local contact and only the report visit.
		assertEquals("Rosa", pendientes.get(0).getContactos().get(0).getNombre());
		assertEquals(List.of(reporte), idsVisitas(pendientes.get(0).getVisitas()));

		List<cVisita> visitasPendientes = visitas.ListarPendientesEnvio();
		assertEquals(List.of(reporte), idsVisitas(visitasPendientes));
		// The telefono value set in `visitaLocal` survives the round trip through the database.
		assertEquals(1, visitasPendientes.get(0).getTelefono());
	}

	@Test
	public void limpiezaQuitaSoloLoCorrupto() {
		int bueno = cliente("Bar Sol", 501, "2", "3");
		int sinEstado = clienteLocal("A medias", "0", "0");
		clienteLocal("Sin motivo", "2", "0");
		contacto(bueno, 9001, "Ana");
		contacto(sinEstado, 0, "Luis");
		contacto(777, 9009, "Huérfano");

		// Removes local clients whose state or subestado is "0". Bar Sol, which has both, stays.
		clientes.EliminarCorruptos();
		assertEquals(Set.of("Bar Sol"), nombres(clientes.ListarBuscador("")));
		// The contact of a removed client goes with it. The contact of client 777, which never
		// existed, stays until `EliminarSinClienteDes` runs.
		assertTrue(contactos.ListarDes(sinEstado).isEmpty());
		assertEquals(1, contactos.ListarDes(bueno).size());
		assertEquals(1, contactos.ListarDes(777).size());
		contactos.EliminarSinClienteDes();
		assertTrue(contactos.ListarDes(777).isEmpty());
		assertEquals(1, contactos.ListarDes(bueno).size());

		// At this point it is the only visit, so the id that `visita` reads from the first row of
		// `Listar` is its own.
		int delServidor = visita(501, 7001, "2", "3", "");
		int pendiente = visitaLocal(bueno, "2", "3", "0");
		visitaLocal(bueno, "0", "0", "0");
		visitaLocal(bueno, "2", "0", "0");
		visitaLocal(bueno, "2", "3", "1"); // marcada enviada sin id del servidor
		// `EliminarCorruptos` drops the visits with state or subestado "0`; `EliminarFalsosEnvios`
		// drops the one marked sent without a server id.
		visitas.EliminarCorruptos();
		visitas.EliminarFalsosEnvios();
		// `Listar` puts the local pending visit ahead of the imported one.
		assertEquals(List.of(pendiente, delServidor), idsVisitas(visitas.Listar()));
	}

	// Cliente que viene del servidor (importación): enviado "1".
	int cliente(String nombre, int idServidor, String estado, String subestado) {
		// `Nuevo` returns the local id, which contacts and local visits use to reference the
		// client.
		return clientes.Nuevo(datosCliente(nombre, idServidor, estado, subestado));
	}

	// Cliente creado en el dispositivo: id_servidor 0, enviado "0".
	int clienteLocal(String nombre, String estado, String subestado) {
		return clientes.NuevoRegistroLocal(datosCliente(nombre, 0, estado, subestado));
	}

	cCliente datosCliente(String nombre, int idServidor, String estado, String subestado) {
		cCliente cliente = new cCliente();
		cliente.setNombre(nombre);
		cliente.setId_servidor(idServidor);
		cliente.setEstado(estado);
		cliente.setSubestado(subestado);
		return cliente;
	}

	void contacto(int idCliente, int idServidor, String nombre) {
		cContacto contacto = new cContacto();
		contacto.setId_cliente(idCliente);
		contacto.setId_servidor(idServidor);
		contacto.setNombre(nombre);
		contactos.NuevoDes(contacto);
	}

	// Visita del servidor (importación) del cliente con ese id del servidor; devuelve su id local.
	int visita(int cliente, int idServidor, String estado, String subestado, String comentarios) {
		cVisita visita = new cVisita();
		visita.setCliente(cliente);
		visita.setId_servidor(idServidor);
		visita.setEstado(estado);
		visita.setSubestado(subestado);
		visita.setFecha("05/03/2014");
		visita.setComentarios(comentarios);
		visitas.Nuevo(visita);
		// The id is taken from the first row of `Listar`, so callers that use it rely on the new
		// visit being listed first.
		return visitas.Listar().get(0).getId();
	}

	// Visita de un reporte del dispositivo (CrearVisitaLocal), por el id local del cliente.
	int visitaLocal(int idCliente, String estado, String subestado, String enviado) {
		cVisita visita = new cVisita();
		visita.setId_cliente(idCliente);
		visita.setEstado(estado);
		visita.setSubestado(subestado);
		visita.setEnviado(enviado);
		visita.setTelefono(1);
		// Returns the new local id of the visit.
		return visitas.CrearVisitaLocal(visita);
	}

	static Set<String> nombres(List<cCliente> lista) {
		// A `TreeSet` makes the comparisons ignore order, and it equals a `Set.of` with the same
		// names.
		Set<String> nombres = new TreeSet<>();
		for (cCliente cliente : lista) {
			nombres.add(cliente.getNombre());
		}
		return nombres;
	}

	/**
	 * Keeps list order, so assertions on it also check ordering.
	 */
	static List<Integer> idsDe(List<cCliente> lista) {
		List<Integer> ids = new ArrayList<>();
		for (cCliente cliente : lista) {
			ids.add(cliente.getId());
		}
		return ids;
	}

	static List<Integer> idsVisitas(List<cVisita> lista) {
		List<Integer> ids = new ArrayList<>();
		for (cVisita visita : lista) {
			ids.add(visita.getId());
		}
		return ids;
	}
}
