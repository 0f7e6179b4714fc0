/*
 * Collects value writes, map entry writes and deletes, and whole-map clears into one RocksDB
 * WriteBatch, which commit hands to the owning store to write in a single step. Keys and values
 * are built in direct buffers that are reused across calls and replaced by buffers of twice the
 * size whenever a ValueConsumer runs out of room. After commit the inner batch is closed and set
 * to null, so any later mutating call, or a second commit, throws.
 */
package nstream.persist.store.rocksdb;

import java.nio.ByteBuffer;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.Batch;
import nstream.persist.api.kv.IoResult;
import nstream.persist.api.kv.ValueConsumer;

import org.rocksdb.RocksDBException;
import org.rocksdb.WriteBatch;

class RocksBatch implements Batch {

  private static final String COMMITTED = "Batch already committed.";

  private final RocksStore owner;

  /**
   * Null once committed; checkCommitted treats null as the committed state.
   */
  private WriteBatch inner;
  private ByteBuffer keyBuffer;
  private ByteBuffer valueBuffer;

  RocksBatch(RocksStore owner) {
    this.owner = owner;
    this.inner = new WriteBatch();
    this.keyBuffer = ByteBuffer.allocateDirect(RocksStore.KEY_INIT_BUFFER);
    this.valueBuffer = ByteBuffer.allocateDirect(RocksStore.INIT_BUFFER);
  }

  /**
   * Contents are not copied because every caller rewrites the buffer from the start; for example,
   * 256 becomes 512. Doubling past the int range wraps to a negative length, which is caught here.
   */
  private static ByteBuffer grow(ByteBuffer buffer) {
    int len = buffer.capacity();
    int newLen = 2 * len;
    if (newLen < 0) {
      throw new OutOfMemoryError();
    }
    return ByteBuffer.allocateDirect(newLen);
  }

  private void checkCommitted() throws PersistenceException {
    if (inner == null) {
      throw new PersistenceException(COMMITTED);
    }
  }

  /**
   * Retries the write into ever larger buffers until it succeeds, then returns the buffer that
   * holds the bytes. This may be a new buffer, which the caller must store.
   */
  private ByteBuffer toBuffer(ValueConsumer write, ByteBuffer buffer) {
    while (true) {
      buffer.clear();
      final IoResult result = write.consume(buffer);
      if (result == IoResult.Success) {
        return buffer;
      } else {
        buffer = grow(buffer);
      }
    }
  }

  @Override
  public void putValue(long laneId, ValueConsumer write) throws PersistenceException {
    checkCommitted();
    Keys.putValueKey(laneId, keyBuffer);
    this.valueBuffer = toBuffer(write, valueBuffer);
    // Flipping turns both buffers into readable ranges from zero up to the end of what was
    // written.
    keyBuffer.flip();
    valueBuffer.flip();
    try {
      inner.put(owner.getValueHandle(), keyBuffer, valueBuffer);
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public void putMapEntry(long id, ValueConsumer writeKey, ValueConsumer writeValue) throws PersistenceException {
    checkCommitted();
    // The value is written once up front, and only the key is retried. Each retry writes the lane
    // prefix again because the grown buffer starts empty.
    this.valueBuffer = toBuffer(writeValue, valueBuffer);
    while (true) {
      Keys.putMapKey(id, keyBuffer);
      final IoResult result = writeKey.consume(keyBuffer);
      if (result == IoResult.Success) {
        keyBuffer.flip();
        valueBuffer.flip();
        try {
          inner.put(owner.getMapHandle(), keyBuffer, valueBuffer);
        } catch (RocksDBException ex) {
          throw new PersistenceException(ex);
        }
        return;
      } else {
        this.keyBuffer = grow(keyBuffer);
      }
    }
  }

  @Override
  public void removeMapEntry(long id, ValueConsumer write) throws PersistenceException {
    checkCommitted();
    while (true) {
      Keys.putMapKey(id, keyBuffer);
      final IoResult result = write.consume(keyBuffer);
      if (result == IoResult.Success) {
        keyBuffer.flip();
        try {
          inner.delete(owner.getMapHandle(), keyBuffer);
        } catch (RocksDBException ex) {
          throw new PersistenceException(ex);
        }
        return;
      } else {
        this.keyBuffer = grow(keyBuffer);
      }
    }
  }

  @Override
  public void clearMap(long id) throws PersistenceException {
    checkCommitted();
    byte[] lbound = new byte[StoreConstants.MAP_PREFIX_SIZE];
    byte[] ubound = new byte[StoreConstants.MAP_PREFIX_SIZE];
    Keys.putMapKey(id, ByteBuffer.wrap(lbound));
    Keys.putMapUpperBound(id, ByteBuffer.wrap(ubound));
    try {
      // deleteRange includes lbound and excludes ubound, so it removes exactly the keys whose
      // prefix is this lane ID with tag 0.
      inner.deleteRange(owner.getMapHandle(), lbound, ubound);
    } catch (RocksDBException ex) {
      throw new PersistenceException(ex);
    }
  }

  @Override
  public void commit() throws PersistenceException {
    checkCommitted();
    // If the write throws, inner is not closed or nulled, so close still releases it later.
    owner.commitBatch(inner);
    inner.close();
    inner = null;
  }

  @Override
  public void close() {
    // Does nothing once committed, because commit closes inner and sets it to null.
    if (inner != null) {
      inner.close();
    }
  }

}
