/*
 * Keeps the list of TFA cluster hosts in a Berkeley DB entity store and keeps three things in step
 * with it: the shared host-to-port map in Global (changed in place and saved to a file), the
 * NODE_NAMES property in the TFA properties file, and the removed-hosts file. Peers are contacted
 * over SSL sockets with one text line of the form "localhost:command[:args]", and reply lines are
 * read until a marker such as SUCCESS or DONE. Adding a host pulls the peer's host list with
 * printhosts and stores each host in it, pushes every stored host to all peers with hostsync, then
 * rewrites NODE_NAMES. Removal deletes from the store locally and, on the node where the request
 * started, is also sent to the removed node and the other nodes. Startup sync compares each
 * reachable peer's list with the local store, and setMasterNode picks a value for
 * Global.master_node.
 */
package oracle.rat.tfa;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.persist.EntityCursor;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

public class TFAHostManager {
	/**
	 * Stores a host locally without contacting it. For input "nodeb:5000" the name becomes "nodeb"
	 * and 5000 is put in the port map and saved; with no colon the port map is left alone. A port
	 * that is not numeric throws NumberFormatException before anything is stored. Only the first
	 * two colon fields are used. NODE_NAMES is then made to match the store.
	 */
	public static void addHostOnly(String host, String username, String passwd, String tfa_home) {
		String remotePort="";
		TFACLogger.logger.debug("Inside addHostOnly : "+host);
		String hostName = host;
		if(host.contains(":")){
			remotePort = host.split(":")[1];
			hostName = host.split(":")[0];
			Map portMapping = Global.getPortMapping();
			portMapping.put(hostName, new Integer(remotePort).intValue());
			TFACLogger.logger.debug("After updating port mapping in node : "+Global.getPortMapping());
			Properties.writePortMappingToFile(portMapping);
		}
		TFAHost tItem = new TFAHost(hostName.trim(), username, passwd, tfa_home);
		tItem.store();
		TFACLogger.logger.debug("Successfully added host : "+host);
		checkAndUpdateNodesInTFASetup();
	}
	
	/**
	 * Sends every stored host to every other stored host, one hostsync line at a time over a fresh
	 * SSL socket per peer. A peer that cannot be reached is skipped. Only hosts present in the
	 * port map are sent, and the list includes the local node and the target peer itself.
	 */
	private static void syncHosts(){
		Process p =null;
		String localNode = new Host().getHostname();
		localNode = localNode.trim();
		List<String> tfaHosts = TFAHost.getHostsInTFA();
		for(String node : tfaHosts){
			if(!node.equalsIgnoreCase(localNode)){
				TFACLogger.logger.debug("Making Socket connection to : "+node);
				try {
					
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
					try{
						if(sslSocket!=null){
							try (PrintWriter socketWriter = new PrintWriter(sslSocket.getOutputStream(), true); BufferedReader socketReader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));) {
								for(String addnode : tfaHosts){
									String line="";
									TFACLogger.logger.debug("Sending Add for Sync Host : "+addnode);
									Integer remotePort = Global.getPortMapping().get(addnode);
									// A host with no known port is never announced, so peers never
									// get an entry without a port.
									if(remotePort==null) continue;
									// Example line: "nodea:hostsync:nodeb:5000".
									socketWriter.println(localNode+":hostsync:"+addnode+":"+remotePort.intValue());
									TFACLogger.logger.debug("Sending Add for Sync Host : "+addnode+" with port : "+remotePort.intValue());
									// Blocks until the peer answers SUCCESS (case-insensitive) or
									// closes the stream, so the next host is only sent after the
									// previous one is acknowledged.
									while((line = socketReader.readLine())!=null){
										TFACLogger.logger.debug("Received from socket inputStream : "+line);
										if(line.equalsIgnoreCase("SUCCESS")) break;
									}
								}
								socketReader.close();
								socketWriter.close();
							}catch(IOException e){
								TFACLogger.logger.error("IOException while writing to Socket Stream : "+e.getMessage(), e);
							}
							TFACLogger.logger.debug("DONE receiving from socket inputStream. Closing it now...");
							if(!sslSocket.isClosed()){
								sslSocket.close();
							}
						}else{
							TFACLogger.logger.debug("Connection refused!"+node);
						}
					}finally{
						if(sslSocket!=null){
							sslSocket.close();
						}
					}
				} catch (IOException e) {
					TFACLogger.logger.error("IOException while closing Socket : "+e.getMessage(), e);
				}
			}else{
				TFACLogger.logger.debug("Not sending Add to myself - I am : "+node);
			}
		}
	}

	/**
	 * Makes NODE_NAMES in the properties file match the host names in the store. The two are
	 * compared as sets (containsAll in both directions), so order and duplicates are ignored. For
	 * example, "a, b" against a store of [b,a] writes nothing, while a store of [a,b,c] writes
	 * "a,b,c". When the names differ, the new value is the stored names in store order, joined by
	 * commas.
	 */
	private static void checkAndUpdateNodesInTFASetup(){
		
		try{
			String tfa_setup_file=Properties.tfaPropertiesFile;;
			String key = "NODE_NAMES";
			boolean update=false;
			String NODE_NAMES = Utilities.getpropertyValue(key, tfa_setup_file);
			TFACLogger.logger.debug("Nodes in tfa_setup.txt : "+NODE_NAMES);
			String updatedNodeString="";
			if(NODE_NAMES!=null && NODE_NAMES.length()>0){
				List<String> tfa_db_hosts = TFAHost.getHostsInTFA();
				TFACLogger.logger.debug("Node List in TFA BDB : "+tfa_db_hosts);
				List<String> tfa_setup_hosts = new ArrayList<String>();
				if(NODE_NAMES.indexOf(",")!=-1){
					String[] nodeSplit = NODE_NAMES.split(",");
					for(String node : nodeSplit){
						// Entries are trimmed so that "a, b" compares equal to the stored names
						// "a" and "b".
						tfa_setup_hosts.add(node.trim());
					}
				}else{
					tfa_setup_hosts.add(NODE_NAMES.trim());
				}
				TFACLogger.logger.debug("Node List in tfa_setup.txt : "+tfa_setup_hosts.toString());
				boolean runUpdate=false;
				// runUpdate is true when the two lists already hold the same names; in that case
				// nothing is written.
				if(tfa_db_hosts.containsAll(tfa_setup_hosts) && tfa_setup_hosts.containsAll(tfa_db_hosts)){
					runUpdate=true;
				}
				
				TFACLogger.logger.debug("Update Check Status : "+runUpdate);
				if(!runUpdate){
					for(String node : tfa_db_hosts){
						if(updatedNodeString.length()==0)
							updatedNodeString = node;
						else
							updatedNodeString = updatedNodeString+","+node;
					}
					TFACLogger.logger.debug("Nodes to update : "+updatedNodeString);
					update = true;
				}
			}else{
				updatedNodeString = NODE_NAMES;
				update=true;
			}
			
			if(update){
				boolean status = Utilities.updatePropertyFile(key, updatedNodeString, tfa_setup_file);
				TFACLogger.logger.info("Updated "+key+" to "+updatedNodeString+" in tfa_setup.txt, Status : "+status);
			}
		}catch(Exception e){
			TFACLogger.logger.info("Exception in checkAndUpdateNodesInTFASetup : "+e.getMessage());
			e.printStackTrace();
		}
	}
	
	/**
	 * Joins the cluster through host. It sends printhosts and stores each host the peer reports,
	 * with placeholder credentials. It learns the port of any reported host that is missing from
	 * the port map, then runs syncHosts and checkAndUpdateNodesInTFASetup. The TFAHost built from
	 * the arguments is never stored, so host itself is stored only if the peer lists it. The
	 * method returns "SUCCESS" even when the exchange hit an IOException, a connection error
	 * message when no socket could be opened, and "FAILED TO ADD HOST" on other exceptions.
	 */
	public static String addHost(String host, String user, String passwd,
			String tfa_home) {
		String msg = "FAILED TO ADD HOST";
		Process p =null;
		String localNode = new Host().getHostname();
		host = host.trim();
		TFAHost tItem = new TFAHost(host, user, passwd, tfa_home);
		try {
			TFACLogger.logger.debug("Making a socket connection to : "+host);
			try {
				SSLSocket sslSocket = SocketManager.getSecureSocketConnection(host, Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
				try{
					if(sslSocket!=null){
						try (PrintWriter socketWriter = new PrintWriter(sslSocket.getOutputStream(), true); BufferedReader socketReader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));) {
							socketWriter.println(localNode+":printhosts");
							String line="";
							while((line = socketReader.readLine())!=null){
								if(line.contains("Host Name")){
									// Keeps the text after the last colon: "Host Name : nodec"
									// becomes " nodec", which is then trimmed to "nodec".
									line = line.substring(line.lastIndexOf(":")+1);
									TFACLogger.logger.debug("Host to Add : "+line);
									String addNode = line.trim();
									tItem = new TFAHost(line.trim(), "blah", "blah", "/bah");
									tItem.store();
									if(!Global.getPortMapping().containsKey(addNode)){
										// The port is asked for only once per host; after it is
										// recorded, later runs find the host in the map and skip
										// this lookup.
										String remotePort = SocketManager.getTFAPort(addNode);
										if(remotePort==null){
											TFACLogger.logger.debug("Could not determine the port on which TFA is running on node "+addNode);
										}else{
											TFACLogger.logger.debug("Port on which TFA is listening in node "+addNode+" : "+remotePort);
											Map portMapping = Global.getPortMapping();
											portMapping.put(addNode, new Integer(remotePort).intValue());
											Properties.writePortMappingToFile(portMapping);
											TFACLogger.logger.debug("After determining remotePort, portMapping in Global : "+Global.getPortMapping());
										}
									}
								}
								// Checked on every line, after the Host Name handling; it must
								// equal exactly "DONE", case included.
								if(line.contentEquals("DONE")){
									TFACLogger.logger.debug("Received Done for printhosts request");
									socketReader.close();
									socketWriter.close();
									break;
								}
							}
						}catch(IOException e){
							TFACLogger.logger.error("IOException while writing to Socket Stream : "+e.getMessage(), e);
						}
						if(!sslSocket.isClosed()){
							sslSocket.close();
						}
					}else{
						TFACLogger.logger.debug("Failed to get secure socket connection to : "+host);
						msg = "FAILED TO CONNECT SECURELY TO "+host;
						// Returns before syncHosts runs; the finally block sees a null socket and
						// closes nothing.
						return msg;
					}
				}finally{
					if(sslSocket!=null){
						sslSocket.close();
					}
				}
			} catch (IOException e) {
				TFACLogger.logger.error("IOException while closing Socket : "+e.getMessage(), e);
			}
			// Runs only after this socket is closed, because syncHosts opens its own connections
			// to every peer, host included.
			syncHosts();
			checkAndUpdateNodesInTFASetup();
			msg = "SUCCESS";
			return msg;
		} catch (Exception e) {
			TFACLogger.logger.info("Couldn't get I/O for the connection to : "+host);
			e.printStackTrace();
			return msg;
		}
	}

	/**
	 * Removes host, with any ":port" suffix dropped. inode names the node where the request
	 * started. On that node the removed host is first told to run updatehost, then the local
	 * record is deleted, then removehost is sent to the other nodes. Other nodes only delete and
	 * record. SUCCESS is returned only when the store actually deleted an entry, and NODE_NAMES is
	 * reconciled either way.
	 */
	public static String removeHost(String host, String inode) {
		
		File removedHostsFile = new File(Properties.removedHostsFile);
		// The file is created empty if it is missing; a failure to create it is only logged.
		if (!removedHostsFile.exists()) {
			try {
				removedHostsFile.createNewFile();
			} catch (IOException e) {
				TFACLogger.logger.debug("Error in creating "+ Properties.removedHostsFile);
				}
		}
		
		String remove_node = host.split(":")[0].trim();
		TFACLogger.logger.debug("hostname to remove : "+remove_node);
		String mynode = new Host().getHostname();
		mynode = mynode.trim();
		String msg = "FAILED TO REMOVE HOST";
		remove_node = remove_node.trim();
		try {
			TFACLogger.logger.debug("Trying to update remote node "+remove_node);
			
			if(inode.equalsIgnoreCase(mynode))//only when the request originated on this node
			{
				// Sent before the local delete, so the removed node is still in the store at the
				// moment it is told to drop the others.
				updateRemovedNode(remove_node);
			}
			
			TFAHostDA tfaHostDA = new TFAHostDA();
			TFACLogger.logger.debug("Removing Host: " + remove_node);
			// PrimaryIndex.delete returns false when no entity has this key, for example when the
			// name differs in case or the host is already gone.
			if(tfaHostDA.pIdx.delete(remove_node)){
				TFACLogger.logger.debug("Host: " + remove_node + " deleted");
				msg = "SUCCESS";
				if(inode.equalsIgnoreCase(mynode))
				{
					// Only the originating node broadcasts, so nodes that receive removehost do
					// not send it on again.
					removeFromOtherNodes(remove_node);
				}
				
				try {
					// Appends one name per line; errors while writing are ignored.
					BufferedWriter bw = new BufferedWriter(new FileWriter(removedHostsFile, true));
					try {
						bw.write(remove_node+"\n");
						bw.close();
					} finally {
						if (bw != null) {
							bw.close();
						}
						
					}
				} catch (IOException e) {
				}
			} else {
				TFACLogger.logger.debug("Host: " + remove_node + " *NOT* deleted");
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		checkAndUpdateNodesInTFASetup();
		return msg;
	}

	/**
	 * Logs every stored host with its user, name and TFA home, showing only whether a password is
	 * present and never its value. The cursor is closed in finally; if opening it failed,
	 * tfa_hosts is still null and the resulting exception is swallowed there.
	 */
	public static void dumpHosts() {
		EntityCursor<TFAHost> tfa_hosts = null;
		try {
			tfa_hosts = DbManager.getInstance().getAllEntities(TFAHost.class).entities();

			for (TFAHost thost : tfa_hosts) {
				TFACLogger.logger.debug("Host: " + thost.getUsername() + "@" + thost.getHostname());
				TFACLogger.logger.debug("  --> TFA Home: " + thost.getTfaHomeDir());
				if (thost.getPassword() == null) {
					TFACLogger.logger.debug("  --> password *NOT* supplied");
				} else {
					TFACLogger.logger.debug("  --> password supplied");
				}
			}
		} finally {
			try{
				tfa_hosts.close();
			}catch(Exception e){
			}
		}
	}

	/**
	 * Stores host with empty credentials only when no record with its trimmed name exists, so an
	 * existing record and its details are kept.
	 */
	public static void registerHost(Host host, String tfa_home) {
		TFAHost ahost = DbManager.getInstance().getDbGet().lookupHost(host.getHostname().trim());
		if (ahost == null) {
			TFAHost thost = new TFAHost(host.getHostname().trim(), "", "", tfa_home);
			thost.store();
		}
	}
	
	/**
	 * Deletes every stored host except the local node, which leaves this node on its own. Each
	 * deleted host is removed from the port map, the map is saved, and the name is appended to the
	 * removed-hosts file. Hosts that fail to delete are only logged, and the result is always
	 * "DONE". updateRemovedNode sends the matching updatehost request to a node being removed.
	 */
	public static String updateHost() {
		String mynode = new Host().getHostname();
		mynode = mynode.trim();
		String msg = "DONE";
		
		File removedHostsFile = new File(Properties.removedHostsFile);
		if (!removedHostsFile.exists()) {
			try {
				removedHostsFile.createNewFile();
			} catch (IOException e) {
				TFACLogger.logger.debug("Error in creating "+ Properties.removedHostsFile);
				}
		}
		try {
			List<String> tfaHosts = TFAHost.getHostsInTFA();
			for(String node : tfaHosts){
				if(!node.equalsIgnoreCase(mynode)){
					TFAHostDA tfaHostDA = new TFAHostDA();
				    TFACLogger.logger.debug("Removing Host: " + node);
				    if(tfaHostDA.pIdx.delete(node)) {
				    	//Remove node from PortMapping
				    	
				    	Map portMapping = Global.getPortMapping();
				    	portMapping.remove(node);
				    	Global.setPortMapping(portMapping);
				    	Properties prop = Properties.getInstance();
				        prop.writePortMappingToFile(portMapping);
				    	
				    	//Write remove node to REMOVED_HOSTS file
				    	try {
					           BufferedWriter bw = new BufferedWriter(new FileWriter(removedHostsFile, true));
					           try {
					               bw.write(node+"\n");
					               bw.close();
					           } finally {
					               if (bw != null) {
					    	       bw.close();
							       }
					           }
				        } catch (IOException e) {
				        	
						}
				    }else{
				    	TFACLogger.logger.debug("Could not remove "+node);
				    }
				}else{
					TFACLogger.logger.debug("Not removing myself - I am : "+node);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return msg;
	}
	
	/**
	 * Builds "mynode:removehost:removed_node" and passes it to RemoteUtil.sendRequest without
	 * naming a target node.
	 */
	public static void removeFromOtherNodes(String removed_node)
	{
		String mynode = new Host().getHostname();
		mynode=mynode.trim();
		String cmdStr = mynode + ":removehost:" + removed_node;
		RemoteUtil.sendRequest(cmdStr);
	}
	
	/**
	 * Sends "mynode:updatehost" only to the node being removed.
	 */
	public static void updateRemovedNode(String remove_node)
	{
		String mynode = new Host().getHostname();
		mynode=mynode.trim();
		String cmdStr = mynode + ":updatehost";
		RemoteUtil.sendRequest(remove_node,cmdStr);
	}

	/**
	 * Asks each reachable peer whether the local node has been removed (checkremovedhost). When a
	 * peer answers REMOVED, it is that peer that is deleted from the local store, dropped from the
	 * port map, and appended to the removed-hosts file. Reading stops at DONE or at end of stream.
	 */
	public static void isLocalNodeRemovedFromTFA() {
		String localNode = new Host().getHostname();
		localNode = localNode.trim();
		File removedHostsFile = new File(Properties.removedHostsFile);
		if (!removedHostsFile.exists()) {
			try {
				removedHostsFile.createNewFile();
			} catch (IOException e) {
				TFACLogger.logger.debug("Error in creating "+ Properties.removedHostsFile);
				}
		}
		List<String> tfaHosts = TFAHost.getHostsInTFA();
		for(String node : tfaHosts){
			if(!node.trim().equalsIgnoreCase(localNode)){
				TFACLogger.logger.debug("Making Socket connection to : "+node);
				try {
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
					try{
						if(sslSocket!=null){
							try (PrintWriter socketWriter = new PrintWriter(sslSocket.getOutputStream(), true); BufferedReader socketReader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));) {
								String line = "";
								socketWriter.println(localNode+":checkremovedhost:"+localNode);
								while((line = socketReader.readLine())!=null){
						        	// These markers are compared exactly and case-sensitively,
						        	// unlike the SUCCESS check in syncHosts.
						        	if(line.equals("DONE")){
						        		break;
						        	}else if(line.equals("REMOVED")){
						        		try{
											TFAHostDA tfaHostDA = new TFAHostDA();
											TFACLogger.logger.debug("Removing Host: " + node);
											if(tfaHostDA.pIdx.delete(node)){
												TFACLogger.logger.info(node+" is removed from TFA");

												//Remove node from PortMapping
												Map portMapping = Global.getPortMapping();
												portMapping.remove(node);
												Global.setPortMapping(portMapping);
												Properties prop = Properties.getInstance();
												prop.writePortMappingToFile(portMapping);

												//Write remove node to REMOVED_HOSTS file
												try {
													BufferedWriter bw = new BufferedWriter(new FileWriter(removedHostsFile, true));
													try {
														bw.write(node+"\n");
														bw.close();
													} finally {
														if (bw != null) {
															bw.close();
														}
													}
												} catch (IOException e) {
													TFACLogger.logger.error("IOException while writing to removedHostsFile : "+e.getMessage(), e);
												}
											}
										}catch(DatabaseException e){
											TFACLogger.logger.error("DatabaseException while removing Host : "+node, e);
										}
						        	}
					        	} 
								socketReader.close();
								socketWriter.close();
							}catch(IOException e){
								TFACLogger.logger.error("IOException while writing to Socket Stream : "+e.getMessage(), e);
							}
							
							if(!sslSocket.isClosed()){
								sslSocket.close();
							}
						}
					}finally{
						if(sslSocket!=null){
							sslSocket.close();
						}
					}
				} catch (IOException e) {
					TFACLogger.logger.error("IOException while closing Socket : "+e.getMessage(), e);
				}
			}else{
				TFACLogger.logger.debug("Not sending Remove to myself - I am : "+node);
			}
		}
	}
	
	/**
	 * Reconciles the local store with each reachable peer's printhosts list after a restart. A
	 * peer whose list lacks the local node is queued for removal. Otherwise names the peer lists
	 * but the store lacks are queued for adding, and stored names the peer lacks are queued for
	 * removal. For example, with local node a, store [a,b,c] and peer b reporting [a,b,d], d is
	 * added and c is removed. All peers are polled before any change is made.
	 */
	public static void syncHostsOnTFAStart() {
		String localNode = new Host().getHostname();
		localNode = localNode.trim();
		
		try{
			List<String> hostsToRemove = new ArrayList<String>();
			List<String> hostsToAdd = new ArrayList<String>();
			List<String> tfaHosts = TFAHost.getHostsInTFA();
			List<String> hostsInTFA;
			for(String node : tfaHosts){
				hostsInTFA = new ArrayList<String>();
				TFACLogger.logger.debug("I AM : "+localNode+" & TFAHOST is : "+node);
				if(node.trim().equalsIgnoreCase(localNode)){
					continue;
				}
				TFACLogger.logger.debug("Making Socket connection to :"+node);
				try {
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
					try{
						if(sslSocket!=null){
							try (PrintWriter socketWriter = new PrintWriter(sslSocket.getOutputStream(), true); BufferedReader socketReader = new BufferedReader(new InputStreamReader(sslSocket.getInputStream()));) {
								socketWriter.println(localNode+":printhosts");
								String line="";
								while((line = socketReader.readLine())!=null){
									if(line.equals("DONE")){
										break;
									}else{
										if(line.contains(":")){
											String[] temp = line.split(":");
											if(temp.length>1){
												// Takes the second colon field: "Host Name : nodeb"
												// gives "nodeb"; any further fields are ignored.
												hostsInTFA.add(temp[1].trim());
											}
										}
									}
								}
								socketReader.close();
								socketWriter.close();
							}catch(IOException e){
								TFACLogger.logger.error("IOException while writing to Socket Stream : "+e.getMessage(), e);
							}
							
							if(!sslSocket.isClosed()){
								sslSocket.close();
							}
						}else{
							// unreachable nodes are left unchanged
							continue;
						}
					}finally{
						if(sslSocket!=null){
							sslSocket.close();
						}
					}
				} catch (IOException e) {
					TFACLogger.logger.error("IOException while closing Socket : "+e.getMessage(), e);
				}
				
				// Read again for each peer, but since nothing changes until after the loop it
				// gives the same list each time.
				List<String> localNodes = TFAHost.getHostsInTFA();
				if(!hostsInTFA.contains(localNode)){
					hostsToRemove.add(node);
				}else{
				
					for(String tmpNode : hostsInTFA)
					{
						if(!localNodes.contains(tmpNode))
						{
							hostsToAdd.add(tmpNode);
						}
					}
				
					for(String tmpNode : localNodes)
					{
						if(!hostsInTFA.contains(tmpNode))
						{
							hostsToRemove.add(tmpNode);
						}
					}
				}
			}
				for(String node : hostsToAdd){
					TFACLogger.logger.debug("Adding Node : "+node);
					// addHost contacts the new node and pushes hostsync to every peer; a name
					// reported by several peers is queued, and added, once per peer.
					addHost(node, "blah", "blah", "/blah");
				}
				
				for(String node : hostsToRemove){
					// Unlike updateHost, removals here are not written to the removed-hosts file.
					TFAHostDA tfaHostDA = new TFAHostDA();
					TFACLogger.logger.info("Removing Node : "+node);
					if(tfaHostDA.pIdx.delete(node)){
						TFACLogger.logger.info("Node "+node+" is removed from TFA");
						//remove from portMapping
						Map portMapping = Global.getPortMapping();
						portMapping.remove(node);
						Global.setPortMapping(portMapping);
						Properties.writePortMappingToFile(portMapping);
					}
				}
		}catch(Exception e){
			TFACLogger.logger.error("Caught Exception in synchosts after restart : "+e.getMessage(), e);
		}
	}

	/**
	 * Returns true when the store holds no record under exactly this key; no trimming or case
	 * folding is done.
	 */
	public static boolean isRemoteNodeRemovedFromTFA(String remote_node) {

		boolean remove = false;
		
		TFAHostDA tfaHostDA1 = new TFAHostDA();
		TFAHost t = tfaHostDA1.pIdx.get(remote_node);
		if(t==null) remove = true;
		return remove;
	}

	/**
	 * Returns the first other stored host, in store order, that accepts an SSL connection, or null
	 * if none does. The socket is opened only to test that the host can be reached and is closed
	 * straight away.
	 */
	public static String getARemoteNode() {
		String localNode = new Host().getHostname();
		localNode = localNode.trim();
		
		String remoteNode = null;
		List<String> tfaHosts = TFAHost.getHostsInTFA();
		for(String node : tfaHosts){
			if(!node.trim().equalsIgnoreCase(localNode)){
				TFACLogger.logger.debug("Making Socket connection to : "+node);
				try {
					SSLSocket sslSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
					try{
						if(sslSocket!=null){
							sslSocket.close();
							remoteNode = node;
							return remoteNode;
						}
					}finally{
						if(sslSocket!=null){
							sslSocket.close();
						}
					}
				} catch (IOException e) {
					TFACLogger.logger.error("IOException while closing Socket : "+e.getMessage(), e);
				}
			}
		}
		
		return remoteNode;
	}

	/**
	 * Walks the stored hosts in order. With lastNode false, the local node becomes master if it
	 * comes before every reachable peer. With lastNode true the local node is never chosen. For
	 * example, with store [b,a,c], local node a and b unreachable, a is chosen; with lastNode
	 * true, c is chosen if it can be reached. If nothing qualifies, master_node keeps its previous
	 * value.
	 */
	public static void setMasterNode(boolean lastNode) {
		String localNode = new Host().getHostname();
		localNode = localNode.trim();
		List<String> tfaHosts = TFAHost.getHostsInTFA();
		
		// The first reachable node becomes master; the local node counts unless lastNode is set
		for(String node : tfaHosts){
			TFACLogger.logger.debug("I AM : "+localNode+" & TFAHOST is : "+node);
			if(node.trim().equalsIgnoreCase(localNode) && !lastNode){
				oracle.rat.tfa.analysis.Globals.Global.master_node = node;
				break;
			}else{
				if(!node.trim().equalsIgnoreCase(localNode)){
					TFACLogger.logger.debug("Making Socket connection to :"+node);
					try {
						SSLSocket sslSocket = SocketManager.getSecureSocketConnection(node.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
						try{
							if(sslSocket!=null){
								oracle.rat.tfa.analysis.Globals.Global.master_node = node;
								sslSocket.close();
								break;
							}
						}finally{
							if(sslSocket!=null){
								sslSocket.close();
							}
						}
					} catch (IOException e) {
						TFACLogger.logger.error("IOException while closing Socket : "+e.getMessage(), e);
					}
				}
			}
		}
		TFACLogger.logger.info("Master node set is : "+oracle.rat.tfa.analysis.Globals.Global.master_node);
	}
}
