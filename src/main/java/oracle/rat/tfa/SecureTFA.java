/*
 * Runs as a background thread that decides when to create TLS keystores for the TFA hosts and then
 * spreads them across the cluster. It waits three minutes, then checks every three minutes. The
 * checks stop when isClusterNodesUpgraded reports true, when 1440 minutes have passed since run
 * began, when server.jks appears, or when stopThread is called. If the keystore is still absent,
 * it tells the other hosts to stop, runs tfactl generatecerts, sends keystore and restart requests
 * to each other host, waits two minutes and runs tfactl sslrestart locally. Every wait
 * synchronizes on this object, so stopThread's notifyAll can end any wait early.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

public class SecureTFA extends Thread {
	/**
	 * Node names from AddNodesThread, compared as a set against the hosts TFAHost reports. Null
	 * means the last read failed; isClusterNodesUpgraded retries the read in that case.
	 */
	private Set<String> clusterNodes = null;
	/**
	 * Set once at the start of run, in milliseconds. It is the base for the 1440-minute (one day)
	 * limit.
	 */
	private long startTime;
	/**
	 * Volatile because stopThread writes it from another thread, and run reads it after each wait.
	 */
	public volatile boolean keeprunning = true;
	public boolean onlyRCert = false;
	
	/**
	 * Cluster nodes are read here. If reading fails, clusterNodes stays null until
	 * isClusterNodesUpgraded reads them again.
	 */
	SecureTFA() {
		if (clusterNodes == null) {
			AddNodesThread addNodesThread = new AddNodesThread();
			try {
				clusterNodes = addNodesThread.getClusterNodes();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		HsJvmHeapDumper.installDumper(this);
	}
	
	@Override
	public void run() {
		Thread.currentThread().setName("SecureTFAThread");
		// Milliseconds since the epoch. The elapsed time below is measured from this moment, not
		// from construction.
		startTime = Calendar.getInstance().getTimeInMillis();
		   List<String> tfaHosts = new ArrayList<String>();
		   
		   TFACLogger.logger.info("Cluster Nodes : " + clusterNodes);
		   
		   try {
		   synchronized (this) {
				// Initial three-minute delay. The wait needs this object's monitor, and
				// stopThread's notifyAll ends it early.
				this.wait(180000);				
				
			}
		   // Stopped during the first wait. This return skips the "Thread Completed" log at the
		   // end of run.
		   if(!keeprunning) { return; }
		
		   
		boolean secure = false;

		
		String TFA_HOME   = Properties.getTFAHome();
		String TFA_DATA_DIR = Properties.dataDir;
		String AHF_HOME = Properties.getAHFHome();
		// The existence of server.jks marks certificates as already generated, so both the loop
		// and the generation branch are skipped.
		String serverJKS = TFA_DATA_DIR + File.separator + "server.jks";
		File jksFile = new File(serverJKS);
		
		
		   
			long currentTime = Calendar.getInstance().getTimeInMillis();
			// Whole minutes through integer division. For example, 90000 ms elapsed gives 1, and
			// 1440 minutes is 24 hours.
			long diff = ((currentTime - startTime)/60000);
			TFACLogger.logger.debug("startTime: " + startTime);
			TFACLogger.logger.debug("currentTime: " + currentTime);
			TFACLogger.logger.debug("diff: " + diff);
			while( diff < 1440L && !jksFile.exists() && keeprunning) {
				TFACLogger.logger.debug("diff: " + diff);
				// The host list is refreshed on each pass. The notify, copy and restart steps use
				// the list from the last pass.
				tfaHosts = TFAHost.getHostsInTFA();
				if(isClusterNodesUpgraded()) {
					TFACLogger.logger.debug("All nodes Upgraded");
					secure = true;
				    break;
				}
				synchronized (this) {
					// Three-minute poll interval. A wake-up from stopThread is seen by the loop's
					// keeprunning test.
					this.wait(180000);				
					
				}
				currentTime = Calendar.getInstance().getTimeInMillis();
				diff = ((currentTime - startTime)/60000);
			}
			
			TFACLogger.logger.info("secure: " + secure + " diff: " + diff + " jks exists: " + jksFile.exists());
		   
			// Generation runs when the nodes were confirmed upgraded or the day ran out, so a
			// timeout alone is enough. It also needs the keystore to be absent and the thread not
			// stopped.
			if((secure == true || diff >= 1440L) && !jksFile.exists() && keeprunning) {
				String cmd = null;
				try {
					String JAVA_HOME = getJavaHome(TFA_HOME, AHF_HOME);
					
					String TFACTL = AHF_HOME + File.separator + "bin" + File.separator + "tfactl";
					// Arguments are the data directory, the Java location chosen by getJavaHome,
					// and a literal "0".
					cmd = TFACTL + " generatecerts " + TFA_DATA_DIR + " " + JAVA_HOME + " " + "0";
					TFACLogger.logger.info("Generate Certificates Command : " +cmd);
					// Sends stopSecureTFAThread to each other host before the local generation
					// starts.
					notifyRemoteNodes(tfaHosts);
					
					ProcessBuilder pb = null;
					if(Properties.isWindows()) {
						pb = new ProcessBuilder("cmd.exe", "/c", cmd);
						
					} else {
						pb = new ProcessBuilder("sh", "-c", cmd);
					}
						
					// Merging stderr into stdout lets one reader drain all output. Reading to the
					// end before waitFor keeps the child process from blocking on a full pipe.
					pb.redirectErrorStream(true);
					
					Process certificateProc = pb.start();
					
					try (BufferedReader in = new BufferedReader(new InputStreamReader(certificateProc.getInputStream()))) {
						String s;
						while ((s = in.readLine()) != null) {
							TFACLogger.logger.debug("Command Output : "+s);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				// The exit status is only logged. A nonzero status does not stop the copy and
				// restart steps below.
				int exitStatus = certificateProc.waitFor();
				TFACLogger.logger.info("Generating Certificates Completed - Exit Status : "+exitStatus);
				
				}catch(Exception e) {
					TFACLogger.logger.error("Failed to generate certificates with command : "+cmd);
					e.printStackTrace();
				}
				
				if(keeprunning) {
					// Copy requests go out before restart requests, so each host gets the keystore
					// messages first.
					copyKeystoresToRemoteNodes(TFA_DATA_DIR, tfaHosts);
					restartRemoteNodes(tfaHosts);
				}
				
				synchronized (this) {
					// Two minutes for remote hosts to act before the local restart. stopThread can
					// cut this wait short, and the keeprunning check that follows then skips the
					// restart.
					this.wait(120000);
					
				}
				
				if(keeprunning) {
					String TFACTL = AHF_HOME + File.separator + "bin" + File.separator + "tfactl";
					String restartCmd = TFACTL + " " + "sslrestart ";
					TFACLogger.logger.info("TFA Restart Command : " +restartCmd);
					ProcessBuilder builder = null;
					if(Properties.isWindows()) {
						builder = new ProcessBuilder("cmd.exe", "/c", restartCmd);
						
					} else {
						builder = new ProcessBuilder("sh", "-c", restartCmd);
					}
					Process restartProc = builder.start();
					int rc = restartProc.waitFor();
					TFACLogger.logger.info("TFA Restart Completed - Exit Status : "+rc);
				}
			}
			
		} catch (InterruptedException ie) {
			TFACLogger.logger.debug("Caught Interrupt Signal in SecureTFA Thread");
			keeprunning = false;
		} catch (Exception e) {
			TFACLogger.logger.error("Exception in SecureTFA Thread : "+e.getMessage());
			e.printStackTrace();
		}
		TFACLogger.alertlogger.info("Thread Completed");
	}
	
	/**
	 * Synchronized because notifyAll requires the monitor that run's waits hold. Whichever wait is
	 * pending returns at once.
	 */
	public synchronized void stopThread() {
		keeprunning = false;
		notifyAll();
	}
	
	/**
	 * Lookup order: AHF_HOME/jre if that directory exists. Otherwise JAVA_HOME= in
	 * TFA_HOME/tfa_setup.txt, then JAVA_HOME= in tfaBase plus the host name's java_install.out.
	 * The last resort is TFA_HOME/bin/java. An exception caught before the final step returns
	 * null.
	 */
	private String getJavaHome(String TFA_HOME, String AHF_HOME) {
		String javaHome = null;
		BufferedReader javasetup = null;
		BufferedReader javaInstall = null;
		try {
			if(new File(AHF_HOME+File.separator+"jre").exists())
				javaHome = AHF_HOME+File.separator+"jre";
			else if (new File(TFA_HOME+File.separator+"tfa_setup.txt").exists())
			{
				 javasetup = new BufferedReader(new FileReader(TFA_HOME+File.separator+"tfa_setup.txt"));
	             String line;
	             while((line = javasetup.readLine()) != null) 
	             {
	            	 if (line.startsWith("JAVA_HOME=")) {
	            		 // substring(10) drops the 10-character prefix JAVA_HOME=. The loop does
	            		 // not break, so the last matching line wins.
	            		 javaHome = line.substring(10);
	                 }
	             }
	             javasetup.close();
	             // Cleared after closing so the finally block does not close it a second time. The
	             // same is done for javaInstall.
	             javasetup = null;
	             if(javaHome==null)
	             {
	            	 String java_install_path = Properties.tfaBase + new Host().getHostname().trim() + File.separator + "java_install.out";
	            	 if(new File(java_install_path).exists())
	                 {
		            	 javaInstall = new BufferedReader(new FileReader(java_install_path));
			             String readline;
			             while((readline = javaInstall.readLine()) != null) 
			             {
			            	 if (readline.startsWith("JAVA_HOME=")) {
			            		 javaHome = readline.substring(10);
			                 }
			             }
			             javaInstall.close();
			             javaInstall = null;
	                 }
	             }
			}
			// Also reached when tfa_setup.txt is missing entirely, not only when neither file had
			// a JAVA_HOME line.
			if(javaHome==null)
				javaHome = TFA_HOME + File.separator + "bin" + File.separator + "java";
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if(null != javasetup) {
					javasetup.close();
				}
				if(null != javaInstall) {
					javaInstall.close();
				}
			} catch (IOException e) {
				TFACLogger.logger.error("SecureTFA : Exception in getJavaHome while closing resources: "+e.getMessage());
			}
		}
		return javaHome;
	}
	
	@SuppressWarnings("resource")
	private void copyKeystoresToRemoteNodes(String TFA_DATA_DIR, List<String> tfaHosts) {
		String sourceJKS = TFA_DATA_DIR +File.separator+ "server.jks";
		String internalJKS = TFA_DATA_DIR +File.separator+ "client.jks";
		
		String sourceSslProp = TFA_DATA_DIR +File.separator+ "internal" +File.separator+ "ssl.properties";
		String localhostName = new Host().getHostname().trim();
		
		// Check if all TFA certificate files exist
		boolean allCertFilesExist = true;
		List<File> filesToCopy = new ArrayList<File>();
		filesToCopy.add(new File(sourceJKS));
        filesToCopy.add(new File(internalJKS));
        filesToCopy.add(new File(sourceSslProp));
        
        // adding wallet and cellnames.txt to copy into remote nodes
        if(Properties.isExadataConfigured()) {
        	String cellnamesFileName = Properties.internalDir + File.separator + "cellnames.txt";
        	filesToCopy.add(new File(cellnamesFileName));
        		// adding cellip.txt if present
        		String cellipFileName = Properties.internalDir + File.separator + "cellip.txt";
        		File   cellipFile = new File(cellipFileName);
        		// cellip.txt and the wallet files are added only when present, so the existence
        		// check below can fail only on the three base files or cellnames.txt.
        		if(cellipFile.exists())
        			filesToCopy.add(cellipFile);
        	String internalDirileName = Properties.commonDataDir + File.separator + "wallet" + File.separator + "ewallet.p12";
        	File   internalDirile = new File(internalDirileName);
        	if(internalDirile.exists()) {
        		filesToCopy.add(internalDirile);
        		// add wallet password file
            	String internalDirilePass = Properties.commonDataDir + File.separator + "wallet" + File.separator + ".walletpass";
            	File   internalDirilePassFile = new File(internalDirilePass);
            	if(internalDirilePassFile.exists())
            		filesToCopy.add(internalDirilePassFile);
        	}
        }
        
        for (File certFile : filesToCopy) {
            if (certFile != null && !certFile.exists()) {
                TFACLogger.logger.info("TFA Certificate " + certFile.getName() + " does not exist");
                allCertFilesExist = false;
            }
        }
		
        // If some of the certificate files are missing, delete all existing files on TFA
        if (allCertFilesExist == false){
            for (File certFile : filesToCopy){
                if (certFile.exists()){
                    certFile.delete();
                }
            }
            return;
        }

        for (File certFile : filesToCopy) {
            if (certFile != null && certFile.exists()) {
                String cmd = localhostName + ":zipreadyfortransferusingtag:" + certFile.getName() + ":" + certFile.length();
                for (String host : tfaHosts) {
                    if (!host.equalsIgnoreCase(localhostName)) {
                        sendRemoteRequest(host, cmd);
                    }
                }
            }
        }
	}
	
	private void restartRemoteNodes(List<String> tfaHosts) {
		String localhostName = new Host().getHostname().trim();
		// The control message has the form "<localhost>:restartNode:" and is sent once to each
		// other host.
		String cntrlCmd = localhostName + ":" + "restartNode" +":";
		
		for(String host : tfaHosts) {
			if(!host.equalsIgnoreCase(localhostName)) {
				sendRemoteRequest(host, cntrlCmd);
			}
		}
	}
	
	/**
	 * Retries the cluster node read if needed. It then requires the TFA host set to equal the
	 * cluster nodes, or, for node type ODAVMGuest, to contain them all. A single node counts as
	 * upgraded without any network call. Otherwise each other host is asked for its build ID, and
	 * the result is true only if every other host answers with the local ID. For example, with
	 * hosts {a,b} on a, b's reply "X" then "DONE" matches when the local ID is X.
	 */
	private boolean isClusterNodesUpgraded() {
		List<String> tfaHosts = new ArrayList<String>();
		
		tfaHosts = TFAHost.getHostsInTFA();
		Set<String> tfaHostsset = new HashSet<String>(tfaHosts);
		TFACLogger.logger.info("TFA Hosts : "+tfaHostsset);
		boolean isUpgraded = false;
		if (clusterNodes == null) {
			try {
				clusterNodes = new AddNodesThread().getClusterNodes();
			} catch (IOException e) {
				TFACLogger.logger.error("SecureTFA : Failed to read cluster nodes : " + e.getMessage());
			}
			if (clusterNodes == null) {
				return false;
			}
		}
		// Neither branch matching leaves isUpgraded false.
		if (clusterNodes.equals(tfaHostsset) || (Properties.getInstance().getNodeType().equals("ODAVMGuest") && tfaHostsset.containsAll(clusterNodes))) {
			if(clusterNodes.size() == 1)
			  return true;
			
			String localBuildId = Properties.getTFABuildID();
			TFACLogger.logger.info("BuildId : "+localBuildId);
			
			String localhostName = new Host().getHostname().trim();
			String cntrlCmd = localhostName + ":" + "printbuildversion";
			String line = null;
			for (String host : tfaHostsset) {
				String remoteBuildId = "";
				if( !host.equalsIgnoreCase(localhostName)) {
					TFACLogger.logger.debug("Making Socket connection to :" + host);
					try (SSLSocket client = SocketManager.getSecureSocketConnection(host.trim(),Global.getSocketPort(),Properties.trustStore, Properties.trustStorePassword)) {
						if(client == null) {
							isUpgraded = false;
							TFACLogger.logger.info("Cannot establish Socket connection to Host : "+host);
							// An unreachable host ends the check as not upgraded. The remaining
							// hosts are not contacted.
							break;
						} else {
							try (
									PrintWriter out = new PrintWriter(client.getOutputStream(), true);
									BufferedReader in = new BufferedReader(new InputStreamReader(client.getInputStream()));)
							{
								out.println(cntrlCmd);
								while ((line = in.readLine()) != null) {
									if (line.equals("DONE")) {
										break;
									}
									// The last line before "DONE" is taken as the build ID. If the
									// stream ends without "DONE", the last line read is kept.
									remoteBuildId = line;
								}
								in.close();
								out.close();
							} catch (IOException e) {
								TFACLogger.logger.error("IOException while writing to Socket Stream : " + e.getMessage(), e);
							}
							if (client.isClosed() == false) {
			        			client.close();
			        		}
						}
					} catch (IOException e) {
						TFACLogger.logger.error("IOException while closing Socket : " + e.getMessage(), e);
					}
					
					TFACLogger.logger.info("Host "+host+" BuildId : "+remoteBuildId);
					
					if (remoteBuildId.equals(localBuildId)) {
						isUpgraded = true;
					} else {
						isUpgraded = false;
					}
					TFACLogger.logger.info("Is localBuildId and remoteBuildId same : "+isUpgraded);
					if(!isUpgraded && !host.equalsIgnoreCase(localhostName)) {
						TFACLogger.logger.info("Host Not Yet Upgraded : "+host);
						break;
					}
				}
			}
		}
		TFACLogger.logger.info("isClusterNodesUpgraded :"+isUpgraded);
		return isUpgraded;
	}
	
	private void notifyRemoteNodes(List<String> tfaHosts) {
		String localhostName = new Host().getHostname().trim();
		// Sent before generation. The trailing colon gives the same shape as the restartNode
		// message.
		String cntrlCmd = localhostName + ":" + "stopSecureTFAThread" +":";
		
		for(String host : tfaHosts) {
			if(!host.equalsIgnoreCase(localhostName)) {
				sendRemoteRequest(host, cntrlCmd);
			}
		}
	}
	
	/**
	 * Sends one line and reads no reply. A null host is skipped, and connection and stream
	 * failures are only logged, so callers go on to the next host.
	 */
	private void sendRemoteRequest(String host, String cntrlCmd) {
		TFACLogger.logger.debug("Remote Request : " + cntrlCmd);
		if (host != null) {
			TFACLogger.logger.debug("Making Socket connection to : " + host);
			try (SSLSocket client = SocketManager.getSecureSocketConnection(host, Global.getSocketPort(),Properties.trustStore, Properties.trustStorePassword)) {
				if(client == null) {
	        		TFACLogger.logger.error("Failed to connect to Node : "+host);
	        	} else {
	        		try (PrintWriter out = new PrintWriter(client.getOutputStream(), true))
	        		{
	        			out.println(cntrlCmd);
	        			out.close();
	        		} catch (IOException e) {
	        			TFACLogger.logger.error("IOException while writing to Socket Stream : " + e.getMessage(), e);
	        		}
	        		if (client.isClosed() == false) {
	        			client.close();
	        		}
	        	}
			} catch (IOException e) {
				TFACLogger.logger.error("IOException while closing Socket on Node : " +host,e);
			}
		}
	}
}
