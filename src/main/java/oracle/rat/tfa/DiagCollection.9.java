package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.URI;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLSocket;
import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class DiagCollection implements Runnable
{
    private ZipOutputStream out = null;
    private int additionalZipCounter = 0;
    List<Long> zipSizes = new ArrayList<>();
    private String additionalZipShortName = null;
    private String target = null;
    private String myHostName = null;
    private String replacedHostName = null;
    private String tagForZip = null;
    /**
     * The number of bytes in one MB, 1048576.
     */
    private int convertToMB = 1024 * 1024;
    long totalSizeOfFilesBeforeZip = 0;
    long zipFileSize = 0;

    String srdcNames = null;
    public HashMap<String,HashMap<String, String>> compDetails = new HashMap<>();;
    public List<String> excludeList = new ArrayList<String>();

    /**
     * Records the current target's file size, then adds its compressed and uncompressed entry
     * sizes to the running totals.
     */
    private void addZipSize()
    {
        ZipFile zipFile = null;
        try {
            TFACLogger.collectionlogger.debug("addZipSize target: " + target);
            // The size is stored at index additionalZipCounter, so this must run once per counter
            // value, in order. A gap throws IndexOutOfBoundsException, and the catch below only
            // logs it.
            zipSizes.add(additionalZipCounter, new Long(new File(target).length()));
            // following calculation does not affect performance
            zipFile = new ZipFile(target);
            Enumeration<? extends ZipEntry> e = zipFile.entries();
            while (e.hasMoreElements()) {
                ZipEntry zipEntry = e.nextElement();
                // These totals add up over every part zip and are never reset in this class.
                zipFileSize += zipEntry.getCompressedSize();
                totalSizeOfFilesBeforeZip += zipEntry.getSize();
            }
            TFACLogger.collectionlogger.debug("zipFileSize: " + zipFileSize + " totalSizeOfFilesBeforeZip: " + totalSizeOfFilesBeforeZip);
        } catch (Exception e) {
            TFACLogger.collectionlogger.info("Exception in calculating zip size for " + target);
        } finally {
            try
            {
                if (null !=  zipFile)
                    zipFile.close();
            } catch (IOException e1)
            {
                e1.printStackTrace();
            }
        }
    }

    /* When Calling this check if target zip size > max zip
       After this is called zipCounter and target name both would be updated
       after splitting/truncation
     */
    private void splitZip()
    {
        try {
            // Integer division truncates to whole MB, so a split needs at least max+1 MB. With a
            // max of 100, a 100.9 MB zip stays and a 101 MB zip splits.
            long targetZipsize = (new File(target).length()/convertToMB);
            TFACLogger.collectionlogger.debug("Zip File Size in MB: " + targetZipsize
                                              + " Max Zip Size in MB: " + Global.getMaxZipSize());

            if ((targetZipsize) > Global.getMaxZipSize()) {
                TFACLogger.collectionlogger.debug("Splitting Zip at size: " + targetZipsize);
                // The stream must be closed before addZipSize() so the central directory is
                // written; ZipFile cannot read the part once it is open and unfinished.
                out.close();
                addZipSize();
                // The counter is bumped only after addZipSize() has used it as the index. The
                // first split writes <additionalZipShortName>_1.zip.
                additionalZipCounter++;
                String zipName = additionalZipShortName + "_" + additionalZipCounter + ".zip";
                target = getTargetName(replacedHostName, zipName, tagForZip);
                out = new ZipOutputStream(new FileOutputStream(target));
            }
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("Exception in splitting zip " + target);
        }
    }

    /**
     * Copies one file into the current zip, with the entry named by getFileName(). A failure skips
     * that file only.
     */
    private void writeToZip(String targetRemoteDir, String componentName)
    {
        FileInputStream inFile = null;
        try
        {
            // read from a masked copy of the file when masking is on
            String maskedTargetRemoteDir = null;
            if (Global.maskingOn) {
                // Only the content comes from the masked copy. The entry name and timestamp below
                // still come from the original path.
                maskedTargetRemoteDir = maskStringsInFile(targetRemoteDir, componentName);
                inFile = new FileInputStream(maskedTargetRemoteDir);
            } else {
                inFile = new FileInputStream(targetRemoteDir);
            }
            String name = getFileName(targetRemoteDir, replacedHostName);
            ZipEntry entry1 = new ZipEntry(name);
            entry1.setTime(new File(targetRemoteDir).lastModified());

            // A second entry with the same name makes putNextEntry throw. That file is then logged
            // as not collected, and the remaining files are still written.
            out.putNextEntry(entry1);
            if(inFile != null)
                IOUtils.copy(inFile, out);
            out.closeEntry();
        }
        catch (Exception e)
        {
            TFACLogger.collectionlogger.info("Failed to collect file " + targetRemoteDir);
        }
        finally
        {
            try
            {
                if (inFile != null)
                    inFile.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    private void addResultFileToZip(File zipFile, File analyserZipFile, File analyserXmlFile) {
        // convert zipFile to fs and add analyser result
        Map<String, String> env = new HashMap<>();
        // "create" lets the zip filesystem create the archive if it does not exist. Changes are
        // written back when fs is closed at the end of the try.
        env.put("create", "true");
        URI uri = URI.create("jar:file:" + zipFile.toPath().toString());

        try (FileSystem fs = FileSystems.newFileSystem(uri, env);){
            Path analyserZipPath = Paths.get(analyserZipFile.toPath().toString());
            // Both files go to the zip root, replacing any entries with the same names.
            Path pathInZipfileAnalyserZip = fs.getPath("/" + analyserZipFile.getName());

            Path analyserXPath = Paths.get(analyserXmlFile.toPath().toString());
            Path pathInZipfileAnalyserX = fs.getPath("/" + analyserXmlFile.getName());

            Files.copy(analyserZipPath, pathInZipfileAnalyserZip, StandardCopyOption.REPLACE_EXISTING);
            Files.copy(analyserXPath, pathInZipfileAnalyserX, StandardCopyOption.REPLACE_EXISTING);
        } catch (Exception e) {
            TFACLogger.collectionlogger.error("Failed to add analyzer results to collection");
            e.printStackTrace();
        }
    }

    /**
     * Fills srdcNames, compDetails and excludeList from the SRDC document and logs the user
     * inputs.
     */
    private void readDocumentFile(Document document)
    {
        try
        {
            NodeList getCollectionList = document.getElementsByTagName("collection");
            // The loop leaves the id of the last collection element, but the parsing below reads
            // only the first one. With no collection element, item(0) is null and the exception is
            // logged at debug.
            for (int count = 0; count < getCollectionList.getLength(); count++)
            {
                Node n = getCollectionList.item(count);
                if (n.getNodeType() == Node.ELEMENT_NODE)
                {
                    Element query = (Element) n;
                    srdcNames = query.getAttribute("id");
                }
            }
            // Parse components under each SRDC
            Node nsrdcCollectionList = getCollectionList.item(0);
            NodeList colNodeList = nsrdcCollectionList.getChildNodes();
            for (int j = 0; j < colNodeList.getLength(); j++) {
                Node childNode = colNodeList.item(j);
                if (childNode.getNodeType() == Node.ELEMENT_NODE) {
                    if (childNode.getNodeName().equals("components")) {
                        NodeList comlist = childNode.getChildNodes();
                        TFACLogger.collectionlogger.debug("Total Compoments:" + comlist.getLength());
                        for (int k = 0; k < comlist.getLength(); k++) {
                            Node m = comlist.item(k);
                            if (m.getNodeType() == Node.ELEMENT_NODE) {
                                // Only component elements with at least one attribute are
                                // recorded. getAttribute gives "" for any attribute that is
                                // absent.
                                if (m.hasAttributes()) {
                                    // Keys are lowercased text with "database" mapped to "rdbms",
                                    // so "Database" becomes "rdbms". A later component with the
                                    // same key replaces the earlier one.
                                    String component = m.getTextContent().toLowerCase();
                                    if (component.contains("database"))
                                        component = component.replace("database", "rdbms");
                                    Element element = (Element) m;
                                    String scope = "";
                                    String exclude_on = "";
                                    String validfor = "";
                                    HashMap<String, String> attrMapsPerComp = new HashMap<>();
                                    scope = element.getAttribute("scope");
                                    exclude_on = element.getAttribute("exclude_on");
                                    validfor = element.getAttribute("validfor");
                                    attrMapsPerComp.put("scope",scope);
                                    attrMapsPerComp.put("validfor",validfor);
                                    attrMapsPerComp.put("exclude_on",exclude_on);
                                    compDetails.put(component,attrMapsPerComp);
                                }
                            }
                        }
                    }
                    // Parse exclude list
                    else if (childNode.getNodeName().equals("exclude_also_collect_components"))
                    {
                        Node excludeNode = childNode;
                        NodeList cn = excludeNode.getChildNodes();
                        for (int k = 0; k < cn.getLength(); k++) {
                            Node nnm = cn.item(k);
                            String component = nnm.getTextContent().toLowerCase();
                            excludeList.add(component);
                        }
                        TFACLogger.collectionlogger.info("Exclude Also Collect List:" + excludeList);
                    }
                    // Parse user Inputs for the SRDC - collection
                    else if(childNode.getNodeName().equals("user_inputs"))
                    {
                        Node userInputs = childNode;
                        NodeList userInputsList = userInputs.getChildNodes();
                        TFACLogger.collectionlogger.info("Total Inputs found in " + srdcNames+ " SRDC :" +
                                                         userInputsList.getLength());
                        for (int m = 0; m < userInputsList.getLength(); m++) {
                            Node userinput = userInputsList.item(m);
                            if (userinput.getNodeType() == Node.ELEMENT_NODE) {
                                if (userinput.hasAttributes()) {
                                    String inputValue = userinput.getTextContent().toLowerCase();
                                    Element userITem = (Element) userinput;
                                    String cmdLine = userITem.getAttribute("cmdline");
                                    // hide password from logging
                                    if (cmdLine.toLowerCase().contains("pwd") ||
                                        cmdLine.toLowerCase().contains("password"))
                                        inputValue = "*****";
                                    TFACLogger.collectionlogger.info("SRDC user_input " + cmdLine + " : " + inputValue);
                                }
                            }
                        }
                    }
                }
            }
            TFACLogger.collectionlogger.info("Components found in " + srdcNames+ " SRDC :" + compDetails);
        }
        catch (Exception e)
        {
            TFACLogger.collectionlogger.debug("Exception while parsing Doc file ");
            e.printStackTrace();
        }
    }

    /**
     * Asks a remote node for matching events over SSL. Any connection failure returns an empty
     * list.
     */
    private List<Map<String, String>> getEventDatafromNode(String host, String eventToSearch) {
        List<Map<String, String>> resultSet = new ArrayList<Map<String, String>>();
        // The request has the form <myHostName>:getEventfromNode:<eventToSearch>.
        String remoteCommand = myHostName + ":getEventfromNode:" + eventToSearch;
        TFACLogger.collectionlogger.debug("getEventDatafromNode Remote Request : " + remoteCommand);
        TFACLogger.collectionlogger.debug("Making Socket connection to : " + host);
        try (SSLSocket s =
                     SocketManager.getSecureSocketConnection(host.trim(), Global.getSocketPort(), Properties.trustStore,
                                                             Properties.trustStorePassword); ) {
            String eventString = null;
            try (PrintWriter out = new PrintWriter(s.getOutputStream(), true);
                 BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream())); ) {
                out.println(remoteCommand);
                String inputLine;
                // Reading stops at "DONE" or end of stream, and only the last line before it is
                // kept as the response.
                while ((inputLine = in.readLine()) != null) {
                    if (inputLine.equals("DONE"))
                        break;
                    else
                        eventString = inputLine;
                }
            } catch (IOException e) {
                TFACLogger.logger.error("IOException while reading Socket Streams : " + e.getMessage(), e);
            }
            if (!s.isClosed())
                s.close();
            TFACLogger.collectionlogger.debug("eventString : " + eventString);
            // No reply line, or the "NO DATA FOUND" marker, yields an empty list.
            if (null != eventString && !eventString.equals("NO DATA FOUND")) {
                // Records are separated by '#' and fields by '!', as
                // searchString!timestamp!fileName!str. For example, "a!t1!f1!s1#b!t2!f2!s2" gives
                // two maps. Each record needs at least four fields.
                String[] eventDataList = eventString.split("#");
                for (int cnt = 0; cnt < eventDataList.length; cnt++) {
                    Map<String, String> eventMap = new HashMap<String, String>();
                    String[] eventResults = eventDataList[cnt].split("!");
                    eventMap.put("searchString", eventResults[0]);
                    eventMap.put("timestamp", eventResults[1]);
                    eventMap.put("fileName", eventResults[2]);
                    eventMap.put("str", eventResults[3]);
                    resultSet.add(eventMap);
                }
            } else
                TFACLogger.collectionlogger.debug("event data not found");
        } catch (IOException e1) {
            TFACLogger.collectionlogger.debug("Exception in getEventFromNode while connecting : " + host, e1);
        }

        return resultSet;
    }
}
