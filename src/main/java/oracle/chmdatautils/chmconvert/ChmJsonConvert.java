/*
 * Converts one JSON monitoring sample per call from an older layout into a layout where each
 * section is a HEADER plus METRICS rows, and writes a metadata file describing that layout.
 * chmConvert parses the line and hands each section to a private converter that renames keys or
 * reshapes rows, then returns the rebuilt JSON text. Converters report failures through
 * throwException, which chmConvert catches, so a bad line yields an empty object and the caller
 * can go on to the next. Static flags hold state across every instance: the CPU steal-column
 * decision taken from the first non-empty CPU data, and whether the metadata file has been
 * written.
 */
package oracle.chmdatautils.chmconvert;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.File;
import java.io.FileWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;

import oracle.chmdatautils.common.ChmdataException;
import oracle.chmdatautils.common.ChmdataHelper;

public class ChmJsonConvert {

    /**
     * One mapper shared by every conversion and by the metadata dump; it parses input, builds new
     * nodes and turns the constant header arrays into JSON through valueToTree.
     */
    public static ObjectMapper objectMapper = new ObjectMapper();
    /**
     * Becomes true when the first non-empty CPU_DATA has a seven-value first row; from then on CPU
     * rows pass through untouched for all instances, since nothing in this class resets it.
     */
    public static boolean cpuSteal = false;
    /**
     * Marks that steal detection has run, so only the first non-empty CPU_DATA seen decides
     * cpuSteal.
     */
    public static boolean cpuCheck = false;
    /**
     * Set only after this class writes the metadata file; while true, chmMetaDump returns at once
     * whatever directory or version it is given.
     */
    public static boolean metaDumped=false;

    /**
     * Returns one of three results. The input string comes back unchanged when SUMMARY has no
     * PROCESS_AGGREGATE. "{}" comes back when parsing or any section conversion fails, because the
     * catches log and fall through to the final return. Otherwise the rebuilt object is returned.
     * Converters reshape arrays inside the parsed tree in place, so the result shares those nodes
     * rather than copies.
     */
    public String chmConvert(String sample) throws ChmdataException {
        ObjectNode newSample = objectMapper.createObjectNode();
        try {
            JsonNode jsonNode = objectMapper.readTree(sample);
            JsonNode summaryNode = jsonNode.path("SUMMARY");
    /*
          If Sample doesn't have PROCESS_AGGREGATE key , then it would not be considered as Valid Sample.
          Even if its a valid sample, then also it can't be converted to new format because it doesn't have PROCESS_AGGREGATE data
     */
            if (!summaryNode.has("PROCESS_AGGREGATE"))
                return sample;
            newSample.set("TIMESTAMP", jsonNode.path("TIMESTAMP"));
            newSample.set("HOSTNAME", jsonNode.path("HOSTNAME"));
            // Every converted sample is marked COMPLETE; the metadata file describes this key as
            // either COMPLETE or FILTERED.
            newSample.set("JSON_SAMPLE_TYPE", objectMapper.valueToTree("COMPLETE"));
            newSample.set("SUMMARY", chmSummaryConvert(jsonNode.path("SUMMARY")));
            // PROCESS_AGGREGATE is read from inside SUMMARY but written as its own top-level
            // section.
            newSample.set("PROCESS_AGGREGATE", chmProcAggConvert(jsonNode.path("SUMMARY").path("PROCESS_AGGREGATE")));
            newSample.set("CPUS", chmCpuConvert(jsonNode.path("CPUS")));
            newSample.set("NICS", chmNicConvert(jsonNode.path("NICS")));
            newSample.set("DISKS", chmDiskConvert(jsonNode.path("DISKS")));
            newSample.set("PROCESS", chmProcConvert(jsonNode.path("PROCESS")));
        } catch (JsonProcessingException e) {
            // Logs characters 1 to 38 of the raw line, fewer if it is shorter, as a locator. The
            // method then returns "{}" because parsing is the first step, so nothing has been set
            // yet.
            String timestampStr = "Corrupt JSON at TimeStamp :" + sample.substring(1,Math.min(sample.length(),39));
            ChmdataHelper.log(Level.FINEST,timestampStr+" Continuing Processing for next lines");
        } catch (Exception e) {
            // Clears sections already added, so a sample that fails part way returns "{}" rather
            // than a partial object.
            newSample.removeAll();
            String timestampStr = "Failed to parse Json line with TimeStamp :" + sample.substring(1,Math.min(sample.length(),39))+ e.getMessage();
            ChmdataHelper.log(Level.FINEST,timestampStr+" Continuing Processing for next lines");
        }
        return newSample.toString();
    }

    /**
     * Copies SUMMARY values under new names, pairing SUMMARY_HEADERS_OLD[i] with
     * SUMMARY_HEADERS_NEW[i]. The loop bound is the NEW array, so OLD needs at least as many
     * entries. Listed keys absent from the sample are skipped, and keys not listed in OLD are
     * dropped.
     */
    private JsonNode chmSummaryConvert(JsonNode oldSummaryNode) throws ChmdataException {
        ObjectNode newSummaryNode = objectMapper.createObjectNode();
        try {
            for (int i = 0; i < ChmJsonConstants.SUMMARY_HEADERS_NEW.length; i++) {
                String key = ChmJsonConstants.SUMMARY_HEADERS_OLD[i];
                if (oldSummaryNode.has(key)) {
                    newSummaryNode.set(ChmJsonConstants.SUMMARY_HEADERS_NEW[i], oldSummaryNode.get(ChmJsonConstants.SUMMARY_HEADERS_OLD[i]));
                }
            }
        } catch (Exception e) {
            throwException(e,"SUMMARY");
        }
    /*
          Summary oldSummaryNode doesn't have Process Aggregate. They will be fetched from PROCESS-AGGREGATE
     */
        return newSummaryNode;
    }

    /**
     * Builds CPUS with the CPU_NEW header and one row per CPU. When steal is not detected, 0.0 is
     * appended to each row: a six-value row [0, 1.5, 2.0, 0.0, 3.5, 0.2] leaves as seven values
     * ending in 0.0. This matches the seven CHM_CPU ids in the metadata, which end in steal.
     */
    private JsonNode chmCpuConvert(JsonNode oldCpuNode) throws ChmdataException {
        ObjectNode newCPUNode = objectMapper.createObjectNode();
        ArrayNode metricsNode = objectMapper.createArrayNode();
        try {
            newCPUNode.set("HEADER", objectMapper.valueToTree(ChmJsonConstants.CPU_NEW));
            JsonNode cpuData = oldCpuNode.path("CPU_DATA");
            // Detect once from the first row whether the data already carries a steal column
            if(cpuCheck!=true&&cpuData.size()>0){
                JsonNode sample= cpuData.get(0);
                if(sample.size()==7) {
                    cpuSteal=true;
                }
                // Only a seven-value first row sets steal. Once cpuCheck is true, later samples
                // are never re-examined, even if their row lengths differ.
                cpuCheck=true;
            }
            if(cpuSteal) {
                newCPUNode.set("METRICS", cpuData);
            }
            else {
                for (JsonNode sample : cpuData) {
                    // A non-array row throws ClassCastException, which throwException reports as a
                    // generic conversion failure; the 0.0 is appended to the parsed row itself.
                    ArrayNode sampleArray = (ArrayNode) sample;
                    sampleArray.add(0.0);
                    metricsNode.add(sampleArray);
                }
                newCPUNode.set("METRICS", metricsNode);
            }
        } catch (Exception e) {
            throwException(e,"CPUS");
        }
        return newCPUNode;
    }

    /**
     * Flattens PROCESS_AGGREGATE, where each key other than HEADER maps process names to value
     * arrays, into one METRICS list. Example under key K: "p":[2.5,1000,200,4,10,3,x,y] gets "p"
     * in front, loses x and y, and gains "K". Index 2 then becomes 1000+200 = 1200, giving
     * ["p",2.5,1200,200,4,10,3,"K"].
     */
    private JsonNode chmProcAggConvert(JsonNode oldProcAggNode) throws ChmdataException {
        ObjectNode newProcAggNode = objectMapper.createObjectNode();
        ArrayNode metricsNode = objectMapper.createArrayNode() ;
        try {
            newProcAggNode.set("HEADER", objectMapper.valueToTree(ChmJsonConstants.PROC_AGG_NEW));
            Iterator<Map.Entry<String, JsonNode>> iterator = oldProcAggNode.fields();
            while (iterator.hasNext()) {
                Map.Entry<String, JsonNode> entry = iterator.next();
                // Add Category and SId to each process
                String key = entry.getKey();
                // HEADER holds old column names rather than processes, so it is skipped; the new
                // header comes from PROC_AGG_NEW.
                if (!key.equals("HEADER")) {
                    Iterator<Map.Entry<String, JsonNode>> subIterator = oldProcAggNode.get(key).fields();
                    while (subIterator.hasNext()) {
                        Map.Entry<String, JsonNode> processEntry = subIterator.next();
                        ArrayNode processData = (ArrayNode) processEntry.getValue();
                        processData.insert(0, processEntry.getKey());
                        // Drop the last two values and add the SID tag instead
                        processData.remove(processData.size() - 1);
                        processData.remove(processData.size() - 1);
                        // Rows under OTHER are tagged N/A instead of with their key.
                        if (key.equals("OTHER")) {
                            processData.add("N/A");
                        } else {
                            processData.add(key);
                        }
                        // Add RSS=RSS+sharedMem
                        long rss = processData.get(2).asLong() + processData.get(3).asLong();
                        processData.set(2, objectMapper.valueToTree(rss));
                        metricsNode.add(processData);
                    }
                }
            }
        } catch (Exception e) {
            throwException(e,"PROCESS_AGGREGATE");
        }
        // Runs only on success, since throwException always throws.
        newProcAggNode.set("METRICS", metricsNode);
        return newProcAggNode;
    }

    /**
     * NIC rows pass through unchanged; only the header is replaced by NIC_NEW.
     */
    private JsonNode chmNicConvert(JsonNode oldNicNode) throws ChmdataException {
        ObjectNode newNicNode = objectMapper.createObjectNode();
        try {
            newNicNode.set("HEADER", objectMapper.valueToTree(ChmJsonConstants.NIC_NEW));
            newNicNode.set("METRICS", oldNicNode.path("NIC_DATA"));
        } catch (Exception e) {
            throwException(e,"NICS");
        }
        return newNicNode;
    }

    /**
     * Drops the value at index 3 of every DISK_DATA row and shifts later values left, so a row of
     * n values leaves with n-1 under the DISK_NEW header. Rows are changed in place.
     */
    private JsonNode chmDiskConvert(JsonNode odlDiskNode) throws ChmdataException {
        ObjectNode newDiskNode = objectMapper.createObjectNode();
        ArrayNode metricsNode = objectMapper.createArrayNode() ;
        try {
            newDiskNode.set("HEADER", objectMapper.valueToTree(ChmJsonConstants.DISK_NEW));
            JsonNode diskData = odlDiskNode.path("DISK_DATA");
            for (JsonNode sample : diskData) {
                ArrayNode sampleArray = (ArrayNode) sample;
                // ArrayNode.remove returns null without error when there is no index 3, so a row
                // that short passes through unchanged.
                sampleArray.remove(3);
                metricsNode.add(sampleArray);
            }
            newDiskNode.set("METRICS", metricsNode);
        } catch (Exception e) {
            throwException(e,"DISKS");
        }

        return newDiskNode;
    }

    /**
     * Folds shared memory into RSS for each PROC_DATA row: index 8 becomes index 8 plus index 9,
     * so 5000 and 1200 give 6200, while index 9 keeps 1200. In the CHM_PROCESS metadata ids, index
     * 8 is rss and index 9 is shMem. A row with fewer than ten values makes get return null, which
     * is reported as missing PROCESS data.
     */
    private JsonNode chmProcConvert(JsonNode oldProcNode) throws ChmdataException {
        ObjectNode newProcNode = objectMapper.createObjectNode();
        ArrayNode metricsNode = objectMapper.createArrayNode() ;
        try {
            newProcNode.set("HEADER", objectMapper.valueToTree(ChmJsonConstants.PROC_NEW));
            JsonNode procData = oldProcNode.path("PROC_DATA");
            for (JsonNode sample : procData) {
                ArrayNode sampleArray = (ArrayNode) sample;
                // Add RSS=RSS+sharedMem
                long rss = sampleArray.get(8).asLong() + sampleArray.get(9).asLong();
                sampleArray.set(8, objectMapper.valueToTree(rss));
                metricsNode.add(sampleArray);
            }
            newProcNode.set("METRICS", metricsNode);
        } catch (Exception e) {
            throwException(e,"PROCESS");
        }

        return newProcNode;
    }
    /*
        Logs the error and throws a ChmdataException
     */
    private void throwException(Exception e,String nodeName) throws ChmdataException {
        // Never returns normally. A NullPointerException gets a message naming the section and any
        // other exception gets a generic one; the original exception is not attached to the new
        // one.
        if(e instanceof NullPointerException) {
            ChmdataHelper.log(Level.FINEST,"Json Data Missing for "+nodeName);
            throw new ChmdataException("Json Data Missing for "+nodeName);
        }
        else {
            ChmdataHelper.log(Level.FINEST, "Not able to convert sample");
            throw new ChmdataException("Not able to convert sample");
        }
    }

    /**
     * Writes chmosmeta_<version without dots>.json into newDirName, describing each converted
     * section's ids, types and units. The checks run in order: null directory, valid directory,
     * then write permission, each failing with ChmdataException. version must be non-null, since
     * replaceAll runs outside any try. If the file already exists, nothing is written and
     * metaDumped stays false, so later calls repeat the checks.
     */
    public void chmMetaDump(String newDirName,String version) throws ChmdataException{
        if(metaDumped) {
            return ;
        }
        if(newDirName==null) {
            ChmdataHelper.log(Level.FINEST,"Invalid Action : Null Directory passed");
            throw new ChmdataException("Null Directory Passed");
        }
        else if(!ChmdataHelper.validDirectory(newDirName)) {

            ChmdataHelper.log(Level.FINEST,"Invalid Directory :"+newDirName);
            throw new ChmdataException("Invalid Directory "+newDirName);
        }
        else if(!ChmdataHelper.validPermissionwrite(newDirName)) {
            ChmdataHelper.log(Level.FINEST,"No Permission to write in "+newDirName);
            throw new ChmdataException("Write Permission Denied in Directory "+newDirName);
        }
        // Example: version 1.2.3 gives chmosmeta_123.json. The dot is escaped because an unescaped
        // dot in the regex would match, and remove, every character.
        String version_suffix = version.replaceAll("\\.","");
        String destFileName="chmosmeta_"+version_suffix+".json";
        String metaFile= newDirName+ChmdataHelper.FILE_SEP+destFileName;
        File file=new File(metaFile);
        if(!file.exists()) {
            FileWriter fileWriter;
            try {
                ObjectNode newSample = objectMapper.createObjectNode();
                // VERSION is set before the fixed metadata is merged in, so it is the first key
                // written.
                newSample.set("VERSION",objectMapper.valueToTree(version));
                // setAll copies every top-level key of the parsed literal, JSON_SAMPLE_TYPE and
                // metric_info; metric_info's metric_ids name the columns of each converted section
                // in order.
                newSample.setAll((ObjectNode)objectMapper.readTree("{\"JSON_SAMPLE_TYPE\":{\"DESCRIPTION\":\"Indicates whether the current json sample contains filtered or complete data. Can have value 'FILTERED' or 'COMPLETE' \"},\"metric_info\":{\"CHM_SYSTEM\":{\"metric_section_name\":\"SUMMARY\",\"metrics_section_hdr\":\"\",\"metrics_section_data\":\"\",\"metrics_section_type\":\"KeyValue\",\"metric_ids\":[\"pCpus\",\"cores\",\"vCpus\",\"cpuHT\",\"osName\",\"chipName\",\"usage\",\"system\",\"user\",\"nice\",\"ioWait\",\"steal\",\"cpuQ\",\"freeMem\",\"totalMem\",\"shMem\",\"bufferAndCache\",\"buffer\",\"cache\",\"pgCache\",\"slabReclaim\",\"avblMem\",\"swapFree\",\"swapTotal\",\"hugePageTotal\",\"hugePageFree\",\"hugePageSize\",\"ioR\",\"ioW\",\"numIOs\",\"swpIn\",\"swpOut\",\"pgIn\",\"pgOut\",\"rxTotal\",\"txTotal\",\"procs\",\"procsOnCpu\",\"procsBlocked\",\"rtProcs\",\"rtProcsOnCpu\",\"fds\",\"sysFdLimit\",\"DISKS\",\"nfs\",\"NICS\",\"loadAvg1\",\"loadAvg5\",\"loadAvg15\",\"nicErrs\"],\"metric_types\":[\"int\",\"int\",\"int\",\"string\",\"string\",\"string\",\"float\",\"float\",\"float\",\"float\",\"float\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"float\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"float\",\"float\",\"float\",\"int\"],\"metric_units\":[\"#\",\"#\",\"#\",\"\",\"\",\"\",\"%\",\"%\",\"%\",\"%\",\"%\",\"%\",\"#\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"KB\",\"#\",\"#\",\"KB\",\"KB\\/s\",\"KB\\/s\",\"#\\/s\",\"KB\\/s\",\"KB\\/s\",\"#\\/s\",\"#\\/s\",\"KB\\/s\",\"KB\\/s\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"#\",\"\",\"\",\"\",\"#\\/s\"]},\"CHM_CPU\":{\"metric_section_name\":\"CPUS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"cpuId\",\"system\",\"user\",\"nice\",\"usage\",\"ioWait\",\"steal\"],\"metric_types\":[\"int\",\"float\",\"float\",\"float\",\"float\",\"float\",\"float\"],\"metric_units\":[\"\",\"%\",\"%\",\"%\",\"%\",\"%\",\"%\"]},\"CHM_PROCESS_AGGREGATE\":{\"metric_section_name\":\"PROCESS_AGGREGATE\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"category\",\"cpu\",\"rss\",\"shMem\",\"thrds\",\"fds\",\"processes\",\"sid\"],\"metric_types\":[\"string\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"string\"],\"metric_units\":[\"\",\"%\",\"KB\",\"KB\",\"#\",\"#\",\"#\",\"\"]},\"CHM_DISK\":{\"metric_section_name\":\"DISKS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"name\",\"ioR\",\"ioW\",\"qLen\",\"aWait\",\"type\"],\"metric_types\":[\"string\",\"float\",\"float\",\"int\",\"int\",\"string\"],\"metric_units\":[\"\",\"KB\\/s\",\"KB\\/s\",\"#\",\"msec\",\"\"]},\"CHM_NIC\":{\"metric_section_name\":\"NICS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"name\",\"rx\",\"tx\",\"total\",\"err\",\"rxPkt\",\"txPkt\",\"rxErr\",\"txErr\",\"rxDscrd\",\"txDscrd\",\"rxUnicast\",\"rxNonUnicast\",\"type\",\"mtu\"],\"metric_types\":[\"string\",\"float\",\"float\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"string\",\"int\"],\"metric_units\":[\"\",\"KB\\/s\",\"KB\\/s\",\"KB\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"#\\/s\",\"\",\"B\"]},\"CHM_PROCESS\":{\"metric_section_name\":\"PROCESS\",\"metrics_section_hdr\":\"HEADER\",\"metrics_section_data\":\"METRICS\",\"metrics_section_type\":\"ListOfList\",\"metric_ids\":[\"name\",\"pid\",\"pPid\",\"tid\",\"cumulativeCpu\",\"cpu\",\"sys\",\"user\",\"rss\",\"shMem\",\"fds\",\"thrds\",\"pri\",\"nice\",\"state\",\"class\"],\"metric_types\":[\"string\",\"int\",\"int\",\"int\",\"int\",\"float\",\"float\",\"float\",\"int\",\"int\",\"int\",\"int\",\"int\",\"int\",\"string\",\"string\"],\"metric_units\":[\"\",\"\",\"\",\"\",\"US\",\"%\",\"%\",\"%\",\"KB\",\"KB\",\"#\",\"#\",\"\",\"\",\"\",\"\"],\"metrics_description\":{\"tag\":{\"description\":\"Indicates whether this PROCESS has been tagged as a interesting PROCESS and under what criterion\",\"values\":{\"C\":{\"description\":\"CPU\"},\"m\":{\"description\":\"RSS\"},\"I\":{\"description\":\"IO\"},\"F\":{\"description\":\"FD\"},\"O\":{\"description\":\"Oracle Process\"},\"P\":{\"description\":\"Pinned Process\"}}}}}}}"));
                fileWriter = new FileWriter(metaFile);
                try {
                    // The finally closes the writer even when write fails; that failure then
                    // reaches the general catch and metaDumped stays false.
                    fileWriter.write(newSample.toString());
                } finally {
                    fileWriter.close();
                }
                // Set only after a successful write, so a failed attempt is retried on the next
                // call.
                metaDumped=true;
                ChmdataHelper.log(Level.FINEST,"MetaFile "+destFileName+" Created in "+newDirName);
            } catch (JsonProcessingException e) {
                // Here only parsing the embedded metadata literal can raise
                // JsonProcessingException.
                ChmdataHelper.log(Level.FINEST,"Not Able to dump CHM MetaFile in"+newDirName+" due to corrupt JSON metadata "+e.getMessage());
                throw new ChmdataException("Not Able to dump CHM MetaFile : Corrupt JSON Metadata");
            } catch (Exception e) {
                ChmdataHelper.log(Level.FINEST,"Not Able to dump CHM MetaFile in"+newDirName+ " Error: "+e.getMessage());
                throw new ChmdataException("Not Able to dump CHM MetaFile");
            }
        }
    }
}
