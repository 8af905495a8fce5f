/*
 * Keeps the Categorias table (id, nombre) in step with cCategoria objects over the shared DbHelper
 * connection. Nuevo inserts with an id the caller supplies, Actualizar renames by id, and
 * ExisteRegistro decides between the two. Listar is the only method that reaches another manager:
 * for each category row it loads that category's subcategories through DbManagerSubcategorias and
 * attaches them, so it needs a Context. Obtener returns the bare category with no subcategories.
 */
package teltara.es.commerce.bbdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.clases.cCategoria;
import teltara.es.commerce.clases.cSubCategoria;

public class DbManagerCategorias {

    private SQLiteDatabase db;
    private DbHelper helper;

    public DbManagerCategorias(Context ctx) {
        this.helper = DbHelper.getInstance(ctx);
        // The connection comes from the singleton helper, so it is the same database object the
        // other managers use.
        this.db = helper.getWritableDatabase();
    }

    public final static String TABLE_NAME = "Categorias";
    public final static String CN_ID = "id";
    public final static String CN_NOMBRE = "nombre";
    public final static String CREATE_TABLE =
            "create table " + TABLE_NAME + " ("
                    + CN_ID + " integer primary key" + ", "
                    + CN_NOMBRE + " text" + ");";
    public final static String DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Insertar categoria
     */
    public void Nuevo(cCategoria categoria) {
        ContentValues valores = new ContentValues();

        // The id is supplied by the caller. If it already exists, insert returns -1 and the row is
        // left unchanged, because the result is not checked.
        valores.put(CN_ID, categoria.getId());
        valores.put(CN_NOMBRE, categoria.getNombre());

        db.insert(TABLE_NAME, null, valores);
    }

    public void Actualizar(cCategoria categoria) {
        ContentValues valores = new ContentValues();

        valores.put(CN_NOMBRE, categoria.getNombre());

        // Only the name changes. A missing id updates zero rows without any error.
        db.update(TABLE_NAME, valores, CN_ID+"=?", new String[]{String.valueOf(categoria.getId())});
    }

    public boolean ExisteRegistro(int idCategoria) {

        boolean retorno= false;

        String[] columns = {DbManagerCategorias.CN_ID};
        String selection = DbManagerCategorias.CN_ID + "=?";
        String[] selectionArgs = {String.valueOf(idCategoria)};

        Cursor categorias = db.query(
                DbManagerCategorias.TABLE_NAME,     // tabla a consultar
                columns,                        // campos a obtener
                selection,                      // where
                selectionArgs,                  // parametros
                null,                           // group by
                null,                           // having
                null);                          // order by

        try {

            // contar el numero de registros que devuelve
            if (categorias.getCount()>0) {
                retorno=true;
            }

            return retorno;

        } finally {
            if (categorias != null) {
                categorias.close();
            }
        }
    }

    /**
     * Listado de categorias
     */
    public List<cCategoria> Listar(Context ctx)
    {
        List<cCategoria> listadoCategorias = new ArrayList<>();

        String[] columns = new String[]
                {
                        CN_ID,
                        CN_NOMBRE,
                };

        Cursor categorias = db.query(TABLE_NAME, columns, null, null, null, null, null);

        try {
            if (categorias.moveToFirst())
            {
                do {
                    cCategoria categoria = new cCategoria();

                    categoria.setId(categorias.getInt(0));
                    categoria.setNombre(categorias.getString(1));

                    // The empty list made here is replaced by the result of the next call before
                    // it is used.
                    List<cSubCategoria> listadoSubCategorias = new ArrayList<>();
                    // A new DbManagerSubcategorias is built for every category row while this
                    // cursor is still open, so there is one subcategory lookup per category.
                    DbManagerSubcategorias dbSubCategorias = new DbManagerSubcategorias(ctx);
                    // getInt(0) reads the current row's id again, the same value that was passed
                    // to setId.
                    listadoSubCategorias = dbSubCategorias.Listar(categorias.getInt(0));

                    categoria.setSubCategorias(listadoSubCategorias);

                    listadoCategorias.add(categoria);
                }
                while (categorias.moveToNext());
            }
        } finally
        {
            if (categorias != null)
            {
                categorias.close();
            }
        }

        return listadoCategorias;
    }

    /**
     * Obtener categoria
     */
    public cCategoria Obtener(int idCategoria)
    {
        // Returned unfilled when no row matches. Its subcategories are never set by this method.
        cCategoria categoria = new cCategoria();

        String[] atributos = {
                CN_ID,
                CN_NOMBRE,
        };

        Cursor cursorCategoria = db.query(DbManagerCategorias.TABLE_NAME, atributos, DbManagerCategorias.CN_ID + "=?", new String[] {String.valueOf(idCategoria)}, null, null, null);

        // Recorremos el cursor
        if (cursorCategoria.moveToFirst()) {

            // This runs at most once, because id is the primary key.
            do {

                categoria.setId(cursorCategoria.getInt(0));
                categoria.setNombre(cursorCategoria.getString(1));

            } while(cursorCategoria.moveToNext());

        }
        cursorCategoria.close();
        return categoria;
    }

}
