package oracle.rat.tfa.type;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An Oracle release number major.maintenance.fusionMw.component.platform, read from an alert-log
 * banner line ("Oracle Database ... Release 12.2.0.1.0 ...", the last dotted number wins) or
 * from the stored form that toString gives. toString is null when no number was found.
 */
public class OracleVersionType
{
  private static final Pattern VERSION = Pattern.compile("\\d+(\\.\\d+)+");
  private int[] parts = new int[5];
  private boolean found = false;

  public OracleVersionType(String text, boolean fromAlertLogBanner)
  {
    String version = null;
    Matcher m = VERSION.matcher(text == null ? "" : text.trim());
    if (fromAlertLogBanner) {
      while (m.find()) {
        version = m.group();
      }
    } else if (m.matches()) {
      version = m.group();
    }
    if (version != null) {
      String[] nums = version.split("\\.");
      for (int i = 0; i < nums.length && i < parts.length; i++) {
        parts[i] = Integer.parseInt(nums[i]);
      }
      found = true;
    }
  }

  public int getMajorRelNum()
  {
    return parts[0];
  }

  public int getMaintenanceRelNum()
  {
    return parts[1];
  }

  public int getFusionMwRelNum()
  {
    return parts[2];
  }

  public int getCompRelNum()
  {
    return parts[3];
  }

  public int getPlatRelNum()
  {
    return parts[4];
  }

  @Override
  public String toString()
  {
    if (!found) {
      return null;
    }
    return parts[0] + "." + parts[1] + "." + parts[2] + "." + parts[3] + "." + parts[4];
  }
}
