/*
 * Stores per-host blackout windows in the Berkeley DB JE store and decides whether a given event
 * falls inside one. Each host's record nests maps from target type to target to event name, ending
 * in BlackoutEvent entries. Every method that changes a record reads it, edits it, and writes it
 * back inside one transaction, then removes any map the change left empty. The static size counter
 * follows the number of target types blacked out on the local host: the mutators adjust it only
 * after a successful change for that host, and removeExpired recounts it. Cluster sync exchanges
 * flat text copies of the records with every other node, and the lookup methods read the records
 * to suppress events or describe the blackout that covers them.
 */
package oracle.rat.tfa.util;

import com.sleepycat.je.LockMode;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;

import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.BlackoutEntityDA;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.entity.BlackoutEvent;
import oracle.rat.tfa.entity.BlackoutTarget;
import oracle.rat.tfa.entity.BlackoutTargetType;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.singletons.DbManager;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class Blackout {
  /**
   * Number of target types blacked out on the local host. add, delete, clearHost and
   * clearTargetType adjust it only when their hostname equals Global.myhostname and the change
   * succeeded; removeExpired overwrites it with a fresh count.
   */
  public static int size = 0;
  /**
   * Uppercase target type names. add uppercases the type keys it stores, so those keys compare
   * directly against these entries.
   */
  public static Set<String> blackoutTypes = new HashSet();

  static {
    blackoutTypes.add("HOST");
    blackoutTypes.add("CRS");
    blackoutTypes.add("ASM");
    blackoutTypes.add("ASMDG");
    blackoutTypes.add("APX");
    blackoutTypes.add("IOS");
    blackoutTypes.add("DATABASE");
    blackoutTypes.add("LISTENER");
    blackoutTypes.add("SERVICE");
    blackoutTypes.add("OS");
    blackoutTypes.add("PDB");
    blackoutTypes.add("DBBACKUP");
    blackoutTypes.add("PDB_TABLESPACE");
    blackoutTypes.add("DB_TABLESPACE");
  }

  /**
   * Merges one blackout into the host's record and creates any missing level on the way. Missing
   * levels are the whole record, the target type and the target; a new target gets every parsed
   * event. Returns true only after the transaction commits, and returns false with the transaction
   * aborted on any exception.
   */
  public static boolean add(String hostname, String targetTypeName,
                            String targetName, String eventName,
                            Date startDate, Date endDate, String reason,
                            boolean doCollection) {
    boolean status = false;
    Transaction txn = null;
    // Type, target and event names are uppercased before use as keys, so mixed-case input from
    // callers lands on the same entries that the uppercasing lookups search.
    String targetType = targetTypeName.toUpperCase();
    int sizep = 0;
    Map<String, BlackoutEvent> events = new HashMap();
    BlackoutTarget newTarget;

    if (targetName != null) {
      targetName = targetName.toUpperCase();
    }
    if (eventName != null) {
      eventName = eventName.toUpperCase();
    }
    // A comma list becomes one event per item, all sharing the same dates, reason and collection
    // flag. For example, "ora-600, ora-7445" is uppercased first and then trimmed into keys
    // "ORA-600" and "ORA-7445".
    if (eventName.indexOf(",") != -1) {
      for (String str : eventName.split(",")) {
        events.put(str.trim(), new BlackoutEvent(str.trim(), startDate, endDate,
                                                 reason, doCollection));
      }
    } else {
      events.put(eventName, new BlackoutEvent(eventName, startDate, endDate,
                                              reason, doCollection));
    }

    // Built up front but used only when the target is not already present; an existing target
    // keeps its own object and just receives the events.
    newTarget = new BlackoutTarget(targetName, events);
    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null,
                                                                      null);
      BlackoutEntityDA blackoutEntityDA = new BlackoutEntityDA();
      BlackoutEntity blackoutEntity =
        blackoutEntityDA.pIdx.get(hostname);
      // First blackout for this host: the new record holds exactly one type, one target and the
      // parsed events, so the type count grows by one.
      if (blackoutEntity == null) {
        Map<String, BlackoutTarget> tmpt = new HashMap<String, BlackoutTarget>();
        tmpt.put(targetName, newTarget);
        Map<String, BlackoutTargetType> tmptt =
          new HashMap<String, BlackoutTargetType>();
        tmptt.put(targetType, new BlackoutTargetType(targetType, tmpt));
        blackoutEntity = new BlackoutEntity(hostname, tmptt);
        sizep++;
      } else {
        Map<String, BlackoutTargetType> targetTypes =
          blackoutEntity.getTargetTypes();
        Map<String, BlackoutTarget> targets;
        if (targetTypes.containsKey(targetType)) {
          targets = targetTypes.get(targetType).getTargets();
          if (targets.containsKey(targetName)) {
            /* add the event to this target */
            BlackoutTarget target = targets.get(targetName);
            // putAll replaces events of the same name, so re-adding an existing event overwrites
            // its dates, reason and collection flag rather than keeping both.
            target.getEvents().putAll(events);
            targets.put(targetName, target);
          } else {
            /* add the target */
            targets.put(targetName, newTarget);
          }
        } else {
          // Only a type new to this host raises the count; new targets or events under an existing
          // type leave it unchanged.
          sizep++;
          /* add both target type as well as the target */
          targets = new HashMap<String, BlackoutTarget>();
          targets.put(targetName, newTarget);
          targetTypes.put(targetType,
                          new BlackoutTargetType(targetType, targets));
        }
        targetTypes.get(targetType).setTargets(targets);
        blackoutEntity.setTargetTypes(targetTypes);
      }
      // The whole nested record is written back as one entity, so every edit made above to the
      // in-memory maps is persisted only by this put.
      blackoutEntityDA.pIdx.put(txn, blackoutEntity);
      txn.commit();
      // Clearing txn after commit means the catch below only aborts a transaction that never
      // committed.
      txn = null;
      status = true;
      TFACLogger.handlerlogger.info("Blackout Added : Host : " + hostname +
                                    ", Type : " + targetType + ", Target : " +
                                    targetName + ", Event : " + events.keySet());
    } catch (Exception ex) {
      StringWriter errors = new StringWriter();
      ex.printStackTrace(new PrintWriter(errors));
      TFACLogger.handlerlogger.error("Blackout Add: An exception has been reach - Message: " +
                                     ex.getMessage() + " StackTrace: " +
                                     errors.toString());
      if (txn != null) {
        txn.abort();
      }
    }
    // The counter moves only for the local host, because size describes this node alone even
    // though records for other nodes are stored too.
    if (status && hostname.equalsIgnoreCase(Global.myhostname)) {
      size += sizep;
    }
    return status;
  }

  /**
   * Deletes every blackout stored for the host in one delete of its record. Returns true whenever
   * no exception occurs, including when the host had no record.
   */
  public static boolean clearHost(String hostname) {
    TFACLogger.handlerlogger.debug("Blackout ClearHost: " + hostname);
    boolean status = false;
    int sizep = 0;
    Transaction txn = null;
    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null,
                                                                      null);
      BlackoutEntityDA blackoutEntityDA = new BlackoutEntityDA();
      BlackoutEntity blackoutEntity =
        blackoutEntityDA.pIdx.get(hostname);
      if (blackoutEntity != null) {
        TFACLogger.handlerlogger.info("Blackout ClearHost: Removing Host: " +
                                      hostname);
        sizep = 1;
        blackoutEntityDA.pIdx.delete(txn, hostname);
      }
      // Commit runs even when nothing was deleted, so the transaction is always closed on the
      // success path.
      txn.commit();
      txn = null;
      status = true;
    } catch (Exception e) {
      StringWriter errors = new StringWriter();
      e.printStackTrace(new PrintWriter(errors));
      TFACLogger.handlerlogger.error("Blackout ClearHost: An exception has been reach - Message: " +
                                     e.getMessage() + " StackTrace: " +
                                     errors.toString());
      if (txn != null) {
        txn.abort();
      }
    }
    // With the local record gone no target types remain, so the count resets to zero instead of
    // being decremented.
    if (status && hostname.equalsIgnoreCase(Global.myhostname)) {
      size = 0;
    }
    return status;
  }

  /**
   * Removes one target type, with all its targets and events, from the host's record. Returns
   * false for a null type, a missing record, a missing type or any exception.
   */
  public static boolean clearTargetType(String targetTypeName,
                                        String hostname) {
    TFACLogger.handlerlogger.debug("ClearTargetType: Type: " + targetTypeName +
                                   " Host: " + hostname);
    boolean status = false;
    if (targetTypeName == null) {
      return status;
    }
    String targetType = targetTypeName.toUpperCase();
    Transaction txn = null;
    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null,
                                                                      null);
      BlackoutEntityDA blackoutEntityDA = new BlackoutEntityDA();
      BlackoutEntity blackoutEntity =
        blackoutEntityDA.pIdx.get(hostname);
      if (blackoutEntity != null) {
        BlackoutTargetType blackoutTargetType =
          blackoutEntity.getTargetTypes().get(targetType);
        if (blackoutTargetType != null) {
          blackoutEntity.getTargetTypes().remove(targetType);
          /* check if this target was the last one on the host entry */
          if (blackoutEntity.getTargetTypes().size() == 0) {
            TFACLogger.handlerlogger.info("ClearTargetType: Removing Type: " +
                                          targetType + " Host: " + hostname);
            blackoutEntityDA.pIdx.delete(txn, hostname);
          } else {
            /* Just delete the target type */
            TFACLogger.handlerlogger.info("ClearTargetType: Removing Type: " +
                                          targetType + " Host: " + hostname);
            TFACLogger.handlerlogger.info("ClearTargetType: Removing Host entity: " +
                                          hostname);
            blackoutEntityDA.pIdx.put(txn, blackoutEntity);
          }
          // status turns true only when the type actually existed, which is what makes the later
          // decrement of size match one removed type.
          status = true;
        }
      }
      txn.commit();
      txn = null;
    } catch (Exception e) {
      status = false;
      StringWriter errors = new StringWriter();
      e.printStackTrace(new PrintWriter(errors));
      TFACLogger.handlerlogger.error("Blackout ClearTargetType: An exception has been reach - Message: " +
                                     e.getMessage() + " StackTrace: " +
                                     errors.toString());
      if (txn != null) {
        txn.abort();
      }
    }
    if (status && hostname.equalsIgnoreCase(Global.myhostname)) {
      size--;
    }
    return status;
  }

  /**
   * Removes a single event from one target and cascades upward. A target left with no events is
   * dropped, then a type left with no targets, then the whole record if no types remain. Returns
   * true only when the exact event was found and removed.
   */
  public static boolean delete(String hostname, String targetTypeName,
                               String targetName, String eventName) {
    boolean status = false;
    Transaction txn = null;
    String targetType = targetTypeName.toUpperCase();
    int sizep = 0;
    if (targetName != null) {
      targetName = targetName.toUpperCase();
    }
    if (eventName != null) {
      eventName = eventName.toUpperCase();
    }
    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null,
                                                                      null);
      BlackoutEntityDA blackoutEntityDA = new BlackoutEntityDA();
      BlackoutEntity blackoutEntity =
        blackoutEntityDA.pIdx.get(hostname);
      // An absent record, type or target leaves status false, but the transaction is still
      // committed with no changes.
      if (blackoutEntity != null) {

        Map<String, BlackoutTargetType> targetTypes =
          blackoutEntity.getTargetTypes();
        /* find if this entity has the target type */
        Map<String, BlackoutTarget> targets = null;
        BlackoutTarget blackoutTarget = null;
        if (targetTypes.containsKey(targetType)) {
          targets = targetTypes.get(targetType).getTargets();
          if (targets.containsKey(targetName)) {
            /* set targetEntity */
            blackoutTarget = targets.get(targetName);
          }
        }
        if (blackoutTarget != null) {
          TFACLogger.handlerlogger.debug("Blackout remove Target : " +
                                         blackoutTarget.getTarget() +
                                         ", Events : " +
                                         blackoutTarget.getEvents());
          // The event must match a stored key exactly after uppercasing; a comma list is not split
          // here, so "A,B" matches only a key literally named "A,B".
          if (blackoutTarget.getEvents().get(eventName) != null) {
            blackoutTarget.getEvents().remove(eventName);
            status = true;
            TFACLogger.handlerlogger.info("Blackout Removed : Type " +
                                          targetType + ", Target : " +
                                          targetName + ", Event : " +
                                          eventName + ", Host " + hostname);
            TFACLogger.handlerlogger.debug("Target : " +
                                           blackoutTarget.getTarget() +
                                           ", Event Size : " +
                                           blackoutTarget.getEvents().size() +
                                           " from Host " + hostname);
            if (blackoutTarget.getEvents().size() == 0) {
              TFACLogger.handlerlogger.info("Removed Target : " +
                                            blackoutTarget.getTarget() +
                                            " Type : " + targetType +
                                            " from Host " + hostname);
              targets.remove(blackoutTarget.getTarget());
            } else {
              TFACLogger.handlerlogger.debug("Updated Target : " +
                                             blackoutTarget.getTarget() +
                                             " Type : " + targetType +
                                             " from Host " + hostname);
              targets.put(blackoutTarget.getTarget(), blackoutTarget);
            }
            TFACLogger.handlerlogger.debug("Target Type : " + targetType +
                                           ", Target Size : " +
                                           targets.size() + " from Host " +
                                           hostname);
            // sizep counts the removed type so the local counter drops by one when a type
            // disappears, mirroring the increment in add.
            if (targets.size() == 0) {
              TFACLogger.handlerlogger.info("Removed Type : " + targetType +
                                            " from Host " + hostname);
              targetTypes.remove(targetType);
              sizep++;
            } else {
              TFACLogger.handlerlogger.debug("Updated Type : " + targetType +
                                             " from Host " + hostname);
              targetTypes.get(targetType).setTargets(targets);
            }
            TFACLogger.handlerlogger.debug("Host : " + hostname +
                                           ", TargetTypes Size : " +
                                           targetTypes.size());
            // Deleting the record rather than writing an empty one keeps the rule that every
            // stored record holds at least one type.
            if (targetTypes.size() == 0) {
              TFACLogger.handlerlogger.info("Removed Blackout Host : " +
                                            hostname);
              blackoutEntityDA.pIdx.delete(txn, hostname);
            } else {
              TFACLogger.handlerlogger.debug("Updated Blackout Host : " +
                                             hostname);
              blackoutEntity.setTargetTypes(targetTypes);
              blackoutEntityDA.pIdx.put(txn, blackoutEntity);
            }
          }
        }
      }
      txn.commit();
      txn = null;
    } catch (Exception ex) {
      status = false;
      StringWriter errors = new StringWriter();
      ex.printStackTrace(new PrintWriter(errors));
      TFACLogger.handlerlogger.error("Blackout Delete: An exception has been reach - Message: " +
                                     ex.getMessage() + " StackTrace: " +
                                     errors.toString());
      if (txn != null) {
        txn.abort();
      }
    }
    if (status && hostname.equalsIgnoreCase(Global.myhostname)) {
      size -= sizep;
    }
    return status;
  }

  /**
   * Rebuilds Global.blackoutHierarchy from the edge elements of an XML file under the resources
   * directory of the TFA home. Each edge's src and dest attributes become one graph edge.
   */
  private static void readBlackoutHierarchy() {
    try {
      Global.blackoutHierarchy = new Graph();
      File xmlFile =
        new File(Properties.getTFAHome() + File.separator + "resources" +
                 File.separator + "tfactlblackouthierarchy.xml");
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      // This parser feature rejects any DOCTYPE declaration, so a hierarchy file containing one
      // fails to parse and falls into the catch.
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl",
                           true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Document doc = dBuilder.parse(xmlFile);
      //optional, but recommended
      doc.getDocumentElement().normalize();
      // Only elements named edge are read, wherever they sit in the document; an edge missing an
      // attribute passes an empty string, as DOM getAttribute returns for absent attributes.
      NodeList nList = doc.getElementsByTagName("edge");
      for (int temp = 0; temp < nList.getLength(); temp++) {
        Node nNode = nList.item(temp);
        if (nNode.getNodeType() == Node.ELEMENT_NODE) {
          Element eElement = (Element)nNode;
          String src = eElement.getAttribute("src");
          String dest = eElement.getAttribute("dest");
          Global.blackoutHierarchy.addEgde(src, dest);
          TFACLogger.handlerlogger.debug("Blackout ReadHierarchy: Adding edge src: " +
                                         src + " dest: " + dest);
        }
      }
    } catch (Exception e) {
      StringWriter errors = new StringWriter();
      e.printStackTrace(new PrintWriter(errors));
      TFACLogger.isalogger.error("Global, exception : " + e.getMessage() +
                                 " when reading BlackoutHierarchy. Stacktrace: " +
                                 errors.toString());
      // On any failure the hierarchy is left null, not partially built, so code reading
      // Global.blackoutHierarchy has to cope with null.
      Global.blackoutHierarchy = null;
    }
  }

  /**
   * Exchanges blackout records with every other node listed in TFA. For each node it pulls the
   * remote list, replaces the local copy of that node's records with it, and then pushes this
   * host's own list to the node. An exception stops the loop for the remaining nodes.
   */
  public static void syncBlackoutInCluster() {
    TFACLogger.handlerlogger.info("Blackout Sync: Starting Synchronization  ");
    readBlackoutHierarchy();
    StringWriter swriter = null;
    PrintWriter pwriter = null;
    try {

      // The local list is built once before the loop, so every node receives the same snapshot
      // even though the loop adds remote records locally.
      String updCmd = "_TFABLACKOUTSYNC_" + printLocalBlackouts();
      List<String> hostsInTFA = TFAHost.getHostsInTFA();
      for (String node : hostsInTFA) {
        // The local host is skipped because its records are the source of updCmd, not a target of
        // the exchange.
        if (!node.equals(Global.myhostname)) {
          TFACLogger.handlerlogger.info("Blackout Sync: Synchronizing node " +
                                        node);
          swriter = new StringWriter();
          pwriter = new PrintWriter(swriter);
          // The remote node's print output is collected in swriter through pwriter, and the marker
          // is then prefixed so updateNode can strip it.
          RemoteUtil.performActionsInNode("print", pwriter, "blackout",
                                          "DONE", "FAIL", true, node);
          updateNode("_TFABLACKOUTSYNC_" + swriter.toString(), node);
          // The same marker-prefixed record format is sent to the remote node, naming this host as
          // the sender.
          RemoteUtil.performActionsInNode("update -info " + updCmd +
                                          " -nodes " + Global.myhostname,
                                          pwriter, "blackout", "DONE", "FAIL",
                                          false, node);
        }
      }
    } catch (Exception e) {
      StringWriter errors = new StringWriter();
      e.printStackTrace(new PrintWriter(errors));
      TFACLogger.handlerlogger.error("Blackout Sync: An exception has been reach - Message: " +
                                     e.getMessage() + " StackTrace: " +
                                     errors.toString());
    }
  }

  /**
   * Replaces the locally stored records of the given node with those in remoteInfo, a
   * "_TFABLACKOUTSYNC_" marker followed by printBlackouts output. A null value is ignored, and
   * text containing "Connection refused" leaves the stored records untouched.
   */
  public static void updateNode(String remoteInfo, String node) {
    TFACLogger.handlerlogger.info("Blackout UpdateNode: Updating " + node +
                                  " remoteInfo: [" + remoteInfo + "]");
    // This pattern with Locale.US is the layout Date.toString produces, which is how
    // printBlackouts writes the start and end fields, so the two sides round-trip.
    DateFormat ft = new SimpleDateFormat("EEE MMM dd HH:mm:ss zzz yyyy", Locale.US);

    if (remoteInfo == null) {
      return;
    }

    if (remoteInfo.contains("Connection refused")) {
      // node is down
    } else {
      Transaction txn = null;
      try {

        txn =
            DbManager.getInstance().getEnvironment().beginTransaction(null, null);
        BlackoutEntityDA blackoutEntityDA = new BlackoutEntityDA();
        // The node's record is deleted in its own committed transaction before any record is
        // re-added, so the received list fully replaces it. An empty list therefore leaves the
        // node with no blackouts.
        BlackoutEntity blackoutEntity =
          blackoutEntityDA.pIdx.get(node);
        if (blackoutEntity != null) {
          /* Delete the blackout entity from the BDB */
          blackoutEntityDA.pIdx.delete(txn, node);
        }
        txn.commit();
        txn = null;
      } catch (Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        TFACLogger.handlerlogger.error("Blackout UpdateNode: An exception has been reach - Message: " +
                                       e.getMessage() + " StackTrace: " + errors.toString());
        if (txn != null) {
          txn.abort();
        }
      }

      // Only the first marker is stripped; if nothing follows it, no add is performed and the
      // deletion above stands.
      remoteInfo = remoteInfo.replaceFirst("_TFABLACKOUTSYNC_", "");
      if (!remoteInfo.isEmpty()) {
        // Records are split on "_TFANEWLINE_" and fields on "!", the same separators
        // printBlackouts writes, in the field order named in the comment below.
        String[] blist = remoteInfo.split("_TFANEWLINE_");
        for (String bstr : blist) {
          String[] blackoutinfo = bstr.trim().split("!");
          // blackoutinfo
          // type, target, event, start, end, status, doCollection, reason, node
          boolean doCollection = blackoutinfo[6].equals("true");
          // Both dates start as the current time, so if either field fails to parse the add still
          // happens with the current time in place of the unparsed value.
          Date startD = new Date();
          Date endD = new Date();
          try {
            startD = ft.parse(blackoutinfo[3]);
            endD = ft.parse(blackoutinfo[4]);

          } catch (ParseException e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            TFACLogger.handlerlogger.error("Blackout Update: An exception has been reach - Message: " +
                                           e.getMessage() + " StackTrace: " + errors.toString());
          }
          TFACLogger.handlerlogger.info("Blackout Update: Adding new Blackout for Host: " +
                                        blackoutinfo[8] + " Type: " +
                                        blackoutinfo[0] + " Target: " +
                                        blackoutinfo[1] + " Event: " +
                                        blackoutinfo[2]);
          // The host key comes from field 8 of each record, not from the node parameter, so
          // records are filed under whichever host printed them. add uppercases type, target and
          // event again.
          add(blackoutinfo[8], blackoutinfo[0], blackoutinfo[1],
              blackoutinfo[2], startD, endD, blackoutinfo[7], doCollection);
        }
      }
    }
  }

  /**
   * Writes the formatted records for the hosts to out, and writes nothing, not even an empty line,
   * when no host has any record.
   */
  public static void printBlackouts(PrintWriter out, List<String> hosts) {
    String blackoutInfo = printBlackouts(hosts);
    if (blackoutInfo.length() > 0) {
      out.println(blackoutInfo);
    }
  }

  /**
   * Formats every event of the listed hosts as one record: type, target, event, start, end,
   * status, collection flag, reason and node, joined with "!". Records are separated by
   * "_TFANEWLINE_". For example, one event yields
   * "DATABASE!DB1!ALL!<start>!<end>!ACTIVE!false!maint!node1".
   */
  public static String printBlackouts(List<String> hosts) {
    StringBuilder blackoutInfo = new StringBuilder("");
    // first spans all hosts, so separators appear only between records and never at the start or
    // end of the string.
    boolean first = true;
    Calendar cal = Calendar.getInstance();
    cal.setTime(new Date());
    Date currentDate = cal.getTime();
    for (String hostname : hosts) {
      // Each host has its own try, so a failure reading one host is logged and the remaining hosts
      // are still printed.
      try {
        BlackoutEntityDA blackoutEntityDA = new BlackoutEntityDA();
        BlackoutEntity blackoutEntity =
          blackoutEntityDA.pIdx.get(hostname);
        if (blackoutEntity != null) {
          Map<String, BlackoutTargetType> targetTypes =
            blackoutEntity.getTargetTypes();
          for (BlackoutTargetType blackoutType : targetTypes.values()) {
            Map<String, BlackoutTarget> targets = blackoutType.getTargets();
            for (BlackoutTarget blackoutTarget : targets.values()) {
              Map<String, BlackoutEvent> events = blackoutTarget.getEvents();
              for (BlackoutEvent blackoutEvent : events.values()) {
                if (!first) {
                  blackoutInfo.append("_TFANEWLINE_");
                }
                first = false;
                String status = "ACTIVE";
                // An event is EXPIRED only once the current time is strictly after its end date;
                // the start date plays no part in the status.
                if (currentDate.after(blackoutEvent.getEndDate())) {
                  status = "EXPIRED";
                }
                // The field order here must match the indexes updateNode reads: 0 type, 1 target,
                // 2 event, 3 start, 4 end, 5 status, 6 collection flag, 7 reason, 8 node.
                blackoutInfo.append(blackoutType.getTargetType()).append("!").
                append(blackoutTarget.getTarget()).append("!");
                blackoutInfo.append(blackoutEvent.getEvent()).append("!").
                append(blackoutEvent.getStartDate()).append("!");
                blackoutInfo.append(blackoutEvent.getEndDate()).append("!").
                append(status).append("!").
                append(blackoutEvent.doCollection()).append("!");
                blackoutInfo.append(blackoutEvent.getReason()).append("!").
                append(blackoutEntity.getNode());
              }
            }
          }
        }
      } catch (Exception e) {
        StringWriter errors = new StringWriter();
        e.printStackTrace(new PrintWriter(errors));
        TFACLogger.handlerlogger.error("Blackout PrintBlackouts: An exception has been reach - Message: " +
                                       e.getMessage() + " StackTrace: " + errors.toString());
      }
    }
    return blackoutInfo.toString();
  }

  /**
   * The local list is the one syncBlackoutInCluster sends to peers.
   */
  public static String printLocalBlackouts() {
    return printBlackouts(Arrays.asList(Global.myhostname));
  }

  /**
   * Recounting happens as a side effect of the expiry sweep, which assigns size for the local
   * host.
   */
  public static void setSize() {
    // cleanup blackout and determine the number of blackouts on this host
    removeExpired();
  }

  /**
   * Sweeps every stored record in one transaction and drops events whose end date lies more than
   * four hours in the past. It then drops any target or type left empty, and deletes any record
   * left with no types. It also resets size to the local host's remaining type count. On an
   * exception the transaction is aborted, so no part of the sweep is kept.
   */
  public static void removeExpired() {
    Transaction txn = null;
    EntityCursor<BlackoutEntity> blackoutEntityCursor = null;
    try {
      txn = DbManager.getInstance().getEnvironment().beginTransaction(null,
                                                                      null);
      BlackoutEntityDA blackoutEntityDA = new BlackoutEntityDA();
      blackoutEntityCursor =
        blackoutEntityDA.pIdx.entities();
      // READ_UNCOMMITTED reads take no read locks, so the deletes and puts made under txn for the
      // same records are not blocked by the cursor.
      Iterator<BlackoutEntity> ii =
        blackoutEntityCursor.iterator(LockMode.READ_UNCOMMITTED);
      /* events whose end date is more than 4 hours in the past are removed */
      Calendar cal = Calendar.getInstance();
      cal.setTime(new Date());
      cal.add(Calendar.HOUR, -4);
      // The cutoff is four hours before now. For example, at 12:00 an event ending at 07:59 is
      // removed, while one ending at 09:00 stays and is still printed as EXPIRED.
      Date hours24ago = cal.getTime();
      TFACLogger.handlerlogger.debug("Current Date [-4 Hours] for Expiry in Blackout : " +
                                     hours24ago);
      while (ii.hasNext()) {
        BlackoutEntity bentity = ii.next();
        // This local counter shadows the static field; it starts at zero for each record and is
        // copied to the static field only for the local host.
        int size = 0;
        // A record with no type map is deleted outright and skipped, so it is never counted.
        if (bentity.getTargetTypes() == null) {
          TFACLogger.handlerlogger.info("Removing Key " + bentity.getNode() +
                                        " from Blackout Entity as Target Type is null");
          blackoutEntityDA.pIdx.delete(txn, bentity.getNode());
          continue;
        }
        Map<String, BlackoutTargetType> targetTypes =
          bentity.getTargetTypes();
        Iterator<String> it = targetTypes.keySet().iterator();
        while (it.hasNext()) {
          // Each type is counted on entry and uncounted below if it ends up removed, leaving the
          // number of types kept.
          size++;
          BlackoutTargetType btype = targetTypes.get(it.next());
          Map<String, BlackoutTarget> targets = btype.getTargets();
          Iterator<String> it2 = targets.keySet().iterator();
          while (it2.hasNext()) {
            boolean removedEvent = false;
            BlackoutTarget btarget = targets.get(it2.next());
            Map<String, BlackoutEvent> events = btarget.getEvents();
            Iterator<String> it3 = events.keySet().iterator();
            while (it3.hasNext()) {
              BlackoutEvent bevent = events.get(it3.next());
              // Strictly after means an event ending exactly at the cutoff is kept.
              if (hours24ago.after(bevent.getEndDate())) {
                TFACLogger.handlerlogger.info("Removing Expired Blackout - Hostname: " +
                                              bentity.getNode() + " Type : " +
                                              btype.getTargetType() +
                                              ", Target " +
                                              btarget.getTarget() +
                                              ", Event " +
                                              bevent.getEvent() +
                                              ", End Date : " +
                                              bevent.getEndDate());
                // Removing through the key iterator avoids a ConcurrentModificationException while
                // the map is being walked.
                it3.remove();
                removedEvent = true;
              }
            }
            // Only targets that lost an event here are considered for removal; a target that was
            // already empty and lost nothing stays.
            if (removedEvent) {
              TFACLogger.handlerlogger.debug("RemoveExpired - Target : " +
                                             btarget.getTarget() +
                                             ", Events Size : " +
                                             events.size());
              if (events.isEmpty()) {
                TFACLogger.handlerlogger.debug("Removed Blackout Target in removeExpired : " +
                                               btarget.getTarget() +
                                               " Hostname: " +
                                               bentity.getNode());
                it2.remove();
              } else {
                TFACLogger.handlerlogger.debug("Updated Blackout Target in removeExpired : " +
                                               btarget.getTarget() +
                                               " Hostname: " +
                                               bentity.getNode());
                targets.get(btarget.getTarget()).setEvents(events);
              }
            }
          }
          TFACLogger.handlerlogger.debug("RemoveExpired - Hostname: " +
                                         bentity.getNode() +
                                         " Target Type : " +
                                         btype.getTargetType() +
                                         ", Target Size : " +
                                         targets.size());
          // This check runs for every type, whether or not anything was removed, so a type already
          // holding no targets is dropped as well.
          if (targets.isEmpty()) {
            TFACLogger.handlerlogger.debug("Removed Blackout Type in removeExpired : " +
                                           btype.getTargetType() +
                                           " Hostname: " +
                                           bentity.getNode());
            it.remove();
            size--;
          } else {
            TFACLogger.handlerlogger.debug("Updated Blackout Type in removeExpired : " +
                                           btype.getTargetType() +
                                           " Hostname: " +
                                           bentity.getNode());
            targetTypes.get(btype.getTargetType()).setTargets(targets);
          }
        }
        TFACLogger.handlerlogger.debug("RemoveExpired - Hostname: " +
                                       bentity.getNode() +
                                       " Target Type size : " +
                                       targetTypes.size());
        // Records are always written back or deleted, even when nothing changed, inside the same
        // transaction as all other edits.
        if (targetTypes.isEmpty()) {
          TFACLogger.handlerlogger.debug("Removed Blackout Entity in removeExpired :  Hostname: " +
                                         bentity.getNode());
          blackoutEntityDA.pIdx.delete(txn, bentity.getNode());
        } else {
          TFACLogger.handlerlogger.debug("Updated Blackout Entity in removeExpired :  Hostname: " +
                                         bentity.getNode());
          blackoutEntityDA.pIdx.put(txn, bentity);
        }
        TFACLogger.handlerlogger.debug("Blackout Size : " + size +
                                       " for entity: " +
                                       bentity.getNode());
        // The host comparison ignores case, matching how the mutators decide whether to touch the
        // counter.
        if (bentity.getNode().equalsIgnoreCase(Global.myhostname)) {
          Blackout.size = size;
        }
      }
      // The cursor is closed and nulled before the commit, so the finally block only closes it
      // when an exception left it open.
      blackoutEntityCursor.close();
      blackoutEntityCursor = null;
      txn.commit();
      txn = null;

    } catch (Exception ex) {
      StringWriter errors = new StringWriter();
      ex.printStackTrace(new PrintWriter(errors));
      TFACLogger.handlerlogger.error("Blackout RemovedExpired: An exception has been reach - Message: " +
                                     ex.getMessage() + " StackTrace: " +
                                     errors.toString());
      if (txn != null) {
        txn.abort();
      }
    } finally {
      if (blackoutEntityCursor != null) {
        try {
          blackoutEntityCursor.close();
        } catch (Exception e) {
          TFACLogger.handlerlogger.error("Blackout RemovedExpired: cursor close failed - Message: " +
                                         e.getMessage());
        }
      }
    }
  }

  /**
   * Checks if a certain event is in black-out window
   *
   * @param eventMapEntity - The EventMapEntity which is a component error to
   * be checked for validity in black-out
   * @return true - if black-out is set for this event false - if black-out is
   * not set for this event
   *
   *
   */
  public static boolean isValidBlackout(EventMapEntity eventMapEntity) {
    boolean status = false;

    if (eventMapEntity == null) {
      TFACLogger.handlerlogger.debug("EventMapEntity is null in isValidBlackout.");
      return status;
    }
    // Sweeping first means events ending more than four hours ago are gone and the local count is
    // refreshed before the check. Events past their end but within four hours are excluded later
    // by the timestamp test.
    removeExpired();
    try {
      String component = null;
      String dbname = null;
      if (eventMapEntity == null ||
          eventMapEntity.getFileName() == null) {
        TFACLogger.handlerlogger.debug("isValidBlackout EventMapEntity FileName is null");
        return status;
      }
      // The event's source file record supplies the component and database name; when no record
      // exists both stay null and only ALL targets under the HOST type or none can match.
      FileEntityDA fDA = new FileEntityDA();
      FileEntity fileEntity =
        fDA.pIdx.get(eventMapEntity.getFileName());
      if (fileEntity != null) {
        component = fileEntity.getComponent();
        dbname = fileEntity.getDatabase();
      } else {
        TFACLogger.handlerlogger.info("isValidBlackout FileEntity: " +
                                      eventMapEntity.getFileName() +
                                      " not found");
      }
      
      TFACLogger.handlerlogger.debug("EventMapEntity Component : " + component);
      TFACLogger.handlerlogger.debug("EventMapEntity Database : " + dbname);

      if (component != null) {
        // RDBMS is mapped to DATABASE so a file's component lines up with the DATABASE target type
        // key.
        if(component.equalsIgnoreCase("RDBMS"))
        {
          component = "DATABASE";
          TFACLogger.handlerlogger.debug("Component updated to : " + component);
        }

      }

      BlackoutEntityDA blackoutEntityDA = new BlackoutEntityDA();
      // Only the local host's record is consulted, whatever host the event came from.
      BlackoutEntity blackoutEntity =
        blackoutEntityDA.pIdx.get(Global.myhostname);

      if (blackoutEntity == null) {
        TFACLogger.handlerlogger.debug("No BlackoutEntity found for PrimeryKey: " +
                                       Global.myhostname +
                                       " in isValidBlackout.");
        return status;
      }

      Map<String, BlackoutTargetType> blackoutTargetTypes =
        blackoutEntity.getTargetTypes();
      // A HOST type takes precedence: when it exists, the component's own type is never looked at.
      BlackoutTargetType blackoutTargetType =
        blackoutTargetTypes.get("HOST");
      if (blackoutTargetType == null) {
        if (component != null) {
          blackoutTargetType =
              blackoutTargetTypes.get(component.toUpperCase());
        }
      }
      if (blackoutTargetType != null) {
        TFACLogger.handlerlogger.debug("Found Blackout - Type : " +
                                       blackoutTargetType.getTargetType());
        Map<String, BlackoutTarget> blackoutTargets =
          blackoutTargetType.getTargets();
        for (BlackoutTarget blackoutTarget : blackoutTargets.values()) {
          TFACLogger.handlerlogger.debug("Found Blackout - Target : " +
                                         blackoutTarget.getTarget());
          // A target applies when it is ALL, or equals the uppercased component, or equals the
          // uppercased database name.
          if (blackoutTarget.getTarget().equals("ALL") ||
              ((component != null) &&
               blackoutTarget.getTarget().equals(component.toUpperCase())) ||
              ((dbname != null) &&
               blackoutTarget.getTarget().equals(dbname.toUpperCase()))) {
            /* a blackout specified for a target which matches the affected component
           * OR all target... now search through all blackout events ... if a valid
           * blackout is present <= end date, < start date ... we don't care as
           * yet will the check for doCollection flag */
            String eventData = eventMapEntity.getStr();
            TFACLogger.handlerlogger.debug("Event String : " + eventData);
            TFACLogger.handlerlogger.debug("Blackout Events : " +
                                           blackoutTarget.getEvents().keySet());
            for (BlackoutEvent bfileEvent :
                 blackoutTarget.getEvents().values()) {
              /* for every blackout event */
              TFACLogger.handlerlogger.debug("Blackout Event : " +
                                             bfileEvent.getEvent() +
                                             ", End Date : " +
                                             bfileEvent.getEndDate());
              // Only the end date is compared with the event's timestamp; an event logged before
              // the blackout's start still counts. The event name then has to appear as a
              // substring of the uppercased event string, for example "ORA-00600" inside
              // "ORA-00600: internal error", or the blackout event has to be ALL.
              if (eventMapEntity.getTimestamp().before(bfileEvent.getEndDate())) {
                //blackout active
                if ((eventData.toUpperCase().indexOf(bfileEvent.getEvent()) !=
                     -1) ||
                    bfileEvent.getEvent().equals("ALL")) {
                  TFACLogger.handlerlogger.debug("Map Event String matches Blackout Event : " +
                                                 bfileEvent.getEvent());
                  TFACLogger.handlerlogger.debug("Blackout docollection flag : " +
                                                 bfileEvent.doCollection());
                  // A matching blackout suppresses the event only when it does not ask for
                  // collection; a match that allows collection leaves status false and the search
                  // goes on.
                  if (!bfileEvent.doCollection()) {
                    /* only if doCollection from the blackout is false, then ...do not honor */
                    status = true;
                    break;
                  } else {
                    TFACLogger.handlerlogger.debug("Setting status to false as docollection is true");
                    status = false;
                  }
                }
              }

            }
            // Leaves the target loop as soon as one event suppresses, so the first suppressing
            // match decides the result.
            if (status) {
              break;
            }
          }
        }
      } else {
        TFACLogger.handlerlogger.debug("Unable to find blackout details in TFA");
        return status;
      }

    } catch (Exception ex) {
      StringWriter errors = new StringWriter();
      ex.printStackTrace(new PrintWriter(errors));
      TFACLogger.handlerlogger.error("Blackout isValidBlackout: An exception has been reach - Message: " +
                                     ex.getMessage() + " StackTrace: " +
                                     errors.toString());
      status = false;
    }

    if (status) {
      TFACLogger.handlerlogger.info("Blackout is set for event string : " +
                                    eventMapEntity.getStr());
    } else {
      TFACLogger.handlerlogger.debug("Blackout not set for event string : " +
                                     eventMapEntity.getStr());
    }
    return status;
  }

    /**
     * Finds a non-expired blackout event for the host, type and target whose name occurs in
     * eventStr or is ALL. Returns null when none matches or on any exception.
     */
    public static BlackoutInformation getNonExpiredEventByEventName(String targetTypeName, String targetName, String eventStr, String hostname) {
        BlackoutInformation blackoutInformation = null;
        BlackoutEntityDA blackoutEntityDA = new BlackoutEntityDA();
        // A missing type defaults to HOST, a missing target to ALL and a missing event string to
        // empty. With an empty event string only events named ALL can match.
        String targetType = targetTypeName != null ? targetTypeName.toUpperCase() : "HOST" ;
        String target = targetName != null ? targetName.toUpperCase() : "ALL";
        eventStr = eventStr != null ? eventStr.toUpperCase() : "";
        if(hostname == null){
            hostname = Global.myhostname;
            TFACLogger.handlerlogger.info("Blackout: GetEventByEventName: Host might not be Null, setting by default as localhost." +
                "Type: " + targetType +
                " Target: " + target +
                "EventStr: " + eventStr +
                " Hostname: " + hostname);
        }
        try{
            BlackoutEntity blackoutEntity = blackoutEntityDA.pIdx.get(hostname);
            if(blackoutEntity != null){
                BlackoutTargetType blackoutTargetType = blackoutEntity.getTargetTypes().get(targetType);
                if(blackoutTargetType != null){
                    BlackoutTarget blackoutTarget = blackoutTargetType.getTargets().get(target);
                    if(blackoutTarget != null){
                        for(BlackoutEvent event: blackoutTarget.getEvents().values()){
                            // Event keys are stored uppercase and eventStr was uppercased above,
                            // so this substring test ignores case.
                            if(eventStr.indexOf(event.getEvent()) != -1 || event.getEvent().equals("ALL")){
                                if(!event.isExpired()){
                                    TFACLogger.handlerlogger.debug("Blackout: Found incident event: " +
                                        "Type: " + targetType +
                                        " Target: " + target +
                                        " Hostname: " + hostname +
                                        " Event: " + event.getEvent());
                                    blackoutInformation = new BlackoutInformation(event, target, targetType);
                                    break;
                                }
                            }
                        }
                    }
                    // The ALL target is always searched after the named one, and a match there is
                    // returned directly. It therefore takes precedence over a match already found
                    // on the named target.
                    BlackoutTarget globalBlackout = blackoutTargetType.getTargets().get("ALL");
                    if(globalBlackout != null){
                        for(BlackoutEvent event: globalBlackout.getEvents().values()){
                            if(eventStr.indexOf(event.getEvent()) != -1 || event.getEvent().equals("ALL")){
                                if(!event.isExpired()){
                                    TFACLogger.handlerlogger.debug("Blackout: Found incident event: " +
                                        "Type: " + targetType +
                                        " Target: " + target +
                                        " Hostname: " + hostname +
                                        " Event: " + event.getEvent());
                                    // The returned information carries the requested target name,
                                    // not ALL, even though the matching event came from the ALL
                                    // target.
                                    return new BlackoutInformation(event, target, targetType);
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            TFACLogger.handlerlogger.error("Blackout getBlackoutByEventName: An exception has been reach - Message: " +
            e.getMessage() + " StackTrace: " + errors.toString());
        }
        return blackoutInformation;
    }

    /**
     * Finds a non-expired ALL or AVAILABILITY event for the target, and otherwise for the type's
     * catch-all target on the same host. Returns null when neither has one or on any exception.
     */
    public static BlackoutInformation getNonExpiredAvailabilityEventByTarget(String targetTypeName, String targetName, String hostname) {
        BlackoutInformation blackoutInformation = null;
        BlackoutEntityDA blackoutEntityDA = new BlackoutEntityDA();
        String targetType = targetTypeName != null ? targetTypeName.toUpperCase() : "HOST";
        String target = targetName != null ? targetName.toUpperCase() : "ALL";
        if(hostname == null){
        	hostname = Global.myhostname;
        	TFACLogger.handlerlogger.info("Blackout: GetAvailabilityEvent: Host might not be Null, setting by default as localhost." +
        			                      "Type: " + targetType +
        			                      " Target: " + target +
        			                      " Hostname: " + hostname);
        }
        try{
            BlackoutEntity blackoutEntity = blackoutEntityDA.pIdx.get(hostname);
            if(blackoutEntity != null){
                BlackoutTargetType blackoutTargetType = blackoutEntity.getTargetTypes().get(targetType);
                if(blackoutTargetType != null){
                    BlackoutTarget blackoutTarget = blackoutTargetType.getTargets().get(target);
                    
                    // A PDB_TABLESPACE target with no entry of its own falls back to the part
                    // before "_PDBNAME_". For example, "USERS_PDBNAME_PDB1" falls back to "USERS",
                    // and the reported target changes only if that entry exists.
                    if(blackoutTarget == null && targetType.equals("PDB_TABLESPACE")){
                    	String targetWithoutPdb = target.split("_PDBNAME_")[0];
                        blackoutTarget = blackoutTargetType.getTargets().get(targetWithoutPdb);
                        if(blackoutTarget != null){
                        	target = targetWithoutPdb;
                        }
                    }
                    
                    if(blackoutTarget != null){
                        for(BlackoutEvent event: blackoutTarget.getEvents().values()){
                            // Expired events are skipped before the name test, and the first event
                            // named ALL or AVAILABILITY wins.
                            if(!event.isExpired()){
                                if(event.getEvent().equals("ALL") ||
                                    event.getEvent().equals("AVAILABILITY")){
                                    TFACLogger.handlerlogger.debug("Blackout: Found availability event: " +
                                        "Type: " + targetType +
                                        " Target: " + target +
                                        " Hostname: " + hostname +
                                        " Event: " + event.getEvent());
                                    blackoutInformation = new BlackoutInformation(event, target, targetType);
                                    break;
                                }
                            }
                        }
                    }
                    
                }
            }
            
            // The catch-all target is used only when the exact target gave nothing, so a specific
            // blackout is preferred over a broad one.
            if(blackoutInformation == null){
            	String globalTarget = "ALL";
            	
                // For targets of type PDB, PDB_TABLESPACE and DB_TABLESPACE the availability
                // blackout is looked up on the CDB target, named ALL_CDBNAME_<cdbname>.
                // The CDB name is taken from the target name.
                if (targetType.equals("PDB") || targetType.equals("PDB_TABLESPACE") || targetType.equals("DB_TABLESPACE")) {
                  // These types expect the target name to contain "_CDBNAME_" followed by the
                  // container name. For example, "PDB1_CDBNAME_CDB1" leads to the catch-all target
                  // "ALL_CDBNAME_CDB1".
                  String cdbName = (target.split("_CDBNAME_"))[1];
                  globalTarget = "ALL_CDBNAME_" + cdbName;
                }
                
                // The record is read again from the store rather than reused, so this second
                // lookup also works when the first found no record.
                blackoutEntity = blackoutEntityDA.pIdx.get(hostname);
                if(blackoutEntity != null){
                    BlackoutTargetType blackoutTargetType = blackoutEntity.getTargetTypes().get(targetType);
                    if(blackoutTargetType != null){
                        BlackoutTarget blackoutTarget = blackoutTargetType.getTargets().get(globalTarget);
                        
                        if(blackoutTarget == null && targetType.equals("PDB_TABLESPACE")){
                        	String targetWithoutPdb = globalTarget.split("_PDBNAME_")[0];
                            blackoutTarget = blackoutTargetType.getTargets().get(targetWithoutPdb);
                            if(blackoutTarget != null){
                            	globalTarget = targetWithoutPdb;
                            }
                        }
                        
                        if(blackoutTarget != null){
                            for(BlackoutEvent event: blackoutTarget.getEvents().values()){
                                if(!event.isExpired()){
                                    if(event.getEvent().equals("ALL") ||
                                        event.getEvent().equals("AVAILABILITY")){
                                        TFACLogger.handlerlogger.debug("Blackout: Found availability event: " +
                                            "Type: " + targetType +
                                            " Target: " + globalTarget +
                                            " hostname: " + hostname +
                                            " Event: " + event.getEvent());
                                        blackoutInformation = new BlackoutInformation(event, globalTarget, targetType);
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }catch (Exception e) {
            StringWriter errors = new StringWriter();
            e.printStackTrace(new PrintWriter(errors));
            TFACLogger.handlerlogger.error("Blackout getAvailabilityBlackout: An exception has been reach - Message: " +
            e.getMessage() + " StackTrace: " + errors.toString());
        }
        return blackoutInformation;
    }

    /**
     * Pairs a copied blackout event with the target and type under which a lookup found it, so
     * callers know which entry matched.
     */
    public static class BlackoutInformation extends BlackoutEvent {
        private String targetType;
        private String target;

        /**
         * Copies the event's name, dates, reason and collection flag into the new object.
         */
        BlackoutInformation(BlackoutEvent event, String target, String targetType){
            super(event.getEvent(), event.getStartDate(), event.getEndDate(), event.getReason(), event.doCollection());
            this.target = target;
            this.targetType = targetType;
        }
        BlackoutInformation(String event, Date startDate, Date endDate, String reason, boolean doCollection, String target, String targetType) {
            super(event, startDate, endDate, reason, doCollection);
            this.target = target;
            this.targetType = targetType;
        }
        public String getTargetType(){
            return this.targetType;
        }
        public String getTarget(){
            return this.target;
        }
        /**
         * Active until the current time is strictly after the end date, so an end date equal to
         * now still counts as active; the start date is not checked.
         */
        public boolean isActive(){
            if(new Date().after(getEndDate())){
                return false;
            }
            return true;
        }
    }
}
