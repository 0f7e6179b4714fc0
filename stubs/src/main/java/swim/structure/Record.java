/*
 * Stand-in for the host platform's structure library, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package swim.structure;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A value of named slots, kept in the order they were set.
 */
public final class Record extends Value {

  private final Map<String, Value> slots = new LinkedHashMap<>();

  private Record() {
    super(null);
  }

  public static Record create() {
    return new Record();
  }

  public Record slot(String key, String value) {
    slots.put(key, new Value(value));
    return this;
  }

  public Record slot(String key, long value) {
    slots.put(key, new Value(value));
    return this;
  }

  public Record slot(String key, boolean value) {
    slots.put(key, new Value(value));
    return this;
  }

  /**
   * Ends building; the record is handed on as it is.
   */
  public Record commit() {
    return this;
  }

  @Override
  public Value get(String key) {
    return slots.getOrDefault(key, ABSENT);
  }

}
