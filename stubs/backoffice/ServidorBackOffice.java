/*
 * Stands in for the company's back office: the web service at baseActivity.RUTA_BASE and the file host that serves
 * the config file, the logo and the new version. A small HTTP server on loopback; the app reaches it through the
 * JVM's http.proxyHost/http.proxyPort, so the .example hosts of the code stay as they are. It loads its data from
 * datos.txt, keeps in memory what the app sends, and serves files from the folder archivos/.
 */
package backoffice;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class ServidorBackOffice {

	private static final String RUTA_SERVICIO = "/CommerceBackOffice/";
	private static final String FORMATO_FECHA = "dd/MM/yyyy HH:mm:ss";

	private static final String[] CAMPOS_CLIENTE = { "nombre", "direccion", "telefono", "mail", "cif", "estado", "subestado",
			"id_categoria", "id_subcategoria", "latitud", "longitud" };
	private static final String[] CAMPOS_CONTACTO = { "nombre", "telefono", "mail", "cargo" };
	private static final String[] CAMPOS_VISITA = { "fecha", "hora", "hora_ini", "hora_fin", "latitud", "longitud", "estado",
			"subestado", "comentarios", "valor" };
	// Campos que la app lee con Integer.parseInt: un valor vacío se guarda como 0.
	private static final String CAMPOS_ENTEROS = ",estado,subestado,id_categoria,id_subcategoria,cargo,";

	// Una fila de una tabla: sus campos y la hora de su última modificación.
	private static class Fila {
		final Map<String, String> campos = new LinkedHashMap<String, String>();
		long modificado;

		String get(String campo) {
			String valor = campos.get(campo);
			return valor == null ? "" : valor;
		}

		boolean es(String campo, int valor) {
			return get(campo).equals(String.valueOf(valor));
		}

		int id() {
			return Integer.parseInt(get("id"));
		}
	}

	private final File carpetaArchivos;
	private final Map<String, List<Fila>> tablas = new HashMap<String, List<Fila>>();
	private HttpServer servidor;

	public ServidorBackOffice() throws IOException {
		this(new File("stubs/backoffice"));
	}

	// Carga carpeta/datos.txt y sirve los archivos de carpeta/archivos.
	public ServidorBackOffice(File carpeta) throws IOException {
		carpetaArchivos = new File(carpeta, "archivos");
		for (String linea : Files.readAllLines(new File(carpeta, "datos.txt").toPath(), StandardCharsets.UTF_8)) {
			if (linea.trim().isEmpty() || linea.startsWith("#"))
				continue;
			String[] partes = linea.split("\\|");
			Fila fila = new Fila();
			for (int i = 1; i < partes.length; i++) {
				int igual = partes[i].indexOf('=');
				fila.campos.put(partes[i].substring(0, igual), partes[i].substring(igual + 1));
			}
			try {
				fila.modificado = new SimpleDateFormat(FORMATO_FECHA).parse(fila.campos.remove("modificado")).getTime();
			} catch (ParseException e) {
				throw new IOException("Fecha de modificación no válida: " + linea);
			}
			tabla(partes[0]).add(fila);
		}
	}

	// Arranca en 127.0.0.1 con el puerto dado (0 = uno libre) y devuelve el puerto.
	public int iniciar(int puerto) throws IOException {
		servidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), puerto), 0);
		servidor.createContext("/", this::atender);
		servidor.start();
		return getPuerto();
	}

	public void detener() {
		servidor.stop(0);
	}

	public int getPuerto() {
		return servidor.getAddress().getPort();
	}

	/* Lo que ha guardado (copias) */

	public synchronized List<Map<String, String>> getPosiciones() {
		List<Map<String, String>> posiciones = new ArrayList<Map<String, String>>();
		for (Fila fila : tabla("posicion"))
			posiciones.add(copia(fila));
		return posiciones;
	}

	public synchronized Map<String, String> getCliente(int id) {
		return copia(buscar("cliente", id));
	}

	public synchronized Map<String, String> getContacto(int id) {
		return copia(buscar("contacto", id));
	}

	public synchronized Map<String, String> getVisita(int id) {
		return copia(buscar("visita", id));
	}

	public synchronized Map<String, String> getNotificacion(int id) {
		return copia(buscar("notificacion", id));
	}

	public synchronized String getToken(int idComercial) {
		Fila comercial = buscar("comercial", idComercial);
		return comercial == null ? null : comercial.campos.get("token");
	}

	/* Peticiones */

	private void atender(HttpExchange intercambio) throws IOException {
		String ruta = intercambio.getRequestURI().getPath();
		String respuesta = null;
		byte[] cuerpo = null;
		if (intercambio.getRequestMethod().equals("POST") && ruta.startsWith(RUTA_SERVICIO)) {
			Map<String, String> parametros = leerFormulario(intercambio.getRequestBody());
			synchronized (this) {
				respuesta = operacion(ruta.substring(RUTA_SERVICIO.length()), parametros);
			}
			if (respuesta != null)
				cuerpo = respuesta.getBytes(StandardCharsets.UTF_8);
		} else if (intercambio.getRequestMethod().equals("GET")) {
			File archivo = new File(carpetaArchivos, ruta);
			if (archivo.isFile())
				cuerpo = Files.readAllBytes(archivo.toPath());
		}
		if (cuerpo == null) {
			intercambio.sendResponseHeaders(404, -1);
		} else {
			if (respuesta != null)
				intercambio.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
			intercambio.sendResponseHeaders(200, cuerpo.length == 0 ? -1 : cuerpo.length);
			OutputStream salida = intercambio.getResponseBody();
			salida.write(cuerpo);
			salida.close();
		}
		intercambio.close();
	}

	private static Map<String, String> leerFormulario(InputStream entrada) throws IOException {
		ByteArrayOutputStream datos = new ByteArrayOutputStream();
		byte[] buffer = new byte[1024];
		int leidos;
		while ((leidos = entrada.read(buffer)) > 0)
			datos.write(buffer, 0, leidos);
		Map<String, String> parametros = new HashMap<String, String>();
		for (String par : datos.toString("UTF-8").split("&")) {
			int igual = par.indexOf('=');
			if (igual > 0)
				parametros.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
		}
		return parametros;
	}

	// Respuesta de la operación: "0" si falta algo que se nombra, null si la operación no existe.
	private String operacion(String nombre, Map<String, String> p) {
		Fila empresa = buscar("empresa", entero(p.get("idEmpresa")));
		Fila comercial = buscar("comercial", entero(p.get("idComercial")));
		long desde = Long.MIN_VALUE;
		if (nombre.endsWith("Actualizados") || nombre.startsWith("ComprobarModificacion")) {
			try {
				desde = new SimpleDateFormat(FORMATO_FECHA).parse(String.valueOf(p.get("fecha"))).getTime();
			} catch (ParseException e) {
				return "0";
			}
		}
		Fila fila;
		StringBuilder salida = new StringBuilder();
		switch (nombre) {
		case "UsuarioActivo":
			return comercial != null && comercial.get("activo").equals("True") ? "1" : "0";
		case "RegistrarTokenComercial":
			if (comercial == null)
				return "0";
			comercial.campos.put("token", valor(p, "token"));
			return "1";

		case "ObtenerDatosEmpresaMultiVersion":
			if (empresa == null)
				return "0";
			return elemento(empresa, "empresa", "id", "nombre", "direccion", "telefono", "mail", "contacto", "instaladores") + "/>";
		case "ObtenerDatosComercial":
			if (comercial == null)
				return "0";
			return elemento(comercial, "comercial", "nombre") + "/>";
		case "ObtenerCargosContactos":
		case "ObtenerCargosActualizados":
			if (empresa == null)
				return "0";
			salida.append("<cargos>");
			for (Fila cargo : filas("cargo", "empresa", empresa.id(), desde))
				salida.append(elemento(cargo, "cargo", "id", "nombre")).append("/>");
			return salida.append("</cargos>").toString();
		case "ObtenerCategoriasEmpresa":
		case "ObtenerCategoriasActualizados":
			if (empresa == null)
				return "0";
			salida.append("<categorias>");
			for (Fila categoria : categorias(empresa.id(), desde)) {
				salida.append(elemento(categoria, "categoria", "id", "nombre")).append(">");
				for (Fila sub : filas("subcategoria", "categoria", categoria.id(), Long.MIN_VALUE))
					salida.append("<subcategoria id=\"").append(sub.id()).append("\" idCategoria=\"").append(categoria.id())
							.append("\" nombre=\"").append(xml(sub.get("nombre"))).append("\"/>");
				salida.append("<cargar_categoria/></categoria>");
			}
			return salida.append("<cargar_categorias/></categorias>").toString();
		case "ObtenerSubestados":
		case "ObtenerSubestadosActualizados":
			if (empresa == null)
				return "0";
			salida.append("<subestados>");
			for (Fila subestado : filas("subestado", "empresa", empresa.id(), desde))
				salida.append(elemento(subestado, "subestado", "id", "id_estado", "nombre")).append("/>");
			return salida.append("</subestados>").toString();
		case "ObtenerClientesComercial":
		case "ObtenerClientesActualizados":
			if (empresa == null || comercial == null)
				return "0";
			salida.append("<clientes>");
			for (Fila cliente : clientes(empresa.id(), comercial.id(), desde)) {
				salida.append(elemento(cliente, "cliente", "id", "nombre", "direccion", "telefono", "mail", "estado", "subestado",
						"id_categoria", "id_subcategoria", "latitud", "longitud")).append(">");
				for (Fila contacto : filas("contacto", "cliente", cliente.id(), Long.MIN_VALUE))
					salida.append(elemento(contacto, "contacto", "id", "nombre", "telefono", "mail", "cargo")).append("/>");
				salida.append("<cargar_contactos/></cliente><cargar_clientes/>");
			}
			return salida.append("</clientes>").toString();
		case "ObtenerVisitasComercial":
		case "ObtenerVisitasActualizados":
			if (comercial == null)
				return "0";
			salida.append("<visitas>");
			for (Fila visita : filas("visita", "comercial", comercial.id(), desde))
				salida.append(elemento(visita, "visita", "id", "cliente", "fecha", "hora", "estado", "subestado", "comentarios",
						"valor", "telefono")).append("/>");
			return salida.append("</visitas>").toString();

		case "ComprobarModificacionEmpresa":
			if (empresa == null)
				return "0";
			return String.valueOf(empresa.modificado > desde || !filas("cargo", "empresa", empresa.id(), desde).isEmpty()
					|| !categorias(empresa.id(), desde).isEmpty() || !filas("subestado", "empresa", empresa.id(), desde).isEmpty());
		case "ComprobarModificacionComercial":
			if (comercial == null)
				return "0";
			return String.valueOf(comercial.modificado > desde
					|| !clientes(entero(comercial.get("empresa")), comercial.id(), desde).isEmpty()
					|| !filas("visita", "comercial", comercial.id(), desde).isEmpty());

		case "EnviarCliente":
			if (empresa == null || comercial == null)
				return "0";
			return String.valueOf(nuevoCliente(empresa, comercial, p).id());
		case "EnviarClienteContacto":
			if (empresa == null || comercial == null)
				return "0";
			fila = nuevoCliente(empresa, comercial, p);
			return fila.id() + "," + guardarContacto(fila, p).id();
		case "EnviarContacto":
			fila = buscar("cliente", entero(p.get("contacto_id_cliente")));
			if (empresa == null || comercial == null || fila == null)
				return "0";
			p.put("contacto_id", "0");
			return String.valueOf(guardarContacto(fila, p).id());
		case "ActualizarClienteContacto":
		case "ActualizarDatosCliente":
			fila = buscar("cliente", entero(p.get("id")));
			if (empresa == null || comercial == null || fila == null)
				return "0";
			actualizar(fila, p, CAMPOS_CLIENTE, "");
			if (nombre.equals("ActualizarClienteContacto") && p.containsKey("contacto_id"))
				guardarContacto(fila, p);
			return "1";
		case "ActualizarDatosContacto":
			fila = buscar("contacto", entero(p.get("contacto_id")));
			if (empresa == null || fila == null)
				return "0";
			actualizar(fila, p, CAMPOS_CONTACTO, "contacto_");
			return "1";
		case "EnviarVisita":
		case "EnviarVisitaTelefono":
			Fila cliente = buscar("cliente", entero(p.get("id_cliente")));
			if (empresa == null || comercial == null || cliente == null)
				return "0";
			fila = nueva("visita");
			fila.campos.put("empresa", String.valueOf(empresa.id()));
			fila.campos.put("comercial", String.valueOf(comercial.id()));
			fila.campos.put("cliente", String.valueOf(cliente.id()));
			fila.campos.put("contacto", String.valueOf(Math.max(entero(p.get("id_contacto")), 0)));
			fila.campos.put("telefono", valor(p, "telefono").equals("1") ? "True" : "False");
			actualizar(fila, p, CAMPOS_VISITA, "");
			return String.valueOf(fila.id());
		case "ActualizarActividadComercialArchivo":
			if (empresa == null || comercial == null)
				return "0";
			fila = nueva("posicion");
			fila.campos.put("empresa", String.valueOf(empresa.id()));
			fila.campos.put("comercial", String.valueOf(comercial.id()));
			actualizar(fila, p, new String[] { "latitud", "longitud", "hora", "fecha" }, "");
			return "1";

		case "ObtenerNotificacion":
			fila = buscar("notificacion", entero(p.get("idNotificacion")));
			if (fila == null)
				return "0";
			return fila.get("remitente") + ";" + fila.get("cabecera") + ";" + fila.get("mensaje") + ";" + fila.get("fecha");
		case "ActualizarLeidoNotificacion":
		case "ActualizarRespuestaNotificacion":
			fila = buscar("notificacion", entero(p.get("idNotificacion")));
			if (fila == null || comercial == null || !fila.es("comercial", comercial.id()))
				return "0";
			if (nombre.equals("ActualizarLeidoNotificacion"))
				fila.campos.put("leida", "True");
			else
				fila.campos.put("respuesta", valor(p, "respuesta"));
			fila.modificado = System.currentTimeMillis();
			return "1";
		default:
			return null;
		}
	}

	/* Datos */

	private List<Fila> tabla(String nombre) {
		List<Fila> tabla = tablas.get(nombre);
		if (tabla == null) {
			tabla = new ArrayList<Fila>();
			tablas.put(nombre, tabla);
		}
		return tabla;
	}

	private Fila buscar(String tabla, int id) {
		for (Fila fila : tabla(tabla))
			if (fila.es("id", id))
				return fila;
		return null;
	}

	// Filas de la tabla cuyo campo vale valor, modificadas después de desde.
	private List<Fila> filas(String tabla, String campo, int valor, long desde) {
		List<Fila> filas = new ArrayList<Fila>();
		for (Fila fila : tabla(tabla))
			if (fila.es(campo, valor) && fila.modificado > desde)
				filas.add(fila);
		return filas;
	}

	// Categorías de la empresa que han cambiado ellas o alguna de sus subcategorías.
	private List<Fila> categorias(int idEmpresa, long desde) {
		List<Fila> categorias = new ArrayList<Fila>();
		for (Fila categoria : filas("categoria", "empresa", idEmpresa, Long.MIN_VALUE))
			if (categoria.modificado > desde || !filas("subcategoria", "categoria", categoria.id(), desde).isEmpty())
				categorias.add(categoria);
		return categorias;
	}

	// Clientes del comercial que han cambiado ellos o alguno de sus contactos.
	private List<Fila> clientes(int idEmpresa, int idComercial, long desde) {
		List<Fila> clientes = new ArrayList<Fila>();
		for (Fila cliente : filas("cliente", "comercial", idComercial, Long.MIN_VALUE))
			if (cliente.es("empresa", idEmpresa)
					&& (cliente.modificado > desde || !filas("contacto", "cliente", cliente.id(), desde).isEmpty()))
				clientes.add(cliente);
		return clientes;
	}

	// Fila nueva con el id siguiente al mayor de la tabla.
	private Fila nueva(String tabla) {
		int id = 0;
		for (Fila fila : tabla(tabla))
			id = Math.max(id, fila.id());
		Fila fila = new Fila();
		fila.campos.put("id", String.valueOf(id + 1));
		fila.modificado = System.currentTimeMillis();
		tabla(tabla).add(fila);
		return fila;
	}

	private Fila nuevoCliente(Fila empresa, Fila comercial, Map<String, String> p) {
		Fila cliente = nueva("cliente");
		cliente.campos.put("empresa", String.valueOf(empresa.id()));
		cliente.campos.put("comercial", String.valueOf(comercial.id()));
		actualizar(cliente, p, CAMPOS_CLIENTE, "");
		return cliente;
	}

	// Actualiza el contacto contacto_id del cliente; si no existe (id 0) lo crea con un id nuevo.
	private Fila guardarContacto(Fila cliente, Map<String, String> p) {
		Fila contacto = buscar("contacto", entero(p.get("contacto_id")));
		if (contacto == null || !contacto.es("cliente", cliente.id())) {
			contacto = nueva("contacto");
			contacto.campos.put("cliente", String.valueOf(cliente.id()));
		}
		actualizar(contacto, p, CAMPOS_CONTACTO, "contacto_");
		return contacto;
	}

	// Copia a la fila los campos recibidos (con el prefijo dado) y marca la hora de modificación.
	private static void actualizar(Fila fila, Map<String, String> p, String[] campos, String prefijo) {
		for (String campo : campos) {
			if (!p.containsKey(prefijo + campo))
				continue;
			String valor = p.get(prefijo + campo);
			if (CAMPOS_ENTEROS.contains("," + campo + ","))
				valor = String.valueOf(Math.max(entero(valor), 0));
			fila.campos.put(campo, valor);
		}
		fila.modificado = System.currentTimeMillis();
	}

	// Elemento XML abierto con los atributos dados; latitud y longitud con coma decimal, como el servidor real.
	private static String elemento(Fila fila, String nombre, String... atributos) {
		StringBuilder elemento = new StringBuilder("<").append(nombre);
		for (String atributo : atributos) {
			String valor = fila.get(atributo);
			if (atributo.equals("latitud") || atributo.equals("longitud"))
				valor = valor.replace(".", ",");
			elemento.append(" ").append(atributo).append("=\"").append(xml(valor)).append("\"");
		}
		return elemento.toString();
	}

	private static String xml(String texto) {
		return texto.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String valor(Map<String, String> p, String nombre) {
		String valor = p.get(nombre);
		return valor == null ? "" : valor;
	}

	// Número entero del texto, o -1 si no lo es (ningún id es -1).
	private static int entero(String texto) {
		try {
			return Integer.parseInt(texto.trim());
		} catch (Exception e) {
			return -1;
		}
	}

	private static Map<String, String> copia(Fila fila) {
		if (fila == null)
			return null;
		Map<String, String> copia = new LinkedHashMap<String, String>(fila.campos);
		copia.put("modificado", new SimpleDateFormat(FORMATO_FECHA).format(fila.modificado));
		return copia;
	}

	// Arranca el servidor solo: java backoffice.ServidorBackOffice [puerto] [carpeta]
	public static void main(String[] args) throws IOException {
		ServidorBackOffice servidor = new ServidorBackOffice(new File(args.length > 1 ? args[1] : "stubs/backoffice"));
		int puerto = servidor.iniciar(args.length > 0 ? Integer.parseInt(args[0]) : 0);
		System.out.println("Back office de prueba en 127.0.0.1:" + puerto + " (la app: -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + puerto + ")");
	}
}
