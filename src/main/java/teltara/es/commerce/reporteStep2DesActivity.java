/*
 * Second step of a visit report: it shows the salesperson header and the chosen client's details,
 * lets the user edit the client's CIF, address, phone and mail plus the first contact, and builds
 * a new visit record stamped with the current date, time and position. onCreate fills the shared
 * reporteCliente and reporteVisita in a fixed order: header, loading dialog, client, contact, then
 * a background load of the cargo list, then location and visit. The cargo spinner is filled only
 * when that load reports success, and the user's pick is kept in idCargoSel. Continuar writes the
 * form back into reporteCliente and moves on to reporteStep3DesActivity, while Back offers to
 * discard the whole report.
 */
package teltara.es.commerce;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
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
import teltara.es.commerce.bbdd.DbManagerSubcategorias;
import teltara.es.commerce.clases.cCargo;
import teltara.es.commerce.clases.cCategoria;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cContacto;
import teltara.es.commerce.clases.cSubCategoria;
import teltara.es.commerce.clases.cVisita;
import teltara.es.commerce.servicios.AlarmService;

public class reporteStep2DesActivity extends baseActivity {
	
	/**
	 * Array behind the cargo spinner, built from the loaded list once the background load reports
	 * success; null until then.
	 */
	cCargo[] datosCargosMostrar = null;
	
	/**
	 * Id of the cargo chosen in the spinner, copied into the first contact on Continuar; stays 0
	 * if no selection event has fired.
	 */
	int idCargoSel;
	String nombreCargoContacto;
	
	/**
	 * Spinner dialog created by ConfigurarDialogoCarga, shown in onPreExecute and dismissed in
	 * onPostExecute of the cargo load.
	 */
	ProgressDialog dialog = null;
	
	XmlDownloaderCargos cargosDownloader;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.reporte_step2);
	    
	    // Tratar la cabecera
	    this.CargarDatosComercial();
	    
	    // Activamos y configuramos el dialogo de carga
	    ConfigurarDialogoCarga();
	    
	    // Obtener los datos del cliente
	    CargarCliente();
	    
	    // Obtener los datos generales para asignarlos al contacto (si carga)
	    CargarContacto();
	    
	    // LLamada para cargar los cargos
	    cargosDownloader = new XmlDownloaderCargos();
	    // The dialog must already exist here, because onPreExecute shows it as soon as execute
	    // runs; the list then loads off the UI thread while the rest of onCreate carries on.
	    cargosDownloader.execute();
	    
	    // Obtenemos la ubicación actual (esté cargando el servicio o no)
	    if (reporteCliente.isNuevo()) {
		    // Only a new client takes the last position held by AlarmService. A zero latitude also
		    // forces longitude to 0.0 so the pair is never half set, e.g. latitude 0 with
		    // longitude 2.1 becomes 0.0 / 0.0.
		    if (AlarmService.latitudGlobalUsuario == 0) {
		    	AlarmService.latitudGlobalUsuario = Double.valueOf("0.0");
			    AlarmService.longitudGlobalUsuario = Double.valueOf("0.0");
		    }
		    reporteCliente.setLatitud(AlarmService.latitudGlobalUsuario);
		    reporteCliente.setLongitud(AlarmService.longitudGlobalUsuario);
	    }
	    
	    // Crear la visita
	    CrearVisita();
	    
	    // Asociar el botón Más datos
	    Button btnMasDatos = (Button) findViewById(R.id.btnMasDatos);
	    btnMasDatos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
		    	// Mostrar la capa adicional
				RelativeLayout capaMasDatos = (RelativeLayout) findViewById(R.id.capaMasDatos);
		    	// Each tap flips the extra panel between GONE and VISIBLE.
		    	if (capaMasDatos.getVisibility() == View.GONE) {
		    		capaMasDatos.setVisibility(View.VISIBLE);
		    	} else {
		    		capaMasDatos.setVisibility(View.GONE);
		    	}
	    		
			}
	    });

	    
	    // Asociar el botón Continuar
	    Button btnContinuar = (Button) findViewById(R.id.btnContinuar);
	    btnContinuar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Tomar los datos cumplimentados y grabarlos
		    	EditText txtNombreContacto = (EditText) findViewById(R.id.txtNombreContacto);
		    	EditText txtTelefono1 = (EditText) findViewById(R.id.txtTelefono1);
		    	EditText txtMail = (EditText) findViewById(R.id.txtMail);
		    	// The contact name is the only required field; a blank or whitespace-only name
		    	// just shows a toast and stays on this screen.
		    	if (txtNombreContacto.getText().toString().trim().length() > 0) {
		    		
	    	      	// Obtener los datos editados desde el formulario
			    	EditText txtCIFCliente = (EditText) findViewById(R.id.txtCIFCliente);
			    	EditText txtDireccionCliente = (EditText) findViewById(R.id.txtDireccionCliente);
			    	EditText txtTelefonoCliente = (EditText) findViewById(R.id.txtTelefonoCliente);
			    	EditText txtMailCliente = (EditText) findViewById(R.id.txtMailCliente);
		    		
		    		// Cumplimentar los datos: OPCION EN PANTALLA
		    		reporteCliente.setDireccion(txtDireccionCliente.getText().toString());
		    		// Client fields are stored exactly as typed, untrimmed, while the contact
		    		// fields below are trimmed.
		    		reporteCliente.setCif(txtCIFCliente.getText().toString());
		    		reporteCliente.setTelefono(txtTelefonoCliente.getText().toString());
		    		reporteCliente.setMail(txtMailCliente.getText().toString());
		    		
		    		// Contemplar que si es un cliente nuevo, meter el primer contacto
		    		if ( reporteCliente.isNuevo() ) {
		    			
			    		// Insertar el primer contacto: cliente nuevo
			    		cContacto contacto = new cContacto();
	    				// A new client gets its first contact appended, carrying the cargo id
	    				// currently selected.
	    				contacto.setNombre(txtNombreContacto.getText().toString().trim());
	    				contacto.setMail(txtMail.getText().toString().trim());
	    				contacto.setTelefono(txtTelefono1.getText().toString().trim());
	    				contacto.setCargo(idCargoSel);
						reporteCliente.getContactos().add(contacto);
						
		    		} else {
		    			
		    			// Un cliente existente sin contactos recibe uno nuevo, que el paso 3 inserta
		    			if (reporteCliente.getContactos().isEmpty()) {
		    				reporteCliente.getContactos().add(new cContacto());
		    			}
		    			// Modificar el primer contacto: cliente existente
		    			reporteCliente.getContactos().get(0).setNombre(txtNombreContacto.getText().toString().trim());
		    			// For an existing client, name, mail, phone and cargo overwrite contact 0
		    			// in place, added just above when the client had none.
		    			reporteCliente.getContactos().get(0).setMail(txtMail.getText().toString().trim());
		    			reporteCliente.getContactos().get(0).setTelefono(txtTelefono1.getText().toString().trim());
		    			reporteCliente.getContactos().get(0).setCargo(idCargoSel);
		    			
		    		}
		    		
		    		// Se avanza a la siguiente actividad
		    		Intent intent = new Intent(reporteStep2DesActivity.this, reporteStep3DesActivity.class);
				    startActivity(intent);
				    // The intent carries no extras, so step 3 depends on the shared report
				    // objects; finishing keeps this step out of the back stack.
				    reporteStep2DesActivity.this.finish();
		    		
		    	} else {
		    		
		    	  	Toast.makeText(reporteStep2DesActivity.this, "Debe rellenar el Nombre del Contacto", Toast.LENGTH_LONG).show();
		    	  	
		    	}
		    	
			}
	    });

	}
	
	private void CargarDatosComercial() {
		
		// Obtenemos los datos del comercial
		DbManagerComercial dbComercial = new DbManagerComercial(reporteStep2DesActivity.this);
		cComercial comercial = dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));
		
		// Tratar la cabecera
		TextView txtPieEmpresa = (TextView) findViewById (R.id.txtPieEmpresa);
		txtPieEmpresa.setText(comercial.getNombre());
		
		// Obtener la imagen del logo
        ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);
        File imgFile = new  File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
        // decodeFile returns null when the logo file is missing or cannot be decoded, and
        // setImageBitmap(null) then leaves the view empty instead of failing.
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        imgLogoEmpresa.setImageBitmap(bitmap);

	}
	
    private void ConfigurarDialogoCarga() {
    	
        dialog = new ProgressDialog(this);
        dialog.setMessage("Cargando datos");
        dialog.setTitle("Cargando...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // Not cancelable, so the user cannot dismiss it before the cargo load's onPostExecute
        // does.
        dialog.setCancelable(false);
        
    }
	
	private void CargarCliente(){

		// getInt on a missing key returns 0 rather than throwing; only a null getExtras() reaches
		// the empty catch, leaving reporteCliente as it already was.
		try{
			// Comprobamos si viene el id
			int IdCliente = getIntent().getExtras().getInt("idCliente");
			if (isNumeric(String.valueOf(IdCliente))){
				// Obtener el cliente
		    	DbManagerClientes dbClientes = new DbManagerClientes(reporteStep2DesActivity.this);
		    	reporteCliente = new cCliente();
		    	// The freshly created cCliente is at once replaced by the database result, which
		    	// is then flagged as existing.
		    	reporteCliente = dbClientes.ObtenerClienteCompletoDes(reporteStep2DesActivity.this, IdCliente);
		    	reporteCliente.setNuevo(false);
			}
		}catch (Exception ex){
			// Cliente Nuevo
		}
		
		// *****************************  Tomar los datos ya existentes ************************************************
		// Mostrar los datos del cliente
    	TextView txtNombreCliente = (TextView) findViewById(R.id.txtNombreCliente);
    	txtNombreCliente.setText(reporteCliente.getNombre());
    	
    	TextView txtCategoriaCliente = (TextView) findViewById(R.id.txtCategoriaCliente);

    	// Obtener el nombre de la categoría
    	DbManagerCategorias dbCategorias = new DbManagerCategorias(reporteStep2DesActivity.this);
    	// Category and subcategory are looked up by the client's ids only to show their names as
    	// "Category / Subcategory".
    	cCategoria categoria = dbCategorias.Obtener(reporteCliente.getId_categoria());
    	
    	// Obtener el nombre de la subcategoría
    	DbManagerSubcategorias dbSubcategorias = new DbManagerSubcategorias(reporteStep2DesActivity.this);
    	cSubCategoria subcategoria = dbSubcategorias.Obtener(reporteCliente.getId_subcategoria());
    	
    	txtCategoriaCliente.setText(categoria.getNombre() + " / " + subcategoria.getNombre());
    	
    	// Obtener los campos editados
    	EditText txtCIFCliente = (EditText) findViewById(R.id.txtCIFCliente);
    	EditText txtDireccionCliente = (EditText) findViewById(R.id.txtDireccionCliente);
    	EditText txtTelefonoCliente = (EditText) findViewById(R.id.txtTelefonoCliente);
    	EditText txtMailCliente = (EditText) findViewById(R.id.txtMailCliente);
    	
		// Mostrar los datos de la dirección
		txtCIFCliente.setText(reporteCliente.getCif());
		txtDireccionCliente.setText(reporteCliente.getDireccion());
		txtTelefonoCliente.setText(reporteCliente.getTelefono());
		txtMailCliente.setText(reporteCliente.getMail());
		
	}
	
	private void CargarContacto(){
		
		// A null contact list aborts the step with a toast; an empty one simply leaves the contact
		// fields blank.
		if ( reporteCliente.getContactos() != null) {
			if ( ! reporteCliente.getContactos().isEmpty()) {
				
				// Cargar el nombre del primer contacto
		    	TextView txtNombreContacto = (TextView) findViewById(R.id.txtNombreContacto);
		    	txtNombreContacto.setText(reporteCliente.getContactos().get(0).getNombre());
		    	
				// Cargar el teléfono del primer contacto
		    	TextView txtTelefono1 = (TextView) findViewById(R.id.txtTelefono1);
		    	txtTelefono1.setText(reporteCliente.getContactos().get(0).getTelefono());
		    	
		    	// Poner el mail en caso de que exista
		    	TextView txtMail = (TextView) findViewById(R.id.txtMail);
		    	txtMail.setText(reporteCliente.getContactos().get(0).getMail());
		    	
		    	// Poner el cargo en caso de que exista
		    	DbManagerCargos dbCargo = new DbManagerCargos(reporteStep2DesActivity.this);
		    	cCargo cargo = dbCargo.Obtener(reporteCliente.getContactos().get(0).getCargo());
		    	// The stored cargo id is turned back into a name; once the cargo list is loaded,
		    	// getIndex maps that name to a spinner position.
		    	nombreCargoContacto = cargo.getNombre();
		    	
			}			
		}else{
			
			// Mostrar el error de no poder acceder a la información del contacto
			Toast.makeText(reporteStep2DesActivity.this, "No se ha podido acceder a la información. Inténtelo más tarde", Toast.LENGTH_LONG).show();
			// finish() does not stop onCreate, which still goes on to start the cargo load and
			// create the visit before the activity closes.
			finish();
			
		}
		
	}
	
	private void CrearVisita(){
		
		// Crear la visita
		reporteVisita = new cVisita();
		
		Calendar calendario = Calendar.getInstance();
		// Date is day/month/year with Calendar's zero-based month shifted by one and no zero
		// padding, e.g. the 5th of March gives "5/3/" followed by the year.
		String fechaActual = calendario.get(Calendar.DAY_OF_MONTH) + "/" + (calendario.get(Calendar.MONTH) + 1) + "/" + calendario.get(Calendar.YEAR);
		// Time uses the 24-hour field with unpadded minutes, so 9:05 is stored as "9:5".
		String horaActual = calendario.get(Calendar.HOUR_OF_DAY) + ":" + calendario.get(Calendar.MINUTE);
		// Server id, contact id, end time, state, substate and sent flag all start as 0 or empty.
		reporteVisita.setId_servidor(0);
		reporteVisita.setId_cliente(reporteCliente.getId());
		reporteVisita.setId_contacto(0);
		reporteVisita.setFecha(fechaActual);
		reporteVisita.setHora_ini(horaActual);
		reporteVisita.setHora_fin("");
		
		if (AlarmService.latitudGlobalUsuario == 0) {
	    	AlarmService.latitudGlobalUsuario = Double.valueOf("0.0");
		    AlarmService.longitudGlobalUsuario = Double.valueOf("0.0");
	    }
		// Coordinates are stored on the visit as strings, so 0.0 becomes "0.0".
		reporteVisita.setLatitud(String.valueOf(AlarmService.latitudGlobalUsuario));
		reporteVisita.setLongitud(String.valueOf(AlarmService.longitudGlobalUsuario));
		
		reporteVisita.setEstado("0");
		reporteVisita.setSubestado("0");
		reporteVisita.setId_estado(0);
		reporteVisita.setId_subestado(0);
		reporteVisita.setEnviado("0");

	}
	
    /**
     * Back never leaves directly: only Confirmar clears both report objects and closes the
     * activity, and the dialog cannot be dismissed by Back or an outside tap.
     */
    @Override
    public void onBackPressed() {
    	
        // Se construye el diálogo de confirmación
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
        dialogo1.setTitle("Abandonar Reporte");
        dialogo1.setMessage("¿ Desea ANULAR este REPORTE ?");
        dialogo1.setCancelable(false);
        dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
  
            	reporteCliente = null;
            	reporteVisita = null;
            	finish();
            	Toast.makeText(reporteStep2DesActivity.this, "Se ha eliminado el reporte", Toast.LENGTH_LONG).show();
            	
            }
        });
        dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
            	
            	dialogo1.dismiss();

            }
        });
        dialogo1.show();
        
    }

	// Clase recuperar los datos de cargos
	private class XmlDownloaderCargos extends AsyncTask<Object, Boolean, Boolean> {
		
		/**
		 * Reads the cargo list from DbManagerCargos; this field is replaced by the Listar result
		 * in doInBackground and then read on the UI thread in onProgressUpdate.
		 */
		List<cCargo> listadoCargos = new ArrayList<cCargo>();
		
		@Override protected void onProgressUpdate ( Boolean... values ) {
			
			// values[0] is the success flag from doInBackground: true builds the adapter, false
			// only shows an error toast.
			if ( values[0]){
				
				// DETALLE: Carga en el spinnner los datos disponibles
				Spinner cboCargo = (Spinner) findViewById(R.id.cboCargoContacto);
				datosCargosMostrar = listadoCargos.toArray(new cCargo[0]);
				spinnerAdapter spineradapter = new spinnerAdapter(reporteStep2DesActivity.this, android.R.layout.simple_spinner_item, datosCargosMostrar);
				spineradapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				cboCargo.setAdapter(spineradapter);
				cboCargo.setSelection(getIndex(cboCargo,nombreCargoContacto));
	    		// The spinner then reports that selection (the contact's cargo, or the first one), so
	    		// idCargoSel holds it even if the user never touches it.
	    		cboCargo.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	    			@Override
	    			public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
	    				if (parent.getId() == R.id.cboCargoContacto) {
		    				cCargo datoValorSeleccionado = (cCargo) parent.getItemAtPosition(pos);
		    				idCargoSel = datoValorSeleccionado.getId();
	    				}
	    			}
					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
	    		});
				
			}else {
				
				 Toast.makeText(reporteStep2DesActivity.this, "ERROR: No se ha podido cargar los Cargos", Toast.LENGTH_LONG).show();						
				
			}
			
		}
		
		@Override protected Boolean doInBackground ( Object... parametros ) {
			
			try{
				
		    	// realizamos la obtencion de datos
				listadoCargos = new ArrayList<cCargo>();
		    	DbManagerCargos dbCargos = new DbManagerCargos(reporteStep2DesActivity.this);
		    	listadoCargos = dbCargos.Listar();
				// publishProgress hands over to onProgressUpdate on the UI thread, queued ahead of
				// onPostExecute, so the spinner is filled before the dialog closes.
				publishProgress(true);				
				return true;
				
				
			}catch ( Exception e ) {
					e.printStackTrace();
					// On any failure the list stays empty and onProgressUpdate shows the error
					// toast instead of building the spinner.
					publishProgress(false);					
					return false;
			}
			
		}
		
		@Override protected void onPostExecute ( Boolean result ) {
			// Runs whatever the result, so the loading dialog closes on failure too.
			dialog.dismiss();
		}
		
		@Override protected void onPreExecute () {
			dialog.show();
		}
		
	}	

	/**
	 * ArrayAdapter whose collapsed view shows each cCargo's getNombre(); dropdown rows keep
	 * ArrayAdapter's default rendering because getDropDownView is not overridden.
	 */
	public class spinnerAdapter extends ArrayAdapter<cCargo> {
		  Context mContext;
		  int layoutResourceId;
		  cCargo data[] = null;

		  public spinnerAdapter(Context mcontext, int layoutResourceId, cCargo[] data) {
		    super(mcontext, layoutResourceId, data);
		    mContext = mcontext;
		    this.data = data;
		    this.layoutResourceId = layoutResourceId;
		  }

		  @Override
		  public View getView(int position, View convertView, ViewGroup parent) {
		    // Reuses the TextView the base class inflates from the simple_spinner_item layout and
		    // replaces its text with the cargo name.
		    TextView tv = (TextView) super.getView(position, convertView, parent);
		    cCargo _cargo = getItem(position);
		    tv.setText(_cargo.getNombre());
		    return tv;
		  }

	}
	
}
