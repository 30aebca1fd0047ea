package oracle.rat.tfa;
import com.sleepycat.je.ThreadInterruptedException;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.net.ssl.SSLSocket;

import oracle.chmdatautils.common.Chmdatautils;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.singletons.DirectoryMappings;
import oracle.rat.tfa.type.Component;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;
import org.w3c.dom.Document;

/**
 * Builds diagcollect requests and sends them over SSL sockets to other cluster nodes and the
 * master. The public SRDC and upload fields are forwarded as-is to each remote request.
 */
public class DiagCollection implements  Runnable {

    private boolean isManualCollection = true;
    private List<String> pattern  = null;
    private String  zipFileShortName;

    private String myHostName = null;
    private Set<String> chmNodelist = new HashSet<String>();
    boolean getRemoteCHM= false;
    DiagcollectLog diaglogs = null;
    //Srdc Support params
    public String srNumber      = null;
    public String uploadTo      = null;
    public String uploadId      = null;


    public String tls        = null;
    public String ciphers    = null;
    public String insecure   = null;

    String httpsHeader = null;
    String preAuthRequestURL = null;

    String srdcEventTime = null;

    public HashMap<String,HashMap<String,String>> compDetails= new HashMap<String,HashMap<String,String>>();
  public List<String> excludeList= new ArrayList<String>();

    private void getChmData(String userName, String zipName, Map<String,List<String>> i_hmActionComponents, Date fromDate, Date toDate, Date defaultFromDate, Date defaultToDate) {
                try {

                    Properties prop = Properties.getInstance();
                    String base = prop.getOracleBase();
                    // Expected layout is <oracleBase>/crsdata/<userName>/crf/db/json/. Only when
                    // this directory exists is CHM zipped here. Otherwise the method just logs.
                    String chmos_dir = base +
                    File.separator + "crsdata"
                    + File.separator + userName +
                    File.separator + "crf" +
                    File.separator + "db" +
                    File.separator + "json" +
                     File.separator ;
                    TFACLogger.collectionlogger.debug("Directory :"+chmos_dir);
                    if (Files.isDirectory(Paths.get(chmos_dir))) {
                        TFACLogger.collectionlogger.info("Collecting CHM using new API");
                        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH.mm.ss");
                        String startTime = null;
                        String endTime = null;
                        // With no fromDate, both default dates are used and toDate is ignored, so
                        // start and end always come from the same pair.
                        if (fromDate == null) {
                            startTime = dateFormat.format(defaultFromDate);
                            endTime = dateFormat.format(defaultToDate);
                        } else {
                            startTime = dateFormat.format(fromDate);
                            endTime = dateFormat.format(toDate);
                        }
                      Chmdatautils chm = new Chmdatautils(zipName);
                        // Removing chmos here keeps the later action handling, including the
                        // remote request built from this same map, from asking for CHM data again
                        // once it is zipped locally.
                        i_hmActionComponents.remove("chmos");
                        chm.createZip(base, zipName, startTime, endTime, null);

                    } else {
                        TFACLogger.collectionlogger.info("Collecting CHM using Oclumon");
                    }

                } catch (Exception e) {
                    TFACLogger.collectionlogger.error("Exception in gathering CHM Data:" + e.getMessage());
                    e.printStackTrace();
                }
              }

    /**
     * Unit suffixes indexed by the recursion depth. Each step divides by 1000, so only inputs
     * below about 1e15 keep the depth within these four entries.
     */
    private static String[] c = {"kB", "MB", "GB", "TB"};

    // Divides the value by 1000 per step and appends the matching unit suffix
    private String numberFormat(double number, int iteration) {
        // Truncates rather than rounds: (long) drops the fraction, the long division by 100 drops
        // two digits, and the division by 10.0 leaves one decimal. For example, 1234567 gives
        // 1234.5, which is not below 1000, so the next step turns 1234 into 1.2 and the result is
        // "1.2MB".
        double scaled = (long) number / 100L / 10.0;
        boolean isRound = scaled * 10.0 % 10.0 == 0.0;
        return scaled < 1000.0
                ? (scaled > 99.9 || isRound || (!isRound && scaled > 9.99) ? (int) scaled * 10 / 10 : scaled + "")
                        + "" + c[iteration]
                : numberFormat(scaled, iteration + 1);
    }

    /**
     * Components with no compDetails entry always pass. An entry is rejected on the host side its
     * scope excludes, or wherever exclude_on equals the current environment type.
     */
    private boolean includeComponent(String host, String key) {
        TFACLogger.collectionlogger.debug("includeComponent: host: " + host + " key: " + key);
        if (compDetails.get(key) != null) {
            String scope = compDetails.get(key).get("scope");
            String excludeOn = compDetails.get(key).get("exclude_on");
            if (host.equals("remote") && (Properties.envType.equals(excludeOn)
                    || scope != null && scope.equals("local"))) {
                return false;
            }
            if (host.equals("local") && (Properties.envType.equals(excludeOn)
                    || scope != null && scope.equals("remote"))) {
                return false;
            }
        }
        return true;
    }

/**
 * Builds the remote command line flag by flag and sends it in a single line. Connection and write
 * failures are logged, not thrown.
 */
private void remoteZips(Date remote_fromDate, Date remote_toDate, Map<String,List<String>> i_hmComponents, Map<String,List<String>> i_hmActionComponents, String remote_node, Set<String> taggedNodeList, boolean ziponlymaster, String i_userClusterId,boolean rmaninfo, boolean silent,boolean all, String remote_userName,String i_cmdId,boolean updateEndTime,boolean extra,boolean collectAllDirs, boolean collectDir, List<String> dirList , String i_chmUserId, String additionalFiles, boolean cores, Document mapDoc, String xmlFilters, boolean nologs){
    String remote_parameter = "";
    String remote_cmd = "startdiagcollection:";
    SimpleDateFormat dateFormat = new SimpleDateFormat("MM.dd.yyyy.HH.mm");
    remote_parameter = remote_parameter +" -timezone "+Properties.timezone;

    if (taggedNodeList != null)
    {
        String nodeList = null;
        for (String node : taggedNodeList) {
            if (nodeList == null) {
                nodeList = node;
            } else {
                // Node names are joined with "_", so the remote side receives one token such as
                // a_b_c.
                nodeList = nodeList + "_" + node;
            }
        }
       remote_parameter = remote_parameter + " -nodelist " +nodeList;
    }


    if (null != remote_fromDate) {
        StringBuilder fd = new StringBuilder(dateFormat.format(remote_fromDate));
        remote_parameter= remote_parameter + " -s "+fd;
    }
    if (null != remote_toDate) {
        StringBuilder td = new StringBuilder(dateFormat.format(remote_toDate));
        remote_parameter= remote_parameter + " -e "+td;
    }
    if(updateEndTime){
    remote_parameter=remote_parameter + " -updateendtime";
    }
    if (null != zipFileShortName) {
        remote_parameter= remote_parameter + " -z "+zipFileShortName;
    }
    if (null != i_userClusterId) {
        remote_parameter= remote_parameter + " -tag "+i_userClusterId;
    }
    if(xmlFilters != null && !xmlFilters.trim().isEmpty()) {
        remote_parameter = remote_parameter + " -xmlfilters " + xmlFilters;
    }
    if (null != i_cmdId) {
        remote_parameter = remote_parameter + " -logid " + i_cmdId;
    }


    if (null != pattern) {
       String userPattern ="";
       for(String pat:pattern){
          // Each pattern is prefixed with a comma, so the value always starts with "," (for
          // example ",p1,p2").
          userPattern = userPattern + "," + pat;
       }
        remote_parameter= remote_parameter + " -pattern "+userPattern;
    }
    if (collectAllDirs) {
    remote_parameter= remote_parameter + " -collectalldirs" ;
    }

    if (collectDir) {
        String collectpath = "";
        // With collectDir set but an empty or null dirList, no -collectdir flag is added at all.
        if(dirList != null && dirList.size() > 0){
            for (String path : dirList) {
            collectpath = collectpath + path+",";
        }
        remote_parameter= remote_parameter + " -collectdir " + collectpath;
    }
    }

    if (!extra) {
    remote_parameter= remote_parameter + " -noextra";
    }
    if (!cores) {
    remote_parameter= remote_parameter + " -cores";
    }

    if (nologs) {
        remote_parameter= remote_parameter + " -nologs";
    }

    if (i_hmComponents.size() > 0) {
        TFACLogger.collectionlogger.debug("Process Components: ");
        // Getting a set of the entries
        Set set = i_hmComponents.entrySet();
        Iterator it = set.iterator();
        // Specific component parameter eg: -ips
        String componentKey = null;
        // Any other parameter for the specific component eg: -ips(parameter)
        String componentValue = "";
        while (it.hasNext()) {
            Map.Entry entry = (Map.Entry) it.next();
            componentKey = (String) entry.getKey();
            TFACLogger.collectionlogger.debug("Component: " +componentKey);
            componentValue = "";

            if (i_hmComponents.get(componentKey) != null) {
                for (String param : i_hmComponents.get(componentKey)) {
                    // Parameters are sent comma-terminated, e.g. "a,b,". A null list sends the
                    // bare flag, meaning the component with no parameters.
                    componentValue = componentValue + param + ",";
                    TFACLogger.collectionlogger.debug("Args: " +componentValue);
                }

                /*For case in which -autodiagcollect set params to remote hosts so check remote scope
                  Process only if component is applicable to remote hosts*/
               if(includeComponent("remote", componentKey)){
                    remote_parameter= remote_parameter + " -"+componentKey + " "+componentValue;
                    TFACLogger.collectionlogger.debug("remote Check: New Args: " +remote_parameter);
                }

            }
            else{
               if(includeComponent("remote", componentKey)){
                    remote_parameter= remote_parameter + " -"+componentKey;
                    TFACLogger.collectionlogger.debug("remote Check: New Args: " +remote_parameter);
                }
             }
         }
     }

    if (i_hmActionComponents.size() > 0) {
        // Getting a set of the entries
       Set set = i_hmActionComponents.entrySet();
       Iterator it = set.iterator();
        // Specific component parameter eg: -ips
        String componentKey = null;
        // Any other parameter for the specific component eg: -ips(parameter)
        String componentValue = "";
        while (it.hasNext()) {
             Map.Entry entry = (Map.Entry) it.next();
              componentKey = (String) entry.getKey();
              componentValue = "";
             /* Action Components overriden by collection component */
              if(! i_hmComponents.containsKey(componentKey)) {
                if (i_hmActionComponents.get(componentKey) != null) {
                    for (String param : i_hmActionComponents.get(componentKey)) {
                        componentValue = componentValue + param + ",";
                    }
                    remote_parameter= remote_parameter + " -"+componentKey + " "+componentValue;

                } else {
                    remote_parameter= remote_parameter + " -"+componentKey;
                }
             }
        }
    }


    if (ziponlymaster) {
        remote_parameter= remote_parameter + " -copy";
    }


    if (!rmaninfo) {
        remote_parameter= remote_parameter + " -notrim";
    }

    if (silent) {
        remote_parameter= remote_parameter + " -sanitize";
    }
    if (all) {
        remote_parameter= remote_parameter + " -mask";
    }

    if(getRemoteCHM == true){
        String nodeList1 = "";
        if(chmNodelist.size() > 0 && !chmNodelist.contains(remote_node))
        {
           for(String node :chmNodelist){
             nodeList1=nodeList1 + node + ",";
             }
           remote_parameter =  remote_parameter +" -chmNodelist "+ nodeList1;
           // One-shot flag. Only the first remote node that is not itself in chmNodelist receives
           // -chmNodelist, and later calls skip this block.
           getRemoteCHM = false;
          }
        }


    // A root user name is never forwarded, so the remote side uses its default.
    if (remote_userName != null && !remote_userName.equals("root")) {
        remote_parameter= remote_parameter+" -user " +remote_userName;
    }

     //Srdc Support parameter pass
    if(null != srNumber ){
        remote_parameter = remote_parameter + " -sr " + srNumber;
    }
    if(null != uploadTo ){
        remote_parameter = remote_parameter + " -upload " + uploadTo;
    }
    if(null != uploadId ){
        remote_parameter = remote_parameter + " -id " + uploadId;
    }
    if( null != httpsHeader ){
        remote_parameter = remote_parameter + " -header " + httpsHeader;
    }
    if(null != tls ){
        remote_parameter = remote_parameter + " -tls " + tls;
    }
    if( null != ciphers ){
        remote_parameter = remote_parameter + " -ciphers " + ciphers;
    }
    if( null != insecure ){
        remote_parameter = remote_parameter + " -insecure " + insecure;
    }
    if( preAuthRequestURL != null ){
        remote_parameter = remote_parameter + " -par " + preAuthRequestURL;
    }
     if(null != srdcEventTime ){
        remote_parameter = remote_parameter + " -eventtime " + srdcEventTime;
    }

    TFACLogger.collectionlogger.debug("Making Socket connection to : "+remote_node);
    try {

        SSLSocket remote_node_sslsocket = null;
        remote_node_sslsocket = SocketManager.getSecureSocketConnection(remote_node.trim(), Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword);

        try {
            String userAlias = StringUtil.getReplacementFor(remote_node);
            remote_parameter = remote_parameter +" -uid "+i_chmUserId;
            if(!isManualCollection) {
                remote_parameter = remote_parameter + " -auto";
            }
            // Wire format is "<thisHost>:startdiagcollection:<parameters>:<additionalFiles>". The
            // parameter string already begins with a space, and -uid and -auto must be appended
            // before this line to be sent.
            String reqs = myHostName + ":" + remote_cmd + "" + remote_parameter+":"+additionalFiles;
            if (remote_node_sslsocket == null) {
                TFACLogger.collectionlogger.warn("Unable to connect to " + remote_node);
                // store the request for the unreachable node
                if(! isManualCollection){
                    TFACLogger.collectionlogger.warn("Unreachable Node : "+remote_node+" So storing action for diagcollect");
                    createActionForUnreachableNode(reqs,remote_node);
                    }
                diaglogs.writeLog("WARNING: Unable to connect to Node "+remote_node,false);
                        } else {
            diaglogs.writeLog("Sending diagcollect request to host : "+userAlias ,false);
            // keep the upload header and pre-authenticated URL out of the log
            String loggedReqs = reqs;
            // Both values are masked in the logged copy only. The request written to the socket
            // still carries them in full.
            if (httpsHeader != null && !httpsHeader.isEmpty()) {
                loggedReqs = loggedReqs.replace(httpsHeader, "****");
            }
            if (preAuthRequestURL != null && !preAuthRequestURL.isEmpty()) {
                loggedReqs = loggedReqs.replace(preAuthRequestURL, "****");
            }
            TFACLogger.collectionlogger.debug("Remote Request: " + loggedReqs);
            try {
                PrintWriter pw = null;
                pw = new PrintWriter(remote_node_sslsocket.getOutputStream(), true);
                try{
                pw.println(reqs);
                pw.close();
                }finally {
                    if(pw != null) {
                        pw.close();
                    }
                    }
            } catch (IOException ex) {
                TFACLogger.logger.error("IOException while reading Socket Streams : "+ ex.getMessage(),ex);
            }
           if (!remote_node_sslsocket.isClosed()) {
               remote_node_sslsocket.close();
           }
       }
    }finally {
       if(remote_node_sslsocket != null ){
        remote_node_sslsocket.close();
        }
    }
    } catch (UnknownHostException uh) {
        TFACLogger.collectionlogger.info("UnknownHostException in sending diagcollect to remote host "+ remote_node,uh);
    } catch (IOException e) {
        TFACLogger.collectionlogger.info("IOException in sending diagcollect to remote host  "+ remote_node,e);
    }

}


    /**
     * Sends one line to the master and closes the connection. No reply is read.
     */
    private void sendRequestToMaster(String request, String masterNode) {

        try {

            TFACLogger.collectionlogger.debug("Making Socket connection to :"+masterNode);

            String trustStore = Properties.trustStore;
            String trustStorePassword =  Properties.trustStorePassword;

            // A null socket means the connection failed. It is logged and nothing is sent.
            SSLSocket masterSocket = SocketManager.getSecureSocketConnection(masterNode, Global.getSocketPort(),trustStore,trustStorePassword);

            if (masterSocket == null) {
                TFACLogger.collectionlogger.info("Unable to connect to " + masterNode);
            } else {
               PrintWriter masterpw = null;
                try {
                    masterpw = new PrintWriter(masterSocket.getOutputStream(), true);
                    try{
                    masterpw.println(request);
                    TFACLogger.collectionlogger.info("Sending message : " + request + " to " + masterNode);
                    masterpw.close();
                   } finally {
                        if(masterpw != null){
                            masterpw.close();
                        }
                     }

                } catch (IOException ex) {
                    TFACLogger.logger.error("IOException while reading Socket Streams : " + ex.getMessage(), ex);
                }
                if (!(masterSocket.isClosed())) {
                    masterSocket.close();
                }
            }

        } catch (IOException ex) {
            TFACLogger.collectionlogger.error("DiagCollection: IOException in sending diagcollect status to Inititating node");
        } catch (ThreadInterruptedException ex) {
            TFACLogger.collectionlogger.error("DiagCollection: Caught Thread Interruption in sending diagcollect status to Inititating node");
            throw ex;
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("DiagCollection: Caught Exception in sending diagcollect status to Inititating node " + e.getMessage());

        }
    }

    private void buildComponentList(String arg, Map<String, List<String>> collectionComponents, Map<String,List<String>> actionComponents, String nextarg) {
        for (Component component : DirectoryMappings.getInstance().getValidComponents()) {
            // Matches "-<componentName>" case-insensitively. The break at the end stops at the
            // first matching component.
            if (arg.equalsIgnoreCase(("-" + component.getComponentName()))) {
                // Strips every hyphen, not only the leading one, before lowercasing.
                String name = arg.replace("-", "").toLowerCase();
          if (component.isCollection()) {
                    // A null value means the component takes no parameters. It is set first so the
                    // flag is recorded even when nextarg carries none.
                    collectionComponents.put(name, null);
                }
                if (component.isAction()) {
                    actionComponents.put(name, null);
                }

                List<String> params = new ArrayList<String>();
                if (nextarg != null) {
                    // "all" keeps the null value, so it means the same as giving no parameters.
                    if (nextarg.equalsIgnoreCase("all")) {
                        if (component.isCollection()) {
                            collectionComponents.put(name, null);
                        }
                        if (component.isAction()) {
                            actionComponents.put(name, null);
                        }
                    } else if (!nextarg.startsWith("-")) {
                        String[] args = nextarg.split(",");
                        for (String s : args) {
                            params.add(s.trim().toLowerCase());
                        }
                        if (params.size() > 0) {
                            if (component.isCollection()) {
                                collectionComponents.put(name, params);
                            }
                            if (component.isAction()) {
                                actionComponents.put(name, params);
                            }
                        }
                    }
                }

                if (component.getAlsocollects() != null && component.getAlsocollects().size() > 0) {
                    for (String compName : component.getAlsocollects()) {
                        TFACLogger.collectionlogger.debug("AlsoCollect: " +compName);
                        for (Component comp : DirectoryMappings.getInstance().getValidComponents()) {
                            if (compName.equalsIgnoreCase(comp.getComponentName())) {
                                //Add also collect component only if not present in exludelist
                                if(!excludeList.contains(compName.toLowerCase())){
                                    String h = comp.getConfig().toLowerCase();
                                    String data = Properties.nodeType.toLowerCase();
                                    // An also-collected component is added only if its config is
                                    // "all" or appears within this node's type. The inner break
                                    // stops at the first component with that name.
                                    if (h.equals("all") || (!h.equals("all") && data.contains(h))) {
                                        if (comp.isCollection()) {
                                            collectionComponents.put(compName.toLowerCase(), null);
                                        }
                                        if (comp.isAction()) {
                                            actionComponents.put(compName.toLowerCase(), null);
                                        }
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }

                break;
            }
        }
    }

    /**
     * Returns true only if at least one remote node reported a dom0. The discovered names are
     * merged into j_nodeList.
     */
    private boolean addRemoteExaDom0(Set<String> j_nodeList){

    boolean discoveredDom0s = false;
    Set<String> dom0Nodes = new HashSet<String>();
    // Every other node is asked for the dom0 hosts registered with it. The reply is one name per
    // line, ended by "DONE".
    String remote_cmd = myHostName + ":printExaDom0";

    for (String nodeName  : j_nodeList ) {
      if(!nodeName.equalsIgnoreCase(myHostName)) {

        TFACLogger.collectionlogger.debug("Making Socket connection to :"+nodeName);
        try {
            SSLSocket remote_node_sslsocket = null;

            remote_node_sslsocket = SocketManager.getSecureSocketConnection(nodeName.trim(), Global.getSocketPort(),Properties.trustStore,Properties.trustStorePassword);

            if (null != remote_node_sslsocket) {
                try {
                    PrintWriter server = null;
                    server = new PrintWriter(remote_node_sslsocket.getOutputStream(), true);

                    try{
                    BufferedReader reader = null;
                    reader = new BufferedReader(new InputStreamReader(remote_node_sslsocket.getInputStream()));
                    try{
                        server.println(remote_cmd);
                        String line;
                        // Stops at "DONE" or end of stream. "NULL" lines mean no dom0 and are
                        // skipped.
                        while ((line = reader.readLine()) != null && !line.equals("DONE")) {
                            if (!line.equals("NULL")) {
                                dom0Nodes.add(line);
                                discoveredDom0s = true;
                            }

                        }
                        reader.close();
                        server.close();
                        } finally {
                        if(reader != null){
                            reader.close();
                        }
                        }
                    } finally {
                        if(server != null) {
                            server.close();
                        }
                        }
                    if (!remote_node_sslsocket.isClosed()) {
                        remote_node_sslsocket.close();
                    }
                } finally {
                    remote_node_sslsocket.close();
                }
            }
        } catch (IOException e) {
            TFACLogger.collectionlogger.debug("Exception in getting ExaDom0 registered with host : "+nodeName);
        }
      }
    }

    if (dom0Nodes.size()>0){
        // Added after the loop, because adding while iterating over j_nodeList would break the
        // iteration. The new dom0 names are not themselves queried.
        j_nodeList.addAll(dom0Nodes);
    }

    return discoveredDom0s;
}


    private boolean isFileMatchingPattern(FileEntity logFileObj) {

    boolean result = false;

    try {
        // Patterns are compiled on every call. The match is case-insensitive and must cover the
        // whole trimmed file name, not just part of it.
        Pattern p[] = new Pattern[pattern.size()];
        int index=0;
        for(String pa:pattern){
        p[index++]= Pattern.compile(pa, Pattern.CASE_INSENSITIVE);
        }
        String fileName =  logFileObj.getFileName().trim();
        for(Pattern filePattern:p){
         if (filePattern.matcher(fileName).matches()){
            return true;
        }
        }
    } catch (Exception e) {
    }
    return result;

}

}
