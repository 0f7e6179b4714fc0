/*
 * Holds the settings for one RocksDB store: a fixed path plus an optional write buffer size, an
 * optional write-ahead log size and a small-database flag. The store factory reads it from a
 * configuration Value through FORM and copies each setting into Options. Equality and hashing
 * cover all four fields, so two configs compare by content.
 */
package nstream.persist.store.rocksdb;

import java.util.Objects;
import java.util.Optional;

import swim.structure.Form;
import swim.structure.Kind;

public final class RocksStoreConfig {

  public static final boolean DEFAULT_SMALL_DB = false;

  @Kind
  public static final Form<RocksStoreConfig> FORM = new RocksStoreConfigForm();

  private final String path;
  /**
   * Null means unset; the setters reject non-positive sizes, and the unset methods restore null.
   */
  private Long writeBufferSize;
  private Long maxWalSize;
  private boolean smallDb;

  public RocksStoreConfig(String path) {
    this.path = path;
    this.writeBufferSize = null;
    this.maxWalSize = null;
    this.smallDb = DEFAULT_SMALL_DB;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || RocksStoreConfig.class != o.getClass()) {
      return false;
    }
    final RocksStoreConfig that = (RocksStoreConfig) o;
    return smallDb == that.smallDb &&
           Objects.equals(path, that.path) &&
           Objects.equals(writeBufferSize, that.writeBufferSize) &&
           Objects.equals(maxWalSize, that.maxWalSize);
  }

  @Override
  public int hashCode() {
    // Hashes the same four fields that equals compares, keeping the two consistent.
    return Objects.hash(path, smallDb, writeBufferSize, maxWalSize);
  }

  public String storePath() {
    return this.path;
  }

  public Optional<Long> getWriteBufferSize() {
    return Optional.ofNullable(writeBufferSize);
  }

  /**
   * These checks match the ones in Options, so sizes the factory copies across never fail there.
   */
  public void setWriteBufferSize(long bufferSize) {
    if (bufferSize <= 0) {
      throw new IllegalArgumentException("Write buffer size must be positive.");
    }
    this.writeBufferSize = bufferSize;
  }

  public void unsetWriteBufferSize() {
    this.writeBufferSize = null;
  }

  public Optional<Long> getMaxWalSize() {
    return Optional.ofNullable(this.maxWalSize);
  }

  /**
   * Zero is rejected along with negative sizes, since both fail the non-positive check.
   */
  public void setMaxWalSize(long walSize) {
    if (walSize <= 0) {
      throw new IllegalArgumentException("Maximum write ahead log size must be positive.");
    }
    this.maxWalSize = walSize;
  }

  public void unsetMaxWalSize() {
    this.maxWalSize = null;
  }

  public void setSmallDb(boolean flag) {
    this.smallDb = flag;
  }

  public boolean smallDb() {
    return this.smallDb;
  }
}
