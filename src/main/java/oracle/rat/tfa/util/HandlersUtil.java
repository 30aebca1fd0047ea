/*
 * Runs shell commands for the handlers and checks cron schedules. getCommandLocation resolves a
 * command name to an executable in a fixed list of system directories and caches the answer per
 * name. exec2Cmds and the execCmds wrappers run a map of labelled commands through ExecUtil with a
 * 60-second timeout, either one after another or on a parallel stream, and collect each label's
 * trimmed output. isTriggeringCron splits a five-field expression and tests each field against the
 * date's calendar values through cronFieldMatches.
 */
package oracle.rat.tfa.util;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

/**
 * OS commands for the handlers: where a command lives, running labelled commands, and cron matching.
 */
public class HandlersUtil {
  /**
   * Searched in this order, so a command present in both /bin and /usr/bin resolves to the /bin
   * copy.
   */
  private static final String[] COMMAND_DIRS = { "/bin", "/usr/bin", "/sbin", "/usr/sbin", "/usr/local/bin" };
  /**
   * Seconds, passed with TimeUnit.SECONDS to every ExecUtil call.
   */
  private static final long COMMAND_TIMEOUT = 60;
  private static final Map<String, String> locations = new ConcurrentHashMap<String, String>();

  /**
   * Absolute path of a system command, or the bare name when no system directory holds it.
   */
  public static String getCommandLocation(String name) {
    // computeIfAbsent caches the result for each name, including the bare-name fallback, so the
    // directories are searched once per name for the life of the process.
    return locations.computeIfAbsent(name, n -> {
      for (String dir : COMMAND_DIRS) {
        File cmd = new File(dir, n);
        if (cmd.isFile() && cmd.canExecute()) {
          return cmd.getAbsolutePath();
        }
      }
      TFACLogger.handlerlogger.debug("HandlersUtil : command not found in system directories : " + n);
      return n;
    });
  }

  @SuppressWarnings("rawtypes")
  public static HashMap exec2Cmds(Map cmds) {
    return exec2Cmds(cmds, false, false);
  }

  @SuppressWarnings("rawtypes")
  public static HashMap exec2Cmds(Map cmds, boolean parallel) {
    return exec2Cmds(cmds, parallel, false);
  }

  /**
   * Runs each labelled command (a command line or an argv array) and returns label to trimmed
   * stdout. parallel runs them at once; background leaves a command that outlives the timeout
   * running.
   */
  @SuppressWarnings({ "rawtypes", "unchecked" })
  public static HashMap exec2Cmds(Map cmds, boolean parallel, boolean background) {
    // A concurrent map, because the parallel stream's workers put into it at the same time; it is
    // copied into a plain HashMap on return.
    Map<Object, Object> out = new ConcurrentHashMap<Object, Object>();
    java.util.stream.Stream<Map.Entry<Object, Object>> entries = ((Map<Object, Object>) cmds).entrySet().stream();
    if (parallel) {
      entries = entries.parallel();
    }
    entries.forEach(e -> {
      Object cmd = e.getValue();
      String result;
      // An argv array is passed as is; any other value becomes a command line through
      // String.valueOf.
      if (cmd instanceof String[]) {
        result = ExecUtil.execCommand((String[]) cmd, COMMAND_TIMEOUT, TimeUnit.SECONDS, background);
      } else {
        result = ExecUtil.execCommand(String.valueOf(cmd), COMMAND_TIMEOUT, TimeUnit.SECONDS, background);
      }
      out.put(e.getKey(), result.trim());
    });
    return new HashMap(out);
  }

  @SuppressWarnings("unchecked")
  public static HashMap<String, String> execCmds(HashMap<String, String> cmds) {
    return exec2Cmds(cmds, false, false);
  }

  @SuppressWarnings("unchecked")
  public static HashMap<String, String> execCmds(HashMap<String, String> cmds, boolean parallel) {
    return exec2Cmds(cmds, parallel, false);
  }

  /**
   * Whether a five-field cron expression (minute hour day-of-month month day-of-week; *, lists,
   * ranges and steps) matches the given minute.
   */
  public static boolean isTriggeringCron(String cronExpr, Date now) {
    String[] fields = cronExpr.trim().split("\\s+");
    if (fields.length != 5) {
      TFACLogger.handlerlogger.error("HandlersUtil : invalid cron expression : " + cronExpr);
      return false;
    }
    Calendar cal = Calendar.getInstance();
    cal.setTime(now);
    // DAY_OF_WEEK counts Sunday as 1, so subtracting one gives cron numbering with Sunday as 0.
    int dow = cal.get(Calendar.DAY_OF_WEEK) - 1;
    return cronFieldMatches(fields[0], cal.get(Calendar.MINUTE), 0, 59)
        && cronFieldMatches(fields[1], cal.get(Calendar.HOUR_OF_DAY), 0, 23)
        && cronFieldMatches(fields[2], cal.get(Calendar.DAY_OF_MONTH), 1, 31)
        && cronFieldMatches(fields[3], cal.get(Calendar.MONTH) + 1, 1, 12)
        && (cronFieldMatches(fields[4], dow, 0, 7) || (dow == 0 && cronFieldMatches(fields[4], 7, 0, 7)));
  }

  private static boolean cronFieldMatches(String field, int value, int min, int max) {
    try {
      for (String part : field.split(",")) {
        int step = 1;
        int slash = part.indexOf('/');
        if (slash != -1) {
          step = Integer.parseInt(part.substring(slash + 1));
          part = part.substring(0, slash);
        }
        int from = min;
        int to = max;
        if (!part.equals("*")) {
          int dash = part.indexOf('-');
          from = Integer.parseInt(dash == -1 ? part : part.substring(0, dash));
          // A bare number with a step runs up to max, so "5/20" in the minute field matches 5, 25
          // and 45; without a step the number matches only itself.
          to = dash == -1 ? (slash == -1 ? from : max) : Integer.parseInt(part.substring(dash + 1));
        }
        // The step counts from the range start, so "1-5/2" matches 1, 3 and 5.
        if (value >= from && value <= to && (value - from) % step == 0) {
          return true;
        }
      }
    } catch (NumberFormatException e) {
      // An unparsable number makes the whole field fail to match, after logging.
      TFACLogger.handlerlogger.error("HandlersUtil : invalid cron field : " + field);
    }
    return false;
  }
}
