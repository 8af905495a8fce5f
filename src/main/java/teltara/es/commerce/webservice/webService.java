package teltara.es.commerce.webservice;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import teltara.es.commerce.baseActivity;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cContacto;
import teltara.es.commerce.clases.cVisita;

/**
 * Cliente del servicio web del back office. Cada objeto llama a una operación (el nombre que se
 * pasa al constructor): envía sus parámetros por POST como formulario a RUTA_BASE + operación y
 * devuelve el texto de la respuesta. "0" es la respuesta de fallo del servidor.
 */
public class webService {

	private String metodo;

	public webService(String metodo) {
		this.metodo = metodo;
	}

	// Envía la operación con sus parámetros (pares nombre, valor) y devuelve la respuesta sin espacios.
	private String llamar(String... parametros) throws IOException {
		StringBuilder cuerpo = new StringBuilder();
		for (int i = 0; i < parametros.length; i += 2) {
			if (cuerpo.length() > 0)
				cuerpo.append("&");
			String valor = parametros[i + 1] == null ? "" : parametros[i + 1];
			cuerpo.append(URLEncoder.encode(parametros[i], "UTF-8")).append("=").append(URLEncoder.encode(valor, "UTF-8"));
		}
		byte[] datos = cuerpo.toString().getBytes("UTF-8");

		HttpURLConnection conexion = (HttpURLConnection) new URL(baseActivity.RUTA_BASE + metodo).openConnection();
		try {
			conexion.setRequestMethod("POST");
			conexion.setDoOutput(true);
			conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream salida = conexion.getOutputStream();
			salida.write(datos);
			salida.close();

			if (conexion.getResponseCode() != HttpURLConnection.HTTP_OK)
				throw new IOException("El servidor responde " + conexion.getResponseCode() + " a " + metodo);

			InputStream entrada = conexion.getInputStream();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int leidos;
			while ((leidos = entrada.read(buffer)) > 0)
				respuesta.write(buffer, 0, leidos);
			entrada.close();
			return respuesta.toString("UTF-8").trim();
		} finally {
			conexion.disconnect();
		}
	}

	// Para los envíos: si no hay conexión se devuelve "0", que para quien llama es "queda pendiente".
	private String llamarOCero(String... parametros) {
		try {
			return llamar(parametros);
		} catch (Exception e) {
			return "0";
		}
	}

	// Campos del cliente, seguidos de los de su primer contacto si lo tiene.
	private String[] datosCliente(int idEmpresa, int idComercial, cCliente cliente) {
		List<String> datos = new ArrayList<String>(Arrays.asList(
				"idEmpresa", String.valueOf(idEmpresa),
				"idComercial", String.valueOf(idComercial),
				"id", String.valueOf(cliente.getId_servidor()),
				"nombre", cliente.getNombre(),
				"direccion", cliente.getDireccion(),
				"telefono", cliente.getTelefono(),
				"mail", cliente.getMail(),
				"cif", cliente.getCif(),
				"estado", cliente.getEstado(),
				"subestado", cliente.getSubestado(),
				"id_categoria", String.valueOf(cliente.getId_categoria()),
				"id_subcategoria", String.valueOf(cliente.getId_subcategoria()),
				"latitud", String.valueOf(cliente.getLatitud()),
				"longitud", String.valueOf(cliente.getLongitud())));
		if (cliente.getContactos() != null && !cliente.getContactos().isEmpty())
			datos.addAll(datosContacto(cliente.getContactos().get(0)));
		return datos.toArray(new String[0]);
	}

	private List<String> datosContacto(cContacto contacto) {
		return Arrays.asList(
				"contacto_id", String.valueOf(contacto.getId_servidor()),
				"contacto_id_cliente", String.valueOf(contacto.getId_cliente()),
				"contacto_nombre", contacto.getNombre(),
				"contacto_telefono", contacto.getTelefono(),
				"contacto_mail", contacto.getMail(),
				"contacto_cargo", String.valueOf(contacto.getCargo()));
	}

	/* Usuario y notificaciones push */

	// Lanza la excepción si no hay conexión: un "0" borraría la aplicación.
	public String UsuarioActivo(String idComercial) throws IOException {
		return llamar("idComercial", idComercial);
	}

	public String registrarToken(int idComercial, String regId) {
		return llamarOCero("idComercial", String.valueOf(idComercial), "token", regId);
	}

	/* Descarga inicial de datos (XML) */

	public String obtenerDatosEmpresa(int idEmpresa) throws IOException {
		return llamar("idEmpresa", String.valueOf(idEmpresa));
	}

	public String obtenerDatosComercial(int idComercial) throws IOException {
		return llamar("idComercial", String.valueOf(idComercial));
	}

	public String obtenerCargosContactos(String idEmpresa) throws IOException {
		return llamar("idEmpresa", idEmpresa);
	}

	public String obtenerCategoriasEmpresa(String idEmpresa) throws IOException {
		return llamar("idEmpresa", idEmpresa);
	}

	public String obtenerSubestados(String idEmpresa) throws IOException {
		return llamar("idEmpresa", idEmpresa);
	}

	public String obtenerClientesComercial(String idEmpresa, String idComercial) throws IOException {
		return llamar("idEmpresa", idEmpresa, "idComercial", idComercial);
	}

	public String obtenerVisitasComercial(String idComercial) throws IOException {
		return llamar("idComercial", idComercial);
	}

	/* Actualización incremental: solo lo modificado después de fechaLocal (dd/MM/yyyy HH:mm:ss) */

	public boolean ComprobarModificacionEmpresa(int idEmpresa, String fechaLocal) throws IOException {
		return Boolean.parseBoolean(llamar("idEmpresa", String.valueOf(idEmpresa), "fecha", fechaLocal));
	}

	public boolean ComprobarModificacionComercial(int idComercial, String fechaLocal) throws IOException {
		return Boolean.parseBoolean(llamar("idComercial", String.valueOf(idComercial), "fecha", fechaLocal));
	}

	public String obtenerCargosActualizados(int idEmpresa, String fechaLocal) throws IOException {
		return llamar("idEmpresa", String.valueOf(idEmpresa), "fecha", fechaLocal);
	}

	public String obtenerCategoriasActualizados(int idEmpresa, String fechaLocal) throws IOException {
		return llamar("idEmpresa", String.valueOf(idEmpresa), "fecha", fechaLocal);
	}

	public String obtenerSubestadosActualizados(int idEmpresa, String fechaLocal) throws IOException {
		return llamar("idEmpresa", String.valueOf(idEmpresa), "fecha", fechaLocal);
	}

	public String obtenerClientesActualizados(int idEmpresa, int idComercial, String fechaLocal) throws IOException {
		return llamar("idEmpresa", String.valueOf(idEmpresa), "idComercial", String.valueOf(idComercial), "fecha", fechaLocal);
	}

	public String obtenerVisitasActualizados(int idComercial, String fechaLocal) throws IOException {
		return llamar("idComercial", String.valueOf(idComercial), "fecha", fechaLocal);
	}

	/* Envíos: responden el id nuevo en el servidor, o "0" si no se ha podido */

	public String enviarCliente(int idEmpresa, int idComercial, cCliente cliente) {
		return llamarOCero(datosCliente(idEmpresa, idComercial, cliente));
	}

	// El contacto lleva ya en id_cliente el id del cliente en el servidor.
	public String enviarContacto(int idEmpresa, int idComercial, cContacto contacto) {
		List<String> datos = new ArrayList<String>(Arrays.asList("idEmpresa", String.valueOf(idEmpresa), "idComercial", String.valueOf(idComercial)));
		datos.addAll(datosContacto(contacto));
		return llamarOCero(datos.toArray(new String[0]));
	}

	// Responde "idCliente,idContacto".
	public String enviarClienteContacto(int idEmpresa, int idComercial, cCliente cliente) {
		return llamarOCero(datosCliente(idEmpresa, idComercial, cliente));
	}

	public String actualizarClienteContacto(int idEmpresa, int idComercial, cCliente cliente) {
		return llamarOCero(datosCliente(idEmpresa, idComercial, cliente));
	}

	public String actualizarDatosCliente(int idEmpresa, int idComercial, cCliente cliente) {
		return llamarOCero(datosCliente(idEmpresa, idComercial, cliente));
	}

	public String actualizarDatosContacto(int idEmpresa, cContacto contacto) {
		List<String> datos = new ArrayList<String>(Arrays.asList("idEmpresa", String.valueOf(idEmpresa)));
		datos.addAll(datosContacto(contacto));
		return llamarOCero(datos.toArray(new String[0]));
	}

	// Sirve a EnviarVisita y EnviarVisitaTelefono. El cliente del servidor está en getCliente()
	// (envío automático) o, si es 0, en getId_cliente() (reporte enviado al cerrar la visita).
	public String enviarVisita(int idEmpresa, int idComercial, cVisita visita) {
		int idCliente = visita.getCliente() != 0 ? visita.getCliente() : visita.getId_cliente();
		return llamarOCero(
				"idEmpresa", String.valueOf(idEmpresa),
				"idComercial", String.valueOf(idComercial),
				"id_cliente", String.valueOf(idCliente),
				"id_contacto", String.valueOf(visita.getId_contacto()),
				"fecha", visita.getFecha(),
				"hora", visita.getHora() != null ? visita.getHora() : visita.getHora_ini(),
				"hora_ini", visita.getHora_ini(),
				"hora_fin", visita.getHora_fin(),
				"latitud", visita.getLatitud(),
				"longitud", visita.getLongitud(),
				"estado", String.valueOf(visita.getId_estado()),
				"subestado", String.valueOf(visita.getId_subestado()),
				"comentarios", visita.getComentarios(),
				"valor", visita.getValor(),
				"telefono", String.valueOf(visita.getTelefono()));
	}

	// Reporte de posición. Si falla devuelve "0" y el reporte queda en la cola.
	public String enviarActividadComercialArchivo(int idEmpresa, int idUsuario, String latitud, String longitud, String hora, String fecha) {
		return llamarOCero("idEmpresa", String.valueOf(idEmpresa), "idComercial", String.valueOf(idUsuario),
				"latitud", latitud, "longitud", longitud, "hora", hora, "fecha", fecha);
	}

	/* Notificaciones */

	// Responde "remitente;cabecera;mensaje;fecha".
	public String ObtenerNotificacion(int idNotificacion) {
		return llamarOCero("idNotificacion", String.valueOf(idNotificacion));
	}

	public String actualizarLeidoNotificacion(int idNotificacion, int idComercial) {
		return llamarOCero("idNotificacion", String.valueOf(idNotificacion), "idComercial", String.valueOf(idComercial));
	}

	// Si falla devuelve "0": la pantalla sigue abierta para volver a enviar la respuesta.
	public String actualizarRespuestaNotificacion(int idNotificacion, int idComercial, String respuesta) {
		return llamarOCero("idNotificacion", String.valueOf(idNotificacion), "idComercial", String.valueOf(idComercial),
				"respuesta", respuesta);
	}
}
