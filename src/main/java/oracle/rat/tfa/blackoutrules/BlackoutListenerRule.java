/*
 * Looks up the blackout of a cluster listener resource, caching each answer per host and listener
 * until initializeListeners() starts a new run.
 */
package oracle.rat.tfa.blackoutrules;

import java.util.HashMap;

import oracle.rat.tfa.util.Blackout;

public class BlackoutListenerRule implements BlackoutGenericRule{

    /**
     * Keys are host_listener, e.g. node1_LISTENER; a null result is cached too, since containsKey
     * decides whether to look up.
     */
    private static HashMap<String, Blackout.BlackoutInformation> listeners = new HashMap<>();

    /**
     * Forgets the listener blackouts looked up in the previous run.
     */
    public static synchronized void initializeListeners() {
    	listeners = new HashMap<>();
    }

    /**
     * A listener resource "ora.LISTENER.lsnr" is blacked out as target "LISTENER".
     */
    public static synchronized Blackout.BlackoutInformation executeRule(String object_type, String target_type, HashMap<String, String> properties) {
    	String host = properties.get("hostname");

    	switch(target_type) {
    	case "LISTENER":
    		// A name with no dot throws ArrayIndexOutOfBoundsException.
    		String listener = properties.get("name").split("\\.")[1];
    		String key = host+"_"+listener;
    		if (!listeners.containsKey(key)) {
    			listeners.put(key, BlackoutGenericRule.getBlackoutFor(object_type, listener, host));
    		}
    		return listeners.get(key);
    	default: return null;
    	}
    }
}
