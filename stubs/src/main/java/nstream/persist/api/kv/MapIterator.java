/*
 * Stand-in for the host platform's persistence API, which is not available here: only the members
 * that the RocksDB store, its example host and its tests call.
 */
package nstream.persist.api.kv;

import nstream.persist.api.PersistenceException;

/**
 * Walks one map lane's entries in key order.
 */
public interface MapIterator extends AutoCloseable {

  boolean hasCurrent();

  void advance() throws PersistenceException;

  IterationStatus current(KeyValueBuffers buffers) throws PersistenceException;

  @Override
  void close();

}
