/*
 * Shows one notification fetched from the web service and lets the user discard it, accept it or
 * reply to it. onCreate reads idNotificacion and idComercial from the intent extras and starts two
 * independent background tasks: one downloads the notification and fills the four text views, and
 * the other marks the notification as read on the server. Discard cancels the status-bar
 * notification and closes the screen, while Accept only closes it. Reply sends the typed text
 * through a third task, which on success cancels the notification and closes the screen. The
 * sender, date, header and message fields are written on the worker thread and read on the UI
 * thread inside onProgressUpdate.
 */
package teltara.es.commerce;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import teltara.es.commerce.webservice.webService;

public class fichaNotificacionActivity extends baseActivity {
	
	/**
	 * Also used as the status-bar notification id in NotificationManager.cancel, so the
	 * notification must have been posted under this same integer.
	 */
	int idNotificacion;
	int idComercial;
        /**
         * Filled in ObtenerNotificacionTask.doInBackground from the service reply and shown only
         * after publishProgress hands control back to the UI thread.
         */
        String remitente;
        String fecha;
        String cabecera;
        String mensaje;
        private NotificationManager mNotificationManager;
	
	/**
	 * Static references to the most recently started tasks; each onCreate or each reply click
	 * replaces them with new instances, and onDestroy clears them.
	 */
	public static ObtenerNotificacionTask ObtenerNotificacion = null;
	public static ActualizarLeidoTask ActualizarLeido = null;
	public static ActualizarRespuestaTask ActualizarRespuesta = null;
	ProgressDialog dialog = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
		setContentView(R.layout.ficha_notificacion);
		
		// Progress Dialog a mostrar
        dialog = new ProgressDialog(this);
        dialog.setMessage("Notificación");
        dialog.setTitle("Recibiendo mensaje....");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The dialog cannot be cancelled by the user; it is dismissed only in
        // ObtenerNotificacionTask.onPostExecute.
        dialog.setCancelable(false);

		Bundle extras = getIntent().getExtras();
	    // Without this key nothing is fetched or marked read and both ids stay 0, so Discard would
	    // cancel notification id 0.
	    if (extras != null && extras.containsKey("idNotificacion")) { 
	    	// The extras arrive as strings, hence parseInt; a non-numeric value throws
	    	// NumberFormatException before any task starts.
	    	idNotificacion = Integer.parseInt(extras.getString("idNotificacion"));
	    	idComercial = Integer.parseInt(extras.getString("idComercial"));
	    	
	    	ObtenerNotificacion = new ObtenerNotificacionTask();
	    	// The fetch and the read update run independently, and neither task waits for the
	    	// other's result.
	    	ObtenerNotificacion.execute(idNotificacion);
	    	ActualizarLeido = new ActualizarLeidoTask();
	    	ActualizarLeido.execute(idNotificacion, idComercial);
	    }
	    
        Button btnDescartar = (Button)findViewById(R.id.btnDescartar);
        btnDescartar.setOnClickListener(new View.OnClickListener() {		 
			@Override
			public void onClick(View v) {
				// Accept does not make this call, so after Accept the status-bar entry stays
				// visible.
				mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
				mNotificationManager.cancel(idNotificacion);
	            finish();
			}
		});
        Button btnAceptar = (Button)findViewById(R.id.btnAceptar);
        btnAceptar.setOnClickListener(new View.OnClickListener() {		 
			@Override
			public void onClick(View v) {
	            finish();
			}
		});
        Button btnResponder = (Button)findViewById(R.id.btnResponder);
        btnResponder.setOnClickListener(new View.OnClickListener() {		 
			@Override
			public void onClick(View v) {
				TextView txtRespuesta = (TextView)findViewById(R.id.txtRespuesta);
				
				// Only completely empty text is rejected; text made only of spaces still counts as
				// a reply because the length is not trimmed.
				if (txtRespuesta.getText().toString().length() == 0) {
					Toast.makeText(fichaNotificacionActivity.this, "Debes escribir una respuesta...", Toast.LENGTH_LONG).show();
					
				} else {
					ActualizarRespuesta = new ActualizarRespuestaTask();
		        	// The ids are autoboxed to Integer and the text is passed as a String,
		        	// matching the casts in ActualizarRespuestaTask.doInBackground.
		        	ActualizarRespuesta.execute(idNotificacion, idComercial, txtRespuesta.getText().toString());
				}
			}
		});
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The static fields no longer keep the closed screen through its tasks.
		ObtenerNotificacion = null;
		ActualizarLeido = null;
		ActualizarRespuesta = null;
	}
	
	private class ObtenerNotificacionTask extends AsyncTask<Object, Boolean, Boolean> {
        
		@Override
        protected void onPreExecute() {
            //Before runing code in separate thread
			dialog.show();
        }
 
        @Override
        protected Boolean doInBackground(Object... values) {
        	boolean result = false;
        	
        	// execute passes idNotificacion autoboxed, so this cast to Integer always matches.
        	int id = (Integer)values[0];
        	
            try {
            	webService ws = new webService("ObtenerNotificacion");
                
            	String cadenaXML = ws.ObtenerNotificacion(id);
                Log.e("Info", "Noti: " + cadenaXML);
                
                // A reply of "0" leaves result false, so onProgressUpdate writes nothing and the
                // views keep their layout defaults.
                if (cadenaXML.equals("0"))
                	result = false;
                else {
                	// The fields come in the order sender;header;message;date, so a reply of
                	// "A;B;C;D" gives remitente A, cabecera B, mensaje C and fecha D. A reply with
                	// fewer than four parts throws here and ends in the catch block.
                	String[] parametrosNotificacion = cadenaXML.split(";");
                	remitente = parametrosNotificacion[0];
                	fecha = parametrosNotificacion[3];
                	cabecera = parametrosNotificacion[1];
                	mensaje = parametrosNotificacion[2];
                	
                	result = true;
                }
                
                // Publishing progress is how the parsed fields reach the UI thread, where the
                // views may be touched.
                publishProgress(result);
                
            } catch (Exception e) {
                publishProgress(false);
            }
            
            return result;
        }
 
        @Override
        protected void onProgressUpdate(Boolean... values) {
        	boolean resultado = values[0].booleanValue();
        	
        	if (resultado) {
        		TextView txtRemitente = (TextView)findViewById(R.id.txtRemitente);
        		TextView txtFecha = (TextView)findViewById(R.id.txtFecha);
        		TextView txtCabecera = (TextView)findViewById(R.id.txtCabecera);
        		TextView txtMensaje = (TextView)findViewById(R.id.txtMensaje);
        		
        		txtRemitente.setText(remitente);
        		txtFecha.setText(fecha);
        		txtCabecera.setText(cabecera);
        		txtMensaje.setText(mensaje);
        	}
        }
        
        @Override
        protected void onPostExecute(Boolean result) { 
        	// Runs after doInBackground whatever the result, so the spinner dialog always closes.
        	dialog.dismiss();
        }
        
    }
	
	/**
	 * Marks the notification as read for this comercial; both UI callbacks are empty, so the
	 * result is never shown to the user.
	 */
	private class ActualizarLeidoTask extends AsyncTask<Object, Boolean, Boolean> {
        
		@Override
        protected void onPreExecute() {
            //Before runing code in separate thread
        }
 
        @Override
        protected Boolean doInBackground(Object... values) {
        	boolean result = false;
        	
        	int idNotificacion = (Integer)values[0];
        	int idComercial = (Integer)values[1];
	    	
            try {
            	webService ws = new webService("ActualizarLeidoNotificacion");
                
            	String cadenaXML = ws.actualizarLeidoNotificacion(idNotificacion, idComercial);
                Log.e("Info", "Noti: " + cadenaXML);
                
                if (cadenaXML.equals("0"))
                	result = false;
                else {
                	result = true;
                }
                
                publishProgress(result);
                
            } catch (Exception e) {
                publishProgress(true);
            }
            
            return result;
        }
 
        @Override
        protected void onProgressUpdate(Boolean... values) {
        }
        
        @Override
        protected void onPostExecute(Boolean result) { 
        }
        
    }
	
	/**
	 * Sends the reply text and, when the service answers with anything other than "0", closes the
	 * notification screen.
	 */
	private class ActualizarRespuestaTask extends AsyncTask<Object, Boolean, Boolean> {
        
		@Override
        protected void onPreExecute() {
            //Before runing code in separate thread
        }
 
        @Override
        protected Boolean doInBackground(Object... values) {
        	boolean result = false;
        	
        	int idNotificacion = (Integer)values[0];
        	int idComercial = (Integer)values[1];
	    	String respuesta = (String)values[2];
	    	
            try {
            	webService ws = new webService("ActualizarRespuestaNotificacion");
                
            	String cadenaXML = ws.actualizarRespuestaNotificacion(idNotificacion, idComercial, respuesta);
                Log.e("Info", "Noti: " + cadenaXML);
                
                if (cadenaXML.equals("0"))
                	result = false;
                else {
                	result = true;
                }
                
                publishProgress(result);
                
            } catch (Exception e) {
                publishProgress(false);
            }
            
            return result;
        }
 
        @Override
        protected void onProgressUpdate(Boolean... values) {
        	boolean resultado = values[0].booleanValue();
        	
        	// When the result is false the screen stays open, so the user can edit the text and
        	// send it again.
        	if (resultado) {
        		Toast.makeText(fichaNotificacionActivity.this, "Respuesta enviada....", Toast.LENGTH_LONG).show();
        		
                mNotificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                // Uses the activity's idNotificacion field; the same-named local in doInBackground
                // only shadows it there.
                mNotificationManager.cancel(idNotificacion);
                
	            finish();
        	}
        }
        
        @Override
        protected void onPostExecute(Boolean result) { 
        }
        
    }
	
}
