/*
 * Keeps suspended IPS requests in the entity store, keyed by collection id. addTFAIps records the
 * command arguments, resumeTFAIps hands them back and deletes the record, removeTFAIps drops it,
 * and getAllTFAIps lists what is left. Every method catches its own exceptions, logs them and
 * reports failure through its return value instead of throwing.
 */
package oracle.rat.tfa;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.entity.TFAIps;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * The suspended IPS requests, one TFAIps record a collection id, until they are resumed or removed.
 */
public class TFAIpsManager {

  /**
   * Looked up on every call, so the store must already be open through DbManager.
   */
  private static PrimaryIndex<String, TFAIps> index() {
    return DbManager.getInstance().getAllEntities(TFAIps.class);
  }

  public static boolean addTFAIps(String collectionId, Date timestamp, String cmdArgs) {
    try {
      TFAIps ips = new TFAIps(collectionId);
      ips.setTimestamp(timestamp);
      ips.setCmdArgs(cmdArgs);
      // put inserts or replaces, so a second add with the same collection id overwrites the
      // earlier timestamp and arguments.
      index().put(ips);
      return true;
    } catch (Exception e) {
      TFACLogger.logger.error("TFAIpsManager : failed to suspend IPS " + collectionId + " : " + e.getMessage(), e);
      return false;
    }
  }

  public static boolean removeTFAIps(String collectionId) {
    try {
      // True only if a record with this id existed and was deleted.
      return index().delete(collectionId);
    } catch (Exception e) {
      TFACLogger.logger.error("TFAIpsManager : failed to remove IPS " + collectionId + " : " + e.getMessage(), e);
      return false;
    }
  }

  /**
   * The arguments the IPS request was suspended with, its record removed; null when there is none.
   */
  public static String resumeTFAIps(String collectionId) {
    try {
      TFAIps ips = index().get(collectionId);
      if (ips == null) {
        return null;
      }
      index().delete(collectionId);
      return ips.getCmdArgs();
    } catch (Exception e) {
      TFACLogger.logger.error("TFAIpsManager : failed to resume IPS " + collectionId + " : " + e.getMessage(), e);
      return null;
    }
  }

  public static List<TFAIps> getAllTFAIps() {
    List<TFAIps> all = new ArrayList<TFAIps>();
    // The cursor is closed by try-with-resources; on a read error the records gathered so far are
    // returned.
    try (EntityCursor<TFAIps> cursor = index().entities()) {
      for (TFAIps ips : cursor) {
        all.add(ips);
      }
    } catch (Exception e) {
      TFACLogger.logger.error("TFAIpsManager : failed to read suspended IPS : " + e.getMessage(), e);
    }
    return all;
  }
}
