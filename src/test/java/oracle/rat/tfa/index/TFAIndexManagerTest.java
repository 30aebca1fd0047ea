/*
 * Each test builds a fresh index in its temp directory through the shared
 * IndexGlobals.dataIndexer, commits it and opens a searcher on it. After each test, the writer is
 * closed and the global is cleared. The first test has TFAIndexManager.main delete the documents
 * that match a query. The second checks matching rules: whole words, case, negation, time ranges
 * and the latest record.
 */
package oracle.rat.tfa.index;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class TFAIndexManagerTest {

    @TempDir
    Path dir;

    private TFAIndexSearcher index(String... records) throws Exception {
        String indexLoc = dir.resolve("index").toString();
        // setInstance fills IndexGlobals.dataIndexer, which the loop then uses.
        TFAIndexer.setInstance(null, indexLoc);
        for (String record : records) {
            IndexGlobals.dataIndexer.indexRecord(record);
        }
        // The commit comes before the searcher opens, so the records are visible to it.
        IndexGlobals.dataIndexer.commit();
        return new TFAIndexSearcher(null, indexLoc);
    }

    @AfterEach
    void closeIndexer() throws Exception {
        IndexGlobals.dataIndexer.getWriter().close();
        IndexGlobals.dataIndexer = null;
    }

    @Test
    void mainDeletesTheMatchingDocuments() throws Exception {
        TFAIndexSearcher searcher = index("{\"data_type\": \"event\", \"event_id\": \"X\", \"timestamp\": 20240101120000000}",
            "{\"data_type\": \"event\", \"event_id\": \"Y\", \"timestamp\": 20240101120500000}");
        // tfactl runs main in a process of its own, with no indexer yet.
        closeIndexer();
        String x = "{\"data_type\":\"event\",\"event_id\":\"X\"}";
        assertEquals("20240101120000000", TFAIndexUtils.parseJSONToHash(searcher.search(x)).get(0).get("timestamp"));

        // main gets the index location and the JSON query as arguments, the same query the search
        // above used.
        TFAIndexManager.main(new String[] {"-indexloc", dir.resolve("index").toString(), "-json", x});

        // The same searcher, queried after main, must see the deletion, leaving only record Y.
        List<HashMap<String, String>> left = TFAIndexUtils.parseJSONToHash(searcher.search("{\"data_type\":\"event\"}"));
        assertEquals(1, left.size());
        assertEquals("Y", left.get(0).get("event_id"));
    }

    @Test
    void queriesMatchWholeWordsNegationsAndTimeRanges() throws Exception {
        TFAIndexSearcher searcher = index("{\"data_type\": \"server\", \"name\": \"Alert Log - ASM\", \"timestamp\": 20240101120000000}",
            "{\"data_type\": \"server_cpu\", \"name\": \"Alert Log - ASMIO\", \"timestamp\": 20240102120000000}");

        // "server" must not match "server_cpu", so only the first record counts.
        assertEquals(1, searcher.getSearchHits("{\"data_type\":\"server\"}"));
        // The lower-case query matches "Alert Log - ASM" but not "Alert Log - ASMIO": matching is
        // by whole words and ignores case.
        assertEquals(1, searcher.getSearchHits("{\"name\":\"alert log - asm\"}"));
        // The negated field excludes the server record, leaving only server_cpu.
        assertEquals(1, searcher.getSearchHits("{\"!data_type\":\"server\"}"));
        // The range covers 1 January only, so it catches 20240101120000000 but not the record of 2
        // January.
        assertEquals(1, searcher.getSearchHits("{\"from\":\"01/01/2024 00:00:00\",\"to\":\"01/01/2024 23:59:59\"}"));
        // From 13:00 on 1 January with an empty "to", only the 2 January record
        // (20240102120000000) is in range.
        assertEquals(1, searcher.getSearchHits("{\"from\":\"20240101130000000\",\"to\":\"\"}"));
        // With an empty query, the latest timestamp wins, which is the server_cpu record.
        assertEquals("server_cpu", TFAIndexUtils.parseJSONToHash(searcher.fetchLatestRecord("{}")).get(0).get("data_type"));
    }
}
