/*
 * Persists one record per directory path, describing the database, instance, components,
 * subcomponents, sharing hosts and collection settings for that directory. The component list is a
 * many-to-many secondary key, so one directory can be found under each of its components. store
 * writes the record in its own transaction. equals, hashCode and compareTo all depend only on the
 * directory path.
 */
package oracle.rat.tfa.entity;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.model.Entity;
import com.sleepycat.persist.model.PrimaryKey;
import com.sleepycat.persist.model.Relationship;
import com.sleepycat.persist.model.SecondaryKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.db.DataAccessor.TFADirectoryDA;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.type.DirectoryMappingType;
import oracle.rat.tfa.util.Output;

@Entity(version=7)
public class TFADirectory implements Comparable<TFADirectory> {

	@PrimaryKey
	private String directoryPath;
	/**
	 * Each string in this list indexes the record, so a directory listed with two components is
	 * found under both.
	 */
	@SecondaryKey(relate =  Relationship.MANY_TO_MANY)
	private List<String> components = null;
	public String database;
	public String instance;
	public String cluster;
	public String srNumber;
	public List<String> hosts;
	/**
	 * These defaults apply to both constructors, so a record created either way starts public,
	 * owned by root, and with the exclusions policy.
	 */
	public String permission = "public";
	public String owner = "root";
	public String collectionPolicy = "exclusions";
	private boolean collectAll = false;
	public Date lastInventoryTime;
	public Map<String, String> subcomponents = null;

	// Inventory patterns...
	private List<String> invPatterns = null;


	/**
	 * cluster is set to this host's trimmed hostname rather than taken from an argument, and hosts
	 * starts as an empty list.
	 */
	public TFADirectory(String directoryPath, String database,
			String instance, List<String> components, String srNumber, Map<String, String> subcomponents) {
		super();

		this.directoryPath = directoryPath;
		this.database = database;
		this.instance = instance;
		this.components = components;
		//assign current hostname
		this.cluster = new Host().getHostname().trim();
		this.srNumber = srNumber;
		this.hosts = new ArrayList<String>();
		this.subcomponents = subcomponents;
	}

	public TFADirectory() {

	}

	public String getDirectoryPath() {
		return this.directoryPath;
	}

	public String getDatabase() {
		return this.database;
	}

	public String getInstance() {
		return this.instance;
	}

	public DirectoryMappingType getDatabaseMapping(){
		return new DirectoryMappingType(directoryPath, database, instance, srNumber, permission);
	}

	public void setSrNumber(String srNumber) {
		this.srNumber = srNumber;
	}

	public String getSrNumber() {
		return this.srNumber;
	}

	/**
	 * Appends without checking for duplicates, so the same host can appear twice.
	 */
	public void addSharedHost(String sharedHostName) {
		this.hosts.add(sharedHostName);
	}

	public List<String> getSharedHosts() {
		return this.hosts;
	}

	public void setPermission(String permission) {
		this.permission = permission;
	}

	public String getPermission() {
		return this.permission;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getOwner() {
		return this.owner;
	}

	public void setComponents(List<String> components) {
		this.components = components;
	}

	public List<String> getComponents() {
		return components;
	}

	// get all subcomponents related to a component
	public Map<String, String> getSubComponentByComponent(String component){
		// Keys take the form "component|sub". For example, with {"crs|alert"->"x", "asm|trc"->"y",
		// "plain"->"z"} and component "CRS", the result is {"alert"->"x"}. The split uses "\\|"
		// because a bare "|" is regex alternation. The method returns null when there are no
		// subcomponents, and an empty map when none match.
		Map<String, String> subCmoponents = null;
		if(getSubComponents()!=null && getSubComponents().size()>0){
			subCmoponents = new HashMap<String, String>();
			for(String key : getSubComponents().keySet()){
				if(key.contains("|")){
					String masterComp = key.split("\\|")[0];
					if(component.equalsIgnoreCase(masterComp)){
						subCmoponents.put(key.split("\\|")[1], getSubComponents().get(key));
					}
				}
			}
		}
		return subCmoponents;
	}
	
	// get all subcomponents
	public Map<String, String> getSubComponents(){
		return subcomponents;
	}

	public void setCollectionPolicy(String policy) {
		this.collectionPolicy = policy;
	}

	public String getCollectionPolicy() {
		return this.collectionPolicy;
	}

	public void setCollectAll(boolean collectAll) {
		this.collectAll = collectAll;
	}

	public boolean isCollectAll() {
		return this.collectAll;
	}

	public void setLastInventoryTime() {
		this.lastInventoryTime = new Date();
	}

	public Date getLastInventoryTime() {
		return this.lastInventoryTime;
	}
	
	public void setSubcomponents(Map<String, String>subcomponents){
		this.subcomponents = subcomponents;
	}
	
	public Map<String, String> getSubcomponents(){
		return subcomponents;
	}
	
	// Set and get inventory patterns....
	public void setInvPatterns(List<String> patterns) {
		this.invPatterns = patterns;
	}
	public List<String> getInvPatterns(){
		return this.invPatterns;
	}
	
	/**
	 * Lock conflicts and database errors are printed and the transaction is aborted, but the
	 * caller is never told whether the record was saved.
	 */
	public synchronized void store()
	{
		Transaction txn = null;
		try
		{
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			TFADirectoryDA tda = new TFADirectoryDA();

			try
			{
				// The put replaces any stored record with the same directory path.
				tda.pIdx.put(this);
				txn.commit();
			}
			catch (LockConflictException lockConflict)
			{
				Output.print("################# " + lockConflict.getMessage() + " : caught Lock conflict");
				try
				{
					if (txn != null)
					{
						txn.abort();
					}
				}
				catch (DatabaseException dbe)
				{
					Output.print("txn abort failed: " + dbe.toString());
				}
			}

		}
		catch (DatabaseException e)
		{
			Output.print("Initial Transaction Try failed: " + e.toString());
			e.printStackTrace();
			if (txn != null)
			{
				try
				{
					txn.abort();
				}
				catch (DatabaseException dbe)
				{
					Output.print("txn abort failed: " + dbe.toString());
				}
			}
		}
	}

	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if(obj != null && obj.getClass() == this.getClass()){
			TFADirectory newDir = (TFADirectory) obj;
			if(this.getDirectoryPath().equals(newDir.getDirectoryPath()))
				result = true;	
		}else {
			result = false;
		}
		return result;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime
				* result
				+ ((this.getDirectoryPath() == null) ? 0 : this
						.getDirectoryPath().hashCode());
		return result;
	}

	@Override
	public int compareTo(TFADirectory o) {
		// for trace manage rdbms first
		if(getDirectoryPath().endsWith("trace") && o.getDirectoryPath().endsWith("trace")){
			if(getDirectoryPath().contains("rdbms") == o.getDirectoryPath().contains("rdbms")){
				return getDirectoryPath().compareTo(o.getDirectoryPath());
			} else if(getDirectoryPath().contains("rdbms") && !o.getDirectoryPath().contains("rdbms")){
				return -1;
			}
			else{
				return 1;
			}

		}else if(getDirectoryPath().endsWith("trace") && !o.getDirectoryPath().endsWith("trace")){
			return -1;
		}
		else if(!getDirectoryPath().endsWith("trace") && o.getDirectoryPath().endsWith("trace")){
			return 1;
		}
		else {
			return getDirectoryPath().compareTo(o.getDirectoryPath());
		}

	}

}
