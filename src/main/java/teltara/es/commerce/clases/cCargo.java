package teltara.es.commerce.clases;

/**
 * Cargo de un contacto dentro de la empresa del cliente.
 */
public class cCargo {

	private int id;
	private int id_empresa;
	private String nombre;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setId_empresa(int id_empresa) {
		this.id_empresa = id_empresa;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	// El desplegable de cargos y baseActivity.getIndex muestran y buscan por el toString().
	@Override
	public String toString() {
		return nombre;
	}
}
