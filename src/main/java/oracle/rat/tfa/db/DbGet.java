package oracle.rat.tfa.db;

import com.sleepycat.je.DatabaseException;
import com.sleepycat.je.Environment;
import com.sleepycat.je.EnvironmentConfig;
import com.sleepycat.persist.EntityStore;
import com.sleepycat.persist.StoreConfig;
import com.sleepycat.persist.evolve.Deleter;
import com.sleepycat.persist.evolve.Mutations;
import com.sleepycat.persist.evolve.Renamer;

import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.db.DataAccessor.FileEntityDA;
import oracle.rat.tfa.db.DataAccessor.TFAHostDA;
import oracle.rat.tfa.db.DataAccessor.TFAReceiverDA;
import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.entity.TFAReceiver;
import oracle.rat.tfa.util.Properties;

/*
 * Class with all methods from interaction with the DB
*/


public class DbGet 
{

    /**
     * Both stay null until one of the setup methods has run.
     */
    private Environment envmnt;
    private EntityStore store;
    
    private FileEntityDA sda;
    private TFAHostDA hostda;
    private TFAReceiverDA receiverda;
    

    /*
     * Constructor
     * 
     */
    public DbGet() {
    }

    /*
     * setup() - create config for DB
     * 
     */
    public void setup()
        throws DatabaseException 
    {
        EnvironmentConfig envConfig = new EnvironmentConfig();
        StoreConfig storeConfig = new StoreConfig();

        envConfig.setAllowCreate(true);
        // An operation waiting more than five seconds for a lock fails instead of blocking.
        envConfig.setLockTimeout(5, TimeUnit.SECONDS);
        envConfig.setTransactional(true);
        // Sets JE's free-disk threshold to zero.
        envConfig.setConfigParam("je.freeDisk", "0");
        storeConfig.setAllowCreate(true);
        storeConfig.setTransactional(true);

        // Renamers
        Mutations mutations = new Mutations();
        // Each Renamer or Deleter names a class and the stored version it applies to. When the
        // store opens, records of that version are read with the field renamed or dropped, or the
        // class removed. Without an entry, a store still holding that version can fail to open
        // with an incompatible-class error.
        mutations.addRenamer(new Renamer("oracle.rat.tfa.entity.TFAHost", 0, "password", "pass"));
        // Deleters
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.Repository", 0, "currentSizeMegabytes"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.Repository", 0, "currentSizeBytes"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.Repository", 0, "isOpen"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFALog", 0));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.FileCountInventorySwitch", 0));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.InventoryThreadPoolSize", 0));
        // A class is listed once per stored version, because a mutation covers only its own
        // version.
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFALog", 1));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.AlertClusterEviction", 1));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.AlertClusterReconfiguration", 1));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.DatabaseGeneralError", 1));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.DatabaseParameter", 1));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.FileCountInventorySwitch", 1));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.InventoryThreadPoolSize", 1));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.BlackoutInfo", 0));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFADirectory", 2, "component"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFADirectory", 4, "component"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFADirectory", 5, "component"));

        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFAReceiver", 2, "tfaHomeDir"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFAReceiver", 1, "tfaHomeDir"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.TFAMetaData", 1, "tfaHomeDir"));
        mutations.addRenamer(new Renamer("oracle.rat.tfa.entity.BlackoutEntity", 0, "targetType", "node"));
        mutations.addDeleter(new Deleter("oracle.rat.tfa.entity.BlackoutEntity", 0, "targets"));

        // The mutations must be set before the EntityStore is built, since they are applied as it
        // opens.
        storeConfig.setMutations(mutations);

        // allowCreate lets an empty environment and store be created under Properties.dbHome when
        // none exist.
        envmnt = new Environment(Properties.dbHome, envConfig);
        store = new EntityStore(envmnt, "EntityStore", storeConfig);

    }

    /*
     * setup() - create config for DB
     * 
     */
    public void setup(Properties properties) 
    throws DatabaseException 
    {
        // Opens the same home and store name as setup(), but with no mutations, the default lock
        // timeout and the default free-disk setting.
        EnvironmentConfig envConfig = new EnvironmentConfig();
        StoreConfig storeConfig = new StoreConfig();
        envConfig.setAllowCreate(true);
        envConfig.setTransactional(true);

        storeConfig.setAllowCreate(true);
        storeConfig.setTransactional(true);

        envmnt = new Environment(Properties.dbHome, envConfig);
        store = new EntityStore(envmnt, "EntityStore", storeConfig);
    }    

    public EntityStore getStore() {
        return store;
    }

    public Environment getEnvmnt() {
        return envmnt;
    }


    /*
     * lookupFile(String) - based off key, return corresponding FileEntity object
     * return
     *      FileEntity
     * params
     *      String filename - name of file to match key
     */
    public FileEntity lookupFile(String arg) {
        FileEntity temp = null;

        sda = new FileEntityDA();

        // attempt to find FileEntity based on given file name
        temp = sda.pIdx.get(arg);

        // The call only probes for null; the caught exception turns a missing key into a null
        // return.
        try {
            // get returns null if the entry does not exist, so we should not return an object then
            temp.getFileName();            
        } catch(NullPointerException e) {
            temp = null;
        }
        return temp;
    }


    /*
     * lookupHost(String) - based on key, return corresponding TFAHost object
     * return
     *      TFAHost
     * params
     *      String hostname - name of host machine to match key
     */
    public TFAHost lookupHost(String hostname) {

        TFAHost temp = null;

        // Each lookup replaces the accessor field with a fresh instance.
        hostda = new TFAHostDA();

        // attempt to find TFAHost based on given hostname
        temp = hostda.pIdx.get(hostname);

        try {
            // Since returns null if not useable i. e. does not exist, we should not return object
            temp.getHostname();            
        } catch(NullPointerException e) {
            temp = null;
        }
        return temp;
    }

    /*
     * lookupReceiver(String) - based on key, return corresponding TFAReceiver object
     * return
     *      TFAReceiver
     * params
     *      String receiverIP - key of receiver to match
     */


    public TFAReceiver lookupReceiver(String receiverIP) {

        TFAReceiver temp = null;
        receiverda = new TFAReceiverDA();

        temp = receiverda.pIdx.get(receiverIP);
        // Any NullPointerException raised inside getAttr also yields null, not only a missing
        // receiver.
        try {

            // Since returns null if not useable i. e. does not exist, we should not return object
            temp.getAttr("receivername");
        } catch(NullPointerException e) {
            temp = null;
        }
        return temp;
    }

}
