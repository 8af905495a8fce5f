/*
 * Keeps the Cargos lookup table (id, nombre) in step with cCargo objects. Each instance opens the
 * writable database from the shared DbHelper. Nuevo writes a row with an id the caller supplies,
 * Actualizar renames a row by id, and ExisteRegistro tells which of the two applies. Listar and
 * Obtener read rows back into cCargo objects.
 */
package teltara.es.commerce.bbdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.clases.cCargo;

public class DbManagerCargos {

    private SQLiteDatabase db;
    private DbHelper helper;

    public DbManagerCargos(Context ctx) {
        this.helper = DbHelper.getInstance(ctx);
        // getWritableDatabase on the shared helper returns the same open connection to every
        // manager, and no manager here closes it.
        this.db = helper.getWritableDatabase();
    }

    public final static String TABLE_NAME = "Cargos";
    public final static String CN_ID = "id";
    public final static String CN_NOMBRE = "nombre";
    public final static String CREATE_TABLE =
            "create table " + TABLE_NAME + " ("
                    + CN_ID + " integer primary key" + ", "
                    + CN_NOMBRE + " text" + ");";
    public final static String DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * Insertar cargo
     */
    public void Nuevo(cCargo cargo) {
        ContentValues valores = new ContentValues();

        // The id comes from the caller and is not generated. SQLiteDatabase.insert returns -1
        // instead of throwing when the id already exists, and that result is ignored, so a
        // repeated id leaves the old row unchanged.
        valores.put(CN_ID, cargo.getId());
        valores.put(CN_NOMBRE, cargo.getNombre());

        db.insert(TABLE_NAME, null, valores);
    }

    public void Actualizar(cCargo cargo) {
        ContentValues valores = new ContentValues();

        valores.put(CN_NOMBRE, cargo.getNombre());

        // Only nombre is written. An id with no row updates zero rows silently, which is why
        // ExisteRegistro is needed to choose between Nuevo and Actualizar.
        db.update(TABLE_NAME, valores, CN_ID+"=?", new String[]{String.valueOf(cargo.getId())});
    }

    public boolean ExisteRegistro(int idCargo) {

        boolean retorno= false;

        String[] columns = {DbManagerCargos.CN_ID};
        String selection = DbManagerCargos.CN_ID + "=?";
        String[] selectionArgs = {String.valueOf(idCargo)};

        Cursor cargos = db.query(
                DbManagerCargos.TABLE_NAME,     // tabla a consultar
                columns,                        // campos a obtener
                selection,                      // where
                selectionArgs,                  // parametros
                null,                           // group by
                null,                           // having
                null);                          // order by

        try {

            // contar el numero de registros que devuelve
            if (cargos.getCount()>0) {
                retorno=true;
            }

            return retorno;

        } finally {
            if (cargos != null) {
                cargos.close();
            }
        }
    }

    /**
     * Listado de cargos
     */
    public List<cCargo> Listar()
    {
        List<cCargo> listadoCargos = new ArrayList<>();

        String[] columns = new String[]
                {
                        CN_ID,
                        CN_NOMBRE,
                };

        // There is no order by, so rows come back in whatever order SQLite returns them.
        Cursor cargos = db.query(TABLE_NAME, columns, null, null, null, null, null);

        try {
            if (cargos.moveToFirst())
            {
                do {
                    cCargo cargo = new cCargo();

                    // Column indexes follow the columns array: 0 is id and 1 is nombre.
                    cargo.setId(cargos.getInt(0));
                    cargo.setNombre(cargos.getString(1));

                    listadoCargos.add(cargo);
                }
                while (cargos.moveToNext());
            }
        } finally
        {
            if (cargos != null)
            {
                cargos.close();
            }
        }

        return listadoCargos;
    }

    /**
     * Obtener cargo
     */
    public cCargo Obtener(int idCargo)
    {
        // When no row matches, this fresh object is returned with its setters never called.
        cCargo cargo = new cCargo();

        String[] atributos = {
                CN_ID,
                CN_NOMBRE,
        };

        Cursor cursorCargo = db.query(DbManagerCargos.TABLE_NAME, atributos, DbManagerCargos.CN_ID + "=?", new String[] {String.valueOf(idCargo)}, null, null, null);

        // Recorremos el cursor
        if (cursorCargo.moveToFirst()) {

            // id is the primary key, so this loop runs at most once.
            do {

                cargo.setId(cursorCargo.getInt(0));
                cargo.setNombre(cursorCargo.getString(1));

            } while(cursorCargo.moveToNext());

        }
        cursorCargo.close();
        return cargo;
    }

}
