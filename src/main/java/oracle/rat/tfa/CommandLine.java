package oracle.rat.tfa;

public class CommandLine {
  public static String logDir = null;
}
