package oracle.rat.tfa.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Directed graph kept as the list of children of each node.
 */
public class Graph<T>
{
  private HashMap<T, List<T>> children = new HashMap<>();

  public void addEgde(T src, T dest)
  {
    children.computeIfAbsent(src, k -> new ArrayList<>()).add(dest);
  }

  /**
   * Returns null when the node has no children.
   */
  public List<T> getChildren(T node)
  {
    return children.get(node);
  }

  /**
   * True when destination is child itself or lies below it.
   */
  public boolean isAChild(T child, T destination)
  {
    return isAChild(child, destination, new ArrayList<T>());
  }

  private boolean isAChild(T node, T destination, List<T> seen)
  {
    if (node.equals(destination))
    {
      return true;
    }
    seen.add(node);
    if (children.get(node) != null)
    {
      for (T next : children.get(node))
      {
        if (!seen.contains(next) && isAChild(next, destination, seen))
        {
          return true;
        }
      }
    }
    return false;
  }
}
