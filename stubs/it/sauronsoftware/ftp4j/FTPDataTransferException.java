/* Stands in for ftp4j's FTPDataTransferException: a failure on a data connection. */
package it.sauronsoftware.ftp4j;

public class FTPDataTransferException extends Exception {

	public FTPDataTransferException(String message, Throwable cause) {
		super(message, cause);
	}
}
