/*
 * Loads the LCM settings from the configuration properties file into one process-wide instance and
 * hands them to callers. The constructor reads the enable flag, the archive store type, size and
 * location, and the two retention policies. For an object store it also reads the credentials from
 * a wallet under the lcm directory. Each setter updates its field and then writes the same key
 * back to the configuration file, so memory and file stay in step. Retention maps are written back
 * in the same "name,period:days;" form that retentionPolicyToMap parses, and localRetentionPeriod
 * resolves a component path to the most specific rule that matches it.
 */
package oracle.tfa.lcm;

import java.nio.file.Paths;
import java.time.Period;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import oracle.rat.tfa.entity.Host;
import oracle.rat.tfa.util.Output;
import oracle.rat.tfa.util.Properties;
import oracle.rat.tfa.util.TFAWallet;
import oracle.rat.tfa.util.Utilities;

/**
 * LCM policy settings, read from the TFA configuration properties.
 */
public class LCMPolicy
{
    public static final String STORE_TYPE_OBSTORE = "obstore";
    public static final String STORE_TYPE_SHARED_FS = "nfs";

    /**
     * Shared instance, created by the first call to instance(String); instance() fails until that
     * call has been made.
     */
    private static LCMPolicy g_instance = null;

    private String m_lcmHome = null;
    private String m_curHostname = null;

    private boolean m_lcmEnabled = false;
    private String m_archiveStoreType = null;
    private long m_archiveStoreSize = 0;
    private String m_archiveLocation = null;
    private String m_obsUserAndPasswd = null;
    private Map<String, Period> m_localRetentionPolicy = new HashMap<>();
    private Map<String, Period> m_archiveRetentionPolicy = new HashMap<>();

    /**
     * Creates the instance lazily under the class lock; on later calls the ahfHome argument is
     * ignored and the existing instance is returned.
     */
    public synchronized static LCMPolicy instance(String ahfHome) throws LCMException
    {
        if (g_instance == null)
            g_instance = new LCMPolicy(ahfHome);

        return g_instance;
    }

    public synchronized static LCMPolicy instance() throws LCMException
    {
        if (g_instance == null)
            throw new LCMException("No LCMPolicy instance exists");

        return g_instance;
    }

    public LCMPolicy(String ahfHome) throws LCMException
    {
        // For example, ahfHome "/opt/ahf" gives "/opt/ahf/lcm", and the wallet is opened in that
        // same directory.
        m_lcmHome = Paths.get(ahfHome, "lcm").toString();
        m_curHostname = new Host().getHostname();

        m_lcmEnabled = Boolean.parseBoolean(Utilities.getpropertyValue("lcm.isEnabled",
            Properties.configPropertiesFile));

        m_archiveStoreType = Utilities.getpropertyValue("lcm.archiveStoreType",
            Properties.configPropertiesFile);

        String temp = Utilities.getpropertyValue("lcm.archiveStoreSize",
            Properties.configPropertiesFile);
        // The value must parse as a long; anything else throws NumberFormatException out of the
        // constructor.
        if (temp != null)
            m_archiveStoreSize = Long.parseLong(temp.trim());

        m_archiveLocation = Utilities.getpropertyValue("lcm.archiveLocation",
            Properties.configPropertiesFile);

        temp = Utilities.getpropertyValue("lcm.localRetentionPolicy", Properties.configPropertiesFile);
        if (temp != null)
            retentionPolicyToMap(temp, m_localRetentionPolicy);

        temp = Utilities.getpropertyValue("lcm.archiveRetentionPolicy", Properties.configPropertiesFile);
        if (temp != null)
            retentionPolicyToMap(temp, m_archiveRetentionPolicy);

        try {
            // The wallet is opened only for the "obstore" type, and a null type compares false
            // here. Any wallet error is wrapped in LCMException, so construction fails.
            if (STORE_TYPE_OBSTORE.equals(m_archiveStoreType))
                m_obsUserAndPasswd = (new TFAWallet(m_lcmHome)).getProperty("lcm.obsUserAndPasswd");
        }
        catch (Exception e)
        {
            throw new LCMException("error while reading object store creadentials from wallet", e);
        }
    }

    /**
     * Splits on ';' and then cuts each token at ",period:", so "crs,alert,period:30;db,period:7"
     * yields "crs,alert" mapped to 30 days and "db" mapped to 7 days. Names may contain commas,
     * which matches the keys built by localRetentionPeriod.
     */
    private void retentionPolicyToMap(String pol, Map<String, Period> ret)
    {
        for (String tok : pol.split(";"))
        {
            if (tok.length() == 0)
                continue;

            int periodIx = tok.indexOf(",period:");
            // A token without ",period:" is skipped without a message. When a name appears twice,
            // the later entry overwrites the earlier one.
            if (periodIx < 0)
                continue;

            String pname = tok.substring(0, periodIx);
            String strDays = tok.substring(tok.indexOf(':', periodIx) + 1);

            try {
                // A day count that is not an integer is caught and traced at level 1, and only
                // that token is dropped, so the other entries still load.
                ret.put(pname, Period.ofDays(Integer.parseInt(strDays)));
            }
            catch (Exception e)
            {
                Output.printTrace(
                    "Exception(" + e.getMessage() + ") occured while processing tok " + tok + " of retention policy " + pol,
                    1);
            }
        }

        return;
    }

    public String lcmHome()
    {
        return m_lcmHome;
    }

    public boolean lcmEnabled()
    {
        return m_lcmEnabled;
    }

    public void setLcmEnabled(boolean lcmEnabled)
    {
        m_lcmEnabled = lcmEnabled;
        Utilities.updateConfigPropertiesFile("lcm.isEnabled", Boolean.toString(lcmEnabled));
        return;
    }

    /**
     * Returns a fixed 2 * 1024 * 1024 = 2097152 whatever loc holds.
     */
    public long maxLogSize(Map<String, String> loc)
    {
        return 2 * 1024 * 1024;
    }

    public int interval()
    {
        return 21600;
    }

    /**
     * Builds cumulative keys: ["crs","alert","log"] pushes "crs", then "crs,alert", then
     * "crs,alert,log". Popping tries the longest key first, so a rule on "crs" covers deeper paths
     * that have no rule of their own.
     */
    public Period localRetentionPeriod(List<String> components)
    {
        Stack<String> ruleSearch = new Stack<>();
        for (String c : components)
        {
            if (ruleSearch.empty())
            {
                ruleSearch.push(c);
                continue;
            }

            ruleSearch.push(ruleSearch.peek() + "," + c);
        }

        Period ret = null;
        while (!ruleSearch.empty())
        {
            String ruleKey = ruleSearch.pop();
            ret = m_localRetentionPolicy.get(ruleKey);
            if (ret != null)
                return ret;
        }

        // This default is used when the list is empty or when no key matches.
        return Period.ofDays(7);
    }

    /**
     * Replaces any existing entry for the component and then rewrites the whole property from the
     * map. HashMap iteration order means the entries may appear in a different order after each
     * write.
     */
    public void setLocalRetentionPolicy(String component, int days)
    {
        m_localRetentionPolicy.put(component, Period.ofDays(days));

        StringBuilder value = new StringBuilder();
        m_localRetentionPolicy.forEach(
            (key, period) -> value.append(key).append(",period:").append(period.getDays()).append(";"));

        Utilities.updateConfigPropertiesFile("lcm.localRetentionPolicy", value.toString());
        return;
    }

    public void setArchiveRetentionPolicy(String component, int days)
    {
        m_archiveRetentionPolicy.put(component, Period.ofDays(days));

        StringBuilder value = new StringBuilder();
        m_archiveRetentionPolicy.forEach(
            (key, period) -> value.append(key).append(",period:").append(period.getDays()).append(";"));

        Utilities.updateConfigPropertiesFile("lcm.archiveRetentionPolicy", value.toString());
        return;
    }

    public String archiveStoreType()
    {
        return m_archiveStoreType;
    }

    public String archiveLocation()
    {
        return m_archiveLocation;
    }

    public long archiveStoreSize()
    {
        return m_archiveStoreSize;
    }

    public String obsUserAndPasswd()
    {
        return m_obsUserAndPasswd;
    }

    /**
     * Each argument is applied on its own. A null value, or a size of zero or less, leaves that
     * setting and its configuration key unchanged.
     */
    public void setArchive(String archiveType, String obsUrl, long maxStoreSize,
            String user, String paswd) throws LCMException
    {
        if (archiveType != null)
        {
            m_archiveStoreType = archiveType;
            Utilities.updateConfigPropertiesFile("lcm.archiveStoreType", m_archiveStoreType);
        }

        if (obsUrl != null)
        {
            m_archiveLocation = obsUrl;
            Utilities.updateConfigPropertiesFile("lcm.archiveLocation", m_archiveLocation);
        }

        if (maxStoreSize > 0)
        {
            m_archiveStoreSize = maxStoreSize;
            Utilities.updateConfigPropertiesFile("lcm.archiveStoreSize", "" + maxStoreSize);
        }

        // Credentials are stored only when both parts are given. They are joined as "user:passwd"
        // and saved in the wallet, not in the configuration file. The field is assigned before the
        // wallet write, so if the write fails the in-memory value has already changed.
        if (user != null && paswd != null)
        {
            m_obsUserAndPasswd = user + ":" + paswd;

            try {
                (new TFAWallet(m_lcmHome)).addProperty("lcm.obsUserAndPasswd", m_obsUserAndPasswd);
            }
            catch (Exception e)
            {
                throw new LCMException("Couldn't store object store credentials into wallet.", e);
            }
        }

        return;
    }

    public String hostname()
    {
        return m_curHostname;
    }
}
