/*
 * Holds the sales rep's company. Only id, nombre and the instaladores flag can be read back,
 * because the other text fields have setters only.
 */
package teltara.es.commerce.clases;

/**
 * Empresa del comercial. nombre queda a null si la empresa no esta en la base de datos.
 */
public class cEmpresa {

	private int id;
	private String nombre;
	private String direccion;
	private String telefono;
	private String mail;
	private String contacto;
	/**
	 * This is a primitive boolean, so it stays false until setInstaladores(true) is called.
	 */
	private boolean instaladores;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public void setDireccion(String direccion) {
		this.direccion = direccion;
	}

	public void setTelefono(String telefono) {
		this.telefono = telefono;
	}

	public void setMail(String mail) {
		this.mail = mail;
	}

	public void setContacto(String contacto) {
		this.contacto = contacto;
	}

	public boolean isInstaladores() {
		return instaladores;
	}

	public void setInstaladores(boolean instaladores) {
		this.instaladores = instaladores;
	}
}
