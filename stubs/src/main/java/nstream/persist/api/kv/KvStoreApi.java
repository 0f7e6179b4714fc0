/*
 * Stand-in for the host platform's persistence API, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package nstream.persist.api.kv;

import java.nio.ByteBuffer;

import nstream.persist.api.PersistenceException;

/**
 * An open store: lane IDs, reads, and batches for writes.
 */
public interface KvStoreApi extends AutoCloseable {

  long laneId(String nodeUri, String laneName) throws PersistenceException;

  /**
   * Returns the value, in a larger buffer when the given one is too small, or null when the lane
   * was never written.
   */
  ByteBuffer getValue(long id, ByteBuffer valueBuffer) throws PersistenceException;

  MapIterator getMap(long laneId);

  Batch createBatch();

  @Override
  void close() throws PersistenceException;

}
