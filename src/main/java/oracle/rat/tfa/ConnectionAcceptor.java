/*
 * Opens a TLS server socket whose key and trust material come from one key store, decrypting the
 * store password from ssl.properties with the key file under internal/.root, and requires a client
 * certificate on every connection. run accepts until stopListening closes the socket, trims each
 * connection's protocols by Global.restrictedProtocols and hands it to a new MessageHandler
 * thread.
 */
package oracle.rat.tfa;

import java.io.File;
import java.io.IOException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * The SSL listener of the daemon: peers and the local root client, each connection served on its
 * own MessageHandler thread. The server key store (serverCert in internal/ssl.properties) holds
 * this node's key and trusts the client certificate, which every caller must present.
 */
public class ConnectionAcceptor extends Thread {

  private SSLServerSocket server;

  public ConnectionAcceptor(int port) throws IOException {
    super("ConnectionAcceptor");
    String sslConfig = Properties.internalDir + File.separator + "ssl.properties";
    try {
      char[] pass = EncryptionUtil.decrypt(Utilities.getpropertyValue("serverKeyStorePass", sslConfig),
          Properties.internalDir + File.separator + ".root" + File.separator + "mykey.rsa").toCharArray();
      // KeyStore.getInstance(File, char[]) detects the store type from the file; the same store
      // feeds key and trust managers, so a client certificate passes only if this store trusts it.
      KeyStore store = KeyStore.getInstance(new File(Utilities.getpropertyValue("serverCert", sslConfig)), pass);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, pass);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(store);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(port);
    } catch (IOException e) {
      // Other exceptions are wrapped so callers catch one type; TFAMain then runs on without this
      // listener.
      throw e;
    } catch (Exception e) {
      throw new IOException("ConnectionAcceptor : cannot load " + sslConfig + " : " + e.getMessage(), e);
    }
    server.setNeedClientAuth(true);
    MessageHandler.storeCookie();
    TFACLogger.logger.info("ConnectionAcceptor listening on port " + server.getLocalPort());
  }

  /**
   * The bound port, which differs from the requested one when 0 was passed.
   */
  public int getPort() {
    return server.getLocalPort();
  }

  public void run() {
    while (!server.isClosed()) {
      try {
        SSLSocket socket = (SSLSocket) server.accept();
        // restrictprotocol takes effect from the next connection
        List<String> protocols = new ArrayList<String>(Arrays.asList(server.getEnabledProtocols()));
        protocols.removeAll(Global.restrictedProtocols);
        socket.setEnabledProtocols(protocols.toArray(new String[0]));
        new Thread(new MessageHandler(socket)).start();
      } catch (IOException e) {
        // Closing the socket in stopListening makes accept throw; that exception is not logged and
        // the loop ends on isClosed.
        if (!server.isClosed()) {
          TFACLogger.logger.error("ConnectionAcceptor : " + e.getMessage(), e);
        }
      }
    }
    TFACLogger.logger.info("ConnectionAcceptor stopped");
  }

  public void stopListening() {
    try {
      server.close();
    } catch (IOException e) {
      TFACLogger.logger.error("ConnectionAcceptor : close " + e.getMessage());
    }
  }
}
