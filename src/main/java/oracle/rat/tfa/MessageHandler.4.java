package oracle.rat.tfa;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.Profile;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

public class MessageHandler implements Runnable {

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
