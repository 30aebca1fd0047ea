/*
 * Checks, escapes, reads and writes JSON. The shared Jackson ObjectMapper does the parsing and
 * escaping, and the javax.json writer writes files. Failures come back as false or null and are
 * not thrown.
 */
package oracle.rat.tfa.util;

import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonWriter;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.io.JsonStringEncoder;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class JSONUtil {
  private static final ObjectMapper mapper = new ObjectMapper();

  public static boolean isJSONValid(String json) {
    try (JsonParser parser = mapper.getFactory().createParser(json)) {
      JsonNode node = mapper.readTree(parser);
      // Valid means exactly one JSON value with nothing after it. "{}" is valid, "{} {}" fails
      // because nextToken finds a second token, and empty text gives a null or missing node.
      return node != null && !node.isMissingNode() && parser.nextToken() == null;
    } catch (IOException e) {
      return false;
    }
  }

  /** The text escaped to stand inside a JSON string literal. */
  public static String escape(String text) {
    return new String(JsonStringEncoder.getInstance().quoteAsString(text));
  }

  /**
   * The top-level fields of a JSON object as strings (nested values as JSON text); null when the
   * text is not a JSON object.
   */
  public static HashMap<String, String> getJSONFields(String json) {
    try {
      JsonNode root = mapper.readTree(json);
      if (root == null || !root.isObject()) {
        return null;
      }
      HashMap<String, String> fields = new HashMap<String, String>();
      Iterator<Map.Entry<String, JsonNode>> it = root.fields();
      while (it.hasNext()) {
        Map.Entry<String, JsonNode> field = it.next();
        JsonNode value = field.getValue();
        // Scalars become their plain text, so {"a":"x","b":1,"c":{"d":2}} gives a=x, b=1 and
        // c={"d":2}. A JSON null becomes the text "null".
        fields.put(field.getKey(), value.isValueNode() ? value.asText() : value.toString());
      }
      return fields;
    } catch (IOException e) {
      TFACLogger.logger.error("JSONUtil : invalid JSON : " + e.getMessage());
      return null;
    }
  }

  public static boolean writeJson(JsonObject json, String fileName) {
    // try-with-resources closes the JsonWriter, which also closes the FileWriter beneath it; the
    // FileWriter uses the platform default charset.
    try (JsonWriter writer = Json.createWriter(new FileWriter(fileName))) {
      writer.writeObject(json);
      return true;
    } catch (Exception e) {
      TFACLogger.logger.error("JSONUtil : failed to write " + fileName, e);
      return false;
    }
  }
}
