/*
 * Keeps one persisted schedule per type, category and command in a DbManager primary index. Both
 * add methods go through store, which reads the existing schedule or creates one, overwrites both
 * time categories, and sets only the date it is given. A run update therefore leaves the last
 * purge untouched, and a purge update leaves the last run untouched. Reads and store are
 * synchronized on the class, so the read-modify-write in store does not interleave with another.
 */
package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFADbUtlSchedule;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The stored schedule of each DbUtl command: its time categories, last run and last purge.
 */
public class TFADbUtlScheduleManager {

	private static PrimaryIndex<String, TFADbUtlSchedule> index() {
		return DbManager.getInstance().getAllEntities(TFADbUtlSchedule.class);
	}

	public static synchronized List<TFADbUtlSchedule> getAllTFADbUtlSchedule() {
		List<TFADbUtlSchedule> list = new ArrayList<TFADbUtlSchedule>();
		// Try-with-resources closes the cursor after every entity is copied, so callers get a list
		// that outlives the cursor.
		try (EntityCursor<TFADbUtlSchedule> cursor = index().entities()) {
			for (TFADbUtlSchedule schedule : cursor) {
				list.add(schedule);
			}
		}
		return list;
	}

	public static synchronized TFADbUtlSchedule getSchedule(String type, String categoryId, String commandId) {
		// Looks up by the composite key built from the three ids. It returns null when no schedule
		// is stored yet, which store relies on to create one.
		return index().get(TFADbUtlSchedule.key(type, categoryId, commandId));
	}

	public static void addTFADbUtlScheduleTimeCategory(String type, String categoryId, String commandId, String timeCategory,
			String purgeTimeCategory, Date lastRun) {
		store(type, categoryId, commandId, timeCategory, purgeTimeCategory, lastRun, null);
	}

	public static void addTFADbUtlSchedulePurgeTimeCategory(String type, String categoryId, String commandId, String timeCategory,
			String purgeTimeCategory, Date lastPurge) {
		store(type, categoryId, commandId, timeCategory, purgeTimeCategory, null, lastPurge);
	}

	/**
	 * Stores the time categories and the given last run or last purge, creating the schedule if
	 * it is new.
	 */
	private static synchronized void store(String type, String categoryId, String commandId, String timeCategory, String purgeTimeCategory,
			Date lastRun, Date lastPurge) {
		TFADbUtlSchedule schedule = getSchedule(type, categoryId, commandId);
		if (schedule == null) {
			schedule = new TFADbUtlSchedule(type, categoryId, commandId);
		}
		schedule.setTimeCategory(timeCategory);
		schedule.setPurgeTimeCategory(purgeTimeCategory);
		if (lastRun != null) {
			schedule.setLastRun(lastRun);
		}
		if (lastPurge != null) {
			schedule.setLastPurge(lastPurge);
		}
		// put writes the schedule under its primary key and replaces any earlier record with that
		// key.
		index().put(schedule);
		TFACLogger.isalogger.debug("TFADbUtlScheduleManager " + TFADbUtlSchedule.key(type, categoryId, commandId) + " lastRun " + lastRun + " lastPurge " + lastPurge);
	}
}
