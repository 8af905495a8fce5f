/* Part of the stand-in for ftp4j (not a class of ftp4j): opens the sockets of FTPClient's data connections. */
package it.sauronsoftware.ftp4j;

import java.io.IOException;
import java.net.Socket;

class SocketOpener {

	// Data connections go to the host that the control connection reached, not to the address of the PASV reply
	// (a server behind NAT names an address that can't be reached from outside).
	boolean getUseSuggestedAddressForDataConnections() {
		return false;
	}

	Socket connectForDataTransferChannel(String host, int port) throws IOException {
		return new Socket(host, port);
	}
}
