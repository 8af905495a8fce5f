/*
 * Uploads a single local file over FTP into a folder under CommerceBackOffice/DatosRevisar named
 * by baseActivity.ID_COMERCIAL. uploadFile connects, logs in, switches to binary mode, creates and
 * enters the folder, then sends the file while an inner listener logs progress. Any failure is
 * logged, the connection is closed and the exception is rethrown.
 */
package teltara.es.commerce.upload;

import android.util.Log;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;
import it.sauronsoftware.ftp4j.FTPException;

import java.io.File;

import teltara.es.commerce.baseActivity;

public class FtpUpload {
	
    /**
     * Host and port are read from JVM system properties when set; the port falls back to 21 if its
     * property is missing or not an integer.
     */
    final static String FTP_HOST = System.getProperty("commerce.ftp.host", "ftp.upload-host.example");
    final static int FTP_PORT = Integer.getInteger("commerce.ftp.port", 21);
    final static String FTP_USER = "YOUR_FTP_USER";
    final static String FTP_PASS = "YOUR_FTP_PASSWORD";
    
    public void uploadFile(File fileName) throws Exception {
        FTPClient client = new FTPClient();

        Log.d("Info", "File: " + fileName);
       
        try {

        	// Conexion FTP
        	client.connect(FTP_HOST, FTP_PORT);
        	client.login(FTP_USER, FTP_PASS);           
            client.setType(FTPClient.TYPE_BINARY);
            
            // Every FTPException here is ignored, so a real failure only surfaces at
            // changeDirectory.
            try {
    			client.createDirectory("CommerceBackOffice/DatosRevisar/" + baseActivity.ID_COMERCIAL + "/");
    		} catch (FTPException exists) {
    			// The directory already exists on the server
    		}
            
            client.changeDirectory("CommerceBackOffice/DatosRevisar/" + baseActivity.ID_COMERCIAL + "/");            
            client.upload(fileName, new MyTransferListener());           
            client.disconnect(true);

        } catch (Exception e) {
            Log.e("Info", "Fallo: " + e.getMessage());
            e.printStackTrace();
            // Disconnect errors are only printed, so the original exception still reaches the
            // caller.
            try {
                client.disconnect(true);
            } catch (Exception e2) {
                e2.printStackTrace();
            }
            throw e;
        }
    }

    public class MyTransferListener implements FTPDataTransferListener {

        @Override
        public void started() {
            Log.w("Info", "Upload Started ...");
        }

        @Override
        public void transferred(int length) {
            Log.w("Info", "transferred ..." + length);
        }

        @Override
        public void completed() {
            Log.w("Info", "completed ...");
        }

        @Override
        public void aborted() {
            Log.w("Info", "aborted ...");
        }

        @Override
        public void failed() {
            Log.w("Info", "failed ...");
        }

    }
}
