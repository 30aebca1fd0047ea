package oracle.rat.tfa.type;

/**
 * A timestamp format: the regular expression that finds it in a line and the SimpleDateFormat
 * pattern that parses what it finds.
 */
public class DateFormatType
{
  private String datePatternExpression;
  private String dateFormat;

  public DateFormatType(String datePatternExpression, String dateFormat)
  {
    this.datePatternExpression = datePatternExpression;
    this.dateFormat = dateFormat;
  }

  public String getDatePatternExpression()
  {
    return datePatternExpression;
  }

  public String getDateFormat()
  {
    return dateFormat;
  }
}
