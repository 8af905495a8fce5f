/*
 * Opens the app's single SQLite file and builds its whole schema the first time the file is
 * created. Every DbManager class gets its connection through getInstance, so they all share one
 * helper and one database. onCreate runs the CREATE_TABLE and index constants of the manager
 * classes. onUpgrade is the hook SQLiteOpenHelper calls when the stored
 * version differs from DB_SCHEME_VERSION.
 */
package teltara.es.commerce.bbdd;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

public class DbHelper extends SQLiteOpenHelper {

    public static final String DB_NAME = "commerce.sqlite";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade instead of onCreate on existing installs,
     * and onUpgrade here only logs, so tables added to onCreate reach only fresh installs.
     */
    private static final int DB_SCHEME_VERSION = 1;

    private static DbHelper mInstance = null;

    public DbHelper(Context ctx) {
        super(ctx, DB_NAME, null, DB_SCHEME_VERSION);
    }

    public static DbHelper getInstance(Context ctx) {

        if (mInstance == null) {
            // The application context outlives any activity, so the static instance holds no
            // screen in memory.
            mInstance = new DbHelper(ctx.getApplicationContext());
        }
        return mInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        db.execSQL(DbManagerEmpresa.CREATE_TABLE);
        db.execSQL(DbManagerComercial.CREATE_TABLE);
        db.execSQL(DbManagerCargos.CREATE_TABLE);
        db.execSQL(DbManagerCategorias.CREATE_TABLE);
        db.execSQL(DbManagerSubcategorias.CREATE_TABLE);
        db.execSQL(DbManagerVisitasEstados.CREATE_TABLE);
        db.execSQL(DbManagerVisitasSubestados.CREATE_TABLE);
        db.execSQL(DbManagerClientes.CREATE_TABLE);
        db.execSQL(DbManagerContactos.CREATE_TABLE);
        db.execSQL(DbManagerVisitas.CREATE_TABLE);
        // The indexes are created only after both Contactos and Visitas exist, because CREATE
        // INDEX needs its table to be there already.
        db.execSQL(DbManagerContactos.CREATE_INDEX_CLIENTE);
        db.execSQL(DbManagerVisitas.CREATE_INDEX_CLIENTE);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("Info","Actualizamos");
    }
}
