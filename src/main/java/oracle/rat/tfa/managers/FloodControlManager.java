/*
 * Decides for each event id whether an occurrence may still start a collection, using two static
 * maps shared under the class lock: a sliding window of recent occurrence times and a pause
 * deadline.
 */
package oracle.rat.tfa.managers;

import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.SearchString;
import oracle.rat.tfa.util.TFACLogger;

/**
 * With flood control on, an event that occurs more than fc.limit times within fc.limitTime
 * minutes gets no automatic collection for the next fc.pauseTime minutes.
 */
public class FloodControlManager {

	private static Map<String, LinkedList<Long>> recentEvents = new HashMap<String, LinkedList<Long>>();
	private static Map<String, Long> pausedUntil = new HashMap<String, Long>();

	public static synchronized boolean checkFCEvent(SearchString searchString, Date eventTime, String eventLine, FileEntity fileEntity) {
		if (!Global.isFloodControl()) {
			return true;
		}
		String eventId = searchString.getEventId();
		long time = eventTime.getTime();
		Long pause = pausedUntil.get(eventId);
		// An occurrence inside a pause returns before it is counted, so it never lengthens the
		// pause.
		if (pause != null && time < pause) {
			return false;
		}
		LinkedList<Long> times = recentEvents.computeIfAbsent(eventId, k -> new LinkedList<Long>());
		// With fc.limitTime 10 the window is 600000 ms; dropping only from the front assumes each
		// id's times arrive in ascending order.
		while (!times.isEmpty() && times.getFirst() <= time - Global.getFCLimitTime() * 60000L) {
			times.removeFirst();
		}
		times.addLast(time);
		if (times.size() > Global.getFCLimit()) {
			TFACLogger.scanlogger.info("Flood control: " + eventId + " seen " + times.size() + " times, last in " + fileEntity.getFileName() + " : " + eventLine);
			pausedUntil.put(eventId, time + Global.getFCPauseTime() * 60000L);
			// Clearing the window makes counting start afresh once the pause ends.
			times.clear();
			return false;
		}
		return true;
	}
}
