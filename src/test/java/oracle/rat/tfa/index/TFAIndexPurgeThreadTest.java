/*
 * Loads the shipped index schema and checks the purge policy of each data type: both event and
 * db_param keep 30d, and db_param captures changes.
 */
package oracle.rat.tfa.index;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;

import org.junit.jupiter.api.Test;

class TFAIndexPurgeThreadTest {

    @Test
    void theShippedSchemaGivesEachDataTypeItsPurgePolicy() {
        // Cleared before the read, so the asserts see only what getDataTypes fills in.
        IndexGlobals.indexSchema = null;
        // Reads src/main/resources/indexSchema.xml, as the daemon reads <tfaHome>/resources.
        TFAIndexManager.getDataTypes("src/main");
        HashMap<String, String> policies = new TFAIndexPurgeThread().populateSchemaPurgePolicy();

        assertEquals("30d", policies.get("event"));
        assertEquals("30d", policies.get("db_param"));
        assertTrue(IndexGlobals.indexSchema.get("db_param").getCaptureChanges());
    }
}
