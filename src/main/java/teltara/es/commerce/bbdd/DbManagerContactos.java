/*
 * Stores client contacts and tracks their sync state with two ids and a flag. id is the local
 * autoincrement key, id_servidor is 0 for a row made only locally, id_cliente links the row to a
 * client, and enviado is "1" for rows marked sent and "0" for rows still pending. Nuevo, NuevoDes
 * and Actualizar write rows carrying an id_servidor and mark them sent. NuevoRegistroLocal creates
 * pending rows for ListarPendientesEnvio, which ActualizarIdServidor and ActualizarEstadoEnvio
 * later update by local id. The Eliminar methods remove rows by client or by id_servidor.
 */
package teltara.es.commerce.bbdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.baseActivity;
import teltara.es.commerce.clases.cContacto;

public class DbManagerContactos {

    private SQLiteDatabase db;
    private DbHelper helper;

    public DbManagerContactos(Context ctx) {
        this.helper = DbHelper.getInstance(ctx);
        // This is the same connection the other managers get from the singleton helper.
        this.db = helper.getWritableDatabase();
    }

    public final static String TABLE_NAME = "Contactos";
    public final static String CN_ID = "id";
    public final static String CN_ID_CLIENTE = "id_cliente";
    public final static String CN_ID_SERVIDOR = "id_servidor";
    public final static String CN_NOMBRE = "nombre";
    public final static String CN_TELEFONO = "telefono";
    public final static String CN_MAIL = "mail";
    public final static String CN_CARGO = "cargo";
    public final static String CN_ENVIADO = "enviado";
    public final static String CREATE_TABLE =
            "create table " + TABLE_NAME + " ("
                    + CN_ID + " integer primary key autoincrement" + ", "
                    + CN_ID_CLIENTE + " integer" + ", "
                    + CN_ID_SERVIDOR + " integer" + ", "
                    + CN_NOMBRE + " text" + ", "
                    + CN_TELEFONO + " text" + ", "
                    + CN_MAIL + " text" + ", "
                    + CN_CARGO + " integer" + ", "
                    + CN_ENVIADO + " text" + ");";
    public final static String DROP_TABLE =
            "DROP TABLE IF EXISTS " + TABLE_NAME;

    /**
     * DbHelper.onCreate runs this after creating the table. It indexes the id_cliente column that
     * the listing, Eliminar and cleanup methods filter on.
     */
    public final static String CREATE_INDEX_CLIENTE = "CREATE INDEX INDEX_CLIENTE_CONTACTOS ON Contactos (id_cliente);";

    /**
     * Insertar contacto
     */
    public void Nuevo(cContacto contacto) {

        // Any exception while building or inserting the row is only logged with its message, and
        // the caller is not told. Conflicts are reported by insert returning -1, which is also
        // ignored.
        try {
            ContentValues valores = new ContentValues();

            valores.put(CN_ID_CLIENTE, contacto.getId_cliente());
            valores.put(CN_ID_SERVIDOR, contacto.getId_servidor());
            valores.put(CN_NOMBRE, contacto.getNombre());
            valores.put(CN_TELEFONO, contacto.getTelefono());
            valores.put(CN_MAIL, contacto.getMail());
            valores.put(CN_CARGO, contacto.getCargo());
            // Marks the row as already sent, so ListarPendientesEnvio never returns it.
            valores.put(CN_ENVIADO, "1");

            db.insert(TABLE_NAME, null, valores);
        } catch (Exception e) {
            Log.w("Info", "ERROR: "+e.getMessage());
        }

    }

    /**
     * Insertar contacto
     */
    public void NuevoDes(cContacto contacto) {

        // Writes exactly the same columns and values as Nuevo, including enviado "1", and handles
        // errors the same way.
        try {
            ContentValues valores = new ContentValues();

            valores.put(CN_ID_CLIENTE, contacto.getId_cliente());
            valores.put(CN_ID_SERVIDOR, contacto.getId_servidor());
            valores.put(CN_NOMBRE, contacto.getNombre());
            valores.put(CN_TELEFONO, contacto.getTelefono());
            valores.put(CN_MAIL, contacto.getMail());
            valores.put(CN_CARGO, contacto.getCargo());
            valores.put(CN_ENVIADO, "1");

            db.insert(TABLE_NAME, null, valores);
        } catch (Exception e) {
            Log.w("Info", "ERROR: "+e.getMessage());
        }

    }

    /**
     * Actualizar contacto
     */
    public void Actualizar(cContacto contacto) {
        ContentValues valores = new ContentValues();

        valores.put(CN_ID_CLIENTE, contacto.getId_cliente());
        valores.put(CN_ID_SERVIDOR, contacto.getId_servidor());
        valores.put(CN_NOMBRE, contacto.getNombre());
        valores.put(CN_TELEFONO, contacto.getTelefono());
        valores.put(CN_MAIL, contacto.getMail());
        valores.put(CN_CARGO, contacto.getCargo());
        valores.put(CN_ENVIADO, "1");

        // Rows are matched by id_servidor, not by the local id, so every row sharing that server
        // id is overwritten and enviado is set back to "1". An id_servidor of 0 matches every row
        // made by NuevoRegistroLocal.
        db.update(TABLE_NAME, valores, CN_ID_SERVIDOR+"=?", new String[]{String.valueOf(contacto.getId_servidor())});
    }

    public boolean ExisteRegistro(int idContacto) {

        boolean retorno= false;

        String[] columns = {DbManagerContactos.CN_ID_SERVIDOR};
        // The parameter is compared with id_servidor, not the local id. A count above 0 means at
        // least one row carries that server id.
        String selection = DbManagerContactos.CN_ID_SERVIDOR + "=?";
        String[] selectionArgs = {String.valueOf(idContacto)};

        Cursor contactos = db.query(
                DbManagerContactos.TABLE_NAME,     // tabla a consultar
                columns,                        // campos a obtener
                selection,                      // where
                selectionArgs,                  // parametros
                null,                           // group by
                null,                           // having
                null);                          // order by

        try {

            // contar el numero de registros que devuelve
            if (contactos.getCount()>0) {
                retorno=true;
            }

            return retorno;

        } finally {
            if (contactos != null) {
                contactos.close();
            }
        }
    }

    /**
     * Obtener el id local de un contacto según su id del servidor
     */
    public int ObtenerIdLocal(int idContacto)
    {

        // 0 is returned when no row matches. AUTOINCREMENT keys start at 1, so 0 never names a
        // real row.
        int retorno= 0;

        String[] columns = {CN_ID, CN_ID_SERVIDOR};
        String selection = CN_ID_SERVIDOR + " = ?";
        String[] args = {String.valueOf(idContacto)};

        Cursor contactos = db.query(TABLE_NAME, columns, selection, args, null, null, null);

        try {
            // Recorremos el cursor
            if (contactos.moveToFirst())
            {
                do
                {
                    // If several rows share the server id, the loop keeps the local id of the last
                    // row read. There is no order by, so SQLite decides which row is last.
                    retorno=contactos.getInt(0);

                } while(contactos.moveToNext());
            }
        } finally {

            if (contactos != null)
                contactos.close();
        }
        return retorno;
    }

    /**
     * Insertar nuevo registro local sin dependencia del servidor
     */
    public void NuevoRegistroLocal(cContacto contacto) {
        ContentValues valores = new ContentValues();

        valores.put(CN_ID_CLIENTE, contacto.getId_cliente());
        // An id_servidor of 0 marks the row as local only. Listar's second branch and
        // EliminarCorruptos both select on this value.
        valores.put(CN_ID_SERVIDOR, 0);
        valores.put(CN_NOMBRE, contacto.getNombre());
        valores.put(CN_TELEFONO, contacto.getTelefono());
        valores.put(CN_MAIL, contacto.getMail());
        valores.put(CN_CARGO, contacto.getCargo());
        // An enviado of "0" keeps the row in ListarPendientesEnvio until ActualizarEstadoEnvio
        // sets another value.
        valores.put(CN_ENVIADO, "0");

        db.insert(TABLE_NAME, null, valores);
    }

    /**
     * Actualizar los datos de un registro local según su id local
     */
    public void ActualizarDatosLocal(cContacto contacto) {
        ContentValues valores = new ContentValues();

        // Only the editable fields are written. id_cliente, id_servidor and enviado keep their
        // values, so an edit does not by itself mark the row for sending.
        valores.put(CN_NOMBRE, contacto.getNombre());
        valores.put(CN_TELEFONO, contacto.getTelefono());
        valores.put(CN_MAIL, contacto.getMail());
        valores.put(CN_CARGO, contacto.getCargo());

        db.update(TABLE_NAME, valores, CN_ID+"=?", new String[]{String.valueOf(contacto.getId())});
    }

    /**
     * Eliminar registros corruptos
     */
    public void EliminarCorruptos() {
        // Removes every row whose id_servidor is 0. This includes rows from NuevoRegistroLocal
        // that have not yet been given a server id through ActualizarIdServidor.
        db.delete(TABLE_NAME, CN_ID_SERVIDOR+"= ?", new String[]{String.valueOf(0)});
    }

    /**
     * Eliminar registros sin cliente relacionado
     */
    public void EliminarSinCliente() {
        // Keeps only contacts whose id_cliente equals some Clientes.id_servidor. Under SQL NOT IN
        // rules, a single null id_servidor in Clientes makes the condition null for every
        // unmatched row, and then nothing is deleted.
        String query="DELETE FROM "+TABLE_NAME+" WHERE "+CN_ID_CLIENTE+" NOT IN (SELECT id_servidor FROM Clientes)";
        db.execSQL(query);
    }

    /**
     * Eliminar registros sin cliente relacionado
     */
    public void EliminarSinClienteDes() {
        // Does the same cleanup, but compares against the local autoincrement Clientes.id instead
        // of id_servidor.
        String query="DELETE FROM "+TABLE_NAME+" WHERE "+CN_ID_CLIENTE+" NOT IN (SELECT id FROM Clientes)";
        db.execSQL(query);
    }

    /**
     * Listado de contactos
     */
    public List<cContacto> Listar(int idCliente, boolean esNuevoCliente)
    {
        List<cContacto> listadoContactos = new ArrayList<>();

        String[] columns = new String[]
                {
                        CN_ID,
                        CN_ID_CLIENTE,
                        CN_NOMBRE,
                        CN_TELEFONO,
                        CN_MAIL,
                        CN_CARGO,
                        CN_ID_SERVIDOR,
                };

        String[] args;
        String selection;
        Cursor contactos;
        // baseActivity.clienteNoSincronizado is static state read at call time. When both flags
        // are false, all of the client's contacts are listed. Otherwise only its local-only rows
        // are listed. For example, idCliente 7 with esNuevoCliente true queries id_cliente = '7'
        // AND id_servidor = '0'.
        if (baseActivity.clienteNoSincronizado==false && esNuevoCliente==false)
        {
            selection = CN_ID_CLIENTE + " = ?";
            args = new String[] {
                    String.valueOf(idCliente)
            };
            contactos = db.query(TABLE_NAME, columns, selection, args, null, null, null);
        }
        else
        {
            selection = CN_ID_CLIENTE + " = ? AND "+CN_ID_SERVIDOR+" = ?";
            args = new String[] {
                    String.valueOf(idCliente),
                    "0"
            };
            contactos = db.query(TABLE_NAME, columns, selection, args, null, null, null);
        }

        try {

            if (contactos.moveToFirst())
            {
                do {
                    cContacto contacto = new cContacto();

                    // Indexes follow the columns array: 0 id, 1 id_cliente, 2 nombre, 3 telefono,
                    // 4 mail, 5 cargo, 6 id_servidor.
                    contacto.setId(contactos.getInt(0));
                    contacto.setId_cliente(contactos.getInt(1));
                    contacto.setNombre(contactos.getString(2));
                    contacto.setTelefono(contactos.getString(3));
                    contacto.setMail(contactos.getString(4));
                    contacto.setCargo(contactos.getInt(5));
                    contacto.setId_servidor(contactos.getInt(6));

                    listadoContactos.add(contacto);
                }
                while (contactos.moveToNext());
            }
        } finally
        {
            if (contactos != null)
            {
                contactos.close();
            }
        }

        return listadoContactos;
    }

    /**
     * Listado de contactos según el ID de cliente
     */
    public List<cContacto> ListarDes(int idCliente)
    {
        List<cContacto> listadoContactos = new ArrayList<>();

        String[] columns = new String[]
                {
                        CN_ID,
                        CN_ID_CLIENTE,
                        CN_NOMBRE,
                        CN_TELEFONO,
                        CN_MAIL,
                        CN_CARGO,
                        CN_ID_SERVIDOR,
                };

        String[] args;
        String selection;
        Cursor contactos;
        // Unlike Listar, there is no flag and no id_servidor filter, so every contact of the
        // client is returned whether it is marked sent or not.
        selection = CN_ID_CLIENTE + " = ?";
        args = new String[] {
                String.valueOf(idCliente)
        };
        contactos = db.query(TABLE_NAME, columns, selection, args, null, null, null);


        try {

            if (contactos.moveToFirst())
            {
                do {
                    cContacto contacto = new cContacto();

                    contacto.setId(contactos.getInt(0));
                    contacto.setId_cliente(contactos.getInt(1));
                    contacto.setNombre(contactos.getString(2));
                    contacto.setTelefono(contactos.getString(3));
                    contacto.setMail(contactos.getString(4));
                    contacto.setCargo(contactos.getInt(5));
                    contacto.setId_servidor(contactos.getInt(6));

                    listadoContactos.add(contacto);
                }
                while (contactos.moveToNext());
            }
        } finally
        {
            if (contactos != null)
            {
                contactos.close();
            }
        }

        return listadoContactos;
    }

    /**
     * Volcar al log todos los contactos
     */
    public void ListarTodos()
    {
        String[] columns = new String[]
                {
                        CN_ID,
                        CN_ID_CLIENTE,
                        CN_NOMBRE,
                        CN_TELEFONO,
                        CN_MAIL,
                        CN_CARGO,
                        CN_ID_SERVIDOR,
                };
        // Reads every row of the table with no filter and no order.
        Cursor contactos = db.query(TABLE_NAME, columns, null, null, null, null, null);

        try {

            if (contactos.moveToFirst())
            {
                do {
                    cContacto contacto = new cContacto();

                    contacto.setId(contactos.getInt(0));
                    contacto.setId_cliente(contactos.getInt(1));
                    contacto.setNombre(contactos.getString(2));
                    contacto.setTelefono(contactos.getString(3));
                    contacto.setMail(contactos.getString(4));
                    contacto.setCargo(contactos.getInt(5));
                    contacto.setId_servidor(contactos.getInt(6));

                    // Logs one line per row at error level, as id_servidor - id_cliente - nombre.
                    // The other fields are read but not logged.
                    Log.e("Info", contacto.getId_servidor()+" - "+contacto.getId_cliente()+" - "+contacto.getNombre());
                }
                while (contactos.moveToNext());
            }
        } finally
        {
            if (contactos != null)
            {
                contactos.close();
            }
        }
    }

    /**
     * Listado de contactos pendientes de actualizar en el servidor
     */
    public List<cContacto> ListarPendientesEnvio(int idCliente)
    {
        List<cContacto> listadoContactos = new ArrayList<>();

        String[] columns = new String[]
                {
                        CN_ID,
                        CN_ID_CLIENTE,
                        CN_NOMBRE,
                        CN_TELEFONO,
                        CN_MAIL,
                        CN_CARGO,
                        CN_ID_SERVIDOR,
                };

        String[] args;
        String selection;
        Cursor contactos;

        // enviado is a text column, so it is compared with the string "0". Rows written by Nuevo,
        // NuevoDes or Actualizar carry "1" and are skipped.
        selection = CN_ENVIADO + " = ? AND "+CN_ID_CLIENTE+" = ?";
        args = new String[] {
                "0",
                String.valueOf(idCliente),
        };
        contactos = db.query(TABLE_NAME, columns, selection, args, null, null, null);


        try {

            if (contactos.moveToFirst())
            {
                do {
                    cContacto contacto = new cContacto();

                    contacto.setId(contactos.getInt(0));
                    contacto.setId_cliente(contactos.getInt(1));
                    contacto.setNombre(contactos.getString(2));
                    contacto.setTelefono(contactos.getString(3));
                    contacto.setMail(contactos.getString(4));
                    contacto.setCargo(contactos.getInt(5));
                    contacto.setId_servidor(contactos.getInt(6));


                    listadoContactos.add(contacto);
                }
                while (contactos.moveToNext());
            }
        } finally
        {
            if (contactos != null)
            {
                contactos.close();
            }
        }

        return listadoContactos;
    }

    public void Eliminar(int idCliente)
    {
        // The argument is a client id, so this removes all of that client's contacts, not a single
        // contact.
        db.delete(TABLE_NAME, CN_ID_CLIENTE+"= ?", new String[]{String.valueOf(idCliente)});
    }

    /**
     * Actualizar estado envío
     */
    public  void ActualizarEstadoEnvio(int idContacto, String estado)
    {
        ContentValues valores = new ContentValues();
        valores.put(CN_ENVIADO, estado);

        // The row is selected by local id. estado is stored exactly as given, and only the value
        // "0" keeps the row in ListarPendientesEnvio.
        db.update(TABLE_NAME, valores, CN_ID+"=?", new String[]{String.valueOf(idContacto)});
    }

    /**
     * Actualizar id Servidor
     */
    public  void ActualizarIdServidor(int idContacto, int idServidor)
    {
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_SERVIDOR, idServidor);

        // Once this sets a nonzero id_servidor, EliminarCorruptos and Listar's local-only branch
        // no longer select the row.
        db.update(TABLE_NAME, valores, CN_ID+"=?", new String[]{String.valueOf(idContacto)});
    }

    /**
     * Actualizar id cliente
     */
    public  void ActualizarIdCliente(int idContacto, int idCliente)
    {
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_CLIENTE, idCliente);

        // Moves the contact to another client key, selected by local id. The new value decides
        // whether EliminarSinCliente or EliminarSinClienteDes keeps the row.
        db.update(TABLE_NAME, valores, CN_ID+"=?", new String[]{String.valueOf(idContacto)});
    }

}
