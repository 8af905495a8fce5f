/* Stands in for ftp4j's FTPException: a reply of the FTP server that tells of an error, with its code and text. */
package it.sauronsoftware.ftp4j;

public class FTPException extends Exception {

	public FTPException(int code, String message) {
		super(code + " " + message);
	}
}
