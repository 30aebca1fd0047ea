package oracle.rat.tfa.util;

import java.util.TimeZone;

public class TimeZoneUtil {
  /**
   * The zone of the daemon's session: TZ when set, else the JVM default.
   */
  public static String getSessionTimeZone() {
    String tz = System.getenv("TZ");
    return tz != null && tz.trim().length() > 0 ? tz.trim() : TimeZone.getDefault().getID();
  }

  /**
   * The cluster's zone, which is the host's; null when no cluster software is configured.
   */
  public static String getCRSTimeZone() {
    return Properties.getCRSHome() == null ? null : TimeZone.getDefault().getID();
  }

  /**
   * Hours to add to a wall-clock time of the remote zone to get the same instant in the local
   * (session) zone.
   */
  public static int getDifferenceBetweenLocalAndRemoteTZ(String remoteTz) {
    String local = Properties.timezone != null ? Properties.timezone : getSessionTimeZone();
    return offsetHours(local) - offsetHours(remoteTz);
  }

  /**
   * Hours to add to a JVM-default wall-clock time to get the session zone's.
   */
  public static int getDifferenceBetweenDefaultAndSessionTZ() {
    return offsetHours(getSessionTimeZone()) - offsetHours(TimeZone.getDefault().getID());
  }

  private static int offsetHours(String zone) {
    return TimeZone.getTimeZone(zone).getOffset(System.currentTimeMillis()) / (60 * 60 * 1000);
  }
}
