/*
 * Startup gate that compares the installed version name with one saved in shared preferences and,
 * when they differ, marks the version note to be shown and deletes the commerce.sqlite database.
 * After a fixed delay it always hands over to splashDesActivity.
 */
package teltara.es.commerce;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;

import teltara.es.commerce.bbdd.DbHelper;

public class splash0Activity extends Activity {
	
	PackageInfo packageInfo;
	String versionLocal = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
	    setContentView(R.layout.splash0);
	    
	    // Comprobar la versión instalada
	    try {
	    	
	    	// Obtener la versión de la aplicación
			packageInfo = getApplicationContext().getPackageManager().getPackageInfo(getApplicationContext().getPackageName(), 0);
			versionLocal = packageInfo.versionName;
			
			SharedPreferences sharedPreferences = getSharedPreferences("MY_SHARED_PREF", MODE_PRIVATE);
			String versionGuardada = sharedPreferences.getString("versionLocal", "");
			
			// Si la versión es diferente, resetear la base de datos
			if (!versionLocal.equals(versionGuardada)) {
				
				// Porque cambia versión: mostraremos la nota de versión
				SharedPreferences.Editor editor = sharedPreferences.edit();
				editor.putString("VerNotaVersion", "0");
				// The flag is committed before the database is deleted.
				editor.commit();
				
				deleteDatabase(DbHelper.DB_NAME);
				
			}
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	    
	    // Enviar a la activity real
	    Handler handler=new Handler();
	    // Runs 2500 ms later; finish() keeps this screen out of the back stack.
	    handler.postDelayed(new Runnable(){
		   @Override
		   public void run(){
		    Intent intent=new Intent(splash0Activity.this,splashDesActivity.class);
		   	startActivity(intent);
		   	finish();
		   }
		},2500);
	}
}
