/*
 * Stores visit substates in the Visitas_Subestados table, each tied to an estado through
 * id_estado, and maps rows to cSubestado objects. Ids come from the caller rather than being
 * generated. Nuevo and Actualizar therefore write the same id key, and ExisteRegistro shows which
 * of the two applies. Listar and ListarSubestadosVolver read substates by estado, and Obtener
 * fetches one by id.
 */
package teltara.es.commerce.bbdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.baseActivity;
import teltara.es.commerce.clases.cSubestado;

public class DbManagerVisitasSubestados {

    public static final String TABLE_NAME = "Visitas_Subestados";
    public static final String CN_ID = "id";
    public static final String CN_ID_ESTADO = "id_estado";
    public static final String CN_NOMBRE = "nombre";

    /**
     * id has no autoincrement, so Nuevo always writes the caller's id. A duplicate id makes insert
     * fail, and the method ignores the result.
     */
    public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
            + CN_ID + " integer primary key, "
            + CN_ID_ESTADO + " integer, "
            + CN_NOMBRE + " text);";

    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private DbHelper helper;
    private SQLiteDatabase db;

    public DbManagerVisitasSubestados(Context context){
        this.helper = DbHelper.getInstance(context);
        this.db = helper.getWritableDatabase();
    }

    public void Nuevo (cSubestado subestado) {
        ContentValues valores = new ContentValues();
        valores.put(CN_ID, subestado.getId());
        valores.put(CN_ID_ESTADO, subestado.getId_estado());
        valores.put(CN_NOMBRE, subestado.getNombre());
        db.insert(TABLE_NAME, null, valores);
    }

    /**
     * Matches on id and writes that same id back along with id_estado and nombre. If the id is
     * missing, nothing changes.
     */
    public void Actualizar(cSubestado subestado){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID, subestado.getId());
        valores.put(CN_ID_ESTADO, subestado.getId_estado());
        valores.put(CN_NOMBRE, subestado.getNombre());
        String whereClause = CN_ID + "=?";
        db.update(TABLE_NAME, valores, whereClause, new String[]{String.valueOf(subestado.getId())});
    }

    /**
     * Answers true when any row has this id, judged only by the cursor's row count.
     */
    public boolean ExisteRegistro(int id){
        boolean retorno = false;

        String[] columnas = new String[] {CN_ID};
        String whereClause = CN_ID + "=?";
        Cursor subEstados = db.query(TABLE_NAME,columnas,whereClause,new String[]{String.valueOf(id)},null,null,null);

        try{
            if (subEstados.getCount() > 0) retorno = true;
        }finally {
            if (subEstados != null) {
                subEstados.close();
            }
        }

        return retorno;
    }

    /**
     * Returns the substates of one estado. No ORDER BY is given, so they come in whatever order
     * SQLite yields them, and an unknown estado gives an empty list.
     */
    public List<cSubestado> Listar(int id_estado){
        List<cSubestado> listadoSubestados = new ArrayList<>();
        String [] columnas = new String[] {CN_ID, CN_ID_ESTADO, CN_NOMBRE};
        String whereClause = CN_ID_ESTADO + " = ?";
        Cursor subEstados = db.query(TABLE_NAME, columnas, whereClause, new String[] {String.valueOf(id_estado)}, null, null, null);

        if(subEstados.moveToFirst()){
            do {
                cSubestado subEstado = new cSubestado();
                subEstado.setId(subEstados.getInt(0));
                subEstado.setId_estado(subEstados.getInt(1));
                subEstado.setNombre(subEstados.getString(2));
                listadoSubestados.add(subEstado);
            }while (subEstados.moveToNext());
        }
        subEstados.close();

        return listadoSubestados;
    }

    /**
     * A fixed variant of Listar that covers estados 2 and 5 together, bound as the two
     * placeholders of the IN list.
     */
    public List<cSubestado> ListarSubestadosVolver(){
        List<cSubestado> listadoSubestados = new ArrayList<>();
        String [] columnas = new String[] {CN_ID, CN_ID_ESTADO, CN_NOMBRE};
        String whereClause = CN_ID_ESTADO + " IN (? , ?) ";
        Cursor subEstados = db.query(TABLE_NAME, columnas, whereClause, new String[] {String.valueOf(baseActivity.EST_VOLVER), String.valueOf(baseActivity.EST_RECIBE_VOLVER)}, null, null, null);

        if(subEstados.moveToFirst()){
            do {
                cSubestado subEstado = new cSubestado();
                subEstado.setId(subEstados.getInt(0));
                subEstado.setId_estado(subEstados.getInt(1));
                subEstado.setNombre(subEstados.getString(2));
                listadoSubestados.add(subEstado);
            }while (subEstados.moveToNext());
        }
        subEstados.close();

        return listadoSubestados;
    }

    /**
     * Reads only id and nombre, so id_estado is never set on the result. With no match, it returns
     * the new cSubestado unchanged instead of null.
     */
    public cSubestado Obtener(int id_subestado){
        cSubestado subestado = new cSubestado();
        String [] columnas = new String[] {CN_ID, CN_NOMBRE};
        String whereClause = CN_ID + "=?";
        Cursor cursorSubestado = db.query(TABLE_NAME, columnas, whereClause, new String[] {String.valueOf(id_subestado)}, null, null, null);

        if(cursorSubestado.moveToFirst()){
            do{
                subestado.setId(cursorSubestado.getInt(0));
                subestado.setNombre(cursorSubestado.getString(1));
            }while(cursorSubestado.moveToNext());
        }
        cursorSubestado.close();

        return subestado;
    }
}
