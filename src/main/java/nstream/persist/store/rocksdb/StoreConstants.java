package nstream.persist.store.rocksdb;

public final class StoreConstants {

  private StoreConstants(){}

  public static final int ID_KEY_SIZE = Long.BYTES;

  /**
   * The 8-byte id plus one trailing tag byte, 9 bytes in all.
   */
  public static final int MAP_PREFIX_SIZE = 1 + ID_KEY_SIZE;
}
