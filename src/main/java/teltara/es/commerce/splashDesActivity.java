/*
 * Runs the app's start-up: it either shows a login layer that turns two numeric codes into company
 * and salesperson IDs, or, when a local configuration is already present, checks the user and
 * prepares the local database. Setup is a chain of AsyncTasks. Each task's onProgressUpdate runs
 * on the UI thread and starts the next task only on success: configuration file, company,
 * salesperson, cargos, categories, subestados, clients, visits, then a version check that opens
 * homeDesActivity after a delay. A failed step deletes the local folder and database and clears
 * the login fields, while a Google Cloud Messaging token is registered for the salesperson and
 * cached in shared preferences against the app's versionCode. The tasks share the inherited ID
 * fields, the global lists and the txtProgreso label.
 */
package teltara.es.commerce;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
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
import teltara.es.commerce.utils.TextoParpadeante;
import teltara.es.commerce.webservice.webService;

/**
 * Extends baseActivity, which supplies the configuration paths, the ID_EMPRESA, ID_COMERCIAL and
 * ID_DELEGACION fields, the global lists and the helpers used here, such as
 * ComprobarArchivoConfigDes, guardarArchivoServidor and ComprobarVersionDisponible.
 */
public class splashDesActivity extends baseActivity {

	/**
	 * gcm and regid are set by registrarTokenNotificaciones and then read by the background
	 * registration task. That task creates gcm itself when it is still null.
	 */
	GoogleCloudMessaging gcm;
	String regid;
	/**
	 * Holds the application context. registrarTokenNotificaciones assigns it before it starts the
	 * background task that reads it.
	 */
	Context context;
	registerInBackground register;
	/**
	 * Request code passed to the Play Services error dialog in checkPlayServices.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Keys inside the GCM preferences file. The registration ID is stored under the first key, and
	 * the versionCode it was obtained with is stored under the second.
	 */
	public static final String PROPERTY_REG_ID = "registration_id";
	private static final String PROPERTY_APP_VERSION = "appVersion";
	AtomicInteger msgId = new AtomicInteger();
	/**
	 * Sender ID passed to gcm.register in the background registration task.
	 */
	String SENDER_ID = "YOUR_GCM_SENDER_ID";
	public static final String EXTRA_MESSAGE = "message";
	
	/**
	 * Status label. Each task's onPreExecute writes its own step name here, so the text always
	 * shows the step currently running.
	 */
	TextView txtProgreso;
	PackageInfo packageInfo;
	/**
	 * versionName of the installed package. It must be filled in before ComprobarVersionTask
	 * starts, because that task passes it to ComprobarVersionDisponible.
	 */
	String versionLocal = "";
	/**
	 * References to the tasks of the setup chain. Each one is assigned just before execute() in
	 * the callback of the step before it.
	 */
	ValidarUsuarioTask validarUsuarioTask;
	FileConfigDownloaderTask configAppDownloader;
	XmlDownloaderTaskEmpresa empresaDownloader;
	XmlDownloaderTaskComercial comercialDownloader;
	XmlDownloaderTaskCargos cargosDownloader;
	XmlDownloaderTaskCategorias categoriasDownloader;
	XmlDownloaderTaskClientes clientesDownloader;
	XmlDownloaderTaskVisitas visitasDownloader;
	XmlDownloaderTaskSubestados subestadosDownloader;
	ComprobarVersionTask comprobarVersion;
	FileImagenEmpresaDownloaderTask imagenEmpresaDownloader;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
		
		// Shows the cached company logo at once. BitmapFactory.decodeFile returns null when the
		// file is missing, so the view stays empty until ComprobarVersionTask or the logo download
		// sets an image.
		ImageView imgSplashEmpresa = (ImageView)findViewById(R.id.imgSplashEmpresa);
		File imgFile  = new File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
		Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
		imgSplashEmpresa.setImageBitmap(bitmap);
		
		txtProgreso = (TextView)findViewById(R.id.txtProgreso);
		new TextoParpadeante(getBaseContext(), txtProgreso);
		
		// A configuration file already exists locally, so the branch uses the ID and schedule
		// fields as they stand and skips the login layer.
		if (ComprobarArchivoConfigDes()){

			InicializarGeolocalizacion();
			
			// Assigns the static preferences field so that AlarmService reads the same
			// "MY_SHARED_PREF" file. commit() writes synchronously, so the values are saved before
			// the tasks below start.
			AlarmService.sharedPreferences = getSharedPreferences("MY_SHARED_PREF",MODE_PRIVATE);
			SharedPreferences.Editor editalarma = AlarmService.sharedPreferences.edit();
			editalarma.putString("_id_empresa", ID_EMPRESA);
			editalarma.putString("_id_comercial", ID_COMERCIAL);
			editalarma.putString("_id_delegacion", ID_DELEGACION);
			editalarma.putString("_HoraInicio", HoraInicio);
			editalarma.putString("_HoraFin", HoraFin);
			editalarma.putString("_DiasSemana", DiasSemana);
			editalarma.commit();
			
			// The user check runs alongside the database work below. If the server reports the
			// salesperson as inactive, that task deletes everything and ends the process, whatever
			// step the rest has reached.
			validarUsuarioTask = new ValidarUsuarioTask();
			validarUsuarioTask.execute(); 
			
			//Creando/registrando el token de notificaciones para el comercial
			registrarTokenNotificaciones();
			
			// No database file yet: the database is opened for writing so that it exists before
			// the download chain starts at the company step and inserts rows into it.
			if (databaseExist() == false) {
				DbHelper dbase = new DbHelper(this);
				dbase.getWritableDatabase();
				empresaDownloader = new XmlDownloaderTaskEmpresa(); 
				empresaDownloader.execute();
					
			} else {
				
				DbManagerEmpresa dbEmpresa = new DbManagerEmpresa(this);
				cEmpresa empresa;
				// The database already holds the company row saved by an earlier download.
				// Integer.valueOf throws NumberFormatException if ID_EMPRESA is not numeric.
				empresa = dbEmpresa.Obtener(Integer.valueOf(ID_EMPRESA));
				INSTALADORES = empresa.isInstaladores();
								
				try {
					
					// Reads versionName for the version check. If the package lookup fails, no
					// version check runs and the splash screen never moves on to the home screen.
					packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
					versionLocal = packageInfo.versionName;
					comprobarVersion = new ComprobarVersionTask();
					comprobarVersion.execute();
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
			}
		} else {
			
			// No configuration: the local folder and the database are both deleted, so a login
			// always starts from empty storage.
			ResetearSistemaCompleto(true);
			
			RelativeLayout capaLogin = (RelativeLayout)findViewById(R.id.capaLogin);
			capaLogin.setVisibility(View.VISIBLE);
			
			ResetearCampos();
			
			Button btnValidarUsuario = (Button)findViewById(R.id.btnValidarUsuario);
			btnValidarUsuario.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					TextView txtEmpresa = (TextView)findViewById(R.id.txtEmpresa);
					TextView txtComercial = (TextView)findViewById(R.id.txtComercial);
					// Passes the raw field text. All format checks happen in ValidarUsuario.
					ValidarUsuario(txtEmpresa.getText().toString(), txtComercial.getText().toString());
				}
			});
		}
	}

	/**
	 * Starts a background registration only when Play Services is usable and no valid ID is
	 * cached. A cached ID counts as valid only if it was saved under the current versionCode.
	 */
	public void registrarTokenNotificaciones(){
		
		context = getApplicationContext();

		if (checkPlayServices()) {
			gcm = GoogleCloudMessaging.getInstance(this);
			regid = getRegistrationId(context);

			// getRegistrationId returns "" both when nothing is stored and when the app version
			// changed, so either case leads to a new registration.
			if (regid.isEmpty()) {
				register = new registerInBackground();
				register.execute("");
			} else {
				Log.e("Info","PP:_ token ya registrado");
			}
		} else {
			Log.i("Info","No valid Google Play Services APK found.");
		}
	}
	
	/**
	 * Check the device to make sure it has the Google Play Services APK. If
	 * it doesn't, display a dialog that allows users to download the APK from
	 * the Google Play Store or enable it in the device's system settings.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil
				.isGooglePlayServicesAvailable(this);
		// Both failure branches return false, so no registration is attempted. A recoverable error
		// shows the Play Services dialog, while an unsupported device also closes this activity.
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("Info","This device is not supported.");
				finish();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Calls gcm.register off the UI thread because it blocks on the network. The "" argument
	 * passed to execute() is not read.
	 */
	private class registerInBackground extends
			AsyncTask<Object,String,String> {

		@Override
		protected String doInBackground(Object... parametros) {
			String msg = "";
			try {
				if (gcm == null) {
					gcm = GoogleCloudMessaging.getInstance(context);
				}
				// On success the new ID replaces regid. An IOException skips both the backend call
				// and the local save, so the next start tries again.
				regid = gcm.register(SENDER_ID);
				msg = "Device registered, registration ID=" + regid;

				// sendRegistrationIdToBackend returns true whenever it returns at all, so every
				// successful register() is followed by storing the ID locally.
				Boolean registrado = sendRegistrationIdToBackend(regid);

				if (registrado) {
					// Persist the regID - no need to register again.
					storeRegistrationId(context, regid);
				}
			} catch (IOException ex) {
				msg = "Error :" + ex.getMessage();
			}
			return msg;
		}

		/**
		 * Discards the message built in doInBackground, whether it reports success or an error.
		 */
		@Override
		protected void onPostExecute(String msg) {
		}


	}
	
	/**
	 * Returns "" when no ID is stored or when the stored ID belongs to another versionCode. Either
	 * case makes registrarTokenNotificaciones register again.
	 */
	private String getRegistrationId(Context context) {
		final SharedPreferences prefs = getGCMPreferences(context);
		String registrationId = prefs.getString(PROPERTY_REG_ID, "");
		if (registrationId.isEmpty()) {
			Log.i("Info","Registration not found.");
			return "";
		}
		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
		// An ID saved without a version reads back as Integer.MIN_VALUE, which never equals a real
		// versionCode, so that ID is treated as missing.
		int currentVersion = getAppVersion(context);
		if (registeredVersion != currentVersion) {
			Log.i("Info","App version changed.");
			return "";
		}
		return registrationId;
	}

	/**
	 * The file is named after splashActivity's simple name rather than this class, so any code
	 * that uses that name reads the same cached registration.
	 */
	private SharedPreferences getGCMPreferences(Context context) {
		return getSharedPreferences(splashActivity.class.getSimpleName(),
				Context.MODE_PRIVATE);
	}

	/**
	 * Returns the integer versionCode, not versionName. A failed lookup of the app's own package
	 * is rethrown as a RuntimeException.
	 */
	private static int getAppVersion(Context context) {
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			return packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			// should never happen
			throw new RuntimeException("Could not get package name: " + e);
		}
	}

	/**
	 * Saves the ID together with the current versionCode, which is exactly what getRegistrationId
	 * compares on the next start.
	 */
	private void storeRegistrationId(Context context, String regId) {
		final SharedPreferences prefs = getGCMPreferences(context);
		int appVersion = getAppVersion(context);
		Log.i("Info","Saving regId on app version " + appVersion);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(PROPERTY_REG_ID, regId);
		editor.putInt(PROPERTY_APP_VERSION, appVersion);
		editor.commit();
	}
	
	/**
	 * Sends the token with ID_COMERCIAL parsed as an Integer, which must therefore be numeric. The
	 * result of registrarToken is not checked.
	 */
	private Boolean sendRegistrationIdToBackend(String regId) {
		webService registrarToken = new webService("RegistrarTokenComercial");
		registrarToken.registrarToken(Integer.valueOf(ID_COMERCIAL), regId);
		return true;
	}
	
	/**
	 * Always deletes the database. With true it also deletes the local configuration folder;
	 * callers pass false when they must keep a configuration file they have just downloaded.
	 */
	private void ResetearSistemaCompleto(boolean eliminarCarpeta){
		if (eliminarCarpeta == true) {
			EliminarCarpetaLocal();	
		
		}
		
		deleteDatabase(DbHelper.DB_NAME);
	}
	
	/**
	 * Leaves out super.onBackPressed(), so the back key does nothing on this screen and cannot
	 * interrupt the setup chain.
	 */
	@Override
	public void onBackPressed() {
		
	}
	
	/**
	 * Asks the server whether the salesperson is still active and reacts on the UI thread through
	 * onProgressUpdate. The return value only reaches onPostExecute, which ignores it.
	 */
	private class ValidarUsuarioTask extends AsyncTask<Object, Boolean, Boolean>{

	
		@Override
		protected void onProgressUpdate(Boolean... values) {
			boolean resultado = values[0].booleanValue();
			
			// An inactive user has the local folder and database deleted, and then the whole
			// process ends at once.
			if (resultado == false) {
				ResetearSistemaCompleto(true);
				System.exit(0);
			}

		}

		@Override
		protected Boolean doInBackground(Object... values) {
			
			boolean result = false;
			
			 try{
				 
				 webService usuarioActivo = new webService("UsuarioActivo");
				 // Only the exact reply "0" marks the user as inactive; any other reply counts as
				 // active.
				 String usuActivo = usuarioActivo.UsuarioActivo(ID_COMERCIAL);
				 if (usuActivo.equals("0")){
					 result = false;
				 } else {
					 result = true;
				 }
				 
				 publishProgress(result);
			 }
			 catch(Exception e)	{
				 // Any exception, for example a network failure, is published as true, so a device
				 // without a connection still continues its start-up.
				 publishProgress(true);
			 }
			return result;
		}
			
		@Override  
		 protected void onPreExecute() {   
		    txtProgreso.setText("Validando...");
		}
		
		@Override
		protected void onPostExecute(Boolean result){
			// Runs after the check, even after the onProgressUpdate call that ends the process for
			// an inactive user, so it is reached only in the active case.
			txtProgreso.setText("Inicializando...");
		}
		 
	}
	
	/**
	 * Turns the two login codes into IDs and a configuration file name, then starts
	 * FileConfigDownloaderTask. Any failed check shows the same toast and leaves the login layer
	 * visible.
	 */
	private void ValidarUsuario(String txtEmpresa, String txtComercial){

		if (!txtEmpresa.equals("") && !txtComercial.equals("")) {
			// The length check runs on the untrimmed text. More than 8 characters means at least
			// one character remains once the first four and last four are removed.
			if ((txtComercial.length() > 8) && (txtEmpresa.length() > 8)) {
				if ((isNumeric(txtEmpresa)) && (isNumeric(txtComercial))) {
					String _codEmpresa = txtEmpresa.toString().trim();
					String _codComercial = txtComercial.toString().trim();
					
					// Keeps the digits between the first four and the last four. Example:
					// "123400427890" gives "00427890" after the first cut, "0042" after the
					// second, and 42 once parsed, so IDEmpresa is "42".
					String empresaPaso1 = _codEmpresa.substring(4);
					String IDEmpresa =  String.valueOf(Integer.valueOf(empresaPaso1.substring(0, empresaPaso1.length()-4)));
					
					String comercialPaso1 = _codComercial.substring(4);
					// Unlike the company ID, the salesperson part is not parsed, so leading zeros
					// stay. The same example digits give "0042".
					String IDComercial = comercialPaso1.substring(0, comercialPaso1.length()-4);
					
					// With the example codes above this gives "app420042con", which is the name
					// the server file is looked up by.
					String nombreArchivo = "app" + IDEmpresa + IDComercial + "con";
					
					//Ocultando la capa login 
					RelativeLayout capaLogin = (RelativeLayout)findViewById(R.id.capaLogin);
					// The login layer is hidden before the download starts and becomes usable
					// again through ResetearCampos if any step fails.
					capaLogin.setVisibility(View.GONE);
									
					configAppDownloader = new FileConfigDownloaderTask();
					configAppDownloader.execute(IDEmpresa, IDComercial, nombreArchivo);
								
				} else {
					Toast.makeText(this, "Introduzca unos datos correctos", Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, "Introduzca unos datos correctos", Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(this, "Introduzca unos datos correctos", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Clears both login fields and puts the status label back to its idle text. Every failure path
	 * calls this after deleting local data.
	 */
	private void ResetearCampos(){
		TextView txtEmpresa = (TextView)findViewById(R.id.txtEmpresa);
		TextView txtComercial = (TextView)findViewById(R.id.txtComercial);
		txtEmpresa.setText("");
		txtComercial.setText("");
		txtProgreso.setText("Inicializando...");
	}
	
	/**
	 * Checks only whether the database file exists, not what it contains.
	 */
	private boolean databaseExist(){
		File f = getDatabasePath(DbHelper.DB_NAME);
		return f.exists();
	}
	
	/**
	 * Setting the package restricts the action "teltara.es.commerce.ReportePosicion" to a service
	 * inside this app.
	 */
	private void InicializarGeolocalizacion(){
		Intent serviceIntent = new Intent();
		serviceIntent.setAction("teltara.es.commerce.ReportePosicion");
		serviceIntent.setPackage(getPackageName());
		startService(serviceIntent);
	}
	
	/**
	 * Expects three parameters in this order: company ID, salesperson ID and file name. It
	 * publishes "1" when the file was saved, and "2" when the file is missing on the server, could
	 * not be saved, or an IOException occurred.
	 */
	private class FileConfigDownloaderTask extends AsyncTask<Object, String, String>{
		 	
		@Override
		protected String doInBackground(Object... values) {
			String retorno = "0";
			
			try {
				if (ExisteArchivoServidor(values[0].toString(), values[1].toString(), values[2].toString())) {
					
					// Server path is the base path, then company ID, then salesperson ID, then the
					// file name plus ".txt". Example: base + "42/0042/app420042con.txt".
					String rutaArchivo = rutaArchivoConfiguracionServidor  + values[0].toString() + "/" + values[1].toString()+ "/" + values[2].toString() + ".txt";
					String nombreArchivo = values[2].toString();
					
					if (guardarArchivoServidor(rutaArchivo, nombreArchivo)) {
						retorno = "1";	
					} else {
						retorno = "2";
					}
					
				} else {
					retorno = "2";
				}
			} catch (IOException e) {
				e.printStackTrace();
				retorno = "2";
			}
			
			// The result is published from the background thread, so all UI work and the start of
			// the chain happen in onProgressUpdate. onPostExecute is left empty.
			publishProgress(retorno);
			return retorno;
		}
		
		@Override  
	    protected void onProgressUpdate(String... values) {
			String resultado = values[0];
			
			if (resultado.equals("1")) {
			
				// Reads the file that was just saved. Only if it is accepted does the app start
				// the location service and the download chain.
				if (ComprobarArchivoConfigDes()) {
					InicializarGeolocalizacion();
					
					SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF",MODE_PRIVATE);
					String actualizacion = "";
					actualizacion = sharedPreferences.getString("Actualizacion","");
	 				// Whatever "Actualizacion" held before is replaced by FechaArchivo, which the
	 				// configuration read has just set.
	 				actualizacion = FechaArchivo;
	 				SharedPreferences.Editor editor = sharedPreferences.edit();
	 				editor.putString("Actualizacion", actualizacion);
	 				editor.commit();

					// false keeps the configuration file that was just saved but drops any old
					// database before a fresh one is created for the download chain.
					ResetearSistemaCompleto(false);
					DbHelper dbase = new DbHelper(splashDesActivity.this);
					dbase.getWritableDatabase();
								
					empresaDownloader =  new XmlDownloaderTaskEmpresa(); 
					empresaDownloader.execute();
					
				} else {
					// The file downloaded but was not accepted, so the user goes back to an empty
					// login.
					Toast.makeText(splashDesActivity.this, "No se ha gereado el archivo correcto", Toast.LENGTH_LONG).show();
					ResetearSistemaCompleto(true);
					ResetearCampos();
				}
				
			} else if (resultado.equals("2")) {
				Toast.makeText(splashDesActivity.this, "No se ha podido validar correctamente", Toast.LENGTH_LONG).show();
				ResetearSistemaCompleto(true);
				ResetearCampos();
			}
	     }
		
	    @Override  
	    protected void onPreExecute() {   
	    	txtProgreso.setText("Almacenando archivos...");
	    }  
	 
	    @Override  
	    protected void onPostExecute(String result) {  

	    }  
	}
	
	/**
	 * First data step: fetches the company as XML, stores it and sets empresaGlobal. Success is
	 * published from inside cargarDatosEmpresa, and an XML or IO error publishes false.
	 */
	private class XmlDownloaderTaskEmpresa extends AsyncTask<Object, Boolean , Boolean> {
					
		@Override
		protected Boolean doInBackground(Object... parametros) {
			boolean result = false;
			
			try{
				webService obtenerDatosEmpresa = new webService("ObtenerDatosEmpresaMultiVersion");
				String cadenaXML = obtenerDatosEmpresa.obtenerDatosEmpresa(Integer.parseInt(ID_EMPRESA));
				// The web service returns the whole document as one string, which the pull parser
				// reads through a StringReader.
				XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();
			    archivoRetorno.setInput(new StringReader(cadenaXML));
				
				cargarDatosEmpresa(archivoRetorno);
				result = true;
			
			} catch (XmlPullParserException e)	{
				
				e.printStackTrace();
				// Publishing false makes onProgressUpdate delete all local data and clear the
				// login fields.
				publishProgress(false);
				
			} catch (IOException e) {
				
				e.printStackTrace();
				publishProgress(false);
			}
		  return result;
				
		}
		
		private void cargarDatosEmpresa(XmlPullParser aplicacionXML)
		  throws XmlPullParserException,IOException	{
	    		
   			// The loop starts at -1, so its first pass only moves the parser forward. From then on
   			// it checks each event until END_DOCUMENT.
   			for (int evento = -1; evento != XmlPullParser.END_DOCUMENT; evento = aplicacionXML.next()){
	    			String strNode;
	    			if (evento == XmlPullParser.START_TAG)
	    			{
	    				strNode = aplicacionXML.getName();

	    				// Each "empresa" element replaces empresaGlobal and inserts a row, so
	    				// after several elements the global holds the last one.
	    				if (strNode.equals("empresa")){
		    				empresaGlobal = new cEmpresa();
		    				
		    				empresaGlobal.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id")));
		    				empresaGlobal.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));
		    				empresaGlobal.setDireccion(aplicacionXML.getAttributeValue(null, "direccion"));
		    				empresaGlobal.setTelefono(aplicacionXML.getAttributeValue(null, "telefono"));
		    				empresaGlobal.setMail(aplicacionXML.getAttributeValue(null, "mail"));
		    				empresaGlobal.setContacto(aplicacionXML.getAttributeValue(null, "contacto"));
		    				// Boolean.parseBoolean gives true only for "true" in any letter case.
		    				// A missing attribute or any other text gives false.
		    				empresaGlobal.setInstaladores(Boolean.parseBoolean(aplicacionXML.getAttributeValue(null, "instaladores")));

		    				//Guardar en bbdd
	    	    			DbManagerEmpresa dbEmpresa = new DbManagerEmpresa(splashDesActivity.this);
	    	    			dbEmpresa.Nuevo(empresaGlobal);
	    	    			
		    			}
	    			}
	    		}
			
			// Reached only when the parse finishes without an exception. This is the success
			// signal that lets the chain go on.
			publishProgress(true);
		}

		@Override  
	    protected void onProgressUpdate(Boolean... values) {
			boolean resultado = values[0].booleanValue();
			// Success starts the salesperson download. This order is what keeps the chain strictly
			// sequential.
			if (resultado == true) {
				//Obtenemos datos del comercial
				comercialDownloader = new XmlDownloaderTaskComercial();
				comercialDownloader.execute();
				
			} else {
				ResetearSistemaCompleto(true);
				ResetearCampos();
				Toast.makeText(splashDesActivity.this, "No se han podido descargar los datos. Inténtelo de nuevo. ", Toast.LENGTH_LONG).show();
			}
	     }
	    
		@Override  
		 protected void onPreExecute() {   
			Log.d("Info", "PASAMOS POR AKI!!!!");
			txtProgreso.setText("Guardando datos de Empresa...");
		} 
		
		@Override  
	    protected void onPostExecute(Boolean result) {  

	    }  
	}
	
	/**
	 * Second data step: stores the salesperson record and sets comercialGlobal. Like the company
	 * step, it signals success from inside the parser.
	 */
	private class XmlDownloaderTaskComercial extends AsyncTask<Object, Boolean , Boolean> {
				
		@Override
		protected Boolean doInBackground(Object... parametros) {
			boolean result;
			
			try{
				webService obtenerDatosComercial = new webService("ObtenerDatosComercial");
				String cadenaXML = obtenerDatosComercial.obtenerDatosComercial(Integer.parseInt(ID_COMERCIAL));
				
				XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();
			    archivoRetorno.setInput(new StringReader(cadenaXML));
			    
			    cargarDatosComercial(archivoRetorno);
			    result = true;
			    
			} catch (XmlPullParserException e)	{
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
		
		private void cargarDatosComercial(XmlPullParser aplicacionXML)
		  throws XmlPullParserException, IOException	{
	    		
   			for (int evento = -1; evento != XmlPullParser.END_DOCUMENT; evento = aplicacionXML.next()){
	    			String strNode;
	    			
	    			if (evento == XmlPullParser.START_TAG){
	    				strNode = aplicacionXML.getName();
	    				
	    				if (strNode.equals("comercial")){
		    				comercialGlobal = new cComercial();
		    				
	    	    			// The ID comes from ID_COMERCIAL, not from the XML. Only the name is
	    	    			// read from the element.
	    	    			comercialGlobal.setId(Integer.valueOf(ID_COMERCIAL));
		    				comercialGlobal.setNombre(aplicacionXML.getAttributeValue(null,"nombre"));
	    				
		    				//Guardar en bbdd
	    	    			DbManagerComercial  dbComercial = new DbManagerComercial(splashDesActivity.this);
	    	    			dbComercial.Nuevo(comercialGlobal);
		    			}
	    			}
	    		}
			
			publishProgress(true);
		}
		
		@Override  
	    protected void onProgressUpdate(Boolean... values) {
			boolean resultado = values[0].booleanValue();
			// Success moves on to the contact positions (cargos).
			if (resultado == true) {
				//Obtenemos los cargos de los contactos
				cargosDownloader = new XmlDownloaderTaskCargos();
				cargosDownloader.execute();
				
			} else {
				ResetearSistemaCompleto(true);
				ResetearCampos();
				Toast.makeText(splashDesActivity.this, "No se han podido descargar los datos. Inténtelo de nuevo. ", Toast.LENGTH_LONG).show();
			}
	     }
	    
		@Override  
		 protected void onPreExecute() {   
			txtProgreso.setText("Guardando datos de Comercial...");
		} 
		
		@Override  
	    protected void onPostExecute(Boolean result) {  
			
	    }  
	}
	
	/**
	 * Third data step: stores every "cargo" element, tagging each with ID_EMPRESA, and publishes
	 * true after the parse.
	 */
	private class XmlDownloaderTaskCargos extends AsyncTask<Object, Boolean , Boolean> {
		@Override
		protected Boolean doInBackground(Object... parametros) {
			boolean result;

			try{
				webService obtenerDatosCargos = new webService("ObtenerCargosContactos");
				String cadenaXML = obtenerDatosCargos.obtenerCargosContactos(ID_EMPRESA);
				XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();
				archivoRetorno.setInput(new StringReader(cadenaXML));
				cargarDatosCargos(archivoRetorno);
				publishProgress(true);
				result = true;
				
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
	    
	   private void cargarDatosCargos(XmlPullParser aplicacionXML)
	  		  throws XmlPullParserException, IOException	{
		 cCargo cargoTmp;
		 List<cCargo> listadoCargosTmp = new ArrayList<cCargo>();
	    // Each "cargo" start tag becomes one database row and one list entry. Other tags are
	    // skipped.
	    for (int evento = -1; evento != XmlPullParser.END_DOCUMENT; evento = aplicacionXML.next()) {
	    		String strNode;

	  			if (evento == XmlPullParser.START_TAG) {
	  				
	  				strNode = aplicacionXML.getName();
	  				
	    			if (strNode.equals("cargo")) {
	    				cargoTmp = new cCargo();
	    				
	    				cargoTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
	    				cargoTmp.setId_empresa(Integer.parseInt(ID_EMPRESA));
		    			cargoTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));
		    			
	    			    //Guardar en bbdd
		    			DbManagerCargos dbCargos = new DbManagerCargos(splashDesActivity.this);
		    			dbCargos.Nuevo(cargoTmp);
		    			
	    				listadoCargosTmp.add(cargoTmp);
	    			}
	    		}
	  			
	    	}
	    
	   	// The global list is replaced only after the whole parse, so an exception halfway leaves
	   	// the previous global untouched.
	   	listadoCargosGlobal = listadoCargosTmp;	
	   } 
	    
	   @Override  
	   protected void onProgressUpdate(Boolean... values) {
		   boolean resultado = values[0].booleanValue();
		   // Success moves on to categories.
		   if (resultado == true) {
			   
			 categoriasDownloader = new XmlDownloaderTaskCategorias();
			 categoriasDownloader.execute();
				
		   } else {
			   
				ResetearSistemaCompleto(true);
				ResetearCampos();
				Toast.makeText(splashDesActivity.this, "No se han podido descargar los datos. Inténtelo de nuevo. ", Toast.LENGTH_LONG).show();
			}
	   }
	   
	   @Override  
	   protected void onPreExecute() {   
		   txtProgreso.setText("Guardando datos de Cargos...");
	   }  
	 
	   @Override  
	   protected void onPostExecute(Boolean result) {  
		   	
	   }  
	}
	   
	/**
	 * Fourth data step: stores categories and their subcategories and builds
	 * listadoCategoriasGlobal from marker elements in the XML.
	 */
	private class XmlDownloaderTaskCategorias extends AsyncTask<Object, Boolean , Boolean> {
		@Override
		protected Boolean doInBackground(Object... parametros) {
			boolean result;

			try{
				webService obtenerCategoriasEmpresa = new webService("ObtenerCategoriasEmpresa");
				String cadenaXML = obtenerCategoriasEmpresa.obtenerCategoriasEmpresa(ID_EMPRESA);
				XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();
				archivoRetorno.setInput(new StringReader(cadenaXML));
			    cargarDatosCategorias(archivoRetorno);
			    publishProgress(true);
			    result = true;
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
	    
	   private void cargarDatosCategorias(XmlPullParser aplicacionXML)
	  		  throws XmlPullParserException, IOException	{
		 // Parsing state: the category currently open and the list of its subcategories. Both are
		 // replaced each time a new "categoria" start tag appears.
		 cCategoria categoriaTmp = null;
		 List<cCategoria> listadoCategoriasTmp = new ArrayList<cCategoria>();
		 
		 cSubCategoria subCategoriaTmp;
		 List<cSubCategoria> listadoSubCategoriasTmp = null;
		
		 //Cargando las categorias de forma dinamica segun su id
		 
	    for (int evento = -1; evento != XmlPullParser.END_DOCUMENT; evento = aplicacionXML.next()) {
	    		String strNode;
	    		
	  			if (evento == XmlPullParser.START_TAG) {
	  				strNode = aplicacionXML.getName();
	  				
	    			if (strNode.equals("categoria")) {
	    				categoriaTmp = new cCategoria();
	    				
	    				categoriaTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
	    				categoriaTmp.setId_empresa(Integer.parseInt(ID_EMPRESA));
		    			categoriaTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));
		    			
		    			//Guardar en bbdd
		    			DbManagerCategorias dbcategorias = new DbManagerCategorias(splashDesActivity.this);
		    			dbcategorias.Nuevo(categoriaTmp);
		    			
		    			// Every category gets a new list, so subcategories do not carry over from
		    			// the previous category.
		    			listadoSubCategoriasTmp = new ArrayList<cSubCategoria>();
	    			}
	    			
	    			// A "subcategoria" element must come after a "categoria" element, because the
	    			// list it is added to is created there.
	    			if (strNode.equals("subcategoria")) {
	    				subCategoriaTmp = new cSubCategoria();
	    				
	    				subCategoriaTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
	    				subCategoriaTmp.setId_empresa(Integer.parseInt(ID_EMPRESA));
	    				// The subcategory's category ID comes from its own attribute, not from the
	    				// category currently open. Only the in-memory list follows document order.
	    				subCategoriaTmp.setId_categoria(Integer.parseInt(aplicacionXML.getAttributeValue(null, "idCategoria")));
		    			subCategoriaTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));
		    			
		    			//Guardar en bbdd
		    			DbManagerSubcategorias dbsubcategorias = new DbManagerSubcategorias(splashDesActivity.this);
		    			dbsubcategorias.Nuevo(subCategoriaTmp);
		    			
		    			listadoSubCategoriasTmp.add(subCategoriaTmp);
	    			}
	    			
	    			// The "cargar_categoria" tag closes the current category: it attaches the
	    			// collected subcategories and adds the category to the list.
	    			if (strNode.equals("cargar_categoria")) {
	    				categoriaTmp.setSubCategorias(listadoSubCategoriasTmp);
	    				listadoCategoriasTmp.add(categoriaTmp);	
	    			}
	    			
	    			// The global is set only when a "cargar_categorias" tag appears. Because it
	    			// refers to the same list object, categories closed after that tag still show
	    			// up in it.
	    			if (strNode.equals("cargar_categorias")) {
	    				listadoCategoriasGlobal = listadoCategoriasTmp;
	    			}
	    			
	    		}
	  			
	    	}
	   } 
	    
	   @Override  
	   protected void onProgressUpdate(Boolean... values) {
		   boolean resultado = values[0].booleanValue();
		   // Success moves on to visit subestados. The clients step comes after that.
		   if (resultado == true) {
			   
				//Obtenemos los subestados de las visitas
				subestadosDownloader = new XmlDownloaderTaskSubestados();
				subestadosDownloader.execute();

		   } else {
			   
				ResetearSistemaCompleto(true);
				ResetearCampos();
				Toast.makeText(splashDesActivity.this, "No se han podido descargar los datos. Inténtelo de nuevo. ", Toast.LENGTH_LONG).show();
			}
	   }
	    
	   @Override 
	   protected void onPreExecute() {   
		   txtProgreso.setText("Guardando datos de Categorías...");
	   }  
	 
	   @Override  
	   protected void onPostExecute(Boolean result) {  
		   
	   }  
	}
		   
	/**
	 * Fifth data step: stores every visit subestado with its parent state ID and replaces
	 * listadoSubestadosGlobal after the parse.
	 */
	private class XmlDownloaderTaskSubestados extends	AsyncTask<Object, Boolean, Boolean> {
		
		@Override
		protected Boolean doInBackground(Object... parametros) {
			boolean result;

			try {
				webService obtenerSubestados = new webService("ObtenerSubestados");
				String cadenaXML = obtenerSubestados.obtenerSubestados(ID_EMPRESA);
				XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();
				archivoRetorno.setInput(new StringReader(cadenaXML));
				cargarDatosSubestados(archivoRetorno);
				publishProgress(true);
				result = true;
				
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

		private void cargarDatosSubestados(XmlPullParser aplicacionXML)	throws XmlPullParserException, IOException {
			cSubestado subEstadoTmp = null;
			List<cSubestado> listadoSubEstadosTmp = new ArrayList<cSubestado>();

			for (int evento = -1; evento != XmlPullParser.END_DOCUMENT; evento = aplicacionXML.next()) {
				String strNode;

				if (evento == XmlPullParser.START_TAG) {
					strNode = aplicacionXML.getName();

					if (strNode.equals("subestado")) {
						subEstadoTmp = new cSubestado();

						subEstadoTmp.setId(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
						// id_estado must be present and numeric. Integer.parseInt throws on null
						// or on text that is not a number.
						subEstadoTmp.setId_estado(Integer.parseInt(aplicacionXML.getAttributeValue(null,"id_estado")));
						subEstadoTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));

						// Guardar en bbdd
						DbManagerVisitasSubestados dbsubestados = new DbManagerVisitasSubestados(splashDesActivity.this);
						dbsubestados.Nuevo(subEstadoTmp);

						listadoSubEstadosTmp.add(subEstadoTmp);
					}

				}

			}

			// As with cargos, the global is swapped in only once the whole document has been read.
			listadoSubestadosGlobal = listadoSubEstadosTmp;
		}

		@Override
		protected void onProgressUpdate(Boolean... values) {
			boolean resultado = values[0].booleanValue();
			// Success moves on to the salesperson's clients.
			if (resultado == true) {

				clientesDownloader = new XmlDownloaderTaskClientes();
				clientesDownloader.execute();

			} else {

				ResetearSistemaCompleto(true);
				ResetearCampos();
				Toast.makeText(splashDesActivity.this,
						"No se han podido descargar los datos. Inténtelo de nuevo. ",
						Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected void onPreExecute() {
			txtProgreso.setText("Guardando datos de Sub Estados...");
		}

		@Override
		protected void onPostExecute(Boolean result) {

		}

	}
	    
	/**
	 * Sixth data step: stores clients and their contacts and builds listadoClientesGlobal.
	 * Contacts are linked to the database row of the client that comes before them.
	 */
	private class XmlDownloaderTaskClientes extends AsyncTask<Object, Boolean , Boolean> {
		@Override
		protected Boolean doInBackground(Object... parametros) {
			boolean result;

			try{
				webService obtenerClientesComercial = new webService("ObtenerClientesComercial");
				// The clients are requested for this company and this salesperson together.
				String cadenaXML = obtenerClientesComercial.obtenerClientesComercial(ID_EMPRESA, ID_COMERCIAL);
				XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();
				archivoRetorno.setInput(new StringReader(cadenaXML));
				cargarDatosClientes(archivoRetorno);
				publishProgress(true);
				result = true;
				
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
	    
	   private void cargarDatosClientes(XmlPullParser aplicacionXML)
	  		  throws XmlPullParserException, IOException	{
		   
		 cCliente clienteTmp = null;
		 List<cCliente> listadoClientesTmp = new ArrayList<cCliente>();
		 
		 cContacto contactoTmp;
		 List<cContacto> listadoContactosTmp = null;
		
		 // Local row ID of the last client inserted. Each contact that follows uses it as its
		 // client reference.
		 int idCliente = 0;
		 //Cargando los clientes y sus contactos
		 
	    for (int evento = -1; evento != XmlPullParser.END_DOCUMENT; evento = aplicacionXML.next()) {
	    		String strNode;
	    		
	  			if (evento == XmlPullParser.START_TAG) {
	  				strNode = aplicacionXML.getName();
	  				
	    			if (strNode.equals("cliente")) {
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
		    			
		    			// Decimal commas become points before parsing. Example: "40,4168" gives
		    			// "40.4168" and then the double 40.4168.
		    			String latitudTmp = aplicacionXML.getAttributeValue(null, "latitud").replace(",",".");
		    			String longitudTmp = aplicacionXML.getAttributeValue(null, "longitud").replace(",",".");
		    			
		    			// An empty coordinate leaves the setter uncalled, so the client keeps
		    			// whatever default cCliente has.
		    			if (!latitudTmp.equals("")){
		    				clienteTmp.setLatitud(Double.parseDouble(latitudTmp));
		    			}
		    			
		    			if (!longitudTmp.equals("")){
		    				clienteTmp.setLongitud(Double.parseDouble(longitudTmp));
		    			}
		    			
		    			//Guardar en bbdd
		    			DbManagerClientes dbclientes = new DbManagerClientes(splashDesActivity.this);
		    			// Nuevo's return value, not the server ID, is what the contacts below are
		    			// linked to.
		    			idCliente = dbclientes.Nuevo(clienteTmp);
		    			
		    			listadoContactosTmp = new ArrayList<cContacto>();
	    			}
	    			
	    			// A "contacto" element belongs to the last "cliente" before it, both for the
	    			// client ID and for the list it joins.
	    			if (strNode.equals("contacto")) {
	    				contactoTmp = new cContacto();
	    				
	    				contactoTmp.setId_servidor(Integer.parseInt(aplicacionXML.getAttributeValue(null, "id")));
	    				contactoTmp.setId_cliente(idCliente);
	    				contactoTmp.setNombre(aplicacionXML.getAttributeValue(null, "nombre"));
		    			contactoTmp.setTelefono(aplicacionXML.getAttributeValue(null, "telefono"));
		    			contactoTmp.setMail(aplicacionXML.getAttributeValue(null, "mail"));
		    			contactoTmp.setCargo(Integer.parseInt(aplicacionXML.getAttributeValue(null, "cargo")));
		  			
		    			//Guardar en bbdd
		    			DbManagerContactos dbcontactos = new DbManagerContactos(splashDesActivity.this);
		    			dbcontactos.NuevoDes(contactoTmp);
		    			
		    			listadoContactosTmp.add(contactoTmp);	
	    			}
	    			
	    			// "cargar_contactos" attaches the contacts collected so far to the current
	    			// client.
	    			if (strNode.equals("cargar_contactos")) {
	    				clienteTmp.setContactos(listadoContactosTmp);
	    			}

	    			// "cargar_clientes" adds the current client to the list. A client without that
	    			// marker is stored in the database but left out of the global list.
	    			if (strNode.equals("cargar_clientes")) {
	    				listadoClientesTmp.add(clienteTmp);
	    			}
	    			
	    		}
	    }
	   	
		listadoClientesGlobal = listadoClientesTmp;
	   } 
	    
	   @Override  
	   protected void onProgressUpdate(Boolean... values) {
		   boolean resultado = values[0].booleanValue();
		   if (resultado == true) {
			   
				//Obtenemos visitas relacionadas con el comercial
				visitasDownloader = new XmlDownloaderTaskVisitas();
				visitasDownloader.execute();
			
		   } else {
				ResetearSistemaCompleto(true);
				ResetearCampos();
				Toast.makeText(splashDesActivity.this, "No se han podido descargar los datos. Inténtelo de nuevo. ", Toast.LENGTH_LONG).show();
			}
	   }
	    
	   @Override  
	   protected void onPreExecute() {   
		   txtProgreso.setText("Guardando datos de Clientes...");
	   }  
	 
	   @Override  
	   protected void onPostExecute(Boolean result) {  
		   
	   }  
	}
	    
	/**
	 * Last data step: stores the salesperson's visits. On success it moves to the version check.
	 */
	private class XmlDownloaderTaskVisitas extends AsyncTask<Object, Boolean , Boolean> {
		@Override
		protected Boolean doInBackground(Object... parametros) {
			boolean result;

			try{
				webService obtenerVisitasComercial = new webService("ObtenerVisitasComercial");
				String cadenaXML = obtenerVisitasComercial.obtenerVisitasComercial(ID_COMERCIAL);
				
				XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();
			    archivoRetorno.setInput(new StringReader(cadenaXML));
				
			    // Success is published from inside cargarDatosVisitas once the loop ends, not from
			    // here.
			    cargarDatosVisitas(archivoRetorno);
			    result = true;
			    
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
	    
	   private void cargarDatosVisitas(XmlPullParser aplicacionXML)
	  		  throws XmlPullParserException, IOException	{
		
		 cVisita visitaTmp;
		 List<cVisita> listadoVisitasTmp = new ArrayList<cVisita>();

		 //Cargando las visitas de forma secuencial
		 
	    for (int evento = -1; evento != XmlPullParser.END_DOCUMENT; evento = aplicacionXML.next()){
	    		String strNode;
	    		
	  			if (evento == XmlPullParser.START_TAG)	{
	  				strNode = aplicacionXML.getName();
	  				
	    			if (strNode.equals("visita")) {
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
		    			// Exact, case-sensitive comparison: only "False" maps to 0. Any other
		    			// value, such as "True" or "false", maps to 1.
		    			if (aplicacionXML.getAttributeValue(null, "telefono").equals("False")) {
		    				reporteTelefono = 0;
		    			} else {
		    				reporteTelefono = 1;
		    			}
		    			visitaTmp.setTelefono(reporteTelefono);
		    			
		    			//Guardar en bbdd
		    			DbManagerVisitas dbvisitas = new DbManagerVisitas(splashDesActivity.this);
		    			dbvisitas.Nuevo(visitaTmp);
		    			
		    			listadoVisitasTmp.add(visitaTmp);
		    			
	    			}
	    		}
	    	}
		
		publishProgress(true);
	   } 
	    
	   @Override  
	   protected void onProgressUpdate(Boolean... values) {
		   boolean resultado = values[0].booleanValue();
		   if (resultado == true) {
			   
			   // After a full download the token registration is attempted again. On the login
			   // path this is the only call.
			   registrarTokenNotificaciones();
			   DbManagerEmpresa dbEmpresa = new DbManagerEmpresa(splashDesActivity.this);
	    	   cEmpresa empresa;
	    	   empresa = dbEmpresa.Obtener(Integer.valueOf(ID_EMPRESA));
	    	   // Reads back the company row saved in the first step to set INSTALADORES before the
	    	   // home screen opens.
	    	   INSTALADORES = empresa.isInstaladores();
			   
				try {
					
					packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
					versionLocal = packageInfo.versionName;
					SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF",MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					// Saves the installed versionName in "MY_SHARED_PREF" before the version
					// check.
					editor.putString("versionLocal", versionLocal);
					editor.commit();
					
					comprobarVersion = new ComprobarVersionTask();
					comprobarVersion.execute();
					
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				
		   } else {
				ResetearSistemaCompleto(true);
				ResetearCampos();
				Toast.makeText(splashDesActivity.this, "No se han podido descargar los datos. Inténtelo de nuevo. ", Toast.LENGTH_LONG).show();
			}
	   }
	    
	   @Override  
	   protected void onPreExecute() {   
		   txtProgreso.setText("Guardando datos Visitas...");
	   }  
	 
	   @Override  
	   protected void onPostExecute(Boolean result) {  

	   }  
	}

	/**
	 * Asks ComprobarVersionDisponible about the installed versionName, then makes sure the logo is
	 * shown and opens the home screen after a delay.
	 */
	private class ComprobarVersionTask extends AsyncTask<Object,String,String>{

		@Override
		protected String doInBackground(Object... values) {
			 // The boolean goes through publishProgress as a string, and onProgressUpdate converts
			 // it back with Boolean.valueOf.
			 boolean actualizar = ComprobarVersionDisponible(versionLocal);
			 publishProgress(String.valueOf(actualizar));
			 return String.valueOf(actualizar);
		}
		
		@Override
		protected void onProgressUpdate(String... values) {
			boolean actualizacionNecesaria = Boolean.valueOf(values[0]).booleanValue();
			
			ImageView imgSplashEmpresa = (ImageView)findViewById(R.id.imgSplashEmpresa);

			// A missing logo is downloaded in the background. Otherwise the saved file is shown
			// straight away.
			if (!ExisteArchivoLocal("LOGO_EMPRESA.png")){
				imagenEmpresaDownloader = new FileImagenEmpresaDownloaderTask();
				imagenEmpresaDownloader.execute(ID_EMPRESA);
			} else {
				
				File imgFile  = new File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				imgSplashEmpresa.setImageBitmap(bitmap);
				
			}
			
			// The Handler is created on the UI thread, so the delayed Runnable also runs there.
			Handler handler = new Handler();  
	        handler.postDelayed(new Runnable() {  
	            
	           @Override  
	            public void run() {  

	        	   // After 2500 ms the home activity starts, whether or not the logo download has
	        	   // finished.
	        	   Intent _mainIntent = new Intent(splashDesActivity.this, homeDesActivity.class);
	        	   startActivity(_mainIntent);
	            
	        	   // finish() removes the splash screen, so the back key on the home screen does
	        	   // not return to it.
	        	   finish();
	        	   
	            }  
	        }, 2500);  
		}
		
		@Override  
		 protected void onPreExecute() {   
			txtProgreso.setText("Cargando sistema...");
		}    
		 
		 @Override  
		protected void onPostExecute(String result) {  

		}
	}
	
	/**
	 * Downloads the company logo to the local configuration folder. It takes the company ID as its
	 * single parameter and publishes "1" on success or "3" on failure.
	 */
	private class FileImagenEmpresaDownloaderTask extends AsyncTask<Object, String, String>{
		 	
		@Override
		protected String doInBackground(Object... values) {
			String retorno = "0";
			
			try {

				// Server path is the base path, then the company ID, then "/LOGO_EMPRESA.png". The
				// file is saved locally under the same name.
				String rutaArchivo = rutaArchivoConfiguracionServidor  + values[0].toString() + "/" + "LOGO_EMPRESA" + ".png";
				String nombreArchivo = "LOGO_EMPRESA" + ".png";
				
				if (guardarArchivoServidor(rutaArchivo, nombreArchivo)) {
					retorno = "1";	
					publishProgress(retorno);
				} else {
					retorno = "3";
					publishProgress(retorno);
				}
			} catch (IOException e) {
				// An IOException publishes nothing, so no toast appears and the image view stays
				// as it was. The return value "0" is not read.
				e.printStackTrace();
			}
			
			return retorno;
		}
		
		@Override  
	    protected void onProgressUpdate(String... values) {
			
			// On success the logo is decoded again from the same local path that onCreate uses.
			if (values[0].equals("1")) {
				
				ImageView imgSplashEmpresa = (ImageView)findViewById(R.id.imgSplashEmpresa);
				File imgFile  = new File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				imgSplashEmpresa.setImageBitmap(bitmap);
				
			} else {
				Toast.makeText(splashDesActivity.this, "ERROR: No se ha podido guardar la Imagen de Empresa", Toast.LENGTH_LONG).show();
			}
	     }
	    
	}
}
