package oracle.rat.tfa.singletons;

/**
 * Cache index of the telemetry records kept in memory.
 */
public class IMCache extends BaseCache {

    private static IMCache instance = null;

    public static synchronized IMCache getInstance() {
        if (instance == null) {
            instance = new IMCache();
        }
        return instance;
    }

    private IMCache() {
        super("cacheindex");
    }
}
