/*
 * Drives the second step of a visit report: it shows the salesperson's company name and logo,
 * loads the list of contact roles (cargos) into a spinner and creates a local visit row for the
 * client chosen in the previous step. For a new client it first inserts the client locally from
 * the intent extras and only asks for a first contact; for an existing client it loads the full
 * client record in the background and lets the user edit the client and its first contact. The
 * background tasks run in the order they are started, write the activity's fields (IdVisita,
 * clienteSel, datosCargosMostrar) and then update the views from onProgressUpdate on the main
 * thread. "Continuar" saves and moves to reporteStep3Activity with the visit id, client id and
 * new-client flag. Confirming the back dialog deletes the visit, and the client too if it was
 * created here.
 */
package teltara.es.commerce;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import teltara.es.commerce.bbdd.DbManagerCargos;
import teltara.es.commerce.bbdd.DbManagerCategorias;
import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerComercial;
import teltara.es.commerce.bbdd.DbManagerContactos;
import teltara.es.commerce.bbdd.DbManagerSubcategorias;
import teltara.es.commerce.bbdd.DbManagerVisitas;
import teltara.es.commerce.clases.cCargo;
import teltara.es.commerce.clases.cCategoria;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cContacto;
import teltara.es.commerce.clases.cSubCategoria;
import teltara.es.commerce.clases.cVisita;
import teltara.es.commerce.servicios.AlarmService;

public class reporteStep2Activity extends baseActivity {

	/** BBDD **/
	int IdVisita;
	/**
	 * Starts as the "idCliente" extra; in the new-client branch it is replaced by the id returned
	 * from the local insert, so every later use refers to the new row.
	 */
	int IdCliente;
	/**
	 * Chooses the path in onCreate, in the continue button and in TaskEliminarVisita, which also
	 * deletes the client when this is true.
	 */
	boolean NuevoCliente=false;
	/**
	 * Array that backs the role spinner, built from the list loaded by XmlDownloaderCargos.
	 */
	cCargo[] datosCargosMostrar = null;
	/**
	 * Written only by the spinner's selection listener, so it keeps its default 0 until a
	 * selection event fires.
	 */
	int idCargoSel;
	/**
	 * Filled only by XmlDownloaderTaskClientes, so it stays null for a new client; the update
	 * button and the image button read it, and both are hidden for a new client.
	 */
	cCliente clienteSel;
	/**
	 * One progress dialog is shared by the role, client and image tasks: each shows it in
	 * onPreExecute and dismisses it in onPostExecute, the role task only once the client task
	 * is done.
	 */
	ProgressDialog dialog=null;
	/** IMAGENES **/
	ImageDownloaderTask bannerDownloader;
	/**
	 * An empty string means the image has not been requested yet; once set, reopening the image
	 * panel only shows it again and does not download a second time.
	 */
	String rutaImagenesTmp="";
	/** ASYNCTASK **/
	XmlDownloaderTaskClientes clientesDownloader;
	TaskVisita crearVisitaTask;
	TaskEliminarVisita eliminarVisitaTask;
	XmlDownloaderCargos cargosDownloader;

   /**
    * Spinner adapter over cCargo that shows each role's getNombre() instead of the object's
    * toString().
    */
   public class spinnerAdapter extends ArrayAdapter<cCargo> {

		Context mContext;
		int layoutResourceId;
		cCargo data[] = null;

		public spinnerAdapter(Context mContext, int layoutResourceId,  cCargo[] data) {


	        super(mContext, layoutResourceId, data);
	        this.mContext = mContext;
	        this.data = data;
	        this.layoutResourceId = layoutResourceId;
	    }


	   @Override

	   public View getView(int position, View convertView, ViewGroup parent) {

	 // Keeps the TextView that ArrayAdapter builds from layoutResourceId, so the view recycling
	 // still works, and only replaces its text.
	 TextView tv = (TextView) super.getView(position, convertView, parent);

	 cCargo cargo = getItem(position);

	     tv.setText(cargo.getNombre());

	     return tv;

	   }

	 }
	
    /**
     * Builds the screen, starts the background tasks that fill it and wires the buttons; the
     * extras from step 1 must be present.
     */
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.reporte_step2);
		
		// Configured here but shown only when a task starts; since it is not cancelable, the user
		// waits until a task dismisses it.
		dialog=new ProgressDialog(this);
		dialog.setMessage("Cargando datos");
		dialog.setTitle("Cargando...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);    
		
		/** COGE LOS DATOS DEL COMERCIAL **/
		DbManagerComercial dbComercial=new DbManagerComercial(this);
		cComercial comercial=dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));
		//NOMBRE EMPRESA Y LOGO
		TextView txtPieEmpresa = (TextView) findViewById(R.id.txtPieEmpresa);
		txtPieEmpresa.setText(comercial.getNombre());
		ImageView imgLogoEmpresa = (ImageView) findViewById(R.id.imgLogoEmpresa);
		// The logo is read from the configuration folder; if decodeFile finds nothing it returns
		// null and the ImageView is left empty.
		Bitmap bitmap = BitmapFactory.decodeFile(new File(rutaArchivoConfiguracion+"LOGO_EMPRESA.png").getAbsolutePath());
		imgLogoEmpresa.setImageBitmap(bitmap);
		
		Bundle parametros = this.getIntent().getExtras();
		IdCliente=parametros.getInt("idCliente");
		NuevoCliente=parametros.getBoolean("Nuevo");
		//CARGA EL LISTADO DE CARGOS
		cargosDownloader=new XmlDownloaderCargos();
		// Started before the visit and client tasks, so on a serial executor the spinner has its
		// adapter before the client's role is selected in it.
		cargosDownloader.execute();
		
		
		
		// For a new client the views are filled straight from the extras and nothing is read back
		// from the database.
		if(NuevoCliente){
			String nombreNuevoCliente=parametros.getString("Nombre");
			int categoriaNuevoCliente=parametros.getInt("Categoria");
			int SubCategoriaNuevoCliente=parametros.getInt("SubCategoria");
			String cifNuevoCliente=parametros.getString("Cif");
			String direccionNuevoCliente=parametros.getString("Direccion");
			String telefonoNuevoCliente=parametros.getString("Telefono");
			String mailNuevoCliente=parametros.getString("Mail");
			
			//NOMBRE DEL CLIENTE
			TextView txtNombreCliente = (TextView) findViewById(R.id.txtNombreCliente);
			TextView txtCategoriaCliente = (TextView) findViewById(R.id.txtCategoriaCliente);
			EditText txtCIFCliente = (EditText) findViewById(R.id.txtCIFCliente);
			EditText txtDireccionCliente = (EditText) findViewById(R.id.txtDireccionCliente);
			EditText txtTelefonoCliente = (EditText) findViewById(R.id.txtTelefonoCliente);
			EditText txtMailCliente = (EditText) findViewById(R.id.txtMailCliente);
			
			txtNombreCliente.setText(nombreNuevoCliente);
			DbManagerCategorias dbCategorias=new DbManagerCategorias(this);
			cCategoria categoria=dbCategorias.Obtener(categoriaNuevoCliente);
			DbManagerSubcategorias dbSubcategorias=new DbManagerSubcategorias(this);
			cSubCategoria subcategoria=dbSubcategorias.Obtener(SubCategoriaNuevoCliente);
			// Shows "category / subcategory" from the two ids passed by step 1.
			txtCategoriaCliente.setText(categoria.getNombre()+" / "+subcategoria.getNombre());
			
			txtCIFCliente.setText(cifNuevoCliente);
			txtDireccionCliente.setText(direccionNuevoCliente);
			txtTelefonoCliente.setText(telefonoNuevoCliente);
			txtMailCliente.setText(mailNuevoCliente);
			
			//CREA EL NUEVO CLIENTE EN LA BBDD LOCAL
			cCliente nuevoCliente=new cCliente();
			// The client is built with server id 0 and state "0"/"0" and inserted only into the
			// local database.
			nuevoCliente.setId_servidor(0);
			nuevoCliente.setId_categoria(categoriaNuevoCliente);
			nuevoCliente.setId_subcategoria(SubCategoriaNuevoCliente);
			nuevoCliente.setNombre(nombreNuevoCliente);
			nuevoCliente.setDireccion(direccionNuevoCliente);
			nuevoCliente.setTelefono(telefonoNuevoCliente);
			nuevoCliente.setMail(mailNuevoCliente);
			if(AlarmService.latitudGlobalUsuario==0){
				AlarmService.latitudGlobalUsuario=0.0;
				AlarmService.longitudGlobalUsuario=0.0;
			}
			// The position is taken from the static fields that AlarmService keeps.
			nuevoCliente.setLatitud(AlarmService.latitudGlobalUsuario);
			nuevoCliente.setLongitud(AlarmService.longitudGlobalUsuario);
			nuevoCliente.setCif(cifNuevoCliente);
			nuevoCliente.setEstado("0");
			nuevoCliente.setSubestado("0");
			
			DbManagerClientes dbClientes=new DbManagerClientes(this);
			// This must run before TaskVisita starts, because that task reads IdCliente to link
			// the visit.
			IdCliente=dbClientes.NuevoRegistroLocal(nuevoCliente);
			
			//CREA LA VISITA
			crearVisitaTask=new TaskVisita();
			crearVisitaTask.execute();
			
			
		}else{
			// For an existing client the visit is created at once and the full client record is
			// loaded afterwards to fill the form.
			crearVisitaTask=new TaskVisita();
			crearVisitaTask.execute();
			
			clientesDownloader=new XmlDownloaderTaskClientes();
			clientesDownloader.execute();
			
		} 
		
		//BOTON para mostrar/ocultar Datos Adicionales
		Button btnMasDatos=(Button)findViewById(R.id.btnMasDatos);
		//SI EL CLIENTE ES NUEVO OCULTAMOS LA OPCION DE VER MAS DATOS
		if(NuevoCliente){ btnMasDatos.setVisibility(View.GONE); }
		// Toggles the extra-data panel between GONE and VISIBLE; for a new client the button is
		// hidden.
		btnMasDatos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				RelativeLayout capaMasDatos = (RelativeLayout) findViewById(R.id.capaMasDatos	);
				if(capaMasDatos.getVisibility()==View.GONE){
					capaMasDatos.setVisibility(View.VISIBLE);
				}else{
					capaMasDatos.setVisibility(View.GONE);
				}
			}
		});
		
		//BOTON para mostrar/ocultar Fotos del local
		Button btnMasImagenes=(Button)findViewById(R.id.btnMasImagenes);
		//SI EL CLIENTE ES NUEVO (AUN SIN IMAGEN NI clienteSel) OCULTAMOS LA OPCION DE VER IMAGENES
		if(NuevoCliente){ btnMasImagenes.setVisibility(View.GONE); }
		btnMasImagenes.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						RelativeLayout capaOcultaImagenes = (RelativeLayout) findViewById(R.id.capaOcultaImagenes);
						if(capaOcultaImagenes.getVisibility()==View.GONE){
							//CARGO LA IMAGEN
							if(rutaImagenesTmp.equals("")){
								// Relative path built from company, salesperson and client id;
								// clienteSel must be loaded by then.
								rutaImagenesTmp=ID_EMPRESA+"/"+ID_COMERCIAL+"/Clientes/"+clienteSel.getId()+"/IMAGEN.png";
								bannerDownloader=new ImageDownloaderTask();
								// The base URL and the relative path go to the task as two
								// separate parameters, which obtenerImagenUrl receives in that
								// order.
								bannerDownloader.execute("http://www.commerce-backoffice.example/CommerceBackOffice/RecursosComerciales/",rutaImagenesTmp);
							}
							capaOcultaImagenes.setVisibility(View.VISIBLE);
						}else{
							capaOcultaImagenes.setVisibility(View.GONE);
						}
					}
				});
		
		
		
		//BOTON CONTINUAR
		Button btnContinuar=(Button)findViewById(R.id.btnContinuar);
		btnContinuar.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			
				// Both branches check only that the contact name is not blank; the other contact
				// fields may be empty.
				if(NuevoCliente){
					//RECOJE Y ESCRIBE LOS DATOS DEL CONTACTO
					EditText txtNombreContacto = (EditText) findViewById(R.id.txtNombreContacto);
					EditText txtTelefono1 = (EditText) findViewById(R.id.txtTelefono1);
					EditText txtMail = (EditText) findViewById(R.id.txtMail);
					
					//COMPRUEBO QUE NO SE HAYA QUEDADO EL NOMBRE DEL CONTACTO SIN RELLENAR
					if(txtNombreContacto.getText().toString().trim().length()>0){
						
						//CREA UN NUEVO Contacto en la base de datos
						cContacto contacto=new cContacto();
						// Links the contact to the local client row created in onCreate, together
						// with the role chosen in the spinner.
						contacto.setId_cliente(IdCliente);
						contacto.setNombre(txtNombreContacto.getText().toString().trim());
						contacto.setMail(txtMail.getText().toString().trim());
						contacto.setTelefono(txtTelefono1.getText().toString().trim());
						contacto.setCargo(idCargoSel);
						DbManagerContactos dbContactos=new DbManagerContactos(reporteStep2Activity.this);
						dbContactos.Nuevo(contacto);
						
						//PASA A LA SIGUIENTE VENTANA
						Intent intent = new Intent(reporteStep2Activity.this, reporteStep3Activity.class);
						Bundle parametros = new Bundle();
						parametros.putInt("idVisita", IdVisita);
						parametros.putInt("idCliente", IdCliente);
						parametros.putBoolean("Nuevo",NuevoCliente);
						intent.putExtras(parametros);
						startActivity(intent);
						// The activity is finished so that going back from step 3 does not return
						// to this step.
						finish();
						
					}else{
						
						//Aviso de que debe rellenar el Nombre del Contacto
						Toast.makeText(reporteStep2Activity.this, "Debe rellenar el Nombre del Contacto", Toast.LENGTH_LONG).show();
						
					}
					
				}else{
					
					
					//RECOJE Y ESCRIBE LOS DATOS MODIFICADOS DEL CLIENTE
					EditText txtCIFCliente = (EditText) findViewById(R.id.txtCIFCliente);
					EditText txtDireccionCliente = (EditText) findViewById(R.id.txtDireccionCliente);
					EditText txtTelefonoCliente = (EditText) findViewById(R.id.txtTelefonoCliente);
					EditText txtMailCliente = (EditText) findViewById(R.id.txtMailCliente);
					
					clienteSel.setCif(txtCIFCliente.getText().toString().trim());
					clienteSel.setDireccion(txtDireccionCliente.getText().toString().trim());
					clienteSel.setTelefono(txtTelefonoCliente.getText().toString().trim());
					clienteSel.setMail(txtMailCliente.getText().toString().trim());
					
					//RECOJE Y ESCRIBE LOS DATOS MODIFICADOS DEl Contacto
					// A client with no contacts gets a new one, inserted below for this client.
					cContacto contactoSel=clienteSel.getContactos().isEmpty() ? new cContacto() : clienteSel.getContactos().get(0);
					
					EditText txtNombreContacto = (EditText) findViewById(R.id.txtNombreContacto);
					EditText txtTelefono1 = (EditText) findViewById(R.id.txtTelefono1);
					EditText txtMail = (EditText) findViewById(R.id.txtMail);
					
					//COMPRUEBO QUE NO SE HAYA QUEDADO EL NOMBRE DEL CONTACTO SIN RELLENAR
					if(txtNombreContacto.getText().toString().trim().length()>0){

						//ALMACENO LOS DATOS EN EL CONTACTO
						contactoSel.setNombre(txtNombreContacto.getText().toString().trim());
						contactoSel.setMail(txtMail.getText().toString().trim());
						contactoSel.setTelefono(txtTelefono1.getText().toString().trim());
						contactoSel.setCargo(idCargoSel);
						DbManagerContactos dbContactos=new DbManagerContactos(reporteStep2Activity.this);
						// The contact is saved first and then the client, both with the values
						// typed in the form.
						if(clienteSel.getContactos().isEmpty()){
							contactoSel.setId_cliente(clienteSel.getId());
							dbContactos.Nuevo(contactoSel);
						}else{
							dbContactos.ActualizarDatosLocal(contactoSel);
						}
						
						//ACTUALIZO EL CLIENTE EN LA BBDD
						DbManagerClientes dbClientes=new DbManagerClientes(reporteStep2Activity.this);
						dbClientes.ActualizarDatos(clienteSel);
						
						//PASA A LA SIGUIENTE VENTANA
						Intent intent = new Intent(reporteStep2Activity.this, reporteStep3Activity.class);
						Bundle parametros = new Bundle();
						parametros.putInt("idVisita", IdVisita);
						parametros.putInt("idCliente", IdCliente);
						parametros.putBoolean("Nuevo",NuevoCliente);
						intent.putExtras(parametros);
						startActivity(intent);
						finish();
					}else{
						
						//Aviso de que debe rellenar el Nombre del Contacto
						Toast.makeText(reporteStep2Activity.this, "Debe rellenar el Nombre del Contacto", Toast.LENGTH_LONG).show();
						
					}
					
				}
			}
		});
		
		/** BOTON modificar datos **/
		Button btnActualizarDatos=(Button)findViewById(R.id.btnActualizarDatos);
		// Saves only the client fields (CIF, address, phone, mail) and stays on this screen;
		// contact changes are saved only by "Continuar".
		btnActualizarDatos.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				//RECOJE Y ESCRIBE LOS DATOS MODIFICADOS DEL CLIENTE
				EditText txtCIFCliente = (EditText) findViewById(R.id.txtCIFCliente);
				EditText txtDireccionCliente = (EditText) findViewById(R.id.txtDireccionCliente);
				EditText txtTelefonoCliente = (EditText) findViewById(R.id.txtTelefonoCliente);
				EditText txtMailCliente = (EditText) findViewById(R.id.txtMailCliente);
				
				clienteSel.setCif(txtCIFCliente.getText().toString().trim());
				clienteSel.setDireccion(txtDireccionCliente.getText().toString().trim());
				clienteSel.setTelefono(txtTelefonoCliente.getText().toString().trim());
				clienteSel.setMail(txtMailCliente.getText().toString().trim());
				
				DbManagerClientes dbClientes=new DbManagerClientes(reporteStep2Activity.this);
				dbClientes.ActualizarDatos(clienteSel);
				Toast.makeText(reporteStep2Activity.this, "Datos del cliente modificados", Toast.LENGTH_LONG).show();
			}
		});
		
		
    }
   
    

    //ASINCRONO PARA CREAR LA VISITA
	private class TaskVisita extends AsyncTask<Object, Boolean, Boolean> {
		@Override
		protected void onProgressUpdate(Boolean... values) {
			if(values[0]){
							       
			}
		}
		
		/**
		 * Creates the visit row with the current date and start time, an empty end time and state,
		 * subestado and enviado all "0".
		 */
		protected Boolean doInBackground(Object... parametros) {
			
			try{
				//CREA LA VISITA EN LA BBDD LOCAL
				Calendar calendario = Calendar.getInstance();
			    int hora = calendario.get(Calendar.HOUR_OF_DAY);
			    int minuto = calendario.get(Calendar.MINUTE);
			    int dia = calendario.get(Calendar.DATE);
			    // Calendar.MONTH counts from 0, hence the +1.
			    int mes = 1+calendario.get(Calendar.MONTH);
			    int anyo = calendario.get(Calendar.YEAR);
			    
			    String fechaActual=dia+"/"+mes+"/"+anyo;
			    // The values are not zero padded: 9 hours and 5 minutes give "9:5".
			    String horaActual=hora+":"+minuto;
			    
			    
				cVisita visita=new cVisita();
				visita.setId_servidor(0);
				visita.setId_cliente(IdCliente);
				visita.setId_contacto(0);
				visita.setFecha(fechaActual);
				visita.setHora_ini(horaActual);
				visita.setHora_fin("");
				if(AlarmService.latitudGlobalUsuario==0){
					AlarmService.latitudGlobalUsuario=0.0;
					AlarmService.longitudGlobalUsuario=0.0;
				}
				// Coordinates are stored as strings, e.g. 0.0 becomes "0.0".
				visita.setLatitud(String.valueOf(AlarmService.latitudGlobalUsuario));
				visita.setLongitud(String.valueOf(AlarmService.longitudGlobalUsuario));
				visita.setEstado("0");
				visita.setSubestado("0");
				visita.setId_estado(0);
				visita.setId_subestado(0);
				visita.setEnviado("0");
				
				DbManagerVisitas dbVisitas=new DbManagerVisitas(reporteStep2Activity.this);
				// IdVisita is written on the background thread; it is later sent to step 3 and
				// used by TaskEliminarVisita.
				IdVisita=dbVisitas.CrearVisitaLocal(visita);
				
				publishProgress(true);
				
				return true;
				
			}catch (Exception e) {
				// On any exception the id is set to 0, so a later step or a delete uses visit id
				// 0.
				IdVisita=0;
				
				publishProgress(false);
				
				return false;
			}
		}
	}
	
	//ASINCRONO PARA Cargos
	private class XmlDownloaderCargos extends AsyncTask<Object, Boolean, Boolean> {
		
		/** LISTADO DE CARGOS A OBTENER DE LA BBDD LOCAL **/
		List<cCargo> listadoCargos = new ArrayList<cCargo>();
		
		
		@Override
		protected void onProgressUpdate(Boolean... values) {
			/** CARGA EL LISTADO DE CARGOS EN EL COMBO **/
			if(values[0]){
				Spinner cboCargo = (Spinner) findViewById(R.id.cboCargoContacto);
				// Turns the loaded list into the array the adapter needs; an empty list gives an
				// empty spinner.
				datosCargosMostrar = listadoCargos.toArray(new cCargo[0]);
				spinnerAdapter spinner_adapter = new spinnerAdapter(reporteStep2Activity.this,android.R.layout.simple_spinner_item,datosCargosMostrar);

		        spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		        cboCargo.setAdapter(spinner_adapter);
		        // The listener is added only after the adapter is set, so each selection,
		        // including the first one made by the spinner, updates idCargoSel.
		        cboCargo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		             @SuppressWarnings("rawtypes")
					public void onItemSelected(AdapterView parent, View view, int pos, long id) {
		            	if (parent.getId() == R.id.cboCargoContacto){ 
		            		// Stores the role's id, not its position, which is what the contact
		            		// record keeps.
		            		idCargoSel = ((cCargo) parent.getItemAtPosition(pos)).getId();
		     		 	}
		            }
		 
		            public void onNothingSelected(AdapterView<?> parent) {
		            }
		        });
			}else{
				Toast.makeText(reporteStep2Activity.this, "ERROR: No se ha podido cargar los Cargos", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(Object... parametros) {
			//OBTIENE EL LISTADO DE CARGOS DE LA BBDD LOCAL
			try{
				
				listadoCargos=new ArrayList<cCargo>();
				DbManagerCargos dbCargos=new DbManagerCargos(reporteStep2Activity.this);
				// Replaces the empty list with the one from the local database; onProgressUpdate
				// reads this field on the main thread.
				listadoCargos=dbCargos.Listar();
				

				publishProgress(true);
				
				return true;
			}catch(Exception e){
				e.printStackTrace();
				publishProgress(false);
				return false;
			}
		}		
		
		@Override
		protected void onPostExecute(Boolean result){
			// Leaves the shared dialog to the client task while that one is still loading.
			if(clientesDownloader==null || clientesDownloader.getStatus()==Status.FINISHED)
				dialog.dismiss();
		}
		
		@Override
		protected void onPreExecute(){
			
			dialog.show();
		};
	}
	
	
	//ASINCRONO PARA Cliente
	private class XmlDownloaderTaskClientes extends AsyncTask<Object, Boolean, Boolean> {
		
		
		@Override
		protected void onProgressUpdate(Boolean... values) {
			/** MUESTRA LOS DATOS DEL CLIENTE **/
			if(values[0]){
				//NOMBRE DEL CLIENTE
				TextView txtNombreCliente = (TextView) findViewById(R.id.txtNombreCliente);
				// Runs on the main thread after clienteSel has been loaded, and copies its fields
				// into the form.
				txtNombreCliente.setText(clienteSel.getNombre());
				
				TextView txtCategoriaCliente = (TextView) findViewById(R.id.txtCategoriaCliente);
				DbManagerCategorias dbCategorias=new DbManagerCategorias(reporteStep2Activity.this);
				cCategoria categoria=dbCategorias.Obtener(clienteSel.getId_categoria());
				
				DbManagerSubcategorias dbSubcategorias=new DbManagerSubcategorias(reporteStep2Activity.this);
				cSubCategoria subcategoria=dbSubcategorias.Obtener(clienteSel.getId_subcategoria());
				
				// Shows "category / subcategory" for the stored ids.
				txtCategoriaCliente.setText(categoria.getNombre()+" / "+subcategoria.getNombre());
				
				EditText txtCIFCliente = (EditText) findViewById(R.id.txtCIFCliente);
				EditText txtDireccionCliente = (EditText) findViewById(R.id.txtDireccionCliente);
				EditText txtTelefonoCliente = (EditText) findViewById(R.id.txtTelefonoCliente);
				EditText txtMailCliente = (EditText) findViewById(R.id.txtMailCliente);
				
				txtCIFCliente.setText(clienteSel.getCif());
				txtDireccionCliente.setText(clienteSel.getDireccion());
				txtTelefonoCliente.setText(clienteSel.getTelefono());
				txtMailCliente.setText(clienteSel.getMail());
				
				// The contact fields are filled only when the client has at least one contact,
				// always from the first one.
				if(!clienteSel.getContactos().isEmpty()){
					//Nombre del Contacto
					TextView txtNombreContacto = (TextView) findViewById(R.id.txtNombreContacto);
					txtNombreContacto.setText(clienteSel.getContactos().get(0).getNombre());
					
					TextView txtTelefono1 = (TextView) findViewById(R.id.txtTelefono1);
					txtTelefono1.setText(clienteSel.getContactos().get(0).getTelefono());
					TextView txtMail = (TextView) findViewById(R.id.txtMail);
					txtMail.setText(clienteSel.getContactos().get(0).getMail());
					Spinner cboCargo = (Spinner) findViewById(R.id.cboCargoContacto);
					DbManagerCargos dbCargo = new DbManagerCargos(reporteStep2Activity.this);
					cCargo cargo=dbCargo.Obtener(clienteSel.getContactos().get(0).getCargo());
					// The role is looked up by id and then selected in the spinner by matching its
					// name through getIndex, so the spinner must already have its adapter.
					cboCargo.setSelection(getIndex(cboCargo, cargo.getNombre()));
				}
				
				
				
				// Name and category are display-only for an existing client; only CIF, address,
				// phone, mail and contact fields can be edited.
				txtNombreCliente.setEnabled(false);
				txtCategoriaCliente.setEnabled(false);
				
			}else{
				Toast.makeText(reporteStep2Activity.this, "ERROR: No se ha podido cargar los datos del Cliente", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(Object... parametros) {
			//OBTIENE EL CLIENTE COMPLETO DE LA BBDD LOCAL
			try{
		
				clienteSel=new cCliente();
				DbManagerClientes dbClientes=new DbManagerClientes(reporteStep2Activity.this);
				// Loads the client with its contacts; the third argument is passed as false.
				clienteSel=dbClientes.ObtenerClienteCompleto(reporteStep2Activity.this,IdCliente,false);
				
				publishProgress(true);
				
				return true;
			}catch(Exception e){
				e.printStackTrace();
				publishProgress(false);
				return false;
			}
		}		
		
		@Override
		protected void onPostExecute(Boolean result){
			dialog.dismiss();
		}
		
		@Override
		protected void onPreExecute(){
			
			dialog.show();
		};
	}
	
	
	
	//ASINCRONO PARA ELIMINAR LA VISITA
	private class TaskEliminarVisita extends AsyncTask<Object, Boolean, Boolean> {
		@Override
		protected void onProgressUpdate(Boolean... values) {
			if(values[0]){
				// Finishing before the toast still shows the message, because the toast is created
				// with the activity context while it still exists.
				finish();
				Toast.makeText(reporteStep2Activity.this, "Se ha eliminado el reporte", Toast.LENGTH_LONG).show();
			}else{
				Toast.makeText(reporteStep2Activity.this, "ERROR: No se ha podido eliminar la visita", Toast.LENGTH_LONG).show();
			}
		}

		@Override
		protected Boolean doInBackground(Object... parametros) {
			try{
				/** ELIMINA LA VISITA EN LA BBDD LOCAL **/
				DbManagerVisitas dbVisitas=new DbManagerVisitas(reporteStep2Activity.this);
				// The visit is deleted by IdVisita; the client is deleted only when it was created
				// in this step.
				dbVisitas.Eliminar(IdVisita);
				/** SI EL CLIENTE ES NUEVO LO ELIMINA **/
				if(NuevoCliente){
					DbManagerClientes dbClientes=new DbManagerClientes(reporteStep2Activity.this);
					dbClientes.Eliminar(IdCliente);
				}
				publishProgress(true);
				
				return true;
			}catch(Exception e){
				// On failure the id is reset and an error toast is shown, but the activity stays
				// open.
				IdVisita=0;

				publishProgress(false);
				
				return false;
			}
		}
	}
    

    @Override
    //CONTROL DEL BOTON ATRAS
    public void onBackPressed() {
    	// Back does not leave directly: the user must confirm, and then the task deletes the visit
    	// and finishes the activity.
    	AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
    	dialogo1.setTitle("Abandonar Reporte");
    	dialogo1.setMessage("¿ Desea ANULAR este REPORTE ?");
    	dialogo1.setCancelable(false);
    	dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialogo1, int id) {
    			/** ASINCRONO **/
    			eliminarVisitaTask=new TaskEliminarVisita();
    			// Deletion runs in the background; the activity closes in onProgressUpdate only if
    			// it succeeds.
    			eliminarVisitaTask.execute();
    		}
    	});
    	dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
    		public void onClick(DialogInterface dialogo1, int id) {
    			// Cancel only closes the dialog and the report stays open.
    			dialogo1.dismiss();
    		}
    	});
    	dialogo1.show();
    }
    
    
    //ASINCRONO PARA IMAGEN
   	private class ImageDownloaderTask extends AsyncTask<String,String,Boolean> {
   		Bitmap imagen=null;
   		
   		
   		@Override
	     	protected void onProgressUpdate(String... values) {
   			//muestro la imagen del local
			ImageView imgGaleria= (ImageView)findViewById(R.id.imgLocal);
			// Shows the image as the view's background; imagen is whatever obtenerImagenUrl
			// returned.
			Drawable d = new BitmapDrawable(imagen);    
			imgGaleria.setBackgroundDrawable(d);
			ViewGroup.LayoutParams paramsImagen=imgGaleria.getLayoutParams();      
			paramsImagen.width=imgGaleria.getWidth();
			// Sets the height to two thirds of the current width, e.g. 300 px wide gives
			// (int)(300/1.5) = 200 px.
			paramsImagen.height=(int)(imgGaleria.getWidth()/1.5);
	     	}
   		
   		@Override
		protected Boolean doInBackground(String... parametros) {

			
			// Base URL and relative path are passed in that order; the result is kept in a field
			// because publishProgress sends no values.
			imagen = obtenerImagenUrl(parametros[0],parametros[1]);
			// Called with no values only to run onProgressUpdate on the main thread, which reads
			// imagen.
			publishProgress();

			
			return true;
   		}

   		protected void onPostExecute(Boolean result) { 
   			   			
   			//quito el procesando....
   			dialog.dismiss();
   		}
   		
   		@Override
   		protected void onPreExecute(){
   			// Shows the same shared progress dialog while the image downloads.
   			dialog.show();
   		}
   	}
    
    
}
