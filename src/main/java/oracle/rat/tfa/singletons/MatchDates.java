package oracle.rat.tfa.singletons;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.Element;

import oracle.rat.tfa.entity.FileEntity;
import oracle.rat.tfa.type.DateFormatType;
import oracle.rat.tfa.util.DateSearchResult;

/**
 * The timestamp formats of resources/dateformats.xml, in the order they are tried: a dateformat
 * element with expression (the regular expression that finds the timestamp in a line) and format
 * (the SimpleDateFormat pattern that reads it).
 */
public class MatchDates
{
  private static MatchDates instance = null;
  private Map<DateFormatType, Pattern> formats = new LinkedHashMap<DateFormatType, Pattern>();

  public static synchronized MatchDates getInstance()
  {
    if (instance == null)
    {
      instance = new MatchDates();
    }
    return instance;
  }

  private MatchDates()
  {
    for (Element e : ResourceXml.elements("dateformats.xml", "dateformat"))
    {
      DateFormatType dft = new DateFormatType(e.getAttribute("expression"), e.getAttribute("format"));
      formats.put(dft, Pattern.compile(dft.getDatePatternExpression()));
    }
  }

  /**
   * The first format found in the line; only the file's own date pattern when it has one.
   */
  public DateSearchResult searchForDate(String line, FileEntity fileEntity)
  {
    String own = fileEntity == null ? null : fileEntity.getDatePattern();
    for (DateFormatType dft : formats.keySet())
    {
      if (own == null || own.equals(dft.getDatePatternExpression()))
      {
        DateSearchResult res = searchReuseFormat(line, dft);
        if (res != null)
        {
          return res;
        }
      }
    }
    return null;
  }

  public DateSearchResult searchReuseFormat(String line, DateFormatType dft)
  {
    Pattern p = formats.get(dft);
    Matcher m = (p != null ? p : Pattern.compile(dft.getDatePatternExpression())).matcher(line);
    if (!m.find())
    {
      return null;
    }
    try
    {
      Date date = new SimpleDateFormat(dft.getDateFormat(), Locale.US).parse(m.group());
      return new DateSearchResult(dft, date);
    }
    catch (ParseException e)
    {
      return null;
    }
  }
}
