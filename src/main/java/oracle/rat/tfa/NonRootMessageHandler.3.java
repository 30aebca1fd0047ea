package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class NonRootMessageHandler implements Runnable {

  private void dumpConfigInNodes(PrintWriter writer, String nodeName, String configName) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":printconfig:node=local~name=" + configName;
    List nodeNames = new ArrayList();
    if (!nodeName.equals("") && !nodeName.equalsIgnoreCase("local")) {
      if (nodeName.equalsIgnoreCase("all")) {
        nodeNames.addAll(TFAHost.getHostsInTFA());
      } else {
        String[] nodes = nodeName.split(",");

        for (String node : nodes) {
          nodeNames.add(node.trim());
        }
      }
    }
    processRequestOnRemoteNodes(writer, messageStr, nodeNames);
  }

  private void dumpInventoryInNodes(PrintWriter writer, String nodeName) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":printinventory";
    List nodeNames = new ArrayList();
    if (!nodeName.equals("") && !nodeName.equals("local")) {
      if (nodeName.equals("all")) {
        nodeNames.addAll(TFAHost.getHostsInTFA());
      } else {
        String[] nodes = nodeName.split(",");
        for (String node : nodes) {
          nodeNames.add(node.trim());
        }
      }
    }
    if (nodeNames.contains(localNode)) {
      TFAInventoryManager.printInventory(writer);
    }
    processRequestOnRemoteNodes(writer, messageStr, nodeNames);
    if (nodeName.equals("all")) {
      List cellNames = new ArrayList();
      if (new File(Properties.internalDir + File.separator + "cellnames.txt").exists()) {
        try (BufferedReader br = new BufferedReader(new FileReader(Properties.internalDir + File.separator + "cellnames.txt"))) {
          String cellName;
          while ((cellName = br.readLine()) != null) {
            cellNames.add(cellName.trim());
          }
          br.close();
          if (cellNames.size() > 0) {
            TFACLogger.logger.debug("No of cells : " + cellNames.size());
            Iterator<String> iterator = cellNames.iterator();
            do {
              cellName = iterator.next();
              String cellInventoryXmlPath =
                  Properties.inventoryDir + File.separator + "inventory_" + cellName + ".xml";
              if (new File(cellInventoryXmlPath).exists()) {
                TFACLogger.logger.debug("Inventory File exists : " + cellInventoryXmlPath);
                CreateFileEntitiesFromXml entitiesFromXml = new CreateFileEntitiesFromXml(cellInventoryXmlPath);
                Vector fileEntities = entitiesFromXml.getFileEntities();
                FileEntity file;
                for (Iterator fileIterator = fileEntities.iterator(); fileIterator.hasNext();
                    file.printFileDetails(writer, cellName)) {
                  file = (FileEntity) fileIterator.next();
                }
              }
            } while (iterator.hasNext());
          }
        } catch (FileNotFoundException e) {
          TFACLogger.logger.error("MessageHandler : FileNotFoundException encountered in " + "printinventory");
        } catch (IOException e) {
          TFACLogger.logger.error("IOException encountered in printinventory");
        }
      }
    }
  }

  private void dumpOngoingCollectionsInAllNodes(PrintWriter writer) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printOngoingCollections";
    processRequestOnRemoteNodes(writer, messageStr);
  }

  private void dumpActionsInAllNodes(PrintWriter writer, String nodeName) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printactions";
    if (nodeName != null) {
      messageStr += ":" + nodeName;
    }
    processRequestOnRemoteNodes(writer, messageStr);
  }

  private void dumpRepositoryInAllNodes(PrintWriter writer, String nodeName) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printrepository";
    processRequestOnRemoteNodes(writer, messageStr);
  }

  private void dumpRemoteInventoryLocation(PrintWriter writer, String nodeName) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":getInventoryLocation:" + nodeName;
    if (!nodeName.equals(localNode)) {
      List nodeNames = new ArrayList();
      nodeNames.add(nodeName);
      processRequestOnRemoteNodes(writer, messageStr, nodeNames);
    }
  }

  private void dumpRemoteRepositoryLocation(PrintWriter writer, String nodeName) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":getRepositoryLocation:" + nodeName;
    if (!nodeName.equals(localNode)) {
      List nodeNames = new ArrayList();
      nodeNames.add(nodeName);
      processRequestOnRemoteNodes(writer, messageStr, nodeNames);
    }
  }

  private void dumpInventoryRunStatsInAllNodes(PrintWriter writer) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printinvrunstat";
    processRequestOnRemoteNodes(writer, messageStr);
  }

  private void setConfigInAllNodes(PrintWriter writer, String configValues) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":setconfig:" + configValues;
    processRequestOnRemoteNodes(writer, messageStr);
  }

  private void printLogInAllNodes(PrintWriter writer) {

    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printlog";
    processRequestOnRemoteNodes(writer, messageStr);
  }

  private void doSearchInAllNodes(PrintWriter writer, String query) {

    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "searchusingtnt";
    String node = null;
    if (query != null) {
      messageStr += ":" + query;
      String[] tokens = query.split("~", -1);
      // for nodes
      node = tokens[7].trim();
    }
    List hostsInTFA = TFAHost.getHostsInTFA();
    List nodeNames = new ArrayList();
    for (String host : (List<String>) hostsInTFA) {
      if ((node == null) || (node.equals("")) || (node.indexOf(host) >= 0)) {
        nodeNames.add(host);
      }
    }
    processRequestOnRemoteNodes(writer, messageStr, nodeNames);
  }

  public String getTFAHome(String remoteHost) {

    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "printtfahome";

    String tfaHome = processRequestOnRemoteNode(remoteHost, messageStr);
    TFACLogger.logger.debug("TFA HOME in getTFAHome : " + tfaHome);
    return tfaHome;
  }

  private void initiateZipTransferUsingTag(String remoteHost, String tag, PrintWriter writer) {
    String localNode = new Host().getHostname().trim();
    String fileName = getCommandFromTag(tag);
    if (fileName == null) {
      return;
    }
    File file = new File(fileName);
    long length = file.length();
    String messageStr = localNode + ":" + "zipreadyfortransferusingtag:" + tag + ":" + length;

    TFACLogger.logger.debug("Making secure socket connection to " + remoteHost);
    TFACLogger.logger.debug("Sending message that file is ready for transfer " + tag);
    try (SSLSocket remoteServerHandle = SocketManager.getSecureSocketConnection(remoteHost.trim(),
        Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
      if (remoteServerHandle == null) {
        writer.println("Connection refused!" + remoteHost);
      } else {
        try (PrintWriter remoteServerOutputStream = new PrintWriter(
            remoteServerHandle.getOutputStream(), true)) {
          remoteServerOutputStream.println(messageStr);
          remoteServerOutputStream.close();
        } catch (IOException ioe) {
          TFACLogger.logger.error(
              "IOException while sending " + "request : " + ioe.getMessage(), ioe);
        }
      }
    } catch (IOException e) {
      TFACLogger.logger.error("IOException in sending message that file is " + "ready for transfer");
    }
  }

  private boolean checkDbExistence(String message, String clientIpAddressNameAlias) {
    String[] tokens = message.trim().split(":");
    String database = tokens[0];
    String[] nodes = null;
    String hostName = new Host().getHostname().trim();

    if ((tokens.length > 1) && (tokens[1] != null) && (!tokens[1].equals(""))) {
      nodes = tokens[1].split(",");
      for (String node : nodes) {
        TFACLogger.logger.debug("checkDbExistence : " + node);
      }
    }
    TFACLogger.logger.debug("Checking for existence of database : " + database + " in nodes : "
        + nodes);
    boolean dbExists = false;
    List listNodes = null;
    if ((nodes != null) && (nodes.length > 0)) {
      listNodes = Arrays.asList(nodes);
    }
    if ((nodes == null)
        || ((listNodes != null) && ((listNodes.contains("local")) || (listNodes.contains(hostName))))) {
      Vector directoryMappings = DirectoryMappings.getInstance().getDirectories();
      Set databases = new HashSet();
      for (DirectoryMappingType directoryMapping : (Vector<DirectoryMappingType>) directoryMappings) {
        databases.add(directoryMapping.database);
      }
      if ((databases.contains(database.toLowerCase())) || (databases.contains(database.toUpperCase()))) {
        dbExists = true;
      }
      TFACLogger.logger.debug("Database in DirectoryMappings exists : " + dbExists);
    }
    if (dbExists) {
      return dbExists;
    }

    String node = "";

    if (nodes != null) {
      for (String remoteNode : nodes) {
        if (!remoteNode.equals("local")) {
          String status =
              RemoteUtil.performActionsInNode(database, null, "checkdbexistence", "DB EXISTS",
                  "DB DOES NOT EXIST", false, remoteNode);
          TFACLogger.logger.debug("Database exists STATUS for " + database + " : " + status);
          if (status.equals("DB EXISTS")) {
            return true;
          }
        }
      }
    } else if (clientIpAddressNameAlias.equalsIgnoreCase(hostName)) {
      EntityCursor<TFAHost> entities = null;
      try {
        CursorConfig cursorConfig = new CursorConfig();
        cursorConfig.setReadUncommitted(true);
        entities =
            DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class, TFAHost.class)
                .entities(null, cursorConfig);
        for (TFAHost tfaHost : entities) {
          node = tfaHost.getHostname();
          String status =
              performActionsInNode(database, null, "checkdbexistence", "DB EXISTS",
                  "DB DOES NOT EXIST", false, node);
          TFACLogger.logger.debug("Database exists STATUS: " + status);
          if (status.equals("DB EXISTS")) {
            dbExists = true;
            break;
          }
        }

      } catch (Exception e) {
        TFACLogger.logger.info("MessageHandler : Exception in checkDbExistence");
      } finally {
        try {
          entities.close();
        } catch (Exception e) {
          TFACLogger.logger
              .error("MessageHandler : Exception while closing the cursor in checkDbExistence");
        }
      }
    }
    return dbExists;
  }

  private void sendCommandToRemoteHostPrint(String remoteHost, String messageStr,
      PrintWriter writer, String dir, String reqUser) {
    TFACLogger.logger.debug("Sending command " + messageStr + " to remote host : " + remoteHost);

    String localNode = new Host().getHostname().trim();
    processRequestOnRemoteNode(remoteHost, writer, localNode + ":runcommandinhost:su " + reqUser
        + " -c " + messageStr + ":" + dir);
  }

  private void checkTagExistsInNodes(PrintWriter writer, String nodesString, String tag) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "checktagexists:" + tag;
    List nodesList = Arrays.asList(nodesString.split(" "));
    processRequestOnRemoteNodes(writer, messageStr, nodesList);
  }

  private String getInventoryRunStatus() {
    String status = InventoryRun.getInventoryStatus();
    TFACLogger.logger.debug("Status of Inventory Run : " + status);
    return status;
  }

  private void addDirectoryInNodes(String directoryName, PrintWriter writer, String nodesString) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "adddirectory:" + directoryName;
    boolean local = false;
    List nodesList = new ArrayList();
    if (nodesString.equals("all")) {
      for (String node : TFAHost.getHostsInTFA()) {
        nodesList.add(node);
      }
    } else {
      String[] nodes = nodesString.split(",");
      for (String node : nodes) {
        nodesList.add(node.trim());
      }
      if (!nodesString.contains(localNode)) {
        local = true;
      }
    }
    processRequestOnRemoteNodes(writer, messageStr, nodesList, local);
  }

  private void modifyDirectoryInNodes(String directoryName, PrintWriter writer, String nodesString) {
    String localNode = new Host().getHostname().trim();
    String messageStr = localNode + ":" + "modifydirectorypermission:" + directoryName;
    boolean local = false;
    List nodesList = new ArrayList();
    if (nodesString.equals("all")) {
      for (String node : TFAHost.getHostsInTFA()) {
        nodesList.add(node);
      }
    } else {
      String[] nodes = nodesString.split(",");
      for (String node : nodes) {
        nodesList.add(node.trim());
      }
      if (!nodesString.contains(localNode)) {
        local = true;
      }
    }
    processRequestOnRemoteNodes(writer, messageStr, nodesList, local);
  }
}
