/*
 * Opens typed Berkeley DB JE persistence indexes over the entity store held by the DbManager
 * singleton, and writes entities through them. Each nested holder opens its primary index when it
 * is constructed, and ActionDA also opens a secondary index. put takes one of those indexes and an
 * entity and writes the entity in a transaction of its own. Callers such as Collection.store build
 * a holder and pass its pIdx to put; no index is kept between uses.
 */
package oracle.rat.tfa.db;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.LockConflictException;
import com.sleepycat.je.Transaction;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.PrimaryIndex;
import com.sleepycat.persist.SecondaryIndex;

import oracle.rat.tfa.entity.Action;
import oracle.rat.tfa.entity.BlackoutEntity;
import oracle.rat.tfa.entity.Collection;
import oracle.rat.tfa.entity.EventMapEntity;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.Generic;
import oracle.rat.tfa.entity.InventoryRun;
import oracle.rat.tfa.entity.ScanFileEntity;
import oracle.rat.tfa.entity.TFACookie;
import oracle.rat.tfa.entity.TFADirectory;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.entity.TFAWallet;
import oracle.rat.tfa.entity.ZipEntity;
import oracle.rat.tfa.entity.entitykey.ActionKey;
import oracle.rat.tfa.entity.entitykey.EventMapKey;
import oracle.rat.tfa.singletons.DbManager;
import oracle.rat.tfa.util.TFACLogger;

/**
 * Index holders over the entity store, one per entity class. Each is opened fresh by its user.
 */
public class DataAccessor
{
	/**
	 * Looked up on every call rather than kept in a field, so each holder uses whatever store the
	 * singleton returns when that holder is constructed.
	 */
	private static EntityStore store()
	{
		return DbManager.getInstance().getEntityStore();
	}

	/**
	 * Inserts or replaces the entity in a transaction of its own. On a lock conflict the write
	 * is aborted and dropped without a retry, as Action.store does.
	 */
	public static <E> void put(PrimaryIndex<?, E> pIdx, E entity)
	{
		Transaction txn = null;
		try
		{
			// A null parent and a null config begin a top-level transaction with the environment's
			// defaults; if this call throws, txn stays null and the outer handler has nothing to
			// abort.
			txn = DbManager.getInstance().getEnvironment().beginTransaction(null, null);
			try
			{
				// Inserts the entity, or replaces the record with the same primary key; the write
				// is not committed until the line below.
				pIdx.put(txn, entity);
				txn.commit();
			}
			catch (LockConflictException lockConflict)
			{
				TFACLogger.logger.error(entity.getClass().getSimpleName() + ": " + lockConflict.getMessage() + " : caught Lock conflict");
				txn.abort();
			}
		}
		catch (DatabaseException e)
		{
			// Reached by any other store failure from begin, put or commit, and also by a failed
			// abort in the lock-conflict branch; the transaction is aborted if it was begun, and
			// the write is lost.
			TFACLogger.logger.error(entity.getClass().getSimpleName() + " : Initial Transaction Try failed: " + e.getMessage());
			if (txn != null)
			{
				try
				{
					txn.abort();
				}
				catch (DatabaseException dbe)
				{
					TFACLogger.logger.error("txn abort failed: " + dbe.getMessage());
				}
			}
		}
	}

	public static class ActionDA
	{
		public PrimaryIndex<ActionKey, Action> pIdx;
		/** Over Action.actionStatus; raw so that subIndex yields EntityIndex<String,Action>. */
		@SuppressWarnings("rawtypes")
		public SecondaryIndex sIdx;

		public ActionDA()
		{
			pIdx = store().getPrimaryIndex(ActionKey.class, Action.class);
			// Must come after pIdx, which it is built on; the name must be a secondary key
			// declared in Action, and String must be that key's type.
			sIdx = store().getSecondaryIndex(pIdx, String.class, "actionStatus");
		}
	}

	public static class BlackoutEntityDA
	{
		/**
		 * Field initializers like this one run on every construction, so each new holder opens the
		 * index again.
		 */
		public PrimaryIndex<String, BlackoutEntity> pIdx = store().getPrimaryIndex(String.class, BlackoutEntity.class);
	}

	public static class CollectionDA
	{
		public PrimaryIndex<String, Collection> pIdx = store().getPrimaryIndex(String.class, Collection.class);
	}

	public static class EventMapDA
	{
		public PrimaryIndex<EventMapKey, EventMapEntity> pIdx = store().getPrimaryIndex(EventMapKey.class, EventMapEntity.class);
	}

	public static class FileEntityDA
	{
		public PrimaryIndex<String, FileEntity> pIdx = store().getPrimaryIndex(String.class, FileEntity.class);
	}

	public static class GenericDA
	{
		public PrimaryIndex<String, Generic> pIdx = store().getPrimaryIndex(String.class, Generic.class);
	}

	public static class InventoryRunDA
	{
		public PrimaryIndex<String, InventoryRun> pIdx = store().getPrimaryIndex(String.class, InventoryRun.class);
	}

	public static class ScanFileEntityDA
	{
		public PrimaryIndex<String, ScanFileEntity> pIdx = store().getPrimaryIndex(String.class, ScanFileEntity.class);
	}

	public static class TFACookieDA
	{
		public PrimaryIndex<String, TFACookie> pIdx = store().getPrimaryIndex(String.class, TFACookie.class);
	}

	public static class TFADirectoryDA
	{
		public PrimaryIndex<String, TFADirectory> pIdx = store().getPrimaryIndex(String.class, TFADirectory.class);
	}

	public static class TFAHostDA
	{
		public PrimaryIndex<String, TFAHost> pIdx = store().getPrimaryIndex(String.class, TFAHost.class);
	}

	public static class TFAReceiverDA
	{
		public PrimaryIndex<String, TFAReceiver> pIdx = store().getPrimaryIndex(String.class, TFAReceiver.class);
	}

	public static class TFAWalletDA
	{
		public PrimaryIndex<String, TFAWallet> pIdx = store().getPrimaryIndex(String.class, TFAWallet.class);
	}

	public static class ZipEntityDA
	{
		public PrimaryIndex<String, ZipEntity> pIdx = store().getPrimaryIndex(String.class, ZipEntity.class);
	}
}
