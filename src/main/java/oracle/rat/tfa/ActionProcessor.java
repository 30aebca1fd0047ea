/*
 * A polling thread: each pass of run copies every Action indexed as REQUESTED into a list, ends
 * that read, then handles each one by name on this thread. Collections, inventory runs and scans
 * go to new threads, the schedule catalogue is loaded in place, and "unreachablenode" actions are
 * gathered for sendToNodes, with no more than one retry thread alive at a time. Outcomes are
 * written back with Action.store, so an action still REQUESTED is read again on the next pass.
 * stopThread or an interrupt ends the loop.
 */
package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityIndex;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLSocket;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.SocketManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Polls the stored actions in status REQUESTED and carries them out. Requests to unreachable nodes
 * are sent again at most once a minute, in their own thread.
 */
public class ActionProcessor extends Thread {

	/**
	 * Set by stopThread or by run's own handlers; the loop also checks it between actions, so a
	 * stop skips the rest of the batch.
	 */
	private boolean stopThread = false;
	/**
	 * Poll period in seconds; run waits freq * 1000 ms, 5000 ms here, unless stopThread's
	 * notifyAll wakes it first.
	 */
	private int freq = 5; //seconds
	/**
	 * Earliest System.currentTimeMillis at which another retry thread may start; 0 lets the first
	 * one start at once.
	 */
	private long nextNodeRetry = 0;
	/**
	 * While this thread is alive no new retry starts, so two retries never send the same stored
	 * requests together.
	 */
	private Thread nodeRetryThread = null;

	public ActionProcessor() {
		HsJvmHeapDumper.installDumper(this);
	}

	public void run() {
		Thread.currentThread().setName("ActionProcessor");
		TFACLogger.logger.info("ActionProcessor started");
		while (!stopThread) {
			try {
				// A fresh list each pass, because the retry thread keeps the list it was handed
				// while this loop goes on.
				List<Action> unreachable = new ArrayList<Action>();
				for (Action action : getRequestedActions()) {
					if (stopThread) {
						break;
					}
					if (action.getActionName().equalsIgnoreCase("unreachablenode")) {
						unreachable.add(action);
					} else {
						process(action);
					}
				}
				// All three must hold: something to retry, 60 s since the last start, and no retry
				// still alive. Example: a retry started at t=0 blocks others until t=60000 ms, and
				// longer if it is still connecting.
				if (!unreachable.isEmpty() && System.currentTimeMillis() >= nextNodeRetry
						&& (nodeRetryThread == null || !nodeRetryThread.isAlive())) {
					nextNodeRetry = System.currentTimeMillis() + 60000;
					nodeRetryThread = new Thread(() -> sendToNodes(unreachable), "UnreachableNodeRetry");
					nodeRetryThread.start();
				}
				// wait needs this object's monitor; stopThread takes the same monitor for
				// notifyAll, so a stop ends the wait early.
				synchronized (this) {
					this.wait(freq * 1000);
				}
			} catch (InterruptedException ie) {
				TFACLogger.logger.info("Caught Interrupt Signal in ActionProcessor");
				// An interrupt, during the wait or elsewhere in the pass, ends the loop.
				stopThread = true;
			} catch (Exception e) {
				TFACLogger.logger.error("Exception in ActionProcessor : " + e.getMessage(), e);
				// Other errors are logged and polling goes on; only an invalid database
				// environment stops the thread.
				if (!DbManager.getInstance().isEnvironmentValid()) {
					stopThread = true;
				}
			}
		}
		TFACLogger.logger.info("ActionProcessor Thread Completed");
	}

	public synchronized void stopThread() {
		this.stopThread = true;
		this.notifyAll();
	}

	private List<Action> getRequestedActions() {
		List<Action> actions = new ArrayList<Action>();
		// Read-uncommitted lets the cursor read records without waiting on writers' locks.
		CursorConfig cc = new CursorConfig();
		cc.setReadUncommitted(true);
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		EntityCursor<Action> cursor = null;
		try {
			EntityIndex<String, Action> requested = new ActionDA().sIdx.subIndex("REQUESTED");
			cursor = requested.entities(txn, cc);
			// Everything is copied out first so the cursor and transaction are finished before
			// process stores any action.
			for (Action action : cursor) {
				actions.add(action);
			}
			// The cursor must be closed before commit; nulling both tells the finally block there
			// is nothing left to close or abort.
			cursor.close();
			cursor = null;
			txn.commit();
			txn = null;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			// Reached only when the loop or the commit threw; the exception then goes on to run's
			// handler.
			if (txn != null) {
				txn.abort();
			}
		}
		return actions;
	}

	private void process(Action action) {
		String name = action.getActionName();
		TFACLogger.logger.info("ActionProcessor : " + name + " requested by " + action.getActionRequestClient() + "@"
				+ action.getActionRequestHost() + " args : " + action.getActionRequestArgs());
		// Names compare case-insensitively; a name matching no branch is left REQUESTED and read
		// again on every poll.
		if (name.equalsIgnoreCase("startdiagcollection") || name.equalsIgnoreCase("zipTracesForDates")) {
			startDiagCollection(action);
		} else if (name.equalsIgnoreCase("runinventory")) {
			// RUNNING is stored before the thread starts, so the next poll does not pick the
			// action up a second time.
			action.setActionStatus("RUNNING");
			action.store();
			TFAInventoryManager inventoryManager = new TFAInventoryManager(action);
			Thread t = new Thread(inventoryManager, "TFAInventoryManager");
			t.start();
			String args = action.getActionRequestArgs();
			// Only an argument-less run is registered in Global; TFAMain stores such a run at
			// startup, and its shutdown joins Global.inventoryThread for up to 30 s.
			if (args == null || args.trim().isEmpty()) {
				Global.inventoryManagerThread = inventoryManager;
				Global.inventoryThread = t;
			}
		} else if (name.equalsIgnoreCase("startrtscan") || name.equalsIgnoreCase("runodscan")) {
			// Check and set run under Global's class lock, so two requests cannot start two
			// scanners; TFAMain also sets the running flag when config turns the scan on.
			synchronized (Global.class) {
				if (!Global.isRtScanRunning()) {
					TFAScanningMainRT scanner = name.equalsIgnoreCase("startrtscan") ? new TFAScanningMainRT()
							: new TFAScanningMainRT("OD");
					Global.setRtScanThread(scanner);
					Global.setRtScanRunning(true);
					scanner.start();
				}
			}
			// Completed even when a scan was already running and nothing new started.
			action.setActionComplete();
			action.store();
		} else if (name.equalsIgnoreCase("readtfactldbutlschedule")) {
			try {
				// Any parse or number error lands in the catch and the action is stored as failed.
				readTFADbUtlSchedule(new File(Properties.resourcesDir, "tfactldbutlschedule.xml"));
				action.setActionComplete();
			} catch (Exception e) {
				TFACLogger.isalogger.error("ActionProcessor : Error when reading catalog : " + e.getMessage(), e);
				action.setActionFailed("Error when reading catalog");
			}
			action.store();
		}
	}

	/**
	 * Runs the collection in a thread group named by its collectionId (the text after the last ':'
	 * unless the arguments start with -c), where CollectionManager finds it to stop it.
	 */
	private void startDiagCollection(Action action) {
		// Stored as RUNNING first so the next poll does not start the collection twice.
		action.setActionStatus("RUNNING");
		action.store();
		DiagCollection collection = new DiagCollection(action);
		String args = action.getActionRequestArgs();
		// Example: args whose first field is not -c and ending in "host:1234" give id "1234"; with
		// no ':' anywhere lastIndexOf gives -1 and the whole trimmed args become the id.
		if (args != null && args.split(Properties.TFAARGSEP).length > 1 && !args.split(Properties.TFAARGSEP)[0].trim().equalsIgnoreCase("-c")) {
			String collectionId = args.substring(args.lastIndexOf(":") + 1).trim();
			Map<String, Object> objects = new HashMap<String, Object>();
			objects.put("Collection", collection);
			// Registered under the same id the thread group carries, before the thread starts.
			Global.collectThreads.put(collectionId, objects);
			new Thread(new ThreadGroup(collectionId), collection, "Collection_" + collectionId).start();
		} else {
			// Null args, a single field or a -c request run in a thread that is not registered, so
			// it cannot be looked up by id.
			new Thread(collection, "Collection").start();
		}
	}

	/**
	 * Sends each stored request line to its node; a node still unreachable keeps its action
	 * REQUESTED for a later retry.
	 */
	private void sendToNodes(List<Action> actions) {
		for (Action action : actions) {
			String node = action.getActionRequestHost();
			// A null socket means the connection failed; the action is skipped without a store.
			SSLSocket socket = SocketManager.getSecureSocketConnection(node, Global.getSocketPort(), Properties.trustStore,
					Properties.trustStorePassword);
			if (socket == null) {
				TFACLogger.collectionlogger.info("ActionProcessor : node " + node + " still unreachable");
				continue;
			}
			// The writer flushes on println and swallows IOExceptions, so checkError is the only
			// sign of a failed write; it becomes an IOException and the action is stored as failed
			// with that message.
			try (PrintWriter pw = new PrintWriter(socket.getOutputStream(), true)) {
				pw.println(action.getActionRequestArgs());
				if (pw.checkError()) {
					throw new IOException("Error writing request to node " + node);
				}
				action.setActionComplete();
			} catch (Exception e) {
				action.setActionFailed(e.getMessage());
			} finally {
				// Close errors are ignored; the outcome is already set on the action.
				try {
					socket.close();
				} catch (Exception e) {
				}
			}
			// Stored whether complete or failed, so the action leaves REQUESTED either way.
			action.store();
			TFACLogger.collectionlogger.info("ActionProcessor : sent stored request to node " + node);
		}
	}

	/**
	 * Loads the ISA schedule catalogue into Global and stores a schedule record for each schedule.
	 */
	private static void readTFADbUtlSchedule(File xmlFile) throws Exception {
		DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
		// With this parser feature a DOCTYPE anywhere in the file makes parse fail.
		dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
		DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
		Document doc = dBuilder.parse(xmlFile);
		doc.getDocumentElement().normalize();

		// Cleared only after a successful parse, so a file that cannot be parsed leaves the
		// previous catalogue in Global.
		Global.dbUtlSchedList.clear();
		Global.dbUtlProfAllMembersHash.clear();
		Global.dbUtlCacheKeys.clear();
		Global.dbUtlProfilesList.clear();
		Global.dbUtlResTimeCatHash.clear();
		Global.tfaDbUtlDataTypesList.clear();
		Global.dbUtlIncidentTypeList.clear();

		// Time categories are read first because each schedule below looks up the seconds of its
		// timecategory and purgetimecategory here; a missing number attribute makes valueOf throw
		// and fails the whole load.
		for (Element e : elements(doc, "timecategory")) {
			Global.dbUtlSchedList.put(e.getAttribute("id"), new TFADbUtlTimeList<Double, String, Integer>(
					Double.valueOf(e.getAttribute("frequency")), e.getAttribute("units"), Integer.valueOf(e.getAttribute("seconds"))));
		}
		for (Element e : elements(doc, "member")) {
			HashMap<String, String> member = new HashMap<String, String>();
			for (String field : new String[] {"mode", "language", "mapping", "indexunique"}) {
				member.put(field, e.getAttribute(field));
			}
			Global.dbUtlProfAllMembersHash.put(e.getAttribute("id"), member);
			// cachekeys is a comma list: "k1,k2" becomes ["k1","k2"] under the member id.
			if (!e.getAttribute("cachekeys").isEmpty()) {
				Global.dbUtlCacheKeys.put(e.getAttribute("id"), new ArrayList<String>(Arrays.asList(e.getAttribute("cachekeys").split(","))));
			}
		}
		for (Element e : elements(doc, "schedule")) {
			String type = e.getAttribute("type");
			String categoryId = e.getAttribute("category");
			String commandId = e.getAttribute("command");
			String timeCategory = e.getAttribute("timecategory");
			String purgeTimeCategory = e.getAttribute("purgetimecategory");
			List<String> members = new ArrayList<String>();
			// Example: type profile, category c, command p, members "m1,m2" gives data types m1
			// and m2 and profile key "c:p"; any other type has just its command id as data type.
			if (type.equalsIgnoreCase("profile")) {
				members.addAll(Arrays.asList(e.getAttribute("members").split(",")));
				Global.dbUtlProfilesList.put(categoryId + ":" + commandId, members);
			} else {
				members.add(commandId);
			}
			// A data type named by two schedules keeps the later schedule's entry.
			for (String dataType : members) {
				Global.tfaDbUtlDataTypesList.add(dataType);
				Global.dbUtlResTimeCatHash.put(dataType, new TFADbUtlResourceList<String, String, String, Integer, Integer>(type, categoryId,
						commandId, Global.dbUtlSchedList.get(timeCategory).getSeconds(), Global.dbUtlSchedList.get(purgeTimeCategory).getSeconds()));
			}
			TFADbUtlScheduleManager.addTFADbUtlScheduleTimeCategory(type, categoryId, commandId, timeCategory, purgeTimeCategory, null);
		}
		for (Element e : elements(doc, "incident")) {
			Global.dbUtlIncidentTypeList.put(e.getAttribute("component") + ":" + e.getAttribute("name"), new TFADbUtlIncidentTypeList<String, Integer>(
					e.getAttribute("component"), e.getAttribute("error"), e.getAttribute("type"), Integer.valueOf(e.getAttribute("severity"))));
		}
		// TFADbUtlThread reads an entry as category, cron expression, command id and the shell text it runs.
		List<String[]> cronList = new ArrayList<String[]>();
		for (Element e : elements(doc, "cron")) {
			cronList.add(new String[] {e.getAttribute("category"), e.getAttribute("expression"), e.getAttribute("command"), e.getAttribute("commandline")});
		}
		// Assigned a new list rather than emptied like the collections above.
		Global.cronList = cronList;
		TFACLogger.isalogger.info("ActionProcessor : read " + Global.dbUtlProfAllMembersHash.size() + " members and "
				+ Global.tfaDbUtlDataTypesList.size() + " data types from " + xmlFile);
	}

	private static List<Element> elements(Document doc, String tag) {
		List<Element> list = new ArrayList<Element>();
		// getElementsByTagName matches at any depth in document order and returns only elements,
		// so the cast holds.
		NodeList nList = doc.getElementsByTagName(tag);
		for (int i = 0; i < nList.getLength(); i++) {
			list.add((Element) nList.item(i));
		}
		return list;
	}
}
