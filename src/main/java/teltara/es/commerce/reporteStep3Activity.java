/*
 * Runs the last step of a visit report. It loads the visit's client from the local database, lets
 * the user pick one of six visit states, and fills a sub-state spinner for the chosen state.
 * Confirming the report closes the visit locally and updates the client's state. It then sends the
 * client, contact and visit through web service calls, passing the server id from each reply into
 * the next call, and finally queues and sends the visit position. Pressing back offers to delete
 * the visit instead. The background tasks share EstadoSeleccionado, clienteSel and subEstadoSel
 * with the UI thread, so the client must be loaded and a sub-state picked before closing.
 */
package teltara.es.commerce;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerComercial;
import teltara.es.commerce.bbdd.DbManagerContactos;
import teltara.es.commerce.bbdd.DbManagerVisitas;
import teltara.es.commerce.bbdd.DbManagerVisitasSubestados;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cSubestado;
import teltara.es.commerce.clases.cVisita;
import teltara.es.commerce.servicios.AlarmService;
import teltara.es.commerce.webservice.webService;

/**
 * Reads ID_COMERCIAL, ID_EMPRESA, rutaArchivoConfiguracion and the TXT_EST_ labels without
 * declaring them, so they come from baseActivity. The ids are always passed through
 * Integer.valueOf before use.
 */
public class reporteStep3Activity extends baseActivity {

	
	/**
	 * Filled by TaskVisita from the stored visit, and read later by webServiceTask when it builds
	 * the position entry. A position is therefore only meaningful after TaskVisita has loaded the
	 * visit; until then both fields hold 0.
	 */
	public double latitudVisita = 0;
	public double longitudVisita = 0;

	
	// Progress Dialog
	ProgressDialog dialog = null;
	
    
	// Tareas Asincronas
	TaskVisita cerrarVisitaTask;
	/**
	 * Each task is kept in a field and replaced by a new instance on every run, because an
	 * AsyncTask instance can only be executed once.
	 */
	TaskEliminarVisita eliminarVisitaTask;
    XmlDownloaderTaskClientes clientesDownloader;
    XmlDownloaderTaskSubestados subestadosDownloader;
    /**
     * Static, so the latest position task is reachable without an activity instance. Every call to
     * ReportarPosicion overwrites it.
     */
    public static webServiceTask ActualizarPosicion;

	//Datos recibidos del intent
	int IdVisita;
	/**
	 * IdContacto is not read from the intent. It is set only when XmlDownloaderTaskClientes shows
	 * the client's first contact, and stays 0 until then.
	 */
	int IdCliente;
	int IdContacto;
	boolean NuevoCliente;
	/**
	 * 0 means no state is active. Values 1 to 6 come from the six state buttons, and
	 * configEstadosPanel(false) resets the field to 0.
	 */
	int EstadoSeleccionado = 0;
	
	//Layout
	cCliente clienteSel = null; 
	/**
	 * Set by the spinner's selection listener and cleared when a new list is loaded. TaskVisita
	 * reads its id, so a sub-state must have been selected before the visit is closed.
	 */
	cSubestado subEstadoSel = null;
	
	//Datos de configuracion
	public static SharedPreferences sharedPreferences; 
			
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
	        setContentView(R.layout.reporte_step3);
	        
	        // One progress dialog is shared by every task: each onPreExecute shows it and each
	        // onPostExecute dismisses it. Because it is not cancelable, the user cannot touch the
	        // screen while a load or send is running.
	        dialog = new ProgressDialog(this);
			dialog.setMessage("Cargando datos");
			dialog.setTitle("Cargando...");
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(false);
	        
			DbManagerComercial dbComercial = new DbManagerComercial(this);
	        // Shows the sales user's name in the footer, looked up by the numeric value of
	        // ID_COMERCIAL.
	        cComercial comercial = dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));
	        TextView txtPieEmpresa = (TextView)findViewById(R.id.txtPieEmpresa);
	        txtPieEmpresa.setText(comercial.getNombre());
	        
			ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);
	        // BitmapFactory.decodeFile returns null when the logo file is missing or cannot be
	        // decoded, and setImageBitmap(null) then leaves the logo empty.
	        Bitmap bitmap = BitmapFactory.decodeFile(new File(rutaArchivoConfiguracion + 
	        		"LOGO_EMPRESA.png").getAbsolutePath());
	        imgLogoEmpresa.setImageBitmap(bitmap);
	        		    
			//'Rellenamos el panel con los datos recibidos'		
			Bundle parametros = this.getIntent().getExtras();
			// The launching intent must carry extras with idVisita, idCliente and Nuevo. A missing
			// int key reads as 0 and a missing boolean as false.
			IdVisita = parametros.getInt("idVisita");
			IdCliente = parametros.getInt("idCliente");
			NuevoCliente = parametros.getBoolean("Nuevo");
			   
			//Obtenemos los datos del cliente para rellenar el layout
		    clientesDownloader = new XmlDownloaderTaskClientes();
		    // Loads the client in the background. Its progress callback writes the name labels and
		    // IdContacto on the UI thread.
		    clientesDownloader.execute();
			
			    
		    //Obtenemos los objetos de la pantalla
			final Spinner cboSubEstado = (Spinner) findViewById(R.id.cboSubEstado);
			final Button btnCerrarVisita = (Button)findViewById(R.id.btnCerrarVisita);	
			final EditText txtComentarios = (EditText)findViewById(R.id.txtComentarios);
			final EditText txtValor = (EditText)findViewById(R.id.txtValor);
			final CheckBox chkTelefono = (CheckBox)findViewById(R.id.chkTelefono);

			// Every input starts disabled and is enabled only through configEstadosPanel(true),
			// once a state button that allows closing has been chosen.
			chkTelefono.setEnabled(false);
			cboSubEstado.setEnabled(false);
			btnCerrarVisita.setEnabled(false);
			txtComentarios.setEnabled(false);
			txtValor.setEnabled(false);
			
			final ImageButton btnNoRecibe = (ImageButton)findViewById(R.id.btnNoRecibe);
			final ImageButton btnVolver = (ImageButton)findViewById(R.id.btnVolver);
			final ImageButton btnRecibe = (ImageButton)findViewById(R.id.btnRecibe);
			final RelativeLayout capaEstadoVendido = (RelativeLayout)findViewById(R.id.capaEstadoVendido);

			final ImageButton btnRecibeNoInteresa = (ImageButton)findViewById(R.id.btnRecibeNoInteresa);
			final ImageButton btnRecibeVolver = (ImageButton)findViewById(R.id.btnRecibeVolver);
			final ImageButton btnRecibePendiente = (ImageButton)findViewById(R.id.btnRecibePendiente);

	        // Each state button toggles on the string tag "0"/"1", so the layout must give every
	        // button a tag: getTag().equals is called directly and would fail on a missing tag.
	        // Turning one button on sets its own "on" image and resets the others to "off".
	        btnNoRecibe.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			// The state is set before the toggle check. When the button is switched off,
	    			// configEstadosPanel(false) puts the state back to 0.
	    			EstadoSeleccionado = EST_NO_RECIBE;
	    			if (btnNoRecibe.getTag().equals("0")) {
	    				btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_no_on));
	    	        	btnNoRecibe.setTag("1");
	    	        	
	    	        	btnVolver.setTag("0");
	    	        	btnRecibe.setTag("0");
	    	        	btnRecibeNoInteresa.setTag("0");
	    	        	btnRecibeVolver.setTag("0");
	    	        	btnRecibePendiente.setTag("0");
	    	        	
	    	        	btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volver_off));
	    	        	btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_recibe_off));
						btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
						btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
						btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
	    	        	
	    	        	// Has to come after EstadoSeleccionado is set, because it starts the
	    	        	// sub-state load, which reads the field in the background. For example,
	    	        	// pressing this button loads the sub-states listed for state 1.
	    	        	configEstadosPanel(true);
	    	        	capaEstadoVendido.setVisibility(View.GONE);
		    		} else {
		    			btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_no_off));
		    			btnNoRecibe.setTag("0");
		    			
		    			configEstadosPanel(false);
		    		}
	    		}
	    	});
	    	
	        // Unlike btnNoRecibe, this handler resets only the tags of btnNoRecibe and btnRecibe.
	        // The three inner buttons get their off images but keep their tags.
	        btnVolver.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			EstadoSeleccionado = EST_VOLVER;
	    			if (btnVolver.getTag().equals("0")) {
	    				btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volver_on));
	    				btnVolver.setTag("1");
	    				
	    				btnNoRecibe.setTag("0");
	    				btnRecibe.setTag("0");
						btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_no_off));
						btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_recibe_off));
						btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
						btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
						btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
	    	        	
	    				configEstadosPanel(true);
	    				capaEstadoVendido.setVisibility(View.GONE);
	    			} else {
	    				btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volver_off));
		    			btnVolver.setTag("0");
		    			
		    			configEstadosPanel(false);
	    			}
	    		}
	    	});
	    	
	        // Opens the inner layer of answers 4 to 6 instead of the closing panel.
	        btnRecibe.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			EstadoSeleccionado = EST_RECIBE;
	    			if (btnRecibe.getTag().equals("0")) {
	    				btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_recibe_on));
	    	        	btnRecibe.setTag("1");
	    	        	
	    	        	btnNoRecibe.setTag("0");
	    	        	btnVolver.setTag("0");
	    	        	// The second row is shown off below, so its tags go off too.
	    	        	btnRecibeNoInteresa.setTag("0");
	    	        	btnRecibeVolver.setTag("0");
	    	        	btnRecibePendiente.setTag("0");
	    	        	btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_no_off));
		    			btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volver_off));
						btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
						btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
						btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));

	    	        	// configEstadosPanel(false) also sets EstadoSeleccionado back to 0, right
	    	        	// after it was set to 3. Closing therefore stays disabled until one of the
	    	        	// inner buttons sets state 4, 5 or 6. For example, pressing Recibe and
	    	        	// then Pendiente leaves the state at 6.
	    	        	configEstadosPanel(false);
	    	        	capaEstadoVendido.setVisibility(View.VISIBLE);
		    		} else {
		    			btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_recibe_off));
		    			btnRecibe.setTag("0");
		    			capaEstadoVendido.setVisibility(View.GONE);
		    			
		    			configEstadosPanel(false);
		    		}
	    		}
	    	});

	        // The three inner buttons (states 4, 5 and 6) exclude only one another. They leave the
	        // outer buttons and the visible layer as they are.
	        btnRecibeNoInteresa.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
					EstadoSeleccionado = EST_RECIBE_NO_INTERESA;
	    			if (btnRecibeNoInteresa.getTag().equals("0")) {
	    				btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_on));
	    	        	btnRecibeNoInteresa.setTag("1");
	    	        	
	    	        	btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
						btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
	    	        	configEstadosPanel(true);

	    	        	btnRecibeVolver.setTag("0");
						btnRecibePendiente.setTag("0");
						btnRecibePendiente.setTag("0");
						
		    		} else {
						btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
						btnRecibeNoInteresa.setTag("0");

		    			configEstadosPanel(false);
		    		}
	    		}
	    	});
	    	
	        btnRecibeVolver.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
					EstadoSeleccionado = EST_RECIBE_VOLVER;
	    			if (btnRecibeVolver.getTag().equals("0")) {
	    				btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_on));
	    				btnRecibeVolver.setTag("1");
	    				
						btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
						btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
						configEstadosPanel(true);

						btnRecibeNoInteresa.setTag("0");
						btnRecibePendiente.setTag("0");
	    				
	    			} else {
	    				btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
		    			btnRecibeVolver.setTag("0");
		    			
		    			configEstadosPanel(false);
	    			}
	    		}
	    	});
			
	        // State 6 is the only state whose sub-state list gets the two extra entries added in
	        // XmlDownloaderTaskSubestados.
	        btnRecibePendiente.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
					EstadoSeleccionado = EST_RECIBE_PENDIENTE;
	    			if (btnRecibePendiente.getTag().equals("0")) {
	    				btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_on));
	    	        	btnRecibePendiente.setTag("1");
	    	        	
	    	        	btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
	    				btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
						configEstadosPanel(true);
					
						btnRecibeNoInteresa.setTag("0");
						btnRecibeVolver.setTag("0");
						
						
		    		} else {
		    			btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
						btnRecibePendiente.setTag("0");
		    			configEstadosPanel(false);
		    		}
	    		}
	    	});
	        
			
			
			
			    	
	    	// The switch matches only cboSubEstado. The chosen item is the cSubestado object
	    	// itself, taken from the adapter at that position.
	    	cboSubEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int pos,
						long id) {
					switch (parent.getId()) {
						case R.id.cboSubEstado:
							subEstadoSel = (cSubestado)parent.getItemAtPosition(pos);
							break;
					}
				}

				public void onNothingSelected(AdapterView<?> parent) {
				}
	    	});

	    	
	    	// This button is enabled only while the state panel is active, so the confirmation
	    	// dialog is reachable only with a state from 1, 2, 4, 5 or 6 selected.
	    	btnCerrarVisita.setOnClickListener(new View.OnClickListener() {
	    		public void onClick(View v) {
	    			//Llamamos para preguntar si desea confirmar el cierre de la visita
	    			preguntarConfirmacion();
	    		}
	    	});
	    }
	    
	   /**
	    * Builds a new task on every call, so each state change reloads the spinner for the state
	    * current at the time the task runs.
	    */
	   private void CargarComboSubestados() {
		    subestadosDownloader = new XmlDownloaderTaskSubestados();
		    subestadosDownloader.execute();
	    }
	    
	    /**
	     * With true, it starts the sub-state load for the current EstadoSeleccionado and enables
	     * the inputs and the close button. With false, it clears the state to 0 and disables them
	     * again. Callers must set the state before calling it with true.
	     */
	    private void configEstadosPanel(boolean Activar) {
    		//Activamos/Desactivamos los controles relativos a los estados de la visita
    		final CheckBox chkTelefono = (CheckBox)findViewById(R.id.chkTelefono);
    		final Spinner cboSubEstado = (Spinner) findViewById(R.id.cboSubEstado);
    		final Button btnCerrarVisita = (Button)findViewById(R.id.btnCerrarVisita);	
    		final RelativeLayout capaEstadoVendido = (RelativeLayout)findViewById(R.id.capaEstadoVendido);	
			final EditText txtComentarios = (EditText)findViewById(R.id.txtComentarios);
			final EditText txtValor = (EditText)findViewById(R.id.txtValor);
	    	if (Activar) {
	    		// Started before the controls are enabled. The spinner's items arrive later, in
	    		// the task's progress callback.
	    		CargarComboSubestados();
		    	chkTelefono.setEnabled(true);
		    	cboSubEstado.setEnabled(true);
	    		btnCerrarVisita.setEnabled(true);
				txtComentarios.setEnabled(true);
				txtValor.setEnabled(true);
	    		btnCerrarVisita.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_check));
	    	} else {
	    		// Resetting here is what makes toggling any button off leave no active state,
	    		// whichever button set it.
	    		EstadoSeleccionado = 0;
	    		chkTelefono.setEnabled(false);
		    	cboSubEstado.setEnabled(false);
	    		btnCerrarVisita.setEnabled(false);
				txtComentarios.setEnabled(false);
				txtValor.setEnabled(false);
	    		btnCerrarVisita.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_check_off));
	    	}

	    }

	  //ABANDONAR O CANCELAR LA VISITA EN CURSO 
	    @Override
		public void onBackPressed(){
			
			// super.onBackPressed is not called, so back never closes the screen directly. The
			// activity ends only when the delete task succeeds.
			AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
			dialogo1.setTitle("Abandonar Reporte");
			dialogo1.setMessage("¿ Desea ANULAR este REPORTE ?");
			dialogo1.setCancelable(false);
				
			dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id) {
					// Deletion runs off the UI thread. The task's progress callback shows the
					// result and finishes the activity on success.
					eliminarVisitaTask = new TaskEliminarVisita();
					eliminarVisitaTask.execute();
				}
			});
				
			dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id) {
					dialogo1.dismiss();
				}
			});
				
			dialogo1.show();
		}
	    
		public void preguntarConfirmacion() {
			
			// Builds the closing dialog. Both confirm buttons start the same TaskVisita, and the
			// neutral button also opens a calendar entry.
			AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
			dialogo1.setTitle("Finalizar Reporte");
			dialogo1.setMessage("¿ Desea finalizar este Reporte ?");
			dialogo1.setCancelable(false);
				
			dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id) {
					cerrarVisitaTask = new TaskVisita();
					cerrarVisitaTask.execute();
					
				}
			});
				
			dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id) {
					dialogo1.dismiss();
				}
			});
				
			// The calendar intent starts while TaskVisita is still running in the background. The
			// task's finish() on success closes this activity behind the calendar screen.
			dialogo1.setNeutralButton("Confirmar y Calendario", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialogo1, int id) {
					cerrarVisitaTask = new TaskVisita();
					cerrarVisitaTask.execute();
					try {
						Intent intent = new Intent(Intent.ACTION_EDIT);  
						intent.setType("vnd.android.cursor.item/event");
						intent.putExtra("allDay", true);
						// Needs clienteSel to be loaded and to have at least one contact. Any
						// exception here, including a missing calendar app, is only logged, and
						// the report send already started goes on.
						intent.putExtra("title", clienteSel.getNombre() + " - " + clienteSel.getContactos().get(0).getNombre());
						intent.putExtra("description", ((EditText)findViewById(R.id.txtComentarios)).getText().toString());
						startActivity(intent);
					} catch (Exception e) {
						Log.e("Info", "Error Calendario: " + e.getMessage());
					}
				}
			});
				
			dialogo1.show();
				
		}
		
	    /**
	     * Shows each sub-state's getNombre in the closed spinner and stores its id in the view's
	     * tag. super.getView returns a TextView because it is built from
	     * android.R.layout.simple_spinner_item.
	     */
	    public class spinnerAdapter extends ArrayAdapter<cSubestado> {
		    
			// Layout
			Context mContext;
		    int layoutResourceId;
		    /**
		     * Kept alongside the data held by the base class. getView reads items through getItem
		     * rather than this array.
		     */
		    cSubestado data[] = null;
		    
		    public spinnerAdapter(Context mContext, int layoutResourceId, cSubestado[] data) {
				
		        super(mContext, layoutResourceId, data);
		       
		        this.mContext = mContext;
		        this.data = data;
		        this.layoutResourceId = layoutResourceId;
		    
		    }

		    @Override
		   	public View getView(int position, View convertView, ViewGroup parent) {
		       	
		   		TextView tv = (TextView) super.getView(position, convertView, parent);
		           
		   	    cSubestado subEstado = getItem(position);
		   	    tv.setText(subEstado.getNombre());
		       	
		       	tv.setTag(subEstado.getId());
		       	
		       	return tv;
		   		
		   	}

		}

		 /**
		  * Deletes the local visit, and for a new client also the client and its contact. The
		  * outcome goes through publishProgress, so the toast and finish() run on the UI thread.
		  */
		 private class TaskEliminarVisita extends AsyncTask<Object, Boolean, Boolean> {
			 @Override
			 protected void onProgressUpdate(Boolean... values) {
				 if (values[0]) {
					 Toast.makeText(reporteStep3Activity.this, "Se ha eliminado el reporte", Toast.LENGTH_LONG).show();
					 finish();
				 } else {
					 Toast.makeText(reporteStep3Activity.this, "ERROR: No se ha podido eliminar la visita", Toast.LENGTH_LONG).show();
				 }
			 }

			 @Override
			 protected Boolean doInBackground(Object... parametros) {

				 boolean resultado;
				 try {
					 // Visitas
					 DbManagerVisitas dbVisitas = new DbManagerVisitas(reporteStep3Activity.this);
					 // The visit is deleted first, so a failure while removing the client leaves
					 // the visit gone but the client and contact still stored.
					 dbVisitas.Eliminar(IdVisita);

					 // Si el cliente es nuevo se eliminan tambien el cliente y su contacto
					 if (NuevoCliente) {
						 // Clientes
						 DbManagerClientes dbClientes = new DbManagerClientes(reporteStep3Activity.this);
						 dbClientes.Eliminar(IdCliente);

						 // Contactos
						 DbManagerContactos dbContactos = new DbManagerContactos(reporteStep3Activity.this);
						 // IdContacto holds 0 unless XmlDownloaderTaskClientes has already shown
						 // the client.
						 dbContactos.Eliminar(IdContacto);

					 }

					 // Se ha eliminado correctamente
					 resultado = true;

				 } catch (Exception e) {
					 // On any failure the visit id is set to 0 and the activity stays open with an
					 // error toast.
					 IdVisita = 0;
					 resultado = false;
				 }

				 // Called inside doInBackground so that onProgressUpdate, which runs on the UI
				 // thread, can show the toast and call finish().
				 publishProgress(resultado);
				 return resultado;
			 }

		 }
		 
		 /**
		  * Closes the visit. It builds the closing data from the stored visit and the screen,
		  * saves it locally, updates the client's state, and then sends to the server. The server
		  * steps stop at the first reply of "0" and mark the unsent record for a later automatic
		  * send.
		  */
		 private class TaskVisita extends AsyncTask<Object, Boolean, Boolean> {
			    @Override
			    protected void onProgressUpdate(Boolean... values) {

			        if (values[0]) {
			        	Toast.makeText(reporteStep3Activity.this, "El reporte se ha realizado con EXITO", Toast.LENGTH_LONG).show();
			        	ReportarPosicion();
			        	finish();
					} else {
						Toast.makeText(reporteStep3Activity.this, "ERROR: No se ha podido cerrar la visita", Toast.LENGTH_LONG).show();
					}

			    }

			    @Override
				protected Boolean doInBackground(Object... parametros) {
			    	boolean resultado;
			    	
			    	try {
			    		Calendar calendario = Calendar.getInstance();
				    	// The hour and minute are not zero-padded. For example, 9:05 becomes
				    	// "9:5".
				    	String horaActual = calendario.get(Calendar.HOUR_OF_DAY)+":"+calendario.get(Calendar.MINUTE);
				    	
				    	cVisita visita = new cVisita();
			            DbManagerVisitas dbVisitas = new DbManagerVisitas(reporteStep3Activity.this);
			            // Replaces the empty cVisita just created with the stored row for
			            // IdVisita.
			            visita = dbVisitas.Obtener(IdVisita);
			            
			            // Copies the visit's stored coordinates into the fields that
			            // webServiceTask reads later. A value that cannot be parsed throws, which
			            // the catch below turns into a failed close.
			            latitudVisita = Double.valueOf(visita.getLatitud());
			    		longitudVisita = Double.valueOf(visita.getLongitud());
					     
					      
					      //Cargamos la visita con los datos adicionales de cierre
					      if (NuevoCliente) {
					    	  visita.setId_cliente(clienteSel.getId());
					    	  visita.setId_contacto(clienteSel.getContactos().get(0).getId());
					    } else {
					    	if (clienteSel.getId_servidor() == 0) {
					    		visita.setId_cliente(clienteSel.getId());
						        visita.setId_contacto(clienteSel.getContactos().get(0).getId());
					    	} else {
								visita.setId_cliente(clienteSel.getId_servidor());
								visita.setId_contacto(clienteSel.getContactos().get(0).getId_servidor());
					    	}
					    }
					      
					    visita.setHora_fin(horaActual);
					    visita.setEstado(String.valueOf(EstadoSeleccionado));
					    // Both the text fields and the numeric fields of the visit carry the same
					    // state and sub-state. EstadoSeleccionado is read here at run time, not
					    // captured when the task was created.
					    visita.setSubestado(String.valueOf(subEstadoSel.getId()));
					    visita.setId_estado(EstadoSeleccionado);
      					visita.setId_subestado(subEstadoSel.getId());
					    
					    EditText txtComentarios = (EditText)findViewById(R.id.txtComentarios);
					    EditText txtValor = (EditText)findViewById(R.id.txtValor);
					    // An empty field stores "". Otherwise the text is trimmed, so a comment of
					    // only spaces is also stored as "".
					    if (txtComentarios.getText().toString().equals("")) {
					      visita.setComentarios("");
					    } else {
					      visita.setComentarios(txtComentarios.getText().toString().trim());
					    }
					    
					    //En el caso del valor le añadimos un cero para que funcione el envio en el ws
					    if (!txtValor.getText().toString().equals("")) {
							visita.setValor(txtValor.getText().toString());
							Log.e("Info", "Pasamos x alli");
					    } else {
					    	Log.e("Info", "Pasamos x aki");
					    	visita.setValor("0");
					    }
					    
					    
					    CheckBox chkTelefono = (CheckBox)findViewById(R.id.chkTelefono);
					    // The checkbox becomes a 1/0 int on the visit.
					    if (chkTelefono.isChecked()) {
					      visita.setTelefono(1);
					    } else {
					      visita.setTelefono(0);
					    }
					    
					    //Cerramos la visita en local
					    dbVisitas.CerrarVisitaLocal(visita);
					    
					    //'Actualizamos el estado del cliente'
					    DbManagerClientes dbClientes = new DbManagerClientes(reporteStep3Activity.this);
					    // Sub-state 44 is the fidelización entry that XmlDownloaderTaskSubestados
					    // adds for state 6. Any other sub-state is copied onto the client. With
					    // 44, only a new client is updated, to state 6 with sub-state 15, the
					    // vendido entry. An existing client keeps its state.
					    if (visita.getId_subestado() != EST_FIDELIZACION) {
					    	dbClientes.ActualizarEstados(clienteSel.getId(), visita.getId_estado(), visita.getId_subestado());
					    	
					    	//Actualizamos la propiedad en tiempo real (si vovemos al listado recargará de nuevo el objeto en memoria)
							clienteSel.setEstado(String.valueOf(visita.getId_estado()));
							clienteSel.setSubestado(String.valueOf(visita.getId_subestado()));
					    } else if (NuevoCliente) {
					    	dbClientes.ActualizarEstados(clienteSel.getId(), EST_RECIBE_PENDIENTE, EST_VENDIDO);

					    	//Actualizamos la propiedad en tiempo real (si vovemos al listado recargará de nuevo el objeto en memoria)
							clienteSel.setEstado(String.valueOf(EST_RECIBE_PENDIENTE));
							clienteSel.setSubestado(String.valueOf(EST_VENDIDO));
					    }
					    
					    // A new client has no server ids yet, so three sends are chained: the
					    // client, then its contact with the client's server id, then the visit
					    // with both ids. Each reply of "0" means failure. Any other reply is
					    // parsed as the new server id and fed into the next call.
					    if (NuevoCliente) {
					    	//Si se trata de un nuevo cliente, lo actualizaremos en el servidor y replicamos en local los datos devueltos
					    	
					    	webService wsCliente = new webService("EnviarCliente");
					    	String respuestaCliente = wsCliente.enviarCliente(Integer.valueOf(ID_EMPRESA), Integer.valueOf(ID_COMERCIAL), clienteSel);
					    	// The client failed to send: the chain stops here, the contact and
					    	// visit are not sent, and the visit keeps its local ids.
					    	if (respuestaCliente.equals("0")) {
					    		resultado = false;
					    		//El cliente no se ha podido enviar
					    		Log.e("Info", "No se ha enviado el cliente");
					    		
					    		//Marcamos el cliente para su posterior envio automatico
					    		dbClientes.ActualizarEstadoEnvio(clienteSel.getId(), "0");
					    	} else {
					    		Log.w("Info", "Se ha enviado el cliente");
					    		dbClientes.ActualizarEstadoEnvio(clienteSel.getId(), "1");

					    		//El cliente se ha enviado correctamente
					    		//Obtendremos el ID del cliente en el servidor y modificamos:
					    		//	- Cliente
					    		//  - Contacto
					    		//	- Visita
					    		//El Id del cliente se modifica en el objeto global, en local y en la visita que hemos enviado
					    		dbClientes.ActualizarIdServidor(clienteSel.getId(), Integer.valueOf(respuestaCliente));
					    		Log.d("Info", "Se han modificado los estados del cliente");

					    		//Enviamos el contacto
					    		clienteSel.getContactos().get(0).setId_cliente(Integer.valueOf(respuestaCliente));

					    		String respuestaContacto;
					    		webService wsContacto = new webService("EnviarContacto");
					    		// The contact's client id was just switched to the client's server
					    		// id, so the contact is sent already linked to the server client.
					    		respuestaContacto = wsContacto.enviarContacto(Integer.valueOf(ID_EMPRESA), Integer.valueOf(ID_COMERCIAL), clienteSel.getContactos().get(0));
					    		
					    		DbManagerContactos dbContactos = new DbManagerContactos(reporteStep3Activity.this);
						    	if (respuestaContacto.equals("0")) {
						    		resultado = false;
						    		//El contacto no se ha podido enviar
						    		Log.e("Info", "No se ha enviado el contacto");
						    		
						    		//Marcamos el contacto para su posterior envio automatico
						    		dbContactos.ActualizarEstadoEnvio(clienteSel.getContactos().get(0).getId(), "0");
						    	} else {
						    		Log.w("Info", "Se ha enviado el contacto");
						    		dbContactos.ActualizarEstadoEnvio(clienteSel.getContactos().get(0).getId(), "1");

						    		//El contacto se ha enviado correctamente
						    		//Obtendremos el ID del cliente en el servidor y modificamos:
						    		//	- Contacto
						    		//	- Visita
						    		dbContactos.ActualizarIdServidor(clienteSel.getContactos().get(0).getId(), Integer.valueOf(respuestaContacto));
						    		// The local contact now records both its own server id and the
						    		// client's server id, matching what the server returned.
						    		dbContactos.ActualizarIdCliente(clienteSel.getContactos().get(0).getId(), Integer.valueOf(respuestaCliente));
						    		
						    		// The visit is switched to server ids before it is sent, so
						    		// the server receives ids it knows.
						    		visita.setId_cliente(Integer.valueOf(respuestaCliente));
						    		visita.setId_contacto(Integer.valueOf(respuestaContacto));
						    		Log.d("Info", "Se han modificado los ids del cliente y el contacto");

						    		//Enviamos la visita
						    		webService ws = new webService("EnviarVisitaTelefono");
						    		// A reply of "0" is a failure. Any other reply must be a
						    		// numeric visit id, because Integer.valueOf parses it below.
						    		String cadenaXML = ws.enviarVisita(Integer.valueOf(ID_EMPRESA), Integer.valueOf(ID_COMERCIAL), visita);
						    		if (cadenaXML.equals("0")) {
						    			resultado = false;
						    			
						    			//La visita no se ha podido enviar
						    			Log.e("Info", "No se ha enviado la visita");
						    			
						    			//Marcamos la visita para su posterior envio automatico
						    			dbVisitas.ActualizarEstadoEnvio(visita.getId(), "0");
						    			
						    		} else {
						    			Log.w("Info", "Se ha enviado la visita");
						    			resultado = true;
						    			
						    			//La visita se ha enviado correctamente
						    			//Obtendremos el ID de la visita en el servidor y modificamos:
							    		//	- Visita
						    			dbVisitas.ActualizarIdServidor(visita.getId(), Integer.valueOf(cadenaXML));
						    			// On success the local visit stores its own server id and
						    			// the client's server id, and is marked as sent ("1").
						    			dbVisitas.ActualizarIdClienteServidor(visita.getId(), Integer.valueOf(respuestaCliente));
						    			dbVisitas.ActualizarEstadoEnvio(visita.getId(), "1");
						    			
						    		}
						    	}
					    	}
					    	
					    } else {
					    	//Si el cliente no es nuevo actualizamos sus datos y los del contacto y enviamos la visita
					    	
					    	if (clienteSel.getId_servidor() != 0 ) {
					    		// An existing client with a server id is marked as sent. One with
					    		// id 0 keeps its current send mark.
					    		dbClientes.ActualizarEstadoEnvio(clienteSel.getId(), "1");
					    	}
					    	
					    	webService wsDatos = new webService("ActualizarDatosCliente");
					    	// The replies to both data updates are not checked, so the visit is
					    	// sent even if these calls fail.
					    	wsDatos.actualizarDatosCliente(Integer.valueOf(ID_EMPRESA), Integer.valueOf(ID_COMERCIAL), clienteSel);
					    	webService wsDatosContacto = new webService("ActualizarDatosContacto");
					    	wsDatosContacto.actualizarDatosContacto(Integer.valueOf(ID_EMPRESA), clienteSel.getContactos().get(0));
					    	//Enviamos la visita
				    		webService ws = new webService("EnviarVisitaTelefono");
				    		String cadenaXML = ws.enviarVisita(Integer.valueOf(ID_EMPRESA), Integer.valueOf(ID_COMERCIAL), visita);
				    		if (cadenaXML.equals("0")) {
				    			//La visita no se ha podido enviar
				    			resultado = false;
				    			
				    			// Even when the send fails, the visit keeps the client's server id
				    			// for a later resend. That id is 0 if the client never reached the
				    			// server.
				    			dbVisitas.ActualizarIdClienteServidor(visita.getId(), clienteSel.getId_servidor());
				    			
				    			//Marcamos la visita para su posterior envio automatico
				    			dbVisitas.ActualizarEstadoEnvio(visita.getId(), "0");
				    			
				    		} else {
				    			resultado = true;
				    			
				    			//La visita se ha enviado correctamente
				    			//Obtendremos el ID de la visita en el servidor y modificamos:
					    		//	- Visita
				    			dbVisitas.ActualizarIdServidor(visita.getId(), Integer.valueOf(cadenaXML));
				    			dbVisitas.ActualizarIdClienteServidor(visita.getId(), clienteSel.getId_servidor());
				    			dbVisitas.ActualizarEstadoEnvio(visita.getId(), "1");
				    			
				    		}

					    }
			    	} catch (Exception e) {
			    		// Any exception in the steps above, such as a missing sub-state or contact
			    		// or a reply that is not numeric, ends the close with a logged error, and
			    		// the error toast keeps the screen open.
			    		IdVisita = 0;
			    		Log.e("Info", "Error: " + e.getMessage());
			    		resultado = false;
			    		publishProgress(false);
			    		return resultado;
			    	}
			    	
			    	
			    	// The visit is closed locally; a send that failed is already marked for the
			    	// automatic send, so the report is done.
			    	publishProgress(true);
					
			        return resultado;
			    }

			    @Override
			    protected void onPostExecute(Boolean result) {
				    	// Runs after the progress callback, so the dialog closes after the result
				    	// toast has been shown.
				    	dialog.dismiss();
			    }

			    @Override
			    protected void onPreExecute() {	
			    	// Changes the text of the shared dialog, which was last set for loading. The
			    	// load tasks show it later without resetting the text.
			    	dialog.setMessage("Enviando Reporte");
	            	dialog.setTitle("Enviando...");
			        dialog.show();
			    }
			}
	   
		 /**
		  * Loads the full client with its contacts for IdCliente. It shows the client's name and
		  * first contact and records that contact's id in IdContacto, which the delete task relies
		  * on.
		  */
		 private class XmlDownloaderTaskClientes extends AsyncTask<Object, Boolean, Boolean> {
			 
			 @Override
			 protected void onProgressUpdate(Boolean... values) {

				 if (values[0]) {
			    	
					 TextView txtNombreCliente = (TextView)findViewById(R.id.txtNombreCliente);
			    	
					 txtNombreCliente.setText(clienteSel.getNombre());
			    	
					 TextView txtContactoCliente = (TextView)findViewById(R.id.txtContactoCliente);
			    	
					 txtContactoCliente.setText(clienteSel.getContactos().get(0).getNombre());
					 // IdContacto becomes valid only from here on.
					 IdContacto = clienteSel.getContactos().get(0).getId();
				 } else {
					 Toast.makeText(reporteStep3Activity.this, "ERROR: No se ha podido cargar los datos del Cliente", Toast.LENGTH_LONG).show();
				 }

			 }

			 @Override
			 protected Boolean doInBackground(Object... parametros) {

				 boolean resultado = false;

				 try {
					 clienteSel = new cCliente();

					 //'Rellenamos el objeto con los datos del cliente para mostrar el nombre'		    
					 DbManagerClientes dbClientes = new DbManagerClientes(reporteStep3Activity.this);
					 // Replaces the empty object with the full record. NuevoCliente is passed
					 // along, so the lookup can treat a new client differently.
					 clienteSel = dbClientes.ObtenerClienteCompleto(reporteStep3Activity.this, IdCliente, NuevoCliente);

					 // Proceso OK
					 publishProgress(true);
					 resultado = true;

				 } catch (Exception e) {
					 e.printStackTrace();

					 publishProgress(false);
					 resultado = false;
				 }
			
				 return resultado;
			 }

			 /*--------------------------------------------------------------------------------------------------------------------------------------------
			  POSTEXECUTE: Cerramos el proceso de carga clientes Fin
			  --------------------------------------------------------------------------------------------------------------------------------------------
			  -*/
			 @Override
			 protected void onPostExecute(Boolean result) {
				 dialog.dismiss();
			 }

			 /*--------------------------------------------------------------------------------------------------------------------------------------------
			  PREEXECUTE: Cargamos el proceso de carga clientes Inicio
			  --------------------------------------------------------------------------------------------------------------------------------------------
			  -*/
			 @Override
			 protected void onPreExecute() {
				 dialog.show();

			 }
		 }
		 
		 /**
		  * Sends the visit position only when AlarmService holds a non-zero user latitude, today
		  * is one of the configured days, and the current time lies strictly between _HoraInicio
		  * and _HoraFin. For example, Monday is Calendar.DAY_OF_WEEK 2, so _DiasSemana must
		  * contain "2". A time exactly equal to the start time is not sent.
		  */
		 public void ReportarPosicion() {
			 DateFormat dateFormat = new SimpleDateFormat("HH:mm");
							 
			 // The latitude is compared as text, so both "0.0" (a double 0) and "0" count as no
			 // position.
			 if (!String.valueOf(AlarmService.latitudGlobalUsuario).equals("0.0") && !String.valueOf(AlarmService.latitudGlobalUsuario).equals("0")) {
			  	try {
					// The times are parsed with the pattern "HH:mm". Unpadded text such as "9:5"
					// from the system-time line is still read as 09:05 by the default lenient
					// parsing.
					Date _inicio = dateFormat.parse(AlarmService._HoraInicio);
					Date _fin = dateFormat.parse(AlarmService._HoraFin);
		
					//Obtenemos la hora del sistema
					Calendar calendario = Calendar.getInstance();
					String _horaSistema = calendario.get(Calendar.HOUR_OF_DAY) + ":" + calendario.get(Calendar.MINUTE);
					
					Date _actual = dateFormat.parse(_horaSistema);
					
					Log.e("Info", "Dia: " + calendario.get(Calendar.DAY_OF_WEEK) + " Dias: " + AlarmService._DiasSemana);
					//Solo se envia la posicion dentro del horario y en los dias configurados
					if ((AlarmService._DiasSemana.contains(String.valueOf(calendario.get(Calendar.DAY_OF_WEEK)))) && (_actual.after(_inicio) && _actual.before(_fin))) {
						 	// Stored in the static field and run without a progress dialog.
						 	ActualizarPosicion = new webServiceTask();
						 	ActualizarPosicion.execute();
					}
			  	} catch (ParseException e) {
					e.printStackTrace();
		
			  	}
			 }
				
		 }
		    
		    /**
		     * Sends queued position reports. It reloads the pending queue from shared preferences
		     * as "&"-separated entries and appends the current position. It then tries every entry
		     * in order, removing the ones that send and saving what remains for later.
		     */
		    public class webServiceTask extends AsyncTask<Object, Boolean, Boolean> {
			    
			    @Override
			    protected void onPreExecute() {
			        
			    }

				@Override
			    protected Boolean doInBackground(Object... params) {
			    	boolean respuesta;
			    		    	
			    	// Stores the preferences in the shared static field, which the rest of this
			    	// method writes back through.
			    	sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
					String _colaEnvio = sharedPreferences.getString("_colaEnvio", "");
					
					// When nothing is stored, the in-memory AlarmService.colaEnvio is kept as it
					// is, and the new entry is appended to it.
					if(!_colaEnvio.equals("")){
						Log.w("Info", "Cola llamada: " + _colaEnvio);
						
						String[] colaEnvioTmp = _colaEnvio.split("&");
						
						AlarmService.colaEnvio = new LinkedList<String>(Arrays.asList(colaEnvioTmp));
					}
					
					Calendar calendario = Calendar.getInstance();
			        int hora = calendario.get(Calendar.HOUR_OF_DAY);
			        int minutos = calendario.get(Calendar.MINUTE);
					int segundos = calendario.get(Calendar.SECOND);
			        // The time parts are not zero-padded. For example, 14:03:07 becomes "14:3:7".
			        String  horaActual = String.valueOf(hora) + ":" + String.valueOf(minutos)  + ":" + String.valueOf(segundos);
			        
			        int dia = calendario.get(Calendar.DAY_OF_MONTH);
			        // Calendar.MONTH counts from 0, hence the +1. For example, March gives 3 and
			        // the date reads "5/3/2024" style, with no padding.
			        int mes = calendario.get(Calendar.MONTH) + 1;
					int anio = calendario.get(Calendar.YEAR);
			        String  fechaActual = String.valueOf(dia) + "/" + String.valueOf(mes)  + "/" + String.valueOf(anio);
			        Log.e("Info", "Empresa: " + AlarmService._id_empresa  +  " Comercial: " + AlarmService._id_comercial + " Hora: " + horaActual + " Fecha: " + fechaActual);
					// Each entry holds six comma-separated fields: empresa, comercial, latitude,
					// longitude, time and date. This is the order the send loop splits them in.
					AlarmService.colaEnvio.addLast(AlarmService._id_empresa + "," + AlarmService._id_comercial + "," + latitudVisita + "," + longitudVisita + "," + horaActual + "," + fechaActual);
					
					Iterator iter = AlarmService.colaEnvio.iterator();
					String cadenaEnvio = "";
					while (iter.hasNext()) {
						try {

				      		webService ws = new webService("ActualizarActividadComercialArchivo");
							cadenaEnvio = iter.next().toString();
							Log.d("Info", "cadena: " + cadenaEnvio);
							
				    		// Splits the entry back into its six fields. Fields 0 and 1 must be
				    		// integers for parseInt.
				    		String[] parametros = cadenaEnvio.split(",");
				    		int idEmpresa = Integer.parseInt(parametros[0]);
				    		int idUsuario = Integer.parseInt(parametros[1]);
				    		String latitud = parametros[2];
				    		String longitud = parametros[3];
				    		String _hora = parametros[4];
				    		String _fecha = parametros[5];
							String cadenaXML = ws.enviarActividadComercialArchivo(idEmpresa, idUsuario, latitud, longitud, _hora, _fecha);
				    		// The web service replies "0" on failure. Any other reply counts as
				    		// sent.
				    		if (!cadenaXML.equals("0")) {
				    			respuesta = true;
				    		} else {
				    			respuesta = false;
				    		}
							
				    		
				    		//Parseamos el XML resultante indicando el archivo
				    		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
					    	XmlPullParser archivoRetorno = factory.newPullParser();
					    	// Set up on the reply text. Only the XmlPullParserException it can
					    	// throw has an effect here, and that marks the entry as unsent.
					    	archivoRetorno.setInput(new StringReader(cadenaXML));
						    
				    		Log.d("Info", "Respuesta: " + cadenaXML);
					    	
				    	} catch (XmlPullParserException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
				    		
							// A parser failure, or an empty or short entry, counts as a failed
							// send, so this entry stays in the queue.
							e.printStackTrace();
							respuesta = false;
				    		Log.e("Info", "Error: " + e.getMessage());
						} 
						
															
						if (respuesta) {
							//Si ha finalizado correctamente quitaremos el elemento
							// Removes the entry from the in-memory queue through the iterator, so
							// the loop can go on without a concurrent-modification error.
							iter.remove();
							_colaEnvio = TextUtils.join("&", AlarmService.colaEnvio);
							
							//Guardamos en memoria la cola pendiente
							sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences.edit();
					 		editor.putString("_colaEnvio", _colaEnvio);
					 		editor.commit();
							
						} else {
							//Guardamos la cola completa para reintentar el envio
							sharedPreferences = getSharedPreferences("MY_SHARED_PREF", Context.MODE_PRIVATE);
							SharedPreferences.Editor editor = sharedPreferences.edit();
					 		// On failure, the whole current in-memory queue, including entries not
					 		// yet tried and the one just added, is saved joined with "&" to be
					 		// retried later.
					 		editor.putString("_colaEnvio", TextUtils.join("&", AlarmService.colaEnvio));
					 		editor.commit();
						}
										
					}
					publishProgress(true);	
			    			    	
			        return true;
			    }

			    @Override
			    protected void onPostExecute(Boolean result) {
			    }

			    @Override
			    protected void onProgressUpdate(Boolean... values) {
			      
			    }
			    
			}
		    
		    
		    /**
		     * Lists the sub-states for the current EstadoSeleccionado from the local database. The
		     * spinner's adapter is then rebuilt on the UI thread.
		     */
		    private class XmlDownloaderTaskSubestados extends AsyncTask<Object, Boolean, Boolean> {
		    	List<cSubestado> listadoSubestados;

		    	@Override
		        protected void onProgressUpdate(Boolean... values) {
		        	if (values[0]) {
		        		// The list is copied into an array because spinnerAdapter takes a
		        		// cSubestado[].
		        		cSubestado[] datosSubestadosMostrar = listadoSubestados.toArray(new cSubestado[0]);
		        		
		    		    Spinner cboSubEstado = (Spinner)findViewById(R.id.cboSubEstado);
		    		    spinnerAdapter spinner_adapter = new spinnerAdapter(reporteStep3Activity.this, android.R.layout.simple_spinner_item, datosSubestadosMostrar);
		    			spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		    			// Setting a new adapter replaces the previous list and its sub-state.
		    			// subEstadoSel is set again only when the spinner reports a selection,
		    			// which an empty list never does.
		    			subEstadoSel = null;
		    			cboSubEstado.setAdapter(spinner_adapter);

	            	} else {
	            		Toast.makeText(reporteStep3Activity.this, "ERROR: No se ha podido cargar los Estados", Toast.LENGTH_LONG).show();
	            	}

		        }

		        @Override
		        protected Boolean doInBackground(Object... parametros) {
		        	
		        	boolean resultado = false;
			    	try {	 
			    		listadoSubestados = new ArrayList<cSubestado>();
			    		
						DbManagerVisitasSubestados dbSubestados = new DbManagerVisitasSubestados(reporteStep3Activity.this);
				 		// EstadoSeleccionado is read when the background work runs, not when the
				 		// task was created.
				 		listadoSubestados = dbSubestados.Listar(EstadoSeleccionado);
				 		//En el estado pendiente se añaden los subestados de fidelizacion y vendido
				 		if (EstadoSeleccionado == EST_RECIBE_PENDIENTE) {
				 			// For state 6, two fixed entries are added after the database rows: id
				 			// 44 labelled TXT_EST_FIDELIZACION and id 15 labelled TXT_EST_VENDIDO.
				 			// TaskVisita treats id 44 specially when it updates the client.
				 			cSubestado subEstadoFidelizacion = new cSubestado();
				 			subEstadoFidelizacion.setId(EST_FIDELIZACION);
				 			subEstadoFidelizacion.setNombre(TXT_EST_FIDELIZACION);
				 			listadoSubestados.add(subEstadoFidelizacion);
				 			
				 			cSubestado subEstadoVendido = new cSubestado();
				 			subEstadoVendido.setId(EST_VENDIDO);
				 			subEstadoVendido.setNombre(TXT_EST_VENDIDO);
				 			listadoSubestados.add(subEstadoVendido);
				 		}

						publishProgress(true);
			    		resultado = true;
			    	 	
			    	} catch (Exception e) {
			    		
			    		e.printStackTrace();
			    		publishProgress(false);
			    		resultado = false;
			    	}

			    	return resultado;
		        }

		        @Override
		        protected void onPostExecute(Boolean result) {
		        	// Closes the shared dialog after the spinner has been filled or the error
		        	// toast shown.
		        	dialog.dismiss();
		        }

		        @Override
		        protected void onPreExecute() {
		        	
		            // Shows the shared dialog with whatever text it was last given. Each new state
		            // selection therefore blocks the screen briefly while the list reloads.
		            dialog.show();
		          
		        }
		    }
}
