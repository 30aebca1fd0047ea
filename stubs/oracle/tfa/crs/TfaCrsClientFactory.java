package oracle.tfa.crs;

/**
 * Stand-in for the cluster software's client library (shipped outside this tree against the
 * cluster's own jars): hands out the resource query helper for a cluster home.
 */
public class TfaCrsClientFactory {

  public static SrvmHelperWrapper srvmHelper(String crsHome) {
    return new SrvmHelperWrapper();
  }
}
