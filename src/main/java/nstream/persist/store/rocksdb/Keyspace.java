package nstream.persist.store.rocksdb;

import java.nio.charset.StandardCharsets;
import java.util.function.Function;

import org.rocksdb.ColumnFamilyDescriptor;
import org.rocksdb.ColumnFamilyOptions;
import org.rocksdb.CompactionPriority;
import org.rocksdb.UInt64AddOperator;

/**
 * RocksStore.open expects the column family handles in this order after the default family (index
 * 1 Lane, 2 Value, 3 Map), so reordering these constants changes which handle each store field
 * gets.
 */
enum Keyspace {

  /**
   * Column family containing the current lane counter and the mapping from lane URI to
   * lane ID.
   */
  Lane(laneIdDescriptor()),

  /**
   * Column family containing all of the values.
   */
  Value(valueDescriptor()),

  /**
   * Column family containing entries for all maps.
   */
  Map(mapDescriptor());

  private final Function<ColumnFamilyOptions, ColumnFamilyDescriptor> descriptor;

  Keyspace(Function<ColumnFamilyOptions, ColumnFamilyDescriptor> descriptor) {
    this.descriptor = descriptor;
  }

  private static Function<ColumnFamilyOptions, ColumnFamilyDescriptor> laneIdDescriptor() {
    return options -> {
      // The merge operator lets newId bump the stored count by merging an 8-byte increment instead
      // of reading and rewriting it.
      options.setMergeOperator(new UInt64AddOperator());
      return new ColumnFamilyDescriptor("lane".getBytes(StandardCharsets.UTF_8), options);
    };
  }

  private static Function<ColumnFamilyOptions, ColumnFamilyDescriptor> valueDescriptor() {
    return options -> new ColumnFamilyDescriptor("value".getBytes(StandardCharsets.UTF_8),
                                                 options);
  }

  private static Function<ColumnFamilyOptions, ColumnFamilyDescriptor> mapDescriptor() {
    return options -> {
      // The first 8 bytes of the key are the lane ID to which the key pertains.
      // The final byte is set to 0 for all key/values and 1 for the key one after (the upper
      // bound).
      options.useFixedLengthPrefixExtractor(StoreConstants.MAP_PREFIX_SIZE);
      return new ColumnFamilyDescriptor("map".getBytes(StandardCharsets.UTF_8), options);
    };
  }

  /**
   * Each call builds fresh ColumnFamilyOptions; the write buffer size is applied only when set,
   * otherwise the RocksDB default stays.
   */
  public ColumnFamilyDescriptor descriptor(Options opts) {
    final ColumnFamilyOptions cfOptions = new ColumnFamilyOptions();
    cfOptions.setLevelCompactionDynamicLevelBytes(true);
    cfOptions.setCompactionPriority(CompactionPriority.ByCompensatedSize);
    opts.getWriteBufferSize().ifPresent(cfOptions::setWriteBufferSize);
    return descriptor.apply(cfOptions);
  }

}
