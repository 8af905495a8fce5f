/*
 * Shows the signed-in sales rep's visit history as a list, with the rep's name and the company
 * logo in the footer. onCreate sets up the header, a modal progress dialog and a close button,
 * then starts XmlDownloaderTaskVisitas. That task reads every visit from DbManagerVisitas on a
 * background thread and hands control back to the UI thread through publishProgress.
 * onProgressUpdate then either fills the ListView through adapterHistorico or shows an error
 * toast.
 */
package teltara.es.commerce;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import teltara.es.commerce.bbdd.DbManagerComercial;
import teltara.es.commerce.bbdd.DbManagerVisitas;
import teltara.es.commerce.clases.cComercial;
import teltara.es.commerce.clases.cVisita;
import teltara.es.commerce.lazyadapter.adapterHistorico;

public class listadoHistoricoActivity extends baseActivity {

    XmlDownloaderTaskVisitas visitasDownloader;
    List<cVisita> listadoVisitas;
    /**
     * Array snapshot of listadoVisitas, built on the UI thread because adapterHistorico takes an
     * array rather than a List.
     */
    cVisita[] datosFichasMostrar = null;
    ProgressDialog dialog = null;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.listado_historico);

        DbManagerComercial dbComercial = new DbManagerComercial(this);
        // ID_COMERCIAL is inherited and parsed here, so a value that is not numeric makes
        // Integer.valueOf throw a NumberFormatException before the screen is built.
        cComercial comercial = dbComercial.Obtener(Integer.valueOf(ID_COMERCIAL));

        TextView txtPieEmpresa = (TextView)findViewById(R.id.txtPieEmpresa);
        txtPieEmpresa.setText(comercial.getNombre());

        ImageView imgLogoEmpresa = (ImageView)findViewById(R.id.imgLogoEmpresa);
        File imgFile = new  File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
        // decodeFile returns null when the logo file is missing or can't be decoded, and
        // setImageBitmap(null) then leaves the view empty.
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        imgLogoEmpresa.setImageBitmap(bitmap);

        dialog = new ProgressDialog(this);
        dialog.setMessage("Cargando datos Visitas");
        dialog.setTitle("Cargando...");
        dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        // The user can't dismiss the dialog; only onPostExecute closes it, once the task ends.
        dialog.setCancelable(false);

        visitasDownloader = new XmlDownloaderTaskVisitas();
        visitasDownloader.execute();

        ImageView btnCerrar = (ImageView) findViewById(R.id.imgCabecera);
        btnCerrar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                finish();
            }
        });

    }

    private class XmlDownloaderTaskVisitas extends AsyncTask<Object, Boolean, Boolean> {

        @Override
        protected void onProgressUpdate(Boolean... progreso)
        {
            // true means the database read succeeded and listadoVisitas is ready; false comes from
            // the catch block in doInBackground.
            if (progreso[0])
            {
                datosFichasMostrar = listadoVisitas.toArray(new cVisita[0]);

                ListView listadoHistorico = (ListView) findViewById(R.id.listadoHistorico);

                adapterHistorico adapter = new adapterHistorico(listadoHistoricoActivity.this, datosFichasMostrar);

                listadoHistorico.setAdapter(adapter);
            }
            else
            {
                Toast.makeText(listadoHistoricoActivity.this, "ERROR: No se ha podido cargar las visitas del Comercial", Toast.LENGTH_LONG).show();
            }
        }

        @Override
        protected Boolean doInBackground(Object... parametros)
        {
            try
            {
                // Listar's result replaces this empty list on the next line, so the empty list is
                // kept only if Listar throws.
                listadoVisitas = new ArrayList<cVisita>();

                DbManagerVisitas dbVisitas = new DbManagerVisitas(listadoHistoricoActivity.this);

                listadoVisitas = dbVisitas.Listar();

                // Views may only be touched on the UI thread, so the result is sent through
                // publishProgress to be rendered in onProgressUpdate.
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


        protected void onPostExecute(Boolean result)
        {
            // Runs on both success and failure, so the spinner never outlives the task.
            dialog.dismiss();
        }

        protected void onPreExecute()
        {
            dialog.show();
        }
    }
}
