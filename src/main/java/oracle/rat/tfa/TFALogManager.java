/*
 * Static helpers that change TFA log settings and relay a command to the other nodes. Each update
 * method loads the whole config properties file, changes one key and writes the file back,
 * returning false instead of throwing when any step fails. performActionsInRemoteNodes sends one
 * request line to each other host over an SSL socket and reads replies until a terminating status
 * line.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.nls.Oprint;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class TFALogManager {
	/**
	 * Stores the maximum log size, in megabytes, in the config properties file
	 * 
	 * @param maxLogSize maximum log size in bytes
	 * @return true if the config file was updated
	 */
	public static boolean updateTFALogSize(long maxLogSize) {
		boolean success = false;
		try {
			// Update TFA parameters
			java.util.Properties p = new java.util.Properties();
			try (FileInputStream fILE = new FileInputStream(Properties.configPropertiesFile)) {
				p.load(fILE);
			}
			// Integer division truncates to whole megabytes: 52428800 bytes stores 50, 1500000
			// bytes stores 1, and anything under 1048576 stores 0.
			p.setProperty("maxLogSize", "" + (maxLogSize / (1024 * 1024)));
			try (FileOutputStream fOUT = new FileOutputStream(Properties.configPropertiesFile)) {
				p.store(fOUT, null);
			}
			success = true;
		} catch (IOException e) {
			TFACLogger.logger.error("MessageHandler : IOException while updating config file: " + e.getMessage());
		} catch (Exception e) {
			TFACLogger.logger.error("MessageHandler : Exception while updating config file " + e.getMessage());
		}
		return success;
	}

	/**
	 * Sets maxLogCount to count unchanged, using the same load, modify and rewrite steps, and
	 * returns false on any failure.
	 */
	public static boolean updateTFALogCount(int count) {
		boolean success = false;
		try {
			// Update TFA parameters
			java.util.Properties p = new java.util.Properties();
			try (FileInputStream fILE = new FileInputStream(Properties.configPropertiesFile)) {
				p.load(fILE);
			}
			p.setProperty("maxLogCount", "" + (count));
			try (FileOutputStream fOUT = new FileOutputStream(Properties.configPropertiesFile)) {
				p.store(fOUT, null);
			}
			success = true;
		} catch (IOException e) {
			TFACLogger.logger.error("MessageHandler : IOException while updating config file: " + e.getMessage());
		} catch (Exception e) {
			TFACLogger.logger.error("MessageHandler : Exception while updating config file " + e.getMessage());
		}
		return success;
	}

	public static void performActionsInRemoteNodes(String message, PrintWriter socketOutStream, String string, String errorLine, String successLine) {
		String localhost = (new Host()).getHostname().trim();
		// The request is the local host name, the trimmed command and the message joined by
		// colons, e.g. node1, " purge " and x give node1:purge:x.
		String reqMsg = localhost + ":" + string.trim() + ":" + message;
		Oprint nlsMessages = new Oprint("en-US", "en", "UTF-8", "US");
		for (String host : TFAHost.getHostsInTFA()) {
			// The local node is skipped, compared without regard to case.
			if (!host.equalsIgnoreCase(localhost)) {
				TFACLogger.logger.debug("Making Socket connection to :" + host);
				try (SSLSocket socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
					// With no connection, message TFA11681 is printed for that host and the next
					// host is tried.
					if (socket == null) {
						nlsMessages.print("TFA11681", host);
						continue;
					}
					try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true); BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
						String line;
						out.println(reqMsg);
						// Reads until DONE, a line starting with the error or success prefix, or
						// end of stream; any other line is ignored.
						while ((line = in.readLine()) != null) {
							if (line.equals("DONE") || line.startsWith(errorLine.trim()) || line.startsWith(successLine.trim())) {
								TFACLogger.logger.debug("Status from " + host + " : " + line);
								in.close();
								out.close();
								break;
							}
						}
					} catch (IOException e) {
						TFACLogger.logger.error("IOException while writing to Socket Streams : " + e.getMessage(), e);
					}
					// Closing a socket's streams also closes the socket, so it is closed here only
					// if still open.
					if (!socket.isClosed())
						socket.close();
				} catch (IOException e) {
					// Connection and close failures are logged for that host and the loop moves on
					// to the next one.
					TFACLogger.logger.error("IOException while closing Socket : " + e.getMessage(), e);
				}
			}
		}
	}
}
