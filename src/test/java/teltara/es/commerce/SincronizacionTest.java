package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import teltara.es.commerce.bbdd.DbHelper;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cContacto;
import teltara.es.commerce.servicios.AlarmService;
import teltara.es.commerce.webservice.webService;

// Trabajos 8, 9 y 14: envío de los reportes pendientes, actualización desde el servidor y cola de posiciones.
@RunWith(RobolectricTestRunner.class)
public class SincronizacionTest {

	Application app;
	SharedPreferences preferencias;

	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
		app = RuntimeEnvironment.getApplication();
		preferencias = app.getSharedPreferences("MY_SHARED_PREF", 0);
		AlarmService.latitudGlobalUsuario = 0;
		AlarmService.longitudGlobalUsuario = 0;
		AlarmService.colaEnvio.clear();
	}

	@Test
	public void losReportesPendientesSeEnvianAlAbrirElInicio() {
		Intent inicio = Entorno.activar();
		cerrarVisitaDeClienteNuevo("Bar Nuevo");
		assertEquals("0,0", dato("select id_servidor||','||enviado from Clientes where nombre='Bar Nuevo'"));

		Robolectric.buildActivity(homeDesActivity.class, inicio).setup();
		Entorno.esperar(() -> "1".equals(dato("select enviado from Visitas where id=(select max(id) from Visitas)")));
		// Ids nuevos del back office: cliente 506, contacto 9007, visita 7006.
		assertEquals("506,1", dato("select id_servidor||','||enviado from Clientes where nombre='Bar Nuevo'"));
		assertEquals("9007,1", dato("select id_servidor||','||enviado from Contactos where nombre='Rosa'"));
		assertEquals("7006,506,9007", dato("select id_servidor||','||cliente||','||id_contacto from Visitas where id=(select max(id) from Visitas)"));
		assertEquals("Bar Nuevo", Entorno.servidor.getCliente(506).get("nombre"));
		assertEquals("506", Entorno.servidor.getContacto(9007).get("cliente"));
		Map<String, String> visita = Entorno.servidor.getVisita(7006);
		assertEquals("506,9007,345,2", String.join(",", visita.get("cliente"), visita.get("contacto"), visita.get("comercial"), visita.get("estado")));
	}

	@Test
	public void losCambiosDelServidorLleganAlAbrirElInicio() throws Exception {
		Intent inicio = Entorno.activar();
		preferencias.edit().putString("cadenaFechaUltimaActualizacion", new SimpleDateFormat("dd/MM/yyyy HH:mm:ss").format(new Date(System.currentTimeMillis() - 1000))).commit();
		// Después, otro teléfono cambia el nombre del cliente 501 y da de alta otro cliente.
		cCliente cambiado = clienteNuevo("Bar Sol y Sombra");
		cambiado.setId_servidor(501);
		new webService("ActualizarDatosCliente").actualizarDatosCliente(12, 345, cambiado);
		cCliente nuevo = clienteNuevo("Kiosco Luna");
		nuevo.getContactos().add(new cContacto());
		nuevo.getContactos().get(0).setNombre("Rosa");
		assertEquals("506,9007", new webService("EnviarClienteContacto").enviarClienteContacto(12, 345, nuevo));

		Robolectric.buildActivity(homeDesActivity.class, inicio).setup();
		Entorno.esperar(() -> dato("select nombre from Clientes where id_servidor=506") != null);
		assertEquals("Kiosco Luna", dato("select nombre from Clientes where id_servidor=506"));
		assertEquals("Rosa", dato("select c.nombre from Contactos c join Clientes l on c.id_cliente=l.id where l.id_servidor=506"));
		assertEquals("Bar Sol y Sombra", dato("select nombre from Clientes where id_servidor=501"));
		assertEquals("1", dato("select count(*) from Clientes where id_servidor=501"));
	}

	@Test
	public void laPosicionDeUnaVisitaSeEnviaYSiNoHayConexionQuedaEnCola() throws Exception {
		Intent inicio = Entorno.activar();
		// El servicio de posición arranca desde el inicio con la red activa y recibe una posición.
		LocationManager localizacion = app.getSystemService(LocationManager.class);
		shadowOf(localizacion).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		Robolectric.buildActivity(homeDesActivity.class, inicio).setup();
		Robolectric.buildService(AlarmService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
		Location posicion = new Location(LocationManager.GPS_PROVIDER);
		posicion.setLatitude(39.4699);
		posicion.setLongitude(-0.3763);
		shadowOf(localizacion).simulateLocation(posicion);
		Entorno.esperar(() -> AlarmService.latitudGlobalUsuario == 39.4699);

		// El horario del back office es 00:00-23:59 y la app lo compara estricto: fuera de esos dos minutos.
		while (LocalTime.now().isBefore(LocalTime.of(0, 1)) || !LocalTime.now().isBefore(LocalTime.of(23, 59))) {
			Thread.sleep(1000);
		}
		Calendar hoy = Calendar.getInstance();
		String fecha = hoy.get(Calendar.DAY_OF_MONTH) + "/" + (hoy.get(Calendar.MONTH) + 1) + "/" + hoy.get(Calendar.YEAR);
		cerrarVisitaDeClienteNuevo("Bar Nuevo");
		Entorno.esperar(() -> Entorno.terminada(reporteStep3DesActivity.ActualizarPosicion));
		assertEquals(1, Entorno.servidor.getPosiciones().size());
		Map<String, String> enviada = Entorno.servidor.getPosiciones().get(0);
		assertEquals("12,345,39.4699,-0.3763," + fecha, String.join(",", enviada.get("empresa"), enviada.get("comercial"),
				enviada.get("latitud"), enviada.get("longitud"), enviada.get("fecha")));
		assertEquals("", preferencias.getString("_colaEnvio", ""));

		Entorno.servidor.detener();
		cerrarVisitaDeClienteNuevo("Bar Segundo");
		Entorno.esperar(() -> Entorno.terminada(reporteStep3DesActivity.ActualizarPosicion));
		String cola = preferencias.getString("_colaEnvio", "");
		assertTrue(cola, cola.matches("12,345,39\\.4699,-0\\.3763,\\d+:\\d+:\\d+," + fecha));

		// Con el back office de vuelta, la visita siguiente envía la que quedó en cola y la suya.
		Entorno.iniciar();
		cerrarVisitaDeClienteNuevo("Bar Tercero");
		Entorno.esperar(() -> Entorno.terminada(reporteStep3DesActivity.ActualizarPosicion));
		assertEquals(2, Entorno.servidor.getPosiciones().size());
		assertEquals(cola.split(",")[4], Entorno.servidor.getPosiciones().get(0).get("hora"));
		assertEquals("", preferencias.getString("_colaEnvio", ""));
	}

	// Un cliente nuevo como lo deja el paso 1 del reporte.
	static cCliente clienteNuevo(String nombre) {
		cCliente cliente = new cCliente();
		cliente.setNombre(nombre);
		cliente.setId_categoria(1);
		cliente.setId_subcategoria(10);
		cliente.setDireccion("");
		cliente.setCif("");
		cliente.setTelefono("");
		cliente.setMail("");
		cliente.setEnviado("0");
		cliente.setEstado("0");
		cliente.setNuevo(true);
		cliente.setContactos(new ArrayList<cContacto>());
		return cliente;
	}

	// Pasos 2 y 3 del reporte de un cliente nuevo: contacto Rosa, estado Volver con su primer subestado, Confirmar.
	static void cerrarVisitaDeClienteNuevo(String nombre) {
		baseActivity.reporteCliente = clienteNuevo(nombre);
		Activity paso2 = Robolectric.buildActivity(reporteStep2DesActivity.class).setup().get();
		((TextView) paso2.findViewById(R.id.txtNombreContacto)).setText("Rosa");
		paso2.findViewById(R.id.btnContinuar).performClick();
		reporteStep3DesActivity paso3 = Robolectric.buildActivity(reporteStep3DesActivity.class, Entorno.siguiente(paso2)).setup().get();
		paso3.findViewById(R.id.btnVolver).performClick();
		Entorno.esperar(() -> paso3.subEstadoSel != null);
		reporteStep3DesActivity.ActualizarPosicion = null;
		paso3.findViewById(R.id.btnCerrarVisita).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Entorno.esperar(paso3::isFinishing);
	}


	// Primera columna de la primera fila, o null.
	static String dato(String sql) {
		try (Cursor cursor = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, null)) {
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
