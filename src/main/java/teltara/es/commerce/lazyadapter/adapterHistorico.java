/*
 * Renders one history row per visit, showing the client name looked up in the clients table, the
 * visit date and time, a status icon, a not-synced marker and a phone marker. Whether the visit
 * has a server id, meaning id_servidor is not zero, decides which client id is used for the name
 * lookup and whether the not-synced icon appears. Each row is inflated fresh, and each call opens
 * its own DbManagerClientes.
 */
package teltara.es.commerce.lazyadapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import teltara.es.commerce.R;
import teltara.es.commerce.baseActivity;
import teltara.es.commerce.bbdd.DbManagerClientes;
import teltara.es.commerce.clases.cVisita;

public class adapterHistorico extends BaseAdapter {
	
    private Activity activity;
    private cVisita[] data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    
    
    /**
     * Constructor
     */
    public adapterHistorico(Activity a, cVisita[] d) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
    }

    public int getCount() {
        return data.length;
    }

    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

   
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
        // A new row is inflated on every call, so the sync and phone icons start from the layout
        // defaults and are set only when they apply.
        final View vi=inflater.inflate(R.layout.estructura_historico, null);

        TextView txtNombreCliente = (TextView) vi.findViewById(R.id.txtNombreCliente);
        TextView txtUltimaVisita = (TextView) vi.findViewById(R.id.txtUltimaVisita);
        ImageView imgEstado = (ImageView) vi.findViewById(R.id.imgEstado);
        ImageView imgSincronizado = (ImageView) vi.findViewById(R.id.imgSincronizado);
        
        DbManagerClientes dbClientes = new DbManagerClientes(this.activity);
        String nombreCliente = "";
        
        //Si no se ha mandado la visita, cargamos el propio id
        if (data[position].getId_servidor() == 0)
        {
        	nombreCliente = dbClientes.ObtenerNombre(data[position].getId_cliente(), data[position].getId_servidor());
        }
        else
        {
        	// Once the visit has a server id, the getCliente value is used instead, and
        	// id_servidor is still passed through to ObtenerNombre.
        	nombreCliente = dbClientes.ObtenerNombre(data[position].getCliente(), data[position].getId_servidor());
        }
        
        
        txtNombreCliente.setText(nombreCliente);
        
        if (data[position].getId_servidor() == 0){
        	// Only visits without a server id get the no_sincro image; the others keep the layout
        	// default.
        	imgSincronizado.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.no_sincro));
        }
        
        txtUltimaVisita.setText(data[position].getFecha() + " --- " + data[position].getHora());      
        
        // Subestado must be numeric text. Code 44 takes priority over estado and shows
        // icono_fideliza, and otherwise the estado code picks the icon through the switch below.
        if (Integer.valueOf(data[position].getSubestado()) == baseActivity.EST_FIDELIZACION){
        	imgEstado.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.icono_fideliza));
        }
        else{
        	imgEstado.setBackgroundDrawable(obtenerImagenEstado(Integer.valueOf(data[position].getEstado())));
        }
        
        ImageView imgTelefono = (ImageView) vi.findViewById(R.id.imgTelefono);
        //Si la visita esta marcada con telefono, mostramos el icono de telefono.
        if (data[position].getTelefono() == 1){
        	// Only a value of exactly 1 shows the icon; any other value leaves the layout's
        	// default visibility.
        	imgTelefono.setVisibility(View.VISIBLE);
        }
        
        
        return vi;
    }
    
    /**
     * Funcion para obtener el estado correspondiente
     */
    public Drawable obtenerImagenEstado(int _idEstado){
    	
    	Drawable retorno = null;
    	
    	// Codes 1 to 6 select a fixed icon; anything else returns null, which clears the
    	// background.
    	switch (_idEstado) {
		case baseActivity.EST_NO_RECIBE:
			retorno = activity.getResources().getDrawable(R.drawable.icono_no_on);
			break;
			
		case baseActivity.EST_VOLVER:
			retorno = activity.getResources().getDrawable(R.drawable.icono_volver_on);
			break;
			
		case baseActivity.EST_RECIBE:
			retorno = activity.getResources().getDrawable(R.drawable.icono_recibe_on);
			break;
		
		case baseActivity.EST_RECIBE_NO_INTERESA:
			retorno = activity.getResources().getDrawable(R.drawable.icono_noint_on);
			break;
			
		case baseActivity.EST_RECIBE_VOLVER:
			retorno = activity.getResources().getDrawable(R.drawable.icono_volverint_on);
			break;
			
		case baseActivity.EST_RECIBE_PENDIENTE:
			retorno = activity.getResources().getDrawable(R.drawable.icono_ok_on);
			break;

		default:
			break;
		}
    	
    	
    	return retorno;
    }
}
