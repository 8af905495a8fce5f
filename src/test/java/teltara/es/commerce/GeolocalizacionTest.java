/*
 * Checks that opening the home screen starts the location alarm service, and that the service then
 * stores the device position together with the working schedule and the company and salesperson
 * ids. The static fields are cleared first so that every asserted value must have been written
 * during this test.
 */
package teltara.es.commerce;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import teltara.es.commerce.servicios.AlarmService;

// El servicio de posición que arranca la app guarda la posición y el horario.
@RunWith(RobolectricTestRunner.class)
public class GeolocalizacionTest {

	Application app;

	@Before
	public void iniciar() throws Exception {
		Entorno.iniciar();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void laPosicionDelDispositivoLlegaAlServicioQueArrancaLaApp() {
		LocationManager localizacion = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(localizacion).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
		// These statics outlive each test, so zero and empty starting values make the assertions
		// prove fresh writes.
		AlarmService.latitudGlobalUsuario = AlarmService.longitudGlobalUsuario = 0;
		AlarmService._HoraInicio = AlarmService._HoraFin = AlarmService._DiasSemana = AlarmService._id_empresa = AlarmService._id_comercial = "";
		Intent home = Entorno.activar();
		// Drops services started during activation, so `getNextStartedService` returns the one
		// requested by home.
		shadowOf(app).clearStartedServices();

		Robolectric.buildActivity(homeDesActivity.class, home).setup();
		Intent servicio = shadowOf(app).getNextStartedService();
		assertEquals(AlarmService.class.getName(), app.getPackageManager().resolveService(servicio, 0).serviceInfo.name);
		// Robolectric only records the start request, so the service is created and started by
		// hand.
		Robolectric.buildService(AlarmService.class, servicio).create().startCommand(0, 1);
		Location posicion = new Location(LocationManager.NETWORK_PROVIDER);
		posicion.setLatitude(40.4168);
		posicion.setLongitude(-3.7038);
		shadowOf(localizacion).simulateLocation(posicion);
		// Runs the main looper so the simulated location reaches the service's listener.
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(40.4168, AlarmService.latitudGlobalUsuario, 0);
		assertEquals(-3.7038, AlarmService.longitudGlobalUsuario, 0);
		assertEquals("00:00", AlarmService._HoraInicio);
		assertEquals("23:59", AlarmService._HoraFin);
		assertEquals("1,2,3,4,5,6,7", AlarmService._DiasSemana);
		// 12 and 345 are the company and salesperson codes entered in `Entorno.activar`.
		assertEquals("12", AlarmService._id_empresa);
		assertEquals("345", AlarmService._id_comercial);
	}
}
