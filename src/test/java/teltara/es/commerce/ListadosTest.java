package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerVisitas;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cVisita;
import teltara.es.commerce.servicios.AlarmService;

// Listado de clientes, agenda e histórico, abiertos desde la pantalla principal.
@RunWith(RobolectricTestRunner.class)
public class ListadosTest {

	homeDesActivity home;

	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
		AlarmService.latitudGlobalUsuario = 0;
		AlarmService.longitudGlobalUsuario = 0;
		home = Robolectric.buildActivity(homeDesActivity.class, Entorno.activar()).setup().get();
	}

	@Test
	public void clientesPrimeros20BuscarDesde3LetrasOrdenYFichaDelCliente() {
		// 20 clientes más, lejos (en Valencia), para pasar de los 20 primeros.
		DbManagerClientes dbClientes = new DbManagerClientes(home);
		for (int i = 10; i < 30; i++) {
			cCliente cliente = new cCliente();
			cliente.setId_servidor(600 + i);
			cliente.setNombre("Cliente " + i);
			cliente.setLatitud(39.47);
			cliente.setLongitud(-0.37);
			cliente.setEstado("1");
			cliente.setSubestado("1");
			dbClientes.Nuevo(cliente);
		}

		// Sin posición: los 20 primeros, por nombre.
		listadoClientesActivity listado = abrir(R.id.btnClientes, listadoClientesActivity.class);
		ListView lista = (ListView) listado.findViewById(R.id.listadoClientes);
		Entorno.esperar(() -> lista.getAdapter() != null);
		List<String> nombres = textos(lista, R.id.txtNombre);
		assertEquals(20, nombres.size());
		assertEquals(Arrays.asList("Bar Sol", "Cliente 10", "Cliente 11"), nombres.subList(0, 3));
		assertEquals(Arrays.asList("Panadería Nieves", "Restaurante La Plaza", "Supermercado Centro"), nombres.subList(17, 20));

		// Con menos de 3 letras no busca; con 3 filtra; vacío vuelve a los 20 primeros.
		ListAdapter primeros = lista.getAdapter();
		TextView buscador = (TextView) listado.findViewById(R.id.txtBuscador);
		buscador.setText("pa");
		assertFalse(ShadowDialog.getLatestDialog().isShowing()); // "Cargando datos Clientes" sale con cada búsqueda
		assertSame(primeros, lista.getAdapter());
		buscador.setText("pan");
		Entorno.esperar(() -> lista.getAdapter() != primeros);
		assertEquals(Arrays.asList("Panadería Nieves"), textos(lista, R.id.txtNombre));
		ListAdapter filtrados = lista.getAdapter();
		buscador.setText("");
		Entorno.esperar(() -> lista.getAdapter() != filtrados);
		assertEquals(20, lista.getAdapter().getCount());

		// Con la posición del comercial (junto al Supermercado Centro): por distancia.
		AlarmService.latitudGlobalUsuario = 40.4125;
		AlarmService.longitudGlobalUsuario = -3.7010;
		listado = abrir(R.id.btnClientes, listadoClientesActivity.class);
		ListView cercanos = (ListView) listado.findViewById(R.id.listadoClientes);
		Entorno.esperar(() -> cercanos.getAdapter() != null);
		assertEquals(Arrays.asList("Supermercado Centro", "Bar Sol", "Restaurante La Plaza", "Panadería Nieves"),
				textos(cercanos, R.id.txtNombre).subList(0, 4));
		assertEquals("a 533 mts", textos(cercanos, R.id.txtDistancia).get(1));

		// El icono de estado de una fila abre el paso 2 del reporte con ese cliente.
		cercanos.getAdapter().getView(1, null, cercanos).findViewById(R.id.imgEstado).performClick();
		Intent paso2 = Entorno.siguiente(listado);
		assertEquals(reporteStep2DesActivity.class.getName(), paso2.getComponent().getClassName());
		assertEquals(dbClientes.ObtenerIdLocal(501), paso2.getIntExtra("idCliente", 0));
		Activity ficha = Robolectric.buildActivity(reporteStep2DesActivity.class, paso2).setup().get();
		assertEquals("Bar Sol", ((TextView) ficha.findViewById(R.id.txtNombreCliente)).getText().toString());
		assertEquals("Ana Ruiz", ((TextView) ficha.findViewById(R.id.txtNombreContacto)).getText().toString());
	}

	@Test
	public void agendaClientesALlamarFiltradosPorSubestadoLaVisitaMasRecientePrimero() {
		listadoAgendaActivity agenda = abrir(R.id.btnAgenda, listadoAgendaActivity.class);
		ListView lista = (ListView) agenda.findViewById(R.id.listadoAgenda);
		Entorno.esperar(() -> lista.getAdapter() != null);
		// Mostrar Todos: estados 2, 5 y 6, por la fecha de su última visita.
		assertEquals(Arrays.asList("Supermercado Centro", "Restaurante La Plaza", "Bar Sol"), textos(lista, R.id.txtNombreCliente));
		assertEquals("12/03/2014\n\nPresupuesto de la nueva línea", textos(lista, R.id.txtComentario).get(0));

		// El desplegable: Mostrar Todos y los subestados de volver (estados 2 y 5).
		Spinner subestados = (Spinner) agenda.findViewById(R.id.cboBuscador);
		assertEquals(5, subestados.getCount());
		ListAdapter todos = lista.getAdapter();
		subestados.setSelection(3); // Volver con el catálogo
		Entorno.esperar(() -> lista.getAdapter() != todos);
		assertEquals(Arrays.asList("Restaurante La Plaza"), textos(lista, R.id.txtNombreCliente));
		assertEquals(Arrays.asList("Volver con el catálogo"), textos(lista, R.id.txtMotivoVolver));

		// La fila abre el paso 2 del reporte con ese cliente.
		lista.getAdapter().getView(0, null, lista).findViewById(R.id.panelCliente).performClick();
		Intent paso2 = Entorno.siguiente(agenda);
		assertEquals(reporteStep2DesActivity.class.getName(), paso2.getComponent().getClassName());
		Activity ficha = Robolectric.buildActivity(reporteStep2DesActivity.class, paso2).setup().get();
		assertEquals("Restaurante La Plaza", ((TextView) ficha.findViewById(R.id.txtNombreCliente)).getText().toString());
	}

	@Test
	public void historicoUltimasVisitasConEstadoSinEnviarYTelefono() {
		// Una visita hecha en el terminal y aún sin enviar, al Bar Sol.
		cVisita visita = new cVisita();
		visita.setId_cliente(new DbManagerClientes(home).ObtenerIdLocal(501));
		visita.setFecha("20/3/2014");
		visita.setHora_ini("9:5");
		visita.setEstado("1");
		visita.setSubestado("2");
		visita.setComentarios("");
		visita.setEnviado("0");
		new DbManagerVisitas(home).CrearVisitaLocal(visita);

		listadoHistoricoActivity historico = abrir(R.id.btnHistorico, listadoHistoricoActivity.class);
		ListView lista = (ListView) historico.findViewById(R.id.listadoHistorico);
		Entorno.esperar(() -> lista.getAdapter() != null);
		assertEquals(Arrays.asList("Bar Sol", "Supermercado Centro", "Panadería Nieves", "Restaurante La Plaza", "Bar Sol"),
				textos(lista, R.id.txtNombreCliente));
		assertEquals("20/3/2014 --- 9:5", textos(lista, R.id.txtUltimaVisita).get(0));
		assertEquals(Arrays.asList(R.drawable.icono_no_on, R.drawable.icono_ok_on, R.drawable.icono_recibe_on, R.drawable.icono_volverint_on,
				R.drawable.icono_volver_on), fondos(lista, R.id.imgEstado));
		assertEquals(Arrays.asList(R.drawable.no_sincro, 0, 0, 0, 0), fondos(lista, R.id.imgSincronizado));
		List<Boolean> telefono = new ArrayList<Boolean>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
			telefono.add(lista.getAdapter().getView(i, null, lista).findViewById(R.id.imgTelefono).getVisibility() == View.VISIBLE);
		assertEquals(Arrays.asList(false, false, true, false, false), telefono);
	}

	// Pulsa el botón de la pantalla principal y abre la pantalla que pide.
	<T extends Activity> T abrir(int boton, Class<T> pantalla) {
		home.findViewById(boton).performClick();
		Intent intent = Entorno.siguiente(home);
		assertEquals(pantalla.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(pantalla, intent).setup().get();
	}

	// El texto de la vista id en cada fila de la lista.
	static List<String> textos(ListView lista, int id) {
		List<String> textos = new ArrayList<String>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++)
			textos.add(((TextView) lista.getAdapter().getView(i, null, lista).findViewById(id)).getText().toString());
		return textos;
	}

	// El dibujo de fondo (id del recurso, 0 si es el del diseño) de la vista id en cada fila.
	static List<Integer> fondos(ListView lista, int id) {
		List<Integer> fondos = new ArrayList<Integer>();
		for (int i = 0; i < lista.getAdapter().getCount(); i++) {
			View vista = lista.getAdapter().getView(i, null, lista).findViewById(id);
			fondos.add(vista.getBackground() == null ? 0 : shadowOf(vista.getBackground()).getCreatedFromResId());
		}
		return fondos;
	}
}
