package oracle.rat.tfa.singletons;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;

import oracle.rat.tfa.db.DbGet;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Shared single handle on the Berkeley DB environment and entity store under Properties.dbHome,
 * opened once through DbGet.setup() with its mutations.
 */
public class DbManager
{
	private static DbManager instance = null;
	private DbGet dbGet;

	public static synchronized DbManager getInstance()
	{
		if (instance == null)
		{
			instance = new DbManager();
		}
		return instance;
	}

	private DbManager()
	{
		dbGet = new DbGet();
		try
		{
			// A fresh install home has no db directory yet; the environment files are created in it.
			Properties.dbHome.mkdirs();
			dbGet.setup();
		}
		catch (DatabaseException e)
		{
			TFACLogger.logger.error("DbManager: Failed to open BDB environment: " + e.getMessage());
		}
	}

	public DbGet getDbGet()
	{
		return dbGet;
	}

	public Environment getEnvironment()
	{
		return dbGet.getEnvmnt();
	}

	public EntityStore getEntityStore()
	{
		return dbGet.getStore();
	}

	public <E> PrimaryIndex<String, E> getAllEntities(Class<E> entityClass)
	{
		return getEntityStore().getPrimaryIndex(String.class, entityClass);
	}

	public boolean isEnvironmentValid()
	{
		return getEnvironment() != null && getEnvironment().isValid();
	}
}
