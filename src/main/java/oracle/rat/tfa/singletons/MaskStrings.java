package oracle.rat.tfa.singletons;

import java.util.Vector;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.MaskString;

/**
 * What collections mask, from the mask elements (original, a regular expression, and
 * replacement) of resources/maskstrings.xml. Null when the install masks nothing.
 */
public class MaskStrings
{
  private static MaskStrings instance = null;
  private Vector<MaskString> maskStrings = null;

  public static synchronized MaskStrings getInstance()
  {
    if (instance == null)
    {
      instance = new MaskStrings();
    }
    return instance;
  }

  private MaskStrings()
  {
    for (Element e : ResourceXml.elements("maskstrings.xml", "mask"))
    {
      if (maskStrings == null)
      {
        maskStrings = new Vector<MaskString>();
      }
      maskStrings.add(new MaskString(e.getAttribute("original"), e.getAttribute("replacement")));
    }
  }

  public Vector<MaskString> getMaskStrings()
  {
    return maskStrings;
  }
}
