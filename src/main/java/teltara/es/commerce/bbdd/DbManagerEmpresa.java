/*
 * Maps company records to and from an SQLite table that holds an id, a name and an integer
 * installer flag. The database handle is taken once from the shared DbHelper at construction.
 * CREATE_TABLE and DROP_TABLE are exposed as constants so schema setup can happen outside this
 * class. Writes build ContentValues from a cEmpresa. Reads walk a Cursor by column index in the
 * order of each projection array, so getInt(0) and getString(1) depend on that order.
 */
package teltara.es.commerce.bbdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.clases.cEmpresa;

public class DbManagerEmpresa {

    public static final String TABLE_NAME = "Empresa";
    public static final String CN_ID = "id";
    public static final String CN_NOMBRE = "nombre";
    public static final String CN_INSTALADORES = "instaladores";

    /**
     * id is the integer primary key, so inserting an id that already exists makes insert fail
     * instead of replacing the row; instaladores holds the flag as an integer.
     */
    public static final String CREATE_TABLE = "create table " + TABLE_NAME +
            " (" +
            CN_ID         + " integer primary key, " +
            CN_NOMBRE     + " text, " +
            CN_INSTALADORES    + " integer" +
            ");";

    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+ TABLE_NAME;

    private DbHelper helper;
    private SQLiteDatabase db;

    public DbManagerEmpresa(Context context){
        helper = DbHelper.getInstance(context);
        // Every method reuses this one writable handle, and none of them closes it.
        db = helper.getWritableDatabase();
    }

    public void Nuevo(cEmpresa empresa){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID, empresa.getId());
        valores.put(CN_NOMBRE, empresa.getNombre());
        // The boolean becomes 1 or 0, which is the form Obtener reads back by comparing the text
        // with "1".
        int instaladores = 0;
        if(empresa.isInstaladores())
            instaladores = 1;
        valores.put(CN_INSTALADORES, instaladores);

        // The result of insert is not passed back, so the caller cannot tell whether a row was
        // added.
        db.insert(TABLE_NAME, null, valores);
    }

    public void Modificar(cEmpresa empresa){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID, empresa.getId());
        valores.put(CN_NOMBRE, empresa.getNombre());
        valores.put(CN_INSTALADORES, empresa.isInstaladores());

        // Rows are matched by id, so an id with no row changes nothing and adds nothing.
        db.update(TABLE_NAME, valores, CN_ID + "=?", new String[]{String.valueOf(empresa.getId())});
    }

    public void Eliminar(int id){
        db.delete(TABLE_NAME, CN_ID +  "=?" , new String[]{String.valueOf(id)});
    }

    public List<cEmpresa> ListarEmpresas(){
        List<cEmpresa> listadoEmpresas = new ArrayList<cEmpresa>();
        // Only id and name are selected, so the installer flag is never set on the objects built
        // here.
        String[] columnas = {CN_ID, CN_NOMBRE};

        Cursor empresas = db.query(TABLE_NAME, columnas, null, null, null, null, null);

        try {
            if(empresas.moveToFirst() ){
                do
                {
                    cEmpresa empresa = new cEmpresa();
                    empresa.setId(empresas.getInt(0));
                    empresa.setNombre(empresas.getString(1));
                    listadoEmpresas.add(empresa);

                } while(empresas.moveToNext());
            }
        } finally {
            if(empresas!=null)
                empresas.close();
        }
        return listadoEmpresas;
    }

    /**
     * Hands back the open Cursor itself, so the caller owns it and must close it, unlike
     * ListarEmpresas, which closes its own.
     */
    public Cursor Listar(){
        String[] columnas = {CN_ID, CN_NOMBRE};
        return db.query(TABLE_NAME, columnas, null, null, null, null, null);
    }

    public cEmpresa Obtener(int id)
    {
        cEmpresa empresa = new cEmpresa();

        String[] columnas = {CN_ID, CN_NOMBRE, CN_INSTALADORES};
        // id is the primary key, so at most one row comes back and the loop body runs once or not
        // at all; with no match the fresh cEmpresa is returned unfilled.
        Cursor cursorEmpresa = db.query(TABLE_NAME, columnas, CN_ID + "=?",
                new String[]{String.valueOf(id)}, null, null, null);

            try {
                if(cursorEmpresa.moveToFirst() ){
                    do
                    {
                        empresa.setId(cursorEmpresa.getInt(0));
                        empresa.setNombre(cursorEmpresa.getString(1));
                        // The flag is stored as an integer: "1" means true
                        if(cursorEmpresa.getString(2).equals("1"))
                            empresa.setInstaladores(true);
                        else
                            empresa.setInstaladores(false);
                    } while(cursorEmpresa.moveToNext());
                }
            } finally {
                if(cursorEmpresa!=null)
                    cursorEmpresa.close();
            }
        return empresa;
    }
}
