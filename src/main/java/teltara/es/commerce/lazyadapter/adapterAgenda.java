/*
 * Renders agenda rows for an array of clients, showing the name, the description of the substatus,
 * the date and comment of the first visit, and a status icon. Tapping the row panel opens the
 * decision screen for that client. Unlike the client list adapter it recycles convertView. Estado
 * and subestado are parsed without empty checks, so every client here needs both as numeric text.
 */
package teltara.es.commerce.lazyadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import teltara.es.commerce.R;
import teltara.es.commerce.bbdd.DbManagerVisitasSubestados;
import teltara.es.commerce.baseActivity;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cSubestado;
import teltara.es.commerce.reporteStep2DesActivity;

public class adapterAgenda extends BaseAdapter {
	
    private Activity activity;
    private cCliente[] data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    
    
    /**
     * Constructor
     */
    public adapterAgenda(Activity a, cCliente[] d) {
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
       
    	View vi=convertView;
        // Reuses the recycled row when the list offers one and inflates only when none is given.
        if(convertView==null)
            vi = inflater.inflate(R.layout.estructura_agenda, null);

        TextView txtNombreCliente = (TextView) vi.findViewById(R.id.txtNombreCliente);
        TextView txtMotivoVolver = (TextView) vi.findViewById(R.id.txtMotivoVolver);
        TextView txtComentario = (TextView) vi.findViewById(R.id.txtComentario);
    	ImageView imgEstado = (ImageView) vi.findViewById(R.id.imgEstado);
    
        
        txtNombreCliente.setText(data[position].getNombre());
        // The substatus text goes through a database lookup on every bind; an empty or non-numeric
        // subestado makes Integer.valueOf throw NumberFormatException.
        txtMotivoVolver.setText(obtenerDscSubestado(Integer.valueOf(data[position].getSubestado())));
       
        //Obtenemos el comentario de la primera visita de la lista.
        if (data[position].getVisitas().size() > 0)
        {
        	// Only visit 0 is used: with a comment the text is the date, a blank line, then the
        	// comment, and otherwise just the date. With no visits this field is not set here.
        	if (!data[position].getVisitas().get(0).getComentarios().equals(""))
        		txtComentario.setText(data[position].getVisitas().get(0).getFecha() + "\n\n" + data[position].getVisitas().get(0).getComentarios());
        	else
        		txtComentario.setText(data[position].getVisitas().get(0).getFecha());
        }
        
        //Obtenemos el estado del cliente
        imgEstado.setBackgroundDrawable(obtenerImagenEstado(Integer.valueOf(data[position].getEstado())));
        
        RelativeLayout btnPanel = (RelativeLayout)vi.findViewById(R.id.panelCliente);
        // The listener is set again on every bind and replaces the one from the row's previous
        // position, so a recycled row opens the client now shown.
        btnPanel.setOnClickListener( new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Mostramos step de desiciones ante un cliente.
				Intent intent = new Intent(activity, reporteStep2DesActivity.class);
    			Bundle parametros = new Bundle();
    			parametros.putInt("idCliente", data[position].getId());
    			intent.putExtras(parametros);
    			activity.startActivity(intent);
    			// Finishing this activity takes the agenda off the back stack once the decision
    			// screen opens.
    			activity.finish();
				
			}
		});
        return vi;
    }
    
    /**
     * Funcion para obtener la descripcion de un subestado
     */
    public String obtenerDscSubestado(int _idSubestado){
    	DbManagerVisitasSubestados dbSubestados = new DbManagerVisitasSubestados(activity);
    	// getNombre is called on the result directly, so Obtener must return a substatus for every
    	// id shown in the agenda.
    	cSubestado subestado = dbSubestados.Obtener(_idSubestado);
    	
    	return subestado.getNombre();
    }
    
    
    /**
     * Funcion para obtener el estado correspondiente
     */
    public Drawable obtenerImagenEstado(int _idEstado){
    	
    	Drawable retorno = null;
    	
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
