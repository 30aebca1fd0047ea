package oracle.rat.tfa.util;

import java.io.File;
import java.security.KeyStore;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;

/**
 * SSL client sockets to the daemons of the nodes. The trust store (client.jks) also holds this node's
 * client key; its password and the key's (clientKeyStorePass in internal/ssl.properties) are kept
 * encrypted with the install key internal/.root/mykey.rsa.
 */
public class SocketManager {

  /**
   * Null when the connection or the SSL handshake fails.
   */
  public static SSLSocket getSecureSocketConnection(String host, int port, String trustStore, String trustStorePassword) {
    try {
      String installKey = Properties.internalDir + File.separator + ".root" + File.separator + "mykey.rsa";
      char[] storePass = EncryptionUtil.decrypt(trustStorePassword, installKey).toCharArray();
      char[] keyPass = EncryptionUtil.decrypt(Utilities.getpropertyValue("clientKeyStorePass",
          Properties.internalDir + File.separator + "ssl.properties"), installKey).toCharArray();
      KeyStore store = KeyStore.getInstance(new File(trustStore), storePass);
      KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
      kmf.init(store, keyPass);
      TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      tmf.init(store);
      SSLContext context = SSLContext.getInstance("TLS");
      context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
      SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(host, port);
      try {
        socket.startHandshake();
      } catch (Exception e) {
        socket.close();
        throw e;
      }
      return socket;
    } catch (Exception e) {
      TFACLogger.logger.error("SocketManager : Unable to connect to " + host + ":" + port + " : " + e.getMessage());
      return null;
    }
  }

  /**
   * The port TFA listens on in host: the mapped one, else the one the host reports for itself to
   * checkTFAStatus. Null when neither is known.
   */
  public static String getTFAPort(String host) {
    Map<String, Integer> portMapping = Global.getPortMapping();
    if (portMapping != null && portMapping.get(host) != null) {
      return portMapping.get(host).toString();
    }
    String reply = Utilities.processRequestOnRemoteNode(host, new Host().getHostname().trim() + ":checkTFAStatus:noinv");
    String[] fields = reply.split("!");
    if (fields.length > 3 && fields[0].equals("CheckOK")) {
      return fields[3];
    }
    return null;
  }
}
