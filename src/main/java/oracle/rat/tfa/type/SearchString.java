/*
 * Holds one scan rule: the regular expression, the file types it applies to, the event it raises,
 * and the settings for the trimmed collection and the notification. setSearchString stores the
 * pattern text and its compiled form together, and ismatchString tests lines with the compiled
 * form. The file lists are handed out live, so callers fill them in place.
 */
package oracle.rat.tfa.type;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/**
 * A pattern the scanner looks for in the lines of the file types it names, with the event it
 * raises and how an automatic collection for that event is made.
 */
public class SearchString
{
  public String eventName;
  public String autocollectionDependency;
  public String entities;
  public String tags;

  private String eventId;
  private String searchString;
  /**
   * Stays null until setSearchString is called, and ismatchString then reports no match instead of
   * failing.
   */
  private Pattern compiled;
  private List<String> searchFiles = new ArrayList<String>();
  private List<String> extraFilesToCollect = new ArrayList<String>();
  /**
   * The fields without setters keep these defaults: score 0, no trim buffers, not disabled in ADE,
   * not clusterwide.
   */
  private int score = 0;
  private long eventStartTrimBuffer = 0;
  private long eventEndTrimBuffer = 0;
  private boolean disableInADE = false;
  private boolean generateTrim = true;
  private boolean notify = false;
  private boolean clusterwide = false;

  public SearchString()
  {
  }

  public void setEventId(String eventId)
  {
    this.eventId = eventId;
  }

  public String getEventId()
  {
    return eventId;
  }

  public void setSearchString(String searchString)
  {
    this.searchString = searchString;
    // Compiling here makes an invalid pattern fail with PatternSyntaxException when it is set, and
    // lets every line test reuse the compiled pattern.
    this.compiled = Pattern.compile(searchString);
  }

  public String getSearchString()
  {
    return searchString;
  }

  /**
   * True when the pattern is found anywhere in the line.
   */
  public boolean ismatchString(String line)
  {
    // Uses find rather than matches, so the pattern "ORA-600" matches the line "error ORA-600
    // raised".
    return compiled != null && compiled.matcher(line).find();
  }

  public List<String> getSearchFiles()
  {
    // The live list is returned, and AllSearchStrings adds the file types to it directly.
    return searchFiles;
  }

  public List<String> getExtraFilesToCollect()
  {
    return extraFilesToCollect;
  }

  public int getScore()
  {
    return score;
  }

  public long getEventStartTrimBuffer()
  {
    return eventStartTrimBuffer;
  }

  public long getEventEndTrimBuffer()
  {
    return eventEndTrimBuffer;
  }

  public boolean isDisableInADE()
  {
    return disableInADE;
  }

  public void setGenerateTrim(boolean generateTrim)
  {
    this.generateTrim = generateTrim;
  }

  public boolean getGenerateTrim()
  {
    return generateTrim;
  }

  public void setNotify(boolean notify)
  {
    this.notify = notify;
  }

  public boolean isNotify()
  {
    return notify;
  }

  public boolean isClusterwide()
  {
    return clusterwide;
  }
}
