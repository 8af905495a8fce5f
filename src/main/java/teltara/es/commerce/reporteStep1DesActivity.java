/*
 * Starts a report by letting the user either pick an existing client from an autocomplete list or
 * type a new client's details with a business category and subcategory. On confirmation it fills
 * the inherited reporteCliente and opens reporteStep2DesActivity, closing this screen. onCreate
 * shows the salesperson's name and logo and starts the client loader behind a blocking progress
 * dialog. When the client list reaches the autocomplete field, that loader starts the category
 * loader, and the category loader's completion dismisses the dialog. Spinner choices are kept in
 * categoriaSel and subCategoriaSel, and the search field's tag carries the chosen client id.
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
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.bbdd.DbManagerCategorias;
import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerComercial;
import teltara.es.commerce.clases.cCategoria;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cSubCategoria;
import teltara.es.commerce.lazyadapter.autoCompleteAdapter;

public class reporteStep1DesActivity extends baseActivity {
	/**
	 * Shared by both loaders: the client task shows it in onPreExecute, and the category task's
	 * onPostExecute dismisses it, or the client task when the clients fail to load.
	 */
	ProgressDialog dialog = null;
	
	/**
	 * Set by the two check buttons just before PreguntarConfirmacion; the confirm handler reads it
	 * to choose between building a new client and loading an existing one.
	 */
	boolean nuevoCliente = false;
	
	// Tareas de carga //
	XmlDownloaderTaskCategorias categoriasDownloader;
	XmlDownloaderTaskClientes  clientesDownloader;
	
	/**
	 * Replaced on the background thread by the client task and read on the UI thread in its
	 * onProgressUpdate, after publishProgress has been called.
	 */
	List<cCliente> listadoClientes;
	/**
	 * Arrays built from the loaded lists and handed to the adapters; the subcategory array is
	 * rebuilt on every category selection.
	 */
	cCliente[] datosFichasMostrar = null;
	cCategoria[] datosCategoriasMostrar = null;
	cSubCategoria[] datosSubCategoriasMostrar = null;

	/**
	 * Ids of the current spinner selections, copied into a new client on confirmation; both stay 0
	 * if the categories never load or nothing is selected.
	 */
	int categoriaSel = 0;
	int subCategoriaSel = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reporte_step1);
		
		// Must run before the client task executes, because that task's onPreExecute calls
		// dialog.show().
		ConfigurarDialogoCarga();
		
		CargarDatosComercial();
		
		// Cargamos los datos //
		clientesDownloader = new XmlDownloaderTaskClientes();
		clientesDownloader.execute();
		
		Button btnMasDatos = (Button) findViewById(R.id.btnMasDatos);
		// Toggles the optional client fields panel between GONE and VISIBLE and relabels the
		// button to match the new state.
		btnMasDatos.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				RelativeLayout capaMasDatos = (RelativeLayout)findViewById(R.id.capaMasDatos);
				if (capaMasDatos.getVisibility() == View.GONE) {
					capaMasDatos.setVisibility(View.VISIBLE);
					
					Button btnMasDatos = (Button) findViewById(R.id.btnMasDatos);
					btnMasDatos.setText("Ocultar m\u00e1s datos");
				}
				else
				{
					capaMasDatos.setVisibility(View.GONE);
					
					Button btnMasDatos = (Button) findViewById(R.id.btnMasDatos);
					btnMasDatos.setText("Mostrar m\u00e1s datos");
				}
			}
		});
		
		// Asociamos eventos a los botones //
		Button btnCheckExiste = (Button) findViewById(R.id.btnCheckExiste);
		btnCheckExiste.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	nuevoCliente = false;
		    	
		    	// Comprobamos que se ha seleccionado un cliente existente //
		    	AutoCompleteTextView txtBuscador = (AutoCompleteTextView) findViewById(R.id.txtBuscador);
		    	
		    	// parseInt needs the tag to hold a numeric string; the item-click listener on the
		    	// suggestions writes the picked client's id there, and 0 is taken to mean no
		    	// client was chosen, or the text changed since.
		    	if (Integer.parseInt((String) txtBuscador.getTag()) != 0)
		        	PreguntarConfirmacion();
		    	else
		        	Toast.makeText(reporteStep1DesActivity.this, "Debe seleccionar un cliente existente", Toast.LENGTH_LONG).show();
		    }
		});
		
		Button btnCheckNuevo = (Button) findViewById(R.id.btnCheckNuevo);
		btnCheckNuevo.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	nuevoCliente = true;
		    	
		    	// Comprobamos que se ha rellenado el nombre del cliente //
		    	EditText txtNombreCliente = (EditText) findViewById(R.id.txtNombreCliente);
		    	
		    	// Only the name is required for a new client; the CIF, address, phone and mail
		    	// fields may be left empty.
		    	if (txtNombreCliente.getText().toString().trim().length() == 0) {
		        	Toast.makeText(reporteStep1DesActivity.this, "Debe rellenar el Nombre del Cliente", Toast.LENGTH_LONG).show();
		        	return;
		    	}
		    	else
		        	PreguntarConfirmacion();
		    	
		    }
		});
		
		// The header image acts as the close control and ends the activity without starting a
		// report.
		ImageView btnCerrar = (ImageView) findViewById(R.id.imgCabecera);
		btnCerrar.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	finish();
		    }
		});
		
	}
	/**
	 * Fills the footer with the name of the salesperson stored under ID_COMERCIAL and shows the
	 * logo file from the configuration folder. BitmapFactory.decodeFile returns null when the file
	 * is missing or cannot be decoded, so the ImageView is then left without an image.
	 */
	private void CargarDatosComercial() {
		DbManagerComercial dbComercial = new DbManagerComercial(this);
		
		cComercial comercial = dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));
		
		TextView txtPieEmpresa = (TextView)findViewById(R.id.txtPieEmpresa);
		txtPieEmpresa.setText(comercial.getNombre());
		
		ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);
		
    	File imgFile = new File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
    	
    	Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
    	imgLogoEmpresa.setImageBitmap(bitmap);
		
	}
	/**
	 * A non-cancelable spinner dialog; its message is switched to the categories text when the
	 * category load begins.
	 */
	private void ConfigurarDialogoCarga() {
		dialog = new ProgressDialog(this);
		dialog.setMessage("Cargando datos Clientes");
		dialog.setTitle("Cargando...");
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		dialog.setCancelable(false);
	}
	/**
	 * Asks for confirmation. On confirm it replaces the inherited reporteCliente, opens step 2 and
	 * finishes this activity, so going back from step 2 does not return here. Cancel only closes
	 * the dialog and keeps the entered data.
	 */
	private void PreguntarConfirmacion() {
    	AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
    	dialogo1.setTitle("Iniciar Reporte");
    	dialogo1.setMessage("\u00bf Desea iniciar un nuevo Reporte ?");
    	dialogo1.setCancelable(false);
    	dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
    	    public void onClick(DialogInterface dialogo1, int id) {
    	    	
    	    	DbManagerClientes dbClientes = new DbManagerClientes(reporteStep1DesActivity.this);
    	    	reporteCliente = new cCliente();
    	
    	    	if (nuevoCliente) {
    	        	EditText txtNombreCliente = (EditText) findViewById(R.id.txtNombreCliente);
    		    	EditText txtCIFCliente = (EditText) findViewById(R.id.txtCIFCliente);
    		    	EditText txtDireccionCliente = (EditText) findViewById(R.id.txtDireccionCliente);
    		    	EditText txtTelefonoCliente = (EditText) findViewById(R.id.txtTelefonoCliente);
    		    	EditText txtMailCliente = (EditText) findViewById(R.id.txtMailCliente);
    		    	
    		    	reporteCliente.setNombre(txtNombreCliente.getText().toString());
    		    	// The category ids come from the last spinner selections, not from the text
    		    	// fields.
    		    	reporteCliente.setId_categoria(categoriaSel);
    		    	reporteCliente.setId_subcategoria(subCategoriaSel);
    		    	reporteCliente.setDireccion(txtDireccionCliente.getText().toString());
    		    	reporteCliente.setCif(txtCIFCliente.getText().toString());
    		    	reporteCliente.setTelefono(txtTelefonoCliente.getText().toString());
    		    	reporteCliente.setMail(txtMailCliente.getText().toString());
    		    	// A new client starts as not sent, state "0", server id 0, flagged as new and
    		    	// with an empty contacts list.
    		    	reporteCliente.setEnviado("0");
    		    	reporteCliente.setEstado("0");
    		    	reporteCliente.setId_servidor(0);
    		    	
    		    	reporteCliente.setNuevo(true);
    		    	reporteCliente.setContactos(new ArrayList<>());
    		    	
    		    	Intent intent = new Intent(reporteStep1DesActivity.this, reporteStep2DesActivity.class);
    		    	startActivity(intent);
    		    	finish();
    		    	
    	    	}
    	    	else
    	    	{
    	    		AutoCompleteTextView txtBuscador = (AutoCompleteTextView) findViewById(R.id.txtBuscador);
    	    		
    	        	// Reads the same tag already checked as non-zero by the existing-client
    	        	// button.
    	        	int idCliente = Integer.valueOf(txtBuscador.getTag().toString());
    	        	
    	        	// Loads the full stored record for that id, replacing the empty client created
    	        	// above, and then flags it as not new.
    	        	reporteCliente = dbClientes.ObtenerClienteCompletoDes(reporteStep1DesActivity.this, idCliente);
    	        	reporteCliente.setNuevo(false);
    	        	Intent intent = new Intent(reporteStep1DesActivity.this, reporteStep2DesActivity.class);
    	        	startActivity(intent);
    		    	finish();
    	    	}
    	    	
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
	 * Loads every client through DbManagerClientes.ListarBuscador with an empty filter. It reports
	 * success or failure through a single progress update, so the UI work happens in
	 * onProgressUpdate rather than in onPostExecute.
	 */
	private class XmlDownloaderTaskClientes extends AsyncTask<Object, Boolean, Boolean> {
		@Override
		protected void onPreExecute() {
			dialog.show();
		}
		
		@Override
		protected void onProgressUpdate(Boolean ... values) {
		   // On success, the list becomes the autocomplete source; threshold 1 shows suggestions
		   // after the first typed character. The category task is started here, on the UI thread,
		   // so categories load only after clients succeed.
		   if (values[0])
		   {
			   datosFichasMostrar = listadoClientes.toArray(new cCliente[0]);
			   final autoCompleteAdapter adapter = new autoCompleteAdapter(reporteStep1DesActivity.this, android.R.layout.simple_dropdown_item_1line, datosFichasMostrar);
		           
			   final AutoCompleteTextView textView = (AutoCompleteTextView)findViewById(R.id.txtBuscador);
			   textView.setThreshold(1);
			   textView.setAdapter(adapter);
			   // Any edit of the text drops the client picked before; picking a suggestion writes its
			   // text first and then its tag.
			   textView.addTextChangedListener(new TextWatcher() {
			   	  public void afterTextChanged(Editable s) {
			   		   textView.setTag("0");
			   	  }
			   	  public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			   	  }
			   	  public void onTextChanged(CharSequence s, int start, int before, int count) {
			   	  }
			   });
			   textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			   	  public void onItemClick(AdapterView<?> parent, View view, int position, long id)
			   	  {
			   		   // Stores the selected client's id as a string on the field itself; both the
			   		   // existing-client check and the confirm handler parse it back.
			   		   textView.setTag(String.valueOf(adapter.getItem(position).getId()));
			   	  }
			   });
			   
			   
			   // Iniciamos la carga de categorías y subcategorías //
			   dialog.setMessage("Cargando datos Categorías");
			   categoriasDownloader = new XmlDownloaderTaskCategorias();
			   categoriasDownloader.execute();
		   }
		   else
		   {
			   // On failure a toast is shown and the category task is not started, so the dialog
			   // is closed here.
			   Toast.makeText(reporteStep1DesActivity.this, "ERROR: No se ha podido cargar los datos de los Clientes", Toast.LENGTH_LONG).show();
			   dialog.dismiss();
		   }
		}
		
		@Override
		protected Boolean doInBackground(Object... parametros) {
			try {
				listadoClientes = new ArrayList<cCliente>();
				
				DbManagerClientes dbClientes = new DbManagerClientes(reporteStep1DesActivity.this);
				
				listadoClientes = dbClientes.ListarBuscador("");
				
				publishProgress(true);
				
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(false);
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
		}
	}
	
	/**
	 * Loads the categories with DbManagerCategorias.Listar and, on success, wires the two
	 * spinners. Each category carries its own subcategory list. onPostExecute closes the shared
	 * loading dialog whether or not the load worked.
	 */
	private class XmlDownloaderTaskCategorias extends AsyncTask<Object, Boolean, Boolean> {
		List<cCategoria> listadoCategorias = new ArrayList<cCategoria>();
		
		@Override
		protected void onPreExecute() {
		}
		@Override
		protected void onProgressUpdate(Boolean ... values) {
		   if (values[0])
		   {
			   Spinner cboTipoNegocio = (Spinner)findViewById(R.id.cboTipoNegocio);
			   
			   final Spinner cboSubTipoNegocio = (Spinner)findViewById(R.id.cboSubTipoNegocio);
			   
			   datosCategoriasMostrar = listadoCategorias.toArray(new cCategoria[0]);
			   
			   spinnerAdapter spinner_adapter = new spinnerAdapter(reporteStep1DesActivity.this, android.R.layout.simple_spinner_item, datosCategoriasMostrar);
			                
			   spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			                
			   cboTipoNegocio.setAdapter(spinner_adapter);
			   // A Spinner reports its initial item once an adapter is set, so the first category
			   // is selected automatically. That sets categoriaSel and fills the subcategory
			   // spinner with that category's subcategories, which in turn sets subCategoriaSel.
			   cboTipoNegocio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapter, View view, int position, long row) {
				         
				         // The switch on the view id confirms that the event came from the
				         // category spinner before casting its items to cCategoria.
				         switch (adapter.getId()) {
				            case R.id.cboTipoNegocio:
				            	categoriaSel = ((cCategoria)adapter.getItemAtPosition(position)).getId();
				            	
				            	List<cSubCategoria> listadoSubCategoria = ((cCategoria)adapter.getItemAtPosition(position)).getSubCategorias();
				            
				            	Spinner cboSubTipoNegocio = (Spinner)findViewById(R.id.cboSubTipoNegocio);
								   
				        		// Every category change builds a new adapter for the subcategory
				        		// spinner. Its previous selection is discarded, and
				        		// subCategoriaSel is 0 until the new list reports its first item
				        		// (an empty list never does).
				        		subCategoriaSel = 0;
				        		datosSubCategoriasMostrar = listadoSubCategoria.toArray(new cSubCategoria[0]);
				        		   
				        		   spinnerAdapterSub spinner_adapter = new spinnerAdapterSub(reporteStep1DesActivity.this, android.R.layout.simple_spinner_item, datosSubCategoriasMostrar);
				        		                
				        		   spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
				        		                
				        		   cboSubTipoNegocio.setAdapter(spinner_adapter);
				        		   break;
				         }
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
			   // Registered once; the listener stays on the spinner across the adapter
			   // replacements made by category changes.
			   cboSubTipoNegocio.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> adapter, View view, int position, long row) {
				         switch (adapter.getId()) {
				            case R.id.cboSubTipoNegocio:
				            	subCategoriaSel = ((cSubCategoria)adapter.getItemAtPosition(position)).getId();
				               break;
				         }
					}
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});
		   }
		   else
		   {
			   Toast.makeText(reporteStep1DesActivity.this, "ERROR: No se ha podido cargar las Categorías de la empresa", Toast.LENGTH_LONG).show();
		   }
		}
		
		@Override
		protected Boolean doInBackground(Object... parametros) {
			try {
				
				listadoCategorias = new ArrayList<cCategoria>();
				
				DbManagerCategorias dbCategorias = new DbManagerCategorias(reporteStep1DesActivity.this);
				
				listadoCategorias = dbCategorias.Listar(reporteStep1DesActivity.this);
				
				publishProgress(true);
				
			} catch (Exception e) {
				e.printStackTrace();
				publishProgress(false);
				return false;
			}
			return true;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			// Runs after doInBackground whatever the outcome, ending the blocking dialog opened by
			// the client task.
			dialog.dismiss();
		}
	}
	
	//Adaptador Categorías
	public class spinnerAdapter extends ArrayAdapter<cCategoria>{
		Context mContext;
		int layoutResourceId;
		cCategoria data[] = null;

		public spinnerAdapter(Context mContext, int layoutResourceId, cCategoria[] data) {
			super(mContext, layoutResourceId, data);

			this.mContext = mContext;
			this.data = data;
			this.layoutResourceId = layoutResourceId;
		}
		
		/**
		 * Takes the row view built by ArrayAdapter, which is a TextView for simple_spinner_item,
		 * and shows the category name instead of toString(). Dropdown rows use getDropDownView,
		 * which is not overridden here, so they still show toString().
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView)super.getView(position, convertView, parent);
		    
		    cCategoria categoria = getItem(position);
		    
		    tv.setText(categoria.getNombre());
		    
		    return tv;
		}
	}
	//Adaptador SubCategorías
	public class spinnerAdapterSub extends ArrayAdapter<cSubCategoria>{
		Context mContext;
		int layoutResourceId;
		cSubCategoria data[] = null;

		public spinnerAdapterSub(Context mContext, int layoutResourceId, cSubCategoria[] data) {
			super(mContext, layoutResourceId, data);

			this.mContext = mContext;
			this.data = data;
			this.layoutResourceId = layoutResourceId;
		}
		
		/**
		 * Same pattern as the category adapter: the closed spinner shows the subcategory name,
		 * while the dropdown rows come from the inherited getDropDownView.
		 */
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv = (TextView)super.getView(position, convertView, parent);
		    
			cSubCategoria subcategoria = getItem(position);
		    
		    tv.setText(subcategoria.getNombre());
		    
		    return tv;
		}
	}

}
