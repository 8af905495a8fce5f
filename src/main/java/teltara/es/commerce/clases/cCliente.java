/*
 * Holds one customer as the app keeps it, with its contacts and visits, and
 * webService.datosCliente turns it into form fields for sending. There are only plain getters and
 * setters: nothing here checks the values, and the lists passed to setContactos or setVisitas are
 * stored as given.
 */
package teltara.es.commerce.clases;

import java.util.List;

/**
 * Cliente del comercial, con sus contactos y sus visitas.
 * contactos queda a null mientras no se asigna, y distanciaUsuario mientras no se calcula.
 */
public class cCliente {

	private int id;
	/**
	 * datosCliente sends this value to the server in the field named id, not the id field above.
	 */
	private int id_servidor;
	/**
	 * These are sent as id_categoria and id_subcategoria, and being int they go out as 0 when
	 * never set.
	 */
	private int id_categoria;
	private int id_subcategoria;
	private String nombre;
	private String direccion;
	private String telefono;
	private String mail;
	private String cif;
	private String estado;
	/**
	 * The customer's estado and subestado are sent as text, while a visit sends its state by
	 * numeric id.
	 */
	private String subestado;
	private String enviado;
	/**
	 * These primitive doubles default to 0 and are sent with String.valueOf, so a customer with no
	 * location goes out as latitud 0.0 and longitud 0.0.
	 */
	private double latitud;
	private double longitud;
	private Integer distanciaUsuario;
	private boolean nuevo;
	/**
	 * datosCliente sends only the first contact's fields; a null or empty list adds no contact
	 * fields at all.
	 */
	private List<cContacto> contactos;
	private List<cVisita> visitas;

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

	public int getId_categoria() {
		return id_categoria;
	}

	public void setId_categoria(int id_categoria) {
		this.id_categoria = id_categoria;
	}

	public int getId_subcategoria() {
		return id_subcategoria;
	}

	public void setId_subcategoria(int id_subcategoria) {
		this.id_subcategoria = id_subcategoria;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getDireccion() {
		return direccion;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public String getTelefono() {
		return telefono;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public String getMail() {
		return mail;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public String getCif() {
		return cif;
	}

	public void setCif(String cif) {
		this.cif = cif;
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

	public void setEnviado(String enviado) {
		this.enviado = enviado;
	}

	public double getLatitud() {
		return latitud;
	}

	public void setLatitud(double latitud) {
		this.latitud = latitud;
	}

	public double getLongitud() {
		return longitud;
	}

	public void setLongitud(double longitud) {
		this.longitud = longitud;
	}

	public Integer getDistanciaUsuario() {
		return distanciaUsuario;
	}

	public void setDistanciaUsuario(Integer distanciaUsuario) {
		this.distanciaUsuario = distanciaUsuario;
	}

	public boolean isNuevo() {
		return nuevo;
	}

	public void setNuevo(boolean nuevo) {
		this.nuevo = nuevo;
	}

	public List<cContacto> getContactos() {
		return contactos;
	}

	public void setContactos(List<cContacto> contactos) {
		this.contactos = contactos;
	}

	public List<cVisita> getVisitas() {
		return visitas;
	}

	public void setVisitas(List<cVisita> visitas) {
		this.visitas = visitas;
	}

	// El buscador de clientes escribe en la caja el toString() del cliente elegido.
	@Override
	public String toString() {
		// This returns nombre, so a customer with no name shows as null.
		return nombre;
	}
}
