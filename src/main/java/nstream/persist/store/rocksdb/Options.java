/*
 * Holds optional RocksDB tuning settings. Unset sizes come back as empty Optionals, the setters
 * reject zero or negative sizes, and the small-database flag defaults to false.
 */
package nstream.persist.store.rocksdb;

import java.util.Optional;

public class Options {

  /**
   * Null means unset, so the column family and database options leave the RocksDB default in
   * place.
   */
  private Long writeBufferSize = null;
  private Long maxWalSize = null;
  private boolean smallDb = false;

  public Optional<Long> getWriteBufferSize() {
    return Optional.ofNullable(writeBufferSize);
  }

  public void setWriteBufferSize(long size) {
    if (size <= 0) {
      throw new IllegalArgumentException("The write buffer size must be positive.");
    }
    writeBufferSize = size;
  }

  public Optional<Long> getMaxWalSize() {
    return Optional.ofNullable(maxWalSize);
  }

  public void setMaxWalSize(long size) {
    if (size <= 0) {
      throw new IllegalArgumentException("The write ahead log size must be positive.");
    }
    maxWalSize = size;
  }

  public void setSmallDb(boolean flag) {
    smallDb = flag;
  }

  public boolean smallDb() {
    return smallDb;
  }
}
