/*
 * Holds a customer category with its list of subcategories, and each cSubCategoria points back to
 * it by id_categoria. subCategorias stays null until setSubCategorias is called, and toString
 * returns nombre, so a category with no name shows as null.
 */
package teltara.es.commerce.clases;

import java.util.List;

/**
 * Categoria de cliente con sus subcategorias.
 */
public class cCategoria {

	private int id;
	private int id_empresa;
	private String nombre;
	private List<cSubCategoria> subCategorias;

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

	public List<cSubCategoria> getSubCategorias() {
		return subCategorias;
	}

	public void setSubCategorias(List<cSubCategoria> subCategorias) {
		this.subCategorias = subCategorias;
	}

	// El desplegable de categorias muestra el toString().
	@Override
	public String toString() {
		return nombre;
	}
}
