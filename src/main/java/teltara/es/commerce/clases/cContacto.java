/*
 * Holds one contact of a customer. webService.datosContacto sends it as fields prefixed with
 * contacto_, and id_servidor goes out as contacto_id.
 */
package teltara.es.commerce.clases;

/**
 * Contacto de un cliente. cargo es el id del cCargo.
 */
public class cContacto {

	private int id;
	/**
	 * Before enviarContacto is called, this must already hold the customer's id on the server, not
	 * a local one.
	 */
	private int id_cliente;
	private int id_servidor;
	/**
	 * This is sent as contacto_cargo and is 0 when no cargo was set.
	 */
	private int cargo;
	private String nombre;
	private String telefono;
	private String mail;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId_cliente() {
		return id_cliente;
	}

	public void setId_cliente(int id_cliente) {
		this.id_cliente = id_cliente;
	}

	public int getId_servidor() {
		return id_servidor;
	}

	public void setId_servidor(int id_servidor) {
		this.id_servidor = id_servidor;
	}

	public int getCargo() {
		return cargo;
	}

	public void setCargo(int cargo) {
		this.cargo = cargo;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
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
}
