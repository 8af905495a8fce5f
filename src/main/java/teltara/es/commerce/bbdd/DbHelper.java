/*
 * Opens the app's single SQLite file and builds its whole schema the first time the file is
 * created. Every DbManager class gets its connection through getInstance, so they all share one
 * helper and one database. onCreate mixes inline table statements with the CREATE_TABLE and index
 * constants of the manager classes. onUpgrade is the hook SQLiteOpenHelper calls when the stored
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

        db.execSQL("create table Empresa (id integer primary key, nombre text, instaladores integer);");
        db.execSQL(DbManagerComercial.CREATE_TABLE);
        db.execSQL(DbManagerCargos.CREATE_TABLE);
        db.execSQL(DbManagerCategorias.CREATE_TABLE);
        db.execSQL("create table Subcategorias (id integer primary key, id_categoria integer, nombre text);");
        db.execSQL("create table Visitas_Estados (id integer primary key, nombre text);");
        db.execSQL("create table Visitas_Subestados (id integer primary key, id_estado integer, nombre text);");
        db.execSQL("create table Clientes (id integer primary key autoincrement, id_servidor integer, id_categoria integer, id_subcategoria integer, nombre text, direccion text, telefono text, mail text, latitud text, longitud text, cif text, estado text, subestado text, enviado text);");
        db.execSQL(DbManagerContactos.CREATE_TABLE);
        db.execSQL("create table Visitas (id integer primary key autoincrement, id_servidor integer, id_cliente integer, id_contacto integer, cliente text, fecha text, hora text, hora_ini text, hora_fin text, latitud text, longitud text, id_estado integer, id_subestado integer, comentarios text, valor text, enviado text,telefono integer);");
        // The indexes are created only after both Contactos and Visitas exist, because CREATE
        // INDEX needs its table to be there already.
        db.execSQL(DbManagerContactos.CREATE_INDEX_CLIENTE);
        db.execSQL("CREATE INDEX INDEX_CLIENTE_VISITAS ON Visitas (id_cliente);");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("Info","Actualizamos");
    }
}
