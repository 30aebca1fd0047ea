/*
 * Builds a collection path from configuration values. setBase resolves a base directory,
 * setDirectory places a dotted relative path under it, and setExceptions turns exception names
 * into full paths under that directory. Each step reads the previous result, so call them in that
 * order.
 */
package oracle.rat.tfa.type;

import java.io.File;
import java.util.Vector;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Properties;

public class CollectAllDirectoryByFile
{
  private String component;
  private String base;
  private String directory;
  private Vector<String> exceptions = new Vector<String> ();

  public CollectAllDirectoryByFile()
  {
    super();
  }

  /**
   * @param component the component to set
   */
  public void setComponent(String component)
  {
    this.component = component;
  }

  public String getComponent()
  {
    return this.component;
  }

  public void setBase(String base)
  {
    // Both keywords are matched case-sensitively; if the matching property is null, base keeps its
    // earlier value.
    if (base.equals("ORACLE_BASE"))
    {
      if (Properties.getOracleBase() != null)
      {
        this.base = Properties.getOracleBase();
      }
    }
    else if (base.equals("GIHOME"))
    {
      if (Properties.getCRSHome() != null)
      {
        this.base = Properties.getCRSHome();
      }
    }
    else
    {
      this.base = base.toLowerCase();
    }
  }

  public String getBase()
  {
    return this.base;
  }

  public void setDirectory(String directory)
  {
    // Example with base /u01 on a '/' system: "Diag.HOSTNAME" lowers to "diag.hostname", then
    // becomes "diag/hostname", then "diag/<host>", giving /u01/diag/<host>.
    String dir = directory.toLowerCase();
    if (dir.contains("."))
    {
      dir = dir.replace(".", File.separator);
    }
    if (dir.contains("hostname"))
    {
      dir = dir.replace("hostname", new Host().getHostname());
    }
    this.directory = getBase() + File.separator + dir;
  }

  public String getDirectory()
  {
    return this.directory;
  }

  public void setExceptions(Vector<String> exceptions)
  {
    Vector<String> vec = new Vector<String> ();
    String prefix = getDirectory();
    for (String exception : exceptions)
    {
      vec.add(prefix + File.separator + exception.toLowerCase());
    }
    this.exceptions = vec;
  }

  public Vector<String> getExceptions()
  {
    return this.exceptions;
  }
}
