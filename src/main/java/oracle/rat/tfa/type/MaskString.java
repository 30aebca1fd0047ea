package oracle.rat.tfa.type;

/**
 * A regular expression masked in collected files and what replaces it.
 */
public class MaskString
{
  private String original;
  private String replacement;

  public MaskString(String original, String replacement)
  {
    this.original = original;
    this.replacement = replacement;
  }

  public String getOriginal()
  {
    return original;
  }

  public String getReplacement()
  {
    return replacement;
  }
}
