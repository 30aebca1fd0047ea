package oracle.rat.tfa.singletons;

import java.util.Vector;

import org.w3c.dom.Element;

import oracle.rat.tfa.type.InternalSearchString;
import oracle.rat.tfa.type.SearchString;

/**
 * What the scanner looks for, from resources/searchstrings.xml: a searchstring element with the
 * event id, the event name, whether the event triggers a trimmed collection (generatetrim) and a
 * mail (notify), holding the pattern and a file element per file type it is looked for in; and an
 * internalsearchstring element with pattern, file and script.
 */
public class AllSearchStrings
{
  private static AllSearchStrings instance = null;
  private Vector<SearchString> searchStrings = new Vector<SearchString>();
  private Vector<InternalSearchString> internalSearchStrings = new Vector<InternalSearchString>();

  public static synchronized AllSearchStrings getInstance()
  {
    if (instance == null)
    {
      instance = new AllSearchStrings();
    }
    return instance;
  }

  private AllSearchStrings()
  {
    for (Element e : ResourceXml.elements("searchstrings.xml", "searchstring"))
    {
      SearchString ss = new SearchString();
      ss.setEventId(e.getAttribute("id"));
      ss.eventName = e.getAttribute("name");
      ss.setSearchString(ResourceXml.texts(e, "pattern").get(0));
      ss.setGenerateTrim(!"false".equals(e.getAttribute("generatetrim")));
      ss.setNotify("true".equals(e.getAttribute("notify")));
      ss.getSearchFiles().addAll(ResourceXml.texts(e, "file"));
      searchStrings.add(ss);
    }
    for (Element e : ResourceXml.elements("searchstrings.xml", "internalsearchstring"))
    {
      internalSearchStrings.add(new InternalSearchString(e.getAttribute("pattern"), e.getAttribute("file"), e.getAttribute("script")));
    }
  }

  public Vector<SearchString> getSearchStrings()
  {
    return searchStrings;
  }

  public Vector<InternalSearchString> getInternalSearchStrings()
  {
    return internalSearchStrings;
  }
}
