/*
 * Stand-in for the host platform's structure library, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package swim.structure;

/**
 * Converts objects of one type to structure and back; cast answers null for structure that does
 * not describe such an object.
 */
public abstract class Form<T> {

  public abstract Class<?> type();

  public abstract Item mold(T object);

  public abstract T cast(Item item);

}
