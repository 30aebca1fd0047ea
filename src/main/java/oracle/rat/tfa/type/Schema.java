package oracle.rat.tfa.type;

/**
 * Settings of one index type: how long its documents are kept ("30d", "12h", "30m") and whether
 * changes are captured.
 */
public class Schema
{
  private String purgePolicy;
  private boolean captureChanges;

  public Schema(String purgePolicy, boolean captureChanges)
  {
    this.purgePolicy = purgePolicy;
    this.captureChanges = captureChanges;
  }

  public String getPurgePolicy()
  {
    return purgePolicy;
  }

  public boolean getCaptureChanges()
  {
    return captureChanges;
  }
}
