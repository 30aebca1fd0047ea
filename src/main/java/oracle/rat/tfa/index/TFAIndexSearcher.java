/*
 * Builds Lucene queries from flat JSON filters or field maps and runs them against an index
 * directory given by its path. Results come back as JSON text, Java maps, counts or field-name
 * lists. Each public search builds its query with get_query or inside IMSearch, then passes it to
 * find or count, each of which opens and closes its own reader. maxRows caps most result lists.
 * Failures are logged and become empty results, except in getOneHit.
 */
package oracle.rat.tfa.index;

import java.io.IOException;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import oracle.rat.tfa.CaseInsensitiveWhitespaceAnalyzer;
import oracle.rat.tfa.util.TFACLogger;

import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexableField;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.MatchAllDocsQuery;
import org.apache.lucene.search.MatchNoDocsQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.QueryBuilder;

/**
 * Answers JSON queries on one index directory. Each call reads the index as last committed.
 */
public class TFAIndexSearcher {

    private String indexLoc = null;
    /**
     * The default is no cap; find still clamps the cap to the index's document count.
     */
    private int maxRows = Integer.MAX_VALUE;
    private QueryBuilder builder = new QueryBuilder(new CaseInsensitiveWhitespaceAnalyzer());

    public TFAIndexSearcher(String tfaHome, String indexLoc) {
        this.indexLoc = indexLoc;
    }

    public void setMaxRows(int maxRows) {
        this.maxRows = maxRows;
    }

    /**
     * Each field of the JSON object must hold the words of its value, in order and ignoring case;
     * a "!field" must not. "from" and "to" bound the timestamp, given as MM/dd/yyyy HH:mm:ss or
     * as yyyyMMddHHmmssSSS; an empty bound is open. "{}" matches every document.
     */
    public Query get_query(String json) throws IOException {
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        String from = null;
        String to = null;

        // Gives every query a positive clause that does not affect scoring; without it, "{}" or a
        // query made only of "!field" clauses would match nothing.
        query.add(new MatchAllDocsQuery(), Occur.FILTER);
        for (Map.Entry<String, String> field : TFAIndexUtils.parseRecord(json).entrySet()) {
            String name = field.getKey();
            if (name.equals("from")) {
                from = toTimestamp(field.getValue());
            } else if (name.equals("to")) {
                to = toTimestamp(field.getValue());
            } else if (name.startsWith("!")) {
                query.add(phrase(name.substring(1), field.getValue()), Occur.MUST_NOT);
            } else {
                query.add(phrase(name, field.getValue()), Occur.MUST);
            }
        }
        if (null != from || null != to) {
            // A null bound leaves that side open, and both ends are inclusive; bounds are compared
            // as strings, so they must be in the same fixed-width form as the stored timestamps.
            query.add(TermRangeQuery.newStringRange("timestamp", from, to, true, true), Occur.MUST);
        }
        return query.build();
    }

    private Query phrase(String field, String value) {
        Query q = builder.createPhraseQuery(field, value);
        // QueryBuilder returns null when the value yields no terms, such as an empty string; under
        // MUST the replacement then matches nothing, and under MUST_NOT it excludes nothing.
        return null == q ? new MatchNoDocsQuery() : q;
    }

    private String toTimestamp(String date) {
        if (date.isEmpty()) {
            return null;
        }
        try {
            // Reformats the parsed time as 17 digits with milliseconds 000, in the JVM's default
            // time zone.
            return new SimpleDateFormat("yyyyMMddHHmmssSSS").format(new SimpleDateFormat("MM/dd/yyyy HH:mm:ss").parse(date));
        } catch (ParseException e) {
            // A value that does not parse is returned unchanged, which is how yyyyMMddHHmmssSSS
            // input is accepted.
            return date;
        }
    }

    /**
     * The matching records, at most maxRows, as a JSON array of objects.
     */
    public String search(String json) {
        return search(json, null);
    }

    private String search(String json, List<String> fields) {
        try {
            return TFAIndexUtils.toJSON(find(get_query(json), fields));
        } catch (Exception e) {
            TFACLogger.indexlogger.error("Search failed on " + indexLoc + " for " + json + " : " + e.getMessage());
            // Any failure, including a missing index or an unset index path, is logged and gives
            // an empty JSON array.
            return "[]";
        }
    }

    public int getSearchHits(String json) {
        try {
            // Counts every match; maxRows does not cap this count.
            return count(get_query(json));
        } catch (Exception e) {
            TFACLogger.indexlogger.error("Search failed on " + indexLoc + " for " + json + " : " + e.getMessage());
            return 0;
        }
    }

    /**
     * 1 when any document matches, else 0; a missing index throws IndexNotFoundException.
     */
    public int getOneHit(String json) throws IOException {
        return Math.min(1, count(get_query(json)));
    }

    /**
     * The matching record with the highest timestamp, as a JSON array of one, or "[]".
     */
    public String fetchLatestRecord(String json) {
        List<HashMap<String, String>> latest = new ArrayList<HashMap<String, String>>();
        try {
            // Asks for every match instead of maxRows, so the cap cannot cut off the latest
            // record.
            for (HashMap<String, String> record : find(get_query(json), null, Integer.MAX_VALUE)) {
                // String comparison orders fixed-width yyyyMMddHHmmssSSS timestamps by time; the
                // strict > keeps the first of several records that share a timestamp.
                if (latest.isEmpty() || String.valueOf(record.get("timestamp")).compareTo(String.valueOf(latest.get(0).get("timestamp"))) > 0) {
                    latest.clear();
                    latest.add(record);
                }
            }
            return TFAIndexUtils.toJSON(latest);
        } catch (Exception e) {
            TFACLogger.indexlogger.error("Search failed on " + indexLoc + " for " + json + " : " + e.getMessage());
            return "[]";
        }
    }

    /**
     * The field names found in the documents of dataType, one per line.
     */
    public String getFieldsForDatatype(String dataType) {
        TreeSet<String> names = new TreeSet<String>();
        String fields = "";
        try {
            // A term query applies no analysis, so the data type is lower-cased here before
            // lookup; only the first maxRows documents contribute names.
            for (HashMap<String, String> record : find(new TermQuery(new Term("data_type", dataType.toLowerCase())), null)) {
                names.addAll(record.keySet());
            }
        } catch (Exception e) {
            TFACLogger.indexlogger.error("Search failed on " + indexLoc + " for data type " + dataType + " : " + e.getMessage());
        }
        for (String name : names) {
            // The TreeSet yields each name once, in sorted order; every name is followed by a
            // newline.
            fields = fields + name + "\n";
        }
        return fields;
    }

    public ArrayList<HashMap> IMSearch(Map<String, String> filter, String field) {
        return IMSearch(filter, Arrays.asList(field));
    }

    /**
     * Each filter field must hold at least one word of its value; the best matches come first,
     * at most maxRows, with only the given fields.
     */
    public ArrayList<HashMap> IMSearch(Map<String, String> filter, List<String> fields) {
        BooleanQuery.Builder query = new BooleanQuery.Builder();
        for (Map.Entry<String, String> entry : filter.entrySet()) {
            // The words become SHOULD clauses, so any one word satisfies the field; a value with
            // no words gives null, which becomes MatchNoDocsQuery and empties the result.
            Query words = builder.createBooleanQuery(entry.getKey(), entry.getValue());
            query.add(null == words ? new MatchNoDocsQuery() : words, Occur.MUST);
        }
        try {
            // An empty filter leaves a Boolean query with no clauses, which matches no documents.
            return new ArrayList<HashMap>(find(query.build(), fields));
        } catch (Exception e) {
            TFACLogger.indexlogger.error("Search failed on " + indexLoc + " for " + filter + " : " + e.getMessage());
            return new ArrayList<HashMap>();
        }
    }

    private List<HashMap<String, String>> find(Query query, List<String> fields) throws IOException {
        return find(query, fields, maxRows);
    }

    private List<HashMap<String, String>> find(Query query, List<String> fields, int limit) throws IOException {
        List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
        try (FSDirectory dir = FSDirectory.open(Paths.get(indexLoc)); DirectoryReader reader = DirectoryReader.open(dir)) {
            IndexSearcher searcher = new IndexSearcher(reader);
            // Clamping to maxDoc keeps the requested top-N small when limit is Integer.MAX_VALUE,
            // and the floor of 1 avoids asking Lucene for zero hits on an empty index; for
            // example, a limit of 50 on a 10-document index asks for 10.
            for (ScoreDoc hit : searcher.search(query, Math.max(1, Math.min(limit, reader.maxDoc()))).scoreDocs) {
                HashMap<String, String> record = new LinkedHashMap<String, String>();
                // Only stored fields appear; a name that repeats in one document keeps its last
                // value, and the LinkedHashMap keeps stored order.
                for (IndexableField field : searcher.doc(hit.doc).getFields()) {
                    if (null == fields || fields.contains(field.name())) {
                        record.put(field.name(), field.stringValue());
                    }
                }
                records.add(record);
            }
        }
        return records;
    }

    private int count(Query query) throws IOException {
        try (FSDirectory dir = FSDirectory.open(Paths.get(indexLoc)); DirectoryReader reader = DirectoryReader.open(dir)) {
            return new IndexSearcher(reader).count(query);
        }
    }

    /**
     * Command-line form: -indexloc <dir> -json <query> [-fields all|f1,f2]. Other arguments
     * (-tfahome <home>) are ignored.
     */
    public static String indexSearch(String[] args) {
        String indexLoc = null;
        String json = null;
        List<String> fields = null;

        // Stops one short of the end, so every flag that is read has a value after it; a trailing
        // flag alone is ignored, and unknown words are skipped one at a time.
        for (int argCnt = 0; argCnt < args.length - 1; argCnt++) {
            if (args[argCnt].equals("-indexloc")) {
                indexLoc = args[++argCnt];
            } else if (args[argCnt].equals("-json")) {
                json = args[++argCnt];
            } else if (args[argCnt].equals("-fields")) {
                String names = args[++argCnt];
                // "all" maps to null, which find treats as every field.
                fields = names.equals("all") ? null : Arrays.asList(names.split(","));
            }
        }
        return new TFAIndexSearcher(null, indexLoc).search(json, fields);
    }
}
