/*
 * Builds one list row per client in a cCliente array, filling name, status icon, substatus text,
 * distance and first contact. It also wires buttons that open the dialer, a mail chooser, a maps
 * directions view and the decision screen. getView does all the per-position work, calling the
 * helpers to turn numeric status and substatus codes into an icon and a stored description.
 * TieneComentarios decides whether the comments button is active. The user's position comes from
 * static fields on AlarmService, and click handlers capture the final position and re-read
 * data[position] when tapped.
 */
package teltara.es.commerce.lazyadapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import teltara.es.commerce.R;
import teltara.es.commerce.bbdd.DbManagerVisitasSubestados;
import teltara.es.commerce.baseActivity;
import teltara.es.commerce.clases.cCliente;
import teltara.es.commerce.clases.cSubestado;
import teltara.es.commerce.clases.cVisita;
import teltara.es.commerce.reporteStep2DesActivity;
import teltara.es.commerce.servicios.AlarmService;

public class LazyAdapter extends BaseAdapter {
	
    private Activity activity;
    /**
     * Client rows in display order; getCount returns its length, so it must not be null.
     */
    private cCliente[] data;
    private LayoutInflater inflater=null;
    public ImageLoader imageLoader;
    private  String _RUTA_IMAGENES;
        
    
    /**
     * Constructor
     */
    public LazyAdapter(Activity a, cCliente[] d, String rutaImagenes) {
        activity = a;
        data=d;
        inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        imageLoader=new ImageLoader(activity.getApplicationContext());
        _RUTA_IMAGENES = rutaImagenes;
    }

    public int getCount() {
        return data.length;
    }

    /**
     * Returns the position boxed as an Integer, not the cCliente; callers needing the client must
     * index the array themselves.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

   
    public View getView(final int position, View convertView, ViewGroup parent) {
    	
        // A fresh row is inflated on every call and convertView is ignored, so each field starts
        // from the layout defaults. Buttons left unconfigured below keep their default look and
        // have no listener.
        final View vi=inflater.inflate(R.layout.estructura_clientes, null);

        TextView txtNombre = (TextView) vi.findViewById(R.id.txtNombre);
        txtNombre.setText(data[position].getNombre());
        
        ImageView imgEstado = (ImageView) vi.findViewById(R.id.imgEstado);
        //Si tiene cargado un estado lo mostramos
        if (data[position].getEstado() != null && !data[position].getEstado().equals("")){
        	
        	//Si el subestado es 15 siempre se muestra la imagen de vendido, independientemente del estado. 
        	if (String.valueOf(baseActivity.EST_VENDIDO).equals(data[position].getSubestado())){
        		imgEstado.setBackgroundDrawable(activity.getResources().getDrawable(R.drawable.icono_vendido));
        	}
        	else{
		        // Estado must parse as an int; codes outside 1 to 6 give a null drawable, which
		        // clears the image background.
		        imgEstado.setBackgroundDrawable(obtenerImagenEstado(Integer.valueOf(data[position].getEstado())));
        	}
        }
        
       //Si tiene cargado un subestado lo mostramos.
        if (data[position].getSubestado() != null && !data[position].getSubestado().equals("")){
        	TextView txtSubEstado = (TextView) vi.findViewById(R.id.txtSubEstado);
        	// Runs one Obtener lookup per rendered row; a non-numeric subestado makes
        	// Integer.valueOf throw NumberFormatException.
        	txtSubEstado.setText(obtenerDscSubestado(Integer.valueOf(data[position].getSubestado())));
        }
        
        
        TextView txtDistancia = (TextView) vi.findViewById(R.id.txtDistancia);
        //Si disponemos de latitud y longitud para cliente y usuario mostramos la distancia.
        if (data[position].getLatitud() != 0 && data[position].getLongitud() != 0 && AlarmService.latitudGlobalUsuario != 0 && AlarmService.longitudGlobalUsuario != 0){
        	
        	if (data[position].getDistanciaUsuario() != null && data[position].getDistanciaUsuario() != 0){
        		// Values above 1000 are divided by 1000.0 and shown in Km, so 2500 shows as "a 2.5
        		// Km"; exactly 1000 takes the else branch and shows "a 1000 mts".
        		if (data[position].getDistanciaUsuario() > 1000){
        			double distTmp = data[position].getDistanciaUsuario() / 1000.0;
        			txtDistancia.setText("a " + distTmp + " Km");
        		}
        		else
        			txtDistancia.setText("a " + data[position].getDistanciaUsuario() + " mts");
        	}
        	else{
        		// A null or zero stored distance hides the label with GONE, so it takes no space
        		// in the row.
        		txtDistancia.setVisibility(View.GONE);
           	}
        }
        else{
       		txtDistancia.setVisibility(View.GONE);
       	}
        
        ImageButton btnTelefono = (ImageButton) vi.findViewById(R.id.btnTelefono);
        if (data[position].getTelefono() != null && !data[position].getTelefono().equals(""))
        {
        	// Only a non-empty phone gets the active icon and a listener; the handler reads the
        	// number again at tap time.
        	btnTelefono.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.telefono_on));		
			btnTelefono.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Invocamos segun el telefono a la aplicacion del telefono
					Intent intent = new Intent(Intent.ACTION_DIAL);
					// ACTION_DIAL opens the dialer prefilled with the number without placing the
					// call.
					intent.setData(Uri.parse("tel:" + data[position].getTelefono()));
					activity.startActivity(intent);
				}
			});
        }
        
        
        
        ImageButton btnMail = (ImageButton) vi.findViewById(R.id.btnMail);
        if (data[position].getMail() != null && !data[position].getMail().equals(""))
        {	
        	btnMail.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.mail_on));
			btnMail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					//Mandamos mail con el cliente
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto",data[position].getMail().trim(), null));
					activity.startActivity(Intent.createChooser(emailIntent, "Enviar mail..."));
				}
			});
        }
        
        ImageButton btnLocalizacion = (ImageButton) vi.findViewById(R.id.btnLocalizacion);
        //Si disponemos de latitud y longitud para cliente y usuario mostramos indicaciones desde usuario hasta cliente
        if (data[position].getLatitud() != 0 && data[position].getLongitud() != 0 && AlarmService.latitudGlobalUsuario != 0 && AlarmService.longitudGlobalUsuario != 0){
        	btnLocalizacion.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.localizacion_on));
        	btnLocalizacion.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				// Builds a directions query with the user's current coordinates as start and
    				// the client's as destination; ACTION_VIEW lets the system choose the handler.
    				String urlIndicaciones = "http://maps.google.com/maps?saddr=" + AlarmService.latitudGlobalUsuario + "," + AlarmService.longitudGlobalUsuario + "&daddr=" + data[position].getLatitud() + "," + data[position].getLongitud();				
    				Intent Indicaciones = new Intent(Intent.ACTION_VIEW, Uri .parse(urlIndicaciones));
    				activity.startActivity(Indicaciones);				
    			}
    		});
        }
        
        // Only the first contact is shown and wired, and the rest are ignored; getContactos must
        // not return null.
        if (data[position].getContactos().size() > 0){
        	TextView txtContacto = (TextView) vi.findViewById(R.id.txtContacto);
        	txtContacto.setText(data[position].getContactos().get(0).getNombre() + " - " + data[position].getContactos().get(0).getTelefono());
        	
        	ImageButton btnTelefonoContacto = (ImageButton) vi.findViewById(R.id.btnTelefonoContacto);
        	//Si tiene asociado telefono mostramos el boton
        	if (data[position].getContactos().get(0).getTelefono() != null && !data[position].getContactos().get(0).getTelefono().equals(""))
            {
            	btnTelefonoContacto.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.telefono_on));		
    			btnTelefonoContacto.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					//Invocamos segun el telefono a la aplicacion del telefono
    					Intent intent = new Intent(Intent.ACTION_DIAL);
    					intent.setData(Uri.parse("tel:" + data[position].getContactos().get(0).getTelefono()));
    					activity.startActivity(intent);
    				}
    			});
            }
        	
        	ImageButton btnMailContacto = (ImageButton) vi.findViewById(R.id.btnMailContacto);
        	//SI tiene asociado mail mostramos el boton
        	if (data[position].getContactos().get(0).getMail() != null && !data[position].getContactos().get(0).getMail().equals(""))
            {
            	btnMailContacto.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.mail_on));
    			btnMailContacto.setOnClickListener(new View.OnClickListener() {
    				@Override
    				public void onClick(View v) {
    					//Mandamos mail al contacto
    					Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO, Uri.fromParts("mailto",data[position].getContactos().get(0).getMail().trim(), null));
    					activity.startActivity(Intent.createChooser(emailIntent, "Enviar mail..."));
    				}
    			});
            }
        }
        
        //Mostramos icono comentarios
        ImageButton btnComentarios = (ImageButton) vi.findViewById(R.id.btnComentarios);
        // Both are final so the click handler below can fill and reveal the comment panel of this
        // same row.
        final LinearLayout capaComentarios = (LinearLayout)vi.findViewById(R.id.capaComentarios);
        final TextView txtComentarios = (TextView) vi.findViewById(R.id.txtComentarios);
        if (TieneComentarios(data[position].getVisitas()))
        {
        	btnComentarios.setBackgroundDrawable(vi.getResources().getDrawable(R.drawable.icono_comen_on));
        	btnComentarios.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				//Recorremos las visitas
    				String cadena = "";
    				// Every visit with a non-empty comment is appended in list order as a bold
    				// "fecha - hora" header followed by the comment. Two commented visits
    				// therefore give two such blocks separated by blank lines, rendered through
    				// Html.fromHtml.
    				for(cVisita visita : data[position].getVisitas()){
    					if (!visita.getComentarios().equals("")){
    						cadena += "<b>" + visita.getFecha() + " - " + visita.getHora() + "</b><br><br>" + visita.getComentarios() + "<br><br>";
    					}
    				}
    				txtComentarios.setText(Html.fromHtml(cadena));
    				// The panel is made visible here and nothing in this adapter hides it again.
    				capaComentarios.setVisibility(View.VISIBLE);
    				
    			}
    		});
        }
        
        
        
        imgEstado.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//Mostramos el step de desiciones para el estado del cliente.
				Intent intent = new Intent(activity, reporteStep2DesActivity.class);
				Bundle parametros = new Bundle();
				parametros.putInt("idCliente", data[position].getId());
				intent.putExtras(parametros);
				activity.startActivity(intent);
				// Finishing the current activity keeps back navigation from the decision screen
				// from returning to this list.
				activity.finish();  
			}
		});
        
        
        
  
        return vi;
    }
    
    
    /**
     * Funcion para comprobar si existen comentarios en las visitas del cliente.
     */
    public boolean TieneComentarios(List<cVisita> visitas){
    	
    	// Returns true at the first visit with a non-empty comment and stops there; an empty list
    	// gives false. Each comment must be non-null because equals is called on it.
    	boolean retorno = false;
    	for(cVisita visita : visitas){
			if (!visita.getComentarios().equals("")){
				retorno = true;
				break;
			}
		}
    	
    	return retorno;
    }
    
    /**
     * Funcion para obtener el estado correspondiente
     */
    public Drawable obtenerImagenEstado(int _idEstado){
    	
    	Drawable retorno = null;
    	
    	// Codes 1 to 6 each map to a fixed icon; any other code, including 0, returns null.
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
    
    public String obtenerDscSubestado(int _idSubestado){
    	
    	DbManagerVisitasSubestados dbSubestados = new DbManagerVisitasSubestados(activity);
    	// A new manager is created on every call, and getNombre is called on the result directly,
    	// so Obtener must find every substatus id shown.
    	cSubestado subestado = dbSubestados.Obtener(_idSubestado);
    	
    	return subestado.getNombre();
    	
    }
}
