package teltara.es.commerce.clases;

/**
 * Subestado de una visita, dentro de un estado.
 */
public class cSubestado {

	private int id;
	private int id_estado;
	private String nombre;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId_estado() {
		return id_estado;
	}

	public void setId_estado(int id_estado) {
		this.id_estado = id_estado;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	// Los desplegables de subestados muestran el toString().
	@Override
	public String toString() {
		return nombre;
	}
}
