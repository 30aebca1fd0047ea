package oracle.rat.tfa;

import java.io.File;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.io.FileUtils;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.entity.TFAHost;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * The repository where collections are written. Its directory and size limit in MB come from the
 * keys repositorydir and reposizeMB of config.properties (default <tfaHome>/repository, 10240 MB).
 * It is open while the files under it take less than the limit, and closed when full.
 */
public class RepositoryManager
{
  private static RepositoryManager instance = null;

  public static synchronized RepositoryManager getInstance()
  {
    if (instance == null)
    {
      instance = new RepositoryManager();
    }
    return instance;
  }

  private RepositoryManager()
  {
  }

  /**
   * Read on each call, so a change of the setting takes effect at once; created when missing.
   */
  public String getDirectory()
  {
    String directory = Utilities.getpropertyValue("repositorydir", Properties.configPropertiesFile);
    if (directory == null || directory.trim().isEmpty())
    {
      directory = Properties.getTFAHome() + File.separator + "repository";
    }
    File dir = new File(directory.trim());
    if (!dir.isDirectory() && dir.mkdirs())
    {
      TFACLogger.logger.info("Created repository " + dir);
    }
    return dir.getPath();
  }

  public long getMaxSizeMegabytes()
  {
    String size = Utilities.getpropertyValue("reposizeMB", Properties.configPropertiesFile);
    if (size == null || size.trim().isEmpty())
    {
      return 10240;
    }
    return Long.parseLong(size.trim());
  }

  public long getCurrentSizeMegabytes()
  {
    return FileUtils.sizeOfDirectory(new File(getDirectory())) / (1024 * 1024);
  }

  public boolean isRepositoryOpen()
  {
    return getCurrentSizeMegabytes() < getMaxSizeMegabytes();
  }

  /**
   * One line: host!directory!maxSizeMB!currentSizeMB!OPEN|CLOSED.
   */
  public void printRepository(PrintWriter writer)
  {
    long current = getCurrentSizeMegabytes();
    long max = getMaxSizeMegabytes();
    writer.println(new Host().getHostname().trim() + "!" + getDirectory() + "!" + max + "!" + current + "!"
        + (current < max ? "OPEN" : "CLOSED"));
  }

  /**
   * Asks each node named by -node in the diagcollect arguments (this node when none, every node for
   * "all") whether its repository is open. Returns null when all are, else the closed nodes joined
   * by commas.
   */
  public static String checkRepositoryIsOpenInNodes(String actionArgs)
  {
    String myHost = new Host().getHostname().trim();
    List<String> nodes = new ArrayList<String>();
    String[] tokens = actionArgs.trim().split("\\s+");
    for (int i = 0; i < tokens.length - 1; i++)
    {
      if (tokens[i].equalsIgnoreCase("-node"))
      {
        String value = tokens[i + 1];
        if (value.equalsIgnoreCase("all"))
        {
          nodes.addAll(TFAHost.getHostsInTFA());
        }
        else if (!value.equalsIgnoreCase("local"))
        {
          nodes.addAll(Arrays.asList(value.split(",")));
        }
        break;
      }
    }
    if (nodes.isEmpty())
    {
      nodes.add(myHost);
    }

    List<String> closed = new ArrayList<String>();
    for (String node : nodes)
    {
      node = node.trim();
      boolean open;
      if (node.equalsIgnoreCase(myHost))
      {
        open = getInstance().isRepositoryOpen();
      }
      else
      {
        String reply = Utilities.processRequestOnRemoteNode(node, myHost + ":checkrepositoryisopen:");
        open = !reply.equals("Repository is full and closed");
      }
      if (!open)
      {
        TFACLogger.logger.info("Repository is full and closed in " + node);
        closed.add(node);
      }
    }
    return closed.isEmpty() ? null : String.join(",", closed);
  }
}
