package oracle.rat.tfa.index;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.rat.tfa.util.TFACLogger;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Conversions between the JSON records of the index and field maps.
 */
public class TFAIndexUtils {

    private static final ObjectMapper mapper = new ObjectMapper();

    /**
     * Parses a search result, a JSON array of records, into one map per record with every value as
     * text. A null or unreadable result gives an empty list.
     */
    public static List<HashMap<String, String>> parseJSONToHash(String searchResult) {
        List<HashMap<String, String>> records = new ArrayList<HashMap<String, String>>();
        if (null == searchResult) {
            return records;
        }
        try {
            for (JsonNode record : mapper.readTree(searchResult)) {
                records.add(toHash(record));
            }
        } catch (IOException e) {
            TFACLogger.indexlogger.error("Failed to parse search result : " + e.getMessage());
        }
        return records;
    }

    /**
     * The fields of one JSON object in their order; null values are left out.
     */
    static LinkedHashMap<String, String> parseRecord(String json) throws IOException {
        return toHash(mapper.readTree(json));
    }

    static String toJSON(List<HashMap<String, String>> records) throws IOException {
        return mapper.writeValueAsString(records);
    }

    private static LinkedHashMap<String, String> toHash(JsonNode record) {
        LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
        Iterator<Map.Entry<String, JsonNode>> itr = record.fields();
        while (itr.hasNext()) {
            Map.Entry<String, JsonNode> field = itr.next();
            JsonNode value = field.getValue();
            if (!value.isNull()) {
                fields.put(field.getKey(), value.isValueNode() ? value.asText() : value.toString());
            }
        }
        return fields;
    }
}
