package oracle.rat.tfa;

import com.sleepycat.persist.EntityCursor;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.Vector;
import javax.net.ssl.SSLSocket;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.TFACookieDA;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.EncryptionUtil;
import oracle.rat.tfa.util.FileHelper;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.RemoteUtil;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;

//Socket Processor Thread
public class MessageHandler implements Runnable{
	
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
	         // A null or empty host field selects every TFA host. Otherwise this is a substring
	         // match, so a host whose name appears inside another listed name is also selected.
	         if (cmdToExecute == null || cmdToExecute.equals("") || cmdToExecute.indexOf(hostName) >= 0) {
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
}
