/*
 * Branded splash screen that shows the company logo read from the configuration folder, fades in
 * the splash image and, once that fade ends, opens homeActivity and finishes itself.
 */
package teltara.es.commerce;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import java.io.File;

public class splashActivity extends baseActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash);
	    
	    // Obtener la imagen del logo
        ImageView imgSplashEmpresa = (ImageView) findViewById(R.id.imgSplashEmpresa);
        File imgFile = new  File(rutaArchivoConfiguracion + "LOGO_EMPRESA.png");
        // decodeFile returns null if the logo file is missing or unreadable, which leaves the
        // image view empty.
        Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
        imgSplashEmpresa.setImageBitmap(bitmap);
	    
	    // Colocar el logo invisible y comenzar el proceso
    	ImageView imagenSplash = (ImageView) findViewById(R.id.imgSplash);
    	// Hidden first so the image is not seen at full opacity before the fade-in starts.
    	imagenSplash.setVisibility(View.INVISIBLE);
    	
    	// Comenzar animación de splash
	    startAnimacion();
	    
	}

    private void startAnimacion () {

    	// Preparar la animación de entrada
    	ImageView imagenSplash = (ImageView) findViewById(R.id.imgSplash);
        Animation fadeInInicial = AnimationUtils.loadAnimation(this, R.anim.fade_in);
        AnimationUtils.loadAnimation(this, R.anim.fade_in);
        imagenSplash.setVisibility(View.VISIBLE);
        imagenSplash.startAnimation(fadeInInicial);
        
        // Establecemos el final de animacion
        fadeInInicial.setAnimationListener(new Animation.AnimationListener()
        {
            // Navigation is driven only by the end of the animation, so the screen lasts as long
            // as fade_in.
            public void onAnimationEnd(Animation animation)
            {
            	// Cargar página principal
                cargarPaginaPrincipal();
            }
            public void onAnimationRepeat(Animation animation)
            {
            }
            public void onAnimationStart(Animation animation)
            {
            }
        });
        
    }
    
    protected void cargarPaginaPrincipal()
    {
        startActivity(new Intent(this, homeActivity.class));
        // finish() removes the splash so Back from home does not return to it.
        finish();
    }
    
}
