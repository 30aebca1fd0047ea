package oracle.rat.tfa.util;

public class ThreadUtilities {
  /**
   * The live thread group with the given name, or null.
   */
  public static ThreadGroup getThreadGroup(String name) {
    ThreadGroup root = Thread.currentThread().getThreadGroup();
    while (root.getParent() != null) {
      root = root.getParent();
    }
    if (root.getName().equals(name)) {
      return root;
    }
    ThreadGroup[] groups = new ThreadGroup[root.activeGroupCount() + 16];
    int count = root.enumerate(groups, true);
    for (int i = 0; i < count; i++) {
      if (groups[i].getName().equals(name)) {
        return groups[i];
      }
    }
    return null;
  }
}
