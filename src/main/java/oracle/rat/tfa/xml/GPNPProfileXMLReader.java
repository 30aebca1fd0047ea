package oracle.rat.tfa.xml;

import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFACLogger;
import oracle.rat.tfa.util.Utilities;

/**
 * Reads the local cluster profile: the GPNP_PROFILE file of tfa_setup.txt, else
 * &lt;CRS_HOME&gt;/gpnp/profiles/peer/profile.xml. Nodes of one cluster share its ClusterUId, so they
 * share the hash key.
 */
public class GPNPProfileXMLReader
{
  private static GPNPProfileXMLReader instance = null;

  public static synchronized GPNPProfileXMLReader getInstance()
  {
    if (instance == null)
    {
      instance = new GPNPProfileXMLReader();
    }
    return instance;
  }

  private GPNPProfileXMLReader()
  {
  }

  /**
   * SHA-256 of the profile's ClusterUId in hex; null without a profile or cluster id.
   */
  public String getHashKey()
  {
    String profile = Utilities.getpropertyValue("GPNP_PROFILE", Properties.tfaPropertiesFile);
    if (profile == null && Properties.getCRSHome() != null)
    {
      profile = Properties.getCRSHome() + File.separator + "gpnp" + File.separator + "profiles"
          + File.separator + "peer" + File.separator + "profile.xml";
    }
    if (profile == null || !new File(profile).exists())
    {
      TFACLogger.logger.info("No cluster profile found");
      return null;
    }
    try
    {
      DocumentBuilderFactory dbFactory = DocumentBuilderFactory.newInstance();
      dbFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
      DocumentBuilder dBuilder = dbFactory.newDocumentBuilder();
      Element root = dBuilder.parse(new File(profile)).getDocumentElement();
      String clusterId = root.getAttribute("ClusterUId");
      if (clusterId.length() == 0)
      {
        TFACLogger.logger.info("No ClusterUId in cluster profile " + profile);
        return null;
      }
      byte[] digest = MessageDigest.getInstance("SHA-256").digest(clusterId.getBytes(StandardCharsets.UTF_8));
      return String.format("%064x", new BigInteger(1, digest));
    }
    catch (Exception e)
    {
      TFACLogger.logger.error("Failed to read cluster profile " + profile + " : " + e.getMessage(), e);
      return null;
    }
  }
}
