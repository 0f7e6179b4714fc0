/*
 * Wraps a RocksDB iterator as a MapIterator that copies each entry into buffers supplied by the
 * caller. Callers check hasCurrent, read with current, then advance; current and advance both
 * throw once the iterator is no longer valid. A single IterationStatus is reset and reused on
 * every read, so a status returned earlier changes when current is called again.
 */
package nstream.persist.store.rocksdb;

import nstream.persist.api.PersistenceException;
import nstream.persist.api.kv.IterationStatus;
import nstream.persist.api.kv.KeyValueBuffers;
import nstream.persist.api.kv.MapIterator;

import org.rocksdb.RocksIterator;

final class MapEntriesIterator implements MapIterator {

  private final RocksIterator inner;
  private final IterationStatus result;

  MapEntriesIterator(RocksIterator inner) {
    this.inner = inner;
    this.result = new IterationStatus();
  }

  @Override
  public boolean hasCurrent() {
    return inner.isValid();
  }

  @Override
  public void advance() throws PersistenceException {
    if (!inner.isValid()) {
      throw new PersistenceException("Iterator advanced past end.");
    }
    inner.next();
  }

  @Override
  public IterationStatus current(KeyValueBuffers buffers) throws PersistenceException {
    if (inner.isValid()) {
      buffers.getKeyBuffer().clear();
      buffers.getValueBuffer().clear();
      // Resetting clears overflow flags left over from the previous entry.
      result.reset();
      final int keyCap = buffers.getKeyBuffer().capacity();
      final int valCap = buffers.getValueBuffer().capacity();
      // The return value is the key's full length, which can exceed what fitted. When it does, the
      // overflow is reported with that length so the caller can retry with a larger buffer, and
      // the prefix skip below is not applied.
      final int keyRead = inner.key(buffers.getKeyBuffer());
      if (keyRead > keyCap) {
        // The key buffer was too small to hold the key.
        result.setKeyOverflow(keyRead);
      } else {
        // Skip the 9 byte lane prefix to return the original key given to the iterator.
        buffers.getKeyBuffer().position(buffers.getKeyBuffer().position() + StoreConstants.MAP_PREFIX_SIZE);
      }
      final int valRead = inner.value(buffers.getValueBuffer());
      if (valRead > valCap) {
        // The value is still read even when the key overflowed, so one call can report both
        // overflows.
        result.setValueOverflow(valRead);
      }
    } else {
      throw new PersistenceException("Iterator advanced past end.");
    }
    return result;
  }

  @Override
  public void close() {
    inner.close();
  }
}
