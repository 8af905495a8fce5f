/*
 * Stores customers in a local SQLite table and builds cCliente objects from its rows, attaching
 * each customer's contacts and visits through DbManagerContactos and DbManagerVisitas. All methods
 * share the one writable database handle opened in the constructor, and the stored context is used
 * to create the sibling managers inside the list loops. Each row has two keys: a local
 * autoincrement id, and an id_servidor that the code treats as "no server number yet" when it is
 * 0. Each method picks one key or the other. The enviado column tracks send state: rows holding
 * "0" are what the pending-send lists return, and the update methods set it back to "0" or move it
 * on.
 */
package teltara.es.commerce.bbdd;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.baseActivity;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cContacto;
import teltara.es.commerce.clases.cVisita;

public class DbManagerClientes {
    /**
     * Single helper used only to obtain the database below.
     */
    private DbHelper helper;
    /**
     * Opened once in the constructor and reused by every query, insert, update and delete here. No
     * method in this class closes it.
     */
    private SQLiteDatabase db;

    /**
     * These column-name constants are used both in the schema string and in every query. A renamed
     * column has to change here, not in the SQL fragments.
     */
    public static final String TABLE_NAME = "Clientes";
    public static final String CN_ID = "id";
    public static final String CN_ID_SERVIDOR = "id_servidor";
    public static final String CN_ID_CATEGORIA = "id_categoria";
    public static final String CN_ID_SUBCATEGORIA = "id_subcategoria";
    public static final String CN_NOMBRE = "nombre";
    public static final String CN_DIRECCION = "direccion";
    public static final String CN_TELEFONO = "telefono";
    public static final String CN_MAIL = "mail";
    public static final String CN_LATITUD = "latitud";
    public static final String CN_LONGITUD = "longitud";
    public static final String CN_CIF = "cif";
    public static final String CN_ID_ESTADO = "estado";
    public static final String CN_ID_SUBESTADO = "subestado";
    public static final String CN_ENVIADO = "enviado";

    /**
     * Latitude and longitude are stored as text and turned back into doubles with
     * Double.parseDouble on every read. Estado and subestado are text columns, but the int values
     * written into them are stored as text, so the "0" arguments used in the filters compare equal
     * to them.
     */
    public static final String CREATE_TABLE = "create table " + TABLE_NAME + " ("
            + CN_ID + " integer primary key autoincrement, "
            + CN_ID_SERVIDOR + " integer, "
            + CN_ID_CATEGORIA + " integer, "
            + CN_ID_SUBCATEGORIA + " integer, "
            + CN_NOMBRE + " text, "
            + CN_DIRECCION + " text, "
            + CN_TELEFONO + " text, "
            + CN_MAIL + " text, "
            + CN_LATITUD + " text, "
            + CN_LONGITUD + " text, "
            + CN_CIF + " text, "
            + CN_ID_ESTADO + " text, "
            + CN_ID_SUBESTADO + " text, "
            + CN_ENVIADO + " text);";

    /**
     * Removes the whole table with all its rows. It does nothing when the table is absent, thanks
     * to IF EXISTS.
     */
    public static final String DROP_TABLE = "DROP TABLE IF EXISTS "+TABLE_NAME;

    /**
     * Context handed to DbManagerContactos and DbManagerVisitas inside the list loops. The methods
     * that take their own Context parameter use that one instead.
     */
    Context contexto=null;

    public DbManagerClientes(Context context) {
        helper = DbHelper.getInstance(context);
        // The handle is fetched here, once per manager instance, rather than on each call. Every
        // later method relies on it being non-null.
        db = helper.getWritableDatabase();
        this.contexto = context;
    }

    //region METODOS CONSULTA
    public int Nuevo(cCliente cliente){
        try {
            // Inserts a customer that already comes from the server side and returns its new local
            // id. Enviado is written as "1", so this row stays out of both pending-send lists
            // until something sets it back to "0".
            ContentValues valores = new ContentValues();
            valores.put(CN_ID_SERVIDOR, cliente.getId_servidor());
            valores.put(CN_ID_CATEGORIA, cliente.getId_categoria());
            valores.put(CN_ID_SUBCATEGORIA, cliente.getId_subcategoria());
            valores.put(CN_NOMBRE, cliente.getNombre());
            valores.put(CN_DIRECCION, cliente.getDireccion());
            valores.put(CN_TELEFONO, cliente.getTelefono());
            valores.put(CN_MAIL, cliente.getMail());
            valores.put(CN_LATITUD, cliente.getLatitud());
            valores.put(CN_LONGITUD, cliente.getLongitud());
            valores.put(CN_CIF, cliente.getCif());
            valores.put(CN_ID_ESTADO, cliente.getEstado());
            valores.put(CN_ID_SUBESTADO, cliente.getSubestado());
            valores.put(CN_ENVIADO, "1");

            db.insert(TABLE_NAME, null, valores);

            // The id column is AUTOINCREMENT, so a new row always gets an id larger than any used
            // before, and MAX(id) right after the insert is that row's id. For example, with ids 1
            // to 41 already used, the new row gets 42 and 42 is returned.
            SQLiteStatement stmt = db.compileStatement("SELECT MAX("+CN_ID+") FROM "+TABLE_NAME);
            // The long from the query goes through a String and back into an int. A value above
            // Integer.MAX_VALUE would make parseInt throw instead of being truncated.
            int retorno = Integer.parseInt(String.valueOf(stmt.simpleQueryForLong()));
            stmt.close();
            return retorno;
        }finally {
        }
    }

    /**
     * Overwrites every column of the rows whose id_servidor equals the customer's server number.
     * The local id is not used, so the cCliente must carry its server id, and every row sharing
     * that number receives the same values.
     */
    public void Actualizar(cCliente cliente){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_SERVIDOR, cliente.getId_servidor());
        valores.put(CN_ID_CATEGORIA, cliente.getId_categoria());
        valores.put(CN_ID_SUBCATEGORIA, cliente.getId_subcategoria());
        valores.put(CN_NOMBRE, cliente.getNombre());
        valores.put(CN_DIRECCION, cliente.getDireccion());
        valores.put(CN_TELEFONO, cliente.getTelefono());
        valores.put(CN_MAIL, cliente.getMail());
        valores.put(CN_LATITUD, cliente.getLatitud());
        valores.put(CN_LONGITUD, cliente.getLongitud());
        valores.put(CN_CIF, cliente.getCif());
        valores.put(CN_ID_ESTADO, cliente.getEstado());
        valores.put(CN_ID_SUBESTADO, cliente.getSubestado());
        // An update from this path counts as already sent, so the row drops out of
        // ListarPendientesEnvio and ListarPendientesEnvioDes.
        valores.put(CN_ENVIADO, "1");

        db.update(TABLE_NAME, valores, CN_ID_SERVIDOR+"=?", new String[]{String.valueOf(cliente.getId_servidor())});
    }

    /**
     * The id here is a server id. The method returns true as soon as at least one row carries it
     * and false for no match; the cursor is always closed.
     */
    public boolean ExisteRegistro(int id){
        boolean retorno = false;
        String[] columnas = {CN_ID_SERVIDOR};

        Cursor clientes = db.query(TABLE_NAME,columnas, CN_ID_SERVIDOR+"=?",
                new String[] { String.valueOf(id) }, null, null, null, null);
        try {
            if (clientes.getCount() > 0) {
                retorno = true;
            }
        }finally {
            if (clientes != null) {
                clientes.close();
            }
        }
        return retorno;
    }

    /**
     * Maps a server id to the local id. It returns 0 when no row matches, and when several rows
     * share the server id, the loop leaves the value of the last row read.
     */
    public int ObtenerIdLocal(int idServidor){
        int retorno = 0;
        String[] columnas = {CN_ID, CN_ID_SERVIDOR};

        Cursor clientes = db.query(TABLE_NAME, columnas, CN_ID_SERVIDOR + " = ?", new String[] { String.valueOf(idServidor)}, null, null, null);

        try{
            if (clientes.moveToFirst()) {
                do {
                    retorno = clientes.getInt(0);
                } while (clientes.moveToNext());
            }
        }finally {
            if (clientes != null) {
                clientes.close();
            }
        }
        return retorno;
    }

    /**
     * Inserts a customer created on the device and returns its local id, which callers use as the
     * key for its contacts and visits. Enviado "0" puts it in ListarPendientesEnvioDes, and also
     * in ListarPendientesEnvio once estado and subestado are both non-zero.
     */
    public int NuevoRegistroLocal(cCliente cliente){

        ContentValues valores = new ContentValues();

        valores.put(CN_ID_SERVIDOR, cliente.getId_servidor());
        valores.put(CN_ID_CATEGORIA, cliente.getId_categoria());
        valores.put(CN_ID_SUBCATEGORIA, cliente.getId_subcategoria());
        valores.put(CN_NOMBRE, cliente.getNombre());
        valores.put(CN_DIRECCION, cliente.getDireccion());
        valores.put(CN_TELEFONO, cliente.getTelefono());
        valores.put(CN_MAIL, cliente.getMail());
        valores.put(CN_LATITUD, cliente.getLatitud());
        valores.put(CN_LONGITUD, cliente.getLongitud());
        valores.put(CN_CIF, cliente.getCif());
        valores.put(CN_ID_ESTADO, cliente.getEstado());
        valores.put(CN_ID_SUBESTADO, cliente.getSubestado());
        valores.put(CN_ENVIADO, "0");

        db.insert(TABLE_NAME, null, valores);

        // Same MAX(id) technique as in Nuevo, read through a cursor instead. If the cursor has no
        // row, id stays 0 and 0 is returned.
        Cursor idCliente = db.rawQuery("SELECT MAX("+CN_ID+") AS max_id FROM "+ TABLE_NAME, null);
        int id = 0;

        if (idCliente.moveToFirst()) {
            do {
                id = idCliente.getInt(0);
            }   while(idCliente.moveToNext());
        }
        idCliente.close();
        return id;
    }

    /**
     * Deletes by local id only. Unlike EliminarCorruptos, it does not touch the customer's
     * contacts.
     */
    public void Eliminar(int idCliente){
        db.delete(TABLE_NAME, CN_ID + "= ?", new String[]{String.valueOf(idCliente)});
    }

    /**
     * Finds every customer whose estado or subestado is 0, deletes it by local id, and also
     * deletes that customer's contacts through DbManagerContactos using the same local id.
     */
    public void EliminarCorruptos(){
        String[] columnas = { CN_ID,CN_ID_ESTADO,CN_ID_SUBESTADO };

        Cursor clientes = db.query(TABLE_NAME,columnas, CN_ID_ESTADO + " = ? OR "+CN_ID_SUBESTADO+" = ?",
                new String[] { String.valueOf(0),String.valueOf(0) }, null, null, null, null);
        try {
            if (clientes.moveToFirst()) {
                do {
                    // Column 0 of this cursor is the local id, because CN_ID comes first in
                    // columnas.
                    db.delete(TABLE_NAME, CN_ID + "= ?", new String[]{String.valueOf(clientes.getInt(0))});

                    // A fresh contacts manager is built for each matching row, using the context
                    // stored by the constructor.
                    DbManagerContactos dbContactos = new DbManagerContactos(contexto);
                    dbContactos.Eliminar(clientes.getInt(0));
                } while (clientes.moveToNext());
            }
        }finally {
            if (clientes != null) {
                clientes.close();
            }
        }
    }

    /**
     * Returns every customer when busqueda is "", otherwise those whose name contains it anywhere;
     * for example, "ana" matches "Mariana". Busqueda must not be null, because equals is called on
     * it. A % or _ typed by the user is passed straight into the LIKE pattern and acts as a
     * wildcard.
     */
    public List<cCliente> Listar(String busqueda) {
        List<cCliente> listadoClientes = new ArrayList<>();
        String[] columnas = {CN_ID, CN_NOMBRE, CN_DIRECCION, CN_TELEFONO, CN_MAIL, CN_LATITUD, CN_LONGITUD, CN_CIF, CN_ID_ESTADO, CN_ID_SUBESTADO, CN_ENVIADO, CN_ID_SERVIDOR};

        Cursor clientes;
        if(busqueda.equals("")){
            clientes = db.query(TABLE_NAME, columnas, null, null, null, null, null);
        }else{
            clientes = db.query(TABLE_NAME, columnas, CN_NOMBRE+" LIKE ? ", new String[]{"%"+busqueda+"%" }, null, null, null);
        }

        try{
            if (clientes.moveToFirst()) {
                do {
                    cCliente cliente =new  cCliente();
                    cliente.setId(clientes.getInt(0));
                    cliente.setNombre(clientes.getString(1));
                    cliente.setDireccion(clientes.getString(2));
                    cliente.setTelefono(clientes.getString(3));
                    cliente.setMail(clientes.getString(4));
                    // Both coordinates must be stored as numeric text. A null or non-numeric value
                    // makes parseDouble throw, and the whole listing fails with it.
                    cliente.setLatitud(Double.parseDouble(clientes.getString(5)));
                    cliente.setLongitud(Double.parseDouble(clientes.getString(6)));
                    cliente.setCif(clientes.getString(7));
                    cliente.setEstado(clientes.getString(8));
                    cliente.setSubestado(clientes.getString(9));
                    cliente.setEnviado(clientes.getString(10));
                    cliente.setId_servidor(clientes.getInt(11));

                    List<cContacto> listadoContactos = new ArrayList<>();
                    DbManagerContactos dbContactos = new DbManagerContactos(contexto);
                    // Contacts are fetched by the local id, but visits by the server id. A
                    // customer whose id_servidor is 0 is therefore looked up in the visits table
                    // with 0.
                    listadoContactos = dbContactos.ListarDes(cliente.getId());
                    cliente.setContactos(listadoContactos);

                    List<cVisita> visitas = new ArrayList<>();
                    DbManagerVisitas dbVisitas = new DbManagerVisitas(contexto);
                    visitas = dbVisitas.ListarVisitasClienteDes(cliente.getId_servidor());
                    cliente.setVisitas(visitas);

                    listadoClientes.add(cliente);
                } while (clientes.moveToNext());
            }
        }finally {
            if (clientes != null) {
                clientes.close();
            }
        }
        return listadoClientes;
    }

    /**
     * Works like Listar, but limite "1" overrides the search entirely: it returns the first 20
     * rows in ascending local-id order and ignores busqueda. Any other limite value falls through
     * to the search branches, and both arguments must be non-null.
     */
    public List<cCliente> ListarDes(String busqueda, String limite) {
        List<cCliente> listadoClientes = new ArrayList<>();
        String[] columnas = {CN_ID, CN_NOMBRE, CN_DIRECCION, CN_TELEFONO, CN_MAIL, CN_LATITUD, CN_LONGITUD, CN_CIF, CN_ID_ESTADO, CN_ID_SUBESTADO, CN_ENVIADO, CN_ID_SERVIDOR};

        Cursor clientes;
        if(limite.equals("1")){
            // The LIMIT is appended to the orderBy argument, so the query reads ORDER BY id ASC
            // LIMIT 20.
            clientes = db.query(TABLE_NAME, columnas, null, null, null, null, CN_ID+" ASC LIMIT 20");
        }else{
            if(busqueda.equals("")){
                clientes = db.query(TABLE_NAME, columnas, null, null, null, null, null);
            }else{
                clientes = db.query(TABLE_NAME, columnas, CN_NOMBRE+" LIKE ? ", new String[]{"%"+busqueda+"%" }, null, null, null);
            }
        }

        try{
            if (clientes.moveToFirst()) {
                do {
                    cCliente cliente =new  cCliente();
                    cliente.setId(clientes.getInt(0));
                    cliente.setNombre(clientes.getString(1));
                    cliente.setDireccion(clientes.getString(2));
                    cliente.setTelefono(clientes.getString(3));
                    cliente.setMail(clientes.getString(4));
                    cliente.setLatitud(Double.parseDouble(clientes.getString(5)));
                    cliente.setLongitud(Double.parseDouble(clientes.getString(6)));
                    cliente.setCif(clientes.getString(7));
                    cliente.setEstado(clientes.getString(8));
                    cliente.setSubestado(clientes.getString(9));
                    cliente.setEnviado(clientes.getString(10));
                    cliente.setId_servidor(clientes.getInt(11));

                    List<cContacto> listadoContactos = new ArrayList<>();
                    DbManagerContactos dbContactos = new DbManagerContactos(contexto);
                    listadoContactos = dbContactos.ListarDes(cliente.getId());
                    cliente.setContactos(listadoContactos);

                    List<cVisita> visitas = new ArrayList<>();
                    DbManagerVisitas dbVisitas = new DbManagerVisitas(contexto);
                    visitas = dbVisitas.ListarVisitasClienteDes(cliente.getId_servidor());
                    cliente.setVisitas(visitas);

                    listadoClientes.add(cliente);
                } while (clientes.moveToNext());
            }
        }finally {
            if (clientes != null) {
                clientes.close();
            }
        }
        return listadoClientes;
    }

    /**
     * Search listing that loads contacts but no visits. Filtering and null rules match Listar.
     */
    public List<cCliente> ListarBuscador(String busqueda) {
        List<cCliente> listadoClientes = new ArrayList<>();
        String[] columnas = {CN_ID, CN_NOMBRE, CN_DIRECCION, CN_TELEFONO, CN_MAIL, CN_LATITUD, CN_LONGITUD, CN_CIF, CN_ID_ESTADO, CN_ID_SUBESTADO, CN_ENVIADO, CN_ID_SERVIDOR};

        Cursor clientes;
        if(busqueda.equals("")){
            clientes = db.query(TABLE_NAME, columnas, null, null, null, null, null);
        }else{
            clientes = db.query(TABLE_NAME, columnas, CN_NOMBRE+" LIKE ? ", new String[]{"%"+busqueda+"%" }, null, null, null);
        }

        try{
            if (clientes.moveToFirst()) {
                do {
                    cCliente cliente =new  cCliente();

                    cliente.setId(clientes.getInt(0));
                    cliente.setNombre(clientes.getString(1));
                    cliente.setDireccion(clientes.getString(2));
                    cliente.setTelefono(clientes.getString(3));
                    cliente.setMail(clientes.getString(4));
                    cliente.setLatitud(Double.parseDouble(clientes.getString(5)));
                    cliente.setLongitud(Double.parseDouble(clientes.getString(6)));
                    cliente.setCif(clientes.getString(7));
                    cliente.setEstado(clientes.getString(8));
                    cliente.setSubestado(clientes.getString(9));
                    cliente.setEnviado(clientes.getString(10));
                    cliente.setId_servidor(clientes.getInt(11));

                    List<cContacto> listadoContactos = new ArrayList<>();
                    DbManagerContactos dbContactos = new DbManagerContactos(contexto);


                    // A customer without a server number gets its contacts by local id with the
                    // flag true. Otherwise they are fetched by server id with the flag false.
                    if(cliente.getId_servidor()==0)
                    {
                        listadoContactos = dbContactos.Listar(cliente.getId(), true);
                    }
                    else
                    {
                        listadoContactos = dbContactos.Listar(cliente.getId_servidor(), false);
                    }

                    cliente.setContactos(listadoContactos);

                    listadoClientes.add(cliente);
                } while (clientes.moveToNext());
            }
        }finally {
            if (clientes != null) {
                clientes.close();
            }
        }
        return listadoClientes;
    }

    /**
     * Loads a reduced customer (id, name, states, server id) with its visits. With idSubestado 0
     * it selects estado 2, 5 or 6 and excludes subestado 15 and 44. With any other value it
     * selects estado 2 or 5 and that exact subestado; for example, idSubestado 7 gives estado
     * IN('2','5') AND subestado = '7'.
     */
    public List<cCliente> ListarVolver(int idSubestado) {
        List<cCliente> listadoClientes = new ArrayList<>();
        String[] columnas = {CN_ID, CN_NOMBRE, CN_ID_ESTADO, CN_ID_SUBESTADO, CN_ID_SERVIDOR};

        Cursor clientes;

        if(idSubestado==0){
            clientes = db.query(TABLE_NAME, columnas, CN_ID_ESTADO + " IN(?,?,?) AND "+CN_ID_SUBESTADO+"<> ? AND "+CN_ID_SUBESTADO+"<> ?", new String[]{String.valueOf(baseActivity.EST_VOLVER),String.valueOf(baseActivity.EST_RECIBE_VOLVER),String.valueOf(baseActivity.EST_RECIBE_PENDIENTE),String.valueOf(baseActivity.EST_VENDIDO),String.valueOf(baseActivity.EST_FIDELIZACION) }, null, null, null);
        }else{
            clientes = db.query(TABLE_NAME, columnas, CN_ID_ESTADO + " IN(?,?) AND "+CN_ID_SUBESTADO+" = ?", new String[]{String.valueOf(baseActivity.EST_VOLVER),String.valueOf(baseActivity.EST_RECIBE_VOLVER),String.valueOf(idSubestado) }, null, null, null);
        }

        try{
            if (clientes.moveToFirst()) {
                do {
                    // Rows without a server id are skipped before any visit lookup, because visits
                    // are fetched by id_servidor.
                    if(clientes.getInt(4)!=0){
                        cCliente cliente =new  cCliente();

                        cliente.setId(clientes.getInt(0));
                        cliente.setNombre(clientes.getString(1));
                        cliente.setEstado(clientes.getString(2));
                        cliente.setSubestado(clientes.getString(3));
                        cliente.setId_servidor(clientes.getInt(4));


                        List<cVisita> visitas = new ArrayList<>();
                        DbManagerVisitas dbVisitas = new DbManagerVisitas(contexto);
                        visitas = dbVisitas.ListarVisitasCliente(cliente.getId_servidor());
                        cliente.setVisitas(visitas);

                        // A customer enters the result only when ListarVisitasCliente returns at
                        // least one visit for it. Customers with no visits are dropped even if
                        // their states match.
                        if(visitas.size()>0){
                            listadoClientes.add(cliente);
                        }
                    }
                } while (clientes.moveToNext());
            }
        }finally {
            if (clientes != null) {
                clientes.close();
            }
        }
        return listadoClientes;
    }

    /**
     * IdServidor only chooses the column: when it is 0, idCliente is matched against the local id,
     * and otherwise idCliente is matched against id_servidor. The method returns "" when nothing
     * matches, and the name of the last matching row when several do.
     */
    public String ObtenerNombre(int idCliente, int idServidor){
        String nombre = "";
        String[] columnas = {CN_ID, CN_ID_SERVIDOR, CN_NOMBRE};
        Cursor clientes;

        if(idServidor == 0)
        {
            clientes = db.query(TABLE_NAME, columnas, CN_ID + " = ?", new String[] { String.valueOf(idCliente) }, null, null, null);
        }
        else{
            clientes = db.query(TABLE_NAME, columnas, CN_ID_SERVIDOR + " = ?", new String[] { String.valueOf(idCliente) }, null, null, null);
        }


        if (clientes.moveToFirst()) {
            do {
                nombre = clientes.getString(2);
            } while (clientes.moveToNext());
        }
        clientes.close();

        return nombre;
    }

    /**
     * Loads one customer with category fields and contacts. With nuevoCliente true, or when the
     * static baseActivity.clienteNoSincronizado flag is set, idCliente is a local id; otherwise it
     * is a server id. That flag is shared state, so it must already hold the right value for this
     * customer before the call.
     */
    public cCliente ObtenerClienteCompleto(Context context, int idCliente, boolean nuevoCliente){
        cCliente cliente =new cCliente();
        String[] columnas = {CN_ID, CN_NOMBRE, CN_DIRECCION, CN_TELEFONO, CN_MAIL, CN_LATITUD, CN_LONGITUD, CN_CIF, CN_ID_ESTADO, CN_ID_SUBESTADO, CN_ENVIADO, CN_ID_SERVIDOR, CN_ID_CATEGORIA, CN_ID_SUBCATEGORIA};
        Cursor clientes;
        if(nuevoCliente == true){
            clientes = db.query(TABLE_NAME, columnas, CN_ID + " = ?", new String[] { String.valueOf(idCliente) }, null, null, null);
        }else{
            if(baseActivity.clienteNoSincronizado){
                clientes = db.query(TABLE_NAME, columnas, CN_ID + " = ?", new String[] { String.valueOf(idCliente) }, null, null, null);
            }else{
                clientes = db.query(TABLE_NAME, columnas, CN_ID_SERVIDOR + " = ?", new String[] { String.valueOf(idCliente) }, null, null, null);
            }
        }

        // When no row matches, the freshly constructed cCliente is returned rather than null, so
        // callers get an object with default field values. If several rows match, the last one
        // read wins.
        try {
            if (clientes.moveToFirst()) {
                do {
                    cliente.setId(clientes.getInt(0));
                    cliente.setNombre(clientes.getString(1));
                    cliente.setDireccion(clientes.getString(2));
                    cliente.setTelefono(clientes.getString(3));
                    cliente.setMail(clientes.getString(4));
                    cliente.setLatitud(Double.parseDouble(clientes.getString(5)));
                    cliente.setLongitud(Double.parseDouble(clientes.getString(6)));
                    cliente.setCif(clientes.getString(7));
                    cliente.setEstado(clientes.getString(8));
                    cliente.setSubestado(clientes.getString(9));
                    cliente.setEnviado(clientes.getString(10));
                    cliente.setId_servidor(clientes.getInt(11));
                    cliente.setId_categoria(clientes.getInt(12));
                    cliente.setId_subcategoria(clientes.getInt(13));

                    List<cContacto> listadoContactos = new ArrayList<>();
                    DbManagerContactos dbContactos = new DbManagerContactos(context);
                    // Contacts are stored under the client's local id. In the last branch
                    // idCliente is a server id, so the local id of the row just read is used.
                    if(nuevoCliente==true){//nuevo cliente
                        listadoContactos = dbContactos.Listar(idCliente, nuevoCliente);
                    }else{
                        if(baseActivity.clienteNoSincronizado){
                            listadoContactos = dbContactos.Listar(idCliente, nuevoCliente);
                        }else{
                            listadoContactos = dbContactos.Listar(cliente.getId(), nuevoCliente);
                        }
                    }
                    cliente.setContactos(listadoContactos);
                } while (clientes.moveToNext());
            }
        }
        finally {
            if (clientes != null) {
                clientes.close();
            }
        }
        return cliente;
    }

    /**
     * Loads one customer strictly by local id, with contacts from DbManagerContactos.ListarDes. It
     * returns an empty cCliente when no row has that id.
     */
    public cCliente ObtenerClienteCompletoDes(Context context, int idCliente){
        cCliente cliente =new cCliente();
        String[] columnas = {CN_ID, CN_NOMBRE, CN_DIRECCION, CN_TELEFONO, CN_MAIL, CN_LATITUD, CN_LONGITUD, CN_CIF, CN_ID_ESTADO, CN_ID_SUBESTADO, CN_ENVIADO, CN_ID_SERVIDOR, CN_ID_CATEGORIA, CN_ID_SUBCATEGORIA};
        Cursor clientes = db.query(TABLE_NAME, columnas, CN_ID + " = ?", new String[] { String.valueOf(idCliente) }, null, null, null);
        try{
            if (clientes.moveToFirst()) {
                do {
                    cliente.setId(clientes.getInt(0));
                    cliente.setNombre(clientes.getString(1));
                    cliente.setDireccion(clientes.getString(2));
                    cliente.setTelefono(clientes.getString(3));
                    cliente.setMail(clientes.getString(4));
                    cliente.setLatitud(Double.parseDouble(clientes.getString(5)));
                    cliente.setLongitud(Double.parseDouble(clientes.getString(6)));
                    cliente.setCif(clientes.getString(7));
                    cliente.setEstado(clientes.getString(8));
                    cliente.setSubestado(clientes.getString(9));
                    cliente.setEnviado(clientes.getString(10));
                    cliente.setId_servidor(clientes.getInt(11));
                    cliente.setId_categoria(clientes.getInt(12));
                    cliente.setId_subcategoria(clientes.getInt(13));

                    List<cContacto> listadoContactos = new ArrayList<>();
                    DbManagerContactos dbContactos = new DbManagerContactos(context);
                    listadoContactos = dbContactos.ListarDes(idCliente);
                    cliente.setContactos(listadoContactos);
                } while (clientes.moveToNext());
            }
        }finally {
            if (clientes != null) {
                clientes.close();
            }
        }
        return cliente;
    }

    /**
     * Collects customers still to be sent (enviado "0") with their pending contacts and visits.
     * Rows whose estado or subestado is 0 are left out, and those are the same rows
     * EliminarCorruptos removes.
     */
    public List<cCliente> ListarPendientesEnvio(Context context){
        List<cCliente> listadoClientes = new ArrayList<>();
        String[] columnas = {CN_ID, CN_NOMBRE, CN_DIRECCION, CN_TELEFONO, CN_MAIL, CN_LATITUD, CN_LONGITUD, CN_CIF, CN_ID_ESTADO, CN_ID_SUBESTADO, CN_ENVIADO, CN_ID_SERVIDOR, CN_ID_CATEGORIA, CN_ID_SUBCATEGORIA};
        // The estado and subestado comparisons are written inline against 0, and only the enviado
        // value is bound as a parameter.
        Cursor clientes = db.query(TABLE_NAME, columnas, CN_ENVIADO + " = ? AND "+CN_ID_ESTADO+" <> 0 AND "+CN_ID_SUBESTADO+" <> 0", new String[] { String.valueOf(0) }, null, null, null);
        try{
            if (clientes.moveToFirst()) {
                do {
                    cCliente cliente =new cCliente();
                    cliente.setId(clientes.getInt(0));
                    cliente.setNombre(clientes.getString(1));
                    cliente.setDireccion(clientes.getString(2));
                    cliente.setTelefono(clientes.getString(3));
                    cliente.setMail(clientes.getString(4));
                    cliente.setLatitud(Double.parseDouble(clientes.getString(5)));
                    cliente.setLongitud(Double.parseDouble(clientes.getString(6)));
                    cliente.setCif(clientes.getString(7));
                    cliente.setEstado(clientes.getString(8));
                    cliente.setSubestado(clientes.getString(9));
                    cliente.setEnviado(clientes.getString(10));
                    cliente.setId_servidor(clientes.getInt(11));
                    cliente.setId_categoria(clientes.getInt(12));
                    cliente.setId_subcategoria(clientes.getInt(13));

                    List<cContacto> listadoContactos = new ArrayList<>();
                    DbManagerContactos dbContactos = new DbManagerContactos(context);
                    // Pending contacts and visits are both keyed by the local id from column 0,
                    // not by the server id.
                    listadoContactos = dbContactos.ListarPendientesEnvio(clientes.getInt(0));
                    cliente.setContactos(listadoContactos);

                    List<cVisita> listadoVisitas = new ArrayList<>();
                    DbManagerVisitas dbVisitas = new DbManagerVisitas(context);
                    listadoVisitas = dbVisitas.ListarPendientesEnvioCliente(clientes.getInt(0));
                    cliente.setVisitas(listadoVisitas);

                    listadoClientes.add(cliente);
                } while (clientes.moveToNext());
            }
        }finally {
            if (clientes != null) {
                clientes.close();
            }
        }

        return  listadoClientes;
    }

    /**
     * Same as ListarPendientesEnvio, but every row with enviado "0" is returned regardless of
     * estado and subestado, including rows that still hold 0 there.
     */
    public List<cCliente> ListarPendientesEnvioDes(Context context){
        List<cCliente> listadoClientes = new ArrayList<>();
        String[] columnas = {CN_ID, CN_NOMBRE, CN_DIRECCION, CN_TELEFONO, CN_MAIL, CN_LATITUD, CN_LONGITUD, CN_CIF, CN_ID_ESTADO, CN_ID_SUBESTADO, CN_ENVIADO, CN_ID_SERVIDOR, CN_ID_CATEGORIA, CN_ID_SUBCATEGORIA};
        Cursor clientes = db.query(TABLE_NAME, columnas, CN_ENVIADO + " = ? ", new String[] { String.valueOf(0) }, null, null, null);
        try{
            if (clientes.moveToFirst()) {
                do {
                    cCliente cliente =new cCliente();
                    cliente.setId(clientes.getInt(0));
                    cliente.setNombre(clientes.getString(1));
                    cliente.setDireccion(clientes.getString(2));
                    cliente.setTelefono(clientes.getString(3));
                    cliente.setMail(clientes.getString(4));
                    cliente.setLatitud(Double.parseDouble(clientes.getString(5)));
                    cliente.setLongitud(Double.parseDouble(clientes.getString(6)));
                    cliente.setCif(clientes.getString(7));
                    cliente.setEstado(clientes.getString(8));
                    cliente.setSubestado(clientes.getString(9));
                    cliente.setEnviado(clientes.getString(10));
                    cliente.setId_servidor(clientes.getInt(11));
                    cliente.setId_categoria(clientes.getInt(12));
                    cliente.setId_subcategoria(clientes.getInt(13));

                    List<cContacto> listadoContactos = new ArrayList<>();
                    DbManagerContactos dbContactos = new DbManagerContactos(context);
                    listadoContactos = dbContactos.ListarPendientesEnvio(clientes.getInt(0));
                    cliente.setContactos(listadoContactos);

                    List<cVisita> listadoVisitas = new ArrayList<>();
                    DbManagerVisitas dbVisitas = new DbManagerVisitas(context);
                    listadoVisitas = dbVisitas.ListarPendientesEnvioCliente(clientes.getInt(0));
                    cliente.setVisitas(listadoVisitas);

                    listadoClientes.add(cliente);
                } while (clientes.moveToNext());
            }
        }finally {
            if (clientes != null) {
                clientes.close();
            }
        }

        return  listadoClientes;
    }

    //endregion

    //region ACTUALIZACION
    public void ActualizarEstados(int idCliente, int idEstado, int idSubEstado) {
        // Matches by local id. Along with the two states, it sets enviado back to "0", so every
        // state change puts the customer back into the pending-send lists.
        Log.w("Info", "Cliente: "+idCliente+" - "+idEstado+" - "+idSubEstado);
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_ESTADO,idEstado);
        valores.put(CN_ID_SUBESTADO, idSubEstado);
        valores.put(CN_ENVIADO, "0");

        db.update(TABLE_NAME, valores, CN_ID+"=?", new String[]{String.valueOf(idCliente)});
    }

    /**
     * Stores any string as the send state. Only the exact value "0" is picked up by the
     * pending-send queries, so any other value takes the customer out of them.
     */
    public void ActualizarEstadoEnvio(int idCliente, String estadoEnvio){
        ContentValues valores = new ContentValues();
        valores.put(CN_ENVIADO, estadoEnvio);

        db.update(TABLE_NAME, valores, CN_ID+"=?", new String[]{String.valueOf(idCliente)});
    }

    /**
     * Records the server number for a row found by local id. From then on, lookups by id_servidor
     * such as ExisteRegistro, ObtenerIdLocal and ListarVolver can reach this row.
     */
    public void ActualizarIdServidor(int idCliente, int idServidor){
        ContentValues valores = new ContentValues();
        valores.put(CN_ID_SERVIDOR, idServidor);

        db.update(TABLE_NAME, valores, CN_ID+"=?", new String[]{String.valueOf(idCliente)});
    }

    /**
     * Updates only address, phone, mail and CIF, matched by local id. Enviado is not touched, so
     * this call alone does not queue the change for sending.
     */
    public void ActualizarDatos(cCliente cliente){
        ContentValues valores = new ContentValues();
        valores.put(CN_DIRECCION, cliente.getDireccion());
        valores.put(CN_TELEFONO, cliente.getTelefono());
        valores.put(CN_MAIL, cliente.getMail());
        valores.put(CN_CIF, cliente.getCif());

        db.update(TABLE_NAME, valores, CN_ID+"=?", new String[]{String.valueOf(cliente.getId())});
    }
    //endregion
}
