package teltara.es.commerce;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerComercial;
import teltara.es.commerce.bbdd.DbManagerVisitasSubestados;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cSubestado;
import teltara.es.commerce.lazyadapter.adapterAgenda;

public class listadoAgendaActivity extends baseActivity {

	TaskSubestados subEstadosDownloader;
	
	/**
	 * Replaced by a new sorted array every time a client query succeeds; adapterAgenda receives
	 * this array.
	 */
	cCliente[] datosFichasMostrar = null;
	cSubestado[] datosSubestadosMostrar = null;
	
	/**
	 * Shared by the activity but shown and dismissed only by XmlDownloaderTaskClientes.
	 */
	ProgressDialog dialog = null;
	
	 @Override
     protected void onCreate(Bundle savedInstanceState) {
                 super.onCreate(savedInstanceState);
                 setContentView(R.layout.listado_agenda);
	         
                 DbManagerComercial dbComercial = new DbManagerComercial(this);
                 cComercial comercial = dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));
                
                 TextView txtPieEmpresa = (TextView)findViewById(R.id.txtPieEmpresa);
                 txtPieEmpresa.setText(comercial.getNombre());
                
                 ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);
                 File imgFile = new  File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
                 // BitmapFactory.decodeFile returns null when the file is missing or cannot be
                 // decoded, and setImageBitmap(null) then just leaves the logo empty.
                 Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                 imgLogoEmpresa.setImageBitmap(bitmap);

                 // Progress Dialog a mostrar
                 dialog = new ProgressDialog(this);
                 dialog.setMessage("Cargando datos Visitas");
                 dialog.setTitle("Cargando...");
                 dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                 dialog.setCancelable(false);
                
                 subEstadosDownloader = new TaskSubestados();
                 // The client list stays empty until this task has filled the spinner and a
                 // selection has been reported.
                 subEstadosDownloader.execute();
                 
                    ImageView btnCerrar = (ImageView)findViewById(R.id.imgCabecera);
                    btnCerrar.setOnClickListener(new View.OnClickListener() {                                 
                            
                                 @Override
                                 public void onClick(View v) {
                                          finish();
                                 }
                    });
                 
     }
	
	 private class TaskSubestados extends AsyncTask<Object, Boolean, Boolean> {

		 /**
		  * A placeholder; doInBackground replaces it with the list returned by the database
		  * manager.
		  */
		 List<cSubestado> listadoSubestados = new ArrayList<cSubestado>();
		 
         @Override
         protected void onPreExecute() {
                 //Before runing code in separate thread
         }
        
         @Override
         protected Boolean doInBackground(Object... parametros) {
        	 boolean result = false;
                
                 try {
                         listadoSubestados = new ArrayList<cSubestado>();
                         
                         DbManagerVisitasSubestados dbSubestados = new DbManagerVisitasSubestados(listadoAgendaActivity.this);
                         listadoSubestados = dbSubestados.ListarSubestadosVolver();
                         
                         // Publishing true hands control to onProgressUpdate on the UI thread,
                         // which builds the spinner; false shows an error toast instead.
                         publishProgress(true);
                         result = true;
                 } catch (Exception e) {
                         e.printStackTrace();
                         publishProgress(false);
                         result = false;
                 }
                
                 return result;
         }

         @Override
         protected void onProgressUpdate(Boolean... values) {
                 if (values[0] == true) {
                         Spinner cboBuscador = (Spinner)findViewById(R.id.cboBuscador);
                        
                         // The synthetic first entry has id 0, so selecting it passes 0 to
                         // DbManagerClientes.ListarVolver.
                         cSubestado subEstadoInit = new cSubestado();
                         subEstadoInit.setId(0);
                         subEstadoInit.setId_estado(0);
                         subEstadoInit.setNombre("Mostrar Todos");
                        
                         // Inserted at index 0 so that it is the spinner's default selection.
                         listadoSubestados.add(0, subEstadoInit);
                        
                         datosSubestadosMostrar = listadoSubestados.toArray(new cSubestado[listadoSubestados.size()]);
                        
                         // spinnerAdapter is used so that the closed spinner shows getNombre for
                         // each substate.
                         spinnerAdapter spinner_adapter = new spinnerAdapter(listadoAgendaActivity.this, android.R.layout.simple_spinner_item, datosSubestadosMostrar );  
                         spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);                          
                         cboBuscador.setAdapter(spinner_adapter);  
                        
                         cboBuscador.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                                         @Override
                                         public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
                                                 // Only this spinner is handled; any other
                                                 // AdapterView using the listener is ignored.
                                                 if (parent.getId() == R.id.cboBuscador) {
                                                         // A new task is created on each selection because an
                                                         // AsyncTask instance can be executed only once.
                                                         clientesDownloader = new XmlDownloaderTaskClientes();
                                                         // getId is autoboxed to Integer, matching the cast
                                                         // at the start of
                                                         // XmlDownloaderTaskClientes.doInBackground.
                                                         clientesDownloader.execute(((cSubestado)parent.getItemAtPosition(pos)).getId());
                                                 }
                                         }
                                        
                                         public void onNothingSelected(AdapterView<?> parent) {
                                         }
                         });
                        
                 } else {
                         Toast.makeText(listadoAgendaActivity.this, "ERROR: No se ha podido cargar los Subestados de la empresa", Toast.LENGTH_LONG).show();
                 }
         }

         @Override
         protected void onPostExecute(Boolean result) {        }


 }

  
	
	XmlDownloaderTaskClientes clientesDownloader;
	/**
	 * Shared between the client task and the UI thread; each run replaces the whole list.
	 */
	List<cCliente> listadoClientes;
	
	private class XmlDownloaderTaskClientes extends AsyncTask<Object, Boolean, Boolean> {
	       
	      @Override
	        protected void onPreExecute() {
	               //Before runing code in separate thread
	        	   dialog.show();
	        }
	 
	        @Override
	        protected Boolean doInBackground(Object... parametros) {
	        	int idSubestado = (Integer)parametros[0];
	        	
	        	boolean result = false;
	              
	                try {
	                        listadoClientes = new ArrayList<cCliente>();
	                        
	                        DbManagerClientes dbClientes = new DbManagerClientes(listadoAgendaActivity.this);
	                        listadoClientes = dbClientes.ListarVolver(idSubestado);
	                        
	                        publishProgress(true);
	                        result = true;
	                } catch (Exception e) {
	                        e.printStackTrace();
	                        publishProgress(false);
	                        result = false;
	                }
	              
	                return result;
	        }
	 
	        @Override
	        protected void onProgressUpdate(Boolean... values) {
	                if (values[0] == true) {
	                	// Sorted in place on the UI thread before it is copied to the array that
	                	// the adapter displays.
	                	Collections.sort(listadoAgendaActivity.this.listadoClientes, new ordenClientesVisitas());
	       	            datosFichasMostrar = listadoClientes.toArray(new cCliente[listadoClientes.size()]);
	                    
	                    ListView listadoAgenda = (ListView)findViewById(R.id.listadoAgenda);
	                    adapterAgenda adapter = new adapterAgenda(listadoAgendaActivity.this, datosFichasMostrar);
	                    listadoAgenda.setAdapter(adapter);
	                        
	                } else {
	                        Toast.makeText(listadoAgendaActivity.this, "ERROR: No se ha podido cargar los datos de los Clientes", Toast.LENGTH_LONG).show();
	                }
	        }
	        
	        @Override
	        protected void onPostExecute(Boolean result) { 
	        	// Runs whether or not the query succeeded, so the dialog always closes.
	        	dialog.dismiss();
	        }
	}
	   
    /**
     * Overrides only getView, so the closed spinner shows getNombre. The drop-down rows go through
     * ArrayAdapter's own getDropDownView, which displays each item's toString.
     */
    public class spinnerAdapter extends ArrayAdapter<cSubestado> {

         Context mContext;  
         int layoutResourceId;  
         /**
          * Kept alongside ArrayAdapter's own copy, but getView reads items through getItem.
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

                 // super.getView inflates or reuses a row from layoutResourceId, so that layout
                 // must be a plain TextView for this cast to succeed.
                 TextView tv = (TextView)super.getView(position, convertView, parent); 
                 cSubestado subEstado = getItem(position);  
                
                 tv.setText(subEstado.getNombre());  
                
                 return tv;  
         }  


  }
	
}
