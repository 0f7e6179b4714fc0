/*
 * Writes store keys into a caller's buffer, clearing it first and leaving the position just after
 * the written bytes, so callers can append more key bytes or flip it for reading.
 */
package nstream.persist.store.rocksdb;

import java.nio.ByteBuffer;

final class Keys {

  private Keys() {}

  public static void putValueKey(long id, ByteBuffer buffer) {
    buffer.clear();
    buffer.putLong(id);
  }

  /**
   * Tag 0 starts every entry key of a lane, and tag 1 sorts after all of them, which makes it an
   * exclusive upper bound for that lane.
   */
  private static final byte MAP_LB = 0, MAP_UB = 1;

  private static void putMapBound(long id, byte tag, ByteBuffer buffer) {
    buffer.clear();
    buffer.putLong(id);
    buffer.put(tag);
  }

  public static void putMapKey(long id, ByteBuffer buffer) {
    putMapBound(id, MAP_LB, buffer);
  }

  public static void putMapUpperBound(long id, ByteBuffer buffer) {
    putMapBound(id, MAP_UB, buffer);
  }

}
