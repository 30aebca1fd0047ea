/*
 * Persists the names of files queued for scanning, one record per file name. Callers can add a
 * name with store, list the queued files with getScannedFiles, and remove them with
 * deleteScanEntities. getScannedFiles looks up each name's FileEntity record to choose the key it
 * is listed under.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.CursorConfig;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityCursor;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Vector;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.ScanFileEntityDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.TFACLogger;

@Entity(version=1)
public class ScanFileEntity
{
	// FileName key for Database
	@PrimaryKey
	private String fileName;
	
	public ScanFileEntity(){
	}
	
	public ScanFileEntity(String s){
		fileName = s;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileName() {
		return fileName;
	}
	
	public boolean store(ScanFileEntityDA scfeDA){
		boolean result = false;
		// Initiate transaction
		Transaction txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
		try{
			// putNoOverwrite returns false when the name is already stored and leaves the existing
			// record as it is, so adding a duplicate keeps one record.
			result = scfeDA.pIdx.putNoOverwrite(txn, this);	
			Output.printTrace("Alert Log to be scanned: "+ getFileName() + " : " + result, 3);
			txn.commit();
		}catch(Exception e){
			if(txn!=null)
			{
				txn.abort();
				txn = null;				
			}
			Output.print("ScanFileEntity: Caught Exception in storing ScanFileEntity.");
		}
		return result;
		
	}
	
	public static HashMap<String, String> getScannedFiles(){
		HashMap<String, String> scannedFiles = new HashMap<String, String>();
		CursorConfig cc = new CursorConfig();
        cc.setReadUncommitted(true);
        EntityCursor<ScanFileEntity> sfe= null;
		ScanFileEntity scf = null;
		String fileName = null;
		// The scan runs without a transaction and with read-uncommitted, so it does not wait on
		// writers.
		sfe = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class,
				ScanFileEntity.class).entities(null, cc);
		try{
			for (Iterator iterator = sfe.iterator(); iterator.hasNext();) 
			{
				scf = (ScanFileEntity) iterator.next();
				fileName = scf.getFileName();
				TFACLogger.scanlogger.debug("scan log file:" + fileName);
				// Names that have no FileEntity record are skipped.
				FileEntity fe = new FileEntityDA().pIdx.get(fileName);
				if(fe != null)
				{
					// The key is the instance name. An empty instance on a "crs" component becomes
					// "CRS-SCAN", except for diskmon.trc files. A "diskmon log" type, or a
					// diskmon.trc file when the scandiskmon flag is on, becomes "DISKMON". A later
					// file with the same key replaces the earlier one, so the map holds one file
					// per key.
					String key = fe.getInstance();
					if(key.equals("") && fe.getComponent().equalsIgnoreCase("crs") && !fe.getFileName().contains("diskmon.trc"))
						key = "CRS-SCAN";
					if(fe.getType().equalsIgnoreCase("diskmon log") || (Global.kvBool.get("scandiskmon") && fe.getFileName().contains("diskmon.trc")))
						key = "DISKMON";
					scannedFiles.put(key, fe.getFileName());
				}
			}
		}catch(Exception e){
			e.printStackTrace();
		}finally{
			// The cursor is closed even when the loop throws; otherwise it would keep its
			// resources open.
			sfe.close();	
		}	
		return scannedFiles;
	}
	
	public static void deleteScanEntities(Vector<String> fileNames){	
		Transaction txn = null;
		try{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);	
			CursorConfig cc = new CursorConfig();
			cc.setReadUncommitted(true);
			PrimaryIndex<String, ScanFileEntity> pIdx = DbManager.getInstance().getEntityStore().getPrimaryIndex(String.class,
					ScanFileEntity.class);
			
			for(String fileName: fileNames){
				try{
					// Deleting a name that is not stored returns false and is only traced. An
					// exception for one name is logged and the loop continues with the next name.
					boolean result = pIdx.delete(fileName);
					Output.printTrace("Deleted Alert Log to scan: "+ fileName + " : " + result, 3);
				}
				catch(Exception de){
					Output.printTrace("Exception in deleteScanEntities : " + de.getMessage(), 1);
				}
			}
			txn.commit(); 

		}
		catch(Exception e){
			if(txn!=null)
			{
				txn.abort();
				txn = null;				
			}
			Output.printTrace("Exception in deleteScanEntities : " + e.getMessage(), 1);
		}
		
	}
}
