/*
 * Serialises writes to each IndexWriter with a ReentrantLock kept per writer. Callers call
 * beginWrite before a write and endWrite after it, on the same thread, so writes through one
 * writer never overlap.
 */
package oracle.rat.tfa.singletons;

import java.util.HashMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.lucene.index.IndexWriter;

/**
 * One lock per index writer, held around a write.
 */
public class ProtectWrite {

    private static ProtectWrite instance = null;
    private HashMap<IndexWriter, ReentrantLock> locks = new HashMap<IndexWriter, ReentrantLock>();

    public static synchronized ProtectWrite getInstance() {
        if (instance == null) {
            instance = new ProtectWrite();
        }
        return instance;
    }

    /**
     * Synchronized so that two threads asking for a writer's lock at the same moment receive the
     * same lock object.
     */
    private synchronized ReentrantLock lockFor(IndexWriter writer) {
        return locks.computeIfAbsent(writer, w -> new ReentrantLock());
    }

    public void beginWrite(IndexWriter writer) {
        lockFor(writer).lock();
    }

    public void endWrite(IndexWriter writer) {
        // unlock throws IllegalMonitorStateException when the calling thread does not hold this
        // writer's lock, as with an endWrite that has no matching beginWrite.
        lockFor(writer).unlock();
    }
}
