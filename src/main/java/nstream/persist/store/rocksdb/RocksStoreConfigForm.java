/*
 * Converts RocksDB store settings to and from a Swim record with path, write-buffer, WAL and
 * small-db slots. mold writes the two size slots only when they are present, and cast reads them
 * back, so an unset size round-trips as a missing slot rather than as zero.
 */
package nstream.persist.store.rocksdb;

import swim.structure.Form;
import swim.structure.Item;
import swim.structure.Record;
import swim.structure.Value;

final class RocksStoreConfigForm extends Form<RocksStoreConfig> {

  private final static String PATH_KEY = "path";
  private final static String WRITE_BUFFER_KEY = "writeBufferSize";
  private final static String MAX_WAL_SIZE_KEY = "maxWalSize";
  private final static String SMALL_DB_KEY = "smallDb";

  // Missing or non-positive values are treated as absent.
  private static Long nullablePosLongParam(Value value, String name) {
    // The -1 default sends a missing slot into the same branch as zero, so an absent slot and a
    // slot holding 0 both yield null.
    Long param = value.get(name).longValue(-1L);
    if (param <= 0) {
      param = null;
    }
    return param;
  }


  @Override
  public Class<?> type() {
    return RocksStoreConfig.class;
  }


  @Override
  public Item mold(RocksStoreConfig object) {
    final Record record = Record.create();
    record.slot(PATH_KEY, object.storePath());
    object.getWriteBufferSize().ifPresent(n -> {
      record.slot(WRITE_BUFFER_KEY, n.longValue());
    });
    object.getMaxWalSize().ifPresent(n -> {
      record.slot(MAX_WAL_SIZE_KEY, n.longValue());
    });
    record.slot(SMALL_DB_KEY, object.smallDb());
    return record.commit();
  }


  @Override
  public RocksStoreConfig cast(Item item) {
    final Value value = item.toValue();
    // A missing path makes cast return null instead of a config.
    String path = value.get(PATH_KEY).stringValue(null);

    Long writeBufferSize = nullablePosLongParam(value, WRITE_BUFFER_KEY);
    Long maxWalSize = nullablePosLongParam(value, MAX_WAL_SIZE_KEY);
    // A missing smallDb slot reads as false.
    boolean smallDb = value.get(SMALL_DB_KEY).booleanValue(false);


    if (path != null) {
      RocksStoreConfig def = new RocksStoreConfig(path);
      if (writeBufferSize != null) {
        def.setWriteBufferSize(writeBufferSize);
      } else {
        def.unsetWriteBufferSize();
      }

      if (maxWalSize != null) {
        def.setMaxWalSize(maxWalSize);
      } else {
        def.unsetMaxWalSize();
      }
      def.setSmallDb(smallDb);

      return def;
    } else {
      return null;
    }
  }
}
