/*
 * Loads Properties for a temporary home and adds a one-hour, host-wide blackout on this host
 * starting now. An ORA-00600 event stamped now must then fall inside it.
 */
package oracle.rat.tfa.util;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Date;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import oracle.rat.tfa.analysis.Globals.Global;
import oracle.rat.tfa.entity.EventMapEntity;

class BlackoutTest {

    @TempDir
    static Path home;

    @Test
    void hostBlackoutCoversAnEventOnThisHost() {
        Properties.load(home.toString());
        long now = System.currentTimeMillis();
        Blackout.add(Global.myhostname, "host", "all", "all", new Date(now), new Date(now + 3600000), "patching", false);

        assertTrue(Blackout.isValidBlackout(new EventMapEntity(new Date(now), "ORA-00600: internal error", "ORA-00600", 0, 0, "alert_orcl.log", null)));
    }
}
