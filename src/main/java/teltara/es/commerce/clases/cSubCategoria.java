package teltara.es.commerce.clases;

/**
 * Subcategoria de cliente dentro de una categoria.
 */
public class cSubCategoria {

	private int id;
	private int id_categoria;
	private int id_empresa;
	private String nombre;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getId_categoria() {
		return id_categoria;
	}

	public void setId_categoria(int id_categoria) {
		this.id_categoria = id_categoria;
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

	// El desplegable de subcategorias muestra el toString().
	@Override
	public String toString() {
		return nombre;
	}
}
