/*
 * Stores subcategories in an SQLite table and reads them back as cSubCategoria objects, each
 * linked to a category by id_categoria. One writable database handle is taken from the shared
 * DbHelper in the constructor. ExisteRegistro lets a caller choose between Nuevo and Actualizar,
 * because Nuevo writes the primary key and a second insert with the same id does not add a row.
 * Reads filter either by category or by id, and every cursor they open is closed in a finally
 * block before returning.
 */
package teltara.es.commerce.bbdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.clases.cSubCategoria;

public class DbManagerSubcategorias {
    public static final String TABLE_NAME = "Subcategorias";
    public static final String CN_ID = "id";
    public static final String CN_ID_CATEGORIA = "id_categoria";
    public static final String CN_NOMBRE = "nombre";

    public static final String CREATE_TABLE = "create table " + TABLE_NAME +
            " (" +
            CN_ID        + " integer primary key, " +
            CN_ID_CATEGORIA     + " integer, " +
            CN_NOMBRE     + " text" +
            ");";

    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+ TABLE_NAME;

    private DbHelper helper;
    private SQLiteDatabase db;

    public DbManagerSubcategorias(Context context){
        helper = DbHelper.getInstance(context);
        db = helper.getWritableDatabase();
    }

    public void Nuevo(cSubCategoria subcategoria){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID, subcategoria.getId());
        valores.put(CN_ID_CATEGORIA, subcategoria.getId_categoria());
        valores.put(CN_NOMBRE, subcategoria.getNombre());
        db.insert(TABLE_NAME, null, valores);
    }

    /**
     * The id is left out of the values and used only in the WHERE clause, so the row's key never
     * changes; an id with no row updates nothing.
     */
    public void Actualizar(cSubCategoria subcategoria){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_CATEGORIA, subcategoria.getId_categoria());
        valores.put(CN_NOMBRE, subcategoria.getNombre());
        db.update(TABLE_NAME, valores, CN_ID + "=?",
                new String[]{String.valueOf(subcategoria.getId())});
    }

    public boolean ExisteRegistro(int id){
        boolean retorno = false;
        // Declared null before the try so the finally block can test it even when the query
        // throws.
        Cursor subCategorias = null;
        String[] columnas = {CN_ID};
        try {
            // Only the id column is fetched because just the row count matters; for example, if id
            // 7 is stored, the count is 1 and the method returns true.
            subCategorias = db.query(TABLE_NAME, columnas, CN_ID + "=?", new String[]{String.valueOf(id)}, null, null, null);
            if (subCategorias.getCount() > 0)
                retorno = true;
        }finally{
            if(subCategorias!=null)
                subCategorias.close();
        }
        return retorno;
    }

    public List<cSubCategoria> Listar(int idCategoria)
    {
        List<cSubCategoria> listadoSubCategorias = new ArrayList<cSubCategoria>();
        String[] columnas = {CN_ID, CN_ID_CATEGORIA, CN_NOMBRE};

        // Filters on the category id; a category with no subcategories gives an empty list, never
        // null.
        Cursor subCategorias = db.query(TABLE_NAME, columnas, CN_ID_CATEGORIA + " = ?",
                new String[]{String.valueOf(idCategoria)}, null, null, null);

        try {
            if(subCategorias.moveToFirst() ){
                do
                {
                    cSubCategoria subCategoria = new cSubCategoria();
                    // The indexes 0, 1 and 2 follow the order of columnas above.
                    subCategoria.setId(subCategorias.getInt(0));
                    subCategoria.setId_categoria(subCategorias.getInt(1));
                    subCategoria.setNombre(subCategorias.getString(2));
                    listadoSubCategorias.add(subCategoria);

                } while(subCategorias.moveToNext());
            }
        } finally {
            if(subCategorias!=null)
                subCategorias.close();
        }
        return listadoSubCategorias;
    }

    public cSubCategoria Obtener(int id)
    {
        cSubCategoria subcategoria = new cSubCategoria();
        // The category id is not selected, so the returned object's id_categoria is never set
        // here.
        String[] columnas = {CN_ID, CN_NOMBRE};
        // At most one row matches the primary key; when none does, the new cSubCategoria is
        // returned with none of its fields set.
        Cursor cursorSubcategoria = db.query(TABLE_NAME, columnas, CN_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);

        try {
            if(cursorSubcategoria.moveToFirst() ){
                do
                {
                    subcategoria.setId(cursorSubcategoria.getInt(0));
                    subcategoria.setNombre(cursorSubcategoria.getString(1));
                } while(cursorSubcategoria.moveToNext());
            }
        } finally {
            if (cursorSubcategoria != null)
                cursorSubcategoria.close();
        }
        return subcategoria;
    }

}
