/*
 * Robolectric tests of how the app takes back office changes and how it sends or queues the
 * salesperson's position when a visit closes, checked through the app's database, the
 * "MY_SHARED_PREF" preferences and what ServidorBackOffice recorded. iniciar clears AlarmService's
 * static position and queue before each test, since statics outlive a single test. The position
 * test closes visits through cerrarVisita, which fills the report steps and hands over to
 * ReporteTest.cerrarVisita, and after each one it waits for
 * reporteStep3DesActivity.ActualizarPosicion.
 */
package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.widget.TextView;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backoffice.ServidorBackOffice;
import teltara.es.commerce.bbdd.DbHelper;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cContacto;
import teltara.es.commerce.servicios.AlarmService;

// Actualización desde el servidor y cola de posiciones (el envío de los reportes, en ReporteTest).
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
	public void losCambiosDelServidorLleganAlAbrirElInicio() throws Exception {
		Intent inicio = Entorno.activar();
		// Same pattern as the back office's FORMATO_FECHA, which it uses to parse the date the app
		// sends and each row's modificado.
		SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		// Ten seconds back, so the rows stamped below with the current time are newer, because the
		// server keeps only rows modified strictly after this date.
		preferencias.edit().putString("cadenaFechaUltimaActualizacion", formato.format(new Date(System.currentTimeMillis() - 10000))).commit();
		// Después, en el back office cambia el nombre del cliente 501 y se da de alta otro cliente con su contacto.
		String ahora = "|modificado=" + formato.format(new Date());
		Path carpeta = Files.createTempDirectory("backoffice");
		Files.createSymbolicLink(carpeta.resolve("archivos"), Paths.get("stubs/backoffice/archivos").toAbsolutePath());
		List<String> datos = new ArrayList<>();
		for (String linea : Files.readAllLines(Paths.get("stubs/backoffice/datos.txt"))) {
			// replaceFirst cuts from "|modificado=" to the end of the line, so modificado must be
			// the last field.
			datos.add(linea.startsWith("cliente|id=501|") ? linea.replace("Bar Sol", "Bar Sol y Sombra").replaceFirst("\\|modificado=.*", ahora) : linea);
		}
		datos.add("cliente|id=506|empresa=12|comercial=345|nombre=Kiosco Luna|estado=0|subestado=0|id_categoria=1|id_subcategoria=10" + ahora);
		datos.add("contacto|id=9007|cliente=506|nombre=Rosa|cargo=1" + ahora);
		Files.write(carpeta.resolve("datos.txt"), datos);
		// datos.txt is read only in the constructor, so the changed data needs a new server; port
		// 0 picks a free port, and http.proxyPort must follow it because the app reaches the back
		// office through the JVM proxy.
		Entorno.servidor.detener();
		Entorno.servidor = new ServidorBackOffice(carpeta.toFile());
		System.setProperty("http.proxyPort", String.valueOf(Entorno.servidor.iniciar(0)));

		Robolectric.buildActivity(homeDesActivity.class, inicio).setup();
		Entorno.esperar(() -> dato("select nombre from Clientes where id_servidor=?", "506") != null);
		assertEquals("Kiosco Luna", dato("select nombre from Clientes where id_servidor=?", "506"));
		// Contacts refer to the local Clientes.id, not the server id, hence the join.
		assertEquals("Rosa", dato("select c.nombre from Contactos c join Clientes l on c.id_cliente=l.id where l.id_servidor=?", "506"));
		assertEquals("Bar Sol y Sombra", dato("select nombre from Clientes where id_servidor=?", "501"));
		// One row shows that client 501 was updated in place, not inserted again.
		assertEquals("1", dato("select count(*) from Clientes where id_servidor=?", "501"));
	}

	@Test
	public void sinConexionLaFechaDeLaUltimaActualizacionNoAvanza() {
		Intent inicio = Entorno.activar();
		preferencias.edit().putString("cadenaFechaUltimaActualizacion", "01/03/2014 10:00:00").commit();
		Entorno.servidor.detener();
		homeDesActivity home = Robolectric.buildActivity(homeDesActivity.class, inicio).setup().get();
		// Waiting for comprobarActualizacionComercial to end makes sure the date is read after the
		// failed attempt.
		Entorno.esperar(() -> Entorno.terminada(home.comprobarActualizacionComercial));
		assertEquals("01/03/2014 10:00:00", preferencias.getString("cadenaFechaUltimaActualizacion", ""));
	}

	@Test
	public void laPosicionDeUnaVisitaSeEnviaYSiNoHayConexionQuedaEnCola() throws Exception {
		Entorno.activar();
		// La posición y el horario que el servicio de posición (GeolocalizacionTest) deja a la app.
		AlarmService.latitudGlobalUsuario = 39.4699;
		AlarmService.longitudGlobalUsuario = -0.3763;
		AlarmService._HoraInicio = "00:00";
		AlarmService._HoraFin = "23:59";
		AlarmService._DiasSemana = "1,2,3,4,5,6,7";
		AlarmService._id_empresa = "12";
		AlarmService._id_comercial = "345";

		// El horario del back office es 00:00-23:59 y la app lo compara estricto: fuera de esos dos minutos.
		while (LocalTime.now().isBefore(LocalTime.of(0, 1)) || !LocalTime.now().isBefore(LocalTime.of(23, 59))) {
			Thread.sleep(1000);
		}
		Calendar hoy = Calendar.getInstance();
		// Unpadded, and Calendar months count from 0: day 5 of month index 2 gives "5/3/" plus the
		// year.
		String fecha = hoy.get(Calendar.DAY_OF_MONTH) + "/" + (hoy.get(Calendar.MONTH) + 1) + "/" + hoy.get(Calendar.YEAR);
		cerrarVisita("Bar Nuevo");
		// cerrarVisita sets ActualizarPosicion to null first, so this waits for this visit's task.
		Entorno.esperar(() -> Entorno.terminada(reporteStep3DesActivity.ActualizarPosicion));
		assertEquals(1, Entorno.servidor.getPosiciones().size());
		Map<String, String> enviada = Entorno.servidor.getPosiciones().get(0);
		assertEquals("12,345,39.4699,-0.3763," + fecha, String.join(",", enviada.get("empresa"), enviada.get("comercial"),
				enviada.get("latitud"), enviada.get("longitud"), enviada.get("fecha")));
		assertEquals("", preferencias.getString("_colaEnvio", ""));

		Entorno.servidor.detener();
		cerrarVisita("Bar Segundo");
		Entorno.esperar(() -> Entorno.terminada(reporteStep3DesActivity.ActualizarPosicion));
		String cola = preferencias.getString("_colaEnvio", "");
		// A queued entry is empresa,comercial,latitude,longitude,time,date, with the time as three
		// colon-separated numbers.
		assertTrue(cola, cola.matches("12,345,39\\.4699,-0\\.3763,\\d+:\\d+:\\d+," + fecha));
		cerrarVisita("Bar Cuarto");
		Entorno.esperar(() -> Entorno.terminada(reporteStep3DesActivity.ActualizarPosicion));
		// Queued entries are joined with "&".
		assertTrue(preferencias.getString("_colaEnvio", "").startsWith(cola + "&"));

		// Con el back office de vuelta, la visita siguiente envía las que quedaron en cola y la suya.
		Entorno.iniciar();
		cerrarVisita("Bar Tercero");
		Entorno.esperar(() -> Entorno.terminada(reporteStep3DesActivity.ActualizarPosicion));
		// The two queued positions plus this visit's own.
		assertEquals(3, Entorno.servidor.getPosiciones().size());
		// Field 4 is the queued time, so queued positions go out first and keep the time they were
		// taken.
		assertEquals(cola.split(",")[4], Entorno.servidor.getPosiciones().get(0).get("hora"));
		assertEquals("", preferencias.getString("_colaEnvio", ""));

		// Una cola con un separador suelto, como la dejaba una versión anterior, se envía igual.
		preferencias.edit().putString("_colaEnvio", "&" + cola).commit();
		cerrarVisita("Bar Quinto");
		Entorno.esperar(() -> Entorno.terminada(reporteStep3DesActivity.ActualizarPosicion));
		// The three earlier positions, the queued one and this visit's own, so the empty entry
		// sends nothing.
		assertEquals(5, Entorno.servidor.getPosiciones().size());
		assertEquals("", preferencias.getString("_colaEnvio", ""));
	}

	// Un cliente nuevo como lo deja el paso 1 del reporte; pasos 2 y 3 con su contacto Rosa, como en ReporteTest.
	static void cerrarVisita(String nombre) {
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
		// The report steps read the client from this static field, so it is set before step 2 is
		// built.
		baseActivity.reporteCliente = cliente;
		Activity paso2 = Robolectric.buildActivity(reporteStep2DesActivity.class).setup().get();
		((TextView) paso2.findViewById(R.id.txtNombreContacto)).setText("Rosa");
		reporteStep3DesActivity.ActualizarPosicion = null;
		ReporteTest.cerrarVisita(paso2, R.id.btnVolver, "Volver por la tarde", "");
	}

	// Primera columna de la primera fila, o null.
	static String dato(String sql, String... valores) {
		try (Cursor cursor = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase().rawQuery(sql, valores)) {
			// No row gives null; values come back as text, so count(*) reads "1".
			return cursor.moveToFirst() ? cursor.getString(0) : null;
		}
	}
}
