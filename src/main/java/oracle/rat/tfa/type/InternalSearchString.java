package oracle.rat.tfa.type;

import java.util.regex.Pattern;

/**
 * A pattern watched for in one file type that runs an internal script when a line matches.
 */
public class InternalSearchString
{
  private String searchString;
  private String searchFile;
  private String script;

  public InternalSearchString(String searchString, String searchFile, String script)
  {
    this.searchString = searchString;
    this.searchFile = searchFile;
    this.script = script;
  }

  public String getSearchString()
  {
    return searchString;
  }

  public String getSearchFile()
  {
    return searchFile;
  }

  public String getScript()
  {
    return script;
  }

  public boolean ismatch(String line)
  {
    return Pattern.compile(searchString).matcher(line).find();
  }
}
