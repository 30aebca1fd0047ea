package oracle.rat.tfa.blackoutrules;

import java.util.HashMap;

import oracle.rat.tfa.util.Blackout;

public class BlackoutPDBRule implements BlackoutGenericRule{

    /**
     * A PDB is blacked out as <pdb>_CDBNAME_<container>, the target name blackout:add gives it.
     * Tablespace records name their container by db_unique_name, else db_name.
     */
    public static Blackout.BlackoutInformation executeRule(String object_type, String target_type, HashMap<String, String> properties) {
    	String host = properties.get("hostname");

    	switch(target_type) {
    	case "PDB":
    		return BlackoutGenericRule.getBlackoutFor(object_type, properties.get("name")+"_CDBNAME_"+properties.get("container_name"), host);
    	case "PDB_TABLESPACE":
    		String database = properties.get("db_unique_name");
    		if(database == null || database.equals("")) {
    			database = properties.get("db_name");
    		}
    		return BlackoutGenericRule.getBlackoutFor(object_type, properties.get("pdb_name")+"_CDBNAME_"+database, host);
    	default: return null;
    	}
    }
}
