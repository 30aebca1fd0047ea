package oracle.rat.tfa;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.Vector;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.exceptions.TFAValidationException;
import oracle.rat.tfa.singletons.MaskStrings;
import oracle.rat.tfa.type.MaskString;
import oracle.rat.tfa.util.DiagcollectLog;
import oracle.rat.tfa.util.ExecUtil;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.commons.io.FileUtils;

/**
 * 
 * DiagCollection class All methods related to diagnostic collection
 */
public class DiagCollection implements Runnable {

  private Action     callingAction = null;

  private String     collectionId;
  private Collection collEntity;


  private String              myHostName      = null;

  /**
   * Entries are compared against the host name in lowercase.
   */
  private Set<String>         chmNodelist     = new HashSet<String>();

  DiagcollectLog diaglogs = null;

  /**
   * Selects whether automatic events are read locally or fetched from the initiating host.
   */
  boolean isRemoteHost = false;

  String srdcEventTime = null;
  String srdcNames = null;

	String acrVersionOutput = null;

	private HashMap<String, String> metaEvent;

  /**
   * Writes information about this collection to a text file named after the repository path.
   * 
   * @param repository
   *          The complete path of the temporary directory; the summary is written to this path
   *          with ".txt" appended.
   * @param entity
   *          Zipfile entity class used by various modules for executing the collection.
   * @param zipFileName
   *          Output zip file name
   * 
   * @throws IOException
   */
  private void writeZipInfo(String repository, ZipEntity entity,
      String zipFileName, Map<String, List<String>> componentMap,
      Map<String, List<String>> rdbmsServiceMap) throws IOException {

    String timeZoneVal = Properties.timezone ;
    DateFormat format = new SimpleDateFormat("EEE MMM dd yyyy HH:mm:ss z");
    // Without a configured time zone, dates are formatted in the JVM default zone.
    if (null != timeZoneVal) {
      format.setTimeZone(TimeZone.getTimeZone(timeZoneVal));
    }
    BufferedWriter bw = null;
    try {
      // Writes next to the repository path as "<repository>.txt", replacing any existing file, in
      // the platform default charset.
      bw = new BufferedWriter(new FileWriter(repository + ".txt"));

      bw.write("TFA Version : " + Properties.tfaVersion
          + "\n");
      bw.write("Build ID : " + Properties.getTFABuildID()
          + "\n\n");

      bw.write("Collection ID : " + collectionId + "\n");

      bw.write("Zip file name : " + zipFileName + "\n");
      bw.write("Zip file creation date : "
          + format.format(entity.getDateCreated()) + "\n");

      bw.write("Host name : "
          + StringUtil.getReplacementFor(entity.getHostname()) + "\n");
      bw.write("Full hostname : "
          + StringUtil.getReplacementFor(entity.getHostnameFull()) + "\n");

      // print duration
      bw.write("Duration of Diagnostics :\n");
      if (entity.getStartDate() != null) {
        bw.write("  Start date : " + format.format(entity.getStartDate())
            + "\n");
      } else {
        bw.write("  Start date : Not specified \n");
      }
      if (entity.getEndDate() != null) {
        bw.write("  End date : " + format.format(entity.getEndDate()) + "\n");
      } else {
        bw.write("  End date : Not specified \n");
      }
      
			// get AHF-ACR version
			String acrHome = Properties.getAHFHome() + File.separator + "common" + File.separator + "acr" + File.separator + "acr_home";
			  // The ACR version is looked up only on non-Windows hosts where acr_home exists.
			  // stdout is drained fully before stderr is read.
			  if((new File(acrHome)).exists() && !Properties.isWindows()) {
				String tfaRunAcrScript = Properties.getTFAHome() + File.separator + "bin" + File.separator + "tfa_runacr.pl";
				String[] acrHelpCommand = {tfaRunAcrScript, "-ahf_home", Properties.ahfHome, "-version"};

                TFACLogger.collectionlogger.debug("ACR Version output - Command: " + Properties.getPerlPath() + " " + Arrays.toString(acrHelpCommand));

				Process procAcrHelp = ExecUtil.execute(Properties.getPerlPath(), acrHelpCommand);
				BufferedReader stdInput = new BufferedReader(new InputStreamReader(procAcrHelp.getInputStream()));
				BufferedReader stdError = new BufferedReader(new InputStreamReader(procAcrHelp.getErrorStream()));
				String line = null;
				while((line = stdInput.readLine()) != null) {
					TFACLogger.collectionlogger.debug("ACR Version output - " + line);
					// Only lines containing "ACR version:" reach the summary. If several match,
					// all are written and the field keeps the last one.
					if(line.contains("ACR version:")) {
						acrVersionOutput = line;
						bw.write(acrVersionOutput + "\n");
					}
				}
				while((line = stdError.readLine()) != null) {
					TFACLogger.collectionlogger.debug("ACR Version error - " + line);
				}
				TFACLogger.collectionlogger.debug("ACR Version output - acrVersionOutput: " + acrVersionOutput);
			}

      // All components go on one line, each followed by its list when the list is non-empty. The
      // order follows the map's iteration order.
      bw.write("Component(s) in zip file :");
      for (String comp : componentMap.keySet()) {
        if (componentMap.get(comp) != null
            && componentMap.get(comp).size() > 0) {
          bw.write(" " + comp.toUpperCase() + " = " + componentMap.get(comp)
              + " ");
        } else {
          bw.write(" " + comp.toUpperCase() + " ");
        }
      }
      for (String comp : rdbmsServiceMap.keySet()) {
        // A component present in both maps is written only once, from componentMap.
        if (!componentMap.containsKey(comp)) {
          if (rdbmsServiceMap.get(comp) != null
              && rdbmsServiceMap.get(comp).size() > 0) {
            bw.write(" " + comp.toUpperCase() + " = "
                + rdbmsServiceMap.get(comp) + " ");
          } else {
            bw.write(" " + comp.toUpperCase() + " ");
          }
        }
      }
      bw.write("\n");

      List<Map<String, String>> metadata = entity.getEvents();

      TFACLogger.collectionlogger.debug("metadata : " + metadata);

      if (metadata != null) {
        // Only the first metadata entry is checked. If its collectionType is "auto", every entry
        // is treated as an automatic event, whatever the other entries hold.
        if (metadata.size() > 0 && metadata.get(0).containsKey("collectionType") && metadata.get(0).get("collectionType").equals("auto")) {
          Set<String> eventNameSet = new HashSet<String>();
          // automatic
          bw.write("\nEvents triggering collection\n");
          bw.write("-----------------------------\n");
          // On the local node, events come from the zip entity. On a remote node, they are fetched
          // from the host that requested the action. Either way, the event names replace those on
          // collEntity and are stored.
          if (!isRemoteHost) {
            for (Map<String, String> meta : metadata) {
              bw.write("Event: " + meta.get("searchString") + "\n");
              bw.write("Event time: " + meta.get("timestamp") + "\n");
              if (null != meta.get("fileName")) {
                bw.write("File containing event: " + meta.get("fileName")
                    + "\n");
              }
              bw.write("String containing event: " + meta.get("str") + "\n\n");
              // Concatenating with "" stores a null searchString as the text "null" rather than as
              // a null element.
              eventNameSet.add(meta.get("searchString")+"");
            }
            collEntity.setEvents(eventNameSet);
            collEntity.store();

          } else { // remote node automatic upload metadata from remote node
            String initiatorHost = callingAction.getKey().getActionRequestHost().trim();
			TFACLogger.collectionlogger.debug("InitiatedNode" + initiatorHost);

		    List<Map<String, String>> meta = getEventDatafromNode(initiatorHost, collectionId.trim());
		    // Events fetched from the initiator host come first, and the calling action's own
		    // metadata is appended after them. All of them are written in that order.
		    meta.addAll(callingAction.getMetadata());
		    if (null != meta) {
				for (Map<String, String> event : meta) {
					if (null != event.get("searchString")) {
						bw.write("Event: " + event.get("searchString") + "\n");
					}
					if (null != event.get("timestamp")) {
						bw.write("Event time: " + event.get("timestamp") + "\n");
					}
					if (null != event.get("fileName")) {
						bw.write("File containing event: " + event.get("fileName") + "\n");
					}
					if (null != event.get("str")) {
						bw.write("String containing event: " + event.get("str") + "\n\n");
					}
					eventNameSet.add(event.get("searchString")+"");
				}
			}
			collEntity.setEvents(eventNameSet);
			collEntity.store();

          }
        } else if (metadata.size() == 0) {
          bw.write("User initiated\n");
        } else {
          // For non-automatic events, a stored metaEvent takes precedence. Without one, the SRDC
          // details are used.
          if (!(metaEvent == null || metaEvent.size() <= 0)) {
            bw.write("Event: " + metaEvent.get("content") + "\n");
			bw.write("Event time: " + metaEvent.get("timestamp") + "\n");
		  } else {
			// srdc
			bw.write("User initiated\n");
		// The SRDC lines appear only when both values are set and the names are non-empty. If both
		// are set but the names are empty, only "User initiated" is written.
		if (null != srdcEventTime && null != srdcNames) {
			if (!srdcNames.isEmpty()) {
				bw.write("SRDC: " + srdcNames + "\n");
				bw.write("Event time: " + srdcEventTime + "\n");
			}
        } else {
			bw.write("Event Information is not Available\n");

		}
	  }
	}
}
else {
   	bw.write("User initiated\n");
	if (null != srdcEventTime && null != srdcNames) {
		if (!srdcNames.isEmpty()) {
			bw.write("SRDC: " + srdcNames +  "\n");
			bw.write("Event time: " + srdcEventTime + "\n");
		}
	} else {
		bw.write("Event Information is not Available\n");
	}
}

    } catch (TFAValidationException e) {
      TFACLogger.collectionlogger.error("TFAValidationException in writing zip info" + e.getMessage(), e);
    } finally {
      if (bw != null) {
        bw.close();
      }
    }

  } // end writeZipInfo method

  /**
   * Runs collectfiles.pl to gather supporting files into the temporary directory structure.
   * 
   * @param myHost
   *          Host on which DC is running.
   * @param targetDir
   *          Base directory containing collection in the agent storage.
   * @param componentMap
   *          List of components.
   * 
   * @throws IOException
   */
  private void collectExtraFiles(String myHost, String targetDir,
      String startDate, String endDate, String requestUser,
      Map<String, List<String>> componentMap, String startTime,
      String endTime, String xmlfiles, String cell, String destinationHost,
      String id, boolean clusterWide, String cellRepo) throws IOException {

    String comp = "";
    for (String rawComp : componentMap.keySet()) {
      List<String> filterList;
      if (componentMap.get(rawComp) != null
          && componentMap.get(rawComp).size() > 0) {
        List<String> rawList = new ArrayList<String>();
        filterList = new ArrayList<String>();

        rawList = componentMap.get(rawComp);
        for (String s : rawList) {
          // Only the part before the first "~" is kept. Once any entry has a "~", entries without
          // one are dropped entirely. For example, {rdbms:[orcl~inst1, test], crs:[]} gives
          // "RDBMS=[orcl],CRS".
          if (s.contains("~")) {
            filterList.add(s.split("~")[0]);
          }
        }
        if (filterList.size() > 0) {
          rawList = filterList;
        }
        comp += rawComp.toUpperCase() + "=" + rawList + ",";
      } else {
        comp += rawComp.toUpperCase() + ",";
      }
    }
    // Removes the trailing comma left by the loop above.
    String COMPONENTS = comp.replaceAll(",$", "");

    String crshome = Properties.getCRSHome();

    if (crshome == null) {
        TFACLogger.collectionlogger.debug("CRS home is not set.");
    }

    String pathToScript = Properties.getTFAHome()
        + File.separator + "bin" + File.separator
        + "collectfiles.pl";
    TFACLogger.collectionlogger.debug("pathToScript : " + pathToScript);

    // Takes the segment after the last "/". A path without "/" is used whole.
    String dirName = targetDir
        .substring(targetDir.lastIndexOf("/") + 1);
    TFACLogger.collectionlogger.debug("Temp Directory : " + dirName);

    List<String> arguments = new ArrayList<String>();

    // CELL nodes add no arguments, so the script is not run and only the warning below is logged.
    if (!Properties.getInstance().getNodeType().equals("CELL")){

      diaglogs.writeLog("Collecting additional diagnostic information...", true);

      arguments.add(pathToScript);
      if (Properties.getCRSHome() != null) {
        arguments.add("-crshome");
        arguments.add(Properties.getCRSHome());
      }
      arguments.add("-hostname");
      arguments.add(myHost);
      arguments.add("-repository");
      arguments.add(targetDir);
      arguments.add("-tfahome");
      arguments.add(Properties.getTFAHome());
      arguments.add("-TZ");
      arguments.add(Properties.timezone);

      arguments.add("-actions");
      arguments.add(COMPONENTS);
      // destinationHost must be non-null here. The script is told it is the originator only when
      // this host is the destination.
      if (destinationHost.equals(myHostName)) {
        arguments.add("-originator");
      }
      if (null != xmlfiles) {
        arguments.add("-xmlfilters");
        arguments.add(xmlfiles);
      }
      arguments.add("-requser");
      arguments.add(requestUser);

      if (null != cell) {
        arguments.add("-cell");
        arguments.add(cell);
      }
      if (null != dirName) {
        arguments.add("-tag");
        arguments.add(dirName);
      }
      if (null != cellRepo) {
        arguments.add("-celltag");
        arguments.add(cellRepo);
      }
      if (null != id) {
        arguments.add("-logid");
        arguments.add(id);
      }
      if (componentMap.containsKey("chmos")) {
        arguments.add("-chmos");
      }
      if (componentMap.containsKey("compliance")) {
        arguments.add("-compliance");
      }
      if (clusterWide) {
        arguments.add("-clusterwide");
      }

      if (componentMap.containsKey("sundiagcompute")) {
        arguments.add("-sundiag");
      }
      if (componentMap.containsKey("odastorage")) {
        arguments.add("-odastorage");
      }
      if (componentMap.containsKey("rdbms")) {
        String dbs = "";
        // A null rdbms list is passed as "all". Otherwise the names are joined with a trailing
        // comma, e.g. "orcl,test,". An empty list passes an empty string.
        if (componentMap.get("rdbms") == null) {
          dbs = "all";
        } else {
          for (String db : componentMap.get("rdbms")) {
            if (db.contains("~")) {
              db = db.split("~")[0];
            }
            dbs += db + ",";
          }
        }
        arguments.add("-database");
        arguments.add(dbs);
      }
      // Explicit start and end times take precedence over the start and end dates. Both values are
      // wrapped in literal double quotes inside the argument itself.
      if (startTime != null && endTime != null) {
        arguments.add("-starttime");
        arguments.add("\"" + startTime + "\"");
        arguments.add("-endtime");
        arguments.add("\"" + endTime + "\"");
      } else {
        arguments.add("-starttime");
        arguments.add("\"" + startDate + "\"");
        arguments.add("-endtime");
        arguments.add("\"" + endDate + "\"");
      }
      // The CHM node list is passed only when it is non-empty and does not already contain this
      // host's lowercase name. It keeps a trailing comma, e.g. "node1,node2,".
      if (chmNodelist.size() > 0 && !chmNodelist.contains(myHost.toLowerCase())) {
        String chmNodeList = "";
        for (String node : chmNodelist) {
          chmNodeList += node + ",";
        }
        arguments.add("-chmNodelist");
        arguments.add(chmNodeList);
      }
    }

      if (arguments.size() > 0) {
        String[] params = arguments.toArray(new String[arguments.size()]);

        try {
          TFACLogger.collectionlogger.debug("Command to execute : "
              + Arrays.toString(params));
          Process process = ExecUtil.execute(Properties.getPerlPath(), params);
          try (BufferedReader input = new BufferedReader(new InputStreamReader(
                process.getInputStream()))) {
            String line = null;

            while ((line = input.readLine()) != null) {
              TFACLogger.collectionlogger.debug("COLLECTFILES.PL : " + line);
            }
          } catch (Exception e) {
            TFACLogger.collectionlogger
                .info("Exception while printing output from collectfiles.pl");
            e.printStackTrace();
          }
          // The exit code is read only after stdout has been fully consumed by the loop above.
          int exitVal = process.waitFor();
          TFACLogger.collectionlogger.debug("Command Exit Value : " + exitVal);
          // Exit code 1 is not logged as a failure; only codes above 1 are.
          if (exitVal > 1) {
            TFACLogger.collectionlogger.error("Command : " + arguments
                    + " FAILED with Exit Code : " + exitVal);
          }
        } catch (IOException e) {
          TFACLogger.collectionlogger
              .error("IOException in executing collectfiles.pl");
          e.printStackTrace();
        } catch (InterruptedException e) {
          TFACLogger.collectionlogger
              .error("InterruptedException in executing collectfiles.pl");
        } catch (TFAValidationException e) {
          TFACLogger.collectionlogger.error("TFAValidationException in executing collectfiles.pl" + e.getMessage(), e);
        }
        TFACLogger.collectionlogger.debug("Completed execution of script");
      } else {
        TFACLogger.collectionlogger.warn("No Arguments to collectfiles.pl");
      }

  }// end collectExtraFiles()

  /**
   * Replace strings with their masking values from the input file
   * 
   * @param filePath
   *          path of the file in which strings are to be changed
   */
  private void applyMasksOnFile(String filePath) {
    Vector<MaskString> maskedStrings = MaskStrings.getInstance().getMaskStrings();
    Path path = Paths.get(filePath);
    Charset charset = StandardCharsets.UTF_8;

    // With no mask list, the file is left unchanged.
    if (maskedStrings != null) {
      try {
        // The whole file is read into memory and decoded as UTF-8 before masking.
        String content = new String(Files.readAllBytes(path), charset);
        for (MaskString m : maskedStrings) {
          // replaceAll treats each original as a regular expression, and "$" or "\" in a
          // replacement as special. Masks apply in vector order, so later masks see the output of
          // earlier ones.
          content = content.replaceAll(m.getOriginal(), m.getReplacement());
        }
        Files.write(path, content.getBytes(charset));
      } catch (IOException e) {
        TFACLogger.collectionlogger.info("IOException in applyMasksOnFile " + e.getMessage(), e);
      }
    }
  }

  /**
   * @param file
   *          path of the file
   * @return path of the masked file, or the original path if copying failed
   */
  private String maskStringsInFile(String file, String tempDir) {
    FileChannel inChannel = null;
    FileChannel outChannel = null;
    FileInputStream inStream = null;
    FileOutputStream outStream = null;

    String fileName = file;

    try {
      String baseName = new File(file).getName();
      // The copy keeps the source's base name, so two sources with the same name overwrite each
      // other in tempDir.
      String maskedFile = tempDir + File.separator + baseName;

      inStream = new FileInputStream(file);
      inChannel = inStream.getChannel();
      outStream = new FileOutputStream(maskedFile);
      outChannel = outStream.getChannel();
      TFACLogger.collectionlogger.debug("Transferring from " + file + " to " + maskedFile);
      outChannel.transferFrom(inChannel, 0L, inChannel.size());
      applyMasksOnFile(maskedFile);
      // The returned path switches to the copy only after the copy and masking calls both return.
      // If opening or copying throws, the original path is returned.
      fileName = maskedFile;

    } catch (FileNotFoundException e) {
       TFACLogger.collectionlogger.error("DiagCollection : FileNotFoundException in maskStringsInFile");
    } catch (IOException e) {
      TFACLogger.collectionlogger.error("DiagCollection : IOException in maskStringsInFile");
    } finally {
      try {
        if (null != inChannel) {
          inChannel.close();
        }
        if (null != outChannel) {
          outChannel.close();
        }
        if (null != inStream) {
          inStream.close();
        }
        if (null != outStream) {
          outStream.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
    return fileName;
  }

  /**
   * Delete the temporary directory structure after collection is completed
   * 
   * @param tmpDir
   *          temporary directory.
   */
  private void deleteTempFiles(File tmpDir) {
    try {
      TFACLogger.collectionlogger.debug("Deleting temp files...");
      // A failed delete is only logged, so collection continues with leftover files.
      FileUtils.deleteDirectory(tmpDir);
    } catch (IOException e) {
      TFACLogger.collectionlogger.error("Exception in deleteTempFiles");
    }
  }
}
