package oracle.rat.tfa;
import java.io.BufferedReader;
import java.net.Socket;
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
import com.sleepycat.persist.EntityCursor;
import java.io.BufferedWriter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import oracle.rat.tfa.index.TFAIndexSearcher;
import oracle.rat.tfa.index.TFAIndexer;
import java.util.Vector;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.RemoteUtil;
import java.io.BufferedOutputStream;
import java.io.InputStream;
import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.managers.OrachkManager;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import oracle.rat.tfa.entity.Profile;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.handlers.OrachkMessageHandler;
import oracle.rat.tfa.util.Blackout;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;

/**
 * Builds "<localhost>:<command>[:args]" requests, sends them to other TFA nodes over SSL sockets
 * on the shared port, and copies their replies into the caller's PrintWriter.
 */
public class MessageHandler implements Runnable {

  private Socket socket;

  public MessageHandler(Socket socket) {
    this.socket = socket;
  }

  /**
   * One request line "<host>:<command>[:<args>]", optionally preceded by a line holding this
   * daemon's cookie (Properties.cookiesFile). A command outside isSecureCommand is served only to
   * a node of TFA or to a client that sent the cookie. doziptransfer and dozipdelete keep the
   * connection for the next request line; every other command ends it.
   */
  public void run() {
    Thread.currentThread().setName("MessageHandler");
    try (InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        BufferedReader in = new BufferedReader(new InputStreamReader(is));
        PrintWriter pw = new PrintWriter(os, true)) {
      String msg = in.readLine();
      boolean hasCookie = false;
      if (msg != null && msg.equals(Properties.getTFACookie())) {
        hasCookie = true;
        msg = in.readLine();
      }
      while (msg != null) {
        String[] tokens = msg.split(":");
        String host = tokens[0].trim();
        String command = tokens.length > 1 ? tokens[1].trim() : "";
        String args = tokens.length > 2 ? msg.substring(msg.indexOf(":", msg.indexOf(":") + 1) + 1) : null;
        TFACLogger.logger.debug("Host: " + host + " Name : " + command);
        if (!hasCookie && !isSecureCommand(command) && !isNodePartOfTFA(host)) {
          TFACLogger.logger.info("MessageHandler : refused " + command + " from " + host);
          pw.println("Request refused for host : " + host);
          pw.println("FAIL");
          break;
        }
        processRequest(host, command, args, pw, is, os);
        if (!command.equals("doziptransfer") && !command.equals("dozipdelete")) {
          break;
        }
        msg = in.readLine();
      }
    } catch (Exception e) {
      TFACLogger.logger.error("MessageHandler : " + e.getMessage(), e);
    } finally {
      try {
        socket.close();
      } catch (IOException e) {
        TFACLogger.logger.debug("MessageHandler : close " + e.getMessage());
      }
    }
  }

  /**
   * Writes this run's cookie to Properties.cookiesFile (owner only) and the store, where a local
   * root client reads it; called when the listener starts.
   */
  static void storeCookie() {
    MessageHandler handler = new MessageHandler(null);
    handler.updateCookieFile();
    FileHelper.setPermission(Properties.cookiesFile, "rw-------");
    handler.updateCookieInBdb();
  }

  private void processRequest(String host, String command, String args, PrintWriter pw, InputStream is, OutputStream os) throws Exception {
    String myHostName = new Host().getHostname().trim();
    boolean originating = host.equals(myHostName);
    String arg = args == null ? "" : args.trim();
    String[] fields = arg.split(Properties.TFAARGSEP);
    if (command.equals("checkTFAMain")) {
      pw.println("CheckOK");
    } else if (command.equals("checkTFAStatus") || command.equals("getproducerstatus") && !originating) {
      String status = "CheckOK!" + myHostName + "!" + Utilities.getPidOfTFAMain() + "!" + Global.getSocketPort() + "!" + Properties.tfaVersion + "!" + Properties.getTFABuildID();
      pw.println(arg.contains("noinv") ? status : status + "!" + getInventoryRunStatus());
      if (originating) {
        Utilities.checkTFAMainInAllNodes(pw);
      } else if (command.equals("getproducerstatus")) {
        // the status line alone: the originating node's getProducerStatus copies every line
        return;
      }
    } else if (command.equals("printbuildversion")) {
      pw.println(Properties.getTFABuildID());
    } else if (command.equals("checkversion")) {
      pw.println("TFA Version : " + Properties.tfaVersion);
    } else if (command.equals("getTFARunMode")) {
      pw.println("TFA_RUN_MODE:" + Properties.getTFARunMode());
    } else if (command.equals("printtfahome")) {
      pw.println(Properties.getTFAHome());
    } else if (command.equals("isCRSRunning")) {
      pw.println(Utilities.isCRSRunning() ? "SUCCESS" : "FAIL");
      return;
    } else if (command.equals("getproducerstatus") && originating) {
      getProducerStatus(pw);
    } else if (command.equals("printdirectories")) {
      String[] parts = (arg + ":::").split(":", -1);
      if (!parts[3].equals("") && !parts[3].equals("local")) {
        dumpDirectoriesInNodes(pw, parts[3], parts[0], parts[1], parts[2]);
      } else {
        TFADirectoryManager.dumpDirectories(pw, parts[0], parts[1], parts[2]);
      }
    } else if (command.equals("printcollections") || command.equals("printconfig")) {
      java.util.Map<String, String> filter = new java.util.HashMap<String, String>();
      for (String pair : arg.split("~")) {
        String[] kv = pair.split("=", 2);
        filter.put(kv[0].trim(), kv.length > 1 ? kv[1].trim() : "");
      }
      String nodes = filter.getOrDefault(command.equals("printconfig") ? "node" : "nodes", "local");
      if (command.equals("printconfig")) {
        Boolean match = "true".equals(filter.get("match"));
        if (nodes.equalsIgnoreCase("local")) {
          ConfigManager.printConfig(pw, filter.get("name"), match);
        } else {
          dumpConfigInNodes(pw, nodes, filter.get("name"), match);
        }
      } else if (nodes.equals("") || nodes.equalsIgnoreCase("local")) {
        CollectionManager.printCollections(pw, filter.get("time"), null);
      } else {
        dumpPrintcollectionInNodes(pw, filter.get("time"), nodes);
      }
    } else if (command.equals("printinventory")) {
      if (!arg.equals("") && !arg.equals("local")) {
        dumpInventoryInNodes(pw, arg);
      } else {
        TFAInventoryManager.printInventory(pw);
      }
    } else if (command.equals("printactions")) {
      Action.printAll(pw, args);
      if (originating) {
        dumpActionsInAllNodes(pw, args);
      }
    } else if (command.equals("printrepository")) {
      RepositoryManager.getInstance().printRepository(pw);
      if (originating) {
        dumpRepositoryInAllNodes(pw, arg);
      }
    } else if (command.equals("printinvrunstat")) {
      InventoryRun.print(pw);
      if (originating) {
        dumpInventoryRunStatsInAllNodes(pw);
      }
    } else if (command.equals("printOngoingCollections")) {
      Action.getOngoingCollections(pw);
      if (originating) {
        dumpOngoingCollectionsInAllNodes(pw);
      }
    } else if (command.equals("printlog")) {
      pw.println("Node: " + myHostName);
      if (originating) {
        printLogInAllNodes(pw);
      }
    } else if (command.equals("printipaddress")) {
      pw.println(myHostName + " : " + new Host().getPublicIp());
      if (originating) {
        printIPAddress(pw);
      }
    } else if (command.equals("getInventoryLocation")) {
      if (arg.equals(myHostName)) {
        pw.println(Properties.inventoryDir.trim() + "!");
      } else {
        dumpRemoteInventoryLocation(pw, arg);
      }
    } else if (command.equals("getRepositoryLocation")) {
      if (arg.equals(myHostName)) {
        pw.println(RepositoryManager.getInstance().getDirectory() + "!");
      } else {
        dumpRemoteRepositoryLocation(pw, arg);
      }
    } else if (command.equals("printlocationofrepository")) {
      pw.println(RepositoryManager.getInstance().getDirectory());
    } else if (command.equals("printmaxsizeofrepository")) {
      pw.println(RepositoryManager.getInstance().getMaxSizeMegabytes());
    } else if (command.equals("changerepositorydir")) {
      if (!checkForValidity(arg) && !isDirectoryEmpty(arg)) {
        pw.println("FAILED");
        return;
      }
      Utilities.updateConfigPropertiesFile("repositorydir", arg);
    } else if (command.equals("changerepositorysize")) {
      Utilities.updateConfigPropertiesFile("reposizeMB", Long.toString(Long.parseLong(arg)));
    } else if (command.equals("listtfausers")) {
      TFAAccessManager.listTFAUsers(pw, "root");
    } else if (command.equals("checkrepositoryisopen")) {
      pw.println(RepositoryManager.getInstance().isRepositoryOpen() ? "Repository is open" : "Repository is full and closed");
    } else if (command.equals("checkdbexistence")) {
      pw.println(checkDbExistence(arg, host) ? "DB EXISTS" : "DB DOES NOT EXIST");
    } else if (command.equals("checktagexists")) {
      if (originating && arg.contains(":")) {
        checkTagExistsInNodes(pw, arg.split(":")[1], fields[0]);
      } else if (new File(RepositoryManager.getInstance().getDirectory() + File.separator + arg.split(":")[0]).exists()) {
        pw.println("Tag already exists in host " + myHostName);
      }
    } else if (command.equals("checktfaaccess")) {
      pw.println(TFAAccessManager.checkUserAccess(arg.split(":")[0].trim()) ? "SUCCESS" : "FAILED");
      return;
    } else if (command.equals("gethashkey")) {
      pw.println(GPNPProfileXMLReader.getInstance().getHashKey());
    } else if (command.equals("printExaDom0")) {
      String exaDom0 = ExaDom0RegistryManager.getRegisteredExaDom0Host();
      pw.println(exaDom0 == null ? "NULL" : exaDom0);
    } else if (command.equals("startdiagcollection") || command.equals("runinventory")) {
      new Action(command, host, command.equals("runinventory") ? "tfactl" : "DiagCollectionThread", args).store();
      if (command.equals("runinventory")) {
        pw.println("SUCCESS");
        return;
      }
    } else if (command.equals("remotediagmonitor")) {
      String collectionId = fields[0].trim();
      Global.remoteColMessages.computeIfAbsent(collectionId, k -> new LinkedBlockingQueue<String>())
          .offer(command + ":" + host + ":" + arg.substring(arg.indexOf(":") + 1));
    } else if (command.equals("isCollectionRunning")) {
      pw.println(CollectionManager.isCollectionRunning(arg));
      return;
    } else if (command.equals("stopcollection")) {
      pw.println(CollectionManager.stopCollection(arg, pw, originating));
      return;
    } else if (command.equals("getEventfromNode")) {
      String events = CollectionManager.getEventfromNode(arg);
      pw.println(events.isEmpty() ? "NO DATA FOUND" : events);
    } else if (command.equals("doziptransfer")) {
      Collection collection = CollectionManager.getCollection(fields[1].trim());
      String name = null;
      if (collection != null) {
        if (fields[0].equals("zip")) {
          name = collection.getZipFileName();
        } else if (fields[0].equals("extrazip")) {
          name = collection.getZipFileName().replace(".zip", "") + "_" + (Integer.parseInt(fields[2].trim()) + 1) + ".zip";
        } else if (fields[0].equals("ziptxt")) {
          name = collection.getZipInfoFileName();
        } else if (fields[0].equals("log")) {
          name = collection.getDiagcollectLog();
        }
      }
      sendFile(name == null ? null : collection.getTag() + File.separator + name, pw, os);
      return;
    } else if (command.equals("dozipdelete")) {
      String repository = RepositoryManager.getInstance().getDirectory();
      File file = new File(repository + File.separator + (fields.length > 1 ? fields[1] + File.separator : "") + fields[0]);
      if (!arg.contains("..") && !isSymbolicLink(file) && (file.isFile() || isDirectoryEmpty(file.getPath()))) {
        file.delete();
      }
      return;
    } else if (command.equals("startziptransferusingtag")) {
      sendFile(getCommandFromTag(arg), pw, os);
      return;
    } else if (command.equals("zipreadyfortransferusingtag")) {
      receiveFileFromNodeUsingTag(host, fields[0], fields[1]);
      if (fields[0].equals(".walletpass")) {
        updateWalletPasswordInBdb();
      }
    } else if (command.equals("transferfile")) {
      pw.println("READY_TO_RECIVE_FILE");
      new TransferFile(fields[2], fields[0], fields[1], RepositoryManager.getInstance().getDirectory(), is).doFileTransfer();
      pw.println("SUCCESS");
      return;
    } else if (command.equals("runcommandinhost")) {
      String[] su = fields[0].startsWith("su ") ? fields[0].split(" -c ", 2) : new String[] {fields[0]};
      String tag = su[su.length - 1].trim();
      String cmd = getCommandFromTag(tag);
      if (cmd == null) {
        pw.println("ERROR: Invalid Tag : " + tag);
      } else {
        String extra = fields.length > 1 ? fields[1].split(";")[0].trim() : "";
        // su hands cmd to a shell, so each word of the sender's arguments goes in single quotes
        if (su.length > 1 && !extra.isEmpty()) {
          extra = "'" + String.join("' '", extra.replace("'", "'\\''").split("\\s+")) + "'";
        }
        cmd = extra.isEmpty() ? cmd : cmd + " " + extra;
        Process process = su.length > 1 ? Runtime.getRuntime().exec(new String[] {"su", su[0].substring(3).trim(), "-c", cmd}) : Runtime.getRuntime().exec(cmd);
        try (BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
          String line;
          while ((line = out.readLine()) != null) {
            pw.println(line);
          }
        }
        process.waitFor();
      }
    } else if (command.equals("executecommand")) {
      sendCommandToRemoteHost(fields[0], arg.substring(arg.indexOf(":") + 1), pw);
    } else if (command.equals("getMergedCollection") || command.equals("setMergedCollection")) {
      if (args == null) {
        pw.println(Global.MCInitiatingNode + ":" + Global.MCCollectionID);
      } else {
        pw.println(Global.getMergedCollection(host, arg));
      }
    } else if (command.equals("resetMasterNodeMCVariables")) {
      Global.resetMergedCollectionVariables(arg);
    } else if (command.equals("getComponentsForMC")) {
      String components = getComponentsForMC(arg);
      if (components != null) {
        pw.println(components);
      }
    } else if (command.equals("setmaster")) {
      Global.master_node = arg;
    } else if (command.equals("hostsync")) {
      TFAHostManager.addHostOnly(fields[0] + ":" + fields[1], "", "", getRemoteTFAHome(fields[0]));
      pw.println("SUCCESS");
      return;
    } else if (command.equals("printhosts")) {
      TFAHost.printAll(pw);
    } else if (command.equals("updatehost")) {
      pw.println(TFAHostManager.updateHost());
      return;
    } else if (command.equals("removehost") || command.equals("deletehostfromnode")) {
      pw.println(TFAHostManager.removeHost(arg, host));
    } else if (command.equals("checkremovedhost")) {
      if (TFAHostManager.isRemoteNodeRemovedFromTFA(arg)) {
        pw.println("REMOVED");
      }
    } else if (command.equals("sendselfuninstalltohost")) {
      sendSelfUninstallToHosts(pw);
    } else if (command.equals("stopSecureTFAThread")) {
      if (Global.secureTFAThread != null) {
        Global.secureTFAThread.stopThread();
      }
    } else if (command.equals("restartNode")) {
      Properties.restartTFA();
    } else if (command.equals("syncpatch")) {
      updateBuildFile(arg);
    } else if (command.equals("setconfig") || command.equals("unsetconfig")) {
      if (fields.length > 3 && fields[3].trim().equals("ahfconfig")) {
        for (String key : fields[0].split(",")) {
          if (command.equals("unsetconfig")) {
            Utilities.removeConfiguration(key.trim(), fields[1].trim());
          } else {
            Utilities.updateUserAHFConfigPropFile(key.split("=", 2)[0].trim(), key.split("=", 2)[1].trim(), fields[1].trim());
          }
        }
      } else {
        if (originating && fields.length > 1 && fields[1].trim().equals("1")) {
          setConfigInAllNodes(pw, arg);
        }
        String[] kv = fields[0].split("=", 2);
        if (kv.length > 1) {
          String key = kv[0].trim();
          Utilities.updateConfigPropertiesFile(key, kv[1].trim());
          Global.setProperty(key, kv[1].trim(), Global.kvBool.containsKey(key) ? "BOOLEAN" : Global.kvInt.containsKey(key) ? "INTEGER" : "STRING");
          if (key.equalsIgnoreCase("redact")) {
            Global.redact = kv[1].trim().toLowerCase();
          }
        }
      }
    } else if (command.equals("blackout")) {
      String action = arg.split(" ")[0];
      if (action.equals("print")) {
        Blackout.printBlackouts(pw, Arrays.asList(myHostName));
      } else if (action.equals("update") && arg.contains(" -nodes ")) {
        Blackout.updateNode(arg.substring(arg.indexOf("-info ") + 6, arg.lastIndexOf(" -nodes ")), arg.substring(arg.lastIndexOf(" -nodes ") + 8).trim());
      } else if (arg.contains(" -nodes ")) {
        updateBlackouts(action, arg, pw);
      }
    } else if (command.equals("orachkmsg")) {
      new OrachkMessageHandler(host, args, pw).process();
    } else if (command.equals("removedirectory")) {
      if (originating && fields.length > 1 && !fields[1].equals("local")) {
        pw.println(removeDirectoryInNodes(pw, fields[0], fields[1]));
      } else {
        pw.println(TFADirectoryManager.removeDirectory(fields[0], pw, false));
      }
    } else if (command.equals("removesubdirectories")) {
      if (originating && fields.length > 1 && !fields[1].equals("local")) {
        pw.println(removeSubDirectoryInNodes(pw, fields[0], fields[1]));
      } else {
        pw.println(TFADirectoryManager.removeSubDirectories(fields[0], pw));
      }
    } else if (command.equals("adddirectory")) {
      String nodes = addDirectory(fields, pw);
      if (originating && !nodes.equals("")) {
        addDirectoryInNodes(arg, pw, nodes);
      }
    } else if (command.equals("modifydirectorypermission") || command.equals("modifydirectorycomponent")) {
      String nodes = fields.length > 4 ? fields[4].trim() : "";
      if (nodes.equals("") || nodes.equals("local") || nodes.equals("all") || nodes.contains(myHostName)) {
        String dir = new File(fields[0].trim()).getCanonicalPath();
        pw.println(command.equals("modifydirectorycomponent") ? TFADirectoryManager.modifyDirectoryComponents(dir, Arrays.asList(fields[1].split(",")))
            : TFADirectoryManager.modifyDirectoryPermission(dir, fields[1].trim(), fields.length > 2 && !fields[2].trim().equals("") ? fields[2].trim() : null, fields.length > 3 && fields[3].trim().equals("1")));
      }
      if (originating && !nodes.equals("")) {
        modifyDirectoryInNodes(arg, pw, nodes, command.equals("modifydirectorycomponent") ? "component" : "permission");
      }
    } else if (command.equals("searchusingtnt")) {
      if (NonRootMessageHandler.searchUsingTnt(pw, args) && originating) {
        doSearchInAllNodes(pw, args);
      }
    } else if (command.equals("indexSearch") || command.equals("indexElement")) {
      boolean search = command.equals("indexSearch");
      String[] given = arg.split("_TFAARGSEP_");
      List<String> cmdArgs = new ArrayList<String>(Arrays.asList("-tfahome", Properties.getTFAHome(), "-indexloc", Properties.outputDir + File.separator + "index"));
      for (int i = search ? 1 : 0; i < given.length; i++) {
        cmdArgs.add(search ? given[i] : given[i].equals("-c") ? "-l" : Utilities.unMaskSplChars(given[i]));
      }
      if (search) {
        pw.println(myHostName + "_TFAOPSEP_" + TFAIndexSearcher.indexSearch(cmdArgs.toArray(new String[0])));
      } else {
        TFAIndexer.indexElement(cmdArgs.toArray(new String[0]));
      }
    } else if (command.equals("deregisterNode")) {
      Utilities.deregisterNode(pw, args);
      if (originating && Arrays.asList(arg.split("_TFAARGSEP_")).contains("-c")) {
        RemoteUtil.performActionsInRemoteNodes(arg, pw, "deregisterNode", "DONE", "FAIL", true);
      }
    } else if (command.equals("checkautopatchingenabled")) {
      pw.println("Auto patching : " + ("true".equalsIgnoreCase(Utilities.getpropertyValue("autopatching", Properties.internalDir + File.separator + "config.properties")) ? "enabled" : "disabled") + "!" + myHostName);
      if (originating) {
        checkAutoPatchingInAllNodes(pw);
      }
    } else if (command.equals("checkkeystoresupdated")) {
      pw.println("Key stores updated : " + (new File(Properties.dataDir, "server.jks").exists() && new File(Properties.dataDir, "client.jks").exists()) + "!" + myHostName);
      if (originating) {
        checkKeyStoresUpdatedInAllNodes(pw);
      }
    } else if (command.equals("restrictprotocol")) {
      for (String protocol : arg.split(",")) {
        if (!Global.restrictedProtocols.contains(protocol.trim())) {
          Global.restrictedProtocols.add(protocol.trim());
        }
      }
      Utilities.updateConfigPropertiesFile("restrictedProtocols", String.join(",", Global.restrictedProtocols));
      pw.println("Restricted : " + Global.restrictedProtocols + "!" + myHostName);
    } else if (command.equals("createuserkey")) {
      pw.println(createUserKey(fields[0].trim()));
    } else if (command.equals("copytagfile")) {
      initiateZipTransferUsingTag(fields[0].trim(), fields[1].trim(), pw);
    } else if (command.equals("executecommandprint")) {
      sendCommandToRemoteHostPrint(fields[0].trim(), fields[1].trim(), pw, fields.length > 2 ? fields[2].trim() : "");
    } else {
      pw.println("Unknown or Invalid Action received : " + command);
      pw.println("FAIL");
      return;
    }
    pw.println("DONE");
  }

  /**
   * The local half of adddirectory "<dir>[:-node n1,n2][:-d db][:-i inst][:-r comp,comp%k|v]
   * [:-noexclusions|-collectall]", registered for the directory's owner when this host is among
   * the nodes. Returns the node list.
   */
  private String addDirectory(String[] fields, PrintWriter pw) throws IOException {
    String nodes = "", database = "", instance = "", policy = "exclusions";
    List<String> components = new ArrayList<String>(), subComponents = new ArrayList<String>();
    for (int i = 1; i < fields.length; i++) {
      String opt = fields[i].trim(), value = opt.contains(" ") ? opt.substring(opt.indexOf(" ") + 1).trim() : "";
      if (opt.equals("-noexclusions") || opt.equals("-collectall")) {
        policy = opt.substring(1);
      } else if (opt.startsWith("-node")) {
        nodes = value;
      } else if (opt.startsWith("-i")) {
        instance = value;
      } else if (opt.startsWith("-d")) {
        database = value;
      } else if (opt.startsWith("-r")) {
        for (String comp : value.split(",")) {
          if (comp.contains("%")) {
            subComponents.add(comp);
          }
          if (!comp.equals("")) {
            components.add(comp.split("%")[0].trim());
          }
        }
      }
    }
    File dir = new File(fields[0].trim());
    if (!dir.isDirectory()) {
      pw.println("FAILED. Directory " + fields[0] + " does not exist.");
    } else if (nodes.equals("") || nodes.equals("local") || nodes.equals("all") || nodes.contains(new Host().getHostname().trim())) {
      pw.println(TFADirectoryManager.addDirectory(fields[0].trim(), database, instance, components, subComponents, "", pw, true,
          FileHelper.getFileOwner(dir.getCanonicalPath()), policy, policy.equals("collectall")));
    }
    return nodes;
  }

  /**
   * add, remove or clear "-targettype t -target x -event e -timeout 1h -reason r -docollection
   * -container cdb -nodes n1,n2" as the originating node sent it, for each listed node that is
   * this host or answers.
   */
  private void updateBlackouts(String action, String arg, PrintWriter pw) {
    java.util.Map<String, String> opts = new java.util.HashMap<String, String>();
    for (String opt : arg.trim().replaceAll("\\s+", " ").split(" -")) {
      opts.put(opt.split(" ", 2)[0], opt.contains(" ") ? opt.substring(opt.indexOf(" ") + 1) : "");
    }
    String type = opts.get("targettype");
    boolean all = "ALL".equals(type);
    String target = all ? "ALL" : opts.getOrDefault("target", "ALL");
    String events = all ? "ALL" : opts.getOrDefault("event", "ALL");
    if (opts.containsKey("container") && type != null && (type.equalsIgnoreCase("PDB") || type.equals("PDB_TABLESPACE") || type.equals("DB_TABLESPACE"))) {
      target += "_CDBNAME_" + opts.get("container");
    }
    String timeout = opts.getOrDefault("timeout", "24h");
    Date to = Utilities.addToCurrentTime(timeout.equalsIgnoreCase("NONE") ? "1N" : timeout);
    for (String node : opts.get("nodes").trim().split(",")) {
      if (!node.equals(Global.myhostname) && !pingHost(node)) {
        pw.println("Failed to " + action + " Blackout, host: " + node + " is down or is not valid.");
      } else if (action.equals("add")) {
        Blackout.add(node, type, target, events, new Date(), to, opts.getOrDefault("reason", "NA"), opts.containsKey("docollection"));
      } else if (action.equals("remove")) {
        Blackout.delete(node, type, target, events);
      } else if (action.equals("clear")) {
        if (type != null && !type.equals("")) {
          Blackout.clearTargetType(type, node);
        } else {
          Blackout.clearHost(node);
        }
      }
    }
  }

  /**
   * A key pair for a user of this host, as the install makes one: internal/.root/<user>_mykey.rsa
   * (PKCS#8, owner only) and its ".pub" line "ssh-rsa <key> <user>". An existing key is kept.
   */
  private String createUserKey(String user) throws Exception {
    File key = new File(Properties.internalDir + File.separator + ".root", Properties.getEscapedUserName(user) + "_mykey.rsa");
    if (key.exists()) {
      return "Key for user " + user + " already exists";
    }
    KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
    generator.initialize(2048);
    KeyPair pair = generator.generateKeyPair();
    Files.write(key.toPath(), ("-----BEGIN PRIVATE KEY-----\n" + Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()) + "\n-----END PRIVATE KEY-----\n").getBytes());
    FileHelper.setPermission(key.getPath(), "rw-------");
    Files.write(Paths.get(key.getPath() + ".pub"), ("ssh-rsa " + Base64.getEncoder().encodeToString(pair.getPublic().getEncoded()) + " " + user + "\n").getBytes());
    return "Created key for user " + user;
  }

  /**
   * "INITIATING" and the file's bytes, or "FAIL" when there is no such file.
   */
  private void sendFile(String path, PrintWriter pw, OutputStream os) throws IOException {
    if (path == null || !new File(path).isFile()) {
      pw.println("FAIL");
      return;
    }
    pw.println("INITIATING");
    Files.copy(Paths.get(path), os);
    os.flush();
  }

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

    //Requests the repository location from the given host
	/**
	 * <node-host-name>:getRepositoryLocation:<target-host-name>
	 * 
	 */
	private void dumpRemoteRepositoryLocation(PrintWriter out, String host)
	{        	
		
		String localHostName = new Host().getHostname().trim();
		
	    String msg = localHostName + ":getRepositoryLocation:"+host;
	    
		// For the local host, no request is sent and nothing is written to out.
		if( !host.equals(localHostName)) 
		{
			List<String> hosts = new ArrayList();
			hosts.add(host);
			processRequestOnRemoteNodes(out, msg, hosts);
		}		    
	}
	
	
	//Dumps information of inventory process from all hosts
	/**
	 * <node-host-name>:printinvrunstat
	 * 
	 */
	private void dumpInventoryRunStatsInAllNodes(PrintWriter out)
	{   
	    String localHostName = new Host().getHostname().trim();	    
		
	    String msg = localHostName + ":printinvrunstat";
	    
	    processRequestOnRemoteNodes(out, msg);	         
	}
	
	
	//Sets configuration in all nodes in the RAT cluster
	/**
	 * <node-host-name>:setconfig:<config>
	 * 
	 */
	private void setConfigInAllNodes(PrintWriter out, String cmd)
	{        
		String localHostName = new Host().getHostname().trim();
		
	    String msg = localHostName + ":setconfig:"+cmd;	    
	    
	    processRequestOnRemoteNodes(out, msg);	         
	}
	
	
	//Prints log in all nodes in the RAT cluster
	/**
	 * <node-host-name>:printlog
	 * 
	 */
	private void printLogInAllNodes(PrintWriter out)
	{        
	    String localHostName = new Host().getHostname().trim();
	    	
	    String msg = localHostName + ":printlog";
	    
	    processRequestOnRemoteNodes(out, msg);
	}
	
	
	//Search in all nodes, limited to the hosts named in the eighth search field if it is given
	/**
	 * <node-host-name>:searchusingtnt:<search-string>
	 * 
	 */
	private void doSearchInAllNodes(PrintWriter out, String search)
	{    
		String hostName, cmdToExecute;

		String localHostName = new Host().getHostname().trim();
		
	    String msg = localHostName + ":searchusingtnt";
	    
		if( search != null) 
		{
			msg = msg + ":" + search;
		
			String []sA = search.split("~",-1);
			// The split keeps trailing empty fields because of the -1 limit, so an eighth field
			// that is blank still exists, but a search with fewer than eight "~"-separated fields
			// throws ArrayIndexOutOfBoundsException here.
			cmdToExecute = sA[7].trim();
		} else
			cmdToExecute = null;
		
		List<String> hosts = TFAHost.getHostsInTFA();
		List<String> hotList = new ArrayList<String>();
		Iterator<String> iter = hosts.iterator();
		while (iter.hasNext()) {
	         hostName = iter.next();
	         // A null or empty host field selects every TFA host. Otherwise only the hosts named in
	         // it are selected.
	         if (cmdToExecute == null || cmdToExecute.equals("") || Arrays.asList(cmdToExecute.split("[,\\s]+")).contains(hostName)) {
	        	 hotList.add(hostName);
	         }
	    }

		processRequestOnRemoteNodes(out, msg, hotList);
	}
	
	
	/*
	 * Updates cookie file using internal tfa cookie value
	 */
	private void updateCookieFile()
	{
		BufferedWriter writer = null;
		try
		{
			// The file is truncated before writing, and an IOException is logged rather than
			// thrown, so callers cannot tell whether the cookie reached disk.
			writer = new BufferedWriter(new FileWriter(Properties.cookiesFile));
			writer.write(Properties.getTFACookie());
    	}
    	catch(IOException e)
    	{
    		TFACLogger.logger.error("MessageHandler : IOException while updating cookie file");
    	}
    	finally 
    	{
    		try 
    		{
    			if (writer != null)
    			{
    				writer.close();
    			}
            } 
    		catch (IOException e) 
            {
            	TFACLogger.logger.error("MessageHandler : Exception in updateCookieFile while closing resources: "+e.getMessage());
            }
        }
	}
	
	
	/*
	 * updates tfa cookie in bdb
	 */
	private void updateCookieInBdb() 
	{
		
		String hostname = new Host().getHostname().trim();
		
		TFACookie tfaCookie = new TFACookie(hostname);
		
		tfaCookie.setCookie(Properties.getTFACookie());
				
		TFACookieDA da = new TFACookieDA();
		
		// put stores the entity, overwriting any existing record with the same primary key.
		da.pIdx.put(tfaCookie);
	}     
    
    
	/*
	 * Write latest buildId to .buildid file in the internal directory
	 */
	private void updateBuildFile(String buildid)
	{
		// FileWriter truncates the file, so it holds only the latest build id. A write failure is
		// only logged.
		try (BufferedWriter writer = new BufferedWriter(new FileWriter(Properties.internalDir+File.separator+".buildid"));) 
		{
            writer.write(buildid);
        } 
		catch (IOException e) 
		{
			TFACLogger.logger.error("IOException in updateBuildFile() : "+e.getMessage(),e);        	
        }
	}
	
	
	/*
	 * Update the ssl properties file in the internal directory
	 */
	private void writeSslConfig(String[] host) 
	{
    	String sslConfig = Properties.internalDir+File.separator+"ssl.properties";
    	File file = new File(sslConfig);
    	
    	/** Get the values from user **/
    	String serverCert = host[2];
    	String sKeyStorePass = host[3];
    	String sTrustStorePass = host[4];
    	String clientCert = host[5];
    	String cKeyStorePass = host[6];
    	String cTrustStorePass = host[7];
    	
    	/** Encrypt the passwords before writing in ssl properties file **/
    	try
    	{
    		// An exception here is only logged, and the values that were not reassigned are
    		// written out as they were received.
    		sKeyStorePass = EncryptionUtil.encrypt(sKeyStorePass);
    		sTrustStorePass = EncryptionUtil.encrypt(sTrustStorePass);
    		cKeyStorePass = EncryptionUtil.encrypt(cKeyStorePass);
    		cTrustStorePass = EncryptionUtil.encrypt(cTrustStorePass);
    	}
    	catch(Exception e)
    	{
    		TFACLogger.logger.error("Exception in writeSslConfig : "+e.getMessage(),e);
    	}
    	
    	/** If file exists just edit it, else create it **/
    	if( file.exists() )
    	{   		    		    
    		try (FileInputStream inStream  = new FileInputStream(sslConfig))
    		{   			
    			java.util.Properties prop = new java.util.Properties();
                // load the properties from the input stream
                prop.load(inStream);
                inStream.close();
                
                /** Update the values received from user **/
                prop.setProperty("serverCert", serverCert);
                prop.setProperty("serverKeyStorePass", sKeyStorePass);
                prop.setProperty("serverTrustStorePass", sTrustStorePass);
                
                prop.setProperty("clientCert", clientCert);
                prop.setProperty("clientKeyStorePass", cKeyStorePass);
                prop.setProperty("clientTrustStorePass", cTrustStorePass);
                
                // When the file already exists, entries other than these seven are kept. When it
                // is created below, only these seven are written.
                prop.setProperty("userCert", "1");
    			
    			// write properties to an output stream, opened only after loading so the existing entries are kept
                try (FileOutputStream outStream = new FileOutputStream(sslConfig))
                {
                    prop.store(outStream, null);
                    outStream.close();
                }
    		}
    		catch(IOException e)
        	{
        		TFACLogger.logger.error("IOException while updating sslconfig file: "+e.getMessage(),e);
        	}
    		catch(Exception e)
    		{
    			TFACLogger.logger.error("Exception while updating sslconfig file "+e.getMessage(),e);
    		}
    	}
    	else
    	{
    		try
    		{
    			// The FileWriter below creates the file even if this call fails, so this failure
    			// is only logged.
    			file.createNewFile();
    		}
    		catch(IOException e)
        	{
        		TFACLogger.logger.error("IOException while creating "+file+" : "+e.getMessage(),e);
        	}
    		
    		try(BufferedWriter writer = new BufferedWriter(new FileWriter(file, false)))
    		{
    			writer.write("serverCert="+serverCert+"\n");
    			writer.write("serverKeyStorePass="+sKeyStorePass+"\n");
    			writer.write("serverTrustStorePass="+sTrustStorePass+"\n");
    			
    			writer.write("clientCert="+clientCert+"\n");
    			writer.write("clientKeyStorePass="+cKeyStorePass+"\n");
    			writer.write("clientTrustStorePass="+cTrustStorePass+"\n");
    			
    			writer.write("userCert=1");
    			
    			writer.close();
    		}
    		catch(IOException e)
    		{
    			TFACLogger.logger.error("IOException while writing to "+file+" : "+e.getMessage(),e);
    		}
    	}
    	
    	/** Now, restrict the certificate files to the owner user **/
    	FileHelper.setPermission(serverCert, "rwx------");
    	FileHelper.setPermission(clientCert, "rwx------");
	}
	
	
	/*
	 * Checks whether the given directory is one of the known repository directories
	 */
	private boolean checkForValidity(String dir)
	{
		boolean flag = false;
		
		String tfaHome = Properties.getTFAHome();
		
		Set<String> directorySet = new HashSet<String>();
		
		/** 
		 * From the known list of events in zipEntity diskstore, find the directories that they belong to.
		 * Say, for /opt/oracle/tfa/repository/suptools/<db>/TFA/, it will fetch /opt/oracle/tfa/repository/suptools/
		 * Now, fetch the same for all the entities.
		 */
		EntityCursor<ZipEntity> zipIdx = DbManager.getInstance().getAllEntities(ZipEntity.class).entities();
		
		try
		{
			for(Iterator<ZipEntity> iter=zipIdx.iterator();iter.hasNext();)
			{
				ZipEntity zipEntity = iter.next();
				
				String str = zipEntity.getFileNameFull();
				
				TFACLogger.logger.debug("ZipFileName : "+str);
				
				if(str.contains(File.separator))
				{
					String base = str.substring(0,str.lastIndexOf(File.separator));
					// This drops the file name and then its parent directory, so
					// "/r/suptools/db1/x.zip" gives "/r/suptools". The path needs at least two
					// separators, because "a/b.zip" or "/x.zip" makes the second substring throw
					// StringIndexOutOfBoundsException.
					base = base.substring(0, str.substring(0,str.lastIndexOf(File.separator)).lastIndexOf(File.separator));
					
					directorySet.add(base);
					
					TFACLogger.logger.debug("baseDirectory : "+base);
				}
			}
		}
		finally 
		{
            // The cursor is closed in finally so that an exception from a bad entry name still
            // releases it.
            zipIdx.close();
        }
		
		
		/** If TFA is running on GI, then repository is present in DB's ORACLE_BASE directory **/		
		if(Properties.getInstallType().equals("GI"))
		{
			if(Properties.getOracleBase() != null)
			{
				directorySet.add(Properties.getOracleBase()+File.separator+"tfa"+File.separator+"repository");
			}
			else
			{
				String str = tfaHome;
				// This goes two levels above the TFA home, so "/u01/tfa/host1/tfa_home" yields
				// "/u01/tfa", and "/repository" is appended to it.
				str = str.substring(0, str.substring(0,str.lastIndexOf(File.separator)).lastIndexOf(File.separator));
				directorySet.add(str+File.separator+"repository");
			}
		}
		else if((Properties.getInstance().getNodeType().equals("ODA")) || (Properties.getInstance().getNodeType().equals("ODADom0")) || (Properties.getInstance().getNodeType().equals("ODAVMGuest")))
		{
			directorySet.add(tfaHome+File.separator+"repository");
		}			
		else /** For non-GI installation **/
		{
			// The host-name test is a plain substring match on the whole home path, not a match on
			// one path component.
			if(tfaHome.contains(new Host().getHostname().trim()))
			{
				String str = tfaHome;
				str = str.substring(0, str.substring(0,str.lastIndexOf(File.separator)).lastIndexOf(File.separator));
				directorySet.add(str+File.separator+"repository");
			}				
			else
			{
				directorySet.add(tfaHome+File.separator+"repository");	
			}			
		}
		
		TFACLogger.logger.debug("Valid directories for repository : "+directorySet);
		
		/** Check whether given dir matches any known directory **/
		if(dir.endsWith(File.separator))
		{
			// Only one trailing separator is removed, and the lookup is an exact string match.
			// "/r/suptools//" or a differently spelled path never matches.
			dir = dir.substring(0, dir.length()-1);
		}
		
		if(directorySet.contains(dir))
		{
			flag = true;
		}
		
		TFACLogger.logger.debug("Output of validity : "+flag);
		
		return flag;
	}
	
	
	/*
	 * Return true or false based on whether the directory is empty or not
	 */
	private boolean isDirectoryEmpty(String dir)
	{
		boolean flag = false;
		
		// A missing path or a regular file yields false, the same as a directory that has entries.
		File file = Paths.get(dir).toFile();
		
		if( file .isDirectory() ) 
		{
			if( file.list().length == 0) 
			{
				flag = true;				
			}
		}
		
		return flag;		
	} 
	
	
	/*
	 * Checks whether the database "<db-name>[:<node>,<node>...]" exists locally or on the given nodes
	 */
	private boolean checkDbExistence(String msg, String outBoundMsg)
	{
		boolean flag = false;
		
		// With "db1:" the trailing empty part is dropped, so length is 1 and it is treated like
		// "db1" with no node list.
		String[] dbName_node = msg.trim().split(":");
		String dbName = dbName_node[0];
		String[] nodeList = null;
		
		String localNode = new Host().getHostname().trim();		
		
		if(dbName_node.length > 1 && dbName_node[1] != null && !dbName_node[1].equals("")) 
		{
			nodeList = dbName_node[1].split(",");	
			
			for (String node : nodeList) 
			{				
				TFACLogger.logger.debug("checkDbExistence : "+node);
			}			
		}
		
		TFACLogger.logger.debug("Checking for existence of database : "+dbName+" in nodes : "+nodeList);
		
		List<String> nodes = null;
		if (nodeList != null && nodeList.length > 0)
		{
			nodes = Arrays.asList(nodeList);
		}
		
		/** Check the local directory mappings when no nodes are given or the local node is among them **/ 
		if( (nodeList == null) || 
           		( nodes != null && (nodes.contains("local") || (nodes.contains(localNode))) ))
           	{
			Vector<DirectoryMappingType> directories = DirectoryMappings.getInstance().getDirectories();
			
			Set<String> dbNames = new HashSet<String>();
			
			for(DirectoryMappingType directory : directories)
			{
				dbNames.add(directory.database);
			}
			
			// Check whether database exists in given node else check for other nodes
			if(dbNames.contains(dbName.toLowerCase()) || dbNames.contains(dbName.toUpperCase()))
			{
				flag = true;
			}
			
           		TFACLogger.logger.debug("Database in DirectoryMappings exists : "+flag);
           	}
			
			// If database found in current node, return true
			if(flag)return flag;
			
			String outMsg = "";
			
			// As the database is not found in current node, check remote nodes
			if( nodeList != null)
			{
			    // Every listed node except "local" is queried remotely, and the loop stops at the
			    // first "DB EXISTS" reply.
			    for(String node : nodeList)
			    {
			        if (!node.equals("local"))
			        {
                        outMsg = RemoteUtil.performActionsInNode(dbName, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, node);
                        
                        TFACLogger.logger.debug("Database exists STATUS for "+dbName+" : "+outMsg);
                        
                        if(outMsg.equals("DB EXISTS")) 
                        {
                            flag = true;
                            break;
                        }
			        }
			    }
			}
			else if(outBoundMsg.equalsIgnoreCase(localNode))
			{				
				List<String> remoteNodes = TFAHost.getHostsInTFA();
				
				/** If host is TFA, the database can be any. Hence, all hosts' databases should be searched **/				
				for(String remoteNode : remoteNodes)
				{
					outMsg = RemoteUtil.performActionsInNode(dbName, null, "checkdbexistence", "DB EXISTS", "DB DOES NOT EXIST", false, remoteNode);
					
					TFACLogger.logger.debug("Database exists STATUS: "+outMsg);
					
					if(outMsg.equals("DB EXISTS")) 
					{
						flag = true;
						break;
					}				
				}				
			}
		
				
		return flag;
	}
	
	
	/*
	 * Sends information to the given host that the zip file is ready to be transferred
	 */
	private void initiateZipTransferUsingTag(String oHost,String tagName,PrintWriter out) 
	{
		
		String localHostName = new Host().getHostname().trim();
		
		String cmdToExecute = getCommandFromTag(tagName);
		
		SSLSocket sock = null;
		
		// An unknown tag ends the method without sending anything and without writing to out.
		if( cmdToExecute == null)
		{
			return;
		}
		
		// If the file is missing, length() returns 0 and the message still announces a zero-length
		// file.
		long fileLength = new File(cmdToExecute).length(); 
		
		// The message format is "<local-host>:zipreadyfortransferusingtag:<tag>:<bytes>".
		String msg = localHostName + ":"+"zipreadyfortransferusingtag"+":"+tagName+":"+fileLength; 
		
		
		TFACLogger.logger.debug("Making secure socket connection to " + oHost);
	    
	    TFACLogger.logger.debug("Sending message that file is ready for transfer "+tagName);
	    
		try(
				SSLSocket soc = SocketManager.getSecureSocketConnection(oHost.trim(), Global.getSocketPort(), Properties.trustStore,
	                                            Properties.trustStorePassword);
				)
		{	
			sock = soc;
			
	        // A null resource in try-with-resources is allowed and is not closed, so this check is
	        // the only place a failed connection gets reported.
	        if (sock == null) 
	        {
	            out.println("Connection refused!" + oHost);
	            return;
	        }
	        
			// Writes message to the socket
			try (PrintWriter oSockWriter = new PrintWriter(sock.getOutputStream(), true)) 
			{
				oSockWriter.println(msg);
				oSockWriter.close();
			} 
	        catch (IOException e) 
	        {
	            TFACLogger.logger.error("IOException while sending request : "+e.getMessage(), e);
	        }
		}
		catch(IOException e)
		{			
			TFACLogger.logger.error("IOException in sending message that file is ready for transfer");
		}
	}

    private void receiveFileFromNodeUsingTag(String host, String tag, String size) {
        String myhostname = new Host().getHostname().trim();
        String tofile = getCommandFromTag(tag);
        if (tofile == null)
            return;
        String request = myhostname + ":startziptransferusingtag:" + tag;
        byte[] data = new byte[8192];
        try (SSLSocket socket = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
            if (socket == null) {
                TFACLogger.logger.error("Unable to connect to " + host);
            } else {
                try (PrintWriter iowriter = new PrintWriter(socket.getOutputStream(), true);
                        InputStream inputStream = socket.getInputStream();
                        BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));) {
                    TFACLogger.logger.debug("Requesting " + host + " to start file transfer from " + tofile);
                    iowriter.println(request);
                    String readerString = RemoteCollectionMonitor.readStatusLine(inputStream);
                    TFACLogger.logger.debug("Init String in receiveFileFromNodeUsingTag : " + readerString);
                    if ("INITIATING".equals(readerString)) {
                        TFACLogger.logger.debug("Reading from socket input stream of " + host + " to " + tofile);
                        int count = 0;
                        try (BufferedOutputStream out = new BufferedOutputStream(new FileOutputStream(tofile))) {
                            int total = 0;
                            // Stop once the expected number of bytes has been written
                            while ((count = inputStream.read(data)) != -1 && Long.valueOf(size) > total) {
                                out.write(data, 0, count);
                                out.flush();
                                total += count;
                                if (total == Long.valueOf(size).longValue()) {
                                    break;
                                }
                            }
                            out.close();
                            TFACLogger.logger.debug("Total number of bytes written = " + total);
                        } catch (IOException e) {
                            TFACLogger.logger.error("IOException while writing to file : " + e.getMessage(), e);
                        }
                        try {
                            if (tag.equals("server.jks") || tag.equals("client.jks") || tag.equals("ssl.properties") || tag.startsWith("walletfile-") || tag.equals("smtp.properties") || tag.startsWith("cellnames") || tag.equals("ewallet.p12") || tag.equals(".walletpass") || tag.startsWith("orachkzip-")) {
                                FileHelper.setPermission(tofile, "rwx------");
                                TFACLogger.logger.info("Changing permissions to 600 on " + tofile);
                            }
                            if (tag.equals("cellips")) {
                                FileHelper.setPermission(tofile, "rw-r--r--");
                                TFACLogger.logger.info("Changing permissions to 644 on " + tofile);
                            }
                            if (tag.startsWith("orachkzip-") && !Properties.isWindows()) {
                                if (tag.indexOf("_USER_") != -1) {
                                    String nonRootUser = tag.substring(tag.indexOf("_USER_") + 6).trim();
                                    TFACLogger.logger.debug("Orachk Non Root User : " + nonRootUser);
                                    if (nonRootUser != null && nonRootUser.length() > 0) {
                                        FileHelper.setOwner(tofile, nonRootUser);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            TFACLogger.logger.error("Exception in receiving file from remote node : " + e.getMessage(), e);
                        }
                    } else {
                        TFACLogger.logger.error("Failed to Read Remote File : " + readerString);
                    }
                } catch (IOException e) {
                    TFACLogger.logger.error("IOException while reading Socket Streams : " + e.getMessage(), e);
                }
                if (!socket.isClosed()) {
                    socket.close();
                }
            }
        } catch (IOException ioexc) {
            TFACLogger.logger.error("IOException in receiveFileFromNodeUsingTag : " + ioexc.getMessage(), ioexc);
        }
    }

    private void sendCommandToRemoteHostPrint(String host, String command, PrintWriter writer, String tag) {
        TFACLogger.logger.debug("Sending command " + command + " to remote host : " + host);
        String myhostname = new Host().getHostname().trim();
        String request = myhostname + ":" + "runcommandinhost:" + command + ":" + tag;
        processRequestOnRemoteNode(host, writer, request);
    }

    private void sendCommandToRemoteHost(String host, String command, PrintWriter writer) {
        TFACLogger.logger.debug("Sending command " + command + " to remote host : " + host);
        String myhostname = new Host().getHostname().trim();
        String request = myhostname + ":" + "runcommandinhost:" + command;
        processRequestOnRemoteNode(host, writer, request);

    }

    private void sendSelfUninstallToHosts(PrintWriter writer) {
        String myhostname = new Host().getHostname().trim();
        String request = myhostname + ":deletehostfromnode:" + myhostname;
        if (Global.master_node != null && Global.master_node.equals(myhostname)) {// Uninstalling the master node
            TFAHostManager.setMasterNode(true);
            String managerReq = myhostname + ":" + "setmaster:" + Global.master_node;
            BroadcastMessage broadcastM = new BroadcastMessage(managerReq);
            broadcastM.broadcast();
        }
        processRequestOnRemoteNodes(writer, request);// Send to all nodes
    }

    private void checkAutoPatchingInAllNodes(PrintWriter writer) {
        String myhostname = new Host().getHostname().trim();
        String request = myhostname + ":checkautopatchingenabled:";
        processRequestOnRemoteNodes(writer, request);// Send to all nodes
    }

    private void checkKeyStoresUpdatedInAllNodes(PrintWriter writer) {
        String myhostname = new Host().getHostname().trim();
        String request = myhostname + ":checkkeystoresupdated:";
        processRequestOnRemoteNodes(writer, request);// Send to all nodes
    }

    private void checkTagExistsInNodes(PrintWriter writer, String nodes, String tag) {
        String myhostname = new Host().getHostname().trim();
        String request = myhostname + ":checktagexists:" + tag;
        processRequestOnRemoteNodes(writer, request, Arrays.asList(nodes.split(" ")));// Send to the given nodes
    }

    private void updateWalletPasswordInBdb() {
        String myHostname = new Host().getHostname().trim();
        TFAWallet wallet = new TFAWallet(myHostname);
        wallet.setWalletPass(Properties.getInstance().getWalletPass());
        TFAWalletDA walletDA = new TFAWalletDA();
        walletDA.pIdx.put(wallet);
    }

    private String getInventoryRunStatus() {
        String status = InventoryRun.getInventoryStatus();
        TFACLogger.logger.debug("Status of Inventory Run : " + status);
        return status;
    }

    private void addDirectoryInNodes(String directory, PrintWriter writer, String nodes) {
        String myHostname = new Host().getHostname().trim();
        String request = myHostname + ":adddirectory:" + directory;
        boolean is_local_added = false;
        List<String> alldbnodes = new ArrayList<>();
        if (nodes.equals("all")) {
            for (String myhost : TFAHost.getHostsInTFA()) {
                alldbnodes.add(myhost);
            }
        } else {
            String dbnodes[] = nodes.split(",");
            for (String dbnode : dbnodes) {
                alldbnodes.add(dbnode.trim());
            }
            if (!(nodes.contains(myHostname))) {
                is_local_added = true;
            }
        }
        processRequestOnRemoteNodes(writer, request, alldbnodes, is_local_added);
    }

    private void modifyDirectoryInNodes(String directory, PrintWriter writer, String nodes, String type) {
        String myHostname = new Host().getHostname().trim();
        boolean is_local_added = false;
        String request = null;
        if (type.equalsIgnoreCase("component")) {
            request = myHostname + ":modifydirectorycomponent:" + directory;
        } else {
            request = myHostname + ":modifydirectorypermission:" + directory;
        }
        List<String> alldbnodes = new ArrayList<>();
        if (nodes.equals("all")) {
            for (String myhost : TFAHost.getHostsInTFA()) {
                alldbnodes.add(myhost);
            }
        } else {
            String dbnodes[] = nodes.split(",");
            for (String dbnode : dbnodes) {
                alldbnodes.add(dbnode.trim());
            }
            if (!(nodes.contains(myHostname))) {
                is_local_added = true;
            }
        }
        processRequestOnRemoteNodes(writer, request, alldbnodes, is_local_added);
    }

    private String removeDirectoryInNodes(PrintWriter writer, String directory, String nodes) {
        String result = "DONE";
        TFACLogger.logger.debug("Nodes in removeDirectoryInNodes : " + nodes);
        String myHostname = new Host().getHostname().trim();
        String request = myHostname + ":removedirectory:" + directory;
        List<String> alldbnodes = new ArrayList<>();
        if (nodes.equals("all")) {
            for (String myhost : TFAHost.getHostsInTFA()) {
                alldbnodes.add(myhost);
            }
        } else {
            String hosts[] = nodes.split(",");
            for (String host : hosts) {
                alldbnodes.add(host.trim());
            }
        }
        if (alldbnodes.contains(myHostname)) {
            result = TFADirectoryManager.removeDirectory(directory, writer, false);
        }
        processRequestOnRemoteNodes(writer, request, alldbnodes);
        return result;
    }

    private String getRemoteTFAHome(String remoteHost) {
        // Find the remote directory based on the remote hostname
        String remoteTFAHome = Properties.getTFAHome().trim().replace(new Host().getHostname().trim(), remoteHost);
        if (Properties.getInstance().getNodeType().equals("ODAVMGuest")) {
            remoteTFAHome = Properties.getInstance().getRemoteTFAHome(remoteHost);
        }
        return remoteTFAHome;
    }

    private String getCommandFromTag(String requestTag) {
        String tofile = null;
        String tfaCtl = Properties.getTFACtl();
        if (requestTag.startsWith(tfaCtl)) {
            tofile = requestTag.split(";")[0];
        } else if (requestTag.equals("removewallet")) {
            tofile = "rm -rf " + Properties.internalDir + File.separator + "tfawallet";
        } else if (requestTag.equals("removecellnames")) {
            tofile = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt";
        } else if (requestTag.equals("removecellips")) {
            tofile = "rm -f " + Properties.internalDir + File.separator + "cellips.txt";
        } else if (requestTag.equals("envfile")) {
            tofile = OrachkManager.getEnvFile();
        } else if (requestTag.equals("daemonstore")) {
            tofile = OrachkManager.getDaemonStore();
        } else if (requestTag.equals("cvuzip")) {
            tofile = OrachkManager.getCvuZip();
        } else if (requestTag.startsWith("orachkzip-")) {
            String zipName = requestTag.replace("orachkzip-", "");
            String nonrootUser = null;
            int indexOfNonRootUser = zipName.indexOf("_USER_"); // Check if the zipName contains Non Root User
            if (indexOfNonRootUser != -1) {
                nonrootUser = zipName.substring(indexOfNonRootUser + 6).trim();
                zipName = zipName.substring(0, indexOfNonRootUser).trim();
            }
            String orachkDir = OrachkManager.getInstance().getOrachkDataDir(nonrootUser);
            String zipPath = orachkDir + File.separator + zipName;
            if (!zipName.contains("..")) {
                try {
                    String baseDir = new File(orachkDir).getCanonicalPath();
                    String targetPath = new File(zipPath).getCanonicalPath();
                    if (targetPath.startsWith(baseDir.endsWith(File.separator) ? baseDir : baseDir + File.separator)) {
                        tofile = zipPath;
                    }
                } catch (IOException e) {
                    tofile = null;
                }
            }
        } else if (requestTag.equals("maketfawallet")) {
            tofile = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
        } else if (requestTag.startsWith("cellnames")) {
            tofile = Properties.internalDir + File.separator + "cellnames.txt";
        } else if (requestTag.startsWith("cellips")) {
            tofile = Properties.internalDir + File.separator + "cellips.txt";
        } else if (requestTag.startsWith("walletfile-")) {
            String fileName = requestTag.split("-")[1];
            if (fileName != null && !fileName.contains("..")) {
                try {
                    tofile = new File(Properties.internalDir).getCanonicalPath() + File.separator + "tfawallet" + File.separator + fileName;
                    if (isSymbolicLink(new File(tofile))) {
                        tofile = null;
                    }
                } catch (IOException e) {
                    tofile = null;
                }
            }
        } else if (requestTag.startsWith("repofile-")) {
            String fileName = requestTag.split("-TAG-")[1].replace("-FILE-", File.separator);
            if (fileName != null && !fileName.contains("..")) {
                try {
                    tofile = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + fileName;
                    if (isSymbolicLink(new File(tofile))) {
                        tofile = null;
                    }
                } catch (IOException e) {
                    tofile = null;
                }
            }
        } else if (requestTag.startsWith("ipsfile-")) {
            String fileName = requestTag.split("-USER-")[1].replace("-FILE-", File.separator);
            if (fileName != null && !fileName.contains("..")) {
                try {
                    tofile = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + File.separator + "ips" + File.separator + fileName;
                    if (isSymbolicLink(new File(tofile))) {
                        tofile = null;
                    }
                } catch (IOException e) {
                    tofile = null;
                }
            }
        } else if (requestTag.startsWith("srdcfile-")) {
            String fileName = requestTag.split("-TAG-")[1];
            String user = (requestTag.split("-TAG-")[0].contains("-USER-")) ? requestTag.split("-TAG-")[0].replace("srdcfile-USER-", "") : "root";
            TFACLogger.logger.info("getCommandFromTag srdc tag: " + fileName);
            TFACLogger.logger.info("getCommandFromTag srdcuser: " + user);
            if (fileName != null && !fileName.contains("..")) {
                try {
                    fileName = "tfa_" + fileName + ".xml";
                    tofile = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools" + File.separator + "srdc" + File.separator + "user_" + user + File.separator + fileName;
                    TFACLogger.logger.info("getCommandFromTag srdc command: " + tofile);
                    if (isSymbolicLink(new File(tofile))) {
                        tofile = null;
                    }
                } catch (IOException e) {
                    tofile = null;
                }
            }
        } else if (requestTag.startsWith("summaryfile-")) {
            String fileName = "";
            String user = "";
            String time = "";
            String myhostname = new Host().getHostname().trim();
            String summarydir = "suptools" + File.separator + myhostname + File.separator + "summary";
            if (requestTag.contains("-TIME-")) {
                time = requestTag.split("-TIME-")[1];
                requestTag = requestTag.replace("-TIME-" + time, "");
            }
            if (requestTag.contains("-USER-")) {
                user = requestTag.split("-USER-")[1];
                requestTag = requestTag.replace("-USER-" + user, "");
            } else {
                user = "root";
            }
            if (requestTag.contains("-FILE-")) {
                fileName = requestTag.split("-FILE-")[1];
                requestTag = requestTag.replace("-FILE-" + fileName, "");
                summarydir = summarydir + File.separator + user + File.separator + time + File.separator + "summaryfile-" + fileName;
            }

            TFACLogger.logger.info("getCommandFromTag summaryUser: " + user);
            TFACLogger.logger.info("getCommandFromTag summaryTime: " + time);
            TFACLogger.logger.info("getCommandFromTag myhostname : " + myhostname);
            if (summarydir != null && !summarydir.contains("..")) {
                try {
                    tofile = new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + summarydir;
                    TFACLogger.logger.info("getCommandFromTag summary command: " + tofile);
                    if (isSymbolicLink(new File(tofile))) {
                        tofile = null;
                    }
                } catch (IOException e) {
                    tofile = null;
                }
            }
        } else if (requestTag.equals("server.jks")) {
            tofile = Properties.dataDir + File.separator + "server.jks";
        } else if (requestTag.equals("client.jks")) {
            tofile = Properties.dataDir + File.separator + "client.jks";
        } else if (requestTag.equals("ssl.properties")) {
            tofile = Properties.internalDir + File.separator + "ssl.properties";
        } else if (requestTag.equals("smtp.properties")) {
            tofile = Properties.internalDir + File.separator + "smtp.properties";
        } else if (requestTag.equals("ewallet.p12")) {
            tofile = Properties.commonDataDir + File.separator + "wallet" + File.separator + "ewallet.p12";
        } else if (requestTag.equals(".walletpass")) {
            tofile = Properties.commonDataDir + File.separator + "wallet" + File.separator + ".walletpass";
        } else if (requestTag.equals("tfactloratop")) {
            tofile = tfaCtl + " analyze -comp oratop ";
        } else if (requestTag.equals("tfactlruntool")) {
            tofile = tfaCtl + " run ";
        } else if (requestTag.contains("tfactlruntool")) {
            tofile = tfaCtl + " run ";
        } else if (requestTag.contains("tfactlips")) {
            tofile = tfaCtl + " local ips ";
        } else if (requestTag.contains("tfactltoolstatus")) {
            tofile = tfaCtl + " local toolstatus ";
        }
        TFACLogger.logger.debug("Command in getCommandFromTag : " + tofile);
        return tofile;
    }

	private String getCommandFromTag(String host, String request) {
		String command = null;
		if (request == null) {
			return command;
		}
		String tfahome = getRemoteTFAHome(host);
		String tfactl = tfahome + File.separator + "bin" + File.separator + "tfactl";
		if (request.startsWith(tfactl)) {
			request = request.split(";")[0];
			command = request;
		} else if (request.equals("removewallet")) {
			command = "rm -rf " + tfahome + File.separator + "internal" + File.separator + "tfawallet";
		} else if (request.equals("removecellnames")) {
			command = "rm -f " + tfahome + File.separator + "internal" + File.separator + "cellnames.txt";
		} else if (request.equals("removecellips")) {
			command = "rm -f " + tfahome + File.separator + "internal" + File.separator + "cellips.txt";
		} else if (request.equals("maketfawallet")) {
			command = "mkdir -p " + tfahome + File.separator + "internal" + File.separator + "tfawallet";
		} else if (request.equals("tfactloratop")) {
			command = tfactl + " analyze -comp oratop ";
		} else if (request.equals("tfactlruntool")) {
			command = tfactl + " run ";
		} else if (request.contains("tfactlruntool")) {
			command = tfactl + " run ";
		} else if (request.contains("tfactlips")) {
			command = tfactl + " local ips ";
		} else if (request.contains("tfactltoolstatus")) {
			command = tfactl + " local toolstatus ";
		}
		TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
		return command;
	}

	public boolean isNodePartOfTFA(String host) {
		List<String> hosts = TFAHost.getHostsInTFA();
		return hosts.contains(host);
	}

	private void removeKeysForUser(String node) {
		String certDirLoc = Properties.internalDir + File.separator + ".root";
		String keyName = certDirLoc + File.separator + node + "_mykey.rsa";
		String pubName = certDirLoc + File.separator + node + "_mykey.rsa.pub";
	}

	private String removeSubDirectoryInNodes(PrintWriter writer, String dir, String nodes) {
		String [] nodelist;
		String request;
		String result = "DONE";
		TFACLogger.logger.debug("Nodes in removeSubDirectoryInNodes : " + nodes);
		String localhost = new Host().getHostname().trim();
		request = localhost + ":removesubdirectories:" + dir;
		
		List<String> hosts = new ArrayList<>();
		if (nodes.equals("all")) {
			List<String> clusterNodes = TFAHost.getHostsInTFA();
			for (String host : clusterNodes) {
				hosts.add(host);
			}
		} else {
			nodelist = nodes.split(",");
			for (String nodeName : nodelist) {
				hosts.add(nodeName.trim());
			}
		}
		
		if (hosts.contains(localhost)) {
			try {
				result = TFADirectoryManager.removeSubDirectories(dir, writer);
			} catch (IOException ex) {
				TFACLogger.logger.error("IOException in removeSubDirectories() : " + ex.getMessage(), ex);
			}
		}
		
		processRequestOnRemoteNodes(writer, request, hosts);

		return result;
	}
	
	private String getKey(String keyPrefix, String fileName) {
		String line = null;
		String key = null;

		try (
			BufferedReader bufRead = new BufferedReader(
			new FileReader(fileName))){

			while ((line = bufRead.readLine()) != null) {
				if (line.startsWith(keyPrefix)) {
					key = line.split("=")[1];
					break;
				}
			}

			bufRead.close();
		} catch (FileNotFoundException ex) {
			TFACLogger.logger.error("MessageHandler : File " + fileName + " not found", ex);
		} catch (IOException ex) {
			TFACLogger.logger.error("MessageHandler : IOException in getKey call", ex);
		}

		return key;
	}
	
	/**
	 * Checks for Symbolic Links
	 */
	private boolean isSymbolicLink(File file) {
		boolean ret = false;
		File fileLink = file;
		try {
			ret = !(fileLink.getAbsoluteFile().equals(fileLink.getCanonicalFile()));
		} catch (Exception ex) {
			ret = true;
			TFACLogger.logger.info("Exception in isSymbolicLink() : " + ex.getMessage());
		}
		
		return ret;
	}
	
	private boolean updateJavaHome(String newjavahome) {
		boolean status = true;
		if (new File(newjavahome + File.separator + "bin" + File.separator + "java").exists()) {
			List<String> hosts = TFAHost.getHostsInTFA();
			String localhost = new Host().getHostname().trim();
			String tfahome = Properties.getTFAHome();
			String tfactl = Properties.getTFACtl();
			for (String host : hosts) {
				try {
					if (!host.equalsIgnoreCase(localhost)) {
						String remotetfahome =  tfahome.replace(localhost, host);
						String cmd = remotetfahome + File.separator + "bin" + File.separator + "tfactl set java_home=" + newjavahome + " -local";
						TFACLogger.logger.info("Updating JAVA_HOME on : " + host);
						Runtime.getRuntime().exec(new String[]{tfactl, "executecommand", host, cmd});                    
					}
				} catch (IOException ex) {
					TFACLogger.logger.error("Failed to Update Java Home on : " + host + " " + ex.getMessage(), ex);
					status = false;
				} catch (Exception ex) {
					TFACLogger.logger.error("Failed to Update Java Home on : " + host + " " + ex.getMessage(), ex);
					status = false;
				}
			}
		} else {
			status = false;
		}
		
		return status;
	}
	
	public static void printHash(Hashtable diskuse) {
		
		Enumeration profileKeys = Global.profileProperties.keys();
		String key;
		Profile p;
		TFACLogger.logger.debug("ID:\tTIMEOUT");
		while(profileKeys.hasMoreElements()) {
			key = (String) profileKeys.nextElement();
			p = (Profile) diskuse.get(key);
			TFACLogger.logger.debug(key + "\t" + p.getTimeout());
		}
		TFACLogger.logger.debug("\n");
	}
	
	public static String getActiveProfiles(Hashtable diskuse) {
		String profileids = "";
		Enumeration profileKeys = Global.profileProperties.keys();
		String key;
		while(profileKeys.hasMoreElements()) {
			key = (String) profileKeys.nextElement();
			profileids = profileids.concat(" " + key);
		}
		return profileids;
	}
	
	private String sendCollectorFile(PrintWriter pwriter, String file2transfer) {
		String rec_ready = null;
		String localhost = new Host().getHostname().trim();
		String result = "SUCCESS";
		SSLSocket s;
		List<String> hosts = TFAHost.getHostsInTFA();
		for (String host : hosts) {
			if (!host.equalsIgnoreCase(localhost)) {
				TFACLogger.logger.debug("Making Socket connection to : " + host);
				try {
					s = SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
					try {
						if (s == null) {
							pwriter.println("MessageHandler : Connection refused! " + host);
							continue;
						}
						String hostFile = file2transfer;
						TFACLogger.logger.debug("Sending " + hostFile + " to " + host);
						try (OutputStream os1 = s.getOutputStream();
							PrintWriter writer1 = new PrintWriter(os1, true);
							BufferedReader reader1 = new BufferedReader(new InputStreamReader(s.getInputStream()));) {
							String remoteString = hostFile;
							File ftrans = new File(remoteString);
							long fsize = ftrans.length();
							remoteString = localhost + ":transferfile:" + remoteString + ":" + fsize + ":" + localhost;
							TFACLogger.logger.debug("Remote request - " + remoteString);

							writer1.println(remoteString);
							writer1.flush();

							// 'Blocking' wait for READY_TO_RECIVE_FILE string
							while ((rec_ready = reader1.readLine()) != null && !rec_ready.equals("READY_TO_RECIVE_FILE")) {
							}
							File file = new File(hostFile);
							try (FileInputStream fis = new FileInputStream(file);) {
								int read;
								byte[] buffer = new byte[8192];   // 8k at a time
								int writtenBytes = 0;
								while ((read = fis.read(buffer)) != -1) {
									os1.write(buffer, 0, read);
									os1.flush();
									writtenBytes += read;
								}
								fis.close();
								TFACLogger.logger.debug("Total Written to Socket : " + writtenBytes);
							} catch (IOException ex) {
								TFACLogger.logger.error("IOException while writing to socket : " + ex.getMessage(), ex);
							}
							String inputLine;
							while ((inputLine = reader1.readLine()) != null) {
								TFACLogger.logger.debug("Msg from remote node - " + inputLine);
								if (inputLine.equals("SUCCESS")) {
									break;
								}
							}
						} catch (IOException ex) {
							TFACLogger.logger.error("IOException while copying file : " + ex.getMessage(), ex);
						}
						if (!s.isClosed()) {
							s.close();
						}
					} finally {
						if (s != null) {
							s.close();
						}
					}
				} catch (IOException ex) {
					TFACLogger.logger.error("IOException in sendCollectorFile : " + ex.getMessage(), ex);
				}
			}
		}
		return result;
	}
	
	public String getSingleLineFileContent(String filename) {
	  String token = null;

	  try (BufferedReader reader = new BufferedReader(new FileReader(filename))) {
		String line;
	
		while((line = reader.readLine())!=null)
		{
		  token = line.trim();
		}
	  }catch(IOException ex){
	    System.out.println("Error getSingleLineFileContent");
		ex.printStackTrace();
	  }

	  return token;
	} 
    
    	
	private boolean isSecureCommand(String command) {
		boolean ret = false;
		
		if (command.equals("checkTFAMain") || command.equals("zipreadyfortransferusingtag") || command.equals("startziptransferusingtag") ||
			command.equals("checkTFAStatus") || command.equals("setconfig") || command.equals("runinventory") ||
			command.equals("ActionDone") || command.equals("printlocationofrepository") || command.equals("defaultusers") ||
			command.equals("printmaxsizeofrepository") || command.equals("listtfausers") || command.equals("getRepositoryLocation") ||
			command.equals("getTFARunMode") || command.equals("printhosts") || command.equals("printtfahome") ||
			command.equals("getInventoryLocation") ||
			(command.equals("hostsync")) ||
			(command.equals("gethashkey")) ||
			(command.equals("runcommandinhost")) || (command.equals("executecommand")) ||
			(command.equals("printbuildversion")) || (command.equals("stopSecureTFAThread")) || (command.equals("restartNode")) ||
			(command.equals("createuserkey")) ||
			(command.equals("restrictprotocol")) || (command.equals("syncpatch")) || (command.equals("sendselfuninstalltohost")) ||
			(command.equals("printconfig")) || (command.equals("printrepository")) ||
			(command.equals("changerepositorydir")) || (command.equals("changerepositorysize")) ||
			(command.equals("blackout"))
		   ) {
			
			ret = true;
		} else if (command.equals("addtfauser") && Properties.envType != null && Properties.envType.equals("ATP")) {
			ret = true;
		}
	
		return ret;
	}
}
