/*
 * Stand-in for the host platform's structure library, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package swim.structure;

/**
 * A text, number or boolean, or the absent value. Each reader gives its default when the value is
 * absent or of another kind, so a config reads missing slots as unset.
 */
public class Value extends Item {

  static final Value ABSENT = new Value(null);

  private final Object object;

  Value(Object object) {
    this.object = object;
  }

  /**
   * Only a Record has slots.
   */
  public Value get(String key) {
    return ABSENT;
  }

  public long longValue(long orElse) {
    return object instanceof Long ? (Long) object : orElse;
  }

  public String stringValue(String orElse) {
    return object instanceof String ? (String) object : orElse;
  }

  public boolean booleanValue(boolean orElse) {
    return object instanceof Boolean ? (Boolean) object : orElse;
  }

  @Override
  public Value toValue() {
    return this;
  }

}
