/*
 * Keeps the hosts registered in TFA in step with the nodes the cluster reports, on a background
 * thread. run() first syncs known hosts, exits on SI installs or on ODA installs that already know
 * two or more hosts, then loops every five minutes. Each pass rebuilds clusterNodes through
 * setClusterNodes (olsnodes output, else the crsconfig_params node list, else the ODANODES line of
 * the TFA properties file). It then adds each missing host that passes the hash-key, ODA or OLS
 * check and is not in the removed-hosts file, and deletes TFA hosts the cluster no longer lists.
 * The stopThread flag is shared by run(), stopThread() and setClusterNodes. Setting it together
 * with notifyAll ends the wait early, and any exception in a pass ends the loop for good.
 */
package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;
import oracle.rat.tfa.xml.GPNPProfileXMLReader;
import oracle.tfa.common.HsJvmHeapDumper;

public class AddNodesThread extends Thread {

	/**
	 * Set by stopThread(), by setClusterNodes when no nodes are found, and by either catch in
	 * run(). It is tested inside the synchronized block before each wait, so a stop requested
	 * between passes is not followed by another five-minute sleep.
	 */
	private boolean stopThread = false;
	/**
	 * Replaced on every pass by setClusterNodes. olsnodes names arrive trimmed but in their own
	 * case, crsconfig_params names arrive lowercased, and ODA names are appended as read from the
	 * properties file.
	 */
	private Set<String> clusterNodes = new HashSet<String>();
	/**
	 * Stays null until an ODANODES= line is read, and then keeps its value across passes.
	 * isHostInODANodes relies on it.
	 */
	private List<String> odanodes = null;
	
	public AddNodesThread(){
		HsJvmHeapDumper.installDumper(this);
	}
	
	public void run(){
		TFACLogger.logger.info("Started Add Nodes Thread...");
		// sync is only needed when other hosts are already known to TFA
		String localHostname = (new Host()).getHostname().trim();
		List<String> tfaHosts = TFAHost.getHostsInTFA();
		TFACLogger.logger.info("Node Count before syncHostsOnTFAStart() : " + tfaHosts.size());
		// With one known host (normally just this one) there is nothing to sync, so only larger
		// lists are synced.
		if (tfaHosts.size()>1) {
			TFAHostManager.syncHostsOnTFAStart();
		} else if (tfaHosts.size()==1){
			// Do Nothing...
		}
		boolean is_ODA = false;
		String node_type = Properties.getInstance().getNodeType();
		TFACLogger.logger.info("Node Type : " + node_type);
		String install_type = Properties.getInstallType();
		TFACLogger.logger.info("Install Type : " + install_type);
		
		// SI installs return before the loop, so the thread ends without ever touching
		// clusterNodes.
		if(install_type.equals("SI")){
			TFACLogger.logger.info("Not Running AddNodes on SIHA Env");
			return;
		}
		
		// For example, node type "ODAVMGuest" with install type "RAC" gives is_ODA true, but "ODA"
		// with "GI" gives false.
		if ((node_type.equals("ODA") || node_type.equals("ODAVMGuest")) && !install_type.equals("GI")) {
			is_ODA = true;
		}
		
		// Read again because the sync above may have changed the host list. This count is not
		// refreshed inside the loop, so the CRS-home test below always uses it.
		tfaHosts = TFAHost.getHostsInTFA();
		TFACLogger.logger.info("Node Count after syncHostsOnTFAStart() : " + tfaHosts.size());
		
		if (is_ODA && (tfaHosts.size()>1)){
			TFACLogger.logger.info("Typical ODA install and 2 nodes already in TFA so " +
					"stopping AddNodesThread...");
			stopThread = true;
			return;
		}
		
		while(!stopThread){
			try{
				// Without a CRS home, only an ODA install that is not GI proceeds.
				if((Properties.getCRSHome()==null) && !(is_ODA && tfaHosts.size()<2))
				{
					TFACLogger.logger.info("AddNodesThread : CRS Home is not set. Will wait for 5 minutes and restart");
				}
				else
				{
					// setClusterNodes may set stopThread. The rest of this pass still runs, and
					// the loop then ends because the wait is skipped.
					setClusterNodes();
					// A snapshot taken at the start of the pass. Hosts added in this pass are not
					// in it, so the removal step below compares against the state before any
					// additions.
					List<String> tfaHostsOnTFAStart = TFAHost.getHostsInTFA();
					TFACLogger.logger.info("Hosts already added to TFA : " + tfaHostsOnTFAStart);
					for(String host : clusterNodes){
						// Lowercased before the lookup, so a host reported as "Node1" is matched
						// against "node1" in the TFA list.
						host = host.trim().toLowerCase();
						if(! tfaHostsOnTFAStart.contains(host)){
							TFACLogger.logger.info("Host "+ host +" is not present in TFA. Trying to add host to TFA");
							// A host belongs to the cluster when its TFA reports the same hash key as the local one

							if(isHostPartOfCRSCluster(host)){
								TFACLogger.logger.info("Node " + host + " is part of CRS cluster");
								if(! isRemovedNode(host))
								{
									TFACLogger.logger.info("Add Node : " + host);
									TFAHostManager.addHost(host, "blah", "blah", "/blah");
								}
							}else if(isHostInODANodes(host)){
								// The ODA and OLS branches look up the TFA port themselves,
								// because isHostPartOfCRSCluster is the only place that already
								// did so.
								if (SocketManager.getTFAPort(host) == null){
									TFACLogger.logger.info("Could not determine the port on which TFA is listening in " + host);
								}else{
									TFACLogger.logger.info("Node " + host + " is part of ODA nodes");
									if(! isRemovedNode(host))
									{
										TFACLogger.logger.info("Add Node " +host);
										TFAHostManager.addHost(host, "blah", "blah", "/blah");
									}
								}
							}else if(isHostInOLSNodes(host)){
								if (SocketManager.getTFAPort(host) == null){
									TFACLogger.logger.info("Could not determine the port on which TFA is listening in " + host);
								}else{
									TFACLogger.logger.info("Node " + host + " is part of OLS nodes");
									if(! isRemovedNode(host))
									{
										TFACLogger.logger.info("Add Node " +host);
										TFAHostManager.addHost(host, "blah", "blah", "/blah");
									}
								}
							}else{
								TFACLogger.logger.debug("Could not add host "+ host +" as its not part of CRS cluster or OLS nodes or ODA Nodes");
							}
						}
					}
					
					// Removal runs only when the cluster list is non-empty, TFA knows more than
					// one host, and the counts differ. Example: cluster {a,b} and TFA {a,b,c}
					// gives 2 versus 3, so c is a candidate. Cluster {a,b,d} with TFA {a,b,c} has
					// equal sizes, so nothing is removed.
					if( clusterNodes.size() > 0 && tfaHostsOnTFAStart.size() > 1 && clusterNodes.size() != tfaHostsOnTFAStart.size()){
						for( String deletedHost: tfaHostsOnTFAStart){
							if(!clusterNodes.contains(deletedHost)){
								// The local host is never removed, even when the cluster list
								// omits it.
								if(!deletedHost.equalsIgnoreCase(localHostname)){
									// olsnodes is run with -f once per candidate, and any host it
									// still lists is kept.
									List<String> olsNodeList = getOLSNodeList("-f");
									if(!olsNodeList.contains(deletedHost)){
										TFAHostManager.updateRemovedNode(deletedHost);
								        TFAHostDA tfaHostDA = new TFAHostDA();
										TFACLogger.logger.info("Removing Host: " + deletedHost);
								        // Other nodes are told about the removal only when the
								        // local delete reports success.
								        boolean deleted = tfaHostDA.pIdx.delete(deletedHost);
								        if (deleted) {
								            TFACLogger.logger.info("Host: " + deletedHost + " deleted");
								            TFAHostManager.removeFromOtherNodes(deletedHost);
								        }
									}
								}
							}
						}
					}
				}

				TFACLogger.logger.info("AddNodes thread wait begins");
				// stopThread() is synchronized on this same object and calls notifyAll, so a stop
				// request cuts the five-minute wait short.
				synchronized(this){
					if (!stopThread) {
						this.wait(300000); //5 minutes
					}
				}
				TFACLogger.logger.info("AddNodes thread wait ends");
			}
			catch(InterruptedException ex){
				TFACLogger.logger.info("Caught interrupt signal in AddNodes thread...");
				stopThread = true;
			}
			catch (Exception e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				TFACLogger.logger.info("Exception occurred in AddNodes thread..."
						+ e.getMessage() + " StackTrace: " + errors.toString());
				stopThread = true;
			}
		}
		TFACLogger.alertlogger.info("Thread Completed");
	}

	/**
	 * Synchronized so that notifyAll can be called, which wakes run() out of its wait.
	 */
	public synchronized void stopThread(){
		stopThread = true;
		notifyAll();
	}

	public void setClusterNodes() throws IOException {
		List<String> clusterNodeList = new ArrayList<String>();
		boolean isOLS = false;
		// olsnodes is consulted only while CRS is running; otherwise the CRS config file is used.
		if (Utilities.isCRSRunning()) {
			clusterNodeList = getOLSNodeList();
			TFACLogger.logger.info("OLS Node List : " + clusterNodeList);
			if (clusterNodeList.size() > 0) {
				isOLS = true;
			}
			// Any output line containing "failure" or "unable to communicate" means the output is
			// an error message rather than node names, so the whole list is rejected and the CRS
			// file list is used instead.
			for (String do_not : clusterNodeList) {
				if (do_not.toLowerCase().contains("failure") || do_not.toLowerCase().contains("unable to communicate")) {
					isOLS = false;
					break;
				}
			}
			if (isOLS) {
				clusterNodes = new HashSet<String>(clusterNodeList);
			}
		}
		
		// The set is replaced even when the CRS list is empty, which leads into the ODA fallback
		// below.
		if (!isOLS) {
			clusterNodeList = getCRSNodeList();
			TFACLogger.logger.info("CRS Node List : " + clusterNodeList);
			clusterNodes = new HashSet<String>(clusterNodeList);
		}

		if (clusterNodes.size() == 0) {
			TFACLogger.logger.info("No Cluster Nodes - Checking ODA Nodes");
			String fName = Properties.tfaPropertiesFile;
			BufferedReader br1 = new BufferedReader(new FileReader(fName));
			String strLine = null;
			while ((strLine = br1.readLine()) != null) {
				// substring(9) drops the nine-character "ODANODES=" prefix, and names are split on
				// single spaces. For example, "ODANODES=n1 n2" gives [n1, n2]. If several such
				// lines exist, the last one wins.
				if (strLine.startsWith("ODANODES=")) {
					odanodes = new ArrayList<String>(Arrays.asList(strLine.substring(9).split(" ")));
					TFACLogger.logger.info("ODA Nodes : " + odanodes.toString());
				}
			}
			br1.close();
			br1 = null;
			if (odanodes != null && odanodes.size() != 0) {
				for (String node: odanodes) {
					TFACLogger.logger.info("Adding ODA Node : "+node + "To ClusterNodes");
					clusterNodes.add(node);
				}
			} else {
				TFACLogger.logger.info("Stopping AddNodes Thread as no Cluster Nodes or ODA Nodes");
				// With no cluster or ODA nodes at all, the thread is stopped rather than polling
				// again.
				stopThread = true;
				this.stopThread();
			}
		}
	}

	/**
	 * Lazily populates the set, so the first call may run olsnodes or read the config files.
	 */
	public Set<String> getClusterNodes() throws IOException {
		if(clusterNodes.size() == 0)
			setClusterNodes();
		return clusterNodes;
	}

	/**
	 * Has side effects even when it returns false: the remote port is first written to the global
	 * port mapping and its file, then removed again if the hash keys differ.
	 */
	private boolean isHostPartOfCRSCluster(String host) throws IOException {
		boolean isPartOfCluster = false;
		// Find the port TFA listens on in the remote host so its hash key can be compared with the local one
		String remotePort = SocketManager.getTFAPort(host);
		if (remotePort == null) {
			TFACLogger.logger.info("Could not determine the port on which TFA is listening in " + host);
			return false;
		}
		TFACLogger.logger.info("Port on which TFA is listening in node " + host + " : " + remotePort);
		Map<String, Integer> portMapping = Global.getPortMapping();
		portMapping.put(host, new Integer(remotePort));
		TFACLogger.logger.info("AddNodes : Updating portMapping for node " + host + " with port " + remotePort);
		Properties.writePortMappingToFile(portMapping);
	
		TFACLogger.logger.info("AddNodes : After determining remotePort, portMapping in Global : " + Global.getPortMapping());
		// The local key comes from the GPNP profile (see getHashKey). A host counts as part of
		// this cluster only when both keys are non-null and equal.
		String localHashKey = getHashKey((new Host()).getHostname().trim());
		String remoteHashKey = getHashKey(host);
		if(remoteHashKey != null && localHashKey != null && remoteHashKey.equals(localHashKey)){
			TFACLogger.logger.info("Hash Key Matched - Returning True to isHostPartOfCRSCluster");
			isPartOfCluster = true;
		}else{
			// Hash keys differ: drop this host from the port mapping so it is not added to TFA
			Global.getPortMapping().remove(host);
			Properties.writePortMappingToFile(portMapping);
			TFACLogger.logger.info("Hash Key Did not Match - Returning False to isHostPartOfCRSCluster");
		}

		return isPartOfCluster;
	}

	/**
	 * Runs olsnodes again on every call. The lookup is an exact string match of the lowercased
	 * host against the trimmed output lines, and it always returns false while CRS is down.
	 */
	private boolean isHostInOLSNodes(String host) throws IOException {
		boolean isPartOfOLSNodes = false;
		List<String> olsNodes = new ArrayList<String>();
		if (Utilities.isCRSRunning()) {
			olsNodes = getOLSNodeList();
		}
		if(olsNodes.contains(host)){
			isPartOfOLSNodes = true;
		}
		TFACLogger.logger.info("Is " + host + " part of OLSNodes : " + isPartOfOLSNodes);
		return isPartOfOLSNodes;
	}

	/**
	 * Consults only the odanodes field loaded by setClusterNodes, so it returns false until an
	 * ODANODES line has been seen.
	 */
	private boolean isHostInODANodes(String host){
		boolean isPartOfONDANodes = false;
		List<String> odaNodes = new ArrayList<String>();
		if (odanodes != null && odanodes.contains(host)){
			isPartOfONDANodes = true;
		}
		TFACLogger.logger.info("Is " + host + " part of OLSNodes : " + isPartOfONDANodes);
		return isPartOfONDANodes;
	}
	
	
	/**
	 * Re-reads the removed-hosts file on each call and matches whole lines exactly, without
	 * trimming. A missing file means false, and read errors are logged, with whatever lines were
	 * read still being checked.
	 */
	private boolean isRemovedNode(String host) throws IOException{
		BufferedReader buffReader = null;
		List<String> removedNodes = new ArrayList<String>();
		File remNodesFile = new File(Properties.removedHostsFile);
		if(remNodesFile.exists()){
			try {
				buffReader = new BufferedReader(new FileReader(Properties.removedHostsFile));
				String inputLine;
				while((inputLine = buffReader.readLine()) != null){
					removedNodes.add(inputLine);
				}
			} catch (FileNotFoundException ex) {
				TFACLogger.logger.error("AddNodes : FileNotFoundException encountered in isRemovedNode");
			} catch (IOException e) {
				TFACLogger.logger.error("AddNodes : IOException encountered in isRemovedNode");
			} finally {
				if (null != buffReader){
					buffReader.close();
				}
			}
			if(removedNodes.contains(host)){
				TFACLogger.logger.info(host + " has been removed from TFA, cannot be added by AddNodesThread");
				return true;
			}
		}
		return false;
	}
	
	/**
	 * For a remote host it sends one line "<localhost>:gethashkey:" over TLS and keeps the last
	 * line received before "DONE" or end of stream. For example, the reply "k1", "DONE" gives
	 * "k1". Returns null if the socket cannot be opened or no line arrives. For the local host it
	 * reads the GPNP profile instead.
	 */
	private String getHashKey(String remoteHost) throws IOException {
		TFACLogger.logger.info("Getting hashKey for " + remoteHost);
		String hashKey = null;
		String localHost = (new Host()).getHostname().trim();

		// Compared exactly with the trimmed local hostname, so a differently cased local name
		// takes the socket path.
		if (!remoteHost.equals(localHost)) {
			String request = localHost + ":gethashkey:";
			String trustStore = Properties.trustStore;
			String trustStorePassword = Properties.trustStorePassword;
			try (SSLSocket sslSocket = SocketManager.getSecureSocketConnection(
					remoteHost.trim(), Global.getSocketPort(), trustStore,
					trustStorePassword);) {
				if (sslSocket == null) {
					TFACLogger.logger.info("Could not connect to socket on "
							+ remoteHost);
					return hashKey;
				}

				try (PrintWriter out = new PrintWriter(
						sslSocket.getOutputStream(), true);
						BufferedReader in = new BufferedReader(
								new InputStreamReader(
										sslSocket.getInputStream()));) {
					out.println(request);
					String inputLine = null;
					while ((inputLine = in.readLine()) != null && !inputLine.equals("DONE")) {
						hashKey = inputLine;
					}
					in.close();
					out.close();
				} catch (IOException e) {
					TFACLogger.logger
							.error("IOException while writing to Socket Streams : "
									+ e.getMessage(), e);
				}

				if (sslSocket != null && !sslSocket.isClosed()) {
					sslSocket.close();
				}
			} catch (IOException e) {
				TFACLogger.logger.error("IOException while closing Socket : "
						+ e.getMessage(), e);
			}
		} else {
			hashKey = GPNPProfileXMLReader.getInstance().getHashKey();
		}

		return hashKey;
	}
	
	/**
	 * Runs CRS_HOME/bin/olsnodes (olsnodes.exe on Windows) with no arguments and returns each
	 * output line trimmed. If the binary is absent or execution fails, the result is an empty list
	 * and the failure is only logged.
	 */
	private List<String> getOLSNodeList() throws IOException{
		List<String> olsNodeList = new ArrayList<String>();
		String crsHome = Properties.getCRSHome();
		String olsNodesBinaryPath = null;
		if (Properties.isWindows()) {
			olsNodesBinaryPath = crsHome + File.separator + "bin" +File.separator + "olsnodes.exe";
		} else {
			olsNodesBinaryPath = crsHome + File.separator + "bin" +File.separator + "olsnodes";
		}

		File olsNodesFile = new File(olsNodesBinaryPath);
		BufferedReader stdInput = null;
		if (olsNodesBinaryPath != null && olsNodesFile.exists()) {
			try {
				String line = null;
				try {
					Process p = ExecUtil.execute(olsNodesBinaryPath);
					stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
					while ((line = stdInput.readLine()) != null) {
						TFACLogger.logger.info("OLSNode : " + line);
						olsNodeList.add(line.trim());
					}
				} catch (TFAValidationException e) {
					TFACLogger.logger.error("Failed to execute get ols node lists : " + e.getMessage(), e);
				}
	        } catch (Exception e) {
	        	TFACLogger.logger.error("AddNodesThread : Exception in getting OLS node list");
	        } finally {
				if (null != stdInput) {
					stdInput.close();
				}
			}
		}
        return olsNodeList;
    }
	
	/**
	 * Like the no-argument form, but the options are appended after a space, and every failure,
	 * including I/O, is logged rather than thrown.
	 */
	private List<String> getOLSNodeList(String options){
		List<String> olsNodeList = new ArrayList<String>();
		String crsHome = Properties.getCRSHome();
		String olsNtpsPath = crsHome + File.separator + "bin" +File.separator + (Properties.isWindows() ? "olsnodes.exe" : "olsnodes");

		if(!new File(olsNtpsPath).exists()){
			return olsNodeList;
		}

        String line = null;
        try{
        	try {
				Process p = ExecUtil.execute(olsNtpsPath + " " + options);
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(p.getInputStream()));
				while((line=stdInput.readLine())!=null){
					TFACLogger.logger.info("OLS Node : " +line);
					olsNodeList.add(line.trim());
				}
				stdInput.close();
			} catch (TFAValidationException e) {
				TFACLogger.logger.error("Failed to execute olsnodes command : " + e.getMessage(), e);
			}
        } catch (Exception e) {
        	TFACLogger.logger.error("AddNodesThread : Exception in getting OLS Node list with arguments");
        }

        return olsNodeList;
    }
	
	
	/**
	 * Reads CRS_HOME/crs/install/crsconfig_params and uses the first NODELIST= or NODE_NAME_LIST=
	 * line; substring(9) and substring(15) strip exactly those prefixes. The value is split on
	 * commas and lowercased without trimming, so "NODELIST=Node1,node2" gives [node1, node2]. A
	 * missing file or missing key gives an empty list.
	 */
	private List<String> getCRSNodeList() throws IOException{
		List<String> crsNodeList = new ArrayList<String>();

		String crs_home = Properties.getCRSHome();
        File params = new File(crs_home+File.separator+"crs"+File.separator+"install"+File.separator+"crsconfig_params");
        TFACLogger.logger.info("Getting CRS nodelist from " + params.getAbsolutePath());
        String nodeListStr = null;
		String line = null;
		
        if(params.exists()){
        	BufferedReader reader = null;
        	try{
	            reader = new BufferedReader(new FileReader(params.getAbsolutePath()));
	            while((line = reader.readLine()) != null){
	            	if(line.startsWith("NODELIST=")){
	            		nodeListStr = line.substring(9);
	            		TFACLogger.logger.info("Node List : "+nodeListStr);
	            		break;
	            	}else if(line.startsWith("NODE_NAME_LIST=")){
	            		nodeListStr = line.substring(15);
	            		TFACLogger.logger.info("Node List : "+nodeListStr);
	            		break;
	            	}
	            }
        	} catch (FileNotFoundException e) {
    			TFACLogger.logger.error("AddNodesThread : FileNotFoundException for " + params.getAbsolutePath());
            } catch (IOException e) {
            	TFACLogger.logger.error("AddNodesThread : IOException in getting CRS node list");
            } finally {
				if (null != reader) {
					reader.close();
				}
				reader = null;
			}
        }

        if(nodeListStr != null){
    		String[] nodes = nodeListStr.split(",");
    		for(String node : nodes){
    			crsNodeList.add(node.toLowerCase());
    		}
        }
		return crsNodeList;
    }
}
