package teltara.es.commerce.utils;

import android.content.Context;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

/**
 * Hace parpadear un texto: el constructor arranca en el TextView una animacion que se repite
 * sin fin y termina con la vista.
 */
public class TextoParpadeante {

	public TextoParpadeante(Context context, TextView texto) {
		Animation parpadeo = new AlphaAnimation(1.0f, 0.2f);
		parpadeo.setDuration(600);
		parpadeo.setRepeatMode(Animation.REVERSE);
		parpadeo.setRepeatCount(Animation.INFINITE);
		texto.startAnimation(parpadeo);
	}
}
