package oracle.tfa.lcm.common;

import oracle.rat.tfa.util.Properties;
import oracle.tfa.lcm.LCMPolicy;

public class LCMUtils
{
    /**
     * True when the settings, as they stand now, enable LCM with an archive store type and location.
     */
    public static boolean isLcmConfigured()
    {
        try {
            LCMPolicy policy = new LCMPolicy(Properties.getAHFHome());
            return policy.lcmEnabled() && policy.archiveStoreType() != null && policy.archiveLocation() != null;
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
