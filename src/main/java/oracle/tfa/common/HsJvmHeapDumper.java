package oracle.tfa.common;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.concurrent.atomic.AtomicBoolean;

import com.sun.management.HotSpotDiagnosticMXBean;

import oracle.rat.tfa.util.Properties;

/**
 * Dumps the heap (once per JVM) into the log directory when a thread dies of OutOfMemoryError.
 */
public class HsJvmHeapDumper {
  private static final AtomicBoolean dumped = new AtomicBoolean(false);

  public static void installDumper(Thread thread) {
    Thread.UncaughtExceptionHandler previous = thread.getUncaughtExceptionHandler();
    thread.setUncaughtExceptionHandler((t, e) -> {
      if (e instanceof OutOfMemoryError && dumped.compareAndSet(false, true)) {
        String file = Properties.logDir + File.separator + "heapdump_" + ProcessHandle.current().pid() + ".hprof";
        try {
          ManagementFactory.getPlatformMXBean(HotSpotDiagnosticMXBean.class).dumpHeap(file, true);
          System.err.println("Heap dumped to " + file + " after OutOfMemoryError in " + t.getName());
        } catch (Exception dumpError) {
          System.err.println("Heap dump to " + file + " failed: " + dumpError);
        }
      }
      previous.uncaughtException(t, e);
    });
  }
}
