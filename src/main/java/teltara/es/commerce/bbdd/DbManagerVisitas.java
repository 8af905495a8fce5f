/*
 * Keeps the local SQLite table of visits: it supplies the create, index and drop statements and
 * reads and writes rows as cVisita objects. Each instance takes a writable database from DbHelper
 * in its constructor, and every method runs straight against it. A row has two keys: the
 * autoincrement local id, and id_servidor, which is 0 for visits created on the device. Local
 * visits go in through CrearVisitaLocal and CerrarVisitaLocal, are picked up by
 * ListarPendientesEnvio and ListarPendientesEnvioCliente, and are then changed by local id through
 * ActualizarEstadoEnvio and ActualizarIdServidor. Nuevo and Actualizar instead store rows keyed by
 * id_servidor, with enviado set to "1".
 */
package teltara.es.commerce.bbdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.clases.cVisita;

public class DbManagerVisitas {

    public static final String TABLE_NAME = "Visitas";
    public static final String CN_ID = "id";
    public static final String CN_ID_SERVIDOR = "id_servidor";
    public static final String CN_ID_CLIENTE = "id_cliente";
    public static final String CN_ID_CONTACTO = "id_contacto";
    public static final String CN_CLIENTE = "cliente";
    public static final String CN_FECHA = "fecha";
    public static final String CN_HORA = "hora";
    public static final String CN_HORA_INI = "hora_ini";
    public static final String CN_HORA_FIN = "hora_fin";
    public static final String CN_LATITUD = "latitud";
    public static final String CN_LONGITUD = "longitud";
    public static final String CN_ID_ESTADO = "id_estado";
    public static final String CN_ID_SUBESTADO = "id_subestado";
    public static final String CN_ENVIADO = "enviado";
    public static final String CN_COMENTARIOS = "comentarios";
    public static final String CN_VALOR = "valor";
    public static final String CN_TELEFONO = "telefono";

    /**
     * enviado is declared text, so the code stores it as strings such as "1" and binds "0" when
     * filtering. id_servidor, id_estado and id_subestado are integers, and the listing and
     * deletion methods test them against 0.
     */
    public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
            + CN_ID + " integer primary key autoincrement, "
            + CN_ID_SERVIDOR + " integer, "
            + CN_ID_CLIENTE + " integer, "
            + CN_ID_CONTACTO + " integer, "
            + CN_CLIENTE + " text, "
            + CN_FECHA + " text, "
            + CN_HORA + " text, "
            + CN_HORA_INI + " text, "
            + CN_HORA_FIN + " text, "
            + CN_LATITUD + " text, "
            + CN_LONGITUD + " text, "
            + CN_ID_ESTADO + " integer, "
            + CN_ID_SUBESTADO + " integer, "
            + CN_COMENTARIOS + " text, "
            + CN_VALOR + " text, "
            + CN_ENVIADO + " text,"
            + CN_TELEFONO + " integer);";

    /**
     * Index on id_cliente, the column that ListarPendientesEnvioCliente filters on. It is a
     * separate statement and must run after CREATE_TABLE.
     */
    public static final String CREATE_INDEX_CLIENTE = "CREATE INDEX INDEX_CLIENTE_VISITAS ON " + TABLE_NAME + " (" + CN_ID_CLIENTE + ");";

    /**
     * IF EXISTS lets the drop run even when the table was never created.
     */
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;

    private DbHelper helper;
    private SQLiteDatabase db;

    /**
     * All later calls share the handle taken here, so opening the database happens once per
     * manager instance.
     */
    public DbManagerVisitas(Context context){
        this.helper = DbHelper.getInstance(context);
        this.db = helper.getWritableDatabase();
    }

    public boolean InsertarNuevaColumna(String nombre_columna, String tipo_columna, int valor_defecto){
        boolean existe_columna = false;
        Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_NAME + ")", null);

        if (c.moveToFirst()) {
            do {
                String nombrecol=c.getString(1);
                if(nombrecol.equals(nombre_columna)){
                    existe_columna = true;
                    break;
                }
            } while(c.moveToNext());
        }

        c.close();

        if(!existe_columna){
            Log.d("Info", "CREAMOS EL CAMPO " + nombre_columna);
            // The table name is written literally here rather than through TABLE_NAME, so the two
            // must stay equal.
            db.execSQL("ALTER TABLE Visitas ADD COLUMN " + nombre_columna + " " + tipo_columna + " DEFAULT " + valor_defecto);
        }else{
            Log.d("Info", "NO CREAMOS NADA!!!!!!!!!!!!!!!");
        }

        return existe_columna;
    }

    /**
     * Inserts a row with the visit's id_servidor and enviado "1", so ListarPendientesEnvio, which
     * asks for enviado "0", never returns it. id_cliente, id_contacto, hora_ini, hora_fin and the
     * coordinates are not written. The row id returned by insert, which is -1 on failure, is
     * discarded.
     */
    public void Nuevo (cVisita visita){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_SERVIDOR, visita.getId_servidor());
        valores.put(CN_CLIENTE, visita.getCliente());
        valores.put(CN_FECHA, visita.getFecha());
        valores.put(CN_HORA, visita.getHora());
        valores.put(CN_ID_ESTADO, visita.getEstado());
        valores.put(CN_ID_SUBESTADO, visita.getSubestado());
        valores.put(CN_COMENTARIOS, visita.getComentarios());
        valores.put(CN_VALOR, visita.getValor());
        valores.put(CN_TELEFONO, visita.getTelefono());
        valores.put(CN_ENVIADO, "1");

        db.insert(TABLE_NAME, null, valores);
    }

    /**
     * Overwrites the same fields as Nuevo on every row whose id_servidor equals the visit's,
     * leaving the other columns untouched. If no row matches, nothing is inserted. ExisteRegistro
     * uses the same id_servidor match, which lets a caller choose between this method and Nuevo.
     */
    public void Actualizar(cVisita visita){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_SERVIDOR, visita.getId_servidor());
        valores.put(CN_CLIENTE, visita.getCliente());
        valores.put(CN_FECHA, visita.getFecha());
        valores.put(CN_HORA, visita.getHora());
        valores.put(CN_ID_ESTADO, visita.getEstado());
        valores.put(CN_ID_SUBESTADO, visita.getSubestado());
        valores.put(CN_COMENTARIOS, visita.getComentarios());
        valores.put(CN_VALOR, visita.getValor());
        valores.put(CN_TELEFONO, visita.getTelefono());
        valores.put(CN_ENVIADO, "1");

        String whereClause = DbManagerVisitas.CN_ID_SERVIDOR + "=?";

        db.update(TABLE_NAME, valores, whereClause, new String[]{String.valueOf(visita.getId_servidor())});
    }

    /**
     * Looks the id up in id_servidor, not in the local id, and answers from the row count alone.
     */
    public boolean ExisteRegistro(int id){
        boolean retorno = false;

        String[] columnas = new String[] {DbManagerVisitas.CN_ID};
        String whereClause = DbManagerVisitas.CN_ID_SERVIDOR + "=?";
        Cursor visitas = db.query(DbManagerVisitas.TABLE_NAME,
                columnas,whereClause,new String[]{String.valueOf(id)},null,null,null);

        try{
            if (visitas.getCount() > 0) retorno = true;
        }finally {
            if (visitas != null) {
                visitas.close();
            }
        }

        return retorno;
    }

    /**
     * Inserts a device-made visit with id_servidor 0 and an empty cliente, copies hora_ini into
     * hora as well, and keeps whatever enviado the visit carries. It returns the new local id by
     * reading MAX(id) afterwards. This works because autoincrement ids only grow, so the newest
     * row holds the largest id.
     */
    public int CrearVisitaLocal(cVisita visita){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_SERVIDOR, 0);
        valores.put(CN_ID_CLIENTE, visita.getId_cliente());
        valores.put(CN_ID_CONTACTO, visita.getId_contacto());
        valores.put(CN_CLIENTE, "");
        valores.put(CN_FECHA, visita.getFecha());
        valores.put(CN_HORA, visita.getHora_ini());
        valores.put(CN_HORA_INI, visita.getHora_ini());
        valores.put(CN_HORA_FIN, visita.getHora_fin());
        valores.put(CN_LATITUD, visita.getLatitud());
        valores.put(CN_LONGITUD, visita.getLongitud());
        valores.put(CN_ID_ESTADO, visita.getEstado());
        valores.put(CN_ID_SUBESTADO, visita.getSubestado());
        valores.put(CN_COMENTARIOS, visita.getComentarios());
        valores.put(CN_VALOR, visita.getValor());
        valores.put(CN_TELEFONO, visita.getTelefono());
        valores.put(CN_ENVIADO, visita.getEnviado());
        db.insert(TABLE_NAME, null, valores);

        int retorno = 0;

        // Id local de la visita recién insertada
        Cursor idVisita = db.rawQuery("SELECT MAX(" + DbManagerVisitas.CN_ID + ") AS max_id FROM " + TABLE_NAME, null);

        // MAX yields exactly one row, so the loop reads a single value.
        if (idVisita.moveToFirst()) {
            do {
                retorno = idVisita.getInt(0);
            }while (idVisita.moveToNext());
        }
        idVisita.close();

        return retorno;
    }

    /**
     * Rewrites every field of the row whose local id is visita.getId(), using the values
     * CrearVisitaLocal writes; this resets id_servidor to 0 and cliente to the empty string.
     * Returns the number of rows changed: 1 on a match and 0 when the id is unknown.
     */
    public long CerrarVisitaLocal(cVisita visita){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_SERVIDOR, 0);
        valores.put(CN_ID_CLIENTE, visita.getId_cliente());
        valores.put(CN_ID_CONTACTO, visita.getId_contacto());
        valores.put(CN_CLIENTE, "");
        valores.put(CN_FECHA, visita.getFecha());
        valores.put(CN_HORA, visita.getHora_ini());
        valores.put(CN_HORA_INI, visita.getHora_ini());
        valores.put(CN_HORA_FIN, visita.getHora_fin());
        valores.put(CN_LATITUD, visita.getLatitud());
        valores.put(CN_LONGITUD, visita.getLongitud());
        valores.put(CN_ID_ESTADO, visita.getEstado());
        valores.put(CN_ID_SUBESTADO, visita.getSubestado());
        valores.put(CN_COMENTARIOS, visita.getComentarios());
        valores.put(CN_VALOR, visita.getValor());
        valores.put(CN_TELEFONO, visita.getTelefono());
        valores.put(CN_ENVIADO, visita.getEnviado());

        String whereClause = DbManagerVisitas.CN_ID + "=?";

        return db.update(TABLE_NAME, valores, whereClause, new String[]{String.valueOf(visita.getId())});
    }

    /**
     * Returns at most the 100 newest visits, ordered by local id from highest to lowest. The LIMIT
     * rides in the orderBy argument, which query appends after ORDER BY, giving ORDER BY id DESC
     * LIMIT 100. id_contacto, hora_ini, hora_fin and the coordinates are not selected, so they are
     * never set on the results.
     */
    public List<cVisita> Listar(){
        List<cVisita> listadoVisitas = new ArrayList<>();
        String [] columnas = new String[] {DbManagerVisitas.CN_ID, DbManagerVisitas.CN_ID_SERVIDOR, DbManagerVisitas.CN_CLIENTE,
                DbManagerVisitas.CN_FECHA, DbManagerVisitas.CN_HORA, DbManagerVisitas.CN_ID_ESTADO, DbManagerVisitas.CN_ID_SUBESTADO,
                DbManagerVisitas.CN_ENVIADO, DbManagerVisitas.CN_ID_CLIENTE, DbManagerVisitas.CN_COMENTARIOS, DbManagerVisitas.CN_VALOR, DbManagerVisitas.CN_TELEFONO};
        Cursor visitas = db.query(DbManagerVisitas.TABLE_NAME, columnas,null,null,null,null, DbManagerVisitas.CN_ID + " DESC LIMIT 100");

        try{
            if(visitas.moveToFirst()){
                do {
                    cVisita visita = new cVisita();
                    // Cursor indexes follow the order of columnas above. Adding or moving a column
                    // means renumbering every getter in this loop.
                    visita.setId(visitas.getInt(0));
                    visita.setId_servidor(visitas.getInt(1));
                    visita.setCliente(visitas.getInt(2));
                    visita.setFecha(visitas.getString(3));
                    visita.setHora(visitas.getString(4));
                    // estado, subestado and enviado are read as integers and passed to the setters
                    // as their decimal strings.
                    visita.setEstado(String.valueOf(visitas.getInt(5)));
                    visita.setSubestado(String.valueOf(visitas.getInt(6)));
                    visita.setEnviado(String.valueOf(visitas.getInt(7)));
                    visita.setId_cliente(visitas.getInt(8));
                    visita.setComentarios(visitas.getString(9));
                    visita.setValor(visitas.getString(10));
                    visita.setTelefono(visitas.getInt(11));
                    listadoVisitas.add(visita);
                }while (visitas.moveToNext());
            }
        }finally {
            if (visitas != null) {
                visitas.close();
            }
        }

        return listadoVisitas;
    }

    /**
     * Returns visits still to be sent: enviado equal to "0" with both estado and subestado
     * nonzero, which are the rows EliminarCorruptos leaves. It first checks whether the telefono
     * column exists, because naming a missing column in the query would make it fail.
     */
    public List<cVisita> ListarPendientesEnvio(){
        List<cVisita> listadoVisitas = new ArrayList<>();

        boolean existe_columna = false;
        Cursor c = db.rawQuery("PRAGMA table_info(" + TABLE_NAME + ")", null);

        if (c.moveToFirst()) {
            do {
                String nombrecol=c.getString(1);
                if(nombrecol.equals(DbManagerVisitas.CN_TELEFONO)){
                    existe_columna = true;
                    break;
                }
            } while(c.moveToNext());
        }

        c.close();

        String [] columnas;

        // Without telefono the list holds 16 columns, indexes 0 to 15. With it, telefono sits at
        // index 16.
        if(!existe_columna){
            columnas = new String[]{DbManagerVisitas.CN_ID, DbManagerVisitas.CN_ID_SERVIDOR, DbManagerVisitas.CN_ID_CLIENTE, DbManagerVisitas.CN_ID_CONTACTO, DbManagerVisitas.CN_CLIENTE,
                    DbManagerVisitas.CN_FECHA, DbManagerVisitas.CN_HORA, DbManagerVisitas.CN_HORA_INI, DbManagerVisitas.CN_HORA_FIN, DbManagerVisitas.CN_LATITUD, DbManagerVisitas.CN_LONGITUD,
                    DbManagerVisitas.CN_ID_ESTADO, DbManagerVisitas.CN_ID_SUBESTADO, DbManagerVisitas.CN_ENVIADO, DbManagerVisitas.CN_COMENTARIOS, DbManagerVisitas.CN_VALOR};
        }else{
            columnas = new String[]{DbManagerVisitas.CN_ID, DbManagerVisitas.CN_ID_SERVIDOR, DbManagerVisitas.CN_ID_CLIENTE, DbManagerVisitas.CN_ID_CONTACTO, DbManagerVisitas.CN_CLIENTE,
                    DbManagerVisitas.CN_FECHA, DbManagerVisitas.CN_HORA, DbManagerVisitas.CN_HORA_INI, DbManagerVisitas.CN_HORA_FIN, DbManagerVisitas.CN_LATITUD, DbManagerVisitas.CN_LONGITUD,
                    DbManagerVisitas.CN_ID_ESTADO, DbManagerVisitas.CN_ID_SUBESTADO, DbManagerVisitas.CN_ENVIADO, DbManagerVisitas.CN_COMENTARIOS, DbManagerVisitas.CN_VALOR, DbManagerVisitas.CN_TELEFONO};
        }

        // Only the enviado value is bound; the two zero tests are literal SQL.
        String whereClause = DbManagerVisitas.CN_ENVIADO + "= ? AND " + CN_ID_ESTADO + " <> 0" + " AND " + CN_ID_SUBESTADO + " <> 0";
        Cursor visitas = db.query(DbManagerVisitas.TABLE_NAME, columnas,whereClause, new String[] {"0"},null,null,null);

        try{
            if(visitas.moveToFirst()){
                do {
                    cVisita visita = new cVisita();
                    visita.setId(visitas.getInt(0));
                    visita.setId_servidor(visitas.getInt(1));
                    visita.setId_cliente(visitas.getInt(2));
                    visita.setId_contacto(visitas.getInt(3));
                    visita.setCliente(visitas.getInt(4));
                    visita.setFecha(visitas.getString(5));
                    visita.setHora(visitas.getString(6));
                    visita.setHora_ini(visitas.getString(7));
                    visita.setHora_fin(visitas.getString(8));
                    visita.setLatitud(visitas.getString(9));
                    visita.setLongitud(visitas.getString(10));
                    visita.setId_estado(visitas.getInt(11));
                    visita.setId_subestado(visitas.getInt(12));
                    visita.setEnviado(String.valueOf(visitas.getInt(13)));
                    visita.setComentarios(visitas.getString(14));
                    visita.setValor(visitas.getString(15));
                    // Index 16 exists only on the 17-column cursor, so telefono is read only when
                    // the column was found.
                    if(existe_columna){
                        visita.setTelefono(visitas.getInt(16));
                    }
                    listadoVisitas.add(visita);
                }while (visitas.moveToNext());
            }
        }finally {
            if (visitas != null) {
                visitas.close();
            }
        }

        return listadoVisitas;
    }

    /**
     * Returns the client's visits whose id_servidor is 0, whatever their enviado, estado or
     * subestado. Unlike ListarPendientesEnvio, it always names telefono, so that column must
     * exist.
     */
    public List<cVisita> ListarPendientesEnvioCliente(int id_cliente){
        List<cVisita> listadoVisitas = new ArrayList<>();

        String [] columnas = new String[] {DbManagerVisitas.CN_ID, DbManagerVisitas.CN_ID_SERVIDOR, DbManagerVisitas.CN_ID_CLIENTE, DbManagerVisitas.CN_ID_CONTACTO, DbManagerVisitas.CN_CLIENTE,
                DbManagerVisitas.CN_FECHA, DbManagerVisitas.CN_HORA, DbManagerVisitas.CN_HORA_INI, DbManagerVisitas.CN_HORA_FIN, DbManagerVisitas.CN_LATITUD, DbManagerVisitas.CN_LONGITUD,
                DbManagerVisitas.CN_ID_ESTADO, DbManagerVisitas.CN_ID_SUBESTADO, DbManagerVisitas.CN_ENVIADO, DbManagerVisitas.CN_COMENTARIOS, DbManagerVisitas.CN_VALOR, DbManagerVisitas.CN_TELEFONO};

        String whereClause = DbManagerVisitas.CN_ID_SERVIDOR + " = ? AND " + DbManagerVisitas.CN_ID_CLIENTE + " = ?";
        Cursor visitas = db.query(DbManagerVisitas.TABLE_NAME, columnas,whereClause, new String[] {"0", String.valueOf(id_cliente)},null,null,null);

        try{
            if(visitas.moveToFirst()){
                do {
                    cVisita visita = new cVisita();
                    visita.setId(visitas.getInt(0));
                    visita.setId_servidor(visitas.getInt(1));
                    visita.setId_cliente(visitas.getInt(2));
                    visita.setId_contacto(visitas.getInt(3));
                    visita.setCliente(visitas.getInt(4));
                    visita.setFecha(visitas.getString(5));
                    visita.setHora(visitas.getString(6));
                    visita.setHora_ini(visitas.getString(7));
                    visita.setHora_fin(visitas.getString(8));
                    visita.setLatitud(visitas.getString(9));
                    visita.setLongitud(visitas.getString(10));
                    visita.setId_estado(visitas.getInt(11));
                    visita.setId_subestado(visitas.getInt(12));
                    visita.setEnviado(String.valueOf(visitas.getInt(13)));
                    visita.setComentarios(visitas.getString(14));
                    visita.setValor(visitas.getString(15));
                    visita.setTelefono(visitas.getInt(16));
                    listadoVisitas.add(visita);
                }while (visitas.moveToNext());
            }
        }finally {
            if (visitas != null) {
                visitas.close();
            }
        }

        return listadoVisitas;
    }

    /**
     * Returns every visit whose cliente column, not id_cliente, equals the argument, highest local
     * id first, with all 17 columns read.
     */
    public List<cVisita> ListarVisitasCliente(int id_cliente){
        List<cVisita> listadoVisitas = new ArrayList<>();

        String [] columnas = new String[] {DbManagerVisitas.CN_ID, DbManagerVisitas.CN_ID_SERVIDOR, DbManagerVisitas.CN_ID_CLIENTE, DbManagerVisitas.CN_ID_CONTACTO, DbManagerVisitas.CN_CLIENTE,
                DbManagerVisitas.CN_FECHA, DbManagerVisitas.CN_HORA, DbManagerVisitas.CN_HORA_INI, DbManagerVisitas.CN_HORA_FIN, DbManagerVisitas.CN_LATITUD, DbManagerVisitas.CN_LONGITUD,
                DbManagerVisitas.CN_ID_ESTADO, DbManagerVisitas.CN_ID_SUBESTADO, DbManagerVisitas.CN_ENVIADO, DbManagerVisitas.CN_COMENTARIOS, DbManagerVisitas.CN_VALOR, DbManagerVisitas.CN_TELEFONO};

        String whereClause = DbManagerVisitas.CN_CLIENTE + " = ?";
        Cursor visitas = db.query(DbManagerVisitas.TABLE_NAME, columnas,whereClause, new String[] {String.valueOf(id_cliente)},null,null, DbManagerVisitas.CN_ID + " DESC");

        try{
            if(visitas.moveToFirst()){
                do {
                    cVisita visita = new cVisita();
                    visita.setId(visitas.getInt(0));
                    visita.setId_servidor(visitas.getInt(1));
                    visita.setId_cliente(visitas.getInt(2));
                    visita.setId_contacto(visitas.getInt(3));
                    visita.setCliente(visitas.getInt(4));
                    visita.setFecha(visitas.getString(5));
                    visita.setHora(visitas.getString(6));
                    visita.setHora_ini(visitas.getString(7));
                    visita.setHora_fin(visitas.getString(8));
                    visita.setLatitud(visitas.getString(9));
                    visita.setLongitud(visitas.getString(10));
                    visita.setId_estado(visitas.getInt(11));
                    visita.setId_subestado(visitas.getInt(12));
                    visita.setEnviado(String.valueOf(visitas.getInt(13)));
                    visita.setComentarios(visitas.getString(14));
                    visita.setValor(visitas.getString(15));
                    visita.setTelefono(visitas.getInt(16));
                    listadoVisitas.add(visita);
                }while (visitas.moveToNext());
            }
        }finally {
            if (visitas != null) {
                visitas.close();
            }
        }

        return listadoVisitas;
    }

    /**
     * Uses the same filter and order as ListarVisitasCliente but reads only eight columns.
     * hora_ini, hora_fin, the coordinates, both estados, enviado, valor and telefono are not set
     * on the results.
     */
    public List<cVisita> ListarVisitasClienteDes(int id_cliente){
        List<cVisita> listadoVisitas = new ArrayList<>();

        String [] columnas = new String[] {DbManagerVisitas.CN_ID, DbManagerVisitas.CN_ID_SERVIDOR, DbManagerVisitas.CN_ID_CLIENTE, DbManagerVisitas.CN_ID_CONTACTO, DbManagerVisitas.CN_CLIENTE,
                DbManagerVisitas.CN_FECHA, DbManagerVisitas.CN_HORA, DbManagerVisitas.CN_COMENTARIOS};

        String whereClause = DbManagerVisitas.CN_CLIENTE + " = ?";
        Cursor visitas = db.query(DbManagerVisitas.TABLE_NAME, columnas,whereClause, new String[] {String.valueOf(id_cliente)},null,null, DbManagerVisitas.CN_ID + " DESC");

        try{
            if(visitas.moveToFirst()){
                do {
                    cVisita visita = new cVisita();
                    visita.setId(visitas.getInt(0));
                    visita.setId_servidor(visitas.getInt(1));
                    visita.setId_cliente(visitas.getInt(2));
                    visita.setId_contacto(visitas.getInt(3));
                    visita.setCliente(visitas.getInt(4));
                    visita.setFecha(visitas.getString(5));
                    visita.setHora(visitas.getString(6));
                    visita.setComentarios(visitas.getString(7));
                    listadoVisitas.add(visita);
                }while (visitas.moveToNext());
            }
        }finally {
            if (visitas != null) {
                visitas.close();
            }
        }

        return listadoVisitas;
    }

    /**
     * Deletes by the local id column.
     */
    public void Eliminar(int id_visita){
        String whereClause = DbManagerVisitas.CN_ID + "= ?";
        db.delete(DbManagerVisitas.TABLE_NAME, whereClause, new String[] {String.valueOf(id_visita)});
    }

    /**
     * Removes every visit whose estado or subestado is 0, which are the same rows
     * ListarPendientesEnvio skips.
     */
    public void EliminarCorruptos(){
        String whereClause = DbManagerVisitas.CN_ID_ESTADO + " = 0 OR " + DbManagerVisitas.CN_ID_SUBESTADO + " = 0" ;
        db.delete(DbManagerVisitas.TABLE_NAME, whereClause, null);
    }

    /**
     * Removes rows flagged enviado 1 that still have id_servidor 0. Rows stored by Nuevo with a
     * nonzero id_servidor are kept.
     */
    public void EliminarFalsosEnvios(){
        String whereClause = DbManagerVisitas.CN_ID_SERVIDOR + " = 0 AND " + DbManagerVisitas.CN_ENVIADO + " = 1";
        db.delete(DbManagerVisitas.TABLE_NAME, whereClause, null);
    }

    /**
     * Loads one visit by local id. When no row matches, it returns the freshly constructed cVisita
     * rather than null, so a null check cannot detect a miss. Unlike the listing methods, it reads
     * enviado as the stored string.
     */
    public cVisita Obtener(int id){
        cVisita visita = new cVisita();
        String [] columnas = new String[] {DbManagerVisitas.CN_ID, DbManagerVisitas.CN_ID_SERVIDOR, DbManagerVisitas.CN_ID_CLIENTE, DbManagerVisitas.CN_ID_CONTACTO, DbManagerVisitas.CN_CLIENTE,
                DbManagerVisitas.CN_FECHA, DbManagerVisitas.CN_HORA, DbManagerVisitas.CN_HORA_INI, DbManagerVisitas.CN_HORA_FIN, DbManagerVisitas.CN_LATITUD, DbManagerVisitas.CN_LONGITUD,
                DbManagerVisitas.CN_ID_ESTADO, DbManagerVisitas.CN_ID_SUBESTADO, DbManagerVisitas.CN_ENVIADO, DbManagerVisitas.CN_COMENTARIOS, DbManagerVisitas.CN_VALOR, DbManagerVisitas.CN_TELEFONO};
        String whereClause = DbManagerVisitas.CN_ID + "=?";
        Cursor cursorVisita = db.query(DbManagerVisitas.TABLE_NAME, columnas, whereClause, new String[] {String.valueOf(id)}, null, null, null);

        try{
            if(cursorVisita.moveToFirst()){
                do{
                    visita.setId(cursorVisita.getInt(0));
                    visita.setId_servidor(cursorVisita.getInt(1));
                    visita.setId_cliente(cursorVisita.getInt(2));
                    visita.setId_contacto(cursorVisita.getInt(3));
                    visita.setCliente(cursorVisita.getInt(4));
                    visita.setFecha(cursorVisita.getString(5));
                    visita.setHora(cursorVisita.getString(6));
                    visita.setHora_ini(cursorVisita.getString(7));
                    visita.setHora_fin(cursorVisita.getString(8));
                    visita.setLatitud(cursorVisita.getString(9));
                    visita.setLongitud(cursorVisita.getString(10));
                    visita.setId_estado(cursorVisita.getInt(11));
                    visita.setId_subestado(cursorVisita.getInt(12));
                    visita.setEnviado(cursorVisita.getString(13));
                    visita.setComentarios(cursorVisita.getString(14));
                    visita.setValor(cursorVisita.getString(15));
                    visita.setTelefono(cursorVisita.getInt(16));
                }while(cursorVisita.moveToNext());
            }
        }finally {
            if (cursorVisita != null) {
                cursorVisita.close();
            }
        }

        return visita;
    }

    /**
     * Sets enviado on the row whose local id equals the first argument.
     */
    public void ActualizarEstadoEnvio(int id_visita, String enviado){
        ContentValues valores = new ContentValues();
        valores.put(CN_ENVIADO, enviado);

        String whereClause = DbManagerVisitas.CN_ID + "=?";

        db.update(TABLE_NAME, valores, whereClause, new String[]{String.valueOf(id_visita)});
    }

    /**
     * Writes id_servidor into the id_servidor column of the row whose local id is id_visita.
     * Once that value is nonzero, ListarPendientesEnvioCliente stops returning the row and
     * EliminarFalsosEnvios stops deleting it.
     */
    public void ActualizarIdServidor(int id_visita, int id_servidor){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_SERVIDOR, id_servidor);
        String whereClause = DbManagerVisitas.CN_ID + "=?";
        db.update(TABLE_NAME, valores, whereClause, new String[]{String.valueOf(id_visita)});
    }

    /**
     * Writes the value into cliente, not id_cliente; cliente is the column that
     * ListarVisitasCliente filters on.
     */
    public void ActualizarIdClienteServidor(int id_visita, int id_cliente){
        ContentValues valores = new ContentValues();
        valores.put(CN_CLIENTE, id_cliente);
        String whereClause = DbManagerVisitas.CN_ID + "=?";
        db.update(TABLE_NAME, valores, whereClause, new String[]{String.valueOf(id_visita)});
    }

    /**
     * Replaces id_contacto on the row whose local id is id_visita.
     */
    public void ActualizarContactoServidor(int id_visita, int id_contacto_servidor){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_CONTACTO, id_contacto_servidor);
        String whereClause = DbManagerVisitas.CN_ID + "=?";
        db.update(TABLE_NAME, valores, whereClause, new String[]{String.valueOf(id_visita)});
    }
}
