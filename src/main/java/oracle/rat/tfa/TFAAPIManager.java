package oracle.rat.tfa;

import java.io.StringReader;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

import oracle.rat.tfa.util.TFACLogger;

/**
 * Answers a JSON API request ({"api":"&lt;name&gt;", ...}) with one line of JSON. No API is
 * registered, so every request is answered with a FAILED status that names the reason.
 */
public class TFAAPIManager {
  private static TFAAPIManager instance = null;

  public static synchronized TFAAPIManager getInstance() {
    if (instance == null) {
      instance = new TFAAPIManager();
    }
    return instance;
  }

  private TFAAPIManager() {
  }

  public String dispatchAPI(String args) {
    String message;
    try (JsonReader reader = Json.createReader(new StringReader(args == null ? "" : args))) {
      JsonObject request = reader.readObject();
      message = "Unknown API : " + request.getString("api", "");
    } catch (Exception e) {
      message = "Invalid API request : " + e.getMessage();
    }
    TFACLogger.logger.debug("TFAAPIManager : " + message);
    return Json.createObjectBuilder().add("status", "FAILED").add("message", message).build().toString();
  }
}
