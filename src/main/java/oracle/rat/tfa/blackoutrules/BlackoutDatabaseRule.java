/*
 * Chooses a target name from a database target's properties according to its target type and
 * passes it, with the host name and unchanged object type, to BlackoutGenericRule.getBlackoutFor.
 */
package oracle.rat.tfa.blackoutrules;

import java.util.HashMap;

import oracle.rat.tfa.util.Blackout;

public class BlackoutDatabaseRule implements BlackoutGenericRule{
	

    public static Blackout.BlackoutInformation executeRule(String object_type, String target_type, HashMap<String, String> properties) {
    	String host = properties.get("hostname");
    	String database = "";

    	// if db_unique_name is available, use it. Otherwise we'll use the db_name
    	if(properties.get("db_unique_name")!=null && !properties.get("db_unique_name").equals("")) {
    		database = properties.get("db_unique_name");
    	}else {
    		database = properties.get("db_name");
    	}
    	
    	// DATABASE, PDB_TABLESPACE, DB_TABLESPACE and DBBACKUP all use the database name chosen
    	// above, while PDB uses container_name; for SERVICE, a name of "orcl.svc1" gives the
    	// target "svc1".
    	switch(target_type) {
    	case "DATABASE":
    		return BlackoutGenericRule.getBlackoutFor(object_type, database, host);
    	case "PDB":
    		return BlackoutGenericRule.getBlackoutFor(object_type, properties.get("container_name"), host);
    	case "PDB_TABLESPACE":
    		return BlackoutGenericRule.getBlackoutFor(object_type, database, host);
    	case "DB_TABLESPACE":
    		return BlackoutGenericRule.getBlackoutFor(object_type, database, host);
    	case "DBBACKUP":
    		return BlackoutGenericRule.getBlackoutFor(object_type, database, host);
    	// the service name is dot-separated; the second part is used as target name
    	case "SERVICE": return BlackoutGenericRule.getBlackoutFor(object_type, properties.get("name").split("\\.")[1], host);
    	// Any other target type yields null instead of blackout information, so callers must check
    	// for null.
    	default: return null;
    }
    	
}
}
