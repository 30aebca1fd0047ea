package oracle.rat.tfa;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.jupiter.api.Test;

import oracle.rat.tfa.analysis.Globals.Global;

class RemoteCollectionMonitorTest
{
  @Test
  void stoppingOneCollectionsMonitorLeavesTheNextOneFollowingItsNodes() throws Exception
  {
    new RemoteCollectionMonitor("c-stopped", new LinkedBlockingQueue<String>(), new HashSet<String>()).stopThread();
    LinkedBlockingQueue<String> statuses = new LinkedBlockingQueue<String>();
    Global.remoteColMessages.put("c-next", new LinkedBlockingQueue<String>(List.of("remotediagmonitor:node2:Completed")));
    RemoteCollectionMonitor next = new RemoteCollectionMonitor("c-next", statuses, new HashSet<String>(Set.of("node2")));
    Thread thread = new Thread(next);
    thread.start();
    // Wakes its 10 s wait early; a queued message alone does not.
    while (thread.isAlive())
    {
      synchronized (next)
      {
        next.notifyAll();
      }
      thread.join(100);
    }
    assertEquals("node2!Completed", statuses.poll());
  }
}
