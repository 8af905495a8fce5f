/*
 * Holds one customer visit or phone report, which webService.enviarVisita turns into form fields.
 * Only the numeric id_estado and id_subestado are sent, so the text estado and subestado stay
 * local, and id_servidor and enviado are not sent.
 */
package teltara.es.commerce.clases;

/**
 * Visita a un cliente. Guarda el estado y subestado como texto y tambien por su id.
 * cliente es el id del cliente en el servidor; telefono marca con 1 un reporte telefonico.
 */
public class cVisita {

	private int id;
	private int id_servidor;
	private int id_cliente;
	/**
	 * This is sent as id_contacto and is 0 when the visit has no contact.
	 */
	private int id_contacto;
	/**
	 * enviarVisita sends this value when it is non-zero and otherwise falls back to id_cliente;
	 * for example, cliente 0 with id_cliente 17 sends id_cliente=17.
	 */
	private int cliente;
	private String fecha;
	/**
	 * When hora is null, enviarVisita also sends hora_ini in the hora field.
	 */
	private String hora;
	private String hora_ini;
	private String hora_fin;
	/**
	 * These are kept as text and sent unchanged, and a null value goes out as an empty field.
	 */
	private String latitud;
	private String longitud;
	private String estado;
	private String subestado;
	private int id_estado;
	private int id_subestado;
	private String enviado;
	/**
	 * comentarios and valor go out as text, and a null becomes an empty field because llamar
	 * replaces null values with an empty string.
	 */
	private String comentarios;
	private String valor;
	/**
	 * This is sent with String.valueOf, so a visit left at the default goes out as telefono=0.
	 */
	private int telefono;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId_servidor() {
		return id_servidor;
	}

	public void setId_servidor(int id_servidor) {
		this.id_servidor = id_servidor;
	}

	public int getId_cliente() {
		return id_cliente;
	}

	public void setId_cliente(int id_cliente) {
		this.id_cliente = id_cliente;
	}

	public int getId_contacto() {
		return id_contacto;
	}

	public void setId_contacto(int id_contacto) {
		this.id_contacto = id_contacto;
	}

	public int getCliente() {
		return cliente;
	}

	public void setCliente(int cliente) {
		this.cliente = cliente;
	}

	public String getFecha() {
		return fecha;
	}

	public void setFecha(String fecha) {
		this.fecha = fecha;
	}

	public String getHora() {
		return hora;
	}

	public void setHora(String hora) {
		this.hora = hora;
	}

	public String getHora_ini() {
		return hora_ini;
	}

	public void setHora_ini(String hora_ini) {
		this.hora_ini = hora_ini;
	}

	public String getHora_fin() {
		return hora_fin;
	}

	public void setHora_fin(String hora_fin) {
		this.hora_fin = hora_fin;
	}

	public String getLatitud() {
		return latitud;
	}

	public void setLatitud(String latitud) {
		this.latitud = latitud;
	}

	public String getLongitud() {
		return longitud;
	}

	public void setLongitud(String longitud) {
		this.longitud = longitud;
	}

	public String getEstado() {
		return estado;
	}

	public void setEstado(String estado) {
		this.estado = estado;
	}

	public String getSubestado() {
		return subestado;
	}

	public void setSubestado(String subestado) {
		this.subestado = subestado;
	}

	public int getId_estado() {
		return id_estado;
	}

	public void setId_estado(int id_estado) {
		this.id_estado = id_estado;
	}

	public int getId_subestado() {
		return id_subestado;
	}

	public void setId_subestado(int id_subestado) {
		this.id_subestado = id_subestado;
	}

	public String getEnviado() {
		return enviado;
	}

	public void setEnviado(String enviado) {
		this.enviado = enviado;
	}

	public String getComentarios() {
		return comentarios;
	}

	public void setComentarios(String comentarios) {
		this.comentarios = comentarios;
	}

	public String getValor() {
		return valor;
	}

	public void setValor(String valor) {
		this.valor = valor;
	}

	public int getTelefono() {
		return telefono;
	}

	public void setTelefono(int telefono) {
		this.telefono = telefono;
	}
}
