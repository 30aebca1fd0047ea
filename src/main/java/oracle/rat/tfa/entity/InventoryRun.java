/*
 * Persistent record of one host's inventory run, keyed by hostname, holding a status string, start
 * and end times and an XML arguments string. The record is stored with the Berkeley DB Java
 * Edition entity store. A caller claims the run through isInvRunAvailable, which checks the stored
 * copy before writing a RUNNING copy through store. It then moves the status on with setStatus,
 * setStatusComplete or setStatusFailed and stores again. The static getInventoryStatus and print
 * scan every stored record with a read-uncommitted cursor inside their own transaction.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.LockTimeoutException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import oracle.rat.tfa.db.DataAccessor.InventoryRunDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.StringUtil;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Only one record exists per hostname, because the hostname is the primary key and a later put
 * replaces the earlier record.
 */
@Entity(version=1)
public class InventoryRun
{
    @PrimaryKey
    private  String hostname;
	
	/**
	 * Set at construction, and again each time setStatus receives exactly "RUNNING".
	 */
	private Date lastrunStart;
	/**
	 * Set by setStatusComplete and setStatusFailed, and cleared when the status becomes RUNNING,
	 * so a RUNNING record has no end time.
	 */
	private Date lastrunEnd;
	/**
	 * Values written here are "NOTRUNNING", "RUNNING", "COMPLETE", "FAILED-" followed by a
	 * message, or whatever setStatus receives.
	 */
	private String status;
	private String arguments;

	/**
	 * The persistence layer uses this constructor and fills the fields when loading, so every
	 * field starts as null.
	 */
	public InventoryRun()
	{
	}
	
	/**
	 * Starts as NOTRUNNING with empty arguments, so getInvComponents returns an empty list until
	 * arguments are set.
	 */
	public InventoryRun(String hostname)
	{
		this.hostname = hostname;
		this.status = "NOTRUNNING";
		this.lastrunStart = new Date();
		this.arguments = "";
	}
	
	public InventoryRun(String hostname, String arguments)
	{
		this.hostname = hostname;
		this.status = "NOTRUNNING";
		this.lastrunStart = new Date();
		this.arguments = arguments;
	}
	
	public String getHostname()
	{
		return hostname;
	}

	public void setLastRun(){
		this.lastrunStart = new Date();
	}
	
	public Date getLastRun(){
		return this.lastrunStart;
	}
	
	public String getArguments(){
		return this.arguments;
	}
	
	public void setArguments(String args) {
		this.arguments = args;
		
	}

	/**
	 * A null or empty arguments string gives a new empty list, and StringUtil.parseXmlString is
	 * never called with it.
	 */
	public List<ComponentEntity> getInvComponents() {
		List<ComponentEntity> retComponents = new ArrayList<ComponentEntity>();
		if(this.arguments!=null && this.arguments.length()>0) {
			retComponents = StringUtil.parseXmlString(this.arguments);
		}
		return retComponents;
	}

	public synchronized boolean isRunning() {
		boolean isRun = false;
		// The whole string must match, ignoring case, so "NOTRUNNING", "COMPLETE" and "FAILED-..."
		// all count as not running.
		if(this.status.equalsIgnoreCase("RUNNING")){
			isRun = true;
		}
		return isRun;
	}
	
	/**
	 * Acts as a claim on the host's inventory run. It reads the stored record, and if that record
	 * is not running it marks this instance RUNNING and persists it. It returns false on a lock
	 * timeout or any other error, including when no record is stored for this host or the RUNNING
	 * record could not be stored.
	 */
	public synchronized boolean isInvRunAvailable()
	{
		InventoryRunDA ida = null;
		InventoryRun ir = null;		
		boolean available = false;
		
		// Holding the class lock serialises claims across every InventoryRun object in this JVM.
		// Two objects for the same host therefore cannot both read a non-running record and both
		// write RUNNING.
		synchronized (InventoryRun.class) {
		try
		{
			ida = new InventoryRunDA();
			// Availability is decided by the stored record, not by this object's own status field.
			ir = ida.pIdx.get(this.hostname);
			
			// When the stored record is already running, available stays false and nothing is
			// written.
			if(!ir.isRunning())
			{
				this.status = "RUNNING";
				// Writes this whole instance, so its arguments and dates replace the stored ones;
				// the run is claimed only once that write is committed.
				available = this.store();
			}
		}
		catch (LockTimeoutException lockTimeoutException)
		{
			// A lock timeout is logged without a stack trace, and the later debug log line is
			// skipped.
			TFACLogger.handlerlogger.error("InventoryRun LockTimeoutException.");
			return false;
		}
		catch (Exception e)
		{
			StringWriter errorMsg = new StringWriter();
			e.printStackTrace(new PrintWriter(errorMsg));
			String errorMsgnew = errorMsg.toString();
			TFACLogger.handlerlogger.error("InventoryRun stacktrace "+errorMsgnew);
			return false;
		}
		}

		// This line is reached only when no exception was thrown, so it logs either the result of
		// store or false.
		TFACLogger.logger.debug("isInvRunAvailable : " + available);
		
		return available;
	}

	/** Returns whether the record was committed; a lock conflict or store error gives false. */
	public synchronized boolean store()
	{
		 Transaction txn = null;
		 try{
	            // Each call runs in a fresh transaction taken from the shared environment.
	            txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
	            InventoryRunDA da = new InventoryRunDA();

	            try
	            {		
	            	// The put inserts the record or replaces the one with the same hostname, and
	            	// the record becomes visible to others only after commit.
	            	da.pIdx.put(this);		
	            	txn.commit();
	            	return true;
	            }
	            catch (LockConflictException lockConflict)
	            {

	                // A lock conflict is not retried; the transaction is aborted and the method
	                // falls through to return false.
	                TFACLogger.logger.error("################# " +lockConflict.getMessage() + " : caught Lock conflict");
	                try
	                {
	                    if (txn != null)
	                    {
	                        txn.abort();
	                        txn = null;
	                    }
	                }
	                catch (DatabaseException dbe)
	                {
	                    TFACLogger.logger.error("InventoryRun : txn abort failed");
	                }
	            }

		}catch (DatabaseException e)
		{
			// This catch covers failures in beginTransaction, in building the accessor, and in
			// commit errors other than lock conflicts.
			TFACLogger.logger.error("InventoryRun : Initial Transaction Try failed");
			try
			{
				if (txn != null)
				{
					txn.abort();
					txn = null;
				}
			}
			catch (DatabaseException dbe)
			{
				TFACLogger.logger.error("InventoryRun : txn abort failed");
			}
		}
		return false;
	}
	
	public void setLastrunEnd(){
		this.lastrunEnd = new Date();
	}
	
	public Date getLastrunEnd(){
		return this.lastrunEnd;
	}
	
	/**
	 * The check here is case-sensitive, unlike isRunning. Only the exact "RUNNING" restarts the
	 * start time and clears the end time; other values only replace the status.
	 */
	public void setStatus(String status){
		TFACLogger.logger.info("setStatus, status=" + status);
		this.status = status;
		if(status != null && status.equals("RUNNING")){
			setLastRun();
			this.lastrunEnd = null;
		}
	}
	
	public void setStatusFailed(String msg){
		TFACLogger.logger.info("setStatusFailed, status=FAILED-" + msg);
		// For example, msg "timeout" stores "FAILED-timeout", which isRunning treats as not
		// running, so a later claim can succeed.
		this.status = "FAILED-"+msg;
		setLastrunEnd();
	}
	
	public void setStatusComplete(){
		TFACLogger.logger.info("setStatusComplete, status=COMPLETE");
		this.status = "COMPLETE";
		setLastrunEnd();
	}
	
	public String getStatus(){
		return this.status;
	}

	/**
	 * Returns the status of the last record the cursor visits in hostname order. It returns null
	 * when no record is stored or when the scan fails before reading one.
	 */
	public static synchronized String getInventoryStatus() throws DatabaseException
	{
	        Transaction txn = null;
	        EntityCursor<InventoryRun> invRuns = null;
			String invStatus = null;
	        try
	        {
	                txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

	                CursorConfig config = new CursorConfig();
	                // With read-uncommitted, the cursor does not wait on other transactions' write
	                // locks and may return uncommitted records.
	                config.setReadUncommitted(true);

	                EntityStore store = DbManager.getInstance().getEntityStore();
	                PrimaryIndex<String, InventoryRun> pIdx = store.getPrimaryIndex(String.class, InventoryRun.class);

	                invRuns = pIdx.entities(txn, config);
	                try
	                {

	                        for(InventoryRun invRun : invRuns)
	                        {	                       
								invStatus = invRun.getStatus();
							}
	                        // The cursor is closed before commit, because the transaction cannot
	                        // commit while it is open. Nulling both references keeps the finally
	                        // block from closing or aborting them again.
	                        invRuns.close();
	                        invRuns = null;
	                        txn.commit();
	                        txn = null;

	                }
	                catch(Exception e)
	                {
	                        TFACLogger.logger.error("InventoryRun: Exception in getInventoryStatus: " + e.getMessage());
							StringWriter errorMsg = new StringWriter();
							e.printStackTrace(new PrintWriter(errorMsg));
							String errorMsgnew = errorMsg.toString();
							TFACLogger.handlerlogger.error("InventoryRun stacktrace "+errorMsgnew);														
	                }
	                finally
	                {
	                        if(invRuns != null)
	                        {
	                                invRuns.close();
	                                invRuns = null;
	                        }
	                        if(txn != null)
	                        {
	                                txn.abort();
	                                txn = null;
	                        }
	                }

	        }
	        catch(DatabaseException e)
	        {
	                TFACLogger.logger.error("InventoryRun :  DatabaseException in print inventory run statistics");
	                try
	                {
	                        if(txn != null)
	                        {
	                                txn.abort();
	                                txn = null;
	                        }
	                }
	                catch(DatabaseException dbe)
	                {
	                        TFACLogger.logger.error("InventoryRun : txn abort failed");
	                }

	        }	        
			return invStatus;
	}
	
	/**
	 * Writes one line per stored record as hostname, start, end and status separated by "!". A
	 * missing date gives an empty field, so a running record ends in two adjacent separators
	 * before its status.
	 */
	public static synchronized void print(PrintWriter out) throws DatabaseException
	{
	        Transaction txn = null;
	        EntityCursor<InventoryRun> invRuns = null;
	        try
	        {
	                txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);

	                CursorConfig config = new CursorConfig();
	                config.setReadUncommitted(true);

	                EntityStore store = DbManager.getInstance().getEntityStore();
	                PrimaryIndex<String, InventoryRun> pIdx = store.getPrimaryIndex(String.class, InventoryRun.class);

	                invRuns = pIdx.entities(txn, config);
	                try
	                {
	                        for(InventoryRun invRun : invRuns)
	                        {
	                        	// The pattern has no year, and it uses the default time zone and
	                        	// locale.
	                        	SimpleDateFormat sdf = new SimpleDateFormat("MMM dd HH:mm:ss");
								String lastStart = "";
								String lastEnd = "";
								if(invRun.getLastRun() != null) {
									lastStart = sdf.format(invRun.getLastRun());
								}
								if(invRun.getLastrunEnd() != null) {
									lastEnd = sdf.format(invRun.getLastrunEnd());
								}
								out.println(invRun.getHostname() + "!" + lastStart + "!" + lastEnd + "!" + invRun.getStatus());
	                        }
	                        invRuns.close();
	                        invRuns = null;
	                        txn.commit();
	                        txn = null;

	                }
	                catch(Exception e)
	                {
	                        TFACLogger.logger.error("InventoryRun: Exception in print: " + e.getMessage());
							StringWriter errorMsg = new StringWriter();
							e.printStackTrace(new PrintWriter(errorMsg));
							String errorMsgnew = errorMsg.toString();
							TFACLogger.handlerlogger.error("InventoryRun stacktrace "+errorMsgnew);						
	                }
	                finally
	                {
	                        if(invRuns != null)
	                        {
	                                invRuns.close();
	                                invRuns = null;
	                        }
	                        if(txn != null)
	                        {
	                                txn.abort();
	                                txn = null;
	                        }
	                }

	        }
	        catch(DatabaseException e)
	        {
	                TFACLogger.logger.error("InventoryRun :  DatabaseException in print inventory run statistics");
	                try
	                {
	                        if(txn != null)
	                        {
	                                txn.abort();
	                                txn = null;
	                        }
	                }
	                catch(DatabaseException dbe)
	                {
	                        TFACLogger.logger.error("InventoryRun : txn abort failed");
	                }

	        }
	}
	
}
