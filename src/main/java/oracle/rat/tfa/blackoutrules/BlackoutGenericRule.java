package oracle.rat.tfa.blackoutrules;

import oracle.rat.tfa.util.Blackout;

public interface BlackoutGenericRule {

    /**
     * The live ALL or AVAILABILITY blackout of the target, or null.
     */
    public static Blackout.BlackoutInformation getBlackoutFor(String targetType, String target, String host) {
        return Blackout.getNonExpiredAvailabilityEventByTarget(targetType, target, host);
    }

    /**
     * The live blackout of the target whose event occurs in eventText, or null.
     */
    public static Blackout.BlackoutInformation getBlackoutByEventFor(String targetType, String target, String eventText, String host) {
        return Blackout.getNonExpiredEventByEventName(targetType, target, eventText, host);
    }
}
