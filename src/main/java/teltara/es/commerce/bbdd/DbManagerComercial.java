/*
 * Reads and writes the Comercial table through the shared DbHelper. The schema declares hora_ini,
 * hora_fin and dias, but Nuevo fills only id and nombre, and both reads fetch only those two
 * columns, so the other columns stay null for rows made here. Listar hands its Cursor to the
 * caller, while Obtener maps one row to a cComercial and closes its own cursor.
 */
package teltara.es.commerce.bbdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import teltara.es.commerce.clases.cComercial;

public class DbManagerComercial {

    private SQLiteDatabase db;
    private DbHelper helper;

    public DbManagerComercial(Context ctx) {
        this.helper = DbHelper.getInstance(ctx);
        this.db = helper.getWritableDatabase();
    }

    public final static String TABLE_NAME = "Comercial";
    public final static String CN_ID = "id";
    public final static String CN_NOMBRE = "nombre";
    public final static String CN_HORA_INI = "hora_ini";
    public final static String CN_HORA_FIN = "hora_fin";
    public final static String CN_DIAS = "dias";
    public final static String CREATE_TABLE =
            "create table " + TABLE_NAME + " ("
                    + CN_ID + " integer primary key" + ", "
                    + CN_NOMBRE + " text" + ", "
                    + CN_HORA_INI + " text" + ", "
                    + CN_HORA_FIN + " text" + ", "
                    + CN_DIAS + " text" + ");";
    public final static String DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Insertar comercial
     */
    public void Nuevo(cComercial comercial) {
        ContentValues valores = new ContentValues();

        // The id is supplied by the caller. A duplicate makes insert return -1, which is ignored,
        // and the existing row stays as it was.
        valores.put(CN_ID, comercial.getId());
        valores.put(CN_NOMBRE, comercial.getNombre());

        db.insert(TABLE_NAME, null, valores);
    }

    public void Eliminar(int idComercial) {
        // Deletes by primary key. An unknown id deletes nothing and raises no error.
        db.delete(TABLE_NAME, CN_ID+"=?", new String[]{String.valueOf(idComercial)});
    }

    /**
     * Listado de comerciales
     */
    public Cursor Listar()
    {
        String[] columns = new String[]
                {
                        CN_ID,
                        CN_NOMBRE,
                };
        // The caller owns this Cursor and must close it. Its columns are 0 for id and 1 for
        // nombre.
        return db.query(TABLE_NAME, columns, null, null, null, null, null);
    }

    /**
     * Obtener comercial
     */
    public cComercial Obtener(int idComercial)
    {
        // Returned as is, with no setters called, when no row has this id.
        cComercial comercial = new cComercial();

        String[] atributos = {
                DbManagerComercial.CN_ID,
                DbManagerComercial.CN_NOMBRE,
        };

        Cursor cursorComercial = db.query(DbManagerComercial.TABLE_NAME, atributos, DbManagerComercial.CN_ID + "=?", new String[] {String.valueOf(idComercial)}, null, null, null);

        try {
            // Recorremos el cursor
            if (cursorComercial.moveToFirst()) {

                do {

                    comercial.setId(cursorComercial.getInt(0));
                    comercial.setNombre(cursorComercial.getString(1));

                } while(cursorComercial.moveToNext());

            }
        } finally {

            // Closing in finally releases the cursor even if reading a column throws.
            if (cursorComercial != null)
                cursorComercial.close();
        }
        return comercial;
    }

}
