/*
 * Opens the data channel for a passive-mode FTP transfer. It connects to the host and port from
 * the server's passive reply, or to the control connection's host when the listener says not to
 * use the suggested address, and can wrap the socket for charset detection.
 */
package it.sauronsoftware.ftp4j;

import java.io.IOException;
import java.net.Socket;

class PasvConnectionProvider implements FTPDataTransferConnectionProvider {

    private final FTPClient client;

    private final String pasvHost;

    private final int pasvPort;

    PasvConnectionProvider(FTPClient client, String pasvHost, int pasvPort) {
        this.client = client;
        this.pasvHost = pasvHost;
        this.pasvPort = pasvPort;
    }

    public Socket openDataTransferConnection()
            throws FTPDataTransferException {
        try {
            String host;
            if (client.listener.getUseSuggestedAddressForDataConnections()) {
                host = pasvHost;
            } else {
                host = client.host;
            }
            Socket dtConnection = client.listener.connectForDataTransferChannel(
                    host, pasvPort
            );
            if (client.passiveModecharsetAutoDetect) {
                dtConnection = client.autoDetectDataConnectionCharset(
                        dtConnection, host, pasvPort
                );
            }
            return dtConnection;
        } catch (IOException e) {
            // Any I/O failure while connecting or detecting the charset is reported as a data
            // transfer failure, with the cause attached.
            throw new FTPDataTransferException(
                    "Cannot connect to the remote server", e
            );
        }
    }

    public void dispose() {
    }

}
