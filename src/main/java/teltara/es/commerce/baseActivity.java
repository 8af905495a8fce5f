/*
 * Base activity whose static members act as the app's shared state and helpers: session objects,
 * cached lists, identifiers read from a local configuration file, and paths to server resources.
 * Configuration flows from a dash-separated text file in a folder on external storage into the
 * static identifier and schedule fields. One reader also saves these to the alarm service's shared
 * preferences, which must already be set up. Other helpers check or download files and version
 * text over HTTP, load images, compute distances and look up clients in the cached list. The
 * nested comparators sort clients and visits, and as inner classes they need an enclosing
 * instance.
 */
package teltara.es.commerce;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;
import android.widget.Spinner;

import com.google.android.gms.location.LocationClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import teltara.es.commerce.clases.cCargo;
import teltara.es.commerce.clases.cCategoria;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cEmpresa;
import teltara.es.commerce.clases.cSubestado;
import teltara.es.commerce.clases.cVisita;
import teltara.es.commerce.servicios.AlarmService;

public class baseActivity extends Activity {
	
	/* Global de la clase */
	 public static LocationClient mLocClient;
	 /**
	  * The location request is static, so every activity built on this base shares one; the
	  * listener below belongs to each instance.
	  */
	 public static LocationRequest mLocRequest;
	 public LocationListener listener;
	
	 public static final String RUTA_BASE = "http://www.backoffice.example/CommerceBackOffice/";
	 public static final String RUTA_RECURSOS_CLIENTES = RUTA_BASE + "RecursosComerciales/";
	
	// Definimos los estados para las visitas.
	public static final int EST_NO_RECIBE = 1;
	public static final int EST_VOLVER = 2;
	public static final int EST_RECIBE = 3;
	public static final int EST_RECIBE_NO_INTERESA = 4;
	public static final int EST_RECIBE_VOLVER = 5;
	public static final int EST_RECIBE_PENDIENTE = 6;
	
	/**
	 * Sale and loyalty states use codes outside the 1 to 6 visit range; their display labels are
	 * the TXT_ fields below.
	 */
	public static final int EST_VENDIDO = 15;
	public static final int EST_FIDELIZACION = 44;
	
	/* Global de la aplicación. */
    public static cEmpresa empresaGlobal;
    public static cComercial comercialGlobal;
    public static cVisita reporteVisita;
    public static cCliente reporteCliente;
   
	public static List<cCliente> listadoClientesGlobal;
	public static List<cSubestado> listadoSubestadosGlobal;
	public static List<cCategoria> listadoCategoriasGlobal;
	public static List<cCargo> listadoCargosGlobal;
	
	/**
	 * Empty until LeerArchivoConfig or LeerArchivoConfigDes reads a configuration file and
	 * overwrites them from its first three dash-separated fields.
	 */
	public static String ID_EMPRESA = "";
	public static String ID_DELEGACION = "";
	public static String ID_COMERCIAL = "";
	
	public static String TXT_EST_VENDIDO = "GOAL!!!";
	public static String TXT_EST_FIDELIZACION = "Fidelización";
	
	public static boolean INSTALADORES = false;
	public static boolean usarGeolocalizacion = true;
	
	public static boolean clienteNoSincronizado = false;
	
	/**
	 * Ends with a slash, so the local file helpers append file names directly; it is computed
	 * once, when the class loads.
	 */
	public static String rutaArchivoConfiguracion = Environment.getExternalStorageDirectory() + "/Commerce/";
	public static String rutaArchivoConfiguracionServidor = "http://www.hosting.example/commerceBackOffice/RecursosComerciales/";
	public static String rutaArchivoVersion = "http://www.hosting.example/commerceBackOffice/Versiones/version.txt";
	public static String rutaArchivoNuevaVersion = "http://www.hosting.example/commerceBackOffice/Versiones/Commerce.apk";
	
	// Variables necesarias para el servicio.
	public static String DiasSemana = "L,M,X,J,V";
	/**
	 * HoraInicio and HoraFin come from the configuration file's fourth and fifth fields and
	 * FechaArchivo from its seventh; FechaArchivo is never written to preferences.
	 */
	public static String HoraInicio = "";
	public static String HoraFin = "";
	public static String FechaArchivo = "";
	
	/**
	 * Deletes each direct entry of the local folder, then the folder itself. File.delete cannot
	 * remove a non-empty subfolder, and in that case the final delete also fails without any
	 * report.
	 */
	public static void EliminarCarpetaLocal(){
		File SDCardRoot = new File(rutaArchivoConfiguracion);
		
		if (SDCardRoot.exists()){
			if (SDCardRoot.isDirectory()) {
                String[] children = SDCardRoot.list();
                for (int i = 0; i < children.length; i++) {
                    new File(SDCardRoot, children[i]).delete();
                }
            }
			
			SDCardRoot.delete();
		}
	}
	
	/**
	 * Returns a status code: 1 no folder, 2 empty folder, 3 no name that starts with "app" and
	 * contains "con", 4 a matching file was found and read. The first match wins; for entries
	 * photo.jpg then appconf.txt, the result is 3 after the first entry and 4 on the second.
	 */
	public static int ComprobarArchivoConfig(){
		int retorno = 0;
		File SDCardRoot = new File(rutaArchivoConfiguracion);
		
		if (SDCardRoot.exists()){
			
			// Existe.
			String [] listado = SDCardRoot.list();
			
			if (listado.length != 0) {
				// Contiene algún archivo.
				for ( int x = 0; x < listado.length; x ++ ) {
					if (listado[x].substring(0, 3).equals("app") && listado[x].contains("con")){
						LeerArchivoConfig(listado[x]);
						return 4;
					} else {
						retorno = 3; // Archivo incorrecto.
					}
				}
			} else {
				retorno = 2; // Directorio sin archivo.
			}
			
		} else {
			retorno = 1; // No existe el directorio.
		}
		
		return retorno;
	}
	
	/**
	 * Same search as ComprobarArchivoConfig, but the file is parsed without touching preferences,
	 * and the result is whether that read succeeded; only the first matching file is tried.
	 */
	public static boolean ComprobarArchivoConfigDes(){
		boolean retorno = false;
		File SDCardRoot = new File(rutaArchivoConfiguracion);
		
		if (SDCardRoot.exists()){
			
			// Existe.
			String [] listado = SDCardRoot.list();
			
			if (listado.length != 0) {
				// Contiene algún archivo.
				for ( int x = 0; x < listado.length; x ++ ) {
					if (listado[x].substring(0, 3).equals("app") && listado[x].contains("con")){
						if (LeerArchivoConfigDes(listado[x]))
							return true;
						else
							return false;
					} else {
						retorno = false; // Archivo incorrecto.
					}
				}
			} else {
				retorno = false; // Directorio sin archivo.
			}
			
		} else {
			retorno = false; // No existe el directorio.
		}
		
		return retorno;
	}

	
	/**
	 * Compares each line of the server version file with versionLocal and keeps only the last
	 * comparison, so a multi-line file is judged by its final line. An empty file, or a failure
	 * before any line is read, gives false.
	 */
	public static boolean ComprobarVersionDisponible(String versionLocal){
		boolean retorno = false;
		FileReader reader = null;

        try {
        	URL url = new URL(rutaArchivoVersion);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            String linea;
            
            while ((linea = br.readLine()) != null) {
            	String versionServidor = linea.toString();
            	
            	if (versionServidor.equals(versionLocal))
            		retorno = false;
            	else            		
            		retorno = true;
            }
            br.close();
            
            return retorno;

        } catch (Exception e){

            e.printStackTrace();
            return retorno;

        } finally {

            if (reader != null) {

                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
	}
	
	
	/**
	 * Fetches empresa/comercial/nombre.txt under the server resource path and copies the seventh
	 * dash field of each line into FechaArchivo, the last line winning. True means at least one
	 * line was parsed. A line with fewer than seven fields throws; the exception is caught and the
	 * result so far is returned.
	 */
	public static boolean ComprobarActualizacionConfig(String _idEmpresa, String _idComercial, String _nombreArchivo){
		boolean retorno = false;
		FileReader reader = null;

        try {
        	String rutaArchivo = rutaArchivoConfiguracionServidor + _idEmpresa + "/" + _idComercial + "/" + _nombreArchivo + ".txt";
        	URL url = new URL(rutaArchivo);
            BufferedReader br = new BufferedReader(new InputStreamReader(url.openStream()));
            String linea;
            
            while ((linea = br.readLine()) != null) {
            	Log.e("Info", "Entramos");
            	String[] datos = linea.split("-");
            	FechaArchivo = datos[6];
            	retorno = true;
            }
            br.close();
            
            return retorno;

        } catch (Exception e){

            e.printStackTrace();
            return retorno;

        } finally {

            if (reader != null) {

                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
	}
	
	/**
	 * Parses each line as seven dash-separated fields: empresa, comercial, delegación, start hour,
	 * end hour, weekdays, file date. Each line overwrites the globals, so the last line wins. The
	 * weekday list is comma-separated and stays in one field, but a value containing a dash shifts
	 * every later field. Errors are only printed, and fields assigned before a failing index keep
	 * their new values.
	 */
	private static void LeerArchivoConfig(String _archivo) {
		FileReader reader = null;

        try {
        	File archivo = new File(rutaArchivoConfiguracion + _archivo);
            reader = new FileReader(archivo);
            BufferedReader br = new BufferedReader(reader);
            String linea;
            
            while ((linea = br.readLine()) != null) {
            	String[] datos = linea.split("-");
            	
            	ID_EMPRESA = datos[0].toString();
            	ID_COMERCIAL = datos[1].toString();
            	ID_DELEGACION = datos[2].toString();
            	HoraInicio = datos[3].toString();
            	HoraFin = datos[4].toString();
            	DiasSemana = datos[5].toString();
            	FechaArchivo = datos[6].toString();
            	
            	// Guardamos los datos en las preferencias para que perduren.
            	SharedPreferences.Editor editor = AlarmService.sharedPreferences.edit();
            	editor.putString("_id_empresa", ID_EMPRESA);
            	editor.putString("_id_comercial", ID_COMERCIAL);
            	editor.putString("_id_delegacion", ID_DELEGACION);
            	editor.putString("_HoraInicio", HoraInicio);
            	editor.putString("_HoraFin", HoraFin);
            	editor.putString("_DiasSemana", DiasSemana);
            	editor.commit();
            }

        } catch (Exception e){

            e.printStackTrace();

        } finally {

            if (reader != null) {

                try {
                    reader.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }

            }

        }
		
	}
	
	/**
	 * Same parsing as LeerArchivoConfig, without saving preferences. Returns true only if every
	 * line parsed and the file closed; an empty file also returns true and leaves the globals
	 * unchanged.
	 */
	private static boolean LeerArchivoConfigDes(String _archivo) {
		FileReader reader = null;
        boolean retorno = false;
        
        try {
        	File archivo = new File(rutaArchivoConfiguracion + _archivo);
            reader = new FileReader(archivo);
            BufferedReader br = new BufferedReader(reader);
            String linea;
            
            while ((linea = br.readLine()) != null) {
            	String[] datos = linea.split("-");
            	
            	ID_EMPRESA = datos[0].toString();
            	ID_COMERCIAL = datos[1].toString();
            	ID_DELEGACION = datos[2].toString();
            	HoraInicio = datos[3].toString();
            	HoraFin = datos[4].toString();
            	DiasSemana = datos[5].toString();
            	FechaArchivo = datos[6].toString();
            }
            
            retorno = true;

        } catch (Exception e){

        	Log.e("Info", "ERROR 1: " + e.getMessage());

            retorno = false;

        } finally {

            if (reader != null) {

                try {
                    reader.close();
                } catch (Exception e) {
                    // Si no se puede cerrar el archivo la lectura se da por fallida.
                    retorno = false;
                }

            }

        }
        
        return retorno;
		
	}
	
	/**
	 * Probes existence by opening and at once closing a stream to the file's URL; any exception,
	 * including an error status raised by the HTTP connection, yields false.
	 */
	public static boolean ExisteArchivoServidor(String _idEmpresa, String _idComercial, String _nombreArchivo){
		boolean retorno = false;
		
        try {
        	String rutaArchivo = rutaArchivoConfiguracionServidor + _idEmpresa + "/" + _idComercial + "/" + _nombreArchivo + ".txt";
        	URL url = new URL(rutaArchivo);
        	url.openStream().close();
            retorno = true;
            return retorno;

        } catch (Exception e){
            return retorno;

        } 
	}
	
	/**
	 * The name is resolved inside the local configuration folder, and the result is File.exists
	 * for that path.
	 */
	public static boolean ExisteArchivoLocal(String _nombreArchivo){
		boolean retorno = false;
		
        try {
        	File SDCardRoot = new File(rutaArchivoConfiguracion + _nombreArchivo);
        	
        	if (SDCardRoot.exists())
        		retorno = true;
        	else
        		retorno = false;
            return retorno;

        } catch (Exception e){
            return retorno;

        } 
	}
	
	/**
	 * Downloads the URL with GET into a file of the given name in the local configuration folder,
	 * creating the folder if needed and overwriting any existing file. Data is copied in 1 KB
	 * reads until read returns a non-positive count. Any failure is logged and returns false. The
	 * local file is created before the response body is opened, so a failure can leave an empty or
	 * partial file.
	 */
	public static boolean guardarArchivoServidor(String _rutaArchivo, String _nombreArchivo) throws IOException{

		  int downloadedSize = 0;
		  int totalSize = 0;
		  
		  try {
			  
			    //Creamos la URL.
				URL url = new URL(_rutaArchivo);
				
				HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setRequestMethod("GET");
				urlConnection.connect();
				
				File SDCardRoot = new File(rutaArchivoConfiguracion);
				
				if (!SDCardRoot.exists())
					SDCardRoot.mkdirs();	

				//Creamos una variable File con el nombre del archivo.
				File file = new File(SDCardRoot, _nombreArchivo);
				
				FileOutputStream fileOutput = new FileOutputStream(file);
				
				//Obtenemos el tamaño del archivo.
				InputStream inputStream = urlConnection.getInputStream();
				totalSize = urlConnection.getContentLength();
				
				//Creamos un bufer de carga.
				byte[] buffer = new byte[1024];
				int bufferLength = 0;
				
				//Mientras existan datos que cargar en el bufer se grabarán en el archivo.
				while ( (bufferLength = inputStream.read(buffer)) > 0 ) {
					fileOutput.write(buffer, 0, bufferLength);
					downloadedSize += bufferLength;
					//Valor del porcentaje descargado.
					int progress = (downloadedSize * 100) / totalSize;
				}
				//Cerramos el archivo de salida y la descarga.
				fileOutput.close();
				inputStream.close();
				return true;
		  } catch(Exception ex){
			  Log.e("Info", "ERROR: " + ex.getMessage());
			  return false;
		  }
	}

	/**
	 * Being an inner class, it needs a baseActivity instance to be created; a null name on the
	 * first client throws.
	 */
	public class ordenAlfabetico implements Comparator<cCliente> {

		// Ordenamos los clientes por nombre.
		@Override
		public int compare(cCliente cliente1, cCliente cliente2) {
			return cliente1.getNombre().compareTo(cliente2.getNombre());
		}

	}

	/**
	 * Parses the first entry of each client's visit list as dd/MM/yyyy and reverses the comparison
	 * so newer dates sort first. An unparsable date makes the pair compare equal. An empty visit
	 * list throws, since only ParseException is caught. A new SimpleDateFormat is built on every
	 * call.
	 */
	public class ordenClientesVisitas implements Comparator<cCliente> {

		// Ordenamos los clientes por la fecha de su primera visita, de más reciente a más antigua.
		@Override
		public int compare(cCliente cliente1, cCliente cliente2) {
			int retorno = 0;
			try {
				String argumento1 = String.valueOf(cliente1.getVisitas().get(0).getFecha());
				String argumento2 = String.valueOf(cliente2.getVisitas().get(0).getFecha());

				String formatoEntrada = "dd/MM/yyyy";
				SimpleDateFormat formateador = new SimpleDateFormat(formatoEntrada);

				Date fecha1 = formateador.parse(argumento1);
				Date fecha2 = formateador.parse(argumento2);

				retorno = fecha2.compareTo(fecha1);

			} catch (ParseException e) {
				e.printStackTrace();
			}

			return retorno;
		}

	}

	public class ordenDistancia implements Comparator<cCliente> {

		// Ordenamos los clientes por distancia al usuario.
		@Override
		public int compare(cCliente cliente1, cCliente cliente2) {
			// Ascending by the natural order of getDistanciaUsuario; a null distance on the first
			// client throws.
			return cliente1.getDistanciaUsuario().compareTo(cliente2.getDistanciaUsuario());
		}

	}

	public class ordenVisitasFecha implements Comparator<cVisita> {

		// Ordenamos las visitas por fecha de mas reciente a más antigua.
		@Override
		public int compare(cVisita visita1, cVisita visita2) {
			// The arguments are swapped, which reverses the natural order of getFecha so larger
			// values come first.
			return visita2.getFecha().compareTo(visita1.getFecha());
		}

	}

	/**
	 * Haversine great-circle distance on a sphere of radius 6371000 m, truncated to whole metres
	 * by the int cast. Example: two points one degree of latitude apart on the same meridian give
	 * dLat ≈ 0.017453 rad, a ≈ 7.615e-5, c ≈ 0.017453, so about 111194 m. The origin takes boxed
	 * Doubles, so a null origin coordinate throws on unboxing.
	 */
	public static int distanciaEntreDosPuntos(Double latOrigen, Double lonOrigen, double latDestino, double lonDestino) {
		// Obtenemos el radio de la tierra.
		int Radius = 6371000; // metros
		double lat1 = latOrigen;
		double lon1 = lonOrigen;
		double lat2 = latDestino;
		double lon2 = lonDestino;
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
		double c = 2 * Math.asin(Math.sqrt(a));
		return (int) (Radius * c);
	}

	/**
	 * Linear search of the cached client list by id. Id 0 returns null without touching the list,
	 * and no match returns null; for any other id the list must be non-null.
	 */
	public static cCliente ObtenerCliente(int idCliente) {
		cCliente clienteRetorno = null;

		if (idCliente != 0) {
			for (cCliente clienteAux : listadoClientesGlobal) {
				if (clienteAux.getId() == idCliente) {
					clienteRetorno = clienteAux;
					break;
				}
			}
		}

		return clienteRetorno;
	}

	/**
	 * Returns the position of the first item whose toString equals myString ignoring case, or 0
	 * when nothing matches, which cannot be told apart from a match at position 0.
	 */
	public int getIndex(Spinner spinner, String myString) {
		int index = 0;

		for (int i = 0; i < spinner.getCount(); i++) {
			if (spinner.getItemAtPosition(i).toString().equalsIgnoreCase(myString)) {
				index = i;
				spinner.getCount();
				break;
			}
		}

		return index;
	}

	/**
	 * Fetches rutaBase + urlImagen and decodes it. Returns null when the URL is malformed, the
	 * read fails, or BitmapFactory cannot decode the data.
	 */
	public static Bitmap obtenerImagenUrl(String rutaBase, String urlImagen) {
		URL imgUrl = null;
		Bitmap bitmap = null;

		try {
			imgUrl = new URL(rutaBase + urlImagen);

			// Utilizamos el objeto de BufferedInputStream para el tema del
			// buffer y bloqueo de los datos.
			BufferedInputStream imagen = new BufferedInputStream(imgUrl.openStream(), 8192); // 8Kb

			// Decodificamos el InputStream al tipo de dato Bitmap.
			bitmap = BitmapFactory.decodeStream(imagen);
			imagen.close();

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		return bitmap;
	}
	
	/**
	 * True when Double.parseDouble accepts the text, so forms such as " 12 ", "1e3" and "NaN"
	 * count as numeric; a null argument throws NullPointerException, which is not caught.
	 */
	public static boolean isNumeric(String cadena){
		boolean resultado;

		try {
			Double.parseDouble(cadena);
			resultado = true;
		} catch (NumberFormatException excepcion) {
			resultado = false;
		}

		return resultado;
	}

}
