/*
 * Defines the Visitas_Estados table, an id with a name, and opens the shared writable database,
 * but has no methods that read or write it.
 */
package teltara.es.commerce.bbdd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public class DbManagerVisitasEstados {

    public static final String TABLE_NAME = "Visitas_Estados";
    public static final String CN_ID = "id";
    public static final String CN_NOMBRE = "nombre";

    public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
            + CN_ID + " integer primary key, "
            + CN_NOMBRE + " text);";

    /**
     * IF EXISTS keeps the drop from failing when the table is absent.
     */
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private DbHelper helper;
    private SQLiteDatabase db;

    public DbManagerVisitasEstados (Context context){
        this.helper = DbHelper.getInstance(context);
        this.db = helper.getWritableDatabase();
    }
}
