package oracle.rat.tfa.type;

/**
 * A directory TFA collects from, with the database, instance and SR it belongs to and who may
 * read it ("public" or "private").
 */
public class DirectoryMappingType
{
  public String directoryPath;
  public String database;
  public String instance;
  public String srNumber;
  public String permission;

  public DirectoryMappingType(String directoryPath, String database, String instance, String srNumber, String permission)
  {
    this.directoryPath = directoryPath;
    this.database = database;
    this.instance = instance;
    this.srNumber = srNumber;
    this.permission = permission;
  }
}
