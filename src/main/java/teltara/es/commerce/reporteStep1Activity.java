/*
 * Runs the first step of a new report: the rep either picks an existing client from an
 * autocomplete search or types a new business's details with a category and subcategory, and after
 * confirmation the choice goes to reporteStep2Activity in a Bundle. Data loads in two chained
 * background tasks. The client task fills the autocomplete and, only when it succeeds, starts the
 * category task, which fills both spinners and closes the shared progress dialog. Choices made in
 * listeners are held in nuevoCliente, categoriaSel, subCategoriaSel and the search box tag, and
 * are read only when the confirmation dialog's positive button runs.
 */
package teltara.es.commerce;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.bbdd.DbManagerCategorias;
import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.bbdd.DbManagerComercial;
import teltara.es.commerce.clases.cCategoria;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cSubCategoria;
import teltara.es.commerce.lazyadapter.autoCompleteAdapter;

public class reporteStep1Activity extends baseActivity {

    //Variable para cargar datos en background
    XmlDownloaderTaskClientes clientesDownloader;
    /**
     * Created and started only from XmlDownloaderTaskClientes.onProgressUpdate after clients load
     * successfully.
     */
    XmlDownloaderTaskCategorias categoriasDownloader;

    /**
     * Arrays built on the UI thread from the task lists, because the adapters here take arrays.
     */
    cCliente[] datosFichasMostrar = null;
    cCategoria[] datosCategoriasMostrar = null;
    cSubCategoria[] datosSubCategoriasMostrar = null;
    ProgressDialog dialog = null;

    /**
     * Set by whichever check button was pressed last, and read by preguntarConfirmacion to choose
     * the new-client or existing-client Bundle.
     */
    boolean nuevoCliente = false;
    /**
     * Stays 0 until the category spinner reports a selection; it is sent unchanged in the
     * new-client Bundle.
     */
    int categoriaSel = 0;
    int subCategoriaSel = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.reporte_step1);

        // One dialog serves both tasks: the client task's onPreExecute shows it, its message
        // changes when categories start loading, and the category task's onPostExecute dismisses
        // it (or the client task itself, when the clients fail to load).
        dialog = new ProgressDialog(this);
        dialog.setMessage("Cargando datos Clientes");
        dialog.setTitle("Cargando...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialog.setCancelable(false);

        // The inherited flag starts false on this screen; only the autocomplete item listener sets
        // it again.
        clienteNoSincronizado = false;

        DbManagerComercial dbComercial = new DbManagerComercial(this);
        cComercial comercial = dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));

        TextView txtPieEmpresa = (TextView)findViewById(R.id.txtPieEmpresa);
        txtPieEmpresa.setText(comercial.getNombre());

        ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);
        File imgFile = new  File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        imgLogoEmpresa.setImageBitmap(bitmap);

        clientesDownloader = new XmlDownloaderTaskClientes();
        // execute returns at once, and onProgressUpdate is posted to the main thread, so it can't
        // run until onCreate has finished wiring the buttons below.
        clientesDownloader.execute();


        final Button btnMasDatos = (Button) findViewById(R.id.btnMasDatos);
        btnMasDatos.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                RelativeLayout capaMasDatos = (RelativeLayout) findViewById(R.id.capaMasDatos);

                // Toggles the optional new-client fields, and the button label follows the current
                // state.
                if (capaMasDatos.getVisibility() == View.GONE)
                {
                    capaMasDatos.setVisibility(View.VISIBLE);
                    btnMasDatos.setText("Ocultar más datos");
                }
                else
                {
                    capaMasDatos.setVisibility(View.GONE);
                    btnMasDatos.setText("Mostrar más datos");
                }
            }
        });

        Button btnCheckExiste= (Button) findViewById(R.id.btnCheckExiste);
        btnCheckExiste.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                nuevoCliente = false;

                AutoCompleteTextView txtBuscador = (AutoCompleteTextView) findViewById(R.id.txtBuscador);

                // The tag holds the chosen client's id as a String, written by the autocomplete
                // item listener; 0 means no client was picked, or the text changed since. For
                // example, a local client with id 7 stores "7" and passes.
                if (Integer.parseInt((String)txtBuscador.getTag()) != 0)
                {
                    preguntarConfirmacion();
                }
                else
                {
                    Toast.makeText(reporteStep1Activity.this, "Debe seleccionar un cliente existente", Toast.LENGTH_LONG).show();
                }
            }
        });


        Button btnCheckNuevo= (Button) findViewById(R.id.btnCheckNuevo);
        btnCheckNuevo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                nuevoCliente = true;

                final EditText txtNombreCliente = (EditText) findViewById(R.id.txtNombreCliente);
                // Only the business name is required here; the other fields may be empty and are
                // sent as empty strings.
                if (txtNombreCliente.getText().toString().trim().length() == 0)
                {
                    Toast.makeText(reporteStep1Activity.this, "Debe rellenar el Nombre del Negocio", Toast.LENGTH_LONG).show();
                }
                else
                {
                    preguntarConfirmacion();
                }

            }
        });


        ImageView btnCerrar = (ImageView) findViewById(R.id.imgCabecera);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

    }

    /**
     * Shows a modal confirmation. On Confirmar it builds the step-2 Bundle from the current field
     * values and the nuevoCliente flag, starts reporteStep2Activity and finishes this screen, so
     * Back does not return here. Cancelar only closes the dialog, and every selection stays as it
     * was.
     */
    public void preguntarConfirmacion()
    {
        AlertDialog.Builder dialogo1 = new AlertDialog.Builder(this);
        dialogo1.setTitle("Iniciar Reporte");
        dialogo1.setMessage("¿ Desea iniciar un nuevo Reporte ?");
        dialogo1.setCancelable(false);
        dialogo1.setPositiveButton("Confirmar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id)
            {
                if (nuevoCliente)
                {
                    Intent intent = new Intent(reporteStep1Activity.this, reporteStep2Activity.class);
                    Bundle parametros = new Bundle();

                    // idCliente 0 together with Nuevo true tells the next step that there is no
                    // stored client and that the typed fields describe one.
                    parametros.putInt("idCliente", 0);
                    parametros.putBoolean("Nuevo", nuevoCliente);

                    EditText txtNombreCliente = (EditText) findViewById(R.id.txtNombreCliente);
                    EditText txtCIFCliente = (EditText) findViewById(R.id.txtCIFCliente);
                    EditText txtDireccionCliente = (EditText) findViewById(R.id.txtDireccionCliente);
                    EditText txtTelefonoCliente = (EditText) findViewById(R.id.txtTelefonoCliente);
                    EditText txtMailCliente = (EditText) findViewById(R.id.txtMailCliente);


                    // Every text value is trimmed, so "  Bar Sol " is sent as "Bar Sol".
                    parametros.putString("Nombre", txtNombreCliente.getText().toString().trim());
                    // These are the ids last reported by the two spinner listeners, or 0 if none
                    // fired (for the subcategory, since the last category change).
                    parametros.putInt("Categoria", categoriaSel);
                    parametros.putInt("SubCategoria", subCategoriaSel);
                    parametros.putString("Cif", txtCIFCliente.getText().toString().trim());
                    parametros.putString("Direccion", txtDireccionCliente.getText().toString().trim());
                    parametros.putString("Telefono", txtTelefonoCliente.getText().toString().trim());
                    parametros.putString("Mail", txtMailCliente.getText().toString().trim());

                    intent.putExtras(parametros);
                    startActivity(intent);
                    finish();
                }
                else
                {
                    AutoCompleteTextView txtBuscador = (AutoCompleteTextView) findViewById(R.id.txtBuscador);

                    Intent intent = new Intent(reporteStep1Activity.this, reporteStep2Activity.class);
                    Bundle parametros = new Bundle();
                    // The tag may hold either a local id or a server id; the inherited
                    // clienteNoSincronizado flag tells them apart, not this Bundle.
                    parametros.putInt("idCliente", Integer.valueOf(txtBuscador.getTag().toString()));
                    parametros.putBoolean("Nuevo", nuevoCliente);
                    intent.putExtras(parametros);
                    startActivity(intent);
                    finish();
                }
            }
        });
        dialogo1.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialogo1, int id) {
                dialogo1.dismiss();
            }
        });
        dialogo1.show();
    }

    private class XmlDownloaderTaskCategorias extends AsyncTask<Object, Boolean, Boolean> {
        /**
         * Filled in doInBackground and read on the UI thread in onProgressUpdate after
         * publishProgress.
         */
        List<cCategoria> listadoCategorias = new ArrayList<cCategoria>();

        /**
         * Empty because the shared dialog is already showing from the client task, which starts
         * this task.
         */
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected void onProgressUpdate(Boolean... progreso)
        {
            // true means the categories were read; on false the spinners keep no adapter and
            // categoriaSel stays 0.
            if (progreso[0])
            {
                Spinner cboTipoNegocio = (Spinner)findViewById(R.id.cboTipoNegocio);
                final Spinner cboSubTipoNegocio = (Spinner)findViewById(R.id.cboSubTipoNegocio);

                datosCategoriasMostrar = listadoCategorias.toArray(new cCategoria[0]);

                spinnerAdapter spinner_adapter = new spinnerAdapter(reporteStep1Activity.this, android.R.layout.simple_spinner_item, datosCategoriasMostrar);
                spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                cboTipoNegocio.setAdapter(spinner_adapter);


                // Each category selection rebuilds the subcategory spinner from that category's
                // own list, so the subcategories offered always belong to the selected category.
                cboTipoNegocio.setOnItemSelectedListener(new Spinner.OnItemSelectedListener(){

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id)
                    {
                        // Acts only on events from the category spinner, even though the listener
                        // is registered only there.
                        if(parent.getId() == R.id.cboTipoNegocio)
                        {
                            categoriaSel = ((cCategoria)parent.getItemAtPosition(pos)).getId();

                            List<cSubCategoria> listadoSubCategoria = ((cCategoria)parent.getItemAtPosition(pos)).getSubCategorias();

                            Spinner cboSubTipoNegocio = (Spinner)findViewById(R.id.cboSubTipoNegocio);

                            // A category with no subcategories gives an empty array, so the
                            // subcategory spinner shows nothing and reports no selection, and the
                            // previous category's subcategory is dropped here.
                            subCategoriaSel = 0;
                            datosSubCategoriasMostrar = listadoSubCategoria.toArray(new cSubCategoria[0]);

                            spinnerAdapterSub spinner_adapter = new spinnerAdapterSub(reporteStep1Activity.this, android.R.layout.simple_spinner_item, datosSubCategoriasMostrar);
                            spinner_adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                            cboSubTipoNegocio.setAdapter(spinner_adapter);
                        }
                    }
                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

                // Registered once; it stays attached while the category listener swaps adapters on
                // this spinner.
                cboSubTipoNegocio.setOnItemSelectedListener(new Spinner.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {

                        if(parent.getId() == R.id.cboSubTipoNegocio)
                        {
                            subCategoriaSel = ((cSubCategoria) parent.getItemAtPosition(pos)).getId();
                        }
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
            }
            else
            {
                Toast.makeText(reporteStep1Activity.this, "ERROR: No se ha podido cargar las Categorías de la empresa", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Object... parametros)
        {
            try
            {
                listadoCategorias = new ArrayList<cCategoria>();

                DbManagerCategorias dbCategorias = new DbManagerCategorias(reporteStep1Activity.this);

                // The list from Listar replaces the empty list from the line above; any exception
                // ends in publishProgress(false).
                listadoCategorias = dbCategorias.Listar(reporteStep1Activity.this);

                publishProgress(true);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                publishProgress(false);

                return false;
            }

            return true;
        }


        /**
         * Runs after success or failure and closes the dialog opened by the client task.
         */
        protected void onPostExecute(Boolean result)
        {
            dialog.dismiss();
        }
    }

    private class XmlDownloaderTaskClientes extends AsyncTask<Object, Boolean, Boolean> {
        /**
         * Replaced in doInBackground with the result of ListarBuscador.
         */
        List<cCliente> listadoClientes = new ArrayList<cCliente>();

        /**
         * Left empty so the shared dialog stays up while the chained category task loads.
         */
        @Override
        protected void onPostExecute(Boolean result) {

        }

        @Override
        protected void onProgressUpdate(Boolean... progreso)
        {
            if (progreso[0])
            {
                datosFichasMostrar = listadoClientes.toArray(new cCliente[0]);
                final autoCompleteAdapter adapter = new autoCompleteAdapter(reporteStep1Activity.this, android.R.layout.simple_dropdown_item_1line, datosFichasMostrar);
                final AutoCompleteTextView textView = (AutoCompleteTextView) findViewById(R.id.txtBuscador);
                // A threshold of 1 shows suggestions as soon as one character is typed.
                textView.setThreshold(1);
                textView.setAdapter(adapter);
                // Any edit of the text drops the client picked before; picking a suggestion writes
                // its text first and then its tag.
                textView.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void afterTextChanged(Editable s) {
                        textView.setTag("0");
                    }
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }
                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                    }
                });
                textView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        // An id_servidor of 0 marks a client not yet synced, so its local id is
                        // stored instead and the flag is raised. For example, id_servidor 0 with
                        // id 7 gives tag "7" and the flag true, while id_servidor 42 gives tag
                        // "42" and the flag false.
                        if (adapter.getItem(position).getId_servidor() == 0)
                        {
                            clienteNoSincronizado = true;
                            textView.setTag(String.valueOf(adapter.getItem(position).getId()));
                        }
                        else
                        {
                            clienteNoSincronizado = false;
                            textView.setTag(String.valueOf(adapter.getItem(position).getId_servidor()));
                        }

                    }

                });

                // Categories load only after clients succeed, and they reuse the same dialog with
                // a new message.
                dialog.setMessage("Cargando datos Categorías");
                categoriasDownloader = new XmlDownloaderTaskCategorias();
                categoriasDownloader.execute();
            }
            else
            {
                Toast.makeText(reporteStep1Activity.this, "ERROR: No se ha podido cargar los datos de los Clientes", Toast.LENGTH_LONG).show();
                // No category task follows to close the shared dialog, so it is closed here.
                dialog.dismiss();
            }
        }

        @Override
        protected Boolean doInBackground(Object... parametros)
        {
            try
            {
                listadoClientes = new ArrayList<cCliente>();
                // The list built on the line above is replaced at once by the result of
                // ListarBuscador("").
                listadoClientes = new DbManagerClientes(reporteStep1Activity.this).ListarBuscador("");


                publishProgress(true);
            }
            catch(Exception e)
            {
                e.printStackTrace();
                publishProgress(false);

                return false;
            }

            return true;
        }

        protected void onPreExecute()
        {
            // Shows the shared dialog for the whole chained load; it is dismissed later by
            // XmlDownloaderTaskCategorias, or by onProgressUpdate when the clients fail to load.
            dialog.show();
        }
    }

    //CARGAR SPINNER CATEGORÍAS
    public class spinnerAdapter extends ArrayAdapter<cCategoria>
    {
        Context mContext;
        int layoutResourceId;
        cCategoria data[] = null;

        public spinnerAdapter(Context mContext, int layoutResourceId, cCategoria[] data)
        {
            super(mContext, layoutResourceId, data);

            this.mContext = mContext;
            this.data = data;
            this.layoutResourceId = layoutResourceId;
        }



        /**
         * super.getView inflates or recycles a row from the layout passed in (simple_spinner_item,
         * whose root is a TextView, so the cast holds). The text is then set from getNombre.
         * Dropdown rows come from the inherited getDropDownView, which this class does not
         * override.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            cCategoria categoria = getItem(position);

            tv.setText(categoria.getNombre());

            return tv;
        }
    }

    //CARGAR SPINNER SUBCATEGORÍAS
    public class spinnerAdapterSub extends ArrayAdapter<cSubCategoria>
    {
        Context mContext;
        int layoutResourceId;
        cSubCategoria data[] = null;

        public spinnerAdapterSub(Context mContext, int layoutResourceId, cSubCategoria[] data)
        {
            super(mContext, layoutResourceId, data);

            this.mContext = mContext;
            this.data = data;
            this.layoutResourceId = layoutResourceId;
        }



        /**
         * Works the same way as spinnerAdapter.getView, labelling the closed spinner with the
         * subcategory's getNombre.
         */
        public View getView(int position, View convertView, ViewGroup parent)
        {
            TextView tv = (TextView) super.getView(position, convertView, parent);
            cSubCategoria subcategoria = getItem(position);

            tv.setText(subcategoria.getNombre());

            return tv;
        }
    }
}
