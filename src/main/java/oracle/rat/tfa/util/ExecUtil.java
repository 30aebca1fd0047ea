package oracle.rat.tfa.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import oracle.rat.tfa.exceptions.TFAValidationException;

/**
 * Utility class for executing Shell Commands
 */
public class ExecUtil {

  /**
   * Execute a command as TFA OWNER
   *
   * @param commands
   * @param timeout
   * @param unit
   * @return String
   */
  public static String execCommand(String[] commands, long timeout, TimeUnit unit) {
    // Overloads without a user run as Properties.daemonOwner. Unless a background flag is passed,
    // a timeout kills the process.
    return execCommand(Properties.daemonOwner, commands, timeout, unit, false);
  }

  /**
   * Execute a command as TFA OWNER
   *
   * @param commands
   * @param timeout
   * @param unit
   * @return String
   */
  public static String execCommand(String[] commands, long timeout, TimeUnit unit, boolean background) {
    return execCommand(Properties.daemonOwner, commands, timeout, unit, background);
  }

  /**
   * Execute a command as TFA OWNER
   *
   * @param command
   * @param timeout
   * @param unit
   * @return String
   */
  public static String execCommand(String command, long timeout, TimeUnit unit) {
    return execCommand(Properties.daemonOwner, new String[] { command }, timeout, unit, false);
  }

  /**
   * Execute a command as TFA OWNER
   *
   * @param command
   * @param timeout
   * @param unit
   * @return String
   */
  public static String execCommand(String command, long timeout, TimeUnit unit, boolean background) {
    return execCommand(Properties.daemonOwner, new String[] { command }, timeout, unit, background);
  }

  /**
   * Execute a command as a user with su
   *
   * @param user
   * @param command
   * @param timeout
   * @param unit
   * @return String
   */
  public static String execCommand(String user, String command, long timeout, TimeUnit unit) {
    return execCommand(user, new String[] { command }, timeout, unit, false);
  }

  /**
   * Execute a command as a user with su
   *
   * @param user
   * @param commands
   * @param timeout
   * @param unit
   * @return String
   */
  public static String execCommand(String user, String[] commands, long timeout, TimeUnit unit) {
    return execCommand(user, commands, timeout, unit, false);
  }

  /**
   * Execute a command as a user with su
   *
   * @param user
   * @param commands
   * @param timeout
   * @param unit
   * @param background
   * @return
   */
  public static String execCommand(String user, String[] commands, long timeout, TimeUnit unit, boolean background) {
    // Stays empty on every failure path: launch error, timeout, interruption or an empty array.
    // Callers cannot tell these apart from a command that printed nothing.
    String retval = "";
    BufferedReader stdout = null, stderr = null;

    // A single command string either goes to su -c, where the user's shell parses it, or is split
    // on whitespace by Runtime.exec with no quoting. An array with several elements is run as an
    // argv list, or joined by single spaces into one su -c string when the user is switched. An
    // empty array fails to start and ends in the generic catch.
    boolean oneCmd = (commands.length == 1);
    try {
      Process proc;
      // The user is switched only when the daemon runs as root and the target is someone else.
      // Otherwise the user argument is ignored and the command runs as the current process owner.
      // A null user throws here and the generic catch absorbs it.
      if (Properties.daemonOwner.equals("root") && !user.equals("root")) {
        TFACLogger.logger.debug("Running Command: su " + user + " -c " + Arrays.toString(commands));
        if (oneCmd) {
          proc = new ProcessBuilder("su", user, "-c", commands[0]).start();
        } else {
          proc = new ProcessBuilder("su", user, "-c", String.join(" ", commands)).start();
        }
      } else {
        TFACLogger.logger.debug("Running Command: " + Arrays.toString(commands));
        Runtime rt = Runtime.getRuntime();
        if (oneCmd) {
          proc = rt.exec(commands[0]);
        } else {
          proc = rt.exec(commands);
        }
      }
      StringBuilder outBuf = new StringBuilder(), errBuf = new StringBuilder();
      Thread outReader = drain(proc.getInputStream(), outBuf);
      Thread errReader = drain(proc.getErrorStream(), errBuf);

      try {

        TFACLogger.logger.debug("ExecUtil Waiting for process to exit ...");
        // Output is drained while the process runs and is returned only if the process exits
        // within the timeout. On timeout the result stays empty.
        if (proc.waitFor(timeout, unit)) {
          TFACLogger.logger.debug("ExecUtil Process exited with: " + proc.exitValue());
          outReader.join();
          errReader.join();

          String stdoutData = "";
          String stderrData = "";
          try {
            String s = null;
            stdout = new BufferedReader(new StringReader(outBuf.toString()));
            stderr = new BufferedReader(new StringReader(errBuf.toString()));
            while ((s = stdout.readLine()) != null) {
              TFACLogger.logger.debug("ExecUtil, line : " + s);
              // Each line is re-terminated with \n, so non-empty output always ends with a newline
              // whatever the original line endings were.
              stdoutData += s + "\n";
            }
            // stderr is collected for the debug log only and is never returned.
            while ((s = stderr.readLine()) != null) {
              stderrData += s + "\n";
            }

            TFACLogger.logger.debug("ExecUtil, stdout content : " + stdoutData);
            TFACLogger.logger.debug("ExecUtil, stderr content : " + stderrData);
          } catch (IOException ioe) {
            TFACLogger.logger
                .debug("ExecUtil, Caught Exception in IOException when executing the Command " + Arrays.toString(commands));
            TFACLogger.logger.debug("ExecUtil, Message: " + ioe.getMessage());
            StringWriter sw = new StringWriter();
            ioe.printStackTrace(new PrintWriter(sw));
            String exceptionAsString = sw.toString();
            TFACLogger.logger.debug("ExecUtil stacktrace " + exceptionAsString);
          }
          // If reading fails partway, the stdout gathered before the error is still returned.
          retval = stdoutData;
        } else {
          // In background mode a timed-out process is left running rather than destroyed.
          if (!background) {
            TFACLogger.logger.info("ExecUtil, timed out when executing the Command " + Arrays.toString(commands));
          } else {
            TFACLogger.logger.info("ExecUtil, cron job will continue in background. Command " + Arrays.toString(commands));
          }
          if (!background) {
            TFACLogger.logger.debug("ExecUtil Process has not exited ... destroying");

            // Escalation is destroy, wait 3 seconds, then destroyForcibly and wait 3 more. A
            // non-background call can therefore block for the timeout plus about 6 seconds.
            proc.destroy();

            if (proc.waitFor(3, TimeUnit.SECONDS)) {
              TFACLogger.logger.debug("ExecUtil Destruction exit code: " + proc.exitValue());
            } else {
              TFACLogger.logger.debug("ExecUtil Attempting forcible destruction ...");

              proc.destroyForcibly();

              if (proc.waitFor(3, TimeUnit.SECONDS)) {
                TFACLogger.logger.debug("ExecUtil Process forcibly destroyed ... exit code: " + proc.exitValue());
              }
            }
          }
        }
      } catch (InterruptedException ie) {
        TFACLogger.logger.error("InterruptedException while executing command : " + String.join(" ", commands), ie);
        Thread.currentThread().interrupt();
      }

    } catch (IOException ioe) {
      TFACLogger.logger.debug("Caught Exception in IOException when executing Command " + Arrays.toString(commands));
      TFACLogger.logger.debug("Message: " + ioe.getMessage());

      StringWriter sw = new StringWriter();
      ioe.printStackTrace(new PrintWriter(sw));
      String exceptionAsString = sw.toString();
      TFACLogger.logger.debug("ExecUtil stacktrace " + exceptionAsString);

    } catch (Exception e) {
      TFACLogger.logger.debug("Caught Exception in" + Thread.currentThread().getName()
          + " when executing Command " + Arrays.toString(commands));
    }
    TFACLogger.logger.debug("ExecUtil retval : " + retval);
    return retval;
  }

  /**
   * Practically execCommand but without consuming stdout.
   *
   * @param executable
   * @return Process
   * @throws TFAValidationException
   * @throws IOException
   */
  public static Process execute(String executable) throws TFAValidationException, IOException {
    // A null argument array means no arguments, a null user runs without su, and a null
    // environment keeps the inherited one.
    return execute(executable, null, null, null);
  }

  /**
   * Practically execCommand but without consuming stdout.
   *
   * @param executable
   * @param argument
   * @return Process
   * @throws TFAValidationException
   * @throws IOException
   */
  public static Process execute(String executable, String argument) throws TFAValidationException, IOException {
    return execute(executable, new String[] { argument }, null, null);
  }

  /**
   * Practically execCommand but without consuming stdout.
   *
   * @param executable
   * @param arguments
   * @return Process
   * @throws TFAValidationException
   * @throws IOException
   */
  public static Process execute(String executable, String[] arguments) throws TFAValidationException, IOException {
    return execute(executable, arguments, null, null);
  }

  /**
   * Practically execCommand but without consuming stdout.
   *
   * @param executable
   * @param arguments
   * @param user
   * @return Process
   * @throws TFAValidationException
   * @throws IOException
   */
  public static Process execute(String executable, String[] arguments, String user) throws TFAValidationException, IOException {
    return execute(executable, arguments, user, null);
  }

  /**
   * Practically execCommand but without consuming stdout.
   *
   * @param executable
   * @param arguments
   * @param user
   * @param environment
   * @return Process
   * @throws TFAValidationException
   * @throws IOException
   */
  public static Process execute(String executable, String[] arguments, String user, Map<String, String> environment)
      throws TFAValidationException, IOException {
    Process process = null;
    try {
      // The validated value, not the caller's string, is what gets run.
      executable = Security.validate(executable, ValidateType.EXECUTABLE);
    } catch (TFAValidationException tve) {
      TFACLogger.logger.error("Failed to validate executable : " + executable + " : " + tve.getMessage(), tve);
      throw tve;
    }
    List<String> args = new ArrayList<String>();
    if (arguments != null) {
      for (String arg : arguments) {
        try {
          // Arguments that validate to null are dropped silently. Any rejected argument aborts the
          // whole call before anything is started.
          arg = Security.validate(arg, ValidateType.ARGUMENT);
          if (arg != null) {
            args.add(arg);
          }
        } catch (TFAValidationException tve) {
          TFACLogger.logger.error("Failed to validate arguments : " + arguments + " : " + tve.getMessage(), tve);
          throw tve;
        }
      }
    }

    List<String> cmd = new ArrayList<String>();
    // With a user, executable and arguments are joined by single spaces into one su -c string that
    // the user's shell re-parses, so argument boundaries are lost. Without a user, each argument
    // stays a separate argv entry. An empty user counts as none.
    if (user != null && user.length() > 0) {
      cmd.add("su");
      cmd.add(user);
      cmd.add("-c");
      String command = executable + " " + String.join(" ", args);
      TFACLogger.logger.debug("Command to run on switching user : " + command);
      cmd.add(command);
    } else {
      cmd.add(executable);
      if (args.size() > 0) {
        cmd.addAll(args);
      }
      TFACLogger.logger.debug("Command to run : " + String.join(" ", cmd));
    }

    ProcessBuilder pb = new ProcessBuilder(cmd);

    if (environment != null && environment.size() > 0) {
      // Entries are layered over the inherited environment and replace any variable with the same
      // name.
      environment.forEach((k, v) -> pb.environment().put(k, v));
    }

    try {
      // The caller owns the returned process and must drain or close its streams, since nothing
      // here reads them.
      process = pb.start();
    } catch (IOException ioe) {
      TFACLogger.logger.error("IOException while executing command : " + ioe.getMessage(), ioe);
      throw ioe;
    }

    return process;
  }

  private static Thread drain(InputStream in, StringBuilder sink) {
    Thread t = new Thread(() -> {
      char[] buf = new char[8192];
      try (InputStreamReader r = new InputStreamReader(in)) {
        int n;
        while ((n = r.read(buf)) != -1) {
          sink.append(buf, 0, n);
        }
      } catch (IOException ioe) {
        TFACLogger.logger.debug("ExecUtil, stream read ended: " + ioe.getMessage());
      }
    });
    t.setDaemon(true);
    t.start();
    return t;
  }
}
