package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAWalletDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.managers.OrachkManager;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class MessageHandler implements Runnable {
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
                    String readerString = reader.readLine();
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

}
