package teltara.es.commerce.clases;

/**
 * Comercial que usa la aplicacion. nombre queda a null si no esta en la base de datos.
 */
public class cComercial {

	private int id;
	private String nombre;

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
}
