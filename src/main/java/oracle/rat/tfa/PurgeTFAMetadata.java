package oracle.rat.tfa;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Environment;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.ActionDA;
import oracle.rat.tfa.db.DataAccessor.GenericDA;
import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.UploadCollection;
import oracle.tfa.common.HsJvmHeapDumper;

/**
 * Worker thread that makes one pass over the metadata database. It purges old generics, then old
 * actions, then uploads, and honours stopThread() between phases.
 */
public class PurgeTFAMetadata extends Thread
{
    private Date lastRun = null;
    /**
     * Purge period in days. It is converted to seconds in run().
     */
    private long purgePeriod = 7; // Days
    private volatile boolean stopThread = false;

    public void    setLastRun                 (Date date) { lastRun = date; }
    public Date    getLastRun                 ()          { return lastRun; }

    public void    setPurgePeriod             (long period) { purgePeriod = period; }
    public long    getPurgePeriod             ()            { return purgePeriod; }

    public PurgeTFAMetadata ()
    {
        /* Install the JVM HeapDump Handler */
        HsJvmHeapDumper.installDumper(this);
    }

    /**
     * Unlike the no-argument constructor, this one does not install the heap dump handler.
     */
    public PurgeTFAMetadata (long period)
    {
        purgePeriod = period;
    }

    /* The method below deletes generic objects and actions older than
     * the purge period from the TFA metadata DB, always keeping the latest
     * action of each name, and then purges TFA uploads.
     */
    public void run ()
    {
        this.setName("PurgeTFAMetadata");
        TFACLogger.logger.debug("Thread PurgeTFAMetadata Started...");

        PrimaryIndex pIdx = null;
        //Take purge period in seconds
        long purgePeriodS = purgePeriod*24*60*60;
        //Defaulting to 7 days, if the purge period is less than or equals to 0
        if(purgePeriodS <= 0) {
            purgePeriodS = 7*24*60*60;
        }
        long cutoffPeriod = 0;
        long count = 0;
        lastRun = new Date();
        /* Purge TFA Generics */
        if (stopThread) {
            return;
        }
        try {
            Environment dbEnv = DbManager.getInstance().getEnvironment();
            
            Transaction txn;
            txn = dbEnv.beginTransaction(null, null);
        
            CursorConfig mycc = new CursorConfig();
            // Read-uncommitted lets the cursor read records that other transactions have not yet
            // committed.
            mycc.setReadUncommitted(true);
        
            EntityCursor<Generic> generics = null;
            count = 0;
            try {
                pIdx = (new GenericDA()).pIdx;
                generics = pIdx.entities(txn, mycc);
                Iterator<Generic> iter = generics.iterator();
                while(iter.hasNext()) {
                    Generic generic = iter.next();
                  //Purge Generic older than or equal to the purge period
                    if(generic.getEventTime() != null) {
                        long purgePeriodTime = generic.getEventTime().getTime();
                        long currTime = Calendar.getInstance().getTimeInMillis();
                        // Age in seconds, truncated. An event in the future gives a negative age
                        // and is kept.
                        cutoffPeriod = (currTime - purgePeriodTime)/1000;
                        // A non-positive period has already been defaulted to 7 days before this
                        // pass.
                        if(cutoffPeriod >= purgePeriodS) {
                            TFACLogger.logger.info ("PurgeTFAMetadata: Deleting Generic " + generic.getFileName() +" : " + generic.getEventTime());
                            generic.delete();
                            count++;
                        }
                    }
                }
                TFACLogger.logger.info ("PurgeTFAMetadata: Total Generics Purged : " + count);
                // JE requires cursors opened in a transaction to be closed before it commits.
                generics.close();generics = null;
                txn.commit();txn = null;
            } catch (Exception ex) {
                TFACLogger.logger.error("PurgeTFAMetadata : Exception while purging TFA Generics : " + ex.getMessage());
                ex.printStackTrace();
                if(generics != null)
                    generics.close();
                // Aborting rolls back every generic deleted in this pass, not just the one that
                // failed.
                if(txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (Exception ex) {
            TFACLogger.logger.error("Exception while puging TFA Generics : " + ex.getMessage());
        }
        if (stopThread) {
            return;
        }
      //Defaulting to 7 days, if the purge period is less than or equals to 0
      if(purgePeriodS <= 0) {
          purgePeriodS = 7*24*60*60;
      }
      /* Purge TFA Actions */
        try {
            Environment dbEnv = DbManager.getInstance().getEnvironment();
            
            Transaction txn;
            txn = dbEnv.beginTransaction(null, null);
            
            CursorConfig mycc = new CursorConfig();
            mycc.setReadUncommitted(true);
            
            EntityCursor<Action> actions = null;
            count = 0;
            try {
                pIdx = (new ActionDA ()).pIdx;
                actions = pIdx.entities(txn, mycc);
                // The cursor is read to the end here, before any deletes are made.
                HashMap<String, ArrayList<Action>> vectActions  = groupActionsByActionName(actions);
                for (Map.Entry<String, ArrayList<Action>> entry : vectActions.entrySet()) {

                    ArrayList<Action> acts = entry.getValue();
                    
                    int index = 0;
                    int total = acts.size();
                    
                    // Sort in ascending order of Action Submission Time
                    Collections.sort(acts, new Comparator<Action>() {

                        @Override
                        public int compare(Action action1, Action action2) {

                            return action1.getActionRequestTime().compareTo(action2.getActionRequestTime());
                        }
                    });
                    
                    for(Action action : acts) {
                        if(action.getKey().getActionRequestTime() != null) {
                            long purgePeriodTime = action.getKey().getActionRequestTime().getTime();
                            long currTime = Calendar.getInstance().getTimeInMillis();
                            cutoffPeriod = (currTime - purgePeriodTime)/1000;
                            if(cutoffPeriod >= purgePeriodS) {
                                //Skip the latest Action. Do not delete
                                if(index + 1 < total) {
                                    TFACLogger.logger.info ("PurgeTFAMetadata: Deleting action " + action.getActionName() + ":" + action.getActionRequestTime());
                                    pIdx.delete(action.getKey());
                                    count++;
                                    index++;
                                }
                            }
                        }

                    }//End of Actions List By Name
                    
                }//End of HashMap List
                TFACLogger.logger.info ("PurgeTFAMetadata: Total Actions Purged : " + count);
                actions.close();actions = null;
                txn.commit();txn = null;
            }
            catch( Exception ex ) {
                TFACLogger.logger.error("PurgeTFAMetadata : Exception while purging TFA Actions : " + ex.getMessage());
                ex.printStackTrace();
                if(actions != null) {
                    actions.close();
                }
                if(txn != null) {
                    txn.abort();
                    txn = null;
                }
            }
        } catch (Exception ex) {
            TFACLogger.logger.error("Exception while puging TFA Actions : " + ex.getMessage());
        }
        if (stopThread) {
            return;
        }
      //Default purge period for uploads to 1 day if not positive
      if(purgePeriodS <= 0) {
          purgePeriodS = 1*24*60*60;
      }
      //Calling purge of collections
      UploadCollection.purgeTFAUploads(purgePeriodS);
    }
    
    public void stopThread ()
    {
        stopThread = true;
    }

    /**
     * This method returns a hash with Action Name as the key and
     * list of all actions with the same name as the value of the key.
     *
     * @param actions cursor over the actions to group
     * @return actions grouped by action name
     */
    private HashMap<String, ArrayList<Action>> groupActionsByActionName(EntityCursor<Action> actions) {
        HashMap<String, ArrayList<Action>> groupedActions = new HashMap<>();
        for (Action action : actions) {
            String actionName = action.getActionName();
            if (!groupedActions.containsKey(actionName)) {
                groupedActions.put(actionName, new ArrayList<Action>());
                groupedActions.get(actionName).add(action);
            } else {
                groupedActions.get(actionName).add(action);
            }
        }
        return groupedActions;
    }
}
