/*
 * Static overloads that put a value into a JsonObjectBuilder; the reference-typed overloads turn
 * null into addNull instead of passing it on.
 */
package oracle.rat.tfa.handlers;

import javax.json.JsonArrayBuilder;
import javax.json.JsonObjectBuilder;

/**
 * Adds a value to a JSON object under construction; a null value is added as JSON null.
 */
public class ObjectBuilder {

  /**
   * JsonObjectBuilder.add throws NullPointerException for a null value, so the null case goes
   * through addNull instead.
   */
  public static void add(JsonObjectBuilder target, String key, String value) {
    if (value == null) target.addNull(key);
    else target.add(key, value);
  }

  public static void add(JsonObjectBuilder target, String key, JsonObjectBuilder value) {
    if (value == null) target.addNull(key);
    else target.add(key, value);
  }

  public static void add(JsonObjectBuilder target, String key, JsonArrayBuilder value) {
    if (value == null) target.addNull(key);
    else target.add(key, value);
  }

  /**
   * The null check comes before intValue, which would otherwise throw while unboxing.
   */
  public static void add(JsonObjectBuilder target, String key, Integer value) {
    if (value == null) target.addNull(key);
    else target.add(key, value.intValue());
  }

  /**
   * Primitive values cannot be null, so these overloads add directly.
   */
  public static void add(JsonObjectBuilder target, String key, int value) {
    target.add(key, value);
  }

  public static void add(JsonObjectBuilder target, String key, long value) {
    target.add(key, value);
  }

  public static void add(JsonObjectBuilder target, String key, double value) {
    target.add(key, value);
  }

  public static void add(JsonObjectBuilder target, String key, boolean value) {
    target.add(key, value);
  }
}
