package teltara.es.commerce.lazyadapter;

import android.content.Context;

/**
 * Cargador de imagenes de los adaptadores; solo guarda el contexto que recibe.
 */
public class ImageLoader {

	private Context context;

	public ImageLoader(Context context) {
		this.context = context;
	}
}
