/*
 * Stand-in for the host platform's structure library, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package swim.structure;

/**
 * Anything a Form molds to or casts from.
 */
public abstract class Item {

  public abstract Value toValue();

}
