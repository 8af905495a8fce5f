/*
 * Stands in for ftp4j's FTPClient: a small FTP client (RFC 959) with the calls that upload/FtpUpload makes.
 * Replies are read whole (multi-line ones too); a reply that tells of an error becomes an FTPException with
 * the server's code and text. Files go up with STOR over a passive data connection opened by PasvConnectionProvider.
 */
package it.sauronsoftware.ftp4j;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FTPClient {

	public static final int TYPE_BINARY = 2;

	private static final Pattern PASV_ADDRESS = Pattern.compile("(\\d+),(\\d+),(\\d+),(\\d+),(\\d+),(\\d+)");

	SocketOpener listener = new SocketOpener();

	String host;

	boolean passiveModecharsetAutoDetect;

	private Socket control;
	private BufferedReader reader;
	private Writer writer;
	private int type;
	private String replyText;

	public void connect(String host, int port) throws IOException, FTPException {
		control = new Socket(host, port);
		reader = new BufferedReader(new InputStreamReader(control.getInputStream(), StandardCharsets.UTF_8));
		writer = new OutputStreamWriter(control.getOutputStream(), StandardCharsets.UTF_8);
		this.host = host;
		try {
			ok(readReply());
		} catch (IOException | FTPException e) {
			control.close();
			control = null;
			throw e;
		}
	}

	public void login(String username, String password) throws IOException, FTPException {
		int code = send("USER " + username);
		if (code == 331) {
			code = send("PASS " + password);
		}
		ok(code);
	}

	public void setType(int type) {
		this.type = type;
	}

	public void createDirectory(String directoryName) throws IOException, FTPException {
		ok(send("MKD " + directoryName));
	}

	public void changeDirectory(String path) throws IOException, FTPException {
		ok(send("CWD " + path));
	}

	public void upload(File file, FTPDataTransferListener transferListener)
			throws IOException, FTPException, FTPDataTransferException {
		if (type == TYPE_BINARY) {
			ok(send("TYPE I"));
		}
		ok(send("PASV"));
		Matcher m = PASV_ADDRESS.matcher(replyText);
		if (!m.find()) {
			throw new IOException("Cannot read the PASV reply: " + replyText);
		}
		String pasvHost = m.group(1) + "." + m.group(2) + "." + m.group(3) + "." + m.group(4);
		int pasvPort = Integer.parseInt(m.group(5)) * 256 + Integer.parseInt(m.group(6));
		FTPDataTransferConnectionProvider provider = new PasvConnectionProvider(this, pasvHost, pasvPort);
		try (InputStream data = new FileInputStream(file)) {
			Socket dataConnection = provider.openDataTransferConnection();
			try {
				int code = send("STOR " + file.getName());
				if (code / 100 != 1) {
					throw new FTPException(code, replyText);
				}
				if (transferListener != null) {
					transferListener.started();
				}
				try {
					OutputStream out = dataConnection.getOutputStream();
					byte[] buffer = new byte[8192];
					for (int n; (n = data.read(buffer)) != -1; ) {
						out.write(buffer, 0, n);
						if (transferListener != null) {
							transferListener.transferred(n);
						}
					}
					out.flush();
				} catch (IOException e) {
					if (transferListener != null) {
						transferListener.failed();
					}
					throw new FTPDataTransferException("Cannot send " + file.getName(), e);
				}
			} finally {
				dataConnection.close();
			}
		} finally {
			provider.dispose();
		}
		int code = readReply();
		if (code / 100 != 2) {
			if (transferListener != null) {
				transferListener.failed();
			}
			throw new FTPException(code, replyText);
		}
		if (transferListener != null) {
			transferListener.completed();
		}
	}

	public void disconnect(boolean sendQuitCommand) throws IOException, FTPException {
		try {
			if (sendQuitCommand) {
				ok(send("QUIT"));
			}
		} finally {
			control.close();
			control = null;
		}
	}

	// Data connections of this client carry only the bytes of a file (binary STOR), no text whose charset
	// could be detected: the connection is handed back as it is.
	Socket autoDetectDataConnectionCharset(Socket dataConnection, String host, int port) {
		return dataConnection;
	}

	private int send(String command) throws IOException {
		writer.write(command + "\r\n");
		writer.flush();
		return readReply();
	}

	// A reply is "ddd text", or "ddd-text" followed by lines up to the one that starts with "ddd ".
	private int readReply() throws IOException {
		String line = readLine();
		if (line.length() < 3 || !line.substring(0, 3).matches("\\d{3}")) {
			throw new IOException("Not an FTP reply: " + line);
		}
		String code = line.substring(0, 3);
		StringBuilder text = new StringBuilder(line.length() > 4 ? line.substring(4) : "");
		if (line.length() > 3 && line.charAt(3) == '-') {
			do {
				line = readLine();
				text.append('\n').append(line.startsWith(code + " ") ? line.substring(4) : line);
			} while (!(line.equals(code) || line.startsWith(code + " ")));
		}
		replyText = text.toString();
		return Integer.parseInt(code);
	}

	private String readLine() throws IOException {
		String line = reader.readLine();
		if (line == null) {
			throw new IOException("Connection closed by the server");
		}
		return line;
	}

	private void ok(int code) throws FTPException {
		if (code / 100 != 2) {
			throw new FTPException(code, replyText);
		}
	}
}
