/*
 * Home screen of the app: it stores the ids and working-hours settings in the shared preference
 * file, then Inicializar starts the startup work. That work checks the app version and shows the
 * release notes, checks that the user is still active, fills the header and logo, uploads pending
 * clients and visits, and pulls server changes. The pull is a chain of AsyncTasks:
 * ComprobarActualizacionEmpresaTask, then optionally ActualizacionEmpresaTask, then
 * ComprobarActualizacionComercialTask, then optionally ActualizacionComercialTask. Each step
 * starts the next from its UI-thread callback. Dialogs are built by numeric id in onCreateDialog.
 * The "MY_SHARED_PREF" file is shared state that holds the last-sync date
 * ("cadenaFechaUltimaActualizacion") and the release-notes flag ("VerNotaVersion").
 */
package teltara.es.commerce;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.LocationListener;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import teltara.es.commerce.bbdd.DbHelper;
import teltara.es.commerce.bbdd.DbManagerCargos;
import teltara.es.commerce.bbdd.DbManagerCategorias;
import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerComercial;
import teltara.es.commerce.bbdd.DbManagerContactos;
import teltara.es.commerce.bbdd.DbManagerEmpresa;
import teltara.es.commerce.bbdd.DbManagerSubcategorias;
import teltara.es.commerce.bbdd.DbManagerVisitas;
import teltara.es.commerce.bbdd.DbManagerVisitasSubestados;
import teltara.es.commerce.clases.cCargo;
import teltara.es.commerce.clases.cCategoria;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cContacto;
import teltara.es.commerce.clases.cEmpresa;
import teltara.es.commerce.clases.cSubCategoria;
import teltara.es.commerce.clases.cSubestado;
import teltara.es.commerce.clases.cVisita;
import teltara.es.commerce.servicios.AlarmService;
import teltara.es.commerce.upload.FtpUpload;
import teltara.es.commerce.webservice.webService;

public class homeDesActivity extends baseActivity implements GooglePlayServicesClient.ConnectionCallbacks, GooglePlayServicesClient.OnConnectionFailedListener {
	/**
	 * Tasks of the server-to-local sync chain, kept in fields because each step creates and starts
	 * the next one from its onProgressUpdate.
	 */
	ActualizacionComercialTask actualizacionComercial;
	ActualizacionEmpresaTask actualizacionEmpresa;
	ComprobarActualizacionComercialTask comprobarActualizacionComercial;
	ComprobarActualizacionEmpresaTask comprobarActualizacionEmpresa;
	/**
	 * Filled on the UI thread by SincronizarReportesConServidor and then iterated in the
	 * background by TaskVisitaDes, so it must be assigned before that task is executed.
	 */
	List<cCliente> listadoClientesPendientes;
	TaskVisitaDes sincronizarVisitasDesTask;
	/**
	 * Loaded together with listadoClientesPendientes; TaskVisitaDes replaces it with a fresh query
	 * after it has uploaded the clients.
	 */
	List<cVisita> listadoVisitasPendientes;
	ValidarUsuarioTask validarUsuarioTask ;
	/**
	 * Set by ComprobarVersionApk just before ComprobarVersionTask starts, and read by that task in
	 * the background.
	 */
	String versionLocal="";
	/**
	 * Counts taps on the company logo: taps 5 and 7 show a warning, tap 10 sets it back to 0 and
	 * opens the full-reset dialog. Inicializar also sets it to 0.
	 */
	int contadorReseteo=0;
	/**
	 * Raised by both onRestart and Inicializar. After onCreate it is 1, so restarts take it to 2,
	 * 3, 4 and then 5, which sets it to 0 and reruns Inicializar (back to 1). A full
	 * re-initialisation therefore happens on every fourth restart.
	 */
	int contadorInicializar=0;
	PackageInfo packageInfo;
	/**
	 * Holds whichever dialog onCreateDialog built last; it is only a holder for the return value.
	 */
	Dialog dialogo = null; 
	ProgressDialog dialogUpload=null; 
	/**
	 * Spinner shared by ActualizacionEmpresaTask and ActualizacionComercialTask, so a company pull
	 * followed by a client pull shows one continuous dialog. It is dismissed by
	 * ActualizacionComercialTask.onPostExecute, or by ComprobarActualizacionComercialTask when no
	 * client changes are found.
	 */
	ProgressDialog dialogActualizacion=null;
	FileApkDownloaderTask apkDownloader;
	FileImagenEmpresaDownloaderTask imagenEmpresaDownloader;
	ComprobarVersionTask comprobarVersion;
	ProgressDialog dialogDescarga=null;
	@Override
	protected void onRestart() {
		// Counting restarts, rather than initialising on each one, keeps the version check, user
		// validation and sync from running every time the user comes back from a child screen.
		contadorInicializar++;
		if (contadorInicializar==5){
			contadorInicializar=0;
			Inicializar();
		}
		super.onRestart();
	}
	/**
	 * The base class must have its ID_EMPRESA, ID_COMERCIAL, ID_DELEGACION and schedule strings
	 * set before this runs, because they are copied into preferences before any view logic.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
		
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        
        // AlarmService.sharedPreferences is a static field; it is assigned here so the editor
        // below, and any later reader through AlarmService, work on the same "MY_SHARED_PREF" file
        // that the rest of this activity uses.
        AlarmService.sharedPreferences = getSharedPreferences("MY_SHARED_PREF",Context.MODE_PRIVATE);
	    
	    SharedPreferences.Editor editor = AlarmService.sharedPreferences.edit();
	    editor.putString("_id_empresa", ID_EMPRESA);
	    editor.putString("_id_comercial", ID_COMERCIAL);
	    editor.putString("_id_delegacion", ID_DELEGACION);
	    editor.putString("_HoraInicio",HoraInicio);
	    editor.putString("_HoraFin",HoraFin);
	    editor.putString("_DiasSemana",DiasSemana);
	    // commit writes synchronously, so the values are on disk before Inicializar starts
	    // background tasks.
	    editor.commit();
    
        // Inicializar runs only after setContentView, because it looks up the header text views
        // and the logo image.
        Inicializar();
            
        ImageView btnClientes = (ImageView)findViewById(R.id.btnClientes);
        btnClientes.setOnClickListener(new View.OnClickListener() {
			
            public void onClick(View v) {
            	Intent intent = new Intent(homeDesActivity.this,listadoClientesActivity.class);
            	startActivity(intent);
            }
        });
        
        ImageView btnReporte = (ImageView)findViewById(R.id.btnNuevo);
        btnReporte.setOnClickListener(new View.OnClickListener() {
			
            public void onClick(View v) {
                 Intent intent = new Intent(homeDesActivity.this,reporteStep1DesActivity.class);
                 startActivity(intent);
            }
        });
        
        ImageView btnHistorico = (ImageView)findViewById(R.id.btnHistorico);
        btnHistorico.setOnClickListener(new View.OnClickListener() {
			
            public void onClick(View v) {
            	Intent intent = new Intent(homeDesActivity.this,listadoHistoricoActivity.class);
            	startActivity(intent);
            }
        });
		
		ImageView btnAgenda = (ImageView)findViewById(R.id.btnAgenda);
		btnAgenda.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				Intent intent = new Intent(homeDesActivity.this,listadoAgendaActivity.class);
				startActivity(intent);
			}
		});
		
		ImageView imgConfig = (ImageView)findViewById(R.id.imgConfig);
		imgConfig.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				openOptionsMenu();
				
			}
		});
		
		// The logo tap counter has a hidden full-reset path. Example: the fifth tap shows the
		// first warning, the seventh the second, and the tenth opens dialog 5, whose only button
		// deletes the local folder and database and ends the process.
		ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);
		imgLogoEmpresa.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				contadorReseteo++;
				switch (contadorReseteo) {
				case 5:
					Toast.makeText(homeDesActivity.this, "Estas a 5 pulsaciones de reiniciar....", Toast.LENGTH_LONG).show();
					break;				
				case 7:
					Toast.makeText(homeDesActivity.this, "Dentro de 3 pulsaciones todo estallará!!!!!!!", Toast.LENGTH_LONG).show();
					break;
				case 10:
					Toast.makeText(homeDesActivity.this, "The big brother is dead....", Toast.LENGTH_SHORT).show();
					contadorReseteo = 0;
					showDialog(5);
					break;

				default:
					break;
				}
			}
		});
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_config,menu);
		return true;
	}
	
	/**
	 * On screens larger than SCREENLAYOUT_SIZE_LARGE, the configuration is made to report LARGE
	 * only while the platform opens the menu, and the original value is restored straight after.
	 * Smaller layouts call the platform method unchanged.
	 */
	public void openOptionsMenu() {
		Configuration config = getResources().getConfiguration();

		if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
		 > 
		 Configuration.SCREENLAYOUT_SIZE_LARGE) {

		 int originalScreenLayout = config.screenLayout;
		 config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
		 super.openOptionsMenu();
		 config.screenLayout = originalScreenLayout;

		} else {
		 super.openOptionsMenu();
		}
	}
	
	/**
	 * Upload sends the database file in the background, Reset starts the three-step confirmation
	 * chain at dialog 1, and Info shows dialog 2. Every item returns true, so the selection counts
	 * as handled.
	 */
	public boolean onOptionsItemSelected(MenuItem item){
		switch (item.getItemId()) {
		case R.id.btnUpload:
			
			uploadTask bbddUpload = new uploadTask();
			bbddUpload.execute();
			break;
		case R.id.btnReset:
			showDialog(1);
			break;
		case R.id.btnInfo:
			showDialog(2);
			break;

		default:
			break;
		}
		return true;
	}
	
    /**
     * Dialog ids: 1, 3 and 4 are the three reset confirmations shown in sequence, 2 is info, 5 is
     * the full reset, 6 is location off, 7 is no connection, 8 is the release notes and 9 is the
     * forced update. Any other id returns null. The showDialog framework builds each id only once
     * per activity instance and reuses it afterwards.
     */
    protected Dialog onCreateDialog(int id) {
    	switch (id) {
		case 1:
			dialogo = crearDialogoReset1();
			break;
		case 2:
			dialogo = crearDialogoInfo();
			break;
		case 3:
			dialogo = crearDialogoReset2();
			break;			
		case 4:
			dialogo = crearDialogoReset3();
			break;
		case 5:
			dialogo = crearDialogoResetearTodoSistema();
			break;
		case 6:
			dialogo = crearDialogoLocalizacion();
			break;
		case 7:
			dialogo = crearDialogoConexion();
			break;
		case 8:
			dialogo = crearDialogoNotasVersion();
			break;
		case 9:
			dialogo = crearDialogoActualizarVersion();
			break;
		default:
			dialogo = null;
			break;
		}
    	return dialogo; 
    }
    /**
     * First reset confirmation; Confirmar opens dialog 3. setCancelable(false) means only a button
     * can close it.
     */
    private Dialog crearDialogoReset1() {
    	AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this); 
    	dialogo1.setTitle("Resetear Sistema"); 
    	dialogo1.setMessage("¿Está seguro de que desea reiniciar el sistema?"); 
    	dialogo1.setCancelable(false); 
    	dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialogo1, int id) { 
    			showDialog(3);		
    		} 
    	}); 
    	dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialogo1, int id) { 
    			dialogo1.dismiss();
    		} 
    	}); 
    	return dialogo1.create();
    }
    /**
     * Second reset step, a reminder to sync first; Aceptar opens dialog 4.
     */
    private Dialog crearDialogoReset2() {
    	AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this); 
    	dialogo1.setTitle("Resetear Sistema"); 
    	dialogo1.setMessage("Recuerde sincronizar los datos pendientes antes de realizar esta operación."); 
    	dialogo1.setCancelable(false); 
    	dialogo1.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialogo1, int id) { 
    			showDialog(4);
    		} 
    	}); 
    	dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialogo1, int id) { 
    			dialogo1.dismiss();
    		} 
    	}); 
    	return dialogo1.create();
    }
    /**
     * Last reset step; Aceptar deletes the database through ResetearBBDD, which restarts the app
     * only if the deletion succeeds.
     */
    private Dialog crearDialogoReset3() {
    	AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this); 
    	dialogo1.setTitle("Resetear Sistema"); 
    	dialogo1.setMessage("Si continua los datos no sincronizados se perderán. Recuerde sus códigos de acceso para reinicar el sistema"); 
    	dialogo1.setCancelable(false); 
    	dialogo1.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialogo1, int id) { 
    			ResetearBBDD();
    		} 
    	}); 
    	dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialogo1, int id) { 
    			dialogo1.dismiss();			
    		} 
    	}); 
    	return dialogo1.create();
    }
    /**
     * The version name is read from the PackageManager. If the package lookup fails, the message
     * is still built, with an empty version.
     */
    private Dialog crearDialogoInfo() {
    	PackageManager manager = getApplicationContext().getPackageManager();
        PackageInfo info;
        String version = "";
    	try {
			info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	AlertDialog.Builder builder = 
    			  new AlertDialog.Builder(this)
    			    .setTitle("Check Report")
    			    .setIcon(getResources().getDrawable(R.drawable.ic_launcher))
    			    .setMessage("Versión de aplicación: "+version+"\n\nCheck Report es un producto de Example Mobile Solutions\n\nwww.app-comercial.example")
    			    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
    			        public void onClick(DialogInterface dialog, int which) { 
    			        	 
    			        }
    			     });
    			  return builder.create();
    }
    /**
     * The only button deletes the local folder and the database and then exits the process with
     * System.exit, so no activity lifecycle callbacks run after the wipe.
     */
    private Dialog crearDialogoResetearTodoSistema() {
    	AlertDialog.Builder builder = 
  			  new AlertDialog.Builder(this)
  			    .setTitle("RESETEAR SISTEMA")
  			    .setIcon(getResources().getDrawable(R.drawable.ic_launcher))
  			    .setMessage("¡¡¡ATENCIÓN!!!estas apunto de reiniciar todo el sistema.\n\nAsegúrese de tener a mano su número de empresa y su número de comercial.")
  			    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
  			        public void onClick(DialogInterface dialog, int which) { 
  			        	ResetearSistemaCompleto(true);
  			        	System.exit(0);
  			        }
  			     });
  			  return builder.create();
    }
    /**
     * Shown by Inicializar when CheckInternet finds neither Wi-Fi nor mobile data connected; it
     * only informs.
     */
    private Dialog crearDialogoConexion() {
    	AlertDialog.Builder builder = 
			  new AlertDialog.Builder(this)
			    .setTitle("CONEXIÓN DESACTIVADA")
			    .setMessage("No dispone de conexión. Recuerde que sin ella los datos de localización no serán correctos")
			    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	
			        }
			     });
			  return builder.create();
    }
    /**
     * Shown when the network location provider is off. Aceptar opens the system location settings
     * and finishes this activity, so the home screen is created again when the user returns
     * through the app.
     */
    private Dialog crearDialogoLocalizacion() {
    	AlertDialog.Builder builder = 
			  new AlertDialog.Builder(this)
			    .setTitle("GEOLOCALIZACIÓN DESACTIVADA")
			    .setMessage("Para poder utilizar la aplicación debe activar la Ubicación de WI-FI y Redes Móviles")
			    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) {
			        	Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			        	startActivity(intent);
						finish();
			        }
			     });
			  return builder.create();
    }
    /**
     * Release notes, shown once per install or update under the control of the "VerNotaVersion"
     * flag; the title uses the installed version name.
     */
    private Dialog crearDialogoNotasVersion() {
    	PackageManager manager = getApplicationContext().getPackageManager();
        PackageInfo info;
        String version = "";
    	try {
			info = manager.getPackageInfo(getApplicationContext().getPackageName(), 0);
			version = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
    	AlertDialog.Builder builder = 
  			  new AlertDialog.Builder(this)
  			    .setTitle("CheckReport "+version)
  			    .setIcon(getResources().getDrawable(R.drawable.ic_launcher))
  			    .setMessage("Sistema de notificaciones\n\nMejoras de velocidad\n\nSincronización con Google Calendar")
  			    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
  			        public void onClick(DialogInterface dialog, int which) { 
  			        	 
  			        }
  			     });
  			  return builder.create();
    }
    /**
     * The dialog cannot be cancelled and has a single button, so once a newer version is reported
     * the user can only start FileApkDownloaderTask.
     */
    private Dialog crearDialogoActualizarVersion() {
    	AlertDialog.Builder builder = 
			  new AlertDialog.Builder(this)
			    .setTitle("NUEVA VERSIÓN")
			    .setIcon(getResources().getDrawable(R.drawable.ic_launcher))
			    .setCancelable(false)
			    .setMessage("Existe una nueva versión de la aplicación. \n\nPara poder continuar trabajando con ella debe actualizarse.\n\nEsta operación puede tardar varios minutos, recuerde estar conectado a internet.")
			    .setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
			        public void onClick(DialogInterface dialog, int which) { 
			        	apkDownloader = new FileApkDownloaderTask();
			        	apkDownloader.execute(); 
			        }
			     });
			  return builder.create();
    }
		/**
		 * Order matters. The version and user checks start first so that an update prompt or a
		 * forced wipe can take over early. Header, logo and sync follow, and the location and
		 * connectivity dialogs come last.
		 */
		private void Inicializar(){
			contadorReseteo = 0;
			// This raises the restart counter too, so after a full initialisation the next one
			// happens four restarts later.
			contadorInicializar++;
			ComprobarVersionApk();
			ComprobarNotaVersion();
			validarUsuarioTask = new ValidarUsuarioTask();
			validarUsuarioTask.execute();
			DbManagerEmpresa dbEmpresa = new DbManagerEmpresa(this);
			// Integer.valueOf throws NumberFormatException if the stored id strings are not
			// numeric; the company and seller names come from the local tables, not from the
			// server.
			cEmpresa empresa = dbEmpresa.Obtener(Integer.valueOf(ID_EMPRESA));
			DbManagerComercial dbComercial = new DbManagerComercial(this);
			cComercial comercial = dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));
			if(INSTALADORES){
				TextView txtCabecera = (TextView)findViewById(R.id.txtCabecera);
				txtCabecera.setText("CheckReport - Team Works");
			}
			TextView txtCabeceraEmpresa = (TextView)findViewById(R.id.txtCabeceraEmpresa);
			txtCabeceraEmpresa.setText(empresa.getNombre());
			TextView txtPieEmpresa = (TextView)findViewById(R.id.txtPieEmpresa);
			txtPieEmpresa.setText(comercial.getNombre());
			ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);
			// The logo is downloaded from the server once and cached as LOGO_EMPRESA.png under
			// rutaArchivoConfiguracion; later starts decode the local file directly.
			if (!ExisteArchivoLocal("LOGO_EMPRESA.png")){
				imagenEmpresaDownloader = new FileImagenEmpresaDownloaderTask();
				imagenEmpresaDownloader.execute(ID_EMPRESA);
			}else{
				File imgFile = new File(rutaArchivoConfiguracion+"LOGO_EMPRESA.png");
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				imgLogoEmpresa.setImageBitmap(bitmap);
			}
			// The upload of pending local records starts before the pull of server changes; both
			// run as independent AsyncTasks.
			SincronizarReportesConServidor();
			SincronizarDatosConServidor();
			LocationManager service = (LocationManager) getSystemService(LOCATION_SERVICE);
			// Only the network provider is checked. If it is off, the location service is not
			// started and dialog 6 is shown instead.
			boolean enabled = service.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			if(!enabled){
				showDialog(6);
			}else{
				InicializarGeolocalizacion();
			}
			if(!CheckInternet(this)){
				showDialog(7);
			}		
		}
		/**
		 * The boolean decides whether the local folder is deleted as well; the database is always
		 * deleted.
		 */
		private void ResetearSistemaCompleto(boolean eliminarCarpeta){
			if(eliminarCarpeta){
				EliminarCarpetaLocal();
			}				
			deleteDatabase(DbHelper.DB_NAME);
		}
		/**
		 * Returns true when either the Wi-Fi or the mobile network reports connected; any other
		 * network type is not considered.
		 */
		private boolean CheckInternet(Context ctx)
		{
		    ConnectivityManager connec =  (ConnectivityManager)ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		    NetworkInfo wifi = connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		    NetworkInfo mobile = connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

		    // Devices without one of the radios return null for that network type
		    if( (wifi != null && wifi.isConnected()) || (mobile != null && mobile.isConnected()) )
		    {
		        return true;
		    }

		    return false;
		}
		/**
		 * If nothing is waiting to be sent, the local tables are cleaned instead: corrupt clients,
		 * contacts without a client, corrupt visits and false sends are deleted. If something is
		 * pending, the upload task starts only when a connection is available.
		 */
		private void SincronizarReportesConServidor(){
			DbManagerClientes dbClientesBis = new DbManagerClientes(this);
			listadoClientesPendientes = dbClientesBis.ListarPendientesEnvioDes(this);
			DbManagerVisitas dbVisitas = new DbManagerVisitas(this);
			listadoVisitasPendientes = dbVisitas.ListarPendientesEnvio();
			// Cleaning runs only in this branch, so records still waiting to be sent are never
			// touched by the delete calls.
			if ( listadoClientesPendientes.size()<=0 && listadoVisitasPendientes.size()<=0){
				DbManagerClientes dbClientes = new DbManagerClientes(this);
				dbClientes.EliminarCorruptos();
				DbManagerContactos dbContactos = new DbManagerContactos(this);
				dbContactos.EliminarSinClienteDes();
				DbManagerVisitas dbVisitasEliminar = new DbManagerVisitas(this);
				dbVisitasEliminar.EliminarCorruptos();
				DbManagerVisitas dbVisitasEliminarFalsos = new DbManagerVisitas(this);
				dbVisitasEliminarFalsos.EliminarFalsosEnvios();
			}else{
				if (CheckInternet(this)){
					sincronizarVisitasDesTask = new TaskVisitaDes();
					sincronizarVisitasDesTask.execute();
				}
			}
		}
		/**
		 * The date passed to the check is the last successful sync time stored in preferences, or
		 * the current time on first run.
		 */
		private void SincronizarDatosConServidor(){				
			String cadenaFechaUltimaActualizacion = obtenerFechaActual();
			comprobarActualizacionEmpresa = new ComprobarActualizacionEmpresaTask();
			comprobarActualizacionEmpresa.execute(cadenaFechaUltimaActualizacion);		
		}
		/**
		 * Starts the position-reporting service by its action string; setPackage limits resolution
		 * to this app's own components.
		 */
		private void InicializarGeolocalizacion(){
			Intent serviceIntent = new Intent();
	        serviceIntent.setAction("teltara.es.commerce.ReportePosicion");
	        serviceIntent.setPackage(getPackageName());
	        startService(serviceIntent);
		}
		/**
		 * Nothing happens if deleteDatabase returns false. On success, an alarm fires
		 * splashDesActivity about 100 ms later and the process is killed, so the app comes back
		 * through the splash screen with no cached state.
		 */
		private void ResetearBBDD(){
			if(deleteDatabase(DbHelper.DB_NAME)==true){
				Intent mStartActivity = new Intent(this, splashDesActivity.class);
				int mPendingIntentId = 123456;
				// FLAG_CANCEL_CURRENT replaces any earlier pending intent with the same request
				// code, so repeated resets schedule just one restart.
				PendingIntent mPendingIntent = PendingIntent.getActivity(this, mPendingIntentId,    mStartActivity, PendingIntent.FLAG_CANCEL_CURRENT);
				AlarmManager mgr = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
				mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, mPendingIntent);
				System.exit(0);
			}
		}
		/**
		 * super.onBackPressed is not called, so Back never closes the screen directly; only
		 * Confirmar finishes the activity.
		 */
		public void onBackPressed() 
		{
		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this); 
    	dialogo1.setTitle("Salir de la aplicación"); 
    	dialogo1.setMessage("¿ Desea salir de la aplicación ?"); 
    	dialogo1.setCancelable(false); 
    	dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialogo1, int id) { 
    			finish();
    		} 
    	}); 
    	dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() { 
    		public void onClick(DialogInterface dialogo1, int id) { 
    			dialogo1.dismiss();		
    		} 
    	}); 
    	dialogo1.show();
		}
		@Override
		public void onConnectionFailed(ConnectionResult connectionResult) {
			
		}
		/**
		 * Called by the location client once connected; it marks location as usable and then
		 * registers for updates.
		 */
		@Override
		public void onConnected(Bundle connectionHint) {
			usarGeolocalizacion = true;
			updateLocation();
		}
		/**
		 * The listener field is replaced before reconnecting; updateLocation, run from
		 * onConnected, replaces it again.
		 */
		@Override
		public void onDisconnected() {
			listener = new LocationListener() {
                public void onLocationChanged(Location location) {
                	Toast.makeText(homeDesActivity.this, "La aplicación se ha geolocalizado.", Toast.LENGTH_LONG).show();
                }   
            };
            // Desconectado no admite peticiones: se reconecta y onConnected las vuelve a pedir.
            mLocClient.connect();
		}
		/**
		 * Uses the base-class mLocClient and mLocRequest, which must already be built and
		 * connected when this is called; each fix shows a toast.
		 */
		public void updateLocation(){			
			listener = new LocationListener() {
                public void onLocationChanged(Location location) {
                	Toast.makeText(homeDesActivity.this, "La aplicación se ha geolocalizado.", Toast.LENGTH_LONG).show();
                }   
            };
            mLocClient.requestLocationUpdates(mLocRequest, listener);
		        
		}
		/**
		 * Returns the stored last-sync date, not the current time. Only when no date is stored yet
		 * does it save the current time, formatted as dd/MM/yyyy HH:mm:ss, and return that.
		 */
		private String obtenerFechaActual(){
			String retorno = "";
			SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF",Context.MODE_PRIVATE);
		    retorno= sharedPreferences.getString("cadenaFechaUltimaActualizacion","");
		    if (retorno.equals("")){
		    	Calendar calendario = Calendar.getInstance();
		        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
		        String fechaActual = dateFormat.format(calendario.getTime());
		        SharedPreferences.Editor editor = sharedPreferences.edit();
		        editor.putString("cadenaFechaUltimaActualizacion",fechaActual);
		        editor.commit();
		        retorno = fechaActual;
		    }
		    return retorno;
		}
		/**
		 * Moves the sync date to now. The chain calls it only after a successful client and visit
		 * pull, or after the client check reported no changes, so a failed pull keeps the old date
		 * and the same range is asked for again next time.
		 */
		private void modificarFechaActualizacion(){			
			SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF",Context.MODE_PRIVATE);
			Calendar calendario = Calendar.getInstance();
	        DateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
	        String fechaActual = dateFormat.format(calendario.getTime());
	        SharedPreferences.Editor editor = sharedPreferences.edit();
	        editor.putString("cadenaFechaUltimaActualizacion",fechaActual);
	        editor.commit();
		}
		/**
		 * Pull-parser loop. eventType starts at -1 so the first pass only calls next(); after
		 * that, each "cargo" start tag is upserted by its server id. A missing or non-numeric id
		 * throws NumberFormatException out of the method, and rows already written stay in the
		 * database.
		 */
		private void cargarDatosCargos(XmlPullParser aplicacionXML) throws XmlPullParserException,IOException {
			
			cCargo cargoTmp=null;
			List<cCargo> listadoCargosTmp = new ArrayList<cCargo>();
			int eventType = -1;
			while (eventType != XmlPullParser.END_DOCUMENT){          
				if(eventType == XmlPullParser.START_TAG){
					String strName = aplicacionXML.getName();
					if (strName.equals("cargo")){							
						cargoTmp = new cCargo();
						cargoTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id")));
						cargoTmp.setId_empresa(Integer.parseInt(ID_EMPRESA));
						cargoTmp.setNombre(aplicacionXML.getAttributeValue(null,"nombre"));
						DbManagerCargos dbCargos = new DbManagerCargos(this);
						if(dbCargos.ExisteRegistro(cargoTmp.getId())){
							dbCargos.Actualizar(cargoTmp);
						}else{
							dbCargos.Nuevo(cargoTmp);
						}
						listadoCargosTmp.add(cargoTmp);	
					}			
				}
				eventType = aplicacionXML.next();
			}
			// The global list is replaced only after END_DOCUMENT, so a parse that fails partway
			// leaves the previous list in place.
			listadoCargosGlobal = listadoCargosTmp;
		}
		/**
		 * The document is expected to hold "categoria" tags, each followed by its "subcategoria"
		 * tags, with a "cargar_categoria" tag closing each group and a "cargar_categorias" tag
		 * marking the list. The checks are separate ifs on start tags, not else-ifs. A
		 * "subcategoria" before any "categoria" would add to a null list.
		 */
		private void cargarDatosCategorias(XmlPullParser aplicacionXML) throws XmlPullParserException,IOException {

			cCategoria categoriaTmp=null;
			List<cCategoria> listadoCategoriasTmp = new ArrayList<cCategoria>();
			List<cSubCategoria> listadoSubCategoriasTmp=null;
			cSubCategoria subCategoriaTmp=null;
			int eventType = -1;
			while (eventType != XmlPullParser.END_DOCUMENT){          
				if(eventType == XmlPullParser.START_TAG){
					String strName = aplicacionXML.getName();
					if (strName.equals("categoria")){							
						categoriaTmp = new cCategoria();
						categoriaTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id")));
						categoriaTmp.setId_empresa(Integer.parseInt(ID_EMPRESA));
						categoriaTmp.setNombre(aplicacionXML.getAttributeValue(null,"nombre"));
						DbManagerCategorias dbcategorias = new DbManagerCategorias(this);
						if(dbcategorias.ExisteRegistro(categoriaTmp.getId())){
							dbcategorias.Actualizar(categoriaTmp);
						}else{
							dbcategorias.Nuevo(categoriaTmp);
						}
						// A fresh subcategory list starts with each category, so subcategories
						// attach to the most recent category.
						listadoSubCategoriasTmp = new ArrayList<cSubCategoria>();
					}if(strName.equals("subcategoria")){
						subCategoriaTmp = new cSubCategoria();
						subCategoriaTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id")));
						subCategoriaTmp.setId_empresa(Integer.parseInt(ID_EMPRESA));
						subCategoriaTmp.setId_categoria(Integer.parseInt(aplicacionXML.getAttributeValue(null,"idCategoria")));
						subCategoriaTmp.setNombre(aplicacionXML.getAttributeValue(null,"nombre"));
						DbManagerSubcategorias dbsubcategorias = new DbManagerSubcategorias(this);
						if(dbsubcategorias.ExisteRegistro(subCategoriaTmp.getId())){
							dbsubcategorias.Actualizar(subCategoriaTmp);
						}else{
							dbsubcategorias.Nuevo(subCategoriaTmp);
						}
						listadoSubCategoriasTmp.add(subCategoriaTmp);	
					}if(strName.equals("cargar_categoria")){
						categoriaTmp.setSubCategorias(listadoSubCategoriasTmp);
						listadoCategoriasTmp.add(categoriaTmp);
					}
					// The global field is given the same list object that later "cargar_categoria"
					// tags keep adding to, so categories after this marker still end up in the
					// global list.
					if(strName.equals("cargar_categorias")){
						listadoCategoriasGlobal = listadoCategoriasTmp;	
					}
				}
				eventType = aplicacionXML.next();
			}
		}
		/**
		 * Upserts each "subestado" by id, together with its parent state id; the global list is
		 * replaced only once the whole document is read.
		 */
		private void cargarDatosSubestados(XmlPullParser aplicacionXML) throws XmlPullParserException,IOException {
			
			List<cSubestado> listadoSubEstadosTmp = new ArrayList<cSubestado>();
			cSubestado subEstadoTmp; 
			int eventType = -1;
			while (eventType != XmlPullParser.END_DOCUMENT){          
				if(eventType == XmlPullParser.START_TAG){
					String strName = aplicacionXML.getName();
					if (strName.equals("subestado")){
						subEstadoTmp = new cSubestado();
						subEstadoTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id")));
						subEstadoTmp.setId_estado(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id_estado")));
						subEstadoTmp.setNombre(aplicacionXML.getAttributeValue(null,"nombre"));
						DbManagerVisitasSubestados dbsubestados = new DbManagerVisitasSubestados(this);
						if(dbsubestados.ExisteRegistro(subEstadoTmp.getId())){
							dbsubestados.Actualizar(subEstadoTmp);
						}else{
							dbsubestados.Nuevo(subEstadoTmp);
						}
						listadoSubEstadosTmp.add(subEstadoTmp);
					}
				}
				eventType = aplicacionXML.next();
			}
			listadoSubestadosGlobal = listadoSubEstadosTmp;
			
		}
		/**
		 * Clients are matched by their server id. idCliente keeps the local id of the last client
		 * read, and each following "contacto" is stored under that local id, so contacts must come
		 * after their client in the document.
		 */
		private void cargarDatosClientes(XmlPullParser aplicacionXML) throws XmlPullParserException,IOException {

			cCliente clienteTmp=null;	
			List<cCliente> listadoClientesTmp = new ArrayList<cCliente>();		
			List<cContacto> listadoContactosTmp=null;
			int eventType = -1;
			int idCliente = 0;
			while (eventType != XmlPullParser.END_DOCUMENT){          
				if(eventType == XmlPullParser.START_TAG){
					String strName = aplicacionXML.getName();
					if (strName.equals("cliente")){							
						clienteTmp = new cCliente();
						clienteTmp.setId_servidor(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id")));
						clienteTmp.setNombre(aplicacionXML.getAttributeValue(null,"nombre"));
						clienteTmp.setDireccion(aplicacionXML.getAttributeValue(null,"direccion"));
						clienteTmp.setTelefono(aplicacionXML.getAttributeValue(null,"telefono"));
						clienteTmp.setMail(aplicacionXML.getAttributeValue(null,"mail"));
						clienteTmp.setEstado(aplicacionXML.getAttributeValue(null,"estado"));
						clienteTmp.setSubestado(aplicacionXML.getAttributeValue(null,"subestado"));
						clienteTmp.setId_categoria(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id_categoria")));
						clienteTmp.setId_subcategoria(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id_subcategoria")));
						// Decimal commas become dots before parsing. Example: "40,4168" becomes
						// 40.4168, while an empty attribute leaves that coordinate unset.
						String latitudTmp = aplicacionXML.getAttributeValue(null,"latitud");
						latitudTmp = latitudTmp.replace(",", ".");
						String longitudTmp = aplicacionXML.getAttributeValue(null,"longitud");
						longitudTmp = longitudTmp.replace(",", ".");
						if(!latitudTmp.equals("")){
							clienteTmp.setLatitud(Double.parseDouble(latitudTmp));
						}
						if(!longitudTmp.equals("")){
							clienteTmp.setLongitud(Double.parseDouble(longitudTmp));
						}
						DbManagerClientes dbclientes = new DbManagerClientes(this);	
						if(dbclientes.ExisteRegistro(clienteTmp.getId_servidor())){
							dbclientes.Actualizar(clienteTmp);	
							// For an existing client the local id is looked up again, because
							// Actualizar does not return it; Nuevo returns the new local id.
							idCliente = dbclientes.ObtenerIdLocal(clienteTmp.getId_servidor());
						}else{
							idCliente = dbclientes.Nuevo(clienteTmp);						
						}
						listadoContactosTmp = new ArrayList<cContacto>();
					}
					if(strName.equals("contacto")){
						DbManagerContactos dbcontactos = new DbManagerContactos(this);
						cContacto contactoTmp = new cContacto();
						contactoTmp.setId_servidor(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id")));
						contactoTmp.setId_cliente(idCliente);
						contactoTmp.setNombre(aplicacionXML.getAttributeValue(null,"nombre"));
						contactoTmp.setTelefono(aplicacionXML.getAttributeValue(null,"telefono"));
						contactoTmp.setMail(aplicacionXML.getAttributeValue(null,"mail"));
						contactoTmp.setCargo(Integer.parseInt(aplicacionXML.getAttributeValue(null,"cargo")));
						if(dbcontactos.ExisteRegistro(contactoTmp.getId_servidor())){
							dbcontactos.Actualizar(contactoTmp);
						}else{
							dbcontactos.NuevoDes(contactoTmp);
						}	
						listadoContactosTmp.add(contactoTmp);
					}if (strName.equals("cargar_contactos")){	
						clienteTmp.setContactos(listadoContactosTmp);
					}if (strName.equals("cargar_clientes")){	
						listadoClientesTmp.add(clienteTmp);
					}
				}
				eventType = aplicacionXML.next();
			}
			listadoClientesGlobal = listadoClientesTmp;
		}
		/**
		 * Upserts each "visita" by server id. The cliente attribute is parsed as an integer and
		 * stored as given.
		 */
		private void cargarDatosVisitas(XmlPullParser aplicacionXML) throws XmlPullParserException,IOException {

			List<cVisita> listadoVisitasTmp = new ArrayList<cVisita>();
			cVisita visitaTmp;
			int eventType = -1;
			while (eventType != XmlPullParser.END_DOCUMENT){          
				if(eventType == XmlPullParser.START_TAG){
					String strName = aplicacionXML.getName();
					if (strName.equals("visita")){							
						visitaTmp = new cVisita();
						visitaTmp.setId_servidor(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id")));
						visitaTmp.setCliente(Integer.parseInt(aplicacionXML.getAttributeValue(null,"cliente")));
						visitaTmp.setFecha(aplicacionXML.getAttributeValue(null,"fecha"));
						visitaTmp.setHora(aplicacionXML.getAttributeValue(null,"hora"));
						visitaTmp.setEstado(aplicacionXML.getAttributeValue(null,"estado"));
						visitaTmp.setSubestado(aplicacionXML.getAttributeValue(null,"subestado"));
						visitaTmp.setComentarios(aplicacionXML.getAttributeValue(null,"comentarios"));
						visitaTmp.setValor(aplicacionXML.getAttributeValue(null,"valor"));
						int reporteTelefono;
						// Only the exact string "False" maps to 0; any other value, such as "True"
						// or "false", maps to 1.
						if (aplicacionXML.getAttributeValue(null,"telefono").equals("False")){
							reporteTelefono = 0;
						}else{
							reporteTelefono = 1;
						}
						visitaTmp.setTelefono(reporteTelefono);
						DbManagerVisitas dbvisitas = new DbManagerVisitas(this);
						if(dbvisitas.ExisteRegistro(visitaTmp.getId_servidor())){
							dbvisitas.Actualizar(visitaTmp);
						}else{
							dbvisitas.Nuevo(visitaTmp);
						}
						listadoVisitasTmp.add(visitaTmp);
					}		
				}
				eventType = aplicacionXML.next();
			}
		}	
		/**
		 * The release notes show when the flag is "0" or missing. The flag is set to "1" before
		 * the dialog opens, so they show once; FileApkDownloaderTask sets it back to "0" after
		 * downloading a new apk.
		 */
		private void ComprobarNotaVersion(){
			String cadenaConfiguracion = getSharedPreferences("MY_SHARED_PREF",Context.MODE_PRIVATE).getString("VerNotaVersion","");
			if (cadenaConfiguracion.equals("0") || cadenaConfiguracion.equals("")){
				SharedPreferences sharedPreferencesUpdate = getSharedPreferences("MY_SHARED_PREF",Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sharedPreferencesUpdate.edit();
				editor.putString("VerNotaVersion", "1");
		    	editor.commit();
		    	showDialog(8);
			}
		}
		/**
		 * versionLocal must be set before the task runs, since doInBackground reads it; if the
		 * package lookup fails, no version check is started.
		 */
		private void ComprobarVersionApk(){
			try {
				Log.e("Info","Comprobamos version");
				packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
				versionLocal=(packageInfo.versionName);	
				comprobarVersion = new ComprobarVersionTask();
				comprobarVersion.execute();		    	
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}	
		}
		//TAREAS ASINCRONAS
		private class TaskVisitaDes extends AsyncTask<Object, Boolean, Boolean>{
			@Override
			protected void onPreExecute() {
			}
			@Override
			protected Boolean doInBackground(Object... parametros) {
				// Clients are sent first. A client with server id 0 is created remotely, and its
				// reply "idCliente,idContacto" is written back. Example: "812,97" marks the client
				// and its first contact as sent, stores 812 and 97 as their server ids, and gives
				// each of the client's visits client 812 and contact 97. Clients that already have
				// a server id are updated. A reply of "0" leaves the record pending for the next
				// run.
				boolean result=false;
				String respuestaCliente = "0";
				String cadenaXML = "0";
				try{
					DbManagerClientes dbClientes = new DbManagerClientes(homeDesActivity.this);
					DbManagerContactos dbContactos = new DbManagerContactos(homeDesActivity.this);					
					DbManagerVisitas dbVisitas = new DbManagerVisitas(homeDesActivity.this);
					for(cCliente cliente : listadoClientesPendientes){
						if(cliente.getId_servidor()==0){
							webService wsCliente = new webService("EnviarClienteContacto");
							respuestaCliente = wsCliente.enviarClienteContacto(Integer.valueOf(ID_EMPRESA), Integer.valueOf(ID_COMERCIAL), cliente);
							if(!respuestaCliente.equals("0")){
								String[] idsServidor = respuestaCliente.split(",");//idCliente,idContacto
								dbClientes.ActualizarEstadoEnvio(cliente.getId(),"1");
								dbClientes.ActualizarIdServidor(cliente.getId(),Integer.valueOf(idsServidor[0]));
								// Only the first contact of each client is marked as sent and
								// given a server id.
								dbContactos.ActualizarEstadoEnvio(cliente.getContactos().get(0).getId(),"1");
								dbContactos.ActualizarIdServidor(cliente.getContactos().get(0).getId(),Integer.valueOf(idsServidor[1]));
								for(cVisita visita : cliente.getVisitas()){
									dbVisitas.ActualizarIdClienteServidor(visita.getId(), Integer.valueOf(idsServidor[0]));
									dbVisitas.ActualizarContactoServidor(visita.getId(), Integer.valueOf(idsServidor[1]));
								}
							}
						}else{
							webService wsCliente = new webService("ActualizarClienteContacto"); 
							respuestaCliente = wsCliente.actualizarClienteContacto(Integer.valueOf(ID_EMPRESA), Integer.valueOf(ID_COMERCIAL), cliente);
							if(!respuestaCliente.equals("0")){
								dbClientes.ActualizarEstadoEnvio(cliente.getId(),"1");
								dbContactos.ActualizarEstadoEnvio(cliente.getContactos().get(0).getId(),"1");
								for(cVisita visita : cliente.getVisitas()){
									dbVisitas.ActualizarIdClienteServidor(visita.getId(), cliente.getId_servidor());
								}
							}
						}
					}	
					// Pending visits are read again after the client loop has written server
					// client ids onto them. Only visits whose client is non-zero are sent, and a
					// non-"0" reply is stored as the visit's server id.
					listadoVisitasPendientes = new ArrayList<cVisita>();
					listadoVisitasPendientes = dbVisitas.ListarPendientesEnvio();
					for (cVisita visita : listadoVisitasPendientes){
						if (visita.getCliente()!=0){
							webService ws = new webService("EnviarVisita");					
							cadenaXML = ws.enviarVisita(Integer.valueOf(ID_EMPRESA),Integer.valueOf(ID_COMERCIAL), visita);
							if(!cadenaXML.equals("0")){
								dbVisitas.ActualizarEstadoEnvio(visita.getId(),"1");
								dbVisitas.ActualizarIdServidor(visita.getId(),Integer.valueOf(cadenaXML));
							}
						}
					}
				}catch(Exception ex){
				}
				// respuestaCliente and cadenaXML keep only the last replies and both start at "0".
				// Result is true only when the last client call and the last visit call both
				// answered with something other than "0", so with no pending clients it stays
				// false.
				if(respuestaCliente.equals("0") || cadenaXML.equals("0")){
				}else{
					result = true;
				}
				publishProgress(result);
				return result;
			}
			@Override
			protected void onProgressUpdate(Boolean... values) {
				boolean result = values[0];
			}
			protected void onPostExecute(Boolean result) {}
		}
		/**
		 * values[0] is the company id, which is inserted into the server path before
		 * "/LOGO_EMPRESA.png". Progress "1" means saved and "3" means the save failed. After an
		 * IOException nothing is published, so neither the image nor the toast appears.
		 */
		private class FileImagenEmpresaDownloaderTask extends AsyncTask<Object, String, String>{		
			protected String doInBackground(Object... values ) {
				String retorno = "0";
				try {					
					String rutaArchivo = rutaArchivoConfiguracionServidor+values[0].toString()+"/LOGO_EMPRESA.png";
					String nombreArchivo = "LOGO_EMPRESA.png";
					if(guardarArchivoServidor(rutaArchivo,nombreArchivo)){
						retorno="1";
						publishProgress(retorno);
					}else{
						retorno="3";
						publishProgress(retorno);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return retorno;
			}
			protected void onProgressUpdate(String... values ) {
				String resultadoEnvio = values[0];
				if (resultadoEnvio.equals("1")){
					ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);
		        	File imgFile = new File(rutaArchivoConfiguracion+"LOGO_EMPRESA.png");
		        	Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		        	imgLogoEmpresa.setImageBitmap(bitmap);
				}else{
					Toast.makeText(homeDesActivity.this, "ERROR: No se ha podido guardar la Imagen de Empresa", Toast.LENGTH_LONG).show();
				}
			}
		}
		/**
		 * Downloads commerce.apk from rutaArchivoNuevaVersion. On "1", onProgressUpdate resets the
		 * release-notes flag and finishes the activity, and onPostExecute then dismisses the
		 * spinner and hands the file to the package installer.
		 */
		private class FileApkDownloaderTask extends AsyncTask<Object, String, String>{
			
			protected String doInBackground(Object... values ) {
				String retorno = "0";
				try {					
					String rutaArchivo = rutaArchivoNuevaVersion;
					String nombreArchivo = "commerce.apk";
					if(guardarArchivoServidor(rutaArchivo,nombreArchivo)){
						retorno="1";
						publishProgress(retorno);
					}else{
						retorno="3";
						publishProgress(retorno);
					}
				} catch (IOException e) {
					e.printStackTrace();
				}
				return retorno;
			}
			protected void onProgressUpdate(String... values ) {
				String resultadoEnvio = values[0];
				if (resultadoEnvio.equals("1")){
					SharedPreferences sharedPreferencesUpdate = getSharedPreferences("MY_SHARED_PREF",Context.MODE_PRIVATE);
			    	SharedPreferences.Editor editor = sharedPreferencesUpdate.edit();
			    	editor.putString("VerNotaVersion", "0");
			    	editor.commit();
			    	finish();
				}else{
					Toast.makeText(homeDesActivity.this, "ERROR: No se ha podido descagar la nueva versión", Toast.LENGTH_LONG).show();
				}
			}
			protected void onPreExecute() {
				dialogDescarga = new ProgressDialog(homeDesActivity.this);
				dialogDescarga.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
				dialogDescarga.setTitle("Descargando apk"); 
				dialogDescarga.setMessage("Descargando..."); 
				dialogDescarga.show();	
			}
			protected void onPostExecute(String result) {
				dialogDescarga.dismiss();	
				if(!result.equals("1"))
					return;
				// The installer is pointed at /Commerce/commerce.apk on external storage, so
				// guardarArchivoServidor is expected to write the file there.
				File apkFile = new File(Environment.getExternalStorageDirectory()+"/Commerce/commerce.apk");  
                Uri apkUrl = Uri.fromFile(apkFile);  
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(apkUrl, "application/vnd.android.package-archive");  
                startActivity(intent);	 
            }				
		}
		/**
		 * Asks the server whether the seller is still active. A "0" reply publishes false, which
		 * wipes the local folder and database and ends the process. An exception publishes true,
		 * so the app keeps working offline.
		 */
		private class ValidarUsuarioTask extends AsyncTask<Object, Boolean, Boolean>{
			@Override
			protected void onPreExecute() {				
			}
			@Override
			protected void onProgressUpdate(Boolean... values) {
					boolean resultado = values[0];
					if (!resultado){
						ResetearSistemaCompleto(true);
						System.exit(0);
					}
			}
			@Override
			protected Boolean doInBackground(Object... values) {
				boolean result=false;
				try{
					webService ws = new webService("UsuarioActivo");					
					String respuesta = ws.UsuarioActivo(ID_COMERCIAL);
					if (respuesta.equals("0")){
						result=false;
					}else{
						result=true;
					}
					publishProgress(result);
				}catch(Exception ex){
					publishProgress(true);
				}
				return result;
			}
			@Override
			protected void onPostExecute(Boolean result) {}
		}
		/**
		 * Uploads the database file over FTP. Success shows a toast; failure only closes the
		 * spinner, because onProgressUpdate ignores false.
		 */
		private class uploadTask extends AsyncTask<Object, Boolean, Boolean>{
			
			protected void onPreExecute() {
				dialogUpload = new ProgressDialog(homeDesActivity.this);
				dialogUpload.setMessage("Enviando BBDD");
				dialogUpload.setTitle("Enviando....");
				dialogUpload.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialogUpload.setCancelable(false);
				dialogUpload.show();
		    }

			protected Boolean doInBackground(Object... parametros) {
				boolean result=false;
				try{
					// getDatabasePath gives the file path that DbHelper.DB_NAME is stored under;
					// the file is sent as it stands.
					File f = getDatabasePath(DbHelper.DB_NAME);
					FtpUpload ftpUpload = new FtpUpload();
					ftpUpload.uploadFile(f);
					result = true;
					publishProgress(true);
					
				}catch(Exception e){
					e.printStackTrace();
					publishProgress(false);
					result = false;
				}
				return result;
			}
			
			@Override
			protected void onProgressUpdate(Boolean... values) {
				boolean result = values[0];
				if(result){
					Toast.makeText(homeDesActivity.this, "La BBDD se ha enviado con ÉXITO", Toast.LENGTH_LONG).show();
				}
				
			}
		    
			protected void onPostExecute(Boolean result) {
				dialogUpload.dismiss();
		    }
		}
		/**
		 * Compares versionLocal with the server through ComprobarVersionDisponible; a true result
		 * opens the non-cancellable update dialog 9 on the UI thread.
		 */
		private class ComprobarVersionTask extends AsyncTask<Object, String, String>{
			
			protected void onPreExecute() {
		    }

			protected String doInBackground(Object... values ) {
				boolean actualizar = ComprobarVersionDisponible(versionLocal);
				publishProgress(String.valueOf(actualizar));
				return String.valueOf(actualizar);
			}
			protected void onProgressUpdate(String... values ) {
				
				boolean resultado = Boolean.valueOf(values[0]);	
				Log.e("Info","Resultado: "+resultado);
				if(resultado){
					showDialog(9);
				}
			}
		    
			protected void onPostExecute(String result) {
				
			}
		}
		/**
		 * First link of the pull chain: asks whether company data changed since the given date. An
		 * exception publishes false, so a failed check skips the company pull and goes straight to
		 * the client check.
		 */
		private class ComprobarActualizacionEmpresaTask extends AsyncTask<String, Boolean, Boolean>{
			
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(String... values) {
				boolean result=false;
				String fechaLocal = values[0];
				try{				
					webService WS = new webService("ComprobarModificacionEmpresa");
					boolean respuestaWS = WS.ComprobarModificacionEmpresa(Integer.parseInt(ID_EMPRESA),fechaLocal);
					if (respuestaWS == true){
						result = true;
					}else{
						result = false;
					}
					publishProgress(result);
				}catch (Exception ex){
					publishProgress(false);
				}	
				return result;
			}

			@Override
			protected void onProgressUpdate(Boolean... values) {
				// The date is read again here instead of reusing the one passed in; both come from
				// the same preference, which nothing changes between these two steps.
				boolean resultado = values[0];	
				String cadenaFechaUltimaActualizacion = obtenerFechaActual();
				if (resultado){
					actualizacionEmpresa = new ActualizacionEmpresaTask();
			       	actualizacionEmpresa.execute(cadenaFechaUltimaActualizacion);	
				}else{
			        comprobarActualizacionComercial = new ComprobarActualizacionComercialTask();
					comprobarActualizacionComercial.execute(cadenaFechaUltimaActualizacion);
				}
			}
		    
			protected void onPostExecute(Boolean result) {
            }
		}
		/**
		 * Pulls positions, categories and sub-states changed since the date, in that order. An
		 * exception in any fetch skips the rest. Either way onProgressUpdate starts the client
		 * check, and the stored date is not moved here.
		 */
		private class ActualizacionEmpresaTask extends AsyncTask<String, Boolean, Boolean>{
			
			protected void onPreExecute() {	
		    	dialogActualizacion = new ProgressDialog(homeDesActivity.this);
				dialogActualizacion.setMessage("Sincronizando con servidor");
				dialogActualizacion.setTitle("Recibiendo datos....");
				dialogActualizacion.setProgressStyle(ProgressDialog.STYLE_SPINNER);
				dialogActualizacion.setCancelable(false);
				dialogActualizacion.show();
				
			}

			@Override
			protected Boolean doInBackground(String... values) {
				boolean result=false;
				String fechaLocal = values[0];
				try{				
					webService wsCargos = new webService("ObtenerCargosActualizados");
					String respuestaWS = wsCargos.obtenerCargosActualizados(Integer.parseInt(ID_EMPRESA),fechaLocal);
					// Each reply is parsed from a String with a new pull parser, and the cargar
					// methods write to the database from this background thread.
					XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser(); 
					archivoRetorno.setInput(new StringReader(respuestaWS));
					cargarDatosCargos(archivoRetorno);
					webService wsCategorias = new webService("ObtenerCategoriasActualizados");
					String respuestaWSCategorias = wsCategorias.obtenerCategoriasActualizados(Integer.parseInt(ID_EMPRESA),fechaLocal);
					XmlPullParser archivoRetornoCategorias = XmlPullParserFactory.newInstance().newPullParser(); 
					archivoRetornoCategorias.setInput(new StringReader(respuestaWSCategorias));
					cargarDatosCategorias(archivoRetornoCategorias);
					webService wsSubestados = new webService("ObtenerSubestadosActualizados");
					String respuestaWSSubestados = wsSubestados.obtenerSubestadosActualizados(Integer.parseInt(ID_EMPRESA),fechaLocal);
					XmlPullParser archivoRetornoSubestados = XmlPullParserFactory.newInstance().newPullParser(); 
					archivoRetornoSubestados.setInput(new StringReader(respuestaWSSubestados));
					cargarDatosSubestados(archivoRetornoSubestados);
					result = true;
					publishProgress(result);
				}catch (Exception ex){
					publishProgress(false);
				}	
				return result;
			}

			@Override
			protected void onProgressUpdate(Boolean... values) {
				String cadenaFechaUltimaActualizacion = obtenerFechaActual();
				comprobarActualizacionComercial = new ComprobarActualizacionComercialTask();
				comprobarActualizacionComercial.execute(cadenaFechaUltimaActualizacion);
			}
				
		    
			protected void onPostExecute(Boolean result) {}
		}
		/**
		 * Reuses the spinner left open by ActualizacionEmpresaTask, and creates one only when none
		 * is showing. Clients are pulled before visits, and only a fully successful run moves the
		 * sync date forward.
		 */
		private class ActualizacionComercialTask extends AsyncTask<String, Boolean, Boolean>{
			
			protected void onPreExecute() {	
		    	if(dialogActualizacion == null || !dialogActualizacion.isShowing()){
		    		dialogActualizacion = new ProgressDialog(homeDesActivity.this);
					dialogActualizacion.setMessage("Sincronizando con servidor");
					dialogActualizacion.setTitle("Recibiendo datos....");
					dialogActualizacion.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialogActualizacion.setCancelable(false);
					dialogActualizacion.show();
		    	}
			}

			@Override
			protected Boolean doInBackground(String... values) {
				boolean result=false;
				String fechaLocal = values[0];
				try{				
					webService WSClientes = new webService("ObtenerClientesActualizados");
					String clientesRespuestaWS = WSClientes.obtenerClientesActualizados(Integer.parseInt(ID_EMPRESA),Integer.parseInt(ID_COMERCIAL),fechaLocal);
					XmlPullParser archivoRetornoClientes = XmlPullParserFactory.newInstance().newPullParser();
					archivoRetornoClientes.setInput(new StringReader(clientesRespuestaWS));
					cargarDatosClientes(archivoRetornoClientes);
					webService WSVisitas = new webService("ObtenerVisitasActualizados");
					String visitasRespuestaWS = WSVisitas.obtenerVisitasActualizados(Integer.parseInt(ID_COMERCIAL),fechaLocal);
					Log.w("Info", "Cadena: "+visitasRespuestaWS);
					XmlPullParser archivoRetornoVisitas = XmlPullParserFactory.newInstance().newPullParser(); 
					archivoRetornoVisitas.setInput(new StringReader(visitasRespuestaWS));
					cargarDatosVisitas(archivoRetornoVisitas);
					result = true;
					publishProgress(result);
				}catch (Exception ex){
					publishProgress(false);
				}	
				return result;
			}

			@Override
			protected void onProgressUpdate(Boolean... values) {}
		    
			protected void onPostExecute(Boolean result) {
				// The dismiss runs whether or not the pull succeeded, which closes the spinner
				// from either task.
				dialogActualizacion.dismiss();
				if(result)
					modificarFechaActualizacion();
            }
		}
		/**
		 * errorComprobacion tells "server reports no client changes" apart from "the check itself
		 * failed". Both publish false, but only the first moves the sync date forward.
		 */
		private class ComprobarActualizacionComercialTask extends AsyncTask<String, Boolean, Boolean>{
			boolean errorComprobacion = false;
			
			protected void onPreExecute() {
			}

			@Override
			protected Boolean doInBackground(String... values) {
				boolean result=false;
				String fechaLocal = values[0];
				try{				
					webService WS = new webService("ComprobarModificacionComercial");	
					boolean respuestaWS = WS.ComprobarModificacionComercial(Integer.parseInt(ID_COMERCIAL),fechaLocal);
					if (respuestaWS == true){
						result = true;
					}else{
						result = false;
					}
					publishProgress(result);
				}catch (Exception ex){
					errorComprobacion = true;
					publishProgress(false);
				}	
				return result;
			}

			@Override
			protected void onProgressUpdate(Boolean... values) {
				boolean resultado = values[0];
				if(resultado){
					String cadenaFechaUltimaActualizacion = obtenerFechaActual();
					actualizacionComercial = new ActualizacionComercialTask();
					actualizacionComercial.execute(cadenaFechaUltimaActualizacion);
				}else{
					// With nothing to pull, the chain ends here, so the spinner opened by
					// ActualizacionEmpresaTask has to be closed at this point.
					if(dialogActualizacion != null && dialogActualizacion.isShowing())
						dialogActualizacion.dismiss();
					if(!errorComprobacion)
						modificarFechaActualizacion();
				}
			}
		    
			protected void onPostExecute(Boolean result) {}
		}
}
