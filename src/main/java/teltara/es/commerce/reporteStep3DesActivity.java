/*
 * Runs the last step of a visit report: the user picks one outcome, fills in the details, and
 * closes the visit. Six image buttons set the outcome. Each button toggles through a "0"/"1"
 * String tag. Turning a button on stores its number in EstadoSeleccionado and calls
 * configEstadosPanel, which enables the details controls and loads the matching sub-states into
 * the spinner on a background task. The close button asks for confirmation, then CerrarVisita
 * copies the screen values into reporteVisita and reporteCliente, saves client, contact and visit
 * to the local databases, and may start webServiceTask to send queued position entries. The panel
 * stays disabled until an outcome is on, so that step must come before closing.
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
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cContacto;
import teltara.es.commerce.clases.cSubestado;
import teltara.es.commerce.servicios.AlarmService;
import teltara.es.commerce.webservice.webService;

/**
 * Keeps the chosen outcome in EstadoSeleccionado (0 means none) and the chosen sub-state in
 * subEstadoSel; both the background task and CerrarVisita read these fields.
 */
public class reporteStep3DesActivity extends baseActivity {
	
	// FIDELIZACION: 44
	
	int EstadoSeleccionado=0;
	/**
	 * Null until the spinner's listener reports a selection from the current list (an empty list
	 * reports none); CerrarVisita reads its id.
	 */
	cSubestado subEstadoSel=null;
	/**
	 * Replaced by a new task on every CargarComboSubestados call.
	 */
	XmlDownloaderTaskSubestados subestadosDownloader;
	/**
	 * Built once in ConfigurarDialogoCarga and shown and hidden around each sub-state load.
	 */
	ProgressDialog dialog = null;
	/**
	 * Static; holds the most recent position task started by ReportarPosicion.
	 */
	public static webServiceTask ActualizarPosicion; // Para enviar la posicion
	/**
	 * Copied from INSTALADORES in onCreate; when true, every button uses the icono_inst_*
	 * drawables instead of the plain ones.
	 */
	boolean Instaladores=true;
	/**
	 * Static; webServiceTask re-fetches it before each read or write of the "_colaEnvio" key.
	 */
	public static SharedPreferences sharedPreferences;
	
	/**
	 * The setup order matters: the load dialog must exist before any button can start
	 * XmlDownloaderTaskSubestados, because that task's onPreExecute shows it.
	 */
	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.reporte_step3);
        // Taken before the drawable choices below, which all branch on it.
        Instaladores=INSTALADORES;
        CargarDatosComercial(); // Para cargar los datos del comercial
        ConfigurarDialogoCarga();
        // Reads contact index 0, so reporteCliente must hold at least one contact when this screen
        // opens.
        CargarDatosCliente(); // Para cargar los datos del cliente
        
        final Spinner cboSubEstado=(Spinner)findViewById(R.id.cboSubEstado);
        final Button btnCerrarVisita=(Button)findViewById(R.id.btnCerrarVisita);
        final EditText txtComentarios=(EditText)findViewById(R.id.txtComentarios);
        final EditText txtValor=(EditText)findViewById(R.id.txtValor);
        final CheckBox chkTelefono=(CheckBox)findViewById(R.id.chkTelefono);
        // Only configEstadosPanel(true) enables these controls again, so the visit cannot be
        // closed before an outcome is turned on.
        chkTelefono.setEnabled(false); // Por defecto desactivado el CheckBox
        cboSubEstado.setEnabled(false); // Por defecto desactivado el Spinner
        btnCerrarVisita.setEnabled(false);
        txtComentarios.setEnabled(false);
        txtValor.setEnabled(false);
        
        final ImageButton btnNoRecibe=(ImageButton)findViewById(R.id.btnNoRecibe); // NO
        final ImageButton btnVolver=(ImageButton)findViewById(R.id.btnVolver); // VOLVER LLAMAR
        final ImageButton btnRecibe=(ImageButton)findViewById(R.id.btnRecibe); // VENDIDO
        final RelativeLayout capaEstadoVendido=(RelativeLayout)findViewById(R.id.capaEstadoVendido);
        
        final ImageButton btnRecibeNoInteresa=(ImageButton)findViewById(R.id.btnRecibeNoInteresa); // NO INSTALAR
        final ImageButton btnRecibeVolver=(ImageButton)findViewById(R.id.btnRecibeVolver); // INSTALAR OTRO DIA
        final ImageButton btnRecibePendiente=(ImageButton)findViewById(R.id.btnRecibePendiente); // INSTALAR TERMINADA
        
    	// In installer mode the starting backgrounds are swapped to the off icons; otherwise the
    	// layout's own backgrounds stay.
    	if(Instaladores){
	        // CAMBIO DE COLORES
	        btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_no_off)); // NO INSTALAR
	 		btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_volver_off)); // INSTALAR OTRO DIA
	 		btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_off)); // INSTALAR OK
	 			        
	        btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_ko_off)); // NO INSTALAR
	        btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_volver_off)); // INSTALAR OTRO DIA
	        btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_ok_off)); // INSTALAR OK
    	}
      
        // First-row outcome 1. Turning it on clears all five other tags, so it is the only button
        // left marked "1".
        btnNoRecibe.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	// Set before the tag test, so it also runs when the button is being turned off;
		    	// configEstadosPanel(false) then sets it back to 0.
		    	EstadoSeleccionado=EST_NO_RECIBE;
		    
		    	// The tag is compared as a String, so each button must start with a String tag of
		    	// "0" or "1".
		    	if(btnNoRecibe.getTag().equals("0")){ // Activo NO
		    		btnNoRecibe.setTag("1");
		    		btnVolver.setTag("0");
		    		btnRecibe.setTag("0");
		    		btnRecibeNoInteresa.setTag("0");
		    		btnRecibeVolver.setTag("0");
		    		btnRecibePendiente.setTag("0");
		    		
        			if(Instaladores){
        				// CAMBIO DE COLORES
        				btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_no_on)); // NO INSTALAR
        		 		btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_volver_off)); // INSTALAR OTRO DIA
        		 		btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_off)); // INSTALAR OK
        		 			        
        		        btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_ko_off)); // NO INSTALAR
        		        btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_volver_off)); // INSTALAR OTRO DIA
        		        btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_ok_off)); // INSTALAR OK
        	    	}
        			else{
		    		// CAMBIO DE COLORES
        			btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_no_on));
		 			btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volver_off));
		 			btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_recibe_off));
		 			        
		 			btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
		 			btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
		 			btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
        			}
		 			
		 			// Enables the panel and starts the sub-state load for state 1; the sold-layer
		 			// is hidden because it belongs only to outcome 3.
		 			configEstadosPanel(true);
		 			capaEstadoVendido.setVisibility(View.GONE);
		 		}
		    	else{ // Desactivo NO
		    		if(Instaladores){
	    				// CAMBIO DE COLORES
        		 		btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_no_off)); // NO INSTALAR
	    	    	}
        			else{
		    		btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_no_off));
        			}
		    		btnNoRecibe.setTag("0");
		    		configEstadosPanel(false);
		    	}
		    }
		  });
        
        // First-row outcome 2. Turning it on clears only the first-row tags, but repaints all
        // three second-row buttons to off.
        btnVolver.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	EstadoSeleccionado=EST_VOLVER;
		    
		    	if(btnVolver.getTag().equals("0")){ // Activo VOLVER LLAMAR
		    		btnVolver.setTag("1");
		    		btnNoRecibe.setTag("0");
		    		btnRecibe.setTag("0");
		    		
		    		if(Instaladores){
	    				// CAMBIO DE COLORES
		    			btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_volver_on)); // INSTALAR OTRO DIA
	        			btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_no_off)); // NO INSTALAR
	        		 	btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_off)); // INSTALAR OK
	        		 			        
	        		    btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_ko_off)); // NO INSTALAR
	        		    btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_volver_off)); // INSTALAR OTRO DIA
	        		    btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_ok_off)); // INSTALAR OK
		    		}
		    		else{
		    		// CAMBIO DE COLORES
		    			btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volver_on));
	        			btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_no_off));
	        		 	btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_recibe_off));
	        		 			        
	        		    btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
	        		    btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
	        		    btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
		    		}
		 			
		    		// Loads the sub-states for state 2 and hides the sold-layer.
		    		configEstadosPanel(true);
		    		capaEstadoVendido.setVisibility(View.GONE);
		 		}
		    	else{ // Desactivo VOLVER LLAMAR
		    		if(Instaladores){
	    				// CAMBIO DE COLORES
		    			btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_volver_off)); // INSTALAR OTRO DIA
	        		}
		    		else{
		    		btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volver_off));
		    		}
		    		btnVolver.setTag("0");
		    		configEstadosPanel(false);
		    	}
		    }
		  });
        
        // First-row outcome 3 works differently: it does not enable the panel, but opens
        // capaEstadoVendido so that one of the second-row outcomes 4 to 6 is chosen next.
        btnRecibe.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	EstadoSeleccionado=EST_RECIBE;
		    
		    	if(btnRecibe.getTag().equals("0")){ // Activo VENDIDO
		    		btnRecibe.setTag("1");
		    		btnNoRecibe.setTag("0");
		    		btnVolver.setTag("0");
		    		// The second row is shown off below, so its tags go off too.
		    		btnRecibeNoInteresa.setTag("0");
		    		btnRecibeVolver.setTag("0");
		    		btnRecibePendiente.setTag("0");
		    		
		    		if(Instaladores){
	    				// CAMBIO DE COLORES
		    				btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_on)); // INSTALAR OK
		    				btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_no_off)); // NO INSTALAR
		    				btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_volver_off)); // INSTALAR OTRO DIA
		    				        
		    				btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_ko_off)); // NO INSTALAR
		    				btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_volver_off)); // INSTALAR OTRO DIA
		    				btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_ok_off)); // INSTALAR OK
		    		}
		    		else{
		    		// CAMBIO DE COLORES
		    			btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_recibe_on));
		    			btnNoRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_no_off));
		    			btnVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volver_off));
		 			        
		    			btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
		    			btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
		    			btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
		    		}

		    		// configEstadosPanel(false) resets EstadoSeleccionado, so after this click it
		    		// reads 0, not 3, and the close button stays disabled until a second-row
		    		// button is turned on.
		    		configEstadosPanel(false);
		    		// Set after configEstadosPanel, which does not change this layer's visibility.
		    		capaEstadoVendido.setVisibility(View.VISIBLE);
		 		}
		    	else{ // Desactivo VENDIDO
		    		if(Instaladores){
		    			btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_off));
	    			}
	    			else{
	    				btnRecibe.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_recibe_off));
	    			}
		    		btnRecibe.setTag("0");
		    		// Hiding the layer also hides the second-row buttons, whatever their tags
		    		// hold.
		    		capaEstadoVendido.setVisibility(View.GONE);
		    		configEstadosPanel(false);
		    	}
		    }
		  });
        
        // Second-row outcome 4. Turning it on touches only the second-row tags and icons; the
        // first row keeps its state.
        btnRecibeNoInteresa.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	EstadoSeleccionado=EST_RECIBE_NO_INTERESA;
		    	if(btnRecibeNoInteresa.getTag().equals("0")){ // Activo INSTALADA NO TERMINADA
		    		btnRecibeNoInteresa.setTag("1");
		    		if(Instaladores){
		    			// CAMBIO DE COLORES
		    			btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_ko_on)); // NO INSTALAR
		            	btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_volver_off)); // INSTALAR OTRO DIA
		    	 		btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_ok_off)); // INSTALAR OK
		 			}
		    		else{			
		    			// CAMBIO DE COLORES
		    			btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_on));
		            	btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
		    	 		btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
		 			}
		    		
		    		// Starts the sub-state load before the other second-row tags are cleared. The
		    		// task reads EstadoSeleccionado when it runs in the background, not when it is
		    		// created.
		    		configEstadosPanel(true);
		    		btnRecibeVolver.setTag("0");
		    		btnRecibePendiente.setTag("0");
		    		btnRecibePendiente.setTag("0");
		 		}
		    	else{ // Desactivo INSTALADA NO TERMINADA
		    		if(Instaladores){
	    				// CAMBIO DE COLORES
		    			btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_ko_off)); // NO INSTALAR
	        		}
		    		else{
		    		btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
		    		}
		    		btnRecibeNoInteresa.setTag("0");
		    		configEstadosPanel(false);
		    	}
		    }
		  });
        
        // Second-row outcome 5; it follows the same toggle pattern as outcome 4.
        btnRecibeVolver.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	EstadoSeleccionado=EST_RECIBE_VOLVER;
		    	if(btnRecibeVolver.getTag().equals("0")){ // Activo VOLVER CITA
		    		btnRecibeVolver.setTag("1");
		    		
		    		if(Instaladores){
		    			// CAMBIO DE COLORES
		    			btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_volver_on)); // INSTALAR OTRO DIA
	            		btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_ko_off)); // NO INSTALAR
	    	 			btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_ok_off)); // INSTALAR OK
		    		}
		    		else{		    		
	    			// CAMBIO DE COLORES
		    			btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_on));
	            		btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
	    	 			btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
		    		}
		    		
		    		// Loads the sub-states for state 5 and clears the other two second-row tags.
		    		configEstadosPanel(true);
		    		btnRecibeNoInteresa.setTag("0");
		    		btnRecibePendiente.setTag("0");
		 		}
		    	else{ // Desactivo VOLVER CITA
		    		if(Instaladores){
		    			// CAMBIO DE COLORES
		    			btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_volver_off)); // INSTALAR OTRO DIA
	        		}
		    		else{
		    		btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
		    		}
		    		btnRecibeVolver.setTag("0");
		    		configEstadosPanel(false);
		    	}
		    }
		  });
        
        // Second-row outcome 6; the sub-state task adds two built-in entries to this state's list.
        btnRecibePendiente.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	EstadoSeleccionado=EST_RECIBE_PENDIENTE;
		    	if(btnRecibePendiente.getTag().equals("0")){ // Activo INSTALADA TERMINADA
		    		btnRecibePendiente.setTag("1");
		    		if(Instaladores){
		    			// CAMBIO DE COLORES
		    			btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_ok_on)); // INSTALAR OK
	            		btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_volver_off)); // INSTALAR OTRO DIA
	    	 			btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_ko_off)); // NO INSTALAR
		    		}
		    		else{
		    			// CAMBIO DE COLORES
		    			btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_on));
	            		btnRecibeVolver.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_volverint_off));
	    	 			btnRecibeNoInteresa.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_noint_off));
		    		}
		    		
		    		// Loads the sub-states for state 6, including the entries with ids 44 and 15.
		    		configEstadosPanel(true);
		    		btnRecibeNoInteresa.setTag("0");
		    		btnRecibeVolver.setTag("0");
		 		}
		    	else{ // Desactivo INSTALADA TERMINADA
		    		if(Instaladores){
		    			// CAMBIO DE COLORES
		    			btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_inst_recibe_ok_off)); // INSTALAR OK
		    		}
		    		else{
		    			btnRecibePendiente.setBackgroundDrawable(getResources().getDrawable(R.drawable.icono_ok_off));
		    		}
		    		btnRecibePendiente.setTag("0");
		    		configEstadosPanel(false);
		    	}
		    }
		  });
        
        // Stores the chosen cSubestado whenever the spinner reports a selection; the switch only
        // reacts when the source is cboSubEstado.
        cboSubEstado.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
		    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
           	 
		        switch (parent.getId()) {
		            case R.id.cboSubEstado:		            	
		            	subEstadoSel=(cSubestado)parent.getItemAtPosition(pos);
		                break;
		        }
		    }

		    public void onNothingSelected(AdapterView<?> parent) { }
		});
        
        // Reachable only while configEstadosPanel(true) has left the button enabled.
        btnCerrarVisita.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View v) {
		    	preguntarConfirmacion(); // Preguntamos
		    }
		  });
	}
	

	/**
	 * Fills the footer with the sales rep record looked up by ID_COMERCIAL and loads the company
	 * logo from the configuration folder.
	 */
	private void CargarDatosComercial() { // Para cargar los datos del comercial
		// Comercial
    	cComercial _Comercial;
    	DbManagerComercial dbComercial=new  DbManagerComercial(reporteStep3DesActivity.this);
    	_Comercial=dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));
        TextView txtPieEmpresa=(TextView)findViewById(R.id.txtPieEmpresa);
        txtPieEmpresa.setText(_Comercial.getNombre());
        // Imagen
        ImageView imgLogoEmpresa=(ImageView)findViewById(R.id.imgLogoEmpresa);
	    File imgFile =  new  File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
	    // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded, and
	    // setImageBitmap(null) then leaves the view empty.
	    Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
	    imgLogoEmpresa.setImageBitmap(bitmap);
	}
	
	/**
	 * The dialog cannot be cancelled, so the user cannot dismiss it while sub-states load; only
	 * onPostExecute closes it.
	 */
	private void ConfigurarDialogoCarga() {
		dialog = new ProgressDialog(this);
        dialog.setMessage("Cargando datos");
        dialog.setTitle("Cargando...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.dialog.setCancelable(false);
	}
	
	/**
	 * Shows the client name and the name of the first contact.
	 */
	private void CargarDatosCliente() {		
		TextView txtNombreCliente=(TextView)findViewById(R.id.txtNombreCliente);
        txtNombreCliente.setText(reporteCliente.getNombre());
        
        TextView txtContactoCliente=(TextView)findViewById(R.id.txtContactoCliente);
        txtContactoCliente.setText(reporteCliente.getContactos().get(0).getNombre());
	}
	
	/**
	 * The one switch for the details panel; it looks up its views by id on every call instead of
	 * keeping references.
	 */
	private void configEstadosPanel(boolean Activar){		
		CheckBox chkTelefono=(CheckBox)findViewById(R.id.chkTelefono);
        Spinner cboSubEstado=(Spinner)findViewById(R.id.cboSubEstado);
        Button btnCerrarVisita=(Button)findViewById(R.id.btnCerrarVisita);
        RelativeLayout layout=(RelativeLayout)findViewById(R.id.capaEstadoVendido);
        EditText txtComentarios=(EditText)findViewById(R.id.txtComentarios);
        EditText txtValor=(EditText)findViewById(R.id.txtValor);
		if(Activar){			
			// Reloads the list on every activation, so the spinner always matches the outcome just
			// turned on.
			CargarComboSubestados();
	        chkTelefono.setEnabled(true);
	        cboSubEstado.setEnabled(true);
	        btnCerrarVisita.setEnabled(true);
	        txtComentarios.setEnabled(true);
	        txtValor.setEnabled(true);
	        
	        // The background swap gives a visual cue that the button is enabled.
	        btnCerrarVisita.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_check));
		}
		else{
			// This reset is why turning a button off, or turning on outcome 3, leaves no outcome
			// selected.
			EstadoSeleccionado=0;
			chkTelefono.setEnabled(false);
			cboSubEstado.setEnabled(false);
			btnCerrarVisita.setEnabled(false);
			txtComentarios.setEnabled(false);
			txtValor.setEnabled(false);
			
			btnCerrarVisita.setBackgroundDrawable(getResources().getDrawable(R.drawable.boton_check_off));
		}
	}
	
	/**
	 * A new task is created each time because an AsyncTask instance can be executed only once.
	 */
	private void CargarComboSubestados() {
		subestadosDownloader =new XmlDownloaderTaskSubestados();
        subestadosDownloader.execute();
	}
	
	// ------------------------------------------------------------------------- FUNCIONES INTERNAS
	
	public void preguntarConfirmacion() {
		 // 1. Instancia de AlertDialog.Builder con este constructor
		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(reporteStep3DesActivity.this);
		// Offers three choices: Confirmar closes the visit, Cancelar only dismisses, and the
		// neutral button closes the visit and then opens a calendar event editor.
		dialogo1.setTitle("Finalizar Reporte");
		dialogo1.setMessage("¿ Desea finalizar este Reporte ?");
		// Not cancelable, so back or an outside touch cannot dismiss the dialog; the user must
		// pick a button.
		dialogo1.setCancelable(false);
		dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialogo1, int id) {
			  CerrarVisita();
		  }
		});
		dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialogo1, int id) {
		      dialogo1.dismiss();
		  }
		});
	
		// CerrarVisita runs first. Its finish() only asks for the activity to close, so the intent
		// below still starts; without that finish() the visit was not saved and no event opens.
		dialogo1.setNeutralButton("Confirmar y Calendario", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialogo1, int id) {
				CerrarVisita();
				if(!isFinishing()){ // Visita no guardada
					return;
				}
				
				try {
					Intent intent = new Intent(Intent.ACTION_EDIT);
					// ACTION_EDIT with the event item type asks a calendar app for a new all-day
					// event. The title has the form "Client - Contact", and the description is the
					// raw comments text.
					intent.setType("vnd.android.cursor.item/event"); 
					intent.putExtra("allDay", true);				
					intent.putExtra("title", reporteCliente.getNombre() + " - " + reporteCliente.getContactos().get(0).getNombre());
					EditText txtComentarios=(EditText)findViewById(R.id.txtComentarios);
					intent.putExtra("description", txtComentarios.getText().toString());
				
					startActivity(intent);
				} catch (Exception e) {
					Log.e("Info", "Error Calendario: " + e.getMessage());
				}
			}
		});
		dialogo1.show();
    }
	
	
	/**
	 * Copies the screen values into reporteVisita, sets the client's states from them, then saves
	 * client, contact and visit locally and reports position.
	 */
	private void CerrarVisita(){
		// Without a sub-state (the outcome has none) the visit cannot be closed.
		if(subEstadoSel==null){
			Toast.makeText(reporteStep3DesActivity.this, "ERROR: No se ha podido cerrar la visita", Toast.LENGTH_LONG).show();
			return;
		}
		// Cargar la hora actual de fin de la Visita
		Calendar calendario = Calendar.getInstance();
		// Hour and minute are not zero-padded: 9:05 becomes "9:5".
		String horaActual = String.valueOf(calendario.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(calendario.get(Calendar.MINUTE));
		reporteVisita.setHora_fin(horaActual);
		          		          
		// The state is stored twice, as text and as an int, and the sub-state is stored the same
		// way.
		reporteVisita.setEstado(String.valueOf(EstadoSeleccionado)); // Estados
		reporteVisita.setSubestado(String.valueOf(subEstadoSel.getId())); 	     
		reporteVisita.setId_estado(EstadoSeleccionado);
		reporteVisita.setId_subestado(subEstadoSel.getId());
		
		  // Comentarios        
		EditText txtComentarios=(EditText)findViewById(R.id.txtComentarios);
		EditText txtValor=(EditText)findViewById(R.id.txtValor);
		
		// Non-empty text is trimmed, so "  ok " is stored as "ok", and text made only of spaces
		// becomes "".
		if(txtComentarios.getText().toString().equals("")){
			reporteVisita.setComentarios("");
		}
		else{
			reporteVisita.setComentarios(txtComentarios.getText().toString().trim());
		}
		
		// The value is kept as the raw text typed; an empty field is stored as "0".
		if(!txtValor.getText().toString().equals("")){
			reporteVisita.setValor(txtValor.getText().toString());
		}
		else{
			reporteVisita.setValor("0");
		}
		
		CheckBox chkTelefono=(CheckBox)findViewById(R.id.chkTelefono);
		// The checkbox is mapped to 1 when checked and 0 otherwise.
		int telefono=0;
		if(chkTelefono.isChecked()){
			telefono=1;
		}
		reporteVisita.setTelefono(telefono);
		
		// Asignar estados al cliente
		if(reporteVisita.getId_subestado()!=EST_FIDELIZACION){ // Si no es FIDELIZACION
			reporteCliente.setEstado(String.valueOf(reporteVisita.getId_estado()));
			reporteCliente.setSubestado(String.valueOf(reporteVisita.getId_subestado()));
		}
		else{
			if(reporteCliente.isNuevo()){
				reporteCliente.setEstado(String.valueOf(EST_RECIBE_PENDIENTE));
				reporteCliente.setSubestado(String.valueOf(EST_VENDIDO));
			}
		}		
    	
    	// Guardar datos
		try {
			DbManagerClientes dbClientes=new DbManagerClientes(reporteStep3DesActivity.this);
			DbManagerContactos dbContactos=new DbManagerContactos(reporteStep3DesActivity.this);
			
    		// A new client is inserted first, because its generated id must be put on the first
    		// contact and the visit before the contact is inserted.
    		if(reporteCliente.isNuevo()){
    			int idNuevoCliente=dbClientes.NuevoRegistroLocal(reporteCliente);
    			reporteCliente.getContactos().get(0).setId_cliente(idNuevoCliente);
    			reporteVisita.setId_cliente(idNuevoCliente);
    			dbContactos.NuevoRegistroLocal(reporteCliente.getContactos().get(0));
    		}
    		else{ // Actualizacion
    			// An existing client is updated, its send flag is set to "0", and its states are
    			// written as ints.
    			dbClientes.ActualizarDatos(reporteCliente); // Actualizamos los datos
    			dbClientes.ActualizarEstadoEnvio(reporteCliente.getId(), "0"); // Estado de envio a 0
    			// Integer.parseInt throws on non-numeric text; that exception reaches the catch
    			// below, which shows the error toast.
    			dbClientes.ActualizarEstados(reporteCliente.getId(), Integer.parseInt(reporteCliente.getEstado()), Integer.parseInt(reporteCliente.getSubestado())); // Actualizamos los estados
    			if(reporteCliente.getContactos().get(0).getId()==0){ // Contacto nuevo: el cliente no tenía contactos
    				reporteCliente.getContactos().get(0).setId_cliente(reporteCliente.getId());
    				dbContactos.NuevoRegistroLocal(reporteCliente.getContactos().get(0));
    			}else{
    				dbContactos.ActualizarDatosLocal(reporteCliente.getContactos().get(0));
    				dbContactos.ActualizarEstadoEnvio(reporteCliente.getContactos().get(0).getId(), "0"); // Estado de envio a 0
    			}
    		}
			    				
			// The visit is linked to the first contact's server id.
			reporteVisita.setId_contacto(reporteCliente.getContactos().get(0).getId_servidor()); // Id del contacto para poder actualizar la visita: 1er Contacto
					    		    
			DbManagerVisitas dbVisitas=new DbManagerVisitas(reporteStep3DesActivity.this);
			// Saved last, so for a new client it already carries the generated client id.
			dbVisitas.CrearVisitaLocal(reporteVisita);	
					    				
			Toast.makeText(reporteStep3DesActivity.this, "El reporte se ha realizado con EXITO", Toast.LENGTH_LONG).show();
			
			// Reporte lo que queda en AlarmService y guardado en SharedPreference
			ReportarPosicion();
			
			finish();
        }
		catch(Exception ex) {
			Toast.makeText(reporteStep3DesActivity.this, "ERROR: No se ha podido cerrar la visita", Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Starts webServiceTask only if the global latitude is non-zero, today is one of the enabled
	 * weekdays, and the time now lies strictly between _HoraInicio and _HoraFin.
	 */
	public void ReportarPosicion(){
		//Comparar si estamos dentro de una franja horaria de funcionamiento del servicio
		DateFormat dateFormat = new SimpleDateFormat("HH:mm");
		// The latitude is compared as text against both "0.0" and "0", so either zero form counts
		// as no position.
		if(!String.valueOf(AlarmService.latitudGlobalUsuario).equals("0.0") && !String.valueOf(AlarmService.latitudGlobalUsuario).equals("0")){
			try {
				Date horaIni = dateFormat.parse(AlarmService._HoraInicio);
				Date horaFin = dateFormat.parse(AlarmService._HoraFin);
				
				Calendar calendario = Calendar.getInstance();
				// All three times are parsed with the same "HH:mm" pattern, so only the time of
				// day is compared. "9:5" parses as 09:05.
				Date horaActual = dateFormat.parse(String.valueOf(calendario.get(Calendar.HOUR_OF_DAY)) + ":" + String.valueOf(calendario.get(Calendar.MINUTE))); // 24 Horas
				
				Log.e("Info", "Dia: " + calendario.get(Calendar.DAY_OF_WEEK) + " Dias: " + AlarmService._DiasSemana); // 1-dom, ..., 7-sab
				// Calendar.DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the check
				// looks for that number within _DiasSemana.
				if(AlarmService._DiasSemana.contains(String.valueOf(calendario.get(Calendar.DAY_OF_WEEK)))){ // Estamos en uno de los dias habilitados
					
					// The bounds are exclusive: with a start of "08:00" and an end of "20:00",
					// both 08:00 and 20:00 send nothing.
					if(horaActual.after(horaIni) && horaActual.before(horaFin)){ // hora actual dentro del intervalo
						ActualizarPosicion=new webServiceTask();
						ActualizarPosicion.execute();
					}
				}
			} 
			catch (ParseException e) {
					e.printStackTrace();
			}
		}
	}
		
	
	/**
	 * super.onBackPressed() is never called, so back only opens this dialog. Confirming drops the
	 * report without saving anything.
	 */
	@Override
	public void onBackPressed() {
		// 1. Instancia de AlertDialog.Builder con este constructor
		AlertDialog.Builder dialogo1 = new AlertDialog.Builder(reporteStep3DesActivity.this);
		dialogo1.setTitle("Abandonar Reporte");
		dialogo1.setMessage("¿ Desea ANULAR este REPORTE ?");
		dialogo1.setCancelable(false);
		dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialogo1, int id) {
			  // Clears both report objects before finish(), so nothing from this report is kept.
			  reporteCliente=null;
			  reporteVisita=null;
		      finish();
		      Toast.makeText(reporteStep3DesActivity.this, "Se ha eliminado el reporte", Toast.LENGTH_LONG).show();
		  }
		});
		dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
		  public void onClick(DialogInterface dialogo1, int id) {
		      dialogo1.dismiss();
		  }
		});
	
		dialogo1.show();		
	}
	
	// -------------------------------------------------------------------- TAREAS ASYNCRONAS
	
	
	private class XmlDownloaderTaskSubestados extends AsyncTask<Object, Boolean, Boolean> {
        
		/**
		 * Filled in doInBackground and read on the UI thread in onProgressUpdate.
		 */
		List<cSubestado> listadoSubestados;
		
        /**
         * Lists the local sub-states for the current EstadoSeleccionado; for state 6 it appends
         * two entries.
         */
        @Override
        protected Boolean doInBackground(Object... parametros) {
        	try {	
				listadoSubestados=new ArrayList<cSubestado>();
            	
            	// Creamos la conexión con la base de datos local
        		DbManagerVisitasSubestados dbSubestados=new DbManagerVisitasSubestados(reporteStep3DesActivity.this);
        		
        		// Completamos la lista con los datos existentes en la base de datos local         		
        		listadoSubestados=dbSubestados.Listar(EstadoSeleccionado);
        		
        		// The two entries go after the database rows, so they appear at the end of the
        		// spinner.
        		if(EstadoSeleccionado==EST_RECIBE_PENDIENTE){ // Estado 6: añadimos los subestados Fidelizacion y Vendido
        			// Crear subestado a medida
        			cSubestado subEstadoFidelizacion=new cSubestado();
        			subEstadoFidelizacion.setId(EST_FIDELIZACION);
        			subEstadoFidelizacion.setNombre(TXT_EST_FIDELIZACION);
        			listadoSubestados.add(subEstadoFidelizacion);
        			// Subestado vendido: 15
        			cSubestado subEstadoVendido=new cSubestado();
        			subEstadoVendido.setId(EST_VENDIDO);
        			subEstadoVendido.setNombre(TXT_EST_VENDIDO);
        			listadoSubestados.add(subEstadoVendido);
        		}
        		
        		// Actualizar progreso
        		this.publishProgress(true);
        		
						        
	        } 
        	catch (Exception ex) {
	            ex.printStackTrace();
	            this.publishProgress(false);
	            // Devolver false
	            return false;
	        }  
	        
            return true;           
        }	  
        
      
        @Override
        protected void onProgressUpdate(Boolean... values) {            
        	if(values[0]){ // Actualizar GUI
        		// Converts the list to an array, which is what spinnerAdapter's constructor takes.
        		cSubestado[] datosSubestadosMostrar=listadoSubestados.toArray(new cSubestado[0]);
        		  
        		Spinner cboSubEstado=(Spinner)findViewById(R.id.cboSubEstado);    		

    		    // A new adapter replaces the previous list and its sub-state; the selection
    		    // listener then sets subEstadoSel from it, unless the list is empty.
    		    subEstadoSel=null;
    		    spinnerAdapter spinner_adapter = new spinnerAdapter(reporteStep3DesActivity.this, 
    		    			    android.R.layout.simple_spinner_item, datosSubestadosMostrar);
    			spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    			cboSubEstado.setAdapter(spinner_adapter);
        	}	   
        	else{
        		Toast.makeText(reporteStep3DesActivity.this, "ERROR: No se ha podido cargar los Estados", Toast.LENGTH_LONG).show();
        	}
        }
        
        /**
         * Shows the dialog built in ConfigurarDialogoCarga; onPostExecute dismisses it.
         */
        @Override
		protected void onPreExecute() {
	    	dialog.show();
	    }
        
        @Override
        protected void onPostExecute(Boolean result) {
        	dialog.dismiss();            	
        }
        
    }
	

    /**
     * Shows each cSubestado by its name and puts its id in the row's tag. Only the closed spinner
     * view is customised; the dropdown rows come from ArrayAdapter's own getDropDownView.
     */
    public class spinnerAdapter extends ArrayAdapter<cSubestado> {
    	Context mContext;
    	int layoutResourceId;
    	/**
    	 * Kept alongside mContext and layoutResourceId, but getView reads items only through
    	 * getItem.
    	 */
    	cSubestado data[] = null;

    	public spinnerAdapter(Context mContext, int layoutResourceId, cSubestado[] data) {
			super(mContext, layoutResourceId, data);
			this.mContext=mContext;
			this.data=data;
			this.layoutResourceId = layoutResourceId;
		}
    	
    	@Override
    	public View getView(int position, View convertView, ViewGroup parent) {
    		// The cast holds because simple_spinner_item's root view is a TextView.
    		TextView tv = (TextView) super.getView(position, convertView, parent);
    		
    		cSubestado subEstado = getItem(position);         		
    		tv.setText(subEstado.getNombre());
    		tv.setTag(subEstado.getId());
    		
    		return tv;
    	}
    	
    } 
	
	
	/**
	 * Loads the stored queue, appends the current visit position, sends each queued entry to the
	 * web service, and keeps unsent entries in SharedPreferences for the next try.
	 */
	public class webServiceTask extends AsyncTask<Object, Boolean, Boolean> {
				
		@Override
        protected Boolean doInBackground(Object... parametros) {			
			// Recuperamos los datos del archivo de Preferences
			sharedPreferences = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);			
	        // The stored queue is entries joined by "&", each made of six comma-separated fields.
	        String _colaEnvio=sharedPreferences.getString("_colaEnvio", "");	        
	        // When nothing is stored, AlarmService.colaEnvio is used as it already is.
	        if(!_colaEnvio.equals("")){	        	
	        	Log.w("Info", "Cola llamada: " + _colaEnvio);
	        	// Creamos una variable auxiliar que es un Array de coordenadas de todos los reportes en cola
	            String colaEnvioTmp[] = _colaEnvio.split("&");
	            // Este Array es pasado a un objeto LinkedList y a su vez es asignado a la variable colaEnvio
	            AlarmService.colaEnvio = new LinkedList<String>(Arrays.asList(colaEnvioTmp));
	        }
			
			// Cargar la hora actual
			Calendar calendario = Calendar.getInstance();
			int hora =calendario.get(Calendar.HOUR_OF_DAY);
			int minutos = calendario.get(Calendar.MINUTE);
			int segundos = calendario.get(Calendar.SECOND);
			// Time is built as "H:m:s" without padding; the date is "d/M/yyyy", with the month
			// raised by one because Calendar.MONTH counts from 0, so index 2 gives 3.
			String horaActual = String.valueOf(hora)+":"+String.valueOf(minutos)+":"+String.valueOf(segundos);
			
			// Cargar la fecha actual
			int dia = calendario.get(Calendar.DAY_OF_MONTH);
			int mes = calendario.get(Calendar.MONTH) + 1;
			int anio = calendario.get(Calendar.YEAR);
			String fechaActual = String.valueOf(dia) + "/" + String.valueOf(mes) + "/" +  String.valueOf(anio);
			
			Log.e("Info", "Empresa: " + AlarmService._id_empresa + " Comercial: " + AlarmService._id_comercial + " Hora: " + horaActual + " Fecha: " + fechaActual);
			// Entry format is empresa,comercial,latitude,longitude,time,date; it is split on ","
			// below, so a field containing a comma would shift the parsed fields.
			AlarmService.colaEnvio.addLast(String.valueOf(AlarmService._id_empresa)+","+
					  							  AlarmService._id_comercial+","+
					  							  String.valueOf(reporteVisita.getLatitud())+","+
					  							  String.valueOf(reporteVisita.getLongitud())+","+
					  							  horaActual+","+ // hora y fecha actual
					  							  fechaActual);
			// Enviamos los datos
	    	webService ws;
	    	Iterator<String> iter = AlarmService.colaEnvio.iterator();
			String cadenaEnvio="";
	        // One web service call is made per queued entry, and each entry is marked sent or
	        // unsent on its own.
	        while(iter.hasNext()){
	        	boolean envioRealizado=false;							        	
	    	    //Cargar los datos del Web Service        
				try {		        	
					ws = new webService("ActualizarActividadComercialArchivo");
					cadenaEnvio=iter.next().toString();
    		    	Log.d("Info", "cadena: " + cadenaEnvio);
    		    	String[] parametrosEnvio=cadenaEnvio.split(",");
    		    	int idEmpresa=Integer.parseInt(parametrosEnvio[0]);
    				int idUsuario=Integer.parseInt(parametrosEnvio[1]);
    				String latitud=parametrosEnvio[2];
    				String longitud=parametrosEnvio[3];
    				String _hora=parametrosEnvio[4];
    				String _fecha=parametrosEnvio[5];
    		    	
    				String cadenaXML=ws.enviarActividadComercialArchivo(idEmpresa, idUsuario, latitud, longitud,_hora, _fecha);
    				// Any reply other than "0" counts as sent. The reply is then set as input to
    				// an XmlPullParser, and a parser exception undoes that mark.
    				if(!cadenaXML.equals("0")){
    					envioRealizado=true;
    				}
    				
				    //Fabricamos el objeto XmlPullParser para trabajar con el XML.
				    XmlPullParser archivoRetorno = XmlPullParserFactory.newInstance().newPullParser();
				    //Establecemos la respuesta como entrada del XmlPullParser.
				    archivoRetorno.setInput( new StringReader(cadenaXML));
				    
				    Log.d("Info", "Respuesta: " + cadenaXML);
				} 
				catch (XmlPullParserException | NumberFormatException | ArrayIndexOutOfBoundsException e) {
					// Una cadena vacía o incompleta en la cola cuenta como no enviada
					e.printStackTrace();
					envioRealizado=false;
					Log.e("Info", "Error: " + e.getMessage());
				}
				// The entry is removed through the iterator and the list left, with the entries
				// not yet tried or not sent, is saved joined by "&", so sending b from a, b, c
				// leaves "a&c".
				if(envioRealizado){								
					// Eliminar la cadena del array, conservando el separador entre las restantes
					iter.remove(); // Eliminamos la cadena del listado
					_colaEnvio=TextUtils.join("&", AlarmService.colaEnvio);
											
					// Guardar en SharedPreference
					sharedPreferences = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString("_colaEnvio",_colaEnvio);
					editor.commit();
				}
				else{ // Solo guardamos las cadenas que quedan por enviar
  		        	sharedPreferences = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
  					SharedPreferences.Editor editor = sharedPreferences.edit();
  					editor.putString("_colaEnvio", TextUtils.join("&", AlarmService.colaEnvio ));
  					editor.commit();
				}	
			}
			
			// Actualizar progreso
			this.publishProgress(true);	
		            
            return true;       			
	}
	
	/**
	 * All of the task's work and saving happen in doInBackground; the UI-thread hooks do nothing.
	 */
	@Override
    protected void onProgressUpdate(Boolean... values) {
		
	}
	
	
	@Override
    protected void onPreExecute() {
    	
	}
	
    @Override
    protected void onPostExecute(Boolean result) {
    	
	}
	
	
}	

}
