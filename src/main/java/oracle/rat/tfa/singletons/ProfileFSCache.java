/*
 * Lazily builds the single shared cache, passing the index name "profileindex" to BaseCache;
 * getInstance is synchronized so concurrent first calls create one instance.
 */
package oracle.rat.tfa.singletons;

/**
 * Cache index of the cluster resource profiles.
 */
public class ProfileFSCache extends BaseCache {

    private static ProfileFSCache instance = null;

    public static synchronized ProfileFSCache getInstance() {
        if (instance == null) {
            instance = new ProfileFSCache();
        }
        return instance;
    }

    private ProfileFSCache() {
        super("profileindex");
    }
}
