/* Stands in for ftp4j's FTPDataTransferConnectionProvider: opens the data connection of one transfer. */
package it.sauronsoftware.ftp4j;

import java.net.Socket;

interface FTPDataTransferConnectionProvider {

	Socket openDataTransferConnection() throws FTPDataTransferException;

	void dispose();
}
