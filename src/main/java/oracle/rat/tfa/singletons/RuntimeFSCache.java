/*
 * Lazily builds the single shared cache, passing the index name "runtimeindex" to BaseCache;
 * getInstance is synchronized so concurrent first calls create one instance.
 */
package oracle.rat.tfa.singletons;

/**
 * Cache index of the cluster resource runtime states.
 */
public class RuntimeFSCache extends BaseCache {

    private static RuntimeFSCache instance = null;

    public static synchronized RuntimeFSCache getInstance() {
        if (instance == null) {
            instance = new RuntimeFSCache();
        }
        return instance;
    }

    private RuntimeFSCache() {
        super("runtimeindex");
    }
}
