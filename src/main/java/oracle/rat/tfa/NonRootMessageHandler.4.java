package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

public class NonRootMessageHandler implements Runnable
{
  private String reqUser = "";
 
  /**
   * removeDirectoryInNodes() 
   * @param writer : Stream to write to the client
   * @param directory : Directory to remove
   * @param nodes : "all" or a comma separated list of nodes
   */
  private String removeDirectoryInNodes(PrintWriter writer, String directory, String nodes)
  {
    String returnStatus = "DONE"; // Remove directory return status
    TFACLogger.logger.debug("Nodes in removeDirectoryInNodes : " + nodes);
   
    
    Host host = new Host();
    String actualHost = host.getHostname().trim();
    String requestWithCorrectHostname = actualHost+":removedirectory:"+directory;


    List<String> nodesInClusterList = new ArrayList<String>();
    
    if (nodes.equals("all"))
    {
      for( String node : TFAHost.getHostsInTFA()) {
        nodesInClusterList.add(node);
      }
    }
    else
    {
      String[] nodesArray = nodes.split(","); 
      for( String node : nodesArray) {                                     
        nodesInClusterList.add(node.trim());
      }
    }
    
    if( nodesInClusterList.contains(actualHost))
    {
      returnStatus = TFADirectoryManager.removeDirectory(directory,writer,false);
    }
    
    processRequestOnRemoteNodes(writer,requestWithCorrectHostname,nodesInClusterList);
    
    return returnStatus;
  }
  
  /**
   * getRemoteTFAHome() : Returns the remote TFA_HOME
   * @param remoteTFAHostname : Remote node hostname
   * @return the local TFA_HOME with the local hostname replaced by the remote one
   */
  private String getRemoteTFAHome(String remoteTFAHostname)
  {
    Host thisHost = new Host();
    String thisHostname = thisHost.getHostname().trim();
    String thisHostTFAHomePattern = thisHostname+File.separator+"tfa_home";
    String remoteTFAHomePattern = remoteTFAHostname+File.separator+"tfa_home";
    String thisTFAHome = Properties.getTFAHome().trim();
    String remoteTFAHome = thisTFAHome.replaceAll(thisHostTFAHomePattern,remoteTFAHomePattern);
    
    return remoteTFAHome;
  }
  
  /**
   * getCommandFromTag() : Returns command string from the message tag.
   *
   * Tfactl commands start with the tfactl path and are cut at the first ';'.
   * If it doesn't start with tfactl, then one of the hardcoded strings.
   * @param tag : message tag
   * @return the command or file path, or null if the tag is not known or not allowed
   */
  private String getCommandFromTag(String tag)
  {
    
    String command = null;
    String tfactlName = Properties.getTFACtl();

    if (tag.startsWith(tfactlName))
    {
      // Commands starting with tfactl
      command = tag.split(";")[0];
    }
    else if (tag.equals("removewallet"))
    {
      command = "rm -rf " + Properties.internalDir + File.separator + "tfawallet" ;
    }
    else if (tag.equals("removecellnames"))
    {
      command = "rm -f " + Properties.internalDir + File.separator + "cellnames.txt" ;
    }
    else if (tag.equals("removecellips"))
    {
      command = "rm -f " + Properties.internalDir + File.separator + "cellips.txt" ;
    }
    else if (tag.startsWith("cellinv-"))
    {
      String args[] = tag.split("-");
      if ( args!= null && args.length > 1 && isPlainName(args[1]) ) {
        command = Properties.internalDir + File.separator + "." + args[1] + ".inv" ;
      }
    }
    else if(tag.startsWith("cellinvxml-")) {
      String args[] = tag.split("-");
      if(args != null && args.length > 1 && isPlainName(args[1])) {
        command = Properties.inventoryDir + File.separator + "inventory_" + args[1] + ".xml";
      }
    }
    else if (tag.startsWith("rmcellinv-"))
    {
      String args[] = tag.split("-");
      if ( args!= null && args.length > 1 && isPlainName(args[1]) ) {
        command = "rm -f " + Properties.internalDir + File.separator + "." + args[1] + ".inv" ;
      }
    }
    else if (tag.equals("maketfawallet"))
    {
      command = "mkdir -p " + Properties.internalDir + File.separator + "tfawallet";
    }
    else if (tag.equals("cellnames"))
    {
      command = Properties.internalDir + File.separator + "cellnames.txt";
    }
    else if (tag.equals("cellips"))
    {
      command = Properties.internalDir + File.separator + "cellips.txt";
    }
    else if (tag.startsWith("walletfile-"))
    {
      String args[] = tag.split("-");
      // Reject path traversal
      if (args!= null && !args[1].contains("..") )
      {
        try 
        {
          String firstFilePatternInternal = (new File(Properties.internalDir)).getCanonicalPath() + File.separator + "tfawallet";
          String allFilePathInternal = firstFilePatternInternal + File.separator + args[1];
          command = allFilePathInternal;
          File allFilePath = new File(command);
          	
          if(isSymbolicLink(allFilePath))
          {
            command = null;
          }             	
        } 
        catch (IOException e) 
        {
          command = null;
        }
      }
    }
    else if (tag.startsWith("repofile-"))
    {
      String args[] = tag.split("-TAG-");
      String modArg = args[1].replace("-FILE-", File.separator);
      // Reject path traversal
      if (modArg!= null && !modArg.contains("..") )
      {
        try 
        {
          String firstFilePatternInternal = (new File(RepositoryManager.getInstance().getDirectory())).getCanonicalPath();
          String allFilePathInternal = firstFilePatternInternal + File.separator + modArg;
          command = allFilePathInternal;
          File allFilePath = new File(command);
          	
          if(isSymbolicLink(allFilePath))
          {
            command = null;
          }               	
        } 
        catch (IOException e) 
        {
          command = null;
        }
      }
    }
    else if (tag.startsWith("ipsfile-"))
    {
      String args[] = tag.split("-USER-");
      String modArg = args[1].replace("-FILE-", File.separator);
      // Reject path traversal
      if (modArg!= null && !modArg.contains(".."))
      {
        try
        {
          String firstFilePatternInternal =   (new File(RepositoryManager.getInstance().getDirectory())).getCanonicalPath();
          String allFilePathInternal = firstFilePatternInternal + File.separator + "suptools" + File.separator + "ips" + File.separator + modArg;
          command = allFilePathInternal;
          File allFilePath = new File(command);
          
          if(isSymbolicLink(allFilePath))
          {
            command = null;
          }
        } 
        catch (IOException e) 
        {
          command = null;
        }
      }          
    }
    // SRDC command to get its path
    else if (tag.startsWith("srdcfile-"))
    {
      String args[] = tag.split("-TAG-");
      String modArg = args[1];
      TFACLogger.logger.info("getCommandFromTag srdc tag: " + modArg);
      // Reject path traversal
      if (modArg!= null && !modArg.contains("..") )
      {
      
        try 
        {
          String fileName = "tfa_"+modArg+".xml";
          
          String firstFilePatternInternal = (new File(RepositoryManager.getInstance().getDirectory()).getCanonicalPath() + File.separator + "suptools"  + File.separator + "srdc" + File.separator + 
          "user_" + reqUser + File.separator);
          String allFilePathInternal = firstFilePatternInternal + fileName;
          command = allFilePathInternal;
          File allFilePath = new File(command);
          TFACLogger.logger.info("getCommandFromTag srdc command: " + command);
          if(isSymbolicLink(allFilePath)) 
          {
            command = null;
          }               	
        } 
        catch (IOException e) 
        {
          command = null;
        }
      }      
    }
    else if (tag.equals("tfactloratop"))
    {
      command = tfactlName + " analyze -comp oratop ";
    }
    else if (tag.equals("tfactlruntool"))
    {
      command = tfactlName + " run ";
    }
    else if (tag.equals("tfactlips"))
    {
      command = tfactlName + " local ips ";
    }
    TFACLogger.logger.error("Command in getCommandFromTag :" + command);
    TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
    
    return command;
  }
  
  /**
   * getCommandFromTag() : Returns command string from the message tag.
   * @param remoteTFAHostname : The hostname to run on
   * @param tag : The command to get
   * @return : The command to run
   */
  private String getCommandFromTag(String remoteTFAHostname, String tag)
  { 
    // If tag is null, then return null
    if( tag == null)
    {
      return null;
    }
    
    String command = null;
    String remoteTFAHome = getRemoteTFAHome(remoteTFAHostname);
    String remoteTFAHomePath = remoteTFAHome+File.separator+"bin"+File.separator+"tfactl";
    
    if (tag.startsWith(remoteTFAHomePath))
    {
      // Commands starting with tfactl
      command = tag.split(";")[0];
    }
    else if (tag.equals("removewallet"))
    {
      command = "rm -rf " + remoteTFAHome + File.separator + "internal" + File.separator + "tfawallet" ;
    }
    else if (tag.equals("removecellnames"))
    {
      command = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "cellnames.txt" ;
    }
    else if (tag.equals("removecellips"))
    {
      command = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "cellips.txt" ;
    }
    else if (tag.startsWith("rmcellinv-"))
    {
      String args[] = tag.split("-");
      if ( args!= null && args.length > 1 && isPlainName(args[1]) ) {
        command = "rm -f " + remoteTFAHome + File.separator + "internal" + File.separator + "." + args[1] + ".inv" ;
      }
    }
    else if (tag.equals("maketfawallet"))
    {
      command = "mkdir -p " + remoteTFAHome + File.separator + "internal" + File.separator + "tfawallet";
    }
    else if (tag.equals("tfactloratop"))
    {
      command = remoteTFAHomePath + " analyze -comp oratop ";
    }
    else if (tag.equals("tfactlruntool"))
    {
      command = remoteTFAHomePath + " run ";
    }
    else if (tag.equals("tfactlips"))
    {
      command = remoteTFAHomePath + " local ips ";
    }
    TFACLogger.logger.debug("Command in getCommandFromTag :" + command);
    
    return command;
  }
  
  /**
   * performActionsInRemoteNodes() : Sends the action request to the remote nodes
   */
  private String performActionsInRemoteNodes(String args, PrintWriter writer, String actionName, String nodes, String bridgeIps, boolean overrideCluster)
  {
    Host host = new Host();
    String actualHost = host.getHostname().trim();
    String returnStatus = "SUCCESS";
    String partner = null;

    String request;
    if (null != args)
      request = actualHost+":"+actionName.trim()+":"+args;
    else
      request = actualHost+":"+actionName.trim();

    processRequestOnRemoteNodes(writer,request);
    
    return returnStatus;
  }

  /**
   * performActionsInNode() : Sends the action request to a single node
   */
  private String performActionsInNode(String args, PrintWriter writer, String actionName, String nodes, String bridgeIps, boolean overrideCluster, String nodeToCommunicate)
  {
    Host host = new Host();
    String actualHost = host.getHostname().trim();
    String returnStatus = "SUCCESS";
    String partner = null;

    String request;
    if(null != args)
    {
      request = actualHost+":"+actionName.trim()+":"+args;
    }
    else
    {
      request = actualHost+":"+actionName.trim();
    }
    processRequestOnRemoteNode(nodeToCommunicate,writer,request);

    return returnStatus;
  }
  
  public boolean isNodePartOfTFA(String nodeToCommunicate)
  {
    return TFAHost.getHostsInTFA().contains(nodeToCommunicate);
  }
  
  /**
   * removeSubDirectoryInNodes() 
   * @param writer : Stream to write to the client
   * @param directory : Directory whose subdirectories are removed
   * @param nodes : "all" or a comma separated list of nodes
   */
  private String removeSubDirectoryInNodes(PrintWriter writer, String directory, String nodes)
  {
    String returnStatus = "DONE"; // Remove directory return status
    TFACLogger.logger.debug("Nodes in removeSubDirectoryInNodes : " + nodes);
   
    
    Host host = new Host();
    String actualHost = host.getHostname().trim();
    String request = actualHost+":removesubdirectories:"+directory;


    List<String> nodesInClusterList = new ArrayList<String>();
    
    if (nodes.equals("all"))
    {
      for( String node : TFAHost.getHostsInTFA()) {
        nodesInClusterList.add(node);
      }
    }
    else
    {
      String[] nodesArray = nodes.split(","); 
      for( String node : nodesArray) {                                     
        nodesInClusterList.add(node.trim());
      }
    }
    
    if( nodesInClusterList.contains(actualHost))
    {
      try 
      {
        returnStatus = TFADirectoryManager.removeSubDirectories(directory, writer);
      } 
      catch (IOException e) {
        TFACLogger.logger.error("IOException in removeSubDirectories() : " + e.getMessage(), e);
      }
    }
    
    processRequestOnRemoteNodes(writer,request,nodesInClusterList);
    
    return returnStatus;
  }

  /**
   * createWrapFile() : Create Wrapper for log files for local node
   * @return status : 0 for success and 1 for failure
   */
  private int createWrapFile(String localWrapDir, String mapFile, String pidXmlDir)
  {
    int returnStatus = 0;
    String line = null;
    String command = "";
    BufferedReader input = null;

    try
    {
      command = Properties.getPerlPath() + " " + Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfaosutils.pl export2wrapfile " + localWrapDir + " " + mapFile + " " + pidXmlDir;

      TFACLogger.logger.debug("NonRootMessageHandler : Command : " + command);

      Process process = Runtime.getRuntime().exec(command);
      input = new BufferedReader(new InputStreamReader(process.getInputStream()));

      while( (line = input.readLine()) != null)
      {
        if (returnStatus == 1)
        {
            TFACLogger.logger.info(line);
        }
        else
        {
            TFACLogger.logger.debug("NonRootMessageHandler : LINE : " + line);
        }

        if (line.contains("ERROR"))
        {
          TFACLogger.logger.info("NonRootMessageHandler : " + line);
          returnStatus = 1;
        }
      }
    }
    catch(Exception e)
    {
      TFACLogger.logger.info("NonRootMessageHandler : Exception in createWrapFile " + e.getMessage());
    }
    finally
    {
      try
      {
        if (null != input)
          input.close();
      }
      catch (IOException e)
      {
        TFACLogger.logger.error("NonRootMessageHandler : Exception in createWrapFile while closing resources: " + e.getMessage());
      }
    }

    return returnStatus;
  }


  /**
   * getKey() : Looks for a key in a file and returns its value
   * @param key: key to search for
   * @param fileName: file to look in
   * @return the value of the key
   */
  private String getKey(String key, String fileName)
  {
    String value = null;
    BufferedReader inputFile = null;
    String currentLine = null;

    try
    {
      inputFile = new BufferedReader(new FileReader(fileName));
      while((currentLine = inputFile.readLine()) != null)
      {
        if (currentLine.startsWith(key))
        {
            value = currentLine.split("=")[1];
            break;
        }
      }
      inputFile.close();
      inputFile = null;
    }
    catch (FileNotFoundException fnfe)
    {
      TFACLogger.logger.debug("NonRootMessageHandler : File " + fileName + " not found");
      fnfe.printStackTrace();
    }
    catch (IOException ioe)
    {
      TFACLogger.logger.debug("NonRootMessageHandler : IOException in getKey call");
      ioe.printStackTrace();
    }
    finally
    {
      try
      {
        if (null != inputFile)
          inputFile.close();
      }
      catch (IOException e)
      {
        TFACLogger.logger.error("NonRootMessageHandler : Exception in getKey while closing resources: " + e.getMessage());
      }
    }

    return value;
  }

  /**
   * isPlainName() : Checks that a name is a single path element without whitespace
   * @param name: name to check
   * @return true if the name has no path parts and no whitespace
   */
  private boolean isPlainName(String name)
  {
    if (name == null || name.isEmpty() || name.contains("..") || name.contains("/") || name.contains(File.separator))
    {
      return false;
    }
    for (char c : name.toCharArray())
    {
      if (Character.isWhitespace(c))
      {
        return false;
      }
    }
    return true;
  }

  /**
   * isSymbolicLink() : Checks whether or not the file is a symbolic link
   * @param file: file to check
   * @return whether or not it is a symbolic link. True if the check fails. 
   */
  private boolean isSymbolicLink(File file)
  {
    int i = 0;
    boolean result = true;
    try
    {
      result =
        !file.getAbsoluteFile().equals(
            file.getCanonicalFile());
    }
    catch(Exception e)
    {
      TFACLogger.logger.info("Exception in isSymbolicLink() : " + e.getMessage());
      result = true;
    }
    return result;
  }
  
  /**
   * updateActions() - Gets a list of incomplete actions and sets them to complete
   * @param incompleteActions
   */
  public String updateActions(List<Action> incompleteActions)
  {
    String status = "NONE";
    if (incompleteActions.size() > 0 )
    {
      try
      {
        for (Action action : incompleteActions)
        {
          TFACLogger.logger.debug("Processing Action : " + action.getActionName() + ":" + action.getActionStatus());
          status = action.getActionRequestArgs();
          action.setActionComplete();  
          action.store();
        }
      }
      catch(Exception e)
      {
      }
    }
    
    TFACLogger.logger.debug("Returning : " + status);
    return status;
  }

  /**
   * getGridOwner() - Gets the ORACLE_OWNER from the crsconfig_params file
   */
  public String getGridOwner()
  {
    String file = Properties.getCRSHome()+File.separator+"crs"+File.separator+"install"+File.separator+"crsconfig_params";
    File f = new File(file);
    
    BufferedReader b;
    String username = "-1";
    String readLine = "";
    
    try
    {
      if (f.exists())
      {
        b = new BufferedReader(new FileReader(f));
        while ((readLine = b.readLine()) != null)
        {   
          if(readLine.matches("^ORACLE_OWNER=(.*)$"))
          { 
            username = readLine.split("=")[1];
            break;
          }
        }
        b.close();
      }
      
    } catch (FileNotFoundException e) {
      TFACLogger.logger.info("FileNotFoundException encountered" + e.getMessage());
      e.printStackTrace();
    } catch (IOException e) {
      TFACLogger.logger.info("IOException encountered" + e.getMessage());
      e.printStackTrace();
    } catch (Exception e) {
      TFACLogger.logger.info("Exception encountered" + e.getMessage());
      e.printStackTrace();
    }
    return username;
  }
}
