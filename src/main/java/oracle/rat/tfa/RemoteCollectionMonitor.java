/*
 * Tracks one collection running on other cluster nodes. It polls a shared per-collection queue of
 * remote status messages every ten seconds and reports each node's outcome into a queue supplied
 * by the caller. run() loops while nodes remain. With no message waiting, it probes each node over
 * an SSL socket and drops any node that is unreachable or no longer running the collection. With a
 * message, it records summary values, drops finished or failed nodes, or calls doTransfer to pull
 * that node's zips, text file and log into the local repository over one socket. stopThread() ends
 * the loop from another thread.
 */
package oracle.rat.tfa;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Each instance handles a single collection id. Its loop ends only when the node set empties, a
 * stop is requested, or an unexpected exception breaks out.
 */
public class RemoteCollectionMonitor implements Runnable {

	private String collectionId;
	private LinkedBlockingQueue<String> messageQueue;
	/**
	 * The three-argument constructor replaces this with the caller's set, and run() removes
	 * entries from that same set. The caller therefore sees every node that has been dropped.
	 */
	private Set<String> nodes = new HashSet<String>();
	private String tracefac = "COLLECT";
	/**
	 * Keyed by the host name from each message. The value is a '!'-joined history of size values
	 * and the final status. getRemoteSummary hands out this same map, not a copy.
	 */
	private Map<String, String> remoteSummary = new HashMap<String, String>();
	/**
	 * Maps a host name to the zip name announced in its "redactedCollection <name>" message. When
	 * one is present, it replaces the zip entity's short file name when choosing the file to
	 * fetch.
	 */
	private	Map<String, String> maskedEntryMap = new HashMap<String, String>();
	/**
	 * Per monitor, so stopThread() ends only this collection's monitoring.
	 */
	private boolean stopThread = false;
	
	/**
	 * With this constructor the node set is empty, so run() skips the monitoring loop at once.
	 */
	public RemoteCollectionMonitor() {
		super();
	}

	/**
	 * The queue and node set are stored by reference: messages put here reach the caller, and node
	 * removals change the caller's set.
	 */
	public RemoteCollectionMonitor(String collId, LinkedBlockingQueue<String> messageQueue, Set<String> nodes) {
		this.collectionId = collId;
		this.messageQueue = messageQueue;
		this.nodes = nodes;
	}

	public String getCollectionId() {
		return collectionId;
	}
	 
	public void setMessageQueue(LinkedBlockingQueue<String> messageQueue) {
		this.messageQueue = messageQueue;
	}

	public LinkedBlockingQueue<String> getMessageQueue() {
		return messageQueue;
	}

	public Map<String, String> getRemoteSummary() {
		return remoteSummary;
	}
	
	/**
	 * notifyAll wakes this monitor's wait, so it returns without waiting out its 10 s.
	 */
	public synchronized void stopThread() {
		// Written while holding the lock. run() reads it right after leaving its own synchronized
		// wait, so the new value is visible there.
		stopThread = true;
		notifyAll();
	}
	
	public void run() {
		Host host = new Host();
		// Removes the local node so it is never probed or waited on. The trimmed hostname must
		// equal a set entry exactly for this to have effect.
		nodes.remove(host.getHostname().trim());
		TFACLogger.collectionlogger.debug("remoteColMessages Hash size - " + Global.remoteColMessages.size());

		while((nodes.size() > 0))	
		{
			try
			{
				synchronized(this) {
					// Paces the loop: each pass handles one queued message or one probe round. A
					// backlog of six messages therefore takes about sixty seconds, unless
					// stopThread wakes the wait early.
					wait(10000);
				}
				
				if(stopThread)
					return;

				String colMessages = null;
				if(Global.remoteColMessages.containsKey(this.collectionId)){
					TFACLogger.collectionlogger.debug("Start Queue Size : " + Global.remoteColMessages.get(this.collectionId).size());
					// poll returns null on an empty queue, which leads to a probe round instead of
					// message handling.
					colMessages = Global.remoteColMessages.get(this.collectionId).poll();
				}
				
				if(colMessages == null) {
					Iterator<String> nodeItr = nodes.iterator();
					String myHost = host.getHostname().trim();
					// Request line sent to each node, in the form
					// "<localhost>:isCollectionRunning:<collection id>". The node answers with one
					// line.
					String isCollectionRunningStr = myHost +":isCollectionRunning:" + this.collectionId ;
					while(nodeItr.hasNext()) {
						String hostname = nodeItr.next();
						String logicalHost = StringUtil.getReplacementFor(hostname);
						try {
							SSLSocket tfaclient = SocketManager.getSecureSocketConnection(hostname.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword);
							if (tfaclient == null) {
								TFACLogger.collectionlogger.info("RemoteMonitor " + hostname + ":" + "Failed Collection");
								messageQueue.put(logicalHost + "!" + "Failed Collection");
								// Removing through the iterator keeps the ongoing iteration valid.
								// Removing from nodes directly here would make the next call to
								// next() throw ConcurrentModificationException.
								nodeItr.remove();
								continue;
							}
							
							try (PrintWriter out = new PrintWriter(tfaclient.getOutputStream(), true); 
									BufferedReader in = new BufferedReader(new InputStreamReader(tfaclient.getInputStream()))) {
								out.println(isCollectionRunningStr);
								String str = in.readLine();
								// parseBoolean yields true only for "true" in any letter case.
								// Every other reply counts as not running, and the node is
								// dropped.
								boolean isCollectionRunning = Boolean.parseBoolean(str.trim());
								TFACLogger.collectionlogger.debug("RemoteMonitor " + hostname + ": Collection " + this.collectionId + " running status : "+ str + " " + isCollectionRunning);
								if(isCollectionRunning == false) {
									TFACLogger.collectionlogger.info("RemoteMonitor " + hostname + ":" + "Failed RemoteRunning check");
									messageQueue.put(logicalHost + "!" + "Failed Collection");
									nodeItr.remove();
								}
							}
							catch(IOException e)
							{
								// An I/O failure during the exchange is only logged. The node
								// stays in the set and is probed again on the next round.
								TFACLogger.collectionlogger.error("IOException in RemoteCollectionMonitor : " + e.getMessage(), e);
							}
						}
						catch(Exception e) {
							// Any other exception reports the node as unreachable, using its
							// logical name, and removes it from the set.
							TFACLogger.collectionlogger.error("RemoteMonitor " + hostname + ":" + "Failed RemoteRunning check",e);
							messageQueue.put(logicalHost + "!" + "Failed Unable to connect to Node " + logicalHost);
							nodeItr.remove();
						}
					}
				}
				else {
					TFACLogger.collectionlogger.debug("RemoteCollectionMonitor: Remote message - " + colMessages);
					// Messages are ':'-separated as type:host:text, and only the first three
					// fields are used. For example, "s:node1:Completed" gives host node1 and text
					// Completed; a colon inside the text cuts it short.
					String [] tokens = colMessages.split(":");
					String type = tokens[0].trim();
					String host_name = tokens[1].trim();
					String message = tokens[2].trim();
					String logicalHost = StringUtil.getReplacementFor(host_name);
					// The second space-separated word is stored as the replacement file name, so a
					// later done message for this host fetches that name instead.
					if(message.startsWith("redactedCollection")) {
						String []ele = message.split(" ");
						String newZipName = ele[1].trim();
						maskedEntryMap.put(host_name, newZipName);
					}
					else if(message.startsWith("donebuildingremotezip")) {
						// Fields are used by position after the keyword. Field 1 is the uuid.
						// Fields 2, 3 and 4 become the lengths of the main zip, the text file and
						// the log. Field 5 goes into the log file names, and field 6 is the
						// repository subdirectory.
						String txt2[] = message.split(" ");
						String uuid = txt2[1];
						String txtfileLength = txt2[2];
						String consoleLogLength = txt2[3];
						String collnumberofZipFiles = txt2[4];
						String tFAzipName = txt2[5];
						String OCIZipName = txt2[6];
						String clusteredNode = "";								
						int additionalZipCounter =0;
						String[] zipLength=null;
						// Optional tail: field 7 holds a count, followed by that many lengths. For
						// example "... 2 100 200" gives two extra zips of 100 and 200 bytes, read
						// from txt2[8] and txt2[9].
						if(txt2.length > 7) {
							String additionalZipCount = txt2[7];
							additionalZipCounter = new Integer(additionalZipCount);
							zipLength=new String[additionalZipCounter];
							int k=8;
							for(int i=0;i<additionalZipCounter;i++) {
								zipLength[i] = txt2[k];
								k=k+1;
							}
							
							TFACLogger.collectionlogger.debug("additionalZipCounter: "+ additionalZipCounter);
							TFACLogger.collectionlogger.debug("zipLength: "+ Arrays.asList(zipLength));
						}
												
						// The entity found by uuid supplies the host to fetch from and the default
						// file name.
						ZipEntity zipEntity = ZipEntity.getZipForUUID(uuid);
						String zipSavedHostname = zipEntity.getHostname();
						String fName;
						if(maskedEntryMap.containsKey(zipSavedHostname)){
							fName = maskedEntryMap.get(zipSavedHostname);
						}
						else{
							fName = zipEntity.getFileNameShort();
						}
						String repoDir = RepositoryManager.getInstance().getDirectory();
						String file = repoDir + File.separator + OCIZipName + File.separator + fName;
						File fileInfo = new File(file);
						// The check uses the target path, so a repeated done message for a file
						// already present starts no second fetch. The node is not removed by this
						// branch.
						if(!fileInfo.exists()) {
							//Copy the Zip file to the repository
							TFACLogger.collectionlogger.info("Making a request to " + zipSavedHostname + " to transfer " + file);
							// A closed repository is reported as a failure, but the node stays in
							// the set and keeps being monitored.
							if (RepositoryManager.getInstance().isRepositoryOpen()){
								try {
									doTransfer(zipSavedHostname, fName, txtfileLength, consoleLogLength, OCIZipName, tFAzipName, collnumberofZipFiles, additionalZipCounter, zipLength);
								} catch (Exception e) {
									e.printStackTrace();
									messageQueue.put(logicalHost + "!Failed to transfer zip");
									// A failed transfer removes the node by the host name taken
									// from the message.
									nodes.remove(host_name);
								}
							}
							else{
								messageQueue.put(logicalHost + "!" + "Failed. Repository is full and closed in inititaing host");
								TFACLogger.collectionlogger.info("The Repository is full and closed.");
							}
						}
						else{
							TFACLogger.collectionlogger.info(file + " already exists in repository. Not copying from " + zipSavedHostname);
							// Monitoring goes on for this and the other nodes.
							continue;
						}

					}
					else {
						String statusMessage = "";									
						String prev = remoteSummary.get(host_name);
						String [] ele = message.split(" ");
						// Appends the last word of the text to the host's summary. For example, a
						// prior "12" plus "Total size 30" gives "12!30".
						if(message.startsWith("Zip") || message.startsWith("Total")) {
							if (prev != null && !prev.equals("")) {
								statusMessage = prev + "!" + ele[ele.length - 1];
							}
							else {
								statusMessage = ele[ele.length - 1];
							}
							TFACLogger.collectionlogger.debug("RemoteMonitor Summary1: " + statusMessage);
							remoteSummary.put(host_name, statusMessage);
						}
						else if(message.startsWith("Failed") || message.equals("Completed")) {
							nodes.remove(host_name);
							TFACLogger.collectionlogger.debug("RemoteMonitor: " + nodes);
							if (prev != null && !prev.equals("")) {
								statusMessage = prev + "!" + message;
							}
							else {
								statusMessage = message;
							}
							remoteSummary.put(host_name, statusMessage);
							TFACLogger.collectionlogger.debug("RemoteMonitor Summary2: " + statusMessage);
							messageQueue.put(logicalHost + "!" + statusMessage);
						}
					} 
				}
			}
			catch(InterruptedException iexp){
				// The interrupt is only logged and the loop goes on. After this, only stopThread
				// or an empty node set ends it.
				TFACLogger.collectionlogger.error("RemoteCollectionMonitor: Thread Interrupted");
			}
			catch(Exception e) {
				TFACLogger.collectionlogger.error("RemoteCollectionMonitor: Failed to monitor remote collections status");
				e.printStackTrace();

				try{
					// This message carries no host prefix, unlike the other entries put on the
					// queue.
					messageQueue.put("Failed Exception in remote collection monitor");
				} catch (Exception exp){
					TFACLogger.collectionlogger.error("RemoteCollectionMonitor: Failed to add fail message to messageQueue");
				}
				// Any other failure ends the monitoring
				break;
			}
		}
		try
		{
			// Reached when the node set empties or after the break. The return on stopThread exits
			// before this step, so that path leaves the queue entry in place.
			if(Global.remoteColMessages.containsKey(this.collectionId)){
				Global.remoteColMessages.remove(this.collectionId);
			}
		}
		catch(Exception e){
			TFACLogger.collectionlogger.info("RemoteCollectionMonitor: Failed to remove queue from Hash");
		}
		TFACLogger.collectionlogger.debug("Closing TFA RemoteMonitor Thread...");

	}

	/**
	 * Fetches every file for one node over a single socket, in this order: main zip, extra zips,
	 * text file, log. Each file is followed by a delete request. Lengths arrive as decimal
	 * strings, and any failure surfaces as an exception to the caller.
	 */
	private void doTransfer(String tfaHost, String fName, String length, String infologLength, String OCIzipName, String hash, String logLength, int additionalZipCounter, String [] zipLength) throws Exception {
		Host host = new Host();
		String iAmTFAHost = host.getHostname();
		String repository = RepositoryManager.getInstance().getDirectory();
		// The remote version decides the request format. A version starting with "12.1" names the
		// file and directory; any other version asks by kind and collection id.
		String tfaVersion = Properties.getRemoteTFAVersion(tfaHost);

		TFACLogger.collectionlogger.debug("TFA Version on " + tfaHost + " : " + tfaVersion);
		try (SSLSocket sSocket = SocketManager.getSecureSocketConnection(tfaHost.trim(), Global.getSocketPort(), Properties.trustStore, Properties.trustStorePassword)) {
			if (sSocket == null) {
				TFACLogger.collectionlogger.debug("Unable to connect to " + tfaHost);
				throw new Exception("Unable to connect to " + tfaHost);
			}
			else {
				TFACLogger.collectionlogger.debug("I AM :: " + iAmTFAHost + " TFAHOST is : " + tfaHost);
				String  splitfName[]=null;
				// names of the additional zip files
				if(additionalZipCounter > 0) {
					splitfName=new String[additionalZipCounter];
					for(int index=0; index < additionalZipCounter; index++) {
						// Derives the extra zip names. For example, with two extras, "c.zip" gives
						// "c_1.zip" and "c_2.zip". The replace removes every ".zip" in the name,
						// not just the suffix.
						String tempfName= fName.replace(".zip", "");
						splitfName[index] = tempfName + "_" + (index + 1) +".zip";
					}
				}
				
				TFACLogger.collectionlogger.debug("Making Socket connection to :"+tfaHost);
				try (PrintWriter out = new PrintWriter(sSocket.getOutputStream(), true);
						InputStream socketInputStream = sSocket.getInputStream();
						BufferedReader sockInStream = new BufferedReader(new InputStreamReader(socketInputStream));)
				{
					String remoteRequest = null;

					if(tfaVersion.startsWith("12.1"))
						remoteRequest = iAmTFAHost + ":doziptransfer:" + fName + ":" + OCIzipName;
					else
						remoteRequest = iAmTFAHost + ":doziptransfer:zip:" + collectionId;

					TFACLogger.collectionlogger.debug("remoterequest : " + remoteRequest);
					TFACLogger.collectionlogger.debug("fileName to be transferred : " + fName + ":" + length);
					out.println(remoteRequest);

					// Checked before the output file is created, so a name resolving outside the
					// repository creates no file.
					String pathName = repositoryPath(repository, OCIzipName, fName);
					FileOutputStream fOuStr = new FileOutputStream(pathName);
					BufferedOutputStream outStr = new BufferedOutputStream(fOuStr);
					TFACLogger.collectionlogger.debug("Reading from socket input stream of " + tfaHost + " TO " + pathName);
					readRemoteFile(socketInputStream, sockInStream, length,outStr);

					// The delete request goes out right after the file is read. No reply is read
					// for it.
					doRemoteFileDelete(out, iAmTFAHost, fName, OCIzipName);

					if(additionalZipCounter > 0) {
						int i=0;
						for(String name : splitfName) {
							// Extra zips are requested by a zero-based index, while their local
							// names are numbered from one.
							String remoterequest = iAmTFAHost + ":doziptransfer:extrazip:" + collectionId  + ":" + i;
							TFACLogger.collectionlogger.debug("remoterequest : " + remoterequest);
							TFACLogger.collectionlogger.debug("fileName to be transferred : " + name + ":" + zipLength[i]);

							out.println(remoterequest);

							pathName = repositoryPath(repository, OCIzipName, name);
							fOuStr = new FileOutputStream(pathName);
							outStr = new BufferedOutputStream(fOuStr);
							TFACLogger.collectionlogger.debug("Reading from socket input stream of " + tfaHost + " TO " + pathName);
							readRemoteFile(socketInputStream, sockInStream, zipLength[i],outStr);

							doRemoteFileDelete(out, iAmTFAHost, name, OCIzipName);
							i++;
						}
					}

					int index = fName.indexOf('.');
					// Takes fName from its first dot onward. For example, host "n1" and
					// "coll.n1.zip" give "n1.n1.zip.txt". A name with no dot makes substring
					// throw, which the caller reports as a failed transfer.
					String txtfName = tfaHost + fName.substring(index) + ".txt" ;
					TFACLogger.collectionlogger.debug("fileName to be transferred : " + txtfName + ":" + infologLength);

					String remoteRequestForInfoFileTransfer = null;
					if(tfaVersion.startsWith("12.1"))
						remoteRequestForInfoFileTransfer = iAmTFAHost + ":doziptransfer:" + txtfName + ":" + OCIzipName;
					else
						remoteRequestForInfoFileTransfer = iAmTFAHost + ":doziptransfer:ziptxt:" + collectionId;

					TFACLogger.collectionlogger.debug("remoteRequestForInfoFileTransfer : " + remoteRequestForInfoFileTransfer);
					out.println(remoteRequestForInfoFileTransfer);

					pathName = repositoryPath(repository, OCIzipName, txtfName);
					fOuStr = new FileOutputStream(pathName);
					outStr = new BufferedOutputStream(fOuStr);
					TFACLogger.collectionlogger.debug("Reading from socket input stream of " + tfaHost  + " TO " + pathName);
					readRemoteFile(socketInputStream, sockInStream, infologLength, outStr);

					doRemoteFileDelete(out, iAmTFAHost, txtfName, OCIzipName);

					// download diagcollect log file
					String logicalHost = StringUtil.getReplacementFor(tfaHost);
					// Built from the message's hash field and the logical host, so local and
					// remote sides must use the same naming.
					String logfName = "diagcollect_" + hash  + "_" + logicalHost + ".log" ;
					TFACLogger.collectionlogger.debug("fileName to be transferred : " + logfName + ":" + logLength);

					String remoteRequestForLogFileTransfer = null;
					if(tfaVersion.startsWith("12.1"))
						remoteRequestForLogFileTransfer = iAmTFAHost + ":doziptransfer:" + logfName + ":" + OCIzipName;
					else
						remoteRequestForLogFileTransfer = iAmTFAHost + ":doziptransfer:log:" + collectionId;

					TFACLogger.collectionlogger.debug("remoteRequestForLogFileTransfer : " + remoteRequestForLogFileTransfer);
					out.println(remoteRequestForLogFileTransfer);

					pathName = repositoryPath(repository, OCIzipName, logfName);
					fOuStr = new FileOutputStream(pathName);
					outStr = new BufferedOutputStream(fOuStr);
					TFACLogger.collectionlogger.debug("Reading from socket input stream of " + tfaHost  + " TO " + pathName);
					readRemoteFile(socketInputStream, sockInStream, logLength, outStr);
					doRemoteFileDelete(out, iAmTFAHost, logfName, OCIzipName);

					// The console log is never fetched, only deleted remotely. The directory
					// qualifier is sent only when it is non-null.
					String consolelog = "diagcollect_console_" + hash  + "_" + logicalHost + ".log";
					TFACLogger.collectionlogger.debug("Sending delete for " + consolelog);
					String tfaForZip = null;
					if(OCIzipName != null){
						tfaForZip = OCIzipName;
						TFACLogger.collectionlogger.debug("tfaForZip " + tfaForZip);
					}
					doRemoteFileDelete(out, iAmTFAHost, consolelog, tfaForZip);
					// The final request names the directory itself, with no qualifier.
					doRemoteFileDelete(out, iAmTFAHost, OCIzipName, null);

					sockInStream.close();
					socketInputStream.close();
					out.close();
				} catch (IOException e) {
					TFACLogger.logger.error("IOException while writing to Socket Stream : " + e.getMessage(), e);
					// Rewrapped so run() reports "Failed to transfer zip" and drops the node.
					throw new Exception("Transfer from " + tfaHost + " failed", e);
				}
				
				if(!sSocket.isClosed()) {
					sSocket.close();
				}
			}
		} catch (IOException e) {
			// Catches only I/O failures not handled inside, such as failing to close the socket.
			// These are logged and do not fail the transfer.
			TFACLogger.logger.error("IOException while closing Socket : " + e.getMessage(), e);
		}
	}

	/**
	 * Rejects names whose canonical path falls outside the repository or equals it, such as
	 * "../x". Inside doTransfer the IOException is caught and logged. The remaining files are
	 * skipped and doTransfer throws, so the caller reports the transfer as failed.
	 */
	private static String repositoryPath(String repository, String dirName, String fileName) throws IOException {
		String pathName = repository + File.separator + dirName + File.separator + fileName;
		File base = new File(repository + File.separator).getCanonicalFile();
		File target = new File(pathName).getCanonicalFile();
		// Path.startsWith compares whole name elements. A target under "/repo2" therefore does not
		// match a base of "/repo".
		if (!target.toPath().startsWith(base.toPath()) || target.equals(base)) {
			throw new IOException("Invalid file name for repository: " + pathName);
		}
		return pathName;
	}

	/**
	 * Reads one status line byte by byte, so no file bytes after it are consumed.
	 */
	static String readStatusLine(InputStream in) throws IOException {
		StringBuilder sb = new StringBuilder();
		int c;
		while ((c = in.read()) != -1 && c != '\n') {
			if (c != '\r')
				sb.append((char) c);
		}
		// Returns null only when the stream ends before any byte. A last line without a newline is
		// still returned, and carriage returns are dropped, so "INITIATING\r\n" reads as
		// "INITIATING". Each byte becomes one char.
		return (c == -1 && sb.length() == 0) ? null : sb.toString();
	}

	private void doRemoteFileDelete(PrintWriter writer, String host, String fileName, String dirName) {
		String deleteRequest =  host + ":dozipdelete:" + fileName;
		if (dirName != null)
			deleteRequest = host + ":dozipdelete:" + fileName + ":" + dirName;
		writer.println(deleteRequest);
	}

	private void readRemoteFile(InputStream socketInputStream, BufferedReader sockInStream, String length, BufferedOutputStream outStr) throws Exception {
		try {
			String initStatus = readStatusLine(socketInputStream);
			TFACLogger.collectionlogger.debug("Init String in readRemoteFile : " + initStatus);
			// Any status other than INITIATING skips the copy, and the method returns normally,
			// leaving the file that was already created empty.
			if(initStatus.equals("INITIATING"))
			{
				// Copy in 8 KB chunks until the announced length is reached
				byte[] buffer = new byte[8192];
				int reading;
				int sz = 0;

				// The length is parsed on each pass, and a length of "0" copies nothing. For
				// 20000, reads of 8192, 8192 and then the remainder run until sz is at least 20000
				// or the stream ends.
				while (Long.valueOf(length) > sz && (reading = socketInputStream.read(buffer)) != -1) {
					outStr.write(buffer, 0, reading); 
					// Each chunk is flushed to disk as it arrives rather than held in the buffer.
					outStr.flush();
					sz = sz + reading ;
					if(sz == Long.valueOf(length))
						break;
				}
				TFACLogger.collectionlogger.debug("Total number of bytes written = " + sz);
				outStr.close();
			}
			else{
				TFACLogger.collectionlogger.error("Failed to Read Remote File : " + initStatus);
			}
		} catch (IOException e){
			TFACLogger.collectionlogger.error("IOException in readRemoteFile : " + e.getMessage(), e);
			// Rethrown so doTransfer wraps it and fails the whole node's transfer.
			throw e;
		} finally {
			// Closes the output on every path, including a refused status.
			outStr.close();
		}
	}	

}
