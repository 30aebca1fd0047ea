/*
 * Checks HandlersUtil's cron matching and its labelled command runner, plus ExecUtil's handling of
 * output larger than a pipe.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class HandlersUtilTest {
  /**
   * Builds a local-time date: clear() zeroes seconds and milliseconds, and month is taken 1-based
   * and turned into Calendar's 0-based value.
   */
  private static Date at(int year, int month, int day, int hour, int minute) {
    Calendar cal = Calendar.getInstance();
    cal.clear();
    cal.set(year, month - 1, day, hour, minute);
    return cal.getTime();
  }

  @Test
  void cronExpressions() {
    // 2026-12-14 is a Monday, 2026-12-13 a Sunday
    assertTrue(HandlersUtil.isTriggeringCron("*/15 * * * *", at(2026, 12, 14, 10, 30)));
    // One minute past a multiple of 15 does not fire.
    assertFalse(HandlersUtil.isTriggeringCron("*/15 * * * *", at(2026, 12, 14, 10, 31)));
    assertTrue(HandlersUtil.isTriggeringCron("0 9 * * 1-5", at(2026, 12, 14, 9, 0)));
    // Sunday falls outside the weekday range 1-5, so the same hour does not fire.
    assertFalse(HandlersUtil.isTriggeringCron("0 9 * * 1-5", at(2026, 12, 13, 9, 0)));
    // Every field is fixed, and weekday 7 matches a Sunday, so 7 is read as Sunday.
    assertTrue(HandlersUtil.isTriggeringCron("5,10 22 13 12 7", at(2026, 12, 13, 22, 10)));
    // An expression with only four fields is rejected.
    assertFalse(HandlersUtil.isTriggeringCron("0 9 * *", at(2026, 12, 14, 9, 0)));
  }

  @Test
  void runsLabelledCommands() {
    Map<String, Object> cmds = new HashMap<String, Object>();
    cmds.put("line", HandlersUtil.getCommandLocation("echo") + " hello");
    cmds.put("argv", new String[] { HandlersUtil.getCommandLocation("sh"), "-c", "echo a-b | " + HandlersUtil.getCommandLocation("cut") + " -d- -f2" });
    // Each output comes back under its own key without its trailing newline. The line entry is
    // given as one string and the other as an argv array, so its pipe is interpreted by sh -c.
    HashMap<?, ?> out = HandlersUtil.exec2Cmds(cmds, true);
    assertEquals("hello", out.get("line"));
    assertEquals("b", out.get("argv"));
    assertTrue(HandlersUtil.getCommandLocation("sh").startsWith("/"));
  }

  @Test
  void outputLongerThanThePipeIsReturnedWhole() {
    String out = ExecUtil.execCommand(new String[] { HandlersUtil.getCommandLocation("seq"), "20000" }, 10, TimeUnit.SECONDS);
    // 20000 lines is far more than a pipe buffer holds, so the output has to be drained while the
    // process runs.
    assertTrue(out.startsWith("1\n2\n") && out.endsWith("\n20000\n"));
  }
}
