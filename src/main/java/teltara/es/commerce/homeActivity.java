/*
 * Runs the home screen. On start it checks connectivity and location and makes sure an empresa and
 * comercial configuration has been downloaded. It then either imports the whole local database
 * from the web service or builds the menu over the existing one. The import is a chain of
 * AsyncTasks: each parses one XML reply into the database and, from onProgressUpdate on the UI
 * thread, starts the next, so empresa, comercial, cargos, categorias, subestados, clientes and
 * visitas load in that order, and any failing step deletes the database and shows dialog 3.
 * Dialogs are addressed by integer ids through showDialog and onCreateDialog, and the shared
 * dialog fields let the tasks show, relabel and dismiss them. Other tasks check the app version
 * and configuration file, download the APK or logo, validate the user, send pending data and
 * register for push messages, keeping small state in the MY_SHARED_PREF preferences.
 */
package teltara.es.commerce;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.location.LocationListener;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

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
import teltara.es.commerce.bbdd.DbManagerVisitasEstados;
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
import teltara.es.commerce.upload.FtpUpload;
import teltara.es.commerce.webservice.webService;

/**
 * Implements the Play services connection callbacks, of which only onConnected does any work; the
 * rest of the behaviour is driven by onCreate, onRestart, the options menu and the private
 * AsyncTasks below, all of which read and write the fields of this one instance.
 */
public class homeActivity extends baseActivity implements GooglePlayServicesClient.ConnectionCallbacks,
		GooglePlayServicesClient.OnConnectionFailedListener {	
	
	
	/**
	 * Holder for a webServiceTask, the task that sends the queued position reports stored under
	 * the _colaEnvio preference.
	 */
	webServiceTask ActualizarPosicion;

	/**
	 * One field per step of the import chain; each step's onProgressUpdate creates and starts the
	 * next field's task, so a field stays null until its step has been reached.
	 */
	XmlDownloaderTaskEmpresa empresaDownloader;
	XmlDownloaderTaskComercial comercialDownloader;
	XmlDownloaderTaskCargos cargosDownloader;
	XmlDownloaderTaskCategorias categoriasDownloader;
	XmlDownloaderTaskSubestados subestadosDownloader;
	XmlDownloaderTaskClientes clientesDownloader;
	XmlDownloaderTaskVisitas visitasDownloader;
	/**
	 * Tasks for the configuration file, company logo, new APK and configuration-update check; the
	 * update check can start configAppDownloader, and a successful configuration download can
	 * start the import chain.
	 */
	FileConfigDownloaderTask configAppDownloader;
	FileImagenEmpresaDownloaderTask imagenEmpresaDownloader;
	FileApkDownloaderTask apkDownloader;
	FileActualizacionDownloaderTask actualizacionAppDownloader;
	/**
	 * Background checks run on start: comprobarVersion from onCreate, validarUsuarioTask from
	 * Inicializar and again from onRestart.
	 */
	ComprobarVersionTask comprobarVersion;
	ValidarUsuarioTask validarUsuarioTask;
	/**
	 * Synchronisation tasks; sincronizarVisitasDesTask is started from Inicializar and onRestart
	 * when pending rows exist and a connection is available.
	 */
	TaskVisita sincronizarVisitasTask;
	TaskVisitaDes sincronizarVisitasDesTask;
	/**
	 * Last dialog built by onCreateDialog, whatever its id; FileConfigDownloaderTask dismisses it
	 * after a successful download, which closes the configuration dialog when that was the most
	 * recent one created.
	 */
	Dialog dialogo = null;
	/**
	 * Spinner created in onCreate and shared: the import steps relabel it, the APK, configuration
	 * and upload tasks show it, and XmlDownloaderTaskVisitas dismisses it at the end.
	 * FileActualizacionDownloaderTask may replace it with a new, unshown instance.
	 */
	ProgressDialog dialog = null;
	/**
	 * Spinner shown when onCreate finds no database file; XmlDownloaderTaskVisitas.onPostExecute
	 * dismisses it once the last import step ends.
	 */
	ProgressDialog dialogNoBase = null;
	/**
	 * Spinner shown by ResetearBBDD while a re-import runs; closed at the end of the visitas step.
	 */
	ProgressDialog dialogActualizacion = null;
	/**
	 * Installed versionName, filled in onCreate before ComprobarVersionTask starts, because the
	 * task compares the server's version against it.
	 */
	String versionLocal = "";
	
	PackageInfo packageInfo;
	
	SharedPreferences prefs;
	/**
	 * Taps on the company logo; reaching 10 opens the full-reset dialog 13 and sets it back to 0,
	 * and onRestart also clears it.
	 */
	int contadorReseteo = 0;
	/**
	 * Set by RealizarActualizacionDiaria when today's refresh is offered; at the end of the import
	 * chain it makes XmlDownloaderTaskVisitas relaunch the app instead of calling Inicializar.
	 * Cleared in onCreate and onRestart.
	 */
	boolean actualizacionDiaria = false;

	
	/**
	 * Pending clients and visits loaded in Inicializar and onRestart and read by the sync tasks on
	 * their worker thread; both sync tasks reassign listadoVisitasPendientes with a fresh query
	 * before resending visits.
	 */
	List<cCliente> listadoClientesPendientes;
	List<cVisita> listadoVisitasPendientes;

	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
			
		actualizacionDiaria = false;		
	
		 // The version check runs asynchronously; if the package lookup fails, versionLocal stays
		 // empty and no check is started.
		 try 
		    {    		    	
		    	Log.e("Info", "Comprobamos version");
		    	packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
		    	versionLocal = packageInfo.versionName;
				comprobarVersion = new ComprobarVersionTask();
				comprobarVersion.execute();
				 
			} catch (PackageManager.NameNotFoundException e) {
			
				e.printStackTrace();
			}		
		
			
			//Comprobar
			LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
			// Only the network location provider is checked; when it is off, dialog 8 sends the
			// user to the location settings and finishes this activity.
			boolean isWiFi = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			
			if(isWiFi==false){
				showDialog (8);  
			}
			
			// Lack of Wi-Fi and mobile connectivity only warns through dialog 9; startup carries
			// on.
			if(CheckInternet(this)==false){
				showDialog (9);  
			}
		
	

		// Built here but not shown; the import steps change its message and the download tasks
		// show it later.
		dialog = new ProgressDialog(this);
		dialog.setMessage("Importando datos Empresa");
		dialog.setTitle("Importando datos");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);



		// FileConfigDownloaderTask writes "HECHO" under Configuracion after a successful download,
		// so an empty value means no configuration was ever saved and dialog 1 asks for the codes.
		SharedPreferences sharedpreferences = getSharedPreferences ("MY_SHARED_PREF" , Context.MODE_PRIVATE);
    	String cadenaConfiguracion = sharedpreferences.getString("Configuracion", "");
	
		

		if (cadenaConfiguracion.equals("")==true){
			showDialog (1);  
			
			
		}else{			
			
			// ComprobarArchivoConfig returns a status; values 0 to 3 all reopen the configuration
			// dialog, 4 continues, and any other value matches no case, so neither a dialog nor
			// data loading starts.
			switch(ComprobarArchivoConfig()){
			case 0:				
				showDialog (1);  				
				break;
			case 1:				
				showDialog (1);
				break;
			case 2:
				showDialog (1);				
				break;
			case 3:
				showDialog (1);				
				break;
			case 4:		 				 	
				//Comprobar si hay que actualizar
				actualizacionAppDownloader = new FileActualizacionDownloaderTask();
				// With a valid configuration, check in the background whether the server's
				// configuration file for this empresa and comercial has changed; the file name is
				// built the same way as in the configuration dialog.
				actualizacionAppDownloader.execute(ID_EMPRESA,ID_COMERCIAL,"app" + ID_EMPRESA +  ID_COMERCIAL +  "con" );		

				// No database file means a first start or a wiped one: opening the helper's
				// writable database creates the file, then the chain starts with the empresa step
				// while dialogNoBase covers the screen until the visitas step ends.
				if(!databaseExist()){	
					DbHelper helper = new DbHelper(this);
					helper.getWritableDatabase();
					
					dialogNoBase = new ProgressDialog(this);
					dialogNoBase.setMessage("Importando datos. Espere unos minutos.");
					dialogNoBase.setTitle("Importando datos");
					dialogNoBase.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialogNoBase.setCancelable(false);
					dialogNoBase.show();
					
					
					
					empresaDownloader = new XmlDownloaderTaskEmpresa();
					empresaDownloader.execute();
					
				}else{
					// An existing database skips the import and builds the menu at once.
					Inicializar();	
				}	
				
				break;				
			}			
						
		}
	
	}
		
	/**
	 * Starts the position-reporting service through its action; setPackage restricts the match to
	 * components of this app's own package. Called from onRestart and from the worker threads of
	 * the two configuration tasks.
	 */
	public void InicializarGeolocalizacion(){
	
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("teltara.es.commerce.ReportePosicion");
		serviceIntent.setPackage(getPackageName());
		startService(serviceIntent);	

	}
	

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult) {
		
		
	}

	/**
	 * usarGeolocalizacion, listener, mLocClient and mLocRequest are not declared in this class; a
	 * successful connection turns location use on and asks for updates.
	 */
	@Override
	public void onConnected(Bundle connectionHint) {
		
		usarGeolocalizacion = true;
		updateLocation();
	}

	@Override
	public void onDisconnected() {		
	
	}
	
	public void updateLocation() {
		
	    // The listener only shows a toast on each update; it is kept in the listener field,
	    // replacing any earlier listener.
	    listener = new LocationListener() {
	        @Override
	        public void onLocationChanged(Location location) {
	        	Toast.makeText(homeActivity.this, "La aplicación se ha geolocalizado." , Toast.LENGTH_LONG).show();
	        }
	    };
	    mLocClient.requestLocationUpdates(mLocRequest, listener);
	    	   
	}

	
	@Override
	protected Dialog onCreateDialog(int id) {
	
		
		// Maps showDialog ids to builders. With the Activity managed-dialog API a dialog is
		// created once per id and then reused, so each builder normally runs only the first time
		// its id is shown. The result is also kept in dialogo for FileConfigDownloaderTask.
		switch (id){
			case 1:
				dialogo = crearDialogoConfiguracion();
				break;
			case 2:
				dialogo = crearDialogoEnvioPendiente();
				break;				
			case 3:
				dialogo = crearDialogoErrorCargaInicial();
				break;
			case 4:
				dialogo = crearDialogoReset1();
				break;
			case 5:
				dialogo = crearDialogoReset2();
				break;
			case 6:
				dialogo = crearDialogoReset3();
				break;
			case 7:
				dialogo = crearDialogoErrorReiniciar();
				break;
			case 8:
				dialogo = crearDialogoLocalizacion();
				break;				
			case 9:
				dialogo = crearDialogoConexion();
				break;
			case 10:
				dialogo = crearDialogoInfo();
				break;
			case 11:
				dialogo = crearDialogoActualizarVersion();
				break;
			case 12:
				dialogo = crearDialogoActualizarDiario();
				break;
			case 13:
				dialogo = crearDialogoResetearTodoSistema();
				break;
			case 14:
				dialogo = crearDialogoNotasVersion();
				break;
				
			default:
            dialogo = null;
            break;       
		}
		
		return dialogo;	
	}
	
	/**
	 * Dialog 14, the release notes Inicializar shows once per install or update; the title carries
	 * the installed versionName, which stays empty if the package lookup fails.
	 */
	private Dialog crearDialogoNotasVersion() {
		
		
		//Obtengo la version de la app.
		String version = "";
		
		
		try {

			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			
			version = packageInfo.versionName;
			
			
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}	
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("CheckReport " + version)  	    	    	
		.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
		.setMessage("Posibilidad de indicar reporte telefónico" + '\n' + '\n' + "Sincronización automática reportes" + '\n' + '\n' + "Sincronización diaria con el servidor" + '\n' + '\n' + "Listados de Tareas e Histórico ordenados")
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {			
			
			}
		});
		return builder.create();	
	}

	/**
	 * Dialog 13, reached after ten logo taps: Aceptar deletes the local folder and database
	 * through ReiniciarSistema(true) and ends the process with System.exit, so the next launch
	 * starts without local files or data.
	 */
	private Dialog crearDialogoResetearTodoSistema() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("RESETEAR SISTEMA")  	    	    	
		.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
		.setMessage("¡¡¡ATENCIÓN!!!" + "estas apunto de reiniciar todo el sistema." + '\n' + '\n' + "Asegúrese de tener a mano su número de empresa y su número de comercial.")
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {			
				ReiniciarSistema(true);
				System.exit(0);
			}
		});
		return builder.create();	
	}
	
	/**
	 * Dialog 12 from RealizarActualizacionDiaria: Aceptar drops and re-imports every table; since
	 * actualizacionDiaria is already true, the end of the import relaunches the app after one
	 * second instead of calling Inicializar.
	 */
	private Dialog crearDialogoActualizarDiario() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("Actualización Diaria")  	    	    	
		.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
		.setMessage("El sistema se actualizará." + '\n' + '\n' + "Esta operación reiniciará la aplicación.\n\nEspere unos segundos.")
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {				
					//Actualizar
					ResetearBBDD();				
					
					
				}
		});
		return builder.create();	
	}

	/**
	 * Dialog 11, shown when ComprobarVersionTask reports a newer version: Aceptar starts the APK
	 * download, which opens the system installer once the file is saved.
	 */
	private Dialog crearDialogoActualizarVersion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("NUEVA VERSIÓN")  	    	    	
		.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
		.setMessage("Existe una nueva versión de la aplicación. " + '\n' + '\n' + "Para poder continuar trabajando con ella debe actualizarse." + '\n' + '\n' + "Esta operación puede tardar varios minutos, recuerde estar conectado a internet.")
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {	

				//Actualizar version
				apkDownloader = new FileApkDownloaderTask();
				apkDownloader.execute();
			}
		});
		return builder.create();	
	}
	
	/**
	 * Dialog 10 from the btnInfo menu item, showing the installed versionName, which stays empty
	 * if the package lookup fails.
	 */
	private Dialog crearDialogoInfo() {
		
		//Obtengo la version de la app.
		String version = "";
		
		
		try {

			PackageInfo packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			
			version = packageInfo.versionName;
			
			
		} catch (PackageManager.NameNotFoundException e) {

			e.printStackTrace();
		}
		
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("Check Report")  	    	    	
		.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
		.setMessage("Versión de aplicación: " + version + '\n' + '\n' + "Check Report es un producto de Empresa Ejemplo" + '\n' + '\n' + "www.empresa-ejemplo.example")
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {			
			
			}
		});
		return builder.create();	
	}

	/**
	 * Dialog 9 is a warning only; its button just closes it.
	 */
	private Dialog crearDialogoConexion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("CONEXIÓN DESACTIVADA")    
		.setMessage("No dispone de conexión. Recuerde que sin ella los datos de localización no serán correctos")
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			}
		});
		return builder.create();	
	}
	
	/**
	 * Dialog 8: Aceptar opens the system location settings and finishes this activity, so the user
	 * returns through a new launch after enabling the provider.
	 */
	private Dialog crearDialogoLocalizacion() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("GEOLOCALIZACIÓN DESACTIVADA")    
		.setMessage("Para poder utilizar la aplicación debe activar la Ubicación de WI-FI y Redes Móviles")
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			//Abrimos los ajustes de ubicación y salimos de la aplicacion.
						
			Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
			
			startActivity(intent);
		
			finish();
			
			}
		});
		return builder.create();	
	}
	/**
	 * Dialog 7, shown by Inicializar when the empresa or comercial row is missing or unnamed: it
	 * starts a re-import and, without waiting for it, relaunches the app through its launch intent
	 * after 7000 ms; FLAG_ACTIVITY_CLEAR_TOP clears activities above the launched one.
	 */
	private Dialog crearDialogoErrorReiniciar() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("Actualización")  
	    
		.setIcon(getResources().getDrawable(R.drawable.ic_launcher))
		.setMessage("El sistema se actualizará." + '\n' + '\n' + "Esta operación reiniciará la aplicación.\n\nEspere unos segundos.")
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			ResetearBBDD();
			
		final Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
		  @Override
		  public void run() {
			    Intent i = getBaseContext().getPackageManager()
			            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
			        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			        startActivity(i);
		  }
		}, 7000);
			
			}
		});
		return builder.create();	
	}

	/**
	 * A reset goes through three non-cancelable dialogs, 4 then 5 then 6, so only their buttons
	 * close them; only the last one drops the tables.
	 */
	private Dialog crearDialogoReset1() {

		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
		dialogo1.setTitle("Resetear Sistema");
		dialogo1.setMessage("¿Está seguro de que desea reiniciar el sistema?");
		dialogo1.setCancelable(false);
		dialogo1.setPositiveButton("Confirmar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {
						// Confirmar moves on to dialog 5; Cancelar closes without changing
						// anything.
						showDialog(5);
					}
				});
		dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				dialogo1.dismiss();
			}
		});

		return dialogo1.create();
	}

	private Dialog crearDialogoReset2() {

		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
		dialogo1.setTitle("Resetear Sistema");
		dialogo1.setMessage("Recuerde sincronizar los datos pendientes antes de realizar esta operación.");
		dialogo1.setCancelable(false);
		dialogo1.setPositiveButton("Aceptar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {
						showDialog(6);
					}
				});
		dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				dialogo1.dismiss();
			}
		});

		return dialogo1.create();
	}

	private Dialog crearDialogoReset3() {

		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
		dialogo1.setTitle("Resetear Sistema");
		dialogo1.setMessage("Si continua los datos no sincronizados se perderán. Recuerde sus códigos de acceso para reinicar el sistema");
		dialogo1.setCancelable(false);
		dialogo1.setPositiveButton("Aceptar",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialogo1, int id) {
						// ResetearBBDD drops every table and starts a fresh import, so unsent
						// local rows are lost, as the message warns.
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
	 * Dialog 1 is built from the dialogo_config layout with no builder buttons, so the layout's
	 * btnAceptar is its only action; the dialog stays open until FileConfigDownloaderTask
	 * dismisses it through dialogo after a successful download.
	 */
	private Dialog crearDialogoConfiguracion() {		

		
		View dialogoConfig = getLayoutInflater().inflate(R.layout.dialogo_config, null);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setView(dialogoConfig);
		
		final TextView txtEmpresa = (TextView) dialogoConfig.findViewById(R.id.txtEmpresa);
		final TextView txtComercial = (TextView) dialogoConfig.findViewById(R.id.txtComercial);
		
		Button btnAceptar = (Button)dialogoConfig.findViewById(R.id.btnAceptar);
		btnAceptar.setOnClickListener(new android.view.View.OnClickListener() {
			
			public void onClick(View v) {
						
				//Comprobamos si los campos contienen texto.
				if(!txtEmpresa.getText().equals("") && !txtComercial.getText().equals("") && txtComercial.getText().length() > 8 && txtEmpresa.getText().length() > 8 ){
					
					String _codEmpresa = txtEmpresa.getText().toString().trim();
					String _codComercial = txtComercial.getText().toString().trim();					
					
					//Obtenemos el codigo de la empresa
					String empresaPaso1 = _codEmpresa.substring(4);					
					// The id is what lies between the first and last four characters. For example
					// "ABCD0042WXYZ" becomes "0042WXYZ" and then "0042"; the empresa id goes
					// through Integer.valueOf, giving "42", while the comercial id keeps its
					// leading zeros.
					String IDEmpresa = String.valueOf(Integer.valueOf(empresaPaso1.substring(0,empresaPaso1.length()-4)));
					
					String comercialPaso1 = _codComercial.substring(4);
					String IDComercial  = comercialPaso1.substring(0,comercialPaso1.length()-4);
					
							
					// With the example ids "42" and "0042" the file name is "app420042con"; the
					// same three values go to FileConfigDownloaderTask, which builds the server
					// path from them.
					String nombreArchivo = "app" + IDEmpresa +  IDComercial +  "con";
					Log.e("Info", "nombre: " + nombreArchivo);
					
					configAppDownloader = new FileConfigDownloaderTask();
					configAppDownloader.execute(IDEmpresa,IDComercial,nombreArchivo);			
				
				}else{
					Toast.makeText(homeActivity.this, "Debe rellenar los campos para poder continuar" , Toast.LENGTH_LONG).show();
				}
	
			}
		});
			
		return builder.create();
	}

	

	/**
	 * Dialog 2, a plain reminder about unsent reports; its button only closes it.
	 */
	private Dialog crearDialogoEnvioPendiente() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("Reportes pendientes")    
		.setMessage("Recuerde que tiene reportes pendientes de sincronizarse con el sistema central.")
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
			
			}
		});
		return builder.create();	
	}

	/**
	 * Dialog 3, shown by each failing import step after the database was already deleted: Aceptar
	 * deletes it again, keeping the local folder, and closes the activity, so the next start finds
	 * no database and retries the import.
	 */
	private Dialog crearDialogoErrorCargaInicial() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
		.setTitle("REINICIAR APLICACIÓN")    		
		.setMessage("Ha ocurrido un problema con la sincronización al servidor. Debe reiniciar la aplicación.")
		.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int which) {
		    //Salir de la aplicacion.
				ReiniciarSistema(false);
				finish();
			}
		});
		return builder.create();	
	}
	
	
	/**
	 * Builds the working home screen over a filled database, either after the import chain or
	 * straight from onCreate. It fires the user check and the daily-refresh check, shows the
	 * release notes when due, registers for push, reads the empresa and comercial rows to fill the
	 * header and logo, starts a sync when pending rows exist or cleans up otherwise, and wires the
	 * navigation buttons and the logo tap counter.
	 */
	private void Inicializar(){
		
		//Comprobar en segundo plano si el usuario sigue activo; si no lo está, se borra el sistema.
		validarUsuarioTask = new ValidarUsuarioTask();
		// If the server reports the user as inactive, the task wipes local data and ends the
		// process.
		validarUsuarioTask.execute();
	
		// May show dialog 12 and set actualizacionDiaria for the rest of this session.
		RealizarActualizacionDiaria();
		
		//Comprobar si es la primera vez que se instala esta versión.
		
		
		SharedPreferences sharedPreferences = getSharedPreferences ("MY_SHARED_PREF" , Context.MODE_PRIVATE);
    	
    	String cadenaConfiguracion = sharedPreferences.getString("VerNotaVersion", "");
		
    	// VerNotaVersion is empty on a first install and set to "0" by FileApkDownloaderTask
    	// before an update is installed, so dialog 14 appears once after each of these; "1" then
    	// suppresses it.
    	if(cadenaConfiguracion.equals("0") || cadenaConfiguracion.equals("")){
    		SharedPreferences.Editor editor = getSharedPreferences ("MY_SHARED_PREF" , Context.MODE_PRIVATE).edit();
    		editor.putString("VerNotaVersion", "1");
    		editor.commit();
    		
    		showDialog(14);
    	}
    	
    	
		
		//Registrar device
		registrarTokenNotificaciones();
		
		DbManagerEmpresa dbEmpresa = new DbManagerEmpresa(this);
		cEmpresa empresa = dbEmpresa.Obtener(Integer.valueOf(ID_EMPRESA));	
		
	
		DbManagerComercial dbComercial = new DbManagerComercial(this);
		cComercial comercial = dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));		
		
		
		
		// INSTALADORES comes from the imported empresa row and switches the header title.
		INSTALADORES = empresa.isInstaladores();		
		
		if(INSTALADORES){
			TextView txtCabecera = (TextView) findViewById(R.id.txtCabecera);
		
			txtCabecera.setText("CheckReport - Team Works");
		}		
		
		// A missing or unnamed row means the import did not complete; dialog 7 re-imports and
		// relaunches.
		if(empresa==null || comercial==null || empresa.getNombre()==null || comercial.getNombre()==null){
			showDialog (7);
		}        	
		
		
		
		ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);	
		
		TextView txtCabeceraEmpresa = (TextView) findViewById(R.id.txtCabeceraEmpresa);
		txtCabeceraEmpresa.setText(empresa.getNombre());
		
		TextView txtPieEmpresa = (TextView) findViewById(R.id.txtPieEmpresa);
		txtPieEmpresa.setText(comercial.getNombre());
		
		
        // The logo is cached under rutaArchivoConfiguracion as LOGO_EMPRESA.png; when the file is
        // absent it is downloaded, and the download task sets the image itself once saved.
        if (!ExisteArchivoLocal("LOGO_EMPRESA.png")){
        	
        	imagenEmpresaDownloader = new FileImagenEmpresaDownloaderTask();
    		imagenEmpresaDownloader.execute(ID_EMPRESA);
    		
        }else{
        	File imgFile = new  File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
        	Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imgLogoEmpresa.setImageBitmap(bitmap);
        }		
		
		//Comprobamos si tenemos datos pendientes de enviar al servidor
		DbManagerClientes dbClientesBis = new DbManagerClientes(this); 
		listadoClientesPendientes = dbClientesBis.ListarPendientesEnvioDes(this);
		DbManagerVisitas dbVisitas = new DbManagerVisitas(this); 
		listadoVisitasPendientes = dbVisitas.ListarPendientesEnvio();
	
		
		// With anything pending and a connection, TaskVisitaDes sends it; the cleanup calls in the
		// else branch run only when nothing is waiting to be sent.
		if(listadoClientesPendientes.size() > 0 || listadoVisitasPendientes.size() > 0 ){			

			if(CheckInternet(this)){
				sincronizarVisitasDesTask = new TaskVisitaDes();
				sincronizarVisitasDesTask.execute();
			}
			
		}else{
			// Each cleanup call uses its own manager instance: corrupt clients, contacts without a
			// client, corrupt visits and false sends are removed in that order.
			DbManagerClientes dbClientes = new DbManagerClientes(this);
			dbClientes.EliminarCorruptos();
			
			DbManagerContactos dbContactos = new DbManagerContactos(this);
			dbContactos.EliminarSinClienteDes();
			
			
			DbManagerVisitas dbVisitasEliminar = new DbManagerVisitas(this);
			dbVisitasEliminar.EliminarCorruptos(); 
			
			DbManagerVisitas dbVisitasEliminarFalsos = new DbManagerVisitas(this);
			dbVisitasEliminarFalsos.EliminarFalsosEnvios();
			
		}
		
		
		ImageView btnClientes = (ImageView)findViewById(R.id.btnClientes);
		
		btnClientes.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {				
				
				Intent intent = new Intent(homeActivity.this,listadoClientesActivity.class);				
				startActivity(intent);				
				
			}			
		});
		
		
		ImageView btnReporte = (ImageView)findViewById(R.id.btnNuevo);
		
		btnReporte.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				
				Intent intent = new Intent(homeActivity.this,reporteStep1DesActivity.class);				
				startActivity(intent);
				
				
			}
		});		
		
		ImageView btnHistorico = (ImageView)findViewById(R.id.btnHistorico);
		
		btnHistorico.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent(homeActivity.this,listadoHistoricoActivity.class);				
				startActivity(intent);
			}
		});		
		
	//LISTADO AGENDA
		ImageView btnAgenda = (ImageView)findViewById(R.id.btnAgenda);
		
		btnAgenda.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				Intent intent = new Intent(homeActivity.this,listadoAgendaActivity.class);				
				startActivity(intent);
			}
		});	
		
		
		
		//Click config
		ImageView imgConfig = (ImageView)findViewById(R.id.imgConfig);
		
		imgConfig.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				// The gear image opens the menu_config options menu through the openOptionsMenu
				// override below.
				openOptionsMenu();
			}
		});
		
		
		imgLogoEmpresa.setOnClickListener(new View.OnClickListener(){

			public void onClick(View v) {
				
				// Counts logo taps: 5 and 7 show warnings, 10 opens dialog 13 and restarts the
				// count, and other values do nothing.
				contadorReseteo++;
				
				switch(contadorReseteo){
				case 5:
					Toast.makeText(homeActivity.this, "Estas a 5 pulsaciones de reiniciar....", Toast.LENGTH_LONG).show();
					break;
				case 7:
					Toast.makeText(homeActivity.this, "Dentro de 3 pulsaciones todo estallará!!!!!!!", Toast.LENGTH_LONG).show();
					break;
				case 10:
					//Reiniciar Todo
					
					Toast.makeText(homeActivity.this, "The big brother is dead....", Toast.LENGTH_SHORT).show();
					contadorReseteo = 0;
					showDialog(13);
					
					
					break;		
					
				}
				
			
			}
		});
		
	}
	
	
	/**
	 * Repeats the startup checks whenever the user comes back to this screen: user validation,
	 * daily refresh, position service, location and connectivity warnings, and the pending-data
	 * sync or cleanup, with the same rules as onCreate and Inicializar. It neither rebuilds the
	 * screen nor checks the configuration again.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		Log.w("Info", "RESTART");
		actualizacionDiaria = false;
		
		validarUsuarioTask = new ValidarUsuarioTask();
		validarUsuarioTask.execute();
		
		// A return to this screen restarts the logo tap count.
		contadorReseteo = 0;
		
		RealizarActualizacionDiaria();
		
		//Report Geolocalization
		InicializarGeolocalizacion();


		//Comprobar
		LocationManager lm = (LocationManager)getSystemService(LOCATION_SERVICE);
		boolean isWiFi = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		
		
		if(isWiFi==false){
			showDialog (8);  
		}
		
		if(CheckInternet(this)==false){
			showDialog (9);  
		}
		
		//Comprobamos si tenemos datos pendientes de enviar al servidor
		DbManagerClientes dbClientesBis = new DbManagerClientes(this); 
		listadoClientesPendientes = dbClientesBis.ListarPendientesEnvioDes(this);
		DbManagerVisitas dbVisitas = new DbManagerVisitas(this); 
		listadoVisitasPendientes = dbVisitas.ListarPendientesEnvio();		
		
	
		if(listadoClientesPendientes.size() > 0 || listadoVisitasPendientes.size() > 0 ){	
			
			if(CheckInternet(this)){
				sincronizarVisitasDesTask = new TaskVisitaDes();
				sincronizarVisitasDesTask.execute();
			}
			
		}else{
			DbManagerClientes dbClientes = new DbManagerClientes(this);
			dbClientes.EliminarCorruptos();
			
			DbManagerContactos dbContactos = new DbManagerContactos(this);
			dbContactos.EliminarSinClienteDes();			
			
			DbManagerVisitas dbVisitasEliminar = new DbManagerVisitas(this);
			dbVisitasEliminar.EliminarCorruptos(); 
			
			DbManagerVisitas dbVisitasEliminarFalsos = new DbManagerVisitas(this);
			dbVisitasEliminarFalsos.EliminarFalsosEnvios();			
			
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inflate the currently selected menu XML resource.
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.menu_config, menu);
		return true;
	}
	
	/**
	 * On screens whose size class is above SCREENLAYOUT_SIZE_LARGE, screenLayout is replaced by
	 * SCREENLAYOUT_SIZE_LARGE while the superclass opens the menu, then the original value is put
	 * back so the rest of the app still sees the real layout.
	 */
	@Override
	public void openOptionsMenu() {
	    Configuration config = getResources().getConfiguration();
	    if((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
	         > Configuration.SCREENLAYOUT_SIZE_LARGE) {
	        int originalScreenLayout = config.screenLayout;
	        config.screenLayout = Configuration.SCREENLAYOUT_SIZE_LARGE;
	        super.openOptionsMenu();
	        config.screenLayout = originalScreenLayout;
	    } else {
	        super.openOptionsMenu();
	    }
	}
	
	/**
	 * btnUpload sends the database file by FTP, btnReset starts the three-step reset at dialog 4,
	 * and btnInfo shows dialog 10; true is returned for every item, handled or not.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {    
    	case R.id.btnUpload:
    		
    		uploadTask bbddUpload = new uploadTask();
    		bbddUpload.execute();
    		
			break;  
    	case R.id.btnReset:
    		showDialog(4);   		
    		
			break;   
    		
    	case R.id.btnInfo:
    		showDialog(10);   		
    		
    		
    		break;	  
    		
		}
		
		return true;
	}
	
	/**
	 * Back asks for confirmation instead of leaving at once; this dialog is built and shown anew
	 * on each press rather than through showDialog.
	 */
	@Override
    public void onBackPressed() {
		
		 AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
			dialogo1.setTitle("Salir de la aplicación");
			dialogo1.setMessage("¿ Desea salir de la aplicación ?");
			dialogo1.setCancelable(false);
			dialogo1.setPositiveButton("Confirmar",
					new DialogInterface.OnClickListener() {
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
	
/**
 * Compares versionLocal with the available version off the UI thread; the boolean travels as
 * "true" or "false" and is parsed back with Boolean.valueOf in onProgressUpdate, which runs on the
 * UI thread and shows dialog 11 when an update exists.
 */
private class ComprobarVersionTask extends AsyncTask<Object , String,String> {     	

	@Override     	
	protected void onPreExecute() {     	}     	
	@Override     	
	protected String doInBackground(Object... values) {
		boolean  actualizar = ComprobarVersionDisponible(versionLocal);
		
		publishProgress(String.valueOf(actualizar));  
		
		return  String.valueOf(actualizar);
	}     
	@Override     	
	protected void onProgressUpdate(String... values) {     	
		boolean resultado = Boolean.valueOf(values[0]);
		if(resultado){
			showDialog (11);  
		}else{
			Log.w("Info", "NO ACTUALIZAR");
		}	
	}     
	@Override     	
	protected void onPostExecute(String result) {     	}
}
	/**
	 * true also deletes the local folder, as used by the full reset and the inactive-user check;
	 * false removes only the database, as after a failed import. Once the database is deleted,
	 * databaseExist reports false and the next start imports again.
	 */
	private void ReiniciarSistema(boolean eliminarCarpeta) {
		
		if(eliminarCarpeta==true){
			EliminarCarpetaLocal();
		}		
		
		//Eliminar BBDD
		deleteDatabase(DbHelper.DB_NAME);
	}
	
	/**
	 * The presence of this file decides between the import chain and Inicializar, both in onCreate
	 * and in FileConfigDownloaderTask.
	 */
	private boolean databaseExist() {		
        File dbFile = getDatabasePath(DbHelper.DB_NAME);  
        return dbFile.exists();
    }

/**
 * Checks whether the configuration file for the configured empresa and comercial needs updating;
 * its three arguments are empresa id, comercial id and file name. The worker publishes "1" when
 * ComprobarActualizacionConfig returns true, "0" when it returns false and "2" when the server has
 * no such file; the UI step downloads the file again only when the stored Actualizacion value
 * differs from FechaArchivo.
 */
private class FileActualizacionDownloaderTask extends AsyncTask<Object , String,String> {     	

		@Override     	
		protected void onPreExecute() {     		
			
		}     
		
		@Override     	
		protected String doInBackground(Object... values) {
			String retorno = "0";
			// The position service is started from this worker thread on every run; startService
			// can be called from any thread.
			InicializarGeolocalizacion();
	
					if (ExisteArchivoServidor(values[0].toString(),values[1].toString(),values[2].toString()) == true) {		
						
					
						if(ComprobarActualizacionConfig(values[0].toString(),values[1].toString(),values[2].toString())){							
							retorno = "1";
							publishProgress(retorno);							
						}
						else {							
							retorno = "0";
							publishProgress(retorno);
						}
					} 
					else {						
						
						retorno = "2";
						publishProgress(retorno);
					}				
		
			return retorno;
		}   	
		
		@Override     	
		protected void onProgressUpdate(String... values) {     		
			
			
			String resultado = values[0];    		
			
			
			if (resultado.equals("1")){
				
				SharedPreferences sharedPreferences = getSharedPreferences ("MY_SHARED_PREF" , Context.MODE_PRIVATE);
		    	
		    	String cadenaActualizacion = sharedPreferences.getString("Actualizacion", "");
		    	
				// Equal values mean the local file is current, so only a fresh, unshown spinner
				// replaces dialog; a different value downloads the file again, and that task
				// writes the new value.
				if (cadenaActualizacion.equals(FechaArchivo)) {
					
					dialog = new ProgressDialog(homeActivity.this);
					dialog.setMessage("Cargando datos");
					dialog.setTitle("Cargando...");
					dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
					dialog.setCancelable(false);


				}else{					
					
					//Nos descargamos los archivos de configuracion.
					configAppDownloader = new FileConfigDownloaderTask();
					configAppDownloader.execute(ID_EMPRESA,ID_COMERCIAL,"app" + ID_EMPRESA +  ID_COMERCIAL +  "con" );	
					
				}		    	
		    	

			}else if (resultado.equals("2")) {				
				
				
				Toast.makeText(homeActivity.this, "El archivo no está disponible en el servidor" , Toast.LENGTH_LONG).show();	
			
			}else if (resultado.equals("3")) {

				Toast.makeText(homeActivity.this, "No se ha podido generar el archivo de configuración" , Toast.LENGTH_LONG).show();

			}

		}     	
		
		@Override     	
		protected void onPostExecute(String result) {     	
			
				
		}
}


/**
 * Downloads the new APK under the shared spinner and hands it to the installer. On success
 * onProgressUpdate sets VerNotaVersion to "0" so the release notes show after the update and
 * finishes this activity; onPostExecute runs after that and starts the installer. A "3" result
 * shows an error toast, while an IOException leaves "0" with no toast.
 */
private class FileApkDownloaderTask extends AsyncTask<Object, String, String> {

		@Override
		protected void onPreExecute() {
			
			// Reuses the spinner built in onCreate, changing its icon, title and message.
			dialog.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
			dialog.setTitle("Descargando apk");
			dialog.setMessage("Descargando...");
			dialog.show();
			
		}

		@Override
		protected String doInBackground(Object... values) {
			
			String retorno = "0";
			
			
			try {			
				
				
				// rutaArchivoNuevaVersion is the server location and commerce.apk the local name;
				// the installer in onPostExecute expects the file at Commerce/commerce.apk on
				// external storage.
				String rutaArchivo = rutaArchivoNuevaVersion;
				String nombreArchivo = "commerce.apk";					

				if (guardarArchivoServidor(rutaArchivo,nombreArchivo)) {
					retorno = "1";
					publishProgress(retorno);					
				} else {
					retorno = "3";
					publishProgress(retorno);
				}

			} catch (IOException e) {
				
				e.printStackTrace();
			
			}

			return retorno;
		}

		@Override
		protected void onProgressUpdate(String... values) {

			if (values[0].equals("1")) {
				
				//Save data
				SharedPreferences sharedPreferencesUpdate = getSharedPreferences ("MY_SHARED_PREF" , Context.MODE_PRIVATE);    		  	
		    	SharedPreferences.Editor editor = sharedPreferencesUpdate.edit();
		    	editor.putString("VerNotaVersion", "0");
		    	editor.commit();

				finish();

			} else {
				
				Toast.makeText(homeActivity.this, "ERROR: No se ha podido descagar la nueva versión" , Toast.LENGTH_LONG).show();
			}

		}

		@Override
		protected void onPostExecute(String result) {
			// The spinner is dismissed before the early return, so it also closes when nothing was
			// downloaded.
			dialog.dismiss();
			
			if (!result.equals("1"))
				return;
			
			//Actualizamos la aplicación.
			File apkFile = new File(Environment.getExternalStorageDirectory()+ "/Commerce/commerce.apk");
			Uri apkUrl = Uri.fromFile(apkFile);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(apkUrl,
					"application/vnd.android.package-archive");
			startActivity(intent);
			
		}

	}




/**
 * Downloads the configuration file for the empresa id, comercial id and file name given as
 * arguments, marks the device configured and starts the import chain when no database exists.
 * Results are "1" saved, "2" not on the server, "3" not saved, and "0" after an IOException, which
 * publishes nothing.
 */
private class FileConfigDownloaderTask extends AsyncTask<Object, String, String> {
	
	@Override
	protected void onPreExecute() {	
		if(dialogo!=null){
			dialog.show();			
		}
	}
	
	@Override
	protected String doInBackground(Object... values) {	
		String retorno = "0";
		InicializarGeolocalizacion();
		
		try {

			if (ExisteArchivoServidor(values[0].toString(),values[1].toString(),values[2].toString()) == true) {		
				
				// The server path is rutaArchivoConfiguracionServidor + empresa + "/" + comercial
				// + "/" + name + ".txt"; with the example arguments "42", "0042" and
				// "app420042con" that is the base followed by 42/0042/app420042con.txt, saved
				// locally under the name without the extension.
				String rutaArchivo = rutaArchivoConfiguracionServidor + values[0].toString() + "/" + values[1].toString() + "/" + values[2].toString() + ".txt";
				String nombreArchivo = values[2].toString();

				if (guardarArchivoServidor(rutaArchivo,nombreArchivo)) {
					retorno = "1";
					publishProgress(retorno);					
				} else {
					retorno = "3";
					publishProgress(retorno);
				}
			} else {
				
				retorno = "2";
				publishProgress(retorno);
			}

		} catch (IOException e) {
			
			e.printStackTrace();
		}

		

		return retorno;
	}

	@Override
	protected void onProgressUpdate(String... values) {

		String resultado = values[0];

		if (resultado.equals("1")) {
			// Its status code is not used here.
			ComprobarArchivoConfig();			

			//Save data
			SharedPreferences sharedPreferences = getSharedPreferences ("MY_SHARED_PREF" , Context.MODE_PRIVATE);
	    	
	    	String cadenaConfiguracion = sharedPreferences.getString("Configuracion", "");
	    	String cadenaActualizacion = sharedPreferences.getString("Actualizacion", "");
	    	
	    	// "HECHO" is the value onCreate treats as configured, and Actualizacion records
	    	// FechaArchivo so FileActualizacionDownloaderTask can later tell whether the server
	    	// file changed.
	    	cadenaConfiguracion = "HECHO";
	    	cadenaActualizacion = FechaArchivo;
	    	
	    	SharedPreferences.Editor editor = sharedPreferences.edit();
	    	editor.putString("Configuracion", cadenaConfiguracion);
	    	editor.putString("Actualizacion", cadenaActualizacion);
	    	editor.commit();				
			
			
			Toast.makeText(homeActivity.this, "Configuración realizada correctamente" , Toast.LENGTH_LONG).show();
			
			if(dialogo!=null){
				dialogo.dismiss();			
			}
			
			// Without a database the spinner stays up and the import steps relabel it; with one,
			// it is closed here.
			if(!databaseExist()){
        		DbHelper helper = new DbHelper(homeActivity.this);
				helper.getWritableDatabase();				 
								
				empresaDownloader = new XmlDownloaderTaskEmpresa();
				empresaDownloader.execute();				
				
			} else {
				dialog.dismiss();
			}

		} else if (resultado.equals("2")) {
			
			
			Toast.makeText(homeActivity.this, "El archivo no está disponible en el servidor" , Toast.LENGTH_LONG).show();	
		
		}else if (resultado.equals("3")) {

			Toast.makeText(homeActivity.this, "No se ha podido generar el archivo de configuración" , Toast.LENGTH_LONG).show();

		}

	}

	@Override
	protected void onPostExecute(String result) {

		// On success with a new database the spinner is left open for the import chain; in the
		// other cases it is closed if still showing.
		if (dialog.isShowing()) {
			if(!result.equals("1")){
				dialog.dismiss();
			}		
			

		}
			
	}

}

/**
 * Downloads LOGO_EMPRESA.png from the folder named by the empresa id under
 * rutaArchivoConfiguracionServidor and, on "1", loads the saved copy from rutaArchivoConfiguracion
 * into imgLogoEmpresa; "3" shows an error toast and an IOException publishes nothing.
 */
private class FileImagenEmpresaDownloaderTask extends AsyncTask<Object, String, String> {
	
	
	
	@Override
	protected String doInBackground(Object... values) {	
		String retorno = "0";
		
		try {
				
				String rutaArchivo = rutaArchivoConfiguracionServidor + values[0].toString() +"/LOGO_EMPRESA.png";
				String nombreArchivo = "LOGO_EMPRESA.png";
					

				if (guardarArchivoServidor(rutaArchivo,nombreArchivo)) {
					retorno = "1";
					publishProgress(retorno);					
				} else {
					retorno = "3";
					publishProgress(retorno);
				}
			
		} catch (IOException e) {
			
			e.printStackTrace();
		}		

		return retorno;
	}

	@Override
	protected void onProgressUpdate(String... values) {


		if (values[0].equals("1")) {
						
			ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);	
			
			//Cargar imagen
        	File imgFile = new  File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
        	Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            imgLogoEmpresa.setImageBitmap(bitmap);
			
			
		}else{
			Toast.makeText(homeActivity.this, "ERROR: No se ha podido guardar la Imagen de Empresa" , Toast.LENGTH_LONG).show();
		}
	
	}

	@Override
	protected void onPostExecute(String result) {
			
	}

}  

	/**
	 * The device counts as online when either the Wi-Fi or the mobile network is connected; each
	 * getNetworkInfo result is checked for null first, since a device without that network type
	 * returns null. Other network types are not considered.
	 */
	public boolean CheckInternet(Context ctx) {
		    ConnectivityManager connec = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		    // ARE WE CONNECTED TO THE NET
		    if ((connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_WIFI)
		            .isConnected())
		            || (connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE) != null && connec.getNetworkInfo(ConnectivityManager.TYPE_MOBILE)
		                    .isConnected())) {
		        return true;
		    } else {
		        return false;
		    }
	}

    // Clase privada que sube la base de datos por FTP
	private class uploadTask extends AsyncTask<Object, Boolean, Boolean> {
		/**
		 * The shared spinner covers the upload and is dismissed in onPostExecute whatever the
		 * outcome.
		 */
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected Boolean doInBackground(Object... parametros) {
			boolean result = false;
			
			try {
				
				// The uploaded file is the SQLite database at the path getDatabasePath resolves
				// for DbHelper.DB_NAME; any exception is logged and the spinner still closes.
				File f = new File(
						getDatabasePath(DbHelper.DB_NAME).getPath());

				FtpUpload ftpUpload = new FtpUpload();
				ftpUpload.uploadFile(f);

			} catch (Exception e) {
				e.printStackTrace();
				Log.e("Info", "KK: " + e.getMessage());
				publishProgress(false);
				result = false;
			}

			return result;
		}

		protected void onProgressUpdate(Boolean... values) {

		}

		protected void onPostExecute(Boolean result) {

			dialog.dismiss();

		}

	}
    
    
    /**
     * Drops the ten local tables, compacts the file, recreates the schema and starts the import
     * chain under the dialogActualizacion spinner. The schema is rebuilt on the UI thread before
     * the first import task starts, so the tasks insert into existing, empty tables.
     */
    public void ResetearBBDD(){

		DbHelper helper = new DbHelper(this);
		SQLiteDatabase db = helper.getWritableDatabase();
			

		db.execSQL(DbManagerEmpresa.DROP_TABLE);
		db.execSQL(DbManagerComercial.DROP_TABLE);			
		db.execSQL(DbManagerCargos.DROP_TABLE);
		db.execSQL(DbManagerCategorias.DROP_TABLE);
		db.execSQL(DbManagerSubcategorias.DROP_TABLE);
		db.execSQL(DbManagerVisitasEstados.DROP_TABLE);	
		db.execSQL(DbManagerVisitasSubestados.DROP_TABLE);
		db.execSQL(DbManagerClientes.DROP_TABLE);
		db.execSQL(DbManagerContactos.DROP_TABLE);			
		db.execSQL(DbManagerVisitas.DROP_TABLE);			
		
		// VACUUM rebuilds the file after the drops so the freed pages are given back to the file
		// system.
		db.execSQL("VACUUM");
		
		// Calling onCreate directly recreates the tables on this open connection, which is closed
		// before any import task opens the database again.
		helper.onCreate(db);
		db.close();
		
			dialogActualizacion = new ProgressDialog(this);
			dialogActualizacion.setMessage("Importando datos Actualización");
			dialogActualizacion.setTitle("Importando Actualización");
			dialogActualizacion.setIcon(getResources().getDrawable(R.drawable.ic_launcher));
			dialogActualizacion.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialogActualizacion.setCancelable(false);
			dialogActualizacion.show();
			
			
		
		empresaDownloader = new XmlDownloaderTaskEmpresa();
		empresaDownloader.execute();
		
	}
    
    /**
     * Offers the full refresh at most once per calendar day. Today is formatted as day/month/year
     * without padding, adding one to Calendar.MONTH because it counts from 0; day 5 of month index
     * 2 gives "5/3/" followed by the year. When the stored FechaActualizarSistema differs, today
     * is saved first, actualizacionDiaria is set and dialog 12 is shown; because the date is saved
     * before the answer, a dialog closed without Aceptar is not offered again that day.
     */
    public void RealizarActualizacionDiaria(){
    	
    	
    	Calendar calendario = Calendar.getInstance();
    	
    	String fechaActual = String.valueOf(calendario.get(Calendar.DAY_OF_MONTH)) +  "/"+String.valueOf(calendario.get(Calendar.MONTH)+ 1) +  "/" + String.valueOf(calendario.get(Calendar.YEAR));
    	
    	//Obtengo la ultima fecha de actualización de base de datos
    	
    	SharedPreferences sharedPreferences = getSharedPreferences ("MY_SHARED_PREF" , Context.MODE_PRIVATE);
    	
    	String FechaActualizarSistema = sharedPreferences.getString("FechaActualizarSistema", "");  
    	
    	
    	if(!FechaActualizarSistema.equals(fechaActual)){
    		SharedPreferences.Editor editor = sharedPreferences.edit();
    		editor.putString("FechaActualizarSistema", fechaActual);
    		editor.commit();
    		
    		actualizacionDiaria = true;
    		showDialog(12);		
    	}
    	
    }
    
   //Notificaciones push
    
    GoogleCloudMessaging gcm;
    /**
     * Application context saved by registrarTokenNotificaciones and used by the background
     * registration.
     */
    Context context;
    /**
     * Current registration id: read from preferences, then replaced by the value gcm.register
     * returns.
     */
    String regid;
    
    /**
     * Sender id passed to gcm.register.
     */
    String SENDER_ID = "YOUR_GCM_SENDER_ID";
   
    public static final String EXTRA_MESSAGE = "message";
    /**
     * Preference keys for the stored registration id and for the versionCode it was saved with.
     */
    public static final String PROPERTY_REG_ID = "registration_id";
    private static final String PROPERTY_APP_VERSION = "appVersion";
    AtomicInteger msgId = new AtomicInteger();
    

    
    /**
     * Request code handed to the Play services error dialog.
     */
    private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    registerInBackground register;
    
    /**
     * Works only with Play services available: an empty stored id, meaning none saved or one saved
     * under another versionCode, starts registerInBackground; otherwise the saved id is kept. When
     * services are missing, checkPlayServices already showed a dialog or finished the activity.
     */
    public void registrarTokenNotificaciones(){
    	// Check device for Play Services APK. If check succeeds, proceed with
        //  GCM registration.
        context = getApplicationContext();
        
        if (checkPlayServices()) {
            gcm = GoogleCloudMessaging.getInstance(this);
            regid = getRegistrationId(context);

            if (regid.isEmpty()) {                
            	register = new registerInBackground();
            	register.execute("");               
            }else{
            	Log.e("Info", "PP:_ registration ID found"); 
            }
        } else {
            Log.i("Info", "No valid Google Play Services APK found.");
        }
    }

    /**
     * Check the device to make sure it has the Google Play Services APK. If
     * it doesn't, display a dialog that allows users to download the APK from
     * the Google Play Store or enable it in the device's system settings.
     */
    private boolean checkPlayServices() {
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (resultCode != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                GooglePlayServicesUtil.getErrorDialog(resultCode, this,
                        PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("Info", "This device is not supported.");
                // A device that cannot recover finishes this activity; false is still returned so
                // registration is skipped.
                finish();
            }
            return false;
        }
        return true;
    }
      
       

    /**
     * Gets the current registration ID for application on GCM service, if there is one.
     * <p>
     * If result is empty, the app needs to register.
     *
     * @return registration ID, or empty string if there is no existing
     *         registration ID.
     */
    private String getRegistrationId(Context context) {
        final SharedPreferences prefs = getGCMPreferences(context);
        String registrationId = prefs.getString(PROPERTY_REG_ID, "");
        if (registrationId.isEmpty()) {
            Log.i("Info", "Registration not found.");
            return "";
        }
        // Check if app was updated; if so, it must clear the registration ID
        // since the existing regID is not guaranteed to work with the new
        // app version.
        int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
        int currentVersion = getAppVersion(context);
        if (registeredVersion != currentVersion) {
            Log.i("Info", "App version changed.");
            return "";
        }
        return registrationId;
    }

    /**
     * @return Application's {@code SharedPreferences}.
     */
    private SharedPreferences getGCMPreferences(Context context) {
        // El ID de registro se guarda en las preferencias compartidas.
        return getSharedPreferences(splashActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
    }

    /**
     * @return Application's version code from the {@code PackageManager}.
     */
    private static int getAppVersion(Context context) {
        // The stored registration is tied to versionCode, not versionName.
        try {
            PackageInfo packageInfo = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    /**
     * Stores the registration ID and the app versionCode in the application's
     * {@code SharedPreferences}.
     *
     * @param context application's context.
     * @param regId registration ID
     */
    private void storeRegistrationId(Context context, String regId) {
        // Stores the id together with the current versionCode, the pair getRegistrationId compares
        // later.
        final SharedPreferences prefs = getGCMPreferences(context);
        int appVersion = getAppVersion(context);
        Log.i("Info", "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

  
    private Boolean sendRegistrationIdToBackend(String regId) {

    	// Sends the comercial id and registration id to the RegistrarTokenComercial web method;
    	// the reply of registrarToken is not inspected.
    	webService ws = new webService("RegistrarTokenComercial");    	
		ws.registrarToken(Integer.valueOf(ID_COMERCIAL), regId);
		
		
		//Se devuelve true en cualquier caso.
    	return true;
    }

/**
 * Asks the UsuarioActivo web method whether the comercial is still active. Only the answer "0"
 * counts as inactive, and the UI step then deletes the local folder and database and ends the
 * process with System.exit. Any exception publishes true, so a failed request leaves the device as
 * it is.
 */
private class ValidarUsuarioTask extends AsyncTask< Object, Boolean, Boolean> {
	

	protected void onProgressUpdate(Boolean... values) {			
		
		boolean resultado = values[0];
		
		if(resultado==false){
			
			//Reseteamos el sistema y salimos.
			ReiniciarSistema(true);
			System.exit(0);
		}		
		
	}
	
	@Override
	protected Boolean doInBackground(Object... values) {
		boolean result = false;

			try {

				webService ws = new webService("UsuarioActivo");			
				
				if(ws.UsuarioActivo(ID_COMERCIAL).equals("0")){
					
					result = false;
				}else{
					
					result = true;
				}
				
				publishProgress(result);

			} catch (Exception e) {				
				
				publishProgress(true);
			}
		
		return result;
	}

	

	@Override
	protected void onPreExecute() {
		

	}

	
	@Override
	protected void onPostExecute(Boolean result) {
		
	}

}  
 
// Clase privada que nos descarga el xml
	private class XmlDownloaderTaskEmpresa extends AsyncTask<Object, Boolean, Boolean> {
		

		/**
		 * First step of the import chain, started by onCreate, FileConfigDownloaderTask and
		 * ResetearBBDD. true relabels the shared spinner and starts the comercial step; false
		 * deletes the database and shows dialog 3. The later steps follow the same pattern, so one
		 * task of the chain runs at a time.
		 */
		protected void onProgressUpdate(Boolean... values) {			
			
			if (values[0]) {				
				dialog.setMessage("Importando datos comercial");
				comercialDownloader = new XmlDownloaderTaskComercial();
				comercialDownloader.execute();				
			}else{	
				
				ReiniciarSistema(false);
				showDialog(3);	
			}
			
			
		}
		
		@Override
		protected Boolean doInBackground(Object... parametros) {			
			// An XmlPullParserException or IOException ends the step with false; on success
			// cargarDatosEmpresa publishes true itself once the parser reaches the end of the
			// document.
			boolean result = true;		

			try {	
				
				webService ws = new webService("ObtenerDatosEmpresaMultiVersion");			
				String  cadenaXML = ws.obtenerDatosEmpresa(Integer.parseInt(ID_EMPRESA));
				
				// A new pull parser reads the reply string in memory.
				XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();  
				archivoRetorno.setInput( new StringReader ( cadenaXML ) );  
				cargarDatosEmpresa(archivoRetorno);  
				
			
			} catch (XmlPullParserException e) {
				e.printStackTrace();
				publishProgress(false);
				result = false;
			} catch (IOException e) {
				e.printStackTrace();			
				publishProgress(false);
				result = false;
				
			}
			
			return result;
		}
		
		
		private void cargarDatosEmpresa(XmlPullParser aplicacionXML)  throws XmlPullParserException, IOException{  
				
			// -1 matches neither START_TAG nor END_DOCUMENT, so the first pass only advances the
			// parser; the loop then visits every event up to END_DOCUMENT.
			int eventType = -1;  
			
			while (eventType != XmlPullParser.END_DOCUMENT) {  
			     if(eventType == XmlPullParser.START_TAG) {  
			             
			            String strName = aplicacionXML.getName();  
			              
			            // Each empresa element is inserted and becomes empresaGlobal, so with
			            // several elements all are stored and the last one is the global.
			            if (strName.equals("empresa")){  
			            	
			            	empresaGlobal = new cEmpresa();
			            	empresaGlobal.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
			            	empresaGlobal.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));
			            	empresaGlobal.setDireccion(aplicacionXML.getAttributeValue(null, "direccion"));
			            	empresaGlobal.setTelefono(aplicacionXML.getAttributeValue(null, "telefono"));
			            	empresaGlobal.setMail(aplicacionXML.getAttributeValue(null, "mail"));
			            	empresaGlobal.setContacto(aplicacionXML.getAttributeValue(null, "contacto"));
			            	// Boolean.parseBoolean gives true only for "true" in any letter case;
			            	// any other text or a missing attribute gives false.
			            	empresaGlobal.setInstaladores(Boolean.parseBoolean(aplicacionXML.getAttributeValue(null, "instaladores"))); 	
			       		
			            	DbManagerEmpresa dbEmpresa = new DbManagerEmpresa(homeActivity.this);
			            	dbEmpresa.Nuevo(empresaGlobal);
			            	
							
			            }				  
			            
			      }    
			      
			      eventType = aplicacionXML.next();  
			
			      
			}			   	
			
			publishProgress(true);
			
		}


		@Override
		protected void onPreExecute() {
			
		}

		
		@Override
		protected void onPostExecute(Boolean result) {
			
		
		}

	}  

	// Clase privada que nos descarga el xml
		private class XmlDownloaderTaskComercial extends AsyncTask<Object, Boolean, Boolean> {
			

			/**
			 * Second step: true relabels the spinner for cargos and starts that step; false
			 * deletes the database and shows dialog 3.
			 */
			protected void onProgressUpdate(Boolean... values) {			
				
				if (values[0]) {					
					dialog.setMessage("Importando datos Cargos");
					cargosDownloader = new XmlDownloaderTaskCargos();
					cargosDownloader.execute();
				}else{	
					
					ReiniciarSistema(false);
					showDialog(3);	
				}
				
				
			}
			
			@Override
			protected Boolean doInBackground(Object... parametros) {			
				boolean result = true;			

				try {	
					
					webService ws = new webService("ObtenerDatosComercial");			
					String  cadenaXML = ws.obtenerDatosComercial(Integer.parseInt(ID_COMERCIAL)); 
					
					
					XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();  
					archivoRetorno.setInput( new StringReader ( cadenaXML ) );  
					cargarDatosComercial(archivoRetorno);  
					
				
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					publishProgress(false);
					result = false;
				} catch (IOException e) {
					e.printStackTrace();			
					publishProgress(false);
					result = false;
					
				}
				
				return result;
			}
			
			
			private void cargarDatosComercial(XmlPullParser aplicacionXML)  throws XmlPullParserException, IOException{  
					
					int eventType = -1;  
				
					while (eventType != XmlPullParser.END_DOCUMENT) {  
					     if(eventType == XmlPullParser.START_TAG) {  
					             
					            String strName = aplicacionXML.getName();  
					            
					            if (strName.equals("comercial")){  
					            	
					            	comercialGlobal = new cComercial();
					            	// The id stored is the configured ID_COMERCIAL, not an
					            	// attribute of the reply; only nombre is read from the
					            	// element.
					            	comercialGlobal.setId(Integer.valueOf(ID_COMERCIAL));				            	
					            	comercialGlobal.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));
					            	
					            	DbManagerComercial dbComercial = new DbManagerComercial(homeActivity.this);
					            	dbComercial.Nuevo(comercialGlobal);	    		
					            		            			            	
					            }				            
					      }    
					      
					      eventType = aplicacionXML.next();  
					      
					}			   	
					
					publishProgress(true);
					
			}

			@Override
			protected void onPreExecute() {
				
			}
			
			@Override
			protected void onPostExecute(Boolean result) {
				
			
			}
			

		}  

		// Clase privada que nos descarga el xml
			private class XmlDownloaderTaskCargos extends AsyncTask<Object, Boolean, Boolean> {
								

				/**
				 * Third step; unlike the first two it checks dialog for null before relabelling,
				 * then starts the categorias step.
				 */
				protected void onProgressUpdate(Boolean... values) {			
					
					if (values[0]) {									
						
						if (dialog != null){
							dialog.setMessage("Importando datos Categorias");
						}						
						
						
						categoriasDownloader = new XmlDownloaderTaskCategorias();
						categoriasDownloader.execute();
					}else{
						ReiniciarSistema(false);
						showDialog(3);
					}

				}
				
				@Override
				protected Boolean doInBackground(Object... parametros) {			
					boolean result = true;			

					try {	
						
						webService ws = new webService("ObtenerCargosContactos");			
						String  cadenaXML = ws.obtenerCargosContactos(ID_EMPRESA);
						
						XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();  
						archivoRetorno.setInput( new StringReader ( cadenaXML ) );  
						cargarDatosCargos(archivoRetorno);  
						
						// Published after cargarDatosCargos returns, so true means the whole reply
						// was read and stored.
						publishProgress(true);

						
					
					} catch (XmlPullParserException e) {
						e.printStackTrace();
						publishProgress(false);
						result = false;
					} catch (IOException e) {
						e.printStackTrace();			
						publishProgress(false);
						result = false;
						
					}
					
					
					return result;
				}				
				
				
				private void cargarDatosCargos(XmlPullParser aplicacionXML)  throws XmlPullParserException, IOException{  
				
					
					// Each cargo is inserted as soon as it is parsed and also collected; the list
					// replaces listadoCargosGlobal only after the whole document is read, so a
					// parse error leaves the previous global list in place.
					List<cCargo> listadoCargosTmp = new ArrayList<cCargo>();  					
					
					int eventType = -1;  
					
					while (eventType != XmlPullParser.END_DOCUMENT) {  
					     if(eventType == XmlPullParser.START_TAG) {  
					             
					            String strName = aplicacionXML.getName();  
					              
					            if (strName.equals("cargo")){  
					            	
					            	cCargo cargoTmp = new cCargo();
					            	cargoTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
					            	// id_empresa comes from the configured ID_EMPRESA rather than
					            	// from the XML.
					            	cargoTmp.setId_empresa(Integer.parseInt(ID_EMPRESA));	
					            	cargoTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));			            			           
					       	
					            	DbManagerCargos dbCargos = new DbManagerCargos(homeActivity.this);
					            	dbCargos.Nuevo(cargoTmp);					            	
					            	
					            	listadoCargosTmp.add(cargoTmp);							            	
					            	
					            	
					            }						              
					            
					      }    
					      
					      eventType = aplicacionXML.next();  
					      
					}			  
					
					
					listadoCargosGlobal = listadoCargosTmp; 
				
					
			}


				@Override
				protected void onPreExecute() {
								
					
				}

				
				@Override
				protected void onPostExecute(Boolean result) {
					
					
				}
				

			} 

	// Clase privada que nos descarga el xml
		private class XmlDownloaderTaskCategorias extends AsyncTask<Object, Boolean, Boolean> {
					

			/**
			 * Fourth step; on success relabels the spinner and starts the subestados step.
			 */
			protected void onProgressUpdate(Boolean... values) {			
				
				if (values[0]) {
					
					dialog.setMessage("Importando datos Estados");
					subestadosDownloader = new XmlDownloaderTaskSubestados();
					subestadosDownloader.execute();
				}else{
					ReiniciarSistema(false);
					showDialog(3);
				}
				
				
			}
			
			@Override
			protected Boolean doInBackground(Object... parametros) {			
				boolean result = true;			

				try {

					webService ws = new webService("ObtenerCategoriasEmpresa");			
					// homeActivity.ID_EMPRESA is the same static field the other steps use
					// unqualified.
					String  cadenaXML = ws.obtenerCategoriasEmpresa(homeActivity.ID_EMPRESA);			
					XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();  
					archivoRetorno.setInput( new StringReader ( cadenaXML ) );  
					cargarDatosCategorias(archivoRetorno);  
					publishProgress(true);		
					
				} catch (XmlPullParserException e) {
					e.printStackTrace();
					publishProgress(false);
					result = false;
				} catch (IOException e) {
					e.printStackTrace();			
					publishProgress(false);
					result = false;
					
				}
				
				return result;
			}
			
			/**
			 * Depends on document order: a categoria start tag opens a new subcategory list, each
			 * following subcategoria tag is stored and appended to it, a cargar_categoria start
			 * tag attaches the list and adds the category, and a cargar_categorias start tag
			 * publishes the collected list to listadoCategoriasGlobal. Rows reach the database as
			 * each tag is read, independent of those marker tags.
			 */
			private void cargarDatosCategorias(XmlPullParser aplicacionXML)  throws XmlPullParserException, IOException{
				
				int eventType = -1;
				
				cCategoria categoriaTmp = null;
				
				List<cCategoria> listadoCategoriasTmp = new ArrayList<cCategoria>();
				List<cSubCategoria> listadoSubCategoriasTmp = null;
				
				
				while (eventType != XmlPullParser.END_DOCUMENT) {  
				      	 if(eventType == XmlPullParser.START_TAG) {						            
				         		String strName = aplicacionXML.getName();			              
				         		
				         		if (strName.equals("categoria")){
				         		
				         		categoriaTmp = new cCategoria();	
				         		categoriaTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
				         		categoriaTmp.setId_empresa(Integer.parseInt(ID_EMPRESA));	
					            categoriaTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));			            			           
					       	
				         		DbManagerCategorias dbcategorias = new DbManagerCategorias(homeActivity.this);
				         		dbcategorias.Nuevo(categoriaTmp);
				         		
				         		listadoSubCategoriasTmp = new ArrayList<cSubCategoria>();
				         		
						            
								 }
						         
						         if (strName.equals("subcategoria")){       
						             
						             
						             cSubCategoria subCategoriaTmp = new cSubCategoria();
						             subCategoriaTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
					            	 subCategoriaTmp.setId_empresa(Integer.parseInt(ID_EMPRESA));
					            	 // The parent id is read from idCategoria, so the stored row
					            	 // does not depend on which categoria tag came before; only
					            	 // the in-memory list does.
					            	 subCategoriaTmp.setId_categoria(Integer.parseInt(aplicacionXML.getAttributeValue(null, "idCategoria")));
					            	 subCategoriaTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));
					            	 
					            	 
					            	 DbManagerSubcategorias dbsubcategorias = new DbManagerSubcategorias(homeActivity.this);
					            	 dbsubcategorias.Nuevo(subCategoriaTmp);
					            	 
					            	 listadoSubCategoriasTmp.add(subCategoriaTmp);
						          }
						         
						         if (strName.equals("cargar_categoria")){					          
						          
						        	 categoriaTmp.setSubCategorias(listadoSubCategoriasTmp);
						        	 listadoCategoriasTmp.add(categoriaTmp);
						          }
						         
						         if (strName.equals("cargar_categorias")){
						        	 listadoCategoriasGlobal = listadoCategoriasTmp;
						         }
						         
						     }
					      
					      eventType = aplicacionXML.next();  
					      
					}
				
			}

			@Override
			protected void onPreExecute() {
											
				
			}

			
			@Override
			protected void onPostExecute(Boolean result) {
				
				
			}
			

		}  
		

			// Clase privada que nos descarga el xml
				private class XmlDownloaderTaskSubestados extends AsyncTask<Object, Boolean, Boolean> {
					

						/**
						 * Fifth step; on success relabels the spinner for clientes and starts that
						 * step.
						 */
						protected void onProgressUpdate(Boolean... values) {
							
							
							if (values[0]) {								
								
								
								dialog.setMessage("Importando datos Clientes");
								
								clientesDownloader = new XmlDownloaderTaskClientes();
								clientesDownloader.execute();							
								
							}else{	
								
								ReiniciarSistema(false);
								showDialog(3);	
							}
							
						}	
						
						@Override
						protected Boolean doInBackground(Object... parametros) {			
							boolean result = true;			

							try {	
								
								webService ws = new webService("ObtenerSubestados");			
								String  cadenaXML = ws.obtenerSubestados(ID_EMPRESA);
								XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();  
								archivoRetorno.setInput( new StringReader ( cadenaXML ) );  
								cargarDatosSubestados(archivoRetorno);  
								publishProgress(true);								

							
							} catch (XmlPullParserException e) {
								e.printStackTrace();
								publishProgress(false);
								result = false;
							} catch (IOException e) {
								e.printStackTrace();			
								publishProgress(false);
								result = false;
								
							}
							
							return result;
						}
						
						
						
						/**
						 * Stores each subestado element with its id, id_estado and nombre, and
						 * replaces listadoSubestadosGlobal with all of them once the document
						 * ends; a parse error leaves the previous list.
						 */
						private void cargarDatosSubestados(XmlPullParser aplicacionXML)  throws XmlPullParserException, IOException{  
							int eventType = -1;  		
							List<cSubestado> listadoSubEstadosTmp = new ArrayList<cSubestado>(); 					
							
							
							
							while (eventType != XmlPullParser.END_DOCUMENT) {  
							     if(eventType == XmlPullParser.START_TAG) {  
							             
							            String strName = aplicacionXML.getName();  
							              
							            if (strName.equals("subestado")){  
							            	
							            	cSubestado subEstadoTmp = new cSubestado();
							            	subEstadoTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
							            	subEstadoTmp.setId_estado(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id_estado")));	
							            	subEstadoTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));			     			            
							       	
							            	DbManagerVisitasSubestados dbsubestados = new DbManagerVisitasSubestados(homeActivity.this);
							            	dbsubestados.Nuevo(subEstadoTmp);
							            	
							            	listadoSubEstadosTmp.add(subEstadoTmp);
							            }				            
							           
							      }    
							      
							      eventType = aplicacionXML.next();  
							      
							}
							
							listadoSubestadosGlobal = listadoSubEstadosTmp;
							
					}



						@Override
						protected void onPreExecute() {
							
							
						}

						
						@Override
						protected void onPostExecute(Boolean result) {
							
						
						}
						

					}  
				
			// Clase privada que nos descarga el xml
					private class XmlDownloaderTaskClientes extends AsyncTask<Object, Boolean, Boolean> {
						
					
							/**
							 * Sixth step; on success relabels the spinner and starts the visitas
							 * step.
							 */
							protected void onProgressUpdate(Boolean... values) {
								
								
								if (values[0]) {									
									
									
									dialog.setMessage("Importando datos Visitas");
									
									visitasDownloader = new XmlDownloaderTaskVisitas();
									visitasDownloader.execute();							
									
								}else{	
									
									ReiniciarSistema(false);
									showDialog(3);	
								}
								
								
							}
							
							@Override
							protected Boolean doInBackground(Object... parametros) {			
								boolean result = true;			
			
								try {	
									
									webService ws = new webService("ObtenerClientesComercial");			
									// Clients are requested for both the configured empresa and
									// comercial.
									String  cadenaXML = ws.obtenerClientesComercial(ID_EMPRESA,ID_COMERCIAL);			
									XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();  
									archivoRetorno.setInput( new StringReader ( cadenaXML ) );  
									cargarDatosClientes(archivoRetorno);  
									publishProgress(true);								
										
									
								} catch (XmlPullParserException e) {
									e.printStackTrace();
									publishProgress(false);
									result = false;
								} catch (IOException e) {
									e.printStackTrace();			
									publishProgress(false);
									result = false;
									
								}
								
								return result;

							}
							
							
							/**
							 * Reads clients and contacts in document order: a cliente tag inserts
							 * the client and keeps the local id returned by Nuevo, each following
							 * contacto tag is stored with that id as its client, a
							 * cargar_contactos tag attaches the collected contacts, and a
							 * cargar_clientes tag adds the current client to the list that finally
							 * replaces listadoClientesGlobal.
							 */
							private void cargarDatosClientes(XmlPullParser aplicacionXML)  throws XmlPullParserException, IOException{
								
								int eventType = -1;  								
								cCliente clienteTmp = null;								
								int idCliente = 0;								
							 							
								List<cCliente> listadoClientesTmp = new ArrayList<cCliente>();
								List<cContacto> listadoContactosTmp = null;	
								
								while (eventType != XmlPullParser.END_DOCUMENT) {  
								     if(eventType == XmlPullParser.START_TAG) {  
								             
								            String strName = aplicacionXML.getName();  
								              
								            if (strName.equals("cliente")){  	
								            	
								            	clienteTmp = new cCliente();
								            	clienteTmp.setId_servidor(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
								            	clienteTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));
								            	clienteTmp.setDireccion(aplicacionXML.getAttributeValue(null, "direccion"));
								            	clienteTmp.setTelefono(aplicacionXML.getAttributeValue(null, "telefono"));		
								            	clienteTmp.setMail(aplicacionXML.getAttributeValue(null, "mail"));
								            	clienteTmp.setEstado(aplicacionXML.getAttributeValue(null, "estado"));
								            	clienteTmp.setSubestado(aplicacionXML.getAttributeValue(null, "subestado"));
								            	clienteTmp.setId_categoria(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id_categoria")));
								            	clienteTmp.setId_subcategoria(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id_subcategoria")));       		
								            	
								            	
								            	// Decimal commas become points before parsing, so
								            	// "40,5" is read as 40.5; an empty value leaves that
								            	// coordinate unset.
								            	String latitudTmp = aplicacionXML.getAttributeValue(null, "latitud").replace(",",".");
								            	String longitudTmp = aplicacionXML.getAttributeValue(null, "longitud").replace(",",".");	
								            	
								            	if(!latitudTmp.equals("")){								            	
								            		clienteTmp.setLatitud(Double.parseDouble(latitudTmp));
								            	}
								            	
								            	if(!longitudTmp.equals("")){						            	
								            		clienteTmp.setLongitud(Double.parseDouble(longitudTmp));							            	
								            	}
								            	
								            	//Guardar el cliente.
								            	DbManagerClientes dbclientes = new DbManagerClientes(homeActivity.this);							            		
								            	idCliente = dbclientes.Nuevo(clienteTmp);								            	
								            	
								            	listadoContactosTmp = new ArrayList<cContacto>();
								            }					 
								            if (strName.equals("contacto")){
								            	
								            	cContacto contactoTmp = new cContacto();
								            	contactoTmp.setId_servidor(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
								            	contactoTmp.setId_cliente(idCliente);								            	
												contactoTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));	
								            	contactoTmp.setTelefono(aplicacionXML.getAttributeValue(null, "telefono"));
								            	contactoTmp.setMail(aplicacionXML.getAttributeValue(null, "mail"));
								            	contactoTmp.setCargo(Integer.parseInt(aplicacionXML.getAttributeValue(null, "cargo")));							            	
						
								            	//Guardar contacto
								            	DbManagerContactos dbcontactos = new DbManagerContactos(homeActivity.this);
								            	dbcontactos.NuevoDes(contactoTmp);
								            	
								            	listadoContactosTmp.add(contactoTmp);
								            }						 
								            if (strName.equals("cargar_contactos")){
								            	clienteTmp.setContactos(listadoContactosTmp);								            	
								            	
								            }
								            if (strName.equals("cargar_clientes")){
								            	listadoClientesTmp.add(clienteTmp);
								            }
								           
								      }    
								      
								      eventType = aplicacionXML.next();  
								      
								}
								
								listadoClientesGlobal = listadoClientesTmp;	
							}


							@Override
							protected void onPreExecute() {
															
								
							}

							
							@Override
							protected void onPostExecute(Boolean result) {
								
																
							}
							

						}  

					
					// Clase privada que nos descarga el xml
						private class XmlDownloaderTaskVisitas extends AsyncTask<Object, Boolean, Boolean> {
											
							

							/**
							 * Last step. On success it toasts and, during a daily refresh,
							 * relaunches the app through its launch intent after 1000 ms;
							 * otherwise it builds the menu with Inicializar. On failure it deletes
							 * the database and shows dialog 3 like the other steps.
							 */
							protected void onProgressUpdate(Boolean... values) {
								
								
								if (values[0]) {									
									
									
									Toast.makeText(homeActivity.this, "Se han importado todos los datos al terminal" , Toast.LENGTH_LONG).show();	
									
									if(actualizacionDiaria){
										final Handler handler = new Handler();
										handler.postDelayed(new Runnable() {
										  @Override
										  public void run() {
											    Intent i = getBaseContext().getPackageManager()
											            .getLaunchIntentForPackage( getBaseContext().getPackageName() );
											        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
											        startActivity(i);
										  }
										}, 1000);
										
										
									}else{
										Inicializar();
									}										
									

									
								}else{	
									
									ReiniciarSistema(false);
									showDialog(3);	
								}
								
								
							}
							
							@Override
							protected Boolean doInBackground(Object... parametros) {			
								boolean result = true;			
			
								try {	
									
									webService ws = new webService("ObtenerVisitasComercial");			
									// Visits are requested for the comercial only; each visit's
									// cliente attribute is stored as given.
									String cadenaXML = ws.obtenerVisitasComercial(ID_COMERCIAL);			
									XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();  
									archivoRetorno.setInput( new StringReader ( cadenaXML ) );  
									cargarDatosVisitas(archivoRetorno);  								
										
									
								} catch (XmlPullParserException e) {
									e.printStackTrace();
									publishProgress(false);
									result = false;
								} catch (IOException e) {
									e.printStackTrace();			
									publishProgress(false);
									result = false;
									
								}
								
								return result;

							}
							
							
							private void cargarDatosVisitas(XmlPullParser aplicacionXML)  throws XmlPullParserException, IOException{
								
								int eventType = -1;  								
								cVisita visitaTmp = null;								
							 							
								List<cVisita> listadoVisitasTmp = new ArrayList<cVisita>();
								
								while (eventType != XmlPullParser.END_DOCUMENT) {  
								     if(eventType == XmlPullParser.START_TAG) {  
								             
								            String strName = aplicacionXML.getName();  							            
								             								              
								            if (strName.equals("visita")){  
								            
								            	visitaTmp = new cVisita();
								            	visitaTmp.setId_servidor(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
								            	visitaTmp.setCliente(Integer.parseInt(aplicacionXML.getAttributeValue(null, "cliente")));
								            	visitaTmp.setFecha(aplicacionXML.getAttributeValue(null, "fecha"));
								            	visitaTmp.setHora(aplicacionXML.getAttributeValue(null, "hora"));		
								            	visitaTmp.setEstado(aplicacionXML.getAttributeValue(null, "estado"));
								            	visitaTmp.setSubestado(aplicacionXML.getAttributeValue(null, "subestado"));
								            	visitaTmp.setComentarios(aplicacionXML.getAttributeValue(null, "comentarios"));	
								            	visitaTmp.setValor(aplicacionXML.getAttributeValue(null, "valor"));
								            	
								            	int reporteTelefono;
								            	
								            	// Any telefono value other than exactly "False"
								            	// counts as a phone report: "True" gives 1, and so
								            	// does "false" in lower case.
								            	if(aplicacionXML.getAttributeValue(null, "telefono").equals("False")){
								            		  reporteTelefono = 0;
								            	}else{
								            		  reporteTelefono = 1;
								            	}
								            	
								            	visitaTmp.setTelefono(reporteTelefono);
								            	DbManagerVisitas dbvisitas = new DbManagerVisitas(homeActivity.this);
								            	dbvisitas.Nuevo(visitaTmp);			
								            	
								            	listadoVisitasTmp.add(visitaTmp);
								            	
								            	
								            }					 
								           
								      }    
								      
								      eventType = aplicacionXML.next();  
								      
								}
								
								publishProgress(true);
								
							}


							@Override
							protected void onPreExecute() {
															
								
							}

							
							/**
							 * Runs after the final onProgressUpdate and closes the open spinners:
							 * dialog unconditionally, the two optional ones only when they exist
							 * and are showing.
							 */
							@Override
							protected void onPostExecute(Boolean result) {
								
								dialog.dismiss();						
								
								if(dialogActualizacion != null && dialogActualizacion.isShowing()){
									dialogActualizacion.dismiss();
								}
								
								if(dialogNoBase != null && dialogNoBase.isShowing()){
									dialogNoBase.dismiss();
								}
								
							}
							

						}  

				
						
						//Sincronizamos datos con el servidor
						
						private class TaskVisita extends AsyncTask<Object, Boolean, Boolean> {

							
							/**
							 * Sends each pending client, then its contacts and visits, replacing
							 * local ids with the server ids returned along the way, and finally
							 * resends every visit still pending. Any exception ends the run with
							 * false, and the success toast appears only when the final result is
							 * true.
							 */
							@Override

							protected void onPreExecute() {
								
								
							}
							
							
							@Override
							protected void onProgressUpdate(Boolean... values) {
								
								if (values[0]) {											
									
									Toast.makeText(homeActivity.this, "La sicronización se ha realizado con ÉXITO" , Toast.LENGTH_LONG).show();
									
								}
								
							}


							@Override
							protected Boolean doInBackground(Object... parametros) {
																
								
								boolean result = true;
										
										try {											
											
											String respuestaContacto = "";
											
											DbManagerClientes dbClientes = new DbManagerClientes(homeActivity.this);
											DbManagerVisitas dbVisitas;
											
											// Each client goes first because its reply, the server
											// id, replaces the local client id on the contacts and
											// visits sent after it.
											for(cCliente cliente:listadoClientesPendientes){
												
												//Enviamos el cliente al servidor, y guardamos el idserver del cliente. De esta manera cuando enviemos los contactos tenemos su id.
												webService wsCliente = new webService("EnviarCliente");			
												String respuestaCliente = wsCliente.enviarCliente(Integer.valueOf(ID_EMPRESA),Integer.valueOf(ID_COMERCIAL),cliente);
												
												if (respuestaCliente.equals("0")){
													
													Log.e("Info", "No se ha enviado el cliente");
													
													result = false;												
													
												}else{
													
													Log.w("Info", "Se ha enviado el cliente " + cliente.getContactos().size());
													
													dbClientes.ActualizarEstadoEnvio(cliente.getId(), "1");
													
													dbClientes.ActualizarIdServidor(cliente.getId(), Integer.valueOf(respuestaCliente));								
													
													//realizamos el envio de los contactos.								
													
													for(cContacto contacto:cliente.getContactos()){
														
														//cambiamos el id de cliente
														contacto.setId_cliente(Integer.valueOf(respuestaCliente));							
														
														webService wsContacto = new webService("EnviarContacto");			
														respuestaContacto = wsContacto.enviarContacto(Integer.valueOf(ID_EMPRESA),Integer.valueOf(ID_COMERCIAL),contacto);
														
														
														DbManagerContactos dbContactos = new DbManagerContactos(homeActivity.this);
														
														if (respuestaContacto.equals("0")){												
														
															Log.e("Info", "No se ha enviado el contacto");
															
															result = false;													
															
														}else{		
															
															Log.w("Info", "Se ha enviado el contacto");										
															
															dbContactos.ActualizarEstadoEnvio(contacto.getId(), "1");										
															
															dbContactos.ActualizarIdServidor(contacto.getId(), Integer.valueOf(respuestaContacto));	
															
															dbContactos.ActualizarIdCliente(contacto.getId(), Integer.valueOf(respuestaCliente));
															
														}													
														
													}											
													
													//realizamos el envio de las visitas asociadas a ese cliente.
													
													dbVisitas = new DbManagerVisitas(homeActivity.this);
													for(cVisita visita:cliente.getVisitas()){
														
														visita.setId_cliente(Integer.valueOf(respuestaCliente));
														// Visits take the server id of the last contact sent
														// for this client.
														visita.setId_contacto(Integer.valueOf(respuestaContacto));	
														
														
														webService ws = new webService("EnviarVisita");	
														String cadenaXML = ws.enviarVisita(Integer.valueOf(ID_EMPRESA), Integer.valueOf(ID_COMERCIAL), visita);						
												
														
														if (cadenaXML.equals("0")){
															
															Log.e("Info", "No se ha enviado la visita");
															
															result = false;	
															
														}else{
															
															Log.w("Info", "Se ha enviado la visita: '" + visita.getComentarios() + "' - '" + visita.getValor() + "'");
															
															result = true;	
															
															//cambiamos el estado de envio de la visita en la BBDD.
															dbVisitas.ActualizarEstadoEnvio(visita.getId(), "1");	
															
															dbVisitas.ActualizarIdServidor(visita.getId(), Integer.valueOf(cadenaXML));
															
															dbVisitas.ActualizarIdClienteServidor(visita.getId(), Integer.valueOf(respuestaCliente));
														
														}
														
													}	
													
												}										
												
											}
											
											
											//Recargamos la lista de visitas.
											
											 dbVisitas = new DbManagerVisitas(homeActivity.this);											 
											 // Reloaded after the per-client sends, so visits
											 // already marked sent above are not sent twice.
											 listadoVisitasPendientes = dbVisitas.ListarPendientesEnvio();
											
											for(cVisita visita:listadoVisitasPendientes){
												
												webService ws = new webService("EnviarVisita");	
												String cadenaXML = ws.enviarVisita(Integer.valueOf(ID_EMPRESA), Integer.valueOf(ID_COMERCIAL), visita);						
										
												if (cadenaXML.equals("0")){
													
													result = false;	
													
												}else{
													
													//cambiamos el estado de envio de la visita en la BBDD.
													dbVisitas.ActualizarEstadoEnvio(visita.getId(), "1");	
													
													dbVisitas.ActualizarIdServidor(visita.getId(), Integer.valueOf(cadenaXML));
													
												}
											} 
											
													
										} catch (Exception e) {		
											
											Log.e("Info", "Error: " + e.getMessage());
											
											result = false;
											
										}										
										
										
										publishProgress(result);
										return result;
							}   	
							
							
							@Override
							protected void onPostExecute(Boolean result) {
								
							}

						}  		
						
						//Sincronizar sin utilizar la clase cliente
						private class TaskVisitaDes extends AsyncTask<Object, Boolean, Boolean> {

							
							/**
							 * Synchronises from the client objects' own contacts and visits: a
							 * client with id_servidor 0 is created together with its first contact
							 * in one call, an existing one is updated, and then each pending visit
							 * that has a client is sent. Exceptions are swallowed, and the toast
							 * depends on the replies to the last client and the last visit sent.
							 */
							@Override
							protected void onPreExecute() {
								
							}
							
							@Override
							protected void onProgressUpdate(Boolean... values) {
								
								
								if (values[0]) {											
									
									Toast.makeText(homeActivity.this, "La sicronización se ha realizado con ÉXITO" , Toast.LENGTH_LONG).show();
									
								}else{								
									Toast.makeText(homeActivity.this, "No se ha realizado la sincronización. Lo intentaremos más tarde." , Toast.LENGTH_LONG).show();
								}
								
								
								
							}

														
							
							@Override
							protected Boolean doInBackground(Object... parametros) {
								
								// respuestaCliente and cadenaXML start as "0", so a part where
								// nothing was sent counts as failed in the check at the end.
								boolean result = false;
								String respuestaCliente = "0";
								String cadenaXML = "0";
									
								
								try {														
										
										
										DbManagerClientes dbClientes = new DbManagerClientes(homeActivity.this);
										DbManagerContactos dbContactos = new DbManagerContactos(homeActivity.this);
										DbManagerVisitas dbVisitas = new DbManagerVisitas(homeActivity.this);
										
										for(cCliente cliente:listadoClientesPendientes){	
											
											if(cliente.getId_servidor() == 0){											
												
												//Enviamos el cliente con su contacto al servidor y guardamos los ids que devuelve.
												webService wsCliente = new webService("EnviarClienteContacto");			
												respuestaCliente = wsCliente.enviarClienteContacto(Integer.valueOf(ID_EMPRESA),Integer.valueOf(ID_COMERCIAL),cliente);
												
												if (!respuestaCliente.equals("0")){	
													
													//Cortamos la cadena
													String[] idsServidor = respuestaCliente.split(",");
													
													
													//El id del cliente se almacena en la posición 0
													dbClientes.ActualizarEstadoEnvio(cliente.getId(), "1");											
													// A create reply reads "clientId,contactId"; for
													// "12,34", 12 becomes the client's server id and the
													// server client id of its visits, and 34 the server
													// id of the first contact and of the visits'
													// contact.
													dbClientes.ActualizarIdServidor(cliente.getId(), Integer.valueOf(idsServidor[0]));										
												
													
													//El id del contacto se almacena en la posición 1
													dbContactos.ActualizarEstadoEnvio(cliente.getContactos().get(0).getId(), "1");
													dbContactos.ActualizarIdServidor(cliente.getContactos().get(0).getId(), Integer.valueOf(idsServidor[1]));	
																							
													
													//Actualizamos los idCliente de las visitas con el id_servidor.
													for(cVisita visita:cliente.getVisitas()){		
														dbVisitas.ActualizarIdClienteServidor(visita.getId(), Integer.valueOf(idsServidor[0]));
														dbVisitas.ActualizarContactoServidor(visita.getId(), Integer.valueOf(idsServidor[1]));												
													}
															
												}																		
												
											}else{	
												
												
												//El cliente ya existe en el servidor; lo actualizamos.
												webService wsCliente = new webService("ActualizarClienteContacto");			
												// Existing clients are updated in place; their
												// visits get the known id_servidor, and only the
												// first contact is marked sent.
												respuestaCliente = wsCliente.actualizarClienteContacto(Integer.valueOf(ID_EMPRESA),Integer.valueOf(ID_COMERCIAL),cliente);	
												
												
												if (!respuestaCliente.equals("0")){	
													
													dbClientes.ActualizarEstadoEnvio(cliente.getId(), "1");
													
													dbContactos.ActualizarEstadoEnvio(cliente.getContactos().get(0).getId(), "1");
																														
													
													//Actualizamos los idCliente de las visitas con el id_servidor.
													for(cVisita visita:cliente.getVisitas()){		
														dbVisitas.ActualizarIdClienteServidor(visita.getId(), cliente.getId_servidor());
													}
															
												}		
												
											}
												
											
										}
										
										
										//Reenviamos las visitas pendientes que ya tienen cliente asociado.
										listadoVisitasPendientes = new ArrayList<cVisita>();											
										
										listadoVisitasPendientes = dbVisitas.ListarPendientesEnvio();
										
										for(cVisita visita:listadoVisitasPendientes){
									
											// Visits whose cliente is 0 are skipped and stay
											// pending for a later run.
											if(visita.getCliente()!=0){										
												
												
												webService ws = new webService("EnviarVisita");	
												cadenaXML = ws.enviarVisita(Integer.valueOf(ID_EMPRESA), Integer.valueOf(ID_COMERCIAL), visita);						
										
												if (!cadenaXML.equals("0")){
													
													//cambiamos el estado de envio de la visita en la BBDD.
													dbVisitas.ActualizarEstadoEnvio(visita.getId(), "1");	
													
													dbVisitas.ActualizarIdServidor(visita.getId(), Integer.valueOf(cadenaXML));
													
												}
											
											}
										} 										
												
									} catch (Exception e) {		
										
									}										
									
									// Success needs no pending clients or a non-zero reply for the
									// last one, and a non-zero reply for the last visit. For
									// example, one client created with no visit that has a client
									// leaves cadenaXML at "0", so the result is false.
									if ((listadoClientesPendientes.isEmpty() || !respuestaCliente.equals("0")) && !cadenaXML.equals("0")){
					
										result = true;
									}
									
									publishProgress(result);
									return result;
							}   	
							
							
							@Override
							protected void onPostExecute(Boolean result) { 
								
							}

						}  
						
					  	/**
					  	 * Sends queued position reports kept in the _colaEnvio preference, where
					  	 * entries are separated by "&" and each holds empresa id, user id,
					  	 * latitude, longitude, hour and date separated by commas. An entry whose
					  	 * reply is not "0" is cut from the stored string, which is written back at
					  	 * once, so entries already sent are not resent after an interruption.
					  	 */
					  	public class webServiceTask extends AsyncTask<Object, Boolean, Boolean> {

							
							@Override

							protected void onPreExecute() {
								
								
							}
							
							
							@Override
							protected void onProgressUpdate(Boolean... values) {
								
							}


							@Override
							protected Boolean doInBackground(Object... parametros) {
							
								//Enviamos todos los datos restantes.	
								SharedPreferences sharedPreferencesMain = getSharedPreferences ("MY_SHARED_PREF" , Context.MODE_PRIVATE);		  		  	
						    	String _colaEnvio = sharedPreferencesMain.getString("_colaEnvio", "");
									
								
								String[] colaEnvioTmp = _colaEnvio.split("&");
								
								String cadenaEnvio = "";
								
								// The split array is copied into a LinkedList so sent entries can
								// be removed through the iterator during the loop.
								LinkedList<String> colaEnvio = new LinkedList<String>(Arrays.asList(colaEnvioTmp));
								
									String valorAux = "";
									for (Iterator iter = colaEnvio.iterator(); iter.hasNext();) {
										
										boolean envioRealizado = false;
							
									try {			
										
										webService ws = new webService("ActualizarActividadComercialArchivo");
										
										cadenaEnvio = String.valueOf(iter.next());										
										
										String[] parametrosEnvio = cadenaEnvio.split(",");
										
										// Fields are positional: 0 empresa id, 1 user id, 2
										// latitude, 3 longitude, 4 hour, 5 date; the two ids must
										// parse as integers.
										int idEmpresa = Integer.parseInt(parametrosEnvio[0]);
										int idUsuario = Integer.parseInt(parametrosEnvio[1]); 
										String latitud = parametrosEnvio[2];
										String longitud = parametrosEnvio[3];
										String _hora = parametrosEnvio[4];
										String _fecha = parametrosEnvio[5];
										
										
										String cadenaXML = ws.enviarActividadComercialArchivo(idEmpresa,idUsuario,latitud,longitud,_hora,_fecha);
										
										if (!cadenaXML.equals("0")){											
											envioRealizado = true;
										}								
										
										XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();  
										archivoRetorno.setInput( new StringReader ( cadenaXML ) );
										Log.d("Info","Respuesta   kkkkk: " + cadenaXML);
										
									} catch (XmlPullParserException e) {									
										e.printStackTrace();
										envioRealizado = false;
										Log.e("Info", "Error: " + e.getMessage());
									}
									
												
									if (envioRealizado){
										
										Log.d("Info","Cola envio: " + _colaEnvio);										
									
										// The sent entry's text is removed from the whole stored
										// string and any "&&" left behind is removed; _colaEnvio
										// is updated too, so the next removal works on the
										// shortened string.
										valorAux = _colaEnvio.replace(cadenaEnvio, "");
										valorAux = valorAux.replace("&&", "");
										
										Log.w("Info","Cola envio: " + valorAux);	
										
										_colaEnvio = valorAux;
										
										//Actualizar cadena.
										
										SharedPreferences.Editor editor = getSharedPreferences ("MY_SHARED_PREF" , Context.MODE_PRIVATE).edit();
										editor.putString("_colaEnvio", valorAux);
										editor.commit();
										
										
										// Removing through the iterator keeps the loop valid while
										// the list shrinks.
										iter.remove();
										
									}
								
									}
								
								publishProgress(true);
								return true;
							}   	
							
							
							@Override
							protected void onPostExecute(Boolean result) {
								
							}

						}  		
						
					  	
					  	// Registro del dispositivo en GCM en segundo plano
					  	private class registerInBackground extends AsyncTask<Object, String, String> {

					  		/**
					  		 * Registers off the UI thread with SENDER_ID, creating gcm from the
					  		 * saved application context if needed, then sends the id to the server
					  		 * and stores it with the current versionCode. An IOException leaves
					  		 * the stored id unchanged, so the next Inicializar tries again; the
					  		 * returned message is ignored by onPostExecute.
					  		 */
					  		@Override
					  		protected String doInBackground(Object... parametros) {
					  			String msg;
					  			try {
					  				if (gcm == null) {
					  					gcm = GoogleCloudMessaging.getInstance(context);
					  				}
					  				regid = gcm.register(SENDER_ID);
					  				msg = "Device registered, registration ID=" + regid;
					  				
					  				Boolean registrado = sendRegistrationIdToBackend(regid);
					  				if (registrado) {
					  					storeRegistrationId(context, regid);
					  				}
					  			} catch (IOException ex) {
					  				msg = "Error :" + ex.getMessage();
					  			}
					  			return msg;
					  		}

					  		@Override
					  		protected void onPostExecute(String msg) {
					  			
					  		}
					  	}

}
