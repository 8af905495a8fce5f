/*
 * Shows the client list with the company name, the comercial's name and the company logo. Clients
 * are read from the local database through DbManagerClientes.ListarDes, with a search string and a
 * limit flag. At start-up the query runs with an empty search and "1"; the search box starts a new
 * query with "0" once it holds at least three characters, and restores the initial query when it
 * is emptied. When geolocation is on and AlarmService has a known user position, clients are
 * sorted by their distance from the user; otherwise they are sorted by name. The result is shown
 * through LazyAdapter, and the shared ProgressDialog is visible while each query runs.
 */
package teltara.es.commerce;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerComercial;
import teltara.es.commerce.bbdd.DbManagerEmpresa;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cEmpresa;
import teltara.es.commerce.lazyadapter.LazyAdapter;
import teltara.es.commerce.servicios.AlarmService;

public class listadoClientesActivity extends baseActivity {
         
    XmlDownloaderTaskClientes clientesDownloader;
   
    /**
     * Rebuilt from the sorted list on every successful query and handed to LazyAdapter.
     */
    cCliente[] datosFichasMostrar = null;
   
    /**
     * Shown in onPreExecute and dismissed in onPostExecute by every client task.
     */
    ProgressDialog dialog = null;
   
     @Override
     protected void onCreate(Bundle savedInstanceState) {
                 super.onCreate(savedInstanceState);
                 setContentView(R.layout.listado_clientes);
                
                 DbManagerEmpresa dbEmpresa = new DbManagerEmpresa(this);
                 cEmpresa empresa = dbEmpresa.Obtener(Integer.valueOf(ID_EMPRESA));

                 DbManagerComercial dbComercial = new DbManagerComercial(this);
                 cComercial comercial = dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));
                
                 TextView txtCabeceraComercial = (TextView)findViewById(R.id.txtCabeceraComercial);
                 TextView txtPieEmpresa = (TextView)findViewById(R.id.txtPieEmpresa);
                 txtCabeceraComercial.setText(empresa.getNombre());
                 txtPieEmpresa.setText(comercial.getNombre());
                
                 ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);
                 File imgFile = new  File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
                 Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                 imgLogoEmpresa.setImageBitmap(bitmap);

                 // Progress Dialog a mostrar
                 dialog = new ProgressDialog(this);
                 dialog.setMessage("Cargando datos Clientes");
                 dialog.setTitle("Cargando...");
                 dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                 dialog.setCancelable(false);

                 clientesDownloader = new XmlDownloaderTaskClientes();
                 // The first argument is the search text and the second is the limite string
                 // passed straight to ListarDes; the initial load uses "" and "1".
                 clientesDownloader.execute("", "1");
                 
                    ImageView btnCerrar = (ImageView)findViewById(R.id.imgCabecera);
                    btnCerrar.setOnClickListener(new View.OnClickListener() {
                            
                                 @Override
                                 public void onClick(View v) {
                                          finish();
                                 }
                    });
                 
                 EditText txtBuscador = (EditText)findViewById(R.id.txtBuscador);
                 txtBuscador.addTextChangedListener(new TextWatcher() {           
                                 @Override
                                 public void onTextChanged(CharSequence s, int start, int before, int count) {
                                          String busqueda = String.valueOf(s);
                                         
                                          // With one or two characters no query starts and the
                                          // previous list stays. For example, typing "a" and then
                                          // "ab" changes nothing, and "abc" starts a search with
                                          // limite "0".
                                          if (busqueda.length() >= 3) {
                                                  // A new task is needed for each change because an
                                                  // AsyncTask instance can be executed only once.
                                                  clientesDownloader = new XmlDownloaderTaskClientes();
                                                  clientesDownloader.execute(busqueda, "0");
                                          } else if (busqueda.length() == 0) {
                                                  clientesDownloader = new XmlDownloaderTaskClientes();
                                                  clientesDownloader.execute("", "1");
                                          }
                                 }
                                
                                 @Override
                                 public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                 }
                                
                                 @Override
                                 public void afterTextChanged(Editable s) {
                                 }
                 });
                                      
        }
    
    private class XmlDownloaderTaskClientes extends AsyncTask<Object, Boolean, Boolean> {
       
          /**
           * Each task instance keeps its own result list, search string and limite.
           */
          List<cCliente> listadoClientesTmp;
          String busqueda = "";
          String limite = "";
                
          @Override
          protected void onPreExecute() {
                 //Before runing code in separate thread
                 dialog.show();
          }
   
          @Override
          protected Boolean doInBackground(Object... parametros) {
                 busqueda = (String)parametros[0];
                 limite = (String)parametros[1];
                         
                 boolean result = false;
                      
                  try {
                          listadoClientesTmp = new ArrayList<cCliente>();
                             
                          DbManagerClientes dbClientes = new DbManagerClientes(listadoClientesActivity.this);
                             
                          listadoClientesTmp = dbClientes.ListarDes(busqueda, limite);
                             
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
                 
                         if (usarGeolocalizacion) {
                                 // A user position with 0 in either coordinate is treated as
                                 // unknown, and the list falls back to alphabetical order.
                                 if ((AlarmService.latitudGlobalUsuario != 0) && (AlarmService.longitudGlobalUsuario != 0)) {
                                         // Odenamos por distancia, tenemos que obtener cada distancia para cada cliente con coordenadas (sino es 0)
       
                                         for (cCliente cliente : listadoClientesTmp) {
                                                 // A client whose latitude prints as "0.0" is treated
                                                 // as having no coordinates and gets distance 0;
                                                 // where ordenDistancia places those clients depends
                                                 // on that comparator.
                                                 if (!String.valueOf(cliente.getLatitud()).equals("0.0")) {
                                                         // The arguments go in the order user latitude, user
                                                         // longitude, client latitude, client longitude.
                                                         cliente.setDistanciaUsuario(distanciaEntreDosPuntos(AlarmService.latitudGlobalUsuario, AlarmService.longitudGlobalUsuario, cliente.getLatitud(), cliente.getLongitud()));
                                                 } else {
                                                         cliente.setDistanciaUsuario(0);
                                                 }
                                         }
       
                                         Collections.sort(listadoClientesTmp, new ordenDistancia());
                                 } else {
                                         // Odenamos por Nombre
                                         Collections.sort(listadoClientesTmp, new ordenAlfabetico());
                                 }
                         } else {
                                 // Odenamos por Nombre
                                 Collections.sort(listadoClientesTmp, new ordenAlfabetico());
                         }
                         
                         // Creamos el array con los datos para mostrar en el Listado
                            datosFichasMostrar = listadoClientesTmp.toArray(new cCliente[listadoClientesTmp.size()]);
                              
                            ListView listadoClientes = (ListView)findViewById(R.id.listadoClientes);
                              
                            // The third argument is the remote base path that LazyAdapter is given
                            // along with the client array.
                            LazyAdapter adapter = new LazyAdapter(listadoClientesActivity.this, datosFichasMostrar, "http://recursos.example/CommerceBackOffice/RecursosComerciales/");
                            listadoClientes.setAdapter(adapter);
                        
                       
                  } else {
                          // On failure the previous adapter stays in place, so the last successful
                          // list remains visible.
                          Toast.makeText(listadoClientesActivity.this, "ERROR: No se ha podido cargar los datos de los Clientes", Toast.LENGTH_LONG).show();
                  }
          }
          
          @Override
          protected void onPostExecute(Boolean result) { 
                 dialog.dismiss();
          }
    }
 
    
}
