package oracle.rat.tfa;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.ConfigManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Builds "<localhost>:<command>[:args]" requests, sends them to other TFA nodes over SSL sockets
 * on the shared port, and copies their replies into the caller's PrintWriter.
 */
public class MessageHandler implements Runnable {

  /**
   * Returns null when collid has no entry, and an empty string when its events list no extra
   * components. The HashSet drops duplicates and loses order, so events with [a,b] and [b,c] give
   * some ordering of "a,b,c".
   */
  public String getComponentsForMC(String collid) {
    String components = null;
    Set<String> set = new HashSet<String>();
    if (Global.localEventsForMC.get(collid) != null) {
      Iterator<EventMapEntity> emElements = Global.localEventsForMC.get(collid).iterator();
      while (emElements.hasNext()) {
        EventMapEntity eme = emElements.next();
        for (String component : eme.getExtraComponents()) {
          set.add(component);
          TFACLogger.logger.info("Adding component : " + component + " for collectionid " + collid);
        }
      }
      components = String.join(",", set);
      TFACLogger.logger.info("Components : " + components + " for collectionid " + collid);
    } else {
      TFACLogger.logger.info("localEventsForMC for collectionid " + collid + " is null");
    }

    return components;
  }

  /**
   * True only when a socket is obtained. Both a null socket and an IOException give false.
   */
  private boolean pingHost(String host) {
    boolean connectionSuccess = false;
    try (SSLSocket socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
      if (socket != null) {
        connectionSuccess = true;
        socket.close();
      }
    } catch (IOException e) {
      TFACLogger.logger.error("IOException in pingHost : " + e.getMessage(), e);
    }

    return connectionSuccess;
  }

  /**
   * Every reply line is copied until the remote closes its stream; no status line ends the read
   * here. A null socket gives "CheckFAIL!<host>!-" and a connect error gives
   * "FailedToGetStatus!<host>", so callers can split on "!".
   */
  private void getProducerStatus(PrintWriter pw) {
    String localhost = new Host().getHostname().trim();
    List<String> hosts = TFAHost.getHostsInTFA();
    String request = localhost + ":getproducerstatus:";
    for (String host : hosts) {
      if (!host.equalsIgnoreCase(localhost)) {
        TFACLogger.logger.debug("Making Socket connection to :" + host);
        try (SSLSocket socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
          if (socket == null) {
            pw.println("CheckFAIL!" + host + "!-");
          } else {
            try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
              String line;
              out.println(request);
              while ((line = in.readLine()) != null) {
                pw.println(line);
              }
              out.close();
              in.close();
            } catch (IOException e) {
              TFACLogger.logger.info("IOException in getProducerStatus : " + host, e);
            }
            if (!socket.isClosed()) {
              socket.close();
            }
          }
        } catch (IOException e) {
          pw.println("FailedToGetStatus!" + host);
          TFACLogger.logger.info("IOException in connecting to host : " + host, e);
        }
      }
    }
  }

  private void processRequestOnRemoteNodes(PrintWriter pw, String remoteRequest) {
    processRequestOnRemoteNodes(pw, remoteRequest, null, true);
  }

  private void processRequestOnRemoteNodes(PrintWriter pw, String remoteRequest, List<String> hosts) {
    processRequestOnRemoteNodes(pw, remoteRequest, hosts, true);
  }

  /**
   * Sends one request to each listed host except this one (case-insensitive match) and copies the
   * reply lines to pw until the remote sends a status line or closes. A null host list means every
   * host in TFA; an empty list contacts no one. With writeToSocket false, replies only go to the
   * trace log and a failed connect is not reported to pw.
   */
  private void processRequestOnRemoteNodes(PrintWriter pw, String remoteRequest, List<String> hosts, boolean writeToSocket) {

    String localhost = new Host().getHostname().trim();
    String request = remoteRequest;
    String line;
    TFACLogger.logger.debug("Remote Request : " + request);
    if (hosts == null) {
      hosts = TFAHost.getHostsInTFA();
    }
    for (String host : hosts) {
      if (!host.equalsIgnoreCase(localhost)) {
        TFACLogger.logger.debug("Making Socket connection to : " + host);
        try (SSLSocket socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
          if (socket == null) {
            TFACLogger.logger.error("Failed to connect to Node : " + host);
            if (writeToSocket) {
              pw.println("Connection refused!" + host);
            }
          } else {
            try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
                 BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
              out.println(request);
              while (true) {
                line = in.readLine();
                if (line == null) {
                  break;
                }
                TFACLogger.logger.trace(host + " : " + line);
                // a status line from the remote node ends its reply
                if (line.equals("DONE") || line.startsWith("SUCCESS") || line.startsWith("FAIL")) {
                  break;
                } else if (writeToSocket) {
                  pw.println(line);
                }
              }
              in.close();
              out.close();
            } catch (IOException e) {
              TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + e.getMessage(), e);
            }
            if (!socket.isClosed()) {
              socket.close();
            }
          }
        } catch (IOException e) {
          TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + host, e);
        }
      }
    }
  }

  /**
   * A null host does nothing. The host is used untrimmed here, unlike in the multi-node calls.
   */
  private void processRequestOnRemoteNode(String host, PrintWriter pw, String remoteRequest) {
    String request = remoteRequest;
    String line;
    TFACLogger.logger.debug("Remote Request : " + request);
    if (host != null) {
      TFACLogger.logger.debug("Making Socket connection to : " + host);
      try (SSLSocket socket = SocketManager.getSecureSocketConnection(host, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
        if (socket == null) {
          TFACLogger.logger.error("Failed to connect to Node : " + host);
          pw.println("Connection refused!" + host);
        } else {
          try (PrintWriter out = new PrintWriter(socket.getOutputStream(), true);
               BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
            out.println(request);
            while (true) {
              line = in.readLine();
              if (line == null) {
                break;
              } else if (line.equals("DONE") || line.startsWith("SUCCESS") || line.startsWith("FAILED")) {
                break;
              } else {
                pw.println(line);
              }
            }
            in.close();
            out.close();
          } catch (IOException e) {
            TFACLogger.logger.error("IOException in processRequestOnRemoteNodes : " + e.getMessage(), e);
          }
          if (!socket.isClosed()) {
            socket.close();
          }
        }
      } catch (IOException e) {
        TFACLogger.logger.error("IOException in processRequestOnRemoteNodes on Node : " + host, e);
      }
    }
  }

  /**
   * inStr is "", "local", "all" or a comma list, matched case-sensitively. "" and "local" leave
   * the list empty, so nothing is printed locally and no node is asked. The local dump runs only
   * when the exact hostname is listed; contains() is case-sensitive.
   */
  private void dumpDirectoriesInNodes(PrintWriter pw, String inStr, String datadir, String from, String to) {
    String localhost = new Host().getHostname().trim();
    String request = localhost + ":printdirectories:" + datadir + ":" + from + ":" + to;
    List<String> hosts = new ArrayList<String>();

    if (!(inStr.equals("") || inStr.equals("local"))) {
      if (inStr.equals("all")) {
        hosts.addAll(TFAHost.getHostsInTFA());
      } else {
        String[] hostsStr = inStr.split(",");
        for (String host : hostsStr) {
          hosts.add(host.trim());
        }
      }
    }
    if (hosts.contains(localhost)) {
      try {
        TFADirectoryManager.dumpDirectories(pw, datadir, from, to);
      } catch (IOException e) {
        TFACLogger.logger.error("IOException in dumpDirectories : " + e.getMessage(), e);
      }
    }
    processRequestOnRemoteNodes(pw, request, hosts);
  }

  /**
   * Same host selection as dumpDirectoriesInNodes, but "local" and "all" match in any case.
   */
  private void dumpPrintcollectionInNodes(PrintWriter pw, String time, String inStr) {
    String localhost = new Host().getHostname().trim();
    // nodes=local makes each remote node print only its own collections, so no node fans out
    // again.
    String request = localhost + ":printcollections:nodes=local~time=" + time;
    List<String> hosts = new ArrayList<String>();

    if (!(inStr.equals("") || inStr.equalsIgnoreCase("local"))) {
      if (inStr.equalsIgnoreCase("all")) {
        hosts.addAll(TFAHost.getHostsInTFA());
      } else {
        String[] hostsStr = inStr.split(",");
        for (String host : hostsStr) {
          hosts.add(host.trim());
        }
      }
    }
    if (hosts.contains(localhost)) {
      CollectionManager.printCollections(pw, time, null);
    }
    processRequestOnRemoteNodes(pw, request, hosts);
  }

  /**
   * match is unboxed, so it must not be null.
   */
  private void dumpConfigInNodes(PrintWriter pw, String inStr, String printContent, Boolean match) {
    String localhost = new Host().getHostname().trim();
    String request = localhost + ":printconfig:node=local~name=" + printContent;
    // The flag is sent only when true; when it is absent, the remote side gets no match option.
    if (match) {
      request += "~match=true";
    }
    List<String> hosts = new ArrayList<String>();

    if (!(inStr.equals("") || inStr.equalsIgnoreCase("local"))) {
      if (inStr.equalsIgnoreCase("all")) {
        hosts.addAll(TFAHost.getHostsInTFA());
      } else {
        String[] hostsStr = inStr.split(",");
        for (String host : hostsStr) {
          hosts.add(host.trim());
        }
      }
    }
    if (hosts.contains(localhost)) {
      ConfigManager.printConfig(pw, printContent, match);
    }
    processRequestOnRemoteNodes(pw, request, hosts);
  }

  private void printIPAddress(PrintWriter pw) {
    String localhost = new Host().getHostname().trim();
    String request = localhost + ":printipaddress";
    processRequestOnRemoteNodes(pw, request);
  }

  private void dumpInventoryInNodes(PrintWriter pw, String inStr) {
    String localhost = new Host().getHostname().trim();
    String request = localhost + ":printinventory";
    List<String> hosts = new ArrayList<String>();

    if (!(inStr.equals("") || inStr.equals("local"))) {
      if (inStr.equals("all")) {
        hosts.addAll(TFAHost.getHostsInTFA());
      } else {
        String[] hostsStr = inStr.split(",");
        for (String host : hostsStr) {
          hosts.add(host.trim());
        }
      }
    }
    if (hosts.contains(localhost)) {
      TFAInventoryManager.printInventory(pw);
    }
    processRequestOnRemoteNodes(pw, request, hosts);
    // Cell inventories are added only for the exact value "all". Each name from cellnames.txt is
    // looked up as inventory_<name>.xml, and names without a file are skipped.
    if (inStr.equals("all")) {
      List<String> cellNames = new ArrayList<String>();
      String cellnamesfile = Properties.internalDir + File.separator + "cellnames.txt";
      if (new File(cellnamesfile).exists()) {
        try (BufferedReader in = new BufferedReader(new FileReader(cellnamesfile))) {
          String cell;
          while ((cell = in.readLine()) != null) {
            cellNames.add(cell.trim());
          }
          in.close();
          if (cellNames.size() > 0) {
            TFACLogger.logger.debug("No of cells : " + cellNames.size());
            for (String cellName : cellNames) {
              String cellInventory = Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml";
              if (new File(cellInventory).exists()) {
                TFACLogger.logger.debug("Inventory File exists : " + cellInventory);
                CreateFileEntitiesFromXml createFileEntitiesFromXml = new CreateFileEntitiesFromXml(cellInventory);
                List<FileEntity> fileEntities = createFileEntitiesFromXml.getFileEntities();
                for (FileEntity fileEntity : fileEntities) {
                  fileEntity.printFileDetails(pw, cellName);
                }
              }
            }
          }
        } catch (FileNotFoundException e) {
          TFACLogger.logger.error("MessageHandler : FileNotFoundException encountered in printinventory");
        } catch (IOException e) {
          TFACLogger.logger.error("IOException encountered in printinventory");
        }
      }
    }
  }

  private void dumpOngoingCollectionsInAllNodes(PrintWriter pw) {
    String localhost = new Host().getHostname().trim();
    String request = localhost + ":printOngoingCollections";
    processRequestOnRemoteNodes(pw, request);
  }

  private void dumpActionsInAllNodes(PrintWriter pw, String inStr) {
    String localhost = new Host().getHostname().trim();
    String request = localhost + ":printactions";
    // A null inStr sends the bare command without a trailing ":".
    if (inStr != null) {
      request += ":" + inStr;
    }
    processRequestOnRemoteNodes(pw, request);
  }

  private void dumpRepositoryInAllNodes(PrintWriter pw, String inStr) {
    String localhost = new Host().getHostname().trim();
    String request = localhost + ":printrepository";
    processRequestOnRemoteNodes(pw, request);
  }

  private void dumpRemoteInventoryLocation(PrintWriter pw, String node) {
    String localhost = new Host().getHostname().trim();
    String request = localhost + ":getInventoryLocation:" + node;
    // The request is sent only when node differs from this hostname (case-sensitive), so asking
    // for the local node writes nothing.
    if (!node.equals(localhost)) {
      List<String> hosts = new ArrayList<String>();
      hosts.add(node);
      processRequestOnRemoteNodes(pw, request, hosts);
    }
  }

}
